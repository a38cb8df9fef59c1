<?xml version="1.0" encoding="UTF-8"?>
<!-- Labels of the test message 1000/000001 in German (ScreenLabelGenerator: key <message>.<field>, value the label) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:variable name="smclient-test.header">Kopf</xsl:variable>
    <xsl:variable name="smclient-test.senderId">Absender</xsl:variable>
    <xsl:variable name="smclient-test.recipientId">Empfänger</xsl:variable>
    <xsl:variable name="smclient-test.messageId">Nachrichten-ID</xsl:variable>
    <xsl:variable name="smclient-test.referenceMessageId">Bezug auf Nachricht</xsl:variable>
    <xsl:variable name="smclient-test.messageType">Nachrichtentyp</xsl:variable>
    <xsl:variable name="smclient-test.subMessageType">Untertyp</xsl:variable>
    <xsl:variable name="smclient-test.subject">Betreff</xsl:variable>
    <xsl:variable name="smclient-test.messageDate">Datum</xsl:variable>
    <xsl:variable name="smclient-test.action">Aktion</xsl:variable>
    <xsl:variable name="smclient-test.testDeliveryFlag">Testnachricht</xsl:variable>
    <xsl:variable name="smclient-test.attachment">Beilage</xsl:variable>
    <xsl:variable name="smclient-test.title">Titel</xsl:variable>
    <xsl:variable name="smclient-test.documentFormat">Dokumentformat</xsl:variable>
    <xsl:variable name="smclient-test.leadingDocument">Leitdokument</xsl:variable>
    <xsl:variable name="smclient-test.sortOrder">Reihenfolge</xsl:variable>
    <xsl:variable name="smclient-test.file">Datei</xsl:variable>
    <xsl:variable name="smclient-test.pathFileName">Dateiname</xsl:variable>
    <xsl:variable name="smclient-test.internalSortOrder">Interne Reihenfolge</xsl:variable>
    <xsl:variable name="smclient-test.content">Inhalt</xsl:variable>
    <xsl:variable name="smclient-test.text">Text</xsl:variable>
    <xsl:variable name="smclient-test.minorVersion">Nebenversion</xsl:variable>
    <xsl:variable name="smclient-test.action.1">Neu</xsl:variable>
    <xsl:variable name="smclient-test.action.6">Antwort</xsl:variable>
</xsl:stylesheet>
