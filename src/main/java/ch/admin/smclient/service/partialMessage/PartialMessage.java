package ch.admin.smclient.service.partialMessage;

import java.util.Date;

/**
 * The XML of a partially filled message, as a form service posted it, and when it came.
 */
public class PartialMessage {

    private final String xml;
    private final Date created = new Date();

    public PartialMessage(String xml) {
        this.xml = xml;
    }

    public String getXml() {
        return xml;
    }

    public Date getCreated() {
        return created;
    }

    /**
     * The XML itself, as the REST resource answers it.
     */
    @Override
    public String toString() {
        return xml;
    }
}
