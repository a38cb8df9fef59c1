/*
 * Builds the recipient choice for a new message. initAddressBook turns the repository's
 * participants for the user's mandant and the current message type into selectable entries. save
 * copies the sedex IDs of the ticked entries into recipients, and next checks that list and
 * returns the compose view for the message type. addresses is outjected in session scope and
 * recipients in conversation scope, so the selection survives across requests. reset clears both,
 * so the factory rebuilds the list on the next lookup.
 */
package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.model.User;
import ch.admin.smclient.model.validate.participant.Participant;
import ch.admin.smclient.service.FileRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.international.StatusMessages;

/**
 * Class is used for selecting recipients for the message
 * 
 * 
 */
@Name("addressBookBean")
@AutoCreate
public class AddressBookBean {

    @In
    FileRepository fileRepository;
    @In(required = false)
    private MessageType messageType;
    @In
    User user;

    @In(required = false)
    @Out(required = false, scope = ScopeType.SESSION)
    private List<AddressBookEnty> addresses;
    @In(required = false)
    @Out(required = false, scope = ScopeType.CONVERSATION)
    private List<String> recipients;

    /**
     * Runs as the Seam factory when "addresses" is looked up while unset. With no messageType
     * nothing is built, so addresses keeps whatever value it had.
     */
    @Factory("addresses")
    public void initAddressBook() throws Exception {
        if (messageType != null) {
            addresses = new ArrayList<AddressBookBean.AddressBookEnty>();

            // The set collapses participants with the same sedex ID into one entry, because
            // AddressBookEnty compares only sedexId. The list then follows the set's hash order,
            // not the repository order.
            Set<AddressBookEnty> result = new HashSet<AddressBookBean.AddressBookEnty>();
            List<Participant> participants = fileRepository.getParticipants(user.getMandantSedexId(), messageType.getType(), messageType.getSubType());
            for (Participant participant : participants) {
                result.add(new AddressBookEnty(participant));
            }
            addresses.addAll(result);
        }
    }

    /**
     * Nulling both makes the next lookup of "addresses" run initAddressBook again and drops any
     * earlier selection. AnswerBean calls this before setting its own recipients.
     */
    @End
    @Begin(join = true)
    public void reset() {
        recipients = null;
        addresses = null;
    }

    /**
     * Rebuilds recipients from scratch on each call, keeping only the entries whose select flag
     * the page set. addresses must already be filled.
     */
    public void save() {
        recipients = new ArrayList<String>();
        for (AddressBookEnty addressBookEnty : addresses) {
            if (addressBookEnty.isSelect()) {
                recipients.add(addressBookEnty.getSedexId());
            }
        }
    }

    public String next() {
        // A test platform user always sends to their own logic sedex ID, which replaces any
        // selection. Otherwise a missing or empty list adds an error message, and the null outcome
        // keeps the current page.
        if ((user.isTestPlatformUser())) {
            recipients = new ArrayList<String>();
            recipients.add(user.getLogicSedexId());
        } else if (((recipients == null) || (recipients.isEmpty()))) {
            StatusMessages.instance().addFromResourceBundle(StatusMessage.Severity.ERROR, "compose.no.recipients.selected");
            return null;
        }

        // For example, a view name "x" gives the outcome "/compose/x".
        return "/compose/" + messageType.getViewName();
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<String> recipients) {
        this.recipients = recipients;
    }

    public List<AddressBookEnty> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<AddressBookEnty> addresses) {
        this.addresses = addresses;
    }

    /**
     * One selectable row of the address book. select is bound to the page, and the names and ID
     * are copied from a Participant.
     */
    public static class AddressBookEnty {

        private boolean select;

        private String shortName;
        private String longName;
        private String sedexId;

        private AddressBookEnty(Participant participant) {
            this.shortName = participant.getShortName();
            this.longName = participant.getLongName();
            this.sedexId = participant.getSedexId();
        }

        public String getSedexId() {
            return sedexId;
        }

        public void setSedexId(String sedexId) {
            this.sedexId = sedexId;
        }

        public String getLongName() {
            return longName;
        }

        public void setLongName(String longName) {
            this.longName = longName;
        }

        public boolean isSelect() {
            return select;
        }

        public void setSelect(boolean select) {
            this.select = select;
        }

        public String getShortName() {
            return shortName;
        }

        public void setShortName(String shortName) {
            this.shortName = shortName;
        }

        @Override
        public int hashCode() {
            // Only sedexId feeds the hash, matching equals. A null ID hashes to 47 * 3 = 141.
            int hash = 3;
            hash = 47 * hash + (this.sedexId != null ? this.sedexId.hashCode() : 0);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final AddressBookEnty other = (AddressBookEnty) obj;
            if ((this.sedexId == null) ? (other.sedexId != null) : !this.sedexId.equals(other.sedexId)) {
                return false;
            }
            return true;
        }
    }
}
