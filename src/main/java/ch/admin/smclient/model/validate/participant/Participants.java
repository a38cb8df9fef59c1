package ch.admin.smclient.model.validate.participant;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of the participants list: the participants a repository knows.
 * 
 * <pre>
 * &lt;participants>
 *   &lt;participant sedexId="...">&lt;shortName/>&lt;longName/>&lt;/participant>
 * &lt;/participants>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"participant"})
@XmlRootElement(name = "participants")
public class Participants {

    @XmlElement(required = true)
    protected List<Participant> participant;

    /**
     * The live list of participants, in file order.
     */
    public List<Participant> getParticipant() {
        if (participant == null) {
            participant = new ArrayList<Participant>();
        }
        return this.participant;
    }
}
