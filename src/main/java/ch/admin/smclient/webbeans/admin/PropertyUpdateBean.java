/*
 * Lets a mandant's admin edit two stored settings and trigger repository updates. The settings are
 * the session timeout and the time deleted items are kept. Each setting is loaded lazily by name
 * for the injected user's mandant sedex id and cached in a field. The form therefore edits the
 * same Property objects that updateProperties later validates and persists. updateProperties
 * parses both values as integers, applies the timeout to the current HTTP session and persists
 * both. Any exception marks the transaction rollback-only. isUpdateAvailable and scheduleUpdates
 * pass the sedex id on to the file repository, the updator and the scheduler.
 */
package ch.admin.smclient.webbeans.admin;

import ch.admin.smclient.SchedulerStarter;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.model.User;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.FileRepositoryUpdator;
import ch.admin.smclient.service.PropertyRepository;

import javax.transaction.SystemException;

import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.log.Log;
import org.jboss.seam.transaction.Transaction;
import org.jboss.seam.web.ServletContexts;

/**
 * Updates properties like time out etc.
 * 
 */
@Name("propertyUpdateBean")
public class PropertyUpdateBean {

    /**
     * Maps each setting to its database key. StatusChecker also iterates these values to check
     * that both keys exist for a mandant.
     */
    public static enum DBProperties {
        TIMEOUT("timeout.time"), KEEP_DELETED("keep.deleted.time");

        private final String value;

        private DBProperties(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    };

    @Logger
    private Log log;
    @In
    PropertyRepository propertyRepository;
    @In
    FileRepository fileRepository;
    @In
    FileRepositoryUpdator fileRepositoryUpdator;
    @In
    SchedulerStarter schedulerStarter;
    @In
    User user;
    @In(create = true)
    FacesMessages facesMessages;

    private Property deleteTimeOut;

    private Property sessionTimeOut;

    /**
     * @return property deleteTimeOut
     */
    public Property getDeleteTimeOut() {
        // Loads the value only on the first call and caches it. If findByName yields null, the
        // field stays null and the next call queries again.
        if (deleteTimeOut == null) {
            deleteTimeOut = propertyRepository.findByName(this.user.getMandantSedexId(), DBProperties.KEEP_DELETED
                    .getValue());
        }
        return deleteTimeOut;
    }

    /**
     * @param deleteTimeOut
     */
    public void setDeleteTimeOut(Property deleteTimeOut) {
        this.deleteTimeOut = deleteTimeOut;
    }

    /**
     * @return property sessionTimeOut
     */
    public Property getSessionTimeOut() {
        if (sessionTimeOut == null) {
            this.sessionTimeOut = propertyRepository.findByName(this.user.getMandantSedexId(), DBProperties.TIMEOUT
                    .getValue());
        }
        return sessionTimeOut;
    }

    /**
     * @param sessionTimeOut
     */
    public void setSessionTimeOut(Property sessionTimeOut) {
        this.sessionTimeOut = sessionTimeOut;
    }

    /**
     * Update properties with changed values
     */
    public void updateProperties() throws SystemException {
        log.debug("Updating properties");
        try {
            // A non-numeric value throws NumberFormatException, and a missing property throws on
            // getValue. Both go to the catch before anything is persisted.
            int timeOut = Integer.parseInt(getSessionTimeOut().getValue());
            // The value is taken as minutes and multiplied by 60 for the servlet API, so 30
            // becomes 1800 seconds of allowed inactivity on this request's session.
            log.debug("Update session timeout to {0} min", timeOut);
            // Value is in minutes, however servlet interface needs time in seconds
            ServletContexts.instance().getRequest().getSession().setMaxInactiveInterval(timeOut * 60);
            // The parsed number is discarded. The call only validates the value: a non-numeric
            // keep-deleted time jumps to the catch before either property is persisted.
            Integer.parseInt(getDeleteTimeOut().getValue());
            // The success message is queued before persisting. If a persist call throws, the catch
            // also queues the invalid-values message.
            facesMessages.addFromResourceBundle("property.update.values");
            // Uses the fields directly. They were filled by the getter calls above, which are
            // always made first in this method.
            propertyRepository.persist(this.sessionTimeOut);
            propertyRepository.persist(this.deleteTimeOut);
        } catch (Exception ex) {
            log.debug("Validation failed, properties not updated", ex);
            // the form has set the values on the properties already: the request stores none of them
            facesMessages.addFromResourceBundle("property.update.invalid");
            // Marks the current Seam transaction so it cannot commit. Entity changes the form
            // already applied are therefore not written.
            Transaction.instance().setRollbackOnly();
        }
    }

    /**
     * Helper method to check property values
     */
    public void checkValues() {
        // Only logs the two cached properties. It performs no check and changes nothing.
        log.debug("Value {0}, delete cv {1}", this.sessionTimeOut, this.deleteTimeOut);
    }

    /**
     * Check, whether updates are available
     * 
     * @param sedexId
     * @return isUpdateAvailable
     */
    public boolean isUpdateAvailable(String sedexId) {
        // True only when auto-update mode is off, the updator reports an update, and no update is
        // already scheduled. The checks short-circuit from left to right.
        return !fileRepository.isAutoUpdateMode(sedexId) && fileRepositoryUpdator.isUpdateAvailable(sedexId)
                && !schedulerStarter.isUpdateSet(sedexId);
    }

    /**
     * Set one time job to check for updates
     * 
     * @param sedexId
     */
    public void scheduleUpdates(String sedexId) {
        // Asks the scheduler to run an update job for this sedex id, then queues a confirmation
        // message.
        schedulerStarter.scheduleUpdateNow(sedexId);
        facesMessages.addFromResourceBundle("property.update.set");
    }
}
