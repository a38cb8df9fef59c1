<?xml version="1.0" encoding="UTF-8"?>
<!-- PDF of the feedback test message feedback-2000/10 (PdfRenderer: <identifier>-<major>-?_<locale>.xsl): XSL-FO with the date of
     receipt and each field of the message as "name: value", in the embedded font Liberation Sans. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
    <xsl:param name="dateOfReceipt"/>
    <xsl:template match="/">
        <fo:root font-family="Liberation Sans" font-size="10pt">
            <fo:layout-master-set>
                <fo:simple-page-master master-name="A4" page-height="29.7cm" page-width="21cm" margin="2cm">
                    <fo:region-body/>
                </fo:simple-page-master>
            </fo:layout-master-set>
            <fo:page-sequence master-reference="A4">
                <fo:flow flow-name="xsl-region-body">
                    <fo:block font-size="14pt" font-weight="bold" space-after="12pt">Anfrage um fachliche Rückmeldung</fo:block>
                    <fo:block space-after="12pt">Empfangen am <xsl:value-of select="$dateOfReceipt"/></fo:block>
                    <xsl:for-each select="//*[not(*)]">
                        <fo:block><fo:inline font-weight="bold"><xsl:value-of select="local-name()"/>: </fo:inline><xsl:value-of select="."/></fo:block>
                    </xsl:for-each>
                </fo:flow>
            </fo:page-sequence>
        </fo:root>
    </xsl:template>
</xsl:stylesheet>
