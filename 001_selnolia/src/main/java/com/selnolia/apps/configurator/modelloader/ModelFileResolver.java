/*
 * Maps a model file name, relative to a base directory fixed at construction, to a SAX InputSource
 * decoded with the application encoding, and refuses names whose normalized path falls outside
 * that directory. getInputSource and resolveModel both build the file under the base and apply the
 * containment test. On success each records the absolute path that getResolvedName returns, so
 * that name should be read after a successful call on the same instance. getInputSource also
 * checks that the file exists, opens the stream and sets the system id to the file path.
 */
package com.selnolia.apps.configurator.modelloader;

import com.selnolia.api.apps.configurator.InvalidPathException;
import com.selnolia.api.apps.configurator.ModelNotFoundException;
import com.selnolia.api.i18nbase.SelnoliaI18N;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;

/**
 *  Model XML Loader
 *
 */
public class ModelFileResolver
    {

    private static final Logger log = LogManager.getLogger(ModelFileResolver.class);

    private File    loadFrom     = null;
    
    /**
     * Absolute path of the most recent file resolved by this instance, null until a resolve
     * succeeds; getInputSource stores it with forward slashes and /./ removed, while resolveModel
     * stores it as the platform gives it.
     */
    private String m_resolvedName = null;

    /**
     * Constructor
     */
    public ModelFileResolver(File loadFrom) throws Exception
        {
        // A null base directory is rejected at construction, so later methods use loadFrom without
        // checks.
        if (loadFrom == null)      
            {
            throw new InvalidPathException();
            }
        this.loadFrom = loadFrom;
        }

    public String getResolvedName()
        {
        return m_resolvedName;
        }

    /**
     * Both paths are made absolute and normalized before the element-wise prefix test. With base
     * /models/en, the name ../de/m.xml becomes /models/de/m.xml and fails, and a sibling
     * /models/en2 is not taken as inside /models/en.
     */
    private boolean isUnderLoadFrom(File file)
        {
        Path base = loadFrom.toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        return target.startsWith(base);
        }
        
    /**
     * Returns null rather than throwing, both for a null name and for any failure below, because
     * the outer catch turns each thrown ModelNotFoundException into a logged warning.
     */
    public InputSource getInputSource(String localFile) throws Exception
        {
        
        InputSource resolvedReader = null;
        if(localFile != null)
        {
           try
           {
                File temp = new File(loadFrom,localFile);
			    if(!isUnderLoadFrom(temp)) {
				    throw new ModelNotFoundException (" MODEL " + localFile + " COULD NOT BE RESOLVED UNDER "
					    + loadFrom.toString());
			    }
			    if(!temp.exists()) {
				    log.error("Model file \"" + temp.toString() + "\" does not exist ");
				    throw new ModelNotFoundException (" MODEL " + localFile + " COULD NOT BE RESOLVED UNDER "
					    + loadFrom.toString());
			    } else{
				    
				    // The stream is decoded with the application encoding; an unsupported
				    // encoding, or a file that vanishes after the exists check, becomes
				    // ModelNotFoundException.
				    try {
    				   resolvedReader = new InputSource(
						new InputStreamReader(new FileInputStream(temp),SelnoliaI18N.getSelnoliaEncoding()));
				    }catch (UnsupportedEncodingException fnfE){
					    log.error("Model file \"" + temp.toString() + "\" bad format");
					    throw new ModelNotFoundException(fnfE.getMessage());
				    }catch (java.io.FileNotFoundException fnfE){
					    log.error("Model file \"" + temp.toString() + "\" not found ");
					    throw new ModelNotFoundException(fnfE.getMessage());
				    }				
					
			
				
			    }

			    if(resolvedReader == null) {
				    log.debug("ALEX: ---  > Reader is null ");
				    throw new ModelNotFoundException(" MODEL " + localFile + " COULD NOT BE RESOLVED UNDER "
					    + loadFrom.toString());
			    }

                
                // Set the m_resolvedName
                m_resolvedName = temp.getAbsolutePath().replaceAll("\\\\","/").replaceAll("/\\./","/");
   
                // default the system id to the file path
				if (resolvedReader.getSystemId()==null) resolvedReader.setSystemId(temp.toString());
					
			} catch (Exception e) { 
			        log.warn(" Missing model file in "+loadFrom+"/"+localFile);
			}
		}
		return resolvedReader;
		}
		
		
		
		public String resolveModel(String localFile) throws Exception
		{
		    
		    String ret = null;
   
            if(localFile != null)
            {
                File temp = new File(loadFrom,localFile);
                // Both existence and containment must hold; otherwise the method returns null and
                // leaves the previously resolved name in place.
                if (temp.exists() && isUnderLoadFrom(temp))
                {
                    // Set the m_resolvedName
                    ret = temp.getAbsolutePath();
                    m_resolvedName = temp.getAbsolutePath();
                }
            }
            
            return ret;
       }
		
	}
