package ch.admin.smclient.service.exceptions;

/** Reading or writing the files of a PDF rendering failed. */
public class FopIoException extends SmClientApplicationException {

    private static final long serialVersionUID = 1L;

    public FopIoException(String message, Throwable cause) {
        super(message, cause);
    }
}
