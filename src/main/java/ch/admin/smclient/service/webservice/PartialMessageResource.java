/*
 * Offers a REST endpoint for partial messages. A POST stores an XML body through
 * PartialMessageService and answers with a browser URL to the compose page for the new id. A GET
 * returns a stored message as UTF-8 text. The POST keeps the id in a field that createUrl reads,
 * so registering must happen before the URL is built.
 */
package ch.admin.smclient.service.webservice;

import ch.admin.smclient.service.partialMessage.PartialMessage;
import ch.admin.smclient.service.partialMessage.PartialMessageService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.ejb.EJB;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

@Path("/formservice/partialMessage")
public class PartialMessageResource {
	private static final Logger log = Logger
			.getLogger(PartialMessageResource.class);
	@EJB
	PartialMessageService partialMessageService;
	public static final String PATH = "/formservice/partialMessage";
	public static final String DEFAULT_CHARSET = "UTF-8";
	/**
	 * Set by createPartialMessage and read by createUrl during the same POST.
	 */
	private Integer id;

	@POST
	@Consumes({ MediaType.APPLICATION_XML + ";charset=" + DEFAULT_CHARSET,
			MediaType.APPLICATION_XML })
	@Produces(MediaType.TEXT_PLAIN)
	public String createPartialMessage(InputStream is,
			@Context UriInfo uriInfo) {
		String xml = null;
		try {
			// The body is decoded as UTF-8, even when the request names no charset.
			xml = IOUtils.toString(is, DEFAULT_CHARSET);
			log.info(xml);
			id = partialMessageService.registerMessage(xml);
		} catch (IOException e) {
			log.error("error while reading request", e);
			throw new WebApplicationException(e,
					Response.Status.INTERNAL_SERVER_ERROR);
		}

		return createUrl(uriInfo);
	}

	private String createUrl(UriInfo uriInfo) {
		String baseUriString = uriInfo.getBaseUri().toString();
		String sep = "/";
		String[] split = baseUriString.split(sep);
		String smclientUriString = split[0] + sep + split[1] + sep + split[2]
				+ sep + split[3] + sep;

		UriBuilder uriBuilder = UriBuilder.fromUri(smclientUriString
				+ "compose-partial.seam");
		uriBuilder.queryParam("id", id);
		return uriBuilder.build().toString();
	}

	@GET
	@Path("{id}")
	@Produces({ MediaType.APPLICATION_XML + ";charset=" + DEFAULT_CHARSET,
			MediaType.APPLICATION_XML, MediaType.TEXT_PLAIN })
	public Response getPartialMessage(@PathParam("id") Integer id) {
		byte[] result;
		try {
			log.error("REST GET with id=" + id);
			PartialMessage partialMessage = partialMessageService
					.getPartialMessage(id);
			// An unknown id yields 204 No Content rather than an error status.
			if (partialMessage == null) {
				return Response.noContent().status(204).build();
			}
			result = partialMessage.toString().getBytes(DEFAULT_CHARSET);
		} catch (UnsupportedEncodingException e) {
			log.error("UTF-8 not supported", e);
			return Response.serverError().entity(e.getMessage()).build();
		}
		// The response type is set to text/plain here, whatever type the Accept header matched.
		return Response.ok(result).type(MediaType.TEXT_PLAIN).build();
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
