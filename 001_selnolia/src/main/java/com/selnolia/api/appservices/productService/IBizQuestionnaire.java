package com.selnolia.api.appservices.productService;

/**
 * The advisor questionnaire: the set of query pages an advisor session walks through.
 */
public interface IBizQuestionnaire
{
}
