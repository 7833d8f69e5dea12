/*
 * Holds one node of a tree of typed values: each node carries its metadata map, a current value,
 * the value before the first change, a change state and its child nodes. Setters route through
 * setObjectValue, which validates the value, moves the node to modified or inserted, and raises
 * modified state up through parents whose metadata asks for it. delete and erase mark nodes and
 * cascade down to children. Lazy-linked nodes load their children once, on first access, through a
 * linked data object; expand fills a node from a data object found on itself, a near ancestor or a
 * supplied bean. Lookup-enabled nodes copy code or description values between sibling nodes, and
 * the tree can be written as a DOM document or XML text that leaves out deleted and erased
 * children.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.dataservices.IDataBeanIterator;
import com.selnolia.api.dataservices.IMetadata;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.NoLookEntryExistForSourceException;
import com.selnolia.api.dataservices.UserContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMFactory;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjManager;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.api.xml.XMLWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Java deserialization skips field initializers, so readResolve fetches the data manager again and
 * clears the linked data object. The cached bean comes back null and is rebuilt on demand through
 * getDataBean.
 */
public class DsElement
  implements Serializable
{
  private static final Logger log = LogManager.getLogger(DsElement.class);
    /**
     * Counts children now in the deleted or erased state. delete and erase raise it on the parent,
     * and deleteChild lowers it when such a child is removed, so getNumberOfValidChildren can
     * subtract it from m_numChildren.
     */
    private               int        m_numDeletedChildren = 0;
    /**
     * Running total of children removed through deleteChild; it only ever grows, and pruneChildren
     * leaves it unchanged.
     */
    private               int        m_numRemovedChildren = 0;
    /**
     * Every method here that adds or removes children keeps this count in step with m_children.
     * Child loops use it as their bound instead of the vector size, and a value of 0 is what
     * triggers a lazy restore.
     */
    private               int        m_numChildren = 0;

    /**
     * State code: 0 before any change, 1 after resetState, 2 modified, 3 inserted, 4 deleted, 5
     * erased, as read by the isXxx tests and getXMLState; both 0 and 1 are written out as
     * UNCHANGED.
     */
    private               short      m_state = 0;       // DsElement State

    /**
     * Stays null until a child is added, restored or expanded, so code that walks it either checks
     * for null or relies on m_numChildren being 0.
     */
    private               Vector     m_children;           // The array holding references to children DsElements
    /**
     * Null only for a top element; raiseUpdate chains, getRootName, lookups,
     * markInsertedIfKeyValueDontExist and the name-based constructor all read it.
     */
    private               DsElement  m_parent;
 
    /**
     * For encrypted strings this holds the encrypted form; getStringValue decrypts two-way values
     * on the way out.
     */
    private               Object     m_value;              // The actual data value for this DsElement
    /**
     * Value held before the first change since the last resetState. It is set only while still
     * null, so later changes keep the first old value, and resetState overwrites it with the
     * current value.
     */
    private               Object     m_oldValue               = null;

    /**
     * The meta data for the DsElement is not to be changed
     */
    private               DataMap    m_dataMap;      // MetaData definition for this element

    // not serialized
    private transient DataBean   m_bean                  = null;
    
    /**
     * Transient, so this initializer does not run when an instance is deserialized; that is why
     * readResolve assigns it again.
     */
    private transient DataManager m_dataManager          = com.selnolia.dataservices.DataManager.getDM();

    /**
     * Set after the first lazy restore try, whether it found rows or not, so restoreLink never
     * queries twice for the same element. Being non-transient, it survives serialization.
     */
    private              boolean    m_restoreAttempted = false;
    /**
     * Cache filled by getLinkedDataObject and cleared by readResolve.
     */
    private transient    DataObject m_linkedDataObject = null;

    // this is to keep track of whether a value for an element was the default value or whether it was explicitly set - useful for defaultToUserKey since the current user may need to override
    private boolean m_isDefaultValue = false;

	/**
	 * Passed in through the five-argument constructors and only read back by showInactive.
	 */
	private boolean m_showInactive = false;
    
    /**
     * @return true  The current state of the DsElement is deleted
     */
    public boolean isDeleted()
    {
        // State 4 is set only by delete.
        if ( m_state == 4 )
            return true;
        else
            return false;


    }

    /**
     * Deleted (4) and erased (5) elements are invalid; getByName skips them among children unless
     * asked to include invalid ones.
     */
    public boolean isValid()
    {
        if ( m_state == 5 ||
             m_state == 4 )
            return false;
        else
            return true;


    }
    
    /**
     * @return true  The current state of the DsElement is inserted 
     */
    public boolean isInserted()
    {
        // State 3 comes from markInserted, which addChild uses when asked for an inserted child,
        // and from cloneDsElement.
        if ( m_state == 3 )
            return true;
        else
            return false;


    }

    /**
     * @return true  The current state of the DsElement is updated
     *               Unchanged is false.
     */
    public boolean isUpdated()
    {
        // State 2 is set by markUpdated and raiseUpdate.
        if ( m_state == 2 )
            return true;
        else
            return false;
    }
     /**
     * @return true  The current state of the DsElement is erased
     */
    public boolean isErased()
    {
        // State 5 is set only by erase.
        if ( m_state == 5 )
            return true;
        else
            return false;
    }

    /**
     * @return false if the parent element was inserted rather than restored
     */
    private boolean parentWasRestored()
    {
        // Reads m_parent without a null check, so it may only be used on an element that has a
        // parent; restoreLink uses it to skip loading links under an inserted parent.
        if ( m_parent.isInserted() )
            return false;
        else
            return true;
    }

    /**
     * @param newState Set the DsElements State.
     */
    void setState ( short newState )
        {
            // Writes the code directly, with no permission checks and no parent propagation,
            // unlike markUpdated and markInserted.
            m_state = newState;
        }
          

    void serializeToXml ( Document doc, Element parent )
    {

        Element element;
        String stateVal = null;
        // Same state-to-text mapping as getXMLState.
        switch ( m_state )
        {
        case 2       :   stateVal = "MODIFIED";
            break;
        case 3       :     stateVal = "INSERTED";
            break;
        case 4       :     stateVal = "DELETED";
            break;
        case 5       :     stateVal = "ERASE";
            break;
        default:             stateVal = "UNCHANGED";
            break;
        }

        // root node
        if (parent == null)
        {
            // A non-empty serialized name takes precedence over the metadata name for the tag.
            if ( getSerializedName() != null && getSerializedName().length()>0)
                parent = doc.createElement(getSerializedName());
            else
                parent = doc.createElement(getName());

            parent.setAttribute("state", stateVal );

            if (this.isExtrinsic())
                parent.setAttribute("Extrinsic", "y");

            // Appending to the document makes this element the document element; the root tag
            // never receives this element's value as text.
            doc.appendChild(parent);
        }
        else
        {
            if ( getSerializedName() != null && getSerializedName().length()>0)
                element = doc.createElement(getSerializedName());
            else
                element = doc.createElement(getName());

            if (getStringValue() != null)
            {  
                // Two-way encrypted values are written in their stored, encrypted form via
                // getObjectValue, not the decrypted getStringValue, and are flagged with
                // Encrypted=y.
                if (m_dataMap.isTwoWayEncrypted()) 
                {
                    element.appendChild(doc.createTextNode((String)this.getObjectValue() ));
                    element.setAttribute("Encrypted", "y");
                } 
                else 
                {
                    String strValue = getStringValue();
                    // Characters XML cannot hold are replaced with spaces; the reference
                    // comparison logs a warning only when a different string object comes back.
                    String cleanStringValue = XMLUtils.replaceInvalidChars(strValue, ' ');
                    if (cleanStringValue != strValue) {
                        log.warn("Found invalid XML char in entry [" + strValue + "] and instead using [" + cleanStringValue + "] for [" + getRootName() + "/" + getName() + "]");
                    }

                    element.appendChild(doc.createTextNode(cleanStringValue ));

                    // One-way values cannot be decrypted, so the stored form is written and only
                    // the attribute marks it.
                    if ( m_dataMap.isOneWayEncrypted() )
                    {
                        element.setAttribute("Encrypted", "y");
                    }
                }

            }

            element.setAttribute("state", stateVal );

            if (this.isExtrinsic())
                element.setAttribute("Extrinsic", "y");

            // parent now points at the new element, so the children below attach to it.
            parent = (Element)parent.appendChild( element );
        }

        // Bounded by m_numChildren; deleted and erased children are left out together with their
        // whole subtrees.
        for ( int idx = 0; idx < m_numChildren; idx++ )
        {
            DsElement child = getElementAt(idx);

            //
            // Do not write out elements that have been erased or deleted
            //

            if ( child.isDeleted() == false
                && child.isErased() == false )
                child.serializeToXml( doc, parent );
        }

    }

    /**
     * Sets the state of this element to INSERTED
     */
    void markInserted( )
    {
        // Inserted is set unconditionally, even over a deleted or modified state. The parent is
        // raised only when this element's metadata, or a lazy-link parent's, asks for change
        // propagation.
        m_state = 3;

        if ( changeUpdatesParent() == true && m_parent != null )
            m_parent.raiseUpdate();

    }
 /**
     * Sets the state of this element to UPDATED
     */
    void markUpdated() throws DataServicesException
    {

        // With no metadata, or metadata that does not allow persisting, the call does nothing and
        // the state stays as it was.
        if (m_dataMap == null || m_dataMap.persistOk() == false) {
            return;
        }
              
        // An element marked as INSERT stays INSERT and is not marked MODIFIED.
        if ( !this.isInserted() && !this.isDeleted() && !this.isErased())
        {
            // SanityCheck before marking
            if( m_dataMap != null && this.updateOk() == false )
            {
                // A refused update throws, with the element name formatted into the
                // CMGT_E_UPDATE_NOT_ALLOWED message.
                String args[] = new String[1];
                args[0] = m_dataMap.getName();
                ResourceBundle rb = DsUtil.getRBundle();
                throw new DataServicesException( MessageFormat.format( rb.getString( "CMGT_E_UPDATE_NOT_ALLOWED" ), args ) );
            }
            
            // The parent is raised before this element changes state. This guard leaves inserted,
            // deleted or erased parents as they are, and raiseUpdate itself ignores parents whose
            // update is not allowed.
            if (m_parent != null && !m_parent.isInserted() && !m_parent.isDeleted() && !m_parent.isErased())
            m_parent.raiseUpdate();
        
            // Marking an already modified element again is harmless: the state is rewritten, and
            // the parent raise stops at once because the parent is already modified.
            m_state = 2;
         }
  
    }
    /**
     * Sets the state of this element to UPDATED if update is allowed
     */
    void raiseUpdate()
    {
      // Unlike markUpdated, this never throws; a disallowed update is silently ignored.
      if ( m_dataMap == null ||
           updateOk() == false )
        return;

      // An element that already has a changed state stops the upward walk, so repeated raises end
      // at the first ancestor already modified.
      if ( isInserted() || isDeleted() || isErased() || isUpdated() )
        return;

      m_state = 2;

      // Propagation continues only from a LIST or from an element whose change updates its parent.
      // Example: a field's markUpdated raises its HEADER parent to 2, and the HEADER raises its
      // own parent only if its changeUpdatesParent holds.
      if ( ( getType() == DsDataType.LIST ||
             changeUpdatesParent() == true ) &&
           m_parent != null )
        m_parent.raiseUpdate();
    }
  
    /**
     * Used by response objects.
     * ResetState sets all the DsElements in the hierarchy to UNCHANGED
     * 
     *
     */
    void resetState( boolean resetAll )
    {

        // Live elements become state 1 and take their current value as the new old value; deleted
        // or erased elements are removed from the parent instead.
        if ( isDeleted() == false &&
             isErased() == false )
        {
            m_state = 1;
            m_oldValue = m_value;
            if ( m_children != null )
            {
                // Without resetAll only direct children change: non-header children are set to 1
                // without recursion and without an old-value update, even when deleted, and header
                // children keep their state.
                for ( int idx = 0; idx < m_numChildren; idx ++ )
                {
                    DsElement child = getElementAt( idx );

                    // A full reset recurses, and a deleted or erased child removes itself, which
                    // shrinks m_numChildren, so the index steps back. Example: children A, B, C
                    // with B deleted; at idx 1 B is pruned, C moves to slot 1, idx drops to 0 and
                    // the loop increment lands on 1 again.
                    if ( resetAll == true )
                    {
                        int numChildren = m_numChildren;
                        child.resetState( resetAll );

                        if ( m_numChildren < numChildren )
                            idx--;
                    }
                    else if ( child.getType() != DsDataType.HEADER )
                    {
                        //
                        // header children are left alone when not resetting all
                        //

                        child.m_state = 1;
                    }

                }
            }
        }
        else
        {
            // Goes through the parent's deleteChild, which also lowers the parent's deleted count;
            // an element with no parent stays as it is.
            pruneFromResults();
        }

    }
    //
    // This is just syntactic sugar
    //
    public DataMap getDataMap()
        {
            return m_dataMap;
        }

    /** Gives the element another definition (a bean added under a link of another type name). */
    void setDataMap(DataMap dataMap)
    {
        m_dataMap = dataMap;
    }
     public IMetadata getIMetadata() {
        return m_dataMap.getIMetadata();
    }

    // Methods dealing with the Children for this DsElement
    /**
     * @return Number of Children, restoring lazy links first if there are none
     */
    public  synchronized int getCurrentNumChildren() throws DataServicesException 
    {
        // restoreLink does real work only for a lazy link whose parent is not inserted and that
        // has not been tried before; otherwise the count is returned as it stands.
        if ( m_numChildren == 0 )
            restoreLink();

        return m_numChildren;

    }
    
    /**
     * @return Number of Valid Children(used by Header lists)
     */
    public synchronized int getCurrentNumValidChildren() throws DataServicesException
    {
        // Valid here means m_numChildren minus deleted or erased children, after the same single
        // restore attempt.
        if ( m_numChildren == 0 )
            restoreLink();

        return getNumberOfValidChildren();
    }

    /**
     * @return Number of Children held by this element.
     */
    public int getNumberOfChildren()
    {

        // Reads the vector size directly and never triggers a lazy restore.
        if ( m_children == null )
            return 0;
        else
            return m_children.size();
    }

    int getNumRemovedChildren()
    {
        return m_numRemovedChildren;
    }
    int getNumDeletedChildren()
    {
        return m_numDeletedChildren;
    }
    
    /**
     * @return Number of Valid Children(used by Header lists)
     */
    public int getNumberOfValidChildren()
    {
        // Example: 5 children, 2 of them deleted or erased, gives 3.
        return m_numChildren - m_numDeletedChildren;
    }

    /**
     * Method is good for getting a DsElementIterator when order is important.
     *
     * @return DsElementIterator for all children in the parent
     */
    public synchronized DsElementIterator children()
    {
        // Restore failures are logged, and an iterator over whatever children exist is still
        // returned.
        try {
            if ( m_numChildren == 0 )
                restoreLink();
        } catch (ICCException e) {
            log.error( e, e );
        }

        return new DsElementIterator( this, m_numDeletedChildren );
    }

    
     
    /**
     * DataBeanIterator for all children in a parent
     * Assumes that in order to select which DsElement children is to be returned,
     * a specific bean, aka simpe bean needs to be returned.
     *
     * @param  rootName name of the element
     * @return Data bean iterator
     */
    public synchronized IDataBeanIterator getDataBeanIterator(  String rootName, DataBean parent )
    {
        try {
            // Same restore-then-iterate pattern as children(); the iterator gets the root name,
            // this element and an optional owning bean.
            if ( m_numChildren == 0 )
                restoreLink();
        } catch (ICCException e) {
            log.error( e, e );
        }

        return new DataBeanIterator( rootName, this, parent );
    }

    public synchronized IDataBeanIterator getDataBeanIterator( String rootName )
    {
        return getDataBeanIterator( rootName, null );
    }

    /**
     * @return The name of the DsElement, aka DsMetaData's name
     */
    public String getName()
    {
        if ( m_dataMap == null )
            return null;
        else
            return m_dataMap.getName();

    }
    public String getDbColumnName()
        {
            if ( m_dataMap == null )
                return null;
            else
                return m_dataMap.getSourceFieldName();

        }

    /**
     * @return The DsElement Metadata's Type information
     */
    public int getType()
    {
        // 0 means no metadata, and isSettable, isExpandable and deletable all return false for it.
        if ( m_dataMap == null )
            return 0;
        else
            return m_dataMap.getType();

    }
	
    /**
     * @return Whether this element is extrinsic
     */

    public boolean isExtrinsic()
        {
            if ( m_dataMap == null )
                return false;
            else
                return m_dataMap.isExtrinsic();
        }

    /**
     * @return The Serialized Name or null if Metadata is not available.
     */
    public String getSerializedName()
    {
        if ( m_dataMap == null )
            return null;
        else
            return m_dataMap.getSerializedName();

    }
    /**
     * @return The Serialized Name or null if Metadata is not available.
     */
    public String serializedName()
    {
        // Same result as getSerializedName.
        if ( m_dataMap == null )
            return null;
        else
            return m_dataMap.getSerializedName();

    }


    /**
     * @return The maximum data length of this DsElement
     */
    public long getMaxLength() {
    // 0 when no metadata is attached.
    return m_dataMap == null ? 0 : m_dataMap.getMaxLength();
    }


    /**
     * @return  If column is mandatory or needs to have a value when writing into the DB
     */
    public boolean isMandatory()
    {
        if ( m_dataMap == null )
            return false;
        else
            return m_dataMap.isMandatory();

    }
        
    /**
     * @return  If updates are allowed on this element or on its parent 
     *          if the parent is a lazy linked object that
     *          represents this element.
     */
     
    public boolean updateOk()
    {
        // No metadata means no restriction.
        if ( m_dataMap == null )
        {
            return true;
        }

        if( m_dataMap.updateOk() == false ) 
            return false;

        // A lazy-link parent must allow the update too. Because the parent's own check repeats
        // this step, the test climbs through every consecutive lazy-link ancestor.
        if ( m_parent != null )
        {
            if( m_parent.isLazyLink() )
            {               
                if( m_parent.updateOk() == false ) 
                    return false;
            }
        }

        return true;

    }

    /**
     * @return  If inserts are allowed on this element or on its parent 
     *          if the parent is a lazy linked object that
     *          represents this element.
     */
    public boolean insertOk()
    {
        // Same chain rule as updateOk: this element's metadata first, then each consecutive
        // lazy-link ancestor.
        if ( m_dataMap == null )
            return true;

        if( m_dataMap.insertOk() == false ) 
            return false;

        if ( m_parent != null )
        {
            if( m_parent.isLazyLink() )
            {
                if( m_parent.insertOk() == false ) 
                    return false;
            }
        }

        return true;

    }

    /**
     * @return  If deletes are allowed on this element or on its parent 
     *          if the parent is a lazy linked object that
     *          represents this element.
     */
    public boolean deleteOk()
    {
        DsElement elem = null;
        
        if ( m_dataMap == null )
            return true;

        if( m_dataMap.deleteOk() == false ) 
            return false;

        // HEADER elements add a data check on top of the metadata permission; other types stop at
        // the metadata.
        if( getType() == DsDataType.HEADER )
        {
            if ( m_parent != null )
            {
                if( m_parent.isLazyLink() )
                {                 
                    if( m_parent.deleteOk() == false ) 
                        return false;
                 }
            }
            // Key elements are searched recursively below this header, and key specs with no
            // matching element are skipped. Example: keys K1 and K2, with no K1 element and a null
            // K2 value, gives false.
            Vector keys = m_dataMap.getKeys();
            
            // The first key element present decides: null value means no delete.

            for ( int idx = 0; keys != null && idx < keys.size(); idx++ )
            {
                KeySpec key = (KeySpec)keys.get(idx);


                if ( ( elem = getByName( key.getSourceElementName() ) ) == null )
                {
                    //Key not found continue... 
                    continue;
                }

                if ( elem.isNull() )
                {
                    //Return False immediately.
                    return false;
                }
                else
                {
                    //Return True immediately
                    return true;
                }
            }
            
            //This checks for at least one child to be NOT NULL then allow delete
            //else
            DsElementIterator childIter = children();

            // When no key element is found, any non-null child value allows the delete; a header
            // with no children, or with only null ones, is not deletable. Calling children() may
            // first restore a lazy link.
            while ( childIter.hasNext() )
            {
                elem = childIter.next();
                if ( elem.isNull() == false )
                {
                    return true;
                }
            }

            return false;
        }   
        else
        {
            //Validate for deleteOk only
            return m_dataMap.deleteOk();
        }

    }

    /**
     * @return  If erases are allowed on this element or on its parent 
     *          if the parent is a lazy linked object that
     *          represents this element.
     */
    public boolean eraseOk()
    {
        if ( m_dataMap == null )
            return true;

        // Same chain rule as updateOk, applied to erase permission.
        if( m_dataMap.eraseOk() == false ) 
            return false;

        if ( m_parent != null )
        {
            if( m_parent.isLazyLink() )
            {
         
                if( m_parent.eraseOk() == false ) 
                    return false;
            }
        }

        return true;

    }
    
    /**
     * Returns if this element may be written into the db. 
     * This method calls the persistOk() of the metadataclass. 
     * @return boolean: true if persistable false otherwise.
     */

    boolean persistOk( )
    {
        // No metadata means not persistable here, the opposite default from updateOk and insertOk.
        if ( m_dataMap == null )
            return false;

        return m_dataMap.persistOk();
    }

    boolean validateXml()
        {
            return m_dataMap.validateXml();
        }
        
   

    public Boolean getBooleanValue()
    {
        // Plain cast: a stored value that is not a Boolean raises ClassCastException.
        return (Boolean)m_value;
    }
    public boolean setBooleanValue ( Boolean value )
        throws DataServicesException
    {
        // Always returns true; failures surface only as exceptions from setObjectValue.
        setObjectValue(value);
        return true;
    }
		


    public void setObjectValue ( Object value )
        throws DataServicesException
    {

        // Setting an equal value does nothing: no validation, no state change and no lookup push.
        // Example: with value 5L, setting 5L returns here, while setting null goes on.
        if ( m_value == null ) {
            if ( value == null ) {
                return;
            }
        } else {
            if ( value != null && m_value.equals(value) ) {
                return;
            }
        }

        // Runs before validation. If the parent's generated key is still null, both the parent and
        // this element are marked inserted.
        markInsertedIfKeyValueDontExist();

        if ( m_dataMap != null ) {
            // Validation sees the element and the incoming value before anything about the element
            // has changed.
            m_dataMap.validate( this, value );
        }

        // The new value is being set here, so make sure the old one
        // has already been stored away.
        this.markUpdated();
        m_isDefaultValue = false;
        // Keeps the earliest value: with value A, setting B and then C leaves old value A and
        // value C until resetState.
        if ( m_oldValue == null )
            m_oldValue = m_value;
        m_value = value;
        // Pushes lookup values to sibling elements using the data manager's default locale.
        pushLookUpValue(null);
    }
    
    private void markInsertedIfKeyValueDontExist(){
        // Requires a parent; the keys come from the parent's metadata, and their elements are
        // searched recursively among the parent's descendants.
        DataMap rootDataMap = m_parent.getDataMap();
        Vector keys = rootDataMap.getKeys();
        if(keys == null) //nothing to do.
            return;
        for(Enumeration eKeys = keys.elements(); eKeys.hasMoreElements(); ){
            KeySpec keySpec = (KeySpec) eKeys.nextElement();
            if(keySpec.isGenerated()){ // its a key that we would have to insert eventually
                DsElement keyElem = m_parent.getByName(keySpec.getSourceElementName());
                if(keyElem != null){ //the root DO contains the key
                   if (keyElem.getObjectValue() == null) { // if key value doesnt exist, this element (and root i.e. in db) needs to be inserted
                        // Both the parent and this element become inserted for each generated key
                        // found empty; markInserted on the parent may also raise the parent's own
                        // parent.
                        m_parent.markInserted();
                        this.markInserted();
                    }
                }
            }
        }
    }
    
    /* Sets the value of this element but does not mark it updated. 
     */
    public void setObjectValueDirect ( Object value )
        throws DataServicesException
    {
        // Skips the equality check, validation, state change and lookup push; lookup code uses it
        // to fill destination elements without starting further lookups.
        m_isDefaultValue = false;
        if ( m_oldValue == null )
            m_oldValue = m_value;
        m_value = value;
    }
		 
    public Object getObjectValue()
    {
        return m_value;
    }


    public Object getOldObjectValue()
    {
        // Falls back to the current value when no old value was kept
        if ( m_oldValue == null ) 
            return m_value;
        else       
            return m_oldValue;
    }
    public boolean isNull()
    {	 
        if ( m_value == null )
            return true;
        else
            return false;

    }

    /**
     * Sets the DsElement value to null
     *
     */
    public void setToNull ()
        throws DataServicesException
    {
        // Takes the same path as any other set, so a null goes through validation and marks the
        // element modified unless the value was already null.
        setObjectValue(null);
    }


    // Methods dealing with the DsElement value
    //
    public DsElement getByName( String name, int offset) {
      // Recursive search that ignores deleted and erased children.
      return getByName(name, offset, true, false);
    }

    public DsElement getByName( String name)
    {
        return getByName(name, 0, true, false);
    }

    /**
     * Retrieves a DsElement by its name from the hierarchy.
     * The match after the first offset matches is returned.
     * If recursive == true then it will retrieve a DsElement
     * by the name specified anywhere in the hierarchy.
     * If recursive == false then only the children of this DsElement
     * are searched for a match.
     * If includeInvalid == true then the valid/invalid state of the 
     * referrent DsElement is ignored. 
     *@param name the name of the DsElement to retrieve
     *@param offset number of matches to skip
     * @param recursive 
     * @param includeInvalid 
     *@return Retrieve a child found by name.
     */
    public DsElement getByName ( String name, int offset, boolean recursive, boolean includeInvalid)
    {

      // An element matches only when its map holds the very Metadata instance the data manager
      // returns for the name; no string comparison is made.
      DsElement result = null;
      int n = 0;
      Metadata meta = m_dataManager.getMetaData(name);
      if ( m_dataMap != null &&
           m_dataMap.getMetadata() == meta ) {
        // This element itself is returned whatever the offset, and its validity is not checked.
        return this;
      } else {

        if ( m_children != null ) {
          for ( int idx = 0; idx < m_children.size(); idx++ )
            { 
              DsElement child = (DsElement)m_children.elementAt(idx);

              DataMap cDm = child.getDataMap();

              // Each direct match counts once. A non-matching child is searched with the same
              // offset, and a result from that subtree counts as one more match.
              if ( cDm.getMetadata() == meta && ( includeInvalid || child.isValid() )) {
                result = child;
                n++;
              } else {
                if (recursive) {
                  result = child.getByName(name, offset, recursive, includeInvalid );
                  if ( result != null ) {
                    n++;
                  }
                }
              }

              // Example: offset 1 with matching children X1 and X2; X1 makes n 1, X2 makes n 2,
              // which passes the offset, so X2 is returned.
              if ( n > offset ) {
                break;
              }
            }
        }
        // if there wasnt a match now then return null
        return n > offset ? result : null;


      }


    }

    public DsElement getByNameX( String name )
      {
        // Direct children only, valid ones only, first match.
        return getByName(name,0,false,false);
       
      }

       /*
         Call this method on an element and it will expand the element
         into its children attributes!   
         */
   public DsElementIterator expand ( DsContext context, DataBean tempBean )
       throws  DataServicesException
   {
      // Marks the loaded children inserted by default.
      return expand(context, tempBean, true);
   }
   
   public synchronized DsElementIterator expand ( DsContext context, DataBean tempBean, boolean markMeInserted )
       throws  DataServicesException
   {

        // A HEADER that already holds a child that is neither HEADER nor LIST counts as expanded
        // and is returned as is, with no reload.
        if ( getType() == DsDataType.HEADER )
        {
            if ( m_children != null )
            {
                for ( int ndx = 0; ndx < m_children.size(); ndx++ )
                {
                    DsElement localElem = (DsElement) m_children.get(ndx);
                    if (( localElem.getType() != DsDataType.HEADER )&&
                        ( localElem.getType() != DsDataType.LIST) )
                    {
                        return  new DsElementIterator( this, m_numDeletedChildren );
                    }
                }
            }
        }
        else
        {
            // Any other type apart from LIST and LINK cannot be expanded and raises
            // CMGT_E_BAD_ADD_REQUEST.
            if ( getType() != DsDataType.LIST && getType() != DsDataType.LINK )
            {
                String    args[] = new String[1];
                args[0] = getName();

                throw new DataServicesException (
                    MessageFormat.format(DsUtil.getRBundle().getString(
                        "CMGT_E_BAD_ADD_REQUEST" ), args ));

            }
        }
                          

        if ( m_children == null )
            m_children = new Vector();

        
        // Data source order: this element's own linked data object when it is a lazy link, then
        // one from a lazy-link parent or grandparent, then tempBean's data object, in which case
        // tempBean must be non-null.
        if (m_dataMap.isLazyLink())  {
            this.getLinkedDataObject().expand(context, this, markMeInserted);
        }        
        else {
            DsElement parent = getParent();
            // Only one extra level is searched: a parent that is not a lazy link is swapped for
            // the grandparent.
            if (null != parent   && !parent.m_dataMap.isLazyLink()) {
                //if the parent is non-lazy linked object, move the parent pointer 1 level up to find a lazy linked object
                parent = parent.getParent();
              
            }
            if (null != parent  && parent.m_dataMap.isLazyLink()) { 

                //if this is a simple object
                m_children = null;
                m_numChildren = 0;
                parent.getLinkedDataObject().expand(context, this, markMeInserted);
            }
            else {
                tempBean.getDataObject().expand( context,this, markMeInserted );
            }
        }

        return new DsElementIterator( this, m_numDeletedChildren);
   }

    /**
     * Return DsElement parent
     */
     DsElement getParent()
         {
             return m_parent;
         }
     
     /**
      * Returns a data bean for 'this' element if it can be constructed.
      */
      DataBean getTempBean(DsContext context) throws DataServicesException
      {
          // Not cached; each call builds a new bean unless getAndSaveBean saved one earlier.
          return getDataBean(context);
      }
          
      
      DataBean getAndSaveBean(DsContext context) throws DataServicesException
      {
           // Whatever comes back, null included, replaces the cached bean.
           DataBean bean = getDataBean(context);
           setDataBean(bean);
           return bean;
       }

      /**
       * Returns the cached bean when one was saved. Otherwise it loads a bean class named from the
       * element. Example: an element named Order loads com.selnolia.bean.simple.OrderBean with
       * this element and the context as constructor arguments. getTempBean does not cache the
       * result, getAndSaveBean does.
       */
      private DataBean getDataBean(DsContext context) throws DataServicesException
      {
          if (m_bean != null)
              return m_bean;
          
          DataBean               tempBean  = null;
          
          // Only LIST, HEADER and LINK elements get a bean; other types return null.
          if (getType() == DsDataType.LIST ||
              getType() == DsDataType.HEADER ||
              getType() == DsDataType.LINK )
          {
              String beanName = "com.selnolia.bean.simple." + getName() +
                  "Bean";
    
              Object omArgs[] = new Object[2];
              omArgs[0] = this;
              omArgs[1] = context;
    
              try
              {
    
                  tempBean = (DataBean)OMWrapper.getObjectByName( beanName, omArgs );
    
              }
              catch ( ObjMgrException e )
              {
                  // Object manager failures are rethrown wrapped, with the cause kept.
                  throw new DataServicesException("ObjectMapping failure", e);
              }
              
          }
    
          //this can return null if getType() is not of above types.
          return tempBean;
      }

     void setDataBean(DataBean bean)
     {
         m_bean = bean;
     }
     
     String getRootName()
         {
             // Follows m_parent links to the top element and returns its name.
             if ( m_parent == null )
                 return getName();
             else
                 return m_parent.getRootName();
         }
     boolean isLazyLink()
         {
             return m_dataMap.isLazyLink();

         }
    
     DataObject getLinkedDataObject() throws DataServicesException
     {
            // Looked up once by name and root connection info, then cached; the transient cache is
            // cleared on deserialization.
            if (m_linkedDataObject == null) {
                DataManager dm = DataManager.getDataManager();
                m_linkedDataObject = dm.getDataObject(getDataMap().getLinkedDataObjectName(), 
                                                      dm.getRootConnInfo(this), false, getDataMap().getName());
            }      
            return m_linkedDataObject;
     }

     private void restoreLink() throws DataServicesException 
         {
             DataSourceInfo connInfo = null;
             // Four conditions must hold: no children yet, lazy-link metadata, a parent that is
             // not inserted, and no earlier try. The parent check needs a parent to exist.
             if ( m_numChildren == 0  
                  && m_dataMap.isLazyLink() 
                  && parentWasRestored()
                  && m_restoreAttempted == false )
             {
                 connInfo = DataManager.getDataManager().getRootConnInfo(this);
                 DataObject dataObj = getLinkedDataObject();

                 // The restore runs only when there is no root connection info or the data object
                 // type is 2. Either way the attempt flag is set below, so other types never load
                 // through this path.
                 if ( connInfo == null || connInfo.getDataObjectType() == 2 )
                 {
                     try {
                         dataObj.restoreLink( DataManager.getLinkContext(), m_dataMap.getJoinKeyPairs(), this);
                     } catch (NoDataFoundException e) {
                         if(log.isDebugEnabled())
                             log.debug(e,e);
                     }			
                 }
             
                 m_restoreAttempted = true;
             }
         }

    public boolean deletable()
        {
            // Types 1, 2 and 3 are the ones delete and erase accept, the same set as isExpandable.
            int type = this.getType();

            if ( type == 2 ||
                 type == 1 ||
                 type == 3 )
            {
                return true;
            }
            else
            {

                return false;
            }


        }

        
    public boolean eraseable()
        {
            return deletable();
        }
    @Override
    public String toString()
        {
            // One-line debug form: brackets mark mandatory, * marks a key, then +, - or ^ for
            // inserted, deleted or erased, or updated, then the total and valid child counts, type
            // and value. Example: a mandatory key Id, updated, with 3 children of which 1 is
            // deleted, prints [*Id]^ 3/2 = (type) value.
            StringWriter buffer = new StringWriter();
            PrintWriter out = new PrintWriter(buffer);
            if (m_dataMap.isMandatory())
                out.print("[");
            if (m_dataMap.isKey()) 
                out.print("*");
            out.print(this.getName());
            if (m_dataMap.isMandatory())
                out.print("]");
            if (this.isInserted())
                out.print("+");
            else if (this.isDeleted() || this.isErased())
                out.print("-");
            else if (this.isUpdated())
                out.print("^");
            out.print(" " + this.getNumberOfChildren() + "/" + getNumberOfValidChildren());
            out.print(" = ");
            out.print("("+DsDataType.DESCRIPTIONS[getType()].trim()+")"+" "+this.getStringValue());
            return buffer.toString();
        }
   
    public String getStringValue() 
        {
            // Two-way encrypted strings come back decrypted, one-way encrypted strings in their
            // stored form, and other types through toString; for example, a Long 42 gives "42".
            if (m_value == null)
                return null;
       
            switch (this.getType()) 
            {
            case DsDataType.STRING:
                
                if (m_dataMap.isTwoWayEncrypted()) {
                    return m_dataManager.decryptTwoWay((String)m_value);
                } else {
                    return (String)m_value; 
                }         
            default:
                return m_value.toString();
            }

        }
    public void setStringValue ( String value )
        throws DataServicesException
    {
      if ( value != null && value.length() == 0 )
			
        // Empty strings are stored as null.
        value = null;

      // Encryption happens before setObjectValue, so the equality check and validation see the
      // encrypted form; one-way wins if both flags are set.
      if ( value != null ) {
        if ( m_dataMap.isOneWayEncrypted() )
          {
           
            setObjectValue(m_dataManager.encryptOneWay(value));
          } 
        else if (m_dataMap.isTwoWayEncrypted() )
          {   
            setObjectValue(m_dataManager.encryptTwoWay(value));
          } 
        else
          {
                    
            setObjectValue(value);
          }
      } else {
                    
        setObjectValue(value);
      }
    }

    public InputStream getBlobValue()
    {
      // A File value is opened afresh on each call, and the caller owns the stream; an open
      // failure returns null. Any other value is cast to InputStream, so a stream held directly is
      // handed out as the same object every time.
      if (m_value instanceof File) {
        try {
          return new FileInputStream((File) m_value);
        } catch( Exception ex ) {
          return null;
        }
      } else {
        return (InputStream)m_value;
      }
    }

    public boolean setBlobValue ( File value )
        throws DataServicesException
    {
        // Stores the File itself; its content is read only when getBlobValue opens it.
        setObjectValue(value);
        return true;
    }
 
    public Reader getClobValue()
    {
      // Same pattern as getBlobValue, using a FileReader, which reads with the platform default
      // charset.
      if (m_value instanceof File) {
        try {
          return new FileReader((File)m_value);
        } catch(Exception ex) {
          return null;
        }
      } else {
        return (Reader)m_value;
      }
    }

    public boolean setClobValue ( File value )
        throws DataServicesException
    {
      setObjectValue(value);
      return true;
    }

    public BigDecimal getDecimalValue()
    {
        return (BigDecimal)m_value;
    }

    public void setDecimalValue ( BigDecimal value )
        throws DataServicesException
    {
        setObjectValue(value);
    }

    public Timestamp getDateValue()
    {
        return (Timestamp)m_value;
    }

    public void setDateValue ( Timestamp value )
        throws DataServicesException
    {
        setObjectValue(value);
    }

    public Double getDoubleValue()
    {
        return (Double)m_value;
    }
		
    public void setDoubleValue ( Double value )
        throws DataServicesException
    {
        setObjectValue(value);
    }
		
    public Long getLongValue()
    {
        return (Long)m_value;
    }

    public void setLongValue ( Long value )
        throws DataServicesException
    {
        setObjectValue(value);
    }
		
    public void setXmlValue ( String strValue, String inLocale )
        throws DataServicesException
    {
            // Treats the value as unencrypted and pushes lookups.
            setXmlValue(strValue, inLocale, false, true);
    }

     /**
      * Only Settable Types will be returned valid.
      * The string value will be converted to the Value Object of the Element Type.
      * For Types such as DOUBLES,LONG,DATE,BOOLEAN where conversion to appropriate type is required,
      * parsing will happen.
      * 
      **@param value string value of a field 
      */ 
    public void setXmlValue ( String strValue, String inLocale, boolean isEncrypted)
        throws DataServicesException
    {
        setXmlValue(strValue, inLocale, isEncrypted, true);
    }
    public void setXmlValue ( String strValue, String inLocale, boolean isEncrypted, boolean doLookup)
        throws DataServicesException
    {
        
        // Writes m_value directly: no validation, no state change and no old-value update, unlike
        // setObjectValue. A null string restores the metadata default and skips the lookup push.
        if ( strValue == null )
            {
                
                m_value = m_dataMap.getDefaultValue();
            }
        else {        // find which element state it is currently and then
            // parse accordingly.
            switch (this.getType()) {
        
            case DsDataType.BOOLEAN:
                // The Boolean string constructor yields true only for "true" in any letter case;
                // "yes" or "1" give false.
                m_value = new Boolean ( strValue.trim() );
                break;

            case DsDataType.DATE:
                // Timestamp.valueOf accepts only the JDBC escape form yyyy-[m]m-[d]d
                // hh:mm:ss[.f...] and throws IllegalArgumentException for anything else, such as a
                // date with no time part.
                m_value = Timestamp.valueOf( strValue.trim() );
                break;

            case DsDataType.DECIMAL:
                // Malformed numeric text throws NumberFormatException, which reaches the caller.
                m_value = new BigDecimal( strValue.trim() );
                break;
       
            case DsDataType.DOUBLE:
                m_value = new Double( strValue.trim() );
                break;
          
            case DsDataType.LONG:
                m_value = new Long( strValue.trim() );
                break;
                   
                // All string encryption is isolated to this single
                // location. Decrypt happens in getStringValue()
                 case DsDataType.STRING:
                // Input that is already encrypted is stored as is; encrypted strings, whether
                // passed in or produced here, are not trimmed, while plain strings are.
                if ( isEncrypted )
                    {
                        m_value = strValue;
                    } 
                else if ( m_dataMap.isOneWayEncrypted() )
                    {
                        m_value = m_dataManager.encryptOneWay(strValue);
                    } 
                else if ( m_dataMap.isTwoWayEncrypted() )
                    {
                        m_value = m_dataManager.encryptTwoWay(strValue);     
                    } 
                else 
                    {
                        m_value = strValue.trim();
                    }
                break;
            default:
                // Other types keep the raw, untrimmed string.
                m_value = strValue;
                break;
            }
        }

        // The lookup push uses the given locale, or the data manager default when it is null.
        if ( strValue != null  && doLookup ) {
                    pushLookUpValue(inLocale);
        }
    }

	/**
	 * @return number of allowed values for this element metadata
	 */
    public int getCountAllowedValues()
	{
    	return m_dataMap.getCountAllowedValues();
	}

    public Object getAllowedValueAt ( int index )
	{
        return m_dataMap.getAllowedValueAt( index );
	}

	/**
	 * @return the minimum value allowed for this element metadata
	 */
    public Object getMinValue()
    {
    	return m_dataMap.getMinValue();
    }

	/**
	 * @return the maximum value allowed for this element metadata
	 */
    public Object getMaxValue()
    {
    	return m_dataMap.getMaxValue();
    }

	public boolean isDefaultToSysDate()
	{
		return this.m_dataMap.isDefaultToSysDate();
	}

    public boolean isSettable()
        {
            // Types 4 through 9 are the settable ones; 0, meaning no metadata, is not.
            int type = this.getType();

            if ( type == 4 ||
                 type == 5 ||
                 type == 6 ||
                 type == 7 ||
                 type == 8 ||
                 type == 9 
                 )
            {
                return true;
            }
            else
            {

                return false;
            }


        }

    public boolean isExpandable()
        {
            int type = this.getType();

            if ( type == 1 ||
                 type == 3 ||
                 type == 2 )
            {
                return true;
            }
            else
            {

                return false;
            }
        }

     public DsElement cloneDsElement (boolean deep) 
          {
              // The clone has no parent and no context, holds the same value reference, and starts
              // inserted. When this element's value is null, the constructor fills the clone with
              // a default instead: user key, current time, locale or metadata default.
              DsElement newClone = new DsElement( null, 
                                                  m_dataMap, 
                                                  null, 
                                                  m_value );
              newClone.m_state = 3;
                                             
              if ( deep )
                  {
                      // The count is preset to the valid total, children minus deleted ones, and
                      // each child clone also has a null parent and an inserted state.
                      newClone.m_numChildren = m_numChildren - m_numDeletedChildren;
                      newClone.m_children    = new Vector(newClone.m_numChildren);
                      DsElementIterator iter = this.children();
                      while ( iter.hasNext() )
                          {
                              DsElement child = iter.next();
                              DsElement newChild = child.cloneDsElement(deep);
                              newClone.m_children.addElement(newChild); 
                          }
                  }
              else
                  {
                      newClone.m_numChildren = 0;
                      newClone.m_children    = null;
                  }
              
              return newClone;
          }
     DsElement addChild ( DsContext context, DataMap dataMap, Object value, boolean inserted )
         throws DataServicesException
         {
           return addChild(context, dataMap, value, inserted, false);
         }

     DsElement addChild ( DsContext context, DataMap dataMap, Object value, boolean inserted, boolean showInactive )
             throws DataServicesException
     {
         DsElement child = null;

         // Only LIST, LINK and HEADER elements may hold children; others throw
         // CMGT_E_CHILDREN_NOT_ALLOWED with the name and type description.
         if ( ( this.getType() != DsDataType.LIST ) && 
              ( this.getType() != DsDataType.LINK ) &&
              ( this.getType() != DsDataType.HEADER ) )
         {
             String    args[] = new String[2];
             args[0] = this.getName();
             args[1] = DsDataType.DESCRIPTIONS[this.getType()];

             ResourceBundle rb = DsUtil.getRBundle();
             throw new DataServicesException ( MessageFormat.format(rb.getString("CMGT_E_CHILDREN_NOT_ALLOWED"),args));

         }

         if ( m_children == null )
             m_children = new Vector();
         
         // The child gets this element as parent before it is added, so its constructor's default
         // and lookup handling can read the parent.
         child = new DsElement( context, dataMap, this, value, showInactive );
         if ( inserted == true )
             {   
                 // Marking the child inserted may raise this element to modified through
                 // changeUpdatesParent.
                 child.markInserted();
             }
     

         m_children.addElement(child);
         m_numChildren++;
         return child;
     }
     void  deleteChild ( DsElement child )
         {
             // A deleted or erased child was already counted in m_numDeletedChildren, so that
             // count is lowered to keep valid equal to total minus deleted.
             if ( child.isDeleted( ) == true || child.isErased( ) == true) {
                     m_numDeletedChildren--;
             }
             m_numRemovedChildren++;

             // removeElement matches with equals, which DsElement does not override, so this exact
             // instance is removed.
             m_children.removeElement( child );
             m_numChildren--;
         }
     void  pruneChildren ( )
         {
           // Drops all children. m_numRemovedChildren and m_restoreAttempted keep their values, so
           // a lazy link that was already tried is not loaded again.
           m_children = null;
           m_numChildren = 0;
           m_numDeletedChildren = 0;
         }

     public  void appendToList( DsElement listElem )
         throws DataServicesException
     {
         int numNewChildren = 0;
         DsElement child = null;
   
         // Both elements must be LIST; the error message carries both type descriptions.
         if ( ( this.getType()     != DsDataType.LIST ) ||
              ( listElem.getType() != DsDataType.LIST ) )
         {
             String    args[] = new String[4];
             args[0] = this.getName();
             args[1] = this.getRootName();
             args[2] = DsDataType.DESCRIPTIONS[this.getType()];
             args[3] = DsDataType.DESCRIPTIONS[listElem.getType()];
             throw new DataServicesException
                 ( MessageFormat.format
                   ( DsUtil.getRBundle().getString
                     ( "CMGT_E_INVALID_APPEND_LIST" ), args ));

         }
   
         if ( m_children == null )
             m_children = new Vector();
   
         // Counting the source may first restore it from its lazy link.
         numNewChildren = listElem.getCurrentNumChildren();
            
         for ( int idx = 0; idx < numNewChildren; idx++ )
         {
             // Children are shared, not copied: they stay in listElem as well and keep their
             // original parent pointer.
             child = listElem.getElementAt(idx);                    
             m_children.addElement(child);
         }

         // Only the last appended child's changeUpdatesParent decides whether this list is raised;
         // an empty source raises nothing.
         if( child != null && child.changeUpdatesParent() == true )
             raiseUpdate();

         m_numChildren += numNewChildren;

     }

     public  void append( DsElement hdrElem )
         throws DataServicesException
     {

       int numNewChildren = 0;

        // Only HEADER elements may be appended; the error reuses the list-append message.
        if ( hdrElem.getType()     != DsDataType.HEADER )
        {
            String    args[] = new String[4];
            args[0] = this.getName();
            args[1] = this.getRootName();
            args[2] = DsDataType.DESCRIPTIONS[this.getType()];
            args[3] = DsDataType.DESCRIPTIONS[hdrElem.getType()];
            throw new DataServicesException
                ( MessageFormat.format
                  ( DsUtil.getRBundle().getString
                    ( "CMGT_E_INVALID_APPEND_LIST" ), args ));

        }
              
        if ( m_children == null )
            m_children = new Vector();
       
        // This element is raised before placement, even when hdrElem ends up as a sibling rather
        // than a child.
        if( hdrElem.changeUpdatesParent() == true )
            raiseUpdate();
       
       //If there is a parent and we are lists. then add list as sibling.
        if ( this.getType() == DsDataType.HEADER )
        {
            // Appending to a HEADER puts hdrElem beside it under the same parent, or under this
            // header when it has no parent; hdrElem's parent pointer is set to match.
            if ( m_parent != null )
            {
                m_parent.m_children.addElement(hdrElem);
                m_parent.m_numChildren++;
                hdrElem.m_parent = m_parent;
            }
            else
            {
                m_children.addElement(hdrElem);
                m_numChildren++;
                hdrElem.m_parent = this;
            }
            
            // Carry the linked data object over so the appended header
            // can still follow the links of this one.
            hdrElem.getDataMap().setLinkedDataObjectName((this.getDataMap().getLinkedDataObjectName()));   
        }
        else
        {
            // Any non-header target takes hdrElem as a direct child.
            numNewChildren = 1;
            m_children.addElement(hdrElem);
            hdrElem.m_parent = this;
            m_numChildren += numNewChildren;
        }

     }


     public  void add( DsElement hdrElem, int index )
         throws DataServicesException
     {

       int numNewChildren = 0;

        if ( hdrElem.getType()     != DsDataType.HEADER )
        {
            String    args[] = new String[4];
            args[0] = this.getName();
            args[1] = this.getRootName();
            args[2] = DsDataType.DESCRIPTIONS[this.getType()];
            args[3] = DsDataType.DESCRIPTIONS[hdrElem.getType()];
            throw new DataServicesException
                ( MessageFormat.format
                  ( DsUtil.getRBundle().getString
                    ( "CMGT_E_INVALID_APPEND_LIST" ), args ));

        }
              
        if ( m_children == null )
            m_children = new Vector();
       
        if( hdrElem.changeUpdatesParent() == true )
            raiseUpdate();

        numNewChildren = 1;
        // Vector.add throws ArrayIndexOutOfBoundsException when index is negative or above the
        // current size; the parent pointer and count change only after a successful insert.
        m_children.add(index, hdrElem);
        hdrElem.m_parent = this;
        m_numChildren += numNewChildren;
     }

     DsElement getElementAt( int index )
         {
           // No bounds check; index must be below the vector size.
           return (DsElement)m_children.elementAt(index);
         }
     
     public  void delete() 
         throws DataServicesException
     {
         int type = this.getType();
        
         // Only types 1, 2 and 3 may be deleted.
         if( this.deletable() == false )
         {
             String    args[] = new String[2];
             args[0] = m_dataMap.getName();
             args[1] = DsDataType.DESCRIPTIONS[type];
             throw new DataServicesException
                 ( MessageFormat.format
                   ( DsUtil.getRBundle().getString
                     ( "CMGT_E_INVALID_DELETE" ), args ));
            
         }

         // An element inserted in this session is simply removed from its parent.
         if ( isInserted() ) {
             m_parent.deleteChild( this );
         } else {
                  
             if ( this.deleteOk() == true )
             {                          
                 // Deletion sets state 4, raises the parent's deleted count and raises the parent
                 // to modified.
                 m_state = 4;  
                          
                 //
                 // there is no means of undoing deletes so its best to just
                 // get rid of the children in the hierarchy right away
                 //
                 if ( m_parent != null )
                 {
                     m_parent.m_numDeletedChildren++;
                     m_parent.raiseUpdate( );
                 }       
              
                 // Types 1 and 2 delete every child unconditionally, so a child of another type
                 // makes delete throw CMGT_E_INVALID_DELETE. Other types cascade only to children
                 // of types 1 to 3 that allow deletion and whose metadata, or lazy-link parent,
                 // asks for cascading.
                 if ( ( type == 2 ) || 
                      ( type == 1 ) )
                 {
                     DsElementIterator iter = this.children();
                     while ( iter.hasNext( ) )
                     {
                         DsElement child = iter.next();
                         child.delete();
                     }
                 }
                 else
                 {  
                     DsElementIterator iter = this.children();
                          
                     while (  iter.hasNext( ) )
                     { 
                         DsElement child = iter.next();
                         type = child.getType();
                              
                         if ( ( ( type == 2 ) || 
                                ( type == 1 ) ||
                                ( type == 3 ) )
                              &&
                              ( child.deleteOk( ) == true ) 
                              &&
                              ( child.cascadeDelete() == true ) )
                         {
                             child.delete( );
                         }
                     }     
                 }
             }
             else
             {

                 // When deleteOk is false, for example for a header whose first found key is null,
                 // CMGT_E_DELETE_NOT_ALLOWED is thrown.
                 String    args[] = new String[1];
                 args[0] = m_dataMap.getName();
                 throw new DataServicesException
                     ( MessageFormat.format
                       ( DsUtil.getRBundle().getString
                         ( "CMGT_E_DELETE_NOT_ALLOWED" ), args ));

             }
                  
         }
     }        
  
     /**
      *  Marks this element erased, cascading to its children as allowed.
      */
 
    public  void erase() 
        throws DataServicesException
    {
         // Mirrors delete, with state 5, eraseOk and cascadeErase; unlike delete, it does not
         // raise the parent to modified.
         int type = this.getType();
        
        if( this.deletable() == true )
        {
            
            // An element inserted in this session is simply removed from its parent.
            if ( isInserted() ) {
                m_parent.deleteChild( this );
            }
            else 
            {
                if ( this.eraseOk() == true )
                {
                    m_state = 5;
                    
                    //
                    // there is no means of undoing deletes so its best to just
                    // get rid of the children in the hierarchy right away
                    //
                    if ( m_parent != null )
                    {
                        m_parent.m_numDeletedChildren++;
                    }
                    
                    // Same cascade split as delete.
                    if ( ( type == 2 ) || 
                        ( type == 1 ) )
                    {
                        DsElementIterator iter = this.children();
                        while ( iter.hasNext( ) )
                        {
                            DsElement child = iter.next();
                            child.erase();
                        }
                    }
                    else
                    {  
                        
                        DsElementIterator iter = this.children();
                        
                        while (  iter.hasNext( ) )
                        { 
                            DsElement child = iter.next();
                            type = child.getType();
                            
                            if ( ( ( type == 2 ) || 
                                    ( type == 1 ) ||
                                    ( type == 3 ) )
                                &&
                                ( child.eraseOk( ) == true ) 
                                &&
                                ( child.cascadeErase() == true ) )
                            {
                                child.erase( );
                            }
                        } 
                        
                    }
                }
                else 
                {
                    
                    // An erase refusal reuses the delete-not-allowed message.
                    String    args[] = new String[1];
                    args[0] = m_dataMap.getName();
                    throw new DataServicesException
                        ( MessageFormat.format
                          ( DsUtil.getRBundle().getString
                            ( "CMGT_E_DELETE_NOT_ALLOWED" ), args ));
                    
                }
            }
        }
        else 
        {
            String    args[] = new String[2];
            args[0] = m_dataMap.getName();
            args[1] = DsDataType.DESCRIPTIONS[type];
            throw new DataServicesException
                ( MessageFormat.format
                  ( DsUtil.getRBundle().getString
                    ( "CMGT_E_INVALID_DELETE" ), args ));
            
        }
    }
  
    public void pruneFromResults() {
      // An element with no parent has nothing to be removed from and is left as is.
      if ( m_parent != null ) {
        m_parent.deleteChild( this );
      }
    }

    boolean cascadeDelete()
    {
        // Cascading is inherited from the parent only when the parent is a lazy link, and the
        // check repeats upward through consecutive lazy-link ancestors.
        if ( m_dataMap.cascadeDelete( ) == true )
        {
            return true;
        }
        else if ( m_parent != null &&
                  m_parent.isLazyLink() == true 
                  && m_parent.cascadeDelete( ) == true )
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    boolean cascadeErase()
    {
        // Same inheritance rule as cascadeDelete, for erase.
        if ( m_dataMap.cascadeErase( ) == true )
        {
            return true;
        }
        else if ( m_parent != null &&
                  m_parent.isLazyLink() == true
                  && m_parent.cascadeErase( ) == true )
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    boolean changeUpdatesParent()
    {
        // Same inheritance rule as cascadeDelete, for upward change propagation.
        if ( m_dataMap.changeUpdatesParent() == true )
        {
            return true;
        }
        else if ( m_parent != null &&
                  m_parent.isLazyLink() == true 
                  && m_parent.changeUpdatesParent() == true )
        {
            return true;
        }
        else
        {
            return false;
        }
    } 

    boolean showInactive()
    {
        return m_showInactive;
    }
		

    DsElement ( DsContext context, DataMap dataMap, DsElement parent, Object value)
    {
        this(context, dataMap, parent, value, false);
    }
    DsElement ( DsContext context, DataMap dataMap, DsElement parent, Object value, boolean showInactive)
    {

        // Defaults apply only when no value is given, chosen in this order: current user key,
        // current time, locale string from the context or the data manager, then the metadata
        // default; whichever is used sets m_isDefaultValue.
        m_dataMap = dataMap;
        m_parent = parent;
        
        m_showInactive = showInactive;

        if (value == null) {
            if ( dataMap.isDefaultToUser() ) {
                m_value = getCurrentUserKey();
            } else if ( dataMap.isDefaultToSysDate() ) {
                m_value = getSYSDATE(null);
            } else if ( dataMap.isDefaultToLocale() ) {
                if ( context != null ) {
                    m_value = context.getLocaleString();
                } else {
                    m_value = m_dataManager.getLocaleString(null);
                }
            } else {
                m_value = dataMap.getDefaultValue();
            }

            if (value == null) {
                m_isDefaultValue = true;
            }
        } else {
            m_value = value;
        }

        try {
          if ( context != null ) {
            // Lookups are pushed right away so sibling destination elements are filled; lookup
            // failures are printed and construction still completes.
            pushLookUpValue(context.getLocaleString());
          } else {
            pushLookUpValue(null);
          }
        } catch (ICCException ex) {
          ex.printStackTrace();
        }
    }
    
// Creates an element with ad hoc metadata when none is registered under the name
// and appends it to the children of the given parent.
    DsElement ( DsElement parent, 
                String name, 
                String value, 
                short state )
        throws DataServicesException {
        
        // Requires a non-null parent, because the data map reads the parent's name and the element
        // adds itself to the parent's children.
        m_parent = parent;
        m_state = state;
        
        short access = 15;
        

        Metadata meta = null;
        // An unregistered or null name gets ad hoc Metadata built here, and the data map is built
        // with fixed flags and access 15.
        if ((name != null) && m_dataManager.getMetaData(name)!=null) {
          meta = m_dataManager.getMetaData(name);
        } else {
          meta = new Metadata(null,
                              name,
                              null,
                              9,
                              0L,
                              0,
                              null,0, null);
        }

        m_dataMap = new
          DataMap(0, null, false, false, access, false, null,
             null, null, meta, null, m_parent.getName(), null, false, false, false, false, false);


        // The string is parsed for the element type, and lookups are pushed with the default
        // locale before the element joins its parent's children.
        setXmlValue( value, null );
       
        // The count is raised before the vector is created, but both are in step once this
        // constructor returns.
        m_parent.m_numChildren++;

        if ( m_parent.m_children == null )
            m_parent.m_children = new Vector();

        m_parent.m_children.addElement(this);

    }

    private Long getCurrentUserKey() {
        
        UserContext userCntxt = null;
        Long key = null;

        ObjManager om = OMFactory.getObjManager();
        try {
            // Any failure, including a missing user context, falls back to key -1 and is logged.
            userCntxt = (UserContext) om.getObject(UserContext.class);
            key = userCntxt.getUserKey();
        } catch (Exception ex) {
	  key = new Long(( long )-1);
	  log.error(ex, ex);
	}
        return key;
    }

    Timestamp getSYSDATE (Locale loc) {
        Calendar cal = null;
        if (loc != null)
            cal = Calendar.getInstance(loc);
        else 
            cal = Calendar.getInstance();
        
        // Calendar.getInstance returns the current moment whatever locale is given, so the locale
        // does not change the result; the timestamp has millisecond precision.
        return new Timestamp(cal.getTime().getTime());
    }

    // dsElement processes for LookUps
    short getDsElementState() {
        return m_state;
    }

    /**
     * Push: this element's value drives lookups into sibling destination elements.
     */
    boolean pushLookUpValue(String inLocale) throws DataServicesException {
        return setLookUpValue(inLocale, false);
    }

    /**
     * Pull: this element is filled from its external source element.
     */
    boolean pullLookUpValue(String inLocale) throws DataServicesException {
        return setLookUpValue(inLocale, true);
    }
    
    private boolean setLookUpValue(String inLocale,boolean doDestinationPull) throws DataServicesException,
                                                NoLookEntryExistForSourceException {

        Metadata meta = m_dataMap.getMetadata();
        DsElement sourceElement = null, externalElement = null, destinationElement;
        Vector destinationElements = null, lookUpValues;
        boolean ifValueSet = false;
        Object sourceElementValue = null; 
        
        try {  

            // Nothing happens unless the metadata enables lookups.
            if (!meta.isLookUpEnabled()) {   // nothing to look up
                return false;
            }
  
            if (doDestinationPull) {
                // A lookup-code element is never pulled into. A push needs a non-null value and,
                // for a lookup string, only column 1 pushes.
                if (meta.isLookUpCode()) {
                    return false;
                }
            } else {  
                if ((meta.isLookUpString() && meta.getColumnNumberInSourceElement() != 1) ||
                    (m_value == null)) {
                    return false;
                }   
            } 
            
            
            // The external source is searched among the parent's direct valid children; if it is
            // missing, no lookup takes place. A parent is required.
            externalElement = m_parent.getByName(meta.getExternalLookUpSourceElementName(),0,false,false);
            
            if (externalElement == null){
                return false;
            }
            else {
                sourceElement = externalElement;
                sourceElementValue = sourceElement.getObjectValue(); 
                if (doDestinationPull) {
                    if (sourceElementValue == null)  // nothing to push/pull from.
                        return false;
                }

                if (inLocale == null) {
                    inLocale = com.selnolia.dataservices.DataManager.getDataManager().getLocaleString(null);
                }

                if (!doDestinationPull) {  // pushing means taking a lookup category and given descriptions
                    // A push uses the lookup category and this element's value: a lookup string is
                    // turned into codes, otherwise the value is cast to Long and turned into
                    // descriptions.
                    destinationElements = meta.getExternalLookUpDestinationElementNames();
                    // check whether lookup caching has been set up at all
                    if (m_dataManager.getLookUpHelper() == null) {
                        return false;
                    }

                    if (meta.isLookUpString()) {
                        lookUpValues = m_dataManager.getLookUpHelper().getLookUpCodes(inLocale, 
                                                                                      meta.getLookUpCategory(), 
                                                                                      (String) m_value);
                    } else {
                        lookUpValues = m_dataManager.getLookUpHelper().getLookUpDescriptions(inLocale, 
                                                                                             meta.getLookUpCategory(), 
                                                                                             ((Long) m_value).longValue());
                    }

                    if (lookUpValues != null) {
                        // Destination names and returned values pair by position, so the name at
                        // index i gets value i. Example: destinations [Code, Label] with values
                        // [7, Red] set Code to 7 and Label to Red.
                        for (int idx = 0; idx < destinationElements.size(); idx++) {
                            // Destination Element should be a local Element, not external element.
                            destinationElement = m_parent.getByName((String) destinationElements.elementAt(idx));
                            if (destinationElement != null)  {
                                if (log.isDebugEnabled())
                                                    log.debug(" Setting Lookup Values for  "+destinationElement.getName());                            
                                // Each destination is marked modified first and then filled with
                                // setObjectValueDirect, so it starts no lookups of its own;
                                // missing destinations are skipped.
                                if (destinationElement.getDataMap() != null && destinationElement.updateOk() ) {
                                    destinationElement.markUpdated(); // make sure our destination elements are offically DIRTY
                                }                        
                                destinationElement.setObjectValueDirect(lookUpValues.elementAt(idx));
                                ifValueSet = true;
                            } 
                        }
                        // Returns true only if at least one destination was set.
                        return ifValueSet;
                    } else {
                        // A missing cache entry is printed to standard output and thrown as
                        // NoLookEntryExistForSourceException.
                        String args[] = new String[3];
                        args[0] = inLocale;
                        args[1] = meta.getLookUpCategory();
                        args[2] = m_value + ""; 
                        if (meta.isLookUpString())
                           System.out.println("[CMGT_LOOKUP_CACHE_ENTRY_DOESNT_EXIST] error: \" No Lookup Cache entry for locale " 
                                                  + args[0] + "Lookup Category " + args[1] + "Lookup Description" 
                                                  + args[2] + ".\"");                     
                        else    
                           System.out.println("[CMGT_LOOKUP_CACHE_ENTRY_DOESNT_EXIST] error: \" No Lookup Cache entry for locale "
                                                  + args[0] + " Lookup Category " + args[1] + " Lookup Code "
                                                  + args[2] + ".\"");

                        throw new NoLookEntryExistForSourceException ( MessageFormat.format( DsUtil.getRBundle().getString( "CMGT_LOOKUP_CACHE_ENTRY_DOESNT_EXIST" ), args ) );
                    }
                }
                else {
                    // A pull overwrites this element even when it already has a value.
                    if (m_value != null) {
                        if(log.isDebugEnabled())
                             log.debug(" Destination element " + getName() + "already has a non null value but over riding it anyway");
                    }
         
                    if (meta.isLookUpString()) {
                                if(log.isDebugEnabled())
                                    log.debug(" Setting Lookup Values for  "+getName());                     
                        lookUpValues = m_dataManager.getLookUpHelper().getLookUpCodes(inLocale, 
                                                                                      meta.getLookUpCategory(), 
                                                                                      (String) sourceElementValue);
                    } else {
                                if(log.isDebugEnabled())
                                    log.debug(" Setting Lookup Values for  "+getName());                          
                        lookUpValues = m_dataManager.getLookUpHelper().getLookUpDescriptions(inLocale, 
                                                                                             meta.getLookUpCategory(), 
                                                                                             ((Long) sourceElementValue).longValue());
                    }
    
                    // This element takes one column of the looked-up row, and column n reads index
                    // n-1; for example, column 2 takes the second value.
                    int myColumnNumberinSource = this.getDataMap().getMetadata().getColumnNumberInSourceElement();
                if (lookUpValues == null) {
                        String args[] = new String[3];
                        args[0] = inLocale;
                        args[1] = meta.getLookUpCategory();
                        args[2] = sourceElementValue + ""; 
                        System.out.println("[CMGT_LOOKUP_CACHE_ENTRY_DOESNT_EXIST] error: \" No Lookup Cache entry for locale"
                                           + args[0] + "Lookup Category " + args[1] + "Lookup Code(or Lookup Description)" 
                                           + args[2] + ".\"");
                        throw new NoLookEntryExistForSourceException ( MessageFormat.format( DsUtil.getRBundle().getString( "CMGT_LOOKUP_CACHE_ENTRY_DOESNT_EXIST" ), args ) );
                    }
                    else {
                        if (m_dataMap != null && this.updateOk() ) {
                            this.markUpdated(); // make sure our destination element is offically DIRTY
                        }
                        // A pull sets the value directly and then always returns false.
                        setObjectValueDirect(lookUpValues.elementAt(myColumnNumberinSource-1));
                    }  
                    return false;            
		        }
            }	
        } catch (ICCException ex) {
            // ICCException failures are printed and rethrown wrapped in DataServicesException.
            ex.printStackTrace();
            throw new DataServicesException(ex);
        }
    }

    private Object readResolve() throws ObjectStreamException
        {
            // Returns this same instance after restoring its transient state.
            m_dataManager = com.selnolia.dataservices.DataManager.getDM();
            m_linkedDataObject = null;
            return this;
        }

     public void printXML( XMLWriter xw, boolean root )
         throws DataServicesException
     {
         // Called for its lazy-restore side effect, so children are loaded before printing.
         this.getCurrentNumChildren();

         
         AttributesImpl attribs = new AttributesImpl();
         // Attributes: state always, Extrinsic=y when set, and type=BusinessObject only on the
         // root call.
         attribs.addAttribute( "", "", "state", "", getXMLState());

         if ( this.isExtrinsic())
         {
             attribs.addAttribute( "", "", "Extrinsic","","y");
         }
         if ( ( root == true ) )
         {       
             attribs.addAttribute( "", "", "type","","BusinessObject"); 
         }

         try
         {
             // The tag uses the metadata name, not the serialized name that serializeToXml
             // prefers, and the text is the decrypted getStringValue.
             xw.startElement("","",this.getName(),attribs);
             String strValue = this.getStringValue();
             if ( strValue != null )
             {
                 xw.characters(strValue);
             }
             for ( int i= 0; i < m_numChildren; i++ )
             {
                 DsElement child = this.getElementAt(i);
                 if( child.isDeleted( ) == false && child.isErased( ) == false )
                     child.printXML( xw, false );
             }

             xw.endElement(this.getName());
         }
         catch ( Exception ex )
         {
             // Any failure while writing, checked or unchecked, is wrapped in
             // DataServicesException.
             throw new DataServicesException( ex );
         }

     }

    public void printXML( Writer writer, boolean root, String indent, int indentLevels )
      throws IOException
    {
      // Writes text directly with no lazy restore; tag names and attribute values are written
      // unescaped, and only the text value is escaped.
      printIndent(writer, indent, indentLevels);

      String state = this.getXMLState();

      writer.write("<");
      writer.write(this.getName());

      writer.write(" state=\"");
      writer.write(state);
      writer.write("\"");

      if ( this.isExtrinsic())
        writer.write(" Extrinsic=\"y\"");

      if ( ( root == true ) )
        writer.write(" type=\"BusinessObject\"");

      String strValue = this.getStringValue();

      // An element with no value and no children is self-closed, for example <Name
      // state="UNCHANGED"/> followed by a newline.
      if ( strValue == null && m_numChildren <= 0 )
      {
        writer.write("/>\n");
      }
      else
      {
        writer.write(">");

        if ( strValue != null ) {
          writer.write(XMLUtils.escapeXML(strValue, false));
	}

        // The closing tag is indented only when children were written on lines of their own; a
        // value-only element closes on its own line.
        if ( m_numChildren > 0 )
        {
          writer.write("\n");

          for ( int i= 0; i < m_numChildren; i++ )
          {
            DsElement child = this.getElementAt(i);
            if( ! child.isDeleted( ) && ! child.isErased( ) )
              child.printXML( writer, false, indent, indentLevels+1 );
          }

          printIndent(writer, indent, indentLevels);
        }

        writer.write("</"+this.getName()+">\n");
      }
    }

    protected void printIndent( Writer writer, String indent, int indentLevels ) 
      throws IOException 
    {
      // Example: a two-space indent at level 3 writes six spaces; level 0 or a null indent writes
      // nothing.
      if ( indentLevels > 0 ) {
        if ( indent != null ) {
          for ( int i=0; i < indentLevels; i++ ) {
            writer.write(indent);
          }
        }
      }
    }

    protected String getXMLState() {

        String stateVal = null;
        // Codes 0 and 1, and any other unlisted code, map to UNCHANGED.
        switch ( m_state )
        {
        case 2       :   stateVal = "MODIFIED";
            break;
        case 3       :     stateVal = "INSERTED";
            break;
        case 4       :     stateVal = "DELETED";
            break;
        case 5       :     stateVal = "ERASE";
            break;
        default:             stateVal = "UNCHANGED";
            break;
        }

        return stateVal;
    }
   
    public boolean isDefaultValue()
        {
            // True only while the value came from a constructor default; setObjectValue and
            // setObjectValueDirect clear it, and setXmlValue leaves it untouched.
            return m_isDefaultValue;
        }
}
