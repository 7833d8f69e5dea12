/*
 * Copies the attributes of a parsed XML element onto a segment bean by reflection, for the element
 * kinds Segment, SegmentLine, SegmentLineAttribute, SegmentLineEntityField, SegmentLineBHC and
 * BHCList. parseAttributes picks the interface list for the element and walks the setters those
 * interfaces declare. skippedAttr then resolves or drops key setters, isImportableAttribute checks
 * the element's constraint map, and the attribute text is converted to the setter's parameter
 * type. The constraint maps and interface lists are static and filled once when the class loads.
 * Further helpers delete a list of segment lines and stamp the current user and time onto beans
 * before insert or update.
 */
package com.selnolia.apps.customerSegmentation.synd;

import com.selnolia.api.appservices.customerSegmentation.ISegment;
import com.selnolia.api.appservices.customerSegmentation.ISegmentLine;
import com.selnolia.api.appservices.customerSegmentation.IllegalStatusException;
import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.attribute.bizAPI.AttributeAssignmentAPI;
import com.selnolia.bean.simple.IDataC3PrimaryRW;
import com.selnolia.dcm.authentication.User;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;

/**
 * Holds only static members and no per-instance state.
 */
public class SegmentImportHelper {
  /**
   * Each map is keyed by a setter name without its set prefix, so setStartDate gives StartDate. A
   * true value lets parseAttributes apply the XML value, and false keeps that setter out of the
   * import. There is one map per element kind, and isImportableAttribute selects it.
   */
  private final static HashMap<String, Boolean> SegmentImportConstrainsMap = new HashMap<String, Boolean>();
  private final static HashMap<String, Boolean> SegmentLineImportConstrainsMap = new HashMap<String, Boolean>();
  private final static HashMap<String, Boolean> SegmentLineAttributeImportConstrainsMap = new HashMap<String, Boolean>();
  private final static HashMap<String, Boolean> SegmentLineEntityFieldImportConstrainsMap = new HashMap<String, Boolean>();
  private final static HashMap<String, Boolean> SegmentLineBHCImportConstrainsMap = new HashMap<String, Boolean>();
  private final static HashMap<String, Boolean> SegmentLineBHCListImportConstrainsMap = new HashMap<String, Boolean>();
  /**
   * These element names are compared case-sensitively, using equals, against the SAX qName in
   * getInterfaceNames and isImportableAttribute.
   */
  private final static String SEGMENT = "Segment";
  private final static String SEGMENT_LINE = "SegmentLine";
  private final static String SEGMENT_LINE_ATTRIBUTE = "SegmentLineAttribute";
  private final static String SEGMENT_LINE_ENTITY_FIELD = "SegmentLineEntityField";
  private final static String SEGMENT_LINE_BHC = "SegmentLineBHC";
  private final static String SEGMENT_LINE_BHC_LIST = "BHCList";

