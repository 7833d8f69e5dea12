package com.selnolia.api.appservices.search;

import com.selnolia.api.appservices.search.exception.ParsingException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.NumberTools;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.ConstantScoreRangeQuery;
import org.apache.lucene.search.PrefixFilter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * One criterion of a search: a value looked for in an index field, or a group of terms (getTerms)
 * that is searched as one clause.
 * <p>Type 1 and 3 look the value up in the field: parsed by the query parser when needParsing is
 * set (wildcards, phrases), else as one exact term. Type 2 is a range on a number field; OP 2 is
 * the lower bound (&gt;=), -2 the upper bound (&lt;=), 1 and -1 the same bounds excluded. A field
 * name that ends with "_" stands for one field per price list of the session: the name followed by
 * the price list key. Numbers are indexed as NumberTools strings of the value in 1/10000 units.
 * A parsed value of "*" alone finds every document that has the field.
 * <p>Condition 0 prefers a match, 1 requires it, 2 excludes it; isRequired also requires it.
 */
public class SearchTerm implements Serializable
{
    public static final int TYPE_TERM = 1;
    public static final int TYPE_RANGE = 2;
    public static final int TYPE_CLAUSE = 3;

    public static final int CONDITION_PREFER = 0;
    public static final int CONDITION_MUST = 1;
    public static final int CONDITION_MUST_NOT = 2;

    /** Number values are indexed in units of 1/10000. */
    public static final int NUMBER_SCALE = 4;

    private String m_fieldName = null;
    private String m_value = null;
    private int m_type = TYPE_CLAUSE;
    private int m_condition = CONDITION_PREFER;
    private int m_op = 0;
    private boolean m_required = false;
    private boolean m_needParsing = true;
    private double m_weight = 1.0;
    private Map m_parameters = new HashMap();
    private List m_terms = new ArrayList();

    public String getFieldName()
    {
        return m_fieldName;
    }

    public void setFieldName(String fieldName)
    {
        m_fieldName = fieldName;
    }

    public String getValue()
    {
        return m_value;
    }

    public void setValue(String value)
    {
        m_value = value;
    }

    public int getType()
    {
        return m_type;
    }

    public void setType(int type)
    {
        m_type = type;
    }

    public int getCondition()
    {
        return m_condition;
    }

    public void setCondition(int condition)
    {
        m_condition = condition;
    }

    public int getOP()
    {
        return m_op;
    }

    public void setOP(int op)
    {
        m_op = op;
    }

    public void setIsRequired(boolean required)
    {
        m_required = required;
    }

    public boolean isRequired()
    {
        return m_required;
    }

    public void setNeedParsing(boolean needParsing)
    {
        m_needParsing = needParsing;
    }

    public void setWeight(double weight)
    {
        m_weight = weight;
    }

    /** Extra values the term carries for the pages that show it (e.g. a category path). */
    public void setParameter(String name, String value)
    {
        m_parameters.put(name, value);
    }

    public Object getParameter(String name)
    {
        return m_parameters.get(name);
    }

    /** The terms of a group; empty for a plain term. */
    public List getTerms()
    {
        return m_terms;
    }

    public void addTerm(SearchTerm term)
    {
        m_terms.add(term);
    }

    /** The text the user searched for: the values of this term and its group members. */
    public String getText()
    {
        StringBuffer sb = new StringBuffer();
        if (m_value != null)
        {
            sb.append(m_value);
        }
        for (int i = 0; i < m_terms.size(); i++)
        {
            String t = ((SearchTerm) m_terms.get(i)).getText();
            if (t.length() > 0)
            {
                if (sb.length() > 0)
                {
                    sb.append(' ');
                }
                sb.append(t);
            }
        }
        return sb.toString();
    }

    /** How the term's query joins the query around it. */
    public BooleanClause.Occur getOccur()
    {
        if (m_required || m_condition == CONDITION_MUST)
        {
            return BooleanClause.Occur.MUST;
        }
        if (m_condition == CONDITION_MUST_NOT)
        {
            return BooleanClause.Occur.MUST_NOT;
        }
        return BooleanClause.Occur.SHOULD;
    }

    /**
     * The Lucene query of this term, or null when it has neither a value nor group members.
     */
    public Query getQuery(SessionContext cntx) throws ParsingException
    {
        Query q = null;
        if (m_terms.size() > 0)
        {
            BooleanQuery bq = new BooleanQuery();
            for (int i = 0; i < m_terms.size(); i++)
            {
                SearchTerm t = (SearchTerm) m_terms.get(i);
                Query sub = t.getQuery(cntx);
                if (sub != null)
                {
                    bq.add(sub, t.getOccur());
                }
            }
            q = (bq.getClauses().length == 0) ? null : bq;
        }
        else if (m_fieldName != null && m_value != null && m_value.trim().length() > 0)
        {
            if (m_type == TYPE_RANGE)
            {
                q = getRangeQuery(cntx);
            }
            else if (m_needParsing && m_value.trim().equals("*"))
            {
                q = new ConstantScoreQuery(new PrefixFilter(new Term(m_fieldName, "")));
            }
            else if (m_needParsing)
            {
                try
                {
                    QueryParser parser = new QueryParser(m_fieldName, new StandardAnalyzer());
                    parser.setAllowLeadingWildcard(true);
                    q = parser.parse(m_value);
                }
                catch (ParseException e)
                {
                    throw new ParsingException("Cannot parse the search text " + m_value, e);
                }
            }
            else
            {
                q = new TermQuery(new Term(m_fieldName, m_value));
            }
        }
        if (q != null)
        {
            q.setBoost((float) m_weight);
        }
        return q;
    }

    public static String encodeNumber(BigDecimal value)
    {
        return NumberTools.longToString(value.movePointRight(NUMBER_SCALE).longValue());
    }

    public static BigDecimal decodeNumber(String value)
    {
        return BigDecimal.valueOf(NumberTools.stringToLong(value), NUMBER_SCALE);
    }

    private Query getRangeQuery(SessionContext cntx) throws ParsingException
    {
        String bound;
        try
        {
            bound = encodeNumber(new BigDecimal(m_value.trim()));
        }
        catch (NumberFormatException e)
        {
            throw new ParsingException("Not a number: " + m_value, e);
        }
        List fields = new ArrayList();
        List priceLists = (cntx == null) ? null : cntx.getPriceListKeys();
        if (m_fieldName.endsWith("_") && priceLists != null && priceLists.size() > 0)
        {
            for (int i = 0; i < priceLists.size(); i++)
            {
                fields.add(m_fieldName + priceLists.get(i));
            }
        }
        else
        {
            fields.add(m_fieldName);
        }
        BooleanQuery bq = new BooleanQuery();
        for (int i = 0; i < fields.size(); i++)
        {
            String field = (String) fields.get(i);
            Query r;
            if (m_op > 0)
            {
                r = new ConstantScoreRangeQuery(field, bound, null, m_op == 2, false);
            }
            else
            {
                r = new ConstantScoreRangeQuery(field, null, bound, false, m_op == -2);
            }
            bq.add(r, BooleanClause.Occur.SHOULD);
        }
        return bq;
    }
}
