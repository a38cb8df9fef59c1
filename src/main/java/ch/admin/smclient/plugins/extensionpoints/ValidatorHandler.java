package ch.admin.smclient.plugins.extensionpoints;

import com.sun.faces.config.processor.ConfigProcessor;
import com.sun.faces.config.processor.ValidatorConfigProcessor;

/**
 * The handler for the ConfigProcessor extension point.
 * <p/>
 * Parsing of the extension file is delegated to the ValidatorConfigProcessor.

 */
public class ValidatorHandler extends AbstractFacesConfigHandler {

  /**
   * Element name handed to the base handler as the faces-config node whose content
   * ValidatorConfigProcessor parses.
   */
  private static final String NODE_NAME = "validator";

  @Override
  protected ConfigProcessor getConfigProcessor() {
    return new ValidatorConfigProcessor();
  }

  @Override
  protected String getFacesConfigNodeName() {
    return NODE_NAME;
  }

}
