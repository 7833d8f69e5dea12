/*
 * Holds a tree of configured line items under a model name and version, along with messages, an
 * error flag, a container-only flag and a lead time. Items are added at the top level; the first
 * top-level item is treated as the major item and its children as the minor items. getAllLineItems
 * flattens the tree, and lookups, property resetting and lead time all work on that flat list.
 * getTotalPrice walks the tree recursively and rebuilds the per-price-type auxiliary totals that
 * getTotalAuxPrices returns, and dumpBom writes the tree to the debug log.
 */
package com.selnolia.appservices.configuredItem;

import com.selnolia.api.apps.pricingMgr.IAuxiliaryPrice;
import com.selnolia.api.apps.pricingMgr.IPriceType;
import com.selnolia.api.apps.pricingMgr.IPriceTypeHelper;
import com.selnolia.api.appservices.configuredItem.ILineItem;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.configuredItem.IMessage;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Concrete implementation of ILineItemContainer
 */
public class LineItemContainer implements ILineItemContainer, Serializable
{
  private static final Logger log = LogManager.getLogger(LineItemContainer.class);

  /**
   * Names a marker property whose value is a newline-separated list of property names;
   * resetProperties removes each listed property unless an OLD:-prefixed property supplies an
   * earlier value for it.
   */
  public static final String SAVED_PROPERTIES = "CONFIG: MODIFIED PROPERTY";
  public static final String SAVED_PROPERTY_PREFIX = "OLD:";

  /**
   * Looked up by the public getTotalPrice and used by the recursive getTotalPrice to resolve price
   * type codes.
   */
  IPriceTypeHelper		m_priceTypeHelper = null;

  private String 		m_modelName = null;
  private String 		m_versionNumber = null;
  private	ArrayList	m_children = new ArrayList();
  private boolean		m_hasErrors = false;
  private ArrayList		m_messages = new ArrayList();
  private boolean		m_containerOnly = false;
  /**
   * Null until getTotalPrice() first runs, then replaced by a fresh map on every run; keyed by
   * price type property name, holding the summed auxiliary price.
   */
  private HashMap		m_auxPrices = null;

  /**
   * Null means no lead time has been set or computed; getLeadTime raises it to the largest item
   * lead time and keeps the result.
   */
  private Double		m_leadTime = null;



  public LineItemContainer()
  {

  }

  public LineItemContainer(String modelName, String versionNumber)
  {
    m_modelName = modelName;
    m_versionNumber = versionNumber;
  }

  /**
   * Returns the first property whose name equals name and also removes it from props, so the
   * caller's list no longer holds it; the loop stops once ret is set, and a null list gives null.
   */
  private IProperty getProperty(String name, List props)
  {
    IProperty ret = null;
    for (int i = 0; props != null && ret == null && i < props.size(); i++)
    {
      IProperty p = (IProperty)props.get(i);
      if (p.getName() != null && p.getName().equals(name))
      {
        ret = p;
        props.remove(i);
      }
    }
    return ret;
  }

  /**
   * Each non-empty line becomes a key mapped to a NullSentinel, because get returns null for an
   * absent key and a marker is needed to tell "listed, no old value" apart from "not listed".
   * StringTokenizer skips empty tokens, so "Color\n\nSize" gives two keys.
   */
  private HashMap createValueMap(String vals)
  {
    StringTokenizer st = new StringTokenizer(vals, "\n");
    HashMap ret = new HashMap();
    while (st.hasMoreTokens())
    {
      ret.put(st.nextToken(), new NullSentinel());
    }
    return ret;
  }

