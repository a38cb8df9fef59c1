package ch.admin.smclient.model.rules;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The criteria of a triage rule: which messages (type, subtype, action, recipient) it applies to.
 * An element left out matches as described in the triage; a rule whose criteria carry a
 * testMessage element is a test rule.
 * 
 * <pre>
 * &lt;criteria>
 *   &lt;messageType/> &lt;messageSubType/> &lt;messageAction/> &lt;recipientId/> &lt;testMessage/>
 * &lt;/criteria>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"messageType", "messageSubType", "messageAction", "recipientId", "testMessage"})
@XmlRootElement(name = "criteria")
public class Criteria {

    protected String messageType;
    protected String messageSubType;
    protected String messageAction;
    protected String recipientId;
    protected String testMessage;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String value) {
        this.messageType = value;
    }

    public String getMessageSubType() {
        return messageSubType;
    }

    public void setMessageSubType(String value) {
        this.messageSubType = value;
    }

    public String getMessageAction() {
        return messageAction;
    }

    public void setMessageAction(String value) {
        this.messageAction = value;
    }

    public String getRecipientId() {
        return recipientId;
    }

    public String getTestMessage() {
        return testMessage;
    }

    // Criteria are equal when type, subtype, action, recipient and test flag are.
    @Override
    public int hashCode() {
        return Objects.hash(messageType, messageSubType, messageAction, recipientId, testMessage);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Criteria)) {
            return false;
        }
        Criteria other = (Criteria) obj;
        return Objects.equals(messageType, other.messageType) && Objects.equals(messageSubType, other.messageSubType)
                && Objects.equals(messageAction, other.messageAction) && Objects.equals(recipientId, other.recipientId)
                && Objects.equals(testMessage, other.testMessage);
    }

    @Override
    public String toString() {
        return "criteria [messageType = '" + messageType + "', messageSubType = '" + messageSubType + "', messageAction = '" + messageAction
                + "', recipientId = '" + recipientId + "', testMessage = '" + testMessage + "']";
    }
}
