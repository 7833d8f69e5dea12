package com.selnolia.apps.configurator.modelloader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.test.WebHarness;

/**
 * ModelMaker's main, run as the README starts it in the deployed folder: it parses a model file,
 * compiles its rules with javac into WEB-INF/classes there (rule class r + locale + model name +
 * _ + id + _ + 0) and loads them; it reports a failure only in its log.
 */
public class ModelMakerTest {

  @Test
  public void mainParsesTheModelAndCompilesAndLoadsItsRules() throws Exception {
    File webapp = ResourceLocator.getDeployedDir().getAbsoluteFile();
    File rules = new File(webapp, "WEB-INF/classes/com/selnolia/apps/configurator/rules");
    File source = new File(rules, "renUSNotebook_41_0.java");
    File compiled = new File(rules, "renUSNotebook_41_0.class");
    source.delete();
    compiled.delete();

    String out = WebHarness.runMain(webapp, ModelMaker.class.getName(), new File("src/test/resources/cfg/Notebook.xml").getAbsolutePath());

    assertFalse(out, out.contains("ERROR"));
    String java = new String(Files.readAllBytes(source.toPath()), "UTF-8");
    assertTrue(java, java.contains("\"Weigh\"") && java.contains("sum(weight)"));
    assertTrue(compiled.exists());
  }
}
