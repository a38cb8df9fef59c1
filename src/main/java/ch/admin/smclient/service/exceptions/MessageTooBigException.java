package ch.admin.smclient.service.exceptions;

/**
 * A message is bigger than the configured size up to which it is printed (rendered); the short
 * message is the text stored with the process state.
 */
public class MessageTooBigException extends SmClientApplicationException {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final long size;
    private final long limit;

    public MessageTooBigException(String msg, String id, long size, long limit) {
        super(msg, null);
        this.id = id;
        this.size = size;
        this.limit = limit;
    }

    public String getShortMessage() {
        return "message " + id + " is too big to be printed (" + size + " > " + limit + ")";
    }
}
