<?xml version="1.0" encoding="UTF-8"?>
<!-- The XHTML made by paste-from-word, turned into a DocBook 5 article. The headings h1..h6
     which are children of body open nested sections. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:h="http://www.w3.org/1999/xhtml"
                xmlns="http://docbook.org/ns/docbook"
                xmlns:xlink="http://www.w3.org/1999/xlink"
                exclude-result-prefixes="h">
  <xsl:output method="xml" encoding="UTF-8"/>

  <!-- Not empty when Paste from Word pastes the result: the pasted content is marked by the
       pfw-begin-body and pfw-end-body instructions, and a paragraph only wrapping inline content
       by pfw-inline-wrapper. -->
  <xsl:param name="pasting" select="''"/>

  <!-- The body children which follow a heading (or no heading: key ''). -->
  <xsl:key name="content"
           match="h:body/*[not(self::h:h1 or self::h:h2 or self::h:h3 or self::h:h4 or
                               self::h:h5 or self::h:h6)]"
           use="generate-id(preceding-sibling::*[self::h:h1 or self::h:h2 or self::h:h3 or
                                                 self::h:h4 or self::h:h5 or self::h:h6][1])"/>
  <!-- The headings whose section is in the section of a heading (or at the top: key ''). -->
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
    <article version="5.0">
      <xsl:if test="@lang">
        <xsl:attribute name="xml:lang"><xsl:value-of select="@lang"/></xsl:attribute>
      </xsl:if>
      <info>
        <title><xsl:value-of select="h:head/h:title"/></title>
      </info>
      <xsl:if test="$pasting != ''"><xsl:processing-instruction name="pfw-begin-body"/></xsl:if>
      <xsl:apply-templates select="key('content', '')"/>
      <xsl:apply-templates select="key('sub', '')" mode="section"/>
      <xsl:if test="$pasting != ''"><xsl:processing-instruction name="pfw-end-body"/></xsl:if>
    </article>
  </xsl:template>

  <xsl:template match="*" mode="section">
    <section>
      <xsl:apply-templates select="@id"/>
      <title><xsl:apply-templates/></title>
      <xsl:apply-templates select="key('content', generate-id())"/>
      <xsl:apply-templates select="key('sub', generate-id())" mode="section"/>
    </section>
  </xsl:template>

  <xsl:template match="@id">
    <xsl:attribute name="xml:id"><xsl:value-of select="."/></xsl:attribute>
  </xsl:template>

  <xsl:template match="@*"/>

  <!-- Blocks. -->

  <xsl:template match="h:p">
    <para>
      <xsl:apply-templates select="@id"/>
      <xsl:if test="$pasting != '' and @class = 'role-inline-wrapper'">
        <xsl:processing-instruction name="pfw-inline-wrapper"/>
      </xsl:if>
      <xsl:apply-templates/>
    </para>
  </xsl:template>

  <xsl:template match="h:p[starts-with(@class, 'role-bridgehead')] | h:h1 | h:h2 | h:h3 |
                       h:h4 | h:h5 | h:h6">
    <bridgehead><xsl:apply-templates select="@id|node()"/></bridgehead>
  </xsl:template>

  <xsl:template match="h:pre">
    <programlisting><xsl:apply-templates select="@id|node()"/></programlisting>
  </xsl:template>

  <xsl:template match="h:blockquote">
    <blockquote><xsl:apply-templates select="@id"/><xsl:call-template name="blocks"/></blockquote>
  </xsl:template>

  <xsl:template match="h:ul">
    <itemizedlist><xsl:apply-templates select="@id|h:li"/></itemizedlist>
  </xsl:template>

  <xsl:template match="h:ol">
    <orderedlist><xsl:apply-templates select="@id|h:li"/></orderedlist>
  </xsl:template>

  <xsl:template match="h:li | h:dd">
    <listitem><xsl:apply-templates select="@id"/><xsl:call-template name="blocks"/></listitem>
  </xsl:template>

  <xsl:template match="h:dl">
    <variablelist><xsl:apply-templates select="@id|h:dt"/></variablelist>
  </xsl:template>

  <xsl:template match="h:dt">
    <varlistentry>
      <term><xsl:apply-templates select="@id|node()"/></term>
      <xsl:apply-templates select="following-sibling::*[1][self::h:dd]"/>
    </varlistentry>
  </xsl:template>

  <!-- Content which may hold text: a para is added around it. -->
  <xsl:template name="blocks">
    <xsl:choose>
      <xsl:when test="h:p | h:pre | h:ul | h:ol | h:dl | h:table | h:blockquote | h:div">
        <xsl:apply-templates/>
      </xsl:when>
      <xsl:otherwise>
        <para><xsl:apply-templates/></para>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="h:div">
    <xsl:apply-templates/>
  </xsl:template>

  <!-- HTML tables are DocBook 5 tables. -->
  <xsl:template match="h:table">
    <informaltable>
      <xsl:apply-templates select="@id|@border|@width|@summary"/>
      <xsl:apply-templates select="h:colgroup|h:col|h:thead|h:tfoot|h:tbody|h:tr"/>
    </informaltable>
  </xsl:template>

  <xsl:template match="h:table[h:caption]">
    <table>
      <xsl:apply-templates select="@id|@border|@width|@summary"/>
      <caption><xsl:apply-templates select="h:caption/node()"/></caption>
      <xsl:apply-templates select="h:colgroup|h:col|h:thead|h:tfoot|h:tbody|h:tr"/>
    </table>
  </xsl:template>

  <xsl:template match="h:colgroup | h:col | h:thead | h:tfoot | h:tbody | h:tr">
    <xsl:element name="{local-name()}">
      <xsl:apply-templates select="@span|@width|@align|@valign|h:col|h:tr|h:td|h:th"/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="h:td | h:th">
    <xsl:element name="{local-name()}">
      <xsl:apply-templates select="@rowspan|@colspan|@align|@valign"/>
      <xsl:apply-templates/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="@border | @width | @summary | @span | @align | @valign | @rowspan |
                       @colspan">
    <xsl:copy/>
  </xsl:template>

  <xsl:template match="h:img">
    <mediaobject>
      <imageobject><imagedata fileref="{@src}"/></imageobject>
      <xsl:if test="@alt"><textobject><phrase><xsl:value-of select="@alt"/></phrase></textobject></xsl:if>
    </mediaobject>
  </xsl:template>

  <xsl:template match="h:p//h:img | h:li/h:img | h:td/h:img | h:th/h:img">
    <inlinemediaobject>
      <imageobject><imagedata fileref="{@src}"/></imageobject>
    </inlinemediaobject>
  </xsl:template>

  <xsl:template match="h:hr | h:br | h:script | h:style"/>

  <!-- Inlines. -->

  <xsl:template match="h:b | h:strong">
    <emphasis role="bold"><xsl:apply-templates/></emphasis>
  </xsl:template>

  <xsl:template match="h:i | h:em | h:cite | h:var">
    <emphasis><xsl:apply-templates/></emphasis>
  </xsl:template>

  <xsl:template match="h:u">
    <emphasis role="underline"><xsl:apply-templates/></emphasis>
  </xsl:template>

  <xsl:template match="h:code | h:tt | h:kbd | h:samp">
    <literal><xsl:apply-templates/></literal>
  </xsl:template>

  <xsl:template match="h:sub">
    <subscript><xsl:apply-templates/></subscript>
  </xsl:template>

  <xsl:template match="h:sup">
    <superscript><xsl:apply-templates/></superscript>
  </xsl:template>

  <xsl:template match="h:q">
    <quote><xsl:apply-templates/></quote>
  </xsl:template>

  <xsl:template match="h:a[starts-with(@href, '#')]">
    <link linkend="{substring(@href, 2)}"><xsl:apply-templates/></link>
  </xsl:template>

  <xsl:template match="h:a[@href and not(starts-with(@href, '#'))]">
    <link xlink:href="{@href}"><xsl:apply-templates/></link>
  </xsl:template>

  <xsl:template match="h:a[@id and not(@href)]">
    <anchor xml:id="{@id}"/>
    <xsl:apply-templates/>
  </xsl:template>
</xsl:stylesheet>
