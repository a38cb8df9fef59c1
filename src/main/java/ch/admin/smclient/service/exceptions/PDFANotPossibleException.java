package ch.admin.smclient.service.exceptions;

/**
 * A PDF/A cannot be made because an attached PDF is not PDF/A; the renderer sets the message id as
 * parameter of the bundle text.
 */
public class PDFANotPossibleException extends SmClientApplicationException {

    private static final long serialVersionUID = 1L;

    public PDFANotPossibleException() {
        super("the message has attachments that are not PDF/A, no PDF/A can be created", "error.pdfa.not.possible", null);
    }
}
