/*
 * Seeds the shared test fixtures once the web app is running. load() stores the sample form
 * definition and its picture through the persistence managers on the SYS_FM pool, runs the data
 * script on FORMDATA, then waits for the licence check to refuse and clears the refusal. form(id)
 * returns a copy of the definition under another id, which tests save with storeForm as variants.
 * update and value give tests direct JDBC access to FORMDATA; each borrows a pooled connection and
 * hands it back in finally.
 */
package com.neusoft.form;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Scanner;

import com.neusoft.form.api.FormDefFactory;
import com.neusoft.form.api.FormPictureFactory;
import com.neusoft.form.api.FormPrivilegeFactory;
import com.neusoft.form.api.PersistEntry;
import com.neusoft.form.pool.JDBCPoolMetaData;
import com.neusoft.form.protection.ProtectionManager;
import com.neusoft.unieap.connection.PoolManager;
import com.neusoft.unieap.connection.PoolRegistry;

/**
 * 表单运行时测试共用的数据，WebApp.start() 之后调用 load()：
 * <ul>
 * <li>表单 "sample"（sample-form.xml，用发布的控件面板），经 PersistEntry 存入表单库。图元：隐藏域 orderId，文本 orderNo，
 * 下拉框 status（选项取数据集 ds_status），数据树 statusTree（ds_status），多行文本 remark，文本 approver（工作流变量
 * {@code @approver}，显示时读、提交时写，不绑定列），文件 attach（存入 T_ORDER.ATTACH），图片 logo（表单图片 logo.gif），
 * 表格 items（ds_items；键列 ITEM_ID，隐藏列 ORDER_ID，列 PRODUCT、QTY，普通列 note）。数据集：ds_order 查询订单（参数 oid
 * 取请求参数 $oid），ds_status 选项（参数取字面值 order），ds_items 表格行（oid），ds_order_upd 更新 REMARK（条件取图元
 * orderId），ds_order_ist 插入订单（主键已存在时改为更新）。表单不挂处理类；变体（forward、处理类、打印定义等）用
 * form(id) 取出文本修改后存为另一个 id（表格缓存目录按表单 id 分开）。</li>
 * <li>表单图片 logo.gif，字节 LOGO。</li>
 * <li>FORMDATA 库（sample-data.sql）：T_STATUS（N、D 属 order，L 属 item），T_ORDER（'1','A-001','N','first'），
 * T_ITEM（'11','1','Pen',2 和 'R&amp;D','1','Ink',5）。测试改动的行请另用自己的订单号。</li>
 * <li>证书检查拒绝之后清除拒绝信息，以测试证书之后的功能（只有测试代码可以这样做）。</li>
 * </ul>
 */
public class SampleData {

	/**
	 * Raw bytes stored as the picture logo.gif; tests compare exported or loaded picture data
	 * against this array.
	 */
	public static final byte[] LOGO = { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0 };

	public static void load() throws Exception {
		storeForm("sample", form("sample"));
		storePicture("sample", "logo.gif", LOGO);
		// The script is read from the classpath and runs through update on the FORMDATA connection
		// with no arguments, so the rows it creates are committed at once.
		update("RUNSCRIPT FROM 'classpath:sample-data.sql'");
		// licenseExMsg stays empty until the licence check has refused, so this polls every 10 ms
		// until the message appears. Clearing it only after that point keeps a late refusal from
		// setting it again; with the message set, pages show only the licence text, as StartTest
		// checks.
		while (ProtectionManager.licenseExMsg.equals("")) {
			Thread.sleep(10);
		}
		ProtectionManager.licenseExMsg = "";
	}

	/** 表单 sample 的定义，表单标识换为 id。 */
	public static String form(String id) throws Exception {
		InputStream in = SampleData.class.getResourceAsStream("/sample-form.xml");
		// The \A delimiter makes the whole stream one token, so next() returns the entire file
		// decoded as UTF-8.
		String xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		// Only the exact text <id>sample</id> is replaced (every occurrence), so form("sample_wf")
		// yields the same XML with <id>sample_wf</id>.
		return xml.replace("<id>sample</id>", "<id>" + id + "</id>");
	}

	public static void storeForm(String id, String xml) throws Exception {
		// One timestamp fills both time arguments. The id is passed twice, and the XML goes in as
		// a UTF-8 byte stream.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		PersistEntry.createFormPersistManager(repository()).storeForm(FormDefFactory.createFormDef(id, id, "", "test", "",
				now, now, "1.0", new ByteArrayInputStream(xml.getBytes("UTF-8"))));
	}

	public static void storePicture(String formId, String id, byte[] data) throws Exception {
		// The picture id is also passed as its name, and the type is fixed to gif whatever the
		// bytes are.
		PersistEntry.createFormPicturePersistManager(repository()).storePicture(
				FormPictureFactory.createFormPicture(id, formId, "gif", id, new ByteArrayInputStream(data)));
	}

	/** 存表单的权限定义（PrivilegeParser 读的 XML）。 */
	public static void storePrivilege(String formId, String prvId, String xml) throws Exception {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		PersistEntry.createFormPrivilegePersistManager(repository()).storePrivilegePolicies(FormPrivilegeFactory.createFormPrivilege(
				prvId, formId, "", "test", now, now, new ByteArrayInputStream(xml.getBytes("UTF-8"))));
	}

	/**
	 * Builds fresh metadata on every call from the SYS_FM pool properties in PoolRegistry; those
	 * exist only after WebApp.start() has loaded the pools.
	 */
	public static JDBCPoolMetaData repository() {
		return new JDBCPoolMetaData(PoolRegistry.getInstance().getPoolProperties("SYS_FM"));
	}

	/** 在 FORMDATA 库执行一条 SQL（参数按位置），返回改动的行数。 */
	public static int update(String sql, Object... args) throws Exception {
		Connection con = PoolManager.getInstance().getConnection("FORMDATA");
		try {
			// Autocommit makes each statement's change visible to the web app's own connections as
			// soon as executeUpdate returns.
			con.setAutoCommit(true);
			PreparedStatement pm = con.prepareStatement(sql);
			for (int i = 0; i < args.length; i++) {
				// JDBC parameters are 1-based, so args[0] binds the first ? and so on; extra or
				// missing args surface as driver errors.
				pm.setObject(i + 1, args[i]);
			}
			return pm.executeUpdate();
		} finally {
			PoolManager.getInstance().freeConnection("FORMDATA", con);
		}
	}

	/** 在 FORMDATA 库查询，返回第一行第一列（没有行时为 null，BLOB 为 byte[]）。 */
	public static Object value(String sql, Object... args) throws Exception {
		Connection con = PoolManager.getInstance().getConnection("FORMDATA");
		try {
			PreparedStatement pm = con.prepareStatement(sql);
			for (int i = 0; i < args.length; i++) {
				pm.setObject(i + 1, args[i]);
			}
			ResultSet rs = pm.executeQuery();
			// Only the first row and first column are read, and a query with no rows gives null
			// rather than an exception.
			Object value = rs.next() ? rs.getObject(1) : null;
			// A Blob is copied in full into a byte[] before finally returns the connection; its
			// length is cast to int.
			return value instanceof Blob ? ((Blob) value).getBytes(1, (int) ((Blob) value).length()) : value;
		} finally {
			PoolManager.getInstance().freeConnection("FORMDATA", con);
		}
	}
}
