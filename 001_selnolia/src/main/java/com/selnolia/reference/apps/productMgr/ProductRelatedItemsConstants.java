package com.selnolia.reference.apps.productMgr;

/**
 * The kinds of related items of a product. An item type says what is related (a product or a
 * category: the FeatureMetaType of the feature standing for it), a relation id how (the
 * ProductRelationType of the assignment).
 */
public class ProductRelatedItemsConstants
{
    /** Item type of related products (IBizRelatedProduct.RELATED_PRODUCT_META_TYPE). */
    public static final Long PRODUCT_ASSIGN_TYPE = new Long(1);

    /** Item type of related categories (IBizRelatedCategory.RELATED_CATEGORY_META_TYPE). */
    public static final Long CATEGORY_ASSIGN_TYPE = new Long(2);

    /** Relation: accessories of the product. */
    public static final Long PRODUCT_RELATION_ID_ACCESSORIES = new Long(1);

    /** Relation: alternatives to the product. */
    public static final Long PRODUCT_RELATION_ID_ALTERNATE = new Long(2);

    /** Relation: competing products. */
    public static final Long PRODUCT_RELATION_ID_COMPETITIVE = new Long(3);

    /** Relation: categories related to the product. */
    public static final Long PRODUCT_RELATION_ID_RELATED_CATEGORIES = new Long(4);

    private ProductRelatedItemsConstants()
    {
    }
}
