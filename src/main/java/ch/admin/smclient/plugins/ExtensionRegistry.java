/*
 * Groups extensions by the id of the point they contribute to, keeping each point's extensions in
 * registration order.
 */
package ch.admin.smclient.plugins;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;

@Name ("extensionRegistry")
@Scope (ScopeType.APPLICATION)
@AutoCreate
@Synchronized
public class ExtensionRegistry implements IExtensionRegistry
{
    // Maps a point id to its extensions; init creates it when Seam creates the component.
    private Map<String, List<IExtension>> registry;

    @Create
    public void init ()
    {
        this.registry = new HashMap<String, List<IExtension>> ();
    }

    
    /** {@inheritDoc} */
    @Override
    public void registerExtension(final IExtension e)
    {
        synchronized (this.registry)
        {
            // The first extension for a point creates its list and later ones are appended;
            // registering the same extension twice stores it twice.
            List<IExtension> extensions = this.registry.get (e.getPoint ());
            if (extensions == null)
            {
                extensions = new ArrayList<IExtension> ();
            }
            extensions.add (e);
            
            this.registry.put (e.getPoint (), extensions);
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<IExtension> getExtensions (final String _point)
    {
        synchronized (this.registry)
        {
            // Returns null for a point without extensions, and otherwise the stored list itself,
            // not a copy.
            return (this.registry.get (_point));
        }
    }
}
