package ch.admin.smclient.model.rules;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the ch.admin.smclient.model.rules package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups. Factory methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The empty namespace URI makes these elements unqualified. Each QName must stay equal to the
     * namespace and name in its matching XmlElementDecl.
     */
    private final static QName USE_CASE_QNAME = new QName("", "useCase");
    private final static QName DESTINATION_FOLDER_QNAME = new QName("", "destinationFolder");
    private final static QName MESSAGE_SUB_TYPE_QNAME = new QName("", "messageSubType");
    private final static QName MESSAGE_TYPE_QNAME = new QName("", "messageType");
    private final static QName MESSAGE_ACTION_QNAME = new QName("", "messageAction");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: ch.admin.smclient.model.rules
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link TriageRule}
     * 
     */
    public TriageRule createTriage() {
        // This returns a TriageRule even though the method is named createTriage.
        return new TriageRule();
    }

    /**
     * Create an instance of {@link PDFGeneration }
     * 
     */
    public PDFGeneration createPDFGeneration() {
        return new PDFGeneration();
    }

    /**
     * Create an instance of {@link Criteria }
     * 
     */
    public Criteria createCriteria() {
        return new Criteria();
    }

    /**
     * Create an instance of {@link Rule }
     * 
     */
    public Rule createRule() {
        return new Rule();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "useCase")
    public JAXBElement<String> createUseCase(String value) {
        // A null scope declares useCase as a global element, so any parent that references it can
        // hold it. The value is wrapped exactly as given, null included.
        return new JAXBElement<String>(USE_CASE_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "destinationFolder")
    public JAXBElement<String> createDestinationFolder(String value) {
        return new JAXBElement<String>(DESTINATION_FOLDER_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "messageSubType")
    public JAXBElement<String> createMessageSubType(String value) {
        // Carried as strings like the Criteria fields, so leading zeros such as "000101" stay.
        return new JAXBElement<String>(MESSAGE_SUB_TYPE_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "messageType")
    public JAXBElement<String> createMessageType(String value) {
        return new JAXBElement<String>(MESSAGE_TYPE_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "messageAction")
    public JAXBElement<String> createMessageAction(String value) {
        return new JAXBElement<String>(MESSAGE_ACTION_QNAME, String.class, null, value);
    }

}
