package com.selnolia.cryptography;

import com.selnolia.api.cryptography.AliasService;
import com.selnolia.api.cryptography.CryptoFactory;
import com.selnolia.api.cryptography.CryptoService;
import com.selnolia.api.cryptography.CryptoServiceType;
import com.selnolia.api.cryptography.CryptographyServiceConfigFileException;
import com.selnolia.api.cryptography.CryptographyServiceConfigurationException;
import com.selnolia.api.cryptography.CryptographyServiceMissingCredentialsException;
import com.selnolia.api.cryptography.Digester;
import com.selnolia.api.cryptography.KeyManager;
import com.selnolia.api.cryptography.NoSuchServiceException;
import com.selnolia.api.cryptography.SymmetricEncrypter;
import com.selnolia.api.preferences.Preferences;
import com.selnolia.api.resourceLocator.ResourceEntry;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.api.xml.DOMWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Holds the cryptography services built from an XML file whose root is CryptographyServices. Edits
 * made through setAlias and addSymmetricEncrypter are written to the writable copy of that file,
 * and they take effect only when the file is read again.
 */
public class CryptoFactoryImpl extends CryptoFactory
{

    private static final Logger LOGGER = LogManager.getLogger(CryptoFactoryImpl.class);

    /**
     * Default file name for baseline configuration file.
     */
    protected static final String DEFAULT_BASELINE_CONFIG_FILE_PATH = "DefaultCryptographyServiceConfiguration.xml";
    /**
     * Baseline config file path preference key.
     */
    public static final String PREF_BASELINE_CONFIG_FILE_PATH = "com.selnolia.cryptography.baselineConfigFilePath";

    /**
     * Prefix used for temporary (new) configuration files. They are placed in the system temp directory.
     *
     * @see #writeNewConfigFile
     */
    protected static final String TEMP_FILE_PREFIX = "CryptographyService";
    /**
     * Temporary (new) file suffix.
     *
     * @see #writeNewConfigFile
     */
    protected static final String TEMP_FILE_SUFFIX = ".xml";

    /**
     * Path to writable configuration directory.
     */
    private File m_writableDir = null;

    /**
     * The parsed Document to work with.
     */
    private Document m_document = null;

    /**
     * The encrypter configuration info.
     */
    CryptoServiceConfiguration m_config = null;

    /**
     * Reads the writable configuration file if it exists, otherwise the baseline configuration.
     */
    public CryptoFactoryImpl()
    {
        // Declared outside the try block so the catch blocks can log it. It is still null if the
        // failure happens before the URL is resolved.
        URL url = null;
        try
        {
            // Figure out where the config file should be saved.
            m_writableDir = getWritableDirectory();
            // This exception is caught below, so construction still completes, with an empty
            // configuration.
            if (m_writableDir == null)
                throw new CryptographyServiceConfigurationException("Incomplete application initialization. No writable config directory.");
            // The writable file is <writable dir>/CryptographyService.xml.
            File writableConfigFile = getWritableConfigFile(m_writableDir);

            // Resolve the URL where we will read the configuration.
            url = resolveConfigFileURL(writableConfigFile);

            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Resolved config file: " + url);

            // open stream and parse config file.
            InputStream stream = url.openStream();
            // The URL text stands in for a file name in log and exception messages.
            String filename = url.toString();
            // Validation problems throw a configuration exception, which the catch below handles.
            // Read and parser-setup failures are only logged and yield null.
            try
            {
                m_document = getParsedDocument(stream, filename);
            }
            finally
            {
                stream.close();
            }
            if (m_document == null)
                throw new CryptographyServiceConfigurationException("Syntax error in config file.");

            // create the encrypter configuration.
            m_config = constructConfiguration(m_document, filename);

            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Constructed configuration.");

            // Uses an empty password map, so services that need credentials log a failure and are
            // skipped. The configuration is still marked initialized, and later init calls on it
            // do nothing.
            m_config.init(new HashMap());

            LOGGER.info("CryptographyService initialized from " + url.toString());
        }
        catch (CryptographyServiceConfigurationException cex)
        {
            // Construction deliberately goes on with whatever configuration was reached.
            LOGGER.error("Failure(s) constructing CryptoFactory.", cex);
            LOGGER.warn("CryptographyService configuration, " + url + " had errors. Some services defined in configuration may be disabled.");
            // allow construction to proceed with less than fully functional config.
            if (m_config == null)
                m_config = new CryptoServiceConfiguration();
        }
        catch (IOException ioe)
        {
            // Covers url.openStream failing, for example when the resolved resource cannot be
            // read.
            LOGGER.error(ioe, ioe);
            LOGGER.warn("CryptographyService configuration not located. Initialized with no services.");
        }
    }

