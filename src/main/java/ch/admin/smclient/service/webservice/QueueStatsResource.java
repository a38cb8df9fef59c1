/*
 * Serves GET /queue by returning the JSON text built by the injected QueueMonitor bean with status
 * 200, unchanged and unlogged; exceptions from the monitor propagate out.
 */
package ch.admin.smclient.service.webservice;

import ch.admin.smclient.process.queue.QueueMonitor;

import javax.ejb.EJB;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * the Queue Stats resource lists the queue stats as JSON
 *
 */
@Path("/queue")
public class QueueStatsResource {

    @EJB
    private QueueMonitor monitor;
    
    private static final Logger log = Logger.getLogger(QueueStatsResource.class);
    
    @GET
    @Produces("application/json")
    public Response listQueueStats() throws Exception {
        String content = monitor.collectStatsAsJson();
        return Response.ok(content).build();
    }
}
