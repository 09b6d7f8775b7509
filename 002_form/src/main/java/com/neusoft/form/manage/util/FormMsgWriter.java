package com.neusoft.form.manage.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 向设计器客户端写回应消息：先写状态字节（FormConstants），再写消息文本。
 */
public class FormMsgWriter {

	/**
	 * 写消息。状态字节之后是消息文本的UTF-8字节，直到流结束，与成功时写数据的方式相同；
	 * 写完后刷新，流由调用者关闭。
	 * 
	 * @param out 回应流（ObjectOutputStream或DataOutputStream）
	 * @param status 状态，见FormConstants
	 * @param message 消息文本
	 * @throws IOException
	 */
	public static void writeMessage(OutputStream out, byte status, String message)
			throws IOException {
		out.write(status);
		out.write(message.getBytes("UTF-8"));
		out.flush();
	}
}
