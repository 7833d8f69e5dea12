/*
 * Resolves external entities for a SAX parser and caches each resulting InputSource by system id
 * in a map held by one instance created on first use. System ids that begin with a fixed prefix
 * are rewritten to a path under the deployed directory supplied by ResourceLocator. All other ids
 * pass through unchanged as the InputSource's system id. refresh empties the cache, so later
 * lookups are mapped again.
 */
package com.selnolia.api.xml;

import com.selnolia.api.resourceLocator.ResourceLocator;

import java.io.File;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SelnoliaEntityResolver
  implements EntityResolver
{
 
  private static final Logger log = LogManager.getLogger(SelnoliaEntityResolver.class);
 
  private Hashtable      entityMap = new Hashtable ();
  private static SelnoliaEntityResolver cer;
  private SelnoliaEntityResolver () { }

  /**
   * Creates the instance on first call and returns the same one afterwards, so every caller shares
   * one cache.
   */
  public static SelnoliaEntityResolver getSelnoliaEntityResolver () {
    if (cer == null) {
      cer = new SelnoliaEntityResolver();
    }
    return (cer);
  }

  @Override
  public InputSource resolveEntity (String publicId, 
				    String systemId)
  {
    if (log.isDebugEnabled()) log.debug ("SelnoliaEntityResolver - resolveEntity - publicId=" + publicId + "; systemId=" + systemId);

    // Hashtable rejects null keys, so a null systemId throws NullPointerException here. A cached
    // id returns the very same InputSource object each time it recurs.
    if (entityMap.containsKey(systemId)) {
      return ((InputSource)entityMap.get(systemId));
    }

    InputSource is = null;
    if (isSelnoliaEntity(systemId)) {
      is = new InputSource(getMappedEntity(systemId));
    } else {
      is = new InputSource(systemId);
    }
    // Both mapped and pass-through results are cached, so the deploy directory is consulted only
    // on the first lookup of each id until refresh.
    entityMap.put(systemId, is);
    return (is);
  }

  protected boolean isSelnoliaEntity (String systemId) {
    return (systemId.startsWith(SELNOLIA_ENTITY_PREFIX));
  }

  protected String getMappedEntity (String systemId) {
    // Strips the prefix, so the prefix followed by "dtd/a.dtd" becomes "dtd/a.dtd". If that file
    // exists under the deploy directory, the result becomes its absolute path.
    String mappedId = systemId.substring(SELNOLIA_ENTITY_PREFIX.length());
    if (log.isDebugEnabled()) {
      log.debug("********** systemId=" + systemId + "; & mappedId=" + mappedId);
    }
    // Resolve the entry relative to the deploy directory, if one is set
    File deployDir = ResourceLocator.getDeployedDir();
    // When the file is missing or no deploy directory is set, the stripped relative string is
    // returned unchanged and only a warning is logged.
    if (deployDir != null) {
      File mappedFile = new File(deployDir, mappedId);
      if (mappedFile.exists()) {
        mappedId = mappedFile.getAbsolutePath();
      } else {
        log.warn("Mapped Entity [" + mappedFile.getAbsolutePath() + "] doesn't exist for the entry [" + mappedId + "]");
      }
    } else {
      log.warn("Deploy directory not set, can't resolve Mapped Entity for the entry [" + mappedId + "]");
    }
    if (log.isDebugEnabled()) {
      log.debug("********** mappedId after adjustFileName=" + mappedId);
    }
    return (mappedId);
  }

  public void refresh () {
    entityMap.clear();
  }

  private static final String SELNOLIA_ENTITY_PREFIX  = "http://localhost/Selnolia/";

}
