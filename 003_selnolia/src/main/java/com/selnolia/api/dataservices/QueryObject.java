package com.selnolia.api.dataservices;

import com.selnolia.dataservices.DataBean;

/**
 * A one-field query on a data bean class: "field comparison value".
 */
public class QueryObject {

    private final Class m_beanClass;
    private final String m_field;
    private final Comparison m_comparison;
    private final Object m_value;

    public QueryObject(Class beanClass, String field, Comparison comparison, Object value) {
        m_beanClass = beanClass;
        m_field = field;
        m_comparison = comparison;
        m_value = value;
    }

    /**
     * @return The bean the query finds, or null when no row matches (the queried field stays null).
     */
    public Object selectSingle() {
        try {
            DataBean bean = (DataBean) m_beanClass.getDeclaredConstructor().newInstance();
            bean.restore(new DataContext(), QueryHelper.newWhereClause(m_field, m_comparison.getOperator(), m_value));
            return m_beanClass.getMethod("get" + m_field).invoke(bean) == null ? null : bean;
        } catch (NoDataFoundException e) {
            return null;
        } catch (DataServicesException e) {
            throw new DataServicesRuntimeException(e);
        } catch (ReflectiveOperationException e) {
            throw new DataServicesRuntimeException(e);
        }
    }
}
