<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:param name="id"/><xsl:param name="name"/><xsl:param name="systemInfoId"/>
<xsl:template match="/"><module><etl-step type="manual" active="true" visible="true" id="{$id}" name="{$name}"><action><xsl:copy-of select="//nativeaction"/></action></etl-step></module></xsl:template>
</xsl:stylesheet>
