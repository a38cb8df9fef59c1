/*
 * Unmarshals small inline samples of the repository's rules, message and participant files through
 * JAXB. It then checks the values the model exposes, including those derived from attributes and
 * from absent elements.
 */
package ch.admin.smclient.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

import ch.admin.smclient.model.rules.Rule;
import ch.admin.smclient.model.rules.TriageRule;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.model.validate.message.Messages;
import ch.admin.smclient.model.validate.participant.Participants;

/**
 * The repository files read through JAXB: rules, message list, participants list.
 */
class XmlModelTest {

    /**
     * Each file format has its own generated ObjectFactory, and the context built from it is what
     * knows that format's root element.
     */
    private static Object read(Class<?> objectFactory, String xml) throws Exception {
        return JAXBContext.newInstance(objectFactory).createUnmarshaller().unmarshal(new StringReader(xml));
    }

    @Test
    void rulesFile() throws Exception {
        TriageRule triage = (TriageRule) read(ch.admin.smclient.model.rules.ObjectFactory.class, "<triage>"
                + "<rule><criteria><messageType>2991</messageType><messageSubType>000101</messageSubType><testMessage>true</testMessage></criteria>"
                + "<destinationFolder>/in/test</destinationFolder><PDFGeneration boolean='true' pdfSplitting='true'/>"
                + "<CSVGeneration boolean='true'/><useCase>receive</useCase></rule>"
                + "<rule><destinationFolder>/failed</destinationFolder><PDFGeneration boolean='false'/><useCase>failed</useCase></rule>"
                + "</triage>");
        Rule test = triage.getRule().get(0);
        assertEquals("000101", test.getCriteria().getMessageSubType());
        // The first rule's criteria set testMessage true, which makes it a test rule; PDF
        // splitting and CSV generation come from attributes of their elements.
        assertTrue(test.isTestRule());
        assertTrue(test.getPDFGeneration().isPdfSplitting());
        assertTrue(test.getCSVGeneration().isBoolean());
        Rule failed = triage.getRule().get(1);
        // The second rule has no criteria and no CSVGeneration element, so it is not a test rule
        // and the CSV setting is null; its useCase text failed maps to Usecase.FAILED.
        assertFalse(failed.isTestRule());
        assertNull(failed.getCSVGeneration());
        assertEquals(Usecase.FAILED, failed.getUsecase());
    }

    @Test
    void messageAndParticipantsLists() throws Exception {
        Messages messages = (Messages) read(ch.admin.smclient.model.validate.message.ObjectFactory.class, "<messages>"
                + "<message type='2991' subtype='000101' inFormService='true'><name>Report</name>"
                + "<version number='1' validTo='01.01.2000'/><version number='2' validFrom='01.01.2000'/>"
                + "<answer type='2991' subtype='000102'/></message></messages>");
        MessageDefinition definition = messages.getMessage().get(0);
        assertEquals("Report", definition.getName());
        assertTrue(definition.isInFormService());
        // Version 1 ends on the date version 2 starts, and the expected current version is 2.
        assertEquals("2", definition.getCurrentVersion().getNumber());
        // The answer element names the type and subtype of the reply to this message.
        assertEquals("000102", definition.getAnswer().getSubtype());

        Participants participants = (Participants) read(ch.admin.smclient.model.validate.participant.ObjectFactory.class,
                "<participants><participant sedexId='T1'><shortName>T</shortName><longName>Test</longName></participant></participants>");
        assertEquals("Test", participants.getParticipant().get(0).getLongName());
    }
}
