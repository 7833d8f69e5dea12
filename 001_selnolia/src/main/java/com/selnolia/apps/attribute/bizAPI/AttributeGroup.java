package com.selnolia.apps.attribute.bizAPI;

import com.selnolia.api.apps.attribute.AttributeHierarchyAPI;
import com.selnolia.api.apps.attribute.AttributeHierarchyAPIException;
import com.selnolia.api.apps.attribute.IAttribute;
import com.selnolia.api.apps.attribute.IAttributeGroup;
import com.selnolia.api.apps.attribute.IAttributeParent;
import com.selnolia.api.apps.attribute.IAttributeParentFactory;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.AttribDefnBean;
import com.selnolia.bean.simple.AttribDefnListBean;
import com.selnolia.bean.simple.AttribGroupBean;
import com.selnolia.bean.simple.AttribGroupListBean;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.dcm.util.StorefrontConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** This class holds all the method related to AttributeGroup normal business logic
 *
 */

public class AttributeGroup implements com.selnolia.api.apps.attribute.IAttributeGroup, java.io.Serializable
{
  private static final Logger log = LogManager.getLogger(
			AttributeGroup.class);

  /**
   * Parent key used by top-level groups. getPath and getRootAttributeParent compare against the
   * same -1 value.
   */
  public static final Long ROOT_GROUP_KEY = new Long(-1);
  private AttribGroupBean attribGroup;
  // Constructor
  public  AttributeGroup()    {
    }//end of AttributeGroup constructor

    public  AttributeGroup(AttribGroupBean b)    {
        attribGroup = b;
    }//end of AttributeGroup constructor that takes in a bean

    // Retrieve the name
    public String getName() {
        String name = null;
        if( attribGroup != null)
            name = attribGroup.getAttributeGroupName();
        return name;
    }//end of getName

    // Change a group name
    // for renaming operation
    public void setName( String name) {
        // Without a bean this setter does nothing, and a data error is only logged, not thrown.
        if( attribGroup != null)  {
            try {
                attribGroup.setAttributeGroupName( name );
            } catch( DataServicesException dse )    {
                log.error(dse);
            }
        }
    }//end of setName

    // Retrieve the description
    public String getDescription() {
        String desc = null;
        if( attribGroup != null)
            desc = attribGroup.getDescription();
        return desc;
    }//end of getDescription

    // Change a group description
    public void setDescription( String description ) {
        // Without a bean this setter does nothing, and a data error is only logged, not thrown.
        if( attribGroup != null)  {
            try {
                attribGroup.setDescription( description );
            } catch( DataServicesException dse )    {
                log.error(dse); }
        }
    }//end of setDescription

    // Retrieve the group id
    public Long getAttributeParentId() {
        Long id = null;
        if( attribGroup != null)
            id = attribGroup.getAttributeGroupKey();
        return id;
    }//getAttributeParentId

    // The parent type id of an attribute group is always 0
    public Long getAttributeParentType() {
        // getParent passes this type to AttributeHierarchyAPI.getFactory to pick the parent
        // factory.
        return new Long( 0 );
    }//end of getAttributeParentType

    // Retrieve the attribute parent from the parent id
    public IAttributeParent getParent() throws AttributeHierarchyAPIException {
        IAttributeParent parentGroup = null;
        if( attribGroup != null)    {
            IAttributeParentFactory apfFactory = AttributeHierarchyAPI.getFactory( getAttributeParentType().intValue() );
            parentGroup = apfFactory.getAttributeParent( attribGroup.getParentKey());
        }
        return parentGroup;
    }//end of getParent

