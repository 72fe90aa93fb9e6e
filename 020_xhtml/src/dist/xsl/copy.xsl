<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies the XHTML document as it is: the transform step before the Web Help compiler, which
     reads the parameters of the last transform of its process command. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
</xsl:stylesheet>
