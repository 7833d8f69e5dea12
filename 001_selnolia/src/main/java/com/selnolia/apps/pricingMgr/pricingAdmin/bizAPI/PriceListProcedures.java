package com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The database procedures of the price list batch operations (data objects DeletePriceList,
 * BatchUpdatePriceList and DeletePriceListLines), run as H2 aliases (WEB-INF/schema/Pricing.sql):
 * they change the price lines of one price list whose price type is one of the given codes,
 * either all of them or those of the products of a category (and its subcategories, recursively).
 * <p>
 * A price operation is 0 none, 1 set to the value, 2 add the value, 3 change by the value in
 * percent.
 */
public class PriceListProcedures {

  private PriceListProcedures() {
  }

  /** SP_BATCH_UPDATE_PRICE_LIST: the list price, percent discount and absolute discount. */
  public static void batchUpdatePriceList(Connection conn, Long priceListKey, String priceTypeCodes, Long applyEntirePriceList,
      Long productCategoryKey, Long applyRecursively, BigDecimal unitListPrice, Long unitListPriceOperation,
      BigDecimal percentDiscount, Long percentDiscountOperation, BigDecimal absoluteDiscount, Long absoluteDiscountOperation)
      throws SQLException {
    List keys = selectLines(conn, priceListKey, priceTypeCodes, applyEntirePriceList, productCategoryKey, applyRecursively, true);
    try (PreparedStatement read = conn.prepareStatement(
        "SELECT UNIT_LIST_PRICE, DISCOUNT, PRICE_DIFFERENCE FROM CMGT_PRICE_LIST_LINE WHERE PRICE_LIST_LINE_KEY = ?");
        PreparedStatement write = conn.prepareStatement("UPDATE CMGT_PRICE_LIST_LINE SET UNIT_LIST_PRICE = ?, DISCOUNT = ?, "
            + "PRICE_DIFFERENCE = ?, UPDATE_DATE = CURRENT_TIMESTAMP WHERE PRICE_LIST_LINE_KEY = ?")) {
      for (int i = 0; i < keys.size(); i++) {
        read.setObject(1, keys.get(i));
        try (ResultSet rs = read.executeQuery()) {
          if (!rs.next()) {
            continue;
          }
          write.setBigDecimal(1, apply(rs.getBigDecimal(1), unitListPrice, unitListPriceOperation));
          write.setBigDecimal(2, apply(rs.getBigDecimal(2), percentDiscount, percentDiscountOperation));
          write.setBigDecimal(3, apply(rs.getBigDecimal(3), absoluteDiscount, absoluteDiscountOperation));
        }
        write.setObject(4, keys.get(i));
        write.executeUpdate();
      }
    }
  }

  /**
   * SP_DELETE_PRICE_LIST_LINES: deletes (ACTIVE_FLAG 'N') the price lines of the price types;
   * one time prices only when asked, and with them their auxiliary prices.
   */
  public static void deletePriceListLines(Connection conn, Long priceListKey, String priceTypeCodes, Long applyEntirePriceList,
      Long productCategoryKey, Long applyRecursively, Long deleteOneTimePrices) throws SQLException {
    boolean oneTime = deleteOneTimePrices != null && deleteOneTimePrices.longValue() == 1;
    List keys = selectLines(conn, priceListKey, priceTypeCodes, applyEntirePriceList, productCategoryKey, applyRecursively, oneTime);
    try (PreparedStatement delete = conn.prepareStatement("UPDATE CMGT_PRICE_LIST_LINE SET ACTIVE_FLAG = 'N', "
        + "UPDATE_DATE = CURRENT_TIMESTAMP WHERE PRICE_LIST_LINE_KEY = ? OR (PARENT_LINE_KEY = ? AND ?)")) {
      for (int i = 0; i < keys.size(); i++) {
        delete.setObject(1, keys.get(i));
        delete.setObject(2, keys.get(i));
        delete.setBoolean(3, oneTime);
        delete.executeUpdate();
      }
    }
  }

