/*
 * Maps HTTP requests under /dlq onto the injected DLQMonitor bean, one monitor call per request,
 * and turns each result into a status code. GET returns the monitor's JSON text unchanged. PATCH
 * and DELETE on /first requeue or drop the head message. Any exception from the monitor propagates
 * out of the resource method.
 */
package ch.admin.smclient.service.webservice;

import ch.admin.smclient.process.queue.DLQMonitor;

import javax.ejb.EJB;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * The DLQ resource is to requeue or drop a message from DLQ or to simply list
 * all messages.
 *
 */
@Path("/dlq")
public class DLQResource {

    @EJB
    private DLQMonitor monitor;
    
    private static final Logger log = Logger.getLogger(DLQResource.class);
    
    @GET
    @Produces("application/json")
    public Response listDLQContent() throws Exception {
        String content = monitor.collectContentAsJson();
        log.debug("Requested DLQ content=" + content);
        return Response.ok(content).build();
    }
    
    @GET
    @Path("/health")
    @Produces("text/plain")
    public Response health() throws Exception {
        final boolean hasMessages = monitor.hasMessages();
        log.debug("Checking health hasMessages=" + hasMessages);
        // The mapping is inverted: any queued message yields 500 and only an empty queue yields
        // 200, so the check fails while messages remain.
        return hasMessages ? Response.serverError().build() : Response.ok().build();
    }
    
    @Patch
    @Path("/first")
    @Produces("text/plain")
    public Response requeueFirst() throws Exception {
        final boolean done = monitor.requeueFirst();
        log.debug("Requeueing success=" + done);
        // A false result maps to 304 Not Modified rather than an error status.
        return done ? Response.ok().build() : Response.notModified().build();
    }
    
    @DELETE
    @Path("/first")
    @Produces("text/plain")
    public Response dropFirst() throws Exception {
        final boolean done = monitor.dropFirst();
        log.debug("Drop first success=" + done);
        return done ? Response.ok().build() : Response.notModified().build();
    }
}
