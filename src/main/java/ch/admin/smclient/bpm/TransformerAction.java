/*
 * Converts the message named by the recipientId process variable with the XSL sheet for the
 * configured conversion, then points the message at the result. A plain file is transformed beside
 * itself and the output is zipped together with the original. For a zip, only the entry named
 * MESSAGE_XML_NAME is transformed, into an unzipped result file. getParameters, getXslFile and
 * createResultFile each map the conversion string to ConversionType, so an unknown value fails in
 * Enum.valueOf with IllegalArgumentException.
 */
package ch.admin.smclient.bpm;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.EschkgMessageProducer;
import ch.admin.smclient.service.ProductVersion;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.util.TransformerHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang.StringUtils;
import org.jboss.seam.Component;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.joda.time.format.ISODateTimeFormat;

public class TransformerAction extends AbstractBpmAction implements ActionHandler {

  /**
   * Process variable whose value is the key of the message inside the process state.
   */
  public static final String MESSAGE_VAR_NAME = "recipientId";

  /**
   * Must equal a ConversionType constant name exactly, since Enum.valueOf is case-sensitive.
   */
  private String conversion;

    
  @Override
  public void execute(ExecutionContext executionContext) throws Exception {
    init(executionContext);
    String variable = (String) executionContext.getVariable(MESSAGE_VAR_NAME);
    Message msg = getProcessState().getMessage(variable);
    File messageFile = msg.getMessageLocation();
    getLog().info("Convert message {0} as {1}", msg.getMessageId(), conversion);
    // A missing file ends the action early and leaves the message location unchanged.
    if (!messageFile.exists()) {
      getLog().error("File {0} doesn't exist anymore. No conversion will happen", messageFile);
      return;
    }

    // Result path is fixed before transforming; ESCHKG_ECH writes MESSAGE_XML_NAME in the
    // message's own directory.
    File result = createResultFile(messageFile, executionContext);
    File xsl = getXslFile();
    Map<String, Object> parameters  = getParameters(msg);
    
    // Case-insensitive suffix test: "a.ZIP" takes the zip branch, while "data.xml" is transformed
    // directly.
    if (!StringUtils.endsWithIgnoreCase(messageFile.getName(), "zip")) {
        TransformerHelper.transform(messageFile, xsl, result, parameters);
        File zipFile = EschkgMessageProducer.createZipFile(messageFile, result);
        // The intermediate transform output is deleted once zipped, and the zip becomes the
        // result.
        FileUtils.deleteQuietly(result);
        result = zipFile;
    } else {
        ZipFile zip = new ZipFile(messageFile);
        FileInputStream xslInputStream = null;
        FileOutputStream resultOutStream = null;
        InputStream inputStream = null;
        try {
            for (Enumeration<? extends ZipArchiveEntry> entries = zip.getEntries(); entries
                    .hasMoreElements();) {
                ZipArchiveEntry entry = entries.nextElement();
                String name = entry.getName();
                // Only the entry with exactly this name is transformed; if no entry matches,
                // nothing is written, yet the location below still switches to result.
                if (name.equals(StatusCode.MessageType.MESSAGE_XML_NAME.getFileName())) {
                    inputStream = zip.getInputStream(entry);
                    xslInputStream = FileUtils.openInputStream(xsl);
                    resultOutStream = FileUtils.openOutputStream(result);
                    TransformerHelper.transform(inputStream, xslInputStream, resultOutStream, parameters);
                }
            }
        } finally {
            // Closing in finally runs even when a transform throws; closeQuietly accepts the nulls
            // left when no entry matched.
            IOUtils.closeQuietly(xslInputStream);
            IOUtils.closeQuietly(resultOutStream);
            IOUtils.closeQuietly(inputStream);
            zip.close();
        }
    }

    getLog().debug("{0} has been converted in {1}", messageFile, result);
    // From here the message refers to the converted file or zip instead of the original.
    msg.setMessageLocation(result);

  }

  private Map<String, Object> getParameters(Message msg) {
      // ESCHKG_ECH builds stylesheet parameters from the message date, id and product version;
      // ECH_ESCHKG passes null, meaning no parameters.
      ConversionType conversionType = ConversionType.valueOf(conversion);
      
      switch (conversionType) {
        case ESCHKG_ECH:
             Map<String, Object> result = new HashMap<String, Object>();
             // Printed in Joda's ISO dateTime pattern yyyy-MM-dd'T'HH:mm:ss.SSSZZ.
             result.put("currentDateValue", ISODateTimeFormat.dateTime().print(msg.getMessageDate().getTime()));
             result.put("messageIdValue", msg.getMessageId());
             // get product version information
             ProductVersion version = getProductVersion();
             result.put("manufacturerValue", version.getManufacturer());
             result.put("productValue", version.getProduct());
             result.put("productVersionValue", version.getProductVersion());
             return result;
        case ECH_ESCHKG:
             return null;

        default:
          throw new IllegalArgumentException(conversionType + " unknown. can't perform transformation");
      
      }
      
      

  }

  private ProductVersion getProductVersion() {
      // Seam lookup by component name, made on each ESCHKG_ECH conversion.
      return (ProductVersion)Component.getInstance("productVersion");
  }

    
  protected Message getMessage() {
    // Returns whichever message the map iterates first, so with several messages the choice
    // follows the map's order.
    return getProcessState().getMessages().values().iterator().next();
  }

  private File getXslFile() throws IOException {
    // Searches the sedex id's xsd_xslt directory, recursing into all subdirectories because
    // TrueFileFilter is the directory filter.
    File baseDir = getDirectoryRepository().getFileRepositoryLocation(getSedexId(), "xsd_xslt");
    ConversionType conversionType = ConversionType.valueOf(conversion);
    IOFileFilter filter = FileFilterUtils.nameFileFilter(conversionType.getFilename());
    List<File> files =
        (List<File>) FileUtils.listFiles(baseDir, filter, TrueFileFilter.INSTANCE);
    if (files.isEmpty()) {
      log.error("e-0404 | could not find eschkg xslt document in {0}", baseDir);
      throw new IOException("could not find fop xslt document");
    }

    // With several matches the last listed file wins; listFiles gives no sorted order, so the pick
    // follows file system order.
    return files.get(files.size() - 1);
  }

  private File createResultFile(File messageFile, ExecutionContext executionContext) {
    ConversionType conversionType = ConversionType.valueOf(conversion);
    File parentFile = messageFile.getParentFile();
    switch (conversionType) {
      case ESCHKG_ECH:
        return new File(parentFile, StatusCode.MessageType.MESSAGE_XML_NAME.getFileName());
      case ECH_ESCHKG:
        Message message = getMessage();
        // For recipient "R1" and message "M7" this yields data_R1_M7.xml in the message's
        // directory, using getMessage rather than the message being converted.
        return new File(parentFile, "data_" + message.getRecipientId() + "_"
            + message.getMessageId() + ".xml");


      default:
        throw new IllegalArgumentException(conversionType + " unknown. can't perform transformation");
    }
  }

  public void init(ExecutionContext ctx) {
    // Only stores the context; the process state and sedex id are read through it later.
    executionContext = ctx;
  }

  /**
   * Maps each conversion name to the stylesheet file name searched for in getXslFile.
   */
  enum ConversionType {
    ESCHKG_ECH("eschkg_ech.xsl"),
    ECH_ESCHKG("ech_eschkg.xsl");
    
    private final String filename;
    
    private ConversionType(String filename) {
      this.filename = filename;
    }
    
    public String getFilename() {
      return filename;
    }
  }
}
