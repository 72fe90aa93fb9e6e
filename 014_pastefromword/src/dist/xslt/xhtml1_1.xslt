<?xml version="1.0" encoding="UTF-8"?>
<!-- The XHTML made by paste-from-word, saved as XHTML 1.1: lang becomes xml:lang. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="xhtml_strict.xslt"/>
  <xsl:output method="xml" encoding="UTF-8"
              doctype-public="-//W3C//DTD XHTML 1.1//EN"
              doctype-system="http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd"/>

  <xsl:template match="@lang">
    <xsl:attribute name="xml:lang"><xsl:value-of select="."/></xsl:attribute>
  </xsl:template>
</xsl:stylesheet>