  /**
   * Example: marker value "Color\nSize" with properties OLD:Color=red, Color=blue and Size=L
   * builds the map Color->red, Size->sentinel; OLD:Color is dropped, Color is set back to red and
   * Size is removed.
   */
  public void resetProperties()
  {
    ArrayList items = getAllLineItems();
    for (int i = 0; i < items.size(); i++)
    {
      ILineItem item = (ILineItem)items.get(i);
      List props = item.getProperties();
      IProperty changed = getProperty(SAVED_PROPERTIES, props);
      if (changed != null)
      {
        HashMap savedValues = createValueMap((String)changed.getValue());
        // Both loops run backwards so that removing index j does not shift the elements still to
        // be visited.
        for (int j = props.size()-1; j >= 0; j--)
        {
          IProperty p = (IProperty)props.get(j);
          if (p.getName().startsWith(SAVED_PROPERTY_PREFIX))
          {
            // An OLD: value replaces the sentinel for that name, so the property is restored
            // rather than removed.
            savedValues.put(p.getName().substring(SAVED_PROPERTY_PREFIX.length()), p.getValue());
            props.remove(j);
          }
        }
        for (int j = props.size()-1; j >= 0; j--)
        {
          IProperty p = (IProperty)props.get(j);
          Object val = null;
          // Properties not named in the map are left untouched; the marker itself was already
          // removed by getProperty.
          if ((val = savedValues.get(p.getName())) != null)
          {
            if (val instanceof NullSentinel)
              props.remove(j);
            else
              p.setValue(val);
          }
        }
      }
    }
  }

  public boolean getIsContainerOnly()
  {
    return m_containerOnly;
  }

  public void setIsContainerOnly(boolean isContainerOnly)
  {
    m_containerOnly = isContainerOnly;
  }

  public boolean getHasErrors()
  {
    return m_hasErrors;
  }

  public void setHasErrors(boolean hasErrors)
  {
    m_hasErrors = hasErrors;
  }

  /**
   * Returns the field itself, not a copy, so changes made by callers are seen by the container.
   */
  public ArrayList getMessages()
  {
    return m_messages;
  }

  public void addMessage(IMessage message)
  {
    m_messages.add(message);
  }

  public String getModelName() {
    return m_modelName;
  }

  public void setModelName(String modelName) {
    m_modelName = modelName;
  }

  public String getVersionNumber() {
    return m_versionNumber;
  }

  public void setVersionNumber(String versionNumber) {
    m_versionNumber = versionNumber;
  }


  public ArrayList getLineItems()
  {
    return m_children;
  }

  /**
   * The cast means any ILineItem that is not a LineItem throws ClassCastException; a top-level
   * item's full name is just its own name.
   */
  public void addLineItem(ILineItem aItem)
  {
    LineItem li = (LineItem) aItem;
    li.setFullName(aItem.getName());
    m_children.add(aItem);
  }

  /**
   * Order is depth-first with each parent before its children: A with children B (which has child
   * C) and D gives A, B, C, D.
   */
  public ArrayList getAllLineItems()
  {
    ArrayList result = new ArrayList();
    addLineItems(result, m_children);
    return result;
  }

  public ILineItem getMajorLineItem()
  {
    if (m_children.size() > 0)
    {
      return (LineItem)m_children.get(0);
    }
    else
    {
      return null;
    }
  }

  /**
   * Null when the container has no items, not an empty list.
   */
  public ArrayList getMinorLineItems()
  {
    ILineItem major = getMajorLineItem();
    if (major != null)
    {
      return major.getLineItems();
    }
    else
    {
      return null;
    }
  }

  private void addLineItems(ArrayList aTarget, ArrayList aSrc)
  {
    Iterator it = aSrc.iterator();
    while(it.hasNext())
    {
      LineItem item = (LineItem)it.next();
      aTarget.add(item);
      ArrayList children = item.getLineItems();
      if (children.size() > 0)
        addLineItems(aTarget, children);
    }
  }


  /**
   * Needs at least one top-level item, since getMajorLineItem returns null otherwise.
   */
  public void compress()
  {
    LineItem item = (LineItem)getMajorLineItem();
    item.compress(0);
  }

