/*
 * Parses XML Schema files into XSOM schema sets, resolving referenced schemas through an XML
 * catalog file fetched per sedex id, and keeps each result in a map shared by all callers of this
 * application-wide component. parseCurrentSchema takes the file name from the session and the
 * sedex id from the current user. It then calls the caching parseSchema, which on a miss builds a
 * fresh parser, catalog resolver and logging error handler. The creation hook sets a system
 * property before any parse through this component.
 */
package ch.admin.smclient.schema;

import ch.admin.smclient.model.User;
import ch.admin.smclient.service.FileRepository;

import com.sun.xml.xsom.XSSchemaSet;
import com.sun.xml.xsom.parser.XSOMParser;
import com.sun.xml.xsom.util.DomAnnotationParserFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.xml.resolver.CatalogManager;
import org.apache.xml.resolver.tools.CatalogResolver;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.contexts.Contexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

@Name("schemaParser")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class SchemaParser {

	private static final Logger log = LoggerFactory
			.getLogger(SchemaParser.class);
	
	public static final String SCHEMA_FILENAME_KEY = "schemaFileName";

	/**
	 * Runs when Seam creates the component; the property is JVM-wide, not limited to this
	 * component's parsers.
	 */
	@Create
	public void initProperties() {
		// This property tells the catalog library not to complain if the catalog files don't exist
		System.setProperty("xml.catalog.ignoreMissing", "true");
	}
	
	// Parsed schemas, keyed by schema file name
	private Map<String, XSSchemaSet> parsedSchemas = Collections.synchronizedMap(new HashMap<String, XSSchemaSet>());

	/**
	 * Logs each SAX problem at info level with its message, system id, line and column. None of
	 * the three callbacks throws, so the handler itself never aborts a parse.
	 */
	public class ErrorReporter implements ErrorHandler {

		 /** Where to report the errors. */
	  private final PrintStream out;
	  
	  /** Constructs a error handler that reports errors to the given stream. */
	  public ErrorReporter( PrintStream o ) {
	    this.out = o;
	  }
	  
	  /** Constructs a error handler that reports errors to the given stream. */
	  public ErrorReporter( OutputStream o ) {
	    this(new PrintStream(o));
	  }

	  public void warning( SAXParseException e ) throws SAXException {
	    print("[Warning]",e);
	  }
	  
	  public void error( SAXParseException e ) throws SAXException {
	    print("[Error  ]",e);
	  }
	  
	  public void fatalError( SAXParseException e ) throws SAXException {
	    print("[Fatal  ]",e);
	  }
	  
	  private void print( String header, SAXParseException e ) {
	    log.info( "{} exception: {}", header, e.getMessage() );
	    log.info( "{} Line {} at {}",
	    		                    new Object[] {e.getSystemId(),
	    		                    Integer.toString(e.getLineNumber()), 
	    		                   Integer.toString(e.getColumnNumber())
	    		                  });
	  }
	}
	
	/**
	 * The catalog path is set on a CatalogManager private to this call, which uses its own
	 * catalog rather than the shared static one.
	 */
	public XSSchemaSet parseSchema(String fileName, File catalog) throws IOException, SAXException {
		XSOMParser reader = new XSOMParser();
		reader.setAnnotationParser(new DomAnnotationParserFactory());
		CatalogManager catalogManager = new CatalogManager();
		catalogManager.setUseStaticCatalog(false);
		catalogManager.setCatalogFiles(catalog.getAbsolutePath());
		reader.setEntityResolver(new CatalogResolver(catalogManager));
		// fileName must be a full URL string with a scheme such as file: or http:. A bare path
		// makes the constructor throw MalformedURLException, which is an IOException.
		URL schemaLocation = new URL(fileName);
		ErrorHandler errorHandler = new ErrorReporter(System.err);
		reader.setErrorHandler(errorHandler);
		reader.parse(schemaLocation.openStream());
		return reader.getResult();
	}
	
	/**
	 * Looks up the Seam fileRepository component on every call.
	 */
	File getCatalogFile(String sedexId) throws IOException {
		FileRepository repo = (FileRepository) Component.getInstance("fileRepository");
		return repo.getCatalogWithPublicReferences(sedexId);
	}

	/**
	 * The cache key is the file name alone. Once a file is parsed, later calls with a different
	 * sedexId get the same schema set and fetch no catalog. On failure the exception is wrapped in
	 * a RuntimeException and nothing is cached, so the next call tries again.
	 */
	public XSSchemaSet parseSchema(String sedexId, String fileName) {
		XSSchemaSet schema = parsedSchemas.get(fileName);
		if (schema == null) {
			try {
				schema = parseSchema(fileName, getCatalogFile(sedexId));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			parsedSchemas.put(fileName, schema);
		} 
		return schema;
	}
	
	public XSSchemaSet parseCurrentSchema()  {
		User user = (User) Component.getInstance("user");
		
		// A caller must first store the file name in the session under SCHEMA_FILENAME_KEY; a
		// missing name ends in a RuntimeException from parseSchema.
		String fileName = (String) Contexts.getSessionContext().get(SchemaParser.SCHEMA_FILENAME_KEY);
		return  parseSchema(user.getMandantSedexId(), fileName);
	}

	/**
	 * Returns the application-scoped instance held in Seam's application context.
	 */
	public static SchemaParser instance() {
		return (SchemaParser) Component
				.getInstance(SchemaParser.class, ScopeType.APPLICATION);
	}

}
