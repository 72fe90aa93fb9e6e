<?xml version="1.0" encoding="UTF-8"?>
<!-- Converts XHTML to XSL-FO: headings, paragraphs, lists, tables,
     preformatted text and the common inline elements. -->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:h="http://www.w3.org/1999/xhtml"
                xmlns:fo="http://www.w3.org/1999/XSL/Format"
                exclude-result-prefixes="h">
  <xsl:output method="xml" encoding="UTF-8" indent="no"/>

  <xsl:param name="pageWidth" select="'21cm'"/>
  <xsl:param name="pageHeight" select="'29.7cm'"/>

  <xsl:template match="/">
    <fo:root font-family="serif" font-size="11pt">
      <fo:layout-master-set>
        <fo:simple-page-master master-name="page" margin="2cm"
                               page-width="{$pageWidth}"
                               page-height="{$pageHeight}">
          <fo:region-body/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="page">
        <fo:flow flow-name="xsl-region-body">
          <xsl:apply-templates select="//h:body"/>
          <xsl:if test="not(//h:body/node())">
            <fo:block/>
          </xsl:if>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>

  <xsl:template match="h:h1|h:h2|h:h3|h:h4|h:h5|h:h6">
    <fo:block font-family="sans-serif" font-weight="bold" keep-with-next="always"
              space-before="1em" space-after="0.5em"
              font-size="{22 - 2 * number(substring(local-name(), 2))}pt">
      <xsl:apply-templates/>
    </fo:block>
  </xsl:template>

  <xsl:template match="h:p|h:div|h:blockquote|h:address|h:dt|h:dd|h:caption">
    <fo:block space-after="0.5em">
      <xsl:if test="self::h:blockquote or self::h:dd">
        <xsl:attribute name="start-indent">from-parent(start-indent) + 2em</xsl:attribute>
      </xsl:if>
      <xsl:apply-templates/>
    </fo:block>
  </xsl:template>

  <xsl:template match="h:pre">
    <fo:block font-family="monospace" white-space="pre" linefeed-treatment="preserve"
              wrap-option="no-wrap" space-after="0.5em">
      <xsl:apply-templates/>
    </fo:block>
  </xsl:template>

  <xsl:template match="h:ul|h:ol">
    <fo:list-block provisional-distance-between-starts="2em" space-after="0.5em">
      <xsl:apply-templates select="h:li"/>
    </fo:list-block>
  </xsl:template>

  <xsl:template match="h:li">
    <fo:list-item>
      <fo:list-item-label end-indent="label-end()">
        <fo:block>
          <xsl:choose>
            <xsl:when test="parent::h:ol"><xsl:number/>.</xsl:when>
            <xsl:otherwise>&#x2022;</xsl:otherwise>
          </xsl:choose>
        </fo:block>
      </fo:list-item-label>
      <fo:list-item-body start-indent="body-start()">
        <fo:block><xsl:apply-templates/></fo:block>
      </fo:list-item-body>
    </fo:list-item>
  </xsl:template>

  <xsl:template match="h:table">
    <fo:table table-layout="fixed" width="100%" space-after="0.5em">
      <fo:table-body>
        <xsl:apply-templates select=".//h:tr"/>
      </fo:table-body>
    </fo:table>
  </xsl:template>

  <xsl:template match="h:tr">
    <fo:table-row>
      <xsl:apply-templates select="h:td|h:th"/>
    </fo:table-row>
  </xsl:template>

  <xsl:template match="h:td|h:th">
    <fo:table-cell border="0.5pt solid black" padding="2pt">
      <fo:block>
        <xsl:if test="self::h:th">
          <xsl:attribute name="font-weight">bold</xsl:attribute>
        </xsl:if>
        <xsl:apply-templates/>
      </fo:block>
    </fo:table-cell>
  </xsl:template>

  <xsl:template match="h:b|h:strong">
    <fo:inline font-weight="bold"><xsl:apply-templates/></fo:inline>
  </xsl:template>

  <xsl:template match="h:i|h:em|h:cite|h:var">
    <fo:inline font-style="italic"><xsl:apply-templates/></fo:inline>
  </xsl:template>

  <xsl:template match="h:code|h:tt|h:kbd|h:samp">
    <fo:inline font-family="monospace"><xsl:apply-templates/></fo:inline>
  </xsl:template>

  <xsl:template match="h:a[@href]">
    <fo:basic-link external-destination="url({@href})" color="blue">
      <xsl:apply-templates/>
    </fo:basic-link>
  </xsl:template>

  <xsl:template match="h:br">
    <fo:block/>
  </xsl:template>
</xsl:stylesheet>
