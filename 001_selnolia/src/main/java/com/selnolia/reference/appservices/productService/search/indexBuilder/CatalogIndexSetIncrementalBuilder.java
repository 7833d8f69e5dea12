/*
 * Updates an existing catalog search index in place from a list of changed entities, rather than
 * building a new one. initialize stores the update-list settings, creates the
 * IncrementalUpdatedList and reads the key field of the "prodID" search field, so it must run
 * before init. init makes one pass over the list and deletes every indexed document whose key
 * matches a listed entity ID, collecting each distinct ID in updateSet. The list is then reset so
 * builder threads can read it a second time through getNextBatchOfEntities. That method takes ID
 * batches from the synchronized getNextBatchOfProductID and restores the matching products, and
 * cleanup closes the list.
 */
package com.selnolia.reference.appservices.productService.search.indexBuilder;

import com.selnolia.api.appservices.productService.IBizProductList;
import com.selnolia.api.appservices.search.SearchTerm;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.appservices.search.exception.IndexingException;
import com.selnolia.api.appservices.search.exception.IndexingIOException;
import com.selnolia.api.appservices.search.helper.SearchLogger;
import com.selnolia.api.appservices.search.indexBuilder.IIndexSetIncrementalBuilder;
import com.selnolia.api.appservices.search.indexBuilder.IUpdatedEntity;
import com.selnolia.api.appservices.search.searcher.ICmgtSearcher;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;

import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Hits;

