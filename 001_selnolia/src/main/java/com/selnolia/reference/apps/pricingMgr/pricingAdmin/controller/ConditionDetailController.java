/*
 * Fills request attributes for a page that edits one condition of a price-list assignment rule,
 * then forwards to the JSP. The execute method picks a branch from the "op" parameter:
 * "newCondition" stores blank defaults under a parent id, and "editCondition" loads a stored
 * condition from the rule's condition tree. setRuleInfo then always adds the rule's name,
 * description, trigger and condition string, plus the function names and, when a price list key is
 * given, the customer properties and assigned lists. updateLocations runs last before callJSP, so
 * values posted with the request replace the defaults or stored values set earlier.
 */
package com.selnolia.reference.apps.pricingMgr.pricingAdmin.controller;

import com.selnolia.api.apps.configurator.IConfigurator;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignedLists;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignment;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignmentCondition;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.ICustomerAttributes;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPresCustomerProperty;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Controller whose methods share only the inherited request; every result is handed on as request
 * attributes under the key constants below.
 */
public class ConditionDetailController extends ForwardController {

  private static final org.apache.logging.log4j.Logger log =
    org.apache.logging.log4j.LogManager.getLogger(ConditionDetailController.class);

  /**
   * Attribute keys passed to request.setAttribute; each value set under one key replaces any
   * earlier value under that key in the same request.
   */
  public final static String RULE_PARENT = "RuleParentId";
  public final static String RULE_ID = "RuleId";

  public final static String FRAG_ID = "FragmentId";
  public final static String FRAG_PARENT = "FragParent";
  public final static String RULE_PROPS = "PropDefs";
  public final static String RULE_FUNCTIONS = "RuleFunctions";
  public final static String NOTFRAG = "NotFrag";
  public final static String FRAG_FUNC1 = "FRAG_FUNC1";
  public final static String FRAG_PROP1 = "Frag_Prop1";

  public final static String FRAG_OP = "Frag_Op";
  public final static String FRAG_FUNC2 = "Frag_Func2";
  public final static String FRAG_PROP2 = "Frag_Prop2";
  public final static String FRAG_NULLACTION = "Frag_NullAction";

  public final static String RULE_NAME = "RuleName";
  public final static String RULE_DESCR = "RuleDescr";
  public final static String RULE_TRIGGER = "RuleTrigger";

  public final static String FRAG_INFIX = "FragInfix";

  public final static String PREVTABNAME = "PrevTabName";

  public final static String FRAG_PROPID1 = "Frag_Propid1";
  public final static String FRAG_PROPID2 = "Frag_Propid2";
  public final static String FRAG_LOC1 = "Frag_Loc1";
  public final static String FRAG_LOC2 = "Frag_Loc2";
  public final static String FRAG_MODNAME1 = "Frag_ModName1";
  public final static String FRAG_MODNAME2 = "Frag_ModName2";

  public final static String FRAG_MODID1 = "Frag_ModId1";
  public final static String FRAG_MODID2 = "Frag_ModId2";

  //convenience
  public static final String[] RULEFRAG_OPER_TEXT = { "=", "&gt;", "&lt;", "&gt;=", "&lt;=", "!=", "in", "not in", "contains" };
  /**
   * Kept in the same order as RULEFRAG_OPER_TEXT, which holds the HTML-escaped form of each
   * operator, so index i names the same operator in both arrays.
   */
  public static final String[] RULEFRAG_OP = { "=", ">", "<", ">=", "<=", "!=", "in", "not in", "contains" };

  //fragment node types
  public static final int RULEFRAG_TYPE_OP = 0;

  //fragment constants
  public static final String RULEFRAG_FUNC_LIST = "list";
  /**
   * Added to the function list by setFunctions, and matched case-insensitively in updateLocations
   * to read the second operand from "literalValue".
   */
  public static final String RULEFRAG_FUNC_LITERAL = "literal";


