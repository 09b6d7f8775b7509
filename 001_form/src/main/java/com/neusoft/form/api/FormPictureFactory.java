package com.neusoft.form.api;

public class FormPictureFactory {

	public FormPictureFactory() {
	}

	/**
	 * @param id
	 * @param formID
	 * @param type
	 * @param file
	 * @param data
	 * @return the created picture
	 */
	public static FormPicture createFormPicture(String id, String formID, String type, String file, Object data) {
		return new FormPictureImpl(id, formID, type, file, data);
	}
}
