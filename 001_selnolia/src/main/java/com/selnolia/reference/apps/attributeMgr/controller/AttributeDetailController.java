package com.selnolia.reference.apps.attributeMgr.controller;

import com.selnolia.api.apps.appUtils.FormattingUtilities;
import com.selnolia.api.apps.attribute.AttributeHierarchyAPIException;
import com.selnolia.api.apps.attribute.IAttribute;
import com.selnolia.api.apps.attribute.IAttributeAllowedValue;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.AttribAllowedValuesBean;
import com.selnolia.bean.simple.AttribDefnBean;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for the attribute detail page. It loads the attribute named by attributeID and
 * applies the OP parameter to it. It then puts the editable flag and the allowed-value data into
 * the request before forwarding to the JSP.
 */
public class AttributeDetailController extends ForwardController  {
  private static final Logger log = LogManager.getLogger (AttributeDetailController.class);

  public static final String ATTRIB_IN_PARAM_CURRENT_AG_ID = "currAG";
  public static final String ATTRIB_IN_PARAM_CURRENT_ATTRIB_ID = "attributeID";
  public static final String ATTRIB_IN_PARAM_TAB = "AMTab";
  public static final String ATTRIB_IN_PARAM_CURRENT_ATTRIB = "CurrentAttribute";
  public static final String ATTRIB_IN_PARAM_CURRENT_PARENT = "AttributeParent";
  public static final String ATTRIB_IN_PARAM_EDITABLE = "editable";
  public static final String ATTRIB_IN_PARAM_STRING_VALUES = "stringValues";
  public static final String ATTRIB_IN_PARAM_OPERATION = "OP";

  public static final String ATTRIB_OP_SAVE = "save";
  public static final String ATTRIB_OP_DELETE = "delete";
  public static final String ATTRIB_OP_ADD = "add";
  public static final String ATTRIB_OP_EDIT = "edit";

  public static final String ATTRIB_NEW_ALLOWED_VALUE = "newAllowedValue";
  public static final String ATTRIB_NEW_DISPLAY_VALUE = "newDisplayValue";
  public static final String ATTRIB_DELETE_VALUE = "deleteAllowedValId";

  public static final String ATTRIB_INUSE_MAP = "InUseMap";

  public static final String ATTRIB_ATTRIBUTE_UPDATED = "attributeUpdated";
  public static final String ATTRIB_ATTRIBUTE_NEW = "newAttribute";

  private static String DELIMITER = "/";

