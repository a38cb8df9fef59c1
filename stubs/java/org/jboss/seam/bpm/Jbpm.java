/* Stand-in for JBoss Seam 2 (not served by any registry): the built-in jBPM component. At start it deploys
   the process definitions named in components.xml (bpm:jbpm process-definitions values, jPDL resources on
   the class path) where the latest deployed version of that name differs from the resource. */
package org.jboss.seam.bpm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Install;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Startup;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.core.Init;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.jboss.seam.transaction.Transaction;
import org.jboss.seam.transaction.UserTransaction;
import org.jbpm.JbpmContext;
import org.jbpm.file.def.FileDefinition;
import org.jbpm.graph.def.ProcessDefinition;

@Name("org.jboss.seam.bpm.jbpm")
@Scope(ScopeType.APPLICATION)
@Startup
@Install(precedence = Install.BUILT_IN)
@BypassInterceptors
public class Jbpm {

    private static final LogProvider log = Logging.getLogProvider(Jbpm.class);
    private static final String DEFINITION_FILE = "processdefinition.xml";

    @Create
    public void installProcessDefinitions() throws Exception {
        // Only the process-definitions setting is read here; Seam's jbpm component also loads
        // pageflow definitions at start.
        String resources = Init.instance().getSetting("process-definitions");
        if (resources == null || resources.trim().isEmpty()) {
            return;
        }
        UserTransaction transaction = Transaction.instance();
        transaction.begin();
        try {
            JbpmContext jbpmContext = (JbpmContext) Component.getInstance("org.jboss.seam.bpm.jbpmContext", true);
            for (String resource : resources.trim().split("[\\s,]+")) {
                byte[] xml = read(resource);
                ProcessDefinition definition = ProcessDefinition.parseXmlString(new String(xml, "UTF-8"));
                ProcessDefinition latest = jbpmContext.getGraphSession().findLatestProcessDefinition(definition.getName());
                if (latest == null || latest.getFileDefinition() == null
                        || !Arrays.equals(xml, latest.getFileDefinition().getBytes(DEFINITION_FILE))) {
                    FileDefinition files = new FileDefinition();
                    files.addFile(DEFINITION_FILE, xml);
                    definition.addDefinition(files);
                    jbpmContext.deployProcessDefinition(definition);
                    log.info("deployed process definition " + definition.getName() + " version " + definition.getVersion());
                }
            }
            transaction.commit();
        } catch (Exception e) {
            if (transaction.isActiveOrMarkedRollback()) {
                transaction.rollback();
            }
            throw e;
        }
    }

    private static byte[] read(String resource) throws IOException {
        String name = resource.startsWith("/") ? resource.substring(1) : resource;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("process definition not found: " + resource);
            }
            return IOUtils.toByteArray(in);
        }
    }
}
