/*
 * Contract for an externally loaded Groovy script class. ScriptHandler instantiates it, and
 * GroovyScriptLauncher calls process once per message xml with the configured arguments.
 */
package ch.admin.smclient.service.script;

import ch.admin.smclient.model.Message;

import java.io.File;

public interface GroovyScriptController {

    /**
     * @param message the message which is currently processed
     * @param xml     the message xml file inside the script's temp directory
     * @param pdf     the pdf created for the message. It can also be null if pdf generation failed
     * @param args    arguments configured for the script
     * @return the result of the script
     */

    String process(final Message message, final File xml, final File pdf, String... args);

}
