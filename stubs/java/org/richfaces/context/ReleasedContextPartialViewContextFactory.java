/* Not a stand-in: lets RichFaces 4.3.7 (served) run on Mojarra 2.2.20, registered in WEB-INF/faces-config.xml over
   the RichFaces factory. Mojarra releases the partial view context after it has released the FacesContext, and the
   RichFaces context then reads the released FacesContext's attributes and throws IllegalStateException at the end
   of every request. Both belong to the ended request, so that release is ended quietly. */
package org.richfaces.context;

import javax.faces.context.FacesContext;
import javax.faces.context.PartialViewContext;
import javax.faces.context.PartialViewContextFactory;
import javax.faces.context.PartialViewContextWrapper;

public class ReleasedContextPartialViewContextFactory extends PartialViewContextFactory {

    private final PartialViewContextFactory wrapped;

    public ReleasedContextPartialViewContextFactory(PartialViewContextFactory wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public PartialViewContextFactory getWrapped() {
        return wrapped;
    }

    @Override
    public PartialViewContext getPartialViewContext(FacesContext context) {
        final PartialViewContext partialViewContext = wrapped.getPartialViewContext(context);
        return new PartialViewContextWrapper() {
            @Override
            public PartialViewContext getWrapped() {
                return partialViewContext;
            }

            @Override
            public void setPartialRequest(boolean isPartialRequest) {
                partialViewContext.setPartialRequest(isPartialRequest);
            }

            @Override
            public void release() {
                try {
                    partialViewContext.release();
                } catch (IllegalStateException e) {
                    // the FacesContext was released before: nothing is left to clean up
                }
            }
        };
    }
}
