/*
 * Builds a Lucene index set from the catalog: top-level products for the session locale, then one
 * document per product category and one per refine-filter feature. buildIndexSet pulls product
 * pages through getNextBatchOfEntities and getNextPageNum, turns each product into a document with
 * the root index builder, and writes it. It then appends category and feature documents read from
 * ProductCategoryCache and FeatureTypeFeatureCache. Paging and walk state lives in fields: the
 * product list, its data context, the page counter, two key iterators and the display-style maps.
 * init resets the paging fields and clean releases all of them; postprocess synchronizes the
 * finished set and can activate it.
 */
package com.selnolia.reference.appservices.productService.search.indexBuilder;

import com.selnolia.api.appservices.productService.FeatureTypeFeatureCache;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductList;
import com.selnolia.api.appservices.productService.ProductCategoryCache;
import com.selnolia.api.appservices.productService.ProductServiceException;
import com.selnolia.api.appservices.search.exception.IndexingIOException;
import com.selnolia.api.appservices.search.exception.IndexingInterruptedException;
import com.selnolia.api.appservices.search.indexBuilder.IIndexBuilder;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.appservices.search.indexBuilder.IndexSetBuilder;
import com.selnolia.appservices.search.indexBuilder.IndexSetManager;
import com.selnolia.bean.simple.CatXDispstyleBean;
import com.selnolia.bean.simple.CatXDispstyleListBean;
import com.selnolia.bean.simple.IDataCategoryXTypeList;
import com.selnolia.bean.simple.IRdCategoryXType;
import com.selnolia.bean.simple.IRdFeature;
import com.selnolia.bean.simple.IRdFeatureType;
import com.selnolia.bean.simple.IRdProductCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;

/**
 * Uses one writer per index path; only indexSetPaths[0] is synchronized and activated afterwards.
 */
public class CatalogIndexSetBuilder extends IndexSetBuilder {

	private static final Logger log = LogManager.getLogger(CatalogIndexSetBuilder.class);

	/**
	 * Always rebuilds from scratch via setCreateNew(true). The batch cap is read from preferences;
	 * a negative or unparsable value keeps the Long.MAX_VALUE default, meaning no cap.
	 */
	public CatalogIndexSetBuilder() {
		setCreateNew(true);
		modName = "CatalogIndexSetBuilder";
		String tmp = LegacyPreferences.getString("ProductMgr.SearchAdmin.maxNumberOfLists");
		if (tmp != null && tmp.trim().length() > 0) {
			try {
				long value = Long.parseLong(tmp);
				if (value >= 0) {
					// For example "5" allows at most 5 product pages per build; "0" lets no
					// product page through, but categories and features are still indexed.
					maxNumberOfLists = value;
				}
			} catch (Exception e) {
				log
				.error(
						modName
						+ "Cannot get [maxNumberOfList] from configuration, use the default...\n"
						+ e);
			}
		}
	}

	protected void preprocess() throws SelnoliaException {
		// clear the product category and feature caches so they are reloaded for this build
		ProductCategoryCache.freeCache();
		FeatureTypeFeatureCache.freeCache();
	}

	/**
	 * Synchronizes with timestamp 0 rather than a real time. Only a running mode equal to
	 * "Build_Activate", ignoring case, activates the set; "Build_Activate_DeleteOld" and any other
	 * or null mode leave it inactive.
	 */
	protected void postprocess() throws SelnoliaException {
		// that's for the catalog index set, no need to synchronize with timestamp
		IndexSetManager.getInstance().synchIndexSetInCluster(getSessionContext().getIndexSetName(),
				indexSetPaths[0], 0);
		if (this.getRunningMode() != null && this.getRunningMode().equalsIgnoreCase("Build_Activate")) {
			IndexSetManager.getInstance().activateIndexSet(getSessionContext().getIndexSetName(),
					indexSetPaths[0]);
		} else if (this.getRunningMode() != null
				&& this.getRunningMode().equalsIgnoreCase("Build_Activate_DeleteOld")) {
			// no action is taken for this mode
		}
	}

