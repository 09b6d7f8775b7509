/*
 * Parses the request body as XML and reads the form id and privilege id from it. Each roles
 * element supplies a frm_roleid, a frm_rolename and a semicolon-separated list of role ids, and
 * every non-empty id becomes a FormRole. The whole list is stored in one storeFormRoles call for
 * that form and privilege pair. The reply is "OK", or an escaped error-message element if any step
 * throws.
 */
package com.neusoft.form.vml.server;

import com.neusoft.form.api.FormPrivilegeFactory;
import com.neusoft.form.api.FormPrivilegePersistManager;
import com.neusoft.form.api.FormRole;
import com.neusoft.form.manage.server.DefaultFormCommand;
import com.neusoft.form.manage.server.FormManagerFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 角色保存和编辑
 * 
 */
public class SaveFormRoles extends DefaultFormCommand {

	private static final long serialVersionUID = 1L;
	
	private static Logger logger = Logger.getLogger("UniEAP_Form");
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.resource.ApplicationResources");

	public void execute(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		try {
			// 把XML字符流转换为XML对象
			InputStreamReader in = new InputStreamReader(request
                 .getInputStream(), "utf-8");
			SAXReader reader = new SAXReader();
			// 禁止DOCTYPE，防止外部实体注入
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = reader.read(in);
			logger.debug("===============2006.04.27  save form role start===================");
			logger.debug(doc.asXML());
			logger.debug("===============2006.04.27  save form role end===================");
			// 取出表单ID和权限ID
			String formId = doc.selectSingleNode("//formid").getText();
			String prvId = doc.selectSingleNode("//privilegeid").getText();
			
			// 获取权限管理器
			FormManagerFactory factory = FormManagerFactory.createManagerFactory(request);
			FormPrivilegePersistManager manager = factory.getFormPrivilegeManager();
			
			// 循环所有角色
			List roleNodes = doc.selectNodes("//roles");
			List formRoles = new ArrayList();
			for (int i = 0; i < roleNodes.size(); ++i) {
				Element ele = (Element) roleNodes.get(i);
				String frm_roleid=ele.attributeValue("frm_roleid");
				String frm_rolename=ele.attributeValue("frm_rolename");
				// A missing or empty role name is stored as the literal text "nullString".
				if(frm_rolename==null||frm_rolename.equals("")){
					frm_rolename="nullString";
				}
				String text = ele.getTextTrim();
				// Only the ends of the whole text are trimmed, so "r1;;r2" yields two roles, with
				// the empty piece skipped, while "r1; r2" keeps the leading space in " r2".
				String roles[] = text.split(";");
				for (int j = 0; j < roles.length; ++j) {
					String roleId = roles[j];
					if (roleId == null || roleId.equals(""))
						continue;
					// 创建实体
					FormRole formRole = FormPrivilegeFactory.createFormRole(
							formId, prvId, roleId,frm_roleid,frm_rolename);
					
					formRoles.add(formRole);
				}
			}
			
			// 对formRoles进行保存操作
			manager.storeFormRoles(formId, prvId, formRoles);
		    // "OK" is written only after storeFormRoles returns, so any failure while storing
		    // produces the error reply instead.
		    response.getWriter().write("OK");
		    logger.info(bundle.getString("form.info.formrolesaveok"));
		} catch (Exception e) {
		     response.getWriter().write("<error-message>" + escapeXml(e.getMessage()) + "</error-message>");
		     logger.error(bundle.getString("form.error.formrolesavefail") + e.getMessage());
		     e.printStackTrace();
		}
	}

	/**
	 * Escapes &, <, >, double quote and single quote so the exception message cannot break the
	 * error-message element; a null message returns null.
	 */
	private static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&#39;"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}
}
