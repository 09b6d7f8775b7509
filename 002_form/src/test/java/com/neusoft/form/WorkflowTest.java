/*
 * Tests workflow binding and form-data transfer against the embedded app, with sample data loaded
 * once per class. Forms opened with a work item read and write the process variable approver, and
 * workflow submits must commit form data, variables and completion together or not at all. Form
 * data exported as a .tsd zip is imported back through the Host servlet, which the class adds to
 * the running context. Attachments is plugged in through the formattachment setting. Each test
 * uses its own work-item ids, order ids and form copies, so the tests do not depend on each
 * other's order.
 */
package com.neusoft.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.neusoft.form.engine.FormDataExport;
import com.neusoft.form.engine.FormDataImport;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.rt.api.FormAttachments;
import com.neusoft.unieap.transaction.TransactionManagerAdaptor;
import com.neusoft.uniflow.api.NWWorkItem;
import com.neusoft.uniflow.web.util.UniflowManager;

/** 工作流（样例表单 sample 的图元 approver 绑定流程变量 @approver）；表单数据的导出与导入（.tsd）。 */
public class WorkflowTest {

	/**
	 * Expected messages such as text.success and text.submiterror are taken from the engine's own
	 * bundle, not hard-coded.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

	/** 承载表单引擎的应用：?job=export 导出，答 .tsd 的路径；上传的 .tsd 按流导入，答附件名，导入失败答 failed。 */
	public static class Host extends HttpServlet {
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			try {
				// The whole reply is the path returned by exportFormData; the test opens that file
				// directly as a zip.
				if ("export".equals(request.getParameter("job"))) {
					response.getWriter().write(new FormDataExport(request).exportFormData());
				} else {
					// Only the first multipart item is used as the archive.
					FileItem tsd = (FileItem) new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request).get(0);
					try {
						// The reply is Arrays.toString of the import result, for example
						// "[note.txt]".
						response.getWriter().write(Arrays.toString(new FormDataImport(request, tsd.getInputStream()).importFormData()));
					} catch (Exception e) {
						// Any import exception becomes the exact reply "failed", which tests
						// compare with equality.
						response.getWriter().write("failed");
					}
					// 导入之后本线程上不应留有未结束的事务
					if (TransactionManagerAdaptor.runAtCommit(new Thread())) {
						response.getWriter().write(" open");
					}
				}
			} catch (Throwable e) {
				// Other failures surface as a server error, and WebApp.request reads that error
				// from the error stream.
				throw new IOException(e);
			}
		}
	}

	/** 附件（formattachment）：导出时读 target/attach 下的文件，导入时记下存入的文件名与订单。 */
	public static class Attachments implements FormAttachments {
		static List stored = new Vector();

		public File[] readAttachments(Map map) {
			// File.listFiles returns null if the directory does not exist, so the export test
			// creates target/attach first.
			return new File("target/attach").listFiles();
		}

		public void storeAttachment(Map map, File[] files) {
			for (File f : files) {
				// Storing note.txt for orderId 1 records "note.txt 1".
				stored.add(f.getName() + " " + map.get("orderId"));
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		// Added after start; the servlet is reached at /form/host.
		WebApp.context.addServlet(Host.class, "/host");
		// Set in the same JVM as the engine, whose classes the webapp loads parent-first, so the
		// engine uses Attachments.
		Configuration.setProperty("formattachment", Attachments.class.getName());
		SampleData.load();
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	private static NWWorkItem workItem(String id) throws Exception {
		return UniflowManager.getNWSession().createWorkItem(id);
	}

	@Test
	public void variablesAreReadAndWrittenAndACompletedWorkItemIsReadOnly() throws Exception {
		// The variable is set before the form is shown, so the page must prefill it.
		NWWorkItem item = workItem("w1");
		item.setVariable("approver", "Ann");
		String page = WebApp.get("/formlistener?fid=sample&uid=u1&oid=21&workitem_id=w1");
		assertTrue(WebApp.tag(page, "approver").contains("value=\"Ann\""));
		// While the work item is open the field is editable.
		assertFalse(WebApp.tag(page, "approver").contains("readonly"));
		// Submitting to /formreceiver with workitem_id writes the approver field back into the
		// process variable.
		WebApp.submit("/formreceiver", "fid", "sample", "workitem_id", "w1", "orderId", "21", "orderNo", "W-021", "status", "N",
				"approver", "Bob");
		assertEquals("Bob", item.getVariable("approver"));

		// 完成的工作项使 filter 为 2：只读显示，不需要权限 pv。filter 只在 privilege=true 时起作用（同 filter=1，见 FormPrivilegeTest）
		item.doComplete(true);
		// privilege is switched on only for this display and reset in finally, so other tests
		// still run without it.
		Configuration.setProperty("privilege", "true");
		try {
			SampleData.storeForm("sample_done", SampleData.form("sample_done"));
			page = WebApp.get("/formlistener?fid=sample_done&uid=u1&oid=21&workitem_id=w1");
		} finally {
			Configuration.setProperty("privilege", "false");
		}
		// After completion the page shows the last value, Bob, read-only.
		assertTrue(WebApp.tag(page, "approver").contains("value=\"Bob\""));
		assertTrue(WebApp.tag(page, "approver").contains("readonly=\"readonly\""));
	}

	@Test
	public void workflowSubmitCommitsDataVariablesAndCompletionTogether() throws Exception {
		// 表单另存一份：失败的提交使以后显示该表单时回填所输入的值
		SampleData.storeForm("sample_wf", SampleData.form("sample_wf"));
		NWWorkItem item = workItem("w2");
		// The form is displayed in this session before each submit.
		WebApp.get("/formlistener?fid=sample_wf&uid=u1&oid=22&workitem_id=w2");
		String reply = WebApp.submit("/formreceiver4workflow", "fid", "sample_wf", "workItemId", "w2", "operation", "complete",
				"orderId", "22", "orderNo", "W-022", "status", "N", "approver", "Cy");
		// One submit must both store the order row, set the variable and complete the work item.
		assertTrue(reply.contains(bundle.getString("text.success")));
		assertEquals("W-022", SampleData.value("select ORDER_NO from T_ORDER where ORDER_ID=?", "22"));
		assertEquals("Cy", item.getVariable("approver"));
		assertTrue(item.isCompleted());

		// 没有 operation 的提交只保存：表单数据和变量写入，工作项不完成
		item = workItem("w3");
		WebApp.get("/formlistener?fid=sample_wf&uid=u1&oid=23&workitem_id=w3");
		reply = WebApp.submit("/formreceiver4workflow", "fid", "sample_wf", "workItemId", "w3", "orderId", "23", "orderNo", "W-023",
				"status", "N", "approver", "Di");
		assertTrue(reply.contains(bundle.getString("text.success")));
		// Both checks are needed: the success text is present and the error text is absent.
		assertFalse(reply.contains(bundle.getString("text.submiterror")));
		assertEquals("W-023", SampleData.value("select ORDER_NO from T_ORDER where ORDER_ID=?", "23"));
		assertEquals("Di", item.getVariable("approver"));
		assertFalse(item.isCompleted());

		// 工作项已由别人完成：工作流拒绝这次提交，表单数据回滚
		item = workItem("w4");
		WebApp.get("/formlistener?fid=sample_wf&uid=u1&oid=24&workitem_id=w4");
		// The item is completed between display and submit, so the workflow rejects the submit.
		item.doComplete(true);
		reply = WebApp.submit("/formreceiver4workflow", "fid", "sample_wf", "workItemId", "w4", "operation", "complete",
				"orderId", "24", "orderNo", "W-024", "status", "N", "approver", "Di");
		assertTrue(reply.contains(bundle.getString("text.submiterror")));
		// No T_ORDER row for order 24 means the form data was rolled back too.
		assertNull(SampleData.value("select ORDER_NO from T_ORDER where ORDER_ID=?", "24"));
	}

	@Test
	public void exportedFormDataIsImportedIntoAnEmptyTable() throws Exception {
		new File("target/attach").mkdirs();
		// One file in target/attach makes the export include attachment/note.txt.
		Files.write(new File("target/attach/note.txt").toPath(), "n".getBytes());
		// Server and test share the JVM and filesystem, so the returned path can be opened here.
		String path = WebApp.get("/host?job=export&fid=sample&oid=1");
		ZipFile tsd = new ZipFile(path);
		for (String name : new String[] { "formmodel.psf", "resource/images/logo.gif", "resource/options/ds_status.xml",
				"resource/treeoptions/ds_status.xml", "attachment/note.txt" }) {
			assertTrue(name, tsd.getEntry(name) != null);
		}
		// NeuFormData.nfd is itself a zip inside the .tsd. Each inner entry is read whole with the
		// \A delimiter, and the Scanner is not closed because that would close nfd.
		ZipInputStream nfd = new ZipInputStream(tsd.getInputStream(tsd.getEntry("NeuFormData.nfd")));
		StringBuffer data = new StringBuffer();
		while (nfd.getNextEntry() != null) {
			data.append(new Scanner(nfd, "UTF-8").useDelimiter("\\A").next());
		}
		tsd.close();
		assertTrue(data.toString().contains("<orderNo>A-001</orderNo>"));
		assertTrue(data.toString().contains("<PRODUCT type=\"12\">Ink</PRODUCT>"));

		// Both tables are emptied, so the import runs into empty tables.
		SampleData.update("delete from T_ITEM");
		SampleData.update("delete from T_ORDER");
		ByteArrayOutputStream upload = new ByteArrayOutputStream();
		// A hand-built multipart body with boundary b0 carrying the archive as its single part,
		// which Host takes as item 0.
		upload.write("--b0\r\nContent-Disposition: form-data; name=\"tsd\"; filename=\"sample.tsd\"\r\n\r\n".getBytes("UTF-8"));
		upload.write(Files.readAllBytes(new File(path).toPath()));
		upload.write("\r\n--b0--\r\n".getBytes("UTF-8"));
		String reply = new String(WebApp.post("/host?fid=sample", "multipart/form-data; boundary=b0", upload.toByteArray()), "UTF-8");
		// Host replies with the imported attachment names, and Attachments records note.txt
		// against order 1.
		assertEquals("[note.txt]", reply);
		assertEquals("[note.txt 1]", Attachments.stored.toString());
		// group_concat folds the rows into one string; exactly one order comes back, "1 A-001 N".
		assertEquals("1 A-001 N", SampleData.value("select group_concat(ORDER_ID||' '||ORDER_NO||' '||STATUS) from T_ORDER"));

		// 归档中缺少表格 items 的数据文件：导入失败
		ByteArrayOutputStream broken = new ByteArrayOutputStream();
		broken.write("--b0\r\nContent-Disposition: form-data; name=\"tsd\"; filename=\"sample.tsd\"\r\n\r\n".getBytes("UTF-8"));
		// without removes items.xml from both the outer zip and the nested .nfd.
		broken.write(without(Files.readAllBytes(new File(path).toPath()), "items.xml"));
		broken.write("\r\n--b0--\r\n".getBytes("UTF-8"));
		reply = new String(WebApp.post("/host?fid=sample", "multipart/form-data; boundary=b0", broken.toByteArray()), "UTF-8");
		assertEquals("failed", reply);

		// 数据库拒绝导入的数据（SQLException）：导入回滚，报告失败，不把事务留在线程上
		SampleData.update("delete from T_ORDER");
		// The check constraint rejects exactly the imported order number, so the database fails
		// the import. The reply must be exactly "failed", with no " open", and the table stays
		// empty.
		SampleData.update("alter table T_ORDER add constraint NO_A001 check (ORDER_NO <> 'A-001')");
		reply = new String(WebApp.post("/host?fid=sample", "multipart/form-data; boundary=b0", upload.toByteArray()), "UTF-8");
		assertEquals("failed", reply);
		assertNull(SampleData.value("select ORDER_NO from T_ORDER"));
	}

	@Test
	public void workItemCompletionFailingAfterTheSubmitAnswersOnlyTheError() throws Exception {
		// 表单不带流程变量：工作流的提交成功，完成已完成的工作项时失败
		SampleData.storeForm("sample_nv", SampleData.form("sample_nv").replace("<data>@approver</data>", ""));
		NWWorkItem item = workItem("w5");
		WebApp.get("/formlistener?fid=sample_nv&uid=u1&oid=25&workitem_id=w5");
		item.doComplete(true);
		String reply = WebApp.submit("/formreceiver4workflow", "fid", "sample_nv", "workItemId", "w5", "operation", "complete",
				"orderId", "25", "orderNo", "W-025", "status", "N");
		// Only the error text appears, and no order row is written.
		assertTrue(reply.contains(bundle.getString("text.submiterror")));
		assertFalse(reply.contains(bundle.getString("text.success")));
		assertNull(SampleData.value("select ORDER_NO from T_ORDER where ORDER_ID=?", "25"));
	}

	/** zip 的各项照抄，名以 drop 结尾的项略去；内层的 .nfd 归档同样处理。 */
	private static byte[] without(byte[] zip, String drop) throws IOException {
		// Entries are copied in order, each under a new ZipEntry made from the name alone, so
		// sizes and method from the source entry are not carried over.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		ZipOutputStream out = new ZipOutputStream(bytes);
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			// Names are matched by suffix, so dropping "items.xml" also removes entries like
			// "x/items.xml".
			if (!e.getName().endsWith(drop)) {
				byte[] data = in.readAllBytes();
				out.putNextEntry(new ZipEntry(e.getName()));
				// Nested .nfd archives are rebuilt recursively with the same rule.
				out.write(e.getName().endsWith(".nfd") ? without(data, drop) : data);
			}
		}
		out.close();
		return bytes.toByteArray();
	}
}
