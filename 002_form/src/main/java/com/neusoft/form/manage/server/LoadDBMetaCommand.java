/*
 * Serves database metadata as UTF-8 XML, chosen by the requestType parameter. "metadata" lists the
 * connection settings of every JDBC data source. "tableNames" lists the tables of one data source
 * and schema with their converted names. "table" describes the columns of one table. The last two
 * use a FormDBMetaData per datasourceID, built once from the factory's JDBC pool metadata and kept
 * in a static table shared by all requests. The XML is collected in a StringBuffer, encoded to
 * bytes and written after the success code; a FormDBException is sent as an error message instead.
 */
package com.neusoft.form.manage.server;

import com.neusoft.form.api.FormDBColumn;
import com.neusoft.form.api.FormDBException;
import com.neusoft.form.api.FormDBMetaData;
import com.neusoft.form.api.FormDBTable;
import com.neusoft.form.api.PersistEntry;
import com.neusoft.form.engine.util.ConvertionUtil;
import com.neusoft.form.manage.conn.DBConnInfo;
import com.neusoft.form.manage.conn.DBConnManager;
import com.neusoft.form.manage.util.FormConstants;
import com.neusoft.form.manage.util.FormMsgWriter;
import com.neusoft.form.pool.JDBCPoolMetaData;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class LoadDBMetaCommand extends DefaultFormCommand {
  /**
   * Cache of FormDBMetaData keyed by datasourceID; nothing in this class removes entries, so an
   * object is reused for the life of the class. Each get and put is synchronized by Hashtable, but
   * the lookup and store below are separate calls.
   */
  private static Hashtable metas = new Hashtable();

  private static Logger logger = Logger.getLogger("UniEAP_Form");

  private static ResourceBundle bundle = ResourceBundle
      .getBundle("com.neusoft.form.resource.ApplicationResources");

  /*
   * request type metadata:返回所有数据源的连接信息 tableNames:返回指定datasource中所有表名列表
   * table:返回指定datasource指定表及其字段信息
   */
  public void execute(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    super.execute(request, response);
    // Created before the try so that the catch and finally blocks can reach it.
    ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
    FormDBMetaData manager = null;
    try {
      String requestType = request.getParameter("requestType");
      String datasourceID = request.getParameter("datasourceID");
      String schema = request.getParameter("schema");
      String type = request.getParameter("type");
      // Split only when the type parameter is present, e.g. "TABLE,VIEW" becomes {"TABLE","VIEW"};
      // the array goes to the "table" request, while "tableNames" gets the raw string.
      String[] types = null;
      if (type != null)
        types = type.split(",");
      // Schema names are matched upper-cased, so "hr" is sent on as "HR"; a missing schema stays
      // null.
      if (schema != null)
        schema = schema.toUpperCase();

      List tableNamesList = null;

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      OutputStreamWriter writer = new OutputStreamWriter(bos, "utf-8");

      StringBuffer buffer = new StringBuffer();

      // requestType must be present: a null value throws NullPointerException here, and that
      // exception is not caught by this method.
      if (requestType.equalsIgnoreCase("metadata")) {
        // Each data source's Properties become the attributes of one metadata element; a property
        // that is absent is concatenated as the text "null", and the password attribute is always
        // written empty.
        DBConnInfo connInfo = DBConnManager
            .getDBConnInfo("com.neusoft.form.manage.conn.JDBCConnInfo");
        Enumeration enums = connInfo.getAllDSNames();
        buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        buffer.append("<metadatas>");
        while (enums.hasMoreElements()) {
          Properties props = connInfo
              .getProperties((String) enums.nextElement());
          String metaInfo = "rbc.connection.provider=\""
              + props.getProperty("rbc.connection.provider")
              + "\" id=\"" + props.getProperty("id")
              + "\" name=\"" + props.getProperty("name")
              + "\" jdbcUrl=\""
              + props.getProperty("rbc.connection.default.jdbcUrl")
              + "\" user=\""
              + props.getProperty("rbc.connection.default.user")
              + "\" driverClass=\""
              + props.getProperty("rbc.connection.default.driverClass")
              + "\" checkoutTimeout=\""
              + props.getProperty("rbc.connection.default.checkoutTimeout")
              + "\" maxIdleTime=\""
              + props.getProperty("rbc.connection.default.maxIdleTime")
              + "\" minPoolSize=\""
              + props.getProperty("rbc.connection.default.minPoolSize")
              + "\" maxPoolSize=\""
              + props.getProperty("rbc.connection.default.maxPoolSize")
              + "\" password=\""
              + "\"";
          buffer.append("<metadata type=\"metadata\" "
              + metaInfo + "/>\n");
        }
        buffer.append("</metadatas>");
      } else {
        // The first request for a data source builds its metadata object and stores it; later
        // requests take it straight from the cache.
        manager = (FormDBMetaData) metas.get(datasourceID);
        if (manager == null) {
          JDBCPoolMetaData meta = this.getManagerFactory().getDBMetaData(
              datasourceID);
          manager = PersistEntry.getDBMetaData(meta);
          metas.put(datasourceID, manager);
        }

        if (manager == null) {
          throw new FormDBException(new Exception(datasourceID
              + bundle.getString("form.error.datasourcenotdef")));
        }

        if (requestType.equalsIgnoreCase("tableNames")) {
          // For each returned name a converted name is fetched and both are passed through
          // ConvertionUtil.escape before being placed in attributes.
          tableNamesList = manager.getAllTableNames(datasourceID, schema, type);

          buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");

          buffer.append("<metadata type=\"tableNames\">\n");
          buffer.append("<tables>\n");
          for (int i = 0; i < tableNamesList.size(); i++) {
            String tableName = (String) tableNamesList.get(i);
            String cname = manager.getTableConvertName(datasourceID, schema,
                tableName);
            buffer.append("<table name=\"" + ConvertionUtil.escape(tableName)
                + "\" cname=\"" + ConvertionUtil.escape(cname) + "\"/>\n");
            buffer.append("\n");
          }

          buffer.append("</tables>");
          buffer.append("</metadata>");

          manager.release();
        } else if (requestType.equalsIgnoreCase("table")) {
          request.setCharacterEncoding("utf-8");
          String tableName = request.getParameter("tableName");
          FormDBTable dbTable = manager.getDBTable(datasourceID, schema,
              tableName, types);

          String cname = manager.getTableConvertName(datasourceID, schema,
              tableName);
          // One column element is written per column, in the order the table's enumeration yields
          // them, each with its own converted name.
          Enumeration columns = dbTable.getColumns();
          buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");

          buffer.append("<metadata type=\"table\">\n");
          buffer.append("<table name=\"" + ConvertionUtil.escape(tableName)
              + "\" cname=\"" + ConvertionUtil.escape(cname) + "\">\n");

          while (columns.hasMoreElements()) {
            FormDBColumn column = (FormDBColumn) columns.nextElement();
            cname = manager.getColumnConvertName(datasourceID, schema,
                tableName, column.getColumnName());

            String comments = column.getComments();
            // A null column comment becomes an empty comments attribute.
            comments = (comments == null) ? "" : comments;
            buffer.append("<column name=\""
                + ConvertionUtil.escape(column.getColumnName()) + "\" cname=\""
                + ConvertionUtil.escape(cname) + "\" datatype=\""
                + column.getDataType() + "\" typename=\""
                + ConvertionUtil.escape(column.getTypeName()) + "\" size=\""
                + column.getColumnSize() + "\" iskey=\""
                + column.isPrimaryKey() + "\" isnull=\""
                + column.isNull() + "\" comments=\""
                + ConvertionUtil.escape(comments) + "\"/>\n");
          }

          buffer.append("</table>");
          buffer.append("</metadata>");

        }

        manager.release();

      }

      // The status byte precedes the XML bytes; closing the writer also closes the
      // ByteArrayOutputStream, which has no effect, so toByteArray still returns the full text.
      out.writeByte(FormConstants.LOAD_SUCCESS);
      writer.write(buffer.toString());
      writer.flush();
      writer.close();
      out.write(bos.toByteArray());
      out.flush();
    } catch (FormDBException e) {
      e.printStackTrace();
      logger.error("Error Message: " + e.getMessage());
      FormMsgWriter.writeMessage(out, FormConstants.ERROR,
          "Error Message: " + e.getMessage());
    } finally {
      // Runs on success and on a FormDBException, closing the response stream and releasing the
      // metadata manager when one was obtained.
      if (out != null)
        out.close();

      if (manager != null)
        manager.release();
    }

  }
}
