/*
 * Reads an XML document from the POST body, stores each item element as a favorite entry for the
 * current user, and answers with plain "true" or "false". doPost parses the body with DOCTYPE
 * declarations disabled. For each item it collects the id, the vcard attribute, the element text
 * and the integer state into parallel lists. It then finds the user id in the session the same way
 * LoadFormFavoriteData does and hands everything to saveData of the configured favorite manager. A
 * body with no items answers "true" without touching storage; exceptions are logged and answered
 * with "false".
 */
package com.neusoft.form.engine.persist;

import com.neusoft.form.api.FormFavoriteDataManager;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.rt.api.FormCommandAPI;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 类描述：保存收藏夹
 */
public class SaveFormFavoriteData implements FormCommandAPI {

	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

	/**
	 * Failures in doPost are logged here, with the message text taken from the bundle key
	 * "error.title".
	 */
	private static Logger logger = Logger.getLogger("UniEAP_Form");

	public SaveFormFavoriteData() {
		super();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The writer is declared outside the try so that the catch block can write "false" to the
		// same response.
		OutputStreamWriter writer = null;
		try {
			OutputStream out = response.getOutputStream();
			response.setContentType("text/xml");
			writer = new OutputStreamWriter(out, "utf-8");

			InputStream in = request.getInputStream();
			InputStreamReader inputReader = new InputStreamReader(in, "utf-8");

			SAXReader reader = new SAXReader();
			// 禁止 DOCTYPE，防止外部实体注入
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = reader.read(inputReader);
			// The "//item" path matches item elements at any depth, not only direct children of
			// the root.
			List itemList = doc.selectNodes("//item");

			if ((itemList == null) || (itemList.size() == 0)) {
				writer.write("true");

				writer.flush();
				writer.close();
				return;
			}
			Element ele = null;
			List ids = new ArrayList();
			List names = new ArrayList();
			List items = new ArrayList();
			// The states array is sized to the whole item list, so states[i] lines up with
			// position i in ids, names and items.
			int[] states = new int[itemList.size()];
			for (int i = 0; i < itemList.size(); i++) {
				ele = (Element) itemList.get(i);

				String id = ele.attributeValue("id");
				if ((id == null) || (id.equals(""))) {
					// A missing or empty id is replaced by a java.rmi.server.UID string, which is
					// unique on the host that made it, so every entry reaches saveData with an id.
					id = new UID().toString();
				}
				String name = ele.attributeValue("vcard");
				if ((name == null) || (name.equals(""))) {
				}
				String item = ele.getText();
				if ((item == null) || (item.equals(""))) {
				}
				String state = ele.attributeValue("state");
				if ((state == null) || (state.equals(""))) {
				}
				// Integer.parseInt throws NumberFormatException for a null or non-numeric state,
				// which sends the request to the catch block and answers "false".
				int stateValue = Integer.parseInt(state);

				ids.add(id);
				names.add(name);
				items.add(item);
				states[i] = stateValue;
			}
			if (ids.size() == 0) {
				return;
			}

			String formReader = Configuration.getInstance().getProperty(
					"formreader",
					"com.neusoft.form.engine.persist.DefaultFormModelReader");
			FormFavoriteDataManager favoriteDataManager = FormPersitentManager
					.getFormReader(formReader).getFormFavoriteManager();
			// The user id is looked up only after parsing, so a malformed body fails before the
			// session is read.
			String sessionID = request.getSession().getId();

			String workItemId = request.getParameter("workitem_id");
			String personid = "";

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

			// The four collections are parallel: the k-th id, name, item text and state together
			// describe one favorite entry.
			favoriteDataManager.saveData(ids, names, items, states, personid);

			writer.write("true");

			writer.flush();
			writer.close();

		} catch (Exception e) {
			// Parse errors, bad state values, a missing user id and storage failures all end here
			// with the response "false".
			writer.write("false");

			writer.flush();
			writer.close();
			logger.error(bundle.getString("error.title"), e);
		}
	}

}
