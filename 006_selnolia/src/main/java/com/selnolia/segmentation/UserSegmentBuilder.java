/*
 * Builds one user's segment membership. It reads a segment's lines, has each line's matching rows
 * staged in CMGT_SEGMENT_USER_LINE_TMP, and joins them into include and exclude SQL. That SQL is
 * handed to the helper, which fills CMGT_SEGMENT_BUILD and deletes excluded pairs. A type 50 line
 * refers to another segment, so processUserLineSeg may recurse into processUserSegment for it
 * before staging its rows. Two tables persist across calls on one instance: segStack holds the
 * segments on the current recursion path, for the cycle and depth check. processedSegments records
 * every segment started and is never cleared.
 */
package com.selnolia.segmentation;

import com.selnolia.api.segmentation.SegmentationEngineException;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserSegmentBuilder {

    private final static Logger log = LogManager.getLogger(UserSegmentBuilder.class);
    /**
     * Segments currently being built on this call path. Keys are Segment objects carrying only a
     * key; values are empty strings, because Hashtable refuses null values.
     */
    private Hashtable segStack;
    /**
     * Segment keys (Long) already started by this instance. processUserLineSeg consults it to skip
     * rebuilding a referenced segment.
     */
    private Hashtable processedSegments;

    public UserSegmentBuilder() {
        segStack = new Hashtable();
        processedSegments = new Hashtable();
    }

    /**
     * Returns true only when the final insert-and-delete run reports more than zero affected rows.
     * It returns false when no line yields include SQL. Every path out, normal or exceptional,
     * removes this segment from segStack again.
     */
    public boolean processUserSegment(final Long segmentKey, final Long userKey, final Long storeFront, final Long ownedBy, final Long updatedBy, final Long createdBy) throws SegmentationEngineException {
        Segment seg = new Segment();
        String includeSql = null;
        String excludeSql = null;
        boolean returnVal = false;
        if (log.isDebugEnabled()) {
            log.debug((new StringBuilder()).append("Building segment ").append(segmentKey.longValue()).toString());
        }
        seg.setSegmentKey(segmentKey);
        // The depth limit defaults to 0x14 (20), and the check runs before this segment is pushed.
        // So with the default, up to 21 segments can sit on the stack, and a 22nd nested call
        // fails. segStack is cleared before throwing; removals by callers further up the chain
        // then find nothing to remove.
        if (segStack.get(seg) != null || segStack.size() > SegmentationEnginePrefs.getPrefs().getInt("SegmentationEngine.SegmentDependencyLevel", 0x14)) {
            segStack.clear();
            String args[] = new String[1];
            // The message's only argument is the segment key as trimmed text.
            args[0] = (new StringBuilder()).append(segmentKey).append("").toString().trim();
            throw new SegmentationEngineException(MessageFormat.format(SegmentationEngineUtil.getRBundle().getString("CMGT_SEGMENT_BUILD_FAILED_SEG_DEPENDENCY"), args));
        }
        segStack.put(seg, "");
        // The key is marked before any line runs. As a result, a type 50 line pointing back to
        // this segment skips recursion in processUserLineSeg and only stages rows.
        processedSegments.put(segmentKey, "");
        SegmentLineSQLHelper helper = new SegmentLineSQLHelper();
        try {
            Vector segmentLines = helper.getSegmentLinesForSegment(segmentKey, true);
            // Operators 100/110 combine lines into the include set, 120/130 into the exclude set
            for (int i = 0; i < segmentLines.size(); i++) {
                SegmentLineUser segLineObj = (SegmentLineUser) segmentLines.get(i);
                // Types 0/10 go to processUserLineAttr and 20/30 to processUserLineEntity, in both
                // cases only when the line has user SQL. Type 50 always recurses; type 40 is only
                // logged. Any other type adds nothing to either set.
                switch (segLineObj.getSegLineType().intValue()) {

                    case 0:
                    case 10:
                        if (segLineObj.getUserSql() != null) {
                            SegmentLineBuilder.processUserLineAttr(userKey, segLineObj.getSegLineKey(), segLineObj.getUserSql(), segmentKey, storeFront, helper);
                            // The first fragment starts the string. Each later one is joined by
                            // the set operator of the line being added: 100 INTERSECT and 110
                            // UNION for include, 120 INTERSECT and 130 UNION for exclude. For
                            // lines A(100), B(110), C(100), include becomes "A UNION B INTERSECT
                            // C", which the database evaluates with its own operator rules. Other
                            // operator values add nothing.
                            switch (segLineObj.getOperator()) {
                                case 100: 
                                    if (includeSql != null) {
                                        includeSql = (new StringBuilder()).append(includeSql).append(" INTERSECT ").toString();
                                    } else {
                                        includeSql = "";
                                    }
                                    // Selects the segment keys staged for this user and line. The
                                    // user and line keys are concatenated into the SQL text, not
                                    // bound as parameters.
                                    includeSql = (new StringBuilder()).append(includeSql).append(" SELECT SEGMENT_KEY ").append(" FROM ").append(" CMGT_SEGMENT_USER_LINE_TMP ").append("  WHERE USER_KEY=").append(userKey).append(" AND SEGMENT_LINE_KEY=").append(segLineObj.getSegLineKey()).toString();
                                    break;

                                case 110: 
                                    if (includeSql != null) {
                                        includeSql = (new StringBuilder()).append(includeSql).append(" UNION ").toString();
                                    } else {
                                        includeSql = "";
                                    }
                                    includeSql = (new StringBuilder()).append(includeSql).append(" SELECT SEGMENT_KEY ").append(" FROM ").append(" CMGT_SEGMENT_USER_LINE_TMP ").append("  WHERE USER_KEY=").append(userKey).append(" AND SEGMENT_LINE_KEY=").append(segLineObj.getSegLineKey()).toString();
                                    break;

                                case 120: 
                                    if (excludeSql != null) {
                                        excludeSql = (new StringBuilder()).append(excludeSql).append(" INTERSECT ").toString();
                                    } else {
                                        excludeSql = "";
                                    }
                                    // Exclude fragments select the user key as a second column
                                    // beside SEGMENT_KEY. That gives the pair that the DELETE
                                    // below compares against CMGT_SEGMENT_BUILD.
                                    excludeSql = (new StringBuilder()).append(excludeSql).append(" SELECT SEGMENT_KEY,").append(userKey).append(" FROM ").append(" CMGT_SEGMENT_USER_LINE_TMP ").append(" WHERE USER_KEY=").append(userKey).append(" AND SEGMENT_LINE_KEY=").append(segLineObj.getSegLineKey()).toString();
                                    break;

                                case 130: 
                                    if (excludeSql != null) {
                                        excludeSql = (new StringBuilder()).append(excludeSql).append(" UNION ").toString();
                                    } else {
                                        excludeSql = "";
                                    }
                                    excludeSql = (new StringBuilder()).append(excludeSql).append(" SELECT SEGMENT_KEY,").append(userKey).append(" FROM ").append(" CMGT_SEGMENT_USER_LINE_TMP ").append(" WHERE USER_KEY=").append(userKey).append(" AND SEGMENT_LINE_KEY=").append(segLineObj.getSegLineKey()).toString();
                                    break;
                            }
                        }
                        break;

                    case 20:
                    case 30:
                        if (segLineObj.getUserSql() != null) {
                            SegmentLineBuilder.processUserLineEntity(userKey, segLineObj.getSegLineKey(), segLineObj.getUserSql(), segmentKey, storeFront, helper);
                            switch (segLineObj.getOperator()) {
                                case 100: 
                                    if (includeSql != null) {
                                        includeSql = (new StringBuilder()).append(includeSql).append(" INTERSECT ").toString();
                                    } else {
                                        includeSql = "";
                                    }
                                    includeSql = (new StringBuilder()).append(includeSql).append(" SELECT SEGMENT_KEY ").append(" FROM ").append(" CMGT_SEGMENT_USER_LINE_TMP ").append("  WHERE USER_KEY=").append(userKey).append(" AND SEGMENT_LINE_KEY=").append(segLineObj.getSegLineKey()).toString();
                                    break;

                                case 110: 
                                    if (includeSql != null) {
                                        includeSql = (new StringBuilder()).append(includeSql).append(" UNION ").toString();
                                    } else {
                                        includeSql = "";
                                    }
                                    includeSql = (new StringBuilder()).append(includeSql).append(" SELECT SEGMENT_KEY ").append(" FROM ").append(" CMGT_SEGMENT_USER_LINE_TMP ").append("  WHERE USER_KEY=").append(userKey).append(" AND SEGMENT_LINE_KEY=").append(segLineObj.getSegLineKey()).toString();
                                    break;

                                case 120: 
                                    if (excludeSql != null) {
                                        excludeSql = (new StringBuilder()).append(excludeSql).append(" INTERSECT ").toString();
                                    } else {
                                        excludeSql = "";
                                    }
                                    excludeSql = (new StringBuilder()).append(excludeSql).append(" SELECT SEGMENT_KEY,").append(userKey).append(" FROM ").append(" CMGT_SEGMENT_USER_LINE_TMP ").append(" WHERE USER_KEY=").append(userKey).append(" AND SEGMENT_LINE_KEY=").append(segLineObj.getSegLineKey()).toString();
                                    break;

                                case 130: 
                                    if (excludeSql != null) {
                                        excludeSql = (new StringBuilder()).append(excludeSql).append(" UNION ").toString();
                                    } else {
                                        excludeSql = "";
                                    }
                                    excludeSql = (new StringBuilder()).append(excludeSql).append(" SELECT SEGMENT_KEY,").append(userKey).append(" FROM ").append(" CMGT_SEGMENT_USER_LINE_TMP ").append(" WHERE USER_KEY=").append(userKey).append(" AND SEGMENT_LINE_KEY=").append(segLineObj.getSegLineKey()).toString();
                                    break;
                            }
                        }
                        break;

                    case 50:
                        // Unlike the other line types, this one ignores getUserSql. The target
                        // segment is built, if needed, and its rows staged for this line before
                        // the operator is applied.
                        processUserLineSeg(segmentKey, userKey, segLineObj.getTargetSegKey(), storeFront, segLineObj.getSegLineKey(), ownedBy, updatedBy, createdBy, helper);
                        switch (segLineObj.getOperator()) {
                            case 100: 
                                if (includeSql != null) {
                                    includeSql = (new StringBuilder()).append(includeSql).append(" INTERSECT ").toString();
                                } else {
                                    includeSql = "";
                                }
                                includeSql = (new StringBuilder()).append(includeSql).append(" SELECT SEGMENT_KEY ").append(" FROM ").append(" CMGT_SEGMENT_USER_LINE_TMP ").append(" WHERE USER_KEY=").append(userKey).append(" AND SEGMENT_LINE_KEY=").append(segLineObj.getSegLineKey()).toString();
                                break;

                            case 110: 
                                if (includeSql != null) {
                                    includeSql = (new StringBuilder()).append(includeSql).append(" UNION ").toString();
                                } else {
                                    includeSql = "";
                                }
                                includeSql = (new StringBuilder()).append(includeSql).append(" SELECT SEGMENT_KEY ").append(" FROM ").append(" CMGT_SEGMENT_USER_LINE_TMP ").append(" WHERE USER_KEY=").append(userKey).append(" AND SEGMENT_LINE_KEY=").append(segLineObj.getSegLineKey()).toString();
                                break;

                            case 120: 
                                if (excludeSql != null) {
                                    excludeSql = (new StringBuilder()).append(excludeSql).append(" INTERSECT ").toString();
                                } else {
                                    excludeSql = "";
                                }
                                excludeSql = (new StringBuilder()).append(excludeSql).append(" SELECT SEGMENT_KEY,").append(userKey).append(" FROM ").append(" CMGT_SEGMENT_USER_LINE_TMP ").append(" WHERE USER_KEY=").append(userKey).append(" AND SEGMENT_LINE_KEY=").append(segLineObj.getSegLineKey()).toString();
                                break;

                            case 130: 
                                if (excludeSql != null) {
                                    excludeSql = (new StringBuilder()).append(excludeSql).append(" UNION ").toString();
                                } else {
                                    excludeSql = "";
                                }
                                excludeSql = (new StringBuilder()).append(excludeSql).append(" SELECT SEGMENT_KEY,").append(userKey).append(" FROM ").append(" CMGT_SEGMENT_USER_LINE_TMP ").append(" WHERE USER_KEY=").append(userKey).append(" AND SEGMENT_LINE_KEY=").append(segLineObj.getSegLineKey()).toString();
                                break;
                        }
                        break;

                    // Only removes this segment from segStack early; the loop goes on with the
                    // remaining lines. The later removes then find no entry, which Hashtable
                    // allows.
                    case 40: 
                        if (log.isDebugEnabled()) {
                            log.debug((new StringBuilder()).append("Behavioural segments are not processed. Segment :  ").append(segmentKey).append(" not processed.").toString());
                        }
                        segStack.remove(seg);
                        break;
                }
            }

            // An exclude set alone builds nothing. Without a non-blank include expression the
            // method returns false before any build table is touched.
            if (includeSql == null || includeSql != null && includeSql.trim().equalsIgnoreCase("")) {
                segStack.remove(seg);
                return false;
            }
            // The three placeholders are left for executeIncludeExcludeSql to bind.
            String linejoinSql = "INSERT INTO CMGT_SEGMENT_BUILD SELECT DISTINCT ?,?,? FROM CMGT_SEGMENT S,";
            String exclude1 = null;
            String exclude2 = null;
            // Wraps the include expression as derived table SSQL and joins it to CMGT_SEGMENT, so
            // only segment keys present there are inserted. The result looks like: INSERT ... FROM
            // CMGT_SEGMENT S,( SELECT ... INTERSECT SELECT ...) SSQL WHERE
            // SSQL.SEGMENT_KEY=S.SEGMENT_KEY.
            linejoinSql = (new StringBuilder()).append(linejoinSql).append("(").append(includeSql).append(") SSQL WHERE SSQL.SEGMENT_KEY=S.SEGMENT_KEY").toString();
            // With no exclude lines, both exclude statements stay null and are passed to the
            // helper as null.
            if (excludeSql != null && !excludeSql.trim().equalsIgnoreCase("")) {
                exclude1 = "INSERT INTO CMGT_SEGMENT_EXCLUDE_TMP ";
                exclude1 = (new StringBuilder()).append(exclude1).append(excludeSql).toString();
                // Removes every build row whose segment and user pair was staged into
                // CMGT_SEGMENT_EXCLUDE_TMP by exclude1.
                exclude2 = " DELETE FROM CMGT_SEGMENT_BUILD WHERE EXISTS" + " (SELECT 1 FROM CMGT_SEGMENT_EXCLUDE_TMP" + " WHERE CMGT_SEGMENT_BUILD.SEGMENT_KEY = CMGT_SEGMENT_EXCLUDE_TMP.SEGMENT_KEY" + " AND CMGT_SEGMENT_BUILD.USER_KEY = CMGT_SEGMENT_EXCLUDE_TMP.USER_KEY)";
            }
            // Popped before the SQL runs. segStack therefore covers only line processing, where
            // nested builds happen.
            segStack.remove(seg);
            int rowsAffected = helper.executeIncludeExcludeSql(linejoinSql, exclude1, exclude2, segmentKey, userKey, storeFront);
            if (rowsAffected > 0) {
                returnVal = true;
            } else {
                returnVal = false;
            }
            return returnVal;
        } catch (SegmentationEngineException e) {
            segStack.remove(seg);
            throw e;
        } catch (Exception e) {
            segStack.remove(seg);
            throw new SegmentationEngineException(e);
        }
    }

    /**
     * Builds the referenced segment for this user only if this instance has not started it yet. It
     * then asks the helper to stage the target's result under this line key. The boolean returned
     * by the recursive build is ignored, so staging runs even when the target produced no rows.
     */
    private void processUserLineSeg(final Long segmentKey, final Long userKey, final Long targetSegKey, final Long storeFront, 
            final Long lineKey, final Long ownedBy, final Long updatedBy, final Long createdBy,
            final SegmentLineSQLHelper helper) throws SegmentationEngineException {
        Segment targetSeg = new Segment();
        targetSeg.setSegmentKey(targetSegKey);
        // The recursive build runs only when targetSegKey is absent from processedSegments.
        if (processedSegments.get(targetSegKey) == null) {
            processUserSegment(targetSegKey, userKey, storeFront, ownedBy, updatedBy, createdBy);
        }
        helper.executeProcessUserLineSeg(userKey, targetSegKey, lineKey, segmentKey, storeFront);
    }
}
