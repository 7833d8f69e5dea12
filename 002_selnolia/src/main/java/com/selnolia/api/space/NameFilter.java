package com.selnolia.api.space;

import com.sun.jini.lookup.entry.LookupAttributes;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceItem;
import net.jini.lookup.ServiceItemFilter;
import net.jini.lookup.entry.Name;

/**
 * Accepts service items whose Name attribute matches the name given to the constructor.
 */
public class NameFilter implements ServiceItemFilter{
    protected String name;
    protected Entry criteria = null ;
    
    public NameFilter(String name){
        System.err.println("============ creating name filter");
        this.name = name;
        criteria = new Name();
        ((Name)criteria).name = name;
    }

    /**
     * Returns <code>true</code> if the specified <code>serviceItem</code> should
     * be included in the final service list and <code>false</code> otherwise.
     *
     * @param serviceItem to be checked
     * @return <code>true</code> if the first <code>Name</code> attribute of the item
     * matches the filter name and <code>false</code> otherwise.
     */
    public boolean check(ServiceItem serviceItem) {
        System.err.println("============ :");
        
        // attributeSets must be non-null, because its length is read directly.
        for(int i=0;i<serviceItem.attributeSets.length;i++){
            System.err.println("============ :"+serviceItem.attributeSets[i]);
            if(serviceItem.attributeSets[i] instanceof Name){
                // Null fields in the criteria act as wildcards, so a null name matches any Name
                // attribute.
                return LookupAttributes.matches(criteria,serviceItem.attributeSets[i]);
            }
        }
        // Items with no Name attribute, or with no attributes at all, are rejected.
        return(false);
    }
}
