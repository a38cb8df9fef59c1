/* Stand-in for JBoss Seam 2 (not served by any registry): starts and ends the Seam application with the web
   program and ends the Seam contexts of an ending HTTP session. */
package org.jboss.seam.servlet;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.jboss.seam.contexts.BasicContext;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.init.Initialization;

public class SeamListener implements ServletContextListener, HttpSessionListener {

    public void contextInitialized(ServletContextEvent event) {
        new Initialization(event.getServletContext()).init();
    }

    public void contextDestroyed(ServletContextEvent event) {
        Initialization.destroy();
    }

    public void sessionCreated(HttpSessionEvent event) {
    }

    public void sessionDestroyed(HttpSessionEvent event) {
        Object context = event.getSession().getAttribute(SeamFilter.SESSION_CONTEXT);
        if (context instanceof BasicContext) {
            Lifecycle.endSession((BasicContext) context);
        }
    }
}
