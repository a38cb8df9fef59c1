package ch.admin.smclient.plugins.extensionpoints;

import com.sun.faces.config.processor.ConfigProcessor;
import com.sun.faces.config.processor.ConverterConfigProcessor;

/**
 * The handler for the ConfigProcessor extension point.
 * <p/>
 * Parsing of the extension file is delegated to the ConverterConfigProcessor.

 */
public class ConverterHandler extends AbstractFacesConfigHandler {

  /**
   * Element name handed to the base handler as the faces-config node whose content
   * ConverterConfigProcessor parses.
   */
  private static final String NODE_NAME = "converter";

  @Override
  protected ConfigProcessor getConfigProcessor() {
    return new ConverterConfigProcessor();
  }

  @Override
  protected String getFacesConfigNodeName() {
    return NODE_NAME;
  }

}
