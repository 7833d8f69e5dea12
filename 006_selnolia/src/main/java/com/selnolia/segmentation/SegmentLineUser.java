/*
 * Holds one segment line as read for user evaluation: its key, type, user SQL, operator code and
 * target segment key. These are the same five columns that SELECT_SEGMENT_LINES_FOR_USER returns.
 */
package com.selnolia.segmentation;

/**
 * SegmentLineUser is a data object for segment lines.
 */
public class SegmentLineUser {
    /**
     * Fields are package-private, so code in this package may read or set them without the
     * accessors.
     */
    Long segLineKey;
    Long segLineType;
    String userSql;
    int operator;
    Long targetSegKey;

    public int getOperator() {
        return operator;
    }

    public void setOperator(int operator) {
        this.operator = operator;
    }
    
    public Long getSegLineKey() {
        return segLineKey;
    }


    public void setSegLineKey(Long segLineKey) {
        this.segLineKey = segLineKey;
    }

    public Long getSegLineType() {
        return segLineType;
    }


    public void setSegLineType(Long segLineType) {
        this.segLineType = segLineType;
    }

    public String getUserSql() {
        return userSql;
    }

    public void setUserSql(String userSql) {
        this.userSql = userSql;
    }

    public Long getTargetSegKey() {
        return targetSegKey;
    }

    public void setTargetSegKey(Long targetSegKey) {
        this.targetSegKey = targetSegKey;
    }


}
