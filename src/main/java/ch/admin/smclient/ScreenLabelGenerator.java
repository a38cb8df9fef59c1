/*
 * Runs on application startup and again on each "ablage-updated" event, checking every mandant's
 * xsd_xslt directory in turn. When a directory holds no .properties file, each supported locale's
 * language XSL files are transformed with the classpath stylesheet /property-generation-xml.xsl
 * into properties files written beside them. A missing or non-directory folder throws
 * FileNotFoundException, which stops the loop before later mandants are processed.
 * Locale.setDefault(Locale.GERMAN) runs only after every mandant has passed.
 */
package ch.admin.smclient;

import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.MandantRepository;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.international.LocaleConfig;
import org.jboss.seam.log.Log;

/**
 * ScreenLabelGenerator generates the *.properties files from the language *.xsl files
 * if no properties are present yet.
 */
@Name("screenLabelGenerator")
public class ScreenLabelGenerator {

	@Logger
	Log log;

	@In
	DirectoryRepository directoryRepository;

	@In
	FileRepository fileRepository;

	@In
	MandantRepository mandantRepository;

	@Observer("org.jboss.seam.postInitialization")
	public void checkPresentsOfLabelFiles() throws IOException, TransformerException {

		List<Mandant> mandanten = mandantRepository.findAll();

		for (Mandant mandant : mandanten) {
			String sedexId = mandant.getSedexId();
			// Each mandant's labels live under its own xsd_xslt repository location, resolved from
			// its sedex id.
			File dir = directoryRepository.getFileRepositoryLocation(sedexId, "xsd_xslt");

			if (!dir.exists()) {
				throw new FileNotFoundException("Directory " + dir + " does not exist for mandant " + sedexId);
			}

			if (!dir.isDirectory()) {
				throw new FileNotFoundException("Directory " + dir + " is not a directory for mandant " + sedexId);
			}
			generateScreenLabels(dir);
		}

		// set the default locale to German
		Locale.setDefault(Locale.GERMAN);
	}

	@Observer("ablage-updated")
	public void updateCache() throws IOException, TransformerException {
		// Reruns the full startup check, so a directory that already has any .properties file is
		// left untouched.
		checkPresentsOfLabelFiles();
	}

	private void generateScreenLabels(File dir) throws TransformerException, FileNotFoundException {
		// The search is recursive, so a single .properties file anywhere below dir skips
		// generation for every language.
		Collection<File> files = FileUtils.listFiles(dir, new String[] { "properties" }, true);

		if (files == null || files.isEmpty()) {
			log.debug("no screen label properties found so going to create them");
			for (String language : getSupportedLocales()) {
				// For language "fr", the filter "*-language*fr.xsl" matches
				// "eCH-0058-language-fr.xsl" in any subfolder.
				files = FileUtils.listFiles(dir, new WildcardFileFilter("*-language*" + language + ".xsl"),
				        TrueFileFilter.INSTANCE);
				generateScreenLabelFile(files, language);
			}
		}
	}

	List<String> getSupportedLocales() {
		return LocaleConfig.instance().getSupportedLocales();
	}

	private void generateScreenLabelFile(Collection<File> files, String language) throws TransformerException,
	        FileNotFoundException {
		TransformerFactory factory = TransformerFactory.newInstance();
		BufferedOutputStream bos = null;
		InputStream xsltStream = getClass().getResourceAsStream("/property-generation-xml.xsl");
		StreamSource xslt = new StreamSource(xsltStream);
		Transformer transformer;
		try {
			// The stylesheet stream is closed once the Transformer is built, and that one
			// Transformer is reused for all matched files of this language.
			transformer = factory.newTransformer(xslt);
		} finally {
			IOUtils.closeQuietly(xsltStream);
		}

		for (File xml : files) {
			try {
				String baseName = FilenameUtils.removeExtension(xml.getName());

				Source source = new StreamSource(xml);
				// Cuts at the last '-' and appends the language, so "eCH-0058-language-fr" becomes
				// "eCH-0058-languagefr.properties", in the XSL file's own folder.
				String outputName = baseName.substring(0, baseName.lastIndexOf('-')) + language + ".properties";
				File output = new File(xml.getParent(), outputName);
				bos = new BufferedOutputStream(new FileOutputStream(output));

				StreamResult result = new StreamResult(bos);
				transformer.transform(source, result);
			} finally {
				// Closes the stream per file, so a failed transform still releases the output file
				// before the exception propagates.
				IOUtils.closeQuietly(bos);
			}
		}
	}

}
