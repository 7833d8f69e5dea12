package com.selnolia.reference.apps.advisor.controller;

import com.selnolia.api.appservices.search.configuration.SearchFieldConfiguration;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.reference.appservices.productService.controller.ProductListBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.Hits;

public class AdvisorProductListBuilder extends ProductListBuilder {

	private static final Logger log = LogManager.getLogger(AdvisorProductListBuilder.class);

	/**
	 * Static, so every constructor that parses the preference resets the cap for all instances; on
	 * a parse failure the previous value stays, 500 at first.
	 */
	static int maxCount = 500;

	/**
	 * -1 until the mixed list is built, then its size before truncation to maxCount.
	 */
	private int mixedHitsSize = -1;

	/**
	 * Any value other than exactly "false" enables mixing; a null or empty argument keeps "false".
	 */
	String hasCloseMatch = "false";

	private Map scoresTable = new HashMap();
	
	Hits strictMatchHits = null;

	public AdvisorProductListBuilder(Hits strictMatchHits, String hasCloseMatch) {
		super();
		if (null != hasCloseMatch && !hasCloseMatch.equals("")) {
			this.hasCloseMatch = hasCloseMatch;
		}
		this.strictMatchHits = strictMatchHits;
		String sMaxCount = LegacyPreferences
				.getProperty("BusinessRule.C3_Advisor.advisorMaxRecordCount");
		try {
			maxCount = Integer.parseInt(sMaxCount);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public AdvisorProductListBuilder(Hits strictMatchHits, String hasCloseMatch,
			boolean applyDynamicPricing) {
		super(applyDynamicPricing);
		if (null != hasCloseMatch && !hasCloseMatch.equals("")) {
			this.hasCloseMatch = hasCloseMatch;
		}
		this.strictMatchHits = strictMatchHits;
		String sMaxCount = LegacyPreferences
				.getProperty("BusinessRule.C3_Advisor.advisorMaxRecordCount");
		try {
			maxCount = Integer.parseInt(sMaxCount);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Once the mixed hits have been built, their size is always used as the
	 * total hits instead of the given value.
	 */
	public void setTotalBeforeStopCount(int total) {
		if (mixedHitsSize == -1) {	// no mixed hits have been built
			super.setTotalBeforeStopCount(total);
		} else {
			super.setTotalBeforeStopCount(mixedHitsSize);
		}
	}

	/**
	 *  When close match is requested and the strict and close match products
	 *  differ, this method puts the strict match products first, followed by
	 *  the remaining close match products, and stores their scores in
	 *  scoresTable and scoreMap. Otherwise it delegates to the super class
	 *  implementation.
	 */
	protected List getProdScoresAndTrim(Hits hits, long stopCount)
			throws IOException {
		//check if user wants close match or not AND strict and close match products are same
		if (null == strictMatchHits
				|| strictMatchHits.length() == 0
				|| hasCloseMatch.equals("false")
				|| areStrictAndCloseMatchProductsEqual(strictMatchHits, hits)) {		
			return super.getProdScoresAndTrim(hits, stopCount);
		} else { //Branch to operate on closematch and strict match products both
			// Put the strict match hits at the beginning
			Vector mixedHits = new Vector();
			SearchFieldConfiguration sconf = indexSet
					.getSearchFieldConfiguration("prodID");
			// Strict hits come first in their own order, with scores keyed by product id.
			for (int i = 0; i < strictMatchHits.length(); i++) {
				Document smDoc = strictMatchHits.doc(i);
				mixedHits.add(smDoc);
				scoresTable.put(smDoc.get(sconf.getKey()), new Float(strictMatchHits.score(i)));
			}
			// Append the close match hits at the end
			Document nextDoc = null; 
			String nextProdId = null;
			for (int j = 0; j < hits.length(); j++) {
				nextDoc = hits.doc(j);
				nextProdId = nextDoc.get(sconf.getKey());
				// Skips products already among the strict hits so each id appears once; each check
				// scans all strict hits.
				if (strictMatchHitsContain(nextProdId)) {
					continue;
				} else {
					mixedHits.add(nextDoc);
					scoresTable.put(nextDoc.get(sconf.getKey()), new Float(hits.score(j)));
				}
			}
			// Set before truncation, so setTotalBeforeStopCount reports e.g. 520 even when only
			// 500 are kept.
			mixedHitsSize = mixedHits.size();
			checkAndTruncateMixedHits(mixedHits);
			// Populate the scoresMap
			scoreMap = new HashMap(mixedHits.size());
			ArrayList result = new ArrayList(mixedHits.size());

			log.debug("Total # of hits =" + mixedHits.size());
			for (int i = 0; (i < mixedHits.size()) && (i < stopCount); i++) {
				Document doc = (Document) mixedHits.elementAt(i);
				String id = doc.get(sconf.getKey());
				log.debug(" Score = " + ((Float)scoresTable.get(id)).floatValue());
				float f = (Float)scoresTable.get(id);
				// Also true for a NaN score. A low-scoring close match ends the list, dropping all
				// entries after it; strict matches stay whatever their score.
				if (!(f >= minScoreAllowed)) {
					// if finds the blank hits and does not find the hits belonging to the strict search then quit
					if(!strictMatchHitsContain(id)) {
						break;
					}
				}
				result.add(doc);
				scoreMap.put(id, new Float(f));
			}
			
			// An empty result leaves maxScore and minScore unchanged.
			if (result.size() > 0) {
				maxScore = getMaxScore(result);
				minScore = getMinScore(result);
			}
			
			return result;
		}
	}
	
	/**
	 * Score of the first close match, e.g. index 3 with 3 strict hits and 5 results; the first
	 * entry's score when no close match was kept.
	 */
	private float getMaxScore(List result) {
		SearchFieldConfiguration sconf = indexSet
				.getSearchFieldConfiguration("prodID");
		Document nthDoc = null;
		if(result.size() <= strictMatchHits.length()) {
			nthDoc = (Document)result.get(0);
		} else {
			nthDoc = (Document)result.get(strictMatchHits.length());
		}
		Float temp = (Float)scoresTable.get(nthDoc.get(sconf.getKey()));
		return temp.floatValue();
	}

	private float getMinScore(List result) {
		SearchFieldConfiguration sconf = indexSet
				.getSearchFieldConfiguration("prodID");
		Document nthDoc = (Document)result.get(result.size() - 1);
		Float temp = (Float)scoresTable.get(nthDoc.get(sconf.getKey()));
		return temp.floatValue();
	}
	
	/**
	 * This method determines if input prodId is present in strictMatchHits or not
	 */
	private boolean strictMatchHitsContain (String prodId) {
		SearchFieldConfiguration sconf = indexSet
				.getSearchFieldConfiguration("prodID");
		try {
			Document nextDoc = null; 
			String nextProdId = null;
			// Any exception, such as a document lacking the key, is printed and counts as not
			// found.
			for (int i = 0; i < strictMatchHits.length(); i++) {
				nextDoc = strictMatchHits.doc(i);
				nextProdId = nextDoc.get(sconf.getKey());
				if (nextProdId.equals(prodId)) {
					return true;
				};
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * This method determines whethers sets of strict
	 * match and close match products are same or not - if the order is same
	 */
	private boolean areStrictAndCloseMatchProductsEqual(Hits strict, Hits close) {
		SearchFieldConfiguration sconf = indexSet
				.getSearchFieldConfiguration("prodID");
		try {
			// Equal only with the same length and the same product id at each position; an
			// exception counts as unequal, so mixing goes ahead.
			if (null != strict && null != close && strict.length() == close.length()) {
				Document strictDoc = null;
				String strictDocProdId = null;
				for(int i = 0; i < strict.length(); i++) {
					strictDoc = strict.doc(i);
					strictDocProdId = strictDoc.get(sconf.getKey());
					if (!strictDocProdId.equals(close.doc(i).get(sconf.getKey()))) {
						return false;
					}
				}
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * This method truncates total number of hits if it is more than maxCount
	 */
	private void checkAndTruncateMixedHits(Vector mixedHits) {
		// Removes from the end, keeping the first maxCount entries: 520 entries with maxCount 500
		// lose indices 519 down to 500.
		int mixedHitsSize = mixedHits.size();
		if (mixedHitsSize > maxCount) {
			int diff = mixedHitsSize - maxCount;
			for(int i = 1; i <= diff; i++) {
				mixedHits.remove(mixedHitsSize-i);
			}
		} 
	}

	public static void main(String[] args) throws Exception {
		try {
			Class.forName(
					"com.selnolia.reference.apps.advisor.controller.AdvisorProductListBuilder");
			System.out.println("Loaded class - AdvisorProductListBuilder ok.");
		} catch (Exception e) {
			System.out.println("Loaded class - AdvisorProductListBuilder failed");
			e.toString();
		}
	}

}
