package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizQuestionnaire;

import java.io.Serializable;

/**
 * The questionnaire of the product advisor. Its pages, questions and answers are the query pages,
 * conditions and filters (IBizQueryPage, IBizCondition, IBizFilter); the questionnaire itself
 * holds no data.
 */
public class BizQuestionnaireBean implements IBizQuestionnaire, Serializable
{
    public BizQuestionnaireBean()
    {
    }
}
