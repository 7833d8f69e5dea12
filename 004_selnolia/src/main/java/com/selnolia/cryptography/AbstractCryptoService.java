package com.selnolia.cryptography;

import com.selnolia.api.cryptography.CryptoService;
import com.selnolia.api.cryptography.CryptographyServiceConfigurationException;
import com.selnolia.api.cryptography.CryptographyServiceMissingCredentialsException;
import com.selnolia.api.cryptography.NoSuchServiceException;
import com.selnolia.base64.Base64;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Holds the name, tag and description shared by every service, plus the "tag:Base64" text format
 * used by subclasses.
 */
public abstract class AbstractCryptoService implements CryptoService
{

    // The following constants are used by all of the subclasses
    protected final static String DEFAULT_PROVIDER = "Default";

    protected final static String DEFAULT_KEYSTORE_RESOURCE = "jce.keystore";

    protected final static String DEFAULT_PROVIDER_TYPE = "JCEKS";

    protected final static String ELEM_ROOT = "CryptographyServices";

    protected final static String ELEM_DIGESTER = "Digester";

    protected final static String ELEM_ENCRYPTER = "SymmetricEncrypter";

    protected final static String ELEM_KEY_MANAGER = "KeyManager";

    protected static final String ELEM_ALIAS = "Alias";

    protected final static String ELEM_ALGORITHM = "Algorithm";

    protected final static String ATTR_NAME = "Name";

    protected final static String ATTR_TAG = "Tag";

    protected final static String ELEM_DESCRIPTION = "Description";

    protected final static String ATTR_KEYSTORE_FILENAME = "KeyStorePath";

    protected final static String ATTR_PROVIDER_TYPE = "ProviderType";

    protected final static String ATTR_PROVIDER_NAME = "ProviderName";

    protected final static String ATTR_PASSWORD_STRATEGY =
                                                      "KeyStorePasswordStrategy";

    protected final static String ATTR_CLASS = "Class";

    protected final static String ATTR_KEY_MANAGER = "KeyManager";

    protected final static String ATTR_KEY_NAME = "KeyName";

    /** for alias **/
    protected static final String ATTR_REFERENCED_SERVICE = "OriginalName";

    /** Delimiter of encoded tags and cipher Strings */
    protected final static String TAG_DELIMITER = ":";

    /** Empty string used to indicate Tags with no value */
    protected final static String NONE = "";

    /**
     * Stays null for services built with the name/tag constructor.
     */
    protected CryptoServiceConfiguration m_config = null;

    protected String m_name;

    protected String m_tag;

    protected String m_description;

    private boolean m_isInitialized = false;

    /**
     * Concrete subclasses of this class are instantiated with an XML
     * element that defines a CryptoService, and serves as the mechanism
     * for this class's CryptoFactory to recognize and associate with the
     * service.
     * The exact format of the XML element is up to the implementing
     * subclass, and must match that of the DTD defining the main
     * Cryptographic Configuration file.
     * @param element XML definintion of this CryptoService.
     */
    protected AbstractCryptoService(
        Element element,
        CryptoServiceConfiguration config)
    {
        m_name = element.getAttribute(ATTR_NAME);
        if (m_name == null || m_name.length() == 0)
            throw new CryptographyServiceConfigurationException("Unnamed LegacyDigester");

        m_tag = element.getAttribute(ATTR_TAG);
        if(m_tag == null)
        {
            m_tag = NONE;
        }

        // getElementsByTagName matches all descendants, so nested Description elements count too.
        // Their texts are joined with no separator, so "Key" and "Store" give "KeyStore".
        NodeList descriptionElements =
            element.getElementsByTagName(ELEM_DESCRIPTION);

        m_description = NONE;
        for (int i = 0; i < descriptionElements.getLength(); i++)
        {
            Node node = descriptionElements.item(i);
            m_description = m_description + getElementText((Element) node);
        }

        m_config = config;
    }