    /**
     * The passed stream is an XML document for the CryptographyServices in the
     * proper format.
     *
     * @param stream Cryptography service configuration stream.
     */
    public CryptoFactoryImpl(InputStream stream)
    {
        // The writable directory is still resolved, so later edits are saved there. The writable
        // file itself is not read, and the services are not initialized until doInit is called.
        m_writableDir = getWritableDirectory();
        m_document = getParsedDocument(stream, "input");

        // Null means the stream could not be read or the parser could not be set up. Validation
        // errors have already thrown by this point.
        if (m_document != null)
            m_config = constructConfiguration(m_document, "input");
        else
            throw new CryptographyServiceConfigurationException("Syntax error in config file.");
    }

    public synchronized void doInit(final Map passwordMap)
            throws CryptographyServiceMissingCredentialsException
    {
        // Has no effect if the configuration was already initialized, as it is after the
        // no-argument constructor.
        m_config.init(passwordMap);
    }

    public synchronized boolean isInitialized()
    {
        return m_config.isInitialized();
    }

    /** Get the specified digester.
     *  If the digester is listed but not initialized, init it before returning.
     *
     * @param name Digester name.
     * @return Digester object.
     * @throws NoSuchServiceException if no service by that name, or it is not a digester.
     */
    public Digester findDigester(final String name)
            throws NoSuchServiceException
    {
        Digester digester;
        try
        {
            // findService follows one alias level. A service of another type fails the cast, and
            // that failure is reported as NoSuchServiceException.
            digester = (Digester) findService(name);
            // if found, but not init'ed, try to init it.
            // If it fails, then it counts as not there.
            if (digester == null)
                throw new NoSuchServiceException(name);
            else if (!digester.isInitialized())
                digester.init();
        }
        catch (ClassCastException e)
        {
            throw new NoSuchServiceException(name, e);
        }
        catch (CryptographyServiceMissingCredentialsException e)
        {
            // A digester that cannot initialize without credentials counts as absent.
            throw new NoSuchServiceException(name, e);
        }
        return digester;
    }

    /**
     * Find a service by name.
     *
     * @param name Service name.
     * @return CryptoService object matching name.
     */
    public CryptoService findService(final  String name)
    {
        return m_config.findService(name);
    }

    /**
     * Find a service by name, can be an alias but will not be resolved to the ultimate service.
     *
     *<p>Plain lookup returns alias services.</p>
     *
     * @param name Service name.
     * @return CryptoService registered under name, or null.
     *
     * @see #findService(String)
     * @see AliasService
     */
    public CryptoService findServicePlain(final  String name)
    {
        return m_config.findServicePlain(name);
    }

    /**
     * Get the specified key manager.
     *
     * @param name Key manager name.
     * @return KeyManager named name.
     * @throws NoSuchServiceException if no such service, or it is not a key manager.
     */
    public KeyManager findKeyManager(final String name)
            throws NoSuchServiceException
    {
        return m_config.findKeyManager(name);
    }

    public CryptoServiceType findServiceType(final String name) throws NoSuchServiceException
    {
        return m_config.findServiceType(name);
    }

    public SymmetricEncrypter findSymmetricEncrypter(final String name) throws NoSuchServiceException
    {
        try
        {
            // Unlike findDigester, an uninitialized encrypter is not initialized here; it is
            // rejected.
            SymmetricEncrypter encrypter = (SymmetricEncrypter) findService(name);
            if (encrypter == null)
                throw new NoSuchServiceException(name);
            else if (!encrypter.isInitialized())
                throw new NoSuchServiceException(name + "(not initialized)");
            return encrypter;
        }
        catch (ClassCastException e)
        {
            throw new NoSuchServiceException(name, e);
        }
    }

    /**
     * Initialize the specified key manager.
     * This involves providing a keystore password to enable the key manager to function.
     *
     * @param name Key manager name.
     * @param passwordMap password to allow key manager to initialize.
     * @see KeyManager#init(java.util.Map)
     */
    public KeyManager initKeyManager(final String name,
                              final java.util.Map passwordMap)
    {
        return m_config.initKeyManager(name, passwordMap);
    }

