package com.selnolia.apps.visualModeler.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.apps.visualModeler.VisualModelerTest;
import com.selnolia.apps.visualModeler.util.FilePathConstructor;
import com.selnolia.bean.simple.CompileAllParamsBean;
import com.selnolia.bean.simple.CronConfigBean;
import com.selnolia.test.WebHarness;

/**
 * The CompileAll cron's request (its parameter line) posted to the program's message URL as the cron
 * posts it, with the cron's login, and run by the message type's application object CompileAllBLC
 * once per named locale: the group's model is written to the model repository.
 */
public class CompileAllAppCronTest {

  @Test
  public void cronCompilesTheGroupOfItsParametersInTheNamedLocale() throws Exception {
    WebHarness.actAs("admin", "admin123");
    IBizModelGroup group = VisualModelerTest.newGroup("vmCompileCron" + System.currentTimeMillis());
    IBizModel model = VisualModelerTest.importInto(group, null);
    CompileAllAppCron cron = new CompileAllAppCron();
    CronConfigBean config = new CronConfigBean();
    config.setParamLine("ModelGroupID=" + group.getId() + "&LocaleName=en_US");
    cron.setCronConfiguration(config);
    cron.decodeParameters();
    CompileAllParamsBean result = (CompileAllParamsBean) WebHarness.postBeans(cron.getMessageType(), cron.getRequestBean())
        .getBean(CompileAllParamsBean.class);
    assertEquals(Long.valueOf(1), result.getModelCount());
    File compiled = new File(FilePathConstructor.getModelFilePath(model, "en_US"));
    try {
      assertTrue(compiled.getPath(), compiled.exists());
    } finally {
      compiled.delete();
      compiled.getParentFile().delete();
    }
  }
}
