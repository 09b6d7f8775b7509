/*
 * Converts date strings between Chinese-numeral and Arabic-digit forms and derives date pattern
 * strings made of yyyy, MM, dd, HH, mm and ss. getJavaPaFromChPa maps a template taken from the
 * fixed chPattern list, while getJavaPaFromChValue reads a concrete value's markers (年, 时,
 * separators, colons) to choose a pattern. changeData splits a value into year-through-second
 * strings and rebuilds each one with changeChiData or changeDigData, which hand single numbers to
 * ChangeChiDigUtil.changeData. isChiOnlyTime picks out values whose year is digits but whose hour
 * is not, and both getJavaPaFromChValue and changeData handle those specially.
 */
package com.neusoft.form.date;

public class ChineseDateUtil {
	/**
	 * Accepted templates; 某 marks a field position that getJavaPaFromChPa replaces with a pattern
	 * letter group, and the trimmed input must equal one entry, ignoring case.
	 */
	private static String[] chPattern=new String[]{"某年某月某日 某时某分某秒", "某年某月某日 某时某分", "某年某月某日 某时", "某年某月某日", "某年某月某日 HH时mm分ss秒", "某年某月某日 HH时mm分", "某年某月某日 HH时", "某年某月某日 HH:mm:ss", 
		"某年某月某日 HH:mm", "某年某月某日 HH", "yyyy年MM月dd日 某时某分某秒", "yyyy年MM月dd日 某时某分", "yyyy年MM月dd日 某时", "yyyy-MM-dd 某时某分某秒", "yyyy-MM-dd 某时某分", "yyyy-MM-dd 某时", "yyyy.MM.dd 某时某分某秒", "yyyy.MM.dd 某时某分", 
		"yyyy.MM.dd 某时", "yyyy/MM/dd 某时某分某秒", "yyyy/MM/dd 某时某分", "yyyy/MM/dd 某时"};
	
