/*
 * Looks up the minOccurs of a named child element inside a complex type's content. A particle
 * hands its term to the inner term visitor, which walks model groups and group references; for
 * each element whose name contains the given text, it takes the minOccurs of the particle that
 * holds that element. The result stays 0 for simple or empty content or when nothing matches, and
 * the last match wins.
 */
package ch.admin.smclient.schema;

import com.sun.xml.xsom.XSContentType;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSModelGroup;
import com.sun.xml.xsom.XSModelGroupDecl;
import com.sun.xml.xsom.XSParticle;
import com.sun.xml.xsom.XSSimpleType;
import com.sun.xml.xsom.XSWildcard;
import com.sun.xml.xsom.visitor.XSContentTypeVisitor;
import com.sun.xml.xsom.visitor.XSTermVisitor;

public class MinOccursVisitor implements XSContentTypeVisitor {

    private MinOccursTermVisitor visitor;

    public MinOccursVisitor(String elementName) {
        visitor = new MinOccursTermVisitor(elementName);
    }

    @Override
    public void simpleType(XSSimpleType simpleType) {
    }

    @Override
    public void particle(XSParticle particle) {
        particle.getTerm().visit(visitor);
    }

    @Override
    public void empty(XSContentType empty) {
    }

    public Integer getMinOccurs() {
        return visitor.getMinOccurs();
    }

    private class MinOccursTermVisitor implements XSTermVisitor {

        private Integer minOccurs = new Integer(0);
        /**
         * Set to each child before its term is visited, so elementDecl reads the occurrence count
         * of the particle that wraps the declaration.
         */
        private XSParticle particle;
        private String elementName;

        public MinOccursTermVisitor(String elementName) {
            this.elementName = elementName;
        }

        @Override
        public void modelGroup(XSModelGroup group) {
            for (XSParticle p : group.getChildren()) {
                particle = p;
                p.getTerm().visit(this);
            }
        }

        @Override
        public void elementDecl(XSElementDecl decl) {
            String name = decl.getName();
            // This is a substring test, not an equality test, so "Name" also matches "firstName".
            if (name.contains(elementName)) {
                minOccurs = particle.getMinOccurs();
            }
        }

        @Override
        public void modelGroupDecl(XSModelGroupDecl decl) {
            modelGroup(decl.getModelGroup());
        }

        @Override
        public void wildcard(XSWildcard wc) {
        }

        public Integer getMinOccurs() {
            return minOccurs;
        }
    }
}
