<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<html>
<head><title>表单列表</title></head>
<body>
<p>读取表单列表时出错，详见日志。</p>
<p><a href="loadFormList.do">表单列表</a></p>
</body>
</html>