    /**
     * Set an alias for an existing service. Aliases can be set for any service type.
     * Aliases are added to the writable CryptoServices configuration file. They do not become
     * visible via findService unless the current file is reloaded.
     *
     * <p>Example: if you have service <em>s1</em> and you setAlias("mySpecialService", "s1") then
     * you can subsequently do findService("mySpecialService") and you get the service normally found via
     * findService("s1"). Only one level of aliasing is resolved: an alias of an alias
     * does not resolve to <em>s1</em>.
     *</p>
     *
     * @param aliasName Alias name.
     * @param referredServiceName Service name that alias refers to.
     * @throws CryptographyServiceConfigurationException if trying change something not an alias.
     */
    public void setAlias(final String aliasName,
                         final String referredServiceName)
    {
        // Check if there is a service by that name. If so, it must be an alias service.
        // If it exists, update the alias service element in the document, otherwise create it.
        CryptoService service = findServicePlain(aliasName);
        // Uses the plain lookup so an existing alias is found as itself rather than as its target.
        if (service != null)
        {
            if (!(service instanceof AliasService))
                throw new CryptographyServiceConfigurationException(
                        "Attempt to create alias \"" + aliasName + "\". Non-alias service by that name exists.");

            // Only the DOM and the file change. The in-memory service map keeps the old target
            // until the file is reloaded.
            updateAliasElement(m_document, aliasName, referredServiceName);
            // The whole document is rewritten, including any elements added earlier in this
            // session.
            saveConfig(m_document, m_writableDir);
        }
        else
        {
            createAliasElement(m_document, aliasName, referredServiceName);
            saveConfig(m_document, m_writableDir);
        }
    }

    /**
     * Not implemented.
     * @return always null.
     */
    public Digester addDigesterService()
    {
        return null;
    }

    /**
     *
     * @param name name of new encrypter.
     * @param encrypterClass Java class implementing encrypting
     * @param label Tag for this encrypter.
     * @param keyManager Key manger to use.
     * @param keyName Keystore key name.
     * @param algorithmName Cryptographic algorithm to use.
     * @param providerName Name of provider offering algorithm.
     */
    public void addSymmetricEncrypter(final String name,
                               final Class encrypterClass,
                               final String label,
                               final KeyManager keyManager,
                               final String keyName,
                               final String algorithmName,
                               final String providerName)
    {
        // The new encrypter goes only into the document and the file. findService does not see it
        // until the file is reloaded.
        createEncrypterElement(m_document, name, encrypterClass, label, keyManager, keyName, algorithmName, providerName);
        saveConfig(m_document, m_writableDir);
    }

    /**
     * Write the new document to the cryptography configuration file.
     *
     * @param document DOM document to save.
     * @param dir Cryptography configuration directory.
     */
    private static void saveConfig(final Document document, final File dir)
    {
        // write the document to temp file. If there is an error, an exception is thrown.
        File newFile = writeNewConfigFile(document);

        // If there is already a configuration file, delete the backup file if it exists,
        // and rename the old file to the backup file. Then rename the temp file to the main
        // config file.
        File configFile = getWritableConfigFile(dir);
        // For example, CryptographyService.xml is backed up as CryptographyService.xml.bak.
        File bakFile = new File(configFile.getPath() + ".bak");

        // do we have permission to do what we need to do?
        verifyNeededFilePermissions(configFile, bakFile);

        // The temp file is written first, so a serialization failure leaves both the current file
        // and the backup untouched. The old backup is removed before the current file takes its
        // name.
        if (bakFile.exists())
            if (!bakFile.delete())
                throw new CryptographyServiceConfigFileException("Deleting", bakFile);
        // On the first save there is no config file yet, and moveFile then does nothing.
        moveFile(configFile, bakFile);
        moveFile(newFile, configFile);
    }

    /**
     * Move a file, copying it byte by byte if renaming fails.
     *
     * @param fromFile source file.
     * @param toFile destination file.
     */
    private static void moveFile(File fromFile, File toFile)
    {
        // renameTo can fail, for example when the system temp directory is on another file system.
        // A missing source is silently skipped.
        if (fromFile.exists())
            if (!fromFile.renameTo(toFile))
            {
                // If the rename fails, just do it the brute force way.
                try
                {
                    InputStream in = new FileInputStream(fromFile);
                    try
                    {
                        OutputStream out = new FileOutputStream(toFile);
                        try
                        {
                            int b;
                            // After a copy the source file is left in place; only a successful rename
                            // removes it.
                            while ((b = in.read()) >= 0)
                                out.write(b);
                        }
                        finally
                        {
                            out.close();
                        }
                    }
                    finally
                    {
                        in.close();
                    }
                }
                catch (IOException ioe)
                {
                    throw new CryptographyServiceConfigFileException("Creating", toFile, ioe);
                }
            }
    }

