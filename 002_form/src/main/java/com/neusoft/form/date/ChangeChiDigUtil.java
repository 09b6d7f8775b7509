/*
 * Maps a trimmed string character by character between ASCII digits and the Chinese numerals 零 to
 * 九, using two arrays that share indexes. Characters found in neither array are dropped, and null
 * or empty input returns null.
 */
package com.neusoft.form.date;

public class ChangeChiDigUtil {
	private static String[] digArray=new String[]{"0","1","2","3","4","5","6","7","8","9"};
	private static String[] chiArray=new String[]{"零","一","二","三","四","五","六","七","八","九"};
	
	/**
	 * 将中文或者阿拉伯数字转换成中文或者阿拉伯数字并输出
	 * @param data
	 * @param isDigital
	 * @return
	 */
	public static String changeData(String data,boolean isDigital){
		String result=null;
		if(data==null||data.equals("")){
			return result;
		}
		result="";
		data=data.trim();
		for(int i=0;i<data.length();i++){
			int j=0;
			if(isDigital){
				for(;j<digArray.length;j++){
					if(data.charAt(i)==(digArray[j]).charAt(0)){
						result+=chiArray[j];
						break;
					}
				}
			}else{
				for(;j<chiArray.length;j++){
					if(data.charAt(i)==(chiArray[j]).charAt(0)){
						result+=digArray[j];
						break;
					}
				}
			}
		}
		return result;
	}
}
