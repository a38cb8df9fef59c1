package ch.admin.smclient.model.validate.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A version of a message type, valid from and to the given dates (dd.MM.yyyy, both optional).
 * 
 * <pre>
 * &lt;version number="2" validFrom="01.01.2010" validTo="31.12.2030"/>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "version")
public class Version {

    @XmlAttribute(required = true)
    protected String number;
    @XmlAttribute
    protected String validFrom;
    @XmlAttribute
    protected String validTo;

    public String getNumber() {
        return number;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public String getValidTo() {
        return validTo;
    }
}
