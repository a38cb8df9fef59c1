package ch.admin.smclient.web.util;

import ch.admin.smclient.metawidget.validators.GroovyValidator;
import ch.admin.smclient.model.User;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.util.ServicesUtil;

import org.jboss.seam.Component;

/** This checks the ahv number with the mandant's groovy integrity check script ("checksum.groovy")
 * to allow customized checks.
 */
public class AHVNumberValidator extends GroovyValidator {
    
    /**
     * The script is resolved once, at construction, for the mandant of the current user, so a
     * validator instance stays bound to that mandant.
     */
    public AHVNumberValidator() {
        super(getFileRepository()
                .getIntegrityCheckGroovyScript(getSedexId(), "checksum.groovy"));
    }
    
    private static FileRepository getFileRepository() {
        return ServicesUtil.getComponent(FileRepository.class);
    }
    
    private static String getSedexId() {
        // Requires a "user" component in the current Seam context.
        return ((User) Component.getInstance("user")).getMandantSedexId();
    }
}
