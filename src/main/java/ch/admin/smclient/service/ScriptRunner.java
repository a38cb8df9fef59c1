/*
 * Command-line tool that takes every zip message in a directory, parses it and runs it through a
 * MultiScriptHandler outside any container. Options are declared once in the static block and
 * parsed into the static commandLine before anything else, because isDebug and the factory methods
 * read it. The factories wire FileRepository, DirectoryRepository, MessageProcessConfiguration and
 * PdfRenderer by hand, each fed a DummyPropertyRepository that holds only the file locations given
 * on the command line. One DirectoryRepository is cached statically and shared by the file
 * repository and the renderer.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.service.script.MultiScriptHandler;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.FileUtils;

public class ScriptRunner {

	private static Options options = new Options();
	/**
	 * Null until parseCommandLine runs; isDebug calls hasOption on it, so any factory called
	 * earlier would throw a NullPointerException.
	 */
	private static CommandLine commandLine;
	private static MultiScriptHandler scriptHandler;
	private static boolean debug = false;
	/**
	 * Lazily built by createDirectoryRepository and then reused, so the file repository and the
	 * renderer hold the same instance.
	 */
	private static DirectoryRepository directoryRepository;
	/**
	 * Used both as the id of the single Mandant set on every message and as the id passed to
	 * handle.
	 */
	private static final String SEDEX_ID = "dummy";

	static {
		// mp, r, mh and c are required, so parse throws a ParseException when any is missing; dir
		// is optional and main falls back to the current directory.
		Option mp = new Option("mp", "messageProcess", true, "give the location of the message-process.xml");
		mp.setRequired(true);
		mp.setArgName("message-process.xml");
		Option repositoryProperties = new Option("r", "repositoryProp", true,
				"give the location of the repository.properties");
		repositoryProperties.setRequired(true);
		repositoryProperties.setArgName("repository.properties");
		Option messageHandlerConfigLocation = new Option("mh", "messageHandler", true,
				"give the location of the message-handler.properties");
		messageHandlerConfigLocation.setRequired(true);
		messageHandlerConfigLocation.setArgName("message-handler.properties");
		Option dir = new Option("dir", "dir", true,
				"directory where the messages (*.zip) are stored. default: current directory");
		dir.setArgName("dir");
		Option config = new Option("c", "config", true, "location of the config.properties");
		config.setRequired(true);
		config.setArgName("config.properties");
		// Plain flags without an argument, checked only with hasOption.
		options.addOption("sub", "all", false, "include subdirectories.");
		options.addOption("d", "debug", false, "enable debug messages to the console");
		options.addOption(mp);
		options.addOption(repositoryProperties);
		options.addOption(messageHandlerConfigLocation);
		options.addOption(dir);
		options.addOption(config);
	}

	/**
	 * @param args
	 *            Messages(*zip) im Verzeichnis ablegen und entsteht ein PDF
	 */
	public static void main(String... args) throws IOException {

		try {
			parseCommandLine(args);
			// Every location is checked before any zip is listed or any handler built, so a wrong
			// path stops the run early.
			File messageHandlerLocation = new File(commandLine.getOptionValue("mh"));
			checkFileExists(messageHandlerLocation);
			File repositoryLocation = new File(commandLine.getOptionValue('r'));
			checkFileExists(repositoryLocation);
			File directory = new File(commandLine.getOptionValue("dir", "."));
			checkFileExists(directory);
			File messageProcessLocation = new File(commandLine.getOptionValue("mp"));
			checkFileExists(messageProcessLocation);
			File configLocation = new File(commandLine.getOptionValue("c"));
			checkFileExists(configLocation);
			// The sub flag decides whether subdirectories are searched as well.
			Collection<File> files = FileUtils.listFiles(directory, new String[] { "zip" }, commandLine.hasOption("sub"));

			MessageHandler messageHandler = createMessageHandler();
			createScriptHandler(messageProcessLocation, configLocation, repositoryLocation, messageHandlerLocation);
			System.out.println("Start to run script. Don't modify or delete files in " + directory);
			// One Mandant object is shared by all messages of the run.
			Mandant mandant = new Mandant(SEDEX_ID);
			for (File zipmessage : files) {
				Message msg = messageHandler.parseMessage(zipmessage);
				msg.setMandant(mandant);
				System.out.println("processing " + zipmessage);
				// Files are handled one after the other; an IOException stops the loop and leaves
				// main, since main declares it.
				scriptHandler.handle(msg, SEDEX_ID);
			}
		} catch (ParseException e) {
			System.out.println(e.getMessage());
			printCommandLineHelp();
			return;
		}

	}

	private static void createScriptHandler(File messageProcessLocation, File configLocation, File repositoryLocation,
			File messageHandlerLocation) {
		scriptHandler = new MultiScriptHandler();
		scriptHandler.setLog(new SeamLog(isDebug()));
		FileRepository fileRepository = createFileRepository(configLocation, messageHandlerLocation, repositoryLocation);
		scriptHandler.setFileRepository(fileRepository);
		MessageProcessConfiguration mpc = createMessageProcessConfiguration(messageProcessLocation);
		scriptHandler.setMessageProcessConfiguration(mpc);
		scriptHandler.setPdfRenderer(createRenderer(messageHandlerLocation, repositoryLocation, fileRepository));
	}

	/**
	 * Once the d flag has been seen, debug stays true for every later call.
	 */
	private static boolean isDebug() {
		if (commandLine.hasOption("d")) {
			debug = true;
		}
		return debug;
	}

	private static void checkFileExists(File f) {
		// Ends the JVM with status 1, so none of the later checks or processing run.
		if (!f.exists()) {
			System.out.println(f + " doesn't exist. Program will stop");
			System.exit(1);
		}
	}

	private static void parseCommandLine(String[] args) throws ParseException {
		CommandLineParser parser = new PosixParser();
		commandLine = parser.parse(options, args);

	}

	private static void printCommandLineHelp() {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("scriptRunner", options, true);
	}

	/**
	 * The renderer gets the same fileRepository the script handler uses, plus the shared directory
	 * repository.
	 */
	private static PdfRenderer createRenderer(File messageHandlerLocation, File repositoryLocation, FileRepository fileRepository) {

		PdfRenderer renderer = new PdfRenderer();
		renderer.log = new SeamLog(isDebug());
		renderer.directoryRepository = createDirectoryRepository(messageHandlerLocation, repositoryLocation);
		renderer.fileRepository = fileRepository;
		return renderer;
	}

	private static DirectoryRepository createDirectoryRepository(File messageHandlerLocation, File repositoryLocation) {
		// Only the first call's locations are used; later calls return the cached instance and
		// ignore their arguments, which here are always the same files.
		if (directoryRepository == null) {
			directoryRepository = new DirectoryRepository(true);
			directoryRepository.log = new SeamLog(isDebug());
			Properties properties = new Properties();
			// The DirectoryRepository reads these two locations from its property repository
			// instead of from a database.
			properties.put("message-handler.location", messageHandlerLocation.toString());
			properties.put("repository.location", repositoryLocation.toString());
			directoryRepository.propertyRepository = new DummyPropertyRepository(properties);
		}
		return directoryRepository;
	}

	private static FileRepository createFileRepository(File configLocation, File messageHandlerLocation,
			File repositoryLocation) {
		FileRepository fileRepository = new FileRepository();
		fileRepository.log = new SeamLog(isDebug());
		fileRepository.directoryRepository = createDirectoryRepository(messageHandlerLocation, repositoryLocation);
		Properties properties = new Properties();
		// Only the config location is supplied; the directory locations come through the shared
		// directory repository.
		properties.put("config.location", configLocation.toString());
		fileRepository.propertyRepository = new DummyPropertyRepository(properties);
		return fileRepository;
	}

	private static MessageProcessConfiguration createMessageProcessConfiguration(File messageProcessLocation) {
		MessageProcessConfiguration configuration = new MessageProcessConfiguration();
		Properties prop = new Properties();
		// The configuration reads the message-process.xml location from this property.
		prop.put("message-process.location", messageProcessLocation.toString());
		configuration.propertyRepository = new DummyPropertyRepository(prop);
		return configuration;
	}

	private static MessageHandler createMessageHandler() {
		MessageHandler result = new MessageHandler();
		result.log = new SeamLog(isDebug());
		return result;

	}

	/**
	 * Replaces the database lookup with one fixed Properties object, returned unchanged for any
	 * sedexId or domain.
	 */
	public static class DummyPropertyRepository extends PropertyRepository {
		private Properties properties;

		public DummyPropertyRepository(Properties properties) {
			this.properties = properties;
		}

		@Override
		public Properties findByMandant(String sedexId) {
			return properties;
		}

		@Override
		public Properties findByMandantAndDomain(String sedexId, Domain domain) {
			return properties;
		}

		/** No global configuration: its defaults apply. */
		@Override
		public List<Property> findForAllMandantsAndDomainsByKey(String key) {
			// The returned list is immutable, so callers can read it but not add to it.
			return Collections.emptyList();
		}

	}

}
