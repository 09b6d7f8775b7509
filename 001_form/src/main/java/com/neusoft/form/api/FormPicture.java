/*
 * Accessors for a form image's ids, type, file name and data.
 */
package com.neusoft.form.api;

/*
 * 表单图片的数据，
 * 每个表单Form 都可以有多幅图片
 */
public interface FormPicture {

	public String getID();
	
	public String getFormID();

	public String getType();

	public String getFile();
	
	public Object getData();

}
