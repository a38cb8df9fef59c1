/*
 * Sorts incoming messages into destination folders using rules read per mandant from an XML file.
 * parseRules unmarshals that file for each sedex id and caches the result; getDefaultRule,
 * getTestRules and getRules filter those rules by their criteria. shouldPickupMessage decides from
 * the envelope's recipient ids and message type whether a file is taken at all. executeTriageRule
 * compares the header's message type, subtype and action first with test rules, then with update
 * types, then with ordinary rules and finally with the default rule. executeRule can add a PDF to
 * the zip and then hands the message to the mailbox service for relocation.
 */
package ch.admin.smclient.service;

import static ch.lambdaj.Lambda.collect;
import static ch.lambdaj.Lambda.having;
import static ch.lambdaj.Lambda.on;
import static ch.lambdaj.Lambda.select;
import static ch.lambdaj.Lambda.selectUnique;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.nullValue;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Message.MessageState;
import ch.admin.smclient.model.rules.Criteria;
import ch.admin.smclient.model.rules.ObjectFactory;
import ch.admin.smclient.model.rules.Rule;
import ch.admin.smclient.model.rules.TriageRule;
import ch.admin.smclient.model.rules.UpdateType;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.service.StatusCode.MessageType;
import ch.admin.smclient.service.exceptions.MessageTooBigException;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.util.ServicesUtil;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.jboss.seam.Component;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.core.Events;
import org.jboss.seam.log.Log;

@Name("triage")
@AutoCreate
public class Triage {

    /**
     * Header and report-header type, subtype and action plus the test delivery flag; the hits come
     * back in one list and nodeText picks them apart by element name.
     */
    private static final String XPATH = "//ns:header/ns:messageType | //ns:header/ns:subMessageType | //ns:header/ns:action | //ns:reportHeader/ns:messageType | //ns:reportHeader/ns:subMessageType | //ns:reportHeader/ns:action | //ns:testDeliveryFlag";

    private static final String RECIPIENT_IDS_XPATH = "//ns:envelope/ns:recipientId | //ns:receipt/ns:senderId";

    private static final String MESSAGE_TYPE_XPATH = "//ns:envelope/ns:messageType | //ns:receipt/ns:messageType";

    @Logger
    Log log;
	/**
	 * Parsed rules keyed by sedex id; being a WeakHashMap, an entry can disappear once its key
	 * string is no longer strongly held elsewhere, and the next call then reads the file again.
	 */
	Map<String, TriageRule> rules = new WeakHashMap<String, TriageRule>();

	@In
	PropertyRepository propertyRepository;
	@In
	PdfRenderer pdfRenderer;

	FileRepository fileRepository;

	MailboxService mailboxService;

	public List<String> getUpdateMessageTypes(String sedexId) {
		return getFileRepository().getUpdateMessageTypes(sedexId);
	}

