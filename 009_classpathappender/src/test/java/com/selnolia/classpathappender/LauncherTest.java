/*
 * Compiles a class into a fresh temporary folder, runs Launcher with that folder and the class
 * name as Test1's arguments while capturing standard output, and checks the output for three
 * markers, including the class's static-initializer line.
 */
package com.selnolia.classpathappender;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Test;

import com.selnolia.classpathappender.test.Launcher;

public class LauncherTest {

    @Test
    public void test1LoadsAClassThatIsOnlyInTheGivenFolder() throws Exception {
        File dir = Files.createTempDirectory("cpa").toFile();
        File src = new File(dir, "OnlyHere.java");
        try (FileWriter w = new FileWriter(src)) {
            w.write("public class OnlyHere { static { System.out.println(\"OnlyHere loaded\"); } }");
        }
        // Without -d, javac writes OnlyHere.class beside the source, so after the delete the
        // folder holds only the class file.
        assertTrue(ToolProvider.getSystemJavaCompiler().run(null, null, null, src.getPath()) == 0);
        src.delete();

        System.setProperty("org.apache.logging.log4j.level", "INFO");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The finally restores the real stdout even if Launcher throws.
        System.setOut(new PrintStream(buf, true));
        try {
            Launcher.main(new String[] { dir.getPath(), "OnlyHere" });
        } finally {
            System.setOut(out);
        }
        String printed = buf.toString();
        assertTrue(printed, printed.contains("Added to classpath"));
        assertTrue(printed, printed.contains("OnlyHere loaded"));
        assertTrue(printed, printed.contains("#Found: OnlyHere"));
    }
}
