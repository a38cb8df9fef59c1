/*
 * Parses the command line into shared static state and then runs each requested action, mapping
 * any failure to exit status 1. The static options table serves both the parser and the usage
 * text. parseCommandLine must run before executeCommand, because the latter reads the static
 * commandLine.
 */
package ch.admin.smclient.testbed;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

import ch.admin.smclient.service.StatusCode;

/**
 * This command line tool can create sedex and protocol receipts for message files.
 */
public class Main {

    private static Options options = new Options();

    /**
     * Stays null until parseCommandLine succeeds, so executeCommand must not run before it.
     */
    private static CommandLine commandLine;
    // add the options
    static {
        // The receipt, protocol and validate options each take a file path as their argument,
        // while help takes none.
        options.addOption("r", "receipt", true, "create a sedex receipt for specified file");
        options.addOption("p", "protocol", true, "create a protocol receipt for specified file");
        options.addOption("v", "validate", true, "validate the specified file");
        options.addOption("h", "help", false, "Print this usage information");
    }

    private Main() {}

    /**
     * A ParseException from bad arguments is answered with the usage text; errors inside the
     * receipt methods are caught there and never reach this handler, they end with status 1.
     */
    public static void main(final String... args) {
        try {
            parseCommandLine(args);
            if (!executeCommand()) {
                System.exit(1);
            }
        }
        catch (final ParseException e) {
            printCommandLineHelp();
        }
    }

    private static void parseCommandLine(final String[] args) throws ParseException {
        final CommandLineParser parser = new PosixParser();
        commandLine = parser.parse(options, args);

    }

    private static void printCommandLineHelp() {
        final HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("testbed", options, true);
    }

    private static boolean executeCommand() {
        // The compound AND still calls every requested action even after an earlier one fails; for
        // example, a failed receipt followed by a successful protocol leaves ok false, and main
        // exits with 1.
        boolean ok = true;
        if (commandLine.hasOption("r")) {
            ok &= MessageFactory.createSedexReceipt(commandLine.getOptionValue("r"));
        }

        if (commandLine.hasOption("p")) {
            ok &= MessageFactory.createProtocolReceipt(commandLine.getOptionValue("p"));
        }

        if (commandLine.hasOption("v")) {
            // Any status other than NO_ERROR counts as failure.
            ok &= MessageFactory.validate(commandLine.getOptionValue("v")) == StatusCode.NO_ERROR;
        }

        // An invocation with no recognised options, such as only bare arguments, prints the usage
        // text and returns true, so the exit status is 0.
        if (commandLine.hasOption("h") || commandLine.getOptions().length == 0) {
            printCommandLineHelp();
        }
        return ok;
    }
}