	protected void buildIndexSet(String aIndexSetPath, boolean aCreateNew) throws SelnoliaException {

		String logEntryHeader = modName + ": [" + aIndexSetPath + "] - ";

		int total = 0, skip = 0;
		IndexWriter writer = null;
		List entities = null;
		try {
			long start = System.currentTimeMillis();
			IIndexBuilder builder = getRootIndexBuilder();
			builder.setContext(getSessionContext());
			// The writer is opened with aCreateNew, so the same path is either overwritten or
			// appended to.
			writer = getSessionContext().getIndexSet().getWriter(getSessionContext(), aIndexSetPath,
					aCreateNew);

			// build actual index, start with page 0;
			int page = 0, sub = 0, current = 0;
			long nextTotal = 0, dbTotal = 0, ioTotal = 0, restoreTotal = 0;
			long profStart = System.currentTimeMillis();
			long profEnd = 0;
			int cc = 0;
			// cc is checked before the next page is fetched, so the cap stops further data access.
			// With maxNumberOfLists 3 the checks 0<3, 1<3 and 2<3 pass, and 3<3 fails without
			// calling getNextBatchOfEntities. A null batch also ends the loop.
			while (cc++ < maxNumberOfLists && (entities = getNextBatchOfEntities()) != null) {
				// The first fetch includes the initial restore of the product list, so its time
				// goes to restoreTotal. Later fetches are summed in nextTotal, measured from the
				// profStart reset at the end of each batch.
				if (cc > 1) {
					nextTotal += (System.currentTimeMillis() - profStart);
				} else {
					restoreTotal = (System.currentTimeMillis() - profStart);
				}

				log.debug(logEntryHeader + "Building Indexes for Entities in batch #: " + page);

				for (sub = 0; sub < entities.size(); sub++) {
					if (this.stopFlag) {
						throw new IndexingInterruptedException(logEntryHeader
								+ "Building process is terminated prematurely by other threads.");
					}
					// Gives the entity's position across all pages, for example page 2 with 50 per
					// page and sub 3 gives 103. This assumes every earlier page held exactly
					// getListSizePerThread entities.
					current = page * getListSizePerThread() + sub;
					String entityInfo = null;
					try {
						try {
							Object entity = entities.get(sub);
							entityInfo = retrieveEntityInfo(entity);
							log.debug(logEntryHeader + "Building entity # " + current + ": " + entityInfo);

							List params = new ArrayList(1);
							params.add(entity);
							// One builder is reused for every entity, so it is reset and then
							// re-initialized with a one-element parameter list holding just this
							// entity.
							builder.reset();
							builder.init(params);

							profStart = System.currentTimeMillis();
							Document doc = builder.build();
							profEnd = System.currentTimeMillis();
							dbTotal += (profEnd - profStart);

							// A null document writes nothing, but the entity still counts toward
							// total.
							if (null != doc) {
								writer.addDocument(doc);
							}
							ioTotal += (System.currentTimeMillis() - profEnd);
							// total is set from the position rather than incremented, so it always
							// equals the count of entities reached, skipped ones included.
							total = current + 1;
						} catch (IndexingInterruptedException e) {
							throw e;
						} catch (IOException e) {
							log.error(logEntryHeader + "Error building index for entity #" + current + ": "
									+ entityInfo);
							log.error("Severe IO error caught; stopping... ");
							throw e;
						} catch (IndexingIOException e) {
							log.error(logEntryHeader + "Error building index for entity #" + current + ": "
									+ entityInfo);
							log.error("Severe IO error caught; stopping... ");
							throw e;
						} catch (Exception e) {
							skip++;
							log.error(logEntryHeader + "Error building index for entity #" + current + ": "
									+ entityInfo);
							log.error("Exception: " + e);
							log.error("Continue... ");
							total = current + 1;
						}
					} catch (Throwable e) {
						total = current + 1;
						throw e;
					}
				}
				page++;
				// Checked again after each page so that a stop requested during the last entity of
				// a page is seen before another page is fetched.
				if (this.stopFlag) {
					throw new IndexingInterruptedException(logEntryHeader
							+ "Building process is terminated prematurely by other threads.");
				}
				profStart = System.currentTimeMillis();
			}

			// appending the Product Category data from cache at the end
			// from root to children (each branch at deeper direction)

			// optimize indexes after we are done
			long startOpt = System.currentTimeMillis();
			// Category and feature documents go through the same writer after all product pages,
			// even when no product page was read.
			indexPCFromCache(getSessionContext().getLocale(), writer);
			indexFtrFromCache(getSessionContext().getLocale(), writer);

			writer.optimize();
			long endOpt = System.currentTimeMillis();

			log.info(logEntryHeader + "\t******** Done Optimizing Indexes, time: " + (endOpt - startOpt));
			log.info(logEntryHeader + "\t\t" + "Total number of entities built: " + total);
			log.info(logEntryHeader + "\t\t" + "Total number of entities skipped: " + skip);
			long end = System.currentTimeMillis();
			log.debug(logEntryHeader + "\t\t******** Restore list operation took:" + restoreTotal
					+ " total milliseconds");
			log.debug(logEntryHeader + "\t\t******** Next Page Operation took: " + nextTotal
					+ " total milliseconds");
			log.debug(logEntryHeader + "\t\t******** DB operation took: " + dbTotal
					+ " total milliseconds");
			log
			.debug(logEntryHeader + "\t\t******** IO operation took:" + ioTotal + " total milliseconds");
			log.info(logEntryHeader + "\t******** " + (end - start) + " total milliseconds");

		} catch (IndexingInterruptedException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			log.error(logEntryHeader + "Exception: " + e);
			throw new SelnoliaException(e);
		} finally {
			// we need to update our statistics, either there's exception thrown or not
			addTotalBuilt(total);
			addTotalSkipped(skip);
			try {
				writer.close();
			} catch (Exception fe) {
				log.error(logEntryHeader + "Exception [Cannot close the writer in finally block]: "
						+ fe);
			}
		}
	}

