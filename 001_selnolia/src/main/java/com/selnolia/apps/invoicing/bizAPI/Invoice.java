/*
 * Builds, saves and changes invoices held in an InvoiceBean. createInvoiceFromShipment bills the
 * shipped quantities of an order's lines. createXMLInvoice checks that the invoice number is new
 * and then calls commonCreateInvoice, which copies a message header and, when it names an order,
 * bills that order's top-level lines. Each create path sums the line extended prices into the
 * total, fills type, status and audit fields through setDefaults, persists, and then keeps the
 * bean as this object's invoice. changeXMLInvoice, getLineItem and lineTotal work on that kept
 * bean, so an invoice must be held first.
 */
package com.selnolia.apps.invoicing.bizAPI;

import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.invoicing.IInvoice;
import com.selnolia.api.apps.invoicing.IInvoiceLineItem;
import com.selnolia.api.apps.invoicing.InvoiceException;
import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.orderMgmt.orders.OrdersAPI;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccInvoice;
import com.selnolia.bean.simple.IAccInvoiceChange;
import com.selnolia.bean.simple.IAccInvoiceCreate;
import com.selnolia.bean.simple.IAccOrder;
import com.selnolia.bean.simple.IRdInvoiceLineItem;
import com.selnolia.bean.simple.IRdOrderShipmentUpdate;
import com.selnolia.bean.simple.IRdOrderShipmentUpdateLineItem;
import com.selnolia.bean.simple.InvoiceBean;
import com.selnolia.bean.simple.InvoiceLineItemBean;
import com.selnolia.bean.simple.InvoiceLineItemHistBean;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.OrderLineItemBean;
import com.selnolia.bean.simple.OrderShipmentUpdateInfoBean;
import com.selnolia.bean.simple.OrderShipmentUpdateQuantityLineItemBean;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ListIterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An invoice. Invoices are created from an ERP invoice message (InvoiceCreate), from the
 * invoicing screens or from a shipment of an order (one line per shipped order line, priced at the
 * order price); an InvoiceChange message changes the header and may change one line, whose earlier
 * values go to the line's history.
 */
public class Invoice implements IInvoice {

  private static final Logger log = LogManager.getLogger(Invoice.class);

  /** Invoice type code of an invoice (other codes are credit memos and the like). */
  public static final Long TYPE_INVOICE = Long.valueOf(10);
  /** Status code of a new, open invoice. */
  public static final Long STATUS_OPEN = Long.valueOf(10);

  protected ResourceBundle invoiceBundle =
      SelnoliaI18N.getBundle("com.selnolia.reference.apps.invoicing.InvoiceResourceBundle");

  /**
   * The invoice this object works on. It is set by the bean constructor or after a create has
   * persisted, and it stays null on an instance made with the no-argument constructor until then.
   */
  protected InvoiceBean invoiceBean;

  /** An invoice without data, used to create invoices. */
  public Invoice() {
  }

  /** The invoice held in the bean. */
  public Invoice(InvoiceBean invoiceBean) {
    this.invoiceBean = invoiceBean;
  }

  @Override
  public IAccInvoice getAccInvoice() {
    return invoiceBean;
  }

  @Override
  public IInvoiceLineItem getLineItem(Long lineKey) throws InvoiceException {
    // Returns null, not an exception, when no invoice is held, the key is null or no line has that
    // key. Otherwise it wraps the line bean, together with this invoice, in an InvoiceLineItem.
    InvoiceLineItemBean line = findLine(lineKey);
    if (line == null) {
      return null;
    }
    try {
      return (IInvoiceLineItem) OMWrapper.getObject(InvoiceLineItem.class, this, line);
    } catch (ICCException e) {
      throw new InvoiceException(invoiceBundle.getString("CMGT_INVOICE_BEAN_CREATION_FAILED"), e);
    }
  }

