/* Stand-in for JBoss Seam 2 (not served by any registry): runs each HTTP request inside the Seam contexts of
   its session (event, page, conversation, session, application); the session context holds its variables in the
   attributes of the HTTP session. */
package org.jboss.seam.servlet;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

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

/**
 * Sets up the Seam contexts around each request and nothing more; Seam's own filter also runs its
 * built-in filters (exception handling, redirects, multipart parsing and others) as a chain before
 * the servlet.
 */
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
                sessionContext = new BasicContext(ScopeType.SESSION, new SessionAttributes(session));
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

    /** The attributes of an HTTP session as a map: the session context is the session, as JSF's session map is. */
    static class SessionAttributes extends AbstractMap<String, Object> {

        private final HttpSession session;

        SessionAttributes(HttpSession session) {
            this.session = session;
        }

        @Override
        public Object get(Object name) {
            return session.getAttribute((String) name);
        }

        @Override
        public Object put(String name, Object value) {
            Object old = get(name);
            session.setAttribute(name, value);
            return old;
        }

        @Override
        public Object remove(Object name) {
            Object old = get(name);
            session.removeAttribute((String) name);
            return old;
        }

        @Override
        public boolean containsKey(Object name) {
            return get(name) != null;
        }

        @Override
        public void clear() {
            for (String name : Collections.list(session.getAttributeNames())) {
                session.removeAttribute(name);
            }
        }

        @Override
        public Set<Map.Entry<String, Object>> entrySet() {
            Map<String, Object> attributes = new HashMap<String, Object>();
            for (String name : Collections.list(session.getAttributeNames())) {
                attributes.put(name, session.getAttribute(name));
            }
            return attributes.entrySet();
        }
    }
}
