package com.selnolia.appservices.productService.deletionhandlers;

/**
 * A deletion handler's answer for one product: code 0 lets the product be deleted, code 1 vetoes
 * it; the message says why.
 */
public interface IProductDeleteResponse
{
    public static final int DELETABLE = 0;
    public static final int NOT_DELETABLE = 1;

    int getResponseCode();

    String getResponseMessage();
}
