package ch.admin.smclient.model.rules;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for anonymous complex type.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;sequence>
 *     &lt;element ref="{}criteria"/>
 *     &lt;element ref="{}destinationFolder"/>
 *     &lt;element ref="{}PDFGeneration"/>
 *     &lt;element ref="{}useCase"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"criteria", "destinationFolder", "pdfGeneration", "csvGeneration", "useCase"})
@XmlRootElement(name = "rule")
public class Rule {

    // propOrder lists field names, not XML names. When marshalling it fixes the element sequence
    // criteria, destinationFolder, PDFGeneration, CSVGeneration, useCase. Renaming a field means updating
    // propOrder too.
    @XmlElement(required = true)
    protected Criteria criteria;
    @XmlElement(required = true)
    protected String destinationFolder;
    // The element name differs from the field name only in case, so it is given explicitly.
    @XmlElement(name = "PDFGeneration", required = true)
    protected PDFGeneration pdfGeneration;
    // Optional; the same boolean attribute as PDFGeneration, asking for a CSV rendering.
    @XmlElement(name = "CSVGeneration")
    protected PDFGeneration csvGeneration;
    @XmlElement(required = true)
    protected String useCase;

    /**
     * Gets the value of the criteria property.
     * 
     * @return possible object is {@link Criteria }
     * 
     */
    public Criteria getCriteria() {
        return criteria;
    }

    /**
     * Sets the value of the criteria property.
     * 
     * @param value
     *            allowed object is {@link Criteria }
     * 
     */
    public void setCriteria(Criteria value) {
        this.criteria = value;
    }

    /**
     * Gets the value of the destinationFolder property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDestinationFolder() {
        return destinationFolder;
    }

    /**
     * Sets the value of the destinationFolder property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDestinationFolder(String value) {
        this.destinationFolder = value;
    }

    /**
     * Gets the value of the pdfGeneration property.
     * 
     * @return possible object is {@link PDFGeneration }
     * 
     */
    public PDFGeneration getPDFGeneration() {
        return pdfGeneration;
    }

    /**
     * Sets the value of the pdfGeneration property.
     * 
     * @param value
     *            allowed object is {@link PDFGeneration }
     * 
     */
    public void setPDFGeneration(PDFGeneration value) {
        this.pdfGeneration = value;
    }

    public PDFGeneration getCSVGeneration() {
        return csvGeneration;
    }

    // A test rule applies to test deliveries only; its criteria carry a testMessage element.
    public boolean isTestRule() {
        return criteria != null && criteria.getTestMessage() != null;
    }

    /**
     * Gets the value of the useCase property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getUseCase() {
        return useCase;
    }
    
    // The stored string is converted on every call. Null, or any text other than send, receive, adapter or
    // failed, throws IllegalArgumentException. The match is case-sensitive.
    public Usecase getUsecase() {
        return Usecase.valueOfXml(useCase);
    }

    /**
     * Sets the value of the useCase property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setUseCase(String value) {
        this.useCase = value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("rule [");
        // Criteria is printed first, on its own line, and only when it is present. Null strings
        // are appended as the text null.
        if (this.criteria != null) {
            sb.append(this.criteria.toString()).append('\n');
        }
        sb.append("destinationFolder = '").append(this.destinationFolder).append("', ");
        // A missing PDFGeneration prints as false, the same as an explicit false, so the output
        // cannot tell the two apart.
        sb.append("pdfGeneration = '").append(this.pdfGeneration != null ? this.pdfGeneration.isBoolean() : "false").append("', ");
        sb.append("useCase = '").append(this.useCase).append("']");
        return sb.toString();
    }
}