  /**
   * Relies on m_auxPrices and m_priceTypeHelper set by the public getTotalPrice. Auxiliary prices
   * from every item, visible or not, are summed by property name without quantity: two items with
   * Cost=4 give Cost=8. The first occurrence creates a new price object, later ones add to it, and
   * an ObjMgrException leaves that entry unchanged.
   */
  private double getTotalPrice(int qty, ILineItem curItem)
  {
    List auxPrices = curItem.getAuxilaryPrices();
    
    ArrayList items = curItem.getLineItems();
    int q = curItem.getQuantity();
    double ret = 0;
    for (int i = 0; i < auxPrices.size(); i++)
    {
      IAuxiliaryPrice aPrice = (IAuxiliaryPrice)auxPrices.get(i);
      IAuxiliaryPrice newAuxPrice = null;
      if ((newAuxPrice = (IAuxiliaryPrice)m_auxPrices.get(aPrice.getPriceTypePropertyName())) == null)
      {
	IPriceType priceType = m_priceTypeHelper.getPriceType(aPrice.getPriceTypeCode());
	try
	{
	  newAuxPrice = (IAuxiliaryPrice)OMWrapper.getObject(IAuxiliaryPrice.class, priceType, aPrice.getPrice());
	  m_auxPrices.put(aPrice.getPriceTypePropertyName(), newAuxPrice);
	}
	catch(ObjMgrException e)
	{
	}
      }
      else
      {
	IPriceType priceType = m_priceTypeHelper.getPriceType(aPrice.getPriceTypeCode());
	try
	{
	  BigDecimal price = aPrice.getPrice().add(newAuxPrice.getPrice());
	  newAuxPrice = (IAuxiliaryPrice)OMWrapper.getObject(IAuxiliaryPrice.class, priceType, price);
	  m_auxPrices.put(aPrice.getPriceTypePropertyName(), newAuxPrice);
	}
	catch(ObjMgrException e)
	{
	}
      }
    }
    // Children get qty multiplied by this item's quantity, or qty unchanged when that quantity is
    // zero.
    for (int i = 0; i < items.size(); i++)
    {
      LineItem item = (LineItem)items.get(i);
      ret += getTotalPrice((q == 0 ? qty : qty*q), item);
    }
    // Only a visible item adds quantity times unit price: a visible item with quantity 2 and price
    // 5 plus one visible child with quantity 3 and price 1 gives 10 + 3 = 13.
    if (curItem.getIsVisible())
    {
      ret += (q * curItem.getPrice().doubleValue());
    }
    return ret;
  }

  public void restore(Long configurationId)
  {
    
  }

  /**
   * A fresh map on each call keeps totals from building up across repeated calls; an empty
   * container yields 0.
   */
  public double getTotalPrice()
  {
    ILineItem root = getMajorLineItem();
    m_auxPrices = new HashMap();
    try
    {
      m_priceTypeHelper = (IPriceTypeHelper)OMWrapper.getObject(IPriceTypeHelper.class);
    }
    catch(ObjMgrException e)
    {
    }
    double ret = (root == null) ? 0 : getTotalPrice(1, root);
    return ret;
  }

  /**
   * Recomputes the totals first; the entries come back in HashMap iteration order, which is
   * unspecified.
   */
  public ArrayList getTotalAuxPrices()
  {
    ArrayList ret = new ArrayList();
    getTotalPrice();
    Iterator keys = m_auxPrices.keySet().iterator();
    while (keys.hasNext())
    {
      String key = (String)keys.next();
      IAuxiliaryPrice aPrice = (IAuxiliaryPrice)m_auxPrices.get(key);
      ret.add(aPrice);
    }
    return ret;
  }

  public void setLeadTime(double leadTime)
  {
    m_leadTime = leadTime;
  }

  /**
   * The result is the largest of the stored value and every item's lead time, and it is written
   * back, so the stored value never drops. Example: nothing set and items at 3.0 and 5.0 store and
   * return 5.0; because null becomes 0.0 on the first item, negative item lead times are ignored.
   */
  public double getLeadTime()
  {
    ArrayList lineItemList = getAllLineItems();	 
    for (int i = 0; i < lineItemList.size(); i++)
    {
      ILineItem item = (ILineItem)lineItemList.get(i);
      double itemLeadTime = item.getLeadTime(); 
      if (m_leadTime == null)
      {
        m_leadTime = 0.0;
      }
      if (itemLeadTime > m_leadTime)
      {
        m_leadTime = itemLeadTime;
      }
    }
    return (m_leadTime == null) ? 0.0 : m_leadTime;
  }