    /**
     * Set the OriginalName of the Alias element with the given name.
     *
     * @param document DOM document.
     * @param name Alias name.
     * @param originalName Service name the alias refers to.
     * @return The updated element, or null if no alias element by that name exists.
     */
    private static Element updateAliasElement(Document document, final String name, final String originalName)
    {
        Element found = null;
        // Searches the whole document in document order, and only the first Alias with the
        // matching Name is changed.
        NodeList nl = document.getElementsByTagName("Alias");
        for (int ii = 0; ii < nl.getLength(); ii++)
        {
            Element element = (Element) nl.item(ii);
            final String aliasName = element.getAttribute("Name");
            // getAttribute returns an empty string for a missing attribute, so an alias element
            // without a Name never matches a non-empty name.
            if (name.equals(aliasName))
            {
                element.setAttribute("OriginalName", originalName);
                found = element;
                break;
            }
        }
        return found;
    }

    /**
     * Create alias:
     * <p><code><pre>
     *  &lt;Alias Name="aliasName" OriginalName="originalName">
     *  &lt;Description>Autogenerated on {date}&lt;/Description>
     *  &lt;/Alias>
     * </pre></code></p>
     *
     * @param document DOM document.
     * @param aliasName Alias name.
     * @param originalName Service name the alias refers to.
     */
    private static void createAliasElement(Document document,
                                           final String aliasName,
                                           final String originalName)
    {
        // New elements are appended after all existing children of the root, so they come last in
        // the saved file.
        Element parent = document.getDocumentElement();

        // The marker is split over two XML comments; the second carries the generation time.
        Comment comment = document.createComment(" The following alias element was generated and ");
        parent.appendChild(comment);
        comment = document.createComment(" appended to this file on " + new Date());
        parent.appendChild(comment);

        Element element = document.createElement("Alias");
        element.setAttribute("Name", aliasName);
        element.setAttribute("OriginalName", originalName);

        Element description = document.createElement("Description");
        Text text = document.createTextNode("Autogenerated on " + new Date());
        description.appendChild(text);
        element.appendChild(description);

        // Add the element to the document.
        parent.appendChild(element);
    }

    /**
     *
     * @param document DOM document.
     * @param name Name of new encrypter.
     * @param encrypterClass Java class implementing encrypting
     * @param label User vizble label.
     * @param keyManager Key manager to use for keys.
     * @param keyName Keystore key name to use.
     * @param algorithmName Cryptographic algorithm to use.
     * @param providerName Provider name for algorithm.
     * @return DOM element corresponding to the new encrypter.
     */
    private Element createEncrypterElement(Document document,
                                           final String name,
                                           final Class encrypterClass,
                                           final String label,
                                           final KeyManager keyManager,
                                           final String keyName,
                                           final String algorithmName,
                                           final String providerName)
    {
        Element parent = document.getDocumentElement();

        Comment comment = document.createComment(" The following encrypter was generated and ");
        parent.appendChild(comment);
        comment = document.createComment(" appended to this file on " + new Date());
        parent.appendChild(comment);

        Element encrypter = document.createElement("SymmetricEncrypter");
        encrypter.setAttribute("Name", name);
        encrypter.setAttribute("Class", encrypterClass.getName());
        encrypter.setAttribute("Tag", label);
        // Only the key manager's name is stored; the object is resolved by name when the file is
        // loaded.
        encrypter.setAttribute("KeyManager", keyManager.getName());
        encrypter.setAttribute("KeyName", keyName);

        // The algorithm and provider go in a child element, not in attributes of the encrypter.
        Element element = document.createElement("Algorithm");
        element.setAttribute("Name", algorithmName);
        element.setAttribute("ProviderName", providerName);
        encrypter.appendChild(element);

        Element declaration = document.createElement("Description");
        Text text = document.createTextNode("Autogenerated on " + new Date());
        declaration.appendChild(text);
        encrypter.appendChild(declaration);

        // Add the element to the document.
        parent.appendChild(encrypter);
        return encrypter;
    }

