/*
 * Works out which triage Rule applies to a message of a given mandant (keyed by sedexId) and
 * answers rule-based questions about it. Each mandant's rules XML is unmarshalled with JAXB on
 * first use and cached. findRule(Message, Usecase) builds a Criteria from header nodes selected by
 * XPATH, falling back to the Message's own fields, then tries test rules (only for test
 * deliveries), then non-test rules with criteria, then the default rule. Every lookup goes through
 * the synchronized findAllRulesForSedex, so loading and cache access are serialized. The PDF and
 * CSV checks wrap findRule and answer false when it fails.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Criteria;
import ch.admin.smclient.model.rules.ObjectFactory;
import ch.admin.smclient.model.rules.Rule;
import ch.admin.smclient.model.rules.TriageRule;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.util.LambdaUtil;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Name("ruleAccessor")
@Scope(ScopeType.APPLICATION)
@AutoCreate
@Transactional
public class RuleAccessor {

	private static final Logger log = LoggerFactory.getLogger(RuleAccessor.class);
	private static final Logger LOGGER = LoggerFactory.getLogger(RuleAccessor.class);

	/**
	 * createCriteria and isTestDelivery read the matched nodes by position: 0 type, 1 subtype, 2
	 * action, 3 test flag. They therefore rely on findNodes returning the nodes in that order.
	 */
	private static final String XPATH = "//ns:header/ns:messageType | //ns:header/ns:subMessageType | //ns:header/ns:action" + " | //ns:reportHeader/ns:messageType | //ns:reportHeader/ns:subMessageType" + " | //ns:deliveryHeader/ns:messageType | //ns:deliveryHeader/ns:subMessageType" + " | //ns:deliveryHeader/ns:action"+ " | //ns:reportHeader/ns:action"+ " | //ns:testDeliveryFlag";
	/**
	 * Parsed rules per sedexId. WeakHashMap may drop an entry once its key string is no longer
	 * strongly referenced elsewhere, and the file is then parsed again on the next call.
	 */
	private final Map<String, TriageRule> rules = new WeakHashMap<>();
	@In
	private PropertyRepository propertyRepository;
	/**
	 * Built once and shared; a fresh Unmarshaller is created for each load, because JAXB
	 * unmarshallers are not thread-safe.
	 */
	private final JAXBContext jaxbContext;

	/**
	 * If the JAXB context cannot be built, this throws IllegalStateException, so the component
	 * cannot be created at all.
	 */
	public RuleAccessor() {
		try {
			this.jaxbContext = JAXBContext.newInstance(ObjectFactory.class);
		} catch (JAXBException ex) {
			LOGGER.warn("Create the JAXBContext failed.", ex);
			throw new IllegalStateException("no JAXBContext");
		}
	}

	/**
	 * A cache hit returns the same TriageRule instance. A miss reads "rules.location" from the
	 * mandant's properties and unmarshals that file. Any failure (unset location, missing file,
	 * invalid XML, or a root element that is not a TriageRule) is rethrown as a RuntimeException.
	 */
	protected synchronized TriageRule findAllRulesForSedex(String sedexId) {
		TriageRule rule = rules.get(sedexId);
		if (rule != null) {
			return rule;
		}
		try {
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			Properties properties = propertyRepository.findByMandant(sedexId);
			String location = properties.getProperty("rules.location");
			try (FileInputStream inputStream = new FileInputStream(location)) {
				rule = (TriageRule) unmarshaller.unmarshal(inputStream);
			}
			// The rules are cached only after a successful parse, so a failed load is attempted
			// again on the next call.
			rules.put(sedexId, rule);
			return rule;
		} catch (Exception e) {
			throw new RuntimeException("could not parse rules xml file", e);
		}
	}


	/**
	 * Keeps file order, so the findFirst in findRule picks the first matching non-test rule as it
	 * appears in rules.xml.
	 */
	private List<Rule> getRules(String sedexId) {
		return findAllRulesForSedex(sedexId)
				.getRule()
				.stream()
				.filter(rule -> !rule.isTestRule())
				.collect(Collectors.toList());
	}

	private Optional<Rule> findRule(String sedexId, Usecase type, Criteria criteria) {
		return getRules(sedexId)
				.stream()
				.filter(r -> r.getUsecase() == type)
				.filter(r -> r.getCriteria() != null)
				.filter(r -> isMatch(r.getCriteria(), criteria))
				.findFirst();
	}

	/**
	 * A default rule is one with no criteria for the usecase; test rules are not excluded here.
	 * The match is collected through LambdaUtil.zeroOrOne into an Optional.
	 */
	public Optional<Rule> findDefaultRule(String sedexId, Usecase type) {
		return findAllRulesForSedex(sedexId)
				.getRule().stream()
				.filter(rule -> rule.getCriteria() == null)
				.filter(rule -> rule.getUsecase() == type)
				.collect(LambdaUtil.zeroOrOne());
	}

	/**
	 * Only rules flagged as test rules are considered, and the first match in file order wins.
	 */
	private Optional<Rule> findTestRule(String sedexId, Usecase type, Criteria criteria) {
		return findAllRulesForSedex(sedexId).getRule()
				.stream()
				.filter(Rule::isTestRule)
				.filter(r -> r.getUsecase() == type)
				.filter(r -> isMatch(r.getCriteria(), criteria))
				.findFirst();
	}

	/**
	 * Returns all ADAPTER rules that have criteria, test rules included;
	 * Triage.shouldPickupMessage compares these against envelope data.
	 */
	public List<Rule> findAdapterRulesWithCriteria(String sedexId) {
		return findAllRulesForSedex(sedexId)
				.getRule()
				.stream()
				.filter(rule -> rule.getUsecase() == Usecase.ADAPTER)
				.filter(rule -> rule.getCriteria() != null)
				.collect(Collectors.toList());
	}

	/**
	 * A blank rule field acts as a wildcard only in the combinations below. For example, rule
	 * (type "A", subtype blank, action "x") matches message ("A", "s", "x") through the second
	 * branch. A rule with blank type but set subtype and action matches only by equality. A rule
	 * whose type, subtype and action are all blank matches any message if its testMessage is set.
	 */
	private boolean isMatch(Criteria ruleCriteria, Criteria messageCriteria) {
        // Check if the whole criteria set matches the message criteria
        boolean result;
        if (ruleCriteria.equals(messageCriteria)) {
            result = true;
        }
        // Check if only SubType is blank and other criteria match
        else if (StringUtils.isBlank(ruleCriteria.getMessageSubType()) &&
                StringUtils.equals(ruleCriteria.getMessageType(), messageCriteria.getMessageType()) &&
                StringUtils.equals(ruleCriteria.getMessageAction(), messageCriteria.getMessageAction())) {
            result = true;
        }
        // Check if only Action is blank and other criteria match
        else if (StringUtils.isBlank(ruleCriteria.getMessageAction()) &&
                StringUtils.equals(ruleCriteria.getMessageType(), messageCriteria.getMessageType()) &&
                StringUtils.equals(ruleCriteria.getMessageSubType(), messageCriteria.getMessageSubType())) {
            result = true;
        }
        // Check if both SubType and Action are blank and other criteria match
        else if (StringUtils.isBlank(ruleCriteria.getMessageAction()) &&
                StringUtils.isBlank(ruleCriteria.getMessageSubType()) &&
                StringUtils.equals(ruleCriteria.getMessageType(), messageCriteria.getMessageType())) {
            result = true;
        }
        // Check if both Type and SubType are blank and other criteria match
        else if (StringUtils.isBlank(ruleCriteria.getMessageType()) &&
                StringUtils.isBlank(ruleCriteria.getMessageSubType()) &&
                StringUtils.equals(ruleCriteria.getMessageAction(), messageCriteria.getMessageAction())) {
            result = true;
        }
        // Check if all criteria are blank except TestMessage
        else result = StringUtils.isBlank(ruleCriteria.getMessageType()) &&
                StringUtils.isBlank(ruleCriteria.getMessageSubType()) &&
                StringUtils.isBlank(ruleCriteria.getMessageAction()) &&
                ruleCriteria.getTestMessage() != null;

        return result;
    }

	/**
	 * With all four nodes present, the flag comes from node 3, where only "true" in any case
	 * counts as true. Otherwise it comes from the Message's own testDeliveryFlag.
	 */
	private boolean isTestDelivery(Message message, List<Element> nodes) {
		return hasNotAllElementForCriteria(nodes) ? BooleanUtils.toBoolean(message.getTestDeliveryFlag()) : Boolean.parseBoolean(nodes.get(3).getText());
	}

	private Criteria createCriteria(Message message, List<Element> nodes) {
		// The same size check decides all three values, so they come either all from the document
		// or all from the Message.
		String messageTypeNodeValue = hasNotAllElementForCriteria(nodes) ? message.getMessageType(): nodes.get(0).getText();
		String subMessageTypeNodeValue = hasNotAllElementForCriteria(nodes) ? message.getSubMessageType() : nodes.get(1).getText();
		String actionNodeValue = hasNotAllElementForCriteria(nodes) ? message.getAction() : nodes.get(2).getText();

		Criteria criteria = new Criteria();
		criteria.setMessageAction(actionNodeValue);
		criteria.setMessageSubType(subMessageTypeNodeValue);
		criteria.setMessageType(messageTypeNodeValue);
		return  criteria;
	}

	private boolean hasNotAllElementForCriteria(List<Element> nodes) {
		return nodes.isEmpty() || nodes.size() < 4;
	}

	/**
	 * Rules are tried in order: test rule (only for test deliveries), then matching non-test rule,
	 * then the default rule. For FAILED a missing rule yields null; for any other usecase it
	 * throws IllegalStateException naming type and subtype.
	 */
	public Rule findRule(Message message, Usecase type) {
		String sedexId = message.getMandant().getSedexId();
		// Without a parsed document the node list is empty, so the criteria and test flag are
		// taken from the Message fields.
		List<Element> nodes = message.getParsedDocument() != null
				? MessageParser.findNodes(message.getParsedDocument(), XPATH)
				: Collections.emptyList();

		Criteria criteria = createCriteria(message, nodes);

		Optional<Rule> rule = Optional.empty();

		if (isTestDelivery(message, nodes)) {
			rule = findTestRule(sedexId, type, criteria);
		}

		if (rule.isEmpty()) {
			rule = findRule(sedexId, type, criteria);
		}

		if (rule.isEmpty()) {
			rule = findDefaultRule(sedexId, type);
		}
		if (type == Usecase.FAILED) {
			return rule.orElse(null);
		} else {
			return rule.orElseThrow(() -> new IllegalStateException("No rule for messageType '"
					+ message.getMessageType()
					+ "-"
					+ message.getSubMessageType()
					+ "' and type '"
					+ type.getXmlName()
					+ "' (not even a default rule). Please check your 'rules.xml' config file"));
		}
	}
	/**
	 * Any RuntimeException from findRule, including "no rule", is logged and reported as false.
	 * True requires a PDFGeneration element whose boolean value is set.
	 */
	public boolean doesPDFGenerationRuleExist(Message message, Usecase type) {
		boolean doesExist = false;
		try {
			Rule rule = findRule(message, type);
			doesExist = rule.getPDFGeneration() != null && rule.getPDFGeneration().isBoolean();
		} catch (RuntimeException e) {
			handleException(e, message.getMessageId());
		}

		return doesExist;
	}
	/**
	 * Same as the PDF check, but for the CSV generation element.
	 */
	public boolean doesCSVGenerationRuleExist(Message message, Usecase type) {
		boolean doesExist = false;
		try {
			Rule rule = findRule(message, type);
			doesExist = rule.getCSVGeneration() != null && rule.getCSVGeneration().isBoolean();
		} catch (RuntimeException e) {
			handleException(e, message.getMessageId());
		}

		return doesExist;
	}

	/**
	 * Logs the message id together with the full stack trace.
	 */
	private void handleException(Exception e, String msgId) {
		log.error("problem finding rule for message {}.", msgId, e);
	}
}
