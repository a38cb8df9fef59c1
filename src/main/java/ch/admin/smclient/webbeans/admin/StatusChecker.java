/*
 * Runs installation diagnostics for one mandant, identified by sedex id, and gathers its
 * configuration files for display. checkDataBase checks that each non-global config key points to
 * an existing file and that both PropertyUpdateBean settings are present. checkFileSystem merges
 * in the global properties. Then, for each public field of PropertyKeys whose ConfigEntry location
 * is not RULES, it loads the file that location names and reports required keys that are missing.
 * Loaded files are cached in a static map shared by all instances; checks synchronize on it and
 * clear it after each run. Error flags are instance fields set as side effects of the checks.
 */
package ch.admin.smclient.webbeans.admin;

import ch.admin.smclient.model.Property;
import ch.admin.smclient.service.BackupUtility;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.PropertyKeys;
import ch.admin.smclient.service.PropertyRepository;
import ch.admin.smclient.service.annotations.ConfigEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.Component;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.log.Log;

@Name("statusChecker")
public class StatusChecker {

    @In
    PropertyRepository propertyRepository;

    @In("fileRepository")
    FileRepository fileRepository;

    /**
     * checkDataBase only ever sets isDBErrors to true and never resets it. isFSErrors is
     * recomputed on each checkProperty call.
     */
    private boolean isDBErrors = false;
    private boolean isFSErrors = false;

    @Logger
    Log log;

    /**
     * Returns one message per problem found; an empty list means every check passed. A thrown
     * exception adds a single message but leaves isDBErrors unchanged.
     */
    public List<String> checkDataBase(String sedexId) {
        List<String> result = new ArrayList<String>();

        try {
            Properties properties = propertyRepository.findByMandant(sedexId);
            for (BackupUtility.ConfigKeys key : BackupUtility.ConfigKeys.values()) {
                // The global-config key is skipped. Every other key's value is treated as a file
                // path.
                if (key != BackupUtility.ConfigKeys.GLOBAL_CONFIG) {
                    String value = properties.getProperty(key.getValue());
                    if (StringUtils.isEmpty(value)) {
                        result.add("property " + key.getValue() + " NOT FOUND");
                        this.isDBErrors = true;
                    } else {
                        // A relative path is resolved against the JVM's working directory,
                        // following java.io.File.
                        File configFile = new File(value);
                        if (!configFile.exists()) {
                            result.add("File: " + configFile + " not found");
                            this.isDBErrors = true;
                        }
                    }
                }
            }
            // Both settings only need a non-empty value here; they are not parsed as numbers.
            for (PropertyUpdateBean.DBProperties key : PropertyUpdateBean.DBProperties.values()) {
                String value = properties.getProperty(key.getValue());
                if (StringUtils.isEmpty(value)) {
                    result.add("property " + key.getValue() + " NOT FOUND");
                    this.isDBErrors = true;
                }
            }

        } catch (Exception ex) {
            result.add("General DataBase Exception, please check installation" + ex.getMessage());
        }

        return result;
    }

    public List<String> checkFileSystem(String sedexId) {
        List<String> result = new ArrayList<String>();
        Properties properties = propertyRepository.findByMandant(sedexId);
        List<Property> global = propertyRepository.findForAllMandantsAndDomainsByKey(BackupUtility.ConfigKeys.GLOBAL_CONFIG
                .getValue());
        // Global values are put over mandant values with the same key, so for a shared key the
        // global value wins.
        for (Property property : global) {
            properties.put(property.getKey(), property.getValue());
        }

        // Takes every public field of PropertyKeys. A field without ConfigEntry makes metaData
        // null, and the call on it below throws. The catch then records "Cannot check properties"
        // for that field, and the loop moves on.
        Field[] propertiesToCheck = PropertyKeys.class.getFields();

        // Locks the shared static cache, so parallel checks cannot fill or clear it while this run
        // is reading it.
        synchronized (propertyFiles) {
            for (int i = 0; i < propertiesToCheck.length; i++) {
                Field propertyToCheck = propertiesToCheck[i];

                try {
                    ConfigEntry metaData = propertyToCheck.getAnnotation(ConfigEntry.class);
                    if (metaData.location() != BackupUtility.ConfigKeys.RULES) {
                        // checkProperty adds to and returns the same list it is given, so this
                        // reassignment keeps the same list.
                        result = checkProperty(properties, result, propertyToCheck);
                    }
                } catch (Exception e) {
                    result.add("Cannot check properties: " + e.getMessage());
                }

            }
            // clear cached property files so the next check reads them again
            propertyFiles.clear();
        }
        return result;
    }

