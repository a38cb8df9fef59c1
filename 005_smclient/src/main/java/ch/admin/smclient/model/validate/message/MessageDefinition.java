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
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://uri.sedex.ch/msgtypes/eCH-0021/1}name"/>
 *         &lt;element ref="{http://uri.sedex.ch/msgtypes/eCH-0021/1}version" maxOccurs="unbounded"/>
 *         &lt;element ref="{http://uri.sedex.ch/msgtypes/eCH-0021/1}answer" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="type" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="subtype" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="inFormService" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="sendWithoutProtocolReceipt" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "name", "version", "answer" })
@XmlRootElement(name = "message")
public class MessageDefinition {

	@XmlElement(required = true)
	protected String name;
	@XmlElement(required = true)
	protected List<Version> version;
	protected Answer answer;
	@XmlAttribute(required = true)
	protected String type;
	@XmlAttribute(required = true)
	protected String subtype;
	@XmlAttribute
	protected boolean inFormService;
	@XmlAttribute
	protected boolean sendWithoutProtocolReceipt;
	@XmlAttribute
	protected String customViewName;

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
		if (version == null) {
			version = new ArrayList<Version>();
		}
		return this.version;
	}

	// todo do not instantiate here

	public Version getCurrentVersion() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		Date now = new Date();
		Date toDate = null;
		Date fromDate = null;
		for (Version v : getVersion()) {
			toDate = null;
			fromDate = null;

			// if version has no validity settings, use it as current
			if ((v.getValidFrom() == null) && (v.getValidTo() == null)) {
				return v;
			}

			// in order to have null value rather then undefined value resolved
			if (v.getValidTo() != null) {
				try {
					toDate = dateFormat.parse(v.getValidTo());
					// if now is less then validTo of version, so version is valid
					// yeah, we have current
					if (toDate.after(now) && v.getValidFrom() == null) {
						return v;
					}
				} catch (ParseException ex) {
					// just do nothing
				}
			}

			if (v.getValidFrom() != null) {
				try {
					fromDate = dateFormat.parse(v.getValidFrom());
					// if now is greater then validFrom
					// version is current like above
					if (fromDate.before(new Date()) && v.getValidTo() == null) {
						return v;
					}
				} catch (ParseException ex) {
					// just ignore
				}
			}

			// todo: what to do when both valid are given and are parsed cleanly?
			// fall back to now is in between from and to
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

	public boolean isSendWithoutProtocolReceipt() {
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

}
