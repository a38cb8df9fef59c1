<?xml version="1.0" encoding="UTF-8"?>
<!-- Labels of the test message 1000/000001 in English (ScreenLabelGenerator: key <message>.<field>, value the label) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:variable name="smclient-test.header">Header</xsl:variable>
    <xsl:variable name="smclient-test.senderId">Sender</xsl:variable>
    <xsl:variable name="smclient-test.recipientId">Recipient</xsl:variable>
    <xsl:variable name="smclient-test.messageId">Message ID</xsl:variable>
    <xsl:variable name="smclient-test.referenceMessageId">Reference to message</xsl:variable>
    <xsl:variable name="smclient-test.messageType">Message type</xsl:variable>
    <xsl:variable name="smclient-test.subMessageType">Subtype</xsl:variable>
    <xsl:variable name="smclient-test.subject">Subject</xsl:variable>
    <xsl:variable name="smclient-test.messageDate">Date</xsl:variable>
    <xsl:variable name="smclient-test.action">Action</xsl:variable>
    <xsl:variable name="smclient-test.testDeliveryFlag">Test message</xsl:variable>
    <xsl:variable name="smclient-test.attachment">Attachment</xsl:variable>
    <xsl:variable name="smclient-test.title">Title</xsl:variable>
    <xsl:variable name="smclient-test.documentFormat">Document format</xsl:variable>
    <xsl:variable name="smclient-test.leadingDocument">Leading document</xsl:variable>
    <xsl:variable name="smclient-test.sortOrder">Sort order</xsl:variable>
    <xsl:variable name="smclient-test.file">File</xsl:variable>
    <xsl:variable name="smclient-test.pathFileName">File name</xsl:variable>
    <xsl:variable name="smclient-test.internalSortOrder">Internal sort order</xsl:variable>
    <xsl:variable name="smclient-test.content">Content</xsl:variable>
    <xsl:variable name="smclient-test.text">Text</xsl:variable>
    <xsl:variable name="smclient-test.minorVersion">Minor version</xsl:variable>
    <xsl:variable name="smclient-test.action.1">New</xsl:variable>
    <xsl:variable name="smclient-test.action.6">Answer</xsl:variable>
</xsl:stylesheet>