	/**
	 * 根据中文日期表达式，或者取得标准时间表达式
	 * @param inputPattern
	 * @return
	 */
	public static String getJavaPaFromChPa(String inputPattern){
		String result=null;
		if(inputPattern==null||inputPattern.equals("")){
			return result;
		}
		inputPattern=inputPattern.trim();
		if(!isLeagalPattern(inputPattern)){
			return result;
		}
		// Templates beginning with yyyy keep their date part, cut one char before the first 某 to
		// drop the space. For yyyy-MM-dd 某时某分, 某 sits at index 11, so the kept part is yyyy-MM-dd
		// and the result is yyyy-MM-dd HH时mm分.
		if((inputPattern.indexOf("yyyy")==0)&&(inputPattern.indexOf("某")>0)){
			result=inputPattern.substring(0,inputPattern.indexOf("某")-1).trim();
			if(inputPattern.indexOf("某时")>0){
				result+=" HH时";
				if(inputPattern.indexOf("某分")>0){
					result+="mm分";
					if(inputPattern.indexOf("某秒")>0){
						result+="ss秒";
					}
				}
			}
		}else{
			// Templates beginning with 某 always get the yyyy年MM月dd日 date part; a 时 in the template
			// selects Chinese time units, and otherwise the text after the first space selects the
			// time format.
			result="yyyy年MM月dd日";
			// Each unit is added only when the larger one was, so 某年某月某日 某时某分某秒 gives yyyy年MM月dd日
			// HH时mm分ss秒.
			if(inputPattern.indexOf("时")>0){
				result+=" HH时";
				if(inputPattern.indexOf("分")>0){
					result+="mm分";
					if(inputPattern.indexOf("秒")>0){
						result+="ss秒";
					}
				}
			}else {
				if(inputPattern.indexOf(" ")>0){
					String time=inputPattern.substring(inputPattern.indexOf(" "));
					time=time.trim();
					if(time.length()>0){
						if(time.indexOf(":")<0){
							result+=" HH";
						}else{
							// Two colon pieces give HH:mm and more give HH:mm:ss, so 某年某月某日 HH:mm
							// yields yyyy年MM月dd日 HH:mm.
							if(time.split(":").length==2){
								result+=" HH:mm";
							}else{
								result+=" HH:mm:ss";
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 判断是否是符合当前限制的输入中文格式字符串
	 * @param inputPattern
	 * @return
	 */
	private static boolean isLeagalPattern(String inputPattern){
		for(int i=0;i<chPattern.length;i++){
			if(inputPattern.equalsIgnoreCase(chPattern[i])){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 根据中文时间表达式取得对应的英文表达式
	 * @param inputChValue
	 * @return
	 */
	public static String getJavaPaFromChValue(String inputChValue){
		String result=null;
		/**
		 * 判断是否是仅时间部分为中文的表达式，例如：2007年02月26日 二十时二十分二十秒
		 */
		if(isChiOnlyTime(inputChValue)){
			result="HH时";
			if(inputChValue.indexOf("分")>0){
				result+="mm分";
				if(inputChValue.indexOf("秒")>0){
					result+="ss秒";
				}
			}
			
			/**
			 *  例如输入：1990年01月02日 二十时二十分二十秒
			 *  此时result已经是"HH时mm分ss秒"，因此只需要再加上前面年月日对应的就行
			 */
			if(inputChValue.indexOf("年")>0){
				result="yyyy年MM月dd日 "+result;
			}else{
				if(inputChValue.indexOf(".")>0){
					result="yyyy.MM.dd "+result;
				}else if(inputChValue.indexOf("/")>0){
					result="yyyy/MM/dd "+result;
				}else if(inputChValue.indexOf("-")>0){
					result="yyyy-MM-dd "+result;
				}
			}
		}else{
			// Every other value gets the 年月日 date part whatever separator it uses: 2007-02-26
			// 20:21 has no 时, its time 20:21 splits into two pieces, and the result is yyyy年MM月dd日
			// HH:mm.
			result="yyyy年MM月dd日";
			if(inputChValue.indexOf("时")>0){
				result+=" HH时";
				if(inputChValue.indexOf("分")>0){
					result+="mm分";
					if(inputChValue.indexOf("秒")>0){
						result+="ss秒";
					}
				}
			}else{
				inputChValue=inputChValue.trim();
				if(inputChValue.indexOf(" ")>0){
					String time=inputChValue.substring(inputChValue.indexOf(" "));
					time=time.trim();
					if(time.length()>0){
						if(time.indexOf(":")<0){
							result+=" HH";
						}else{
							if(time.split(":").length==2){
								result+=" HH:mm";
							}else{
								result+=" HH:mm:ss";
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 中文或者阿拉伯数字到阿拉伯或者中文的表示
	 * eg:如果传入中文，则返回"2007年02月26日 20时21分22秒"；
	 * 如果传入阿拉伯，则返回"二零零七年二月二十六日 二十时二十一分二十二秒"
	 * @param inputChValue
	 * @param toDigital
	 * @return
	 */
	public static String changeData(String inputChValue,boolean toDigital){
		String result=null;
		String year="";
		String month="";
		String day="";
		String hour="";
		String minute="";
		String second="";
		// Dates with 年 are cut at 年, 月 and 日; otherwise the date part before the first space is
		// split on its fifth char, so the year must be four chars long.
		if(inputChValue.indexOf("年")>0){
			year=inputChValue.substring(0,inputChValue.indexOf("年"));
			month=inputChValue.substring(inputChValue.indexOf("年")+1,inputChValue.indexOf("月"));
			day=inputChValue.substring(inputChValue.indexOf("月")+1,inputChValue.indexOf("日"));
		}else if ((inputChValue.indexOf(".")>0)||(inputChValue.indexOf("/")>0)||(inputChValue.indexOf("-")>0)){
			String yearDepart=inputChValue.substring(0,inputChValue.indexOf(" ")).trim();
			String separator=new Character(yearDepart.charAt(4)).toString();
			// split takes a regex, so the dot is escaped; 2007.02.26 then splits into 2007, 02 and
			// 26.
			if(separator.equals(".")){
				separator="\\.";
			}
			String[] dateParts=yearDepart.split(separator);
			year=dateParts[0];
			month=dateParts[1];
			day=dateParts[2];
		}
		String time="";
		if(inputChValue.indexOf("年")>0){
			time=inputChValue.substring(inputChValue.indexOf("日")+1).trim();
		}else{
			time=inputChValue.substring(inputChValue.indexOf(" ")).trim();
		}
		if(time==null||time.equals("")){
		}else{
			// A 时 means unit-marked time, cut at 时, 分 and 秒; otherwise the time is split on colons
			// and seconds come from the last piece when there are more than two, so 20:21:22 gives
			// 20, 21 and 22.
			if(time.indexOf("时")>=0){
				hour=time.substring(0,time.indexOf("时"));
				if(time.indexOf("分")>0){
					minute=time.substring(time.indexOf("时")+1,time.indexOf("分"));
					if(time.indexOf("秒")>0){
						second=time.substring(time.indexOf("分")+1,time.indexOf("秒"));
					}
				}
			}else{
				String[] timeArray=time.split(":");
				hour=timeArray[0];
				if(timeArray.length>=2){
					minute=timeArray[1];
					if(timeArray.length>2){
						second=timeArray[timeArray.length-1];
					}
				}
			}
		}
		// Toward digits, the date part is copied unchanged when only the time is Chinese, else
		// each date part goes through changeChiData; a digit hour is copied with its units as
		// given, while a Chinese hour and its minute and second are converted.
		if(toDigital){
			/**
			 * 判断是否是仅时间部分为中文的表达式，例如：2007年02月26日 二十时二十分二十秒
			 */
			if(isChiOnlyTime(inputChValue)){
				result=inputChValue.substring(0,inputChValue.indexOf(" ")).trim();
			}else{
				result=changeChiData(year,true)+"年"+changeChiData(month,false)+"月"+changeChiData(day,false)+"日";
			}
			if((hour.equals(""))||(!isDigital(hour))){
				if(hour.equals("")){
				}else{
					result+=" "+changeChiData(hour,false)+"时";
					if(minute.equals("")){
					}else{
						result+=changeChiData(minute,false)+"分";
						if(second.equals("")){
						}else{
							result+=changeChiData(second,false)+"秒";
						}
					}
				}
			}else{
				result+=" "+hour+"时";
				if(minute.equals("")){
				}else{
					result+=minute+"分";
					if(second.equals("")){
					}else{
						result+=second+"秒";
					}
				}
			}
		}else{
			// Toward Chinese, every part goes through changeDigData and the time is always written
			// with 时, 分 and 秒, even when the input used colons.
			result=changeDigData(year,true)+"年"+changeDigData(month,false)+"月"+changeDigData(day,false)+"日";
			if(hour.equals("")){
			}else{
				result+=" "+changeDigData(hour,false)+"时";
				if(minute.equals("")){
				}else{
					result+=changeDigData(minute,false)+"分";
					if(second.equals("")){
					}else{
						result+=changeDigData(second,false)+"秒";
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 将中文数字（如二零零七、二十六）转换成阿拉伯数字
	 * @param data
	 * @param isYear
	 * @return
	 */
	private static String changeChiData(String data,boolean isYear){
		String result=null;
		if(isYear){
			result=ChangeChiDigUtil.changeData(data,false);
		}else{
			// For non-year parts, a single char other than 十 gets a leading 0 before its
			// conversion and 十 alone becomes 10. A two-char value starting with 十, as 十六, gets 1
			// put before the whole string's conversion, and any other two-char value, as 二十, gets
			// a trailing 0. Longer values, as 二十六, join the conversions of only their first and
			// last chars.
			if(data.length()==1){
				if(!data.equals("十")){
					result="0"+ChangeChiDigUtil.changeData(data,false);
				}else{
					result="10";
				}
			}else if(data.length()==2){
				if(new Character(data.charAt(0)).toString().equals("十")){
					result="1"+ChangeChiDigUtil.changeData(data,false);
				}else{
					result=ChangeChiDigUtil.changeData(data,false)+"0";
				}
			}else{
				result=ChangeChiDigUtil.changeData(new Character(data.charAt(0)).toString(),false)+
					ChangeChiDigUtil.changeData(new Character(data.charAt(data.length()-1)).toString(),false);
			}
		}
		return result;
	}
	
	/**
	 * 将阿拉伯数字（如2007、26）转换成中文数字
	 * @param data
	 * @param isYear
	 * @return
	 */
	private static String changeDigData(String data,boolean isYear){
		String result=null;
		if(isYear){
			result=ChangeChiDigUtil.changeData(data,true);
		}else{
			// Non-year input is read as two digits, a single digit taking a leading zero. "02" or
			// "2" gives "二", "10" gives "十", "16" gives "十六", "20" gives "二十", "26" gives "二十六".
			if(data.length()==1){
				data="0"+data;
			}
			if(data.indexOf("0")==0){
				data=data.substring(1);
				result=ChangeChiDigUtil.changeData(data,true);
			}else{
				// With a non-zero first digit the converted string is reshaped from its first and
				// last chars: a leading 一 becomes 十 alone or 十 plus the unit, any other leading
				// char gets 十 inserted after it, and a trailing 零 drops the unit.
				result=ChangeChiDigUtil.changeData(data,true);
				if(new Character(result.charAt(0)).toString().equals("一")){
					if(new Character(result.charAt(result.length()-1)).toString().equals("零")){
						result="十";
					}else{
						result="十"+result.charAt(1);
					}
				}else{
					if(new Character(result.charAt(result.length()-1)).toString().equals("零")){
						result=result.charAt(0)+"十";
					}else{
						result=result.charAt(0)+"十"+result.charAt(1);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * True only for a non-empty string whose every char passes Character.isDigit; null and empty
	 * give false.
	 */
	private static boolean isDigital(String inputValue){
		if(inputValue==null||inputValue.equals("")){
			return false;
		}
		for(int i=0;i<inputValue.length();i++){
			if(!Character.isDigit(inputValue.charAt(i))){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 判断是否是仅时间部分为中文的表达式（年份为数字，小时为中文）
	 * @param inputValue：2007年02月26日 二十时二十分二十二秒
	 * @return
	 */
	private static boolean isChiOnlyTime(String inputValue){
		String year="";
		String hour="";
		String tempTime="";
		// The hour slice stops one char before 时, so 2007年02月26日 20时 yields hour 2, which is
		// digits and gives false, while 2007年02月26日 二十时 yields 二 and gives true; a year that is
		// not all digits also gives false.
		if((inputValue.indexOf("年")>0)&&(inputValue.indexOf("时")>0)){
			//取年份部分
			year=inputValue.substring(0,inputValue.indexOf("年"));
			//tempTime为"日"之后的时间部分
			tempTime=inputValue.substring(inputValue.indexOf("日")+1).trim();
			//hour取"时"之前的部分，不含紧挨"时"的一个字
			hour=tempTime.substring(0,tempTime.indexOf("时")-1);
			//年份为数字且小时不为数字时，视为仅时间部分为中文
			if(isDigital(year)){
				if(isDigital(hour)){
					return false;
				}else{
					return true;
				}
			}
			return false;
		}else if((inputValue.indexOf("年")<0)&&(inputValue.indexOf("时")>0)){
			//取空格与"时"之间的部分
			hour=inputValue.substring(inputValue.indexOf(" "),inputValue.indexOf("时")-1);
			if(isDigital(hour)){
				return false;
			}else{
				return true;
			}
		}else{
			// Values without 时 never count as having a Chinese-only time.
			return false;
		}
	}
	

}
