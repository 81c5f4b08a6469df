<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns a dbi file of a module (conf/his1/edustore_install/edustore_<abbr>_<id>_pg.xml: a root
     element that holds actions as an etl-step of the module XML holds them, e.g. nativeaction or
     loadtable) into one manual etl-step with these actions. Parameters: the id and name of the
     step (for the uninstall job "uninstall" and "<abbr>_uninstall") and the systeminfo id. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:param name="id"/>
	<xsl:param name="name"/>
	<xsl:param name="systemInfoId"/>
	<xsl:template match="/*">
		<module systeminfo_id="{$systemInfoId}">
			<etl-step id="{$id}" name="{$name}" type="manual" active="true" visible="true">
				<action><xsl:copy-of select="*"/></action>
			</etl-step>
		</module>
	</xsl:template>
</xsl:stylesheet>
