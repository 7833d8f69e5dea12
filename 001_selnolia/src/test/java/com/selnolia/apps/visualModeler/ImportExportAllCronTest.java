/*
 * Runs the import/export cron end to end. run turns a parameter line into the cron's request bean
 * and hands it, in a new bean table, to the ImportExportAllBLC application object; the result
 * string comes back on that object's params bean. The test exports a freshly imported laptop group
 * and copies the newest export into the imports folder. It then imports that file into a second
 * group and checks that a missing file name fails. The finally block deletes the whole repository
 * directory and puts the default locale back, whether or not the asserts pass.
 */
package com.selnolia.apps.visualModeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;

import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.bean.simple.CronConfigBean;
import com.selnolia.bean.simple.ImportExportAllParamsBean;
import com.selnolia.dcm.core.AppExecutionEnv;
import com.selnolia.dcm.core.BeanTableDefault;
import com.selnolia.dcm.core.BizObjTable;
import com.selnolia.test.WebHarness;

/**
 * The ImportExportAll cron's request (its parameter line) run by the message type's application
 * object ImportExportAllBLC: a model group exported to WEB-INF/data/repository/exports/&lt;org&gt;/
 * &lt;time&gt;/, then imported from WEB-INF/data/repository/imports/&lt;org&gt;/ into another group.
 */
public class ImportExportAllCronTest {

  /**
   * setCronConfiguration has to come before decodeParameters, which reads the line from the
   * configuration; getRequestBean then returns the decoded request. The returned text is either
   * "Pass" or a string that starts with "Fail. ".
   */
  private static String run(String paramLine) throws Exception {
    ImportExportAllCron cron = new ImportExportAllCron();
    CronConfigBean config = new CronConfigBean();
    config.setParamLine(paramLine);
    cron.setCronConfiguration(config);
    cron.decodeParameters();
    BizObjTable table = new BeanTableDefault();
    table.putBean(cron.getRequestBean());
    return ((ImportExportAllParamsBean) AppExecutionEnv.runAppObj("ImportExportAllBLC", table)
        .getBean(ImportExportAllParamsBean.class)).getResult();
  }

  /**
   * Deletes depth-first, because a directory can only be removed once it is empty. listFiles gives
   * null for a plain file, so the loop is skipped and only the entry itself is deleted. Failed
   * deletes are ignored.
   */
  private static void delete(File f) {
    File[] files = f.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      delete(files[i]);
    }
    f.delete();
  }

  @Test
  public void exportedGroupIsImportedIntoAnother() throws Exception {
    Locale locale = Locale.getDefault();
    // Held at en_US for the run and restored in finally.
    Locale.setDefault(Locale.US);
    File repository = new File(ResourceLocator.getDeployedDir(), "WEB-INF/data/repository");
    try {
      WebHarness.actAs("admin", "admin123");
      IBizModelGroup source = VisualModelerTest.newGroup("vmCron" + System.currentTimeMillis());
      VisualModelerTest.importInto(source, null);
      String file = source.getName() + ".xml";
      assertEquals("Pass", run("JobType=export&ModelGroupID=" + source.getId() + "&FileName=" + file
          + "&IncludeAttachedModels=no&exportRuleSets=no"));
      // Each export goes into a per-time folder below exports/<org>, and the test looks for the
      // file in the last folder listFiles returns.
      File[] exports = new File(repository, "exports/Selnolia").listFiles();
      File exported = new File(exports[exports.length - 1], file);
      assertTrue(exported.exists());

      File imports = new File(repository, "imports/Selnolia");
      imports.mkdirs();
      // The import job reads only from imports/<org>, so the exported file is copied there under
      // the same name. Files.copy throws if that target already exists.
      Files.copy(exported.toPath(), new File(imports, file).toPath());
      IBizModelGroup dest = VisualModelerTest.newGroup(source.getName() + "i");
      assertEquals("Pass", run("JobType=import&ModelGroupID=" + dest.getId() + "&FileName=" + file + "&Overwrite=yes&ImportOptions=1"));
      IBizModelGroup reloaded = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class, dest.getId());
      // The imported file carries the source group, so dest must now hold a group with the
      // source's name.
      assertNotNull(reloaded.findModelGroup(source.getName(), true));
      // A file that is not in the imports folder fails the job.
      String result = run("JobType=import&ModelGroupID=" + dest.getId() + "&FileName=NoSuch" + file + "&Overwrite=yes&ImportOptions=1");
      assertTrue(result, result.startsWith("Fail. "));
    } finally {
      // Removes the entire repository tree, not only the files this run wrote.
      delete(repository);
      Locale.setDefault(locale);
    }
  }
}
