package ch.admin.smclient.model.rules;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root of a rules file: the triage rules in the order they are tried.
 * 
 * <pre>
 * &lt;triage>
 *   &lt;rule>...&lt;/rule>
 * &lt;/triage>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"rule"})
@XmlRootElement(name = "triage")
public class TriageRule {

    @XmlElement(required = true)
    protected List<Rule> rule;

    /**
     * The live list of rules, in file order.
     */
    public List<Rule> getRule() {
        if (rule == null) {
            rule = new ArrayList<Rule>();
        }
        return this.rule;
    }
}
