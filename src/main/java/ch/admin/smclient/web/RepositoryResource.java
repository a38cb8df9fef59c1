/*
 * Serves files from a mandant's documentation directory over HTTP. getResource takes the URI part
 * after /repository and resolves a language variant through getRepositoryFile. It checks that the
 * file exists and lies inside the documentation directory, then streams it with a MIME type
 * derived from its name. A missing sedexId falls back to the first admin mandant, and a missing
 * locale to the selected one. The component is application-scoped and bypasses interceptors, so
 * its repositories are looked up on each call rather than injected.
 */
package ch.admin.smclient.web;

import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.MandantRepository;
import ch.admin.smclient.util.MimeTypeUtil;
import ch.admin.smclient.util.ServicesUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.international.LocaleSelector;
import org.jboss.seam.web.AbstractResource;

/**
 * 
 * Serves repository resources under the /repository path, starting from the
 * documentation directory of the mandant.
 * 
 */
@Name("repositoryResource")
@Scope(ScopeType.APPLICATION)
@BypassInterceptors
public class RepositoryResource extends AbstractResource {

	MandantRepository mandantRepository;

	/**
	 * Maps a page's directory to a short location key, e.g. "/smclient/compose/new.xhtml" gives
	 * "compose" in getLocation. Paths not listed give null.
	 */
	private static Map<String, String> map = new HashMap<String, String>() {
		{
			put("/smclient", "login");
			put("/smclient/outlook", "outlook");
			put("/smclient/compose", "compose");
			put("/smclient/audit", "audit");
			put("/smclient/testplatform", "testplatform");
		}
	};

	public String getLocation(String pageLocation) {
		// A path without any slash makes lastIndexOf return -1, and substring then throws.
		pageLocation = pageLocation.substring(0, pageLocation.lastIndexOf("/"));
		return map.get(pageLocation);
	}

	/**
	 * Tries name_<user language>.ext, then name_<default locale>.ext, then the plain name, all
	 * inside the documentation directory. For "guide.pdf", a German user and a default locale of
	 * en_US, it tries guide_de.pdf, then guide_en_US.pdf, then guide.pdf. The default locale uses
	 * its full toString, country included, while the user locale uses only its language. The
	 * plain-name file is returned even when it does not exist.
	 */
	public File getRepositoryFile(String sedexId, String fileName, Locale userLocale) throws IOException {
		if (userLocale == null) {
			userLocale = Locale.getDefault();
		}

		StringBuilder name = new StringBuilder();
		name.append(FilenameUtils.removeExtension(fileName));
		name.append("_");

		StringBuilder name2 = new StringBuilder(name);

		// append current userLanguage
		name.append(userLocale.getLanguage()).append('.');
		name.append(FilenameUtils.getExtension(fileName));

		name2.append(Locale.getDefault()).append('.');
		name2.append(FilenameUtils.getExtension(fileName));

		File documentationDirectory = getDirectoryRepository().getDocumentationLocation(sedexId);

		// look for localized files
		File localisedFile = new File(documentationDirectory, name.toString());
		File defaultLocaleFile = new File(documentationDirectory, name2.toString());

		if (localisedFile.exists()) {
			return localisedFile;
		}

		// search in default locale
		if (defaultLocaleFile.exists()) {
			return defaultLocaleFile;
		}

		return new File(documentationDirectory, fileName);
	}

	public void getResource(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String locale = request.getParameter("locale");
		String sedexId = request.getParameter("sedexId");
		if (StringUtils.isBlank(sedexId)) {
			// An empty admin list makes get(0) throw.
			sedexId = getMandantRepository().findAllAdmin().get(0).getSedexId();
		}

		Locale language = StringUtils.isNotBlank(locale) ? new Locale(locale) : LocaleSelector.instance().getLocale();

		String uri = request.getRequestURI();
		// Everything after the first "/repository" in the URI becomes the file name, leading slash
		// included, e.g. "/ctx/repository/help/a.html" gives "/help/a.html".
		String file = uri.substring(uri.indexOf(getResourcePath()) + getResourcePath().length());
		File repositoryFile = getRepositoryFile(sedexId, file, language);
		File documentationDirectory = getDirectoryRepository().getDocumentationLocation(sedexId);

		// Missing files and names that resolve outside the directory, for example through "..",
		// both redirect to the not-found page.
		if (!repositoryFile.exists() || !isWithinDirectory(documentationDirectory, repositoryFile)) {
			response.sendRedirect(request.getContextPath() + "/not-found.seam");
		} else {
			OutputStream out = response.getOutputStream();
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(repositoryFile));
			try {
				// The content type is set before any bytes are copied so that it goes out with the
				// headers. Both streams are closed in finally even when the copy fails.
				response.setContentType(MimeTypeUtil.getMostSpecificMimeType(repositoryFile.getName(), false));
				IOUtils.copy(bis, out);
				response.flushBuffer();
			} finally {
				IOUtils.closeQuietly(bis);
				IOUtils.closeQuietly(out);
			}
		}
	}

	private static boolean isWithinDirectory(File directory, File file) throws IOException {
		// A null directory counts as the working directory. Comparing canonical Paths matches
		// whole name elements, so "/docs2/x" is not inside "/docs".
		File base = directory != null ? directory : new File("");
		return file.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
	}

	private MandantRepository getMandantRepository() {
		return ServicesUtil.getComponent(mandantRepository, MandantRepository.class);
	}

	public String getResourcePath() {
		return "/repository";
	}

	DirectoryRepository getDirectoryRepository() {
		return (DirectoryRepository) Component.getInstance("directoryRepository");
	}
}
