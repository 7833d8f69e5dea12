/*
 * Computes a message digest of a string with the JCE algorithm and provider named in its Digester
 * configuration element. The result is returned in the tagged text form that encode builds from
 * the service tag. The constructor reads the Algorithm child once. Each computeDigest call gets a
 * new MessageDigest from it and digests the UTF-8 bytes. isMatch and isCreatorOf both work on that
 * tagged form, the first by recomputing it and the second by reading only its tag.
 */
package com.selnolia.cryptography;

import com.selnolia.api.cryptography.CryptoServiceType;
import com.selnolia.api.cryptography.CryptographyServiceConfigurationException;
import com.selnolia.api.cryptography.CryptographyServiceRuntimeException;
import com.selnolia.api.cryptography.Digester;

import java.security.MessageDigest;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Message digest of a JCE algorithm; a digest reads "tag:Base64": MD5 of
 * "hello world" gives "MD5:XrY7u+Ae7tCTyyK7j1rNww==".
 */
public class JCEDigester extends AbstractCryptoService implements Digester {

  private String m_algorithmName;
  private String m_providerName;

  /**
   * @param definition Digester element with one Algorithm child (Name, ProviderName).
   * @param config reference to the enclosing configuration
   */
  public JCEDigester(Element definition, CryptoServiceConfiguration config) {
    super(definition, config);

    // getElementsByTagName searches all descendants, so the first Algorithm element in document
    // order is used and any others are ignored.
    NodeList nl = definition.getElementsByTagName(ELEM_ALGORITHM);
    if (nl.getLength() < 1) {
      throw new CryptographyServiceConfigurationException(
        "Missing Algorithm specification for Digester spec " + getName());
    }
    Element algorithmEl = (Element) nl.item(0);
    m_algorithmName = algorithmEl.getAttribute(ATTR_NAME);
    // DEFAULT_PROVIDER is the fallback passed to getXMLAttribute. computeDigest takes that value
    // as the cue to let the JCE choose any installed provider.
    m_providerName = getXMLAttribute(algorithmEl, ATTR_PROVIDER_NAME, DEFAULT_PROVIDER);
  }

  /**
   * @return The tagged digest of the UTF-8 bytes of original; null for null.
   */
  @Override
  public String computeDigest(String original) {
    if (original == null) {
      return null;
    }
    try {
      // A new MessageDigest is made for each call, so callers never share one of these stateful,
      // non-thread-safe objects.
      MessageDigest digest;
      if (DEFAULT_PROVIDER.equals(m_providerName)) {
        digest = MessageDigest.getInstance(m_algorithmName);
      } else {
        digest = MessageDigest.getInstance(m_algorithmName, m_providerName);
      }
      return encode(getTag(), digest.digest(original.getBytes(JCESymmetricEncrypter.STANDARD_ENCODING)));
    } catch (Exception e) {
      // Any failure, such as an unknown algorithm, an unknown provider or an unsupported encoding,
      // reaches the caller as this unchecked exception.
      throw new CryptographyServiceRuntimeException("Error computing digest, algorithm=" + m_algorithmName, e);
    }
  }

  @Override
  public boolean isMatch(String original, String digest) {
    // The whole tagged text is compared, so a digest made under another tag never matches. A null
    // digest gives false, and so does a null original, because computeDigest then returns null.
    return digest != null && digest.equals(computeDigest(original));
  }

  @Override
  public boolean isCreatorOf(String cipherText) {
    // The result is true when the tag part of the text equals this service's tag, whatever follows
    // it.
    return getTag().equals(decodeTag(cipherText));
  }

  @Override
  public CryptoServiceType getType() {
    return CryptoServiceType.DIGESTER;
  }

  @Override
  public String toString() {
    return super.toString() + " algorithm=" + m_algorithmName + " provider=" + m_providerName;
  }
}
