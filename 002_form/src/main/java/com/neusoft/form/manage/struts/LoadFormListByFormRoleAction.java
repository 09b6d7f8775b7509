/*
 * Serves a Struts request that lists the forms granted to a role, keeps only those matching the
 * session's application category, sorts them and cuts out one page. execute picks or creates the
 * session's PageController. search then works out the sort column and direction from the request
 * and session. Rows come from the inner GetDataList, which calls getFormList on the privilege
 * manager and turns each FormDefBrief into a Hashtable of display strings. They are then sorted
 * with SortComparator, and the current page is copied out. execute must set the factory field
 * before search runs, because getFormList reads it.
 */
package com.neusoft.form.manage.struts;

import com.neusoft.form.api.FormDBException;
import com.neusoft.form.api.FormDefBrief;
import com.neusoft.form.api.FormPrivilegePersistManager;
import com.neusoft.form.manage.server.FormManagerFactory;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 功能：根据角色Id得到表单列表。
 *
 */
public class LoadFormListByFormRoleAction extends Action {
	private List result;

	private String sortName = "";

	private List formPool;

	private FormManagerFactory factory;

	private static Logger logger = Logger.getLogger("UniEAP_Form");

	/**
	 * A controller already in the request wins. Otherwise the session's previous controller is
	 * reused only when the request carries isNowSession, and a fresh one starts in every other
	 * case. Any exception is logged and sent to the error forward, and success goes to haveResult.
	 */
	public synchronized ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		try {
			factory = FormManagerFactory.createManagerFactory(request);
			PageController pc = (PageController) request.getSession().getAttribute("formRoleList.pageController");//本会话上次的分页
			if (request.getAttribute("pageController") == null) {
				if (pc == null) {
					pc = new PageController();
				} else if (request.getParameter("isNowSession") == null) {
					pc = new PageController();

				}
				request.setAttribute("pageController", pc);

			}
			FormListForm forms = (FormListForm) form;
			// The controller is read back from the request so that one placed there earlier takes
			// precedence. It is then saved in the session so the next request can continue paging
			// from it.
			pc = (PageController) request.getAttribute("pageController");
			request.getSession().setAttribute("formRoleList.pageController", pc);

			result = search(request, response, pc);
			forms.setFormList(result);

			request.removeAttribute("formList");
			request.setAttribute("formList", forms);

		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error(ex);
			return mapping.findForward("error");
		}
		return mapping.findForward("haveResult");
	}

	/**
	 * <dd>方法说明：查询所需的数据
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * @param pc
	 *            PageController
	 * @return List 存放查询出来的表单信息
	 * @throws FormDBException
	 */
	public List search(HttpServletRequest request,
			HttpServletResponse response, PageController pc)
			throws FormDBException {
		List allForms = null, formList;

		HttpSession session = request.getSession();

		
		sortName = request.getParameter("sortColumnName");
		// 本会话的排序列和排序方向
		String sortColumnName = (String) session.getAttribute("formRoleList.sortColumnName");
		// Only an explicit Boolean.FALSE makes the order descending, so a session with no stored
		// value starts ascending. Clicking the column already sorted flips the direction: with
		// name stored and ascending, a request with sortColumnName=NAME matches ignoring case and
		// isAsc becomes false.
		boolean isAsc = !Boolean.FALSE.equals(session.getAttribute("formRoleList.isAsc"));

		if (sortName != null
				&& sortColumnName != null
				&& sortColumnName
						.equalsIgnoreCase(sortName)) {

			isAsc = !isAsc;
		}
		// The page sees the direction only as the string true, so a descending order leaves the
		// attribute absent.
		request.removeAttribute("isAsc");
		if (isAsc)
			request.setAttribute("isAsc", "true");
		if(sortName!=null&&sortName!=""){
			sortColumnName = sortName;
		}
		// A request without isNowSession clears the sort column, so the rows stay unsorted, yet
		// the computed direction is still saved to the session.
		if (request.getParameter("isNowSession") == null) {
			sortColumnName = null;
		}
		session.setAttribute("formRoleList.sortColumnName", sortColumnName);
		session.setAttribute("formRoleList.isAsc", Boolean.valueOf(isAsc));

		request.setAttribute("sortColumnName",
				sortColumnName);

		String formCategoryName = (String)session.getAttribute("appname");
		String roleId=	request.getParameter("form_prv_role_id");
			
		// Null values become empty strings because getFormList calls equalsIgnoreCase on the
		// category.
		if (formCategoryName==null)formCategoryName="";
		if (roleId==null) roleId="";
	
		GetDataList loader = new GetDataList();
	 
		allForms = loader.getDataList(roleId,formCategoryName);
		 
		
		// Sorting is done in memory by the row key named by the column, such as name, author or
		// creationTime.
		if (sortColumnName != null && sortColumnName != "")
			Collections.sort(allForms, new SortComparator(
					sortColumnName, isAsc));

		pc.setTotalRowsAmount(allForms.size());

		formList = new ArrayList();
		try {
			// pageStartRow and pageEndRow are used as 1-based inclusive bounds: start 11 and end
			// 20 copies indexes 10 to 19.
			for (int i = pc.pageStartRow - 1; i <= pc.pageEndRow - 1; i++) {
				formList.add(allForms.get(i));
			}
		} catch (IndexOutOfBoundsException ex) {
			// 最后一页不足一页时，已取到的行即为结果
			;
		}
		return formList;
	}
	/**
	 * Filters the role's forms in place, dropping those whose category differs ignoring case while
	 * keeping forms with a null or empty category. Stepping i back after a removal rechecks the
	 * element that shifted into that slot. Returns null when the manager gives no list.
	 */
	private List getFormList(String roleId,String category) throws FormDBException, SQLException {
			FormPrivilegePersistManager manager = factory.getFormPrivilegeManager();
			 formPool = manager.getFormListByRoleId(roleId);
		
			
			if (formPool != null) {
				for (int i = 0; i < formPool.size(); i++) {
					FormDefBrief form = (FormDefBrief) formPool.get(i);
					// 去掉分类不符的表单，未设分类的表单保留
					if (!category.equalsIgnoreCase(form.getCategory()) && !(form.getCategory() == null || "".equals(form.getCategory()))) {
		 
						formPool.remove(i);
						i--;
					}

				}
				return formPool;
			}

		return null;	
	}
	
	/**
	 * Builds one row per form holding only strings, with null fields turned into empty strings and
	 * times formatted as yyyy-MM-dd HH:mm:ss, so SortComparator compares every column as text.
	 */
	class GetDataList {
		private List dataList;
		SimpleDateFormat sdf = null;

		public GetDataList() {
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dataList = new ArrayList();
		}

		/**
		 * <dd>方法说明：得到要显示的表单数据
		 * 
		 * @param roleId
		 *            String
		 * @param formCategoryName
		 *            String
		 * @return List
		 */
		public List getDataList(String roleId, String formCategoryName) {
			List allForms = null;
			// Any loading failure is printed and treated as no forms, which gives an empty list
			// rather than the error forward.
			try {
				allForms = getFormList(roleId,formCategoryName);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (allForms == null)
				return dataList;

			for (int i = 0; i < allForms.size(); i++) {
				Hashtable row = new Hashtable();
				FormDefBrief form = (FormDefBrief) allForms.get(i);
				
				String name = form.getName();
				if (name == null)
					name = "";
				row.put("name", name);

				String id = form.getID();
				if (id == null)
					id = "";
				row.put("ID", id);

				String author = form.getAuthor();
				if (author == null)
					author = "";
				row.put("author", author);

				Timestamp creationTime = form.getCreationTime();
				if (creationTime == null) {
					row.put("creationTime", "");
				} else {
					row.put("creationTime", sdf.format(creationTime));
				}

				String description = form.getDescription();
				if (description == null)
					description = "";
				row.put("description", description);

				Date modifyTime = form.getModifyTime();
				if (modifyTime == null) {
					row.put("modifyTime", "");
				} else {
					row.put("modifyTime", sdf.format(modifyTime));
				}

				// Adding at i appends, since dataList starts empty and grows by one on each pass.
				dataList.add(i, row);
			}
			return dataList;
		}
	}

}
