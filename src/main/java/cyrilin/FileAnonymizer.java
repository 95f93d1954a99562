package cyrilin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileAnonymizer {
    private static final int BUFFER_SIZE = 1024;

    /**
     * The date pattern used as suffix of the generated file names.
     */
    private static final String DATE_PATTERN = "yyyyMMdd_HHmmss";

    /**
     * The DateFormat.
     */
    private static final DateFormat DF = new SimpleDateFormat(DATE_PATTERN);

    /**
     * 
     * @param map the map to which we are adding into
     * @param prefix to use for this map
     * @param realValue the real value we are adding
     */
    private static void put(final Map<String, String> map, final String prefix, final String realValue) {
        // A value seen before keeps its first placeholder, so the same real value is replaced the
        // same way everywhere.
        if (map.containsKey(realValue)) {
            return;
        }

        // The number is the map size plus one, so placeholders run 00001, 00002, ... in first-seen
        // order; the third distinct value with prefix "user_id_" becomes "user_id_00003". Past
        // 99999 entries the number simply grows to six digits.
        map.put(realValue, prefix + String.format("%05d", map.size() + 1));
    }

    /**
     * 
     * @param map the map we want to dump.
     * @param csvWriter the writer.
     * @throws IOException in case of problem.
     */
    private static void dumpMapToFile(final Map<String, String> map, final BufferedWriter csvWriter) throws IOException {
        // Each line is the real value, a semicolon and its placeholder, in first-seen order
        // because the maps are LinkedHashMaps.
        for (final String realValue : map.keySet()) {
            final StringBuilder builder = new StringBuilder(realValue);
            builder.append(';');
            builder.append(map.get(realValue));
            builder.append(System.getProperty("line.separator"));

            csvWriter.write(builder.toString());
        }
    }

    /**
     * These maps are static and shared by all files of one run, so a value gets the same
     * placeholder in every file, and the CSV written at the end covers all of them.
     */
    private static final Map<String, String> USER_MAP         = new LinkedHashMap<String, String>();
    private static final Map<String, String> FILENAME_MAP     = new LinkedHashMap<String, String>();
    private static final Map<String, String> DISPLAY_NAME_MAP = new LinkedHashMap<String, String>();

    /**
     * Regexes finding user ids; group 2 is the value to anonymize.
     */
    private static final String[] USER_ID_REGEXES = new String[] {
            "(MDSUserInfo><Name>)([\\w\\-\\.]+)(</Name>)",
            "(<event:UserName>)([\\w\\-\\.]+)(</event:UserName>)",
            "(\\(user\\:\\s*)([\\w\\-\\.]+)(\\))",
            "(LogOut id\\:)([\\w\\-\\.]+)",
            "(to\\s+owner\\s*:)([\\w\\-\\.]+)$",
            "(use\\+user\\s+id\\s*:)([\\w\\-\\.]+)(\\s+instead)",
            "(for user\\s+)([\\w\\-\\.]+)(\\s+on)",
            "(Lets use user id\\s*:)([\\w\\-\\.]+)(\\s+instead)",
            "(workflow :)([\\w\\-\\.]+)(\\s+from)",
            "(common:UserName>)([\\w\\-\\.]+)(</common:)",
            "(for user\\s+)([\\w\\-\\.]+)$",
            "(<ns.?:Name>)(.+?)(</ns.?:Name>)",
            "(succeed \\()([\\w\\-\\.]+)(\\))",
            "(user\\s+:)([\\w\\-\\.]+)",
            "(computed\\s*)([\\w\\-\\.]+)",
            "(username\\s*=\\s*)([\\w\\-\\.]+)(,\\s*password)",
            "(Register\\s*)([\\w\\-\\.]+)(\\s*with)",
            "(pcluser=)([\\w\\-\\.]+)(,)",
            "(user\\s*=\\s*)([\\w\\-\\.]+)(,\\s*trulyLogOut)",
            "(user_id\\s*=\\s+)([\\w\\-\\.]+)(,\\s+user_oid)",
            "(user\\s*)([\\w\\-\\.]+)(\\s*just)",
            "(\"guser\":\")([\\w\\-\\.]+)(\")",
            "(\"suser\":\")([\\w\\-\\.]+)(\")",
            "(for\\s*user\\s*)([\\w\\-\\.]+)(\\s*\\:)",
            "(from\\s*user\\s*)([\\w\\-\\.]+)",
            "(User\\s*')([\\w\\-\\.]+)('\\s*updated)",
            "(from\\s*user\\s*')([\\w\\-\\.]+)(')",
            "(\"user_id\"\\s*:\\s*\")([\\w\\-\\.]+)(\")",
            "(user_id\\s+=')([\\w\\-\\.]+)(',\\s+shown_name=)",
            "(server\\s+\\(name\\s+=\\s+)([\\w\\-\\.]+)(\\))",
            "(for user\\s*:\\s*)([\\w\\-\\.]+)(\\s+\\(total)",
            "(user_id\\s+=\\s+)([\\w\\-\\.]+)(,\\s+doc_title)",
            "(user_id=)([\\w\\-\\.]+)(,\\s+printer)",
            "(FOR\\s+USER\\s+)([\\w\\-\\.]+)$",
            "(USERID' value=')(.+?)('\\s+/>)",
            "(ECOM_BILLTO_POSTAL_NAME_FIRST' value=')(.+?)('\\s+/>)",
            "(ECOM_BILLTO_POSTAL_NAME_LAST' value=')(.+?)('\\s+/>)",
            "(accountid VALUE=)(.+?)$",
            "(\"userId\"\\:\")([\\w\\-\\.]+)(\",)",
            "(user\\s*=\\s*)([\\w\\-\\.]+)(\\})",
            "(USER\\s+)([\\w\\-\\.]+)(\\s+LOGED)",
            "(user\\s*=\\s*)([\\w\\-\\.]+)(,\\s*station_key)",
            "(User\\s*found\\s*in\\s*gespage\\:\\s*)([\\w\\-\\.]+)",
            "(changed from\\s+)([\\w\\-\\.]+)(\\s+to)",
            "(pUserName\\s+=\\s+)(.+)$",
            "(pNotifyName\\s+=\\s+)([\\w\\-\\.]+)",
            "(\"fullusername\"\\s*\\:\\s*\")([\\w\\s\\-\\p{L}]+)(\",)",
            "(changed from [\\w\\-\\.]+ to\\s+)([\\w\\-\\.]+)$"

    };

    /**
     * Regexes finding display names; group 2 is the value to anonymize.
     */
    public static final String[] DISPLAY_NAME_REGEXES = new String[] {
            "(\"display_name\":\")([\\w\\s\\-\\p{L}]+)(\")",
            "(,\\s+display_name\\s*=\\s*)(.+?)(,)",
            "(\"gnickname\":\")([\\w\\s\\-\\p{L}]+)(\")",
            "(shown_name\\s*=\\s*')([\\w\\s\\-\\p{L}]+)(')",
            "(userdn=CN=)([\\w\\s\\-\\p{L}]+)(,)",
            // till the end of the line
            "(KEY=CN VALUE=)(.+?)$",

    };

    /**
     * Regexes finding document titles and file names; group 2 is the value to anonymize.
     */
    private static final String[] FILENAME_REGEXES = new String[] {
            "(<log:DocumentName>)(.+?)(</log:DocumentName>)",
            "(job\\s+')(.+?)('\\s+from)",
            "(<property sys-name=\"filename\">)(.+?)(</property>)",
            "(\"doc_title\"\\s*\\:\\s*\")(.+?)(\",)",
            "(path of the file\\s*)(.+?)$",
            "(They are\\:\\s+\\[)(.+?)(\\])",
            "(Scan email FAILED \\()(.+?)(\\))",
            "(doc_title\\s*=\\s*)(.+?)(\\))",
            "(document\\s+=\\s*')(.+?)(')",
            "(pDocument\\s+=\\s+)(.+)$",
            "(title=<)(.+?)(>,)",
            "(\"title\"\\:\")(.+?)(\",\"price)",
            "(\"new_title\"\\:\")(.+?)(\")",
            "(document=\\s*')(.+?)(',\\s*price\\s*)",
            "(/tmp/)(.+?)(\\s+FOR USER.*)$",
            "(/tmp/)(.+?)(,)"

    };

    private static final String[] EMAIL_REGEXES
            = new String[] { "(<EMailId>)(.+?)(</EMailId>)", "(email\\s*=\\s+)(.+?)(,\\s+display)",
                    "(email\\s*=\\s+)(.+?)(,\\s+user_id)", "(log:From>)(.+?)(</log:From)", "(<common:Item>)(.+?)(</common:Item>)",
                    "(<ns.?:EMailId>)(.+?)(</ns.?:EMailId>)", "(EMAIL' value=')(.+?)(' />)", };
    
    private static final String[] PATH_REGEXES
            = new String[] { "(?i)(<ns.*?PrivateHomeDirectory>)(.+?)(</ns.*?PrivateHomeDirectory>)", 
                            "(?i)(<PrivateHomeDirectory>)(.+?)(</PrivateHomeDirectory>)" };

    /**
     * The folder holding the logs to anonymize, where the results are written too.
     */
    private static File logFolder;

    /**
     * Anonymizes a line with the given regexes, then replaces emails and paths by default values.
     * 
     * @param prefix the prefix to use
     * @param map the map to use
     * @param line the line we want to parse.
     * @param regexes the regexes to match. Group 2 of each regex is the value to anonymize.
     * @return the parsed line.
     */
    public static String parseLine(final String prefix, final Map<String, String> map, String line, final String... regexes) {

        for (final String reg : regexes) {
            final Pattern pattern = Pattern.compile(reg);
            final Matcher matcher = pattern.matcher(line);
            final StringBuilder parsed = new StringBuilder();
            while (matcher.find()) {
                final int howManyGroups = matcher.groupCount();
                // With fewer than two groups there is no value to anonymize; the line is left
                // unchanged and only a warning is printed.
                final String textToAnonymize = (howManyGroups >= 2) ? matcher.group(2) : "";
                if (howManyGroups < 2) {
                    System.err.println(
                            "\nwith regex " + reg + " we found " + textToAnonymize + " in the line\n" + line
                                    + "\n.So the regex might be wrong!");
                } else {

                    put(map, prefix, textToAnonymize);
                    final String replacement = map.get(textToAnonymize);

                    // If the matched text already looks like a generated placeholder, it is not replaced again.
                    boolean toIgnore = false;
                    // Only a matched value and replacement both of the form title_ plus five
                    // digits (or the other two forms below) count as an earlier placeholder.
                    if (textToAnonymize.matches("title_\\d{5}") && replacement.matches("title_\\d{5}")) {
                        toIgnore = true;
                    } else if (textToAnonymize.matches("user_id_\\d{5}") && replacement.matches("user_id_\\d{5}")) {
                        toIgnore = true;
                    } else if (textToAnonymize.matches("display_name_\\d{5}") && replacement.matches("display_name_\\d{5}")) {
                        toIgnore = true;
                    }
                    // Removing the entry just added by put brings the map size back, so the next
                    // new value gets the number this one would have taken.
                    if (toIgnore) {
                        // Such a placeholder must not stay in the map.
                        map.remove(textToAnonymize);
                    }

                    // When the placeholder equals the matched text there is nothing to change.
                    if (!textToAnonymize.equals(replacement) && !toIgnore) {
                        // Each match gets the placeholder of its own value; a match left unchanged is
                        // copied with the text before the next one. Group 3 is put back only when the
                        // regex has exactly three groups; two-group regexes end at group 2, so nothing
                        // after it is lost.
                        matcher.appendReplacement(parsed, "$1" + replacement + (howManyGroups == 3 ? "$3" : ""));
                    }
                }
            }
            line = matcher.appendTail(parsed).toString();
        }

        // Emails and paths are not counted, they just get a default value.
        line = replaceWithoutCounting(line, "email_anonym", EMAIL_REGEXES);
        line = replaceWithoutCounting(line, "path_anonym", PATH_REGEXES);

        return line;
    }

    /**
     * This method just seeks in the line the pattern and replaces it by the default value.
     * 
     * @param originalText the original text
     * @param replacement to use
     * @param regexes to apply
     * @return the new text, where the groups matched by each regex are replaced by the replacement value;
     */
    private static String replaceWithoutCounting(final String originalText, final String replacement, final String[] regexes) {
        String retVal = originalText;

        for (final String regex : regexes) {
            final Pattern pattern = Pattern.compile(regex);
            final Matcher matcher = pattern.matcher(retVal);
            if (matcher.find()) {
                final int howManyGroups = matcher.groupCount();
                if (howManyGroups < 2) {
                    System.err.println("With regex " + regex + " we found " + howManyGroups + " groups in the line " + retVal);
                }
                // Every email or path match gets the same fixed value, and nothing is recorded in
                // a map, so these values do not appear in the CSV.
                retVal = retVal.replaceAll(regex, "$1" + replacement + (howManyGroups == 3 ? "$3" : ""));
            }
        }

        return retVal;
    }

    /**
     * 
     * @param oldLogFile The file we want to parse.
     * @param newLogFile the file with anonymized data
     * @param targetCharset the charset for the file.
     * @return the charset used.
     */
    private static Charset parseFileWithCharsets(final File oldLogFile, final File newLogFile, final Charset... targetCharset) {
        final Charset howToRead;
        // The given charset is used only when exactly one non-null value is passed; anything else
        // falls back to UTF-8. The output is written in the same charset as the input.
        if ((targetCharset != null) && (targetCharset.length == 1) && (targetCharset[0] != null)) {
            howToRead = targetCharset[0];
        } else {
            howToRead = StandardCharsets.UTF_8;
        }
        final Charset howToWrite = howToRead;

        String line = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(oldLogFile), howToRead), BUFFER_SIZE)) {

            final Path target = Paths.get(newLogFile.toURI());

            while ((line = reader.readLine()) != null) {
                String newLine = parseLine("user_id_", USER_MAP, line, USER_ID_REGEXES);
                newLine = parseLine("display_name_", DISPLAY_NAME_MAP, newLine, DISPLAY_NAME_REGEXES);
                // The passes run in this order and each sees the output of the previous one; every
                // parseLine call also replaces emails and paths, so that happens three times per
                // line.
                newLine = parseLine("title_", FILENAME_MAP, newLine, FILENAME_REGEXES);

                // The writer is reopened in append mode for every line, so a write error loses
                // only that line and reading goes on. An existing file with the same name is
                // appended to, not replaced.
                try (BufferedWriter writer = Files.newBufferedWriter(target, howToWrite, StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND)) {
                    writer.write(newLine + System.getProperty("line.separator"));
                } catch (final IOException writeEx) {
                    System.err.println("It is impossible to write to file " + newLogFile + " because of " + writeEx + ".\n");
                    writeEx.printStackTrace(System.err);
                }

            }

        } catch (final IOException x) {
            System.err.println(
                    "It is impossible to read file " + oldLogFile + " with charset " + howToRead + " because of " + x + ".\n");
            x.printStackTrace(System.err);
        }

        return howToWrite;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        if ((args == null) || (args.length < 1) || (args[0] == null) || (args[0].trim().isEmpty())) {
            System.err.println(
                    "pass log directory name as the command's unique parameter. User name & document title will then be anonymized. \n"
                            + "For each log file, We will at last get 2 files: a CSV and a new log file.");
            System.err.println("Usage: java -jar FileAnonymizer.jar [folder name]");
            System.exit(-1);
        }
        logFolder = new File(args[0]);

        final File[] logs = logFolder.listFiles(new FileFilter() {

            @Override
            public boolean accept(final File pathname) {
                // The name must start with g or G and contain agent or fserver followed by log, in
                // any case. Generated .anonymlog. files are excluded so a second run in the same
                // folder does not anonymize its own output.
                return (pathname != null) && pathname.isFile() && pathname.getName().matches("(?i)^g.*(agent|fserver).*log.*\\d*$")
                        && (!pathname.getName().contains(".anonymlog."));
            }

        });

        // listFiles returns null when the folder does not exist or cannot be read
        if (logs == null) {
            System.err.println("Unable to list the files of " + logFolder);
            System.exit(-1);
        }

        System.err.println("Files to parse are : " + Arrays.asList(logs));

        for (final File log : logs) {
            final long start = System.currentTimeMillis();
            final String when = DF.format(new Date());
            // The suffix uses DATE_PATTERN to the second, and the log name is kept in front, so
            // each log gets its own output file.
            final String logToShare = log.getName() + ".anonymlog." + when;

            Charset howToReadWrite = StandardCharsets.UTF_8;
            // GespageAgent logs are read and written as UTF-16LE; all other logs as UTF-8.
            if (log.getName().startsWith("GespageAgent")) {
                howToReadWrite = StandardCharsets.UTF_16LE;
            }

            try {
                final File newLogFile = new File(logFolder, logToShare);
                parseFileWithCharsets(log, newLogFile, howToReadWrite);
            } catch (final Throwable th) {
                th.printStackTrace(System.err);
            }

            final long end = System.currentTimeMillis();
            // Milliseconds divided by 60000.0 give minutes; 90000 ms prints 1.5.
            System.err.println("It took us " + ((end - start) / 60000.0) + " minutes to parse the file " + log + ".\n\n");
        }

        FileAnonymizer.dumpCSV();
    }

    /**
     * Dumps the CSV, then clears the maps.
     */
    public static void dumpCSV() {
        // The CSV name has the same date suffix, so a later run writes a new CSV beside the old
        // ones.
        final String csvName = "anonymcsv." + DF.format(new Date());
        final File csvFile = new File(logFolder, csvName);
        try (BufferedWriter csvWriter = Files.newBufferedWriter(Paths.get(csvFile.toURI()), StandardOpenOption.APPEND,
                StandardOpenOption.CREATE)) {
            // The user mappings come first, then display names, then file names.
            dumpMapToFile(USER_MAP, csvWriter);
            dumpMapToFile(DISPLAY_NAME_MAP, csvWriter);
            dumpMapToFile(FILENAME_MAP, csvWriter);
        } catch (final IOException x) {
            System.err.println("Unable to write to csv file " + csvFile + " because of " + x + ".\n");
            x.printStackTrace(System.err);
        } finally {
            // The maps are cleared even when writing failed, so those mappings are then gone, and
            // a later pass numbers from 00001 again.
            USER_MAP.clear();
            DISPLAY_NAME_MAP.clear();
            FILENAME_MAP.clear();
        }

    }

}
