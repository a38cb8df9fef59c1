/* Stand-in for JBoss Seam 2 (not served by any registry): serves /seam/resource/* through the AbstractResource
   component whose resource path starts the requested path. */
package org.jboss.seam.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jboss.seam.Component;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.web.AbstractResource;

public class SeamResourceServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getPathInfo() == null ? "" : request.getPathInfo();
        // Unlike Seam's servlet, which builds its map from path to resource once at init, this
        // stub searches every registered component on each request and creates the matching ones.
        for (String name : Contexts.getApplicationContext().getNames()) {
            if (!name.endsWith(".component")) {
                continue;
            }
            Component component = (Component) Contexts.getApplicationContext().get(name);
            if (AbstractResource.class.isAssignableFrom(component.getBeanClass())) {
                AbstractResource resource = (AbstractResource) Component.getInstance(component.getName(), true);
                String resourcePath = resource.getResourcePath();
                if (path.equals(resourcePath) || path.startsWith(resourcePath + "/")) {
                    resource.getResource(request, response);
                    return;
                }
            }
        }
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
}
