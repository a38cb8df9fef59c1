package ch.admin.smclient.model.validate.message;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Factory of the message list classes; a JAXBContext built from it reads message.list files.
 * All names are unqualified.
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName NAME_QNAME = new QName("", "name");

    public Messages createMessages() {
        return new Messages();
    }

    public MessageDefinition createMessageDefinition() {
        return new MessageDefinition();
    }

    public Version createVersion() {
        return new Version();
    }

    public Answer createAnswer() {
        return new Answer();
    }

    @XmlElementDecl(namespace = "", name = "name")
    public JAXBElement<String> createName(String value) {
        return new JAXBElement<String>(NAME_QNAME, String.class, null, value);
    }
}