  /**
   * Returns the first match in depth-first order; items with a null key are skipped, and a null
   * commerceKey matches nothing.
   */
  public ILineItem findLineItem(Long commerceKey)
  {
    ArrayList items = getAllLineItems();
    ILineItem ret = null;
    for (int i = 0; items != null && ret == null && i < items.size(); i++)
    {
      ILineItem test = (ILineItem)items.get(i);
      if (test.getCommerceItemKey() != null &&
          test.getCommerceItemKey().equals(commerceKey))
      {
        ret = test;
      }
    }
    return ret;
  }

  /**
   * Returns null instead of an empty list when no item has the given SKU.
   */
  public ArrayList findLineItems(String sku)
  {
    ArrayList items = getAllLineItems();
    ArrayList ret = new ArrayList();
    for (int i = 0; items != null && i < items.size(); i++)
    {
      ILineItem test = (ILineItem)items.get(i);
      if (test.getSku() != null &&
          test.getSku().equals(sku))
      {
        ret.add(test);
      }
    }
    return (ret.size() == 0) ? null : ret;

  }

  public String toString()
  {
    String separator = ", ";
    StringBuffer buffer = new StringBuffer();
    buffer.append("m_modelName");
    buffer.append(m_modelName);
    buffer.append(separator);
    buffer.append("m_containerOnly=");
    buffer.append(m_containerOnly);
    buffer.append("\n");   
    if (m_children != null)
    {
      for (int i = 0; i < m_children.size(); i++)
      {
        LineItem child = (LineItem)m_children.get(i);
        buffer.append(child.buildString("    ", true));
      }
    }

    return buffer.toString();
  }

  /**
   * Keyed by full name; when two items share one, the later item in depth-first order wins.
   * Returns null for an empty container.
   */
  public Map getLineItemMap()
  {
    ArrayList items = getAllLineItems();
    Map ret = new HashMap();
    for (int i = 0; items != null && i < items.size(); i++)
    {
      ILineItem test = (ILineItem)items.get(i);
      ret.put(test.getFullName(), test);
    }
    return (ret.size() == 0) ? null : ret;
  }

  /**
   * Appends a long run of spaces and cuts to width, so short values are padded and longer ones
   * truncated.
   */
  private static String pad(String val, int width)
  {
    String ret = (val == null ? "" : val) +
                  "                                                                " +
                  "                                                    ";
    return ret.substring(0,width);
  }

  /**
   * Type 0 values are quoted, type 6 values are shown as dates, and any other type is shown raw; a
   * null list yields an empty string.
   */
  private static String buildProps(List props)
  {
    StringBuffer buf = new StringBuffer();
    if (props != null)
    {
      buf.append("[");
      for (int i = 0; i < props.size(); i++)
      {
        IProperty p = (IProperty)props.get(i);
        if (i > 0)
          buf.append(",");
        buf.append(p.getName()).append("=");
        if (p.getType() == 0)
        {
          buf.append("'").append(p.getValue()).append("'");
        }
        else if (p.getType() == 6) 
	{
          // value holds a time in milliseconds
          Long lVal = (Long )p.getValue();
	  String datePattern = SelnoliaI18N.getFourDigitYearLocaleDatePattern();
	  String simpleDtPattern = datePattern;
	  // The locale pattern's uppercase Y and D are lowercased because SimpleDateFormat reads
	  // uppercase ones as week year and day of year.
	  simpleDtPattern = simpleDtPattern.replaceAll("Y","y");
	  simpleDtPattern = simpleDtPattern.replaceAll("D","d");

	  SimpleDateFormat simpleDtFormat = new SimpleDateFormat(simpleDtPattern);

	  try
	  {
	    long tempTime = lVal.longValue();
	    // A time of zero or less prints "0" instead of a date.
	    if (tempTime > 0)
	    {
	      java.sql.Date tempDate = new java.sql.Date(tempTime);
	      buf.append(simpleDtFormat.format(tempDate));
	    }
	    else
	    {
	      buf.append("0");
	    }
	  }
	  catch (NumberFormatException e)
	  {
	    buf.append("0");
	  }
	}
        else
        {
          buf.append(p.getValue());
        }
      }
      buf.append("]");
    }
    return buf.toString();
  }

