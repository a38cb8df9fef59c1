package ch.admin.smclient.service.exceptions;

/** The XSL transformation of a message into a PDF failed. */
public class FopTransformationException extends SmClientApplicationException {

    private static final long serialVersionUID = 1L;

    public FopTransformationException(String message, Throwable cause) {
        super(message, cause);
    }
}
