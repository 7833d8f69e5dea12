package com.selnolia.apps.configurator.main;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.apps.configurator.IOptionClassBean;
import com.selnolia.api.apps.configurator.OptionClassControlsHolder;
import com.selnolia.api.apps.configurator.WalkModel;
import com.selnolia.api.appservices.configuredItem.IConfiguredItem;
import com.selnolia.api.appservices.configuredItem.ILineItem;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.configuredItem.IMessage;
import com.selnolia.api.appservices.documentManager.DocumentManagerAPI;
import com.selnolia.api.appservices.documentManager.IDocumentContext;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IPropertyList;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.configurator.bean.MessageBean;
import com.selnolia.apps.configurator.bean.ModelBean;
import com.selnolia.apps.configurator.bean.OptionClassBean;
import com.selnolia.apps.configurator.bean.OptionItemBean;
import com.selnolia.apps.configurator.model.ConfigProperty;
import com.selnolia.dcm.core.SelnoliaRequest;

import java.math.BigDecimal;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 Creates the xml header, and traverses the model calling other methods to fill in values
*/

public class BuildBomMessage extends WalkModel {
    private static final Logger log = LogManager.getLogger(BuildBomMessage.class);
    
    private IModelBean m_model  = null;
    private String m_modelName  = null;
    /**
     * This is fixed at construction, and every date range check in the walk uses this instant.
     */
    private Date   m_date       = new Date();
    private long   m_time       = m_date.getTime();

    //rule engines state
    private IState m_engineState = null;
    //errors
    private boolean       m_hasErrors    = false;
    private ArrayList     m_errorMessages = null;
    //HashMap - parent nodes with container nodes for children
    private HashMap       m_bomItemMap   = new HashMap();
    private ILineItemContainer  m_container = null;

    private boolean       m_smallBom     = false;

    protected OptionClassControlsHolder m_holder = OptionClassControlsHolder.getInstance();
    protected Map     m_outputProperties = null;

    public BuildBomMessage(IModelBean model, String modelName){
        super(model);
        m_model = model;

        try {
            m_modelName = modelName;
            m_outputProperties = model.getOutputProperties();
            // The state may be absent from the request. With no state, output properties come from
            // the items themselves and descriptions are not expanded.
            m_engineState  = (IState)SelnoliaRequest.getCurrentRequest().getAttribute("ruleEngineState");
            if (model.getHasErrors()) {
                m_hasErrors = true;
            }
            m_errorMessages = model.getMessages();

            //build up the container object, with message data
            initContainer(modelName, m_hasErrors, m_errorMessages);

        }
        catch (Exception e) {
            // Failures are printed and swallowed. If one happens before initContainer completes,
            // the container is missing or only partly filled.
            e.printStackTrace();
        }
    }

