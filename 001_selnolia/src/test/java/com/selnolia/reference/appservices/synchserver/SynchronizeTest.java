/*
 * Drives the Synchronize and DownloadSynchro commands the way an offline client calls them. Each
 * synchronize posts a multipart file, either one XML message or a zip with a header and a body
 * entry. The tests check four things. A sent file is written only under the deployed folder, and a
 * get of a path outside it is refused. A time check answers the user and issues a client ID from
 * the server's sequence file when none is given. Downloading with no offline client answers 404.
 */
package com.selnolia.reference.appservices.synchserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.dcm.core.LegacyFileUtils;
import com.selnolia.reference.apps.catalog.CatalogData;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/** The offline clients' synchronization server: Synchronize and DownloadSynchro. */
public class SynchronizeTest {

  /** Synchronize with the message posted as a file (as the offline client posts it). */
  private static Call synchronize(CatalogData d, String message) throws Exception {
    // The pairs after the file bytes are request parameters, so the content type travels as a
    // parameter named "content-type".
    return WebHarness.postFile(d.session, "enterpriseMgr", "file", "synchro.xml", message.getBytes(StandardCharsets.UTF_8),
        "cmd", "Synchronize", "content-type", "synchro/xml");
  }

  /** Synchronize with a header and a body zipped (as the offline client sends a file). */
  private static Call synchronize(CatalogData d, String header, String body) throws Exception {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    // Closing the ZipOutputStream writes the zip's central directory; reading the bytes before it
    // is closed would give an incomplete zip.
    try (ZipOutputStream z = new ZipOutputStream(zip)) {
      z.putNextEntry(new ZipEntry("header"));
      z.write(header.getBytes(StandardCharsets.UTF_8));
      // putNextEntry closes the header entry before the body entry starts.
      z.putNextEntry(new ZipEntry("body"));
      z.write(body.getBytes(StandardCharsets.UTF_8));
    }
    return WebHarness.postFile(d.session, "enterpriseMgr", "file", "synchro.zip", zip.toByteArray(),
        "cmd", "Synchronize", "content-type", "synchro/zip");
  }

  /** A file of the folder above the deployed one, holding "old". */
  private static File besideTheDeployedFolder(String name) throws Exception {
    // The parent of the canonical deployed folder places the file just outside it; writing "old"
    // lets the test see whether a request changed it.
    File file = new File(ResourceLocator.getDeployedDir().getCanonicalFile().getParentFile(), name);
    Files.write(file.toPath(), "old".getBytes(StandardCharsets.UTF_8));
    return file;
  }

  @Test
  public void sentFilesAreKeptInTheDeployedFolder() throws Exception {
    CatalogData d = CatalogData.get();
    // The prefix ends at name=, so each test appends the quoted path and the closing tags.
    String actions = "<actions call=\"" + SynchActionsHandler.class.getName() + "\"><action perform=\"send\" timestamp=\"1000\" name=";
    File inside = new File(LegacyFileUtils.adjustFileName("WEB-INF/data/synchtest/sent.txt"));
    // The zip's body "new" becomes the content of the file that the send action names.
    String answer = synchronize(d, actions + "\"WEB-INF/data/synchtest/sent.txt\"/></actions>", "new").written.toString();
    assertTrue(answer, answer.startsWith("<results ") && "new".equals(new String(Files.readAllBytes(inside.toPath()))));
    inside.delete();

    File outside = besideTheDeployedFolder("synchsent.txt");
    answer = synchronize(d, actions + "\"" + outside.getPath() + "\"/></actions>", "new").written.toString();
    assertTrue(answer, answer.startsWith("<error "));
    assertEquals("old", new String(Files.readAllBytes(outside.toPath())));
    outside.delete();
  }

  @Test
  public void filesAreGotFromTheDeployedFolderOnly() throws Exception {
    File outside = besideTheDeployedFolder("synchget.txt");
    String answer = synchronize(CatalogData.get(), "<actions call=\"" + SynchActionsHandler.class.getName()
        + "\"><action perform=\"get\" name=\"" + outside.getPath() + "\"/></actions>").written.toString();
    // The file is deleted before the assertion, so it is removed even when the assertion fails.
    outside.delete();
    assertTrue(answer, answer.startsWith("<error "));
  }

  @Test
  public void timeCheckAnswersTheUserAndAnUnknownRequestAnError() throws Exception {
    CatalogData d = CatalogData.get();
    String answer = synchronize(d, "<timecheck clientid=\"7\"/>").written.toString();
    assertTrue(answer, answer.startsWith("<servertime "));
    assertTrue(answer, answer.contains("UserKey=\"1\"") && answer.contains("PartnerKey=\"99\"") && answer.contains("status=\"1\""));

    // a client without an ID is given the next one of the server's sequence file
    File seq = new File(LegacyFileUtils.adjustFileName("WEB-INF/data/synchmaster/clientid.seq"));
    // Recording whether the sequence file existed lets the finally block delete it only when this
    // test created it.
    boolean had = seq.exists();
    try {
      answer = synchronize(d, "<timecheck/>").written.toString();
      // The issued client ID must equal the whole content of the sequence file after the call.
      assertTrue(answer, answer.contains("clientid=\"" + new String(Files.readAllBytes(seq.toPath())) + "\""));
    } finally {
      if (!had) {
        seq.delete();
      }
    }

    answer = synchronize(d, "<nosuchrequest/>").written.toString();
    assertTrue(answer, answer.startsWith("<error ") && answer.contains("status=\"-1\""));
  }

  @Test
  public void downloadWithoutAnOfflineClientIsNotFound() throws Exception {
    Call c = WebHarness.get(CatalogData.get().session, "enterpriseMgr", "cmd", "DownloadSynchro");
    // Asserts 404 for DownloadSynchro when no offline client exists.
    assertEquals(404, c.status);
  }
}
