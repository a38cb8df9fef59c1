/*
 * A console tool that deletes old rows from a database shared by a message store and a jBPM
 * workflow engine. main parses the options and checks the datasource properties file. It then
 * builds one static JPA EntityManager from that file and either runs a numbered menu loop or
 * executes a single command. perform dispatches each Operation: message cleanup goes through the
 * EntityManager, while process definition and instance cleanup go through a JbpmContext whose
 * Hibernate session is opened from the same properties file. The properties file and the
 * EntityManager must be set up in main before any operation runs.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.ProcessMapping;
import ch.admin.smclient.service.util.HibernateUtil;
import ch.admin.smclient.service.util.SeamLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.persistence.Query;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.hibernate.Transaction;
import org.hibernate.classic.Session;
import org.jboss.seam.log.Log;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.db.GraphSession;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;

public class App {

  /**
   * Filled once by the static initializer before main runs; both parsing and the usage text read
   * it.
   */
  private static Options options = new Options();
  /**
   * Set by parseCommandLine; main only reads it after parsing succeeded.
   */
  private static CommandLine commandLine;
  /**
   * The menu loop repeats while this is true; EXIT clears it, and so does a message cleanup that
   * finds no EntityManager.
   */
  private boolean running = true;
  /**
   * One reader over standard input is shared by the menu and by the date and confirmation prompts,
   * so input lines are consumed strictly in order.
   */
  private BufferedReader in = new BufferedReader(new InputStreamReader(
      System.in));
  private Log log;
  /**
   * Static so that the SWITCH_DEBUG constant's long description can read it; the constructor
   * resets it to false.
   */
  private static boolean debug;
  private static File databasePropertiesFile;
  /**
   * Filled by getMessages and shrunk as messages are removed, so repeated cleanups in one session
   * reuse it.
   */
  private List<Message> cachedMessages;
  JbpmConfiguration jbpmConfig;
  /**
   * Created once by getEntityManagers; null means the connection failed, and main then stops.
   */
  static EntityManager entityManager;

  static {
    // The "ds" value defaults to ./datasource.properties in main; the "c" value is parsed as an
    // operation number by convertNumberCommand.
    Option datasourcePropertiesLocation = new Option("ds", "datasource", true,
        "location of the datasource properties [datasource.properties]");
    datasourcePropertiesLocation.setArgName("datasource properties file location");
    options.addOption(datasourcePropertiesLocation);
    Option batchCommand = new Option("c", "command", true,
        "[Optional] number of the command to trigger. Programm will exit after this command.");
    batchCommand.setArgName("batch command");
    options.addOption(batchCommand);
    options.addOption("h", "help", false, "show usage");
    options.addOption("d", "debug", false, "Enable debug mode");
  }

  /**
   * Because debug is reset here, the -d flag must be applied after construction, which main does
   * through SWITCH_DEBUG.
   */
  public App() {
    debug=false;
    jbpmConfig = JbpmConfiguration.getInstance();
    log = new SeamLog(debug);
  }

  public static void main(String[] args) {
    System.out.println("starting app");

    // A parse failure prints the parser's message and the usage, then ends without touching the
    // database.
    try {
      parseCommandLine(args);
    } catch (ParseException e) {
      System.out.println(e.getMessage());
      printCommandLineHelp();

      return;
    }

    boolean help = commandLine.hasOption("h");
    if (!help) {
      databasePropertiesFile = new File(commandLine.getOptionValue("ds",
          "./datasource.properties"));

      // Ends the process with status 1 if the properties file is missing.
      checkFileExists(databasePropertiesFile);

      App app = new App();
      String batchCommand = commandLine.getOptionValue("c");
      boolean interactive = batchCommand == null;
      // The constructor has just set debug to false, so this toggle always turns debug on.
      if (commandLine.hasOption("d")) {
        app.perform(Operation.SWITCH_DEBUG);
      }
      // The return value is ignored; the result is read through the static field below.
      getEntityManagers();
      if (entityManager != null) {
        System.out.println("app initialized");
        if (interactive) {
          app.showMenu();
        } else {
          // In batch mode, "-c 3" runs CLEAN_MESSAGES, while "-c 9" or "-c x" yields null, so
          // nothing runs but "good bye." is still printed.
          Operation command = app.convertNumberCommand(batchCommand);
          System.out.println("Performing command: " + command);
          if (command != null) {
            app.perform(command);
          }
        }
        System.out.println("good bye.");
      } else {
        System.out
            .println("Connection to database not available. Programm will exit");
      }
    } else {
      printCommandLineHelp();
    }
  }

  private void showMenu() {

    while (running) {
      System.out.println("Please choose an option below: ");
      System.out.println("------------------------------");
      for (Operation op : Operation.values()) {
        System.out.println(op.getNumber() + ".\t" + op.getShortDesc());
        if (op.getLongDesc() != null) {
          System.out.println(op.getLongDesc());
        }
      }

      System.out
          .println("Enter the number of the operation you want to perform");

      Operation chosen = null;

      // convertNumberCommand already returns null for bad input, so the loop repeats until a
      // number matching an Operation is read. The end of input exits.
      while (chosen == null) {
        try {
          String input = in.readLine();
          // Treating end of input as EXIT keeps the loop from reading null forever.
          chosen = input == null ? Operation.EXIT : convertNumberCommand(input);
        } catch (Exception e) {
          System.out.println("Please enter a valid number (1-"
              + Operation.values().length + ")");
        }
      }
      perform(chosen);
    }
  }

  /**
   * Catches both the NumberFormatException from parsing and the IllegalArgumentException from
   * Operation.valueOf, prints the valid range (1-5 with five constants) and returns null.
   */
  private Operation convertNumberCommand(String input) {
    try {
      int opNumber = Integer.parseInt(input);
      return Operation.valueOf(opNumber);
    } catch (Exception e) {
      System.out.println("Please enter a valid number (1-"
          + Operation.values().length + ")");
    }
    return null;
  }

  private void perform(Operation chosen) {
    // CLEAN_PROCESS_DEFINITION and CLEAN_PROCESS_INSTANCES share the jBPM path; CLEAN_MESSAGES
    // uses the JPA path.
    switch (chosen) {
    case CLEAN_PROCESS_DEFINITION:
    case CLEAN_PROCESS_INSTANCES:
      performJbpmOpertation(chosen);
      break;
    case CLEAN_MESSAGES:
      peformSmClientOperation(chosen);
      break;
    case EXIT:
      running = false;
      System.out.println("program terminated");
      break;
    case SWITCH_DEBUG:
      debug = !debug;
      // The constructor always assigns a SeamLog, so this cast holds; the console output follows
      // the flag that the menu text shows.
      SeamLog l = (SeamLog) log;
      l.setLogToConsole(debug);
      break;
    }
  }

  private void peformSmClientOperation(Operation chosen) {
    if (entityManager != null) {
      switch (chosen) {
      case CLEAN_MESSAGES:
        performCleanMessages();
        return;
      default:
        throw new IllegalArgumentException(chosen.name()
            + "is not a valid argument");
      }
    } else {
      System.out
          .println("Entity Manager not initialized. See error on startup");
      System.out.println("Program will exit");
      // Clearing the flag makes the menu loop end right after this call returns.
      running = false;
    }
  }

  /**
   * Reads a cutoff date and a confirmation, then removes the process mappings and the messages in
   * one JPA transaction.
   */
  private void performCleanMessages() {
    System.out
        .println("Enter a date to delete all messages older than this date");
    // The patterns are tried in order and the first that parses the input wins, so a month-only or
    // year-only input means the first day of that month or year.
    String[] dateFormats = { "dd.MM.yyyy", "MM.yyyy", "yyyy" };
    String dateInput = null;
    Date date = null;

    while (date == null) {
      try {
        System.out.println(Arrays.toString(dateFormats));
        dateInput = in.readLine();
        // A null line means end of input; the cleanup is cancelled before anything is deleted.
        if (dateInput == null) {
          System.out.println("canceled");
          return;
        }
        date = DateUtils.parseDate(dateInput, dateFormats);
      } catch (Exception e) {
        System.out.println("Invalid date");
      }
    }

    // The 1$ index makes all three fields come from the same date argument, printed as
    // day.month.year.
    System.out.println("Warning: This will delete all messages before "
        + String.format("%1$td.%1$tm.%1$tY", date) + " for all mandants.");

    // An empty line or end of input keeps the default "N", which ends the loop and cancels; any
    // other text repeats the question.
    String answer = "N";

    do {
      try {
        System.out.println("Are you sure you want to continue? (y/N)");
        String input = in.readLine();
        if (StringUtils.length(input) > 0) {
          answer = input;
        }
      } catch (IOException e) {
      }
    } while (!"n".equalsIgnoreCase(answer) && !"y".equalsIgnoreCase(answer));
    // Only a "y" answer, in any case, reaches the deletion.
    if (!"n".equalsIgnoreCase(answer)) {
      int count;
      // Messages are loaded before the mapping query; the cached list is used when it is not
      // empty.
      List<Message> list = getMessages();

      // The mappings use the same rule as the messages below: a strict "before" on lastChange, or
      // a null lastChange.
      Query query = entityManager
          .createQuery("select pm from ProcessMapping pm, Message m where pm.messageId = m.messageId and (m.lastChange < :messageDate or m.lastChange is null)");
      query.setParameter("messageDate", date);
      @SuppressWarnings("unchecked")
      List<ProcessMapping> procMappings = query.getResultList();
      count = 0;
      // One transaction covers both loops and is committed only after both have run.
      EntityTransaction transaction = entityManager.getTransaction();
      transaction.begin();
      for (ProcessMapping processMapping : procMappings) {
        try {
          // A failed remove is logged and skipped, so count only counts removals that succeeded.
          entityManager.remove(processMapping);
          count++;
        } catch (Exception e) {
          log.error(
              "Unable to delete ProcessMapping with processId {0}. cause: {1}",
              processMapping.getProcessId(), e.getMessage());
        }
      }
      System.out.println(count + " ProcessMappings had been removed");

      count = 0;
      for (Iterator<Message> listIterator = list.iterator(); listIterator
          .hasNext();) {
        Message message = listIterator.next();
        // date.after is strict: a message whose lastChange equals the cutoff is kept.
        if (message.getLastChange() == null
            || date.after(message.getLastChange())) {
          try {
            log.debug("removing message {0} with id {1}",
                message.getMessageId(), message.getId());
            entityManager.remove(message);
            // Dropping the message from the cache stops a later run in the same session from
            // removing it again.
            listIterator.remove();
            count++;
          } catch (Exception e) {
            log.error("Unable to delete message {0}. cause: {1}",
                message.getId(), e.getMessage());
          }
        }
      }
      // The commit happens even when some removals were only logged as failures.
      transaction.commit();
      System.out.println(count + " Messages had been removed");
    } else {
      System.out.println("canceled");
    }
  }

  /**
   * Runs the named query "messages.readAll" when the cache is null or empty; an empty result is
   * queried again on the next call.
   */
  private List<Message> getMessages() {
    if (cachedMessages == null || cachedMessages.isEmpty()) {
      Query query = entityManager.createNamedQuery("messages.readAll");
      cachedMessages = query.getResultList();
    }
    return cachedMessages;
  }

  private void performJbpmOpertation(Operation chosen) {
    // Each call opens its own Hibernate session, built from the datasource properties, and commits
    // its transaction in the finally block.
    JbpmContext jbpmContext = getJbpmContext();
    // The transaction belongs to the session that getJbpmContext attached to the context.
    Transaction transaction = jbpmContext.getSession().beginTransaction();

    GraphSession graphSession = jbpmContext.getGraphSession();

    try {
      switch (chosen) {
      case CLEAN_PROCESS_DEFINITION:
        performCleanProcessDefinitions(graphSession);
        break;
      case CLEAN_PROCESS_INSTANCES:
        performCleanProcessInstances(graphSession, jbpmContext);
        break;
      }
    } catch (Exception e) {
      System.out.println("jBPM cleanup failed. cause: " + e);
      log.error("jBPM cleanup failed", e, new Object[] {});
    } finally {
      // The flush writes the queued deletions before the commit. Without it, the deletions made
      // through GraphSession might never reach the database.
      try {
        jbpmContext.getSession().flush();
        transaction.commit();
      } finally {
        // jBPM does not close a session handed to it through setSession, so it is closed here.
        org.hibernate.Session session = jbpmContext.getSession();
        try {
          // The nested finally closes the session even if closing the context throws.
          jbpmContext.close();
        } finally {
          session.close();
        }
      }
    }
  }

  /**
   * Iterates over all process instances and deletes only those that have ended and have no super
   * process token. A failure on one instance is logged and the loop goes on, while a failure of
   * the query or iteration is rethrown to the caller.
   */
  @SuppressWarnings("unchecked")
  private void performCleanProcessInstances(GraphSession graphSession,
      JbpmContext jbpmContext) throws Exception {
    org.hibernate.Query query = jbpmContext.getSession().getNamedQuery(
        "GraphSession.findAllProcessInstances");
    int count = 0;
    Iterator<ProcessInstance> iterator;

    try {
      // iterate() loads the instances one by one as the loop advances rather than as one list.
      iterator = query.iterate();
      while (iterator.hasNext()) {
        ProcessInstance processInstance = iterator.next();
        try {
          if (processInstance.hasEnded()) {
            if (processInstance.getSuperProcessToken() == null) {
              graphSession.deleteProcessInstance(processInstance);
              count++;
            }
          }
        } catch (Exception e) {
          log.error("can't delete process {0}", e, processInstance.getId());
        }
      }
    } catch (Exception e) {
      log.error("exception occurs", e, new Object[] {});
      throw e;
    }

    System.out.println(count + " process instances have been deleted.");
  }

  private JbpmContext getJbpmContext() {
    // The properties file is read again on each call and handed to HibernateUtil before a session
    // is opened from its factory.
    JbpmContext jbpmContext = jbpmConfig.createJbpmContext();

    HibernateUtil.setExtra(getProperties());
    Session session = HibernateUtil.getSessionFactory().openSession();
    jbpmContext.setSession(session);
    return jbpmContext;
  }

  /**
   * Keeps every definition in use: each one behind an instance named by a ProcessMapping, plus the
   * latest version of each definition; all others are deleted. For example, with versions 1, 2 and
   * 3 of one process and a mapping that points at an instance of version 1, versions 1 and 3 are
   * kept and 2 is deleted.
   */
  private void performCleanProcessDefinitions(GraphSession graphSession) {
    ProcessMappingRepository processMappingRepository = new ProcessMappingRepository();
    // The repository is given the shared static EntityManager directly.
    processMappingRepository.entityManager = entityManager;

    // A set of ids, so definitions reached by several mappings or also being the latest are
    // counted once.
    Set<Long> usedProcDefinitions = new HashSet<Long>();
    List<ProcessMapping> procMappings = processMappingRepository.findAll();
    for (ProcessMapping processMapping : procMappings) {
      usedProcDefinitions.add(graphSession.loadProcessInstance(
          processMapping.getProcessId()).getProcessDefinition().getId());
    }

    List<ProcessDefinition> latestProcessDefinitions = graphSession
        .findLatestProcessDefinitions();
    for (ProcessDefinition processDefinition : latestProcessDefinitions) {
      usedProcDefinitions.add(processDefinition.getId());
    }

    List<ProcessDefinition> allProcessDefinitions = graphSession
        .findAllProcessDefinitions();
    int count = 0;
    for (ProcessDefinition processDefinition : allProcessDefinitions) {
      if (!usedProcDefinitions.contains(processDefinition.getId())) {
        log.debug("delete \"{0}\" process definition id {1}",
            processDefinition.getName(), processDefinition.getId());
        try {
          // A definition that fails to delete is logged and the rest are still processed.
          graphSession.deleteProcessDefinition(processDefinition);
          count++;
        } catch (Exception e) {
          log.error(
              "error while deleting process definition "
                  + processDefinition.getId(), e, new Object[] {});
        }
      }
    }

    System.out.println(count + " process definitions have been deleted.");
  }

  /**
   * Creates the EntityManager lazily from the "inMemory" persistence unit with the file's
   * properties. It returns null when the file gave no properties or the factory fails; later calls
   * retry only while the field is still null.
   */
  protected static EntityManager getEntityManagers() {
    if (entityManager == null) {
      Properties prop = getProperties();
      if (prop == null || prop.isEmpty()) {
        System.out.println("Database property file is empty.");
        return null;
      }
      try {
        EntityManagerFactory factory = Persistence.createEntityManagerFactory(
            "inMemory", prop);
        entityManager = factory.createEntityManager();
      } catch (Exception ex) {
        System.out
            .println("Unable to connect to the database. Maybe the JDBC Driver("
                + prop.getProperty("hibernate.connection.driver_class")
                + ") is not in the classpath. cause:" + ex.getMessage());
      }
    }

    return entityManager;
  }

  /**
   * Returns an empty Properties when the file is empty or unreadable, which getEntityManagers
   * treats as a failure.
   */
  private static Properties getProperties() {
    Properties prop = new Properties();
    FileInputStream fis = null;
    try {
      fis = FileUtils.openInputStream(databasePropertiesFile);
      // The channel size lets an empty file be reported differently from one that cannot be read.
      if (fis.getChannel().size() > 0) {
        prop.load(fis);
      } else {
        System.out.printf("%1$s sounds to be empty\n",
            databasePropertiesFile);

      }
    } catch (Exception e) {
      System.out.println("can't read file: " + databasePropertiesFile);
      return prop;
    } finally {
      IOUtils.closeQuietly(fis);
    }
    return prop;
  }

  /**
   * A PosixParser throws ParseException for unknown options or a missing option value.
   */
  private static void parseCommandLine(String[] args) throws ParseException {
    CommandLineParser parser = new PosixParser();

    commandLine = parser.parse(options, args);
  }

  private static void checkFileExists(File f) {
    if (!f.exists()) {
      System.out.println(f + " doesn't exist. Program will stop");
      System.exit(1);
    }
  }

  private static void printCommandLineHelp() {
    HelpFormatter formatter = new HelpFormatter();

    // "dbCleaner" is the command name shown in the usage line.
    formatter.printHelp("dbCleaner", options, true);

  }

  /**
   * The number of each constant is what the user types; the declaration order is the menu order.
   */
  public enum Operation {

    CLEAN_PROCESS_DEFINITION("Clean old process definitions",
    "Clean old process definitions and related ProcessInstances. (This will clean up the JBPM_BYTEBLOCK table as well)",
    1), CLEAN_PROCESS_INSTANCES("Clean ended processes",
    "Remove all ended process", 2), CLEAN_MESSAGES("Delete old message",
    "Delete messages older than the given date. It is the same as the sM-Client \"cleanup\" functionnality, except that it work for all mandants",
    3), SWITCH_DEBUG("Switch debug flag", "actually set to ", 4) {
      @Override
      public String getLongDesc() {
        // Appends the current flag, so the menu shows "actually set to true" or "actually set to
        // false".
        return super.getLongDesc() + debug;
      }
    }, EXIT("Exit", null, 5);

    private String shortDesc;
    private String longDesc;
    private int commandNr;

    Operation(String shortDesc, String longDesc, int commandNr) {
      this.shortDesc = shortDesc;
      this.longDesc = longDesc;
      this.commandNr = commandNr;
    }

    /**
     * @return the number
     */
    public int getNumber() {
      return commandNr;
    }

    /**
     * @return the shortDesc
     */
    public String getShortDesc() {
      return shortDesc;
    }

    /**
     * @return the longDesc
     */
    public String getLongDesc() {
      return longDesc;
    }

    /**
     * Returns the {@link Operation} with the given number or throws an
     * {@link IllegalArgumentException} if it doesn't exist
     */
    public static Operation valueOf(int number) {
      // A linear scan over the constants; numbers are assumed to be unique, and the first match is
      // returned.
      for (Operation op : Operation.values()) {
        if (op.getNumber() == number) {
          return op;
        }
      }
      throw new IllegalArgumentException("No operation with number " + number);
    }

    @Override
    public String toString() {
      // Used by main's "Performing command:" line, for example "(CLEAN_MESSAGES: 3) Delete old
      // message".
      return "(" + name() + ": " + commandNr + ") " + shortDesc;
    }

  }
}
