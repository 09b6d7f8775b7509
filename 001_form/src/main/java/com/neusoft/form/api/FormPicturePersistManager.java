package com.neusoft.form.api;

import java.util.List;

/**
 * Pictures are keyed by picture ID and form ID together, so the same picture ID may appear under
 * several forms. loadPicture returns null when nothing matches.
 */
public interface FormPicturePersistManager {

	/**
	 * @param id
	 * @param formid
	 * @return 读取图片，图片由id标识
	 * @throws FormDBException
	 */
	public FormPicture loadPicture(String id, String formid)
			throws FormDBException;

	/**
	 * @param fp
	 * @throws FormDBException
	 */
	public void storePicture(FormPicture fp) throws FormDBException;

	/**
	 * @return 读取所有图片,返回列表类里是FormPicture类
	 * @throws FormDBException
	 */
	public List loadPictureList() throws FormDBException;

	/**
	 * @param formID
	 * @return 根据FormID读取图片
	 * @throws FormDBException
	 */
	public List loadPictureListByFormID(String formID) throws FormDBException;

	/**
	 * @param formID
	 * @throws FormDBException
	 */
	public void removePicturesByFormID(String formID)
			throws FormDBException;
	
	/**
	 * 根据图片的键值和formid删除一个图片元素。
	 * @param pictureID
	 * @param formid
	 * @throws FormDBException
	 */
	public void removePicture(String pictureID, String formid)
	      throws FormDBException;

}
