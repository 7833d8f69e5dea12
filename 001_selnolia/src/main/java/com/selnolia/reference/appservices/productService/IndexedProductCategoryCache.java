/*
 * Caches one locale's product category tree from the catalog Lucene index. The constructor walks
 * every pc.ID term, whose slash-separated text gives a category key and its parent key, and reads
 * the first matching document for the name, description, image, assigned feature types and display
 * settings. Categories become IBizProductCategory objects keyed by Long in map, while feature-type
 * lists and per-partner-level display styles and parameters go into three side maps. Tree queries
 * then use only the cached parent keys: descendants through repeated scans of all categories, and
 * the path to the root by following parents until a negative key. A listener for active-index
 * changes is registered once the scan succeeds.
 */
package com.selnolia.reference.appservices.productService;

import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.ProductCategoryInformation;
import com.selnolia.api.appservices.productService.ProductServiceException;
import com.selnolia.api.appservices.search.ConfigurationBroker;
import com.selnolia.api.appservices.search.SearchEventListener;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;

public class IndexedProductCategoryCache implements ProductCategoryInformation {
	/**
	 * Maps a category key (Long) to its IBizProductCategory and is the source for every lookup and
	 * tree walk below.
	 */
	private Map map;

	private String locale;

	private String catalogIndexsetName;

	private IndexReader reader;

	/**
	 * Maps a category key to the List of Long feature-type keys parsed from pc.FTYPE.
	 */
	private Map assignedFtype;

	/**
	 * Keyed by category key and partner level joined with an underscore, for example "12_3";
	 * dispParam uses the same keys.
	 */
	private Map dispStyle;

	private Map dispParam;

