package ch.admin.smclient.service.postfach;

/**
 * Defines SMC system folders and their location keys.
 */
public enum MailboxFolder {

    FAILED_TO_SEND("failed.tosend.location"),
    FAILED_TO_TRANSMIT("failed.transmit.location"),
    ADAPTER_OUTBOX("adapter.outbox.location"),
    INBOX("inbox.location"),
    FAILED("failed.location"),
    /**
     * Received messages that failed, listed as files of the failed folder.
     */
    FAILED_TO_RECEIVE("failed.location"),
    DELETED("deleted.location"),
    EXPORTED("exported.location"),
    SENT("sent.location"),
    /**
     * INBOX_UNREAD, INBOX_IMPORTANT and INBOX_READ share the key of INBOX, so a location key does
     * not identify a single constant.
     */
    INBOX_UNREAD("inbox.location"),
    INBOX_IMPORTANT("inbox.location"),
    INBOX_READ("inbox.location");
 
    private final String key;
 
    MailboxFolder(String key) {
        this.key = key;
    }
 
    public String getLocationKey() {
        return key;
    }
}