  /**
   * Creates and saves the invoice for a shipment of the order. The invoice number is the one the
   * shipment carries, else one made from the order number and the shipment key. Lines that name
   * no line of the order are skipped.
   */
  public IAccInvoice createInvoiceFromShipment(IRdOrderShipmentUpdate sub, IOrder order)
      throws ICCException {
    IAccOrder orderBean = order.getAccOrder();
    InvoiceBean ib = newInvoiceBean();
    String number = null;
    BigDecimal total = BigDecimal.ZERO;
    // A single pass over the shipment lines both picks the invoice number and builds the lines.
    // The first line whose info bean carries a number sets it, and later numbers are ignored.
    for (ListIterator it = sub.getOrderShipmentUpdateLineItemIterator(); it.hasNext();) {
      IRdOrderShipmentUpdateLineItem sl = (IRdOrderShipmentUpdateLineItem) it.next();
      OrderShipmentUpdateInfoBean info = sl.getOrderShipmentUpdateInfoBean();
      if (number == null && info != null && info.getInvoiceNumber() != null) {
        number = info.getInvoiceNumber();
      }
      OrderShipmentUpdateQuantityLineItemBean qb = sl.getOrderShipmentUpdateQuantityLineItemBean();
      // A shipment line without a quantity bean, a quantity or an order line key is neither billed
      // nor counted in the total.
      if (qb == null || qb.getQuantity() == null || sl.getLineKey() == null) {
        continue;
      }
      IInquiryListLineItem orderLine = order.getLineItem(sl.getLineKey());
      if (orderLine == null) {
        log.warn("Shipment line names line " + sl.getLineKey() + ", which the order does not have");
        continue;
      }
      LineItemBean lb = (LineItemBean) orderLine.getDataBean();
      // The line bills the shipped quantity, not the ordered quantity, at the order line's price:
      // 3 shipped at 12.50 adds an extended price of 37.50 to the total.
      BigDecimal unit = priceOf(lb);
      InvoiceLineItemBean line = newLine(lb.getLineKey(), lb.getSKU(), lb.getDescription(),
          qb.getQuantity(), unit);
      ib.addInvoiceLineItem(line);
      total = total.add(line.getExtendedPrice());
    }
    if (number == null) {
      // Fallback when no line carried a number: order number SO100 and shipment update key 7 give
      // SO100-7.
      number = orderBean.getOrderNumber() + "-" + sub.getOrderShipmentUpdateKey();
    }
    ib.setInvoiceNumber(number);
    ib.setInvoiceName(number);
    ib.setOrderNumber(orderBean.getOrderNumber());
    ib.setPartnerKey(orderBean.getPartnerKey());
    ib.setCurrencyCode(orderBean.getCurrencyCode());
    ib.setCurrencyLookupCode(orderBean.getCurrencyLookupCode());
    ib.setTotalAmount(total);
    // userKey is null on this path, so the created-by and updated-by fields stay null.
    setDefaults(ib, null);
    ib.persist(false);
    // invoiceBean is replaced only after persist returns, so a failed save leaves this object
    // holding its earlier invoice.
    invoiceBean = ib;
    return ib;
  }

  /**
   * Creates an invoice from an ERP message. An invoice number that is already known is refused.
   */
  public IAccInvoice createXMLInvoice(IAccInvoiceCreate inBean, Long userKey) throws ICCException {
    String number = inBean.getInvoiceNumber();
    // A null or blank number is refused before any lookup.
    if (number == null || number.trim().length() == 0) {
      throw new InvoiceException(invoiceBundle.getString("CMGT_INVOICE_NUMBER_REQUIRED"));
    }
    InvoiceBean existing = newInvoiceBean();
    IDsQuery query = QueryHelper.newWhereClause("InvoiceNumber", DsQueryOperators.EQUALS, number);
    // The duplicate test below reads the restored bean's invoice key: a non-null key means a
    // stored invoice already has this exact number.
    existing.restore(null, query);
    // The query is released before the check, so it is freed both when the number is new and when
    // it is refused.
    query.freeQuery(query);
    if (existing.getInvoiceKey() != null) {
      throw new InvoiceException(java.text.MessageFormat.format(
          invoiceBundle.getString("CMGT_INVOICE_NUMBER_EXISTS"), new Object[] {number}));
    }
    // The uniqueness of the number is checked only here; calling commonCreateInvoice directly
    // skips that check.
    return commonCreateInvoice(inBean, userKey);
  }

