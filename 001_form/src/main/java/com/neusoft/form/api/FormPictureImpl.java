/*
 * Holds one form image's ids, type, file name and data, all fixed at construction and exposed only
 * through getters. FormPictureFactory creates it, and the load methods of the persistence code
 * pass the image bytes as an InputStream, or null.
 */
package com.neusoft.form.api;

/*
 * 关于表单图片的内部实现类
 */
class FormPictureImpl implements FormPicture {

	// 定义图片的相关属性，ID标识图片，formID是所属的FormDef。
	private String id;

	private String formID;

	private String type;

	private String file;

	private Object data;

	/**
	 * @param id
	 * @param formID
	 * @param type
	 * @param file
	 * @param data
	 */
	public FormPictureImpl(String id, String formID, String type, String file, Object data) {
		this.id = id;
		this.formID = formID;
		this.type = type;
		this.file = file;
		this.data = data;
	}

	/**
	 * @return id
	 */
	public String getID() {
		return id;
	}

	public String getFormID() {
		return formID;
	}

	public String getType() {
		return this.type;
	}

	public String getFile() {
		return this.file;
	}

	public Object getData() {
		return this.data;
	}
}
