/*
 * Serializes any object and GZIP-compresses the result into a byte array, and reverses both steps.
 * The two methods are inverses, and each passes null straight through.
 */
package com.neusoft.form.vml.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 对象压缩：对象序列化后压缩成字节数组，以及反向解压还原。
 */
public class Zip {

	/**
	 * 序列化并压缩对象
	 * @param obj 对象
	 * @return 压缩后的字节数组，obj为null时返回null
	 */
	public static byte[] writeCompressObject(Object obj) throws IOException {
		if (obj == null)
			return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bos));
		out.writeObject(obj);
		// Closing the object stream also finishes the GZIP stream and writes its trailer. That
		// must happen before toByteArray, or the bytes would be incomplete.
		out.close();
		return bos.toByteArray();
	}

	/**
	 * 解压并还原对象
	 * @param data 压缩后的字节数组
	 * @return 还原的对象，data为null时返回null
	 */
	public static Object readCompressObject(byte[] data) throws IOException, ClassNotFoundException {
		if (data == null)
			return null;
		ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(data)));
		try {
			return in.readObject();
		} finally {
			// Closed even when readObject throws.
			in.close();
		}
	}
}
