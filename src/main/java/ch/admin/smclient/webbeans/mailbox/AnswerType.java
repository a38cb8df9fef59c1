package ch.admin.smclient.webbeans.mailbox;

/**
 * Enum Fpr answer type
 * 
 * 
 */
public enum AnswerType {
    /**
     * Selects the branch in AnswerBean.generateAnswer. The lower-cased name also names the
     * properties resource used by copyProperties.
     */
    ANSWER, FORWARD, SPECIALIST_FEEDBACK, RESEND;
}
