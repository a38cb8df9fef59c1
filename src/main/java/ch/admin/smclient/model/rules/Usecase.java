/*
 * Maps the four use-case strings of rule XML to constants; valueOfXml compares each constant's
 * stored name exactly, in declaration order.
 */
package ch.admin.smclient.model.rules;

public enum Usecase {
    SEND("send"), RECEIVE("receive"), ADAPTER("adapter"), FAILED("failed");

    String xmlName;

    public static Usecase valueOfXml(String xmlValue) {
        for (Usecase usecase : Usecase.values()) {
            if (usecase.getXmlName().equals(xmlValue)) {
                return usecase;
            }
        }
        // Reached for null or any unmatched text, such as "Send", because the comparison is
        // case-sensitive.
        throw new IllegalArgumentException("xml not according to schema");
    }

    Usecase(String xmlName) {
        this.xmlName = xmlName;
    }

    public String getXmlName() {
        return xmlName;
    }
}
