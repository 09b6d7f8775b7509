<%@ page contentType="text/xml;charset=UTF-8" pageEncoding="UTF-8" import="java.util.ResourceBundle" %><?xml version="1.0" encoding="utf-8"?>
<message><%= ResourceBundle.getBundle("com.neusoft.form.resource.ApplicationResources").getString("form.error.noprivilege") %></message>
