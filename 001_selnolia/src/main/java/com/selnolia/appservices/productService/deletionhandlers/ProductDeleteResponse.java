/*
 * Holds a fixed code and message for a handler's answer. The no-argument constructor gives
 * DELETABLE with an empty message.
 */
package com.selnolia.appservices.productService.deletionhandlers;

/**
 * A deletion handler's answer; a new one lets the product be deleted.
 */
public class ProductDeleteResponse implements IProductDeleteResponse
{
    private int responseCode = DELETABLE;
    private String responseMessage = "";

    public ProductDeleteResponse()
    {
    }

    public ProductDeleteResponse(int responseCode, String responseMessage)
    {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public String getResponseMessage()
    {
        return responseMessage;
    }

    /**
     * Renders the code, then the message, for example "1: in use".
     */
    public String toString()
    {
        return responseCode + ": " + responseMessage;
    }
}
