<?xml version="1.0" encoding="UTF-8"?>
<!-- 组织机构（<org><data type="role|person"><property name= value=/>...</data>...</org>）转换为设计器的机构树：
     <org><roles><span id= members=>角色名</span>...</roles><persons><span id= account= roles=>人员全名</span>...</persons></org>；
     没有 id 的数据（如提示信息）不列出 -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes"/>

	<xsl:template match="/org">
		<org>
			<roles>
				<xsl:for-each select="data[@type='role' and property[@name='id']]">
					<span id="{property[@name='id']/@value}" members="{property[@name='members']/@value}"><xsl:value-of select="property[@name='name']/@value"/></span>
				</xsl:for-each>
			</roles>
			<persons>
				<xsl:for-each select="data[@type='person' and property[@name='id']]">
					<span id="{property[@name='id']/@value}" account="{property[@name='account']/@value}" roles="{property[@name='ownerroles']/@value}"><xsl:value-of select="property[@name='fullname']/@value"/></span>
				</xsl:for-each>
			</persons>
		</org>
	</xsl:template>
</xsl:stylesheet>
