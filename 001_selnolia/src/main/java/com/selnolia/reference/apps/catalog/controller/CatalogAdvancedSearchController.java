/*
 * Runs the catalog advanced-search page. The current search terms travel between requests as the
 * encoded value of an advanced-search breadcrumb at the end of the breadcrumb trail. execute takes
 * the trail, pops that crumb and decodes it into a term list, then changes the list according to
 * the OP parameter: it adds, removes or clears a term, or rebuilds the category, price and
 * supersession filters from request parameters. It then encodes the list into a fresh crumb
 * appended to the trail, and either forwards to the JSP or redirects to catDisplayStyle. Field
 * keys for terms come from the index set of the SessionContext built in the constructor.
 */
package com.selnolia.reference.apps.catalog.controller;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.appservices.productService.IBizFeature;
import com.selnolia.api.appservices.productService.IBizFeatureList;
import com.selnolia.api.appservices.productService.IBizFeatureType;
import com.selnolia.api.appservices.productService.IBizFeatureTypeList;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.IBizProductCategoryList;
import com.selnolia.api.appservices.search.SearchTerm;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.appservices.search.configuration.SearchFieldConfiguration;
import com.selnolia.api.appservices.uiComponent.BreadCrumbs;
import com.selnolia.api.appservices.uiComponent.IBreadCrumb;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.catalog.CatalogUtils;
import com.selnolia.reference.appservices.productService.uiComponent.AdvancedSearchBreadCrumb;
import com.selnolia.reference.appservices.uiComponent.BreadCrumbHelper;
import com.selnolia.reference.appservices.uiComponent.DefaultRootBreadCrumb;
import com.selnolia.reference.appservices.uiComponent.IBreadCrumbType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CatalogAdvancedSearchController extends ForwardController
{
	private static final Logger log = LogManager.getLogger(CatalogAdvancedSearchController.class);

	public static final String PAGE_TYPE = "Catalog";
    
	/**
	 * Read from the ProductMgr.SearchAdmin.indexSetName preference and trimmed; it names the index
	 * set the SessionContext is opened on.
	 */
	protected String catalogIndexsetName = null;
	
	/**
	 * Any failure opening the SessionContext is wrapped in ICCException, so the controller cannot
	 * be built without one. Registering both factories lets BreadCrumbs.getInstance create the
	 * advanced-search and default-root crumbs used below.
	 */
	public CatalogAdvancedSearchController() throws ICCException
	{
		catalogIndexsetName = LegacyPreferences.getString("ProductMgr.SearchAdmin.indexSetName");
		if(catalogIndexsetName != null) catalogIndexsetName = catalogIndexsetName.trim();
		
		try
		{
			cntx = new SessionContext(catalogIndexsetName);
		}
		catch(Exception e) { throw new ICCException(e); }
		
		BreadCrumbs.registerFactory(new AdvancedSearchBreadCrumb());
		BreadCrumbs.registerFactory(new DefaultRootBreadCrumb());
	}


	/**
	 * The order is required: extractStateFromLastBreadCrumb removes the old advanced-search crumb
	 * from the list, so processBreadCrumb can append the updated one without doubling it. A
	 * missing or blank OP only redisplays the page. The term operations, and any OP value not
	 * listed, fall through to the shared tail that updates filters, rebuilds the crumb and calls
	 * the JSP. removeActionBrowse adds nothing, so actionBrowse is simply not set.
	 */
	public void execute() throws ControllerException, ICCException, IOException 
	{
		List breadCrumbList = processParameters();
		List allTerms = extractStateFromLastBreadCrumb(breadCrumbList);
		String OP = request.getParameter("OP");
		if(OP == null || OP.trim().length() == 0)
		{
			processBreadCrumb(breadCrumbList, allTerms);
			callJSP();
			return;
		}
		else if(OP.equals("search"))
		{
			// Filters are applied before the crumb is built, so the encoded terms carry the new
			// category and price values.
			updateFilters(allTerms);
			processBreadCrumb(breadCrumbList, allTerms);
			response.localRedirect(request, "catDisplayStyle");
			//redirect to catalog browse instead of calling the JSP
			return;
		}
		else if(OP.equals("newSearch"))
		{
			// newSearch drops the previous trail, so only the new advanced-search crumb (plus a
			// root, if one is added) is stored.
			breadCrumbList.clear();
			updateFilters(allTerms);
			processBreadCrumb(breadCrumbList, allTerms);
			response.localRedirect(request, "catDisplayStyle");
			//redirect to catalog browse instead of calling the JSP
			return;
		}
		else if(OP.equals("_bcc_"))
		{
			// _bcc_ skips updateFilters, so the terms go back exactly as decoded from the trail.
			processBreadCrumb(breadCrumbList, allTerms);
			response.localRedirect(request, "catDisplayStyle");
			return;
		}
		else if(OP.equals("addTerm"))
		{
			processAddTerm(allTerms);
		}
		else if(OP.equals("removeTerm"))
		{
			processRemoveTerm(allTerms);
		}
		else if(OP.equals("clearTerm"))
		{
			processClearTerm(allTerms);
		}
		else if(OP.equals("addActionBrowse"))
		{
			request.setAttribute("actionBrowse", Boolean.TRUE);
		}
		else if(OP.equals("removeActionBrowse"))
		{
			
		}
		
		updateFilters(allTerms);
		processBreadCrumb(breadCrumbList, allTerms);
		callJSP();
	}
	
	/**
	 * Sets the currencyCode attribute for the page and returns the current trail. Any exception,
	 * including a NullPointerException from a null currency code, becomes an ICCException with the
	 * localized pricing-configuration message.
	 */
	protected List processParameters() throws ICCException
	{
		try
		{
			//get currency
			Long currencyCode = APIPriceListAttribute.getCurrentCurrencyCode();
			String currencyCodeStr = AppsLookupHelper.getCurrencyForCode(currencyCode.intValue());
			request.setAttribute("currencyCode", currencyCodeStr);
			List breadCrumbList = BreadCrumbHelper.getCurrentBreadCrumbs();
			return breadCrumbList;
		}
		catch(Exception e) { ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.catalog.CatalogResourceBundle");
		                     String err = bundle.getString("ERR_MSG_CATALOG_ERR_CONFIG_PRICING"); 
		                     throw new ICCException(err, e); 
		}
	}
	
	/**
	 * Only a last crumb of advanced-search type carries terms; it is cast to
	 * AdvancedSearchBreadCrumb, decoded, and removed from the list. For example, [root, advSearch]
	 * returns the decoded terms and leaves [root]. An empty or null trail, or a different last
	 * crumb, gives an empty list, never null.
	 */
	protected List extractStateFromLastBreadCrumb(List breadCrumbList)
	{
		List toReturn = null;
		if(breadCrumbList == null || breadCrumbList.size() <= 0) { }
		else
		{
			int lastIdx = breadCrumbList.size()-1;
			IBreadCrumb bc = (IBreadCrumb) breadCrumbList.get(lastIdx);
			if(bc.getType().equals(IBreadCrumbType._BREAD_CRUMB_TYPE_ADVANCED_SEARCH_))
			{
				toReturn = ((AdvancedSearchBreadCrumb) bc).decodeAllTerms(bc.getValue());
				breadCrumbList.remove(lastIdx);
			}
		}
		
		if(toReturn == null) { toReturn = new ArrayList(); }
		return toReturn;
	}
	
	/**
	 * Exposes the terms to the JSP both as the list and as the encoded string, then stores the
	 * trail with a new advanced-search crumb whose value is that string. Any failure is wrapped in
	 * ICCException.
	 */
	protected void processBreadCrumb(List breadCrumbList, List allTerms) throws ICCException
	{
		String allTermsString = AdvancedSearchBreadCrumb.encodeTerms(allTerms);
		request.setAttribute("allTermsString", allTermsString);
		request.setAttribute("allTerms", allTerms);
		
		try
		{
			if(!BreadCrumbHelper.wasThereAnyBreadCrumb())
			{
				IBreadCrumb bc = getRootBreadCrumb();
				// Index 0 places the root ahead of every other crumb.
				if(bc != null) breadCrumbList.add(0, bc);
			}

		    ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.catalog.CatalogResourceBundle");
		    String bcName = bundle.getString("BREAD_CRUMB_NAME_ADVANCED_SEARCH");
		    
		    String dispStyle = request.getParameter("DispStyle");
		    // The DispStyle parameter wins; if it is absent, the cached value is used. Whichever
		    // value is found is cached again and passed to link as "DispStyle=value". If neither
		    // exists, link receives null params.
		    if(dispStyle == null)
			 dispStyle = (String) CatalogUtils.getCache().get(CatalogDisplayStyleController.SESSION_CACHED_DISP_STYLE);
			
			if(dispStyle != null)
			{
			 CatalogUtils.getCache().put(CatalogDisplayStyleController.SESSION_CACHED_DISP_STYLE, dispStyle);
			 dispStyle = "DispStyle="+dispStyle;
			}
			
			String actionString = link("catalog","catAdvancedSearch",dispStyle);
			
			IBreadCrumb bc = BreadCrumbs.getInstance(IBreadCrumbType._BREAD_CRUMB_TYPE_ADVANCED_SEARCH_, allTermsString, null, bcName);
			bc.setClassActionString(actionString); 
			
			breadCrumbList.add(bc);
			
			BreadCrumbHelper.useBreadCrumbs(breadCrumbList);
		}
		catch(Exception e) { throw new ICCException("Error generation breadCrumbs from terms",e); }
	}
	
	/**
	 * Reads field, condition, term and weight from the request. A missing or non-numeric weight,
	 * or a null field, throws inside the try block.
	 */
	protected void processAddTerm(List allTerms)
	{
		String field = request.getParameter("field");
		String condition = request.getParameter("condition");
		String term = request.getParameter("term");
		String weight = request.getParameter("weight");
		SearchTerm st = new SearchTerm();
		
		try
		{
			st.setFieldName(field);
			st.setValue(term);
			// If any step here throws, the term is dropped and nothing is appended.
			st.setWeight( Double.parseDouble(weight) );
			mapCondition(condition, st);
			SearchFieldConfiguration sconf = cntx.getIndexSet().getSearchFieldConfiguration("AssignedVisibleFtr");
			// For the visible-feature field, the feature ID becomes the value and the typed text
			// is kept as the featurePath parameter, with parsing off. Every other field's value is
			// parsed.
			if(field.equals(sconf.getKey()))
			{
				String featureID = request.getParameter("featureID");
				st.setValue(featureID);
				
				st.setParameter("featurePath", term);
				st.setNeedParsing(false);
			}
			else st.setNeedParsing(true);
		}
		catch(Exception e) { return; }
		
		if(allTerms == null) allTerms = new ArrayList();
		allTerms.add(st);
	}
	
	/**
	 * termID is a zero-based index. A missing, non-numeric or negative ID, or one at or beyond the
	 * list size, is ignored. With three terms, termID 3 does nothing and termID 1 removes the
	 * second term.
	 */
	protected void processRemoveTerm(List allTerms)
	{
		String sTermID = request.getParameter("termID");
		int termID = -1;
		try
		{
			termID = Integer.parseInt(sTermID);
			if(termID < 0) return;
		}
		catch(Exception e) { return; }
		
		if(allTerms == null) return;

		if(allTerms.size() <= termID) return;
		
		// termID is a primitive int, so this is List.remove(int) by position, not removal by equal
		// object.
		allTerms.remove(termID);
	}
	
	/**
	 * Expects a non-null list; execute always passes one, because extractStateFromLastBreadCrumb
	 * never returns null.
	 */
	protected void processClearTerm(List allTerms)
	{
		allTerms.clear();
	}
	
	/**
	 * A null condition means prefer. must and mustNot also set type 3, while prefer leaves the
	 * type unchanged. Any other string leaves both condition and type untouched.
	 */
	protected void mapCondition(String condition, SearchTerm st) throws SelnoliaException
	{
		// condition codes: 0 = prefer, 1 = must, 2 = must not; type 3 = boolean clause
		if(condition == null) { st.setCondition(0); return; }
		if(condition.equals("must"))
		{
			log.debug(" MUST CONDITION ---> on "+st.getFieldName()+" Value= "+st.getValue());
			st.setType(3);
			st.setCondition(1);
			
		}
		else if(condition.equals("mustNot"))
		{
			log.debug(" MUST_NOT CONDITION ---> on "+st.getFieldName()+" Value= "+st.getValue());
			st.setType(3);
			st.setCondition(2);
		}
		else if(condition.equals("prefer"))
		{
			log.debug(" PREFER CONDITION ---> on "+st.getFieldName()+" Value= "+st.getValue());
			st.setCondition(0);
		}
	}
	
	/**
	 * Runs the category, price and supersession updates in that order on the same list.
	 */
	protected void updateFilters(List allTerms)
	{
		if(allTerms == null) allTerms = new ArrayList();
		updateCategoryFilter(allTerms);
		updatePriceFilter(allTerms);
		updateIncludeSuperseded(allTerms);
	}
	
	/**
	 * Finds the first term on the AssignedPC field. If categoryIDs is non-blank, that term is
	 * updated in place; otherwise it is removed. break stops at that first match.
	 */
	protected void updateCategoryFilter(List allTerms)
	{
		String path = request.getParameter("categoryPath");
		String IDs = request.getParameter("categoryIDs");
		
		SearchFieldConfiguration sconf = cntx.getIndexSet().getSearchFieldConfiguration("AssignedPC");
		int i = 0;
		for(i=0; i<allTerms.size(); i++)
		{
			SearchTerm st = (SearchTerm) allTerms.get(i);
			if(st.getFieldName().equals(sconf.getKey()))
			{
				if(IDs != null && IDs.trim().length() > 0)
				{
				 st.setValue(IDs);
				 st.setParameter("categoryPath", path);
				 st.setNeedParsing(true);
				}
				else
				{
					allTerms.remove(i);
				}
				break;
			}
		}
		
		// After the loop, i is the matched index, or the list size if nothing matched. With [A,
		// cat, B] and IDs "12", i is 1, so nothing is appended. With no match, i equals the size
		// and a new required type-3 term is added.
		if(IDs != null && IDs.trim().length() > 0)
		{
		 if(allTerms.size() == 0 || i >= allTerms.size())
		 {
			SearchTerm st = new SearchTerm();
			st.setFieldName(sconf.getKey());
			st.setValue(IDs);
			st.setParameter("categoryPath", path);
			st.setNeedParsing(true);
			st.setIsRequired(true);
			st.setType(3);
			allTerms.add(st);
		 }
		}
		
	}

	/**
	 * Terms whose field name starts with the price key are matched, which includes the key+"_"
	 * names created below. OP 2 terms take priceFrom and OP -2 terms take priceTo, and a blank
	 * bound removes its term. The flags keep a new term from being added when one already existed.
	 */
	protected void updatePriceFilter(List allTerms)
	{
		String priceFrom = request.getParameter("priceFrom");
		String priceTo = request.getParameter("priceTo");
		boolean bPriceFrom = false;
		boolean bPriceTo = false;
		boolean bRefreshFilter = false;
		
		// term OP 2 is the lower bound (>=), -2 the upper bound (<=); type 2 is a range clause
		SearchFieldConfiguration sconf = cntx.getIndexSet().getSearchFieldConfiguration("price");
		for(int i=0; i<allTerms.size(); i++)
		{
			SearchTerm st = (SearchTerm) allTerms.get(i);
			if(st.getFieldName().startsWith(sconf.getKey()))
			{
				if(st.getOP() == 2)
				{
					if(priceFrom == null || priceFrom.trim().length() == 0)
					{
						// Stepping i back makes the loop re-examine the element that slid into
						// this position.
						allTerms.remove(i--);
					}
					else
					{
					 st.setValue(priceFrom);
					}
					bPriceFrom = true;
					bRefreshFilter = true;
				}
				else if(st.getOP() == -2)
				{
					if(priceTo == null || priceTo.trim().length() == 0)
					{
						allTerms.remove(i--);
					}
					else
					{
					 st.setValue(priceTo);
					}
					bPriceTo = true;
					bRefreshFilter = true;
				}
			}
		}
		
		//if previous price was not >= then add it
		if(priceFrom != null && priceFrom.trim().length() != 0 && !bPriceFrom)
		{
			SearchTerm st = new SearchTerm();
			st.setFieldName(sconf.getKey()+"_");
			st.setValue(priceFrom);
			st.setType(2);
			st.setNeedParsing(false);
			st.setOP(2);
			allTerms.add(st);
			bRefreshFilter = true;
		}	
		
		if(priceTo != null && priceTo.trim().length() != 0 && !bPriceTo)
		{
			SearchTerm st = new SearchTerm();
			st.setFieldName(sconf.getKey()+"_");
			st.setValue(priceTo);
			st.setType(2);
			st.setNeedParsing(false);
			st.setOP(-2);
			allTerms.add(st);
			bRefreshFilter = true;
		}
		
	}
	
	/**
	 * includeSuperseded counts as true only for the exact string "true". The result goes into the
	 * catalog cache rather than into the term list.
	 */
	protected void updateIncludeSuperseded(List allTerms)
	{
		String sSupersession = request.getParameter("includeSuperseded");
		
		Boolean applySupersession = (sSupersession == null || !sSupersession.equals("true"))?Boolean.FALSE:Boolean.TRUE;
		CatalogUtils.getCache().put("includeSuperseded", applySupersession);
	}
	
	/**
	 * Sorts keys by marker: the text after "ft_" becomes a feature-type key, the text after "f_" a
	 * feature key, and anything else is parsed as a Long category key. Unparsable keys are skipped
	 * silently. Each group is loaded with one EQUALS query on its key list, and names are stored
	 * under the same prefixed form. For example, ["f_7", "ft_3", "42", "abc"] can yield entries
	 * for "f_7", "ft_3" and "42". A null map throws ICCException, and null or empty keys leave the
	 * map unchanged.
	 */
	protected void fillKeyNameMap(Map aKeyNameMap, List aKeys) throws ICCException
	{
		if(aKeyNameMap == null) throw new ICCException("Runtime error: need to provide a map object.");
		if(aKeys != null && aKeys.size() > 0)
		{
		 List catKeys = new ArrayList();
		 List ftKeys = new ArrayList();
		 List ftrKeys = new ArrayList();

		 for(int i=0; i<aKeys.size(); i++)
		 {
			String key = (String) aKeys.get(i);
			int idx = -1;
			// indexOf finds the marker anywhere in the key, not only at its start, and everything
			// after it is kept.
			if((idx = key.indexOf("ft_")) >= 0)
			{
				ftKeys.add( key.substring(idx+"ft_".length()) );
			}
			else if((idx = key.indexOf("f_")) >= 0)
			{
				ftrKeys.add( key.substring(idx+"f_".length()) );
			}
			else
			{
			  try
			  {
				Long k = new Long(key);
				catKeys.add(k);
			  }catch(Exception e) { }
			}
		 }
		 
		 if(ftrKeys.size() > 0)
		 {
			IDsQuery dq = QueryHelper.newWhereClause("FeatureKey", DsQueryOperators.EQUALS, ftrKeys);
			IBizFeatureList featureList = (IBizFeatureList) OMWrapper.getObject(IBizFeatureList.class);
			if(dq != null) featureList.restore(null, dq);
			
			List features = featureList.getFeatures();
			for(int i=0; i<features.size(); i++)
			{
				IBizFeature feature = (IBizFeature) features.get(i);
				aKeyNameMap.put("f_"+feature.getFeatureKey().toString(), feature.getName());
			}
		 }
		 
		 if(ftKeys.size() > 0)
		 {
			IDsQuery dq = QueryHelper.newWhereClause("FeatureTypeKey", DsQueryOperators.EQUALS, ftKeys);
			IBizFeatureTypeList featureTypeList = (IBizFeatureTypeList) OMWrapper.getObject(IBizFeatureTypeList.class);
			if(dq != null) featureTypeList.restore(null, dq);
			
			List featureTypes = featureTypeList.getFeatureTypes();
			for(int i=0; i<featureTypes.size(); i++)
			{
				IBizFeatureType featureType = (IBizFeatureType) featureTypes.get(i);
				aKeyNameMap.put("ft_"+featureType.getFeatureTypeKey().toString(), featureType.getName());
			}
		 }
		 
		 if(catKeys.size() > 0)
		 {
			IDsQuery dq = QueryHelper.newWhereClause("ProductCategoryKey", DsQueryOperators.EQUALS, catKeys);
			IBizProductCategoryList catList = (IBizProductCategoryList) OMWrapper.getObject(IBizProductCategoryList.class);
			if(dq != null) catList.restore(null, dq);
			
			List cats = catList.getProductCategories();
			for(int i=0; i<cats.size(); i++)
			{
				IBizProductCategory cat = (IBizProductCategory) cats.get(i);
				aKeyNameMap.put(cat.getProductCategoryKey().toString(), cat.getName());
			}
			
		 }
		}
	}
	
	/**
	 * Strips one trailing '*' and splits on '/'. StringTokenizer skips empty segments, so
	 * "12//34*" gives ["12", "34"]. The path must be non-empty, because charAt(length-1) throws on
	 * an empty string.
	 */
	protected List parseKeyPath(String aKeyPath)
	{
		List l = new ArrayList();
		if(aKeyPath.charAt(aKeyPath.length()-1) == '*')
		{
			aKeyPath = aKeyPath.substring(0, aKeyPath.length()-1);
		}
		
		StringTokenizer st = new StringTokenizer(aKeyPath, "/");
		while(st.hasMoreElements()) l.add(st.nextElement());
		return l;
	}

	protected String link(String app, String cmd, String params) throws IOException
	{
		// The request and response come from SelnoliaAppEnv, not from the controller fields.
		SelnoliaRequest request = SelnoliaAppEnv.getRequest();
		HttpServletResponse response = SelnoliaAppEnv.getResponse();
		String url = request.constructAppURL(app, cmd, params);
		// encodeURL lets the servlet container add the session ID when cookies are not in use; the
		// result serves as the crumb's action string.
		url = response.encodeURL(url);
		return url;
	}

	
	/**
	 * The request's returnURL is used only when it is non-blank and passes isWebURL; otherwise the
	 * catalog landing URL is used. rootBreadCrumbName, which may be null, serves as both value and
	 * display name.
	 */
	protected IBreadCrumb getRootBreadCrumb() throws ICCException
	{
		IBreadCrumb bc = null;
		
		String returnURL = request.getParameter("returnURL");
		String rootBreadCrumbName = request.getParameter("rootBreadCrumbName");
		if(returnURL == null || returnURL.trim().length() == 0 || !isWebURL(returnURL))
		{
		 returnURL = BreadCrumbHelper.constructBreadCrumbURL("catalog", "catLanding", null);
		}
		
		try
		{
			bc = BreadCrumbs.getInstance(IBreadCrumbType._BREAD_CRUMB_TYPE_DEFAULT_ROOT_, rootBreadCrumbName, returnURL, rootBreadCrumbName);
			bc.setRootBreadCrumb(true);
			return bc;
		}
		catch(Exception e) { throw new ICCException("Error getting the instance of root breadcrumb",e); }
	}

	private static boolean isWebURL(String url)
	{
		String u = url.trim();
		int colon = u.indexOf(':');
		if(colon < 0) return true;
		for(int i=0; i<colon; i++)
		{
			char c = u.charAt(i);
			if(c == '/' || c == '?' || c == '#') return true;
		}
		String scheme = u.substring(0, colon);
		return scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https");
	}
	

	/**
	 * Created in the constructor; its index set supplies the field keys used for the
	 * AssignedVisibleFtr, AssignedPC and price terms.
	 */
	protected SessionContext cntx = null;
}
