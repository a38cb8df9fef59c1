/*
 * Loads the properties file once, right after construction. Manufacturer and product fall back to
 * fixed defaults when their keys are absent. The version is read lazily, cut at the first hyphen
 * and cached on first use.
 */
package ch.admin.smclient.service;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Provides the product information read from the product-version.properties resource on the classpath.
 */
@Component
public class ProductVersion {

	private static final Logger log = LoggerFactory.getLogger(ProductVersion.class);

	private static final String MANUFACTURER_KEY = "manufacturer";
	private static final String PRODUCT = "product";
	private static final String PRODUCT_VERSION = "productVersion";

	private String version;
	private Properties versionProperties;

	public @PostConstruct
	void loadVersionProperties() {
		versionProperties = new Properties();
		// The resource is loaded with a leading slash, so it is looked up from the classpath
		// root and not from this class's package.
		try (InputStream in = getClass().getResourceAsStream("/product-version.properties")) {
			if (in != null) {
				versionProperties.load(in);
			} else {
				log.warn("w-0430 | could not load version properties, something wrong with this build");
			}
		} catch (IOException e) {
			log.warn("w-0430 | could not load version properties, something wrong with this build");
		}
	}

	public String getManufacturer() {
		return versionProperties.getProperty(MANUFACTURER_KEY, "Sample Vendor Inc");
	}

	public String getProduct() {
		return versionProperties.getProperty(PRODUCT, "sM-Client");
	}

	/**
	 * Depends on loadVersionProperties having run. "1.2.3-SNAPSHOT" becomes "1.2.3", and a value
	 * without a hyphen is kept whole. After the first call the cached value is returned and the
	 * properties are not read again.
	 */
	public String getProductVersion() {
		if (version == null) {
			version = versionProperties.getProperty(PRODUCT_VERSION);
			int index = version == null ? -1 : version.indexOf('-');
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
