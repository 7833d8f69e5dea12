/*
 * Exercises the visual modeler from import through translation, configuration, export and the
 * shopping cart. newGroup and importInto are shared helpers that the other tests in the package
 * also call. @BeforeClass imports the laptop into a time-named group and logs an admin session
 * into the enterpriseMgr web app, and the web tests reuse that session. bike imports and
 * translates the bike model only on its first call, tagging its SKUs and name with the run.
 * cleanUp restores the locale and deletes the translated models' folder and the generated rule
 * classes whose names start with either model's prefix.
 */
package com.selnolia.apps.visualModeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.selnolia.api.apps.visualModeler.IBizConfigList;
import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.apps.visualModeler.IBizTableRule;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.apps.commerce.CommerceTestData;
import com.selnolia.apps.visualModeler.dataSynd.ExportVisualModeler;
import com.selnolia.apps.visualModeler.dataSynd.ImportConflictInfo;
import com.selnolia.reference.apps.visualModeler.ImportVisualModeler;
import com.selnolia.api.appservices.rulesEngine.RuleEngineStateEntry;
import com.selnolia.bean.simple.ConfigListValueListBean;
import com.selnolia.bean.simple.TableRuleBean;
import com.selnolia.bean.simple.TableRuleCellBean;
import com.selnolia.bean.simple.TableRuleColumnBean;
import com.selnolia.bean.simple.IAccPriceListLine;
import com.selnolia.bean.simple.IAccPriceListLineList;
import com.selnolia.reference.apps.commerce.bean.LineItemPresentationBean;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListPresentationBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * The visual modeler's model of a laptop (src/test/resources/vm/Laptop.xml: a memory class with
 * two items, the properties memory and totalMemory, the rule SumMemory) imported into a model
 * group of its own, translated into a configurator model, exported and imported again.
 */
public class VisualModelerTest {

  /**
   * The default locale as the class loads, put back by cleanUp.
   */
  private static final Locale locale = Locale.getDefault();
  /**
   * Attributes of the enterpriseMgr web session. It is filled by login in importLaptop and passed
   * to every web call in this class, including those in bike.
   */
  private static final Map<String, Object> session = new HashMap<>();
  /**
   * Time-stamped so each run gets a new group. It also names the configurator folder the
   * translation writes to, and the extra groups the tests make from it with the suffixes b, c, m,
   * o, l, k and t.
   */
  private static String groupName;
  private static IBizModelGroup group;
  private static IBizModel model;
  /** The bike's name and SKUs carry the run, so runs on one database do not meet. */
  private static final String BIKE = "Bike" + CommerceTestData.RUN;
  /**
   * Null until bike() first runs. cleanUp checks it to decide whether any bike rule classes can
   * exist.
   */
  private static IBizModel bike;

