/*
 * Wraps the symmetric encrypter that the crypto factory registers as "DefaultEncrypter" in two
 * static helpers, one turning clear text into cipher text and one turning it back. Each call
 * fetches the factory and looks up the encrypter again. Lookup and encryption failures are logged
 * and swallowed, so callers must treat a null result as failure.
 */
package com.selnolia.reference.apps.systemAdmin;

import com.selnolia.api.cryptography.CryptoFactory;
import com.selnolia.api.cryptography.EncrypterException;
import com.selnolia.api.cryptography.NoSuchServiceException;
import com.selnolia.api.cryptography.SymmetricEncrypter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemAdminUtils {
    public static Logger LOGGER = LogManager.getLogger(SystemAdminUtils.class);

    /**
     * Returns null when the encrypter is missing or when the lookup or encryption throws;
     * otherwise returns whatever the encrypter produces.
     */
    public static String encryptString(String clearText) {
        String cipherText = null;
        try {
            CryptoFactory factory = CryptoFactory.getInstance();
            // The factory is logged on every encryption call but not on decryption.
            LOGGER.info("CryptoFactory: "+ factory);
            SymmetricEncrypter encrypter =
                factory.findSymmetricEncrypter("DefaultEncrypter");
            if (encrypter != null)
                cipherText = encrypter.encrypt(clearText);
            else
                LOGGER.error("Encrypter, DefaultEncrypter, not found.");
        } catch (NoSuchServiceException e) {
            LOGGER.error(e,e);
        } catch (EncrypterException e) {
            LOGGER.error(e,e);
        }
        return cipherText;
    }

    /**
     * Mirrors encryptString with the same lookup and the same null-on-failure result, so text
     * encrypted there comes back through the same named encrypter.
     */
    public static String decryptString(String cipherText) {
        String clearText = null;
        try {
            CryptoFactory factory = CryptoFactory.getInstance();
            SymmetricEncrypter encrypter =
                factory.findSymmetricEncrypter("DefaultEncrypter");
            if (encrypter != null)
                clearText = encrypter.decrypt(cipherText);
            else
                LOGGER.error("Encrypter, DefaultEncrypter, not found.");
        } catch (NoSuchServiceException e) {
            LOGGER.error(e,e);
        } catch (EncrypterException e) {
            LOGGER.error(e,e);
        }
        return clearText;
    }
}
