package com.selnolia.cryptography;

import com.selnolia.api.cryptography.CryptoServiceType;
import com.selnolia.api.cryptography.CryptographyServiceConfigurationException;
import com.selnolia.api.cryptography.CryptographyServiceMissingCredentialsException;
import com.selnolia.api.cryptography.EncrypterException;
import com.selnolia.api.cryptography.KeyManager;
import com.selnolia.api.cryptography.KeyManagerException;
import com.selnolia.api.cryptography.SymmetricEncrypter;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JCESymmetricEncrypter extends AbstractCryptoService implements SymmetricEncrypter {

  static final String STANDARD_ENCODING = "UTF-8";

  private static final Logger LOGGER = LogManager.getLogger(JCESymmetricEncrypter.class);

  String m_algorithmName;
  private String m_providerName = "Default";
  private String m_keyManagerName;
  private KeyManager m_keyManager = null;
  private String m_keyName = null;

  /**
   * Constructs a JCESymmetricEncrypter based on an XML definition
   *
   * @param definition the XML definition of the Encrypter
   * @param config reference to the enclosing configuration
   */
  public JCESymmetricEncrypter(Element definition, CryptoServiceConfiguration config) {

    super(definition, config);

    // The element must be named SymmetricEncrypter, otherwise configuration fails immediately.
    String elementName = definition.getNodeName();
    if (!"SymmetricEncrypter".equals(elementName)) {
      throw new CryptographyServiceConfigurationException(
        "Unexpected Tag: expected SymmetricEncrypter, found " + elementName);
    }

    NodeList nl = definition.getElementsByTagName("Algorithm");
    // Only the first Algorithm element is read. The key manager and key name are read only when
    // one exists.
    if (nl != null && nl.getLength() >= 1) {
      // only handle the first one!
      Element algorithmEl = (Element) nl.item(0);

      m_algorithmName = algorithmEl.getAttribute("Name");
      m_providerName = getXMLAttribute(algorithmEl, "ProviderName", "Default");

      m_keyManagerName = definition.getAttribute("KeyManager");
      if (null == m_keyManagerName || m_keyManagerName.isEmpty()) {
        throw new CryptographyServiceConfigurationException(
          "Missing or empty Key Manager Name for JCEKeyManager spec " + getName());
      }

      m_keyName = getXMLAttribute(definition, "KeyName", "");
    } else {
      throw new CryptographyServiceConfigurationException(
        "Missing Algorithm specification for JCEKeyManager spec " + getName());
    }
  }

  /**
   * Constructs a JCESymmetricEncrypter based on an algorithm, keymanager, and keyname
   *
   * @param algorithmName String: encryption algorithm
   * @param keyManager KeyManager: key manager
   * @param keyName String: identifying name for the key
   **/
  public JCESymmetricEncrypter(String name, String tag, String algorithmName, KeyManager keyManager, String keyName) {
    // A key manager given here is kept, and getKeyManager never replaces it with a lookup by name.
    super(name, tag);
    this.m_algorithmName = algorithmName;
    this.m_keyManager = keyManager;     // keymanager instances has priority !!
    this.m_keyManagerName = keyManager.getName();
    this.m_keyName = keyName;
  }

  /**
   * Initializes the encrypter in terms of getting the needed KeyManager.
   */
  @Override
  public synchronized void init() throws CryptographyServiceMissingCredentialsException {

     init(new HashMap());
  }

  @Override
  public synchronized void init(Map passwordMap) {
    // Only the first call does any work. Later calls with other password maps change nothing.
    if (!isInitialized()) {
      findKeyManager(passwordMap);
      setInitialized();
    }
  }

  //IMPLEMENT Encrypter
  /**
   * Decrypts ciphered data using default key.
   *
   * @param cipherText String: data to decrypt
   * @return String: the decrypted data
   */
  @Override
  public String decrypt(String cipherText) throws EncrypterException {
    // Null passes through as null without touching the key manager.
    if (cipherText == null) {
      return null;
    }

    try {
      // Cipher text whose tag names another encrypter is handed to the service registered under
      // that tag, so this encrypter can be asked to decrypt text it did not produce.
      if (!isEncrypterOf(cipherText)){
        String tag = decodeTag(cipherText);
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Delegating decryption from " + m_tag + " to " + tag);
        }
        return delegateDecrypt(tag, cipherText);
      }

      SecretKey key = getSecretKey();
      Cipher cipher = getCipherTool();

      // A chained mode such as CBC makes an IV on encrypt, which encrypt keeps in front of the
      // cipher bytes; a mode such as ECB makes none, and the cipher bytes stand alone.
      cipher.init(Cipher.ENCRYPT_MODE, key);
      int ivLength = cipher.getIV() == null ? 0 : cipher.getIV().length;

      byte[] cipherBytes = decodeCipher(cipherText);
      if (ivLength == 0) {
        cipher.init(Cipher.DECRYPT_MODE, key);
      } else {
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(cipherBytes, 0, ivLength));
      }
      byte[] clearBytes = cipher.doFinal(cipherBytes, ivLength, cipherBytes.length - ivLength);

      return new String(clearBytes, STANDARD_ENCODING);

    } catch (InvalidKeyException ex) {
      throw new EncrypterException("Key is invalid.", ex);
    } catch (Exception ex) {
      throw new EncrypterException("Error decrypting cipher:" + ex, ex);
    }
  }

  /**
   * A new Cipher is built on every call because Cipher instances keep state and encrypt/decrypt
   * are not synchronized.
   */
  Cipher getCipherTool()
    throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
    Cipher cipher;
    // "Default" selects the platform's provider search order. Any other value is passed as a
    // provider name, which must be registered or NoSuchProviderException is thrown.
    if (m_providerName.equals("Default")) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Creating cipher(" + m_algorithmName + ") with default provider.");
      }
      cipher = Cipher.getInstance(m_algorithmName);
    } else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Creating cipher(" + m_algorithmName + ") with provider, " + m_providerName);
      }
      cipher = Cipher.getInstance(m_algorithmName, m_providerName);
    }
    return cipher;
  }

  private String b2a(byte[] bytes) {
    // debug
    StringBuffer buf = new StringBuffer("[");
    for (int i =0; i< bytes.length;i++) {
      int aByte = bytes[i];
      buf.append(aByte);
      if (i<bytes.length-1) {
        buf.append(", ");
      }
    }
    buf.append("]");
    return buf.toString();
  }

  //IMPLEMENT Encrypter
  /**
   * Encrypts cleartext (the unencrypted text) using this Encrypter's default Key.
   *
   * @param clearText String: data to encrypt
   * @return String: the encrypted data
   */
  @Override
  public String encrypt (String clearText)
      throws EncrypterException {
    try {
      // As in decrypt, null yields null before any key or cipher is created.
      if (clearText == null) {
        return null;
      }
      SecretKey key = getSecretKey();
      Cipher cipher = getCipherTool();

      cipher.init(Cipher.ENCRYPT_MODE, key);

      // UTF-8 is used on both sides, so the text survives a round trip whatever the platform
      // default charset is.
      byte[] clearBytes = clearText.getBytes(STANDARD_ENCODING);
      byte[] cipherBytes = cipher.doFinal(clearBytes);
      // The IV of a chained mode goes in front of the cipher bytes, for decrypt to read back.
      byte[] iv = cipher.getIV();
      if (iv != null) {
        byte[] ivAndCipher = new byte[iv.length + cipherBytes.length];
        System.arraycopy(iv, 0, ivAndCipher, 0, iv.length);
        System.arraycopy(cipherBytes, 0, ivAndCipher, iv.length, cipherBytes.length);
        cipherBytes = ivAndCipher;
      }
      // The tag goes into the encoded output so that decodeTag can later route the text back to
      // the encrypter with this tag.
      return encode(getTag(), cipherBytes);

    } catch (InvalidKeyException e) {
      throw new EncrypterException("Key is invalid.", e);
    } catch (Exception e) {
      throw new EncrypterException("Error creating cipher, algorithm=" + this.m_algorithmName, e);
    }
  }

  /**
   * Finds the default SecretKey. If it can't be found then it is created.
   */
  SecretKey getSecretKey()
      throws KeyManagerException {

    // NEED TO DO SOMETHING TO GET SOME KIND OF DEFAULT THING IF NOTHING
    // EXISTS ?
    KeyManager keyManager = getKeyManager();
    SecretKey secretKey = keyManager.findSecretKey(m_keyName);
    if (secretKey == null) {
      // A missing key is created on first use under m_keyName, by either encrypt or decrypt. A key
      // created during decrypt cannot be the one that produced the cipher text.
      secretKey =
          keyManager.createSecretKey(m_keyName, extractAlgorithm(m_algorithmName));
    }
    return secretKey;
  }

  /**
   * Only the part before the first '/' names the key algorithm, e.g. "AES/CBC/PKCS5Padding" gives
   * "AES". A string with no slash, or starting with one, is returned whole.
   */
  String extractAlgorithm(String algorithmString) {
    // algorithm string can either be "SomeAlgorithm" or "SomeAlgorithm/SOMEPADDING"
    int i = algorithmString.indexOf('/');
    if (i > 0) {
      return algorithmString.substring(0, i);
    }
    return algorithmString;
  }

  /* =======================================================================================
   Overrides
   ======================================================================================= */
  /**
   * Checks to see if this encrypter can decrypt a particular cipher, by
   * decoding it and comparing the tag embedded in the cipher to the tag
   * in this encrypter.
   */
  @Override
  public boolean isEncrypterOf(String cipherText) {
    String thisTag = decodeTag(cipherText);
    // A missing tag on both sides counts as a match, so untagged cipher text goes to an untagged
    // encrypter. A tag on only one side never matches.
    if (thisTag == null && getTag() == null) {
      return true;
    }
    return (thisTag != null && thisTag.equals(getTag()));
  }

  /* =======================================================================================
   Implementation methods
   ======================================================================================= */

  @Override
  public CryptoServiceType getType() {
    return CryptoServiceType.SYMMETRIC_ENCRYPTER;
  }

  /**
   * Returns the underlying algorithm used (same as the cipher algorithm
   * used by this Encrypter).
   */
  @Override
  public String getAlgorithmName() {
    return m_algorithmName;
  }

  public String getKeyManagerName() {
    return m_keyManagerName;
  }

  @Override
  public synchronized KeyManager getKeyManager() {
    // The key manager is looked up by name once and then cached. Synchronization keeps concurrent
    // first calls from storing different results.
    if (m_keyManager == null) {
      m_keyManager = m_config.findKeyManager(m_keyManagerName);
    }
    return m_keyManager;
  }

  @Override
  public String getProviderName() {
    return m_providerName;
  }

  public synchronized KeyManager findKeyManager(Map passwordMap) {
    if (m_keyManager == null) {
      m_keyManager = m_config.findKeyManager(m_keyManagerName);
    }

    return m_keyManager;
  }

  /**
   * @param tag String: tag of the Encrypter to use
   * @return String: the decrypted data
   */
  String delegateDecrypt(String tag, String taggedCipher) throws EncrypterException {

    SymmetricEncrypter encrypter =
      (SymmetricEncrypter) m_config.findServiceByTag(tag, CryptoServiceType.SYMMETRIC_ENCRYPTER);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Delegating decryption from " + getName() + " to " + encrypter.getName());
    }
    return encrypter.decrypt(taggedCipher);
  }

  /**
   * Equality uses only the algorithm and key manager. Two encrypters that differ only in key name
   * or provider compare equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) { return true; }
    if (!(o instanceof JCESymmetricEncrypter)) { return false; }

    final JCESymmetricEncrypter jceSymmetricEncrypter = (JCESymmetricEncrypter) o;

    if (m_algorithmName != null ? !m_algorithmName.equals(jceSymmetricEncrypter.m_algorithmName) : jceSymmetricEncrypter.m_algorithmName != null) { return false; }
    if (m_keyManager != null ? !m_keyManager.equals(jceSymmetricEncrypter.m_keyManager) : jceSymmetricEncrypter.m_keyManager != null) { return false; }

    return true;
  }

  /**
   * Uses the same two fields as equals, so equal objects hash alike.
   */
  @Override
  public int hashCode() {
    int result;
    result = (m_algorithmName != null ? m_algorithmName.hashCode() : 0);
    result = 29 * result + (m_keyManager != null ? m_keyManager.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(super.toString());
    buf.append(" algorithm=");
    buf.append(m_algorithmName);
    buf.append(" keymanager=");
    buf.append(m_keyManagerName);
    buf.append(" keyname=");
    buf.append(m_keyName);
    buf.append(" provider=");
    buf.append(m_providerName);

    return buf.toString();
  }

  @Override
  public String getKeyName() {
    return m_keyName;
  }
}
