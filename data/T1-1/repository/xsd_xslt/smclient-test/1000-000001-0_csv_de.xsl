<?xml version="1.0" encoding="UTF-8"?>
<!-- CSV of the test message (CsvRenderer: <type>-<subtype>-?_csv_<locale>.xsl): a line with the names and
     a line with the values of the date of receipt and each field of the message, separated by ";". -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text" encoding="UTF-8"/>
    <xsl:param name="dateOfReceipt"/>
    <xsl:template match="/">
        <xsl:text>dateOfReceipt</xsl:text>
        <xsl:for-each select="//*[not(*)]">;<xsl:value-of select="local-name()"/></xsl:for-each>
        <xsl:text>&#10;</xsl:text>
        <xsl:value-of select="$dateOfReceipt"/>
        <xsl:for-each select="//*[not(*)]">;"<xsl:value-of select="."/>"</xsl:for-each>
        <xsl:text>&#10;</xsl:text>
    </xsl:template>
</xsl:stylesheet>