  /**
   * Writes one debug line per item, with columns padded to the widths of the header in dumpBom and
   * the name indented one space per depth, then recurses into the children at depth + 1.
   */
  private static void dumpLine(int depth, ILineItem line)
  {
    String prefix = "";
    String props = buildProps(line.getProperties());
    String cKey = (line.getCommerceItemKey() == null) ?
                  "" : line.getCommerceItemKey().toString();
    String fullName = line.getFullName();
    String price = line.getPrice().toString();
    List auxPrices = line.getAuxilaryPrices();
    StringBuffer auxPriceBuf = new StringBuffer();
    for (int i = 0; auxPrices != null && i < auxPrices.size(); i++)
    {
      IAuxiliaryPrice aPrice = (IAuxiliaryPrice)auxPrices.get(i);      
      if (i > 0)
      {
        auxPriceBuf.append(", ");
      }
      auxPriceBuf.append(aPrice.getPriceTypePropertyName()).append("=").append(aPrice.getPrice());
    }


    for (int i = 0; i < depth; i++)
    {
      prefix += " ";
    }
    log.debug(pad(""+line.getQuantity(), 4) + pad(line.getSku(),16) + pad(price,8) + pad(cKey,8) + pad(prefix + line.getName(),32) +
                  pad(line.getValue(),32) + pad(fullName,64) + auxPriceBuf + props);
    ArrayList children = line.getLineItems();
    for (int i = 0; i < children.size(); i++)
    {
      ILineItem child = (ILineItem)children.get(i);
      dumpLine(depth + 1, child);
    }
  }

  private static void dumpBom(ILineItemContainer container)
  {
    // The header and lines are built only when debug logging is on; the major item must exist for
    // dumpLine to read it.
    if (log.isDebugEnabled())
    {
      ILineItem line = container.getMajorLineItem();
      log.debug(pad("Qty", 4) + pad("SKU", 16) + pad("PRICE", 8) + pad("CKEY",8) + pad("NAME",32) + pad("Value",32) +
                  pad("Fullname",64) + "Prices & Properties");
      dumpLine(0, line);
    }
  }


  public void dumpBom()
  {
    dumpBom(this);
  }

  /**
   * Messages are copied as new Message objects and top-level items through their own clone, then
   * re-added via addLineItem, which resets each full name to the item's name. The auxiliary totals
   * and price type helper are not copied; the next getTotalPrice rebuilds them.
   */
  public Object clone()
  {
    LineItemContainer cloneContainer = new LineItemContainer(this.getModelName(),this.getVersionNumber());
    cloneContainer.setHasErrors(this.getHasErrors());
    cloneContainer.setIsContainerOnly(this.getIsContainerOnly());
    ArrayList messageList = this.getMessages();
    for (int i = 0; i < messageList.size(); i ++)
    {
      IMessage oldMessage = (IMessage)messageList.get(i);
      cloneContainer.addMessage(new Message(oldMessage.getMessage(),oldMessage.getType(), oldMessage.getName()));	
    }
    ArrayList lineItems = this.getLineItems();
    for (int j = 0; j < lineItems.size(); j++)
    {
      ILineItem item = (ILineItem)lineItems.get(j);
      cloneContainer.addLineItem((ILineItem)item.clone());
    }
    // getLeadTime scans this container's items first, so it can also raise this container's stored
    // lead time.
    cloneContainer.setLeadTime(this.getLeadTime());
    return cloneContainer;
  }
}
