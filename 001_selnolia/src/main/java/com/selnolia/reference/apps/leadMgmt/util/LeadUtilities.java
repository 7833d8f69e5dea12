package com.selnolia.reference.apps.leadMgmt.util;

import com.selnolia.api.apps.leadMgmt.ILeadMgmt;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.LeadBean;
import com.selnolia.bean.simple.LeadListBean;
import com.selnolia.bean.simple.LeadSelectionBean;
import com.selnolia.bean.simple.LeadXPhonesBean;
import com.selnolia.bean.simple.PartnerLeadBean;
import com.selnolia.bean.simple.PartnerLeadListBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.reference.apps.leadMgmt.LeadConstants;
import com.selnolia.reference.apps.leadMgmt.bean.LeadSessionVariable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a utilities class that helps the Lead web forms interact with
 * the LeadBean.
 */

public class LeadUtilities {
	private static final Logger log = LogManager.getLogger(LeadUtilities.class);
	
	// ResourceBundle for I18N messages
	protected static ResourceBundle bundle =
		SelnoliaI18N.getBundle("com.selnolia.reference.apps.leadMgmt.LeadMgmtResourceBundle");
		
		/** String to store the lead object as ICC application/session attribute */
		private static final String LEAD_SESSION_VARIABLE = "LeadMgmt.sessionVariable";

	public static void setLeadSessionVariable(LeadBean leadBean) throws ICCException {
		LeadSessionVariable variable = new LeadSessionVariable(leadBean);
		SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
		session.setAttribute(LEAD_SESSION_VARIABLE, variable);
	}


	public static LeadSessionVariable getLeadSessionVariable(){
		SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
		LeadSessionVariable variable = (LeadSessionVariable) 
			session.getAttribute(LEAD_SESSION_VARIABLE);
		return variable;
	}
	
	public static LeadSessionVariable getLeadSessionVariable(Long leadKey)
		throws ICCException {
		SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
		LeadSessionVariable variable = (LeadSessionVariable) 
			session.getAttribute(LEAD_SESSION_VARIABLE);

		if(leadKey != null) {
			if(variable == null ||
			   variable.getLeadKey() == null ||
			   !(variable.getLeadKey().equals(leadKey))){
				// need to load from the bean
				ILeadMgmt leadMgmtAPI = (ILeadMgmt) OMWrapper.
						getObjectByName("com.selnolia.api.apps.leadMgmt.ILeadMgmt");
				LeadBean leadBean = (LeadBean) leadMgmtAPI.getLead(leadKey);
				variable = new LeadSessionVariable(leadBean);
				session.setAttribute(LEAD_SESSION_VARIABLE, variable);
			}
		} else {
			// need to create a new lead
			variable = new LeadSessionVariable();  // should contain null values
			session.setAttribute(LEAD_SESSION_VARIABLE, variable);
		}
		
		return variable;
	}

		/**
		 * Sets the value of the search field on the selectionBean,
		 * based on the searchFieldName and searchFieldValue.
		 *
		 * @param selectionBean that is passed in and set with the
		 * search field value.
		 * @param searchFieldName of the attribute of the selection bean to be set
		 * @param searchFieldValue value of the attribute within the bean that is set
		 * through reflection
		 * @return LeadSelectionBean that is initially passed in and then
		 * set with the field name/value pair.
		 */