  /** A new model group below the root. */
  public static IBizModelGroup newGroup(String name) throws Exception {
    // A new, unsaved group object is used here only to reach the root group. A second new object
    // becomes the group, with the root as its parent.
    IBizModelGroup root = (IBizModelGroup) ((IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class)).getRootModelGroup();
    IBizModelGroup g = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class);
    g.setParentId(root.getId());
    g.setName(name);
    g.setDescription("test group");
    g.setType(0L);
    g.create();
    return g;
  }

  /**
   * Imports either the laptop file or the given document into g, then reloads g and returns its
   * model named Laptop. A document passed in must therefore carry a model with that name for the
   * result to be that model.
   */
  public static IBizModel importInto(IBizModelGroup g, Document doc) throws Exception {
    if (doc == null) {
      new ImportVisualModeler().importXML(new FileInputStream("src/test/resources/vm/Laptop.xml"), g.getId(), 1, false);
    } else {
      new ImportVisualModeler().importXMLDocument(doc, g.getId(), 1, false);
    }
    IBizModelGroup reloaded = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class, g.getId());
    return (IBizModel) reloaded.findModelInThisModelGroup("Laptop");
  }

  @BeforeClass
  public static void importLaptop() throws Exception {
    // The stored texts are localized: the web sessions' locale (en_US) also outside requests.
    Locale.setDefault(Locale.US);
    WebHarness.actAs("admin", "admin123");
    groupName = "vmTest" + System.currentTimeMillis();
    group = newGroup(groupName);
    model = importInto(group, null);
    // Opens the admin session in the enterpriseMgr app used by the translate and configurator
    // calls.
    WebHarness.login(session, "enterpriseMgr", "admin", "admin123");
  }

  @AfterClass
  public static void cleanUp() throws Exception {
    Locale.setDefault(locale);
    // The translated model and the rule classes compiled from it.
    File dir = new File(ResourceLocator.getDeployedDir(), "WEB-INF/data/config/en_US/Selnolia/" + groupName);
    // Rule class names start with renUS, the model name and the model's root item id, followed by
    // an underscore.
    String rules = "renUSLaptop_" + ((IBizItem) model.getRootItem()).getId() + "_";
    // If the bike was never built, bikeRules equals rules, so the bike filter matches nothing
    // extra.
    String bikeRules = bike == null ? rules : "renUS" + BIKE + "_" + ((IBizItem) bike.getRootItem()).getId() + "_";
    List<File> files = new ArrayList<>();
    for (File d : new File[] {dir, new File(ResourceLocator.getDeployedDir(), "WEB-INF/classes/com/selnolia/apps/configurator/rules")}) {
      File[] in = d.listFiles();
      for (int i = 0; in != null && i < in.length; i++) {
        // Every file in the config folder is taken. In the rules folder, only files of this run's
        // two models are taken.
        if (d == dir || in[i].getName().startsWith(rules) || in[i].getName().startsWith(bikeRules)) {
          files.add(in[i]);
        }
      }
    }
    for (File f : files) {
      f.delete();
    }
    dir.delete();
    dir.getParentFile().delete();
  }

  /**
   * Item names in list order, formatted like a List, for example "[M8, M16]".
   */
  private static String names(List<?> items) {
    List<String> ret = new ArrayList<>();
    for (Object o : items) {
      ret.add(((IBizItem) o).getItemName());
    }
    return ret.toString();
  }

  @Test
  public void importStoresTheModelAndTheConfiguratorRunsItsTranslation() throws Exception {
    WebHarness.actAs("admin", "admin123");
    assertNotNull(model);
    IBizItem root = (IBizItem) model.getRootItem();
    assertEquals("[Memory]", names(root.getChildren()));
    assertEquals("[M8, M16]", names(((IBizItem) root.getChildren().get(0)).getChildren()));
    assertEquals("SumMemory", ((IBizRule) model.getRules().get(0)).getName());
    assertNotNull(model.findPropertyInThisModel("totalMemory"));

    // ModRootGI with OP=translate converts the model into the configurator model file checked
    // below. The model is addressed by its root item id, passed both as the entity and as the
    // parent.
    Call c = WebHarness.get(session, "enterpriseMgr", "cmd", "ModRootGI", "entityId", root.getId().toString(),
        "parentId", root.getId().toString(), "OP", "translate");
    assertEquals("Translation succeeded.", c.attrs.get("status"));
    assertTrue(new File(ResourceLocator.getDeployedDir(), "WEB-INF/data/config/en_US/Selnolia/" + groupName + "/Laptop.xml").exists());

    // The rule's sum over the picked item: M16 is item 3 of the memory class (control 1).
    c = WebHarness.post(session, "enterpriseMgr", "cmd", "Configurator", "Model", "Selnolia/" + groupName + "/Laptop",
        "first", "false", "control1", "item3", "quantity3", "1", "usage", "1");
    // Takes totalMemory out of the rule engine state the configurator returns. If the property is
    // absent, total stays null and the assert fails.
    Object total = null;
    for (Object o : (List<?>) c.attrs.get("properties")) {
      RuleEngineStateEntry e = (RuleEngineStateEntry) o;
      if (e.getProperty().getName().equals("totalMemory")) {
        total = e.getProperty().getValue();
      }
    }
    // With only M16 picked at quantity 1, the sum comes back as the Double 16.0.
    assertEquals(16.0, total);
  }

  /**
   * The bike (src/test/resources/vm/Bike.xml: option classes Gearset with G3 and G7, Bell with Ding
   * and Horn, each item priced, base price 300) imported into the group and translated; gives the
   * configurator's model name.
   */
  private static synchronized String bike() throws Exception {
    // The method is synchronized and checks for null, so the import and translation happen once
    // per class run. Later calls only build the name.
    if (bike == null) {
      Document doc = new XMLParser().parse(new FileInputStream("src/test/resources/vm/Bike.xml"));
      // Each element that has a SKU gets "-" plus the run appended, and the model is renamed to
      // BIKE, so runs on one database do not collide.
      NodeList all = doc.getElementsByTagName("*");
      for (int i = 0; i < all.getLength(); i++) {
        Element e = (Element) all.item(i);
        if (e.hasAttribute("SKU")) {
          e.setAttribute("SKU", e.getAttribute("SKU") + "-" + CommerceTestData.RUN);
        }
      }
      ((Element) doc.getElementsByTagName("MODEL").item(0)).setAttribute("NAME", BIKE);
      WebHarness.actAs("admin", "admin123");
      // Imported into the shared group, so cleanUp's folder deletion covers the bike's translation
      // too.
      new ImportVisualModeler().importXMLDocument(doc, group.getId(), 1, false);
      bike = (IBizModel) ((IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class, group.getId())).findModelInThisModelGroup(BIKE);
      String root = ((IBizItem) bike.getRootItem()).getId().toString();
      Call c = WebHarness.get(session, "enterpriseMgr", "cmd", "ModRootGI", "entityId", root, "parentId", root, "OP", "translate");
      assertEquals("Translation succeeded.", c.attrs.get("status"));
    }
    // Configurator models are addressed as <org>/<group>/<model>.
    return "Selnolia/" + groupName + "/" + BIKE;
  }

  @Test
  public void translationKeepsEveryOptionClass() throws Exception {
    Call c = WebHarness.get(session, "enterpriseMgr", "cmd", "Configurator", "Model", bike());
    // One control per option class, Gearset and Bell.
    assertEquals(2, ((List<?>) c.attrs.get("controls")).size());
    // G7 (item 3 of control 1) and Horn (item 6 of control 4) on the base price.
    c = WebHarness.post(session, "enterpriseMgr", "cmd", "Configurator", "Model", bike(), "first", "false",
        "control1", "item3", "quantity3", "1", "control4", "item6", "quantity6", "1", "usage", "1");
    // 382 is the base price of 300 plus the prices of G7 and Horn.
    assertEquals(382.0, c.attrs.get("totalPrice"));
  }

  /** The parameters (name, value, ...) of a URL's query, with more appended. */
  private static String[] query(String url, String... more) throws Exception {
    List<String> nv = new ArrayList<>();
    // Takes the text after the first '?', splits it on '&' and each pair at its first '=', then
    // URL-decodes both parts. For example "/d?cmd=configure&a=b%20c" gives cmd, configure, a, "b
    // c". A pair with no '=' throws on kv[1].
    for (String p : url.substring(url.indexOf('?') + 1).split("&")) {
      String[] kv = p.split("=", 2);
      nv.add(URLDecoder.decode(kv[0], "UTF-8"));
      nv.add(URLDecoder.decode(kv[1], "UTF-8"));
    }
    // The extra name/value pairs go after the URL's own pairs.
    nv.addAll(Arrays.asList(more));
    return nv.toArray(new String[0]);
  }

  @Test
  public void bikeConfiguredFromTheCartIsAddedToIt() throws Exception {
    // Makes sure the bike exists and is translated before the product refers to it.
    String model = bike();
    String sku = "BIKE-1-" + CommerceTestData.RUN, run = "-" + CommerceTestData.RUN;
    // The buyer's price list holds the options and the bike, which the product manager's pages
    // make as sold with the model and add to the list.
    String buyer = CommerceTestData.user("bikebuyer", CommerceTestData.customer("Bike Buyer", "G-7" + run, 70, "B-H" + run, 12,
        "B-D" + run, 5), "Partner.User");
    Map<String, Object> productMgr = new HashMap<>();
    WebHarness.login(productMgr, "productMgr", "admin", "admin123");
    // Saves a new catalog product with this SKU whose selling model is BIKE. This links the
    // product to the configurator model.
    WebHarness.post(productMgr, "productMgr", "cmd", "ProdMgrProdGen", "PMTab", "ProdMgrProdNewProd", "OP", "save", "productID", sku,
        "productName", "Bike", "description", "a bike", "componentType", "1", "productStatus", "2", "SellingModelName", BIKE,
        "StartDate", "1", "StartMonth", "0", "StartYear", "2020", "EndDate", "31", "EndMonth", "11", "EndYear", "2099");
    // Searching the product's price lists by the name of the buyer's price list returns the
    // primary list, whose key the insert needs.
    String[] search = {"cmd", "ProdMgrAssignNewLists", "productID", sku, "viewUnpriced", "", "showAll", "false",
        "SEARCH_FIELD", "Name", "SEARCH_FIELD_VALUE", "Bike Buyer prices " + CommerceTestData.RUN};
    String priceList = ((IAccPriceListLine) ((IAccPriceListLineList) WebHarness.post(productMgr, "productMgr", search).attrs
        .get("primaryPrices")).getPriceListLineIterator().next()).getPriceListKey().toString();
    List<String> insert = new ArrayList<>(Arrays.asList(search));
    // The same search parameters, plus an insert of the product into that list at the bike's base
    // price of 300.
    insert.addAll(Arrays.asList("operation", "insert", "CheckBox_0", "1", "lineKey0", priceList, "linePrice0", "300"));
    WebHarness.post(productMgr, "productMgr", insert.toArray(new String[0]));

    Map<String, Object> admin = new HashMap<>();
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
    // The buyer's cart is the current list once a product (the Ding bell) is added to it from the catalog.
    String cart = CommerceTestData.cart(admin, "enterpriseMgr", buyer);
    WebHarness.get(admin, "enterpriseMgr", "cmd", "OILDataDisplay", "ShoppingCartKey", cart, "OP", "add",
        "AddToCartProductID", "B-D" + run, "quantity", "1", "inquiryListID", cart);
    // For a product with a selling model, CatalogParametersToConfig redirects to the configure
    // command.
    Call c = WebHarness.get(admin, "enterpriseMgr", "cmd", "CatalogParametersToConfig", "productID", sku);
    assertTrue(c.redirect, c.redirect.startsWith("/enterpriseMgr/dispatch?cmd=configure&"));
    // Follows that redirect by passing its query as parameters.
    c = WebHarness.get(admin, "enterpriseMgr", query(c.redirect));
    assertEquals("/jsp/configurator/configuratorTabbed.jsp", c.forwardedTo);
    // The page posts the picks back with the return URL; add to cart saves the configuration, whose
    // page sends its key on to the return URL, the cart's ConfiguratorPunchIn.
    String returnURL = c.params.get("ReturnURL")[0];
    // The same picks as in translationKeepsEveryOptionClass, posted to configure together with the
    // return URL. The page forwards to transient.jsp and exposes the new configuration's key.
    c = WebHarness.post(admin, "enterpriseMgr", "cmd", "configure", "Model", model, "first", "false", "ConfigurationID", "-1",
        "ReturnURL", returnURL, "control1", "item3", "quantity3", "1", "control4", "item6", "quantity6", "1", "usage", "2");
    assertEquals("/jsp/configurator/transient.jsp", c.forwardedTo);
    // Calling the return URL with that key adds the configuration to the cart, which redirects
    // back to the cart display.
    c = WebHarness.get(admin, "enterpriseMgr", query(returnURL, "configurationKey", c.attrs.get("configurationKey").toString()));
    assertEquals("/enterpriseMgr/dispatch?cmd=OILDataDisplay&ShoppingCartKey=" + cart, c.redirect);

    c = WebHarness.get(admin, "enterpriseMgr", "cmd", "OILDataDisplay", "ShoppingCartKey", cart);
    OrderInquiryListPresentationBean list = (OrderInquiryListPresentationBean) c.attrs.get("oilPBean");
    List<?> majors = list.getMajorProductLineItems();
    // Two major lines: the Ding bell added first, then the configured bike.
    assertEquals(2, majors.size());
    LineItemPresentationBean line = (LineItemPresentationBean) majors.get(1);
    assertEquals(sku, line.getSKU());
    assertTrue(line.isConfigured());
    // The configured line's subtotal matches the configurator's 382 total.
    assertEquals(new BigDecimal("382.00"), line.getSubtotal());
  }

  /** The exported XML without the attributes that differ between copies (keys, dates, paths). */
  private static String export(IBizModel m) throws Exception {
    Document doc = new ExportVisualModeler().export(m.getId(), "Model", false, false);
    // Removes the ID, PATH, BEGINDATE and ENDDATE attributes with their quoted values. For
    // example, ' ID="12" NAME="x"' becomes ' NAME="x"', so the exports of two copies can be
    // compared as strings.
    return XMLUtils.DOMtoString(doc).replaceAll(" (ID|PATH|BEGINDATE|ENDDATE)=\"[^\"]*\"", "");
  }

  @Test
  public void exportAndImportInAnotherGroupGiveTheSameModel() throws Exception {
    WebHarness.actAs("admin", "admin123");
    String exported = export(model);
    assertTrue(exported, exported.contains("NAME=\"totalMemory\"") && exported.contains("PROPVALUE=\"sum(memory)\""));
    // The copy is imported from a new export Document into a new group, groupName + "b".
    // importInto then finds it by the name Laptop.
    IBizModel copy = importInto(newGroup(groupName + "b"), new ExportVisualModeler().export(model.getId(), "Model", false, false));
    assertEquals(exported, export(copy));
  }

  @Test
  public void importIntoTheSameGroupReportsItsConflicts() throws Exception {
    WebHarness.actAs("admin", "admin123");
    Document doc = new ExportVisualModeler().export(model.getId(), "Model", false, false);
    // Checked against its own group, the laptop's export reports the laptop as one conflicting
    // model. Checked against a new, empty group, it reports none.
    ImportConflictInfo conflicts = new ImportVisualModeler().checkForConflicts(doc, group.getId(), 1);
    assertEquals(1, conflicts.getConflictingModels().size());
    assertEquals(0, new ImportVisualModeler().checkForConflicts(doc, newGroup(groupName + "c").getId(), 1).getConflictingModels().size());

    // Not a visual modeler file, or no group to import into: refused.
    doc.renameNode(doc.getDocumentElement(), null, "MODEL");
    try {
      new ImportVisualModeler().checkForConflicts(doc, group.getId(), 1);
      fail();
    } catch (ICCException e) {
      assertEquals("The document root is MODEL; a visual modeler file starts with MODELER.", e.getMessage());
    }
    // Even with the MODEL root, a null group gives the group message, so that check runs before
    // the root check.
    try {
      new ImportVisualModeler().checkForConflicts(doc, null, 1);
      fail();
    } catch (ICCException e) {
      assertEquals("No model group was given to import into.", e.getMessage());
    }
  }

  @Test
  public void propertiesOfAGroupAfterATopLevelModelStayWithTheGroup() throws Exception {
    WebHarness.actAs("admin", "admin123");
    IBizModelGroup g = newGroup(groupName + "m");
    // A plain model, followed by a group whose PROPERTIES element defines kitSize.
    String xml = "<MODELER version=\"3\"><MODEL NAME=\"Plain\" DESCRIPTION=\"plain\" SUBASSEMBLY_TYPE=\"MODEL\"/>"
        + "<MODELGROUP NAME=\"Kit\" DESCRIPTION=\"kit\"><PROPERTIES NAME=\"kitSize\" TYPE=\"NUMBER\"/></MODELGROUP></MODELER>";
    new ImportVisualModeler().importXMLDocument(new XMLParser().parse(new StringReader(xml)), g.getId(), 1, false);
    IBizModelGroup reloaded = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class, g.getId());
    // kitSize belongs to the Kit group, and the model imported before it does not get the
    // property.
    assertNotNull(((IBizModelGroup) reloaded.findModelGroup("Kit", true)).findPropertyInThisModelGroup("kitSize"));
    assertNull(((IBizModel) reloaded.findModelInThisModelGroup("Plain")).findPropertyInThisModel("kitSize"));
  }

  @Test
  public void commentsInAnOldFormatModelAreSkipped() throws Exception {
    WebHarness.actAs("admin", "admin123");
    IBizModelGroup g = newGroup(groupName + "o");
    // XML comments inside MODEL and inside CLASS.
    String xml = "<MODELER><MODEL NAME=\"OldStyle\" DESCRIPTION=\"old\"><!-- wheels -->"
        + "<CLASS NAME=\"Wheels\"><ITEM NAME=\"W20\"/><!-- more to come --></CLASS></MODEL></MODELER>";
    new ImportVisualModeler().importXMLDocument(new XMLParser().parse(new StringReader(xml)), g.getId(), 1, false);
    IBizModel m = (IBizModel) ((IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class, g.getId())).findModelInThisModelGroup("OldStyle");
    IBizItem root = (IBizItem) m.getRootItem();
    // The comments do not become items: one class with one item.
    assertEquals("[Wheels]", names(root.getChildren()));
    assertEquals("[W20]", names(((IBizItem) root.getChildren().get(0)).getChildren()));
  }

  @Test
  public void oldFormatModelImportedAtTheTopGoesToTheRootGroup() throws Exception {
    WebHarness.actAs("admin", "admin123");
    String name = "OldTop" + System.currentTimeMillis();
    String xml = "<MODELER><MODEL NAME=\"" + name + "\" DESCRIPTION=\"old\"><CLASS NAME=\"Wheels\"><ITEM NAME=\"W20\"/></CLASS></MODEL></MODELER>";
    // No group id, so the old-format model goes to the root group. That is why its name is
    // time-stamped to stay unique and the model is removed afterwards.
    new ImportVisualModeler().importXMLDocument(new XMLParser().parse(new StringReader(xml)), null, 0, false);
    IBizModelGroup root = (IBizModelGroup) ((IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class)).getRootModelGroup();
    IBizModel m = (IBizModel) root.findModelInThisModelGroup(name);
    assertNotNull(m);
    ((com.selnolia.apps.visualModeler.bean.BizModel) m).remove();
  }

  /** A list in the old, unsupported format imported over a list of the model leaves the list's values. */
  @Test
  public void aListInTheOldFormatKeepsTheValuesOfTheList() throws Exception {
    WebHarness.actAs("admin", "admin123");
    IBizModelGroup g = newGroup(groupName + "l");
    String xml = "<MODELER version=\"3\"><MODEL NAME=\"Paint\" DESCRIPTION=\"paint\" SUBASSEMBLY_TYPE=\"MODEL\">"
        + "<LIST NAME=\"Colors\" DESCRIPTION=\"colors\">%s</LIST></MODEL></MODELER>";
    // The first import has a LISTVAL. The second, with the last flag true, brings the same list
    // with a VBASETEXTBLOB instead.
    new ImportVisualModeler().importXMLDocument(new XMLParser().parse(new StringReader(String.format(xml, "<LISTVAL>Red</LISTVAL>"))),
        g.getId(), 1, false);
    new ImportVisualModeler().importXMLDocument(new XMLParser().parse(new StringReader(String.format(xml,
        "<VBASETEXTBLOB>Blue</VBASETEXTBLOB>"))), g.getId(), 1, true);
    IBizModel m = (IBizModel) ((IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class, g.getId())).findModelInThisModelGroup("Paint");
    ConfigListValueListBean values = new ConfigListValueListBean();
    // Counts the list values stored under the Colors list's key.
    values.restore(null, QueryHelper.newWhereClause("ListKey", DsQueryOperators.EQUALS, ((IBizConfigList) m.findListInThisModel("Colors")).getId()));
    assertEquals(1, values.getCount());
  }

  /** The same in a file of the old format: the group's list keeps its values. */
  @Test
  public void aListInTheOldFormatKeepsTheValuesOfTheListInAnOldFormatFile() throws Exception {
    WebHarness.actAs("admin", "admin123");
    IBizModelGroup g = newGroup(groupName + "k");
    // Old format with LISTS at the top and no model, so the list belongs to the group.
    String xml = "<MODELER><LISTS><LIST NAME=\"Sizes\">%s</LIST></LISTS></MODELER>";
    new ImportVisualModeler().importXMLDocument(new XMLParser().parse(new StringReader(String.format(xml, "<LISTVAL>S</LISTVAL>"))),
        g.getId(), 1, false);
    new ImportVisualModeler().importXMLDocument(new XMLParser().parse(new StringReader(String.format(xml,
        "<VBASETEXTBLOB>M</VBASETEXTBLOB>"))), g.getId(), 1, true);
    IBizModelGroup reloaded = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class, g.getId());
    ConfigListValueListBean values = new ConfigListValueListBean();
    // Sizes is found on the reloaded group, and its stored values are counted by key.
    values.restore(null, QueryHelper.newWhereClause("ListKey", DsQueryOperators.EQUALS, ((IBizConfigList) reloaded.findList("Sizes", true)).getId()));
    assertEquals(1, values.getCount());
  }

  /** A table's cell without an item path, whose item is gone, is given its column's path by the table's upgrade. */
  @Test
  public void aCellWithoutAPathWhoseItemIsGoneGetsItsColumnsPath() throws Exception {
    WebHarness.actAs("admin", "admin123");
    IBizModelGroup g = newGroup(groupName + "t");
    String xml = "<MODELER version=\"3\"><MODEL NAME=\"Desk\" DESCRIPTION=\"desk\" SUBASSEMBLY_TYPE=\"MODEL\">"
        + "<CLASS NAME=\"Top\" DESCRIPTION=\"top\"><ITEM NAME=\"Oak\" DESCRIPTION=\"oak\"/></CLASS><TABLES><TABLE NAME=\"Tops\">"
        + "<ROW SEQ=\"1\" COMPATIBLE=\"true\"><COLUMN NAME=\"Top\" SEQ=\"1\"><CELLDATA NAME=\"Oak\"/></COLUMN></ROW></TABLE></TABLES></MODEL></MODELER>";
    // A one-row table over the class Top, with a single cell for the item Oak.
    new ImportVisualModeler().importXMLDocument(new XMLParser().parse(new StringReader(xml)), g.getId(), 1, false);
    IBizModel m = (IBizModel) ((IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class, g.getId())).findModelInThisModelGroup("Desk");
    // The table, its column and its cell are each restored by their parent's key, and the
    // single-row table gives one of each.
    TableRuleBean table = new TableRuleBean();
    table.restore(null, QueryHelper.newWhereClause("ModelKey", DsQueryOperators.EQUALS, ((IBizItem) m.getRootItem()).getId()));
    TableRuleColumnBean column = new TableRuleColumnBean();
    column.restore(null, QueryHelper.newWhereClause("TableRuleKey", DsQueryOperators.EQUALS, table.getTableRuleKey()));
    TableRuleCellBean cell = new TableRuleCellBean();
    cell.restore(null, QueryHelper.newWhereClause("TableRuleColumnKey", DsQueryOperators.EQUALS, column.getTableRuleColumnKey()));
    // Gives the cell the item key 999999999 and an empty path, the case the method's doc
    // describes, and saves it.
    cell.setItemKey(999999999L);
    cell.setItemPath("");
    cell.persist();

    // A new table rule object wrapping the restored table bean, so upgrade runs on that table.
    IBizTableRule rule = (IBizTableRule) OMWrapper.getObject(IBizTableRule.class);
    rule.setTableRuleBean(table);
    rule.upgrade();
    // Re-reads the cell after the upgrade. Its path must now equal the column's path.
    cell.restore(null, null);
    assertEquals(column.getItemPath(), cell.getItemPath());
  }
}