	/**
	 * Resetting nextPageNum to -1 makes the next getNextPageNum call restore a fresh product list.
	 * The two category and feature iterators are not reset here; clean does that.
	 */
	@Override
	protected void init() throws SelnoliaException {
		super.init();
		productList = null;
		nextPageNum = -1;
		dataContext = null;
		dispStyles = null;
		dispParams = null;
	}

	/**
	 * Used only for log messages. An entity that is not a product, or whose ID cannot be read,
	 * gives the fixed placeholder instead of an exception.
	 */
	protected String retrieveEntityInfo(Object entity) {
		try {
			IBizProduct p = (IBizProduct) entity;
			return "Product ID: " + p.getProductID();
		} catch (Exception e) {
			return "CANNOT ACCESS THIS PRODUCT";
		}
	}

	/**
	 * Builds a new list bound to the dataContext saved by getProductList(String), so later pages
	 * come from the same paginated result. It must run after that method has set dataContext.
	 */
	protected IBizProductList getProductList() throws ICCException {
		IBizProductList list = null;
		list = (IBizProductList) OMWrapper
				.getObjectByName("com.selnolia.api.appservices.productService.IBizProductList");
		list.setDataContext(dataContext);
		return list;
	}

	/**
	 * Restores products for the locale whose ParentProductID is null, getListSizePerThread per
	 * page. With a cap, results are limited to cap times page size, for example 4 pages of 50
	 * gives 200. Without a cap, -1 removes the limits.
	 */
	protected IBizProductList getProductList(String locale) throws ICCException {
		// Get Product List
		IBizProductList productList = null;

		DataContext dc = new DataContext();
		if (maxNumberOfLists < Long.MAX_VALUE && maxNumberOfLists > 0) {
			dc.setMaxPaginatedResults((int) maxNumberOfLists * getListSizePerThread());
			dc.setDBResultLimit((int) maxNumberOfLists * getListSizePerThread());
		} else {
			dc.setMaxResults(-1);
			dc.setMaxPaginatedResults(-1);
			dc.setDBResultLimit(-1);
		}
		dc.setNumPerPage(getListSizePerThread());
		dc.disableAccessCheck();
		dc.setCacheSessionName(this.getClass().getName());
		// The cache ID combines the prefix, the locale and the current time, so each restore gets
		// its own pagination cache entry.
		dc.setCacheId(PAGE_SET_PREFIX + locale + System.currentTimeMillis());
		productList = (IBizProductList) OMWrapper
				.getObjectByName("com.selnolia.api.appservices.productService.IBizProductList");
		IDsQuery q = QueryHelper.newWhereClause("Locale", DsQueryOperators.EQUALS, locale);
		q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "ParentProductID", DsQueryOperators.EQUALS, null);
		// Saved for getProductList(), which reads later pages through this same context.
		dataContext = dc;
		productList.restore(dc, q);

