/*
 * Answers a POST with an XML list of the current user's favorite entries for the collection named
 * by the "vcard" request parameter. doPost finds the user id in the session, gets the favorite
 * manager through the configured form reader and builds an items element holding one item element
 * per stored record. The name is passed through escapeXml before it goes into the attributes.
 * doGet writes nothing. Any failure, including a missing user id, is printed to standard error and
 * leaves the response body empty.
 */
package com.neusoft.form.engine.persist;

import com.neusoft.form.api.FormFavoriteData;
import com.neusoft.form.api.FormFavoriteDataManager;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.engine.util.ConvertionUtil;
import com.neusoft.form.rt.api.FormCommandAPI;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Types;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 类描述：加载收藏夹
 */
public class LoadFormFavoriteData implements FormCommandAPI {

	/**
	 * Message texts are loaded once per class; the "error.reload" key supplies the message used
	 * when no user id is found.
	 */
	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

	public LoadFormFavoriteData() {
		super();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			OutputStream out = response.getOutputStream();
			response.setContentType("text/xml");
			OutputStreamWriter writer = new OutputStreamWriter(out, "utf-8");

			String name = request.getParameter("vcard");
			String sessionID = request.getSession().getId();

			String workItemId = request.getParameter("workitem_id");
			String personid = "";

			// The session key for the user id depends on whether the request carries a work item;
			// an empty workitem_id counts as absent.
			if ((workItemId != null) && (!workItemId.equals(""))) {
				personid = (String) request.getSession().getAttribute(
						"uni_biz_userid");
			} else {
				personid = (String) request.getSession().getAttribute(
						"form_userid10001@#$%01" + sessionID);
			}

			if ((personid == null) || (personid.equals(""))) {
				throw new Exception(bundle.getString("error.reload"));
			}

			// The reader class name comes from the "formreader" property and falls back to
			// DefaultFormModelReader when it is not set.
			String formReader = Configuration.getInstance().getProperty(
					"formreader",
					"com.neusoft.form.engine.persist.DefaultFormModelReader");
			FormFavoriteDataManager favoriteDataManager = FormPersitentManager
					.getFormReader(formReader).getFormFavoriteManager();

			List dataList = favoriteDataManager.getData(personid, name);
			String xml = "";

			// The name is escaped once and written into both the name and the vcard attribute; a
			// null name comes back null and is concatenated as the text "null".
			String escapedName = escapeXml(name);
			xml = xml + "<items name=\"" + escapedName
					+ "\" vcard=\"" + escapedName + "\">\n";
			for (int i = 0; i < dataList.size(); i++) {
				FormFavoriteData data = (FormFavoriteData) dataList.get(i);
				// Every loaded item gets state "0", and its text is the stored item converted by
				// ConvertionUtil as a VARCHAR value.
				xml = xml + "<item id=\""
						+ data.getId() + "\" count=\""
						+ data.getCount() + "\" time=\""
						+ data.getRecentTime() + "\""
						+ " state=\"0\">";
				xml = xml + ConvertionUtil.toString(data.getItem(), Types.VARCHAR) + "</item>\n";
			}
			xml = xml + "</items>";

			writer.write(xml);

			writer.flush();
			writer.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 转义XML属性值中的特殊字符，null 原样返回
	 */
	private static String escapeXml(String value) {
		// Null is returned unchanged rather than turned into an empty string.
		if (value == null) {
			return null;
		}
		// & must be replaced first: "a<b" becomes "a&lt;b", but replacing & last would turn it
		// into "a&amp;lt;b".
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

}