    /**
     * Retrieves the concatenated, trimmed text values of an XML element and
     * all of its children elements
     */
    protected static String getElementText( Element parent )
    {
        StringBuffer sb = new StringBuffer();

        Node ch = parent.getFirstChild();

        // Text children, including CDATA sections, are appended in document order, and child
        // elements are read recursively. Comments and other node kinds are skipped.
        while(ch != null )
        {
            if(ch instanceof Text)
            {
                String value = ((Text) ch).getData();
                sb.append(value);
            }
            else if(ch instanceof Element)
            {
                String value = getElementText( (Element) ch );
                sb.append(value);
            }

            ch = ch.getNextSibling();
        }

        // Only the final result is trimmed, so inner spacing survives. " a <b>x</b> " yields "a
        // x".
        return sb.toString().trim();
    }

    /**
     * This constructor may be useful to subclasses which do not
     * intend to configure themselves from the XML elements
     * must necessarily be declared in the configuration file.
     */
    protected AbstractCryptoService(String name, String tag)
    {
        // Description and config stay null here; only the XML constructor sets them.
        m_name = name;
        m_tag = tag;
    }

    /**
     * At this level init only marks the service ready.
     */
    public synchronized void init()
        throws CryptographyServiceMissingCredentialsException
    {
        setInitialized();
    }

    public void init(Map passwordMap)
        throws CryptographyServiceMissingCredentialsException,
        NoSuchServiceException
    {
        // The credential map is ignored here.
        init();
    }

    public boolean isInitialized()
    {
        return m_isInitialized;
    }

    protected void setInitialized()
    {
        m_isInitialized = true;
    }

    public String getName()
    {
        return m_name;
    }

    public String getTag()
    {
        return m_tag;
    }

    public String getDescription()
    {
        return m_description;
    }

    protected CryptoServiceConfiguration getConfig()
    {
        return m_config;
    }

    /**
     * Extract a tag from a tagged cipher text ("tag:cipher"). This
     * method assumes that tags are static within concrete service
     * subclasses, and do not change based on a service's
     * instantiation state.
     */
    protected static String decodeTag(String cipher)
    {
        // Only the first ':' splits. Base64 output never contains ':', so a tag must not contain
        // one either. "DES:QUJD" gives "DES", and "QUJD" gives NONE.
        int ix = cipher.indexOf(TAG_DELIMITER);

        String tag;
        if (ix < 0)
        {
            tag = NONE;
        }
        else
        {
            tag = cipher.substring(0, ix);
        }

        return tag;
    }

    /**
     * Extracts the cipher value from a Cryptographic Service-flagged
     * ciphertext value
     */
    protected static byte[] decodeCipher(String cipher)
    {
        // Text without ':' is decoded whole, which matches encode() with a NONE tag. "DES:QUJD"
        // decodes "QUJD".
        int ix = cipher.indexOf(TAG_DELIMITER);

        if (ix >= 0)
        {
            cipher = cipher.substring(ix + 1);
        }

        return Base64.decode(cipher);
    }

    /**
     * Prepend a tagged associated with a Cryptographic Service to
     * a ciphertext<p>
     * @param tag Tag associated with the Cryptographic Service
     * @param bytes Ciphertext bytes, Base64-encoded before tagging
     */
    protected String encode(String tag, byte[] bytes)
    {
        String cipher = Base64.encodeBytes(bytes);
        return encode(tag, cipher);
    }

    /**
     * Prepend a tagged associated with a Cryptographic Service to
     * a ciphertext<p>
     * @param tag Tag associated with the Cryptographic Service
     * @param cipher Ciphertext message
     */
    protected static String encode(String tag, String cipher)
    {
        String result;
        // A NONE tag produces bare cipher text, which decodeTag() reads back as NONE. A null tag
        // is not NONE and is prefixed as "null:".
        if (!NONE.equals(tag))
        {
            result = tag + TAG_DELIMITER + cipher;
        }
        else
        {
            result = cipher;
        }
        return result;
    }

    /**
     * Attempt to retrieve an attribute from an XML element. If no such
     * attribute exists, return a default value instead
     */
    protected String getXMLAttribute(
        Element element,
        String name,
        String defaultValue)
    {
        String value = element.getAttribute(name);

        if (value == null || !element.hasAttribute(name))
        {
            value = defaultValue;
        }

        return value;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("Name=");
        buf.append(m_name);
        buf.append(" Tag=");
        buf.append(m_tag);
        buf.append(" initialized=");
        buf.append(m_isInitialized);
        return buf.toString();
    }
}