	/**
	 * Returns the cached rules if present, otherwise reads the file named by the mandant's
	 * "rules.location" property; any failure (no such property, unreadable file, invalid XML)
	 * becomes a RuntimeException and nothing is cached.
	 */
	public TriageRule parseRules(String sedexId) {

        TriageRule rule = rules.get(sedexId);

        if (rule != null) {
            return rule;
        }

        JAXBContext jaxbContext;
        try {
            jaxbContext = JAXBContext.newInstance(ObjectFactory.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            Properties properties = propertyRepository.findByMandant(sedexId);
            // try-with-resources closes the stream even when unmarshalling throws.
            try (FileInputStream location = new FileInputStream(properties.getProperty("rules.location"))) {
                rule = (TriageRule) unmarshaller.unmarshal(location);
            }
            rules.put(sedexId, rule);
            return rule;
        } catch (Exception e) {
            throw new RuntimeException("could not parse rules xml file", e);
        }
	}

	/**
	 * A default rule is one without criteria for the given use case; selectUnique yields null when
	 * no rule qualifies.
	 */
	public Rule getDefaultRule(String sedexId, Usecase type) {

		Rule onRule = on(Rule.class);

		return selectUnique(parseRules(sedexId).getRule(), having(onRule.getCriteria(), nullValue()).and(having(onRule.getUsecase(), equalTo(type))));
	}

	public List<Rule> getTestRules(String sedexId) {

		Rule onRule = on(Rule.class);

		// Test rules are the ones whose criteria carry a testMessage; getRules below takes the
		// complement.
		return select(parseRules(sedexId).getRule(), having(onRule.getCriteria().getTestMessage(), notNullValue()));
	}

	public List<Rule> getRules(String sedexId) {

		Rule onRule = on(Rule.class);

		return select(parseRules(sedexId).getRule(), having(onRule.getCriteria().getTestMessage(), nullValue()));
	}

    /**
     * Returns true whenever an ADAPTER default rule exists, even for a file that no longer exists,
     * since such a rule can always handle it.
     */
    public boolean shouldPickupMessage(String sedexId, File message) {
        // if there is a fallback rule we always have a rule to handle the message
        if (getDefaultRule(sedexId, Usecase.ADAPTER) != null) {
            return true;
        }

        if (!message.exists()) {
            return false;
        }

        try {
            Document parsedMessage = MessageParser.parseMessage(message);

            List<String> recipientIds = collect(MessageParser.findNodes(parsedMessage, RECIPIENT_IDS_XPATH), on(Element.class).getText());
            String typeValue = MessageParser.findNode(parsedMessage, MESSAGE_TYPE_XPATH).getText();

            Rule onRule = on(Rule.class);

            List<Rule> rulesWithCriteria = select(parseRules(sedexId).getRule(), having(onRule.getUsecase(), equalTo(Usecase.ADAPTER)).and(having(onRule.getCriteria(), notNullValue())));

            // Each criteria rule is examined in turn; the first match returns, and if none matches
            // the message is not picked up.
            for (Rule rule : rulesWithCriteria) {

                // A rule matches when both recipient id and type agree, or when one agrees and the
                // rule leaves the other unset; e.g. a rule with recipientId "A" and no messageType
                // takes any message whose recipient ids include "A".
                if (recipientIds.contains(rule.getCriteria().getRecipientId()) && typeValue.equals(rule.getCriteria().getMessageType())) {
                    return message.exists();
                } else if (recipientIds.contains(rule.getCriteria().getRecipientId()) && rule.getCriteria().getMessageType() == null) {
                    return message.exists();
                } else if (typeValue.equals(rule.getCriteria().getMessageType()) && rule.getCriteria().getRecipientId() == null) {
                    return message.exists();
                }
            }
            // Criteria rules exist but none matched, so the file is left alone; with no criteria
            // rules at all, control falls through to the existence check.
            if (!rulesWithCriteria.isEmpty()) {
                return false;
            }

        } catch (IOException e) {
            // On a parse failure no rule can be chosen; the method then answers true if the file
            // exists.
            log.info("i-0115 | could not parse message {0} so we could not determine rule leaving it ({1})", message, e.getMessage());
        }
        return message.exists();
    }

    /**
     * Only one branch acts: a matching test rule (when the test flag is set), an update event, the
     * first matching ordinary rule, or the default rule; with no default an IllegalStateException
     * is thrown.
     */
    public void executeTriageRule(Message message, Usecase type) throws IOException, MessageTooBigException {
        Document parsedMessage = message.getParsedDocument();

        List<Element> nodes = MessageParser.findNodes(parsedMessage, XPATH);

        // The XPATH hits are picked by element name, so an absent optional element yields null.
        // With no hits the values stored on the message are used.
        String messageTypeNodeValue = nodes.isEmpty() ? message.getMessageType() : nodeText(nodes, "messageType");
        String subMessageTypeNodeValue = nodes.isEmpty() ? message.getSubMessageType() : nodeText(nodes, "subMessageType");
        String actionNodeValue = nodes.isEmpty() ? message.getAction() : nodeText(nodes, "action");

        String sedexId = message.getMandant().getSedexId();

        Criteria messageCriteria = new Criteria();
        messageCriteria.setMessageAction(actionNodeValue);
        messageCriteria.setMessageSubType(subMessageTypeNodeValue);
        messageCriteria.setMessageType(messageTypeNodeValue);

        // A missing flag counts as false in both branches, because Boolean.valueOf(null) and
        // BooleanUtils.toBoolean(null) both return false.
        boolean testDeliveryFlag = nodes.isEmpty() ? BooleanUtils.toBoolean(message.getTestDeliveryFlag()) : Boolean.valueOf(nodeText(nodes, "testDeliveryFlag"));

        List<Rule> testRules = getTestRules(sedexId);

        if (testDeliveryFlag && testRules != null && !testRules.isEmpty()) {
            for (Iterator<Rule> iterator = testRules.iterator(); iterator.hasNext(); ) {
                Rule rule = iterator.next();
                Usecase usecase = Usecase.valueOfXml(rule.getUseCase());
                Criteria ruleCriteria = rule.getCriteria();
                // The first test rule of the same use case that matches wins, and the early return
                // skips update handling and ordinary rules.
                if (usecase == type && ruleCriteria != null && isMatch(ruleCriteria, messageCriteria)) {
                    executeRule(parsedMessage, message, rule);
                    return;
                }
            }
        }

        List<String> updateTypes = getUpdateMessageTypes(sedexId);

        // An update-type message with action "1" is not moved; instead an event carries its
        // current file and the update type derived from the subtype.
        if (updateTypes.contains(messageTypeNodeValue) && messageCriteria.getMessageAction().equals("1")) {
            File newLocation = new File(message.getFolder(), message.getFileName());
            UpdateType updateType = UpdateType.valueOfMessageType(messageCriteria.getMessageSubType());
            fireRepositoryUpdateRecevied(message.getMandant().getSedexId(), newLocation, updateType);
        } else {

            Iterator<Rule> iterator = getRules(sedexId).iterator();
            boolean foundRule = false;
            // The loop stops at the first ordinary rule of this use case whose criteria match.
            while (!foundRule && iterator.hasNext()) {
                Rule rule = iterator.next();

                Usecase usecase = Usecase.valueOfXml(rule.getUseCase());
                Criteria ruleCriteria = rule.getCriteria();
                if (usecase == type && ruleCriteria != null && isMatch(ruleCriteria, messageCriteria)) {
                    foundRule = true;
                    executeRule(parsedMessage, message, rule);
                }
            }
            // If no default rule exists the triage fails, as no folder is known for the message.
            if (!foundRule) {
                Rule defaultRule = getDefaultRule(message.getMandant().getSedexId(), type);
                if (defaultRule == null) {
                    throw new IllegalStateException("No rule for messageType '" + messageTypeNodeValue + "-"
                            + subMessageTypeNodeValue + "' and type '" + type.getXmlName()
                            + "' (not even a default rule). Please check your 'rules.xml' config file");
                }
                executeRule(parsedMessage, message, defaultRule);
            }
        }
    }

    /**
     * Raises a Seam event named "ablage-updated-recieved" with the sedex id, the file location and
     * the update type as its arguments.
     */
    void fireRepositoryUpdateRecevied(String sedexId, File location, UpdateType type) {
		Events.instance().raiseEvent("ablage-updated-recieved", sedexId, location, type);
    }

    /**
     * The message is relocated in every case except when an exception escapes before the move; PDF
     * failures are only logged and the move still happens.
     */
    private void executeRule(Document parsedMessage, Message message, Rule rule) throws IOException, MessageTooBigException {
        File newLocation = new File(rule.getDestinationFolder());
        File originalLocation = new File(message.getFolder(), message.getFileName());
        log.info("i-0135 | executing rule {0}", rule.toString());

        if (rule.getPDFGeneration() != null && rule.getPDFGeneration().isBoolean()) {

            long printMessageSmaller = getFileRepository().getPrintMessageSmaller(message.getMandant().getSedexId());

            // Compares the size of the message.xml entry in the zip with the mandant's limit; e.g.
            // limit 1000 and entry 2048 means the message is moved without a PDF, after which
            // MessageTooBigException is thrown.
            long messageSize = ZipTool.getEntrySize(originalLocation, MessageType.MESSAGE_XML_NAME.getFileName());

            if (messageSize > printMessageSmaller) {
                String format = String.format("%1$s is bigger (%2$d) than the configured size (%3$d) for printing", originalLocation, messageSize, printMessageSmaller);
                // Moving before throwing ensures an oversized message still reaches its
                // destination folder.
                relocateMessage(message, newLocation);
                throw new MessageTooBigException(format, message.getMessageId(), messageSize, printMessageSmaller);
            }

            File tmpDir = ZipTool.createTempDir("pdf");
            File pdf = null;
            try {
                log.info("i-0117 | generating export pdf in triage for messageid: {0}", message.getMessageId());
                String locale = getFileRepository().getDefaultLocale(message.getMandant().getSedexId());

                ZipTool.extractZip(originalLocation, tmpDir);

                if (!org.apache.commons.lang.StringUtils.equals(parsedMessage.getRootElement().getName(), "message")) {
                    parsedMessage = MessageParser.parseMessageFromZipFile(originalLocation, MessageType.MESSAGE_XML_NAME);
                }

                pdf = pdfRenderer.exportZip2Pdf(message.getMandant().getSedexId(), originalLocation, locale, message.getReceivedDate());

                // The PDF is written into the original zip before that zip is relocated, so it
                // travels with the message.
                ZipTool.addFilesToZip(originalLocation, new File[]{pdf});

            } catch (RuntimeException e) {
                log.warn("i-0118 | failed to generate pdf in triage for message: {0}. cause: RuntimeException {1}", message.getMessageId(), e.getMessage());
            } catch (IOException e) {
                log.warn("i-0118 | failed to generate pdf in triage for message: {0}. cause: IOException {1}", message.getMessageId(), e.getMessage());
            } catch (SmClientApplicationException e) {
                log.warn("i-0118 | failed to generate pdf in triage for message: {0}. cause: SmClientApplicationException {1}", message.getMessageId(), e.getMessage());
            } finally {
                // Cleanup runs on success and on failure; the PDF's parent directory is deleted
                // along with it.
                FileUtils.deleteQuietly(tmpDir);
                if (pdf != null) {
                    FileUtils.deleteQuietly(pdf.getParentFile());
                }
            }
        }

        relocateMessage(message, newLocation);
    }

    /**
     * An IOException from the move is only logged, so callers carry on as though the message had
     * been moved.
     */
    private void relocateMessage(Message message, File newLocation) {
        try {
            MailboxService mailboxService = getMailboxService();
            mailboxService.relocateMessage(message, newLocation, null, MessageState.TRIAGE);
        } catch (IOException ioe) {
            log.warn("w-0209 | Unable to move message {0}, cause {1}", message.getMessageId(), ioe.getMessage());
        }
    }

    private MailboxService getMailboxService() {
		return ServicesUtil.getComponent(mailboxService, "mailboxService");
	}

	/**
	 * Without an injected repository, the instance is looked up through Seam on each call and not
	 * stored.
	 */
	private FileRepository getFileRepository() {
		if (fileRepository == null)
			return (FileRepository) Component.getInstance("fileRepository");
		return fileRepository;
	}

    /**
     * The text of the first node with the given element name, or null if there is none.
     */
    private static String nodeText(List<Element> nodes, String name) {
        for (Element node : nodes) {
            if (name.equals(node.getName())) {
                return node.getText();
            }
        }
        return null;
    }

    /**
     * Exact equality matches first; after that, blank rule fields act as wildcards, but only in
     * the combinations listed. E.g. rule type "X", blank subtype, action "1" matches a message
     * with type X and action 1 whatever its subtype. A rule with only a subtype set matches by
     * equality alone. A rule with all three fields blank matches any message only when it carries
     * a testMessage.
     */
    private boolean isMatch(Criteria ruleCriteria, Criteria messageCriteria) {

        if (ruleCriteria.equals(messageCriteria)) {
            return true;
        } else if (isBlank(ruleCriteria.getMessageSubType()) && StringUtils.equals(ruleCriteria.getMessageType(), messageCriteria.getMessageType()) && StringUtils.equals(ruleCriteria.getMessageAction(), messageCriteria.getMessageAction())) {
            return true;
        } else if (isBlank(ruleCriteria.getMessageAction()) && StringUtils.equals(ruleCriteria.getMessageType(), messageCriteria.getMessageType()) && StringUtils.equals(ruleCriteria.getMessageSubType(), messageCriteria.getMessageSubType())) {
            return true;
        } else if (isBlank(ruleCriteria.getMessageAction()) && isBlank(ruleCriteria.getMessageSubType()) && StringUtils.equals(ruleCriteria.getMessageType(), messageCriteria.getMessageType())) {
            return true;
        } else if (isBlank(ruleCriteria.getMessageType()) && isBlank(ruleCriteria.getMessageSubType()) && StringUtils.equals(ruleCriteria.getMessageAction(), messageCriteria.getMessageAction())) {
            return true;
        } else if (isBlank(ruleCriteria.getMessageType()) && isBlank(ruleCriteria.getMessageSubType()) && isBlank(ruleCriteria.getMessageAction()) && ruleCriteria.getTestMessage() != null) {
            return true;
        } else {
            return false;
        }
    }

}
