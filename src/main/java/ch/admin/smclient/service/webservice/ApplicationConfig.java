/*
 * Registers the three JAX-RS resource classes under the seam/resource/rest base path. A resource
 * left out of this set is not served.
 */
package ch.admin.smclient.service.webservice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("seam/resource/rest")
public class ApplicationConfig extends Application {

	public Set<Class<?>> getClasses() {
		return new HashSet<Class<?>>(Arrays.asList(
				PartialMessageResource.class, DLQResource.class,
				QueueStatsResource.class));
	}

}