  @Override
  public void execute () throws ControllerException, ICCException, IOException {
    String tmp;

    Long currAttr = null;
    IAttribute currentAttribute = null;

    //
    // lookup the current attribute
    //

    tmp = request.getParameter (ATTRIB_IN_PARAM_CURRENT_ATTRIB_ID);

    // A blank id or the literal text "null" in any case means no attribute is loaded. Code below
    // then treats the page as one for a new attribute.
    if (tmp != null && tmp.length() > 0 && !tmp.trim().equalsIgnoreCase("null")) {

      try {
        currAttr = new Long (tmp);
        AttribDefnBean bean = (AttribDefnBean) OMWrapper.getObject (AttribDefnBean.class);

        DataContext dc = new DataContext ();
        bean.setAttributeKey (currAttr);
        bean.restore (dc, null);

        currentAttribute = (IAttribute) OMWrapper.getObject (IAttribute.class, bean);
        request.setAttribute (ATTRIB_IN_PARAM_CURRENT_ATTRIB, currentAttribute);

     } catch (Exception e) {
        // Any failure, including a non-numeric id, is only logged. The page still renders, with no
        // current attribute.
        log.error(e);
      }
    }

    //
    // furnish items available only for non-new attributes
    //

    ArrayList allowedVals = null;
    if (currentAttribute != null) {
      allowedVals = currentAttribute.getAllowedValues();
    }

    //
    // handle the operation, if there is one
    //

    String op = request.getParameter (ATTRIB_IN_PARAM_OPERATION);
    // An unknown or absent OP changes nothing, and the page is only redisplayed.
    if (op != null) {

      if (op.equals (ATTRIB_OP_ADD))
        processAdd (currentAttribute, allowedVals);

      else if (op.equals (ATTRIB_OP_DELETE))
        processDelete (allowedVals);

      else if (op.equals (ATTRIB_OP_SAVE))
        processSave (currentAttribute, allowedVals);

    }

    //
    // furnish editable status and allowed values for non-new attributes
    //

    if (currentAttribute != null) {

      String  editable = "true";
      if (currentAttribute.isInUse() ) {
        editable = "false";
      }
      request.setAttribute (ATTRIB_IN_PARAM_EDITABLE, editable);

      // attribute type 9: string values
      if (currentAttribute.getDataBean().getAttributeType().intValue() == 9) {
        // Read again after the operation has run, rather than reusing allowedVals fetched before
        // it.
        ArrayList stringValues = currentAttribute.getAllowedValues();
        request.setAttribute (ATTRIB_IN_PARAM_STRING_VALUES, stringValues);

        HashMap inuseMap = buildInUseMap (stringValues);
        request.setAttribute (ATTRIB_INUSE_MAP, inuseMap);
      }
      // attribute type 7: numeric values
      else if (currentAttribute.getDataBean().getAttributeType().intValue() == 7) {
        ArrayList numericValues = currentAttribute.getAllowedValues();

        /*
         * Numeric allowed values:
         * numericRange - string containing numeric range(s)
         * numericMin, numericMax, numericStep. Step value can be decimal.
         */

        String numericRange = "";
        String strMin = "";
        String strMax = "";
        String strStep = "";

        DecimalFormat  formatter = new DecimalFormat ();
        // With the default pattern, 5.0 formats as "5" and 0.12345 as "0.123", since that pattern
        // keeps at most three fraction digits. Grouping is off; separators follow the default locale.
        formatter.setDecimalSeparatorAlwaysShown (false);
        formatter.setGroupingUsed (false);
        // A failed save may already have set useRange. That value is kept only when neither branch
        // below overrides it. Otherwise the default is "true".
        String useRange = (String) request.getAttribute ("useRange");
        if (useRange == null || useRange.length() == 0)
          useRange = "true";

        // A numeric attribute is shown from its first allowed-value record only. processSave also
        // works on that one record.
        if (numericValues.size() > 0) {
          IAttributeAllowedValue val = (IAttributeAllowedValue) numericValues.get(0);

          numericRange = val.getDataBean().getStringValue();
          if (numericRange != null) {
            /*
             * If there is a range then display the numeric range. Otherwise, display numeric values.
             * The stringValue (numericRange) value will not be null if the allowed value is a numeric range.
             */
            useRange = "true";
          }
          else {

            Double numericMin = val.getDataBean().getNumericMin();
            Double numericMax = val.getDataBean().getNumericMax();
            Double numericStep = val.getDataBean().getNumericStep();

            strMin = (numericMin != null) ? formatter.format(numericMin) : "";
            strMax = (numericMax != null) ? formatter.format(numericMax) : "";
            strStep = (numericStep != null) ? formatter.format(numericStep) : "";

            //
            // If numeric values are provided then use the Min/Max/Step values
            //

            if (strMin.length() > 0 && strMax.length() > 0) {
              useRange = "false";
            } // if Min/Max have valid values
          } // else no range string
        } // if there are currently numeric allowed values on the attribute

        request.setAttribute ("useRange", useRange);

        request.setAttribute ("numericRange", numericRange);
        request.setAttribute ("numericMin", strMin);
        request.setAttribute ("numericMax", strMax);
        request.setAttribute ("numericStep", strStep);

      } // if type is numeric
    } // if current attribute not null

    callJSP ();

 } //execute

