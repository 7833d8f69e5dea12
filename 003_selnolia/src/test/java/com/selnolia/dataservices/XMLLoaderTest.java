/*
 * Runs the XMLLoader tool as a separate JVM in the deployed folder. persist loads the records
 * listed in data/widgets.lst into the test database, and restore writes WidgetList back out as
 * XML. generateSQL writes INSERT statements to a file from data/Widget without using a database.
 * The persist test needs the database that DsTestSupport.database makes, while the generateSQL
 * test does not.
 */
package com.selnolia.dataservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class XMLLoaderTest {

    private static final String TMP = System.getProperty("java.io.tmpdir");

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void persistsRecordsThenRestoresThem() throws Exception {
        DsTestSupport.database();
        File rejected = new File(TMP, "Widget.rejected");
        // The file is removed first, so the rejected text read below can only come from this run.
        rejected.delete();
        // No argument starts with -D, so DsTestSupport.run passes every item after the class name
        // to the tool's main.
        DsTestSupport.Result r = DsTestSupport.run("com.selnolia.dataservices.XMLLoader",
            "x", "persist", "PARTNER_NAME=test", "data/widgets.lst", "MODE=QUIET");
        assertEquals(r.output, 0, r.exit);
        assertTrue(r.output, r.output.contains("Obj-1,") && r.output.contains("Obj-3,"));
        // the record without its mandatory Name is set aside, with the reason
        String rej = read(rejected);
        // The persist run still exits with 0 when it sets aside Record 2. That record goes to
        // Widget.rejected in the temp folder, together with the name of the missing element.
        assertTrue(rej, rej.contains("Record 2") && rej.contains("Mandatory element Name"));

        // The restore output is deleted beforehand, so the file read below is the one this restore
        // wrote.
        File out = new File(TMP, "widgets-out.xml");
        out.delete();
        r = DsTestSupport.run("com.selnolia.dataservices.XMLLoader", "x", "restore", "WidgetList", out.getPath());
        assertEquals(r.output, 0, r.exit);
        String xml = read(out);
        assertTrue(xml, xml.contains(">Sprocket</Name>") && xml.contains(">Gear</Name>"));
        // Restored elements carry a state attribute, and the inserted price is written with two
        // decimals.
        assertTrue(xml, xml.contains("<Price state=\"INSERTED\">2.50</Price>"));
    }

    @Test
    public void generateSqlWritesInsertsWithKeysMadeWithoutADatabase() throws Exception {
        File out = new File(TMP, "widgets.sql");
        out.delete();
        DsTestSupport.Result r = DsTestSupport.run("com.selnolia.dataservices.XMLLoader",
            "x", "generateSQL", "Widget", "data/Widget", "OUT_FILE=" + out.getPath());
        assertEquals(r.output, 0, r.exit);
        String sql = read(out);
        assertTrue(sql, sql.contains("INSERT INTO TST_WIDGET (WIDGET_KEY, NAME,"));
        // keys start at 1 and step on in memory; the record without a Name is reported in place
        assertTrue(sql, sql.contains("VALUES (  1 ,   'Sprocket'"));
        assertTrue(sql, sql.contains("ERROR: com.selnolia.api.dataservices.MissingParameterException"));
        // The test pins the exact keys written for the first and last records, 1 and 201.
        assertTrue(sql, sql.contains("VALUES (  201 ,   'Gear'"));
        // The script must end with a COMMIT; statement, so running it commits the inserts.
        assertTrue(sql, sql.trim().endsWith("COMMIT;"));
    }
}