    /**
     * Not implemented.
     * @return always null.
     */
    public KeyManager addKeyManagerService()
    {
        return null;
    }

    public CryptoService findServiceByTag(final String tag,
                                          final CryptoServiceType type)
            throws NoSuchServiceException
    {
        return m_config.findServiceByTag(tag, type);
    }

    public Collection getServiceNames()
    {
        return m_config.getServiceNames();
    }

    public String toString()
    {
        return "CryptoFactoryImpl: initialized=" + isInitialized();
    }

    /**
     * If exists(writableConfigFile) then writableConfigFile.url()
     * else if there is a non-null preference com.selnolia.cryptography.baselineConfigFilePath then
     * the URL of ResourceLocator.getDefaultResourceLocator().getResourceEntry(path)
     * else url of com.selnolia.cryptography.CryptoFactoryImpl/DEFAULT_BASELINE_CONFIG_FILE_PATH.
     *
     * @param writableConfigFile Writable configuration file.
     * @return URL of encrypter configuration.
     */
    private URL resolveConfigFileURL(File writableConfigFile)
    {
        URL url = null;
        // Read on every call, even when the writable file exists and the preference is not needed.
        String path = Preferences.getPreferences().getString(PREF_BASELINE_CONFIG_FILE_PATH, null);
        try
        {
            // Precedence: the saved writable file, then the baseline path preference, then the
            // default resource next to this class. Saved edits therefore override the baseline.
            if (writableConfigFile.exists())
                url = writableConfigFile.toURL();
            else if (path != null)
            {
                ResourceEntry resourceEntry = ResourceLocator.getDefaultResourceLocator().getResourceEntry(path);
                // A configured but unresolvable baseline path is a configuration error, not a
                // fallback to the default.
                if (resourceEntry == null)
                    throw new CryptographyServiceConfigurationException("Missing baseline config resource: " + path);
                url = resourceEntry.getUrl();
            }
            else
                url = this.getClass().getResource(DEFAULT_BASELINE_CONFIG_FILE_PATH);
        }
        catch (MalformedURLException e)
        {
            LOGGER.warn(e, e);
            // File.toURL can throw MalformedURLException, which is rethrown as a configuration
            // exception.
            throw new CryptographyServiceConfigurationException("Bad writtable config file spec: " + writableConfigFile, e);
        }
        return url;
    }

    /**
     * Use the resource locator's store location if it is a directory, otherwise its parent directory.
     * @return Path to writable directory.
     */
    private File getWritableDirectory()
    {
        ResourceLocator resourceLocator = ResourceLocator.getDefaultResourceLocator();
        File storeLocation = resourceLocator.getStoreLocation();
        File writableDirectory;
        // If the store location is a file, its parent directory is used.
        if (storeLocation.isDirectory())
            writableDirectory = storeLocation;
        else
            writableDirectory = storeLocation.getParentFile();
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Cryptography Service Writable Dir=" + writableDirectory + "(from resourceLocator.storeLocation: " + storeLocation + ")");
        return writableDirectory;
    }

    private static File getWritableConfigFile(final File writableDir)
    {
        File result = null;
        if (writableDir != null)
        {
            // The writable file's name reuses the temp-file prefix and suffix, giving
            // CryptographyService.xml.
            result = new File(writableDir, TEMP_FILE_PREFIX + TEMP_FILE_SUFFIX);
            LOGGER.info("CryptographyServices writable m_config file path=" + result.getAbsolutePath());
        }
        return result;
    }

    private CryptoServiceConfiguration constructConfiguration(Document document, String filename)
    {
        int errors = 0;

        CryptoServiceConfiguration config = new CryptoServiceConfiguration();
        StringBuffer errorBuffer = new StringBuffer();

        Element root = document.getDocumentElement();
        String type = root.getNodeName();
        // A wrong root element is rejected before any service is built.
        if (!type.equals("CryptographyServices"))
        {
            throw new CryptographyServiceConfigurationException(
                    "Root element mismatch. Filename= " + filename + ". " +
                    "Expected " + "CryptographyServices" + ", found " + type);
        }

        NodeList nl = root.getChildNodes();
        // Every child is processed even after errors, so the message lists all failures at once.
        for (int ii = 0; ii < nl.getLength(); ii++)
        {
            final Node node = nl.item(ii);
            errors += processNode(config, node, errorBuffer);
        }

        // Any single error discards the whole configuration; there is no partial result from here.
        if (errors > 0)
        {
            LOGGER.error("Errors in configuration file. Filename= " + filename + ". " + errorBuffer.toString());
            throw new CryptographyServiceConfigurationException("Errors in configuration file. Filename= " + filename + ". " + errorBuffer.toString());
        }
        return config;
    }

