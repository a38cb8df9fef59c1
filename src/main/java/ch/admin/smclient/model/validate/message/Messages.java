package ch.admin.smclient.model.validate.message;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of the message list: the message types a repository knows.
 * 
 * <pre>
 * &lt;messages>
 *   &lt;message type="..." subtype="...">...&lt;/message>
 * &lt;/messages>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"message"})
@XmlRootElement(name = "messages")
public class Messages {

    @XmlElement(required = true)
    protected List<MessageDefinition> message;

    /**
     * The live list of message definitions, in file order.
     */
    public List<MessageDefinition> getMessage() {
        if (message == null) {
            message = new ArrayList<MessageDefinition>();
        }
        return this.message;
    }
}