  /*
   * Add a new allowed value
   */
 protected void processAdd (IAttribute attrib, ArrayList allowedVals) {
    String value;
    String disp;
    value = request.getParameter (ATTRIB_NEW_ALLOWED_VALUE);
    disp = request.getParameter (ATTRIB_NEW_DISPLAY_VALUE);

    // Only string attributes (type 9) accept added values. For any other type the add is a no-op.
    if (attrib.getDataBean().getAttributeType().intValue() == 9) {

      // todo - i18n
      if (doesValueExist (allowedVals, value) )
      {
        request.setAttribute ("Error", "duplicateValueOnAdd");
        request.setAttribute ("ErrorInfo", value);
      }
      else
      {
        try
        {
          DataContext dc = new DataContext ();
          Long userKey = SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
          AttribAllowedValuesBean bean = (AttribAllowedValuesBean) OMWrapper.getObject (AttribAllowedValuesBean.class);
          bean.setAttributeKey (attrib.getDataBean().getAttributeKey());
          bean.setStringValue (value);
          bean.setActiveFlag ("Y");
          bean.setDisplayValue (disp);
          bean.setUpdatedBy (userKey);
          bean.setCreatedBy (userKey);
          bean.setOwnedBy (userKey);
          bean.setStorefrontKey (StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
          // Persist failures are only logged, and no error is put on the request for the page.
          bean.persist (dc);
        } catch (ObjMgrException ex) {
          log.error(ex);
        } catch (DataServicesException ex) {
          log.error(ex);
        }  catch (NumberFormatException ex) {
          log.error(ex);
        }
      }
    } // if string
    // todo - ok for numeric to fall through?
  } //processAdd

  /*
   * delete an allowed value.
   */
  protected void processDelete (ArrayList valueList) {
    // A missing id does nothing, and a non-numeric id is logged. An id not among this attribute's
    // values is ignored, so only the current attribute's values can be deleted.
    String strId = request.getParameter (ATTRIB_DELETE_VALUE);
    if (strId != null) {
      try {
        Long deleteId = new Long (strId);
        IAttributeAllowedValue val = findValue (valueList, deleteId);
        if (val != null) {
          try {
            val.delete();
          } catch (AttributeHierarchyAPIException ex) {
            log.error(ex);
          }
        }
      } catch (NumberFormatException e) {
        log.error(e);
      }
    }
  } //processDelete

  /*
   * find a value in a list, given a key id
   */
  protected IAttributeAllowedValue findValue (ArrayList list, Long id)
  {
    // A null list or null id gives null. Keys are compared with Long.equals, so equal values in
    // different Long objects still match.
    if (list != null && id != null)
    {
      for (int i = 0; i < list.size(); i++) {
        IAttributeAllowedValue val = (IAttributeAllowedValue)list.get (i);
        if (val.getDataBean().getAttrAllowedValueKey().equals (id)) {
          return val;
        }
      }
    }
    return null;
  } //findValue

  /*
   * save an attribute's changes.
   */
  protected void processSave (IAttribute currentAttrib, ArrayList allowedVals) {

    //
    // save description
    //

    String attributeDescr = null;
    // A missing parameter stores a null description.
    attributeDescr = request.getParameter ("AttribDescription");
    try {
      currentAttrib.getDataBean().setDescription(attributeDescr);
      currentAttrib.persist();
    } catch (DataServicesException ex) {
      log.error("processSave - could not set description on attribute data bean", ex);
    } catch (AttributeHierarchyAPIException ex) {
      log.error("processSave - could not persist changes to attribute", ex);
    }

    //
    // save allowed values
    //

    if (currentAttrib.getDataBean().getAttributeType().intValue() == 9) {

      String editSequence = request.getParameter ("editSequence");
      // Each key in editSequence has its own form fields named after it. For example, key 42 reads
      // "allowedValue42" and "displayValue42".
      ArrayList attrIds = FormattingUtilities.cvtToLongArrayList (editSequence);
      int size = attrIds.size();
      Long attrId = null;
      String allowedValue = null;
      String displayValue = null;

      for (int i = 0; i < size; ++i) {
        attrId = (Long)attrIds.get(i);
        IAttributeAllowedValue value = findValue (allowedVals, attrId);
        if (value == null) {
          continue;
        }
        try {

          allowedValue = request.getParameter ("allowedValue" + attrId.toString() );
          displayValue = request.getParameter ("displayValue" + attrId.toString() );

          // The entry's own key is excluded, so resubmitting a value unchanged is not a duplicate.
          // Each rejection overwrites the previous Error, so only the last one reaches the page.
          if (doesValueExist (allowedVals, allowedValue, value.getDataBean ().getAttrAllowedValueKey() ) ) {
            // todo - i18n
            request.setAttribute ("Error", "duplicateValueOnSave");
            request.setAttribute ("ErrorInfo", allowedValue);
          }
          else {
            value.getDataBean().setStringValue (allowedValue);
          }

          // The display value is saved even when the string value was rejected as a duplicate.
          value.getDataBean().setDisplayValue (displayValue);
          value.persist();
        } catch (NumberFormatException ex) {
          log.error(ex);
        } catch (DataServicesException ex) {
          log.error(ex);
        } catch (AttributeHierarchyAPIException ex) {
          log.error(ex);
        }
      } //for each value
    } // if string

    else if (currentAttrib.getDataBean().getAttributeType().intValue() == 7) {

      /*
       * Add, edit, delete of the numeric range
       */

      IAttributeAllowedValue allowedVal = null;

      //
      // get the allowed value object
      //

      if (allowedVals != null && allowedVals.size() > 0) {
        // Only the first record is edited, matching what execute displays.
        allowedVal = (IAttributeAllowedValue)allowedVals.get(0);
      }
      else {

        //
        // no allowed values, get a new object and persist it
        //

        try {
          // A blank record is persisted before the form is read. So a record exists here even if
          // the branches below delete it again.
          DataContext dc = new DataContext ();
          AttribAllowedValuesBean bean = (AttribAllowedValuesBean) OMWrapper.getObject (AttribAllowedValuesBean.class);
          bean.setAttributeKey (currentAttrib.getDataBean().getAttributeKey());
          bean.setActiveFlag ("Y");
          Long userKey = SelnoliaSession.getCurrentSession().getUser().getUserKey();
          bean.setUpdatedBy (userKey);
          bean.setCreatedBy (userKey);
          bean.setOwnedBy (userKey);
          bean.setStorefrontKey (StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
          bean.persist (dc);
          allowedVal = (IAttributeAllowedValue)OMWrapper.getObject (IAttributeAllowedValue.class, bean);
        } catch (ObjMgrException ex) {
          log.error(ex);
        } catch (DataServicesException ex) {
          log.error(ex);
        }  catch (NumberFormatException ex) {
          log.error(ex);
        }
      }

      // Any value other than "range", including none, takes the min/max/step path.
      String rangeType = request.getParameter ("numeric_type");

      if (rangeType != null && rangeType.equals ("range") ) {

        //
        // process the numeric range
        //

        String numericRange = request.getParameter ("numeric_range");

        //
        // validate the range. If it is valid, then delete the "min/max/step" values and persist
        // the "range".
        //

        if (validRange (numericRange) ) {
          try {

            // If the range string is not empty then
            // set the range value.
            // If the range string is empty then
            // delete the allowed value record.

            if (numericRange != null && numericRange.trim().length() > 0) {
              // To ensure existing value cleared,
              // set values to null.
              allowedVal.getDataBean().setStringValue (numericRange);
              // Min, max and step are cleared so that only the range string is stored.
              allowedVal.getDataBean().setNumericMin (null);
              allowedVal.getDataBean().setNumericMax (null);
              allowedVal.getDataBean().setNumericStep (null);
            }
            else {
              allowedVal.delete ();
              // Set to null so the final persist is skipped for the deleted record.
              allowedVal = null;
            }
          } catch (DataServicesException ex) {
            log.error(ex);
          } catch (AttributeHierarchyAPIException ex) {
            log.error ("processSave() - Could not delete allowed value record.", ex);
          }
        } // if valid range
        else {
          // The stored record is left as it was. useRange keeps the range form open for
          // correction.
          request.setAttribute ("Error", "invalidRange");
          request.setAttribute ("ErrorInfo", numericRange);
          request.setAttribute ("useRange", "true");
        }
      } // if range type

      else {

        //
        // process the numeric min/max/step fields
        //

        String numericMin = request.getParameter ("numeric_min");
        String numericMax = request.getParameter ("numeric_max");
        String numericStep = request.getParameter ("numeric_step");

        // A field that fails to parse stays null and counts as absent. If that is min or max, the
        // record is deleted below.
        Double dblMin=null, dblMax=null, dblStep=null;

        //
        // convert the number strings
        //

        if (numericMin != null && numericMin.length() > 0) {
          try {
            dblMin=new Double (numericMin);
          } catch (NumberFormatException e) {
            // todo - i18n
            request.setAttribute ("Error", "invalidMin");
            request.setAttribute ("ErrorInfo", numericMin);
            request.setAttribute ("useRange", "false");
            dblMin = null;
          }
        }

        if (numericMax != null && numericMax.length() > 0) {
          try{
            dblMax=new Double (numericMax);
          } catch (NumberFormatException e) {
            // todo - i18n
            request.setAttribute ("Error", "invalidMax");
            request.setAttribute ("ErrorInfo", numericMax);
            request.setAttribute ("useRange", "false");
            dblMax = null;
          }
        }

        if (numericStep != null && numericStep.length() > 0) {
          try {
            dblStep=new Double (numericStep);
          } catch (NumberFormatException e) {
            // todo - i18n
            request.setAttribute ("Error", "invalidStep");
            request.setAttribute ("ErrorInfo", numericStep);
            request.setAttribute ("useRange", "false");
            dblStep = null;
          }
        }

        if (dblMin != null && dblMax != null) {
          // This only sets the page error. The reversed pair is still saved below.
          if (dblMin.compareTo(dblMax) > 0) {
            // todo - i18n
            request.setAttribute ("Error", "invalidMinMax");
          }
        }

        //
        // if min and max values were given, persist the allowed value
        //

        try {
          if ( (dblMin != null) && (dblMax != null) ) {

            allowedVal.getDataBean().setNumericMin (dblMin);
            allowedVal.getDataBean().setNumericMax (dblMax);
            // Step is optional and may be stored as null.
            allowedVal.getDataBean().setNumericStep (dblStep);
            // Clear the range string for the case of switching
            // from a range string to numeric min/max/step.
            allowedVal.getDataBean().setStringValue (new String (""));
          }
          else
          { // no min/max, delete.
            // Without both min and max, the record is removed rather than saved partly.
            allowedVal.delete ();
            allowedVal = null;
          }
        } catch (DataServicesException ex) {
          log.error(ex);
        } catch (AttributeHierarchyAPIException ex) {
          log.error ("processSave() - Could not delete allowed value record.", ex);
        }
      } // else assume numeric min/max/step

      // This is the single persist point for both the range and min/max updates. It is skipped
      // when the record was deleted.
      try {
        if (allowedVal != null) {
          allowedVal.persist();
        }
      } catch (AttributeHierarchyAPIException ex) {
        log.error(ex);
      }

    } // if numeric
  } //processSave

  /*
   * returns true if the value is already a string value in the list.
   */
  protected boolean doesValueExist (ArrayList curList, String value)
  {
    // A null list or null value gives false. The comparison is exact and case-sensitive.
    if (curList != null && value != null)
    {
      for (int i = 0; i < curList.size(); i++)
      {
        IAttributeAllowedValue av = (IAttributeAllowedValue)curList.get (i);

        if (value.equals (av.getDataBean().getStringValue() ) )
          return true;
      }
    } // if not null input

    return false;
  } //doesValueExist

  /*
   * same as above, but the entry whose key equals the id passed in is ignored.
   */
  protected boolean doesValueExist (ArrayList curList, String value, Long id)
  {
    // A null id also gives false, so nothing is reported as a duplicate.
    if (curList != null && value != null && id != null)
    {
      for (int i = 0; i < curList.size(); i++)
      {
        IAttributeAllowedValue av = (IAttributeAllowedValue)curList.get (i);

        if (value.equals (av.getDataBean().getStringValue() ) && !id.equals (av.getDataBean ().getAttrAllowedValueKey() ))
          return true;
      }
    } // if not null input

    return false;
  } //doesValueExist (i)

 /* Check to see if a range string is valid.
  *
  * Valid strings are formated as follows:
  *  val[,...,val]
  *  val is any signed real
  *  val can be expressed as a range of two integers: val1-val2
  *
  * @param - String - value strings.
  *
  * @return - boolean - true if the value string is valid, null or an empty string.
  */

  /*
   * todo - i18n
   */
  protected boolean validRange(String values)
  {
    // Examples: "1-5, -2.5, 7" and "-3--1" are valid. "1.5-3" is not, because range ends must be
    // integers. A token of only spaces also fails, as does a lone "-". Empty tokens such as the
    // gap in ",," are skipped by StringTokenizer. A single value may use exponent form, such as
    // "1e3".
    boolean valid = true;
    String token = null;
    StringTokenizer tokenizer;
    int index;

    // To delete the range set the range value to an empty range string.
    // Return true if the value string is null.
    if( (values != null) && (values.length() > 0) )
    {
      try
      {
        tokenizer = new StringTokenizer(values, ",");
        while(tokenizer.hasMoreTokens())
        {
          // Parse the token to check the syntax
          token = tokenizer.nextToken().trim();

          // A hyphen after the first character separates
          // the two ends of a range; a leading hyphen is a sign.
          if (token.startsWith("-"))
            index = token.indexOf("-", 1);
          else
            index = token.indexOf("-");

          // An index above zero means a hyphen after the first character, so the token is a range.
          // For "-3-4" the index is 2, giving ends "-3" and "4".
          if(index > 0)
          {
            String left = token.substring(0,index).trim();
            String right = token.substring(index+1).trim();
            Integer.parseInt(left);
            Integer.parseInt(right);
          }
          else
          {
            Double.parseDouble(token);
          }
        }
      }
      // A token is not a number
      catch(NumberFormatException e)
      {
        log.error(e);
        // The first bad token ends the check. Later tokens are not examined.
        valid = false;
      }
    }

    return valid;
  } //validRange

  /*/////////////////////////////////////////////////////////
   * Construct map with in-use flags for values.
   * The key is the allowed value key.
   * The boolean is whether it is in use or not.
   */

  private HashMap buildInUseMap (ArrayList allowedValues)
  {
    // Maps each allowed-value key to its in-use flag. A null list gives an empty map, and a
    // repeated key keeps the last flag.
    HashMap map = new HashMap();

    if (allowedValues != null)
    {
      int size = allowedValues.size();
      for (int i = 0; i < size; i++)
      {
        IAttributeAllowedValue av = (IAttributeAllowedValue)allowedValues.get (i);
        map.put (av.getDataBean().getAttrAllowedValueKey(), new Boolean (av.isInUse()));
      }
    }
    return map;
  } //buildInUseMap

} //AttributeDetailController
