package ch.admin.smclient.service.exceptions;

/**
 * A failure of the program's own work on a message (rendering, export, locking) that the screens
 * report to the user: with a bundle key they show that localized text, filled with their own
 * parameters, otherwise a general error.
 */
public class SmClientApplicationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String bundleKey;

    /** Values for the placeholders of the bundle text. */
    private Object[] params;

    public SmClientApplicationException(String message, Throwable cause) {
        this(message, null, cause);
    }

    public SmClientApplicationException(String message, String bundleKey, Throwable cause, Object... params) {
        super(message, cause);
        this.bundleKey = bundleKey;
        this.params = params;
    }

    public String getBundleKey() {
        return bundleKey;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object... params) {
        this.params = params;
    }
}
