/*
 * Backs @name form variables with the variables of the workflow work item named in the request.
 * The shared instance holds no per-request fields. getWorkItem caches the work item in one request
 * attribute. setAttribute collects values in another until submit writes them to the work item.
 * load only fills that cache, and getAttribute, isCompleted and submit return null or false, or do
 * nothing, when the request names no work item.
 */
package com.neusoft.form.engine.appproxy;

import com.neusoft.form.rt.api.VariableHandler;
import com.neusoft.uniflow.api.NWWorkItem;
import com.neusoft.uniflow.web.util.UniflowManager;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 工作流代理：表单中"@变量名"所对应的工作流变量.
 * 变量属于请求中指定的工作项(参数workitem_id或workItemId)；请求中没有工作项时没有变量，也不算完成.
 * 本类由AppManager创建，全应用共用一个实例，每次请求的数据保存在请求的属性中.
 */
public class Workflow implements VariableHandler {

	/**
	 * 请求属性：本次请求的工作项
	 */
	private static final String WORKITEM = "form_workflow_workitem10001";

	/**
	 * 请求属性：提交时要写回工作项的变量，key : 变量名  value : 变量值
	 */
	private static final String VARIABLES = "form_workflow_variables10001";

	private static Logger logger = Logger.getLogger("UniEAP_Form");

	private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

	public void init() throws Exception {
	}

	/**
	 * 取得请求中的工作项
	 * @param request 请求对象
	 * @throws Exception 工作项不存在
	 */
	public void load(HttpServletRequest request) throws Exception {
		// Fetching the work item here makes a lookup failure surface from load, and later calls in
		// the same request reuse the cached item.
		getWorkItem(request);
	}

	/**
	 * 把本次请求设置的变量写回工作项
	 * @param request 请求对象
	 * @throws Exception 工作项不存在或不能修改
	 */
	public void submit(HttpServletRequest request) throws Exception {
		// Nothing was set in this request, so there is nothing to write and no work item lookup is
		// made.
		Map variables = (Map) request.getAttribute(VARIABLES);
		if (variables == null) {
			return;
		}
		NWWorkItem workItem = getWorkItem(request);
		// Variables set while no work item is named are dropped here.
		if (workItem == null) {
			return;
		}
		Iterator names = variables.keySet().iterator();
		String name = null;
		while (names.hasNext()) {
			name = (String) names.next();
			workItem.setVariable(name, variables.get(name));
		}
	}

	/**
	 * 取得工作流变量的值
	 * @param request 请求对象
	 * @param key 变量名
	 * @return 变量值，没有该变量时为null
	 */
	public String getAttribute(HttpServletRequest request, String key) {
		// Lookup errors are logged and turned into null, so the form shows an empty value instead
		// of failing.
		try {
			NWWorkItem workItem = getWorkItem(request);
			if (workItem == null) {
				return null;
			}
			Object value = workItem.getVariable(key);
			if (value == null) {
				return null;
			}
			// Values of any type are returned through toString.
			return value.toString();
		} catch (Exception e) {
			logger.error(bundle.getString("error.title"), e);
			return null;
		}
	}

	/**
	 * 设置工作流变量，提交(submit)时写回工作项
	 * @param request 请求对象
	 * @param key 变量名
	 * @param value 变量值
	 */
	public void setAttribute(HttpServletRequest request, String key, String value) {
		Map variables = (Map) request.getAttribute(VARIABLES);
		if (variables == null) {
			// The table is a Hashtable, so a null key or value makes put throw
			// NullPointerException.
			variables = new Hashtable();
			request.setAttribute(VARIABLES, variables);
		}
		variables.put(key, value);
	}

	/**
	 * 请求中的工作项是否已经完成，完成的表单只读
	 * @param request 请求对象
	 * @return 工作项已完成时为true
	 * @throws Exception 工作项不存在
	 */
	public boolean isCompleted(HttpServletRequest request) throws Exception {
		NWWorkItem workItem = getWorkItem(request);
		if (workItem == null) {
			// Without a work item the form counts as not completed, so it stays editable.
			return false;
		}
		return workItem.isCompleted();
	}

	/**
	 * 取得请求中的工作项，同一请求中只向工作流引擎取一次
	 */
	private NWWorkItem getWorkItem(HttpServletRequest request) throws Exception {
		NWWorkItem workItem = (NWWorkItem) request.getAttribute(WORKITEM);
		if (workItem == null) {
			// 显示表单时为workitem_id，提交到FormReceiver4Workflow时为workItemId
			String workItemID = request.getParameter("workitem_id");
			if (workItemID == null || workItemID.equals("")) {
				workItemID = request.getParameter("workItemId");
			}
			if (workItemID == null || workItemID.equals("")) {
				return null;
			}
			// The engine is asked for the item on behalf of the user from getUserID.
			workItem = UniflowManager.getNWSession().getWorkItem(getUserID(request), workItemID);
			request.setAttribute(WORKITEM, workItem);
		}
		return workItem;
	}

	/**
	 * 当前用户：请求参数uid，没有时取FormListener存入session的用户
	 */
	private String getUserID(HttpServletRequest request) {
		String userID = request.getParameter("uid");
		if (userID == null || userID.equals("")) {
			// The session key is a fixed prefix plus the session ID; getSession() creates a
			// session if there is none.
			userID = (String) request.getSession().getAttribute(
					"form_userid10001@#$%01" + request.getSession().getId());
		}
		return userID;
	}
}
