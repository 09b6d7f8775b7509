/*
 * Test helper that runs the web application in an embedded Jetty server and drives it over HTTP.
 * start deletes target/data and target/webapp, copies src/main/webapp into target/webapp,
 * optionally edits the copied web.xml, and serves that copy with JSP support on a loopback port.
 * start must run before any request, because it sets the static base URL and context that the
 * request methods use; stop shuts that same server down. get, post and submit all go through
 * request, and session cookies persist between calls through the process-wide CookieManager that
 * start installs.
 */
package com.neusoft.form;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * 测试辅助类：把 src/main/webapp 复制到 target/webapp（空数据库），在嵌入式 Jetty 中按其 web.xml 启动，
 * 并以 HTTP 访问（保持会话 Cookie）。每个测试类一个服务器（每个测试类在单独的 JVM 中运行）。
 */
public class WebApp {

	/**
	 * Used both to mount the WebAppContext and as the suffix of base, so every request path is
	 * relative to it.
	 */
	public static final String CONTEXT = "/form";

	private static Server server;

	/**
	 * Set only at the end of start, from the port Jetty actually bound; request cannot work before
	 * that.
	 */
	private static String base;

	/**
	 * Public so tests can edit the copied configuration, for example datasources.xml, without
	 * touching src/main/webapp.
	 */
	public static File root = new File("target/webapp");

	/** 运行中的 web 应用：测试可向其加入 servlet（扮演承载表单引擎的应用）。 */
	public static WebAppContext context;

	public static void start() throws Exception {
		// Replacing "" with "" leaves web.xml unchanged, so this is a plain start.
		start("", "");
	}

