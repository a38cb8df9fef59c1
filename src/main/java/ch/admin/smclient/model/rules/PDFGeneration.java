package ch.admin.smclient.model.rules;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for anonymous complex type
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;attribute name="boolean" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "PDFGeneration")
public class PDFGeneration {

    /**
     * The XML attribute is named boolean, which is a Java keyword, so the field needs another
     * name. A primitive cannot be null, so a missing attribute reads as false unless the document
     * is validated against the schema.
     */
    @XmlAttribute(name = "boolean", required = true)
    protected boolean booleanValue;

    // Optional; when true the PDF of a grouped message is split per internal message.
    @XmlAttribute
    protected boolean pdfSplitting;

    /**
     * Gets the value of the booleanValue property.
     * 
     */
    public boolean isBoolean() {
        return booleanValue;
    }

    /**
     * Sets the value of the booleanValue property.
     * 
     */
    public void setBoolean(boolean value) {
        this.booleanValue = value;
    }

    public boolean isPdfSplitting() {
        return pdfSplitting;
    }

}
