/*
 * Loads the product metadata once, when the application-scoped component is created, and serves
 * manufacturer, product name and version from it, with a fixed fallback for each key. The getters
 * read versionProperties, so loadVersionProperties must have run first.
 */
package ch.admin.smclient.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.log.Log;

/**
 * Provides manufacturer, product name and product version of this build.
 */
@Name("productVersion")
@AutoCreate
@Scope(ScopeType.APPLICATION)
public class ProductVersion {

    @Logger
    Log log;

    private static final String MANUFACTURER_KEY = "manufacturer";

    private static final String PRODUCT = "product";

    private static final String PRODUCT_VERSION = "productVersion";

    private String version;

    private Properties versionProperties;

    @Create
    public void loadVersionProperties() {
        versionProperties = new Properties();
        // The file is read from the classpath root. If it is missing or loading fails, the
        // properties stay empty and the getters return their defaults.
        try (InputStream in = getClass().getResourceAsStream("/product-version.properties")) {
            if (in == null) {
                // Throwing here sends a missing resource into the same catch as a failed load, so
                // both cases produce one warning.
                throw new IOException("no /product-version.properties");
            }
            versionProperties.load(in);
        } catch (IOException e) {
            log.warn("w-0430 | could not load version properties, something wrong with this build");
        }
    }

    public String getManufacturer() {
        return versionProperties.getProperty(MANUFACTURER_KEY, "Example Software Vendor");
    }

    public String getProduct() {
        return versionProperties.getProperty(PRODUCT, "sM-Client");
    }

    public String getProductVersion() {
        // The version is worked out on the first call and cached, so later calls skip the lookup
        // and the trimming.
        if (version == null) {
            version = versionProperties.getProperty(PRODUCT_VERSION, "unknown");
            // Only the text before the first hyphen is kept, e.g. "2.4.0-RC1" becomes "2.4.0". The
            // fallback "unknown" has no hyphen and stays as it is.
            int index = version.indexOf("-");
            if (index != -1) {
                version = version.substring(0, index);
            }
        }
        return version;
    }

    @Override
    public String toString() {
        return getProductVersion();
    }

}
