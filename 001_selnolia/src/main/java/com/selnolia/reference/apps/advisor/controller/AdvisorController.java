/*
 * Drives a multi-page product questionnaire. Each request is turned into a numeric flag from
 * request parameters and session state. A matching handler then moves a Path of answered States
 * forward, back or in place, and chooses the next query page key. The page bean and product search
 * are then prepared, and the request is forwarded to a template. Per-request data lives in
 * instance fields (flag, pth, nextQPKey, nextIndex, breadcrumbs, csb), so getAndAnalyzeParameters
 * must run before the handlers, and generatePage must run before doProducts because the search
 * reads csb. The path, start state, last-page marker, previous command and next page key carry
 * between requests in session attributes.
 */
package com.selnolia.reference.apps.advisor.controller;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.ICartDefaults;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.pricingMgr.PriceCheckAPI;
import com.selnolia.api.appservices.productService.IBizCondition;
import com.selnolia.api.appservices.productService.IBizFilter;
import com.selnolia.api.appservices.productService.IBizFilterList;
import com.selnolia.api.appservices.productService.IBizProductList;
import com.selnolia.api.appservices.productService.IBizQueryPage;
import com.selnolia.api.appservices.productService.IBizQuestionnaire;
import com.selnolia.api.appservices.search.SearchTerm;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.appservices.search.exception.IndexRepositoryException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.appservices.advisorServices.Fact;
import com.selnolia.appservices.advisorServices.Path;
import com.selnolia.appservices.advisorServices.SearchableCondition;
import com.selnolia.appservices.advisorServices.State;
import com.selnolia.appservices.advisorServices.Wizard;
import com.selnolia.appservices.advisorServices.WizardConst;
import com.selnolia.appservices.advisorServices.WizardUtils;
import com.selnolia.bean.simple.WizardAnswerSelectedLogBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaDispatcher;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.advisor.bean.PresConditionSetBean;
import com.selnolia.reference.apps.catalog.CatalogUtils;
import com.selnolia.reference.apps.savedList.SavedListUtils;
import com.selnolia.reference.appservices.productService.controller.CatalogSearchResultController;
import com.selnolia.reference.appservices.productService.controller.SearchResultBuilder;
import com.selnolia.reference.appservices.productService.search.searcher.AdvancedProductSearcher;
import com.selnolia.reference.appservices.productService.search.searcher.CatalogBizLogic;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Hits;

/**
 * Controller for product list (query page) pages. 
 */
public class AdvisorController extends CatalogSearchResultController implements WizardConst 
{
    private final static org.apache.logging.log4j.Logger log = org.apache.logging.log4j.LogManager.getLogger(AdvisorController.class);
	public static final String PAGE_TYPE = "Catalog";

	/**
	 * Request class set by getAndAnalyzeParameters and read by the switch in execute: -101 and
	 * -100 restart, -5 and -1 go back by breadcrumb, -4 refreshes, -2 finishes, 1 advances, 3
	 * redisplays, 4 sorts and 5 adds to cart; any other value goes to doDefault.
	 */
	int flag =0;
	/**
	 * Copied from the session attribute advisor.lastPage; TRUE means the previous response was the
	 * results-only last page, so the redisplay handlers set a null next page key.
	 */
	Boolean lastpage = Boolean.FALSE;
	String fromPage=null;
	String qpKey=null;
	String command=null;
	String prevCommand=null;
	/**
	 * Breadcrumb position parsed from advisorCrumb in doBreadcrumb; reset to null at the start of
	 * each request.
	 */
	Integer crumb=null;
        /** pathIndex ******      logic           *
          * -1000          "starting again"     *
          * 0              "start with nextQPK" *
          * k              "follow pth at k"    *
          * pth.lastIndex  "just refresh"       *
          ***********************************/
	Long pageIndex = new Long(-1000); 
	
	State currPicks = null;		//picks from last page only
	State stState = null;  			//used only if Start State is specified for Product Advisor
	State genState = null;
	/**
	 * Path position of the page about to be shown; generatePage passes it to
	 * makePresConditionSetBean, or stores it as the pathIndex on the last page.
	 */
	int nextIndex = 0;
        /**
         * Query page to show next; null makes generatePage build the results-only last page
         * instead of a question page.
         */
        Long nextQPKey = null;
	/**
	 * Working copy cloned from the session path; handlers shorten or extend it, and execute writes
	 * it back to the session only after a continue.
	 */
	Path pth = null;
	Path path=null;
	AdvisorUtils au = new AdvisorUtils();
    PresConditionSetBean csb = new PresConditionSetBean();
    IBizQueryPage qpb =null;
    List breadcrumbs = null;    //bread crumb list
	IBizProductList plBean; 
	
	/**
	 * Chooses the search-engine product lookup in doProducts; being static, it applies to every
	 * controller instance at once.
	 */
	protected static boolean useSearchEngine = true;
	protected boolean applyDynamicPricing = false;
	protected String catalogIndexsetName = null;
	/**
	 * Static and volatile: each constructor fully configures a new DataContext before publishing
	 * it with one assignment, so getResultListBuilder sees a complete context, namely the one from
	 * the most recently built controller.
	 */
	protected static volatile DataContext dc;
	protected ResourceBundle resourceBundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.catalog.CatalogResourceBundle");
	
