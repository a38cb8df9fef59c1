<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns a language file of the repository (*-language-<lang>.xsl: one top-level xsl:variable per label, its
     name the key, e.g. "smclient-test.subject", its text the label) into an XML properties file
     (Properties.loadFromXML), written by ScreenLabelGenerator as *-language<lang>.properties. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" encoding="UTF-8" indent="yes" doctype-system="http://java.sun.com/dtd/properties.dtd"/>
    <xsl:template match="/">
        <properties>
            <xsl:for-each select="/*/xsl:variable">
                <entry key="{@name}"><xsl:value-of select="normalize-space(.)"/></entry>
            </xsl:for-each>
        </properties>
    </xsl:template>
</xsl:stylesheet>
