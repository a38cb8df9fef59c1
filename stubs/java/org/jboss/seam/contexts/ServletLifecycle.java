/* Stand-in for JBoss Seam 2 (not served by any registry): the servlet context of the web program. */
package org.jboss.seam.contexts;

import javax.servlet.ServletContext;

public class ServletLifecycle {

    private static volatile ServletContext servletContext;

    public static ServletContext getCurrentServletContext() {
        return servletContext;
    }

    public static void setServletContext(ServletContext context) {
        servletContext = context;
    }
}
