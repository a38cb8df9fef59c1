package ch.admin.smclient.model.validate.message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
 *     &lt;element ref="{}name"/>
 *     &lt;element ref="{}version"/>
 *     &lt;element ref="{}answer"/>
 *   &lt;/sequence>
 *   &lt;attribute name="type" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   &lt;attribute name="subtype" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"name", "version", "answer"})
@XmlRootElement(name = "message")
public class MessageDefinition {

    @XmlElement(required = true)
    protected String name;
    // Several versions may be listed, and getCurrentVersion chooses one of them by date.
    @XmlElement(required = true)
    protected List<Version> version;
    // Even without an annotation, this field maps to an optional element named answer.
    protected Answer answer;
    @XmlAttribute(required = true)
    protected String type;
    @XmlAttribute(required = true)
    protected String subtype;
    // Both boolean attributes are optional primitives, so they read as false when absent.
    @XmlAttribute
    protected boolean inFormService;
    @XmlAttribute
    protected Boolean sendWithoutProtocolReceipt;
    // customViewName and domain are optional and stay null when the attribute is absent.
    @XmlAttribute
    protected String customViewName;
    @XmlAttribute
    protected String domain;

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the version property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot.
     * Therefore any modification you make to the returned list will be present
     * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
     * for the version property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getVersion().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Version }
     * 
     * 
     */
    public List<Version> getVersion() {
        // The list is created lazily, so callers can add to the returned live list even when
        // unmarshalling left it unset.
        if (version == null) {
            version = new ArrayList<Version>();
        }
        return this.version;
    }

    // validFrom and validTo must be written as day.month.four-digit year. Parsed dates fall at
    // midnight local time. The format is lenient by default, so a day of 32 rolls into the next
    // month.
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * 
     * @return the current valid {@link Version} element
     */
    public Version getCurrentVersion() {
        // Versions are checked in list order and the first match wins. Null means no version is
        // current. Because parsing yields midnight, a version whose validTo is today is no longer
        // current for the rest of that day. A date that fails to parse is skipped silently.
        Date now = new Date();
        Date toDate = null;
        Date fromDate = null;
        for (Version v : getVersion()) {
            toDate = null;
            fromDate = null;
            // if there is no start and end -> hit
            if (v.getValidFrom() == null && v.getValidTo() == null) {
                return v;
            }

            if (v.getValidTo() != null) {
                try {
                    synchronized (dateFormat) {
                        toDate = dateFormat.parse(v.getValidTo());
                    }

                    // With an open start, a version is current while its end date is still ahead.
                    if (toDate.after(now) && v.getValidFrom() == null) {
                        return v;
                    }
                } catch (ParseException ex) {
                }
            }
            if (v.getValidFrom() != null) {
                try {
                    synchronized (dateFormat) {
                        fromDate = dateFormat.parse(v.getValidFrom());
                    }
                    // With an open end, a version is current once its start date has passed.
                    if (fromDate.before(new Date()) && v.getValidTo() == null) {
                        return v;
                    }
                } catch (ParseException ex) {
                }
            }

            // With both bounds set, a version is current only strictly between them.
            if (toDate != null && fromDate != null && toDate.after(now) && fromDate.before(now)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Gets the value of the answer property.
     * 
     * @return possible object is {@link Answer }
     * 
     */
    public Answer getAnswer() {
        return answer;
    }

    /**
     * Sets the value of the answer property.
     * 
     * @param value
     *            allowed object is {@link Answer }
     * 
     */
    public void setAnswer(Answer value) {
        this.answer = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the subtype property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSubtype() {
        return subtype;
    }

    /**
     * Sets the value of the subtype property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setSubtype(String value) {
        this.subtype = value;
    }

    public boolean isInFormService() {
        return inFormService;
    }

    public void setInFormService(boolean inFormService) {
        this.inFormService = inFormService;
    }

    public Boolean isSendWithoutProtocolReceipt() {
        return sendWithoutProtocolReceipt;
    }

    public void setSendWithoutProtocolReceipt(boolean sendWithoutProtocolReceipt) {
        this.sendWithoutProtocolReceipt = sendWithoutProtocolReceipt;
    }

    public String getCustomViewName() {
        return customViewName;
    }

    public void setCustomViewName(String customViewName) {
        this.customViewName = customViewName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

}
