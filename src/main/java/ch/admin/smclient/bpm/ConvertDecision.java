package ch.admin.smclient.bpm;

import ch.admin.smclient.model.Message;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.node.DecisionHandler;

/**
 * Decides whether an eSchKG message is converted ("convert") or keeps its format ("skip"), and stores
 * the answer in the process variable "converted". A conversion is needed when the mandant's file
 * repository holds the stylesheet of the process's direction (eCH to eSchKG when sending, eSchKG to
 * eCH when receiving; see TransformerAction).
 */
public class ConvertDecision extends AbstractBpmAction implements DecisionHandler {

    @Override
    public String decide(ExecutionContext executionContext) throws Exception {
        init(executionContext);
        String recipientId = (String) executionContext.getVariable(RECIPIENT_ID_VAR);
        boolean converted = isConversionNeeded(getProcessState().getMessage(recipientId), getSedexId());
        executionContext.setVariable("converted", converted);
        return converted ? "convert" : "skip";
    }

    public boolean isConversionNeeded(Message message, String sedexId) {
        TransformerAction.ConversionType conversionType = isSendProcess(executionContext)
                ? TransformerAction.ConversionType.ECH_ESCHKG : TransformerAction.ConversionType.ESCHKG_ECH;
        File baseDir = getDirectoryRepository().getFileRepositoryLocation(sedexId, "xsd_xslt");
        boolean needed = baseDir.isDirectory() && !FileUtils.listFiles(baseDir,
                FileFilterUtils.nameFileFilter(conversionType.getFilename()), TrueFileFilter.INSTANCE).isEmpty();
        getLog().debug("conversion {0} of message {1} needed: {2}", conversionType, message.getMessageId(), needed);
        return needed;
    }

    @Override
    public void init(ExecutionContext ctx) {
        executionContext = ctx;
    }
}
