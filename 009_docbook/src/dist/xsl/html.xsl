<?xml version="1.0" encoding="UTF-8"?>
<!-- DocBook 5 to a single HTML page: the elements of the templates and of common documents.
     Elements not named here give their content. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
  xmlns:db="http://docbook.org/ns/docbook" xmlns:xlink="http://www.w3.org/1999/xlink"
  exclude-result-prefixes="db xlink">
  <xsl:output method="html" encoding="UTF-8" indent="no"/>

  <xsl:template match="/">
    <html>
      <head>
        <title><xsl:value-of select="normalize-space((/*/db:info/db:title | /*/db:title)[1])"/></title>
      </head>
      <body><xsl:apply-templates/></body>
    </html>
  </xsl:template>

  <!-- Headings: h1 for the document, then one level deeper per division. -->
  <xsl:template match="db:title">
    <xsl:variable name="divisions"
      select="ancestor::db:book | ancestor::db:article | ancestor::db:part | ancestor::db:chapter
              | ancestor::db:appendix | ancestor::db:preface | ancestor::db:section
              | ancestor::db:sect1 | ancestor::db:sect2 | ancestor::db:sect3"/>
    <xsl:variable name="level" select="count($divisions)"/>
    <xsl:choose>
      <xsl:when test="parent::db:info or count(.. | $divisions) = count($divisions)">
        <xsl:element name="h{substring('1234566666', $level, 1)}">
          <xsl:apply-templates select="@xml:id | node()"/>
        </xsl:element>
      </xsl:when>
      <xsl:otherwise>
        <p class="title"><xsl:apply-templates select="@xml:id"/><b><xsl:apply-templates/></b></p>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="db:info">
    <xsl:apply-templates select="db:title | db:subtitle | db:author"/>
  </xsl:template>

  <xsl:template match="db:subtitle | db:author">
    <p class="{local-name()}"><xsl:apply-templates select="@xml:id | node()"/></p>
  </xsl:template>

  <xsl:template match="db:book | db:article | db:part | db:chapter | db:appendix | db:preface
                       | db:section | db:sect1 | db:sect2 | db:sect3 | db:note | db:tip
                       | db:warning | db:caution | db:important | db:example | db:figure
                       | db:table | db:informaltable">
    <div class="{local-name()}">
      <xsl:apply-templates select="@xml:id | node()"/>
    </div>
  </xsl:template>

  <!-- The id of each element made: an xref or link reaches it. -->
  <xsl:template match="@xml:id">
    <xsl:attribute name="id"><xsl:value-of select="."/></xsl:attribute>
  </xsl:template>

  <xsl:template match="db:para | db:simpara">
    <p><xsl:apply-templates select="@xml:id | node()"/></p>
  </xsl:template>

  <xsl:template match="db:itemizedlist">
    <ul><xsl:apply-templates select="@xml:id | db:listitem"/></ul>
  </xsl:template>

  <xsl:template match="db:orderedlist">
    <ol><xsl:apply-templates select="@xml:id | db:listitem"/></ol>
  </xsl:template>

  <xsl:template match="db:listitem">
    <li><xsl:apply-templates select="@xml:id | node()"/></li>
  </xsl:template>

  <xsl:template match="db:variablelist">
    <dl><xsl:apply-templates select="@xml:id | db:varlistentry"/></dl>
  </xsl:template>

  <xsl:template match="db:varlistentry">
    <dt><xsl:apply-templates select="@xml:id | db:term"/></dt>
    <dd><xsl:apply-templates select="db:listitem/@xml:id | db:listitem/node()"/></dd>
  </xsl:template>

  <xsl:template match="db:programlisting | db:screen | db:literallayout">
    <pre><xsl:apply-templates select="@xml:id | node()"/></pre>
  </xsl:template>

  <xsl:template match="db:emphasis">
    <em><xsl:apply-templates select="@xml:id | node()"/></em>
  </xsl:template>

  <xsl:template match="db:emphasis[@role = 'bold' or @role = 'strong']">
    <strong><xsl:apply-templates select="@xml:id | node()"/></strong>
  </xsl:template>

  <xsl:template match="db:code | db:literal | db:filename | db:userinput | db:command">
    <code><xsl:apply-templates select="@xml:id | node()"/></code>
  </xsl:template>

  <xsl:template match="db:link[@xlink:href]">
    <a href="{@xlink:href}">
      <xsl:apply-templates select="@xml:id | node()"/>
      <xsl:if test="not(node())"><xsl:value-of select="@xlink:href"/></xsl:if>
    </a>
  </xsl:template>

  <xsl:template match="db:link[@linkend] | db:xref">
    <a href="#{@linkend}">
      <xsl:apply-templates select="@xml:id | node()"/>
      <xsl:if test="not(node())"><xsl:value-of select="@linkend"/></xsl:if>
    </a>
  </xsl:template>

  <xsl:template match="db:imagedata">
    <img src="{@fileref}" alt=""><xsl:apply-templates select="@xml:id"/></img>
  </xsl:template>

  <xsl:template match="db:indexterm | db:remark"/>

  <!-- CALS tables. -->
  <xsl:template match="db:tgroup">
    <table border="1"><xsl:apply-templates select="@xml:id | db:thead | db:tbody | db:tfoot"/></table>
  </xsl:template>

  <xsl:template match="db:thead | db:tbody | db:tfoot">
    <xsl:element name="{local-name()}"><xsl:apply-templates select="@xml:id | db:row"/></xsl:element>
  </xsl:template>

  <xsl:template match="db:row">
    <tr><xsl:apply-templates select="@xml:id | db:entry"/></tr>
  </xsl:template>

  <xsl:template match="db:thead/db:row/db:entry">
    <th><xsl:apply-templates select="@xml:id | node()"/></th>
  </xsl:template>

  <xsl:template match="db:entry">
    <td><xsl:apply-templates select="@xml:id | node()"/></td>
  </xsl:template>

  <!-- HTML tables: the same elements, out of the DocBook namespace. -->
  <xsl:template match="db:table[not(db:tgroup)] | db:informaltable[not(db:tgroup)]">
    <table border="1"><xsl:apply-templates select="@xml:id | node()"/></table>
  </xsl:template>

  <xsl:template match="db:tr | db:td | db:th | db:thead[db:tr] | db:tbody[db:tr]
                       | db:tfoot[db:tr] | db:table[not(db:tgroup)]/db:caption">
    <xsl:element name="{local-name()}">
      <xsl:copy-of select="@colspan | @rowspan"/>
      <xsl:apply-templates select="@xml:id | node()"/>
    </xsl:element>
  </xsl:template>
</xsl:stylesheet>
