package com.selnolia.reference.apps.pricingMgr.cartpricer.controller;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.PricingCartRuleSelectionBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.reference.apps.common.controller.PaginatedListController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for paginated pricing cart rule lists. It holds the search, sort and action parameters
 * taken from the request and turns them into a PricingCartRuleSelectionBean.
 */
public abstract class PricingCartRulePaginationController extends PaginatedListController {
    /** The logger. */
    private static final Logger log = LogManager.getLogger(PricingCartRulePaginationController.class);
    	
    /** For having Search Field attributes. */
    private boolean flag = true;
    
    /** The selection bean. */
    protected PricingCartRuleSelectionBean selectionBean = null;    	
    
    /** The search field. */
    protected String searchField;
    
    /** The search field value. */
    protected String searchFieldValue;
    
    /** The search feature name. */
    protected String searchFeatureName;	
    
    /** The sort by field. */
    protected String sortByField;
    
    /** The ascending. */
    protected String ascending;

	/**
	 * The action type.
	 */
	protected String actionType;
	
    /** The controller name. */
    protected String controllerName;
    
    /** The search field feature. */
    protected String searchFieldFeature = "TargetFeature";
    
    //-----------------------------------------------------------Methods-----------------------------------------------------------------------

    /**
     * Method for setting Search list attributes on the request scope.
     */
    protected void setSearchListAttributes()throws ICCException {
        request.setAttribute("sortIndex",sortByField);
        request.setAttribute("ascending",ascending);
        request.setAttribute("SEARCH_FIELD",searchField);
        request.setAttribute("SEARCH_FIELD_VALUE",searchFieldValue);
        // SearchFeatureName is set only when it is non-empty. Otherwise this method leaves that
        // attribute unset.
        if(searchFeatureName!=null && !searchFeatureName.equals(""))
        request.setAttribute("SearchFeatureName",searchFeatureName);
    }	

