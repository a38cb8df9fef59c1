package ch.admin.smclient.util;

/**
 * A mandant cannot change to the asked state (e.g. activating one without configuration); name is
 * the mandant's name, for the message shown to the user.
 */
public class InvalidMandantStateException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String name;

    public InvalidMandantStateException(String message, String name) {
        super(message);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
