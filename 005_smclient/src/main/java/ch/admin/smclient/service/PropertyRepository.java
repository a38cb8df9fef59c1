/*
 * Serves the key/value settings stored per mandant, identified by a sedexId, through JPA and
 * returns them as java.util.Properties. findByMandant runs a named query once per sedexId and
 * keeps the result in a map for as long as this event-scoped component lives. The other methods go
 * straight to the EntityManager.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.model.PropertyPK;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;

@Name("propertyRepository")
@Scope(ScopeType.EVENT)
@Synchronized
@AutoCreate
public class PropertyRepository {

    @In
    private EntityManager entityManager;

    // cache of the loaded properties per sedexId
    private Map<String, Properties> properties = new HashMap<String, Properties>();

    public Properties findByMandant(String sedexId) {
        Properties props = properties.get(sedexId);
        // A miss queries the database, including for a sedexId with no rows. An empty result is
        // cached too, so that sedexId is not queried again in this instance.
        if (props == null) {
            Query query = entityManager.createNamedQuery("properties.findByMandant");
            query.setParameter("sedexId", sedexId);
            props = convert(query.getResultList());
            properties.put(sedexId, props);
        }

        return props;
    }

    public Property findByName(String sedexId, String key) {
        // EntityManager.find returns null when no row matches this key and mandant pair.
        return entityManager.find(Property.class, new PropertyPK(key, new Mandant(sedexId)));
    }

    private Properties convert(List<Property> propertyList) {
        Properties props = new Properties();
        for (Property property : propertyList) {
            // Properties throws NullPointerException on a null key or value; if two rows share a
            // key, the later row overwrites the earlier one.
            props.put(property.getKey(), property.getValue());
        }
        return props;
    }

    /**
     * Neither persist method touches the cache map, so an earlier findByMandant result in this
     * instance stays as it was.
     */
    public void persist(Property property) {
        entityManager.persist(property);
    }

    public void persist(String sedexId, Property property) {
        // If no Mandant has this sedexId, find yields null and the property is persisted with a
        // null mandant.
        Mandant m = entityManager.find(Mandant.class, sedexId);
        property.setMandant(m);
        entityManager.persist(property);
    }

}
