<?xml version="1.0" encoding="UTF-8"?>
<!-- Labels of the test message 1000/000001 in Italian (ScreenLabelGenerator: key <message>.<field>, value the label) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:variable name="smclient-test.header">Intestazione</xsl:variable>
    <xsl:variable name="smclient-test.senderId">Mittente</xsl:variable>
    <xsl:variable name="smclient-test.recipientId">Destinatario</xsl:variable>
    <xsl:variable name="smclient-test.messageId">ID del messaggio</xsl:variable>
    <xsl:variable name="smclient-test.referenceMessageId">Riferimento al messaggio</xsl:variable>
    <xsl:variable name="smclient-test.messageType">Tipo di messaggio</xsl:variable>
    <xsl:variable name="smclient-test.subMessageType">Sottotipo</xsl:variable>
    <xsl:variable name="smclient-test.subject">Oggetto</xsl:variable>
    <xsl:variable name="smclient-test.messageDate">Data</xsl:variable>
    <xsl:variable name="smclient-test.action">Azione</xsl:variable>
    <xsl:variable name="smclient-test.testDeliveryFlag">Messaggio di test</xsl:variable>
    <xsl:variable name="smclient-test.attachment">Allegato</xsl:variable>
    <xsl:variable name="smclient-test.title">Titolo</xsl:variable>
    <xsl:variable name="smclient-test.documentFormat">Formato del documento</xsl:variable>
    <xsl:variable name="smclient-test.leadingDocument">Documento principale</xsl:variable>
    <xsl:variable name="smclient-test.sortOrder">Ordine</xsl:variable>
    <xsl:variable name="smclient-test.file">File</xsl:variable>
    <xsl:variable name="smclient-test.pathFileName">Nome del file</xsl:variable>
    <xsl:variable name="smclient-test.internalSortOrder">Ordine interno</xsl:variable>
    <xsl:variable name="smclient-test.content">Contenuto</xsl:variable>
    <xsl:variable name="smclient-test.text">Testo</xsl:variable>
    <xsl:variable name="smclient-test.minorVersion">Versione minore</xsl:variable>
    <xsl:variable name="smclient-test.action.1">Nuovo</xsl:variable>
    <xsl:variable name="smclient-test.action.6">Risposta</xsl:variable>
</xsl:stylesheet>