    public boolean isDBErrors() {
        return isDBErrors;
    }

    public boolean isFSErrors() {
        return isFSErrors;
    }

    /**
     * Static cache of loaded config files keyed by location, so each file is read once per
     * checkFileSystem run however many keys it holds.
     */
    private static final Map<BackupUtility.ConfigKeys, Properties> propertyFiles = new HashMap<BackupUtility.ConfigKeys, Properties>();

    private List<String> checkProperty(Properties properties, List<String> result, Field propertyToCheck) {
        try {
            ConfigEntry metaData = propertyToCheck.getAnnotation(ConfigEntry.class);
            // Reads the static field's value, which is the key name looked up in the config file.
            String propertyName = (String) propertyToCheck.get(null);
            BackupUtility.ConfigKeys configKey = metaData.location();
            Properties prop = propertyFiles.get(configKey);
            if (prop == null) {
                prop = new Properties();
                // The file path comes from the merged properties. A missing location key gives a
                // null path, the constructor throws, and the catch below reports it.
                // try-with-resources closes the stream after loading.
                try (InputStream is = new FileInputStream(properties.getProperty(configKey.getValue()))) {
                    prop.load(is);
                }
                propertyFiles.put(configKey, prop);
            }
            // Only required entries are checked. A key that is present but empty counts as
            // present.
            if (metaData != null && metaData.required()) {
                String propertyValue = prop.getProperty(propertyName);
                if (propertyValue == null) {
                    result.add("Property: " + propertyName + " is missing in "
                            + properties.getProperty(configKey.getValue()));
                }
            }
        } catch (Exception ex) {
            result.add("General FileSystem Exception, please check installation: " + ex.getMessage());
            log.error("Exception: ", ex);
            this.isFSErrors = true;
        }
        // Recomputed from the size of the whole list, so a message from any earlier field in the
        // same run keeps the flag true. For example, if the first field fails and later ones pass,
        // the size stays 1 and the flag stays true.
        this.isFSErrors = result.size() > 0;
        return result;
    }

    @SuppressWarnings("unused")
    private boolean checkFileAvailability(Properties properties, String propertyKey, ConfigEntry metaData) {
        String path = properties.getProperty(propertyKey);

        if (!"".equals(metaData.containingDirectory())) {
            String containingDir;

            // When readDirFromProperty is set, containingDirectory names a property whose value is
            // the directory. Otherwise it is the directory itself.
            if (metaData.readDirFromProperty()) {
                containingDir = properties.getProperty(metaData.containingDirectory());
            } else {
                containingDir = metaData.containingDirectory();
            }

            path = containingDir + (containingDir.endsWith("/") || path.startsWith("/") ? "" : "/") + path;
        }

        File file = new File(path);
        return file.exists();
    }

