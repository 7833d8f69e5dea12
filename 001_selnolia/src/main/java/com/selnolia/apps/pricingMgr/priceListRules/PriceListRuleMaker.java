/*
 * SAX handler that takes over parsing for a single rule element. setupPriceListRuleMaker makes it
 * the parser's content handler. startElement builds the PriceListRule's condition tree, tracking
 * nested boolop elements on a stack and adding each fragment to the innermost one, and collects
 * the rule's actions. When the rule element closes, makeRule registers a PriceListRuleProxy and
 * handing control back to the parent handler. The rule's name, dates and trigger come from the
 * attributes passed to the constructor, and when an output writer is given, each new rule is
 * translated to generated code through RuleTranslator.
 */
package com.selnolia.apps.pricingMgr.priceListRules;

import com.selnolia.api.apps.pricingMgr.priceListRules.IItemBean;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.api.appservices.rulesEngine.IRule;
import com.selnolia.api.i18nbase.SelnoliaI18N;

import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PriceListRuleMaker extends DefaultHandler 
{

  private static final Logger LOG = LogManager.getLogger(PriceListRuleMaker.class);
  private ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.pricingMgr.PricingMgrResourceBundle");

  private ArrayList m_rulesList = null;
  private ContentHandler m_parentHandler = null;
  private PriceListRule m_rule = null;
  private PriceListActions m_actions = null;
  private IItemBean m_currentItem = null;
  private XMLReader m_parser = null;
  private String m_ruleName = null;
  private Attributes m_ruleAttributes = null;
  private boolean m_fragmentStarted = false;
  /**
   * The top is the innermost open boolop; when the stack is empty, the next boolop becomes the
   * rule's root condition.
   */
  private Stack m_boolOpStack = new Stack();
  private long xmlLastModified = 0;
  /**
   * Keyed by property name rather than by the id used in the incoming map.
   */
  private HashMap m_propertyMap = new HashMap();
  private java.io.PrintWriter m_outputWriter = null;
  private String m_outerClassName = null;
  private String ruleClassName = null;
  private Hashtable results = null;


  /**
   * setRuleAttribs creates m_rule here, so the rule object exists before any element handler
   * refers to it.
   */
  public PriceListRuleMaker(PrintWriter outputWriter, IItemBean currentItem, ArrayList rulesList,
                            String outerClassName, Attributes attributes, long lastModified, Map propertyMap) {
    m_outputWriter = outputWriter;
    m_currentItem = currentItem;
    m_rulesList = rulesList;
    m_outerClassName = outerClassName;
    setRuleAttribs( attributes );
    setLastModified( lastModified );
    constructPropertyMap( propertyMap );
  }

  public void setLastModified( long lastModified ) {
    xmlLastModified = lastModified;
  }

  public long getLastModified(){
    return xmlLastModified;
  }

  public void setRule(IRule rule) {
    m_rule = (PriceListRule) rule;
  }

  /**
   * Re-keys the given map from ids to property names. Null values are skipped, and if two
   * properties share a name, the one iterated last wins.
   */
  private void constructPropertyMap( Map propertyMap ) {
    Set keys = propertyMap.keySet();
    Iterator i = keys.iterator();
    //Populate the properties
    while ( i.hasNext() ) {
      String id = (String) i.next();
      PriceListRuleProperty prop = (PriceListRuleProperty) propertyMap.get( id );
      if ( prop != null ) {
        String propName = prop.getName();
        m_propertyMap.put( propName, prop );        
      }
    }
  }

  /**
   *
   * @param parser XMLReader
   * @param handler ContentHandler
   */
  public void setupPriceListRuleMaker(XMLReader parser, ContentHandler handler) {
    setParser( parser );
    setContentHandler( handler );
    // From now on the parser sends its events here until endElement for "rule" restores the parent
    // handler.
    parser.setContentHandler(this);
  }

  public void setParser( XMLReader parser ) {
    m_parser = parser;
  }

  public void setContentHandler( ContentHandler handler ) {
    m_parentHandler = handler;
  }

  public String getRuleClassName() {
    return ruleClassName;
  }

  public void startElement(String namespaceURI,
                           String localName,
                           String qName,
                           Attributes attr) throws SAXException{

      // Only logs; the rule object was already built from the attributes given to the constructor.
      if (qName.equals("rule")) 
      {
        if( LOG.isDebugEnabled() ){
          LOG.debug(" Parsing rule "+attr.getValue("name"));
        }
      } 
      else if (qName.equals("action")) {
        // Each action element starts a fresh PriceListActions, which replaces any earlier one on
        // the rule.
        m_actions = new PriceListActions();
        m_rule.setActions(m_actions);
      } 
      else if (qName.equals("pricelistassignmentaction")) {
        PriceListAssignmentAction assignmentAction = new PriceListAssignmentAction();
        // Example: pricelistkey="1001" becomes 1001L. A missing or non-numeric value raises
        // NumberFormatException, which is wrapped in a SAXException and stops the parse.
        String priceListKeyStr = attr.getValue("pricelistkey");
        Long priceListKey = null;
        try {
          priceListKey = new Long(priceListKeyStr);
        }
        catch (NumberFormatException nfe) {
          throw new SAXException(nfe);
        }
        assignmentAction.setPriceListKey(priceListKey);
        // Relies on an enclosing action element having set m_actions.
        m_actions.addAction(assignmentAction);
      } 
      else if (qName.equals("stopaction")) {
        PriceListStopAction stopAction = new PriceListStopAction();
        m_actions.addAction(stopAction);
      } 
      else if (qName.equals("fragment")) {
        this.addFragmentDetails(attr);
      } 
      else if (qName.equals("boolop")) {
        addBoolOpFragment(attr);        
      }      
      else if (qName.equals("action")) {
        m_actions = new PriceListActions();
        m_rule.setActions(m_actions);
      } 
      else if (qName.equals("pricelistassignmentaction")) {
        PriceListAction newAction = new PriceListAssignmentAction();
        m_actions.addAction(newAction);
      }      
  }  
 
  /**
   *
   * @param namespaceURI String
   * @param localName String
   * @param qName String
   * @throws SAXException
   */  
  public void endElement(String namespaceURI,
			 String localName,
			 String qName) throws SAXException	  {
   // Any failure in makeRule reaches the parser as a SAXException carrying the original
   // exception's text.
   if (qName.equals("rule")) {
     try {
	      makeRule( this.m_rule, m_ruleName );
        //Start this again, we're done with the rule.
	      m_parser.setContentHandler( m_parentHandler );
     } catch (com.selnolia.apps.pricingMgr.priceListRules.RuleTranslationException rtEx) {
	      throw new SAXException(rtEx.toString()  );
     } catch (com.selnolia.apps.pricingMgr.priceListRules.RuleCompilationException rcEx) {
        throw new SAXException(rcEx.toString());
     } catch (java.lang.Exception e) {
         throw new SAXException(e.toString());
     }

   }
   // Balances the push in addBoolOpFragment, so the top of the stack stays the innermost boolop
   // that is still open.
   if (qName.equals("boolop")){
      // pop the boolOp we just closed...
     m_boolOpStack.pop();
   }
  }


  public void endDocument()
      throws SAXException {
  }

  /**
   *
   * @param attr Attributes
   */
  private void setRuleAttribs(Attributes attr) {
    // Process our Attributes...
    String name = attr.getValue("name");
    // A missing, blank or unparseable date leaves its bound at 0. parseTS receives true for the
    // begin date and false for the end date.
    String startDate = attr.getValue("begindate");
    String endDate = attr.getValue("enddate");
    long start = 0;
    long end = 0;
    try {
      if ( startDate != null && startDate.trim().length() > 0 ){
        boolean isStartDate = true;
        Timestamp ts = ProdMgrUtils.parseTS( isStartDate, startDate );
        start = ts.getTime();
      }
    } catch ( ParseException pe ) {
      start = 0;
    }

    try {
      if ( endDate != null && endDate.trim().length() > 0 ) {
        boolean isStartDate = false;
        Timestamp ts = ProdMgrUtils.parseTS( isStartDate, endDate );
        end = ts.getTime();
      }
    } catch (ParseException pe) {
      end = 0;
    }

    m_ruleName = attr.getValue("name");
    // Only "true", in any case, gives true; a missing attribute gives false.
    boolean trigger = new Boolean(attr.getValue("trigger")).booleanValue();
    m_rule= new PriceListRule( name, trigger, start, end );
  }




  private void addBoolOpFragment(Attributes attr) {

    // The "boolop" attribute supplies the operator of this condition node.
    BoolFragment boolFragment = new BoolFragment(attr.getValue("boolop"));


    String foreach = attr.getValue("foreach");
    String bind = attr.getValue("bind");

    // foreach and bind are applied only when both are non-blank; if either is blank, both are
    // ignored.
    if (foreach != null && foreach.trim().length() > 0) {
        if ( bind != null && bind.trim().length() > 0 ) {
            boolFragment.setBind( bind );
            boolFragment.setForeach( foreach );
        }
    }

    // Both checks look at the stack before the push. Example: the first boolop finds it empty and
    // becomes the rule's root, while a boolop nested inside it is added as a child of the top
    // element.
    if ( !m_boolOpStack.empty() ) {
      BoolFragment temp = (BoolFragment)m_boolOpStack.peek();
      temp.addFragment(boolFragment);
    }

    if ( m_boolOpStack.empty() ) {
        m_rule.addBoolFragment( boolFragment );
    }

    m_boolOpStack.push( boolFragment );
  }

  private void addFragmentDetails(Attributes attr) {
    RelationalFragment nextFragment = new RelationalFragment();

    // left function
    nextFragment.setLeftFunc(attr.getValue("func1"));
    // left property
    nextFragment.setLeftProp(attr.getValue("prop1"));
    // operator
    nextFragment.setRelationalOperator(attr.getValue("op"));
    // right function
    nextFragment.setRightFunc(attr.getValue("func2"));
    // right property
    nextFragment.setRightProp(attr.getValue("prop2"));
    // null action
    nextFragment.setNullAction(attr.getValue("nullaction"));

    String negValue = attr.getValue("not");
    // Negation needs the exact, case-sensitive value "true"; anything else, or no attribute,
    // leaves the fragment un-negated.
    boolean negFragment = ( negValue != null && negValue.equals("true") );

    // negate fragment
    nextFragment.setNegateFragment( negFragment );

    // The relational fragment is attached to the innermost open boolop.
    BoolFragment boolFragment = (BoolFragment) m_boolOpStack.peek();

    // a fragment outside of any boolop is logged as a warning
    if(null == boolFragment)
    {
        LOG.warn( " Rule Fragment broken for rule "+m_ruleName);
    }
    boolFragment.addFragment(nextFragment);
  }

  public PriceListRule getPriceListRule() {
    return m_rule;
  }

  /**
   * Linear search of the shared rules list by rule name; returns -1 when no proxy has that name.
   */
  private int findRule(String name){
    for (int i=0; i<m_rulesList.size(); i++){
      PriceListRuleProxy rp = (PriceListRuleProxy)m_rulesList.get(i);
      if (name.equals( rp.getRuleName() ) ) {
        return i;
      }
    }
    return -1;
  }



  /**
   * Makes a rule given the rule class name and the rule
   * @param rule PriceListRule
   * @param ruleName String
   * @throws com.selnolia.apps.pricingMgr.priceListRules.RuleTranslationException
   * @throws com.selnolia.apps.pricingMgr.priceListRules.RuleCompilationException
   */
  private synchronized void makeRule(PriceListRule rule, String ruleName)
    throws com.selnolia.apps.pricingMgr.priceListRules.RuleTranslationException,
           com.selnolia.apps.pricingMgr.priceListRules.RuleCompilationException {
      // Synchronized on this instance. The rule's position in m_rulesList becomes its generated
      // class name. Example: outer class "Rules", three rules already listed, gives index 3, class
      // "Rules$r3", and inner translation name "r3".
      try{
        int index = -1;
        PriceListRuleProxy ruleProxy = null;
        if ( (index = findRule(ruleName)) < 0 ) {
          //new rule -> construct it
          index = m_rulesList.size();
          // The parameter is overwritten with the generated class name, while m_ruleName is kept
          // as the rule's display name in the proxy.
          ruleName = m_outerClassName +"$r"+index;
          // Translation happens only when a writer is given; without one, the proxy just names a
          // class expected to exist already.
          if ( m_outputWriter != null ) {
            translateRule("r" + index, rule);
          }
          ruleProxy = new PriceListRuleProxy(ruleName, m_ruleName, index);
          m_rulesList.add(ruleProxy);
          m_currentItem.addRule(ruleProxy);
        } 
        else {
          // the rule already exists, get the details
          // from the running rule class
          ruleName = m_outerClassName +"$r"+index;
          ruleProxy= new PriceListRuleProxy( ruleName, m_ruleName, index );
          m_rulesList.add( ruleProxy );
          m_currentItem.addRule( ruleProxy );
        }
      } 
      catch (com.selnolia.apps.pricingMgr.priceListRules.RuleTranslationException rtE){
        // Translation errors are rethrown as they are, and any other exception is wrapped in a
        // RuleTranslationException.
        rtE.printStackTrace();
        throw rtE;
      } 
      catch (java.lang.Exception e) {
        e.printStackTrace();
        throw new RuleTranslationException( e.toString() );
      }
   }

  /**
   * Builds a RuleTranslator that uses the name-keyed property map and writes to m_outputWriter,
   * then keeps its result table. Any failure is logged and rethrown as a RuleTranslationException
   * with a localized message naming the rule.
   */
  private void translateRule(String ruleName, PriceListRule plRule) throws RuleTranslationException{
    try {
	    if( LOG.isDebugEnabled() ){
        LOG.debug(" Translating Rule "+ruleName);
	    }
      RuleTranslator ruleTranslator = new RuleTranslator( ruleName, plRule, m_outputWriter );
      ruleTranslator.setPropertyMap( m_propertyMap );
      ruleTranslator.translateRule();
      setResults( ruleTranslator.getResults() );
    } catch (java.lang.Exception transEx) {
      transEx.printStackTrace();
      LOG.error(" Failed Translating Rule ["+m_ruleName+"] Reason: "+transEx.toString());
        throw new RuleTranslationException(rb.getString("CMGT_E_RULE_NAMED_TRANSLATION_FAILURE")+" "+m_ruleName 
	         +" "+ rb.getString("CMGT_E_RULE_NAMED_TRANSLATION_FAILURE2")+" "+transEx.toString());
    }
  }
  
  private void setResults( Hashtable results ) {
    this.results = results;
  }
}