  @Override
  public void execute() throws ControllerException,ICCException,java.io.IOException {
    // With a null or unknown op, neither branch runs and the fragment attributes come only from
    // updateLocations.
    String op = request.getParameter("op");

    if (op != null)
    {
      if(op.equals("newCondition"))
        createCondition();
      else if(op.equals("editCondition"))
        editCondition();
    }
    //else not needed

    setRuleInfo();//always

    // Must follow createCondition or editCondition, because it overwrites their FRAG_ attributes
    // with any posted values.
    updateLocations();

    callJSP();
  }

  private void createCondition() throws ICCException {
    // For a new condition, "fragmentId" carries the id of the parent node, not of the condition
    // itself.
    String condParent = request.getParameter("fragmentId");

    //quick initialilzation
    Long parentId = null;
    Long notFrag = new Long(0);
    String func1 =  "";
    String prop1 =  "";
    // Operator and null action start at -1, the same value that updateLocations skips when it
    // comes in as a posted parameter.
    Long op = new Long(-1);
    String func2 =  "";
    String prop2 =  "";
    Long nullAction = new Long(-1);
    
    String modelName1 =  "";
    String modelName2 =  "";
    
    
    String strModelId1 =  "";
    String strModelId2 =  "";

    // A missing or non-numeric fragmentId makes the Long constructor throw NumberFormatException,
    // which is turned into an ICCException.
    try{ parentId = new Long(condParent);        request.setAttribute( this.FRAG_PARENT,parentId);
    }catch(NumberFormatException e){  throw new ICCException("fragment parent NumberFormatException");  }

    request.setAttribute( this.NOTFRAG,notFrag );
    // An id of -1 stands for a condition that has no stored key yet.
    request.setAttribute( this.FRAG_ID,new Long(-1) );

    request.setAttribute( this.FRAG_FUNC1,func1 );
    request.setAttribute( this.FRAG_PROP1,prop1 );
    // The property id starts as the same empty string as the property name.
    request.setAttribute( this.FRAG_PROPID1,prop1 );

    request.setAttribute( this.FRAG_OP,op );

    request.setAttribute( this.FRAG_FUNC2,func2 );
    request.setAttribute( this.FRAG_PROP2,prop2 );
    request.setAttribute( this.FRAG_PROPID2,prop2 );
    request.setAttribute( this.FRAG_NULLACTION,nullAction );

    request.setAttribute( this.FRAG_MODNAME1,modelName1 );
    request.setAttribute( this.FRAG_MODNAME2,modelName2 );

    request.setAttribute( this.FRAG_MODID1,strModelId1 );
    request.setAttribute( this.FRAG_MODID2,strModelId2 );
    
    
    

    String prevTabName = request.getParameter("tabName");
    request.setAttribute( this.PREVTABNAME,prevTabName );
  }

