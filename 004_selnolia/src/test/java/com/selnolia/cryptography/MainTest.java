/*
 * Drives Main.main in this JVM with System.out captured. Commands that read text get it either
 * from the input-string system property or from System.in. DEPLOYED is the folder set as
 * selnolia.deployed.dir before the tests. WRITABLE is the configuration file that the alias and
 * clone commands write there, deleted before and after each test so every test starts from the
 * shipped configuration. CryptoFactoryImplTest reuses these fields and run.
 */
package com.selnolia.cryptography;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selnolia.api.cryptography.EncrypterException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test per command of the cryptography tool, run through Main.main.
 */
public class MainTest {

  static final File DEPLOYED = new File("target/test-deployed").getAbsoluteFile();
  static final File WRITABLE = new File(DEPLOYED, "CryptographyService.xml");

  @BeforeClass
  public static void deployedDir() {
    DEPLOYED.mkdirs();
    System.setProperty("selnolia.deployed.dir", DEPLOYED.getPath());
  }

  @Before
  @After
  public void reset() {
    WRITABLE.delete();
    // The input property is cleared as well, so a value left by a failed test cannot feed the next
    // command.
    System.clearProperty(Main.PROP_INPUT_STRING);
  }

  /** Runs the tool; input goes to the input-string property, or to stdin when fromStdin. */
  static String run(String input, boolean fromStdin, String... args) throws Exception {
    // The original streams are saved and put back in finally even when main throws, as it does in
    // decryptUnknownTagFails.
    PrintStream out = System.out;
    InputStream in = System.in;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    // With null input neither stdin nor the property is set, so the command sees the current
    // System.in and no input-string property.
    if (input != null && fromStdin) {
      System.setIn(new ByteArrayInputStream(input.getBytes("UTF-8")));
    } else if (input != null) {
      System.setProperty(Main.PROP_INPUT_STRING, input);
    }
    try {
      Main.main(args);
    } finally {
      System.setOut(out);
      System.setIn(in);
      System.clearProperty(Main.PROP_INPUT_STRING);
    }
    // The output is trimmed, so the line end the tool prints is not part of any comparison; the
    // digest tests compare against the bare tagged string.
    return buf.toString().trim();
  }

  @Test
  public void help() throws Exception {
    String out = run(null, false, "help");
    assertTrue(out, out.contains("where command is one of:"));
    assertTrue(out, out.contains("    clone-encrypter [original] [new name]"));
    assertTrue(out, out.contains("-Dcom.selnolia.cryptography.input-string=value"));
  }

  @Test
  public void list() throws Exception {
    String out = run(null, false, "list");
    assertTrue(out, out.contains("DefaultDigester (Alias)"));
    assertTrue(out, out.contains("IntegEncrypter (Symmetric Encrypter)"));
    assertTrue(out, out.contains("MD5 (Digester)"));
  }

  @Test
  public void info() throws Exception {
    String out = run(null, false, "info", "DefaultEncrypter", "Nope");
    // Each name gets its own report: a known service prints its toString, and an unknown one reads
    // "Nope: Not Found" instead of failing.
    assertTrue(out, out.startsWith("DefaultEncrypter: Name=DefaultEncrypter Tag=DefaultKey initialized=true algorithm=AES"));
    assertTrue(out, out.endsWith("Nope: Not Found"));
  }

  @Test
  public void digestMD5FromProperty() throws Exception {
    assertEquals("MD5:XrY7u+Ae7tCTyyK7j1rNww==", run("hello world", false, "digest", "MD5"));
  }

  @Test
  public void digestSHA1FromStdin() throws Exception {
    // The result is the same digest CryptoFactoryImplTest expects for "hello world" without a
    // newline. So the line end read from stdin is not part of the digested text.
    assertEquals("SHA1:Kq5sNclPz7QV2+lfQIuc6R7oRu0=", run("hello world\n", true, "digest", "SHA1"));
  }

  @Test
  public void encryptDecryptDefaultEncrypter() throws Exception {
    // With no service name, encrypt and decrypt use DefaultEncrypter, whose cipher text is tagged
    // DefaultKey.
    String cipher = run("secret text", false, "encrypt");
    assertTrue(cipher, cipher.startsWith("DefaultKey:"));
    assertEquals("secret text", run(cipher, false, "decrypt"));
  }

  @Test
  public void encryptDecryptIntegEncrypter() throws Exception {
    // The plain text is read from stdin here, and the cipher text carries IntegEncrypter's tag,
    // IntegKey.
    String cipher = run("4111111111111111\n", true, "encrypt", "IntegEncrypter");
    assertTrue(cipher, cipher.startsWith("IntegKey:"));
    assertEquals("4111111111111111", run(cipher + "\n", true, "decrypt", "IntegEncrypter"));
  }

  @Test
  public void decryptUnknownTagFails() throws Exception {
    try {
      // A cipher text whose tag names no service makes main throw EncrypterException, rather than
      // printing an error.
      run("NoSuchTag:QUJD", false, "decrypt");
      fail();
    } catch (EncrypterException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Missing service: \"NoSuchTag\""));
    }
  }

  @Test
  public void alias() throws Exception {
    // The alias is written to WRITABLE, which reset deletes after the test.
    run(null, false, "alias", "MyDigester", "MD5");
    // The alias is written to the writable file; a factory that reads it resolves the alias.
    assertEquals("MD5:XrY7u+Ae7tCTyyK7j1rNww==",
        new CryptoFactoryImpl().findDigester("MyDigester").computeDigest("hello world"));
  }

  @Test
  public void cloneEncrypter() throws Exception {
    run(null, false, "clone-encrypter", "DefaultEncrypter", "CopyEncrypter", "DefaultKey", "CopyKey");
    // The new factory reads the clone written by the command, with the new tag CopyKey given as
    // the last argument.
    CryptoFactoryImpl factory = new CryptoFactoryImpl();
    String cipher = factory.findSymmetricEncrypter("CopyEncrypter").encrypt("abc");
    assertTrue(cipher, cipher.startsWith("CopyKey:"));
    // DefaultEncrypter hands the text on to the encrypter whose tag it carries.
    assertEquals("abc", factory.findSymmetricEncrypter("DefaultEncrypter").decrypt(cipher));
  }

  @Test
  public void algorithmList() throws Exception {
    // The listing is of the algorithms the installed providers offer for the named JCA service
    // type.
    String out = run(null, false, "algorithm-list", "MessageDigest");
    assertTrue(out, out.startsWith("Service: MessageDigest"));
    assertTrue(out, out.contains("  SHA-1"));
  }

  @Test
  public void providerInfo() throws Exception {
    // Each name gets a block headed "Service:". A known provider prints its description, and an
    // unknown one prints Not Found.
    String out = run(null, false, "provider-info", "SunJCE", "Nope");
    assertTrue(out, out.startsWith("Service: SunJCE\n    SunJCE Provider"));
    assertTrue(out, out.endsWith("Service: Nope\n    Not Found"));
  }
}
