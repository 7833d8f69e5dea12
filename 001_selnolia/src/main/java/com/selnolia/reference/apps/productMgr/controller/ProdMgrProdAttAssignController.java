/*
 * Drives a page that assigns attributes to one product: each request takes the working attribute
 * state from the session, optionally applies one attach, remove or save action through
 * ProductAttributeHelper, and puts the state back before the JSP call. The defined map, assigned
 * map, unattached property list, in-scope list and a property-type map travel together between
 * requests as session attributes. They are rebuilt from the product when no earlier state exists
 * or no prevProdID is sent. Category and root lists are carried the same way.
 */
package com.selnolia.reference.apps.productMgr.controller;

import com.selnolia.api.exception.ICCException;
import com.selnolia.appservices.productService.util.ProductAttributeHelper;
import com.selnolia.bean.simple.IDataPropertyList;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;

/**
 * Forward controller whose execute acts only when the request names a product; without productID
 * it sets nothing and returns without calling callJSP.
 */
public class
  ProdMgrProdAttAssignController
  extends ForwardController
{


  // PRIVATE .........................................................................

  private static final org.apache.logging.log4j.Logger          log =
      org.apache.logging.log4j.LogManager.getLogger( ProdMgrProdAttAssignController.class);


  // EXECUTE .........................................................................

  public void execute( )
    throws
      ControllerException,
      ICCException,
      IOException
  {
    // Variable declarations
    String productID = null;
    String prodCatID = null;
    String sortBy    = null;
    String toDoAction    = null;
    String entityId      = null;
    String prevProdID    = null;


    TreeMap     tempAssigned       = null;
    TreeMap     definedAttributes  = null;
    LinkedHashMap assignedAttributes = null;

    IDataPropertyList   propertyList = null;
    HashMap     propTypeMap   = null;

    ArrayList lists       = null;
    ArrayList prodCatList = null;
    ArrayList inScopeList = null;


    // Set request parameter values in variables
    productID = request.getParameter( "productID" );
    prodCatID = request.getParameter( "PMSelectedPC" );
    sortBy    = request.getParameter( "sortBy" );
    toDoAction    = request.getParameter( "todoAction" );
    entityId      = request.getParameter( "entityId" );
    prevProdID    = request.getParameter( "prevProdID" );

    // A category list left in the session by an earlier request is reused rather than fetched
    // again from the product; inside the productID branch it is removed and then stored again
    // before the JSP call.
    prodCatList   = ( ArrayList ) session.getAttribute( "prodCatList" );

    if( productID != null )
      {

        // ---------------------------------------------
        // Initialize all of the fetched data
        // ---------------------------------------------
        if( entityId == null )
          entityId = ProductAttributeHelper.getRootID().toString();

        if( sortBy == null )
          sortBy = "ascending";

        // Populate PC data from session info
        if( prodCatList == null )
            prodCatList = ProductAttributeHelper.getProductCategories( productID );
        else
            session.removeAttribute( "prodCatList" );

        // This could be defined attr from the last visit
        definedAttributes = ( TreeMap ) session.getAttribute( "definedAttributes" );

        // Earlier state is reused only when both the defined map and a prevProdID parameter are
        // present; otherwise everything is rebuilt, and the old session entries are overwritten at
        // the end.
        if( definedAttributes == null || prevProdID == null )
          {
            // The same fresh type map goes to both map builders and later to the attach, remove
            // and save helpers, and is stored for the next request, so one map is shared across
            // all of these steps.
            propTypeMap = new HashMap();
            assignedAttributes = new LinkedHashMap();
            definedAttributes = ProductAttributeHelper.createAttDefinedMap( productID, propTypeMap );
            tempAssigned = ProductAttributeHelper.createAttAssignMap( productID,propTypeMap );
            // Copying the TreeMap into a LinkedHashMap keeps its sorted iteration order while
            // giving the LinkedHashMap type that the else branch casts from the session.
            assignedAttributes.putAll( tempAssigned );
            inScopeList = ProductAttributeHelper.inScopeList( prodCatList,assignedAttributes,definedAttributes );
            propertyList = ProductAttributeHelper.getUnattachedAttributes( definedAttributes,assignedAttributes,inScopeList );
          }
        else
          {
            assignedAttributes = ( LinkedHashMap ) session.getAttribute( "assignedAttributes" );
            propertyList = ( IDataPropertyList ) session.getAttribute( "propertyList" );
            inScopeList = ( ArrayList ) session.getAttribute( "inScopeList" );
            propTypeMap = ( HashMap ) session.getAttribute( "propTypeMap" );
            // Entries are removed once read and set again below; if the request throws in between,
            // they stay absent and the next request rebuilds them.
            session.removeAttribute( "definedAttributes" );
            session.removeAttribute( "assignedAttributes" );
            session.removeAttribute( "propertyList" );
            session.removeAttribute( "inScopeList" );
            session.removeAttribute( "propTypeMap" );
          }


        lists = ( ArrayList ) session.getAttribute( "lists" );

        if( lists == null )
          lists = ProductAttributeHelper.getRootLists( );
        else
          session.removeAttribute( "lists" );


        // Depending on the value of toDoAction, either attach, remove, save or do nothing
        if( toDoAction != null  )
          {
            // A null, unknown or empty action matches no branch and just redisplays the current
            // state.
            if( toDoAction.equalsIgnoreCase( "attach" ) )
              {
                String attachPropName = request.getParameter( "UnattachedAttributesList" );
                String attachPropValue = request.getParameter( "propertyValue" );
                propertyList = ProductAttributeHelper.attachAttribute( attachPropName,attachPropValue,productID,propertyList,definedAttributes,assignedAttributes,propTypeMap );
                // After attaching, the assigned map is built again from the product through
                // createAttAssignMap instead of being kept; only propertyList and this map change.
                tempAssigned = ProductAttributeHelper.createAttAssignMap( productID,propTypeMap );
                assignedAttributes = new LinkedHashMap();
                assignedAttributes.putAll( tempAssigned );
              }
            else if( toDoAction.equalsIgnoreCase( "remove" ) )
              {
                // For remove and save the propertyValue parameter carries the attribute name,
                // whereas for attach it carries the value and the name comes from
                // UnattachedAttributesList.
                String removePropName = request.getParameter( "propertyValue" );
                propertyList = ProductAttributeHelper.removeAttribute( removePropName,definedAttributes,assignedAttributes,propertyList,propTypeMap,inScopeList );
              }
            else if( toDoAction.equalsIgnoreCase( "save" ) )
              {
                String editPropName = request.getParameter( "propertyValue" );
                ProductAttributeHelper.editAttachedAttributes( editPropName,assignedAttributes,propTypeMap);
              }
          }

        // ---------------------------------------------------------------
        // Put all of the data in the request / session for the target
        // ---------------------------------------------------------------

        request.setAttribute( "productID", productID );
        request.setAttribute( "PMSelectedPC", prodCatID );

        // Set the attribute information
        session.setAttribute( "definedAttributes", definedAttributes );
        session.setAttribute( "assignedAttributes", assignedAttributes );
        session.setAttribute( "propertyList", propertyList );
        session.setAttribute( "propTypeMap", propTypeMap );
        session.setAttribute( "inScopeList", inScopeList );

        request.setAttribute( "sortBy", sortBy );
        session.setAttribute( "lists", lists );
        session.setAttribute( "prodCatList", prodCatList );
        request.setAttribute( "callingPage", "ProdAttAssign" );
        request.setAttribute( "entityId", entityId );

        callJSP( );

      }

  }
}
