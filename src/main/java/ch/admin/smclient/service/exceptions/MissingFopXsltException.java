package ch.admin.smclient.service.exceptions;

/** The file repository holds no FO stylesheet for a message type and version. */
public class MissingFopXsltException extends SmClientApplicationException {

    private static final long serialVersionUID = 1L;

    public MissingFopXsltException(String message) {
        super(message, null);
    }
}
