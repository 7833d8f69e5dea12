/*
 * Converts rule fragments between fragment business objects and DOM elements: serializeToXML
 * writes one fragment as a BOOLOP or FRAGMENT element under a given parent, and importXML rebuilds
 * a fragment tree from an element by creating fragments through OMWrapper. Import dispatches on a
 * format version: version 2 reads fragment types directly and recurses through both element kinds,
 * while version 1 maps its own type numbers onto the current ones. The static sequenceNo is reset
 * at the start of each importXML call, so version 1 comparison fragments are numbered 0, 1, 2 and
 * so on across the whole imported tree rather than per parent.
 */
package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.apps.visualModeler.IBizRuleFragment;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;

import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RuleFragmentXMLHandler {
	private static final Logger log = LogManager.getLogger(RuleFragmentXMLHandler.class);
	// running sequence number for fragments imported from version 1 XML
	private static int sequenceNo = 0;
	
	/**
	 * The element kind follows the fragment type: 0 gives BOOLOP and 1 gives FRAGMENT. The created
	 * element is returned after being appended, so callers can attach child fragments to it.
	 */
	public static Element serializeToXML(Document doc, Element parent, IBizRuleFragment ruleFrag, HashSet supportedLangSet) throws ICCException {
		Element elem = null;
		Long ltemp;

		final int type = ruleFrag.getFragmentType().intValue();
		switch (type) {
			// fragment type 0: boolean operator
			case 0:
				elem = doc.createElement("BOOLOP");
				ltemp = ruleFrag.getFragmentType();
				if(ltemp!=null) elem.setAttribute("TYPE", ltemp.toString());
				elem.setAttribute("BOOLOP", ruleFrag.getBooleanOperatorString());
				ltemp = ruleFrag.getSequenceNumber();
				if(ltemp!=null) elem.setAttribute("SEQ", ltemp.toString());
				String prop1 = ruleFrag.getProperty1();
				String prop2 = ruleFrag.getProperty2();
				// export every/some relation
				if (prop1 != null && prop1.length() > 0 && prop2 != null && prop2.length() > 0) {
					elem.setAttribute("FOREACH",ruleFrag.getProperty1());
					elem.setAttribute("BIND",ruleFrag.getProperty2());
					// Any Function1 other than exactly "everywhere", including null or empty, is
					// exported as WHERE="state".
					if (ruleFrag.getFunction1() == null || ruleFrag.getFunction1().length() == 0 || ! ruleFrag.getFunction1().equals("everywhere")) elem.setAttribute("WHERE","state");
					else elem.setAttribute("WHERE","everywhere");
				}
				break;
			// fragment type 1: comparison fragment
			case 1:
				elem = doc.createElement("FRAGMENT");
				ltemp = ruleFrag.getFragmentType();
				if(ltemp!=null) elem.setAttribute("TYPE", ltemp.toString());
				final Long boolOp = ruleFrag.getBoolOp();
				// boolean operator code 4 means negation
				if (boolOp != null && boolOp.intValue() == 4)
					elem.setAttribute("BOOLOP", "not");
				elem.setAttribute("OP", ruleFrag.getOperatorString());
				elem.setAttribute("FUNC1", ruleFrag.getFunction1());
				elem.setAttribute("PROP1", ruleFrag.getProperty1());
				elem.setAttribute("FUNC2", ruleFrag.getFunction2());
				elem.setAttribute("PROP2", ruleFrag.getProperty2());
				elem.setAttribute("NULLACTION", ruleFrag.getNullActionString());

				ltemp = ruleFrag.getSequenceNumber();
				if(ltemp!=null) elem.setAttribute("SEQ", ltemp.toString());
				break;
		}
		parent.appendChild(elem);
		return elem;
	}

	/**
	 * Versions below 1 import nothing. Resetting sequenceNo first makes version 1 numbering start
	 * at 0 for each call.
	 */
	public static void importXML(Element elem, Long ruleId, Long parentId, int version) throws ICCException {
		sequenceNo = 0;
		if (version > 1) {
			importVersion2Fragments(elem, ruleId, parentId);
		}
		else if (version == 1) {
			importVersion1Fragments(elem, ruleId, parentId);
		}
	}

	/**
	 * Creates the fragment for elem, then recurses into FRAGMENT and BOOLOP children with the new
	 * fragment's id as their parent. If create fails, the error is logged and rethrown, so the
	 * import stops.
	 */
	private static void importVersion2Fragments(Element elem, Long ruleId, Long parentId) throws ICCException {
		IBizRuleFragment frag = null;
		NodeList fragList;
		int fragSize;

		// TYPE and SEQ must be decimal integers, because a missing attribute comes back from
		// getAttribute as an empty string and makes the Long constructor throw
		// NumberFormatException.
		final Long ltype = new Long(elem.getAttribute("TYPE"));
		int type = ltype.intValue();

		if (type == 0) {
			frag = (IBizRuleFragment)OMWrapper.getObject(IBizRuleFragment.class);
			frag.setRuleKey(ruleId);
			frag.setParentKey(parentId);
			frag.setFragmentType(ltype);
			frag.setSequenceNumber((new Long(elem.getAttribute("SEQ"))));
			frag.setBoolOp(new Long(frag.getBooleanOperatorCode(elem.getAttribute("BOOLOP"))));
            final String prop1 = elem.getAttribute("FOREACH");
            final String prop2 = elem.getAttribute("BIND");
			final String where = elem.getAttribute("WHERE");
			if (prop1 != null && prop1.length() > 0 && prop2 != null && prop2.length() > 0) {
			    frag.setProperty1(prop1);
			    frag.setProperty2(prop2);
			}
			// Function1 is set whether or not FOREACH and BIND were present, so an element without
			// WHERE still gets "state".
			if(where == null || where.trim().length() == 0 || ! where.equals("everywhere"))
				frag.setFunction1("state");
			else frag.setFunction1("everywhere");
			try {
			    frag.create();
			}
			catch (ICCException ex) {
				log.error(ex.getMessage());
				throw ex;
			}
		}
		else if (type == 1) {
			frag = (IBizRuleFragment)OMWrapper.getObject(IBizRuleFragment.class);
			frag.setRuleKey(ruleId);
			frag.setParentKey(parentId);
			frag.setFragmentType(ltype);
			String boolOp = elem.getAttribute("BOOLOP");
			if (boolOp != null && boolOp.equalsIgnoreCase("not"))
				frag.setBoolOp(new Long(4L));
			frag.setSequenceNumber((new Long(elem.getAttribute("SEQ"))));
			frag.setFunction1(elem.getAttribute("FUNC1"));
			frag.setFunction2(elem.getAttribute("FUNC2"));
			frag.setProperty1(elem.getAttribute("PROP1"));
			frag.setProperty2(elem.getAttribute("PROP2"));
			frag.setOperator(new Long(frag.getOperatorCode(elem.getAttribute("OP"))));
			frag.setNullAction(new Long(frag.getNullActionCode(elem.getAttribute("NULLACTION"))));
			try {
				frag.create();
			}
			catch (ICCException ex)	{
				log.error(ex.getMessage());
				throw ex;
			}
		}
		// The name check skips text and other non-element nodes, so the cast to Element only
		// happens for FRAGMENT and BOOLOP children.
		fragList = elem.getChildNodes();
		fragSize = fragList.getLength();
		for (int i=0; i<fragSize; i++) {
		    final Node childFrag = fragList.item(i);
		    final String nodeName = childFrag.getNodeName();
            if (nodeName.equals("FRAGMENT") || nodeName.equals("BOOLOP"))
		    	importVersion2Fragments((Element)childFrag, ruleId, frag.getId());
		}
	}

	/**
	 * Version 1 uses TYPE 1 for a group and any other value for a comparison, and these are stored
	 * as the current types 0 and 1. Unlike version 2, a failed create is logged and the method
	 * returns, so that subtree is skipped while siblings and the caller continue.
	 */
	private static void importVersion1Fragments(Element elem, Long ruleId, Long parentId) throws ICCException {
		IBizRuleFragment frag = null;

		final Long ltype = new Long(elem.getAttribute("TYPE"));
		final int type = ltype.intValue();

		// in version 1, type 1 is a boolean operator grouping child fragments
		if (type == 1) {
			frag = (IBizRuleFragment)OMWrapper.getObject(IBizRuleFragment.class);
			frag.setRuleKey(ruleId);
			frag.setParentKey(parentId);
			frag.setFragmentType(new Long(0L));
			// Groups always get sequence 0; only comparison fragments take numbers from
			// sequenceNo.
			frag.setSequenceNumber(new Long(0L));
			frag.setBoolOp(new Long(frag.getBooleanOperatorCode(elem.getAttribute("BOOLOP"))));
			try {
				frag.create();
			}
			catch (ICCException ex) {
				log.error(ex.getMessage());
				return;
			}
			final NodeList fragList = elem.getChildNodes();
			final int fragSize = fragList.getLength();
			for (int i=0; i<fragSize; i++) {
			    final Node childFrag = fragList.item(i);
			    final String nodeName = childFrag.getNodeName();
	            // Only FRAGMENT children are followed, so a nested group is reached only as a
	            // FRAGMENT element whose TYPE is 1.
	            if (nodeName.equals("FRAGMENT"))
			    	importVersion1Fragments((Element)childFrag, ruleId, frag.getId());
			}
		}
		else {
			frag = (IBizRuleFragment)OMWrapper.getObject(IBizRuleFragment.class);
			frag.setRuleKey(ruleId);
			frag.setParentKey(parentId);
			frag.setFragmentType(new Long(1L));
			// Post-increment: the first comparison in an import gets 0 and the next gets 1,
			// regardless of its depth in the tree.
			frag.setSequenceNumber(new Long(sequenceNo++));
			frag.setFunction1(elem.getAttribute("FUNC1"));
			String f2 = elem.getAttribute("FUNC2");
		    // A FUNC2 value that dataSyndUtil.exist rejects is replaced by "literal".
		    if(! dataSyndUtil.exist(f2)) f2 = "literal";
			frag.setFunction2(f2);
		    frag.setProperty1(elem.getAttribute("PROP1"));
			frag.setProperty2(elem.getAttribute("PROP2"));
			frag.setOperator(new Long(frag.getOperatorCode(elem.getAttribute("OP"))));
			final String nullaction = elem.getAttribute("NULLACTION");
			// Matching is case-insensitive. Any other text, including the empty string returned
			// for a missing attribute, leaves the null action unset.
			if(nullaction != null) {
				if(nullaction.equalsIgnoreCase("Skip rule")) 
					frag.setNullAction(new Long(1L));
				else if(nullaction.equalsIgnoreCase("Skip line")) 
					frag.setNullAction(new Long(2L));
				else if(nullaction.equalsIgnoreCase("Fail line")) 
					frag.setNullAction(new Long(3L));
			}
			try {
				frag.create();
			}
			catch (ICCException ex) {
				log.error(ex.getMessage());
				return;
			}
		}
	}
}
