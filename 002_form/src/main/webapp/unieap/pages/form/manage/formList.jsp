<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" import="java.util.*,java.net.URLEncoder,org.apache.struts.Globals,org.apache.struts.action.*,org.apache.struts.util.ResponseUtils,com.neusoft.form.manage.struts.*" %>
<%
	// 全部表单（loadFormList，翻页 turnPage）或表单角色的表单（loadFormListByFormRole，翻页 turnPage1）
	String list = ((ActionMapping) request.getAttribute(Globals.MAPPING_KEY)).getPath().substring(1);
	String turn = list.equals("loadFormList") ? "turnPage" : "turnPage1";
	String role = request.getParameter("form_prv_role_id");
	// 排序和翻页的链接带上角色和查询条件，按收到时的 ISO-8859-1 编码传回
	String[] keep = {"form_prv_role_id", "formName", "author", "createTime", "modifyfTime"};
	StringBuffer query = new StringBuffer("isNowSession=1");
	for (int i = 0; i < keep.length; i++) {
		String value = request.getParameter(keep[i]);
		if (value != null)
			query.append("&").append(keep[i]).append("=").append(URLEncoder.encode(value, "ISO-8859-1"));
	}
	PageController pc = (PageController) request.getAttribute("pageController");
	List rows = ((FormListForm) request.getAttribute("formList")).getFormList();
	String sortColumnName = (String) request.getAttribute("sortColumnName");
	String[] columns = {"ID", "name", "author", "category", "description", "creationTime", "modifyTime"};
	String[] titles = {"编号", "名称", "作者", "分类", "描述", "创建时间", "修改时间"};
%>
<html>
<head><title>表单列表</title></head>
<body>
<h1><%= role == null ? "表单列表" : "表单角色 " + ResponseUtils.filter(role) + " 的表单" %></h1>
<%
	// ActionError 以已翻译的文字为键
	ActionMessages errors = (ActionMessages) request.getAttribute(Globals.ERROR_KEY);
	for (Iterator it = errors == null ? null : errors.get(); it != null && it.hasNext();) {
%><p><font color="red"><%= ResponseUtils.filter(((ActionMessage) it.next()).getKey()) %></font></p>
<%
	}
	if (role == null) {
%>
<form method="post" action="loadFormList.do" onsubmit="var a = [this.formName, this.author]; for (var i = 0; i &lt; 2; i++) if (a[i].value != '') a[i].value = a[i].value.replace(/ /g, '@space@') + '@end@';">
名称 <input name="formName"> 作者 <input name="author">
创建时间 <input name="createTime"> 修改时间 <input name="modifyfTime"> （如 2024-1-1~2024-12-31）
<input type="submit" value="查询">
</form>
<p><a href="formManage.do?command=uploadform">上传表单</a></p>
<%
	}
%>
<table border="1">
<tr>
<%
	for (int i = 0; i < columns.length; i++) {
		String mark = "";
		if (columns[i].equals(sortColumnName))
			mark = request.getAttribute("isAsc") != null ? " ↑" : " ↓";
%><th><a href="<%= list %>.do?sortColumnName=<%= columns[i] %>&<%= query %>"><%= titles[i] + mark %></a></th>
<%
	}
%><th></th></tr>
<%
	for (int i = 0; i < rows.size(); i++) {
		Hashtable row = (Hashtable) rows.get(i);
		String id = URLEncoder.encode((String) row.get("ID"), "UTF-8");
%><tr>
<%
		for (int j = 0; j < columns.length; j++) {
			Object value = row.get(columns[j]);
%><td><%= value == null ? "" : ResponseUtils.filter(value.toString()) %></td>
<%
		}
		if (role == null) {
%><td><a href="loadPrivilegeList.do?formID=<%= id %>">权限</a> <a href="formManage.do?command=remove&formId=<%= id %>">删除</a></td>
<%
		} else {
%><td><a href="loadPrvListByformIdandroleId.do?formID=<%= id %>&form_prv_role_id=<%= URLEncoder.encode(role, "UTF-8") %>">权限</a></td>
<%
		}
%></tr>
<%
	}
%></table>
<p>第 <%= pc.getCurrentPage() %> / <%= pc.getTotalPages() %> 页，共 <%= pc.getTotalRows() %> 个表单
<%
	if (pc.getCurrentPage() > 1) {
%><a href="<%= turn %>.do?page=<%= pc.getCurrentPage() - 1 %>&<%= query %>">上一页</a>
<%
	}
	if (pc.getCurrentPage() < pc.getTotalPages()) {
%><a href="<%= turn %>.do?page=<%= pc.getCurrentPage() + 1 %>&<%= query %>">下一页</a>
<%
	}
%></p>
</body>
</html>
