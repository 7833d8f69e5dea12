package com.selnolia.reference.appservices.synchserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.selnolia.dcm.core.LegacyFileUtils;
import com.selnolia.reference.apps.catalog.CatalogData;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/** The offline clients' synchronization server: Synchronize and DownloadSynchro. */
public class SynchronizeTest {

  /** Synchronize with the message posted as a file (as the offline client posts it). */
  private static Call synchronize(CatalogData d, String message) throws Exception {
    return WebHarness.postFile(d.session, "enterpriseMgr", "file", "synchro.xml", message.getBytes(StandardCharsets.UTF_8),
        "cmd", "Synchronize", "content-type", "synchro/xml");
  }

  @Test
  public void timeCheckAnswersTheUserAndAnUnknownRequestAnError() throws Exception {
    CatalogData d = CatalogData.get();
    String answer = synchronize(d, "<timecheck clientid=\"7\"/>").written.toString();
    assertTrue(answer, answer.startsWith("<servertime "));
    assertTrue(answer, answer.contains("UserKey=\"1\"") && answer.contains("PartnerKey=\"99\"") && answer.contains("status=\"1\""));

    // a client without an ID is given the next one of the server's sequence file
    File seq = new File(LegacyFileUtils.adjustFileName("WEB-INF/data/synchmaster/clientid.seq"));
    boolean had = seq.exists();
    try {
      answer = synchronize(d, "<timecheck/>").written.toString();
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
    assertEquals(404, c.status);
  }
}
