/*
 * Builds a throwaway deployment under target/a0-deployed and creates its H2 database from the
 * schema list. Command-line tools then run in child JVMs whose working directory is that folder.
 * Every check reads the database back through H2's Shell in a further child process and parses the
 * single count from its output. freshDatabase runs once for the class, so all tests share one
 * database, and rows the loader test inserts stay for any test that runs after it.
 */
package com.selnolia.bean.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The application's data-object definitions (src/main/webapp/WEB-INF/schema) with 003's tools, each
 * run from its main in a scratch copy of the deployed folder, so the web program's database is not
 * touched: the database command with its seed rows, XMLLoader on records of three kinds of object,
 * and DataManager.
 */
public class DataObjectDefinitionsTest {

    /**
     * Source of the schema files that are copied into the scratch folder.
     */
    private static final File WEBAPP = new File("src/main/webapp");
    /**
     * The scratch deployment. It is deleted and rebuilt each time the class runs, and serves as
     * every child process's working directory.
     */
    private static final File DEPLOYED = new File("target/a0-deployed");

    private static String run(String mainClass, String... args) throws Exception {
        // Empty input, so the child reads end of input at once.
        return runWithInput("", mainClass, args);
    }

    /** Runs the main with the text as its standard input. */
    private static String runWithInput(String input, String mainClass, String... args) throws Exception {
        // The child uses this JVM's java binary and classpath. The deployed dir, the H2 base dir
        // and tmpdir all resolve to DEPLOYED, the process's working directory.
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "-Dselnolia.deployed.dir=.", "-Dh2.baseDir=.",
            "-Djava.io.tmpdir=" + DEPLOYED.getAbsolutePath(), mainClass));
        cmd.addAll(Arrays.asList(args));
        File out = new File(DEPLOYED, "run.out");
        // Output and errors are merged into one file that each run overwrites. Writing to a file
        // rather than a pipe keeps a chatty child from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).directory(DEPLOYED).redirectErrorStream(true).redirectOutput(out).start();
        p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing standard input after writing tells the child there is no more input.
        p.getOutputStream().close();
        int exit = p.waitFor();
        String output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // A nonzero exit fails the test and shows the child's whole output as the message.
        assertEquals(output, 0, exit);
        return output;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @BeforeClass
    public static void freshDatabase() throws Exception {
        if (DEPLOYED.exists()) {
            try (Stream<Path> s = Files.walk(DEPLOYED.toPath())) {
                // Reverse-sorted paths delete the deepest entries first, so each directory is
                // already empty when its own turn comes.
                s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        File schema = new File(DEPLOYED, "WEB-INF/schema");
        schema.mkdirs();
        // Only the top level of the schema folder is copied, since listFiles does not recurse.
        // DBCreator then reads CreateDB.lst relative to DEPLOYED.
        for (File f : new File(WEBAPP, "WEB-INF/schema").listFiles()) {
            Files.copy(f.toPath(), new File(schema, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        run("com.selnolia.dataservices.DBCreator", "WEB-INF/schema/CreateDB.lst");
    }

    /** A count from the scratch database, read with H2's shell in the deployed folder. */
    private static int count(String sql) throws Exception {
        // AUTO_SERVER=TRUE is H2's mode that lets several processes open the same file database.
        String out = run("org.h2.tools.Shell", "-url", "jdbc:h2:WEB-INF/db/selnolia;AUTO_SERVER=TRUE", "-user", "sa",
            "-password", "", "-sql", sql);
        // The shell prints a header line and then the value. Output "COUNT(*)\n312\n(1 row...)"
        // yields 312.
        return Integer.parseInt(out.trim().split("\n")[1].trim());
    }

    @Test
    public void databaseCommandCreatesEveryTable() throws Exception {
        int statements = 0;
        for (String line : read(new File(DEPLOYED, "WEB-INF/schema/CreateDB.lst")).split("\n")) {
            if (line.trim().endsWith(".sql")) {
                // Splitting with limit -1 keeps trailing empty pieces, so a file with 3
                // occurrences of the phrase gives 4 pieces and counts 3.
                statements += read(new File(DEPLOYED, line.trim())).split("CREATE TABLE ", -1).length - 1;
            }
        }
        // The lower bound keeps an unread or empty list from passing with zero on both sides.
        assertTrue(statements > 300);
        assertEquals(statements, count("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE'"));
    }

    /** An access-checked header with a child list, a localized object, a header with a localized child list. */
    @Test
    public void xmlLoaderPersistsRecordsAndRestoresThem() throws Exception {
        // Each row gives the record kind, the text the restored XML must contain, a count query,
        // and the first key for the restore.
        String[][] cases = {
            {"ACL", ">Catalog administrators</ACLName>", "SELECT COUNT(*) FROM CMGT_ACCESS WHERE ACCESS_KEY = 101 AND GROUP_KEY = 10", "101"},
            {"VerticalMarkets", ">Healthcare</Name>", "SELECT COUNT(*) FROM CMGT_VERTICAL_MARKETS WHERE KEY_VAL = 2 AND LOCALE IS NOT NULL", "2"},
            {"SysProperty", ">MaxResults</Name>", "SELECT COUNT(*) FROM CMGT_SYS_PROPERTY_LOCALE WHERE TEXT_VALUE = 'Maximum results'", "1"}};
        for (String[] c : cases) {
            File records = new File(getClass().getResource("/records/" + c[0] + ".xml").toURI());
            String out = run("com.selnolia.dataservices.XMLLoader", "x", "persist", c[0], records.getAbsolutePath(), "MODE=QUIET");
            // Beyond the zero exit that run already checks, the output must not contain the
            // loader's error phrase.
            assertTrue(out, !out.contains("Error while persisting"));
            assertEquals(c[0], 1, count(c[2]));
            File restored = new File(DEPLOYED, c[0] + ".restored.xml");
            // The last two arguments are the key and the key plus two, for example 101 and 103 for
            // ACL. Exactly one record is expected back: Record 1 but no Record 2.
            run("com.selnolia.dataservices.XMLLoader", "x", "restore", c[0], restored.getAbsolutePath(), c[3],
                String.valueOf(Long.parseLong(c[3]) + 2));
            String xml = read(restored);
            assertTrue(xml, xml.contains("<!--Record 1 ") && !xml.contains("<!--Record 2 ") && xml.contains(c[1]));
        }
    }

    /**
     * The login finds the first administrator by login, identity key = user key, and compares the
     * stored password with the shipped digester's digest; the ACLs the code asks for by name exist.
     */
    @Test
    public void seedRowsHoldTheAdministratorAndTheNamedACLs() throws Exception {
        // The password is sent on standard input. The digest is the last line of the output, which
        // the next line cuts out.
        String digest = runWithInput("admin123", "com.selnolia.cryptography.Main", "digest", "DefaultDigester").trim();
        digest = digest.substring(digest.lastIndexOf('\n') + 1).trim();
        // The stored authenticator must equal the digest just computed, on the same row as the
        // login, the matching keys and the role.
        assertEquals(1, count("SELECT COUNT(*) FROM CMGT_USER_CONTACT WHERE USER_LOGIN = 'admin' AND IDENTITY_KEY = USER_KEY"
            + " AND USER_AUTHENTICATOR = '" + digest + "' AND ROLES LIKE '%Enterprise.Administrator%'"));
        // The count is 6 only if each of the six names appears exactly once.
        assertEquals(6, count("SELECT COUNT(*) FROM CMGT_ACL WHERE ACL_NAME IN ('System Base ACL', 'System Default ACL',"
            + " 'Default User ACL', 'Lead Header Default ACL', 'Lead Detail Default ACL', 'Commerce Notes Default ACL')"));
    }

    @Test
    public void dataManagerRegeneratesTheBuildsSources() throws Exception {
        // The build's own generated beans serve as the reference for the regenerated ones.
        File built = new File("target/generated-sources/beans/com/selnolia/bean/simple");
        File again = new File(DEPLOYED, "beans");
        again.mkdirs();
        run("com.selnolia.dataservices.DataManager", "x", again.getAbsolutePath());
        String[] names = built.list();
        Arrays.sort(names);
        String[] names2 = again.list();
        Arrays.sort(names2);
        // The lower bound keeps an empty build output from matching an empty regeneration.
        assertTrue(names.length > 2400);
        assertEquals(Arrays.asList(names), Arrays.asList(names2));
        // Besides the names, the contents must match file by file.
        for (String n : names) {
            assertEquals(n, read(new File(built, n)), read(new File(again, n)));
        }
    }
}