    public BuildBomMessage(IModelBean model, String modelName, IState state) {
        super(model);
        m_model = model;

        try {
            m_modelName = modelName;
            m_outputProperties = model.getOutputProperties();
            m_engineState  = state;
            if (model.getHasErrors()) {
                m_hasErrors = true;
            }
            m_errorMessages = model.getMessages();

            //build up the container object, with message data
            initContainer(modelName, m_hasErrors, m_errorMessages);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //a small BOM uses the plain item descriptions instead of the expanded ones
    public void setSmallBom(boolean smallBom) {
        m_smallBom = smallBom;
    }

    //creates the line item container and adds the model's messages to it
    private void initContainer(String modelName, boolean hasErrors, ArrayList errorMessages) throws Exception {
        String containerOnlyString = null;

        m_container = (ILineItemContainer)OMWrapper.getObject(ILineItemContainer.class);
        m_container.setModelName(modelName);
        m_container.setVersionNumber("1.0");
        m_container.setHasErrors(hasErrors);

        // Only "true" or "yes", in any case, mark the container as container only.
        if ((containerOnlyString = m_model.getStringProperty("CONFIG: CONTAINER ONLY")) != null){
            if (containerOnlyString.equalsIgnoreCase("true")  || containerOnlyString.equalsIgnoreCase("yes")){
                m_container.setIsContainerOnly(true);
            }
        }

        for (int i = 0; errorMessages != null && i < errorMessages.size(); i++) {
            MessageBean msgBean = (MessageBean)errorMessages.get(i);
            String[] types = new String[]{"suggest", "warning", "error"};
            // Message types 0, 1 and 2 map to suggest, warning and error. Any other type throws
            // here, the constructor's catch swallows it, and the remaining messages are not added.
            String type = types[msgBean.getType()];

            // Every message must have a contributing item, whose full name is recorded.
            IMessage modelMessage = (IMessage)OMWrapper.getObject(IMessage.class, msgBean.getMessage(), type, msgBean.getContributingItem().getFullName());

            m_container.addMessage(modelMessage);
        }

    }

    public int doWalk() throws SelnoliaException{
        long start = System.currentTimeMillis();
        int ret = super.doWalk();
        long stop = System.currentTimeMillis();
        if (log.isInfoEnabled()) log.info("BuildBomMessage took " + (stop - start) + "ms.");
        return ret;
    }

    //start traversal, nothing to see here...
    public int onStartTraversal(IItemBean item) throws ICCException {
        return 0;
    }

    //finish traversal, look through engine state, and use parent info to pick up stuff outside the path in the tree
    //such as rule events happening on items in other nodes
    public void onFinishTraversal() {
        //retrieve needed properties from the rules state
        if (m_engineState != null &&  m_outputProperties!= null) {
            ArrayList props = m_engineState.getProperties();

            for (int i = 0; i < props.size(); i++) {
                IStateEntry se = (IStateEntry)props.get(i);
                String path = se.getPath();
                String name = se.getName();
                Object val  = se.getProperty().getValue();

                // Only state entries named by an output property key are considered.
                if (m_outputProperties.get(name) != null) {
                    //there is an output property that contains a key value that matches name
                    //however, we're only concerned with stuff outside this node's path
                    IItemBean bean = null;
                    try {
                        bean = m_model.getObject(path);
                        if (bean == null) {
                            // A state entry whose path names no item in the model is stored on the
                            // major line item under "path.name". A property "color" on path "A.B"
                            // becomes key "A.B.color". A lookup that throws skips the entry.
                            m_container.getMajorLineItem().set(path + "." + name, val);
                        }
                    }
                    catch (SelnoliaException nce) {
                    }
                }
            }
        }
    }

    /**
     build collections of IConfiguredItem.IProperty
     loops through each bean, looks at output properties defined in the model,
     if a property with the same name needs to be output, and retrieve its value from the rule engine's state
    */
    private List buildProperties(IItemBean item){
        ArrayList ret = new ArrayList();
        //only if there are output properties
        if (item != null && m_outputProperties != null){
            if (m_engineState != null) {
                Iterator outIterator = m_outputProperties.keySet().iterator();
                String itemPath = item.getFullName();

                while (outIterator.hasNext()) {
                    String outputKey = (String)outIterator.next();
                    ArrayList stateEntries = m_engineState.buildMatchingEntriesList(outputKey);

                    for (int i = 0; i < stateEntries.size(); i++) {
                        IStateEntry se = (IStateEntry)stateEntries.get(i);
                        // Only entries whose path equals the item's full name belong to this item.
                        if (se.getPath().equals(itemPath)) {
                            //store these values in a collection
                            IProperty prop = se.getProperty();
                            ret.add(new ConfigProperty(prop.getName(), prop.getValue(), prop.getType()));
                        }
                    }
                }
            }
            else {
                // Without a rule engine state, the output properties are read straight from the
                // item's own property list.
                IPropertyList props = item.getProperties();
                Iterator i = m_outputProperties.keySet().iterator();
                while (i.hasNext()){
                    String key = (String)i.next();
                    IProperty prop = null;
                    if ((prop = props.get(key)) != null){
                        ret.add(new ConfigProperty(prop.getName(), prop.getValue(), prop.getType()));
                    }
                }
            }
        }
        // When nothing matches, this returns null rather than an empty list, and callers check for
        // null.
        return ret.size() == 0 ? null : ret;
    }

    //add complete line item to container
    public void addLineItem(
        int    depth,
        String sku,
        String name,
        String description,
        int    qty,
        double price,
        int    itemKey,
        String value,
        int    itemId,
        String visible,
        String rulePicked,
        int    childrenCount
    ) throws SelnoliaException {
        //retrieve the bean information tied to the data
        IItemBean item = m_model.getObject(itemId);
        IProperty priceLockProp = item.getProperties().get("CONFIG: PRICE LOCKED");
        double leadTimeVal = item.getLeadTime();
        // Id 0 is the root and has no parent, so the root line goes straight into the container.
        IItemBean parent = item.getId() == 0 ? null : m_model.getParentObject(item.getId());
        //create a line item to add to the container or parent line item
        ILineItem lineItem = (ILineItem)OMWrapper.getObject( ILineItem.class );

        List props = buildProperties(item);
        List auxPrices = null;

        //add properties to xml
        if (props != null) {
            //set the properties if there are any
            lineItem.setProperties(props);
        }

        lineItem.setSku(sku);
        lineItem.setName(name);
        lineItem.setDescription(description);
        lineItem.setQuantity(qty);
        // BigDecimal.valueOf(double) uses the double's shortest decimal form, so 0.1 stays 0.1.
        lineItem.setPrice(BigDecimal.valueOf(price));
        lineItem.setItemKey(new Long(itemKey));

        if ( value != null ) {
            lineItem.setValue(value);
        }
        // set price locked flag for item element
        if(priceLockProp != null) {
            // Only a type 1 lock property is read, as a Double. A value above zero locks the
            // price; anything else marks it unlocked.
            if(priceLockProp.getType() == 1) {
                Double lockVal = (Double)priceLockProp.getValue();
                
                if(lockVal != null && lockVal > 0.0) {
                    lineItem.setIsPriceLocked(true);
                } else {
                    lineItem.setIsPriceLocked(false);
                }
            } else {
                lineItem.setIsPriceLocked(false);
            }
        } else {
            // With no lock property the flag is left null, which differs from an explicit false.
            lineItem.setPriceLockedFlag(null);
        }
        
        lineItem.setItemId("" + itemId);
        // visible and rulePicked must not be null. Anything but "true", in any case, reads as
        // false.
        lineItem.setIsVisible(visible.equalsIgnoreCase("true"));
        lineItem.setIsRulePicked(rulePicked.equalsIgnoreCase("true"));

        if ((auxPrices = item.getAuxPrices()) != null) {
            lineItem.setAuxilaryPrices(auxPrices);
        }
        // A lead time of zero or less is not set.
        if (leadTimeVal > 0) {
            lineItem.setLeadTime(leadTimeVal);
        }

        if(parent == null) {
            //nothing to see here, go to the next step w/ out a parent.  no need to process
            //this can happen when a model bean is the root, not a child, of an option class
            m_container.addLineItem(lineItem);
        }
        else {
            IOptionClassBean  ocb  = parent instanceof IOptionClassBean   ? (IOptionClassBean)parent : null;      //parent
            IOptionClassBean  self = item instanceof IOptionClassBean     ? (IOptionClassBean)item   : null;      //self
            String behavior = ocb == null ? null : m_holder.getControlBehavior(ocb.getControlName());

            // An item joins its parent when the parent is not an entry control, when the item
            // carries a non-blank value, or when it is itself an option class. A control with no
            // registered behavior counts as not an entry control.
            if ((ocb == null || behavior == null || behavior.indexOf("entry") < 0)  || //normal, don't care, or...
                (lineItem.getValue() != null && lineItem.getValue().trim().length() > 0) || //is entry and has value, or...
                (self != null)) {   //option class bean, don't care -- error maybe ?
                //don't hate the desendant
                if (lineItem.getQuantity()>0 || (self != null && self.getChildren().size() > 0)) {  //check for BOMS with 0 quantity but children, quantity 0 should not be in quantity element but value
                    // The parent's line item must already be in the map. That holds because the
                    // walk enters a parent before its children, and every call to this method
                    // registers its item below.
                    ILineItem container = (ILineItem)m_bomItemMap.get(new Integer(parent.getId()));
                    container.addLineItem(lineItem);
                }
            }
        }
        // Every item passed to this method is registered under its id, even when the checks above
        // kept it out of the tree. Its children can then still attach to it, and they drop out of
        // the message along with it.
        m_bomItemMap.put(new Integer(itemId), lineItem);
    }

    /**
     * Replays an existing line item tree through addLineItem, parents before children, so each
     * child finds its parent in the map. Null children are skipped.
     */
    protected void addNestedItems(int depth, ILineItem subItem) throws SelnoliaException{
        ArrayList children = subItem.getLineItems();
        String visStr = subItem.getIsVisible() == true ? "true":"false";
        String ruleStr = subItem.getIsRulePicked() == true ? "true":"false";

        addLineItem(depth,
                subItem.getSku(),
                subItem.getName(),
                subItem.getDescription(),
                subItem.getQuantity(),
                subItem.getPrice().doubleValue(),
                subItem.getItemKey().intValue(),
                subItem.getValue(),
                Integer.parseInt(subItem.getItemId()),
                visStr, ruleStr,
                children.size());
        if (children.size() > 0) {
            //add the children recursively
            for(int i = 0; i < children.size(); i++){
                ILineItem child = (ILineItem)children.get(i);
                if (child != null) {
                    addNestedItems(depth+1, child);
                }
            }

        }

    }

    //add an item into the itembean, take all the parameters from the ItemBean node
    public int onItemEntry(IItemBean item) throws SelnoliaException{
        String sku         = item.getSKU();
        String name        = item.getName();
        // Expanded descriptions need the rule engine state and are skipped for a small BOM.
        String description = (!m_smallBom && m_engineState != null) ? item.getExpandedDescription(m_engineState) : item.getDescription();
        int    qty         = 0;
        int    itemKey     = item.getItemKey();
        String value       = null;
        int    itemId      = item.getId();
        String visible     = "true";
        String rulePicked  = "false";
        int    childrenCount = 0;
        String specialProp = item.getStringProperty("UI: UEV ATTACH");
        String subConfiguration = null;


        //defaults are set, now based on data, change the values
        if (item.getType() == 2){   //option item
            OptionItemBean itemBean = (OptionItemBean)item;
            OptionClassBean ocb  = (OptionClassBean)this.getParent();
            value = ((OptionItemBean)item).getUEVSelection();
            // An empty selection is treated as no selection.
            if (value != null && value.length() == 0) {
                value = null;
            }
            if (itemBean.getUEVType() == 6) {   //date type
                //format according to locale !!
                String datePattern = SelnoliaI18N.getFourDigitYearLocaleDatePattern();
                //modify the pattern for Java SimpleDateFormat
                //to match field patterns (Y->y, D->d)
                String simpleDtPattern = datePattern;
                // SimpleDateFormat reads Y as week year and D as day in year, so the locale
                // pattern is lowered to calendar year and day of month. For example, "MM/DD/YYYY"
                // becomes "MM/dd/yyyy".
                simpleDtPattern = simpleDtPattern.replaceAll("Y", "y");
                simpleDtPattern = simpleDtPattern.replaceAll("D", "d");
             
                SimpleDateFormat simpleDtFormat = new SimpleDateFormat(simpleDtPattern);
                
                try {
                    // convert value from long time
                    // to the locale date string
                    long tempTime = Long.parseLong(value);
                    if (tempTime > 0) {
                        Date tempDate = new Date(tempTime);
                        value = simpleDtFormat.format(tempDate);
                    }
                } catch (NumberFormatException nfe) {
                    // if for some reason value cannot be turned to long time
                    // keep the value unchanged
                }
            }
        }


        if (item.getEntitlement()) {
            // Quantity stays 0 unless the item is an entitlement. The cast truncates, so 3 times a
            // ratio of 0.5 gives 1.
            qty = (int)(item.getQuantity() * item.getRatio());
        }
        //hide items ignored in quote, outside their date range or without quantity
        if (item.getIgnoreInQuote() ||
                item.getStartDate() > m_time ||
                (item.getEndDate()  > 0L && item.getEndDate() < m_time) ||
                 item.getQuantity()<= 0){
            visible = "false";
        }
        if ((item.getIsRulePick())){
            rulePicked = "true";
        }

        //Figure out number of children
        if (item.getType() == 1){   //option class
            OptionClassBean ocb  = (OptionClassBean)item;
            childrenCount = ocb.getChildren().size();
        }
        else if (item.getType() == 0){   //model
            ModelBean mb = (ModelBean)item;
            childrenCount = mb.getChildren().size();
        }

        // A nested configuration is embedded only for an item with no children of its own. The
        // item's line is added with a child count of 1, and the parsed major line item goes under
        // it.
        if (childrenCount == 0 && (subConfiguration = item.getNestedConfiguration()) != null && subConfiguration.trim().length() > 0) {
            //No line items under this one, but the nested configuration is not empty, so embed it here
            IConfiguredItem subConfigParser = (IConfiguredItem)OMWrapper.getObject(IConfiguredItem.class);
            ILineItemContainer container = subConfigParser.parse(subConfiguration);
            container.getAllLineItems();

            String submodel = item.getStringProperty("CONFIG: SUBMODEL NAME");
            String displayProp = item.getStringProperty("UI: DISPLAY RESULTS");
            String desc = null;
            if (displayProp != null){
                desc = description + item.getAndExpandProperty(displayProp,m_engineState);
            }
            else {
                desc = description;
            }
            addLineItem(getModelDepth()+1, sku, name, desc, qty, item.getPrice(), itemKey, value, itemId, visible, rulePicked, 1);

            if (container.getMajorLineItem() != null) {
                // This is present because the addLineItem call above registers every item it is
                // given.
                ILineItem holder = (ILineItem)m_bomItemMap.get(new Integer(item.getId()));
                String containerPath = item.getFullName()+".";
                ILineItem temp = container.getMajorLineItem();     //Top level item or...
                temp.getLineItems();
                ArrayList items = container.getAllLineItems();

                for (int i = 0; i < items.size(); i++){
                    ILineItem subitem = (ILineItem)items.get(i);
                    // Each line of the embedded configuration is scaled by this item's quantity
                    // times its ratio, then truncated. A sub line of 2 under quantity 3 and ratio
                    // 0.5 becomes 3.
                    Double qtyDouble = new Double(subitem.getQuantity() * item.getQuantity() * item.getRatio());
                    int newqty = qtyDouble.intValue();
                    subitem.setQuantity(newqty);
                }
                holder.addLineItem(container.getMajorLineItem());
            }

        }
        else if (value != null && !value.equalsIgnoreCase("None") &&
                 specialProp != null && specialProp.length() >0 && childrenCount == 0) {  //Special value handling

            // Each non-empty line of the selection becomes one child line. StringTokenizer skips
            // empty tokens, so "a\r\n\r\nb" yields two.
            StringTokenizer st = new StringTokenizer(value, "\r\n");
            String displayProp = item.getStringProperty("UI: DISPLAY RESULTS");
            String desc = null;
            ILineItem fileUploadItem = null;

            if (displayProp != null){
                desc = description + item.getAndExpandProperty(displayProp,m_engineState);
            }
            else {
                desc = description;
            }


            // The parent line's value is the attach kind, not the selection; the selections go on
            // the child lines.
            addLineItem(getModelDepth()+1, sku, name, desc, qty, item.getPrice(), itemKey, specialProp, itemId, visible, rulePicked, 1);

            //retrieve holder in which children are added
            if ( (fileUploadItem = (ILineItem) m_bomItemMap.get(new Integer(itemId))) != null) {

                while (st.hasMoreTokens()) {
                    String specialVal = st.nextToken();

                    desc = specialVal;
                    //extract filename from URI string
                    if (specialProp.equals("fileupload")){
                        try {
                            DocumentManagerAPI docAPI = (DocumentManagerAPI)OMWrapper.getObject(DocumentManagerAPI.class);
                            URI docURI = new URI(specialVal);
                            IDocumentContext docContext = docAPI.getDocumentContext(docURI);
                            desc = docContext.getFileName();
                        }
                        catch (Exception e) {
                            //oops, oh well, keep the raw value as the description.
                        }
                    }

                    ILineItem lineItem = (ILineItem)OMWrapper.getObject( ILineItem.class );
                    lineItem.setSku(sku);
                    lineItem.setName(name);
                    lineItem.setQuantity(qty);
                    lineItem.setPrice(new BigDecimal(0));
                    lineItem.setDescription(desc);
                    lineItem.setValue(specialVal);
                    lineItem.setIsVisible(true);
                    lineItem.setItemId("-1");           //flag as file upload info so we don't send this back to the user again.

                    //add lineItem to the node
                    fileUploadItem.addLineItem(lineItem);

                }
            }
        }
        else {
            String displayProp = item.getStringProperty("UI: DISPLAY RESULTS");
            String desc = null;
            if (displayProp != null){
                desc = description + item.getAndExpandProperty(displayProp, m_engineState);
            }
            else {
                desc = description;
            }
            if (item.getType() == 2){   //option item
                //Item is Entry type and level > 0 will need to have the UEV value in the child item
                ModelBean model = (ModelBean)this.getRoot();
                // An option item's walk parent must be an option class, or the cast fails.
                OptionClassBean ocb  = (OptionClassBean)this.getParent();
                OptionItemBean oib = (OptionItemBean)item;
                String controlName = ocb.getControlName();
                String behvior = m_holder.getControlBehavior(controlName);

                //Special handling for Entry Controls
                if (behvior != null && behvior.indexOf("entry") >= 0) {
                    String uevSelection = oib.getUEVSelection();
                    if (uevSelection != null && uevSelection.trim().length() > 0) {
                        String itemDesc = null;
                        if (oib.getUEVType() == 0 && uevSelection.length() > 0){
                            itemDesc = desc + " " + uevSelection;
                            addLineItem(getModelDepth()+1, sku, name, itemDesc, qty, item.getPrice(), itemKey, value, itemId, visible, rulePicked, childrenCount);
                        }
                        else if (oib.getUEVType() == 3 && !uevSelection.equals("0")){   //integer type
                            itemDesc = desc + " " + uevSelection;
                            addLineItem(getModelDepth()+1, sku, name, itemDesc, qty, item.getPrice(), itemKey, value, itemId, visible, rulePicked, childrenCount);
                        }
                        else if (oib.getUEVType() == 1 && !uevSelection.equals("0.0")){   //decimal type
                            itemDesc = desc + " " + uevSelection;
                            addLineItem(getModelDepth()+1, sku, name, itemDesc, qty, item.getPrice(), itemKey, value, itemId, visible, rulePicked, childrenCount);
                        }
                        else if (oib.getUEVType() == 6 && !uevSelection.equals("0")){   //date type
                            itemDesc = desc + " " + value;
                            addLineItem(getModelDepth()+1, sku, name, itemDesc, qty, item.getPrice(), itemKey, value, itemId, visible, rulePicked, childrenCount);
                        }
                    }
                }
                else {
                    //Normal handling here
                    if (qty > 0 || childrenCount > 0){
                        addLineItem(getModelDepth()+1, sku, name, desc, qty, item.getPrice(), itemKey, value, itemId, visible, rulePicked, childrenCount);
                    }
                }
            }
            else {
                //Normal handling here
                if (qty > 0 || childrenCount > 0){
                    addLineItem(getModelDepth()+1, sku, name, desc, qty, item.getPrice(), itemKey, value, itemId, visible, rulePicked, childrenCount);
                }
            }
        }
        return 0;
    }

    //counts the children of the item; nothing else is done on exit
    public int onItemExit(IItemBean item){
        int childrenCount = 0;
        if (item.getType() == 1){   //option class
            IOptionClassBean ocb  = (OptionClassBean)item;
            childrenCount = ocb.getChildren().size();
        }
        else if (item.getType() == 0){   //model
            IModelBean mb = (ModelBean)item;
            childrenCount = mb.getChildren().size();
        }

        return 0;
    }

    //return Xml message using the IConfiguredItem parser
    public String getXmlMessage() throws SelnoliaException{
        IConfiguredItem  parser = (IConfiguredItem)OMWrapper.getObject(IConfiguredItem.class);
        String ret = null;
        // Both getters compress the container before handing it out.
        m_container.compress();
        ret = parser.toXML(m_container, "UTF-8");

        return ret;
    }

    //return model items that constitute the xml message.
    public ILineItemContainer getLineItems() throws SelnoliaException{
        m_container.compress();
        return m_container;
    }
}