    // Retrieve all the attributes in a given group
    public ArrayList getAttributes(  ) throws AttributeHierarchyAPIException {
        ArrayList attributeList = new ArrayList();

        if( attribGroup != null)  {
            try   {
                AttribDefnListBean attrListBean = ( AttribDefnListBean ) OMWrapper.getObject( AttribDefnListBean.class );
                IDsQuery ddef = com.selnolia.api.dataservices.QueryHelper.newWhereClause( "ParentKey", DsQueryOperators.EQUALS, attribGroup.getAttributeGroupKey() );
                DataContext dc = new DataContext();
                dc.putProperty( "StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_SF );
                dc.setMaxResults( -1 );
                // Attributes come back in name order. getChildren applies no sort.
                attrListBean.addSort( "Name", true );
                attrListBean.restore( dc, ddef );
                Iterator i = attrListBean.getIterator();

                while( i.hasNext() ) {
                    AttribDefnBean b = ( AttribDefnBean ) i.next();
                    IAttribute att = ( IAttribute ) OMWrapper.getObject( IAttribute.class, ( IData ) b );
                    attributeList.add( att );
                } // end while there is next

            } catch( ObjMgrException ome ) {
                throw new AttributeHierarchyAPIException( ome );
            } catch( DataServicesException dse )    {
                throw new AttributeHierarchyAPIException( dse );
            } // end try/catch
        } // end if attribGroup != null

        return attributeList;
    } // end getAttributes




    // Retrieve all the children attribute groups
    public ArrayList getChildren(  ) throws AttributeHierarchyAPIException {
        ArrayList childrenList = new ArrayList();

        if( attribGroup != null)  {
            try   {
                AttribGroupListBean attrGrpListBean = ( AttribGroupListBean ) OMWrapper.getObject( AttribGroupListBean.class );
                IDsQuery ddef = com.selnolia.api.dataservices.QueryHelper.newWhereClause( "ParentKey", DsQueryOperators.EQUALS, attribGroup.getAttributeGroupKey() );
                DataContext dc = new DataContext();
                dc.putProperty( "StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_SF );
                dc.setMaxResults( -1 );
                attrGrpListBean.restore( dc, ddef );
                Iterator i = attrGrpListBean.getIterator();

                while( i.hasNext() ) {
                    AttribGroupBean b = ( AttribGroupBean ) i.next();
                    IAttributeGroup attGrp = ( IAttributeGroup ) OMWrapper.getObject( IAttributeGroup.class, ( IData ) b );
                    childrenList.add( attGrp );
                } // end while there is next

            } catch( ObjMgrException ome ) {
                throw new AttributeHierarchyAPIException( ome );
            } catch( DataServicesException dse )    {
                throw new AttributeHierarchyAPIException( dse );
            } // end try/catch
        } // end if attribGroup != null

        return childrenList;

    } //end getChildren

    //
    // Get the Path of an Attribute or Attribute Group
    //
    public String getPath() throws AttributeHierarchyAPIException    {
        String path = new String("");
        if(attribGroup != null )    {
            // A group whose parent key is -1 is top level, so the recursion stops there. The path
            // is the dot-joined names from the top down, for example "A.B.C", with one lookup per
            // level.
            if( attribGroup.getParentKey().intValue() == -1 )
                return attribGroup.getAttributeGroupName();
            AttributeGroup parentAttribGroup = null;
            try   {
                // Any failure loading the parent is wrapped, so getPath fails instead of returning
                // a partial path.
                parentAttribGroup = ( AttributeGroup )OMWrapper.getObject( AttributeGroup.class, attribGroup.getParentKey() );
            } catch ( Exception e )  {
                throw new AttributeHierarchyAPIException( e );
            }
            return parentAttribGroup.getPath() + "." + attribGroup.getAttributeGroupName() ;
        }
        return path;
    }//end getPath




    // Gets the root attribute parent
    public IAttributeParent getRootAttributeParent() throws AttributeHierarchyAPIException {

        IAttributeGroup rtval = null;
        AttribGroupBean b = null;
        IDsQuery ddef = com.selnolia.api.dataservices.QueryHelper.newWhereClause( "ParentKey", DsQueryOperators.EQUALS, new Long( -1 ) );
        DataContext dc = new DataContext();

        try {
            b = ( AttribGroupBean ) OMWrapper.getObject( AttribGroupBean.class );
            dc.putProperty( "StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_SF);
        } catch(ICCException e) {
            throw new AttributeHierarchyAPIException( e );
        } //end try/catch

        // A lookup that finds no row is taken to mean the root does not exist yet, so it is created
        // from the localized label. Only NoDataFoundException from restore leads here.
        try {
            b.restore( dc, ddef );
        } catch(NoDataFoundException dse) {
            // The root attribute group has not yet been created, so this is assumed to be an initial request to get the root
            try {
                // Have to get and set values in the properties bundle, so can internationalize the attribute group root "Attribute Groups"
                ResourceBundle resBundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.attributeMgr.AttribMgrResourceBundle");
                String attribText = resBundle.getString("ATTRIBUTE_GROUPS");

                b.setAttributeGroupName(attribText);
                b.setDescription(attribText);
                b.setParentKey(new Long(-1));
                b.setActiveFlag("Y");
                Long current = (SelnoliaSession.getCurrentSession()).getUser().getUserKey();
                b.setUpdatedBy(current);
                b.setCreatedBy(current);
                b.setOwnedBy(current);
                // The root created here belongs to the current storefront and is stamped with the
                // current user.
                b.setStorefrontKey( StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
                // If this persist fails, the error is logged and thrown. If wrapping fails, null is
                // returned.
                b.persist( dc );
            } catch(DataServicesException dse2) {
                log.error(dse2);
                throw new AttributeHierarchyAPIException( dse2 );
            } //end try/catch
        } catch(DataServicesException dse) {
            throw new AttributeHierarchyAPIException( dse );
        } //end try/catch

        try {
            rtval = ( IAttributeGroup ) OMWrapper.getObject( IAttributeGroup.class, ( IData ) b );
        } catch(ObjMgrException ome) {
            log.error(ome);
        } // end try/catch

        return ( IAttributeParent ) rtval;
    } //end getRootAttributeParent


    //
    // Handle Persistence
    //
    public IData getDataBean()    {
        return attribGroup;
    }

    public AttribGroupBean getAttribGroupBean()    {
        return attribGroup;
    }

    // Persist any updated changes
    public void persist() throws AttributeHierarchyAPIException {
        // Without a bean this is a no-op. Otherwise the current user is stamped as updater, and a
        // failure is logged and rethrown.
        if( attribGroup != null )    {
            DataContext dc = new DataContext();
            try {
                Long current = (SelnoliaSession.getCurrentSession()).getUser().getUserKey();
                attribGroup.setUpdatedBy( current );
                attribGroup.persist( dc ); //persist this as well

            } catch( DataServicesException dse ) {
                log.error(dse);
                throw new AttributeHierarchyAPIException( dse );
            } //end try/catch
        } //end if
    }//end persist




    // Indicates if the group can be deleted; no stored attributes or attributes within children attributes
    public boolean okToDelete() {
        // A lookup failure in either half is logged, and the group is reported as not deletable.
        // This method returns false when a lookup fails or an attribute or child explicitly refuses.
        ArrayList attribs = null;
        try {
            attribs = getAttributes();
        //Stored attributes
            for( int i = 0; i < attribs.size(); i++ ) {
                IAttribute att = ( IAttribute ) attribs.get(i);
                if( !att.okToDelete() )
                    return false;
            } // end for
        } catch( AttributeHierarchyAPIException ahae ) {
            log.error(ahae);
            return false;
        } //end try/catch

        //Attributes contained in children
        ArrayList children = null;
        try {
            children = getChildren();
            for( int i = 0; i < children.size(); i++ ) {
                IAttributeParent c = ( IAttributeParent ) children.get(i);
                if( !c.okToDelete() )
                    return false;
            } //end for

        } catch( AttributeHierarchyAPIException ahae ) {
            log.error(ahae);
            return false;
        } //end try/catch
        return true;
    }//end okToDelete

    // Find the attribute defintion in this attribute group by id
    // Returns null if it can't be found
    public IAttribute findAttribute( Long id ) {
        ArrayList atts = null;
        try {
            atts = getAttributes();
            for( int i = 0; i < atts.size(); i++ ) {
                IAttribute att = ( IAttribute ) atts.get( i );
                if( att.getDataBean().getAttributeKey().equals( id ) )
                    return att;
            } // end for
        } catch( AttributeHierarchyAPIException ahae ) {
            log.error(ahae);
        } //end try/catch
        return null;
    } //end findAttribute



    //
    // Delete
    //
    public void delete()	throws AttributeHierarchyAPIException {
		delete(false);
    }//end delete



    // Handle delete
    public void delete(boolean bChange) 	throws AttributeHierarchyAPIException {
		// Resolves the key first, because the attribute and child lookups below query by group
		// key. This throws when there is no bean, so the null check below always passes.
		resolveKeyFromFullName();
	    // The deletability check runs only when bChange is true. Children are removed through
	    // delete(), which passes false, so they are not checked again.
	    if(bChange)   {
    	   ResourceBundle resBundle = SelnoliaI18N.getBundle("com.selnolia.apps.attribute.bizAPI.AttributeResourceBundle");
    	   if( !okToDelete() ){
	            throw new AttributeHierarchyAPIException(resBundle.getString("CMGT_E_ATTRIBUTE_GROUP_CANNOT_BE_DELETED"));
    	   } //end if IAttributeParent can be deleted
    	} //end if(bChange)

        if( attribGroup != null )    {

        // Delete all the attributes in this group
            ArrayList attribs = getAttributes();
            // Deletes attributes first, then child groups recursively, then this node. A failure
            // partway through leaves the earlier deletions in place.
            for( int i = 0; i < attribs.size(); i++  ) {
                IAttribute att = ( IAttribute ) attribs.get(i);
                try {
                    att.delete();
                } catch( ICCException icce ) {
                    log.error(icce);
                    throw new AttributeHierarchyAPIException(icce);
                } //end try/catch
            } //end for

		// Delete all the groups linked under it
       	    ArrayList childnodes = getChildren();
           	for( int i = 0; i < childnodes.size(); i++  ) {
           		IAttributeParent c = ( IAttributeParent ) childnodes.get(i);
           		c.delete();
    		} //end for

            try {
                // Delete this node
                DataContext dc = new DataContext();
                attribGroup.eraseWoRestore( );
                attribGroup.persist(dc);
            } catch ( ICCException icce )  {
                log.error(icce);
				throw new AttributeHierarchyAPIException(icce);
            } // end try
        } // end if
    } // end delete




	/**
	 * This method resolves the key from the fullname as in update siutations the caller  does not fill up
	 * the key, just the group name.
	 */
	protected void resolveKeyFromFullName()   throws AttributeHierarchyAPIException{

      if( getAttribGroupBean() == null ) {
        throw new AttributeHierarchyAPIException("data bean cannot be null" );
      }

      // Resolves only when no key is set. An existing key is kept even if the full name points
      // elsewhere.
      if(getAttribGroupBean().getAttributeGroupKey() == null)  {
		AttribGroupBean bean = getAttributeGroupBeanFromPath( getAttribGroupBean().getAttributeGroupFullName() );
		if(bean == null)	{
			ResourceBundle resBundle = SelnoliaI18N.getBundle("com.selnolia.apps.attribute.bizAPI.AttributeResourceBundle");
        	throw new AttributeHierarchyAPIException(resBundle.getString("CMGT_E_GROUP_NOT_FOUND")+ getAttribGroupBean().getAttributeGroupFullName());
    	}
        // resolved now
        try   {
        	getAttribGroupBean().setAttributeGroupKey(bean.getAttributeGroupKey());
        } catch( ICCException ice )  {
			throw new AttributeHierarchyAPIException( ice );
        }
	  }
	} // end resolveKeyFromFullName



 /**
	 * This method is a static method in order to be called from other classes.
	 * This methods create a attribute group bean object from a path and returns null if attribute is
	 * not found.
	 */
   public static AttribGroupBean getAttributeGroupBeanFromPath(String path)  {

        AttribGroupBean cgb = null;
		try   {
			// Names are separated by literal dots, so a group name cannot contain a dot. Each
			// token is looked up under the previous level's key, starting at ROOT_GROUP_KEY. For
			// "Color.Red", "Color" is found under the root, then "Red" under Color. Any failure,
			// including a null path or a missing level, returns null.
			String [] tokens = path.split("\\.");
			cgb = ( AttribGroupBean )OMWrapper.getObject( AttribGroupBean.class );
			DataContext dc = new DataContext();
			dc.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_SF );
			Long parentKey = ROOT_GROUP_KEY;

			for(int index=0;index<tokens.length;index++) {

			  String name =   tokens[index];
			  IDsQuery qdef = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, parentKey );
			  qdef = QueryHelper.addWhereClause( qdef, DsQueryOperators.AND, "AttributeGroupName", DsQueryOperators.EQUALS, name );
			  cgb.restore( dc, qdef );
			  parentKey = cgb.getAttributeGroupKey();
			} //end for

		} catch (Exception e)	{
			return null;
		} //end try/catch

		// A bean with no key is reported as not found. This covers a path such as "." that splits
		// into no tokens, so no restore runs.
		if(cgb.getAttributeGroupKey() == null)	{
			cgb = null;
		} //end if

		return cgb;
	} //end  getAttributeGroupFromPath





/*************************************************************************************************
	 * This method creates or edits the attribute group described by the bean provided to it
	 *
	 ************************************************************************************************/
	public static AttribGroupBean updateAttributeGroupBean(AttribGroupBean atb,boolean bChanged ) throws
	 ICCException {

      ResourceBundle resBundle = SelnoliaI18N.getBundle("com.selnolia.apps.attribute.bizAPI.AttributeResourceBundle");
		DataContext dc 		= new DataContext();


		String fullName		= atb.getAttributeGroupFullName();

		// The caller requires the group to exist already. Error Out otherwise.
		if(bChanged)   {
		  AttribGroupBean existing = getAttributeGroupBeanFromPath(fullName);
		   if( existing == null )  {
			   throw new ICCException("Specified attribute group id is invalid.");
		   }
		}

		String[] tokens = fullName.split("\\.");
		// Any missing levels of the path are created here. When the whole path already exists, the
		// flag is false and the existing leaf goes to the edit branch below, so an add for an
		// existing path becomes an update.
		Object[] resArr = createAttributeGroupHierarchy(ROOT_GROUP_KEY, tokens);
		AttribGroupBean newNode = (AttribGroupBean)resArr[0];
        Boolean newNodeGenerated = (Boolean)resArr[1];
		if(newNodeGenerated.booleanValue()){
			// A freshly created leaf gets its description and full name from the caller's bean and
			// is persisted a second time.
			newNode.setDescription(atb.getDescription());
			newNode.setAttributeGroupFullName(fullName);
		  	Long current = ( SelnoliaSession.getCurrentSession() ).getUser().getUserKey();
		  	newNode.setStorefrontKey(  StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
			newNode.setUpdatedBy(current);
			newNode.setCreatedBy(current);
			newNode.setOwnedBy(current);
			newNode.updateWoRestore();
			newNode.persist( dc );

		} else {

			// Now this is the case where the caller has selected a node in the tree to edit

			String newFullName = atb.getNewAttributeGroupFullName();
			if(newFullName!= null && !newFullName.trim().equals("") &&! newFullName.equals(fullName)) 	{

		  	   // Rejects moving a group under its own subtree, for example "A.B" to "A.B.C".
		  	   // Appending the dot keeps a sibling such as "A.BC" from matching.
		  	   if( newFullName.startsWith(fullName + "."))    {
                   throw new ICCException(resBundle.getString("CMGT_E_ATTRIBUTE_GROUP_NEW_PATH_CIRCULAR_ERROR"));
    		   } // end if that is a circular dependency

				Long parentKey = null;
			   	// Splits the new path into the parent path and the leaf name, so "X.Y.Z" gives
			   	// parent "X.Y" and name "Z".
			   	int lastIndex = newFullName.lastIndexOf(".");
        	   	String attName = newFullName.substring( lastIndex+1 );

        	   	// A name without a dot moves the group to the top level under ROOT_GROUP_KEY.
        	   	if(lastIndex==-1)  {
        		 	parentKey = ROOT_GROUP_KEY;
        	   	} else {
        			tokens = newFullName.substring(0, lastIndex).split("\\.");
					// Missing levels of the new parent path are created and persisted here, even
					// if the clash check below then throws.
					resArr = createAttributeGroupHierarchy(ROOT_GROUP_KEY, tokens);
					AttribGroupBean parentGroupBean = (AttribGroupBean)resArr[0];
					parentKey = parentGroupBean.getAttributeGroupKey();
        	   	} // end if

				 	AttribGroupBean cmb = ( AttribGroupBean )OMWrapper.getObject( AttribGroupBean.class );
					IDsQuery q =  QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, parentKey);
					q = QueryHelper.addWhereClause( q, DsQueryOperators.AND, "AttributeGroupName",  DsQueryOperators.EQUALS, attName );

        		 	// A successful restore means a sibling with that name already exists, so only
        		 	// NoDataFoundException lets the move go ahead. Other data errors propagate.
        		 	try {
				        cmb.restore(dc, q);
    		 			 // Attribute group already exists. Cannot save
        		 		throw new ICCException( resBundle.getString("CMGT_E_ATTRIBUTE_GROUP_NEW_PATH_EXISTS_ERROR") );
				    } catch (NoDataFoundException e) {
			    		// do nothing. Group is new, so should proceed to save
				    } // end try/catch
			    newNode.setParentKey(parentKey);
			    newNode.setAttributeGroupName(attName);
			    newNode.setAttributeGroupFullName(newFullName);

			} else   {
				// A plain edit keeps the path and copies only the description. The move branch
				// above does not copy the description.
				newNode.setDescription(atb.getDescription());
				newNode.setAttributeGroupFullName(fullName);
			}//end if for check on whether the caller wishes to change the path

		  	Long current = ( SelnoliaSession.getCurrentSession() ).getUser().getUserKey();
	      	newNode.setUpdatedBy(current);
			newNode.updateWoRestore();
			newNode.persist( dc );

		}// end if for check on whether the caller wishes to add a new entry in the tree, or update the existing one

		return newNode;

	}//end updateAttributeGroupBean





/*************************************************************************************************
 * This method creates an attribute group hierarchy given a list of tokens
 ************************************************************************************************/
public static Object[] createAttributeGroupHierarchy(Long insertNodeKey, String[] tokens) throws ICCException {

	AttribGroupBean cgb = null;
	DataContext dc = new DataContext();
	dc.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_SF );
	Object[] resultArr = new Object[2];
	boolean newNode = false;
	Long parentKey = insertNodeKey;

	// index of the first group that does not exist yet; -1 if all exist
	int numExisting = -1;

	// DESC = drill down
	for(int index=0; index< tokens.length; index++) {

		cgb = ( AttribGroupBean )OMWrapper.getObject( AttribGroupBean.class );
	    IDsQuery qdef = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, parentKey);
        qdef = QueryHelper.addWhereClause( qdef, DsQueryOperators.AND, "AttributeGroupName", DsQueryOperators.EQUALS, tokens[index] );

	    // Walks down the existing levels. At the first missing name it records that index and
	    // stops, leaving parentKey as the key of the deepest existing level, or insertNodeKey if
	    // even the first level is missing.
	    try {
	        cgb.restore(dc, qdef);
            parentKey = cgb.getAttributeGroupKey();
	    } catch (NoDataFoundException e) {
	      numExisting = index;
          break;
	    }
	}//end for

	// Creates every missing level in path order. Each new group is parented to the previous one,
	// and its key is generated before persisting so it can parent the next level. Example: for
	// tokens A, B, C where only A exists, numExisting is 1, so B is created under A and C under B;
	// the result is C's bean with the flag true.
	if(numExisting >= 0) {
        newNode = true;
  		for(int index=numExisting;index<tokens.length;index++)	{
    		cgb = ( AttribGroupBean )OMWrapper.getObject( AttribGroupBean.class );
    		cgb.setAttributeGroupName(tokens[index]);
    		cgb.setParentKey(parentKey);
            cgb.setStorefrontKey( StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());

       		Long current = ( SelnoliaSession.getCurrentSession() ).getUser().getUserKey();
            cgb.setUpdatedBy(current);
            cgb.setCreatedBy(current);
            cgb.setOwnedBy(current);
            cgb.setActiveFlag( "Y" );

            // Generate new keys at this point
            cgb.generateKeys();
            cgb.persist(dc);
            parentKey = cgb.getAttributeGroupKey();
  		}
	}//end if

	// Slot 0 holds the bean of the last level, whether found or created, and slot 1 says whether
	// anything was created. For an empty tokens array the bean is null and the flag is false.
	resultArr[0] = cgb;
	resultArr[1] = new Boolean(newNode);
	return resultArr;
}//end createAttributeGroupHierarchy



    /**
     * Loads the group by key. Failures are only logged, so the instance may hold a null or
     * unrestored bean, which the getters treat as absent.
     */
    public  AttributeGroup(Long key)    {
        try   {
            attribGroup = ( AttribGroupBean ) OMWrapper.getObject( AttribGroupBean.class );
            IDsQuery qdef = QueryHelper.newWhereClause("AttributeGroupKey", DsQueryOperators.EQUALS, key);
            DataContext dc = new DataContext();
            attribGroup.restore( dc, qdef );
        } catch( Exception e ) {
            log.error(e);
        }

    }//end of AttributeGroup constructor that takes in a key



}//end of class AttributeGroup