    /**
     * Returns the mandant's config file contents, the global configuration and the repository
     * version text, keyed by short file name and sorted by ConfigFileOrder.
     */
    public List<Map.Entry<String, String>> readConfigFileContents(String sedexId) {
        Properties properties = propertyRepository.findByMandant(sedexId);

        Map<String, String> fileContents = new HashMap<String, String>();

        for (BackupUtility.ConfigKeys configKey : BackupUtility.ConfigKeys.values()) {
            if (!BackupUtility.ConfigKeys.GLOBAL_CONFIG.equals(configKey)) {
                String path = properties.getProperty(configKey.getValue());
                if (path != null) {
                    String[] pathParts = path.split("/");
                    // Keeps the text after the last "/", so "/x/y/config.properties" becomes
                    // "config.properties". Two files with the same short name overwrite each other
                    // in the map.
                    String shortFileName = pathParts[pathParts.length - 1];
                    try {
                        // getFileContents closes the stream itself, including when reading fails.
                        String content = getFileContents(new FileInputStream(path));
                        fileContents.put(shortFileName, content);
                    } catch (FileNotFoundException e) {
                        log.error("The file '" + properties.getProperty(configKey.getValue()) + "' does not exist!");
                    } catch (IOException e) {
                        log.error(e);
                    }
                }
            }
        }

        StringBuilder globalFile = new StringBuilder();
        // Renders the global configuration as key=value lines, in the Properties iteration order.
        for (Map.Entry<Object, Object> entry : fileRepository.getGlobalConfiguration().entrySet()) {
            globalFile.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
        }

        fileContents.put("global-config.location", globalFile.toString());

        fileContents.put("version.properties", getRepositoryVersionContent(sedexId));

        List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(fileContents.entrySet());
        Collections.sort(entries, new ConfigFileOrder());

        return entries;
    }

    private String getRepositoryVersionContent(String sedexId) {
        // Looked up from the Seam context at call time instead of being injected.
        DirectoryRepository dirRep = (DirectoryRepository) Component.getInstance("directoryRepository");
        File repoVersion = null;

        // If the mandant has a "version" property, that repository location is the version file.
        // Otherwise the file is version.properties inside the participants directory, if that
        // directory is known.
        if (propertyRepository.findByMandant(sedexId).getProperty("version") != null) {
            repoVersion = dirRep.getFileRepositoryLocation(sedexId, "version");
        } else {
            File participantsDir = dirRep.getFileRepositoryLocation(sedexId, "participants");
            if (participantsDir != null) {
                repoVersion = new File(participantsDir, "version.properties");
            }
        }

        String versionInfo;

        if (repoVersion != null) {
            try {
                versionInfo = getFileContents(new FileInputStream(repoVersion));
            } catch (Exception e) {
                log.warn("Error while reading version.properties: {0}", e.getMessage());
                versionInfo = "Error while reading version.properties, see log for details";
            }
        } else {
            versionInfo = "No repository version information found!";
        }

        return versionInfo;
    }

    /**
     * Reads the stream byte by byte, each byte taken as one character, and closes it.
     */
    private String getFileContents(FileInputStream in) throws IOException {
        // Bytes map to characters 0 to 255, so a multi-byte UTF-8 sequence shows up as several
        // separate characters.
        StringBuffer contents = new StringBuffer();
        int value;
        try {
            while ((value = in.read()) != -1) {

                contents.append(String.valueOf((char) value));
            }
        } finally {
            in.close();
        }
        return contents.toString();
    }

    private class ConfigFileOrder implements Comparator<Map.Entry<String, String>> {
        /**
         * Display order of known file names. An entry's position in this list is its sort rank.
         */
        private final ArrayList<String> fileOrder = new ArrayList<String>();

        public ConfigFileOrder() {
            fileOrder.add("repository.properties");
            fileOrder.add("config.properties");
            fileOrder.add("message-handler.properties");
            fileOrder.add("rules.xml");
            fileOrder.add("formservice.properties");
            fileOrder.add("version.properties");
            fileOrder.add("message-process.xml");
        }

        @Override
        public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
            // Subtracts list positions. A name not in the list gets -1, so it sorts before every
            // listed file; that includes the global-config.location entry. For example,
            // "rules.xml" (3) against "config.properties" (1) gives 2, so config.properties comes
            // first.
            return this.fileOrder.indexOf(o1.getKey()) - this.fileOrder.indexOf(o2.getKey());
        }
    }
}