		return productList;
	}

	/**
	 * Synchronized so that each caller gets a distinct page number. The post-increment compares
	 * the old value: the first call sees -1, restores the list and returns 0, and later calls
	 * return 1, 2 and so on.
	 */
	protected synchronized int getNextPageNum() throws ICCException {
		if (nextPageNum++ == -1) {
			// init when nextPageNum starts as -1;
			productList = getProductList(this.getSessionContext().getLocale());
		}
		return nextPageNum;
	}

	/**
	 * Page 0 comes straight from the restored list; later pages are read through a new list on the
	 * shared context. A false result from getPage returns null, which ends the build loop.
	 * Data-service errors are wrapped as IndexingIOException.
	 */
	protected List getNextBatchOfEntities() throws IndexingIOException {
		try {
			int pageNum = getNextPageNum();
			if (pageNum == 0) {
				return productList.getProducts();
			} else {
				IBizProductList list = getProductList();
				if (!list.getPage(pageNum))
					return null;
				else
					return list.getProducts();
			}
		} catch (ICCException e) {
			throw new IndexingIOException("Cannot access data service.", e);
		}
	}

	// frees the pagination cache of the product list and the cached lookups
	protected void clean() {
		try {
			if (productList != null) {
				productList.freeCache();
				productList = null;
			}
			ProductCategoryCache.freeCache();
			FeatureTypeFeatureCache.freeCache();

			// Clearing the iterators makes getNextPCID and getNextFtrID start a new walk on the
			// next build. Any exception here is logged, not thrown.
			iteraterFtr = null;
			iteraterPCID = null;

			if (dispStyles != null) {
				dispStyles.clear();
			}
			dispStyles = null;

			if (dispParams != null) {
				dispParams.clear();
			}
			dispParams = null;
		} catch (Exception fe) {
			log
			.error("Exception [Cannot remove the pagination files in finally block]: "
					+ fe);
		}
	}

	protected void cleanup() {
		clean();
	}

	/**
	 * Lazily builds one iterator over every descendant of the top-level key -1, with -1 put first
	 * so the root also gets a document. The iterator persists in a field between calls and returns
	 * null once exhausted.
	 */
	protected synchronized Long getNextPCID(String aLocale) throws ProductServiceException {
		if (iteraterPCID == null) {
			// get ProductCategoryKey, which is Long only
			// don't forget to add Toplevel product category key -1
			List allKeys = ProductCategoryCache.getInstance(aLocale).getAllDescendentKeysInTree(
					new Long(-1));
			allKeys.add(0, new Long(-1));
			iteraterPCID = allKeys.iterator();
		}

		if (iteraterPCID.hasNext()) {
			return (Long) iteraterPCID.next();
		} else {
			return null;
		}
	}

	/**
	 * Lazily takes the cache's iterator of refine-filter features and returns their feature keys
	 * one per call, or null when none are left.
	 */
	protected synchronized Long getNextFtrID(String aLocale) throws ProductServiceException {
		if (iteraterFtr == null) {
			iteraterFtr = FeatureTypeFeatureCache.getInstance(aLocale).getAllRefineFilterFeature();
		}

		if (iteraterFtr.hasNext()) {
			IRdFeature feature = (IRdFeature) iteraterFtr.next();
			return feature.getFeatureKey();
		} else {
			return null;
		}
	}

	/**
	 * Writes one document per category key. The name is always stored; the image, feature types,
	 * display styles and parameters are added only when present and non-empty. Any failure aborts
	 * the walk as a ProductServiceException.
	 */
	protected void indexPCFromCache(String aLocale, IndexWriter aWriter) throws ProductServiceException {
		Long pcKey = null;
		IRdProductCategory pc;
		while ((pcKey = getNextPCID(aLocale)) != null) {
			pc = ProductCategoryCache.getInstance(aLocale).getProductCategory(pcKey);
			try {
				Document doc = new Document();

				// Retrieve the path
				String fullPath = getKeyPath(pcKey, aLocale);

				// Index ID
				Field field = new Field("pc.ID", fullPath, Field.Store.YES, Field.Index.UN_TOKENIZED);
				log.debug("CachedCategoryID: " + field.toString());
				doc.add(field);

				// Index Name
				field = new Field("pc.NAME", pc.getName(), Field.Store.YES, Field.Index.UN_TOKENIZED);
				log.debug("CachedCategoryName: " + field.toString());
				doc.add(field);

				// Index Category Image
				if (pc.getImage() != null) {
					field = new Field("pc.IMAGE", pc.getImage(), Field.Store.YES, Field.Index.UN_TOKENIZED);
					log.debug("CachedCategoryImage: " + field.toString());
					doc.add(field);
				}

				// Index assigned Feature Types
				String pcft = concatAssignedFeatureTypeKeys(pcKey);
				if (pcft != null && pcft.length() > 0) {
					field = new Field("pc.FTYPE", pcft, Field.Store.YES, Field.Index.UN_TOKENIZED);
					log.debug("AssignedFeatureType: " + field.toString());
					doc.add(field);
				}

				// Retrieve the Display Style for this PC
				String styles = getPartnerLevelDispStyles(pcKey);
				if (styles != null && styles.length() > 0) {
					field = new Field("pc.DISPSTYLE", styles, Field.Store.YES, Field.Index.UN_TOKENIZED);
					log.debug("DisplayStyle: " + field.toString());
					doc.add(field);
				}

				// Retrieve the Display Parameter for this PC.
				String params = getDisplayStyleParams(pcKey);
				if (params != null && params.length() > 0) {
					field = new Field("pc.DISPPARAM", params, Field.Store.YES, Field.Index.UN_TOKENIZED);
					log.debug("DisplayParam: " + field.toString());
					doc.add(field);
				}
				aWriter.addDocument(doc);
			} catch (Exception e) {
				throw new ProductServiceException(e);
			}
		}
	}

	/**
	 * Finds the feature types linked to the category with FilterFlag 1 and joins their keys with
	 * ", ", for example 7 and 12 give "7, 12". It queries once per category and returns "" when no
	 * link exists.
	 */
	protected String concatAssignedFeatureTypeKeys(Long pcKey) throws Exception {
		StringBuffer sb = new StringBuffer();

		IDataCategoryXTypeList pcftList =
				(IDataCategoryXTypeList) OMWrapper
				.getObjectByName("com.selnolia.bean.simple.CategoryXTypeListBean");

		IDsQuery dq = QueryHelper.newWhereClause("ProductCategoryKey", DsQueryOperators.EQUALS, pcKey);
		dq = QueryHelper.addWhereClause(dq, DsQueryOperators.AND, "FilterFlag", DsQueryOperators.EQUALS, new Long(1));

		DataContext dc = new DataContext();
		dc.setMaxResults(-1);
		dc.disableAccessCheck();

		try {
			pcftList.restore(dc, dq);
		} catch (NoDataFoundException nfe) {
			// no feature types assigned to this category
			return "";
		}

		Iterator it = pcftList.getIterator();
		int i=0;
		while (it != null && it.hasNext()) {
			IRdCategoryXType pcft = (IRdCategoryXType) it.next();
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(pcft.getFeatureTypeKey().toString());
			i++;
		}

		return sb.toString();
	}

	/**
	 * One document per refine-filter feature, holding its ID path, its name and its feature type's
	 * name. Any failure aborts with ProductServiceException.
	 */
	protected void indexFtrFromCache(String aLocale, IndexWriter aWriter) throws ProductServiceException {

		Long FtrID = null;
		IRdFeature feature;
		IRdFeatureType featureType;
		while ((FtrID = getNextFtrID(aLocale)) != null) {
			feature = FeatureTypeFeatureCache.getInstance(aLocale).getRefineFilterFeature(FtrID);
			featureType = FeatureTypeFeatureCache.getInstance(aLocale).getRefineFilterFeatureType(
					feature.getFeatureTypeKey());

			try {
				Document doc = new Document();

				// Build the key path
				StringBuffer st = new StringBuffer();
				st.append("ft_");
				st.append(featureType.getFeatureTypeKey().toString());
				st.append("/");
				st.append("f_");
				st.append(feature.getFeatureKey().toString());
				// For feature type key 3 and feature key 41 this gives "ft_3/f_41".
				String key = st.toString();

				// Index ID
				Field field = new Field("ftr.ID", key, Field.Store.YES, Field.Index.UN_TOKENIZED);
				log.debug("CachedFeatureID: " + field.toString());
				doc.add(field);

				// Index Name
				field = new Field("ftr.NAME", feature.getName(), Field.Store.YES, Field.Index.UN_TOKENIZED);
				log.debug("CachedFeatureName: " + field.toString());
				doc.add(field);

				// Index FeatureType Name
				field = new Field("ftrtp.NAME", featureType.getName(), Field.Store.YES,
						Field.Index.UN_TOKENIZED);
				log.debug("CachedFeatureTypeName: " + field.toString());
				doc.add(field);

				aWriter.addDocument(doc);
			} catch (Exception e) {
				throw new ProductServiceException(e);
			}
		}
	}

	/**
	 * Joins the keys of the category's path with "/", for example a path list of 10 then 25 gives
	 * "10/25". An empty list gives "".
	 */
	protected String getKeyPath(Long aKey, String aLocale) throws ProductServiceException {
		List l = ProductCategoryCache.getInstance(aLocale).getAllKeysInPath(aKey);
		StringBuffer path = new StringBuffer();

		for (int i = 0; i < l.size(); i++) {
			Long pcKey = (Long) (l.get(i));

			if (i != 0) {
				path.append("/");
			}

			path.append(pcKey.toString());
		}
		return path.toString();
	}

	/**
	 * Synchronized; the first call loads both display-style maps together. Entries are joined as
	 * partnerLevel/messageType with ", ", for example (1, A) and (2, B) give "1/A, 2/B". It
	 * returns null when the category has no entry, and the caller then adds no field.
	 */
	protected synchronized String getPartnerLevelDispStyles(Long pcKey)
	throws ProductServiceException {
		String toReturn = null;

		if (dispStyles == null) {
			loadProductCategoryDisplayStyle();
		}

		List list = (List) dispStyles.get(pcKey);

		if (list != null) {
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < list.size(); i++) {
				if (i != 0) {
					sb.append(", ");
				}

				Object val[] = (Object[]) list.get(i);
				if (val != null) {
					sb.append(val[0].toString()).append("/").append(val[1].toString());
				}
			}
			toReturn = sb.toString();
		}

		return toReturn;
	}

	/**
	 * Same shape as getPartnerLevelDispStyles but over additional parameters, for example (1, x=y)
	 * gives "1/x=y". Either method triggers the shared load, so neither map is loaded twice.
	 */
	protected synchronized String getDisplayStyleParams(Long pcKey) throws ProductServiceException {
		String toReturn = null;

		if (dispParams == null) {
			loadProductCategoryDisplayStyle();
		}

		List list = (List) dispParams.get(pcKey);

		if (list != null) {
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < list.size(); i++) {
				if (i != 0) {
					sb.append(", ");
				}

				Object val[] = (Object[]) list.get(i);
				if (val != null) {
					sb.append(val[0].toString()).append("/").append(val[1].toString());
				}
			}
			toReturn = sb.toString();
		}

		return toReturn;
	}

	/**
	 * Loads every category-to-display-style row across all pages. The sorting puts each category's
	 * entries in partner level order. A style entry needs a non-null message type; a parameter
	 * entry also needs a non-empty parameter.
	 */
	protected void loadProductCategoryDisplayStyle() throws ProductServiceException {
		try {
			// The maps are created before the query, so when no rows exist they stay empty rather
			// than null and no reload happens on the next lookup.
			dispParams = new HashMap();
			dispStyles = new HashMap();

			DataContext dc = new DataContext();
			dc.setMaxResults(-1);
			dc.disableAccessCheck();

			CatXDispstyleListBean dispStyleListBean =
					(CatXDispstyleListBean) OMWrapper.getObject(CatXDispstyleListBean.class);
			dispStyleListBean.addSort("ProductCategoryKey", true);
			dispStyleListBean.addSort("PartnerLevelCode", true);

			dispStyleListBean.restore(dc, null);

			// do-while processes the page already restored before asking for the next one;
			// getNextPage returning false ends the load.
			do {
				ListIterator li = dispStyleListBean.getIterator();
				while (li != null && li.hasNext()) {
					CatXDispstyleBean dispStyleBean = (CatXDispstyleBean) li.next();
					Long pcKey = dispStyleBean.getProductCategoryKey();
					Long partnerLevelCode = dispStyleBean.getPartnerLevelCode();
					String messageType = dispStyleBean.getDisplayMessageType();
					if (messageType != null) {
						List list = (List) dispStyles.get(pcKey);
						if (list == null) {
							list = new ArrayList();
							dispStyles.put(pcKey, list);
						}

						Object val[] = new Object[] { partnerLevelCode, messageType };
						list.add(val);
					}

					String params = dispStyleBean.getAdditionalParameter();
					if (messageType != null && params != null && params.length() > 0) {
						List list = (List) dispParams.get(pcKey);
						if (list == null) {
							list = new ArrayList();
							dispParams.put(pcKey, list);
						}

						Object val[] = new Object[] { partnerLevelCode, params };
						list.add(val);
					}
				}
			} while (dispStyleListBean.getNextPage());

		} catch (NoDataFoundException nfe) {
			// no display styles defined
		} catch (Exception e) {
			throw new ProductServiceException("Cannot instantiate the cache for the display style", e);
		}
	}

	/**
	 * Holds the restored page-0 list; clean frees its pagination cache.
	 */
	protected IBizProductList productList = null;
	protected DataContext dataContext = null;
	/**
	 * -1 means the product list has not been restored for this build yet.
	 */
	protected int nextPageNum = -1;
	/**
	 * Maximum number of product pages per build; Long.MAX_VALUE means no cap and no result limits
	 * on the data context.
	 */
	protected long maxNumberOfLists = Long.MAX_VALUE;
	protected Iterator iteraterPCID = null;
	protected Iterator iteraterFtr = null;
	/**
	 * Category key to a list of {partner level code, message type} pairs, filled by
	 * loadProductCategoryDisplayStyle.
	 */
	protected Map dispStyles = null;
	/**
	 * Category key to a list of {partner level code, additional parameter} pairs.
	 */
	protected Map dispParams = null;
	/**
	 * Prefix of the pagination cache ID built in getProductList(String).
	 */
	protected static final String PAGE_SET_PREFIX = "_page_set_";
}
