/*
 * Builds, in its constructor, an in-memory map from index feature keys and feature-type keys to
 * their names by scanning every ftr.ID term in the catalog Lucene index for the given locale. Each
 * term's text is a slash-separated path: its last segment is the feature key and its
 * second-to-last segment, when present, is the feature-type key. The first document holding the
 * term supplies the ftr.NAME and ftrtp.NAME values. After the scan a listener for active-index
 * changes is registered and the reader is released, so later lookups only read the map.
 */
package com.selnolia.reference.appservices.productService;

import com.selnolia.api.appservices.productService.FeatureNameInformation;
import com.selnolia.api.appservices.productService.ProductServiceException;
import com.selnolia.api.appservices.search.ConfigurationBroker;
import com.selnolia.api.appservices.search.SearchEventListener;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.preferences.LegacyPreferences;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;

public class IndexedFeatureNameInformationCache implements FeatureNameInformation {

	/**
	 * Feature and feature-type entries share this one map; a later term overwrites an earlier
	 * entry with the same key.
	 */
	private Map nameMap;
	private final String locale;
	private String catalogIndexsetName;
	private IndexReader reader;

	public IndexedFeatureNameInformationCache(final String locale) throws ProductServiceException {
		nameMap = new HashMap();
		this.locale = locale;

		SessionContext cntx = null;
		TermEnum en = null;
		try {
			String tmp = LegacyPreferences.getString("ProductMgr.SearchAdmin.indexSetName");
			catalogIndexsetName = (tmp != null) ? tmp.trim() : null;
			cntx = new SessionContext(catalogIndexsetName);
			cntx.setLocale(locale);
			reader = cntx.getIndexSet().getReader(cntx);
			//seek the first term
			en = reader.terms(new Term("ftr.ID", ""));
			while (en.term() != null && "ftr.ID".equals(en.term().field())) {
				String fKey, ftKey;
				fKey = ftKey = null;
				String fName, ftName;
				fName = ftName = null;

				Term t = en.term();
				String value = t.text();
				if (value != null && value.length() > 0) {
					// The -1 limit keeps trailing empty segments; for example "a/b" gives feature
					// key b and type key a, while "b" alone gives no type key.
					String k[] = value.split("/", -1);
					fKey = k[k.length - 1];
					if (k.length > 1)
						ftKey = k[k.length - 2];
					TermDocs td = reader.termDocs(t);
					try {
					// Only the first document that matches the term is read for names.
					if (td != null && td.next()) {
						Document d = reader.document(td.doc());
						if (d != null) {
							Field f = d.getField("ftr.NAME");
							if (f != null) {
								fName = f.stringValue();
							}
							f = d.getField("ftrtp.NAME");
							if (f != null)
								ftName = f.stringValue();
						}

					}
					} finally {
						// Closed for each term, even if reading the document throws.
						if (td != null)
							td.close();
					}
				}
				//cache the feature and feature type names
				if (fKey != null && fName != null) {
					nameMap.put(fKey, fName);
					log.debug("cached Feature Name: " + fKey + " - " + fName);
				}
				// An entry is cached only when both its key and its name were found.
				if (ftKey != null && ftName != null) {
					nameMap.put(ftKey, ftName);
					log.debug("cached FeatureFype Name: " + ftKey + " - " + ftName);
				}
				// Advancing at the end, not at the top, lets the term the enum was first
				// positioned at be processed.
				if (!en.next()) {
					break;
				}
			}

			// register listener for caching
			SearchEventListener listener = new ListenerFeatureName(null);
			// Runs only after a complete scan; any earlier exception is wrapped in
			// ProductServiceException and no listener is registered.
			ConfigurationBroker.registerEventListner(Integer
					.valueOf(SearchEventListener.SEARCH_EVENT_TYPE_ACTIVE_INDEX_CHANGED), listener.getClass()
					.getName(), listener);
		} catch (Exception e) {
			throw new ProductServiceException(e);
		} finally {
			// Cleanup errors are swallowed so they neither hide the original exception nor fail a
			// successful build.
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

	public String getNameByIndexKey(String indexFeatureKey) throws ProductServiceException {
		return (String)nameMap.get(indexFeatureKey);
	}

	public String getIndexFeatureKey(Long featureKey) throws ProductServiceException {
		// For example 42 becomes "F_42"; a null key throws NullPointerException.
		return "F_" + featureKey.toString();
	}

	public String getIndexFeatureTypeKey(Long featureTypeKey) throws ProductServiceException {
		return "FT_" + featureTypeKey.toString();
	}

	private static final Logger log = LogManager.getLogger(IndexedFeatureNameInformationCache.class);
}
