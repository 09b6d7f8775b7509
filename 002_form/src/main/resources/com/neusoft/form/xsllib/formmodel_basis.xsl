<?xml version="1.0" encoding="UTF-8"?>
<!-- 表单定义转换为设计器的表单页面：每个表页一个区域（未给大小时为800x600），控件按定义中的 position 绝对定位，
     图片（image 控件的 src 为图片ID）经参数 servletPicPath 给出的地址读取 -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:param name="servletPicPath"/>

	<xsl:template match="/form">
		<html>
			<head><title><xsl:value-of select="name"/></title></head>
			<body>
				<xsl:for-each select="page">
					<div class="page" id="{name}">
						<xsl:attribute name="style">position:relative;width:<xsl:value-of select="width"/><xsl:if test="not(width)">800</xsl:if>px;height:<xsl:value-of select="height"/><xsl:if test="not(height)">600</xsl:if>px</xsl:attribute>
						<xsl:apply-templates select="*[position]"/>
					</div>
				</xsl:for-each>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="*">
		<div class="{local-name()}" id="{name}" style="position:absolute;left:{position/left}px;top:{position/top}px;width:{position/width}px;height:{position/height}px">
			<xsl:value-of select="value"/>
			<xsl:apply-templates select="*[position]"/>
		</div>
	</xsl:template>

	<xsl:template match="image">
		<img class="image" id="{name}" src="{$servletPicPath}?formId={/form/id}&amp;imageId={src}" style="position:absolute;left:{position/left}px;top:{position/top}px;width:{position/width}px;height:{position/height}px"/>
	</xsl:template>
</xsl:stylesheet>
