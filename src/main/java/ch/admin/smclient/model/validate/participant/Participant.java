package ch.admin.smclient.model.validate.participant;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for anonymous complex type.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;sequence>
 *     &lt;element ref="{}shortName"/>
 *     &lt;element ref="{}longName"/>
 *   &lt;/sequence>
 *   &lt;attribute name="sedexId" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"shortName", "longName"})
@XmlRootElement(name = "participant")
public class Participant {

    // propOrder uses these field names and puts shortName before longName when marshalling, so
    // renaming a field means updating propOrder too.
    @XmlElement(required = true)
    protected String shortName;
    @XmlElement(required = true)
    protected String longName;
    // sedexId is an XML attribute, not a child element. The required flag only shapes a generated
    // schema. Unmarshalling without schema validation leaves a missing value null instead of
    // failing.
    @XmlAttribute(required = true)
    protected String sedexId;

    /**
     * Gets the value of the shortName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getShortName() {
        return shortName;
    }

    /**
     * Sets the value of the shortName property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setShortName(String value) {
        this.shortName = value;
    }

    /**
     * Gets the value of the longName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getLongName() {
        return longName;
    }

    /**
     * Sets the value of the longName property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setLongName(String value) {
        this.longName = value;
    }

    /**
     * Gets the value of the sedexId property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSedexId() {
        return sedexId;
    }

    /**
     * Sets the value of the sedexId property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setSedexId(String value) {
        this.sedexId = value;
    }

}
