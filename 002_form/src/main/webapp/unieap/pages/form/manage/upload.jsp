<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" import="java.util.Iterator,org.apache.struts.Globals,org.apache.struts.action.ActionMessage,org.apache.struts.action.ActionMessages,org.apache.struts.util.ResponseUtils" %>
<html>
<head><title>上传表单</title></head>
<body>
<h1>上传表单</h1>
<%
	// ActionError 以已翻译的文字为键
	ActionMessages errors = (ActionMessages) request.getAttribute(Globals.ERROR_KEY);
	for (Iterator it = errors == null ? null : errors.get(); it != null && it.hasNext();) {
%><p><font color="red"><%= ResponseUtils.filter(((ActionMessage) it.next()).getKey()) %></font></p>
<%
	}
%>
<form method="post" action="uploads.do" enctype="multipart/form-data">
<p>表单文件（.psf）或含表单文件的压缩文件（.zip）：</p>
<p><input type="file" name="file1"></p>
<p><input type="file" name="file2"></p>
<p><input type="file" name="file3"></p>
<p><input type="submit" value="上传"></p>
</form>
<p><a href="loadFormList.do">表单列表</a></p>
</body>
</html>