  private void editCondition() throws ICCException {
    // Here "fragmentId" is the key of the condition being edited.
    String fragId = request.getParameter("fragmentId");

    String propid1 = "";
    String propid2 = "";

    //quick initialilzation
    Long fId = null;
    Long parentId = null;
    Long notFrag = new Long(0);
    // Unlike createCondition, the null action and operator default to 0.
    Long nullAction = new Long(0);
    String func1 =  "";
    String prop1 =  "";
    Long op = new Long(0);
    String func2 =  "";
    String prop2 =  "";

    try{ fId = new Long(fragId);        request.setAttribute(this.FRAG_ID,fId);
    }catch(NumberFormatException e){  throw new ICCException("fragment parent NumberFormatException");  }

    // Only a positive id is looked up; for 0 or a negative id the defaults stay and FRAG_PARENT is
    // stored as null.
    if(fId != null && fId > 0)
    {//not a new fragment
      IBizPriceListAssignment aRule = getCurrentRule();
      IBizPriceListAssignmentCondition root = (IBizPriceListAssignmentCondition)aRule.getRootCondition();

      // Searches the rule's whole condition tree, starting at its root, for the node whose key
      // equals fId.
      IBizPriceListAssignmentCondition f = this.findCachedFragment(fId,root);
      parentId = f.getParentId();

      notFrag = f.getBooleanOperator();
      nullAction = f.getNullAction();
      func1 =  f.getFunction1();
      prop1 =  f.getProperty1();
      op = f.getOperator();
      func2 =  f.getFunction2();
      prop2 =  f.getProperty2();
    }

    request.setAttribute( this.FRAG_ID,fId );
    request.setAttribute( this.FRAG_PARENT,parentId);

    request.setAttribute( this.NOTFRAG,notFrag );

    request.setAttribute( this.FRAG_FUNC1,func1 );

    request.setAttribute( this.FRAG_NULLACTION,nullAction );

    ArrayList inScopeProperties   =  new ArrayList();

    try{
	// The full customer property list is copied into a new list so that it can be scanned below.
	ICustomerAttributes custAttr = (ICustomerAttributes)OMWrapper.getObject( ICustomerAttributes.class);
	// Any failure here is logged and leaves the list empty, so no property id is
	// resolved from it below.
	inScopeProperties = new ArrayList(custAttr.getCustomerPropertyList());
    }catch(Exception e)
    {     log.error("Could not load customer properties", e);    }

    // resolve property ids from the customer property names
    Iterator itr1 = inScopeProperties.iterator();
    while(itr1.hasNext())
    {
        IPresCustomerProperty ipp = (IPresCustomerProperty)itr1.next();
        // Names are matched case-insensitively; if several properties share a name, the id of the
        // last one in the list is kept.
        if(ipp.getName().equalsIgnoreCase(prop1))
            propid1 = ipp.getId().toString();

        if(ipp.getName().equalsIgnoreCase(prop2))
            propid2 = ipp.getId().toString();

    }

    // A property name starting with "_" that matched no customer property is used as its own id,
    // e.g. "_total" gives propid1 "_total".
    if(propid1.length() == 0 && prop1.startsWith("_"))
        propid1 = prop1;

    if(propid2.length() == 0 && prop2.startsWith("_"))
        propid2 = prop2;

    
    
    
    request.setAttribute( this.FRAG_PROPID1,propid1);
    request.setAttribute( this.FRAG_PROPID2,propid2);

      request.setAttribute( this.FRAG_PROP1,prop1 );
      request.setAttribute( this.FRAG_OP,op );
      request.setAttribute( this.FRAG_FUNC2,func2 );
    request.setAttribute( this.FRAG_PROP2,prop2 );


String prevTabName = request.getParameter("tabName");
request.setAttribute( this.PREVTABNAME,prevTabName );
  }


  private void setRuleInfo() throws ICCException
  {
      // Each of these parameters is optional; a missing one leaves its attributes unset or at
      // their defaults.
      String priceListKey = request.getParameter("priceListKey");
      String priceListName = request.getParameter("priceListName");
      String ruleId = request.getParameter("ruleId");
      request.setAttribute("ruleId",ruleId);

      String name = "";
      String descr = "";
      Long trigger = new Long(0);
      String infixFrags  = "";
    if(priceListKey != null)
    {
        try{
            Long pId = new Long(priceListKey);
            request.setAttribute("priceListKey",pId);
            // Customer properties and assigned lists are only loaded when a price list key was
            // posted.
            this.setPropDefs(pId);
        }catch(NumberFormatException e){    throw new ICCException("NumberFormatException");  }
    }//else not needed

      if(ruleId != null)
      {
          try{
              Long rId = new Long(ruleId);
              request.setAttribute(this.RULE_ID,rId);

              // A ruleId of 0 or less, e.g. "0", keeps the empty name, description and condition
              // string and a trigger of 0.
              if(rId > 0)
              {
              IBizPriceListAssignment aRule = getCurrentRule();

                  name = aRule.getName();
                  // Null fields from the stored rule are replaced with "" or 0.
                  if(name == null)  {   name = "";    }
                  descr = aRule.getDescription();
                  if(descr == null) {   descr = "";   }
                  trigger = aRule.getTrigger();
                  if(trigger == null){  trigger = new Long(0);   }
                  infixFrags = aRule.getConditionString();
                  if(infixFrags == null){  infixFrags = "";   }
              }
              //else - default values fine
          }catch(NumberFormatException e){    throw new ICCException("NumberFormatException");  }
      }

      request.setAttribute(this.RULE_NAME,name);
      request.setAttribute(this.RULE_DESCR,descr);
      request.setAttribute(this.RULE_TRIGGER,trigger);

       request.setAttribute(this.FRAG_INFIX,infixFrags);


       //get all static data we will need
       this.setFunctions();


  }