  /**
   * Creates and saves an invoice from the header in the bean. When the bean names an order, the
   * order's lines are billed at the order price and the total is their sum, unless the bean gives
   * a total.
   */
  public IAccInvoice commonCreateInvoice(IAccInvoiceCreate inBean, Long userKey) throws ICCException {
    InvoiceBean ib = newInvoiceBean();
    ib.setInvoiceNumber(inBean.getInvoiceNumber());
    // The name falls back to the number when the message gives none.
    ib.setInvoiceName(inBean.getInvoiceName() != null ? inBean.getInvoiceName() : inBean.getInvoiceNumber());
    ib.setInvoiceTypeCode(inBean.getInvoiceTypeCode());
    ib.setOrderNumber(inBean.getOrderNumber());
    ib.setPartnerKey(inBean.getPartnerKey());
    ib.setCurrencyCode(inBean.getCurrencyCode());
    ib.setCurrencyLookupCode(inBean.getCurrencyLookupCode());
    ib.setDueDate(inBean.getDueDate());

    BigDecimal total = BigDecimal.ZERO;
    // A blank order number yields a header-only invoice with no lines, whose total is the message
    // total or zero.
    if (inBean.getOrderNumber() != null && inBean.getOrderNumber().trim().length() > 0) {
      IOrder order = OrdersAPI.getFactory().getOrder(inBean.getOrderNumber(), false);
      IAccOrder ob = order.getAccOrder();
      // Partner and currency from the message take precedence; the order fills them only when they
      // are missing.
      if (ib.getPartnerKey() == null) {
        ib.setPartnerKey(ob.getPartnerKey());
      }
      // Currency code and lookup code are copied from the order as a pair, decided only by the
      // lookup code being null.
      if (ib.getCurrencyLookupCode() == null) {
        ib.setCurrencyCode(ob.getCurrencyCode());
        ib.setCurrencyLookupCode(ob.getCurrencyLookupCode());
      }
      for (ListIterator it = ob.getLineItemIterator(); it.hasNext();) {
        LineItemBean lb = (LineItemBean) it.next();
        // Null entries and lines that have a parent line are skipped, so only top-level lines are
        // billed and child lines add nothing to the total.
        if (lb == null || lb.getParentLineKey() != null) {
          continue;
        }
        InvoiceLineItemBean line = newLine(lb.getLineKey(), lb.getSKU(), lb.getDescription(),
            lb.getQuantity(), priceOf(lb));
        ib.addInvoiceLineItem(line);
        total = total.add(line.getExtendedPrice());
      }
    }
    // A message total overrides the sum of the lines even when they differ: lines summing to
    // 100.00 with a message total of 90.00 store 90.00.
    ib.setTotalAmount(inBean.getTotalAmount() != null ? inBean.getTotalAmount() : total);
    setDefaults(ib, userKey);
    ib.persist(false);
    invoiceBean = ib;
    return ib;
  }

  /**
   * Changes this invoice from an ERP message: status, name, due date and total when given, and
   * the quantity and unit price of the line named by InvoiceLineKey, whose former values are kept
   * in the line's history.
   */
  public IAccInvoice changeXMLInvoice(IAccInvoiceChange inBean, Long userKey) throws InvoiceException {
    try {
      // One timestamp stamps the history row, the changed line and the header alike.
      Timestamp now = new Timestamp(System.currentTimeMillis());
      if (inBean.getInvoiceStatusCode() != null) {
        // Status code and status text are copied together based on the code alone, so a code sent
        // without text sets the text to null.
        invoiceBean.setInvoiceStatusCode(inBean.getInvoiceStatusCode());
        invoiceBean.setInvoiceStatus(inBean.getInvoiceStatus());
      }
      if (inBean.getInvoiceName() != null) {
        invoiceBean.setInvoiceName(inBean.getInvoiceName());
      }
      if (inBean.getDueDate() != null) {
        invoiceBean.setDueDate(inBean.getDueDate());
      }
      if (inBean.getInvoiceLineKey() != null) {
        InvoiceLineItemBean line = findLine(inBean.getInvoiceLineKey());
        if (line == null) {
          throw new InvoiceException(java.text.MessageFormat.format(
              invoiceBundle.getString("CMGT_INVOICE_LINE_NOT_FOUND"),
              new Object[] {inBean.getInvoiceLineKey()}));
        }
        // Before the line is changed, its current quantity, unit price and extended price are
        // saved as a history row with its own persist, separate from the invoice save below.
        InvoiceLineItemHistBean hist = (InvoiceLineItemHistBean) OMWrapper.getObjectByName(
            "com.selnolia.bean.simple.InvoiceLineItemHistBean");
        hist.setInvoiceLineKey(line.getInvoiceLineItemKey());
        hist.setQuantity(line.getQuantity());
        hist.setUnitPrice(line.getUnitPrice());
        hist.setExtendedPrice(line.getExtendedPrice());
        hist.setCreatedBy(userKey);
        hist.setUpdatedBy(userKey);
        hist.setCreateDate(now);
        hist.setUpdateDate(now);
        hist.persist(false);

        // A missing quantity or unit price keeps the line's current value, and the extended price
        // is recomputed from the pair: quantity 4 kept with a new unit price of 2.50 gives 10.00.
        Long qty = inBean.getQuantity() != null ? inBean.getQuantity() : line.getQuantity();
        BigDecimal unit = inBean.getUnitPrice() != null ? inBean.getUnitPrice() : line.getUnitPrice();
        line.setQuantity(qty);
        line.setUnitPrice(unit);
        line.setExtendedPrice(extended(qty, unit));
        line.setUpdatedBy(userKey);
        line.setUpdateDate(now);
      }
      // A given total wins. Otherwise a line change recomputes the total from all lines, and a
      // header-only change leaves the total as it was.
      if (inBean.getTotalAmount() != null) {
        invoiceBean.setTotalAmount(inBean.getTotalAmount());
      } else if (inBean.getInvoiceLineKey() != null) {
        invoiceBean.setTotalAmount(lineTotal());
      }
      invoiceBean.setUpdatedBy(userKey);
      invoiceBean.setUpdateDate(now);
      invoiceBean.persist(false);
      return invoiceBean;
    } catch (InvoiceException e) {
      // InvoiceException is rethrown as is, so the line-not-found message is not wrapped in the
      // generic change-failed one.
      throw e;
    } catch (ICCException e) {
      throw new InvoiceException(invoiceBundle.getString("CMGT_INVOICE_CHANGE_XML_FAILED"), e);
    }
  }

