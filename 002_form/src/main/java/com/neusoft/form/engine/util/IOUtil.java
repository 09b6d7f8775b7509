package com.neusoft.form.engine.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

/**
 * 输入输出工具类，提供一些根据路径读取资源的功能。
 */

public class IOUtil {
	/**
	 * 记录日志。
	 */
	private static Logger logger = Logger.getLogger("UniEAP_Form");

	/**
	 * 本类的Class对象缓存
	 */
  
	static Class ioUtilClass;

	/**
	 * 根据URL的位置加载模型的xml文件
	 * 
	 * @param baseUrl
	 *            URL 所在的位置
	 * @param loaderClass
	 *            需要加载模型文件的class
	 * @param target
	 *            URL 参数
	 * @returns 找到并打开在Url的流.
	 * @exception Exception
	 *                如果URL不存在
	 */
	public static URL findURL(URL baseUrl, Class loaderClass, String target)
			throws Exception {
		// Lookup order is: system loader, loaderClass's loader, loaderClass, IOUtil, system
		// loader again, file path, path under user.dir, absolute URL, baseUrl-relative URL,
		// "file:" URL, then baseUrl-relative with "file:" removed. The first step that opens wins.
		URL result;
		try {
			result = ClassLoader.getSystemResource(target);
			// A null resource makes openStream throw NullPointerException, which moves on to the
			// next step.
			result.openStream(); // fails if URL has invalid path
		} catch (Exception e) {
			try {
				// A null loaderClass also throws here, which skips both class-based steps.
				result = loaderClass.getClassLoader().getResource(target);
				result.openStream();
			} catch (Exception e2) {
				try {
					result = loaderClass.getResource(target);
					result.openStream();
				} catch (Exception e1) {
					try {
						// The IOUtil Class is looked up once and kept in the static field.
						if (ioUtilClass == null) {
							try {
								ioUtilClass = Class
										.forName("com.neusoft.form.engine.util.IOUtil");
							} catch (ClassNotFoundException e4) {
								throw new NoClassDefFoundError(e4.getMessage());
							}
						}
						result = ioUtilClass.getResource(target);
						result.openStream();
					} catch (Exception e3) {
						try {
							result = ClassLoader.getSystemResource(target);
							result.openStream();
						} catch (Exception e4) {
							try {
								File file = new File(target);
								// The file steps return after an existence check without opening
								// the file.
								if (file.exists()) {
									result = file.toURL();
									return result;
								}
							} catch (Exception e5) {
							}
							try {
								File file = new File(System
										.getProperty("user.dir")
										+ "/" + target);
								if (file.exists()) {
									result = file.toURL();
									return result;
								}
							} catch (Exception e5) {
							}

							try {
								result = new URL(target);
								result.openStream();
								URLConnection uc = result.openConnection();
								if (uc instanceof HttpURLConnection) {
									HttpURLConnection huc = (HttpURLConnection) uc;

									// Any HTTP status of 400 or above counts as not found. Lower
									// codes, including redirects, are accepted.
									if (huc.getResponseCode() >= 400) {
										throw new Exception();
									}
								}
								return result;
							} catch (Exception e5) {
								;
							}
							if (baseUrl != null) {
								try {
									result = new URL(baseUrl, target);
									result.openStream();
									URLConnection uc = result.openConnection();
									if (uc instanceof HttpURLConnection) {
										HttpURLConnection huc = (HttpURLConnection) uc;

										if (huc.getResponseCode() >= 400) {
											throw new Exception();
										}
									}
									return result;
								} catch (Exception e5) {
									;
								}
							}
							try {
								result = new URL("file:" + target);
								result.openStream();
								URLConnection uc = result.openConnection();
								if (uc instanceof HttpURLConnection) {
									HttpURLConnection huc = (HttpURLConnection) uc;

									if (huc.getResponseCode() >= 400) {
										throw new Exception();
									}
								}
								return result;
							} catch (Exception e5) {
								;
							}
							if (baseUrl != null) {
								try {
									// Removes the five characters "file:", so "file:a/b" resolves
									// as "a/b" against baseUrl.
									if (target.startsWith("file:")) {
										target = target.substring(5);
									}
									result = new URL(baseUrl, target);
									result.openStream();
									URLConnection uc = result.openConnection();
									if (uc instanceof HttpURLConnection) {
										HttpURLConnection huc = (HttpURLConnection) uc;

										if (huc.getResponseCode() >= 400) {
											throw new Exception();
										}
									}
									return result;
								} catch (Exception e5) {
									;
								}
							}
							// Reached only after every earlier step has failed.
							throw new Exception("文件" + target + "不存在");
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * 深度拷贝方法
	 * 
	 * @param orig
	 *            Object 拷贝引用对象
	 * @return Object拷贝后的对象
	 */
	public static Object deepCopy(Object orig) {
		// orig and everything it reaches must be Serializable. Any failure is logged and null
		// returned, never thrown. A null orig copies to null.
		Object copy = null;
		// Write the object out to a byte array
		ByteArrayOutputStream bos = new ByteArrayOutputStream(200);
		ObjectOutputStream out;
		try {
			out = new ObjectOutputStream(bos);
			out.writeObject(orig);
			out.close();
		} catch (IOException e) {
			logger.error("错误信息: ", e);
		}
		// Make an input stream from the byte array and read
		// a copy of the object back in.
		ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
		ObjectInputStream in;
		try {
			in = new ObjectInputStream( bin);
			copy = in.readObject();
		} catch (IOException e) {
			logger.error("错误信息：", e);
		} catch (ClassNotFoundException cnfe) {
			logger.error("找不到类: ", cnfe);
		}

		return copy;
	}

}
