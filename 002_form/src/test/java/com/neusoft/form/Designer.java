/*
 * Tests chain these helpers. call sends the request, object strips the object-stream header from
 * the reply, and text drops the status byte and decodes the rest. body builds the POST bodies
 * passed to call.
 */
package com.neusoft.form;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * 测试辅助类：表单设计器客户端。按 FormAccessCommand 的二进制格式写请求正文（每个字段先写长度再写字节，
 * 最后写数据长度和数据），并读出应答（状态字节及其后的数据）。
 */
public class Designer {

	/** 执行命令：body 为 null 时 GET，否则 POST。 */
	public static byte[] call(String query, byte[] body) throws Exception {
		String path = "/formmanagerlistener?formcommand=" + query;
		// A null body means a plain GET with no content type.
		return body == null ? WebApp.request(path, null, null) : WebApp.post(path, "application/octet-stream", body);
	}

	/** 请求正文；objectStream 时经 ObjectOutputStream 写（命令以 ObjectInputStream 读时），data 为 null 时不写数据。 */
	public static byte[] body(boolean objectStream, byte[] data, String... fields) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Both stream types implement DataOutput, so the same writeInt and write calls yield
		// either raw bytes or bytes wrapped in object-stream framing.
		DataOutput out = objectStream ? new ObjectOutputStream(bytes) : new DataOutputStream(bytes);
		for (String field : fields) {
			// The prefix is the UTF-8 byte count, not the character count; a field of two Chinese
			// characters gets 6.
			out.writeInt(field.getBytes("UTF-8").length);
			out.write(field.getBytes("UTF-8"));
		}
		if (data != null) {
			out.writeInt(data.length);
			out.write(data);
		}
		((OutputStream) out).close();
		// out was closed just before this, which flushes the object stream's buffered block data
		// into bytes.
		return bytes.toByteArray();
	}

	/** ObjectOutputStream 写的应答：流头之后的全部内容（状态字节在前）；只有流头时为空。 */
	public static byte[] object(byte[] reply) throws Exception {
		return readAll(new ObjectInputStream(new ByteArrayInputStream(reply)));
	}

	/** 状态字节之后的文本（UTF-8）。 */
	public static String text(byte[] content) throws Exception {
		// Skips offset 0, the status byte. An empty array gives a length of -1 and throws.
		return new String(content, 1, content.length - 1, "UTF-8");
	}

	public static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Copies in 4096-byte chunks until read no longer returns a positive count.
		for (int n; (n = in.read(buf)) > 0;) {
			result.write(buf, 0, n);
		}
		return result.toByteArray();
	}
}
