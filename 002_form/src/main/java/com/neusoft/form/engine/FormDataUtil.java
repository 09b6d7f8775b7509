/*
 * File helpers for form data import and export and for the form cache folder. They create folders,
 * zip a folder with entry names relative to it, unzip into a folder, copy files, delete folders
 * recursively and write a form's pictures to files. All byte transfer goes through the private
 * copy method. Streams opened on files are closed in finally blocks. createDirectory and
 * loadPictures join paths by string concatenation, so the folder part must end with a separator.
 */
package com.neusoft.form.engine;

import com.neusoft.form.engine.persist.FormModelReader;
import com.neusoft.form.engine.persist.FormPersitentManager;
import com.neusoft.form.engine.util.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 表单数据导入导出及表单缓存目录使用的文件工具：建目录、压缩解压、复制、删除目录，
 * 以及把表单的图片取到目录中.
 */
public class FormDataUtil {

	/**
	 * 16 * 1024 = 16384 bytes are read per loop in copy.
	 */
	private static final int BUFFER = 16 * 1024;

	/**
	 * 创建目录(包括不存在的上级目录)
	 * @param path 目录路径
	 * @param name 目录名，接在路径之后
	 * @throws Exception 创建出错
	 */
	public static void createDirectory(String path, String name) throws Exception {
		File dir = new File(path + name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * 把目录中的文件和子目录压缩为zip文件，条目名为相对于该目录的路径
	 * @param srcDir 要压缩的目录
	 * @param zipFile 压缩文件路径
	 * @throws Exception 压缩出错
	 */
	public static void zip(String srcDir, String zipFile) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			// The empty prefix gives top-level entries bare names, so srcDir/a/b.txt becomes the
			// entry a/b.txt.
			zip(out, new File(srcDir), "");
		} finally {
			out.close();
		}
	}

	private static void zip(ZipOutputStream out, File dir, String prefix) throws Exception {
		File[] files = dir.listFiles();
		// listFiles returns null for a path that is not a readable folder; the zip then holds no
		// entries.
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			String name = prefix + files[i].getName();
			if (files[i].isDirectory()) {
				// Folder entries end in a slash and are written even when empty, so empty folders
				// survive; ZipEntry.isDirectory in unzip relies on that slash.
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
				zip(out, files[i], name + "/");
			} else {
				out.putNextEntry(new ZipEntry(name));
				InputStream in = new FileInputStream(files[i]);
				try {
					copy(in, out);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		}
	}

	/**
	 * 把zip文件解压到目录中，保留子目录
	 * @param zipFile 压缩文件路径
	 * @param destDir 目标目录
	 * @throws Exception 解压出错
	 */
	public static void unzip(String zipFile, String destDir) throws Exception {
		InputStream in = new FileInputStream(zipFile);
		try {
			unzip(in, destDir);
		} finally {
			in.close();
		}
	}

	/**
	 * 把zip数据流解压到目录中，保留子目录
	 * @param in zip数据流
	 * @param destDir 目标目录
	 * @throws Exception 解压出错
	 */
	public static void unzip(InputStream in, String destDir) throws Exception {
		File dest = new File(destDir);
		ZipInputStream zis = new ZipInputStream(in);
		ZipEntry entry;
		// Each getNextEntry positions the stream on the next entry, and copy stops at that entry's
		// end because read returns -1 there.
		while ((entry = zis.getNextEntry()) != null) {
			File file = new File(dest, entry.getName());
			if (entry.isDirectory()) {
				file.mkdirs();
			} else {
				// The parent is created here too, because a file entry may come before its folder
				// entry or have none.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					copy(zis, out);
				} finally {
					// Only the file is closed; closing the zip stream would end the loop's input
					// and also close the caller's stream.
					out.close();
				}
			}
		}
	}

	/**
	 * 把表单的全部图片存入目录，文件名为图片ID
	 * @param formID 表单ID
	 * @param destDir 目标目录
	 * @throws Exception 读取或写入出错
	 */
	public static void loadPictures(String formID, String destDir) throws Exception {
		// The reader class comes from the formreader setting, with the default class name used
		// when it is not set.
		FormModelReader reader = FormPersitentManager.getFormReader(Configuration.getInstance().getProperty(
				"formreader", "com.neusoft.form.engine.persist.DefaultFormModelReader"));
		// The list holds picture IDs as strings, which become the file names.
		List pictures = reader.getFormPictureList(formID);
		// The empty name makes createDirectory create destDir itself.
		createDirectory(destDir, "");
		for (int i = 0; i < pictures.size(); i++) {
			String id = (String) pictures.get(i);
			InputStream in = reader.restoreImage(id, formID);
			// A picture with no stored image is skipped and produces no file.
			if (in == null) {
				continue;
			}
			// destDir + id is plain concatenation, so destDir must end with a separator.
			OutputStream out = new FileOutputStream(destDir + id);
			try {
				copy(in, out);
			} finally {
				out.close();
				in.close();
			}
		}
	}

	/**
	 * 复制文件
	 * @param src 源文件
	 * @param dest 目标文件
	 * @throws Exception 复制出错
	 */
	public static void copyFile(File src, File dest) throws Exception {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dest);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * 删除目录及其中的全部文件和子目录
	 * @param dir 目录
	 */
	public static void removeDir(File dir) {
		// listFiles is null for a missing folder; nothing is deleted then, and no exception is
		// raised.
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					// Subfolders are emptied and removed first, since File.delete only removes a
					// folder that is already empty.
					removeDir(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		dir.delete();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER];
		int len = 0;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		// flush pushes buffered bytes out before the caller closes or finishes the entry.
		out.flush();
	}
}
