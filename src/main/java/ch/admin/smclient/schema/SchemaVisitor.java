/*
 * Collects the element declarations reachable through a complex type's content model. complexType
 * hands the content type back to this visitor, particle visits each term, modelGroup walks group
 * children, and elementDecl records each element by name. Along the way it keeps the simple
 * restriction types of elements in restrictions and, for every xs:choice group, the names of all
 * elements below its children in choiceFields. elementDecl does not descend into an element's own
 * type, so grandchild elements are not collected, and results accumulate across visits without
 * being reset.
 */
package ch.admin.smclient.schema;

import com.sun.xml.xsom.XSAnnotation;
import com.sun.xml.xsom.XSAttGroupDecl;
import com.sun.xml.xsom.XSAttributeDecl;
import com.sun.xml.xsom.XSAttributeUse;
import com.sun.xml.xsom.XSComplexType;
import com.sun.xml.xsom.XSContentType;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSFacet;
import com.sun.xml.xsom.XSIdentityConstraint;
import com.sun.xml.xsom.XSModelGroup;
import com.sun.xml.xsom.XSModelGroupDecl;
import com.sun.xml.xsom.XSNotation;
import com.sun.xml.xsom.XSParticle;
import com.sun.xml.xsom.XSRestrictionSimpleType;
import com.sun.xml.xsom.XSSchema;
import com.sun.xml.xsom.XSSimpleType;
import com.sun.xml.xsom.XSType;
import com.sun.xml.xsom.XSWildcard;
import com.sun.xml.xsom.XSXPath;
import com.sun.xml.xsom.visitor.XSContentTypeVisitor;
import com.sun.xml.xsom.visitor.XSTermVisitor;
import com.sun.xml.xsom.visitor.XSVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Visits a complex xs schema type and extracts all its elements
 */
public class SchemaVisitor implements XSContentTypeVisitor, XSTermVisitor, XSVisitor {

    /**
     * Filled only when an element's declared type is an XSRestrictionSimpleType; keyed by element
     * name.
     */
    Map<String, XSRestrictionSimpleType> restrictions = new HashMap<String, XSRestrictionSimpleType>();
    /**
     * Keyed by element name, so a later declaration with the same name replaces an earlier one.
     */
    Map<String, XSElementDecl> fields = new HashMap<String, XSElementDecl>();
    /**
     * May hold a name more than once, e.g. an element inside a choice nested in another choice is
     * added by both.
     */
    List<String> choiceFields = new ArrayList<String>();

    @Override
    public void simpleType(XSSimpleType simpleType) {
    }

    @Override
    public void particle(XSParticle particle) {
    	// recursive call, strange XSOM APIs
        particle.getTerm().visit((XSVisitor) this);
    }

    @Override
    public void empty(XSContentType empty) {
    }

    public Map<String, XSRestrictionSimpleType> getRestrictions() {
        return restrictions;
    }

    public Map<String, XSElementDecl> getFields() {
        return fields;
    }

    public List<String> getChoiceFields() {
        return choiceFields;
    }

    @Override
    public void elementDecl(XSElementDecl decl) {
        fields.put(decl.getName(), decl);

        XSType type = decl.getType();
        if (type instanceof XSRestrictionSimpleType) {
            restrictions.put(decl.getName(), (XSRestrictionSimpleType) type);
        }
    }

    @Override
    public void modelGroupDecl(XSModelGroupDecl decl) {
        modelGroup(decl.getModelGroup());
    }

    @Override
    public void wildcard(XSWildcard wc) {
    }

    @Override
    public void modelGroup(XSModelGroup group) {
        // if we encounter a choice (xs:choice), we add every child to the
        // choiceFields list for easy lookup
        if (group.getCompositor() == XSModelGroup.CHOICE) {
            for (XSParticle xSParticle : group.getChildren()) {
            	
                // The anonymous visitor only gathers names; it recurses through nested groups and
                // group references itself, so elements at any depth below the choice are listed.
                xSParticle.getTerm().visit(new XSTermVisitor() {

                    @Override
                    public void wildcard(XSWildcard wc) {
                    }

                    @Override
                    public void modelGroupDecl(XSModelGroupDecl decl) {
                        XSModelGroup modelGroup = decl.getModelGroup();
                        for (XSParticle particle : modelGroup.getChildren()) {
                            particle.getTerm().visit(this);
                        }
                    }

                    @Override
                    public void modelGroup(XSModelGroup group) {
                        for (XSParticle particle : group.getChildren()) {
                            particle.getTerm().visit(this);
                        }
                    }

                    @Override
                    public void elementDecl(XSElementDecl decl) {
                        // Only the name is added here; fields and restrictions are filled by the
                        // normal walk below.
                        choiceFields.add(decl.getName());

                    }
                });
            }
        }
        // parse particles
        int len = group.getSize();
        for (int i = 0; i < len; i++) {
            particle(group.getChild(i));
        }
    }

    @Override
    public void annotation(XSAnnotation ann) {
    }

    @Override
    public void attGroupDecl(XSAttGroupDecl decl) {
    }

    @Override
    public void attributeDecl(XSAttributeDecl decl) {
    }

    @Override
    public void attributeUse(XSAttributeUse use) {
    }

    @Override
    public void complexType(XSComplexType type) {
    	// another recursive call, strange 
        type.getContentType().visit((XSVisitor) this);
    }

    @Override
    public void schema(XSSchema schema) {
    }

    @Override
    public void facet(XSFacet facet) {
    }

    @Override
    public void notation(XSNotation notation) {
    }

    @Override
    public void identityConstraint(XSIdentityConstraint decl) {
    }

    @Override
    public void xpath(XSXPath xp) {
    }
}
