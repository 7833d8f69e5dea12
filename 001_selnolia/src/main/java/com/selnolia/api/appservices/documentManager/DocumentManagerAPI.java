package com.selnolia.api.appservices.documentManager;

import java.io.File;
import java.net.URI;

/**
 * Looks up stored documents (files uploaded with a configuration) by their URI.
 */
public class DocumentManagerAPI
{
    /** The document the URI names; its file name is the last segment of the URI's path. */
    public IDocumentContext getDocumentContext(URI documentURI)
    {
        String path = documentURI.getPath();
        if (path == null || path.length() == 0)
        {
            path = documentURI.getSchemeSpecificPart();
        }
        final String fileName = (path == null) ? null : new File(path).getName();
        return new IDocumentContext()
        {
            public String getFileName()
            {
                return fileName;
            }
        };
    }
}
