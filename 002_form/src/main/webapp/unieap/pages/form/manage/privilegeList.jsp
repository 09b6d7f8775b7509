<%@ page contentType="text/xml;charset=UTF-8" pageEncoding="UTF-8" import="java.util.List,org.apache.struts.util.ResponseUtils,com.neusoft.form.api.FormPrivilege,com.neusoft.form.manage.struts.LoadPrivilegeListForm" %><?xml version="1.0" encoding="utf-8"?>
<%!
	static String text(Object value) {
		return value == null ? "" : ResponseUtils.filter(value.toString());
	}
%><%
	LoadPrivilegeListForm form = (LoadPrivilegeListForm) request.getAttribute("privilegeList");
	List list = form == null ? null : form.getPrivilegeList();
%><privileges formID="<%= text(request.getAttribute("formID")) %>" roleId="<%= text(request.getAttribute("roleId")) %>">
<%
	for (int i = 0; list != null && i < list.size(); i++) {
		FormPrivilege privilege = (FormPrivilege) list.get(i);
%><privilege><id><%= text(privilege.getID()) %></id><description><%= text(privilege.getDescription()) %></description><author><%= text(privilege.getAuthor()) %></author><creationTime><%= text(privilege.getCreationTime()) %></creationTime><modifyTime><%= text(privilege.getModifyTime()) %></modifyTime></privilege>
<%
	}
%></privileges>
