/*
 * Builds a scratch deployment under target by copying the webapp's schema and xmldata folders and
 * creating its H2 database with DBCreator. It then adds a storefront partner with key 500 through
 * H2's shell. SysPropertyReader's main is run there with refresh twice and append once, and after
 * each step row counts are checked through the shell. The second test only creates and closes a
 * reference file, then parses it to check its root element.
 */
package com.selnolia.apps.systemAdmin.bizAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

import com.selnolia.test.WebHarness;

/**
 * SysPropertyReader's main (README), in a scratch deployed folder with a database of its own: the
 * shipped WEB-INF/xmldata files go into the database for the default storefront (-1), storefront
 * 100 and the storefronts of the database (500), and into the reference file; refresh replaces what
 * a former run loaded; append adds the new properties of a migration folder under each storefront's
 * own parent.
 */
public class SysPropertyReaderTest {

  /**
   * runMain is given this folder, and both the H2 URL and DBCreator's list path are relative to
   * it.
   */
  private static final File DEPLOYED = new File("target/sec-deployed");

  /**
   * Files.walk yields each directory before its contents, so directories exist before files are
   * copied into them. Files.copy refuses an existing target, which is why the test deletes this
   * folder first.
   */
  private static void copy(String folder) throws Exception {
    Path from = new File("src/main/webapp/WEB-INF", folder).toPath();
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        Path to = new File(DEPLOYED, "WEB-INF/" + folder).toPath().resolve(from.relativize(p));
        if (Files.isDirectory(p)) {
          Files.createDirectories(to);
        } else {
          Files.copy(p, to);
        }
      }
    }
  }

  /** The counts of the statements, read with H2's shell in the deployed folder. */
  private static String counts(String... sql) throws Exception {
    // The statements are joined with semicolons into one -sql argument, and the password is empty.
    String out = WebHarness.runMain(DEPLOYED, "org.h2.tools.Shell", "-url", "jdbc:h2:WEB-INF/db/selnolia;AUTO_SERVER=TRUE",
        "-user", "sa", "-password", "", "-sql", String.join(";", sql));
    StringBuilder counts = new StringBuilder();
    // Only lines that are bare integers are kept, one per COUNT(*), and joined with spaces;
    // results of 10 and 3 become "10 3".
    for (String line : out.split("\n")) {
      if (line.trim().matches("\\d+")) {
        counts.append(line.trim()).append(' ');
      }
    }
    return counts.toString().trim();
  }

  @Test
  public void refreshLoadsTheShippedPropertiesOfTheStorefronts() throws Exception {
    if (DEPLOYED.exists()) {
      try (Stream<Path> s = Files.walk(DEPLOYED.toPath())) {
        // Reverse order deletes files before the directories that hold them.
        s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
    }
    copy("schema");
    copy("xmldata");
    WebHarness.runMain(DEPLOYED, "com.selnolia.dataservices.DBCreator", "WEB-INF/schema/CreateDB.lst");
    // counts is used here only to run the INSERT, and its result is discarded; STOREFRONT TRUE
    // makes this partner one of the storefronts that refresh loads.
    counts("INSERT INTO CMGT_PARTNER (PARTNER_KEY, PARTNER_ID, PARTNER_NAME, ORGANIZATION_TYPE, STOREFRONT, STOREFRONT_KEY,"
        + " CREATED_BY, CREATE_DATE) VALUES (500, 'SF500', 'SF500', 'SupplierPartner', TRUE, 500, 1, CURRENT_TIMESTAMP)");

    // Refresh runs twice with the same expected counts, showing that the second run replaces rows
    // instead of adding more. Each 3 is one match for each of storefronts -1, 100 and 500.
    for (int run = 0; run < 2; run++) {
      WebHarness.runMain(DEPLOYED, SysPropertyReader.class.getName(), "refresh");
      assertEquals("10 3 3 3 3", counts("SELECT COUNT(*) FROM CMGT_SYS_PROPERTY WHERE STOREFRONT_KEY = 500",
          "SELECT COUNT(*) FROM CMGT_SYS_PROPERTY WHERE NAME = 'enableOrderApproval' AND VALUE_VAL = 'false' AND DEFAULT_VALUE = 'false'",
          "SELECT COUNT(*) FROM CMGT_SYS_PROPERTY WHERE NAME = 'C3_Orders' AND PARENT_KEY = -2 AND IS_NODE",
          "SELECT COUNT(*) FROM CMGT_SYS_PROPERTY_LOCALE WHERE TEXT_VALUE = 'Sender of the mails'",
          "SELECT COUNT(*) FROM CMGT_SYS_PROPERTY_UI_HINT h JOIN CMGT_SYS_PROPERTY p ON p.SYS_PROPERTY_KEY = h.SYS_PROPERTY_KEY"
              + " WHERE p.NAME = 'SMTPHost' AND h.HINT_TYPE = 'ControlType'"));
    }
    String reference = Files.readString(new File(DEPLOYED, "WEB-INF/xmldata/Minimal/SysPropertyList").toPath());
    assertTrue(reference, reference.contains(">SMTPPort</Name>"));

    // The migration m1 adds one property, NewProp, under General, together with an empty
    // business-rule file.
    File migration = new File(DEPLOYED, "WEB-INF/xmldata/Migration/m1");
    migration.mkdirs();
    Files.writeString(new File(migration, "StorefrontSysProperties.xml").toPath(), "<StorefrontSysProperties><C3_Commerce_Manager>"
        + "<General><NewProp>7</NewProp></General></C3_Commerce_Manager></StorefrontSysProperties>");
    Files.writeString(new File(migration, "StorefrontBusinessRule.xml").toPath(), "<StorefrontBusinessRule/>");
    WebHarness.runMain(DEPLOYED, SysPropertyReader.class.getName(), "append", "m1");
    // A count of 3 means one NewProp per storefront, each attached to the General node of its own
    // storefront.
    assertEquals("3", counts("SELECT COUNT(*) FROM CMGT_SYS_PROPERTY c JOIN CMGT_SYS_PROPERTY p ON p.SYS_PROPERTY_KEY = c.PARENT_KEY"
        + " WHERE c.NAME = 'NewProp' AND p.NAME = 'General' AND p.STOREFRONT_KEY = c.STOREFRONT_KEY"));
  }

  @Test
  public void referenceFileIsWellFormedXml() throws Exception {
    File file = new File("target/sec-reference/SysPropertyList");
    file.getParentFile().mkdirs();
    SysPropertyReader reader = new SysPropertyReader();
    // The file is closed straight after it is created, so it holds only the root element; the
    // parse fails if closing leaves it malformed.
    reader.closeReferenceDataFile(reader.createReferenceDataFile(file.getPath()));
    assertEquals("SysPropertyDataList",
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement().getNodeName());
  }
}
