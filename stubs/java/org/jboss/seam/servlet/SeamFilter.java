/* Stand-in for JBoss Seam 2 (not served by any registry): runs each HTTP request inside the Seam contexts of
   its session (event, page, conversation, session, application). */
package org.jboss.seam.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jboss.seam.ScopeType;
import org.jboss.seam.contexts.BasicContext;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.security.Identity;
import org.jboss.seam.web.ServletContexts;

public class SeamFilter implements Filter {

    static final String SESSION_CONTEXT = "org.jboss.seam.sessionContext";

    public void init(FilterConfig config) {
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        if (ServletContexts.instance().getRequest() != null) {
            chain.doFilter(req, res);
            return;
        }
        HttpSession session = request.getSession(true);
        BasicContext sessionContext;
        synchronized (session) {
            sessionContext = (BasicContext) session.getAttribute(SESSION_CONTEXT);
            if (sessionContext == null) {
                sessionContext = new BasicContext(ScopeType.SESSION);
                session.setAttribute(SESSION_CONTEXT, sessionContext);
            }
        }
        ServletContexts.instance().setRequest(request);
        Lifecycle.beginRequest(sessionContext);
        try {
            chain.doFilter(req, res);
        } finally {
            try {
                Lifecycle.endRequest();
            } finally {
                ServletContexts.instance().setRequest(null);
                if (request.getAttribute(Identity.INVALIDATE_SESSION) != null) {
                    try {
                        session.invalidate();
                    } catch (IllegalStateException e) {
                        // already invalidated
                    }
                }
            }
        }
    }

    public void destroy() {
    }
}
