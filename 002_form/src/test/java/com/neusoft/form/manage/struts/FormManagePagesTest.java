/*
 * Drives the form management pages over HTTP through WebApp and checks the returned HTML and the
 * database rows, using the bundle and sql helpers from FormListPagesTest. Uploads are built by
 * hand as multipart bodies: a single .psf definition, a .zip holding a definition and its picture,
 * an empty file, and a definition whose picture is missing. Other tests remove the same form twice
 * and send the upload command and an unknown command to formManage.do. The application is started
 * once before all tests and stopped after them.
 */
package com.neusoft.form.manage.struts;

import static com.neusoft.form.manage.struts.FormListPagesTest.bundle;
import static com.neusoft.form.manage.struts.FormListPagesTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.neusoft.form.WebApp;

/** 管理页面：上传表单（.psf、.zip、空文件）、删除表单、转到上传页和错误的命令。 */
public class FormManagePagesTest {

	/**
	 * WebApp must be running before any test sends a request, so it is started once for the whole
	 * class.
	 */
	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	/** 最简的表单定义文件 */
	private static byte[] psf(String id, String resources) throws Exception {
		// The resources text is spliced in verbatim before the closing form tag, so an empty
		// string gives a form with no resources element.
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><form><id>" + id + "</id><name>Form " + id + "</name><author>ann</author>"
				+ "<creationTime>2024-01-02 03:04:05</creationTime><modifyTime>2024-01-03 03:04:05</modifyTime><version>1</version>"
				+ resources + "</form>").getBytes("UTF-8");
	}

	/** 以 multipart 提交一个文件到 uploads.do */
	private static String upload(String name, byte[] data) throws Exception {
		// The body holds one part named file1 between boundaries XyZ, and the content type passed
		// to post must name the same boundary; an empty name gives filename="", the case of no
		// file chosen.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(data);
		body.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		// The reply is decoded as UTF-8 so the assertions can match the bundle's localized text.
		return new String(WebApp.post("/uploads.do", "multipart/form-data; boundary=XyZ", body.toByteArray()), "UTF-8");
	}

	@Test
	public void uploadStoresFormsWithTheirPictures() throws Exception {
		String ok = bundle.getString("form.info.uploadok");
		String page = upload("up1.psf", psf("up1", ""));
		// Each uploaded file gets a result row of file name, status and message.
		assertTrue(page.contains("<td>up1.psf</td><td>true</td><td>" + ok + "</td>"));
		assertEquals("Form up1", sql("select FRM_NAME from F_FORM_LIB where FRM_ID=?", "up1"));

		// .zip 中的表单文件和它的图片（目录被去掉）
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		// The entries sit under a folder, yet the row expects the bare name up2.psf and the
		// picture is looked up under the id logo.gif.
		out.putNextEntry(new ZipEntry("forms/up2.psf"));
		out.write(psf("up2", "<resources><resource type=\"img\" id=\"logo.gif\" name=\"logo\" category=\"gif\"/></resources>"));
		out.putNextEntry(new ZipEntry("forms/logo.gif"));
		out.write(new byte[] {1, 2, 3});
		out.close();
		page = upload("forms.zip", zip.toByteArray());
		// Only the entries of this zip are reported, not the earlier upload of up1.psf.
		assertTrue(page.contains("<td>up2.psf</td><td>true</td><td>" + ok + "</td>") && !page.contains("up1.psf"));
		// The stored picture length of 3 is the three bytes written into the logo.gif entry.
		assertEquals("3", sql("select length(IMG_DATA) from F_FORM_IMG where FRM_ID=? and IMG_ID=?", "up2", "logo.gif"));

		// 没有选文件：失败页显示 Action 的信息
		assertTrue(upload("", new byte[0]).contains(bundle.getString("form.error.filenofound")));
	}

	@Test
	public void removeDeletesTheFormAndShowsTheList() throws Exception {
		// The row is inserted directly, so removal is checked without depending on the upload.
		sql("insert into F_FORM_LIB (FRM_ID,FRM_NAME) values (?,?)", "rm1", "to remove");
		String page = WebApp.get("/formManage.do?command=remove&formId=rm1");
		assertTrue(page.contains("<h1>表单列表</h1>") && !page.contains("to remove"));
		assertNull(sql("select FRM_ID from F_FORM_LIB where FRM_ID=?", "rm1"));
		// 表单已不存在：输入页（列表）显示错误
		assertTrue(WebApp.get("/formManage.do?command=remove&formId=rm1").contains(bundle.getString("form.error.noobject")));
	}

	@Test
	public void commandGoesToUploadOrShowsTheError() throws Exception {
		// The uploadform command renders a form that posts to uploads.do.
		assertTrue(WebApp.get("/formManage.do?command=uploadform").contains("action=\"uploads.do\""));
		String page = WebApp.get("/formManage.do?command=import");
		// An unknown command goes back to the list page with the wrongparam message followed by
		// the command name.
		assertTrue(page.contains("<h1>表单列表</h1>") && page.contains(bundle.getString("form.error.wrongparam") + "import"));
	}

	@Test
	public void uploadWarnsOfAMissingPicture() throws Exception {
		String page = upload("up3.psf", psf("up3", "<resources><resource type=\"img\" id=\"none.gif\" name=\"none\" category=\"gif\"/></resources>"));
		// A missing picture gives the status warning and a message of the picture id, a comma and
		// the noimage text, while the form itself is still stored.
		assertTrue(page.contains("<td>up3.psf</td><td>warning</td><td>none.gif," + bundle.getString("form.error.noimage") + "</td>"));
		assertEquals("Form up3", sql("select FRM_NAME from F_FORM_LIB where FRM_ID=?", "up3"));
	}
}