  /**
   * SP_DELETE_PRICE_LIST: deletes the lines of the price list (operation 2), its partner
   * assignments (3) or the whole list with both (0).
   */
  public static void deletePriceList(Connection conn, Long deleteOperation, Long priceListKey) throws SQLException {
    int op = (deleteOperation == null) ? -1 : deleteOperation.intValue();
    List statements = new ArrayList();
    if (op == 0 || op == 2) {
      statements.add("DELETE FROM CMGT_PRICE_LIST_LINE WHERE PRICE_LIST_KEY = ?");
    }
    if (op == 0 || op == 3) {
      statements.add("DELETE FROM CMGT_USER_PRICE_LIST WHERE PRICE_LIST_KEY = ?");
    }
    if (op == 0) {
      statements.add("DELETE FROM CMGT_PRICE_LIST WHERE PRICE_LIST_KEY = ?");
    }
    for (int i = 0; i < statements.size(); i++) {
      try (PreparedStatement delete = conn.prepareStatement((String) statements.get(i))) {
        delete.setObject(1, priceListKey);
        delete.executeUpdate();
      }
    }
  }

  private static BigDecimal apply(BigDecimal current, BigDecimal value, Long operation) {
    int op = (operation == null) ? 0 : operation.intValue();
    BigDecimal base = (current == null) ? BigDecimal.ZERO : current;
    switch (op) {
      case 1:
        return value;
      case 2:
        return base.add(value);
      case 3:
        return base.add(base.multiply(value).divide(new BigDecimal(100)));
      default:
        return current;
    }
  }

  /**
   * The keys of the active lines of the price list whose price type is one of the codes (a one
   * time price, type 0 or none, only with withOneTime), of the whole list or of the category's
   * products.
   */
  private static List selectLines(Connection conn, Long priceListKey, String priceTypeCodes, Long applyEntirePriceList,
      Long productCategoryKey, Long applyRecursively, boolean withOneTime) throws SQLException {
    List codes = new ArrayList();
    StringTokenizer st = new StringTokenizer(priceTypeCodes == null ? "" : priceTypeCodes, ",");
    while (st.hasMoreTokens()) {
      codes.add(Long.valueOf(st.nextToken().trim()));
    }
    boolean entireList = applyEntirePriceList == null || applyEntirePriceList.longValue() == 1;
    List categories = entireList ? null
        : categories(conn, productCategoryKey, applyRecursively != null && applyRecursively.longValue() == 1);
    List keys = new ArrayList();
    try (PreparedStatement ps = conn.prepareStatement("SELECT PRICE_LIST_LINE_KEY, P_TYPE_CODE, SKU FROM CMGT_PRICE_LIST_LINE "
        + "WHERE PRICE_LIST_KEY = ? AND ACTIVE_FLAG = 'Y'");
        PreparedStatement inCategory = conn.prepareStatement("SELECT PRODUCT_CATEGORY_KEY FROM CMGT_PRODUCT_CATEGORY_X_PRODUCT "
            + "WHERE PRODUCT_ID = ? AND ACTIVE_FLAG = 'Y'")) {
      ps.setObject(1, priceListKey);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          long type = rs.getLong(2);
          boolean isOneTime = rs.wasNull() || type == 0L;
          if (!codes.contains(Long.valueOf(type)) && !(isOneTime && codes.contains(Long.valueOf(0L)))) {
            continue;
          }
          if (isOneTime && !withOneTime) {
            continue;
          }
          if (categories != null && !inCategories(inCategory, rs.getString(3), categories)) {
            continue;
          }
          keys.add(Long.valueOf(rs.getLong(1)));
        }
      }
    }
    return keys;
  }

  private static boolean inCategories(PreparedStatement inCategory, String sku, List categories) throws SQLException {
    inCategory.setString(1, sku);
    try (ResultSet rs = inCategory.executeQuery()) {
      while (rs.next()) {
        if (categories.contains(Long.valueOf(rs.getLong(1)))) {
          return true;
        }
      }
    }
    return false;
  }

  /** The category and, recursively, its subcategories. */
  private static List categories(Connection conn, Long category, boolean recursive) throws SQLException {
    List result = new ArrayList();
    result.add(category);
    if (!recursive) {
      return result;
    }
    try (PreparedStatement ps = conn.prepareStatement("SELECT DISTINCT PRODUCT_CATEGORY_KEY FROM CMGT_PRODUCT_CATEGORY "
        + "WHERE PARENT_CATEGORY_KEY = ? AND ACTIVE_FLAG = 'Y'")) {
      for (int i = 0; i < result.size(); i++) {
        ps.setObject(1, result.get(i));
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next()) {
            Long child = Long.valueOf(rs.getLong(1));
            if (!result.contains(child)) {
              result.add(child);
            }
          }
        }
      }
    }
    return result;
  }
}