    /**
     * Method for fetching search list attributes from the request scope.
     */
    protected void getSearchListAttributes()throws ICCException {
        //for setting currentList first time attributes.
        if(flag) {
            this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);
            // Parameters are read only on the first call for this instance. After that, flag stays
            // false and later calls reuse these values.
            searchField = request.getParameter("SEARCH_FIELD");
            searchFieldValue = request.getParameter("SEARCH_FIELD_VALUE");
            sortByField = request.getParameter("sortIndex");
            ascending = request.getParameter("ascending");
        	actionType = request.getParameter("ACTION_TYPE");
            if(searchFieldValue!=null) {
                searchFieldValue = searchFieldValue.trim();
            }
            searchFeatureName = request.getParameter("SEARCH_FIELD_VALUE_FeatureName");
            flag = false;    		
        }
        // This runs on every call. It maps the alias SearchPricingRuleKey to PricingRuleKey, which
        // getSelectionBean then turns into a setPricingRuleKey call.
        if (searchField != null
                && searchField.equalsIgnoreCase("SearchPricingRuleKey")) {
            searchField = "PricingRuleKey";
        }        	
    }

    /**
     * Method for initiating the search.
     */
    protected void initiateSearch()throws ICCException {
        // Order matters here: the bean is built from searchField and searchFieldValue, which the
        // previous call fills.
        getSearchListAttributes();
        selectionBean = getSelectionBean();
    }
   
    
	/**
	 * Method for getting sort index.
	 * @return sortindex
	 */
	protected String getSortField(String cacheString) 
	{
		// The sort field is cached in the session under cacheString + "_SortBy", for example
		// "rules_SortBy". The result is null if it was never stored.
		return (String) session.getAttribute(cacheString +"_SortBy");
	}
	
	/**
	 * Returns the opposite sort order of the given one.
	 * @param ascending the current sort order
	 * @return "false" if ascending is "true", otherwise "true"
	 */
	protected String swap(String ascending) 
	{
		// Only the exact string "true" yields "false". Null and everything else yields "true";
		// "TRUE" also gives "true" because equals is case-sensitive.
		String asc = new String("true");
		if(ascending==null){
            asc = "true";
        }
        else if(ascending.equals("true")) 
		{
			asc = "false";
		}
		return asc;
	}	    

	

	/**
	 * Method for getting selection bean.
	 * @return the selection bean
	 */
	protected PricingCartRuleSelectionBean getSelectionBean()throws ICCException{
	    // The field is replaced with a fresh bean on each call, so criteria from an earlier search
	    // do not carry over.
	    selectionBean = new PricingCartRuleSelectionBean();
	    return getSelectionBean(selectionBean,searchField,searchFieldValue);
	}
			
	/**
	 * Initialize selection criteria bean based on search field name and search field value.
	 * 
	 * @param selectionBean
	 * @param searchFieldName
	 * @param searchFieldValue
	 * @return selection criteria bean
	 * @throws ICCException	 	
	 */
	protected PricingCartRuleSelectionBean getSelectionBean(PricingCartRuleSelectionBean selectionBean, String searchFieldName, String searchFieldValue) throws ICCException {
		// No criteria are set when the name is null or the value is null or empty, and the bean is
		// returned unchanged.
		if(searchFieldName!=null && searchFieldValue!=null && !searchFieldValue.equals("")) {
			if(searchFieldName.equals("EFFECTIVE_DATE")) {
				// EFFECTIVE_DATE ignores searchFieldValue and reads the separate month, day and
				// year parameters instead.
				Timestamp temp = getDateFromRequest();
				if (temp != null) {
					selectionBean.setEffectiveDate(temp);
				}
			}
			else if ("TargetSku".equals(searchFieldName)) {
				selectionBean.setTargetSku(searchFieldValue);
			}
			else if (searchFieldFeature.equals(searchFieldName)) {
				// A non-numeric value becomes -1 instead of failing the search.
				try {
					selectionBean.setTargetFeature(new Long(searchFieldValue));
				}
				catch (NumberFormatException ex) {
					selectionBean.setTargetFeature(new Long(-1L));
				}
			}
			else {
				// Any other field name maps to set<FieldName> among the bean's declared methods,
				// for example "PricingRuleKey" to setPricingRuleKey. Only String, Long and Boolean
				// parameters get an argument.
				Class beanClass = selectionBean.getClass();
				Class[] parameterType = null;
				Long key = null; 
				Boolean is = null;
				Object arg[] = null;
				String methodName = "set"+ searchFieldName;
				try {
					Method[] methods = beanClass.getDeclaredMethods();
					for (int i = 0; i < methods.length; i++) {
			            if (methodName.equals(methods[i].getName())) {
							Class[] clss = methods[i].getParameterTypes();
							String className = clss[0].getName();
							if (className.equals("java.lang.String")) {
			            		parameterType = new Class[]{String.class};
			            		arg = new Object[]{searchFieldValue.trim()};
							}else if (className.equals("java.lang.Long")) {
										try {
			            		parameterType = new Class[]{Long.class};
											key = new Long(searchFieldValue);
										}
										catch (NumberFormatException ex) {
											// A non-numeric value for a Long setter becomes -1
											// instead of failing the search.
											key = new Long(-1L);
										}
			            		arg = new Object[]{key};													
							}else if (className.equals("java.lang.Boolean")) {
			            		parameterType = new Class[]{Boolean.class};                           
			            		is = Boolean.valueOf(searchFieldValue);
			            		arg = new Object[]{is};
							}
					        Method m = beanClass.getMethod(methodName, parameterType);
				            m.invoke(selectionBean, arg);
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
		}
		return selectionBean;
	}
	
	/**
	 * Method getDateFromRequest.
	 * This method is used to fetch the effective date from request parameters.
	 * 
	 * @return Timestamp
	 * @throws ICCException
	 */
	protected static Timestamp getDateFromRequest()throws ICCException {
		SelnoliaRequest request = SelnoliaAppEnv.getRequest();
		String startmm = request.getParameter("SEARCH_FIELD_VALUE_EffectiveDateFieldMonth");
		String startdd = request.getParameter("SEARCH_FIELD_VALUE_EffectiveDateFieldDate");
		String startyy = request.getParameter("SEARCH_FIELD_VALUE_EffectiveDateFieldYear");
		// Only the month is checked for presence. The day and year must then be numeric, or new
		// Integer throws NumberFormatException.
		if(startmm!=null && !startmm.equalsIgnoreCase("")) {
			int month = (new Integer(startmm).intValue());
			int day = (new Integer(startdd).intValue());
			int year = (new Integer(startyy).intValue());
			// GregorianCalendar months are zero-based, so a month parameter of 2 means March. The
			// time is midnight in the default time zone.
			Timestamp effDate  = new Timestamp(new GregorianCalendar(year,month,day,0,0,0).getTime().getTime());
			return effDate;
		}
		else 
			return null;
	}	
}
