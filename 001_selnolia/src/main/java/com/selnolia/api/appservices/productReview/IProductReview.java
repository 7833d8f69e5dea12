package com.selnolia.api.appservices.productReview;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.ProductReviewBean;

import java.util.HashMap;
import java.util.List;

/**
 * Product reviews: adding one, and reading the reviews and average ratings of products.
 * ProductReview is the implementation.
 */
public interface IProductReview
{
    void addProductReview(ProductReviewBean productReviewbean, String SKU, Long sellerKey) throws ICCException;

    HashMap getProductAverageRating(List SKUs, Long storefrontKey) throws ICCException;

    Object[] getProductReviewData(String SKU, Long sellerKey) throws ICCException;
}
