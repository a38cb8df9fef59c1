/*
 * Reads a repository version for each mandant from a properties file in that mandant's file
 * repository. The loaded Properties are cached per sedexId for the life of the application-scoped,
 * synchronized component. getVersionName first calls load, which finds the file either through a
 * configured "version" location or as version.properties in the "participants" directory.
 */
package ch.admin.smclient.service;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.log.Log;

/**
 * Gets the version name of the current repository
 * 
 */
@Name("repositoryVersionInfo")
@Scope(ScopeType.APPLICATION)
@Synchronized
@AutoCreate
public class RepositoryVersionInfo {

    private static final String VERSION = "version";

    private static final String REPO_VERSION_KEY = "smclient.repository.version";

    /**
     * Created lazily by load and keyed by sedexId. Each value is the file's contents, or an empty
     * Properties when no file could be read.
     */
    private HashMap<String, Properties> versionInfoProperties;

    @Logger
    Log log;

    public String getVersionName(String sedexId) {
        load(sedexId);
        String version = null;
        Properties props = versionInfoProperties.get(sedexId);
        if (props != null) {
            version = props.getProperty(REPO_VERSION_KEY, "NO VERSION FOUND");
        }
        return version;
    }

    private void load(String sedexId) {

        if (versionInfoProperties == null) {
            versionInfoProperties = new HashMap<String, Properties>();
        }
        // Only the first request for a sedexId touches the disk. A version file that changes
        // afterwards is not seen by this instance.
        if (versionInfoProperties.get(sedexId) == null) {
            Properties props = new Properties();

            DirectoryRepository dirRep = (DirectoryRepository) Component.getInstance("directoryRepository");
            File repoVersion = null;

            // A configured "version" location is used as the file itself. Only when that key is
            // absent does the older participants/version.properties layout apply.
            if (dirRep.getLocations(sedexId).getProperty(VERSION) != null) {
                repoVersion = dirRep.getFileRepositoryLocation(sedexId, VERSION);
            } else {
                // fallback to old file type (properties)
                File participantsDir = dirRep.getFileRepositoryLocation(sedexId,
                        "participants");
                if (participantsDir != null) {
                    repoVersion = new File(participantsDir, "version.properties");
                }
            }

            if (repoVersion != null && repoVersion.exists()) {
                FileInputStream inStream = null;
                try {
                    inStream = new FileInputStream(repoVersion);
                    props.load(inStream);
                } catch (Exception e) {
                    log.warn("w-0110 | unable to read repository version info: {0}", e.getMessage());
                } finally {
                    IOUtils.closeQuietly(inStream);
                }
            }

            // An empty Properties is stored even after a missing or unreadable file, so the read
            // is not retried and getVersionName returns "NO VERSION FOUND".
            versionInfoProperties.put(sedexId, props);
        }
    }

}
