package com.selnolia.api.space;

import net.jini.space.JavaSpace;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides access to a JavaSpaces server through the Lookup service
 * Looks for "JavaSpace" by default
 * <pre>
 * Usage:
 * JavaSpace space = SpaceAccessor.getSpace();
 * </pre>
 */
public class SpaceAccessor {
    private static final Logger log = LogManager.getLogger(SpaceAccessor.class);
    /**
     * Once found, the space is shared, and later calls return it without a new lookup, whatever
     * name they pass.
     */
    static JavaSpace space = null;
    
    public static JavaSpace getSpace(String name) throws SpaceNotFoundException{
        // Makes sure discovery is set up; does nothing once it is.
        LookupAccessor.register();
        // Retries once a second with no timeout, so the caller blocks until a matching service
        // appears.
        while(space == null){
            try{
                log.info("Trying to find JavaSpaces server '"+name+"'");
                space = getSpaceServer(name);
                // The sleep also runs after a successful lookup, adding one second before the
                // method returns.
                Thread.sleep(1000);
            }catch(SpaceNotFoundException e){
                log.error("Exception trying to find JavaSpaces server :"+e);
                e.printStackTrace(System.err);
            }catch(InterruptedException ex){
                // An interrupt is printed, the interrupt flag is kept and polling stops.
                ex.printStackTrace(System.err);
                Thread.currentThread().interrupt();
                if(space == null){
                    throw new SpaceNotFoundException("Interrupted while looking for JavaSpaces server '"+name+"'");
                }
            }
        }
        log.info("JavaSpaces server found :"+space);
        return space;
    }

    public static JavaSpace getSpace() throws SpaceNotFoundException{
        return(getSpace("JavaSpace"));
    }

    private static JavaSpace getSpaceServer(String name) throws SpaceNotFoundException{
        try{
            return (JavaSpace) LookupAccessor.find(name);
        } catch (Exception e){
            e.printStackTrace();
            throw new SpaceNotFoundException(e.getMessage());
        }
    }
}
