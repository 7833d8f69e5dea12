package com.selnolia.api.cryptography;

import java.util.Map;

/**
 * This interface is implemented by the services managed using the
 * CryptoFactory class.<p> 
 * Implementations of CryptoService should be constructed with a reference
 * to the CryptoServiceConfiguration in which the service is defined. 
 * Constructors of subclasses should accept an XML element describing the 
 * crypto service, and interpret it according to their specific needs.
 *
 *
 */
public interface CryptoService
{

    /**
     * Initialize the CryptoService. The CryptoService itself is
     * constructed in an uninitialized state, allowing the 
     * CryptoFactory-which may not be able to satisfy
     * the service's initialization requirements-to recognize the
     * service's existence.
     *
     * @exception CryptographyServiceMissingCredentialsException
     */
    void init() throws CryptographyServiceMissingCredentialsException;

    /**
     * Initialize the CryptoService. The CryptoService itself is
     * constructed in an uninitialized state, allowing the 
     * CryptoFactory-which may not be able to satisfy
     * the service's initialization requirements-to recognize the
     * service's existence.
     *
     * @exception CryptographyServiceMissingCredentialsException
     */
    void init(Map credentialMap) 
         throws CryptographyServiceMissingCredentialsException;

    /**
     * Return the name associated with the CryptoService. These names
     * are unique to the CryptoFactory with which they're associated.
     */
    String getName();

    /**
     * Returns a description of the service for the human who must manage
     * the cryptograhy configration file.
     */
    String getDescription();

    /**
     * Returns some unique representation of the CryptoService.
     * Generally will be used to identify a service on a per-
     * Implementation basis.
     */
    String getTag();

    /**
     * Return the type of the service. Interfaces are constructed for
     * each major type of crypographic service, which the 
     * concrete classes must implement.
     */
    CryptoServiceType getType();

    /**
     * Reports whether the service is ready for use
     */
    boolean isInitialized();
}
