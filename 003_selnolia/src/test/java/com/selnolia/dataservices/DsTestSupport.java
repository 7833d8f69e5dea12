package com.selnolia.dataservices;

import static org.junit.Assert.assertEquals;

import com.selnolia.api.preferences.StandAloneInitHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Test set-up: the test deployed folder (target/test-classes/deployed, with its own schema
 * repository), its H2 database made once per run with DBCreator, and the data layer started in
 * this process. Tools run as their own process, from their main, in the deployed folder.
 */
final class DsTestSupport {

    static final File DEPLOYED = new File(System.getProperty("selnolia.deployed.dir"));

    private static boolean s_database = false;
    private static boolean s_started = false;

    private DsTestSupport() {
    }

    /** Exit code and output of a tool run. */
    static final class Result {
        final int exit;
        final String output;

        Result(int exit, String output) {
            this.exit = exit;
            this.output = output;
        }
    }

    /**
     * Runs a main class as its own process in the deployed folder; extra system properties go
     * before the class ("-Dname=value" items at the head of args).
     */
    static Result run(String mainClass, String... args) throws IOException, InterruptedException {
        List cmd = new ArrayList();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("-Dselnolia.deployed.dir=" + DEPLOYED.getPath());
        cmd.add("-Dh2.baseDir=" + DEPLOYED.getPath());
        cmd.add("-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"));
        int i = 0;
        while (i < args.length && args[i].startsWith("-D")) {
            cmd.add(args[i++]);
        }
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args).subList(i, args.length));
        File out = File.createTempFile("run", ".out");
        Process p = new ProcessBuilder(cmd).directory(DEPLOYED).redirectErrorStream(true)
            .redirectOutput(out).redirectInput(ProcessBuilder.Redirect.PIPE).start();
        p.getOutputStream().close();
        int exit = p.waitFor();
        String output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        out.delete();
        return new Result(exit, output);
    }

    /** A fresh database with the test tables, made once per run. */
    static synchronized void database() throws Exception {
        if (!s_database) {
            File db = new File(DEPLOYED, "WEB-INF/db");
            if (db.exists()) {
                Files.walk(db.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
                    .forEach(File::delete);
            }
            Result r = run("com.selnolia.dataservices.DBCreator", "WEB-INF/schema/CreateDB.lst");
            assertEquals(r.output, 0, r.exit);
            s_database = true;
        }
    }

    /** The database, and the platform started in this process as the tools start it. */
    static synchronized void start() throws Exception {
        database();
        if (!s_started) {
            new StandAloneInitHelper().init("com/selnolia/dataservices/init.xml",
                "com/selnolia/dataservices/SelnoliaDs.xml");
            s_started = true;
        }
    }

    static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:h2:WEB-INF/db/selnolia;AUTO_SERVER=TRUE", "sa", "");
    }

    static File file(String name, String text) throws IOException {
        File f = new File(System.getProperty("java.io.tmpdir"), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
