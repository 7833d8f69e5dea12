/*
 * Checks three things: Env loads a file in java.util.Properties syntax, a copy made from an Env
 * keeps its entries, and a missing path or a class name fails with FileNotFoundException.
 */
package com.selnolia.preferences.selnoliaXML;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;

import org.junit.Test;

public class EnvTest {

    @Test
    public void loadsThePropertiesOfAFile() throws Exception {
        File f = File.createTempFile("env", ".properties");
        try (FileWriter w = new FileWriter(f)) {
            w.write("db.user=sa\ndb.url=jdbc:h2:mem:x\n");
        }
        Env env = new Env(f.getPath(), false);
        assertEquals("sa", env.getProperty("db.user"));
        assertEquals("jdbc:h2:mem:x", new Env(env).getProperty("db.url"));
    }

    @Test(expected = FileNotFoundException.class)
    public void aMissingFileIsFileNotFound() throws Exception {
        new Env(new File(System.getProperty("java.io.tmpdir"), "no-such-env.properties").getPath(), false);
    }

    @Test(expected = FileNotFoundException.class)
    public void classNamesAreNotLoaded() throws Exception {
        // Even with true, a class name that is no file path is expected to fail as a missing file.
        new Env(Env.class.getName(), true);
    }
}
