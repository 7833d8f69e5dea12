package com.selnolia.api.appservices.documentManager;

/**
 * A stored document as its URI names it.
 */
public interface IDocumentContext
{
    /** The name the document was uploaded under. */
    String getFileName();
}