	/** 同 start()，但先把复制的 web.xml 中的 from 换成 to（如 FormListener 的 init-param）。 */
	public static void start(String from, String to) throws Exception {
		// Each start wipes target/data and target/webapp, so every test class gets empty database
		// files and no stale copied files.
		delete(Paths.get("target/data"));
		delete(root.toPath());
		copy(Paths.get("src/main/webapp"), root.toPath());
		// The edit happens before the server starts, so the application reads the altered web.xml
		// when it loads.
		replace("WEB-INF/web.xml", from, to);
		// The copied webapp has no log4j.xml of its own, so the one from the build output is
		// placed in WEB-INF/classes.
		copy(Paths.get("target/classes/log4j.xml"), root.toPath().resolve("WEB-INF/classes/log4j.xml"));
		// A new in-memory store that accepts all cookies keeps the session across calls, and
		// replacing it on each start drops sessions from earlier runs.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// No port is set, so Jetty picks a free one on loopback; the actual port is read back
		// after start.
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		context = new WebAppContext(root.getAbsolutePath(), CONTEXT);
		// Loading parent-first makes the webapp use the test classpath's classes, so servlets and
		// plug-ins defined in tests resolve to the same classes the tests use.
		context.setParentLoaderPriority(true);
		// Registers the Jasper initializer so JSPs compile; the starter bean added next runs it
		// when the context starts.
		context.setAttribute("org.eclipse.jetty.containerInitializers",
				Arrays.asList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.addBean(new ServletContainerInitializersStarter(context), true);
		server.setHandler(context);
		server.start();
		// getLocalPort gives the real port only once the server has started.
		base = "http://127.0.0.1:" + connector.getLocalPort() + CONTEXT;
	}

	public static void stop() throws Exception {
		server.stop();
	}

	/** 把运行中的 web 应用的 form.properties 的数据源类型（rbc.connection.provider）由 JDBC 改为 provider。 */
	public static void provider(String provider) throws Exception {
		// A plain text substitution: if the exact line "rbc.connection.provider=JDBC" is absent,
		// the file stays unchanged.
		replace("WEB-INF/conf/unieap/form/form.properties", "rbc.connection.provider=JDBC", "rbc.connection.provider=" + provider);
	}

	private static void replace(String file, String from, String to) throws Exception {
		Path conf = root.toPath().resolve(file);
		// ISO-8859-1 maps every byte to one char and back, so all bytes outside the replaced text
		// survive unchanged, whatever the file's real encoding.
		Files.write(conf, new String(Files.readAllBytes(conf), "ISO-8859-1").replace(from, to).getBytes("ISO-8859-1"));
	}

	/** GET，返回应答正文（UTF-8）。 */
	public static String get(String path) throws Exception {
		return new String(request(path, null, null), "UTF-8");
	}

	/** POST 字节正文，返回应答字节。 */
	public static byte[] post(String path, String contentType, byte[] body) throws Exception {
		return request(path, contentType, body);
	}

	/**
	 * POST 表单域（名、值交替），返回应答正文（UTF-8）。值为 byte[] 的域是上传的文件，这时按 multipart/form-data 发送，
	 * 否则按 application/x-www-form-urlencoded 发送。
	 */
	public static String submit(String path, Object... fields) throws Exception {
		// Only values, at odd indices, are checked; a single byte[] value switches the whole body
		// to multipart.
		boolean multipart = false;
		for (int i = 1; i < fields.length; i += 2) {
			multipart |= fields[i] instanceof byte[];
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2) {
			if (!multipart) {
				// Names and values are URL-encoded as UTF-8 and joined by "&";
				// ("fid","sample","status","N") gives fid=sample&status=N. Every value must be a
				// String here.
				body.write(((i > 0 ? "&" : "") + URLEncoder.encode((String) fields[i], "UTF-8") + "="
						+ URLEncoder.encode((String) fields[i + 1], "UTF-8")).getBytes("UTF-8"));
				continue;
			}
			boolean file = fields[i + 1] instanceof byte[];
			// Each part opens with the fixed boundary; file parts also get filename "<name>.bin"
			// and an octet-stream type. Names go into the header unescaped.
			body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\""
					+ (file ? "; filename=\"" + fields[i] + ".bin\"\r\nContent-Type: application/octet-stream" : "") + "\r\n\r\n")
					.getBytes("UTF-8"));
			body.write(file ? (byte[]) fields[i + 1] : ((String) fields[i + 1]).getBytes("UTF-8"));
			body.write("\r\n".getBytes("UTF-8"));
		}
		if (multipart) {
			// The closing delimiter ends the multipart body after the last part.
			body.write("--b0undary--\r\n".getBytes("UTF-8"));
		}
		return new String(post(path, multipart ? "multipart/form-data; boundary=b0undary" : "application/x-www-form-urlencoded",
				body.toByteArray()), "UTF-8");
	}

	/** 页面中名为 name 的元素的开始标签（属性的次序不定）。 */
	public static String tag(String page, String name) {
		// Takes the first name="..." match, then cuts from the nearest '<' before it to the next
		// '>' after it. For <input value="Ann" name="approver" readonly> it returns the whole tag,
		// whatever the attribute order. If no match is found it returns "".
		int i = page.indexOf("name=\"" + name + "\"");
		return i < 0 ? "" : page.substring(page.lastIndexOf('<', i), page.indexOf('>', i) + 1);
	}

	public static byte[] request(String path, String contentType, byte[] body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so callers see the 3xx status and its Location.
		con.setInstanceFollowRedirects(false);
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			OutputStream out = con.getOutputStream();
			out.write(body);
			out.close();
		}
		// For 4xx and 5xx the body is in the error stream. That stream can be null, hence the
		// check below.
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0;) {
				result.write(buf, 0, n);
			}
			in.close();
		}
		// Any status of 300 or above is prefixed to the body as text; a 302 to /x reads "HTTP 302
		// /x\n" followed by the body, so tests can assert on it.
		if (con.getResponseCode() >= 300) {
			String location = con.getHeaderField("Location");
			return ("HTTP " + con.getResponseCode() + (location == null ? "" : " " + location) + "\n" + result.toString("UTF-8")).getBytes("UTF-8");
		}
		return result.toByteArray();
	}

	/**
	 * Files.walk yields directories before their contents. When from is a single file, it yields
	 * only that file, the relative path is empty and target becomes to itself, which is how
	 * log4j.xml is copied.
	 */
	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				// The relative path is resolved as a string so it can be appended to to.
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.createDirectories(target.getParent());
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static void delete(Path dir) throws Exception {
		if (Files.exists(dir)) {
			try (Stream<Path> paths = Files.walk(dir)) {
				// Reverse order puts deeper paths before their parents, so each directory is
				// already empty when deleted. Failed deletes are ignored.
				paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}
}
