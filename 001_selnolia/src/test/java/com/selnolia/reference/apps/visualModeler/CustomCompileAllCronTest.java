package com.selnolia.reference.apps.visualModeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.apps.visualModeler.VisualModelerTest;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.apps.visualModeler.util.FilePathConstructor;
import com.selnolia.bean.simple.CronConfigBean;
import com.selnolia.dcm.cron.CronManager;
import com.selnolia.test.WebHarness;

/**
 * The system cron CustomCompileAll (the seeded key 6 of CronConfig.sql) compiles every model below
 * the root model group (key 1), here one imported into a group of its own, in the locale of its
 * session: run on demand by the cron manager from an administrator's request, or by the scheduler
 * as the user its row names.
 */
public class CustomCompileAllCronTest {

  /** The files and folders of the model repository below the path. */
  private static List<Path> repository(Path root) throws Exception {
    try (Stream<Path> s = Files.walk(root)) {
      return s.collect(Collectors.toList());
    }
  }

  /** Runs the cron's work, then tells whether the model was compiled; the files it made are removed. */
  private static boolean compiles(Callable<Void> run) throws Exception {
    WebHarness.actAs("admin", "admin123");
    IBizModelGroup group = VisualModelerTest.newGroup("vmCustomCompile" + System.currentTimeMillis());
    IBizModel model = VisualModelerTest.importInto(group, null);
    assertEquals(Long.valueOf(1), group.getParentId());
    Path repo = new File(ResourceLocator.getDeployedDir(), "WEB-INF/data/config/en_US").toPath();
    List<Path> before = repository(repo);
    File compiled = new File(FilePathConstructor.getModelFilePath(model, "en_US"));
    try {
      run.call();
      return compiled.exists();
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

  @Test
  public void cronRunOnDemandCompilesTheModelsBelowTheRootGroup() throws Exception {
    assertTrue(compiles(() -> {
      Map<String, Object> session = new HashMap<>();
      WebHarness.login(session, "enterpriseMgr", "admin", "admin123");
      String status = WebHarness.during(session, "enterpriseMgr", () -> {
        CronManager.runCronConfigByKey(6L);
        return CronManager.restoreCron(6L).getLastExecStatus();
      });
      assertEquals("Success", status);
      return null;
    }));
  }

  @Test
  public void cronRunByTheSchedulerCompilesAsTheUserOfItsRow() throws Exception {
    assertTrue(compiles(() -> {
      // the seeded row as activated (status 1, a user), due in a second, every minute
      CronConfigBean row = CronManager.restoreCron(6L);
      CronConfigBean config = new CronConfigBean();
      config.setCronName("CustomCompileAll" + System.nanoTime());
      config.setImplClass(row.getImplClass());
      config.setStorefrontKey(row.getStorefrontKey());
      config.setCronStatus(1L);
      config.setCronType(1L);
      config.setUserName("admin");
      config.setPassword("admin123");
      config.setFrequencyType(4L);
      config.setFrequencyValue(1L);
      config.setStartDate(new Timestamp(System.currentTimeMillis() + 1000));
      config.setEndDate(row.getEndDate());
      CronManager.createCronConfig(config);
      try {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && CronManager.restoreCron(config.getCronKey()).getLastExecDate() == null) {
          Thread.sleep(500);
        }
      } finally {
        config.setCronStatus(0L);
        CronManager.updateCronConfig(config);
      }
      return null;
    }));
  }
}
