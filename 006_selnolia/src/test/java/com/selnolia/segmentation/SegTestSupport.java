package com.selnolia.segmentation;

import static org.junit.Assert.assertEquals;

import com.selnolia.api.preferences.StandAloneInitHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Test set-up: the test deployed folder (target/test-classes/deployed: an empty schema repository,
 * the shipped DDL and the demo data SegmentDemo.sql), its database made once per run with DBCreator,
 * the demo data restored before each test, and the engine started in this process as the tools
 * start it.
 */
final class SegTestSupport {

    static final File DEPLOYED = new File(System.getProperty("selnolia.deployed.dir"));

    /** The data tables the demo data fills and the engine writes. */
    private static final String[] TABLES = {"CMGT_SEGMENT", "CMGT_SEGMENT_LINE", "CMGT_SEGMENT_LINE_ATTRIBUTE",
        "CMGT_SEGMENT_LINE_ENTITY_FIELD", "CMGT_SEGMENT_LINE_BHC", "CMGT_SEGMENT_LINE_BHC_LIST_VALUE",
        "CMGT_SEGMENT_BUILD", "CMGT_SEGMENT_EXCLUDE_TMP", "CMGT_SEGMENT_USER_LINE_TMP", "CMGT_ALL_SEG_X_USER_1",
        "CMGT_ALL_SEG_X_USER_2", "CMGT_ASSGN_SEG_X_USER_1", "CMGT_ASSGN_SEG_X_USER_2", "CMGT_USER_CONTACTS",
        "CMGT_ADDRESSES", "CMGT_ATTR_USER_VALUES", "CMGT_SHOPPING_CART", "CMGT_SHOPPING_CART_LINE",
        "CMGT_SEGMENT_AMOUNT_QTY", "CMGT_SEGMENT_ABNDN_CART", "CMGT_SEGMENT_CART_AMOUNT_QTY", "CMGT_SEGMENT_EVENT_1",
        "CMGT_SEGMENT_EVENT_2", "CMGT_SEGMENT_EVENT"};

    private static boolean s_database = false;
    private static boolean s_started = false;

    private SegTestSupport() {
    }

    /**
     * Runs a main class as its own process in the deployed folder ("-Dname=value" items at the head
     * of args go before the class); answers the exit code and the output.
     */
    static Object[] run(String... args) throws Exception {
        List cmd = new ArrayList(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "-Dselnolia.deployed.dir=" + DEPLOYED.getPath(),
            "-Dh2.baseDir=" + DEPLOYED.getPath()));
        cmd.addAll(Arrays.asList(args));
        File out = new File(System.getProperty("java.io.tmpdir"), "run.out");
        Process p = new ProcessBuilder(cmd).directory(DEPLOYED).redirectErrorStream(true).redirectOutput(out).start();
        int exit = p.waitFor();
        return new Object[] {exit, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8)};
    }

    /** The demo data in a database made once per run; the control row's table names are left as they are. */
    static synchronized void reset() throws Exception {
        if (!s_database) {
            File db = new File(DEPLOYED, "WEB-INF/db");
            if (db.exists()) {
                Files.walk(db.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
                    .forEach(File::delete);
            }
            Object[] r = run("com.selnolia.dataservices.DBCreator", "WEB-INF/schema/CreateSegmentDemo.lst");
            assertEquals((String) r[1], 0, r[0]);
            s_database = true;
        }
        String demo = new String(Files.readAllBytes(new File(DEPLOYED, "WEB-INF/schema/SegmentDemo.sql").toPath()),
            StandardCharsets.UTF_8);
        try (Connection c = connect(); Statement s = c.createStatement()) {
            for (String table : TABLES) {
                s.execute("DELETE FROM " + table);
            }
            s.execute("UPDATE CMGT_SEGMENT_CONTROL SET BUILD_STATUS = 0");
            for (String sql : demo.split("#")) {
                if (sql.trim().length() > 0) {
                    s.execute(sql);
                }
            }
        }
    }

    /** The demo data, and the platform started in this process as SegmentationEngineTest starts it. */
    static synchronized void start() throws Exception {
        reset();
        if (!s_started) {
            new StandAloneInitHelper().init("com/selnolia/segmentation/init.xml",
                "com/selnolia/segmentation/SegmentationEngine.xml");
            s_started = true;
        }
    }

    static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:h2:WEB-INF/db/selnolia;MODE=MSSQLServer;AUTO_SERVER=TRUE", "sa", "");
    }

    static void sql(String sql) throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    /** The rows of a query, values joined by ':' and rows by ' '. */
    static String rows(String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                sb.append(sb.length() > 0 ? " " : "");
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    sb.append(i > 1 ? ":" : "").append(rs.getString(i));
                }
            }
        }
        return sb.toString();
    }
}