  static {
    // UpdateDate, UpdatedBy, OwnedBy, calculated values such as NumberOfUser and LastCalcDate, and
    // Name and SegmentKey are false, so import never sets them. CreateDate and CreatedBy are
    // importable for Segment only.
    SegmentImportConstrainsMap.put("ActiveFlag", new Boolean(true));
    SegmentImportConstrainsMap.put("AccessKey", new Boolean(true));
    SegmentImportConstrainsMap.put("AssignmentCount", new Boolean(true));
    SegmentImportConstrainsMap.put("BuildStatus", new Boolean(false));
    SegmentImportConstrainsMap.put("CreateDate", new Boolean(true));
    SegmentImportConstrainsMap.put("CreatedBy", new Boolean(true));
    SegmentImportConstrainsMap.put("Description", new Boolean(true));
    SegmentImportConstrainsMap.put("EndDate", new Boolean(true));
    SegmentImportConstrainsMap.put("LastCalcDate", new Boolean(false));
    SegmentImportConstrainsMap.put("LastPublishedCalcDate", new Boolean(false));
    SegmentImportConstrainsMap.put("Name", new Boolean(false));
    SegmentImportConstrainsMap.put("NumberOfUser", new Boolean(false));
    SegmentImportConstrainsMap.put("NumberOfPublishedUser", new Boolean(false));
    SegmentImportConstrainsMap.put("OwnedBy", new Boolean(false));
    SegmentImportConstrainsMap.put("StartDate", new Boolean(true));
    SegmentImportConstrainsMap.put("SegmentStatusString", new Boolean(false));
    SegmentImportConstrainsMap.put("SegmentStatus", new Boolean(false));
    SegmentImportConstrainsMap.put("SegmentKey", new Boolean(false));
    SegmentImportConstrainsMap.put("SegmentTypeString", new Boolean(false));
    SegmentImportConstrainsMap.put("SegmentType", new Boolean(true));
    SegmentImportConstrainsMap.put("StorefrontKey", new Boolean(true));
    SegmentImportConstrainsMap.put("UpdateDate", new Boolean(false));
    SegmentImportConstrainsMap.put("UpdatedBy", new Boolean(false));
    SegmentImportConstrainsMap.put("UpdateFrequency", new Boolean(true));
    SegmentImportConstrainsMap.put("UpdateFrequencyType", new Boolean(true));
    SegmentImportConstrainsMap.put("UpdateStartDate", new Boolean(true));
    SegmentImportConstrainsMap.put("UpdateNextCalcDate", new Boolean(true));

    // SegmentKey and SegmentLineKey are false, so a line's own keys never come from XML.
    // TargetSegmentKey is true, but skippedAttr claims its setter first and resolves it from
    // TargetSegmentName instead.
    SegmentLineImportConstrainsMap.put("ActiveFlag", new Boolean(true));
    SegmentLineImportConstrainsMap.put("Operator", new Boolean(true));
    SegmentLineImportConstrainsMap.put("SegmentKey", new Boolean(false));
    SegmentLineImportConstrainsMap.put("SegmentLineType", new Boolean(true));
    SegmentLineImportConstrainsMap.put("SegmentLineKey", new Boolean(false));
    SegmentLineImportConstrainsMap.put("TargetSegmentKey", new Boolean(true));
    SegmentLineImportConstrainsMap.put("TargetData", new Boolean(true));
    SegmentLineImportConstrainsMap.put("SegmentLineTypeString", new Boolean(false));
    SegmentLineImportConstrainsMap.put("ExecutionOrder", new Boolean(true));
    SegmentLineImportConstrainsMap.put("SegmentSQL", new Boolean(true));
    SegmentLineImportConstrainsMap.put("UserSQL", new Boolean(true));
    SegmentLineImportConstrainsMap.put("UpdateDate", new Boolean(false));
    SegmentLineImportConstrainsMap.put("UpdatedBy", new Boolean(false));
    SegmentLineImportConstrainsMap.put("CreateDate", new Boolean(false));
    SegmentLineImportConstrainsMap.put("CreatedBy", new Boolean(false));
    SegmentLineImportConstrainsMap.put("OwnedBy", new Boolean(false));
    SegmentLineImportConstrainsMap.put("AccessKey", new Boolean(true));


    // AttributeKey is listed true, yet skippedAttr intercepts its setter before this map is read,
    // so the key only arrives through the AttrbuteFullPath lookup.
    SegmentLineAttributeImportConstrainsMap.put("LongValue", new Boolean(true));
    SegmentLineAttributeImportConstrainsMap.put("StringValue", new Boolean(true));
    SegmentLineAttributeImportConstrainsMap.put("ActiveFlag", new Boolean(true));
    SegmentLineAttributeImportConstrainsMap.put("BooleanValue", new Boolean(true));
    SegmentLineAttributeImportConstrainsMap.put("DateValue", new Boolean(true));
    SegmentLineAttributeImportConstrainsMap.put("DataType", new Boolean(true));
    SegmentLineAttributeImportConstrainsMap.put("AttributeKey", new Boolean(true));
    SegmentLineAttributeImportConstrainsMap.put("DoubleValue", new Boolean(true));
    SegmentLineAttributeImportConstrainsMap.put("Operator", new Boolean(true));
    SegmentLineAttributeImportConstrainsMap.put("SegmentKey", new Boolean(false));
    SegmentLineAttributeImportConstrainsMap.put("SegmentLineKey", new Boolean(false));
    SegmentLineAttributeImportConstrainsMap.put("AttributeAssignType", new Boolean(true));
    SegmentLineAttributeImportConstrainsMap.put("UpdateDate", new Boolean(false));
    SegmentLineAttributeImportConstrainsMap.put("UpdatedBy", new Boolean(false));
    SegmentLineAttributeImportConstrainsMap.put("CreateDate", new Boolean(false));
    SegmentLineAttributeImportConstrainsMap.put("CreatedBy", new Boolean(false));
    SegmentLineAttributeImportConstrainsMap.put("OwnedBy", new Boolean(false));
    SegmentLineAttributeImportConstrainsMap.put("AccessKey", new Boolean(true));

    // Holds the same typed value columns as the attribute map, with InputID, EntityFieldID and
    // EntityID importable in place of AttributeKey and AttributeAssignType.
    SegmentLineEntityFieldImportConstrainsMap.put("LongValue", new Boolean(true));
    SegmentLineEntityFieldImportConstrainsMap.put("StringValue", new Boolean(true));
    SegmentLineEntityFieldImportConstrainsMap.put("ActiveFlag", new Boolean(true));
    SegmentLineEntityFieldImportConstrainsMap.put("BooleanValue", new Boolean(true));
    SegmentLineEntityFieldImportConstrainsMap.put("DateValue", new Boolean(true));
    SegmentLineEntityFieldImportConstrainsMap.put("DataType", new Boolean(true));
    SegmentLineEntityFieldImportConstrainsMap.put("DoubleValue", new Boolean(true));
    SegmentLineEntityFieldImportConstrainsMap.put("SegmentKey", new Boolean(false));
    SegmentLineEntityFieldImportConstrainsMap.put("SegmentLineKey", new Boolean(false));
    SegmentLineEntityFieldImportConstrainsMap.put("Operator", new Boolean(true));
    SegmentLineEntityFieldImportConstrainsMap.put("InputID", new Boolean(true));
    SegmentLineEntityFieldImportConstrainsMap.put("EntityFieldID", new Boolean(true));
    SegmentLineEntityFieldImportConstrainsMap.put("EntityID", new Boolean(true));
    SegmentLineEntityFieldImportConstrainsMap.put("UpdateDate", new Boolean(false));
    SegmentLineEntityFieldImportConstrainsMap.put("UpdatedBy", new Boolean(false));
    SegmentLineEntityFieldImportConstrainsMap.put("CreateDate", new Boolean(false));
    SegmentLineEntityFieldImportConstrainsMap.put("CreatedBy", new Boolean(false));
    SegmentLineEntityFieldImportConstrainsMap.put("OwnedBy", new Boolean(false));
    SegmentLineEntityFieldImportConstrainsMap.put("AccessKey", new Boolean(true));

    // Adds BHCID, InputID and EndDateValue to the typed value columns. The create, update and
    // owner columns stay false, as in every line-level map.
    SegmentLineBHCImportConstrainsMap.put("LongValue", new Boolean(true));
    SegmentLineBHCImportConstrainsMap.put("StringValue", new Boolean(true));
    SegmentLineBHCImportConstrainsMap.put("ActiveFlag", new Boolean(true));
    SegmentLineBHCImportConstrainsMap.put("BooleanValue", new Boolean(true));
    SegmentLineBHCImportConstrainsMap.put("DateValue", new Boolean(true));
    SegmentLineBHCImportConstrainsMap.put("DataType", new Boolean(true));
    SegmentLineBHCImportConstrainsMap.put("DoubleValue", new Boolean(true));
    SegmentLineBHCImportConstrainsMap.put("SegmentKey", new Boolean(false));
    SegmentLineBHCImportConstrainsMap.put("SegmentLineKey", new Boolean(false));
    SegmentLineBHCImportConstrainsMap.put("Operator", new Boolean(true));
    SegmentLineBHCImportConstrainsMap.put("BHCID", new Boolean(true));
    SegmentLineBHCImportConstrainsMap.put("InputID", new Boolean(true));
    SegmentLineBHCImportConstrainsMap.put("EndDateValue", new Boolean(true));
    SegmentLineBHCImportConstrainsMap.put("UpdateDate", new Boolean(false));
    SegmentLineBHCImportConstrainsMap.put("UpdatedBy", new Boolean(false));
    SegmentLineBHCImportConstrainsMap.put("CreateDate", new Boolean(false));
    SegmentLineBHCImportConstrainsMap.put("CreatedBy", new Boolean(false));
    SegmentLineBHCImportConstrainsMap.put("OwnedBy", new Boolean(false));
    SegmentLineBHCImportConstrainsMap.put("AccessKey", new Boolean(true));

    // ListEntryKey and ListValue are importable here, while SegmentLineKey is not.
    SegmentLineBHCListImportConstrainsMap.put("ActiveFlag", new Boolean(true));
    SegmentLineBHCListImportConstrainsMap.put("SegmentLineKey", new Boolean(false));
    SegmentLineBHCListImportConstrainsMap.put("BHCID", new Boolean(true));
    SegmentLineBHCListImportConstrainsMap.put("InputID", new Boolean(true));
    SegmentLineBHCListImportConstrainsMap.put("ListEntryKey", new Boolean(true));
    SegmentLineBHCListImportConstrainsMap.put("ListValue", new Boolean(true));
    SegmentLineBHCListImportConstrainsMap.put("UpdateDate", new Boolean(false));
    SegmentLineBHCListImportConstrainsMap.put("UpdatedBy", new Boolean(false));
    SegmentLineBHCListImportConstrainsMap.put("CreateDate", new Boolean(false));
    SegmentLineBHCListImportConstrainsMap.put("CreatedBy", new Boolean(false));
    SegmentLineBHCListImportConstrainsMap.put("OwnedBy", new Boolean(false));
    SegmentLineBHCListImportConstrainsMap.put("AccessKey", new Boolean(true));
  }

