/*
 * Runs single segment lines through a SegmentLineSQLHelper, first rejecting a null SQL text with a
 * localized SegmentationEngineException that names the line key. The segment-line methods then
 * drop and recreate a per-line temporary table and hand its name to the helper. The BHC kind calls
 * a stored SQL routine directly, while the entity and attribute kinds first load the line's inputs
 * with getSegmentLine and pass them to executeSegSql. The user-line methods skip the temporary
 * table and instead pass the user, segment, line and storefront keys to executeUserSegSql.
 */
package com.selnolia.segmentation;

import com.selnolia.api.segmentation.SegmentationEngineConstants;
import com.selnolia.api.segmentation.SegmentationEngineException;

import java.text.MessageFormat;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SegmentLineBuilder {

    /** A logger instance. */
    private static final Logger log = LogManager.getLogger(SegmentLineBuilder.class);
    
    static void processSegmentLineBHC(Long segLineKey, Long segmentKey,
            String segSql, SegmentLineSQLHelper helper) throws SegmentationEngineException {
        if (segSql == null) {
            // The key is turned into a string first because MessageFormat formats a Number
            // argument with locale grouping, so 12345 would show as 12,345.
            throw new SegmentationEngineException(MessageFormat.format(
                    SegmentationEngineUtil.getRBundle().getString("CMGT_SEGMENT_SQL_DOES_NOT_EXIST"),
                    new String[]{segLineKey + ""}));
        }
        // The guard skips building the message string when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Processing Segment Line "  + segLineKey.longValue() + " of type BHC");
        }
        // createTempTable runs before the SQL call, so the helper receives the name of a table
        // just dropped and created again.
        String tmpTableName = createTempTable(segLineKey, helper);
        helper.callsegSql(segSql, tmpTableName, segLineKey);
    }
    
    static void processSegmentLineEntity(Long segLineKey,
            String segSql, SegmentLineSQLHelper helper) throws SegmentationEngineException {
        if (segSql == null) {
            throw new SegmentationEngineException(MessageFormat.format(
                    SegmentationEngineUtil.getRBundle().getString("CMGT_SEGMENT_SQL_DOES_NOT_EXIST"),
                    new String[]{segLineKey + ""}));
        }
        if (log.isDebugEnabled()) {
            log.debug("Processing Segment Line "  + segLineKey.longValue() + " of type Entity");
        }

        String tmpTableName = createTempTable(segLineKey, helper);
        // input type 0 = entity
        Vector segLineEntity = helper.getSegmentLine(segLineKey,segSql,SegmentationEngineConstants.ENTITY);
        // Inputs are read before the SQL runs and passed in as a Vector. The same ENTITY constant
        // tells both helper calls which kind of line this is.
        helper.executeSegSql(segSql,segLineEntity,SegmentationEngineConstants.ENTITY,tmpTableName);
    }
    
    static void processSegmentLineAttr(Long segLineKey,
            String segSql, SegmentLineSQLHelper helper) throws SegmentationEngineException {
        if (segSql == null) {
            throw new SegmentationEngineException(MessageFormat.format(
                    SegmentationEngineUtil.getRBundle().getString("CMGT_SEGMENT_SQL_DOES_NOT_EXIST"),
                    new String[]{segLineKey + ""}));
        }
        if (log.isDebugEnabled()) {
            log.debug("Processing Segment Line "  + segLineKey.longValue() + " of type attribute");
        }
         String tmpTableName = createTempTable(segLineKey, helper);
            // input type 1 = attribute
            Vector segLineAttributes = helper.getSegmentLine(segLineKey, segSql,
                    SegmentationEngineConstants.ATTRIBUTE);
            // Same flow as the entity case, with ATTRIBUTE selecting the input kind.
            helper.executeSegSql(segSql, segLineAttributes, SegmentationEngineConstants.ATTRIBUTE, tmpTableName);
             
    }

    static void processUserLineEntity(Long userKey, Long segLineKey,
            String userSql, Long segmentKey, Long storefrontKey, SegmentLineSQLHelper helper) throws SegmentationEngineException {
        if (userSql == null) {
            throw new SegmentationEngineException(MessageFormat.format(
                    SegmentationEngineUtil.getRBundle().getString("CMGT_SEGMENT_SQL_DOES_NOT_EXIST"),
                    new String[]{segLineKey + ""}));
        }
              // No temporary table here; the user key and storefront key go to executeUserSegSql
              // alongside the loaded inputs.
              Vector segLineAttributes = helper.getSegmentLine(segLineKey,userSql,SegmentationEngineConstants.ENTITY);
            helper.executeUserSegSql(userSql,segLineAttributes,SegmentationEngineConstants.ENTITY,
                    userKey, segmentKey, segLineKey, storefrontKey);
    }

    static void processUserLineAttr(Long userKey, Long segLineKey,
            String userSql, Long segmentKey, Long storefrontKey, SegmentLineSQLHelper helper) throws SegmentationEngineException {
        if (userSql == null) {
            throw new SegmentationEngineException(MessageFormat.format(
                    SegmentationEngineUtil.getRBundle().getString("CMGT_SEGMENT_SQL_DOES_NOT_EXIST"),
                    new String[]{segLineKey + ""}));
        }
        Vector segLineAttributes = helper.getSegmentLine(segLineKey, userSql,
                SegmentationEngineConstants.ATTRIBUTE);
        helper.executeUserSegSql(userSql, segLineAttributes, SegmentationEngineConstants.ATTRIBUTE,
                userKey, segmentKey, segLineKey, storefrontKey);
    }

    /**
     * Appends the line key to a fixed prefix, so key 42 gives CMGT_SEGMENT_LINE_TMP_42 and each
     * line gets its own table. The drop comes before the create so the create does not meet an
     * existing table of that name. Helper failures propagate as SegmentationEngineException.
     */
    private static String createTempTable(Long segLineKey, 
            SegmentLineSQLHelper helper) throws SegmentationEngineException {
        String tmpTableName = SegmentationEngineSQLConstants.LINE_KEY_TMP_TABLE_NAME 
        + segLineKey;
            helper.dropTable(segLineKey, tmpTableName);
            helper.createTable(segLineKey, tmpTableName, false);
            return tmpTableName;
    }
   
}
