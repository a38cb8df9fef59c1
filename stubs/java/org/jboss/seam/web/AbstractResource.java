/* Stand-in for JBoss Seam 2 (not served by any registry): a resource served by the Seam resource servlet
   under /seam/resource plus its resource path. */
package org.jboss.seam.web;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jboss.seam.contexts.ServletLifecycle;

public abstract class AbstractResource {

    public abstract void getResource(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;

    public abstract String getResourcePath();

    protected ServletContext getServletContext() {
        return ServletLifecycle.getCurrentServletContext();
    }
}