    /**
     * Reads advisor preferences once per instance. Dynamic pricing is on unless the property
     * exists and is not "on", so a missing property enables it. Record cap and page size fall back
     * to 5000 and 20 when the property is missing or not an integer, because
     * Integer.parseInt(null) also throws NumberFormatException.
     */
    public AdvisorController() throws ICCException
    {   
		qpb=(IBizQueryPage) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizQueryPage");
		
		String sDynaPricing = LegacyPreferences.getProperty("BusinessRule.C3_Advisor.applyDynamicPricing");
		if ((sDynaPricing != null) && ( ! sDynaPricing.equalsIgnoreCase("on"))) {
			applyDynamicPricing = false;
		} else {
			applyDynamicPricing = true;
		}	

		int maxCount = 5000;
		String sMaxCount = LegacyPreferences.getProperty("BusinessRule.C3_Advisor.advisorMaxRecordCount");
		try {
			maxCount = Integer.parseInt(sMaxCount);
		} catch (NumberFormatException e) {
		  // no big deal : use default value
		}

		int pageSize = 20;
		String sPageSize = LegacyPreferences.getProperty("BusinessRule.C3_Advisor.advisorPageSize");
		try {
			pageSize = Integer.parseInt(sPageSize);
		} catch (NumberFormatException e) {
		  // no big deal : use default value
		}

		DataContext newDc = new DataContext(); 
		newDc.setMaxResults(maxCount);
		newDc.setNumPerPage(pageSize);
		newDc.enableAccessCheck();
		dc = newDc;
		
		/* index set name used for the catalog search */
		String tmp = LegacyPreferences.getString("ProductMgr.SearchAdmin.indexSetName");
		// Trimmed index set name used by createSessionContext; stays null when the preference is
		// absent.
		catalogIndexsetName = (tmp != null ? tmp.trim() : null);

    }//end constructor
        
        
    /**
     * Handles one request in a fixed order: classify, run the flag handler, remember the next page
     * key, build the page bean, remember the shown page, search products, then publish beans and
     * forward. The search needs the csb built by generatePage. Picks are read from pth only after
     * the handler has updated it.
     */
    public void execute() throws IOException, ICCException, ControllerException
	{ 
	    plBean=(IBizProductList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductList"); 
          IBizQuestionnaire q = (IBizQuestionnaire)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizQuestionnaire");
	    getAndAnalyzeParameters();
	    switch (flag) {
	    	case -101:	//start over using the same page map
	    	case -100:	//start at first page
	    		doStart();
	    		break;
	    	case -5:	//bread crumb at page higher than last
	    	case -1:	//back or breadcrumb
	    		doBreadcrumb();
	    		break;
	    	case -4:	//refresh
	    		doRefresh();
	    		break;
	    	case -2:	//breadcrumb to last page
	    		doFinish();
	    		break;
	    	case 1:		//normal flow
	    		doNormalFlow();
	    		// Only a continue saves the extended path; findmatches leaves the session path as
	    		// it was, so the next request starts from the old path.
	    		if (command.equals("continue")) {
		    		session.setAttribute("catalog.advisor.path", pth);
	    		}
				break;
	    	case 3:		//just sort order
	    		doNothing(); //nothing/wait page
	    		break;
	    	case 4:		//sort ordering
	    		doSort();
	    		break;
	    	case 5:		//add to cart/wishlist
				// After the add, the page is drawn as a refresh, so the questionnaire stays at the
				// same position.
				handleAddProductToCart();
		    	doRefresh();
		    	break;
	    	default:
	    		doDefault();
	    }
        
	    // Stored only when non-null, so after a last page the session keeps the earlier key that
	    // doRefresh reads back.
	    if (nextQPKey != null) {
	        session.setAttribute("advisor.nextQPKey", nextQPKey);
        }
        generatePage();
		/*
		 * If there is a back button then this ensures that you
		 * behave as if you were on the same page again.  ie if
		 * you don't sort or add to cart or hit adv on your last
		 * page then hitting back is the same as refreshing
		 */
	    if (qpKey != null) { 
	        session.setAttribute("advisor.fromPage", qpKey);
        }

        doProducts();

	    // Starts as an empty factory bean and is replaced by the picks gathered from the path only
	    // when the path has states; that call also fills picksMod.
	    IBizFilterList picks=(IBizFilterList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizFilterList");
	    List picksMod = new ArrayList();
		if (au.notEmpty(pth)) {
			picks = au.getConfigPicksFromPath(pth, picksMod);
		}

		csb.setCrumbs(breadcrumbs);

        request.setAttribute("conditionSet", csb);
        request.setAttribute("productList", plBean);
        request.setAttribute("sessionPicks", picks);
        request.setAttribute("picksMod", picksMod);
        // Saved so the next request can tell a bare reload (previous command "none") from a reload
        // after an advisor action.
        session.setAttribute("advisor.prevCommand", command);
	    // If resolving or forwarding to the configured template fails, templateError is set and
	    // the request is forwarded to the template that au.getTemplate returns for a null page.
	    try{
	        SelnoliaDispatcher rd = request.getSelnoliaDispatcher(au.getTemplate(session, qpb));
		    rd.forward(request, response);
	    } catch (Exception e){
	    	request.setAttribute("templateError","true");
	        SelnoliaDispatcher rd = request.getSelnoliaDispatcher(au.getTemplate(session, null));
		    rd.forward(request, response);
	    }
	}

	/**
	 * Turns the request into a flag. A non-blank OP overrides advisorCmd: add gives 5, bcback
	 * gives -4 and any other value gives 4. Without OP, findmatches or continue gives 1. Back
	 * gives -1, or -101 when advisorCrumb is 0, pageIndex is 0 or the path is empty. begin=yes
	 * gives -100. With a path, an explicit pathIndex gives 3, no previous command gives -100, and
	 * anything else gives -4. With no path the result is -100.
	 */
	private void getAndAnalyzeParameters() throws ICCException {
        handleShowImageFlag(false);

        //Sort flags helper to get parameters from the Request and assign them to member variables
        handleSortFlags(false);

		// Process all common parameters for search result or browse pages
		super.processParameters();

		// Reset on every request because these values are kept in fields rather than locals.
		flag = 0;
		crumb = null;
		/*
		 * doing a begin in the form means that we forget everything we had
		 * before.
		 */
		String bgn = request.getParameter("begin");
		boolean begin = false;
		if ( (bgn!=null) && (bgn.equals("yes")) ) {
			begin = true;	
		}	

		lastpage = (Boolean) session.getAttribute("advisor.lastPage");
		fromPage = (String) session.getAttribute("advisor.fromPage");

        qpKey = request.getParameter("queryPageKey");

		command = request.getParameter("advisorCmd");
		if ( (command==null) || (command.equals("")) ) {
			command = "none";
		}
		prevCommand = (String) session.getAttribute("advisor.prevCommand");
		if ( (prevCommand==null) || (prevCommand.equals("")) ) {
			prevCommand = "none";
		}

		// When pathIndex is missing or empty, pageIndex keeps its current value (initially -1000,
		// the starting-again marker); non-numeric text makes new Long throw NumberFormatException.
		String pi = request.getParameter("pathIndex");
		if ( (pi!=null) && (!pi.equals("")) ) {
			pageIndex = new Long(pi);
		}

        path = (Path)session.getAttribute("catalog.advisor.path");
        // Handlers work on the clone in pth; the session attribute is replaced only by execute
        // after a continue, or removed by doStart.
        if (path != null) pth = (Path) path.clone();
        // A start state carried on the request takes precedence over the one saved in the session.
        stState = au.getStartState(request);
        if (stState==null) {
        	stState = (State)session.getAttribute("advisor.startState");
        }

        // If OP is set, it overrides the advisorCmd even if advisorCmd = continue.
        String OP = request.getParameter("OP");
        if ((OP == null) || (OP.trim().length() ==0)) {
            if (command.equals("findmatches") || command.equals("continue")) {
                flag = 1;
            }
            else if (command.equals("back")) {
                String adCrumb = request.getParameter("advisorCrumb");
                // A back command needs advisorCrumb; without it this comparison throws
                // NullPointerException.
                if (adCrumb.equals("0")) {
                    flag = -101;
                }
                else flag = -1;
                // Example: back with advisorCrumb 2 but pathIndex 0 still ends as -101, a full
                // start-over.
                if ( (pageIndex.intValue()==0) || (!au.notEmpty(pth)) ) {
                    flag = -101;
                }
            }
            else if (begin) {
                flag = -100;
            }
            else if (au.notEmpty(pth)){ //not begin and not back and has pth
                // Example: a request with a path and pathIndex 3 but no advisorCmd or OP is a
                // redisplay (3). The same request without pathIndex, after a previous continue, is
                // a refresh (-4).
                if (pageIndex.intValue()!=-1000) {
                    flag = 3;
                }
                else if (prevCommand.equals("none")) {
                    flag = -100;
                }
                else flag = -4;
            }
            else { //not begin, not back, and no pth
                flag = -100;
            }
        } else {
            if (OP.equals("add")) {
                flag = 5;
            }
            else if (OP.equals("bcback")) {
                flag = -4;
            }
            else flag = 4;
        }

        sanityCheckForPageIndex(); //just to double-check pageIndex-flag vals
	}

	/**
	 * Builds currPicks from the picks on the request. Facts with modifier 1 are dropped, and i--
	 * keeps the index on the element that slid into the removed slot; the filter list is kept
	 * whole. queryPageKey must be numeric, because new Long(qpKey) throws on null or other text.
	 */
	private void getCurrPicks() throws ICCException {
		List filters = au.getPicks(request);
        List facts =  WizardUtils.getFactsFromFilters(filters);
        for (int i=0;i<facts.size();i++) {
        	Fact bf = (Fact) facts.get(i);
        	if (bf.getModifier().longValue() == 1) {
        		facts.remove(i--);
        	}
        }
        currPicks = new State();
        currPicks.setFilters(filters);
        currPicks.setCurrQueryPageKey(new Long(qpKey));
        currPicks.setFacts(facts);
	}

	/**
	 * Resets to the first page. With no start state, the page comes from au.getFirstPage and the
	 * path is empty. With one, the path is seeded with it, and Wizard.think chooses the next page
	 * unless the state already names one; when think returns null, the first page is used. For
	 * -101, the picks saved from the first continue (advisor.startpicks) are replayed, merged with
	 * the start state when the path holds one.
	 */
	private void doStart() throws ICCException {
		session.removeAttribute("catalog.advisor.path");
		pageIndex = new Long(0);
		if (flag == -100) pth = null;
		if (stState==null) {
			nextQPKey = au.getFirstPage();
			pth = null; 
		}
		else {
            pth  = new Path();
            pth.addState(stState);
            Wizard w = new Wizard();
            if (stState.getCurrQueryPageKey()!=null) {
                w.think(pth, stState);
                nextQPKey = stState.getCurrQueryPageKey();
            }
            else {
                nextQPKey = w.think(pth, stState);
                if (nextQPKey==null) {
                    nextQPKey = au.getFirstPage(); 
                }
            }
            au.updateLastState(pth, stState, "findmatches");
            // Reloads stState from the path so that the updated last state is the one saved to the
            // session below.
            stState=pth.getLastState();
		}
		if (stState!=null) { 
			session.setAttribute("advisor.startState",stState);	
		}

		if (flag == -101) {	//startover
			State stPicks = (State) session.getAttribute("advisor.startpicks");
			if (stPicks!=null) {
				if (au.notEmpty(pth)){
					State extStState = new State();
					if (stState!=null) { extStState.addState(stState); }
					extStState.addState(stPicks);
					pth = new Path();
					pth.addState(extStState);
				}
				else {
					pth = new Path();
					pth.addState(stPicks);
				}
			}
		}
        session.setAttribute("advisor.start",Boolean.TRUE);
        // Clears the accumulated conditions, so rewindConditions2CrumbPosition sees nothing from
        // an earlier run.
        session.setAttribute("conditionList", null);           
	}

	/**
	 * Joins the filter keys of currPicks' facts, each prefixed with "::"; for example, keys 7 and
	 * 9 give "::7::9". currPicks must already be set.
	 */
	private String printFacts() {
		StringBuffer sb = new StringBuffer();
		List temp = currPicks.getFacts();
		for (int i=0;i<temp.size();i++) {
			Fact next = (Fact) temp.get(i);			
			sb.append("::").append(next.getFilterKey());
		}
		return sb.toString();
	}

	/**
	 * Advances the questionnaire. It records the current picks and moves the path through au.goTo
	 * to pageIndex - 1 when pageIndex lies inside it, so a resubmitted earlier page replaces its
	 * own state. It then appends the new state and lets Wizard.think choose the next page.
	 */
	private void doNormalFlow() throws ICCException {
		getCurrPicks();
        if (au.notEmpty(pth) && 
            (pageIndex.intValue()>=0) && (pageIndex.intValue()<=pth.lastIndex())) {
            pth = au.goTo(pth,pageIndex.intValue() - 1); 
		}

        HashMap ht =au.collectPickedConditionFilterPairs(request);
        // Answers are logged before the path changes, and only while the trackQuestionnaireAnswers
        // preference is "on".
        recordAnswerEvents(session, ht);

        if (currPicks != null) {
	        List filters = currPicks.getFilters();
	        if (filters != null && filters.size() > 0) {
	        	// Only non-empty picks overwrite advisor.lastpicks, so a page submitted with no
	        	// choices keeps the previous ones.
	        	session.setAttribute("advisor.lastpicks", currPicks);
	        }
        }

		if (pth==null) {
	    	pth = new Path();
	    	// Picks from the first page of a fresh path are saved as advisor.startpicks, which
	    	// doStart replays on a start-over.
	    	if (command.equals("continue")) {
	        	session.setAttribute("advisor.startpicks", currPicks);
	        }
    	}
		//the first page of the path also carries the Product Advisor start state
    	if (!au.notEmpty(pth)) {
    		currPicks.addState(stState);
    	}
    	pth.addState(currPicks);

		Wizard w = new Wizard();
		nextQPKey = w.think(pth, currPicks);
      	if (currPicks != null) {
			au.updateLastState(pth, currPicks, command);
      	}
		// findmatches stays on the submitted page key and index, overriding the page the wizard
		// chose; continue moves to the next index.
		if (command.equals("findmatches")) {
			nextIndex = pageIndex.intValue();
			nextQPKey = new Long(qpKey);
		}
		else {
			nextIndex = pageIndex.intValue() + 1;
		}
		// After continue, breadcrumbs span the whole path; otherwise they end one before the last
		// state, the page still being shown.
		if (command.equals("continue")) {
			breadcrumbs = pth.getPageNames();	
		}
		else {
			breadcrumbs = pth.getPageNames(pth.lastIndex()-1);	
		}
	}

	/**
	 * Jumps back to the page named by advisorCrumb, which must be numeric. A crumb past the end of
	 * the path counts as clicking the current page. Otherwise the path is moved to the crumb, and
	 * the next page is the last state's own page, or index 0 when no state is left.
	 */
	private void doBreadcrumb() throws ICCException {
		String adCrumb = request.getParameter("advisorCrumb");
		crumb = new Integer(adCrumb);
		if (au.notEmpty(pth) && crumb.intValue()>pth.lastIndex()) {
			/*
			 * click current page
			 */
			pth = au.goTo(pth, pth.lastIndex());
			if (au.notEmpty(pth)) {
				nextIndex = pth.lastIndex();
				nextQPKey = pth.getLastState().getCurrQueryPageKey();
			}
		}
		else {
			pth = au.goTo(pth, crumb);
			if (au.notEmpty(pth)) {
				nextIndex = pth.lastIndex();
				nextQPKey = pth.getLastState().getCurrQueryPageKey();
			}
			else nextIndex = 0;
		}
		if (au.notEmpty(pth)) breadcrumbs = pth.getPageNames(pth.lastIndex()-1);
	    rewindConditions2CrumbPosition();
	}
	
    /**
     * Drops session conditions recorded at crumb positions at or beyond the crumb. It walks from
     * the end so that removals do not shift entries still to be checked. Example: crumb 2 removes
     * conditions with crumbPos 2 or more and keeps 0 and 1.
     */
    private void rewindConditions2CrumbPosition() {
	    String crumbPos=request.getParameter("advisorCrumb");
        if (null != crumbPos) {
            int pos = Integer.parseInt(crumbPos);
	        List sessionConditionList=(List)session.getAttribute("conditionList");
			if (null != sessionConditionList && (sessionConditionList.size() != 0)) {
				for (int i=sessionConditionList.size();i>0;i--){
					SearchableCondition nextCond=(SearchableCondition)sessionConditionList.get(i-1);
					if (nextCond.getCrumbPos()>pos-1){
						sessionConditionList.remove(i-1);
					}
				}
			    session.setAttribute("conditionList", sessionConditionList);  
			}
		}
	}

	/**
	 * Breadcrumb to the last page: the null page key makes generatePage build the results page,
	 * with crumbs for the full path.
	 */
	private void doFinish() throws ICCException {
		nextQPKey = null;
		nextIndex = pageIndex.intValue();
		if (au.notEmpty(pth)) {
			breadcrumbs = pth.getPageNames(pth.lastIndex());
		}
	}

	/**
	 * Redisplays the submitted page at the same index, or the results page when the previous
	 * response was already the last page; used for flag 3.
	 */
	private void doNothing() throws ICCException {
		if ( (lastpage!=null) && (lastpage.equals(Boolean.TRUE)) ) {
			nextQPKey = null;
		}
		else {
			nextQPKey = new Long (qpKey);
		}
		nextIndex = pageIndex.intValue();
		if (au.notEmpty(pth)) breadcrumbs = pth.getPageNames(pth.lastIndex());
	}

	/**
	 * Shows the page whose key was saved in the session, at the slot just after the path; with no
	 * path the index is 0. Example: lastIndex 2 gives nextIndex 3.
	 */
	private void doRefresh() throws ICCException {
		if ( (lastpage!=null) && (lastpage.equals(Boolean.TRUE)) ) {
			nextQPKey = null;
		}
		else {
			nextQPKey = (Long) session.getAttribute("advisor.nextQPKey");
		}
		nextIndex = (pth != null) ? pth.lastIndex() + 1 : 0;
		if (au.notEmpty(pth)) breadcrumbs = pth.getPageNames(pth.lastIndex());
	}

	/**
	 * Same outcome as doNothing, used for any flag the switch does not list.
	 */
	private void doDefault() throws ICCException {
		if ( (lastpage!=null) && (lastpage.equals(Boolean.TRUE)) ) {
			nextQPKey = null;
		}
		else {
			nextQPKey = new Long (qpKey);
		}
		nextIndex = pageIndex.intValue();
		if (au.notEmpty(pth)) {
			breadcrumbs = pth.getPageNames(pth.lastIndex());
		}
	}

	/**
	 * Re-sorting keeps the questionnaire position. Like doNormalFlow, it moves the path to just
	 * before pageIndex and appends the current picks. It then reshows the submitted page, or the
	 * results page after a last page, instead of asking the wizard.
	 */
	private void doSort() throws ICCException {
        if (au.notEmpty(pth) && 
            (pageIndex.intValue()>=0) && (pageIndex.intValue()<=pth.lastIndex())) {
            pth = au.goTo(pth,pageIndex.intValue() - 1); 
		}
		if ( (lastpage!=null) && (lastpage.equals(Boolean.TRUE)) ) {
			nextQPKey = null;
		}
		else {
			nextQPKey = new Long (qpKey);
		}
		nextIndex = pageIndex.intValue();
		getCurrPicks();
      	if (currPicks != null) {
      		if (pth == null) pth = new Path();
			pth.addState(currPicks);
      	}
		if (au.notEmpty(pth)) {
			breadcrumbs = pth.getPageNames(pth.lastIndex()-1);
		}
	}

	/**
	 * With a next page key, it loads that query page and builds csb from it, the path and
	 * nextIndex; products are shown only when the page's product-list flag is 1. With no key, it
	 * marks the results page, always shows products and attaches the questions and answers from
	 * the path. The lastPage session value set here is what the next request reads into lastpage.
	 */
	private void generatePage() throws ICCException {
		if (nextQPKey != null) {	          //not last page --> just show page
			qpb.setQueryPageKey(nextQPKey);
			qpb.restoreAndReturnBoolean();
	    	request.setAttribute("queryPage", qpb);
			csb = au.makePresConditionSetBean(qpb, pth, nextIndex);

	        if (nextIndex==0) csb.setFirstPage(1);
		    session.setAttribute("advisor.lastPage",Boolean.FALSE);

		    if (qpb.getProductListFlag().equals(new Long(1))) {
		    	csb.setShowProductList(1);
		    }
		    else {
		    	csb.setShowProductList(0);
		    }

		}
		else {				//last page
			csb.setLastPage(1);
			session.setAttribute("advisor.lastPage",Boolean.TRUE);
			csb.setShowProductList(1);
			csb.setPathIndex(new Long (nextIndex));
			if (pth != null) csb.setQuestionsAnswers(csb.getQAs(pth));
		}
	}
	  
	/**
	 * Returns true as soon as one condition has a feature count above zero; an empty list gives
	 * false.
	 */
	private boolean hasFeatures(List condList) {
	    boolean found=false;
	    for (int i=0;i<condList.size();i++){
  			SearchableCondition next = (SearchableCondition)condList.get(i);
  			if (next.getFeatureCount()>0) {
	  			found=true;
	  			break;
  			}
  		}
  		return found;
	    
	}

	/**
	 * Publishes the strict-match hits and the set of their prod.ID values for the list builder;
	 * nothing is set for null or zero hits. If reading a document fails, the ID set is not
	 * published, but the hits still are.
	 */
	private void setStrictHitDetailsProducts(Hits sHits) {
		if (null != sHits && sHits.length() != 0) {
			try {
				HashSet strictMatchSKUs = new HashSet(sHits.length());
				for (int i=0;i<sHits.length();i++) {
					strictMatchSKUs.add(sHits.doc(i).get("prod.ID"));
				}
				request.setAttribute("strictMatchProductSKUs", strictMatchSKUs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			request.setAttribute("strictMatchHits", sHits);
		}
	}

	/*
	 * a close match query is run when the strict matches are fewer than
	 * the configured product threshold
	 */
	private boolean executeCloseMatchQuery(Hits hits) {
		// A missing preference defaults to 9; non-numeric text throws NumberFormatException.
		// Example: with threshold 9, five strict hits trigger the close-match search and nine do
		// not.
		String closeMatchThreshold = LegacyPreferences.getString("BusinessRule.C3_Advisor.productFilterThreshold", "9");
		int threshold = new Long(closeMatchThreshold).intValue();
		log.info(" Checking for executing close match query: hits size = " + hits.length() + " Product threshold ="
				+ threshold);
		if (hits.length() >= threshold) {
			return false;
		}
		return true;
	}

	/**
	 * The stop count is the smaller of the session's stopCount (unbounded when absent or
	 * unparseable) and getSearchStopCount(). For example, a session value of 500 and a limit of
	 * 1000 give 500.
	 */
	protected SessionContext createSessionContext() throws SelnoliaException {
		SessionContext cntx = new SessionContext(catalogIndexsetName);
		cntx.setLocale(getLocale());
		cntx.setCurrency(getCurrency());
		int stopCount = Integer.MAX_VALUE;
		String sStopCount = (String) session.getAttribute("stopCount");
		if (sStopCount != null) {
			try {
				stopCount = Integer.parseInt(sStopCount);
			} catch (Exception e) {
			  // use default value
			}
		}
		stopCount = Math.min(stopCount, getSearchStopCount());
		cntx.setStopCount(new Long(stopCount));
		List prl = getPriceLists();
		cntx.setPriceListKeys(prl);
		return cntx;
	}

	public String getCurrency() throws ICCException {
		Long currencyCode = APIPriceListAttribute.getCurrentCurrencyCode();
		return APIPriceListAttribute.getCurrency(currencyCode);
	}

	/**
	 * Uses Locale.toString, so the value has the language_COUNTRY form, such as en_US.
	 */
	public String getLocale() {
		Locale lc = session.getLocale();
		return lc.toString();
	}

	/**
	 * Returns the in-context price list keys, with an empty list in place of null, so callers can
	 * iterate without a null check.
	 */
	protected List getPriceLists() throws ICCException {
		List priceLists = null;
		if (priceLists == null) {
			PriceCheckAPI api = new PriceCheckAPI();
			priceLists = api.getInContextPriceListKeys();
		}
		if (priceLists == null) {
			priceLists = new ArrayList(0);
		}
		return priceLists;
	}

	/**
	 * Runs only when csb says products are shown. Search terms built from the path are searched
	 * strictly. If fewer hits than the threshold come back, the same term tree is relaxed in place
	 * and searched again, and those hits replace the strict ones for display. A missing index
	 * repository becomes an advisor-unavailable error; any other failure is wrapped in
	 * ICCException.
	 */
	private void doDEBSSearchProducts() throws ICCException {
		request.setAttribute("isAdvisor", Boolean.TRUE);
		try {
			qpb.getProductListFlag();
			new State();
			if (csb.getShowProductList() != 1) {
				return;
			}
			SessionContext cntx = createSessionContext();
			SearchTerm vtop = au.makeSearchTerms(pth, cntx);
			// A null or empty term set skips the search entirely, so no product results are
			// processed for this request.
			if (null != vtop && vtop.getTerms().size() != 0) {
				AdvancedProductSearcher advSearcher = new AdvancedProductSearcher();
				advSearcher.init(cntx);
				CatalogBizLogic.applyLogic(advSearcher);
				advSearcher.addSearchTerm(vtop);
				Hits sHits = advSearcher.search();
				if (null != sHits) {
					printHits(sHits);
					// Results are listed as one ranked list rather than grouped by category.
					m_bSearchResultByCategory = false;
					setStrictHitDetailsProducts(sHits);
					if (executeCloseMatchQuery(sHits)) {
						request.setAttribute("hasCloseMatch", "true");
						log.debug("2. Executing CLOSE MATCH QUERY ");
						// relax the search term conditions, keeping those set to 2
						List tops = vtop.getTerms();
						// Terms at levels one and two are reset to 0 unconditionally; only
						// third-level terms are checked for condition 2.
						for (int i=0;tops != null && i<tops.size();i++) {
							SearchTerm top = (SearchTerm) tops.get(i);
							top.setCondition(0);
							List sts = top.getTerms();
							for (int j=0;sts != null && j<sts.size();j++) {
								SearchTerm st = (SearchTerm) sts.get(j);
								st.setCondition(0);
								List st1s = st.getTerms();
								for (int k=0;st1s != null && k<st1s.size();k++) {
									SearchTerm st1 = (SearchTerm) st1s.get(k);
									if (st1.getCondition() != 2) {
										st1.setCondition(0);
									}
								}
							}
						}
						advSearcher.addSearchTerm(vtop);
						Hits closeMatchHits = advSearcher.search();
						// These request flags tell the page that the hits shown are close matches
						// and should display scores.
						request.setAttribute("containStrictMatch", Boolean.FALSE);
						request.setAttribute("showScore", Boolean.TRUE);
						sHits = closeMatchHits;
						printHits(closeMatchHits);
					}
					processResult(sHits, cntx);
				}
				advSearcher.close();
				return;
			}
			return;
		} catch (IndexRepositoryException ioEx) {
			log.error("Missing Index Repository for Product search" + ioEx.getMessage());
			throw new ICCException(" Product Advisor is not Available. Please Contact System Administrator");
		} catch (Exception e) {
			throw new ICCException(e);
		}
	}

	private void doDEBSProducts() throws ICCException {
	}

	private void doProducts() throws ICCException {
		if (useSearchEngine) {
			doDEBSSearchProducts();
		} else {
			doDEBSProducts();
		}
	}

	/*
	 * resets the flag when pageIndex points past the end of pth
	 */
	private void sanityCheckForPageIndex() throws ICCException {
        // Example: with lastIndex 2, pathIndex 4 lies beyond the next slot (3), so flag becomes
        // -5, or -101 when lastIndex is 0. pathIndex 3 is the normal next page and is left alone.
        if (au.notEmpty(pth) &&  (pageIndex.intValue()>=0) && 
                (pageIndex.intValue()>pth.lastIndex()+1)) {

			if (pth.lastIndex()==0) {
				flag = -101;
			}
			else {
				flag = -5;
			}
        }
	}

	/**
	 * Logs one event per answer while tracking is "on". Each key of answers is a filter key mapped
	 * to its condition key, and both beans are restored to fetch the filter text and question
	 * text. All events share one timestamp and session ID, and users who are not signed in get key
	 * -999. A lookup failure logs an error and skips the remaining entries.
	 */
	private void recordAnswerEvents(SelnoliaSession session, HashMap answers) {
		long unknownUser = -999;
		String logp = LegacyPreferences.getProperty("BusinessRule.C3_Advisor.trackQuestionnaireAnswers");
		if ((logp == null) || (!logp.equals("on")) || (session==null) || (answers == null)) return;
		try {
			User user = User.getCurrentUser();
			Long userKey = new Long(unknownUser);
			if (user != null) userKey = user.getUserKey();

			IBizCondition cBean = null;
			IBizFilter fBean = null;

			String conditionText = null;
			String filterText = null;
			String sessionID = session.getId();

			Timestamp curTime = new Timestamp(System.currentTimeMillis());

			for (Iterator e=answers.keySet().iterator(); e.hasNext();) {
				Long filterKey = (Long) e.next();
				Long conditionKey = (Long) answers.get(filterKey);

				fBean = (IBizFilter)OMWrapper.getObjectByName(
					"com.selnolia.api.appservices.productService.IBizFilter"
				);
				fBean.setFilterKey( filterKey );
				fBean.restoreAndReturnBoolean();

				cBean = (IBizCondition)OMWrapper.getObjectByName(
					"com.selnolia.api.appservices.productService.IBizCondition"
				);
				cBean.setConditionKey( conditionKey );
				cBean.restoreAndReturnBoolean();

				filterText = fBean.getFilterText();
				conditionText = cBean.getQuestionText();

				persistQuestionAnswerEvent(
					sessionID, conditionKey, conditionText, filterKey, filterText, userKey, curTime
				);

			}
		} catch (ICCException ie) {
			log.error("Problem looking up filter for RecordAnswerEvent");
		}
	}


    private void setSessionCondition(List sessionConditionList) {
        session.setAttribute("conditionList", sessionConditionList);		        
    }

    /**
     * Writes each hit's prod.ID at debug level; a read error is printed and ends the listing.
     */
    private void printHits(Hits sHits){
	    try {
            log.debug("Number of hits = "+sHits.length());
        	for(int i=0;i < sHits.length();i++){
	      		Document nextDoc = sHits.doc(i);
        	    log.debug(" NEXT DOC #"+i+" content =  "+nextDoc.get("prod.ID"));
	      	}
      	} catch(Exception e){
	    	e.printStackTrace();
    	}
	}
  
	private void printConditions(List condList) {
		for (int i=0;i<condList.size();i++) {
			SearchableCondition condition = (SearchableCondition)condList.get(i);
		}
	}
	
  	/**
  	 * Builds an AdvisorProductListBuilder from the strict-match hits and close-match marker that
  	 * doDEBSSearchProducts left on the request, so it must run after that search. Paging, sorting,
  	 * promotions, price lists, currency, locale and the shared DataContext come from the parent
  	 * controller's state.
  	 */
  	protected SearchResultBuilder getResultListBuilder(boolean resultByRank) throws ICCException {
		SearchResultBuilder builder = null;
		Hits strictMatchHits = (Hits) request.getAttribute("strictMatchHits");
		builder = new AdvisorProductListBuilder(strictMatchHits, (String)request.getAttribute("hasCloseMatch"));

		builder.setPageSize(super.getPageSize());
		builder.setSortCriteria(m_sortCriteria);
		builder.setSortAscending(m_sortAscending);
		builder.setShowPromotions(m_showPromotions);
		builder.setPriceListKeys( super.getPriceLists());
		builder.setCurrency( super.getCurrency() );
		builder.setLocale( super.getLocale() );
		builder.setDc( dc );

		return builder;
	}

    //the page is forwarded from execute()
	protected void forwardToJSP(boolean resultByRank)
					throws ControllerException, ICCException, IOException {
    }

    private void generateQuery(List condList) {
		StringBuffer temp= new StringBuffer();
		temp.append("+(");
  		for (int i=0;i<condList.size();i++) {
			temp.append(((SearchableCondition)condList.get(i)).getCloseMatchQuery());
		}
		temp.append(")");
    }
 
    /**
     * An ICCException from creating or persisting the log bean is logged and not rethrown, so
     * answer tracking does not stop the page.
     */
    private void persistQuestionAnswerEvent(
		String sessionID, Long conditionKey, String conditionText, Long filterKey, String filterText, Long userKey, Timestamp curTime
    ) {    
		try {	
			WizardAnswerSelectedLogBean newWizAnsBean = (WizardAnswerSelectedLogBean)OMWrapper.getObjectByName(
					"com.selnolia.bean.simple.WizardAnswerSelectedLogBean"
			);
			
		    /*
		     * a failure here is only logged, not thrown
		     */
			newWizAnsBean.setUserKey(userKey);
			newWizAnsBean.setConditionKey(conditionKey);
			newWizAnsBean.setQuestionText(conditionText);
			newWizAnsBean.setFilterKey(filterKey);
			newWizAnsBean.setFilterText(filterText);
			newWizAnsBean.setSessionID(sessionID);
			newWizAnsBean.setTimestamp(curTime);
			
			newWizAnsBean.persist();
		} catch (ICCException ie) {
			log.error("Cannot log for Product Wizard Answer Event");		
		}
	}

	/**
	 * Creates an inquiry list of the type in targetInquiryListTypeCode and returns its key. A
	 * missing type, or one with no factory, raises CommerceException with the INVALID_LIST_TYPE
	 * message; a non-numeric type throws NumberFormatException. An empty name becomes "NewList".
	 */
	private String getInquiryListIDForNewSavedList(String newListName )
		throws CommerceException {
		String targetInquiryListType=request.getParameter("targetInquiryListTypeCode");
		if(SavedListUtils.checkForNullOrEmpty(targetInquiryListType)){
			throw new CommerceException (resourceBundle.getString("INVALID_LIST_TYPE"));
		}
		Long targetInquiryListCode=new Long(targetInquiryListType);
		IInquiryListFactory factory = CommerceAPI.getFactory(targetInquiryListCode.intValue());
		
		if (factory == null)
		{
			throw new CommerceException (resourceBundle.getString("INVALID_LIST_TYPE"));
		}
		if(SavedListUtils.checkForNullOrEmpty(newListName)){
			newListName="NewList";
		}
		IInquiryList list=factory.createNewInquiryList(newListName);
		return list.getKey().toString();
	}


	/**
	 * When NewCart is "true", the items go to a newly created list instead of inquiryListID. The
	 * name is then passed as null, events are not logged, and "skip" is sent as the current-list
	 * setting.
	 */
	private void doSavedListProcesssing(String inquiryListID, String prodIDListStr, String qtyListStr, String addToCartPromKey, User user, CatalogUtils cu)
		throws ICCException {
		String newListName=request.getParameter("NewCartName");
		String isNewCartCreated=request.getParameter("NewCart");			
		if(!SavedListUtils.checkForNullOrEmpty(isNewCartCreated) && isNewCartCreated.equals("true")){
			inquiryListID=getInquiryListIDForNewSavedList(newListName);
		}
		newListName=null;
		cu.processAddItem(prodIDListStr,qtyListStr,false,addToCartPromKey, inquiryListID, newListName, user, "skip");
	}
	
	/**
	 * Reads product IDs and quantities from the request. They go to a saved list when
	 * AddToDefaultWishList or AddToSavedList is "true"; otherwise processAddItem adds them, with
	 * event logging following LogAddToCartEvent. Example: AddToDefaultWishList=true with no
	 * inquiryListID targets the user's default wishlist key.
	 */
	protected void handleAddProductToCart() throws ICCException {
		CatalogUtils cu = new CatalogUtils();

		String prodIDListStr=request.getParameter("AddToCartProductID");
		String qtyListStr=request.getParameter("quantity");

		String tmp = request.getParameter("LogAddToCartEvent");
		boolean logEvent = false;
		if(tmp != null && tmp.trim().equals("true")) {
			logEvent = true;
		}

		String addToCartPromKey = request.getParameter("AddToCartPromKey");

		String inquiryListID = request.getParameter("inquiryListID");
		String newListName = request.getParameter("newListName");
		User user = User.getCurrentUser();
		String skipSettingAsCurrentList = null;
		skipSettingAsCurrentList = (request.getParameter("isAddToWishList")==null)? null: 
		(request.getParameter("isAddToWishList").trim().equals(""))? null:
			request.getParameter("isAddToWishList").trim();
		String toDefaultWishList = request.getParameter("AddToDefaultWishList");
 		// Either wishlist flag set to "true" turns the value into "skip"; otherwise a non-blank
 		// isAddToWishList is passed on as given.
 		if (("true".equals(skipSettingAsCurrentList)) ||
 		("true".equals(toDefaultWishList))) 
 			skipSettingAsCurrentList = "skip";
 		
 		// new Boolean(String) is true only for "true" in any letter case, so every other value
 		// counts as false.
 		boolean addToDefaultWishList = (toDefaultWishList!=null)?new Boolean(toDefaultWishList).booleanValue():false;
 			
 		String isAddToWishList = request.getParameter("AddToSavedList");
 		boolean isAddsToWishList = (isAddToWishList!=null)?new Boolean(isAddToWishList).booleanValue():false;
 		Long cartKey=null;
 		if (addToDefaultWishList) 
		{
 			ICartDefaults iCartDefaults = (ICartDefaults) OMWrapper.getObject(ICartDefaults.class);
 			cartKey = iCartDefaults.getDefaultWishlistKey(session.getUser().getUserKey());
		}
 		// An inquiryListID on the request takes precedence over the default wishlist key.
 		if(inquiryListID == null && cartKey != null)
			inquiryListID = cartKey.toString();
		
 		if(addToDefaultWishList || isAddsToWishList){
 			doSavedListProcesssing(inquiryListID, prodIDListStr, qtyListStr, addToCartPromKey, user, cu);
		}else{
			cu.processAddItem(prodIDListStr, qtyListStr, logEvent, addToCartPromKey, inquiryListID, newListName, user,skipSettingAsCurrentList);
		}
	}
}
