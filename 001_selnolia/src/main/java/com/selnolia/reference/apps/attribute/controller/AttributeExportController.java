/*
 * Builds an XML export of attribute groups and attributes and sends it as a file download when OP
 * is "export"; any other request just forwards to the JSP. A full export starts at the root group
 * and recurses through toXML: each group writes its Group element, then its attributes, then its
 * subgroups. A selective export runs toXML on each chosen group and attribute. The two
 * processed-key sets are shared across this recursion so each group and attribute is written at
 * most once per export. Paths are the group and attribute names joined by dots.
 */
package com.selnolia.reference.apps.attribute.controller;

import com.selnolia.api.apps.attribute.IAttribute;
import com.selnolia.api.apps.attribute.IAttributeAllowedValue;
import com.selnolia.api.apps.attribute.IAttributeGroup;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.apps.attribute.bizAPI.Attribute;
import com.selnolia.apps.attribute.bizAPI.AttributeGroup;
import com.selnolia.bean.simple.AttribDefnBean;
import com.selnolia.bean.simple.AttribDefnListBean;
import com.selnolia.bean.simple.AttribGroupBean;
import com.selnolia.bean.simple.AttribGroupListBean;
import com.selnolia.bean.simple.IAccAttribAllowedValues;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;

import javax.servlet.ServletOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AttributeExportController extends ForwardController {
    private final static Logger log = LogManager.getLogger(AttributeExportController.class);
    
    /**
     * Keys of groups already written in the current export. Because this is instance state,
     * execute clears both sets before each export. A group chosen both directly and through a
     * chosen parent is therefore written only once.
     */
    private Set processedGroup = new HashSet();
    private Set processedAttribute = new HashSet();

    /**
     * execute
     */
    public void execute()
    throws ControllerException, IOException, ICCException {
        String OP = request.getParameter("OP");
        // OP is matched case-insensitively. A missing or different OP falls through to callJSP.
        if ((OP != null) && (OP.equalsIgnoreCase("export"))) {
            String fileName = request.getParameter("exportFileName");
            if(fileName == null || fileName.trim().length()==0)
                fileName = "AttributeExport.xml";
            
            // indexOf must be above zero, so "xml" at the very start does not count. For example,
            // "data" becomes "data.xml" and "xmlfile" becomes "xmlfile.xml", while "report.xml"
            // and "myxmldoc" are left unchanged.
            if( (fileName.indexOf("xml") <=0) && (fileName.indexOf("XML")<=0))
                fileName = fileName + ".xml";
            
            // keep the file name from breaking out of the header value
            fileName = fileName.replaceAll("[\"\\r\\n]", "_");
            
            String scope = request.getParameter("scope");
            // Every scope except exactly "select", including a missing scope, exports the whole
            // tree.
            boolean exportAll = !"select".equals(scope);
            StringBuffer sb = new StringBuffer();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            sb.append("<Attributes>");            
            
            // The sets keep their keys between calls on this instance, so they must be emptied
            // before the walk starts.
            processedGroup.clear();
            processedAttribute.clear();
            
            if(exportAll) {
                exportAll(sb);
            } else {
                exportSelected(sb);
            }
            sb.append("</Attributes>");
            
            String outputStr = sb.toString();
            ServletOutputStream outputStream = response.getOutputStream();
            response.setContentType("application/octet-stream");
            response.setHeader("Content-disposition","attachment;filename=\""+fileName+"\"");
            // The content length is the UTF-8 byte count, not the character count, because
            // non-ASCII characters take several bytes. This matches the encoding declared in the
            // XML prolog.
            byte[] bytes = outputStr.getBytes("UTF-8");
            response.setContentLength(bytes.length);
            outputStream.write(bytes);
            outputStream.flush();
            // Returning here skips callJSP, because the response body has already been written.
            return;                        
        }//if
        
        callJSP();
    }
    
    protected void exportAll(StringBuffer sb)
    throws ICCException{
        AttribGroupBean groupBean = (AttribGroupBean)OMWrapper.getObject(AttribGroupBean.class);
        // Only the key is set on the bean. Passing "" as the path stops toXML from looking up a
        // parent, and toXML writes no Group element for the root; it only descends into it.
        groupBean.setAttributeGroupKey(AttributeGroup.ROOT_GROUP_KEY);
        toXML(groupBean, sb, "");
    }
    
    protected void exportSelected(StringBuffer sb)
    throws ICCException {
        // One DataContext is shared by every restore in a selective export.
        DataContext dc = new DataContext();
        //export selected group
        String groups = request.getParameter("targetAttrGroupID");
        if(groups != null && !groups.trim().equals("")){
            // Keys come as a comma-separated list and each piece is parsed with new Long. A blank
            // or non-numeric piece, such as the middle of "3,,5", throws NumberFormatException.
            String[] groupIds = groups.split(",");
            for(int i = 0; i<groupIds.length; i++){
                Long groupKey = new Long(groupIds[i]);
                AttribGroupBean groupBean = (AttribGroupBean)OMWrapper.getObject(AttribGroupBean.class);
                IDsQuery query = QueryHelper.newWhereClause("AttributeGroupKey", DsQueryOperators.EQUALS, groupKey);
                groupBean.restore(dc, query);
                // A null path tells toXML to build this group's path from its parent group.
                toXML(groupBean, sb, null);
            }
        }
        
        //export selected attribute
        String attributes = request.getParameter("targetAttrID");
        if(attributes != null && !attributes.trim().equals("")){
            String[] attributesIds = attributes.split(",");
            for(int i = 0; i<attributesIds.length; i++){
                Long attributesKey = new Long(attributesIds[i]);
                AttribDefnBean attributeBean = (AttribDefnBean)OMWrapper.getObject(AttribDefnBean.class);
                IDsQuery query = QueryHelper.newWhereClause("AttributeKey", DsQueryOperators.EQUALS, attributesKey);
                attributeBean.restore(dc, query);
                // A null path makes the attribute use its own getPath value.
                toXML(attributeBean, sb, null);
            }
        }
    }
    
    protected void toXML(AttribGroupBean groupBean, StringBuffer sb, String parentPath)
    throws ICCException {
        Long attributeGroupKey = groupBean.getAttributeGroupKey();
        // A group that was already written is skipped together with its attributes and subgroups.
        if(processedGroup.contains(attributeGroupKey)) return;
        
        /*
         * parentPath is null when a single group is exported on its own; its path
         * is then taken from the parent group. The root group and its direct
         * children use the empty path.
         */
        if(parentPath == null){
            Long parentKey = groupBean.getParentKey();
            if( !parentKey.equals(AttributeGroup.ROOT_GROUP_KEY)){
                IAttributeGroup parentGroup = 
                (IAttributeGroup)OMWrapper.getObject(IAttributeGroup.class, parentKey);
                parentPath = parentGroup.getPath();
            }else{
                parentPath = "";
            }        
        }
        
        String thisPath = "";
        // The root group gets no Group element and its thisPath stays "", so its direct children
        // use just their own names as paths.
        if(!attributeGroupKey.equals(AttributeGroup.ROOT_GROUP_KEY) ){
            //build the path of this group
            
            if(parentPath.equals("")){
                thisPath = groupBean.getAttributeGroupName();
            }else{
                // For example, parent path "Color" and group name "Shade" give "Color.Shade".
                thisPath = parentPath+"."+groupBean.getAttributeGroupName();
            }
            
            sb.append("<Group>");
            writeXML("Id", thisPath, sb);
            writeXML("Description",groupBean.getDescription(), sb);
            sb.append("</Group> \n");
        }
        // The key is recorded after the Group element is written and before descending into the
        // group.
        processedGroup.add(attributeGroupKey);
        
        //export all attributes of this group
        IDsQuery attribQuery = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, attributeGroupKey);
        AttribDefnListBean childAttribList = (AttribDefnListBean)OMWrapper.getObject(AttribDefnListBean.class);
        DataContext dc = new DataContext();
        // Attributes are written before subgroups, so a group's attributes follow its Group
        // element in the output. The same DataContext is then reused for the subgroup query.
        childAttribList.restore(dc, attribQuery);
        ListIterator li = childAttribList.getIterator();
        while(li.hasNext()){
            AttribDefnBean childAttribBean = (AttribDefnBean)li.next();
            // thisPath is passed instead of null, so children take their path from here and do not
            // look it up again.
            toXML(childAttribBean, sb, thisPath);
        }
        
        //export all sub-group of this group.
        IDsQuery query = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, attributeGroupKey);
        AttribGroupListBean childGroupList = (AttribGroupListBean)OMWrapper.getObject(AttribGroupListBean.class);
        childGroupList.restore(dc, query);
        li = childGroupList.getIterator();
        while(li.hasNext()){
            AttribGroupBean childGroupBean = (AttribGroupBean)li.next();
            toXML(childGroupBean, sb, thisPath);
        }
    }
    
    protected void toXML(AttribDefnBean attribBean, StringBuffer sb, String parentPath)
    throws ICCException {
        // An attribute already written, for example one selected directly and also reached through
        // its group, is skipped.
        if(processedAttribute.contains(attribBean.getAttributeKey())) return;
        
        // The bean is wrapped as an IAttribute to get its stored path, type checks and allowed
        // values.
        IAttribute attribute = (IAttribute)OMWrapper.getObject(Attribute.class, attribBean);
        
        String thisPath;
        // A null parentPath takes the attribute's own path. An empty parentPath uses just the
        // name. Otherwise the name is appended with a dot.
        if(parentPath == null){
            thisPath = attribute.getPath();
        }else if(parentPath.equals("")){
            thisPath = attribBean.getName();
        }else{
            thisPath = parentPath+"."+attribBean.getName();
        }
        
        sb.append("<Attribute>");
        writeXML("Id", thisPath, sb);
        writeXML("Type",attribBean.getAttributeType(), sb);
        writeXML("Description",attribBean.getDescription(), sb);
        
        //export AllowedValues
        sb.append("<AllowedValueList>");
        for(ListIterator li = attribute.getAllowedValues().listIterator(); li.hasNext();){
            IAccAttribAllowedValues valueBean = ((IAttributeAllowedValue)li.next()).getDataBean();
            
            sb.append("<AllowedValue>");
            // String attributes write the string and display values. Numeric attributes write the
            // string value, numeric value, min, max and step. Any other type writes an empty
            // AllowedValue element for each value.
            if(attribute.isStringType()){
                writeXML("StringValue", valueBean.getStringValue(), sb);
                writeXML("DisplayValue", valueBean.getDisplayValue(), sb);
                
            }else if(attribute.isNumericType()){
                writeXML("StringValue", valueBean.getStringValue(), sb);
                
                writeXML("NumericValue", valueBean.getNumericValue(), sb);
                writeXML("NumericMin", valueBean.getNumericMin(), sb);
                writeXML("NumericMax", valueBean.getNumericMax(), sb);
                writeXML("NumericStep", valueBean.getNumericStep(), sb);
            }
            sb.append("</AllowedValue>");
        }
        sb.append("</AllowedValueList>");
        sb.append("</Attribute> \n");
        
        // The key is recorded only after the whole Attribute element has been appended.
        processedAttribute.add(attribBean.getAttributeKey());
    }
    
    protected static void writeXML(String tag, Object value, StringBuffer sb){
        // A null or empty value produces a self-closing tag such as <Description/>. Otherwise the
        // value's toString text is escaped with XMLUtils.escapeXML, so numeric fields are written
        // in their toString form.
        if(value==null || value.toString().length() == 0)
            sb.append("<").append(tag).append("/>");
        else
            sb.append("<").append(tag).append(">").append( XMLUtils.escapeXML(value.toString())).append("</").append(tag).append(">");
    }
}