	public IndexedProductCategoryCache(final String locale) throws ProductServiceException {
		map = new HashMap();
		assignedFtype = new HashMap();
		dispStyle = new HashMap();
		dispParam = new HashMap();

		this.locale = locale;
		SessionContext cntx = null;
		TermEnum en = null;

		// Reuses one Long per feature-type string across all categories during the scan, and is
		// cleared afterwards.
		Map ftMap = new HashMap(); //FtypeKey -> Ftype Key
		try {
			//cache prodcat info
			String tmp = LegacyPreferences.getString("ProductMgr.SearchAdmin.indexSetName");
			catalogIndexsetName = (tmp != null) ? tmp.trim() : null;
			cntx = new SessionContext(catalogIndexsetName);
			cntx.setLocale(locale);
			reader = cntx.getIndexSet().getReader(cntx);
			//seek the first term
			en = reader.terms(new Term("pc.ID", ""));
			Long key, pKey;
			key = pKey = null;
			String name, desc, image, assignedFtype;
			name = desc = image = assignedFtype = null;
			String style, param;
			style = param = null;
			Term t;
			TermDocs td;
			Document d;

			while (en.term() != null && "pc.ID".equals(en.term().field())) {
				// Every per-term value is reset so a term with no document or fields never
				// inherits the previous category's data.
				key = null;
				pKey = null;
				name = desc = image = assignedFtype = null;
				style = param = null;
				t = en.term();
				String value = t.text();

				//parse the category key and its parent key
				if (value != null && value.length() > 0) {
					String k[] = value.split("/", -1);
					// A non-numeric segment throws NumberFormatException, which aborts the whole
					// constructor through the catch below.
					key = new Long(k[k.length - 1]);
					if (k.length > 1)
						pKey = new Long(k[k.length - 2]);
					else {
						// A path with one segment has no parent segment: key -1 gets parent -2 and
						// any other key gets -1. For example "-1" gives parent -2, "5" gives
						// parent -1, and "5/9" gives key 9 with parent 5.
						if (key.longValue() == -1) {
							pKey = new Long(-2); //root -> pKey =-2 , for top=-1
						} else
							pKey = new Long(-1);
					}
					//find pc's properties
					td = reader.termDocs(t);
					if (td != null && td.next()) {
						d = reader.document(td.doc());
						if (d != null) {
							Field f = d.getField("pc.NAME");
							if (f != null) {
								name = f.stringValue();
							}
							f = d.getField("pc.DESC");
							if (f != null) {
								desc = f.stringValue();
							}
							f = d.getField("pc.IMAGE");
							if (f != null)
								image = f.stringValue();
							f = d.getField("pc.FTYPE");
							if (f != null)
								assignedFtype = f.stringValue();
							f = d.getField("pc.DISPSTYLE");
							if (f != null)
								style = f.stringValue();
							f = d.getField("pc.DISPPARAM");
							if (f != null)
								param = f.stringValue();
						}
					}
					if (td != null)
						td.close();
				}
				if (key != null) {
					// A new category object is taken from the object manager for each term and
					// filled from the parsed values.
					IBizProductCategory pc = (IBizProductCategory)OMWrapper
							.getObject(IBizProductCategory.class);
					pc.setProductCategoryKey(key);
					pc.setParentCategoryKey(pKey);
					pc.setName(name);
					pc.setDescription(desc);
					pc.setImage(image);
					map.put(key, pc);
					log.debug("cached category: " + pc.getProductCategoryKey() + " - "
							+ pc.getParentCategoryKey() + " - " + pc.getName() + " - "
							+ pc.getDescription());
					if (assignedFtype != null) {
						// pc.FTYPE holds feature-type keys separated by a comma and a space,
						// parsed with the shared ftMap.
						this.assignedFtype.put(key, parseAssignedFtype(assignedFtype, ftMap));
					}

					if (style != null) {
						// Style and parameter strings are split by loadDispInfo into one entry per
						// partner level.
						loadDispInfo(key.toString(), style, dispStyle);
					}
					if (param != null) {
						loadDispInfo(key.toString(), param, dispParam);
					}
				} else {
					// Reached only when the term text is null or empty.
					log.debug("Non-well-formed key value <" + value + ">");
				}
				if (!en.next()) {
					break;
				}
			}

			ftMap.clear();

			// register listener for caching
			SearchEventListener listener = new ListenerProductCategory(null);
			// Runs only after every term has parsed; a failure before this wraps the exception and
			// registers nothing.
			ConfigurationBroker.registerEventListner(Integer
					.valueOf(SearchEventListener.SEARCH_EVENT_TYPE_ACTIVE_INDEX_CHANGED), listener.getClass()
					.getName(), listener);
		} catch (Exception e) {
			throw new ProductServiceException(e);
		} finally {
			try {
				if (en != null)
					en.close();
			} catch (Exception e) {
			}
			try {
				if (cntx != null && cntx.getIndexSet() != null)
					cntx.getIndexSet().releaseReader(reader);
			} catch (Exception e) {
			}
			System.gc();
		}
	}

	@Override
	public IBizProductCategory getProductCategory(Long key) throws ProductServiceException {
		IBizProductCategory pcb = (IBizProductCategory)map.get(key);
		return pcb;
	}

	/**
	 * Keys not in the cache are skipped, so the array can be shorter than keys; found entries keep
	 * the order of keys.
	 */
	public IBizProductCategory[] getProductCategories(List keys) throws ProductServiceException {
		List toReturn = new ArrayList();
		List toAdd = new ArrayList();

		for (int i = 0; i < keys.size(); i++) {
			Long key = (Long)keys.get(i);
			IBizProductCategory ret = getProductCategory(key);
			if (ret == null) {
				toAdd.add(key);
			} else {
				toReturn.add(ret);
			}
		}

		return (IBizProductCategory[])toReturn.toArray(new IBizProductCategory[toReturn.size()]);
	}

