package ch.admin.smclient.model.validate.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The message type with which a message type is answered.
 * 
 * <pre>
 * &lt;answer type="..." subtype="..."/>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "answer")
public class Answer {

    @XmlAttribute(required = true)
    protected String type;
    @XmlAttribute(required = true)
    protected String subtype;

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }
}