		public static LeadSelectionBean getSelectionBean(LeadSelectionBean selectionBean, 
			String searchFieldName,
			String searchFieldValue)
			throws ICCException {
		
			// ignore no search criteria
			if ((searchFieldName != null) && (searchFieldValue != null)
				&& !searchFieldValue.equals("")) {
			if ("CreateDate".equals(searchFieldName)) {
				// the date is taken from the request date fields
				Timestamp startDate = new Timestamp(System.currentTimeMillis());
				Timestamp endDate = new Timestamp(System.currentTimeMillis());
				
				Timestamp[] temp = getDateFromRequest();
				if (temp == null || temp[0] == null || temp[1] == null) {
				//do nothing here except setting the selectionBean back
				} else {
				startDate = temp[0];
				endDate = temp[1];
	//              tell the beanSelectionBean that the start date and the end date
	//              should be fetched
				selectionBean.setStartDate(startDate);
				selectionBean.setEndDate(endDate);
				}
				
		} else {
		/* Generic solution for QS fields with
		 *  String / Long (Key) / Boolean values
		 */
		//  calling setter that belong to selectionBean with the matching 'fieldName' 
			Class beanClass = selectionBean.getClass();
			Class parameterType[] = null;
			Long key = null;
			Boolean is = null;
			
			Object argument[] = null;
						
			String methodName = "set" + searchFieldName;
			
			try {
				Method methods[] = beanClass.getDeclaredMethods();
				
				for (int i = 0; i < methods.length; i++) {
					if (methodName.equals(methods[i].getName())) {
						// check for the type of signature parameter (i.e,String Long
						Class clss[] = methods[i].getParameterTypes();
						//there will be only one sig.parameter for setter methods
						String className = clss[0].getName();
						if (className.equals("java.lang.String")) {
							parameterType = new Class[] {String.class};
							argument = new Object[] {searchFieldValue.trim()};
						}
						 /* A value that is not a number is passed
						 * into the setter as -1.
						 */
						 else if (className.equals("java.lang.Long")) {
								try {
									parameterType = new Class[] {Long.class};
									// Key (like LeadKey, AccountKey..etc) from browser
									key = new Long(searchFieldValue);
								} catch (NumberFormatException ex) {
									key =new Long(-1);
								}
								argument = new Object[] {key};
						 
						 } else if (className.equals("java.lang.Boolean")) {
							parameterType = new Class[] {Boolean.class};
							// searchFieldValue is coming from browser contains only TRUE/FALSE
							is = new Boolean(searchFieldValue);
							argument = new Object[] {is};
						}
						
						Method m = beanClass.getMethod(methodName, parameterType);
						m.invoke(selectionBean, argument);
					}
				}
		
			} catch (NoSuchMethodException e) {
				log.error("No such method: " + methodName);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				log.error("Illegal to access method: " + methodName);
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	} else {
//      do nothing here except setting the selectionBean back
	}
	
	return selectionBean;
	}
	
	/**
	 * This method set attributes of a LeadRequestBean or LeadBean from request. It uses little
	 * Java reflection to map request field name to bean's attributes.
	 * 
	 * @param inBean LeadRequestBean to initialize
	 * @return LeadRequestBean fully initialized from the request object
	 * @exception ICCException
	 */
	public static IData BeanifyInput(IData inBean) throws ICCException {
		Class beanClass = inBean.getClass();
		Class parameterType[] = null;
		String methodName = null;
		Long key = null;
		Boolean is = null;
		BigDecimal bd = null;
		Object argument[] = null;
		SelnoliaRequest request = SelnoliaAppEnv.getRequest();

		try {
			Method methods[] = beanClass.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				methodName = methods[i].getName();
				if (methodName.startsWith("set")) {					
					String fieldName = methodName.substring(3);
					String fieldValue = request.getParameter(fieldName);
					if (fieldValue != null) {
						boolean flag = false;
						Class clss[] = methods[i].getParameterTypes();
						if (clss == null || clss.length <= 0)
							continue;
						String className = clss[0].getName();
						if (className.equals("java.lang.String")) {
							parameterType = new Class[] {String.class};
							argument = new Object[] {fieldValue.trim()};
							flag = true;
						} else if (className.equals("java.lang.Long")) {
							try {
								parameterType = new Class[] {Long.class};
								argument = new Object[1];
								if (!fieldValue.equals("")) {
									key = new Long(fieldValue);
									argument[0] = key;
								}
								flag = true;
							} catch (NumberFormatException ex) {
								flag = false;
							}
						} else if (className.equals("java.lang.Boolean")) {
							parameterType = new Class[] {Boolean.class};
							argument = new Object[1];
							if (!fieldValue.equals("")) {
								is = new Boolean(fieldValue);
								argument[0] = is;
							}
							flag = true;
						} else if (className.equals("java.math.BigDecimal")) {
							parameterType = new Class[] {BigDecimal.class};
							argument = new Object[1];
							if (!fieldValue.equals("")) {
								bd = new BigDecimal(fieldValue);
								argument[0] = bd;
							}
							flag = true;
						}
						
						if (flag) {
							Method m = beanClass.getMethod(methodName, parameterType);
							m.invoke(inBean, argument);
						}
					}
				}
			}
		} catch (NoSuchMethodException e) {
			log.error("No such method: " + methodName);
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			log.error("Illegal to access method: " + methodName);
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			log.error("Failed to invoke method: " + methodName);
			throw new ICCException(e);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return inBean;
	}
	
	/**
	 * This function takes a <code>ListIterator</code> containing 
	 * <code>LeadXPhonesBean</code>s and sets the phones given in a
	 * comma separated <code>String</code> of "type: number" entries.
	 * Phones whose type is not in the input are deleted.
	 * <p>
	 * Phone types are given as <code>java.lang.Long</code> codes.
	 *
	 * @param phonesList with <code>LeadXPhonesBean</code>s as prepopulated
	 * values.
	 * @param val <code>String</code> from the browser that contains separated
	 *        values containing the phone information.
	 */

	public static ListIterator beanfyPhoneInput(ListIterator phonesList, String val) 
		throws ICCException {
	
		if(phonesList != null) {
			
			StringTokenizer stk = new StringTokenizer(val, ",");
			Hashtable newPhoneTypes = new Hashtable();
			String phoneInfo;
			Long typeCode;
			int sep;
			String type;
			String number;
			
			while(stk.hasMoreTokens()){
				phoneInfo = stk.nextToken();
				
				// value should have a separator if a phone is set
				sep = phoneInfo.indexOf(": ");
				if(sep == -1){
					// no phone information is found
					continue;
				}
				
				type = phoneInfo.substring(0, sep); // phone type ID 
				typeCode = null;
				
				try {
					// cast phone type to a Long value
					typeCode = new Long(type);
					newPhoneTypes.put(typeCode, typeCode);
				} catch (NumberFormatException ex) {
					throw new ICCException(ex);
				}
			
				// get phone number from remainder of string and set the phone.
				number = phoneInfo.substring(sep + 2);

				log.debug("############## typeCode = $"+typeCode+"$ ##### " +
				"phone number = $" + number + "$ ####" +
				" index = " + sep + 2 + "$");
				ILeadMgmt leadMgmtAPI = (ILeadMgmt) OMWrapper.
							getObjectByName("com.selnolia.api.apps.leadMgmt.ILeadMgmt");
				phonesList = leadMgmtAPI.setPhoneByType(phonesList, typeCode, number);
			}
			
			printHashKeyObjects("Phone types from input = ", newPhoneTypes);
			// purge all old phones that are not in the phone type list.
			phonesList = absoleteUnusedPhones(phonesList, newPhoneTypes);
		}
		return phonesList;
	}
	
	/** Deletes phone entries in a <code>ListIterator</code> if no matching
	 * <code>Long</code> phone types are found in the <code>Hashtable</code> for
	 * that look up.
	 */
	private static ListIterator absoleteUnusedPhones(ListIterator phonesList,
		Hashtable phoneTypes) throws ICCException {
			
		// reset list		
		while(phonesList.hasPrevious()) phonesList.previous();
		
		LeadXPhonesBean phoneBean;
		while(phonesList.hasNext()){
			phoneBean = (LeadXPhonesBean) phonesList.next();
			if(!phoneTypes.containsKey(phoneBean.getPhoneTypeCode())) {
				log.debug("############## deleted phone type code = " + phoneBean.getPhoneTypeCode() +
				" phone type = " + phoneBean.getPhoneType());
				phoneBean.delete();
			}
		}
		return phonesList;
	}
	
	/**
	 * Based on the request parameters, returns the start and the end
	 * of the selected creation day, or null if no month is given.
	 */
	private static Timestamp[] getDateFromRequest() throws ICCException {
	
		SelnoliaRequest request = SelnoliaAppEnv.getRequest();
		
		String mm = request.getParameter("QSCreationDateMonth");
		String dd = request.getParameter("QSCreationDateDate");
		String yy = request.getParameter("QSCreationDateYear");
		
		if (mm == null || mm.equalsIgnoreCase("")) {
			return null;
		}

		int month = Integer.parseInt(mm);
		int day = Integer.parseInt(dd);
		int year = Integer.parseInt(yy);
		Timestamp startDate = new Timestamp(
			new GregorianCalendar(year, month, day, 0, 0, 0).getTime().getTime());
		Timestamp endDate = new Timestamp(
			new GregorianCalendar(year, month, day, 23, 59, 59).getTime().getTime());
		Timestamp temp[] = {startDate, endDate};
		return temp;
	}
	
	/**
	 * Creates an <code>IDsQuery</code> matching the lead keys from the
	 * request as parent lead keys and the partners of the given
	 * <code>PartnerLeadListBean</code> as assigned partners.
	 * @param pllBean containing the partners to match.
	 * @return the joined <code>IDsQuery</code>
	 */
	public static IDsQuery querifyLeadRequestXPartners(PartnerLeadListBean pllBean)
		throws ICCException {
		ArrayList queryElements = new ArrayList();
		IDsQuery qf = null;
		
		qf = QueryHelper.newWhereClause("ParentLeadKey", 
			DsQueryOperators.EQUALS, getQueryListFromRequest("LeadKey"));
		queryElements.add(qf);
		
		qf = QueryHelper.newWhereClause("AssignedPartnerKey", 
			DsQueryOperators.EQUALS, getQueryListFromPartnerBean(pllBean));
		queryElements.add(qf);
			
		qf = QueryHelper.joinWhereClauses(DsQueryOperators.AND, queryElements);
		return qf;
	}
	
	/** Creates an <code>IDsQuery</code> matching the given lead header
	 * and the partners of the given list.
	 * @param pllBean as a PartnerLeadListBean
	 * @param LeadHeaderKey to record being pulled up
	 */
	public IDsQuery querifyPartnersXLead(PartnerLeadListBean pllBean, 
		Long LeadHeaderKey) throws ICCException {
		ArrayList fields = new ArrayList();
		IDsQuery qf = null;
		
		qf = QueryHelper.newWhereClause("LeadHeaderKey", 
			DsQueryOperators.EQUALS, LeadHeaderKey);
		fields.add(qf);
		
		qf = QueryHelper.newWhereClause("PartnerKey",
			DsQueryOperators.EQUALS, getQueryListFromPartnerBean(pllBean));
		fields.add(qf);
		
		qf = QueryHelper.joinWhereClauses(DsQueryOperators.AND, fields);
		return qf;
	}

	/**
	 * This method extracts a <code>Hashtable</code> of the leads
	 * in the request, including the current lead.
	 * @return <code>Hashtable</code> in the form of {Key, Name}
	 */
	public static Hashtable getActiveLeadsFromRequest() throws ICCException {
		SelnoliaAppEnv.getRequest();
		
		Hashtable activeLeads = getHashFromRequest("LeadKey");
		
		Long leadKey = getLongKeyFromRequest("LeadKey");		
		if(leadKey.intValue() != -1){
			LeadSessionVariable v = getLeadSessionVariable(leadKey);
			activeLeads.put(leadKey, v.getLeadName());
		}

		return activeLeads;
	}

	/* In order to avoid repeatitive code for each form/request
	We move the NumberFormatException handling to this common method */
	public static Long getLongKeyFromRequest(String reqName) throws ICCException{
		
		Long key = new Long(-1);
		SelnoliaRequest request = SelnoliaAppEnv.getRequest();
		String keyString = request.getParameter(reqName);

		if ((keyString != null) && (!keyString.equals(""))) {
			try {
				key = new Long(keyString);
			} catch (NumberFormatException ex) {
				String[] message = { keyString, reqName};
				// exception for each key cast failure
				throw new ICCException(
					MessageFormat.format(bundle.getString(
					"CMGT_E_LEAD_KEY_CAST"), message));
			}
		}
		return key; 
	}

	/**
	 * This method populates an ArrayList with Long values of the request parameters
	 * that have the same prefix, identified as <b>key_0</b>, <b>key_1</b>, <b>key_</b>...
	 * They are then used as a part of a query.
	 * <p>
	 * <p> Sample request parameter:
	 * <ul>
	 * <li> Key_0
	 * <li> Key_1
	 * <li> Key_2
	 * </ul>
	 * The current LeadKey is always added.
	 * 
	 * @param fieldName prefix used to identify all of the values from the request
	 * @return QueryElement List 
	 */
	public static List getQueryListFromRequest(String fieldName) throws ICCException {
		
		ArrayList values = new ArrayList();
		
		SelnoliaRequest request = SelnoliaAppEnv.getRequest();
		String name = fieldName + "_";
		
		Enumeration en = request.getParameterNames();
		
		while (en.hasMoreElements()) {
			String reqName = (String) en.nextElement();
			if (reqName.startsWith(name)) {
				values.add(getLongKeyFromRequest(reqName));
			}
		}
		// add the current LeadKey so the query includes the current key
		values.add(getLongKeyFromRequest("LeadKey"));
		
		return values;
	}
	
	public static Hashtable getHashFromRequest(String fieldName) 
		throws ICCException {
		
		Hashtable entries = new Hashtable();
		SelnoliaRequest request = SelnoliaAppEnv.getRequest();
		String name = fieldName + "_";

		Long key = null;
		String nameField = null;
		
		Enumeration en = request.getParameterNames();
		
		while (en.hasMoreElements()) {
			String reqName = (String) en.nextElement();
			if (reqName.startsWith(name)) {
				key = getLongKeyFromRequest(reqName);
			
				if("LeadKey".equals(fieldName)){
					// populate the field that identifies the <code>Lead</code> current name
					nameField = "Name" +
						reqName.substring("LeadKey".length());
					// the "Name" field will be added based on the Key
					// field name that is found
					
					entries.put(key, request.getParameter(nameField)); // add name and key
				}			
				
				if("PartnerKey".equals(fieldName)){
					nameField = "PartnerName" +
						reqName.substring("PartnerKey".length());
					// the "Name" field will be added based on the Key
					// field name that is found
					entries.put(key, request.getParameter(nameField)); // add name and key
				}			
				
				// populate hashtable based on UserKey value
				// The key is the PartnerKey while the value
				// is the UserKey. 
				if("UserKey".equals(fieldName)){
					nameField = "UserKey" +
						reqName.substring("UserKey".length());
					Long userKey = getLongKeyFromRequest(nameField);
					
					nameField = "PartnerKey" +
						reqName.substring("UserKey".length());
					Long partnerkey = getLongKeyFromRequest(nameField); // get the partner key

					log.debug("############# nameField = "+nameField+" partnerkey = "+partnerkey);
					if(partnerkey!= null){
						entries.put(partnerkey, userKey); // add userkey value based on partner key
					}
				}
			}
		}
		return entries;
	}
	
	/**
	 * This method takes <code>LeadListBean</code> and creates a <code>HashMap</code> 
	 * containing the leads assigned to each partner. Retracted leads are skipped.
	 * <p>
	 * The format set in the <code>HashMap</code> is:
	 * 	<code>HashMap[ Partner_X ] = Set_X_of_Leads</code>
	 * Where each partner is represented once by the <code>java.lang.Long</code>
	 * representing the partner key with a <code>HashSet</code> containing all
	 * of the lead keys (<code>java.lang.Long</code>s) that are assigned to the 
	 * partner.
	 */
	public static HashMap getLeadToPartnerAssignments(LeadListBean leadList)
		throws ICCException {
		
		HashMap result = new HashMap();
		Iterator it = leadList.getIterator();
		LeadBean lbean;
		Long partnerKey;
		Long leadKey;
		HashSet set;
		
		while(it.hasNext()){
			lbean = (LeadBean) it.next();
			partnerKey = lbean.getAssignedPartnerKey();
			leadKey = lbean.getParentLeadKey();

			// retracted leads are skipped
			if(lbean.getOpportunityStatusCode().
				equals(LeadConstants.RETRACTED_OPPORTUNITY_STATUS)){
				continue;
			}

			set = (HashSet) result.get(partnerKey);

			if (set == null) { // see if HashSet has been added to result
				set = new HashSet();
				result.put(partnerKey, set);
			}
			set.add(leadKey);
		}
		return result;
	}
	
	/** Utility Function used for testing. See the name of the values<br>
	 * and their values if they have been defined by the calling JSP.
	 */
	public static void printRequest(String header){
		log.debug("####### "+header+" ######");
		SelnoliaRequest request = SelnoliaAppEnv.getRequest();

		Enumeration en = request.getParameterNames();
		String reqName;
		String reqValue;
		while (en.hasMoreElements()) {
			reqName = (String) en.nextElement();
			reqValue = request.getParameter(reqName);
			log.debug("Name = $"+reqName+"$ value = $"+reqValue+"$");
		}
		log.debug("############################################");
	}
	
	/** Iterates over a <code>Hashtable</code> and prints
	 * the object stored within it with the key value that
	 * is used for the look up.
	 */
	public static void printHashKeyObjects(String Header, Hashtable table) {
		log.debug(Header);
		if(table != null){
			Enumeration keys = table.keys();
			Object key;
			Object obj;
			while(keys.hasMoreElements()){
				key = keys.nextElement();
				obj = table.get(key);
				log.debug("key = "+key+" objects: "+obj);
			}
		}
	}
	
	/**
	 * Writes the bean to the log at debug level.
	 * Note that the method will return immediately if debug
	 * is not enabled.
	 *
	 * @param aBean the <code>IData</code> to be written to the log.
	 */
	public static void printVerboseBeanTree(IData aBean) {
		if(log.isDebugEnabled()) {
			log.debug(aBean.toString());
		}
	}
	
	/**
	 * Creates an <code>IDsQuery</code> matching the LeadHeaderKey and
	 * PartnerKey values found in the request.
	 * @return the joined <code>IDsQuery</code>
	 */
	public static IDsQuery querifyRequest()
		throws ICCException {

		ArrayList fields = new ArrayList();
		IDsQuery qf = null;
		String qs = null;
		
		qf = QueryHelper.newWhereClause("LeadHeaderKey", 
			DsQueryOperators.EQUALS, getQueryListFromRequest(
				"LeadHeaderKey"));
		fields.add(qf);
		
		qf = QueryHelper.newWhereClause("PartnerKey", 
			DsQueryOperators.EQUALS,
			getPartnerKeyListFromRequest());
		fields.add(qf);
		
		qf = QueryHelper.joinWhereClauses(DsQueryOperators.AND, fields);
		return qf;
  	}
  	
	private static List getPartnerKeyListFromRequest() throws ICCException {
		List partnerKeys = getQueryListFromRequest("PartnerKey");
		// the current LeadKey is added last and is not a partner key
		partnerKeys.remove(partnerKeys.size() - 1);
		return partnerKeys;
	}

	/**
	 * This method takes a <code>PartnerLeadListBean</code>
	 * and collects the keys of all of its partners, so they
	 * can be used to filter a query.
	 * @param pllBean containing all of the partners to be added.
	 * @return List of the partner keys, with -1 always added.
	 */
  	public static List getQueryListFromPartnerBean(PartnerLeadListBean pllBean)
  		throws ICCException {
  		ArrayList values = new ArrayList();

  		ListIterator plIter = pllBean.getIterator();
  		PartnerLeadBean partner;
  		Long key;
		
  		while(plIter.hasNext()){
  			partner = (PartnerLeadBean) plIter.next();
  			key = partner.getPartnerKey();
  			values.add(key);
  		}
  		
  		values.add(new Long(-1)); // always add none partner
  		
  		return values;	
  	}
}
