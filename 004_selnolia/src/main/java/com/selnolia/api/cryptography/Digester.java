package com.selnolia.api.cryptography;

/**
 * Digests are checked with isMatch, and isCreatorOf tells which Digester produced a stored value.
 */
public interface Digester extends CryptoService
{

    /** Compute a hash code for a string. */
    public String computeDigest(String original);

    /** Indicate if the hash code is the computed hash code for a string. */
    public boolean isMatch( String original, String digest );

    /** Indicates whether this Digester created the enciphered String */
    public boolean isCreatorOf( String cipherText );
}
