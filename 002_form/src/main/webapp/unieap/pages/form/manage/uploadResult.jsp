<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" import="java.util.List,org.apache.struts.util.ResponseUtils,com.neusoft.form.manage.struts.UploadsAttribute,com.neusoft.form.manage.struts.UploadsForm" %>
<%
	List files = ((UploadsForm) request.getAttribute("fileList")).getFileList();
%>
<html>
<head><title>上传结果</title></head>
<body>
<h1>上传结果</h1>
<table border="1">
<tr><th>文件</th><th>状态</th><th>信息</th></tr>
<%
	for (int i = 0; i < files.size(); i++) {
		UploadsAttribute file = (UploadsAttribute) files.get(i);
%><tr><td><%= ResponseUtils.filter(file.getName()) %></td><td><%= file.getState() %></td><td><%= file.getMessage() == null ? "" : ResponseUtils.filter(file.getMessage()) %></td></tr>
<%
	}
%></table>
<p><a href="formManage.do?command=uploadform">继续上传</a> <a href="loadFormList.do">表单列表</a></p>
</body>
</html>
