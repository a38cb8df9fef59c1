/* Stand-in for JBoss Seam 2 (not served by any registry): one message for the user. */
package org.jboss.seam.international;

import java.io.Serializable;

public class StatusMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Severity {
        INFO, WARN, ERROR, FATAL
    }

    private final Severity severity;
    private final String summary;

    public StatusMessage(Severity severity, String summary) {
        this.severity = severity;
        this.summary = summary;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getSummary() {
        return summary;
    }

    @Override
    public String toString() {
        return severity + ": " + summary;
    }
}
