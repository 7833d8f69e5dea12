package com.selnolia.reference.apps.visualModeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.apps.visualModeler.VisualModelerTest;
import com.selnolia.apps.visualModeler.util.FilePathConstructor;
import com.selnolia.dcm.cron.CronManager;
import com.selnolia.test.WebHarness;

/**
 * The seeded system cron CustomCompileAll (key 6 of CronConfig.sql), run on demand by the cron manager
 * from an administrator's request (its session gives the locale), compiles every model below the root
 * model group (key 1), here one imported into a group of its own.
 */
public class CustomCompileAllCronTest {

  @Test
  public void cronCompilesTheModelsBelowTheRootGroup() throws Exception {
    WebHarness.actAs("admin", "admin123");
    IBizModelGroup group = VisualModelerTest.newGroup("vmCustomCompile" + System.currentTimeMillis());
    IBizModel model = VisualModelerTest.importInto(group, null);
    assertEquals(Long.valueOf(1), group.getParentId());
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
      compiled.delete();
      compiled.getParentFile().delete();
    }
  }
}
