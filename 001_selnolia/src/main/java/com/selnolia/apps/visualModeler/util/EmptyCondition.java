/*
 * A condition that has no test of its own and writes its actions inside a generated XML rule. The
 * rule is named "generatedCustomRule" followed by ruleNameIndex and is dated from the current time
 * to the same calendar day one hundred years later. Its single fragment compares the count of
 * "_description" with the literal 0 using nullaction "fragtrue". The XML of each action in
 * m_actions follows, in list order.
 */
package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.visualModeler.IAction;
import com.selnolia.api.apps.visualModeler.ICondition;
import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.visualModeler.bean.BizCmgtElement;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EmptyCondition
	extends BizCmgtElement
	implements ICondition
{
	private static final Logger log = LogManager.getLogger( AssignmentAction.class );
	
	/**
	 * Number added to the generated rule name, so conditions written together can have distinct
	 * names.
	 */
	protected int ruleNameIndex;
	public EmptyCondition()
	{
		ruleNameIndex=0;
		// A new list so that addAction works on a condition built without actions.
		m_actions = new ArrayList();
	}
	
	public EmptyCondition(int ruleIndex,ArrayList actionList)
	{
		ruleNameIndex=ruleIndex;
		// The given list is kept by reference; a null list makes addAction and toXML throw.
		m_actions=actionList;
	}
	
	public int getRuleIndex()
	{
		return ruleNameIndex;
	}

	public void setRuleIndex(int ruleIndex) throws ICCException {
		ruleNameIndex=ruleIndex;
	}
	
	public void addAction(IAction action)
	{
		m_actions.add(action);
	}
	
	/**
	 * Returns the live list, so changes made through it show up in later toXML output.
	 */
	public ArrayList getAllActions()
	{
		return m_actions;
	}

	public void setActions(ArrayList actionList) throws ICCException
	{
		m_actions=actionList;
	}
		
	public void toXML (StringBuffer outBuffer, int aIndent)
		throws ICCException
	{
		GregorianCalendar beginCal = new GregorianCalendar( );
		// The end date falls at midnight of the same month and day one hundred years on; because
		// the calendar is lenient, a start on 29 February rolls to 1 March when that later year is
		// not a leap year.
		GregorianCalendar endCal = new GregorianCalendar (beginCal.get(Calendar.YEAR) + 100, beginCal.get(Calendar.MONTH),beginCal.get(Calendar.DAY_OF_MONTH));
		Timestamp beginTime = new Timestamp(beginCal.getTimeInMillis());
		Timestamp endTime = new Timestamp(endCal.getTimeInMillis());
		
		log.debug("writing custom model rule");
		outBuffer.append("\n").append( getIndentation( aIndent ) );
		outBuffer.append("<rule name=\"generatedCustomRule").append(ruleNameIndex).append("\" ");
		outBuffer.append("begindate=").append("\"").append(formatTS(beginTime)).append("\" ");
		outBuffer.append("enddate=").append("\"").append(formatTS(endTime)).append("\" ");
		outBuffer.append("trigger=\"TRUE\" firingphase=\"\" classification=\"\" priority=\"50\">");
		
		log.debug("writing custom model rule fragment");
		outBuffer.append("\n").append( getIndentation( aIndent + 1 ) );
		outBuffer.append("    <boolop boolop=\"and\">");
		
		outBuffer.append("\n").append( getIndentation( aIndent + 2 ) );
		// ">=" is written as "&gt;=" because it sits inside an XML attribute.
		outBuffer.append("        <fragment func1=\"count\" prop1=\"_description\" op=\"&gt;=\" ");
		outBuffer.append("func2=\"literal\" prop2=\"0\" nullaction=\"fragtrue\" />");
		 
		outBuffer.append("\n").append( getIndentation( aIndent + 1) );
		outBuffer.append("    </boolop>");
		
		outBuffer.append("\n").append( getIndentation( aIndent + 1 ) );
		outBuffer.append("    <action>");
		
		ArrayList ruleList = getAllActions();
		for(int i = 0; i < ruleList.size(); i++)
		{
			IAction action = (IAction) ruleList.get(i);
			
			// Each action appends its own XML two levels deeper than the rule element.
			action.toXML(outBuffer,aIndent + 2);
		}
		
		outBuffer.append("\n").append( getIndentation( aIndent + 1 ) );
		outBuffer.append("    </action>");
		
		outBuffer.append("\n").append( getIndentation( aIndent ) );
		outBuffer.append("</rule>");
	}
	
	/**
	 * Field initializers run before any constructor body, so this null is always replaced by the
	 * constructors' assignments.
	 */
	protected ArrayList m_actions = null;
	
}
