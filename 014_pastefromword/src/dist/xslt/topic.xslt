<?xml version="1.0" encoding="UTF-8"?>
<!-- The XHTML made by paste-from-word, turned into a DITA topic. The headings h1..h6 which
     are children of body open nested topics, or sections when the result is pasted. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:h="http://www.w3.org/1999/xhtml"
                exclude-result-prefixes="h">
  <xsl:output method="xml" encoding="UTF-8"/>

  <!-- Not empty when Paste from Word pastes the result: the pasted content (that of the first
       body) is marked by the pfw-begin-body and pfw-end-body instructions, and a paragraph only
       wrapping inline content by pfw-inline-wrapper. -->
  <xsl:param name="pasting" select="''"/>

  <!-- The body children which follow a heading (or no heading: key ''). -->
  <xsl:key name="content"
           match="h:body/*[not(self::h:h1 or self::h:h2 or self::h:h3 or self::h:h4 or
                               self::h:h5 or self::h:h6)]"
           use="generate-id(preceding-sibling::*[self::h:h1 or self::h:h2 or self::h:h3 or
                                                 self::h:h4 or self::h:h5 or self::h:h6][1])"/>
  <!-- The headings whose topic is in the topic of a heading (or at the top: key ''). -->
  <xsl:key name="sub" match="h:body/h:h1" use="''"/>
  <xsl:key name="sub" match="h:body/h:h2" use="generate-id(preceding-sibling::h:h1[1])"/>
  <xsl:key name="sub" match="h:body/h:h3"
           use="generate-id(preceding-sibling::*[self::h:h1 or self::h:h2][1])"/>
  <xsl:key name="sub" match="h:body/h:h4"
           use="generate-id(preceding-sibling::*[self::h:h1 or self::h:h2 or self::h:h3][1])"/>
  <xsl:key name="sub" match="h:body/h:h5"
           use="generate-id(preceding-sibling::*[self::h:h1 or self::h:h2 or self::h:h3 or
                                                 self::h:h4][1])"/>
  <xsl:key name="sub" match="h:body/h:h6"
           use="generate-id(preceding-sibling::*[self::h:h1 or self::h:h2 or self::h:h3 or
                                                 self::h:h4 or self::h:h5][1])"/>

  <xsl:template match="/h:html">
    <topic id="{generate-id()}">
      <xsl:if test="@lang">
        <xsl:attribute name="xml:lang"><xsl:value-of select="@lang"/></xsl:attribute>
      </xsl:if>
      <title><xsl:value-of select="h:head/h:title"/></title>
      <body>
        <xsl:if test="$pasting != ''"><xsl:processing-instruction name="pfw-begin-body"/></xsl:if>
        <xsl:apply-templates select="key('content', '')"/>
        <xsl:if test="$pasting != ''">
          <xsl:apply-templates select="h:body/*[self::h:h1 or self::h:h2 or self::h:h3 or
                                               self::h:h4 or self::h:h5 or self::h:h6]"
                               mode="section"/>
          <xsl:processing-instruction name="pfw-end-body"/>
        </xsl:if>
      </body>
      <xsl:if test="$pasting = ''">
        <xsl:apply-templates select="key('sub', '')" mode="topic"/>
      </xsl:if>
    </topic>
  </xsl:template>

  <!-- Pasted into a body, where topics cannot go: each heading opens a section. -->
  <xsl:template match="*" mode="section">
    <section>
      <xsl:apply-templates select="@id"/>
      <title><xsl:apply-templates/></title>
      <xsl:apply-templates select="key('content', generate-id())"/>
    </section>
  </xsl:template>

  <xsl:template match="*" mode="topic">
    <topic id="{generate-id()}">
      <xsl:if test="@id"><xsl:attribute name="id"><xsl:value-of select="@id"/></xsl:attribute></xsl:if>
      <title><xsl:apply-templates/></title>
      <body><xsl:apply-templates select="key('content', generate-id())"/></body>
      <xsl:apply-templates select="key('sub', generate-id())" mode="topic"/>
    </topic>
  </xsl:template>

  <xsl:template match="@id">
    <xsl:copy/>
  </xsl:template>

  <xsl:template match="@*"/>

  <!-- Blocks. -->

  <xsl:template match="h:p | h:h1 | h:h2 | h:h3 | h:h4 | h:h5 | h:h6">
    <p>
      <xsl:apply-templates select="@id"/>
      <xsl:if test="$pasting != '' and @class = 'role-inline-wrapper'">
        <xsl:processing-instruction name="pfw-inline-wrapper"/>
      </xsl:if>
      <xsl:apply-templates/>
    </p>
  </xsl:template>

  <xsl:template match="h:pre">
    <codeblock><xsl:apply-templates select="@id|node()"/></codeblock>
  </xsl:template>

  <xsl:template match="h:blockquote">
    <lq><xsl:apply-templates select="@id|node()"/></lq>
  </xsl:template>

  <xsl:template match="h:ul | h:ol">
    <xsl:element name="{local-name()}"><xsl:apply-templates select="@id|h:li"/></xsl:element>
  </xsl:template>

  <xsl:template match="h:li">
    <li><xsl:apply-templates select="@id|node()"/></li>
  </xsl:template>

  <xsl:template match="h:dl">
    <dl><xsl:apply-templates select="@id|h:dt"/></dl>
  </xsl:template>

  <xsl:template match="h:dt">
    <dlentry>
      <dt><xsl:apply-templates/></dt>
      <xsl:for-each select="following-sibling::*[1][self::h:dd]">
        <dd><xsl:apply-templates/></dd>
      </xsl:for-each>
    </dlentry>
  </xsl:template>

  <xsl:template match="h:div">
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="h:table">
    <simpletable>
      <xsl:apply-templates select="@id"/>
      <xsl:apply-templates select="h:thead/h:tr[1]" mode="head"/>
      <xsl:apply-templates select="h:thead/h:tr[position() &gt; 1] | h:tbody/h:tr | h:tr |
                                   h:tfoot/h:tr"/>
    </simpletable>
  </xsl:template>

  <xsl:template match="h:tr" mode="head">
    <sthead><xsl:apply-templates select="h:td|h:th"/></sthead>
  </xsl:template>

  <xsl:template match="h:tr">
    <strow><xsl:apply-templates select="h:td|h:th"/></strow>
  </xsl:template>

  <xsl:template match="h:td | h:th">
    <stentry><xsl:apply-templates/></stentry>
  </xsl:template>

  <xsl:template match="h:img">
    <image href="{@src}">
      <xsl:if test="@alt"><alt><xsl:value-of select="@alt"/></alt></xsl:if>
    </image>
  </xsl:template>

  <xsl:template match="h:hr | h:br | h:script | h:style"/>

  <!-- Inlines. -->

  <xsl:template match="h:b | h:strong">
    <b><xsl:apply-templates/></b>
  </xsl:template>

  <xsl:template match="h:i | h:em | h:cite | h:var">
    <i><xsl:apply-templates/></i>
  </xsl:template>

  <xsl:template match="h:u | h:sub | h:sup">
    <xsl:element name="{local-name()}"><xsl:apply-templates/></xsl:element>
  </xsl:template>

  <xsl:template match="h:code | h:tt | h:kbd | h:samp">
    <codeph><xsl:apply-templates/></codeph>
  </xsl:template>

  <xsl:template match="h:q">
    <q><xsl:apply-templates/></q>
  </xsl:template>

  <xsl:template match="h:a[@href]">
    <xref href="{@href}">
      <xsl:if test="not(starts-with(@href, '#'))">
        <xsl:attribute name="scope">external</xsl:attribute>
        <xsl:attribute name="format">html</xsl:attribute>
      </xsl:if>
      <xsl:apply-templates/>
    </xref>
  </xsl:template>
</xsl:stylesheet>
