package com.selnolia.reference.apps.visualModeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.apps.visualModeler.VisualModelerTest;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.apps.visualModeler.util.FilePathConstructor;
import com.selnolia.dcm.cron.CronManager;
import com.selnolia.test.WebHarness;

/**
 * The seeded system cron CustomCompileAll (key 6 of CronConfig.sql), run on demand by the cron manager
 * from an administrator's request (its session gives the locale), compiles every model below the root
 * model group (key 1), here one imported into a group of its own.
 */
public class CustomCompileAllCronTest {

  /** The files and folders of the model repository below the path. */
  private static List<Path> repository(Path root) throws Exception {
    try (Stream<Path> s = Files.walk(root)) {
      return s.collect(Collectors.toList());
    }
  }

  @Test
  public void cronCompilesTheModelsBelowTheRootGroup() throws Exception {
    WebHarness.actAs("admin", "admin123");
    IBizModelGroup group = VisualModelerTest.newGroup("vmCustomCompile" + System.currentTimeMillis());
    IBizModel model = VisualModelerTest.importInto(group, null);
    assertEquals(Long.valueOf(1), group.getParentId());
    Path repo = new File(ResourceLocator.getDeployedDir(), "WEB-INF/data/config/en_US").toPath();
    List<Path> before = repository(repo);
    Map<String, Object> session = new HashMap<>();
    WebHarness.login(session, "enterpriseMgr", "admin", "admin123");
    String status = WebHarness.during(session, "enterpriseMgr", () -> {
      CronManager.runCronConfigByKey(6L);
      return CronManager.restoreCron(6L).getLastExecStatus();
    });
    assertEquals("Success", status);
    File compiled = new File(FilePathConstructor.getModelFilePath(model, "en_US"));
    try {
      assertTrue(compiled.getPath(), compiled.exists());
    } finally {
      // Every model of the database was compiled, also those of the other tests.
      List<Path> made = repository(repo);
      made.removeAll(before);
      made.sort(Comparator.reverseOrder());
      for (Path p : made) {
        Files.delete(p);
      }
    }
  }
}
