/* Stand-in for JBoss Seam 2 (not served by any registry): the HTTP request the current thread serves. */
package org.jboss.seam.web;

import javax.servlet.http.HttpServletRequest;

public class ServletContexts {

    private static final ServletContexts INSTANCE = new ServletContexts();
    private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();

    public static ServletContexts instance() {
        return INSTANCE;
    }

    public HttpServletRequest getRequest() {
        return request.get();
    }

    public void setRequest(HttpServletRequest value) {
        if (value == null) {
            request.remove();
        } else {
            request.set(value);
        }
    }
}
