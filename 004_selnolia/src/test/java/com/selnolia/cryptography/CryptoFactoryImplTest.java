/*
 * Checks the rules CryptoFactory and CryptoFactoryImpl keep: finders by name and by alias, and
 * schema and unique-name checks on the shipped configuration altered by a string replacement. It
 * also covers a keystore whose passwords come from preferences, a CBC algorithm, and the Main
 * tool's refusals to replace a service, reuse a tag or add a key to the shipped keystore.
 * MainTest.deployedDir sets the deployed folder. The writable configuration file is removed around
 * every test, so one test's edits cannot reach another.
 */
package com.selnolia.cryptography;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selnolia.api.cryptography.CryptoFactory;
import com.selnolia.api.cryptography.CryptographyServiceConfigurationException;
import com.selnolia.api.cryptography.EncrypterException;
import com.selnolia.api.cryptography.NoSuchServiceException;
import com.selnolia.api.cryptography.SymmetricEncrypter;
import com.selnolia.api.preferences.Preferences;
import com.selnolia.api.resourceLocator.ResourceLocator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;

import javax.crypto.KeyGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the cryptography jobs rest on: lookups, configuration checks, refused edits.
 */
public class CryptoFactoryImplTest {

  @BeforeClass
  public static void deployedDir() {
    MainTest.deployedDir();
  }

  @Before
  @After
  public void reset() {
    // The method carries both @Before and @After, so a test that fails part way still leaves no
    // writable file behind.
    MainTest.WRITABLE.delete();
  }

  @Test
  public void findersResolveAliasesAndRejectOtherTypes() {
    CryptoFactory factory = CryptoFactory.getInstance();
    // DefaultDigester is listed as an alias, and findDigester resolves it to the SHA1 digester,
    // whose tag heads the result.
    assertEquals("SHA1:Kq5sNclPz7QV2+lfQIuc6R7oRu0=",
        factory.findDigester("DefaultDigester").computeDigest("hello world"));
    try {
      // MD5 names a digester, so asking for it as a symmetric encrypter fails with
      // NoSuchServiceException, whose cause is the ClassCastException.
      factory.findSymmetricEncrypter("MD5");
      fail();
    } catch (NoSuchServiceException e) {
      assertTrue(e.getCause() instanceof ClassCastException);
    }
    try {
      factory.findDigester("Nope");
      fail();
    } catch (NoSuchServiceException e) {
      // An unknown name is reported quoted, in a message of fixed form.
      assertEquals("Missing service: \"Nope\"", e.getMessage());
    }
  }

