/*
 * Runs the scriptRunner command line over a folder holding one received zip of the example type,
 * using the shipped settings and script of T1-1. The test then checks the summary file that the
 * script writes for the message.
 */
package ch.admin.smclient.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ch.admin.smclient.util.ZipTool;

/**
 * The scriptRunner command over a folder with a received message of the example type, with the
 * shipped settings and script of T1-1.
 */
class ScriptRunnerTest {

    @Test
    void scriptOfTheMessageProcessRunsOnEachZip(@TempDir Path dir) throws Exception {
        File example = new File("data/T1-1/examples/smclient-test-1");
        ZipTool.createZipFile(dir.resolve("data_7.zip").toFile(),
                Arrays.asList(new File(example, "message.xml"), new File(example, "header.xml")), example.getAbsolutePath());
        // Named by the example message id; it is deleted first so that a file left by an earlier
        // run cannot pass the check.
        File summary = new File("data/T1-1/interface/summaries/7c3a1e52-5d0f-4b8e-9f61-2a4c1d9e0b11.txt");
        summary.delete();

        // The options name the message process, repository, message handler and config files, with
        // -dir naming the folder of zips to process.
        ScriptRunner.main("-mp", "data/T1-1/config/message-process.xml", "-r", "data/T1-1/config/repository.properties",
                "-mh", "data/T1-1/config/message-handler.properties", "-c", "data/T1-1/config/config.properties",
                "-dir", dir.toString());

        assertTrue(Files.readString(summary.toPath()).contains("text=Hello T1-2"));
    }
}
