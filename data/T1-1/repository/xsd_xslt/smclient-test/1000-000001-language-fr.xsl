<?xml version="1.0" encoding="UTF-8"?>
<!-- Labels of the test message 1000/000001 in French (ScreenLabelGenerator: key <message>.<field>, value the label) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:variable name="smclient-test.header">En-tête</xsl:variable>
    <xsl:variable name="smclient-test.senderId">Expéditeur</xsl:variable>
    <xsl:variable name="smclient-test.recipientId">Destinataire</xsl:variable>
    <xsl:variable name="smclient-test.messageId">ID du message</xsl:variable>
    <xsl:variable name="smclient-test.referenceMessageId">Référence au message</xsl:variable>
    <xsl:variable name="smclient-test.messageType">Type de message</xsl:variable>
    <xsl:variable name="smclient-test.subMessageType">Sous-type</xsl:variable>
    <xsl:variable name="smclient-test.subject">Objet</xsl:variable>
    <xsl:variable name="smclient-test.messageDate">Date</xsl:variable>
    <xsl:variable name="smclient-test.action">Action</xsl:variable>
    <xsl:variable name="smclient-test.testDeliveryFlag">Message de test</xsl:variable>
    <xsl:variable name="smclient-test.attachment">Pièce jointe</xsl:variable>
    <xsl:variable name="smclient-test.title">Titre</xsl:variable>
    <xsl:variable name="smclient-test.documentFormat">Format du document</xsl:variable>
    <xsl:variable name="smclient-test.leadingDocument">Document principal</xsl:variable>
    <xsl:variable name="smclient-test.sortOrder">Ordre</xsl:variable>
    <xsl:variable name="smclient-test.file">Fichier</xsl:variable>
    <xsl:variable name="smclient-test.pathFileName">Nom du fichier</xsl:variable>
    <xsl:variable name="smclient-test.internalSortOrder">Ordre interne</xsl:variable>
    <xsl:variable name="smclient-test.content">Contenu</xsl:variable>
    <xsl:variable name="smclient-test.text">Texte</xsl:variable>
    <xsl:variable name="smclient-test.minorVersion">Version mineure</xsl:variable>
    <xsl:variable name="smclient-test.action.1">Nouveau</xsl:variable>
    <xsl:variable name="smclient-test.action.6">Réponse</xsl:variable>
</xsl:stylesheet>
