/*
 * Tests the anonymizer end to end. A static hook writes three logs into one shared temporary
 * folder: one UTF-8, one UTF-16LE, and one whose name should be ignored. It then runs main once,
 * and the tests read its outputs by name prefix, because each output name carries a suffix after
 * that prefix. The tests only read that folder and never change it. The command-line test starts a
 * separate JVM so that it can observe exit codes.
 */
package cyrilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileAnonymizerTest {
    /**
     * GespageAgent.log is written and read back in this charset, which shows that its output keeps
     * the input's encoding.
     */
    private static final Charset UTF_16LE = Charset.forName("UTF-16LE");

    @TempDir
    static Path folder;

    @BeforeAll
    static void anonymizeFolder() throws IOException {
        Files.write(folder.resolve("g_fserver.log"), List.of("Quota for user :asmith (total 5)",
                "[{\"user_id\":\"alice\"},{\"user_id\":\"bob\"}]", "Printing job 'Budget 2026.xlsx' from host",
                "path of the file C:\\docs\\salaries.xlsx", "{\"display_name\":\"Jane Doe\"}"), StandardCharsets.UTF_8);
        Files.write(folder.resolve("GespageAgent.log"),
                List.of("LogOut id:asmith", "<EMailId>jane@example.com</EMailId><PrivateHomeDirectory>C:\\Users\\jane</PrivateHomeDirectory>",
                        "<ns2:PrivateHomeDirectory>/home/jane</ns2:PrivateHomeDirectory><ns2:PrivateHomeDirectory>/home/bob</ns2:PrivateHomeDirectory>"),
                UTF_16LE);
        // Its line would match a user regex, yet no output is expected for it, so only some file
        // names are processed.
        Files.write(folder.resolve("other.log"), List.of("LogOut id:asmith"), StandardCharsets.UTF_8);

        // Runs once; every test below checks the results of this single run.
        FileAnonymizer.main(new String[] { folder.toString() });
    }

    /**
     * @return the lines of the one file of the folder whose name starts with the prefix.
     */
    private static List<String> readOutput(final String prefix, final Charset charset) throws IOException {
        final List<Path> found;
        try (Stream<Path> files = Files.list(folder)) {
            found = files.filter(file -> file.getFileName().toString().startsWith(prefix)).collect(Collectors.toList());
        }
        // A second run, or any stray file with the same prefix, would make more than one match and
        // fail here.
        assertEquals(1, found.size(), "files named " + prefix + "*");
        return Files.readAllLines(found.get(0), charset);
    }

    @Test
    void mainWritesAnonymizedLogsBesideTheMatchingOnes() throws IOException {
        // A user placeholder found again by a later regex stays as it is; each match gets its own
        // placeholder; the job and path regexes take the whole title.
        assertEquals(List.of("Quota for user :user_id_00001 (total 5)",
                "[{\"user_id\":\"user_id_00002\"},{\"user_id\":\"user_id_00003\"}]", "Printing job 'title_00001' from host",
                "path of the file title_00002", "{\"display_name\":\"display_name_00001\"}"),
                readOutput("g_fserver.log.anonymlog.", StandardCharsets.UTF_8));
        // asmith gets user_id_00001 again, so one mapping is shared across files. Emails and home
        // paths become fixed tokens rather than numbered placeholders.
        assertEquals(List.of("LogOut id:user_id_00001",
                "<EMailId>email_anonym</EMailId><PrivateHomeDirectory>path_anonym</PrivateHomeDirectory>",
                "<ns2:PrivateHomeDirectory>path_anonym</ns2:PrivateHomeDirectory><ns2:PrivateHomeDirectory>path_anonym</ns2:PrivateHomeDirectory>"),
                readOutput("GespageAgent.log.anonymlog.", UTF_16LE));
        try (Stream<Path> files = Files.list(folder)) {
            assertTrue(files.noneMatch(file -> file.getFileName().toString().startsWith("other.log.")));
        }
    }

    @Test
    void mainWritesTheMappingCsv() throws IOException {
        // Rows are grouped by kind: user ids, then display names, then titles, each in order of
        // first appearance. Although Jane Doe comes last in the log, she is listed before the
        // titles. Emails and paths never appear here.
        assertEquals(List.of("asmith;user_id_00001", "alice;user_id_00002", "bob;user_id_00003", "Jane Doe;display_name_00001",
                "Budget 2026.xlsx;title_00001", "C:\\docs\\salaries.xlsx;title_00002"),
                readOutput("anonymcsv.", StandardCharsets.UTF_8));
    }

    @Test
    void parseLineGivesEachValueItsOwnPlaceholderAndKeepsEarlierOnes() {
        final Map<String, String> map = new LinkedHashMap<String, String>();
        // The existing display_name_00007 is kept and takes no number, so John Roe gets 00002. The
        // email is replaced even though only the display-name regexes are passed.
        assertEquals("{\"display_name\":\"display_name_00001\"},{\"display_name\":\"display_name_00007\"},"
                + "{\"display_name\":\"display_name_00002\"} <EMailId>email_anonym</EMailId>",
                FileAnonymizer.parseLine("display_name_", map, "{\"display_name\":\"Jane Doe\"},{\"display_name\":\"display_name_00007\"},"
                        + "{\"display_name\":\"John Roe\"} <EMailId>jane@example.com</EMailId>", FileAnonymizer.DISPLAY_NAME_REGEXES));
        assertEquals(Map.of("Jane Doe", "display_name_00001", "John Roe", "display_name_00002"), map);
    }

    @Test
    void commandLineMistakesExitWithMinusOne() throws Exception {
        // Two cases: no argument, and a folder that does not exist.
        for (final String[] args : new String[][] { {}, { folder.resolve("missing").toString() } }) {
            final List<String> command = new ArrayList<String>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), FileAnonymizer.class.getName()));
            command.addAll(List.of(args));
            // Merging stderr into stdout lets the message be checked whichever stream it is
            // written to.
            final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // The output is read fully before waitFor, so a full pipe cannot block the child
            // process.
            final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // An exit status of -1 shows up as 255 where the OS keeps only the low 8 bits of the
            // status.
            assertEquals(255, process.waitFor(), output);
            assertTrue(output.contains(args.length == 0 ? "Usage: java -jar FileAnonymizer.jar" : "Unable to list the files of"), output);
        }
    }
}
