/*
 * Handles a form-definition upload request. It empties the temp and uploads directories under
 * WEB-INF, writes each non-empty uploaded file into uploads and extracts any .zip archives there,
 * flattening them into that same directory. It then parses every .psf file as UTF-8 and stores its
 * form definition through the persist manager. Each picture the form lists is stored if its file
 * lies beside the form, and each file's outcome is collected as an UploadsAttribute in the form's
 * file list for the "haveResult" view.
 */
package com.neusoft.form.manage.struts;

import com.neusoft.form.api.FormDBException;
import com.neusoft.form.api.FormDef;
import com.neusoft.form.api.FormDefFactory;
import com.neusoft.form.api.FormPersistManager;
import com.neusoft.form.api.FormPicture;
import com.neusoft.form.api.FormPictureFactory;
import com.neusoft.form.api.FormPicturePersistManager;
import com.neusoft.form.manage.server.FormManagerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Stores uploaded form definition files (.psf, optionally zipped) and their pictures.
 */
public class UploadsAction extends Action {

	/**
	 * Buffer size used when unzipping
	 */
	private static final int BUFFER = 2048;
	/**
	 * Filename filter
	 */
	private FilenameFilter fileNameFilter;
	/**
	 * check whether files correct or not
	 */
	private boolean fileIsCorrect = false;
	/**
	 * Form factory
	 */
	private FormManagerFactory factory;
	/**
	 * log
	 */
	private static Logger logger = Logger.getLogger(UploadsAction.class);
	/**
	 * Resource bundle
	 */
	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.neusoft.form.resource.ApplicationResources");