  private void setPropDefs(Long id) throws ICCException{

      // The same property list object is stored under two keys, "CustomerProperties" and
      // RULE_PROPS.
      ICustomerAttributes custAttr = (ICustomerAttributes)OMWrapper.getObject( ICustomerAttributes.class);
      List oList = custAttr.getCustomerPropertyList();

      request.setAttribute("CustomerProperties", oList);
      request.setAttribute(this.RULE_PROPS,oList);

      IBizPriceListAssignedLists bizbean = (IBizPriceListAssignedLists)OMWrapper.getObject( IBizPriceListAssignedLists.class);
      // Assigned lists are fetched with no filter on the price list id.
      ArrayList lists = bizbean.getAssignedListsList();

      request.setAttribute("AssignedListsList",lists);


  }
  private void setFunctions() throws ICCException{
      ArrayList fnNames   = null;

      // Get public functions from the IConfigurator implementation
      fnNames = new ArrayList();

      // Fetched before the try block, so only a SelnoliaException from reading the names is caught
      // below.
      IConfigurator configurator = (IConfigurator)OMWrapper.getObject(IConfigurator.class);

      try{
          // Copies each name from the Vector into the list that is later sorted.
          Vector functionNames = configurator.getPublicFunctionNames();
          for( int i = 0; i < functionNames.size(); i++ ){
            String val = (String)functionNames.get(i);
            fnNames.add( val );
          }
          // Only reached when the function names were read; on SelnoliaException the list may
          // hold none of them and no "literal" entry.
          fnNames.add(new String(ConditionDetailController.RULEFRAG_FUNC_LITERAL));
      }catch(SelnoliaException e)
      {	}

      // sort function names
      Collections.sort( fnNames, new sortFunctions());
      request.setAttribute(this.RULE_FUNCTIONS,fnNames);
  }

  //  sort function names alphabetically
  //
  class sortFunctions implements Comparator {

      // Compare function names alphabetically
      public int compare( Object a, Object b ){

          // Orders names case-insensitively and breaks ties between names that differ only in case
          // with the case-sensitive compareTo; for "Max" and "max" that gives 'M' (77) minus 'm'
          // (109) = -32, so "Max" sorts first.
          if( a.equals( b )){
            return 0;
          } else if(((String)a).compareToIgnoreCase( (String)b ) > 0) {
            return 1;
          } else if(((String)a).compareToIgnoreCase( (String)b ) < 0) {
            return -1;
          } else {
            return ((String)a).compareTo( (String)b );
          }
      }

  }

  /**
   * Depth-first search of the condition tree, beginning with the given node itself.
   */
  private IBizPriceListAssignmentCondition findCachedFragment(Long id,IBizPriceListAssignmentCondition parent) throws ICCException{

      if(parent.getPLAConditionKey().equals(id)){//found it
          return parent;
      }
      else{//keep looking
          ArrayList children = parent.getChildren();

          Iterator i = children.iterator();
          while(i.hasNext()){
              IBizPriceListAssignmentCondition child = (IBizPriceListAssignmentCondition)i.next();
              // Children of type RULEFRAG_TYPE_OP (0) are searched recursively, and the first
              // match found in that subtree is returned.
              if( (int)child.getConditionType().longValue() == RULEFRAG_TYPE_OP)
              {
                  IBizPriceListAssignmentCondition result = this.findCachedFragment(id,child);
                  if(result != null){    return result;    }
              }
              else
              {   //searching oplist
                  // Any other child is only compared by its own key and is not descended into.
                  if(child.getPLAConditionKey().equals(id)){    return child;   }
              }
          }//while
      }//else

      // Reached when neither this node nor anything below it has the key.
      return null;//not found
  }

