import ch.admin.smclient.model.Message
import ch.admin.smclient.service.script.GroovyScriptController
import org.dom4j.io.SAXReader

/**
 * Script of the message process of T1-1 (message-process.xml): writes a summary of the message into
 * the folder given as first argument, as <messageId>.txt: type, subtype, id and subject, then the
 * text of each field of the message xml.
 */
class MessageSummary implements GroovyScriptController {

    String process(final Message message, final File xml, final File pdf, String... args) {
        def folder = new File(args[0])
        folder.mkdirs()
        def summary = new File(folder, message.messageId + '.txt')
        def reader = new SAXReader()
        // no external entity or DTD is fetched while the message is read
        reader.setFeature('http://xml.org/sax/features/external-general-entities', false)
        reader.setFeature('http://xml.org/sax/features/external-parameter-entities', false)
        reader.setFeature('http://apache.org/xml/features/nonvalidating/load-external-dtd', false)
        def fields = reader.read(xml).selectNodes('//*[not(*)]')
        summary.setText("${message.messageType} ${message.subMessageType} ${message.messageId}: ${message.subject}\n"
                + fields.collect { "${it.name}=${it.text}" }.join('\n') + '\n', 'UTF-8')
        return summary.path
    }
}
