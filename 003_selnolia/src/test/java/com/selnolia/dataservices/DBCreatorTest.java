/*
 * Runs the DBCreator tool against the test database and checks, through JDBC metadata and queries,
 * what its scripts leave behind. The second test feeds it a list file holding a comment line, a
 * non-SQL file and an SQL file whose statements are separated by lines of '#'. It expects exit
 * code 1, with only the statements before the failing insert applied.
 */
package com.selnolia.dataservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

public class DBCreatorTest {

    private static boolean hasTable(Connection c, String name) throws Exception {
        // Only a table-name pattern is given, so a matching table in any catalog or schema counts.
        ResultSet rs = c.getMetaData().getTables(null, null, name, null);
        return rs.next();
    }

    @Test
    public void runsTheListedScriptsAgainstEnterprise() throws Exception {
        DsTestSupport.database();
        try (Connection c = DsTestSupport.connect()) {
            assertTrue(hasTable(c, "TST_WIDGET"));
            // After the listed scripts run, CMGT_LOOKUPS must hold exactly two rows.
            ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM CMGT_LOOKUPS");
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
    }

    @Test
    public void stopsAtTheFirstFailingStatementAndSkipsCommentsAndOtherFiles() throws Exception {
        DsTestSupport.database();
        File sql = DsTestSupport.file("partial.sql",
            "CREATE TABLE TST_FIRST (X INT)\n#\nINSERT INTO TST_NONE VALUES (1)\n#\nCREATE TABLE TST_THIRD (X INT)\n#\n");
        File notSql = DsTestSupport.file("notes.txt", "CREATE TABLE TST_NOTES (X INT)\n");
        File lst = DsTestSupport.file("partial.lst",
            "# comment line\n" + notSql.getPath() + "\n" + sql.getPath() + "\n");
        DsTestSupport.Result r = DsTestSupport.run("com.selnolia.dataservices.DBCreator", lst.getPath());
        // The tool's output is the assertion message, so a wrong exit code shows what the tool
        // printed.
        assertEquals(r.output, 1, r.exit);
        try (Connection c = DsTestSupport.connect()) {
            assertTrue(hasTable(c, "TST_FIRST"));
            // TST_THIRD comes after the insert into the missing table TST_NONE, so it must not
            // exist.
            assertFalse(hasTable(c, "TST_THIRD"));
            assertFalse(hasTable(c, "TST_NOTES"));
        }
    }
}
