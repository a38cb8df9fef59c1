/*
 * Finds the minOccurs of an element inside a content type. A particle's term goes to the inner
 * term visitor, which walks model groups and referenced group declarations recursively,
 * remembering the particle it is visiting. When an element declaration's name contains the given
 * text, that particle's minOccurs is stored. Simple and empty content and wildcards leave the
 * default of 0.
 */
package ch.admin.smclient.schema;

import com.sun.xml.xsom.XSContentType;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSModelGroup;
import com.sun.xml.xsom.XSModelGroupDecl;
import com.sun.xml.xsom.XSParticle;
import com.sun.xml.xsom.XSSimpleType;
import com.sun.xml.xsom.XSTerm;
import com.sun.xml.xsom.XSWildcard;
import com.sun.xml.xsom.visitor.XSContentTypeVisitor;
import com.sun.xml.xsom.visitor.XSTermVisitor;

/**
 * Finds the minOccurs of the particle whose element name contains the given name.
 */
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
    XSTerm term = particle.getTerm();

    term.visit(visitor);
  }

  @Override
  public void empty(XSContentType empty) {
  }

  private class MinOccursTermVisitor implements XSTermVisitor {

    /**
     * Stays 0 unless a matching element declaration is visited.
     */
    private Integer minOccurs;

    private String elementName;

    private XSParticle particle;

    public MinOccursTermVisitor(String elementName) {
      this.minOccurs = 0;
      this.elementName = elementName;
    }

    @Override
    public void wildcard(XSWildcard wc) {
    }

    @Override
    public void modelGroupDecl(XSModelGroupDecl decl) {
      modelGroup(decl.getModelGroup());
    }

    @Override
    public void modelGroup(XSModelGroup group) {

      XSParticle[] children = group.getChildren();

      for (XSParticle p : children) {
        // Set before visiting so elementDecl reads the minOccurs of the particle holding the
        // declaration.
        particle = p;
        p.getTerm().visit(this);
      }
    }

    @Override
    public void elementDecl(XSElementDecl decl) {
      String name = decl.getName();

      // Substring match: "personId" matches "Id". A later match overwrites an earlier one.
      if (name.contains(elementName)) {
        minOccurs = particle.getMinOccurs().intValue();
      }

    }

    /**
     * @return the minOccurs
     */
    public Integer getMinOccurs() {
      return minOccurs;
    }

  }

  /**
   * @return the minOccurs
   */
  public Integer getMinOccurs() {
    return visitor.getMinOccurs();
  }

}
