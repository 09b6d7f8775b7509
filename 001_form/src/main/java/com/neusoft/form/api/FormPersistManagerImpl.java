/*
 * Stores and loads form definitions, print layouts and named templates in the tables F_FORM_LIB,
 * F_FORM_PRINT and F_FORM_TEMPLETE through a named connection pool. connect must run first,
 * because it sets poolName, and every other method uses poolName through getConnection and
 * freeConnection. Each method borrows a connection, runs its prepared statements, builds result
 * objects through FormDefFactory, wraps failures in FormDBException and hands the connection back
 * in a finally block. The store methods choose between update and insert by first calling the
 * matching existence check, which borrows and returns its own connection. Versions are float
 * columns in the database and strings in the objects, converted by convertToFloat and formatFloat.
 */
package com.neusoft.form.api;

import com.neusoft.unieap.connection.PoolManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Package-private, so code outside com.neusoft.form.api reaches it only through the
 * FormPersistManager interface.
 */
class FormPersistManagerImpl implements FormPersistManager {
	/**
	 * The only field; written by connect and read on every borrow and return, so it is null until
	 * connect has run.
	 */
	private String poolName;

	/**
	 * Takes the pool name from the key unieap.connection.datasoucename and passes all of props to
	 * configure a pool only when PoolManager has none of that name yet. A second connect with the
	 * same name therefore keeps the first configuration.
	 */
	public void connect(Properties props) throws FormDBException {
		poolName = props.getProperty("unieap.connection.datasoucename");
		try {
			if (!PoolManager.getInstance().containConnectionPool(poolName)) {
				PoolManager.configConnectionPool(poolName, props);
			}
		} catch (Exception e) {
			throw new FormDBException(e);
		}
	}

