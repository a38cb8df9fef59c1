/*
 * Loads the message-process XML configuration for a sedexId and selects the parts of it that apply
 * to one message type and process. getConfiguration finds the file location in the properties
 * stored for the sedexId and domain, loads the file with Apache Commons Configuration and switches
 * it to XPath keys. getMessageConfiguration and getScriptConfiguration then take subsets of that
 * tree, trying the most specific selection first and falling back step by step. Every subset
 * receives its parent's expression engine, so further queries on it also use XPath. Because the
 * bean is prototype scoped, each injection gets its own instance.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.service.repository.PropertyRepository;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.configuration2.AbstractHierarchicalConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.tree.xpath.XPathExpressionEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
@Scope("prototype")
public class MessageProcessConfiguration {
	private static final Logger log = LoggerFactory.getLogger(MessageProcessConfiguration.class);
	private static final String SEND_PROCESS = "send";
	private static final String RECEIVE_PROCESS = "receive";
	private static final String BOTH_PROCESSES = "both";

	private PropertyRepository propertyRepository;
	private final DomainRepository domains;

	public MessageProcessConfiguration(final PropertyRepository propertyRepository, final DomainRepository domains) {
		this.propertyRepository = propertyRepository;
		this.domains = domains;
	}

	@Deprecated
	public void setPropertyRepository(PropertyRepository propertyRepository) {
		this.propertyRepository = propertyRepository;
	}

	/**
	 * Get the global message-process configuration for a sedexId and default domain.
	 */
	public Configuration getConfiguration(String sedexId) throws IOException {
		return getConfiguration(sedexId, null);
	}

	/**
	 * Get the global message-process configuration for a sedexId and a domain.
	 */
	public Configuration getConfiguration(String sedexId, Domain domain) throws IOException {
		XMLConfiguration result = null;

		// A null domain is replaced by the default domain from DomainRepository before the
		// properties are looked up.
		if (domain == null) {
			domain = getDefaultDomain();
		}
		// The deprecated setter can replace the repository, so this check guards against it having
		// been set to null.
		Assert.notNull(this.propertyRepository, "PropertyRepository not available.");

		Properties properties = propertyRepository.findByMandantAndDomain(sedexId, domain);
		// Without a message-process.location property, an empty XMLConfiguration is returned.
		// Every subset of it is empty, so each lookup below falls through to its last step.
		String location = properties.getProperty("message-process.location");
		if (location != null) {
			try {
				result = getXMLConfiguration(location);
				result.setExpressionEngine(new XPathExpressionEngine());
			} catch (ConfigurationException e) {
				// A file that cannot be loaded is reported as an IOException carrying its
				// location.
				throw new IOException("could not find message-process: " + location, e);
			}
		} else {
			result = new XMLConfiguration();
		}

		return result;
	}

	/**
	 * The builder loads the file when getConfiguration is called, and throws
	 * ConfigurationException if the file is missing or not well-formed. Nothing is cached, so
	 * every call reads the file again.
	 */
	public static XMLConfiguration getXMLConfiguration(String configFilePath) throws ConfigurationException {
		Parameters params = new Parameters();
		FileBasedConfigurationBuilder<XMLConfiguration> configuration = new FileBasedConfigurationBuilder<>(XMLConfiguration.class)
				.configure(params.fileBased().setFile(new File(configFilePath)));
		XMLConfiguration config = configuration.getConfiguration();

		// need to set up the expression engine to query data by XPath expressions
		if (!(config.getExpressionEngine() instanceof XPathExpressionEngine)) {
			config.setExpressionEngine(new XPathExpressionEngine());
		}

		return config;
	}

	private Domain getDefaultDomain() {
		return domains.getDefaultDomain();
	}

	/**
	 * Get the message configuration for a given message-type from global configuration.
	 *
	 * @param config      the global configuration of message-process
	 * @param messageType the type as in the messages xml
	 * @param subtype     the subType as in the messages xml
	 * @return the message configuration
	 */
	public Configuration getMessageConfiguration(Configuration config, String messageType, String subtype) {
		Configuration result = null;
		// The values are placed inside single quotes in the XPath key, so a type or subtype
		// containing a quote breaks the expression. Example: for type A and subtype B, the first
		// key is message[@type='A' and @subType='B']. If that subset is empty, the message with
		// type A and no subType attribute is used; if that is missing too, the empty subset is
		// returned.
		result = config.subset("message[@type='" + messageType + "' and @subType='" + subtype + "']");
		injectExpressionEngine(config, result);
		if (!result.isEmpty()) {
			return result;
		}

		result = config.subset("message[@type='" + messageType + "' and not(@subType)]");
		injectExpressionEngine(config, result);

		return result;
	}

	/**
	 * Get the list of script configurations for a given message-type and process name from message configuration.
	 * Filter step by Config process attributes:
	 * - BOTH or SEND if processname contains "send"
	 * - not specified or BOTH or RECEIVE otherwise
	 *
	 * @param config      the message configuration for a message type
	 * @param messageType the type as in the messages xml
	 * @param subtype     the subType as in the messages xml
	 * @param processName the processName
	 * @return the list of script configurations
	 */
	public Configuration getScriptConfiguration(Configuration config, String messageType, String subtype,
			String processName) {
		Configuration result = null;
		String process;

		// Only two modes exist. Any name containing send, even inside a longer word, selects send,
		// and every other name selects receive. A null name throws NullPointerException.
		if (processName.contains(SEND_PROCESS)) {
			process = SEND_PROCESS;
		} else {
			process = RECEIVE_PROCESS;
		}

		// Look for more specific 'message' first.
		if (process.equals(SEND_PROCESS)) {
			// Send mode accepts only scripts whose process is both or send. A script without a
			// process attribute is never picked in this branch; only a top-level one can still be
			// reached by the final fallback.
			result = config.subset("message[@type='" + messageType + "' and @subType='" + subtype + "']/script[@process='"
					+ BOTH_PROCESSES + "' or @process='" + SEND_PROCESS + "']");
			injectExpressionEngine(config, result);
			if (!result.isEmpty()) {
				return result;
			}

			result = config.subset("message[@type='" + messageType + "' and not(@subType)]/script[@process='" + BOTH_PROCESSES
					+ "' or @process='" + SEND_PROCESS + "']");
			injectExpressionEngine(config, result);
			if (!result.isEmpty()) {
				return result;
			}

			result = config.subset("script[@process='" + BOTH_PROCESSES + "' or @process='" + SEND_PROCESS + "']");
			injectExpressionEngine(config, result);
			if (!result.isEmpty()) {
				return result;
			}
		} else {
			// Receive mode also accepts scripts without a process attribute. The order is the same
			// as in the send branch: the message with type and subtype, then the message with type
			// and no subType, then the top-level scripts.
			result = config.subset("message[@type='" + messageType + "' and @subType='" + subtype + "']/script[not(@process) or @process='"
					+ BOTH_PROCESSES + "' or @process='" + RECEIVE_PROCESS + "']");
			injectExpressionEngine(config, result);

			if (!result.isEmpty()) {
				return result;
			}

			result = config.subset("message[@type='" + messageType + "' and not(@subType)]/script[not(@process) or @process='"
					+ BOTH_PROCESSES + "' or @process='" + RECEIVE_PROCESS + "']");
			injectExpressionEngine(config, result);
			if (!result.isEmpty()) {
				return result;
			}

			result = config.subset("script[not(@process) or @process='" + BOTH_PROCESSES + "' or @process='" + RECEIVE_PROCESS + "']");
			injectExpressionEngine(config, result);
			if (!result.isEmpty()) {
				return result;
			}
		}

		// If no 'message' or no 'script' have been found use the top-level 'script'.
		result = config.subset("script");
		injectExpressionEngine(config, result);
		return result;
	}

	/**
	 * Copies the expression engine of the source configuration to a subset result.
	 */
	private static void injectExpressionEngine(Configuration config, Configuration result) {
		// Copying the engine makes later keys on the subset, such as attribute filters, resolve
		// with the same XPath syntax as the parent. The cast assumes config is hierarchical
		// whenever result is.
		if (result instanceof AbstractHierarchicalConfiguration) {
			AbstractHierarchicalConfiguration conf = (AbstractHierarchicalConfiguration) result;
			conf.setExpressionEngine(((AbstractHierarchicalConfiguration) config).getExpressionEngine());
		}
	}

	/**
	 * Get the script configuration for a given message-type and process name for given sedexId.
	 */
	public Configuration getScriptConfiguration(String sedexId, String messageType, String subtype, String processName) throws IOException {
		Configuration result = null;
		// getConfiguration(sedexId) passes a null domain, so this always uses the default domain,
		// and it reloads the configuration file on each call.
		Configuration msgProcConfig = getConfiguration(sedexId);

		result = getScriptConfiguration(msgProcConfig, messageType, subtype, processName);

		return result;
	}
}
