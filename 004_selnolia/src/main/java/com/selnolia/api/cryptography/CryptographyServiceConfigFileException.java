/*
 * Unchecked exception for a configuration file that could not be processed. Both constructors
 * append ": " and the file's absolute path to the message and keep the file for getConfigFile().
 * The file must not be null, because its path is read before the field is set. For example, "Parse
 * failed" with cs.xml in /etc becomes "Parse failed: /etc/cs.xml".
 */
package com.selnolia.api.cryptography;

import java.io.File;

/**
 * A general exception indicating some fatal error occurred
 * while processing a Cryographic Service configuration file
 *
 */
public class CryptographyServiceConfigFileException 
                       extends CryptographyServiceRuntimeException 
{
    File m_configFile = null;

    public CryptographyServiceConfigFileException(String message, 
                                                  File configFile,
                                                  Exception exception)
    {
        super( message + ": " + configFile.getAbsolutePath(), exception );
        m_configFile = configFile;
    }

    public CryptographyServiceConfigFileException(String message, File configFile)
    {
        super( message + ": " + configFile.getAbsolutePath());
        m_configFile = configFile;
    }

    public File getConfigFile()
    {
        return m_configFile;
    }
}
