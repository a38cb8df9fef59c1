/*
 * Fixed set of message domains. Each carries a lowercase name, the extensions accepted for sending
 * and receiving, and flags for inbox, outbox, receipt, initial message id and specialist answer.
 * The name yields the send and receive process names. valueOfName and valueOfProcessName map names
 * back to constants. Envelope presence and inclusion in the message list are decided by switches
 * on the constant instead of stored fields.
 */
package ch.admin.smclient.service;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Parameters for different Domains
 *
 */
public enum DomainParameters {

    /**
     * STANDARD and MONITORING pass all seven arguments. ECH0058V4 and ELM use the six-argument
     * constructor, which sets hasSpecialistAnswer to false.
     */
    STANDARD("smclient", new String[] { ".zip" }, true, true, true, true, true),
    ECH0058V4("ech0058v4", new String[] { ".zip" }, true, true, true, false),
    MONITORING("monitor", new String[] { ".zip" }, true, true, true, true, true),
    ELM("elm", new String[] { ".zip" }, true, true, true, true),
    ESCHKG("eschkg", new String[] { ".zip" }, true, true, true, true);

    private String name;
    private String[] sendExtentions;
    private String[] receiveExtentions;
    private boolean inbox;
    private boolean outbox;
    private boolean receipt;
    private boolean hasInitialMessageId;
    private boolean hasSpecialistAnswer;

    private static final String SEND_PROCESS = "send-process";
    private static final String RECEIVE_PROCESS = "receive-process";

    public static final String ORIGINAL_MESSAGE_VAR = "originalFileName";
    public static final String ORIGINAL_MESSAGE_PATH_VAR = "originalFilePath";

    private DomainParameters(String name, String[] sendExtentions, boolean inbox, boolean outbox, boolean receipt, boolean hasInitialMessageId,
            boolean hasSpecialistAnswer) {
        this.name = name;
        this.sendExtentions = sendExtentions;
        // Receive extensions are the same array object as the send extensions.
        this.receiveExtentions = sendExtentions;
        this.inbox = inbox;
        this.outbox = outbox;
        this.receipt = receipt;
        this.hasInitialMessageId = hasInitialMessageId;
        this.hasSpecialistAnswer = hasSpecialistAnswer;
    }

    private DomainParameters(String name, String[] sendExtentions, boolean inbox, boolean outbox, boolean receipt, boolean hasInitialMessageId) {
        this(name, sendExtentions, inbox, outbox, receipt, hasInitialMessageId, false);
    }

    public String getName() {
        return name;
    }

    public String[] getSendExtentions() {
        return sendExtentions;
    }

    /**
     * getter for different process names
     */
    public String getSendProcessName() {
        return getProcess(SEND_PROCESS);
    }

    public String getReceiveProcessName() {
        return getProcess(RECEIVE_PROCESS);
    }

    /**
     * Only "smclient" uses the bare process name. Example: STANDARD gives "send-process", while
     * ELM gives "elm-send-process".
     */
    private String getProcess(String defaultName) {
        if (name.equals("smclient")) {
            return defaultName;
        } else {
            return name + "-" + defaultName;
        }
    }

    public boolean hasInbox() {
        return inbox;
    }

    public boolean hasOutbox() {
        return outbox;
    }

    public boolean isIncludedInMessageList() {
        switch (this) {
            case ELM:
                return false;
            default:
                return true;
        }
    }

    /**
     * Matches either process name, ignoring case. Otherwise it falls back to Enum.valueOf, which
     * accepts a constant name such as "STANDARD" exactly and throws IllegalArgumentException for
     * anything else.
     */
    public static DomainParameters valueOfProcessName(String processName) {
        for (DomainParameters dp : DomainParameters.values()) {
            if (dp.getReceiveProcessName().equalsIgnoreCase(processName) || dp.getSendProcessName().equalsIgnoreCase(processName)) {
                return dp;
            }
        }
        return valueOf(processName);
    }

    public boolean hasEnvelope() {
        switch (this) {
            case ELM:
                return false;
            default:
                return true;
        }
    }

    public boolean hasReceipt() {
        return receipt;
    }

    public boolean hasInitialMessageId(File messageFile) {
        return hasInitialMessageId;
    }

    public String[] getReceiveExtentions() {
        return receiveExtentions;
    }

    /**
     * The test matches the configured extension with or without its leading dot, so both "zip" and ".zip"
     * count as valid for ".zip".
     */
    public boolean isValidReceiveExtension(String extension) {
        for (String ext : receiveExtentions) {
            if (ext.equals(extension) || ext.equals("." + extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the exact lowercase domain name first, then the upper-cased constant name. Example:
     * "Elm" misses the loop but resolves to ELM through valueOf("ELM").
     */
    public static DomainParameters valueOfName(String name) {
        for (DomainParameters dp : DomainParameters.values()) {
            if (dp.getName().equals(name)) {
                return dp;
            }
        }
        return valueOf(StringUtils.upperCase(name));
    }

    public boolean hasSpecialistAnswer() {
        return hasSpecialistAnswer;
    }

    /**
     * Returns the domain name rather than the constant name, so valueOf(toString()) fails for
     * constants like STANDARD; valueOfName reverses toString.
     */
    @Override
    public String toString() {
        return getName();
    }
}