	/**
	 * Reads one F_FORM_LIB row by id and returns null when none matches. FRM_DATA is copied fully
	 * into memory and handed on as a ByteArrayInputStream, so the FormDef can still be read after
	 * the result set and connection are released.
	 */
	public FormDef loadFormByID(String formID) throws FormDBException {
		Connection con = null;
		try {
			con = getConnection();
			PreparedStatement pm = con
					.prepareStatement("select FRM_ID,FRM_NAME,FRM_DESC,FRM_AUTHOR,FRM_CATEGORY,FRM_CREATIONTIME,FRM_MODIFYTIME,FRM_VERSION,FRM_DATA from F_FORM_LIB where FRM_ID=?");
			pm.setString(1, formID);
			ResultSet rs = pm.executeQuery();
			FormDef formModel = null;

			if (rs.next()) {
				String id = rs.getString(1);
				String name = rs.getString(2);
				String description = rs.getString(3);
				String author = rs.getString(4);
				String category = rs.getString(5);
				Timestamp creationTime = rs.getTimestamp(6);
				Timestamp modifyTime = rs.getTimestamp(7);
				// FRM_VERSION is a float column; formatFloat turns it back into the string form
				// the FormDef holds.
				String version = formatFloat(rs.getFloat(8));
				
				// getBinaryStream gives null for a NULL FRM_DATA; reading through that buffer then
				// fails, and the failure is rethrown as FormDBException.
				BufferedInputStream inputStream = new BufferedInputStream(rs.getBinaryStream(9));
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] line = new byte[1024];
				int count = inputStream.read(line);
				
				// Copies in 1 KB chunks; read returns -1 at end of stream, which ends the loop.
				while (count > 0) {
					bos.write(line, 0, count);
					count = inputStream.read(line);
				}
				formModel = FormDefFactory.createFormDef(id, name, description,
						author, category, creationTime, modifyTime, version,
						new ByteArrayInputStream(bos.toByteArray()));
			}
			// Closing the statement also closes its result set under JDBC, so rs needs no separate
			// close here.
			pm.close();
			return formModel;
		} catch (Exception e) {
			throw new FormDBException(e);
		} finally {
			try {
				if (con != null) {
					freeConnection(con);
				}
			} catch (Exception e) {
				throw new FormDBException(e);
			}
		}
	}

	/**
	 * Updates when contains finds the id and inserts otherwise. contains has already returned its
	 * connection before this method borrows one.
	 */
	public void storeForm(FormDef form) throws FormDBException {
		Connection con = null;
		try {
			if (contains(form.getID())) {
				con = getConnection();
				// The update leaves FRM_ID and FRM_CREATIONTIME as they are; only the descriptive
				// fields, modify time, version and data change.
				String sql = "update F_FORM_LIB set "
					+ " FRM_NAME=?,FRM_DESC=?,FRM_AUTHOR=?,FRM_CATEGORY=?,FRM_MODIFYTIME=?,FRM_VERSION=?,FRM_DATA=?"
					+ " where FRM_ID=?";

				PreparedStatement pm = con.prepareStatement(sql);
                // form.getData() must be an InputStream, otherwise the cast throws and the error
                // is rethrown as FormDBException.
                BufferedInputStream input=new BufferedInputStream((InputStream) form.getData());
				pm.setString(1,form.getName());
				pm.setString(2,form.getDescription());
				pm.setString(3,form.getAuthor());
				pm.setString(4,form.getCategory());
				pm.setTimestamp(5,form.getModifyTime());
				pm.setFloat(6,convertToFloat(form.getVersion()));
				// available() is passed as the byte count, so the whole payload must report as
				// available; a ByteArrayInputStream such as the one the load methods build does.
				pm.setBinaryStream(7, input, input.available());
				pm.setString(8,form.getID());
				pm.execute();
				pm.close();
			} else {
				con = getConnection();
				String sql = "insert into F_FORM_LIB(FRM_ID,FRM_NAME,FRM_DESC,FRM_AUTHOR,FRM_CATEGORY,FRM_CREATIONTIME,FRM_MODIFYTIME,FRM_VERSION,FRM_DATA)"
					+ " values(?,?,?,?,?,?,?,?,?)";
				PreparedStatement pm = con.prepareStatement(sql);
				BufferedInputStream input=new BufferedInputStream((InputStream) form.getData());
				pm.setString(1,form.getID());
				pm.setString(2,form.getName());
				pm.setString(3,form.getDescription());
				pm.setString(4,form.getAuthor());
				pm.setString(5,form.getCategory());
				pm.setTimestamp(6,form.getCreationTime());
				// A new form with no modify time gets its creation time in FRM_MODIFYTIME as well,
				// so both columns match on insert.
				if(form.getModifyTime()==null)
					pm.setTimestamp(7,form.getCreationTime());
				else
					pm.setTimestamp(7,form.getModifyTime());
				pm.setFloat(8,convertToFloat(form.getVersion()));
				pm.setBinaryStream(9, input, input.available());
				pm.execute();
				pm.close();
			}
		} catch (Exception e) {
			throw new FormDBException(e);
		} finally {
			try {
				if (con != null) {
					freeConnection(con);
				}
			} catch (Exception e) {
				throw new FormDBException(e);
			}
		}
	}
	
	/**
	 * Same lookup as loadFormByID minus FRM_DATA, so no stream is read; returns null for an
	 * unknown id.
	 */
	public FormDefBrief loadFormBriefByID(String formID) throws FormDBException {
		Connection con = null;
		try {
			con = getConnection();
			PreparedStatement pm = con
					.prepareStatement("select FRM_ID,FRM_NAME,FRM_DESC,FRM_AUTHOR,FRM_CATEGORY,FRM_CREATIONTIME,FRM_MODIFYTIME,FRM_VERSION from F_FORM_LIB where FRM_ID=?");
			pm.setString(1, formID);
			ResultSet rs = pm.executeQuery();
			FormDefBrief formModel = null;

			if (rs.next()) {
				String id = rs.getString(1);
				String name = rs.getString(2);
				String description = rs.getString(3);
				String author = rs.getString(4);
				String category = rs.getString(5);
				Timestamp creationTime = rs.getTimestamp(6);
				Timestamp modifyTime = rs.getTimestamp(7);
				String version = formatFloat(rs.getFloat(8));
				
				formModel = FormDefFactory.createFormDefBrief(id, name, description,
						author, category, creationTime, modifyTime, version);
			}
			pm.close();
			return formModel;
		} catch (Exception e) {
			throw new FormDBException(e);
		} finally {
			try {
				if (con != null) {
					freeConnection(con);
				}
			} catch (Exception e) {
				throw new FormDBException(e);
			}
		}
	}

	/**
	 * Returns every F_FORM_LIB row as a brief, in whatever order the database gives, since the
	 * query has no ORDER BY; an empty table gives an empty list, not null. The connection is
	 * borrowed before the try, so a pool failure comes straight from getConnection, already as
	 * FormDBException.
	 */
	public List loadFormBriefList() throws FormDBException {
		List list = new ArrayList();
		Connection con = getConnection();
		try {
			String sql = "select FRM_ID,FRM_NAME,FRM_DESC,FRM_AUTHOR,FRM_CATEGORY,FRM_CREATIONTIME,FRM_MODIFYTIME,FRM_VERSION from F_FORM_LIB";
			PreparedStatement pm = con.prepareStatement(sql);
			ResultSet rs = pm.executeQuery();
			// Reassigned from each row before use, so the starting values never reach a brief.
			String id = "", name = "", description = "", author = "", categ = "";
			Timestamp creationTime = null, modifyTime = null;
			String version = "";

			while (rs.next()) {
				id = rs.getString(1);
				name = rs.getString(2);
				description = rs.getString(3);
				author = rs.getString(4);
				categ = rs.getString(5);
				creationTime = rs.getTimestamp(6);
				modifyTime = rs.getTimestamp(7);
				version = formatFloat(rs.getFloat(8));

				FormDefBrief form = FormDefFactory.createFormDefBrief(id,
						name, description, author, categ, creationTime,
						modifyTime, version);
				list.add(form);
			}
			pm.close();

		} catch (Exception e) {
			throw new FormDBException(e);
		} finally {
			try {
				if (con != null) {
					freeConnection(con);
				}
			} catch (Exception e) {
				throw new FormDBException(e);
			}
		}

		return list;
	}

	public List loadFormBriefByName() throws FormDBException {
		return null;
	}

	public List loadFormBriefByAuthor() throws FormDBException {
		return null;
	}

	public List loadFormBriefBefore(Timestamp date) throws FormDBException {
		return null;
	}

	public List loadFormBriefAfter(Timestamp date) throws FormDBException {
		return null;
	}

	/**
	 * Returns null both when no row matches and when FRM_MODIFYTIME is NULL; callers cannot tell
	 * these cases apart from the result.
	 */
	public Timestamp getModifiedTime(String formID) throws FormDBException {
		Connection con = getConnection();
		Timestamp modifyTime = null;
		try {
			PreparedStatement pm = con
					.prepareStatement("select FRM_MODIFYTIME from F_FORM_LIB where FRM_ID=?");
			pm.setString(1, formID);
			ResultSet rs = pm.executeQuery();

			if (rs.next()) {
				modifyTime = rs.getTimestamp(1);
			}
			pm.close();

		} catch (Exception e) {
			throw new FormDBException(e);
		} finally {
			try {
				if (con != null) {
					freeConnection(con);
				}
			} catch (Exception e) {
				throw new FormDBException(e);
			}
		}
		return modifyTime;
	}
	
	
	/**
	 * Same as getModifiedTime but reads the print-layout table F_FORM_PRINT.
	 */
	public Timestamp getPrintModifiedTime(String formID) throws FormDBException {
		Connection con = getConnection();
		Timestamp modifyTime = null;
		try {
			PreparedStatement pm = con
					.prepareStatement("select FRM_MODIFYTIME from F_FORM_PRINT where FRM_ID=?");
			pm.setString(1, formID);
			ResultSet rs = pm.executeQuery();

			if (rs.next()) {
				modifyTime = rs.getTimestamp(1);
			}
			pm.close();

		} catch (Exception e) {
			throw new FormDBException(e);
		} finally {
			try {
				if (con != null) {
					freeConnection(con);
				}
			} catch (Exception e) {
				throw new FormDBException(e);
			}
		}
		return modifyTime;
	}

	public List loadFormBriefBetween(Timestamp start, Timestamp end)
			throws FormDBException {
		return null;
	}

	/**
	 * Existence test by id, used by storeForm to pick update or insert; only whether a first row
	 * exists matters.
	 */
	public boolean contains(String formID) throws FormDBException {
		boolean found = false;
		Connection con = getConnection();
		try {
			PreparedStatement pm = con
					.prepareStatement("select FRM_ID from F_FORM_LIB where FRM_ID=?");
			pm.setString(1, formID);
			ResultSet rs = pm.executeQuery();

			if (rs.next()) {
				found = true;
			}
			rs.close();
			pm.close();
		} catch (Exception e) {
			throw new FormDBException(e);
		} finally {
			try {
				if (con != null) {
					freeConnection(con);
				}
			} catch (Exception e) {
				throw new FormDBException(e);
			}
		}
		return found;
	}

	/**
	 * A null or empty category selects rows whose category is empty or NULL, because
	 * FRM_CATEGORY=? can never match a NULL column. Trace: category null makes equalsIgnoreCase
	 * false, the first test true and category != null false, so the second query runs; category
	 * "A" runs the parameterised query with "A".
	 */
	public List loadFormDefBriefByCategory(String category)
			throws FormDBException {

		List list = new ArrayList();
		Connection con = getConnection();
		try {
			PreparedStatement pm;
			String sql;
			// The empty-string test comes first and equalsIgnoreCase on the literal accepts null,
			// so a null category does not throw here.
			if (!"".equalsIgnoreCase(category) && category != null) {
				sql = "select FRM_ID,FRM_NAME,FRM_DESC,FRM_AUTHOR,FRM_CATEGORY,FRM_CREATIONTIME,FRM_MODIFYTIME,FRM_VERSION"
						+ " from F_FORM_LIB where FRM_CATEGORY=?";
				pm = con.prepareStatement(sql);
				pm.setString(1, category);
			} else {
				sql = "select FRM_ID,FRM_NAME,FRM_DESC,FRM_AUTHOR,FRM_CATEGORY,FRM_CREATIONTIME,FRM_MODIFYTIME,FRM_VERSION"
						+ " from F_FORM_LIB where FRM_CATEGORY='' or FRM_CATEGORY"
						+ " is null";
				pm = con.prepareStatement(sql);
			}
			ResultSet rs = pm.executeQuery();
			String id = "", name = "", description = "", author = "", categ = "";
			Timestamp creationTime = null, modifyTime = null;
			String version = "";

			while (rs.next()) {
				id = rs.getString(1);
				name = rs.getString(2);
				description = rs.getString(3);
				author = rs.getString(4);
				categ = rs.getString(5);
				creationTime = rs.getTimestamp(6);
				modifyTime = rs.getTimestamp(7);
				version = formatFloat(rs.getFloat(8));

				FormDefBrief form = FormDefFactory.createFormDefBrief(id,
						name, description, author, categ, creationTime,
						modifyTime, version);
				list.add(form);
			}
			pm.close();

		} catch (Exception e) {
			throw new FormDBException(e);
		} finally {
			try {
				if (con != null) {
					freeConnection(con);
				}
			} catch (Exception e) {
				throw new FormDBException(e);
			}
		}

		return list;
	}

	/**
	 * Collects every FRM_ID of F_FORM_LIB as strings; empty table gives an empty list.
	 */
	public List getFormDefIDList() throws FormDBException {
		List list = new ArrayList();
		Connection con = getConnection();
		try {
			String sql = "select FRM_ID from F_FORM_LIB";
			PreparedStatement pm = con.prepareStatement(sql);
			ResultSet rs = pm.executeQuery();
			String id = "";

			while (rs.next()) {
				id = rs.getString(1);
				list.add(id);
			}
			pm.close();

		} catch (Exception e) {
			throw new FormDBException(e);
		} finally {
			try {
				if (con != null) {
					freeConnection(con);
				}
			} catch (Exception e) {
				throw new FormDBException(e);
			}
		}
		return list;
	}

	/**
	 * Deletes the form's F_FORM_IMG and F_FORM_PRV rows before its F_FORM_LIB row, all in one
	 * transaction, so on an SQLException the rollback leaves all three tables as they were.
	 */
	public void deleteForm(String formID) throws FormDBException {
		Connection con = getConnection();
	
		try {
			
			// Auto-commit is switched off on a pooled connection and switched back on after commit
			// or rollback, so the next borrower gets it in its usual mode.
			con.setAutoCommit(false);
			
			PreparedStatement pmImage=con.prepareStatement("delete from F_FORM_IMG where FRM_ID=?");
			pmImage.setString(1,formID);
			pmImage.execute();
			
			PreparedStatement pmPrivilege=con.prepareStatement("delete from F_FORM_PRV where FRM_ID=?");
			pmPrivilege.setString(1,formID);
			pmPrivilege.execute();
			
			PreparedStatement pm=con.prepareStatement("delete from F_FORM_LIB where FRM_ID=?");
			pm.setString(1,formID);
			pm.execute();
			//事务处理
			con.commit();
			pm.close();
			pmPrivilege.close();
			pmImage.close();
			//恢复自动提交模式
			con.setAutoCommit(true);
						
		} catch (SQLException e1){
			try {
				//发生异常，会滚事务
				con.rollback();
				//恢复自动提交模式
				con.setAutoCommit(true);
			}catch(SQLException e2){
			throw new FormDBException(e2);
		}
			throw new FormDBException(e1);
	    }
		catch (Exception e) {
			throw new FormDBException(e);
		} finally {
			try {
				if (con != null) {
					freeConnection(con);
				}
			} catch (Exception e) {
				throw new FormDBException(e);
			}
		}
	}

	/**
	 * Borrows from the pool named by poolName, rethrowing any pool error as FormDBException.
	 */
	private Connection getConnection() throws FormDBException {
		try {
			return PoolManager.getInstance().getConnection(poolName);
		} catch (Exception e) {
			throw new FormDBException(e);
		}
	}

	/**
	 * A failure handing the connection back is printed and swallowed, so the finally blocks that
	 * call this never receive it.
	 */
	private void freeConnection(Connection con) {
		try {
			PoolManager.getInstance().freeConnection(poolName, con);
		} catch (SQLException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Parses a version string back to a float, e.g. "1.25" gives 1.25f. A string that cannot be
	 * parsed from its start, such as "abc", throws ParseException, which is swallowed, so the
	 * default 1.0 is returned.
	 */
	private float convertToFloat(String str) {
		float version = (float) 1.0;
		NumberFormat formatter = new DecimalFormat(".##");
		try {
			Number number = formatter.parse(str);
			version = number.floatValue();
		} catch (ParseException e) {
		}
		return version;
	}

	/**
	 * Formats with at most two fraction digits and half-even rounding: 1.25f gives "1.25" and
	 * 1.125f gives "1.12". The starting "1.0" is always overwritten by the format result.
	 */
	private String formatFloat(float version) {
		String str = "1.0";
		NumberFormat formatter = new DecimalFormat(".##");
		str = formatter.format(version);
		return str;

	}

	/**
	 * Same update-or-insert choice as storeForm, decided by containPrint, for the print table.
	 * There is no category or version column here, and the insert sets no FRM_MODIFYTIME.
	 */
	public void storeFormPrint(FormPrintDef form) throws FormDBException {
		Connection con = null;
		try {
			if (containPrint(form.getID())) {
				con = getConnection();
				String sql = "update F_FORM_PRINT set "
					+ " FRM_NAME=?,FRM_DESC=?,FRM_AUTHOR=?,FRM_MODIFYTIME=?,FRM_DATA=?"
					+ " where FRM_ID=?";

				PreparedStatement pm = con.prepareStatement(sql);
                BufferedInputStream input=new BufferedInputStream((InputStream) form.getData());
				pm.setString(1,form.getName());
				pm.setString(2,form.getDescription());
				pm.setString(3,form.getAuthor());
				pm.setTimestamp(4,form.getModifyTime());
				pm.setBinaryStream(5, input, input.available());
				pm.setString(6,form.getID());
				pm.execute();
				pm.close();
			} else {
				con = getConnection();
				String sql = "insert into F_FORM_PRINT(FRM_ID,FRM_NAME,FRM_DESC,FRM_AUTHOR,FRM_CREATIONTIME,FRM_DATA)"
					+ " values(?,?,?,?,?,?)";
				PreparedStatement pm = con.prepareStatement(sql);
				BufferedInputStream input=new BufferedInputStream((InputStream) form.getData());
				pm.setString(1,form.getID());
				pm.setString(2,form.getName());
				pm.setString(3,form.getDescription());
				pm.setString(4,form.getAuthor());
				pm.setTimestamp(5,form.getCreationTime());
				pm.setBinaryStream(6, input, input.available());
				pm.execute();
				pm.close();
			}
		} catch (Exception e) {
			throw new FormDBException(e);
		} finally {
			try {
				if (con != null) {
					freeConnection(con);
				}
			} catch (Exception e) {
				throw new FormDBException(e);
			}
		}
	}
	
	/**
	 * Reads one F_FORM_PRINT row by id and copies its data stream into memory as loadFormByID
	 * does; returns null when no row matches.
	 */
	public FormPrintDef loadFormPrintByID(String formID) throws FormDBException {
		Connection con = getConnection();
		try {
			PreparedStatement pm = con
					.prepareStatement("select FRM_ID,FRM_NAME,FRM_DESC,FRM_AUTHOR,FRM_CREATIONTIME,FRM_MODIFYTIME,FRM_DATA from F_FORM_PRINT where FRM_ID=?");
			pm.setString(1, formID);
			ResultSet rs = pm.executeQuery();
			FormPrintDef formModel = null;

			if (rs.next()) {
				String id = rs.getString(1);
				String name = rs.getString(2);
				String description = rs.getString(3);
				String author = rs.getString(4);
				Timestamp creationTime = rs.getTimestamp(5);
				Timestamp modifyTime = rs.getTimestamp(6);
				
				BufferedInputStream inputStream = new BufferedInputStream(rs.getBinaryStream(7));
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] line = new byte[1024];
				int count = inputStream.read(line);
				
				while (count > 0) {
					bos.write(line, 0, count);
					count = inputStream.read(line);
				}
				formModel = FormDefFactory.createFormPrintDef(id, name, description,
						author, creationTime, modifyTime,
						new ByteArrayInputStream(bos.toByteArray()));
			}
			pm.close();
			return formModel;
		} catch (Exception e) {
			throw new FormDBException(e);
		} finally {
			try {
				if (con != null) {
					freeConnection(con);
				}
			} catch (Exception e) {
				throw new FormDBException(e);
			}
		}
	}
	
	/**
	 * Existence test by id in F_FORM_PRINT, used by storeFormPrint to pick update or insert.
	 */
	public boolean containPrint(String formID) throws FormDBException {
		boolean found = false;
		Connection con = getConnection();
		try {
			PreparedStatement pm = con
					.prepareStatement("select FRM_ID from F_FORM_PRINT where FRM_ID=?");
			pm.setString(1, formID);
			ResultSet rs = pm.executeQuery();

			if (rs.next()) {
				found = true;
			}
			rs.close();
			pm.close();
		} catch (Exception e) {
			throw new FormDBException(e);
		} finally {
			try {
				if (con != null) {
					freeConnection(con);
				}
			} catch (Exception e) {
				throw new FormDBException(e);
			}
		}
		return found;
	}
	
	/**
	 * Removes the print row for the id in a single statement, with no explicit transaction and no
	 * related tables touched.
	 */
	public void deleteFormPrint(String formID) throws FormDBException {
		Connection con = getConnection();
		try {
			PreparedStatement pm = con
					.prepareStatement("delete F_FORM_PRINT where FRM_ID=?");
			pm.setString(1, formID);
			pm.execute();
			pm.close();
		} catch (Exception e) {
			throw new FormDBException(e);
		} finally {
			try {
				if (con != null) {
					freeConnection(con);
				}
			} catch (Exception e) {
				throw new FormDBException(e);
			}
		}
	}
	
	/**
	 * Templates are keyed by FRM_NAME, so the form's id is never written and a second store under
	 * the same name updates the first template. The insert sets no FRM_MODIFYTIME.
	 */
	public void storeFormTemplete(FormDef form) throws FormDBException {
		Connection con = null;
		try {
			if (containFormTemplate(form.getName())) {
				con = getConnection();
				String sql = "update F_FORM_TEMPLETE set "
					+ "FRM_DESC=?,FRM_AUTHOR=?,FRM_CATEGORY=?,FRM_MODIFYTIME=?,FRM_VERSION=?,FRM_DATA=?"
					+ " where FRM_NAME=?";
				PreparedStatement pm = con.prepareStatement(sql);
                BufferedInputStream input=new BufferedInputStream((InputStream) form.getData());
				pm.setString(1,form.getDescription());
				pm.setString(2,form.getAuthor());
				pm.setString(3,form.getCategory());
				pm.setTimestamp(4,form.getModifyTime());
				pm.setFloat(5,convertToFloat(form.getVersion()));
				pm.setBinaryStream(6, input, input.available());
				pm.setString(7,form.getName());
				pm.execute();
				pm.close();
			} else {
				con = getConnection();
				String sql = "insert into F_FORM_TEMPLETE(FRM_NAME,FRM_DESC,FRM_AUTHOR,FRM_CATEGORY,FRM_CREATIONTIME,FRM_VERSION,FRM_DATA)"
					+ " values(?,?,?,?,?,?,?)";
				PreparedStatement pm = con.prepareStatement(sql);
				BufferedInputStream input=new BufferedInputStream((InputStream) form.getData());
				pm.setString(1,form.getName());
				pm.setString(2,form.getDescription());
				pm.setString(3,form.getAuthor());
				pm.setString(4,form.getCategory());
				pm.setTimestamp(5,form.getCreationTime());
				pm.setFloat(6,convertToFloat(form.getVersion()));
				pm.setBinaryStream(7, input, input.available());
				pm.execute();
				pm.close();
			}
		} catch (Exception e) {
			throw new FormDBException(e);
		} finally {
			try {
				if (con != null) {
					freeConnection(con);
				}
			} catch (Exception e) {
				throw new FormDBException(e);
			}
		}
	}
	/**
	 * Finds a template by name; the returned FormDef gets an empty id and the given name, since
	 * the template table is read without an id column. Returns null when no template has that
	 * name.
	 */
	public FormDef loadFormTemleteByName(String name) throws FormDBException {
		Connection con = getConnection();
		try {
			PreparedStatement pm = con
					.prepareStatement("select FRM_DESC,FRM_AUTHOR,FRM_CATEGORY,FRM_CREATIONTIME,FRM_MODIFYTIME,FRM_VERSION,FRM_DATA from F_FORM_TEMPLETE where FRM_NAME=?");
			pm.setString(1, name);
			ResultSet rs = pm.executeQuery();
			FormDef formModel = null;

			if (rs.next()) {
				String description = rs.getString(1);
				String author = rs.getString(2);
				String category = rs.getString(3);
				Timestamp creationTime = rs.getTimestamp(4);
				Timestamp modifyTime = rs.getTimestamp(5);
				String version = formatFloat(rs.getFloat(6));
				
				BufferedInputStream inputStream = new BufferedInputStream(rs.getBinaryStream(7));
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] line = new byte[1024];
				int count = inputStream.read(line);
				
				while (count > 0) {
					bos.write(line, 0, count);
					count = inputStream.read(line);
				}
				formModel = FormDefFactory.createFormDef("", name, description,
						author, category, creationTime, modifyTime, version,
						new ByteArrayInputStream(bos.toByteArray()));
			}
			pm.close();
			return formModel;
		} catch (Exception e) {
			throw new FormDBException(e);
		} finally {
			try {
				if (con != null) {
					freeConnection(con);
				}
			} catch (Exception e) {
				throw new FormDBException(e);
			}
		}
	}
	/**
	 * Lists every template as a brief with an empty id. Unlike the other list methods, the two
	 * time columns are read with getDate and rewrapped as Timestamp, keeping NULL as null.
	 */
	public List getFormTemleteList() throws FormDBException {
		List list = new ArrayList();
		Connection con = getConnection();
		try {
			String sql = "select FRM_NAME,FRM_DESC,FRM_AUTHOR,FRM_CATEGORY,FRM_CREATIONTIME,FRM_MODIFYTIME,FRM_VERSION from F_FORM_TEMPLETE";
			PreparedStatement pm = con.prepareStatement(sql);
			ResultSet rs = pm.executeQuery();
			String name = "", description = "", author = "", categ = "";
			Date creationDate=null;
			Timestamp creationTime = null;
			Date modifyDate=null;
			Timestamp modifyTime =null;
			String version = "";

			while (rs.next()) {				
				name= rs.getString(1);
				description = rs.getString(2);
				author = rs.getString(3);
				categ = rs.getString(4);
				creationDate =  rs.getDate(5);
				// Reset on each row so a NULL date does not keep the previous row's value.
				creationTime=null;
				if(creationDate!=null)
				 creationTime=new java.sql.Timestamp(creationDate.getTime());
				 modifyDate = rs.getDate(6);
				 modifyTime=null;
				if(modifyDate!=null)
					modifyTime=new java.sql.Timestamp(modifyDate.getTime());
				version = formatFloat(rs.getFloat(7));

				FormDefBrief form = FormDefFactory.createFormDefBrief("",
						name, description, author, categ, creationTime,
						modifyTime, version);
				list.add(form);
			}
			pm.close();

		} catch (Exception e) {
			throw new FormDBException(e);
		} finally {
			try {
				if (con != null) {
					freeConnection(con);
				}
			} catch (Exception e) {
				throw new FormDBException(e);
			}
		}
		return list;
	}
	/**
	 * Deletes every F_FORM_TEMPLETE row with the given name; a name with no rows does nothing.
	 */
	public void deleteFormTempleteByName(String name) throws FormDBException {
		Connection con = getConnection();
		try {
			PreparedStatement pm = con
					.prepareStatement("delete F_FORM_TEMPLETE where FRM_NAME=?");
			pm.setString(1, name);
			pm.execute();
			pm.close();
		} catch (Exception e) {
			throw new FormDBException(e);
		} finally {
			try {
				if (con != null) {
					freeConnection(con);
				}
			} catch (Exception e) {
				throw new FormDBException(e);
			}
		}
	
	}
	/**
	 * Existence test by template name, used by storeFormTemplete to pick update or insert.
	 */
	public boolean containFormTemplate(String name) throws FormDBException {
		boolean found = false;
		Connection con = getConnection();
		try {
			PreparedStatement pm = con
					.prepareStatement("select FRM_NAME from F_FORM_TEMPLETE where FRM_NAME=?");
			pm.setString(1, name);
			ResultSet rs = pm.executeQuery();

			if (rs.next()) {
				found = true;
			}
			rs.close();
			pm.close();
		} catch (Exception e) {
			throw new FormDBException(e);
		} finally {
			try {
				if (con != null) {
					freeConnection(con);
				}
			} catch (Exception e) {
				throw new FormDBException(e);
			}
		}
		return found;
		
	}
	
}
