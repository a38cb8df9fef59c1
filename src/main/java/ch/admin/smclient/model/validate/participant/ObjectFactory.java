package ch.admin.smclient.model.validate.participant;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory of the participants list classes; a JAXBContext built from it reads participants.list
 * files.
 */
@XmlRegistry
public class ObjectFactory {

    public Participants createParticipants() {
        return new Participants();
    }

    public Participant createParticipant() {
        return new Participant();
    }
}