    private void updateLocations() throws ICCException{

    // Reads the values posted from the form; each attribute is overwritten only when its parameter
    // is present and non-empty.
    String propKey1= request.getParameter("property1");
    String propKey2 = null;

      if(request.getParameter("fragParentId") != null) {
          // Stored as the raw string, so it replaces the Long parent id set by createCondition or
          // editCondition.
          request.setAttribute(this.FRAG_PARENT, request.getParameter("fragParentId"));
      }
      
      if(propKey1 != null  && !propKey1.equals("")) //prop1 has been updated
      {
         // The posted key goes into both the property and the property id attributes.
         request.setAttribute(this.FRAG_PROP1, propKey1);
          request.setAttribute(this.FRAG_PROPID1, propKey1);

          request.setAttribute(this.FRAG_LOC1,request.getParameter("locations1"));

          request.setAttribute(this.FRAG_FUNC1,request.getParameter("function1"));
      }

     // The parameter holding the second operand depends on function2: "list" reads listProp,
     // "literal" reads literalValue, and anything else, null included, reads property2.
     String function2 = request.getParameter("function2");
     //TODO validate all required data is there and throw if not?

        if(function2 != null && function2.equalsIgnoreCase(ConditionDetailController.RULEFRAG_FUNC_LIST))
        {
          propKey2 = request.getParameter( "listProp" );
        }
        else if(function2 != null && function2.equalsIgnoreCase(ConditionDetailController.RULEFRAG_FUNC_LITERAL))
        {
          propKey2 = request.getParameter( "literalValue" );
        }
        else
        {
          propKey2 = request.getParameter( "property2" );
        }

      if(propKey2 != null && !propKey2.equals(""))
      {
            request.setAttribute(this.FRAG_PROP2,propKey2);
          request.setAttribute(this.FRAG_PROPID2,propKey2);

          request.setAttribute(this.FRAG_LOC2,request.getParameter("locations2"));

          request.setAttribute(this.FRAG_FUNC2,request.getParameter("function2"));
      }

      // A posted "-1" leaves the earlier operator in place; any other value is parsed into a Long.
      if(request.getParameter("operator") != null &&  !request.getParameter("operator").equals("-1")  )
      {   request.setAttribute( this.FRAG_OP,new Long(request.getParameter("operator")) );  }

      // Follows the same rule as the operator: "-1" keeps the earlier null action.
      if(request.getParameter("nullAction") != null &&  !request.getParameter("nullAction").equals("-1")  )
      {   request.setAttribute( this.FRAG_NULLACTION,new Long(request.getParameter("nullAction")) );  }

  }

  /**
   * Parses ruleId again on each call; it is used by both editCondition and setRuleInfo.
   */
  private IBizPriceListAssignment getCurrentRule() throws ICCException {
      String ruleId = request.getParameter("ruleId");
      IBizPriceListAssignment ir = null;

      // Gives null when ruleId is missing or not positive, and throws ICCException when it is not
      // a number.
      if(ruleId != null) {
          try {
              Long rId = new Long(ruleId);
              if (rId > 0) {
          ir = (IBizPriceListAssignment)OMWrapper.getObject(IBizPriceListAssignment.class,rId);
              }
          } catch (NumberFormatException e) {
              throw new ICCException("ruleId NumberFormatException");
          }
      }
    return ir;
  }

    HashMap m_itemPaths = null;

}//ConditionDetailController
