package ch.admin.smclient.plugins.extensionpoints;

import ch.admin.smclient.plugins.AbstractExtensionPointHandler;
import ch.admin.smclient.plugins.IExtension;

import java.util.Iterator;

import org.dom4j.Element;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.Seam;
import org.jboss.seam.annotations.Install;
import org.jboss.seam.annotations.JndiName;
import org.jboss.seam.annotations.Startup;

/**
 * Registers each <component class="..."> of the extension as a Seam component and puts a new
 * instance into its annotated scope.
 */
public class SeamComponentsHandler extends AbstractExtensionPointHandler {

  @SuppressWarnings("unchecked")
  @Override
  public void handle(IExtension extension) throws Exception {
    validateExtension(extension);

    Element root = extension.getContent().getRootElement();

    Iterator<Element> components = root.elementIterator("component");
    while (components.hasNext()) {
      Element componentElement = components.next();

      String className = componentElement.attributeValue("class");
      // A missing or unknown class attribute makes this throw, which stops handling of the
      // remaining components. The class comes from the plug-in's class loader, which the registry
      // makes the context class loader while it handles the plug-in's extensions.
      Class<?> componentClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());

      // just for touching the class
      @SuppressWarnings("unused")
      String className2 = componentClass.getName();

      ScopeType scopeType = Seam.getComponentScope(componentClass);
      String componentName = Seam.getComponentName(componentClass);
      String[] dependencies = getDependencies(componentClass);
      String jndiName = getJndiName(componentClass);

      // The instance is stored under the component name and the definition under name +
      // ".component", e.g. "foo" and "foo.component".
      Component component = new Component((Class) componentClass, componentName, scopeType,
          componentClass.isAnnotationPresent(Startup.class), dependencies, jndiName);

      // Save the component instance in the scope defined by the annotation @Scope.
      scopeType.getContext().set(componentName, component.newInstance());

      // Save the component instance definition in ApplicationScope.
      ScopeType.APPLICATION.getContext().set(componentName + ".component", component);
    }
  }

  private String getJndiName(Class<?> componentClass) {
    String result = null;
    if (componentClass.isAnnotationPresent(JndiName.class)) {
      result = componentClass.getAnnotation(JndiName.class).value();
    }
    return result;
  }

  private String[] getDependencies(Class<?> componentClass) {
    String[] result;
    Install install;
    if (componentClass.isAnnotationPresent(Install.class)) {
      install = componentClass.getAnnotation(Install.class);
      result = install.dependencies();
    } else {
      result = new String[] {};
    }
    return result;
  }
}