  /**
   * These entries are matched as substrings of setter names in skippedAttr, so setTargetSegmentKey
   * also matches SegmentKey. setSegmentLineKey matches none, because SegmentLineKey does not
   * contain SegmentKey.
   */
  private static final String[] skippedAttrs = new String[] { "BizobjName", "AttributeKey", "SegmentKey", "TargetSegmentKey" };
  /**
   * getDeclaredMethods on an interface returns only the methods it declares itself, not inherited
   * ones. Each list therefore names the element's own bean interface plus the shared base
   * interfaces whose setters must also be visited; Segment adds the storefront variant.
   */
  private static final String[] segmentInterfaceNames = new String[] {
      "com.selnolia.bean.simple.IAccSegment",
      "com.selnolia.bean.simple.C3RWBean",
      "com.selnolia.bean.simple.C3PrimaryRWBean",
      "com.selnolia.bean.simple.C3PrimaryStorefrontRWBean"
  };

  private static final String[] segmentLineInterfaceNames = new String[] {
      "com.selnolia.bean.simple.IAccSegmentLine",
      "com.selnolia.bean.simple.C3RWBean",
      "com.selnolia.bean.simple.C3PrimaryRWBean"
  };

  private static final String[] segmentLineAttrInterfaceNames = new String[] {
      "com.selnolia.bean.simple.IAccSegmentLineAttribute",
      "com.selnolia.bean.simple.C3RWBean",
      "com.selnolia.bean.simple.C3PrimaryRWBean"
  };

