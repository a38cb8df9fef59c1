/*
 * Reads each mandant's repository version properties and checks that the version name fits the
 * mandant. A test mandant, whose sedex id starts with "T", must use a repository whose version
 * starts with "test_". Any other mandant must use one starting with "prod_". Every lookup goes
 * through getVersionName, which calls load first, so the file is read once per sedex id and then
 * served from the map for the lifetime of this bean.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.service.repository.DirectoryRepository;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RepositoryVersionInfo {
    private static final Logger log = LoggerFactory.getLogger(RepositoryVersionInfo.class);

    private static final String REPO_VERSION_KEY = "smclient.repository.version";
    /**
     * Returned when the version file was read or was absent but has no version key. Because load
     * stores properties even on failure, callers get this value rather than null.
     */
    static final String NO_VERSION_FOUND = "NO VERSION FOUND";

    /**
     * Cache keyed by sedex id. Entries are never removed or refreshed, so a changed version file
     * is not seen again.
     */
    private final Map<String, Properties> versionInfoProperties = new HashMap<>();
    private final DirectoryRepository directoryRepository;

    public RepositoryVersionInfo(DirectoryRepository directoryRepository) {
        this.directoryRepository = directoryRepository;
    }

    public String getVersionName(String sedexId) {
        load(sedexId);

        String version = null;
        Properties props = versionInfoProperties.get(sedexId);
        if (props != null) {
            version = props.getProperty(REPO_VERSION_KEY, NO_VERSION_FOUND);
        }

        return version;
    }

    /**
     *
     * @param sedexId id of the mandant
     * @return true if the repository is a test repository and the mandant is a test mandant (T<ID>) or the repository is a prod repository (<ID>)
     */
    public boolean checkSedexIdMatchesVersionName(final String sedexId) {
        // Each helper calls getVersionName again, which after the first call is just a map lookup.
        boolean isTestRepository = isTestRepository(sedexId);
        boolean isProdRepository = isProdRepository(sedexId);

        // When the version name has neither prefix, for example "NO VERSION FOUND", an error is
        // logged and the method returns false below.
        if (!isTestRepository && !isProdRepository) {
            log.error("invalid version of repository: {} for mandant: {}", getVersionName(sedexId), sedexId);
        }

        // For sedex id "T1" with version "TEST_a", the prefix check ignores case and the result is
        // true. For "T1" with "prod_a" it is false. For "1" with "prod_a" it is true.
        return (isTestSedexId(sedexId) && isTestRepository) || (!isTestSedexId(sedexId) && isProdRepository);
    }

    private boolean isTestRepository(String sedexId) {
        return versionNameStartsWith(sedexId, "test_");
    }
    private boolean isProdRepository(String sedexId) {
        return versionNameStartsWith(sedexId, "prod_");
    }
    private boolean isTestSedexId(String sedexId) {
        return sedexId.startsWith("T");
    }
    private boolean versionNameStartsWith(String sedexId, String prefix) {
        // startsWithIgnoreCase is null-safe, so a null version name yields false instead of
        // throwing.
        return StringUtils.startsWithIgnoreCase(getVersionName(sedexId), prefix);
    }
    private void load(String sedexId) {
        // Only the first call for a sedex id reads from disk.
        if (versionInfoProperties.get(sedexId) == null) {
            Properties props = new Properties();
            File repoVersion = null;
            // without a configured version location, fall back to version.properties in the participants directory
            if(directoryRepository.getVersion(sedexId) != null){
                // When a version location is configured, the file is taken from the repository's
                // "version" location.
                repoVersion = directoryRepository.getFileRepositoryLocation(sedexId, "version");
            }else{
                // If the participants directory is not configured either, repoVersion stays null
                // and the mandant gets empty properties.
                File participantsDir = directoryRepository.getFileRepositoryLocation(sedexId, "participants");
				if(participantsDir != null){
					repoVersion = new File(participantsDir, "version.properties");
				}
            }
            // A missing file or a read error leaves the properties empty. Errors are logged with
            // their message only and are not rethrown.
            if (repoVersion != null && repoVersion.exists()) {
                FileInputStream inStream = null;
                try {
                    inStream = new FileInputStream(repoVersion);
                    props.load(inStream);
                } catch (Exception e) {
                    log.warn("w-0110 | unable to read repository version info: {}", e.getMessage());
                } finally {
                    // closeQuietly also accepts the null stream left when opening the file failed.
                    IOUtils.closeQuietly(inStream);
                }
            }
            // Empty properties are stored too, so a missing or unreadable file is not retried on
            // later calls.
            versionInfoProperties.put(sedexId, props);
        }
    }
}
