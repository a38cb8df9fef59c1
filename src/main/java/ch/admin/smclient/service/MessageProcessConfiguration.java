/*
 * Loads the per-mandant message-process XML configuration whose location is stored under the
 * property "message-process.location", and picks out sections for a message type and subtype. The
 * selectors are XPath keys passed to Configuration.subset: each tries the exact type and subType
 * first, then the type without a subType, and the script selectors end with the top-level script
 * section.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.xpath.XPathExpressionEngine;
import org.jboss.seam.Component;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;

@Name("messageProcessConfiguration")
@AutoCreate
public class MessageProcessConfiguration {
  @In
  PropertyRepository propertyRepository;

  static {
    // use XPath as default expression engine so Configuration#subset supports attribute selection
    if (!(HierarchicalConfiguration.getDefaultExpressionEngine() instanceof XPathExpressionEngine)) {
      // Set globally for all HierarchicalConfiguration instances; the check keeps an XPath engine
      // that is already installed.
      HierarchicalConfiguration.setDefaultExpressionEngine(new XPathExpressionEngine());
    }
  }

  public Configuration getConfiguration(String sedexId) throws IOException {
    return getConfiguration(sedexId, null);
  }
  
  public Configuration getConfiguration(String sedexId, Domain domain) throws IOException {
    XMLConfiguration result = null;
    if (domain == null) {
      // A null domain is replaced by the default domain, or by a new empty Domain when no
      // domainRepository component can be obtained.
      domain = getDefaultDomain();
    }
    if (propertyRepository == null) {
      throw new IOException("PropertyRepository not found. (OK if in a test)");
    }
    Properties properties = propertyRepository.findByMandantAndDomain(sedexId, domain);
    
    String location = properties.getProperty("message-process.location");
    if (location != null) {
      try {
        result = new XMLConfiguration(location);
        result.setExpressionEngine(new XPathExpressionEngine());
      } catch (ConfigurationException e) {
        throw new IOException("could not find message-process: " + location, e);
      }
    } else {
      // With no location configured the result is an empty configuration, so every selector below
      // returns an empty subset instead of failing.
      result = new XMLConfiguration();
    }
    return result;
  }
  private Domain getDefaultDomain() {
    DomainRepository domRepo;
    try {
      domRepo = (DomainRepository) Component.getInstance("domainRepository");
    } catch (Exception e) {
      // fallback when no domain repository is available
      return new Domain();
    }
    return domRepo.getDefaultDomain();
  }

  public Configuration getMessageConfiguration(Configuration config,
      String messageType, String subtype) {
    Configuration result = null;
    // Values go into the XPath key as they are; for type "A" and subtype "B" this first looks for
    // message[@type='A' and @subType='B'] and, if that is empty, for message[@type='A' and
    // not(@subType)], which may itself be empty.
    result =
        config.subset("message[@type='" + messageType + "' and @subType='"
            + subtype + "']");
    if (!result.isEmpty()) {
      return result;
    }

    result =
        config.subset("message[@type='" + messageType
            + "' and not(@subType)]");
    return result;
  }

  public Configuration getScriptConfiguration(Configuration config,
      String messageType, String subtype) {
    Configuration result = null;
    result =
        config.subset("message[@type='" + messageType + "' and @subType='"
            + subtype + "']/script");
    if (!result.isEmpty()) {
      return result;
    }

    result =
        config.subset("message[@type='" + messageType
            + "' and not(@subType)]/script");
    if (!result.isEmpty()) {
      return result;
    }

    // Last fallback, returned even when it is empty.
    result = config.subset("script");
    return result;
  }

  /**
   * As the 3-argument form, but only scripts for the process: a process name containing "send"
   * takes scripts with process="send" or "both"; any other takes "receive", "both" or none. The
   * top-level script section is the last fallback.
   */
  public Configuration getScriptConfiguration(Configuration config,
      String messageType, String subtype, String processName) {
    // For example, processName "sendReport" contains "send", so it accepts only scripts marked
    // both or send; scripts with no process attribute count as receive-side only.
    String filter = processName.contains("send") ? "[@process='both' or @process='send']"
        : "[not(@process) or @process='both' or @process='receive']";
    String[] keys = {"message[@type='" + messageType + "' and @subType='" + subtype + "']/script" + filter,
        "message[@type='" + messageType + "' and not(@subType)]/script" + filter, "script" + filter};
    for (String key : keys) {
      Configuration result = config.subset(key);
      if (!result.isEmpty()) {
        return result;
      }
    }
    // This key is unfiltered, so here scripts meant for the other process can be returned.
    return config.subset("script");
  }

  public Configuration getScriptConfiguration(String sedexId,
      String messageType, String subtype) throws IOException {

    // Uses the default domain and the 3-argument selector, so no process filter applies.
    Configuration msgProcConfig = getConfiguration(sedexId);
    return getScriptConfiguration(msgProcConfig,
        messageType, subtype);
  }
}
