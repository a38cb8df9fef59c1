/* Stand-in for JBoss Seam 2 (not served by any registry): the view handler of Seam's JSF integration. JSF renders
   the views in the locale of the Seam user (the locale selector's), so that JSF's own texts and converters follow
   the language chosen at login. */
package org.jboss.seam.jsf;

import javax.faces.application.ViewHandler;
import javax.faces.application.ViewHandlerWrapper;
import javax.faces.context.FacesContext;

import org.jboss.seam.contexts.Contexts;

public class SeamViewHandler extends ViewHandlerWrapper {

    private final ViewHandler viewHandler;

    public SeamViewHandler(ViewHandler viewHandler) {
        this.viewHandler = viewHandler;
    }

    @Override
    public ViewHandler getWrapped() {
        return viewHandler;
    }

    @Override
    public java.util.Locale calculateLocale(FacesContext context) {
        if (!Contexts.isApplicationContextActive()) {
            return super.calculateLocale(context);
        }
        return org.jboss.seam.core.Locale.instance();
    }
}