  private static final String[] segmentLineFieldInterfaceNames = new String[] {
      "com.selnolia.bean.simple.IAccSegmentLineEntityField",
      "com.selnolia.bean.simple.C3RWBean",
      "com.selnolia.bean.simple.C3PrimaryRWBean"
  };

  private static final String[] segmentLineBHCInterfaceNames = new String[] {
      "com.selnolia.bean.simple.IAccSegmentLineBHC",
      "com.selnolia.bean.simple.C3RWBean",
      "com.selnolia.bean.simple.C3PrimaryRWBean"
  };
  private static final String[] segmentLineBHCListInterfaceNames = new String[] {
      "com.selnolia.bean.simple.IAccSegmentLineBHCListValue",
      "com.selnolia.bean.simple.C3RWBean",
      "com.selnolia.bean.simple.C3PrimaryRWBean"
  };
  private static final Logger log = LogManager.getLogger(SegmentImportHelper.class);

  /**
   * Returns the interface list for one of the six element names, or null for any other name.
   * parseAttributes indexes the result directly, so callers pass only known element names.
   */
  private static String[] getInterfaceNames(String qName) {

    if (qName.equals(SEGMENT)) {
      return segmentInterfaceNames;
    } else if (qName.equals(SEGMENT_LINE)) {
      return segmentLineInterfaceNames;
    } else if (qName.equals(SEGMENT_LINE_ATTRIBUTE)) {
      return segmentLineAttrInterfaceNames;
    } else if (qName.equals(SEGMENT_LINE_ENTITY_FIELD)) {
      return segmentLineFieldInterfaceNames;
    } else if (qName.equals(SEGMENT_LINE_BHC)) {
      return segmentLineBHCInterfaceNames;
    } else if (qName.equals(SEGMENT_LINE_BHC_LIST)) {
      return segmentLineBHCListInterfaceNames;
    }
    return null;
  }