    /**
     *
     * @param stream Input stream to parse.
     * @param filename Config file name for messages.
     * @return The Document.
     */
    private Document getParsedDocument(InputStream stream, String filename)
    {
        // Returns null rather than throwing for SAX, I/O and parser-setup failures.
        Document document = null;
        try
        {
            document = parseDocument(stream, filename);
        }
        catch (org.xml.sax.SAXException saxe)
        {
            LOGGER.error("Configuration file parse failure. Filename= " + filename + ".", saxe);
        }
        catch (IOException ioe)
        {
            LOGGER.error("Configuration file read failure. Filename= " + filename + ".", ioe);
        }
        catch (javax.xml.parsers.ParserConfigurationException pce)
        {
            LOGGER.error("Configuration file parse failure. Filename= " + filename + ".", pce);
        }
        return document;
    }

    /**
     * Check that we have permission to create and/or modify the new and backup files.
     *
     * @param configFile  new config file.
     * @param bakFile backup file.
     */
    private static void verifyNeededFilePermissions(File configFile, File bakFile)
    {
        if (configFile.exists())
        {
            if (!configFile.canWrite())
                throw new CryptographyServiceConfigurationException(
                        "No file update permission on file: " + configFile);
        }
        else
        {
            File parentDir = configFile.getParentFile();
            if (parentDir != null)
            {
                // The result of mkdirs is ignored; canWrite then decides whether the directory is
                // usable.
                parentDir.mkdirs();
                if (!parentDir.canWrite())
                    throw new CryptographyServiceConfigurationException(
                            "No file create permission on file: " + configFile);
            }
        }

        if (bakFile.exists())
        {
            if (!bakFile.canWrite())
                throw new CryptographyServiceConfigurationException(
                        "No file update permission on file: " + bakFile);
        }

        if (!bakFile.getParentFile().canWrite())
            throw new CryptographyServiceConfigurationException(
                    "No file create permission for file: " + bakFile);
    }

    /**
     * Write the document to a temporary file.
     *
     * @param document DOM Document object to write to file
     * @return File with the DOM document.
     */
    private static File writeNewConfigFile(Document document)
    {
        File tempFile = null;
        try
        {
            // The temp file gets a unique name in the system temp directory, not in the writable
            // directory.
            tempFile = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
            OutputStream writer = new FileOutputStream(tempFile);
            try
            {
                DOMWriter domWriter = new DOMWriter();
                domWriter.setIndent(false);
                domWriter.setPreserveSpace(true);
                domWriter.serialize(document, writer);
            }
            finally
            {
                writer.close();
            }
        }
        catch (IOException e)
        {
            throw new CryptographyServiceConfigurationException("Failed to create or write temporary file: " + tempFile, e);
        }
        return tempFile;
    }

