/*
 * Backs a list of the current user's messages that are not marked deleted, with a colour status
 * for each and actions to cancel or delete. The factory loads the list only when an identity is
 * present. cancelProcess and delete mark a message deleted in the repository and remove it from
 * that same in-memory list, and hasProcessEnded builds on getMessageStatus.
 */
package ch.admin.smclient.web.testplatform;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.bpm.ProcessBroker;
import ch.admin.smclient.service.MessageRepository;
import ch.admin.smclient.session.SmClientIdentity;

import java.util.List;

import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.datamodel.DataModel;
import org.jboss.seam.log.Log;

@Name("processListBean")
public class ProcessListBean {

    @Logger
    Log log;

    @In
    MessageRepository messageRepository;

    @In(required = false)
    SmClientIdentity identity;

    @In
    ProcessBroker processBroker;

    @DataModel
    private List<Message> processStatusList;

    @Factory(value = "processStatusList")
    public void processStatusList() throws Exception {
        // Without an identity the list is left unset, which is null.
        if (identity != null) {
            processStatusList = messageRepository.findByUserNotDeleted(identity.getUser());
        }
    }

    /**
     * A message counts as ended if its state equals PROCESS_END's code, if its colour is green, or
     * if its folder contains "failed". For example, state 13 in a folder containing "sent" is
     * green and therefore ended.
     */
    public boolean hasProcessEnded(Message message) {
        if (message.getCurrentState() == Message.MessageState.PROCESS_END.getCode().intValue()) {
            return true;
        } else if ("green".equals(getMessageStatus(message.getCurrentState(), message.getFolder()))) {
            return true;
        }
        if (message.getFolder().contains("failed")) {
            return true;
        }
        return false;
    }

    public void cancelProcess(Message message) {
        // Cancels the process, then marks the message deleted. Like delete, the message is removed
        // from processStatusList.
        processBroker.cancelProcess(message.getMessageId(), message.getMandant().getSedexId(), null);
        messageRepository.markDeleted(message);
        processStatusList.remove(message);
        log.debug("Process canceled for message {0}", message.getMessageId());
    }

    public void delete(Message message) {
        messageRepository.markDeleted(message);
        processStatusList.remove(message);
        log.debug("Process deleted for message {0}", message.getMessageId());
    }

    /**
     * Maps a numeric state to blue, yellow, green or red. The folder matters only for states 13,
     * 14 and 36.
     */
    public String getMessageStatus(Integer currentMsgStatus, String currentFolder) {
        String messageStatus = null;

        log.debug("current folder: {0}", currentFolder);

        // Switching on the Integer unboxes it, so a null status throws NullPointerException.
        switch (currentMsgStatus) {
            case 4:
            case 28:
            case 32:
                messageStatus = "blue";
                break;
            case 5:
            case 27:
            case 33:
                messageStatus = "yellow";
                break;
            case 13:
            case 14:
            case 36:
                // outside the sent folder this falls through to red
                if (currentFolder.contains("sent")) {
                    messageStatus = "green";
                    break;
                }
            // Any state not listed above, such as 0, is red.
            default:
                messageStatus = "red";
                break;
        }

        return messageStatus;
    }

}
