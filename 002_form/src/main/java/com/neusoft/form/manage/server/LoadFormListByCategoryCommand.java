/*
 * Lists the brief definitions of the forms in one category as UTF-8 XML. The category comes from
 * the session attribute "appname", then from the request parameter of the same name, then defaults
 * to the empty string. The list comes from the persist manager, and contructs turns each entry
 * into one form element. The reply is the success code followed by the XML bytes, or an
 * object-not-found message when the manager returns null. A FormDBException is logged and sent as
 * an error; the finally block closes the stream on every path.
 */
package com.neusoft.form.manage.server;

import com.neusoft.form.api.FormDBException;
import com.neusoft.form.api.FormDefBrief;
import com.neusoft.form.api.FormPersistManager;
import com.neusoft.form.engine.util.ConvertionUtil;
import com.neusoft.form.manage.util.FormConstants;
import com.neusoft.form.manage.util.FormMsgWriter;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class LoadFormListByCategoryCommand extends DefaultFormCommand {

  private static Logger logger = Logger.getLogger("UniEAP_Form");

  private static ResourceBundle bundle = ResourceBundle
      .getBundle("com.neusoft.form.resource.ApplicationResources");

  public void execute(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    super.execute(request, response);

    ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());

    try {
      // getSession() creates a session when the request has none, in which case the attribute
      // lookup yields null.
      HttpSession session = request.getSession();
      String formCategoryName = (String) session.getAttribute("appname");

      // A category stored in the session takes precedence over one passed as a parameter.
      if (formCategoryName == null) {
        formCategoryName = request.getParameter("appname");
      }
      // With neither source set, the empty string is passed to the manager as the category name.
      if (formCategoryName == null)
        formCategoryName = "";

      FormPersistManager manager = this.getManagerFactory()
          .getFormPersistManager();

      List formList = manager.loadFormDefBriefByCategory(formCategoryName);
      // An empty list still counts as success and produces "<forms>\n</forms>"; only a null list
      // is reported as not found.
      if (formList != null) {
        out.writeByte(FormConstants.LOAD_SUCCESS);
        // The XML is buffered so its encoded bytes can be sent in one write right after the status
        // byte.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(bos, "utf-8");
        writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");

        writer.write("<forms>\n");
        FormDefBrief form = null;
        for (int i = 0; i < formList.size(); i++) {
          form = (FormDefBrief) formList.get(i);
          writer.write(this.contructs(form));
          writer.write("\n");
        }
        writer.write("</forms>");
        writer.flush();

        // Closing the writer also closes the ByteArrayOutputStream, which has no effect, so
        // toByteArray still returns everything written.
        writer.close();
        out.write(bos.toByteArray());
        out.flush();
      } else {
        FormMsgWriter.writeMessage(out, FormConstants.OBJECT_NOT_FOUND, bundle
            .getString("form.error.noobject"));
        logger.error(bundle.getString("form.error.noobject"));
        out.close();
      }
    } catch (FormDBException e) {
      e.printStackTrace();
      logger.error("Error Message: " + e.getMessage());
      FormMsgWriter.writeMessage(out, FormConstants.ERROR,
          "Error Message: " + e.getMessage());
    } finally {
      out.close();
    }

  }

  /**
   * Builds one form element whose children always appear in the same order: id, name, description,
   * author, category, creationTime, modifyTime, version. Null string fields become empty elements,
   * and text fields go through ConvertionUtil.escape. Timestamps are written with
   * Timestamp.toString in the form yyyy-mm-dd hh:mm:ss.fffffffff and are not escaped.
   */
  private String contructs(FormDefBrief formDef) {
    StringBuffer sb = new StringBuffer();
    sb.append("<form>");
    sb.append("<id>");
    String id = formDef.getID();
    id = (id == null) ? "" : id;
    sb.append(ConvertionUtil.escape(id));
    sb.append("</id>");

    sb.append("<name>");
    String name = formDef.getName();
    name = (name == null) ? "" : name;
    sb.append(ConvertionUtil.escape(name));
    sb.append("</name>");

    sb.append("<description>");
    String description = formDef.getDescription();
    description = (description == null) ? "" : description;
    sb.append(ConvertionUtil.escape(description));
    sb.append("</description>");

    sb.append("<author>");
    String author = formDef.getAuthor();
    author = (author == null) ? "" : author;
    sb.append(ConvertionUtil.escape(author));
    sb.append("</author>");

    sb.append("<category>");
    String category = formDef.getCategory();
    category = (category == null) ? "" : category;
    sb.append(ConvertionUtil.escape(category));
    sb.append("</category>");

    sb.append("<creationTime>");
    Timestamp creationTime = formDef.getCreationTime();
    // A null timestamp leaves an empty creationTime element, so the client always finds the tag.
    if (creationTime == null) {
      sb.append("");
    } else {
      sb.append(formDef.getCreationTime());
    }
    sb.append("</creationTime>");

    sb.append("<modifyTime>");
    Timestamp modifyTime = formDef.getModifyTime();
    // A null modification time likewise leaves an empty modifyTime element.
    if (modifyTime == null) {
      sb.append("");
    } else {
      sb.append(formDef.getModifyTime());
    }
    sb.append("</modifyTime>");

    sb.append("<version>");
    String version = formDef.getVersion();
    version = (version == null) ? "" : version;
    sb.append(ConvertionUtil.escape(version));
    sb.append("</version>");
    sb.append("</form>");
    return sb.toString();
  }
}