  public static final int ATTRIBUTE_KEY_NOT_FOUND = 2;

  /**
   * Every normal exit of parseAttributes returns this value.
   */
  public static final int PARSE_SUCCESSFULLY = 1;

  // Copies the XML attributes onto the bean through its declared setters, converting each value to the setter's parameter type.
  public static int parseAttributes(String qName, Attributes attrs, Object obj) throws
      NoDataFoundException, ICCException, SegmentationException {
    // An element with no attributes leaves the bean untouched and still reports success.
    if (attrs.getLength() > 0) {
      String[] interfaceNames = getInterfaceNames(qName);
      try {
        for (int i = 0; i < interfaceNames.length; i++) {
          // Interfaces are loaded by name, so a renamed interface surfaces as
          // ClassNotFoundException, which is wrapped below.
          Class clazz = Class.forName(interfaceNames[i]);
          Method[] methods = clazz.getDeclaredMethods();
          for (int j = 0; j < methods.length; j++) {
            String methodName = methods[j].getName();
            // attrStr is the setter name minus its three-letter prefix. It is also the XML
            // attribute name and the constraint map key, so setStartDate reads the attribute
            // StartDate.
            String attrStr = methods[j].getName().substring(3);
            // Order matters here. The set prefix test short-circuits, so getters never reach
            // skippedAttr. skippedAttr runs before the map check because it may call key setters
            // itself and must claim them even where the map says true. Any setter that gets past
            // skippedAttr needs an entry in the element's map, since the lookup result is unboxed
            // with booleanValue. Example: setName on Segment gives Name, which is mapped false, so
            // the name is not imported.
            if (methodName.indexOf("set") == 0 &&
                !skippedAttr(methods[j], attrs, obj) &&
                isImportableAttribute(qName, attrStr)) {
              // Dispatch looks only at the first parameter type.
              Class[] paramClass = methods[j].getParameterTypes();
              if (paramClass[0].equals(String.class)) {
                // String setters run even when the attribute is absent; SAX getValue then returns
                // null, and the field is set to null. Every other type skips absent or empty
                // values and keeps the bean's current value.
                methods[j].invoke(obj, new Object[] { attrs.getValue(attrStr) });
              }
              else if (paramClass[0].equals(Long.class)) {
                if (attrs.getValue(attrStr) != null && attrs.getValue(attrStr).length() > 0) {
                  // new Long rejects text like 12.5 with NumberFormatException, which is an
                  // IllegalArgumentException and so leaves this method unwrapped.
                  methods[j].invoke(obj, new Object[] { new Long(attrs.getValue(attrStr)) });
                }
              }
              else if (paramClass[0].equals(Timestamp.class)) {
                if (attrs.getValue(attrStr) !=null && attrs.getValue(attrStr).length() > 0) {
                  // Timestamp.valueOf accepts only the JDBC escape form yyyy-[m]m-[d]d
                  // hh:mm:ss[.f...]; any other text raises IllegalArgumentException.
                  methods[j].invoke(obj, new Object[] { java.sql.Timestamp.valueOf(attrs.
                      getValue(attrStr)) });
                }
              }
              else if (paramClass[0].equals(Double.class)) {
                if (attrs.getValue(attrStr) !=null && attrs.getValue(attrStr).length() > 0) {
                  methods[j].invoke(obj,
                                    new Object[] { Double.valueOf(attrs.getValue(attrStr)) });
                }
              }
              else if (paramClass[0].equals(Boolean.class)) {
                if (attrs.getValue(attrStr) !=null && attrs.getValue(attrStr).length() > 0) {
                  // Boolean.valueOf yields true only for true in any letter case, so values such
                  // as 1 or yes become false.
                  methods[j].invoke(obj, new Object[] { Boolean.valueOf(attrs.getValue(attrStr)) });
                }
              }
              else if (paramClass[0].equals(BigDecimal.class)) {
                if (attrs.getValue(attrStr) !=null && attrs.getValue(attrStr).length() > 0) {
                  // BigDecimal keeps the exact decimal text, so 0.10 stays at scale 2 rather than
                  // becoming 0.1.
                  methods[j].invoke(obj, new Object[] { new BigDecimal(attrs.getValue(attrStr)) });
                }
              }
              else {
                // Setters of any other parameter type are skipped with a warning instead of
                // failing the import.
                log.warn("Segment data type not matched: " + paramClass[0].getName());
              }
            }
          }
        }
      }
      catch (ClassNotFoundException e) {
        // Reflection failures become an unchecked IllegalStateException that names the element.
        throw new IllegalStateException("Segment import failed for element " + qName, e);
      }
      catch (IllegalArgumentException e) {
        // This is rethrown as is, so number and timestamp parse errors reach the caller in their
        // original type.
        throw e;
      }
      catch (IllegalAccessException e) {
        throw new IllegalStateException("Segment import failed for element " + qName, e);
      }
      catch (InvocationTargetException e) {
        // This also covers exceptions thrown inside the setter calls that skippedAttr makes
        // itself.
        throw new IllegalStateException("Segment import failed for element " + qName, e);
      }
    }
    return PARSE_SUCCESSFULLY;
  }