  /** Parses the shipped configuration after one replacement. */
  private static void parseChanged(String from, String to) throws Exception {
    // The baseline configuration is read from the class path as UTF-8 text, so it can be altered
    // with a plain string replacement before it is parsed.
    String config = new String(CryptoFactoryImpl.class
        .getResourceAsStream(CryptoFactoryImpl.DEFAULT_BASELINE_CONFIG_FILE_PATH).readAllBytes(), StandardCharsets.UTF_8);
    // This guard makes a replacement that finds nothing fail, instead of silently parsing the
    // unchanged text.
    assertTrue(config.contains(from));
    // The constructor parses and validates, so configuration errors surface here as
    // CryptographyServiceConfigurationException.
    new CryptoFactoryImpl(new ByteArrayInputStream(config.replace(from, to).getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  public void configurationIsValidatedAndNamesAreUnique() throws Exception {
    // Replacing the empty string with itself leaves the text unchanged, so this first checks that
    // the shipped configuration parses as is.
    parseChanged("", "");
    try {
      // Removing every MD5 Tag attribute must give exactly one schema error, reported in the
      // summary that ends the message.
      parseChanged(" Tag=\"MD5\"", "");
      fail();
    } catch (CryptographyServiceConfigurationException e) {
      assertTrue(e.getMessage(), e.getMessage().endsWith("warnings: 0, errors: 1, fatal: 0"));
    }
    try {
      // Renaming the SHA1 digester to MD5 passes the schema, but the name check rejects the
      // duplicate.
      parseChanged("<Digester Name=\"SHA1\"", "<Digester Name=\"MD5\"");
      fail();
    } catch (CryptographyServiceConfigurationException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Duplicate service name, \"MD5\""));
    }
  }

  @Test
  public void keystoreOfItsOwnOpensWithThePasswordsOfThePreferences() throws Exception {
    // beside the shipped keystore, on the class path: store and key passwords of its own
    File keystore = new File(new File(CryptoFactoryImplTest.class.getResource("").toURI()), "own.keystore");
    // The JCEKS keystore holds one AES key named DefaultKey, and its key password differs from the
    // store password. The test therefore fails if either password is read from the wrong
    // preference.
    KeyStore ks = KeyStore.getInstance("JCEKS");
    ks.load(null, null);
    ks.setEntry("DefaultKey", new KeyStore.SecretKeyEntry(KeyGenerator.getInstance("AES").generateKey()),
        new KeyStore.PasswordProtection("key-pw".toCharArray()));
    try (OutputStream out = new FileOutputStream(keystore)) {
      ks.store(out, "store-pw".toCharArray());
    }
    // A Preferences.xml in the deployed folder supplies both passwords. STORE_PROPERTY points the
    // preferences at it, and reloadPreferences makes them current before the factory is built.
    File prefs = new File(MainTest.DEPLOYED, "Preferences.xml");
    Files.write(prefs.toPath(), ("<Preferences><com><selnolia><cryptography><keyStorePassword>store-pw</keyStorePassword>"
        + "<keyPassword><DefaultKey>key-pw</DefaultKey></keyPassword></cryptography></selnolia></com></Preferences>")
        .getBytes(StandardCharsets.UTF_8));
    System.setProperty(ResourceLocator.STORE_PROPERTY, prefs.getPath());
    Preferences.reloadPreferences();
    try {
      String config = new String(CryptoFactoryImpl.class
          .getResourceAsStream(CryptoFactoryImpl.DEFAULT_BASELINE_CONFIG_FILE_PATH).readAllBytes(), StandardCharsets.UTF_8);
      // KeyStorePath is added to the key manager's element, so this keystore is opened instead of
      // the default one.
      CryptoFactoryImpl factory = new CryptoFactoryImpl(new ByteArrayInputStream(config.replace(
          "Class=\"com.selnolia.cryptography.ResourceBasedKeyManager\"",
          "Class=\"com.selnolia.cryptography.ResourceBasedKeyManager\" KeyStorePath=\"own.keystore\"")
          .getBytes(StandardCharsets.UTF_8)));
      // doInit is called with an empty map before any lookup, as for the other factories built
      // from a stream here.
      factory.doInit(new HashMap());
      SymmetricEncrypter encrypter = factory.findSymmetricEncrypter("DefaultEncrypter");
      // Building the factory with this keystore and decrypting the round trip back to abc shows
      // that both passwords from the preferences opened the key.
      assertEquals("abc", encrypter.decrypt(encrypter.encrypt("abc")));
    } finally {
      // The property is cleared and the preferences reloaded, so later tests see the default
      // preferences again. Both written files are then removed.
      System.clearProperty(ResourceLocator.STORE_PROPERTY);
      Preferences.reloadPreferences();
      prefs.delete();
      keystore.delete();
    }
  }

  @Test
  public void chainedModeCipherTextDecrypts() throws Exception {
    String config = new String(CryptoFactoryImpl.class
        .getResourceAsStream(CryptoFactoryImpl.DEFAULT_BASELINE_CONFIG_FILE_PATH).readAllBytes(), StandardCharsets.UTF_8);
    // Only the algorithm changes, to AES in CBC mode with padding. The round trip checks that text
    // encrypted in this chained mode decrypts back to its plain text.
    CryptoFactoryImpl factory = new CryptoFactoryImpl(new ByteArrayInputStream(config.replace(
        "<Algorithm Name=\"AES\"/>", "<Algorithm Name=\"AES/CBC/PKCS5Padding\"/>").getBytes(StandardCharsets.UTF_8)));
    factory.doInit(new HashMap());
    SymmetricEncrypter encrypter = factory.findSymmetricEncrypter("DefaultEncrypter");
    assertEquals("abc", encrypter.decrypt(encrypter.encrypt("abc")));
  }

  @Test
  public void aliasNeverReplacesAService() {
    try {
      // MD5 already names a service, so setting it as an alias is refused with a configuration
      // exception.
      CryptoFactory.getInstance().setAlias("MD5", "SHA1");
      fail();
    } catch (CryptographyServiceConfigurationException e) {
      // Because the alias was refused, no writable configuration file may have been written.
      assertFalse(MainTest.WRITABLE.exists());
    }
  }

  @Test
  public void cloneRefusesATakenTag() throws Exception {
    // System.err is swapped for a buffer and restored in finally, because the tool reports this
    // refusal on standard error rather than by throwing.
    PrintStream err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setErr(new PrintStream(buf, true));
    try {
      // The last argument is the new encrypter's tag; here it is the tag IntegEncrypter already
      // uses.
      MainTest.run(null, false, "clone-encrypter", "DefaultEncrypter", "Other", "DefaultKey", "IntegKey");
    } finally {
      System.setErr(err);
    }
    assertTrue(buf.toString(), buf.toString().contains("Tag already used by service: IntegEncrypter"));
    assertFalse(MainTest.WRITABLE.exists());
  }

  @Test
  public void keysAreNeverCreatedInTheShippedKeystore() throws Exception {
    // Without a keyname the clone's key is named after it, and the keystore has no such key.
    MainTest.run(null, false, "clone-encrypter", "DefaultEncrypter", "NewEncrypter");
    try {
      // A new factory reads the clone from the writable file. The refusal to create its key in the
      // shipped keystore appears as an EncrypterException caused by UnsupportedOperationException.
      new CryptoFactoryImpl().findSymmetricEncrypter("NewEncrypter").encrypt("abc");
      fail();
    } catch (EncrypterException e) {
      assertTrue(e.getCause() instanceof UnsupportedOperationException);
    }
  }
}