    private static int processNode(CryptoServiceConfiguration config,
                                   Node node,
                                   StringBuffer errorBuffer)
    {
        int nodeErrors = 0;
        try
        {
            // Text, comment and other non-element children of the root are skipped without
            // counting an error.
            if (node instanceof Element)
            {
                Element element = (Element) node;

                // The service is constructed before the duplicate check, so a duplicate's
                // constructor still runs.
                CryptoService service = createService(config, element);
                String serviceName = element.getAttribute("Name");
                // The first element with a given name wins; later ones are counted as errors and
                // dropped.
                if (config.findService(serviceName) != null)
                {
                    errorBuffer.append("Duplicate service name, \"");
                    errorBuffer.append(serviceName);
                    errorBuffer.append("\", ignoring.\n");
                    nodeErrors++;
                }
                else
                {
                    config.putService(serviceName, service);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, including a failed class load or a constructor failure, counts as one
            // error, and loading moves on to the next element.
            LOGGER.warn(e, e);
            // Separates this message from the text already collected.
            if (errorBuffer.length() > 0)
                errorBuffer.append("\n");
            errorBuffer.append(e.toString());
            nodeErrors++;
        }

        return nodeErrors;
    }

    private static CryptoService createService(CryptoServiceConfiguration config, Element element)
            throws ClassNotFoundException,
            NoSuchMethodException,
            InstantiationException,
            IllegalAccessException,
            InvocationTargetException
    {
        CryptoService service = null;

        String className = element.getAttribute("Class");
        // A missing Class attribute comes back as an empty string and is rejected below.
        if (className != null && !className.equals(""))
        {
            Class aClass = Class.forName(className);
            if (!CryptoService.class.isAssignableFrom(aClass))
                throw new CryptographyServiceConfigurationException(
                        "Service \"" + element.getAttribute("Name") + "\" specifies class \"" +
                        aClass.getName() + "\", which does not implement CryptoService.");

            // Service classes must declare a public constructor taking (Element,
            // CryptoServiceConfiguration).
            Constructor constructor =
                    aClass.getConstructor(new Class[]{
                        Element.class
                        , CryptoServiceConfiguration.class
                    });
            // The configuration passed in holds only services from earlier elements, because this
            // service is added after it is built.
            service = (CryptoService) constructor.newInstance(new Object[]{
                        element
                        , config});
        }
        else
        {
            throw new CryptographyServiceConfigurationException(
                    "Service \"" + element.getAttribute("Name") + "\" does not define valid class");
        }
        return service;
    }

    /**
     * Parse the passed XML input stream and return the Document
     * corresponding to its content. The document is validated against the
     * DTD it declares; any warning or error fails the parse.
     *
     * @param stream Input stream containing Cryptography services configuration.
     * @param filename Name of input file.
     * @return DOM document.
     * @throws SAXException
     * @throws IOException
     * @throws ParserConfigurationException
     */
    private static Document parseDocument(InputStream stream, String filename)
            throws SAXException,
                   IOException,
                   ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Validates against the DTD the document declares.
        factory.setValidating(true);
        DocumentBuilder builder = factory.newDocumentBuilder();

        ByteArrayOutputStream errStream = new ByteArrayOutputStream();
        // Parser messages are collected in memory so they can be logged together.
        MyErrorHandler eh = new MyErrorHandler(new PrintStream(errStream));
        builder.setErrorHandler(eh);

        Document document = builder.parse(stream);
        errStream.close();

        // Warnings fail the parse as well as errors. For example, 1 warning, 0 errors and 0 fatal
        // errors still throws.
        if (eh.getTotalErrorCount() > 0)
        {
            LOGGER.error(errStream.toString());
            StringBuffer errorMsg = new StringBuffer("Parser Errors parsing cryptography service config file: ");
            errorMsg.append(filename);
            errorMsg.append(" -- warnings: ");
            errorMsg.append(eh.getWarningCount());
            errorMsg.append(", errors: ");
            errorMsg.append(eh.getErrorCount());
            errorMsg.append(", fatal: ");
            errorMsg.append(eh.getFatalErrorCount());
            throw new CryptographyServiceConfigurationException(errorMsg.toString());
        }
        return document;
    }

    /**
     * Counts each warning, error and fatal error and records its message; it never throws, so
     * parsing continues past non-fatal problems. After fatalError returns, the parser may still
     * abort with a SAXException.
     */
    private static class MyErrorHandler implements ErrorHandler {
        private PrintStream m_errorStream;
        private int m_warningCount = 0;
        private int m_errorCount = 0;
        private int m_fatalErrorCount = 0;

        public MyErrorHandler(final PrintStream errorStream)
        {
            m_errorStream = errorStream;
        }

        public void warning(SAXParseException exception) throws SAXException
        {
            ++m_warningCount;
            m_errorStream.println("Warning: " + exception + "(Line " + exception.getLineNumber() + ")");
        }

        public void error(SAXParseException exception) throws SAXException
        {
            ++m_errorCount;
            m_errorStream.println("Error: " + exception + "(Line " + exception.getLineNumber() + ")");
        }

        public void fatalError(SAXParseException exception) throws SAXException
        {
            ++m_fatalErrorCount;
            m_errorStream.println("Fatal Error: " + exception + "(Line " + exception.getLineNumber() + ")");
        }

        public int getWarningCount()
        {
            return m_warningCount;
        }

        public int getErrorCount()
        {
            return m_errorCount;
        }

        public int getFatalErrorCount()
        {
            return m_fatalErrorCount;
        }

        public int getTotalErrorCount()
        {
            // Warnings are included in this total, which is the figure parseDocument checks.
            return m_warningCount + m_errorCount + m_fatalErrorCount;
        }
    }
}
