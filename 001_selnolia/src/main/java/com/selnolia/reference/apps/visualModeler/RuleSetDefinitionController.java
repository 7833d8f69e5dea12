/*
 * Serves the rule-set list page. If the "op" parameter is "delete" or "update", it first changes
 * the one rule set named by "ruleSetId". Every request then reloads all rule sets, sorts them with
 * the "sortType" key, and stores the list, its size and the key as request attributes before
 * forwarding to the JSP. An update loads the set into m_curRuleSet, applies the new name and
 * description, then saves the set and each of its items in turn.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.visualModeler.IBizProdRuleItem;
import com.selnolia.api.apps.visualModeler.IBizProdRuleSet;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.ProductRuleSetBean;
import com.selnolia.bean.simple.ProductRuleSetListBean;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller to list rule set definitions and to delete or update a rule set.
 */
public class RuleSetDefinitionController extends ForwardController
{
    private static final Logger log = LogManager.getLogger(
        RuleSetDefinitionController.class );

    //
    // key for rule definitions that can be retrieved via getAttribute(...)
    //
    public static final String VM_RULE_SET_DEFS = "VM_RuleSetDefinitions";
    public static final String VM_RULE_SET_DEFS_COUNT = "VM_RuleSetDefinitionsCount";

    /**
     * Sort key shared with the comparator built in setRuleListBean; it is reset on every listing
     * call.
     */
    String sortBy = "rulename";

    IBizProdRuleSet m_curRuleSet = null;

    public RuleSetDefinitionController()
    {
    }

    public void execute()
        throws ControllerException, ICCException, IOException
    {
        String op = request.getParameter( "op" );
        if ( op != null )
        {
            if ( op.equals( "delete" ) )
                deleteRuleSet();
            else if ( op.equals( "update" ) )
                updateRuleSet();
        }
        // The list is loaded after any delete or update, so the page shows the changed data.
        setRuleListBean();

        callJSP();
    }

    //
    // used for retrieving the data from the database
    //
    private void setRuleListBean()
        throws ControllerException, ICCException, IOException
    {
        ArrayList ruleDefs = getRuleSets();

        // The count is taken before sorting, which is safe because sorting does not change the
        // size.
        Integer ruleDefsCount = new Integer( ruleDefs.size() );

        String sortType = request.getParameter("sortType");
        // A missing or empty sortType falls back to "rulename", so a key from an earlier call
        // never carries over.
        if ( sortType != null && sortType.length() > 0 )
        {
            sortBy = sortType;
        }
        else
        {
            sortBy = "rulename";
        }

        // The comparator is built with this controller and sorts the list in place, so the
        // attribute set on the next line holds the sorted order.
        Collections.sort(ruleDefs, new CompareItems(this));
        request.setAttribute( VM_RULE_SET_DEFS, ruleDefs );
        request.setAttribute( VM_RULE_SET_DEFS_COUNT, ruleDefsCount );
        request.setAttribute( "sortBy", sortBy);
    }

    //
    // operation to get all rule related data from a store (db) supporting all operations needed to be
    // performed. Not using attributes for filtering.
    //
    private ArrayList getRuleSets()
        throws ICCException
    {
        ProductRuleSetListBean ril = ( ProductRuleSetListBean ) OMWrapper.getObjectByName(
            "com.selnolia.bean.simple.ProductRuleSetListBean" );
        // A null query restores every rule set, with no filter.
        ril.restore( new DataContext(), null );

        ListIterator li = ril.getIterator();

        ArrayList ruleIDs = new ArrayList();
        ArrayList ruleDefs = new ArrayList();
        while ( li.hasNext() )
        {
            ProductRuleSetBean pv = ( ProductRuleSetBean ) li.next();
            // Each stored bean gets its own new business wrapper, so each list entry wraps exactly
            // one rule set.
            IBizProdRuleSet prop = ( IBizProdRuleSet ) OMWrapper.getObject(
                IBizProdRuleSet.class );
            prop.setRuleSet( pv );

            ruleIDs.add( pv.getProductRuleSetKey() );
            ruleDefs.add( prop );
        }

        return ( ruleDefs );
    }

    //
    // removes the rule set named by the ruleSetId parameter
    //
    private void deleteRuleSet()
        throws ICCException
    {
        String ruleSetId = request.getParameter( "ruleSetId" );
        if ( ruleSetId != null )
        {
            // A non-numeric id makes Long.valueOf throw NumberFormatException, which is not caught
            // here, unlike in getCurrentRule.
            IBizProdRuleSet aRule = ( IBizProdRuleSet ) OMWrapper.getObject(
                IBizProdRuleSet.class, Long.valueOf( ruleSetId ) );

            aRule.remove();
        }
    }

    //
    // applies the request changes to the current rule set and updates it and its items
    //
    private void updateRuleSet()
        throws ControllerException, ICCException, IOException
    {
        m_curRuleSet = getCurrentRule();
        // A missing or non-positive id gives null, and then nothing is changed.
        if ( m_curRuleSet == null )
            return;

        // The name and description must be set before update() so that update() saves them.
        setOtherChanges();

        m_curRuleSet.update();

        ArrayList ruleItems = m_curRuleSet.getValues();
        Iterator i = null;
        IBizProdRuleItem ra = null;

        // A null item list is skipped. Otherwise each item is saved after its set.
        if ( ruleItems != null )
        {
            i = ruleItems.iterator();
            while ( i.hasNext() )
            {
                ra = ( IBizProdRuleItem ) i.next();
                ra.update();
            }
        }
    }

    //
    // process attributes common to all rule types
    //
    private void setOtherChanges()
        throws ICCException
    {
        String name = request.getParameter( "NewName" );
        if ( name != null )
        {
            name = name.trim();
            // A blank name such as "  " trims to "" and keeps the existing name.
            if ( name.length() > 0 )
                m_curRuleSet.setRuleSetName( name );
        }
        String descr = request.getParameter( "NewDescription" );

        // Unlike the name, a missing description clears the stored one to "".
        if ( descr == null )
            descr = "";

        m_curRuleSet.setRuleSetDescription( descr );
    }

    //
    // looks up the rule set named by the ruleSetId parameter
    //
    private IBizProdRuleSet getCurrentRule()
        throws ICCException
    {
        String ruleSetId = request.getParameter( "ruleSetId" );
        IBizProdRuleSet ir = null;
        try
        {
            if ( ruleSetId != null )
            {
                Long rId = new Long( ruleSetId );
                // Ids of zero or below return null without a lookup.
                if ( rId > 0 )
                    ir = ( IBizProdRuleSet ) OMWrapper.getObject( IBizProdRuleSet.class,
                        rId );
            }
        }
        catch ( NumberFormatException e )
        {
            // A value such as "abc" is reported as an ICCException rather than a
            // NumberFormatException.
            throw new ICCException(
                "ruleId NumberFormatException" );
        }
        return ( ir );
    }

}
