package com.selnolia.reference.apps.advisor.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A question of the advisor with the answers given to it (texts), for the summary of the last
 * page.
 */
public class PresQABean implements Serializable
{
    private String question;
    private List answers = new ArrayList();

    public String getQuestion()
    {
        return question;
    }

    public void setQuestion(String q)
    {
        question = q;
    }

    /** The answer texts (String). */
    public List getAnswers()
    {
        return answers;
    }

    public void setAnswers(List a)
    {
        answers = (a == null) ? new ArrayList() : a;
    }
}
