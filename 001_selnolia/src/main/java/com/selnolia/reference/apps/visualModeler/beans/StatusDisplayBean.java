package com.selnolia.reference.apps.visualModeler.beans;

/**
 * One row of the compile-all status page: a model with its status and comments, or (status 7) a
 * subassembly cycle found in the model above it, whose object is then the list of the cycle's
 * items.
 */
public class StatusDisplayBean {

    private Long m_status;
    private Object m_obj;
    private String m_comments;

    public Long getStatus() {
        return m_status;
    }

    public void setStatus(Long status) {
        m_status = status;
    }

    public Object getObj() {
        return m_obj;
    }

    public void setObj(Object obj) {
        m_obj = obj;
    }

    public String getComments() {
        return m_comments;
    }

    public void setComments(String comments) {
        m_comments = comments;
    }
}