  protected InvoiceBean newInvoiceBean() throws ICCException {
    return (InvoiceBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.InvoiceBean");
  }

  /**
   * Builds an invoice line in memory whose extended price is computed from the given quantity and
   * unit price; it is attached to an invoice by the caller.
   */
  protected InvoiceLineItemBean newLine(Long orderLineKey, String sku, String description,
      Long quantity, BigDecimal unitPrice) throws ICCException {
    InvoiceLineItemBean line = (InvoiceLineItemBean) OMWrapper.getObjectByName(
        "com.selnolia.bean.simple.InvoiceLineItemBean");
    line.setOrderLineKey(orderLineKey);
    line.setSKU(sku);
    line.setDescription(description);
    line.setQuantity(quantity);
    line.setUnitPrice(unitPrice);
    line.setExtendedPrice(extended(quantity, unitPrice));
    return line;
  }

  /** The order price of the line, else its list price, else zero. */
  protected BigDecimal priceOf(LineItemBean lb) {
    // Only an OrderLineItemBean has an order list price; any other line bean goes straight to its
    // list price.
    if (lb instanceof OrderLineItemBean && ((OrderLineItemBean) lb).getOrderListPrice() != null) {
      return ((OrderLineItemBean) lb).getOrderListPrice();
    }
    return lb.getListPrice() != null ? lb.getListPrice() : BigDecimal.ZERO;
  }

  protected static BigDecimal extended(Long qty, BigDecimal unit) {
    // A missing quantity or price gives zero rather than failing. Otherwise 3 times 12.50 gives
    // 37.50, keeping the scale of the unit price.
    if (qty == null || unit == null) {
      return BigDecimal.ZERO;
    }
    return unit.multiply(BigDecimal.valueOf(qty.longValue()));
  }

  protected BigDecimal lineTotal() {
    // Sums the extended prices of all lines in the held bean, skipping lines whose extended price
    // is null; no lines gives zero.
    BigDecimal total = BigDecimal.ZERO;
    for (ListIterator it = invoiceBean.getInvoiceLineItemIterator(); it.hasNext();) {
      InvoiceLineItemBean l = (InvoiceLineItemBean) it.next();
      if (l.getExtendedPrice() != null) {
        total = total.add(l.getExtendedPrice());
      }
    }
    return total;
  }

  protected InvoiceLineItemBean findLine(Long lineKey) {
    if (invoiceBean == null || lineKey == null) {
      return null;
    }
    // A linear search by invoice line key that returns the first match.
    for (ListIterator it = invoiceBean.getInvoiceLineItemIterator(); it.hasNext();) {
      InvoiceLineItemBean l = (InvoiceLineItemBean) it.next();
      if (lineKey.equals(l.getInvoiceLineItemKey())) {
        return l;
      }
    }
    return null;
  }

  /** Type, status and audit fields a new invoice starts with when the caller gave none. */
  protected void setDefaults(InvoiceBean ib, Long userKey) throws ICCException {
    if (ib.getInvoiceTypeCode() == null) {
      ib.setInvoiceTypeCode(TYPE_INVOICE);
    }
    // Type text is filled in only for the plain invoice type code; other codes keep whatever type
    // text they came with, possibly none.
    if (ib.getInvoiceType() == null && TYPE_INVOICE.equals(ib.getInvoiceTypeCode())) {
      ib.setInvoiceType(invoiceBundle.getString("CMGT_INVOICE_TYPE_INVOICE"));
    }
    // Status code and text get their defaults together, and only when the code is missing.
    if (ib.getInvoiceStatusCode() == null) {
      ib.setInvoiceStatusCode(STATUS_OPEN);
      ib.setInvoiceStatus(invoiceBundle.getString("CMGT_INVOICE_STATUS_OPEN"));
    }
    Timestamp now = new Timestamp(System.currentTimeMillis());
    // Create and update dates are always overwritten with the current time and both audit users
    // with userKey, even if already set; only the create paths call this.
    ib.setCreateDate(now);
    ib.setUpdateDate(now);
    ib.setCreatedBy(userKey);
    ib.setUpdatedBy(userKey);
  }
}