  /**
   * Returns true when the setter name contains any skippedAttrs entry, which stops parseAttributes
   * from copying that attribute's raw XML value. For key setters it first resolves the key by
   * name. setAttributeKey gets the key that AttributeAssignmentAPI returns for AttrbuteFullPath,
   * and setTargetSegmentKey gets the key of the segment loaded by TargetSegmentName. If the name
   * attribute is absent, no setter is called, and the bean keeps its value.
   */
  public static boolean skippedAttr(Method method, Attributes attrs, Object obj) throws
      IllegalArgumentException, IllegalAccessException, InvocationTargetException, ICCException,
      SegmentationException, NoDataFoundException {
    for (int i = 0; i < skippedAttrs.length; i++) {
      if (method.getName().indexOf(skippedAttrs[i]) >= 0) {
        // Both checks test the method name directly, not the entry that matched, so
        // setTargetSegmentKey is resolved even though the loop first matches it on SegmentKey.
        if (method.getName().indexOf("AttributeKey") >= 0 &&
            attrs.getValue("AttrbuteFullPath") != null) {
          // The API is fetched from OMWrapper on every call rather than cached.
          AttributeAssignmentAPI attrAPI = (AttributeAssignmentAPI)
              com.selnolia.api.objmgr.OMWrapper.getObject(
                  AttributeAssignmentAPI.class);
          Long attributeKey = attrAPI.getAttributeKey(attrs.getValue("AttrbuteFullPath"));
          method.invoke(obj, new Object[] { attributeKey });
        }
        if (method.getName().indexOf("TargetSegmentKey") >= 0 &&
            attrs.getValue("TargetSegmentName") != null) {
          // A new ISegment is obtained and loaded by name, and its stored key becomes the target
          // key.
          ISegment segment = (ISegment) com.selnolia.api.objmgr.OMWrapper.getObject(ISegment.class);
          segment.loadSegment(attrs.getValue("TargetSegmentName"));
          method.invoke(obj, new Object[] { segment.getSegmentData().getSegmentKey() });
        }
        // Setters that match only BizobjName or SegmentKey land here without any call.
        return true;
      }
    }
    return false;
  }