	public List getAllDescendentKeysInTree(Long rootNodeKey) throws ProductServiceException {
		List returnKeys = new ArrayList();

		// Each level rescans every cached category for children, so the cost grows with the number
		// of categories times the size of the subtree.
		Iterator it = map.values().iterator();
		while (it != null && it.hasNext()) {
			IBizProductCategory pc = (IBizProductCategory)it.next();
			if (pc.getParentCategoryKey().equals(rootNodeKey)) {
				List list = getAllDescendentKeysInTree(pc.getProductCategoryKey());
				returnKeys.addAll(list);
			}
		}
		// The root is appended after its descendants and is returned even if it is not cached; for
		// example root 1 with child 2, whose child is 3, gives [3, 2, 1].
		returnKeys.add(rootNodeKey);
		return returnKeys;
	}

	@Override
	public List getAllKeysInPath(Long nodeKey) throws ProductServiceException {
		List toReturn = new ArrayList();

		Long currentKey = nodeKey;
		// Stops at the -1 or -2 parent keys; for example category 9 with parent 5, whose parent is
		// -1, gives [5, 9].
		while (currentKey != null && currentKey >= 0) { // -1 or -2 is root pkey
			toReturn.add(0, currentKey);
			// A missing ancestor throws instead of returning a partial path.
			if (getProductCategory(currentKey) == null) {
				ProductServiceException e = new ProductServiceException("Cannot find product category: "
						+ currentKey);
				log.error("Cannot find product category: " + currentKey);
				throw e;
			}
			currentKey = getProductCategory(currentKey).getParentCategoryKey();
		}
		return toReturn;
	}

	/**
	 * 
	 * @param key ProductCategoryKey
	 * @return list of ftype keys or null
	 * @throws ProductServiceException
	 */
	public List getAssignedFeatureTypeKeys(Long key) throws ProductServiceException {

		List toReturn = (List)assignedFtype.get(key);
		return toReturn;
	}

	/**
	 * 
	 * @param aCategoryKey
	 * @param aPartnerLevelCode
	 * @return styles or null
	 * @throws ProductServiceException
	 */
	@Override
	public String getCategoryPartnerLevelDisplayStyle(Long aCategoryKey, Long aPartnerLevelCode)
			throws ProductServiceException {
		// For example category 12 at partner level 3 reads the key "12_3"; a null argument throws
		// NullPointerException.
		String key = constructDispKey(aCategoryKey.toString(), aPartnerLevelCode.toString());
		String toReturn = (String)dispStyle.get(key);
		return toReturn;
	}

	@Override
	public String getDisplayStyleParameters(Long aCategoryKey, Long aPartnerLevelCode)
			throws ProductServiceException {
		String key = constructDispKey(aCategoryKey.toString(), aPartnerLevelCode.toString());
		String toReturn = (String)dispParam.get(key);
		return toReturn;
	}

	private List parseAssignedFtype(String ftype, Map ftMap) {
		List toReturn = null;
		if (ftype != null) {
			toReturn = new ArrayList();
			// For example "4, 7" gives [4, 7]; a non-numeric entry throws NumberFormatException,
			// which fails the constructor.
			String types[] = ftype.split(", ");
			for (int i = 0; types != null && i < types.length; i++) {
				Long ftKey = (Long)ftMap.get(types[i]);
				if (ftKey == null) {
					ftKey = new Long(types[i]);
					ftMap.put(types[i], ftKey);
				}
				toReturn.add(ftKey);
			}
		}
		return toReturn;
	}

	private String constructDispKey(String pcKey, String level) {
		return pcKey + "_" + level;
	}

	private void loadDispInfo(String key, String styles, Map styleMap) {
		if (key == null || styles == null || styleMap == null)
			return;
		// Each entry has the form level/value; for example "1/grid, 2/list" for category 12 stores
		// "12_1" as grid and "12_2" as list.
		String ss[] = styles.split(", ");
		for (int i = 0; ss != null && i < ss.length; i++) {
			String ps[] = ss[i].split("/");
			// Entries without exactly one slash are ignored.
			if (ps != null && ps.length == 2) {
				styleMap.put(constructDispKey(key, ps[0]), ps[1]);
			}
		}
	}

	private static final Logger log = LogManager.getLogger(IndexedProductCategoryCache.class);

}