public class CatalogIndexSetIncrementalBuilder
	extends CatalogIndexSetBuilder implements IIndexSetIncrementalBuilder {


	private static final Logger log = LogManager.getLogger(CatalogIndexSetIncrementalBuilder.class);
	public CatalogIndexSetIncrementalBuilder() {
		super();
		// Incremental runs pass false here because init deletes stale documents through the
		// current index set's reader.
		setCreateNew(false);
		modName = "CatalogIndexSetIncrementalBuilder";
	}

	public void initialize(
		SessionContext aSessionContext,
		String aRunningMode,
		int aNumberOfBuilderThreads,
		int aListSizePerThread,
		String aUpdateListName,
		java.util.Date aStartingFrom,
		boolean aCheckDBUpdateList,
		boolean aPreprocessList)
		throws IndexingException {
		// Any failure after the superclass call, including a missing "prodID" field configuration,
		// is wrapped in an IndexingException.
		super.initialize(aSessionContext,aRunningMode,aNumberOfBuilderThreads,aListSizePerThread);
		try {
			setUpdateListName(aUpdateListName);
			setStartingFrom(aStartingFrom);
			setCheckDBUpdateList(aCheckDBUpdateList);
			updatedList = new com.selnolia.appservices.search.indexBuilder.
				IncrementalUpdatedList(aUpdateListName,
										aStartingFrom,
										aCheckDBUpdateList,
										aPreprocessList);
			keyFieldName = aSessionContext.getIndexSet()
											.getSearchFieldConfiguration("prodID")
											.getKey();
		} catch (Exception e) {
			throw new IndexingException("Cannot initialize CatalogIndexSetIncrementalBuilder",e);
		}
	}
	public void setUpdateListName(String aUpdateListName) {
		updateListName = aUpdateListName;
	}
	public String getUpdateListName() {
		return updateListName;
	}
	public void setStartingFrom(Date aStartingFrom) {
		startingFrom = aStartingFrom;
	}
	public Date getStartingFrom() {
		return startingFrom;
	}
	public void setCheckDBUpdateList(boolean aCheckDBUpdateList) {
		checkDBUpdateList = aCheckDBUpdateList;
	}
	public boolean getCheckDBUpdateList() {
		return checkDBUpdateList;
	}

	protected void removeExtraIndexedInfo() throws SelnoliaException {
		
		// Every document that has either field is removed on each incremental run, whichever
		// entities changed.
		String[] fieldKeys = {"pc.ID", "ftr.ID"};
		removeAllDocsWithFields(fieldKeys);
	}

	protected void init() throws SelnoliaException {
		super.init();
		removeExtraIndexedInfo();

		// The first reset starts the deletion pass at the list's first entry, and the reset after
		// the loop lets the batch methods read the whole list again.
		updatedList.reset();
		IUpdatedEntity entity = null;
		IndexReader reader = null;
		ICmgtSearcher searcher = null;
		String logEntryHeader = modName
			+ ": ["
			+ getSessionContext().getNewIndexSetPath()
			+ "] - ";

		try {
			reader = getSessionContext().getIndexSet().getReader(getSessionContext());
			Locale locale = null;
			// Expects a "lang_country" string; a null value or one with a single token throws,
			// which falls back to en_US.
			try {
				String localeString = getSessionContext().getLocale();
				StringTokenizer st = new StringTokenizer(localeString,"_");
				String lang = st.nextToken();
				String country = st.nextToken();
				locale = new Locale(lang,country);
			} catch (Exception e) {
				locale = new Locale("en","US");
			}

			int count = 0;
			int num = 0;
			updateSet = new java.util.HashSet();
			// delete every indexed document of each updated entity before rebuilding
			while ((entity = updatedList.getNextEntity()) != null) {
				String entityID = entity.getMainEntityID();
				// add returns false for a repeated ID, so a list A, A, B runs two searches and not
				// three.
				if (updateSet.add(entityID)) {
					SearchTerm st = new SearchTerm();

					st.setFieldName(getKeyFieldName());
					// The ID is quoted so it is searched as a single exact term sequence.
					st.setValue("\"" + entityID + "\"");
					st.setType(1);
					st.setCondition(1);

					// A new PlainSearcher is built for each ID and the previous one is closed
					// first, so only one is open at a time; the last one is closed in finally.
					if (searcher != null) {
						searcher.close();
						searcher = null;
					}
					searcher = new PlainSearcher();
					searcher.init(getSessionContext());
					searcher.addSearchTerm(st);
					Hits h = searcher.search();
					count = h.length();
					for (int i = 0; i < count; i++) {
						// Hit document numbers are deleted through the same reader, and closing
						// that reader in finally ends the deletion pass.
						reader.deleteDocument(h.id(i));
					}

					log.debug(logEntryHeader
						+ "Deleting entity #: "
						+ (num++)
						+ "; ID: "
						+ entityID
						+ "; Count: "
						+ count);
				}

			}
			updatedList.reset();
		} catch (Exception e) {
			// On any failure the update list is closed before the IndexingIOException is thrown,
			// so later batch reads do not use it.
			if (updatedList != null) {
				try {
					updatedList.close();
				} catch (Exception e1) {
					StringWriter sw = new StringWriter();
					e1.printStackTrace(new java.io.PrintWriter(sw));
					SearchLogger.logError(logEntryHeader
						+ "Cannot close the updated list; "
						+ e1.toString()
						+ "\n"
						+ sw.toString());
				}
			}
			throw new IndexingIOException(e);
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (Exception e) {
					StringWriter sw = new StringWriter();
					e.printStackTrace(new java.io.PrintWriter(sw));
					SearchLogger.logError(logEntryHeader
						+ "Cannot close the index reader; "
						+ e.toString()
						+ "\n"
						+ sw.toString());
				}

			if (searcher != null)
				searcher.close();
		}
	}

	protected void preprocess() throws SelnoliaException {
		super.preprocess();
	}

	/**
	 * Returns null once the list is exhausted. An empty list means the batch held only deletes or
	 * IDs already taken, and more batches may follow. Otherwise it restores every product whose
	 * ProductID is in the batch, with no result limits, access checks disabled and a page size of
	 * the per-thread list size.
	 */
	protected List getNextBatchOfEntities() throws IndexingIOException {
		try {
			java.util.List prodIDs = getNextBatchOfProductID();
			if (prodIDs == null)
				return null;
			else if (prodIDs.size() == 0)
				return new java.util.ArrayList();
			DataContext dc = new DataContext();
			dc.setMaxResults(-1);
			dc.setDBResultLimit(-1);
			dc.setMaxPaginatedResults(-1);
			dc.setNumPerPage(getListSizePerThread());
			dc.disableAccessCheck();
			dc.setCacheSessionName(this.getClass().getName());
			dc.setCacheId(Integer.toString(this.hashCode()));
			IBizProductList productList =
				(IBizProductList) OMWrapper.getObjectByName(
					"com.selnolia.api.appservices.productService.IBizProductList");
			IDsQuery q =
				QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, prodIDs);
			productList.restore(dc, q);
			return productList.getProducts();
		} catch (ICCException e) {

			// Only ICCException is handled here: the list is closed, the error is logged and an
			// IndexingIOException is thrown.
			if (updatedList != null) {
				try {
					updatedList.close();
				} catch (Exception e1) {
					StringWriter sw = new StringWriter();
					e1.printStackTrace(new java.io.PrintWriter(sw));
					SearchLogger.logError(modName
						+ "Cannot close the updated list; "
						+ e1.toString()
						+ "\n"
						+ sw.toString());
				}
			}

			StringWriter sw = new StringWriter();
			e.printStackTrace(new java.io.PrintWriter(sw));
			SearchLogger.logError(modName
				+ "Cannot access data service; "
				+ e.toString()
				+ "\n"
				+ sw.toString());
			throw new IndexingIOException(
				modName + "Cannot access data service.",
				e);
		}


	}

	/**
	 * Synchronized because all threads share updatedList and updateSet, so each entry goes to one
	 * thread. Reads at most getListSizePerThread entries. Example with size 3 and entries update
	 * A, delete B, update A: the result is [A], because the second A is no longer in updateSet.
	 * ret stays null only when the first read finds no entity. A null operation throws and is
	 * reported as an IndexingIOException.
	 */
	protected synchronized List getNextBatchOfProductID() throws IndexingIOException {
		try {
			List ret = null;
			IUpdatedEntity entity = null;
			int count = 0;
			while ((count++ < getListSizePerThread())
				&& (entity = updatedList.getNextEntity()) != null) {
				if (ret == null)
					ret = new java.util.ArrayList(getListSizePerThread());
				String op = entity.getUpdateOperation();
				if (op.equals("d")) {
					// deleted entities were already removed from the index in init()
				} else if (updateSet.remove(entity.getMainEntityID()))
					ret.add(entity.getMainEntityID());
			}

			return ret;
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new java.io.PrintWriter(sw));
			SearchLogger.logError(modName
				+ "Error reading updated list...;"
				+ e.toString()
				+ "\n"
				+ sw.toString());
			throw new IndexingIOException(
				modName + "Error reading updated list...;",
				e);
		}

	}

	protected String getKeyFieldName() {
		return keyFieldName;
	}

	/**
	 * Closing failures are logged, not thrown, so super.cleanup always runs.
	 */
	protected void cleanup() {

		try {
			if (updatedList != null)
				updatedList.close();
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new java.io.PrintWriter(sw));
			SearchLogger.logError(
				"Exception [Cannot close the updatedList]: " + sw.toString());
		}
		super.cleanup();
	}

	protected com.selnolia.appservices.search.indexBuilder.IncrementalUpdatedList updatedList =
		null;
	protected boolean removePerformed = false;
	protected String keyFieldName = null;
	protected String updateListName = null;
	protected java.util.Date startingFrom = null;
	protected boolean checkDBUpdateList = true;
	/**
	 * Holds the IDs found by init, and each is removed when first batched, so a product is
	 * restored at most once per run.
	 */
	protected Set updateSet = null;

}