	/**
	 * Synchronized on the action instance, so requests through it run one at a time; this also
	 * keeps concurrent uploads from clearing or reading each other's files in the shared uploads
	 * directory and from overwriting the instance fields.
	 */
	public synchronized ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		if (form instanceof UploadsForm) {
			UploadsForm theForm = (UploadsForm) form;
			Hashtable files = theForm.getMultipartRequestHandler()
					.getFileElements();
			FormFile[] uploadedFiles = null;
			ActionErrors errors = new ActionErrors();
			// The real path is given a trailing separator so the WEB-INF suffixes below join into
			// valid paths.
			String realpath = request.getSession().getServletContext()
					.getRealPath(File.separator);
			if (!realpath.endsWith(File.separator)) {
				realpath = realpath + File.separator;
			}
			String temp = realpath + "WEB-INF/conf/unieap/form/temp";
			String reposite = realpath + "WEB-INF/conf/unieap/form/uploads/";
			File tempDir = new File(temp);
			// Only the temp directory's plain files and empty subdirectories are removed, because
			// File.delete fails on a non-empty directory; mkdir creates only the last level, so
			// its parents must already exist.
			if (tempDir.exists()) {
				File[] oldTempFiles = tempDir.listFiles();
				for (int i = 0; i < oldTempFiles.length; i++) {
					oldTempFiles[i].delete();
				}
			} else {
				tempDir.mkdir();
			}
			File dir = new File(reposite);
			// Clearing uploads first means the .zip and .psf listings below see only files from
			// this request.
			if (dir.exists()) {
				File[] oldFiles = dir.listFiles();
				for (int i = 0; i < oldFiles.length; i++) {
					oldFiles[i].delete();
				}
			} else {
				dir.mkdir();
			}
			if (files != null && files.size() != 0) {
				// The array follows the Hashtable's key enumeration order, which is unspecified,
				// so files are written in no guaranteed order.
				uploadedFiles = new FormFile[files.size()];
				Enumeration enumeration = files.keys();
				String filename = "";
				for (int i = 0; enumeration.hasMoreElements(); i++) {
					filename = (String) enumeration.nextElement();
					uploadedFiles[i] = (FormFile) files.get(filename);
				}
			}
			try {
				int emptyFileCount = 0;
				// An empty entry is skipped, and the request fails only once every entry has been
				// counted empty; with three entries of which one is empty, the other two are still
				// written.
				for (int i = 0; i < uploadedFiles.length; i++) {
					if (uploadedFiles[i].getFileName() == null
							|| uploadedFiles[i].getFileName().equals("")
							|| uploadedFiles[i] == null
							|| uploadedFiles[i].getFileSize() == 0) {
						emptyFileCount++;
						if (emptyFileCount >= uploadedFiles.length) {
							errors.add("org.apache.struts.action.GLOBAL_ERROR",
									new ActionError(
											bundle
													.getString("form.error.filenofound")));
							logger
									.error(bundle
											.getString("form.error.filenofound"));
							if (!errors.isEmpty()) {
								saveErrors(request, errors);
							}
							return mapping.findForward("failure");
						}
					} else {
						InputStream in = uploadedFiles[i].getInputStream();
						// The file is stored under its client-supplied name, so two uploads with
						// the same name leave only the later copy.
						OutputStream out = new FileOutputStream(
								reposite + uploadedFiles[i].getFileName());
						int bytesRead = 0;
						byte[] buffer = new byte[8192];
						while ((bytesRead = in.read(buffer, 0, 8192)) != -1) {
							out.write(buffer, 0, bytesRead);
						}
						out.close();
						in.close();
					}
				}
			} catch (FileNotFoundException fnfe) {
				// An I/O failure stops writing the remaining uploads, but processing still
				// continues to the zip and .psf steps with whatever was already written.
				fnfe.printStackTrace();
				errors.add("org.apache.struts.action.GLOBAL_ERROR",
						new ActionError(fnfe.toString()));
				logger.error(fnfe);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				errors.add("org.apache.struts.action.GLOBAL_ERROR",
						new ActionError(ioe.toString()));
				logger.error(ioe);
			}
			FilenameFilter zipFilter = new FilenameFilter() {
				public boolean accept(File directory, String fileName) {
					if (fileName.endsWith(".zip")) {
						return true;
					} else {
						return false;
					}
				}
			};
			// The archives themselves stay in the directory; since they do not end in .psf, the
			// form listing ignores them.
			File files2unzip[] = dir.listFiles(zipFilter);
			for (int i = 0; i < files2unzip.length; i++) {
				unzip(reposite, reposite + files2unzip[i].getName());
			}
			// The .psf filter is built once per action instance and reused on later requests.
			if (fileNameFilter == null) {
				fileNameFilter = new FilenameFilter() {
					public boolean accept(File directory, String fileName) {
						if (fileName.endsWith(".psf")) {
							return true;
						} else {
							return false;
						}
					}
				};
			}
			File formFiles[] = dir.listFiles(fileNameFilter);
			// With no .psf file, the request fails without a file list being set.
			if (formFiles.length == 0) {
				return mapping.findForward("failure");
			}
			request.getSession().getServletContext();
			factory = FormManagerFactory.createManagerFactory(request);
			FormPersistManager manager = factory.getFormPersistManager();
			FormPicturePersistManager picManager = factory
					.getFormPicturePersistManager();
			SimpleDateFormat DateStyle = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			fileIsCorrect = false;
			List fileList = new ArrayList();
			for (int i = 0; i < formFiles.length; i++) {
				UploadsAttribute uploadResult = new UploadsAttribute();
				uploadResult.setName(formFiles[i].getName());
				FileInputStream fis = null;
				ByteArrayOutputStream bos = null;
				try {
					fis = new FileInputStream(formFiles[i].getAbsolutePath());
					// The file is read once into memory, so the same bytes feed both the UTF-8
					// parser and the stored definition stream.
					byte[] formData = getBytes(fis);
					FormModelParser parser = new FormModelParser(
							new InputStreamReader(new ByteArrayInputStream(
									formData), "utf-8"));
					com.neusoft.form.manage.struts.FormModelParser.FormAttributes formModel = parser
							.getForm();
					java.sql.Timestamp CreationDate = null;
					java.sql.Timestamp ModifyDate = null;
					// With a ParsePosition, SimpleDateFormat returns null instead of throwing when
					// the text does not match the pattern.
					java.util.Date parsedDate = DateStyle.parse(
							String.valueOf(formModel.creationTime),
							new ParsePosition(0));
					CreationDate = new java.sql.Timestamp(parsedDate.getTime());
					parsedDate = DateStyle.parse(
							String.valueOf(formModel.modifyTime),
							new ParsePosition(0));
					// An unparsable modify time leaves the modification date null.
					if (parsedDate != null)
						ModifyDate = new java.sql.Timestamp(parsedDate.getTime());
					FormDef formDef = FormDefFactory.createFormDef(formModel.id,
							formModel.name, String.valueOf(formModel.description),
							String.valueOf(formModel.author),
							String.valueOf(formModel.category),
							CreationDate, ModifyDate, String.valueOf(formModel.version),
							new ByteArrayInputStream(formData));
					// The definition is stored before its pictures, so a picture failure
					// afterwards marks this file "false" even though the form is already
					// persisted.
					manager.storeForm(formDef);
					List pictures = formModel.pictures;
					List pictureNames = new ArrayList();
					for (int j = 0; j < pictures.size(); j++) {
						Properties picture = (Properties) pictures.get(j);
						// A listed picture whose file is missing only produces a warning rather
						// than failing the file.
						File imagefile = new File(String.valueOf(dir) + "/"
								+ picture.getProperty("id"));
						if (imagefile.exists())
							savePicture(dir, picManager, picture, formModel.id);
						else
							pictureNames.add(picture.getProperty("id"));
					}
					fileIsCorrect = true;
					// For missing pictures a.png and b.png, the message becomes "a.png,b.png,"
					// followed by the noimage text, with state "warning".
					if (pictureNames.size() > 0) {
						String names = "";
						for (int k = 0; k < pictureNames.size(); k++) {
							names = names + pictureNames.get(k) + ",";
						}
						uploadResult.setMessage(names
								+ bundle.getString("form.error.noimage"));
						uploadResult.setState("warning");
						logger.warn(names
								+ bundle.getString("form.error.noimage"));
					} else {
						uploadResult.setMessage(bundle
								.getString("form.info.uploadok"));
						uploadResult.setState("true");
						logger.info(bundle.getString("form.info.uploadok"));
					}
				} catch (Exception e) {
					// Any failure for this file is recorded in its result, and the loop goes on to
					// the next .psf file.
					e.printStackTrace();
					uploadResult.setState("false");
					uploadResult.setMessage(e.getMessage());
					logger.error(e);
				} finally {
					// Closing in finally releases the form file even when parsing or storing
					// fails.
					if (fis != null)
						fis.close();
				}
				fileList.add(uploadResult);
			}

			theForm.setFileList(fileList);
			request.setAttribute("fileList", null);
			// The view reads the whole form, with its file list, under the "fileList" request
			// attribute.
			request.setAttribute("fileList", theForm);
		}
		return mapping.findForward("haveResult");
	}

	/**
	 * Save pic
	 * 
	 * @param picDir
	 * @param manager
	 * @param picture
	 * @param formID
	 * @throws FormDBException
	 * @throws FileNotFoundException
	 */

	private void savePicture(File picDir, FormPicturePersistManager manager,
			Properties picture, String formID) throws FormDBException,
			FileNotFoundException {
		// The directory path is given a trailing separator before the picture id is appended,
		// giving the picture's full path.
		String path = picDir.getAbsolutePath();
		if (!path.endsWith(File.separator)) {
			path = path + File.separator;
		}
		String picFileName = path + picture.getProperty("id");
		if (picFileName != null) {

			boolean inside;
			try {
				// Canonical paths resolve ".." and links, so an id such as "../x" is rejected; if
				// canonicalization fails, the file is treated as outside the directory.
				inside = isInsideDirectory(picDir, new File(picFileName));
			} catch (IOException e) {
				inside = false;
			}
			if (!inside) {
				// The thrown FileNotFoundException reaches execute's generic catch, which marks
				// the whole form file "false".
				throw new FileNotFoundException(picFileName);
			}
			String type = picture.getProperty("category");
			String picID = picture.getProperty("id");
			FileInputStream fis = new FileInputStream(picFileName);
			FormPicture pic = FormPictureFactory.createFormPicture(picID,
					formID, picID, type, fis);

			manager.storePicture(pic);
		}
	}

	/**
	 * 解压缩上传的文件
	 * 
	 * @param parent
	 * @param zipFile
	 */
	private void unzip(String parent, String zipFile) {
		try {
			BufferedOutputStream dest = null;
			FileInputStream fis = new FileInputStream(zipFile);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry entry;
			// Every entry is written flat into parent, so entries with the same last segment
			// overwrite one another, keeping the last one read.
			while ((entry = zis.getNextEntry()) != null) {
				byte data[] = new byte[BUFFER];
				// Backslashes are normalized first so archives built with either separator lose
				// their folders the same way.
				String filename = entry.getName().replace('\\', '/');
				// keep only the last path segment of the entry
				int lastSlash = filename.lastIndexOf('/');
				if (lastSlash != -1) {
					filename = filename.substring(lastSlash + 1);
				}
				// Directory entries end with '/', which leaves an empty name, so they are skipped.
				if (filename != null && !filename.equals("")) {
					FileOutputStream fos = new FileOutputStream(
							parent + "/" + filename);
					dest = new BufferedOutputStream(fos, BUFFER);
					int count;
					while ((count = zis.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
				}
			}
			zis.close();
		} catch (Exception e) {
			// Errors are logged and swallowed, so a damaged archive can leave partially extracted
			// files while the upload continues.
			e.printStackTrace();
			logger.error(e);
		}
	}

	/**
	 * Tells whether the file lies within the given directory.
	 */
	private static boolean isInsideDirectory(File base, File file)
			throws IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator keeps a sibling such as /a/uploads2/x from matching base
		// /a/uploads, since "/a/uploads2/x" does not start with "/a/uploads/".
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Reads the whole stream into a byte array.
	 */
	private byte[] getBytes(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// read blocks until at least one byte is available or returns -1 at end of stream, so the
		// loop ends only at end of stream.
		for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
			bos.write(buffer, 0, count);
		}
		return bos.toByteArray();
	}
}
