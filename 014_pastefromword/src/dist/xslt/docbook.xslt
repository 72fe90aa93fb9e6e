<?xml version="1.0" encoding="UTF-8"?>
<!-- The XHTML made by paste-from-word, turned into a DocBook 4.5 article: the DocBook 5
     article of docbook5.xslt, out of its namespace. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:db="http://docbook.org/ns/docbook"
                xmlns:xlink="http://www.w3.org/1999/xlink"
                xmlns:exsl="http://exslt.org/common"
                exclude-result-prefixes="db xlink exsl">
  <xsl:import href="docbook5.xslt"/>
  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:variable name="docbook5">
      <xsl:apply-templates/>
    </xsl:variable>
    <xsl:apply-templates select="exsl:node-set($docbook5)/*" mode="docbook4"/>
  </xsl:template>

  <xsl:template match="*" mode="docbook4">
    <xsl:element name="{local-name()}">
      <xsl:apply-templates select="@*|node()" mode="docbook4"/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="db:info" mode="docbook4">
    <articleinfo><xsl:apply-templates mode="docbook4"/></articleinfo>
  </xsl:template>

  <xsl:template match="db:link[@xlink:href]" mode="docbook4">
    <ulink url="{@xlink:href}"><xsl:apply-templates mode="docbook4"/></ulink>
  </xsl:template>

  <xsl:template match="@*" mode="docbook4">
    <xsl:copy/>
  </xsl:template>

  <xsl:template match="@xml:id" mode="docbook4">
    <xsl:attribute name="id"><xsl:value-of select="."/></xsl:attribute>
  </xsl:template>

  <xsl:template match="@xml:lang" mode="docbook4">
    <xsl:attribute name="lang"><xsl:value-of select="."/></xsl:attribute>
  </xsl:template>

  <xsl:template match="db:article/@version" mode="docbook4"/>

  <xsl:template match="text()" mode="docbook4">
    <xsl:copy/>
  </xsl:template>
</xsl:stylesheet>