  /**
   * Unknown element names give false. The lookup is case-sensitive on both the element name and
   * the attribute name.
   */
  public static boolean isImportableAttribute(String elementName, String attributeName) {
    if (elementName.equals(SEGMENT)) {
      return SegmentImportConstrainsMap.get(attributeName).booleanValue();
    }
    else if (elementName.equals(SEGMENT_LINE)) {
      return SegmentLineImportConstrainsMap.get(attributeName).booleanValue();
    }
    else if (elementName.equals(SEGMENT_LINE_ATTRIBUTE)) {
      return SegmentLineAttributeImportConstrainsMap.get(attributeName).booleanValue();
    }
    else if (elementName.equals(SEGMENT_LINE_ENTITY_FIELD)) {
      return SegmentLineEntityFieldImportConstrainsMap.get(attributeName).booleanValue();
    }
    else if (elementName.equals(SEGMENT_LINE_BHC)) {
      return SegmentLineBHCImportConstrainsMap.get(attributeName).booleanValue();
    }
    else if (elementName.equals(SEGMENT_LINE_BHC_LIST)) {
      return SegmentLineBHCListImportConstrainsMap.get(attributeName).booleanValue();
    }
    else {
      return false;
    }
  }

  /**
   * Deletes each line in list order. If a delete throws IllegalStatusException or
   * SegmentationException, the stack trace goes to standard error and the remaining lines are
   * still attempted, so the caller is not told of failures. A null list does nothing.
   */
  public static void cleanAllSegmentLine(List<ISegmentLine> segmentLines) {
    if (segmentLines != null) {
      for (int i = 0; i < segmentLines.size(); i++) {
        ISegmentLine line = segmentLines.get(i);
        try {
          line.deleteSegmentLine();
        }
        catch (IllegalStatusException e) {
          e.printStackTrace();
        }
        catch (SegmentationException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Stamps creator, updater and owner with the current user's key, and the create and update times
   * with now, for a bean about to be inserted. The two timestamps come from separate Date objects,
   * so they can differ by a few milliseconds.
   */
  public static void setFieldsForInsertType(IDataC3PrimaryRW RWBean) throws DataServicesException {
    RWBean.setCreatedBy(User.getCurrentUser().getUserKey());
    RWBean.setCreateDate(new Timestamp(new Date().getTime()));
    RWBean.setUpdatedBy(User.getCurrentUser().getUserKey());
    RWBean.setUpdateDate(new Timestamp(new Date().getTime()));
    RWBean.setOwnedBy(User.getCurrentUser().getUserKey());
  }

  /**
   * Only the update fields and the owner are reset here, and CreatedBy and CreateDate keep their
   * loaded values.
   */
  public static void setFieldsForUpdateType(ISegment segment) throws DataServicesException {
    segment.getSegmentData().setUpdatedBy(User.getCurrentUser().getUserKey());
    segment.getSegmentData().setUpdateDate(new Timestamp(new Date().getTime()));
    segment.getSegmentData().setOwnedBy(User.getCurrentUser().getUserKey());
  }
}
