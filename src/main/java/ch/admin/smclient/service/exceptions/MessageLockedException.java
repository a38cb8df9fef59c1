package ch.admin.smclient.service.exceptions;

/** A message is worked on by another user; the parameter is the message id when known. */
public class MessageLockedException extends SmClientApplicationException {

    private static final long serialVersionUID = 1L;

    public MessageLockedException(String message) {
        super(message, null);
    }

    public MessageLockedException(String message, String id) {
        super(message, null, null, id);
    }
}
