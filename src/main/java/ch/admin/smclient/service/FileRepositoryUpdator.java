package ch.admin.smclient.service;

import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.log.Log;

/**
 * Tells whether a new version of a mandant's file repository has been delivered.
 */
@Name("fileRepositoryUpdator")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class FileRepositoryUpdator {

    @Logger
    Log log;

    /**
     * True when the repository's version file now names another version than the one the program
     * runs with (the one repositoryVersionInfo read first).
     */
    public boolean isUpdateAvailable(String sedexId) {
        String running = ((RepositoryVersionInfo) Component.getInstance("repositoryVersionInfo")).getVersionName(sedexId);
        RepositoryVersionInfo delivered = new RepositoryVersionInfo();
        delivered.log = log;
        String version = delivered.getVersionName(sedexId);
        log.debug("repository of {0}: running {1}, delivered {2}", sedexId, running, version);
        return !version.equals(running);
    }
}
