/*
 * Indexes a product's category paths. init takes a list whose first element is the product,
 * restores its parent categories and stores them as entities. buildSelf turns each category key
 * into a root-to-leaf path with getFullCategoryPath and joins the paths with ", ". It adds them as
 * one field named with the prefix plus the key of the "ProductCategoryKey" configuration.
 * getFullCategoryPath restores one category per level from the data service, and getPath pops the
 * resulting stack into a "/"-separated string.
 */
package com.selnolia.reference.appservices.productService.search.indexBuilder;

import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.search.configuration.BuilderConfiguration;
import com.selnolia.api.appservices.search.configuration.IndexFieldConfiguration;
import com.selnolia.api.appservices.search.helper.SearchLogger;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.appservices.search.indexBuilder.BaseBuilder;

import java.util.List;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class ProductPCBuilder extends BaseBuilder {
	private static final Logger log = LogManager.getLogger(ProductPCBuilder.class);
	public ProductPCBuilder(BuilderConfiguration conf) {
		super(conf);
		entityType = conf.getKey();
		prefix = entityType + ".";
	}

	/**
	 * Only element 0 is used; a null or empty list, or a null first element, throws.
	 */
	public void init(List entities) throws SelnoliaException {
		if (entities==null || entities.size()<1)
			throw new SelnoliaException("Cannot init the ProductProdCategoryBuilder: no valid entities passed in");
		IBizProduct prod=(IBizProduct)(entities.get(0));
		if (null==prod)  
			throw new SelnoliaException(" PRODUCT IS NULL ");
		prod.restoreParentCategories();
		List catList=prod.getParentCategorys();
		addEntities(catList);
	}
	
	
	protected Document buildSelf(Document doc) throws SelnoliaException {
		Field field = null;
		String prodCategoryKeys = null;
		IndexFieldConfiguration iconf = conf.getIndexFieldConfiguration("ProductCategoryKeyName");
		
		for (int i = 0; i < getEntities().size(); i++) {
			IBizProductCategory pc =
				(IBizProductCategory) getEntities().get(i);
			// Example: categories with paths "1/3/7" and "1/9" give "1/3/7, 1/9".
			if (i == 0)
				prodCategoryKeys = getFullCategoryPath(pc.getProductCategoryKey());
			else
				prodCategoryKeys =
					prodCategoryKeys
						+ ", "
						+ getFullCategoryPath(pc.getProductCategoryKey());

		}

		// A product with no categories gets no field.
		if (prodCategoryKeys != null && prodCategoryKeys.length() > 0) {
			iconf = conf.getIndexFieldConfiguration("ProductCategoryKey");
			field =
				new Field(
					getPrefix() + iconf.getKey(),
					prodCategoryKeys,
					getFieldStore(iconf.getIsStore()),
					getFieldIndex(iconf.getIsIndex(), iconf.getIsTokenize()));
			SearchLogger.logVerbose("Category: "+field.toString() +"|"+iconf.getIsStore()+"|"+iconf.getIsIndex()+"|"+iconf.getIsTokenize());
			doc.add(field);
		}
		return doc;
	}

	/**
	 * A null key returns null. The walk stops at a null or negative parent. Example: 7 with parent
	 * 3, 3 with parent 1, and 1 with parent -1 give the stack 7, 3, 1 and the path "1/3/7". Any
	 * restore failure is wrapped in a SelnoliaException.
	 */
	protected String getFullCategoryPath(Long categoryKey)
		throws SelnoliaException {
		if (categoryKey == null)
			return null;
		boolean done = true;
	
		// walk up the parent categories, pushing each key so the root ends up on top
		Stack catFullPath = new Stack();
		catFullPath.push(categoryKey);
		while (done) {
			try {
				IBizProductCategory prodCategory = (IBizProductCategory) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategory");
				prodCategory.setProductCategoryKey(categoryKey);
				DataContext dc = new DataContext();
				dc.disableAccessCheck();
				dc.setMaxResults(-1);
				dc.setCacheSessionName(this.getClass().getName());
				dc.setCacheId(Integer.toString(this.hashCode()));
				prodCategory.restore(dc, null);
				Long parent = prodCategory.getParentCategoryKey();
				if (null != parent && parent.longValue() > -1) {
					catFullPath.push(parent);
				}
				else { 
					done = false;
				}
				categoryKey = parent;
			} catch (Exception e) {
				e.printStackTrace();
				throw new SelnoliaException(
					"Cannot access category by the key",
					e);
			}

		}
		
		return getPath(catFullPath);

	}
	/**
	 * Empties the stack and puts a slash before every element except the first; an empty stack
	 * gives "".
	 */
	protected String getPath(Stack catPath) {
		StringBuffer temp = new StringBuffer();
		try {
			String nextCat=null;
			while(!catPath.empty()){
				if(nextCat !=null)
					temp.append("/");
				nextCat=((Long)catPath.pop()).toString();
				temp.append(nextCat);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		log.debug("Returning category path = " + temp.toString());
		return temp.toString();
	}

}
