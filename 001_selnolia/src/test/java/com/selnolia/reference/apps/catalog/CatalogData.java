package com.selnolia.reference.apps.catalog;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;


import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.IBizProductCategoryXProduct;
import com.selnolia.api.appservices.productService.helper.PmMvcHelper;
import com.selnolia.api.appservices.search.helper.FilePathConstructor;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.CategoryXTypeBean;
import com.selnolia.bean.simple.FeatureBean;
import com.selnolia.bean.simple.FeatureTypeBean;
import com.selnolia.bean.simple.IndexMaintenanceBean;
import com.selnolia.bean.simple.ProductCategoryBean;
import com.selnolia.bean.simple.QueryConditionBean;
import com.selnolia.bean.simple.QueryFilterBean;
import com.selnolia.bean.simple.QueryPageBean;
import com.selnolia.bean.simple.QueryPageXConditionBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.test.WebHarness;

/**
 * The catalog of the catalog tests, made once per test run by the administrator (in a request of its
 * session) through the product service beans and the data objects: the root category -1, a
 * category with a sub-category, a "Color" feature type the category refines by (Blue, Red), a blue
 * widget and a red gadget (released, sellable), an advisor page asking for the color, and the
 * catalog index built from them by the MaintainIndex message. Names carry a run mark, so rows of
 * earlier runs stay apart. The index folder of the run is removed when the test JVM ends.
 */
public class CatalogData {

  public final String mark = Long.toString(System.currentTimeMillis(), 36).toUpperCase();
  public final Map<String, Object> session = new HashMap<>();
  public Long category;
  public Long subCategory;
  public Long colorType;
  public Long blue;
  public Long red;
  public String widget;
  public String gadget;
  public Long queryPage;
  public Long colorQuestion;
  public Long blueAnswer;
  public String indexPath;

  private static CatalogData s_data;

  /** The catalog of this run, made on the first call. */
  public static synchronized CatalogData get() throws Exception {
    if (s_data == null) {
      CatalogData d = new CatalogData();
      WebHarness.login(d.session, "enterpriseMgr", "admin", "admin123");
      d.during(() -> {
        d.make();
        return null;
      });
      d.index();
      s_data = d;
    }
    return s_data;
  }

  /** Runs the work as the administrator, in a request of the session (see WebHarness.during). */
  public <T> T during(Callable<T> work) throws Exception {
    return WebHarness.during(session, "enterpriseMgr", work);
  }

  private void make() throws Exception {
    root();
    category = category("Gadgets " + mark, -1L);
    subCategory = category("Pocket gadgets " + mark, category);

    FeatureTypeBean color = new FeatureTypeBean();
    color.setName("Color " + mark);
    color.setComparability(1L);
    color.setRowType(0L);
    color.setUsageFlag(1L);
    color.setSequenceId(1L);
    color.persist(new DataContext());
    colorType = color.getFeatureTypeKey();
    blue = feature("Blue", 1L);
    red = feature("Red", 2L);
    CategoryXTypeBean refine = new CategoryXTypeBean();
    refine.setProductCategoryKey(category);
    refine.setFeatureTypeKey(colorType);
    refine.setFilterFlag(1L);
    refine.persist(new DataContext());

    widget = "W-" + mark;
    gadget = "G-" + mark;
    product(widget, "Widget " + mark, "a blue pocket widget", subCategory).assignFeature(4L, blue);
    product(gadget, "Gadget " + mark, "a red desk gadget", category).assignFeature(4L, red);

    QueryPageBean page = new QueryPageBean();
    page.setName("Color page " + mark);
    page.setStartFlag(0L);
    page.setProductListFlag(1L);
    page.persist(new DataContext());
    queryPage = page.getQueryPageKey();
    QueryConditionBean question = new QueryConditionBean();
    question.setFeatureTypeKey(colorType);
    question.setQuestionText("Which color?");
    question.setSequenceId(1L);
    question.persist(new DataContext());
    colorQuestion = question.getConditionKey();
    QueryPageXConditionBean onPage = new QueryPageXConditionBean();
    onPage.setQueryPageKey(queryPage);
    onPage.setConditionKey(colorQuestion);
    onPage.setSequenceId(1L);
    onPage.persist(new DataContext());
    blueAnswer = answer("Blue", blue);
    answer("Red", red);
  }

  /** Builds and activates the catalog index; its folder is removed when the test JVM ends. */
  private void index() throws Exception {
    IndexMaintenanceBean im = new IndexMaintenanceBean();
    im.setCommandName("BuildIndexFull");
    im.setIndexSetName("CatalogIndexSet");
    im.setRunningMode("Build_Activate");
    indexPath = maintainIndex(im).getIndexSetPath();
    File index = new File(FilePathConstructor.getHomePath() + "index");
    File active = new File(index, "CatalogIndexSet.active");
    byte[] before = active.exists() ? Files.readAllBytes(active.toPath()) : null;
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      delete(new File(index, indexPath));
      try {
        if (before == null) {
          active.delete();
        } else {
          Files.write(active.toPath(), before);
        }
      } catch (Exception e) {
        // nothing to restore
      }
    }));
  }

  /**
   * Posts the MaintainIndex message as the search administration does (PostToBuilderThread): to the
   * program's message URL, as the administrator; returns the bean of the reply.
   */
  public static IndexMaintenanceBean maintainIndex(IndexMaintenanceBean im) throws Exception {
    return (IndexMaintenanceBean) WebHarness.postBeans("MaintainIndex", im).getBean(IndexMaintenanceBean.class);
  }

  private static void delete(File f) {
    File[] files = f.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      delete(files[i]);
    }
    f.delete();
  }

  private Long feature(String name, Long seq) throws Exception {
    FeatureBean f = new FeatureBean();
    f.setFeatureTypeKey(colorType);
    f.setName(name);
    f.setUsageFlag(1L);
    f.setSequenceId(seq);
    f.setStartDate(new Timestamp(System.currentTimeMillis() - 86400000L));
    f.setEndDate(new Timestamp(System.currentTimeMillis() + 86400000L * 365));
    f.persist(new DataContext());
    return f.getFeatureKey();
  }

  private Long answer(String name, Long feature) throws Exception {
    QueryFilterBean a = new QueryFilterBean();
    a.setConditionKey(colorQuestion);
    a.setFeatureKey(feature);
    a.setName(name);
    a.setFilterText(name);
    a.setModifier(0L);
    a.setSequenceId(feature);
    a.persist(new DataContext());
    return a.getFilterKey();
  }

  /** The root category -1, made once per database. */
  static void root() throws Exception {
    IBizProductCategory root = (IBizProductCategory) OMWrapper.getObject(IBizProductCategory.class);
    root.setProductCategoryKey(-1L);
    if (!root.restoreAndReturnBoolean()) {
      ProductCategoryBean raw = new ProductCategoryBean();
      raw.setProductCategoryKey(-1L);
      raw.setName("All");
      raw.setSequenceId(0L);
      raw.setOwnedBy(1L);
      raw.setAccessKey(PmMvcHelper.getEnterpriseACLKey());
      raw.persist(new DataContext());
    }
  }

  /** A new category under the parent, as the product manager makes it; returns its key. */
  public static Long category(String name, Long parent) throws Exception {
    IBizProductCategory pc = (IBizProductCategory) OMWrapper.getObject(IBizProductCategory.class);
    pc.setName(name);
    pc.setDescription(name + " category");
    pc.setParentCategoryKey(parent);
    pc.setAccessKey(PmMvcHelper.getDefaultACLKeyForUserRole(User.getCurrentUser()));
    pc.setOwnedBy(User.getCurrentUser().getUserKey());
    pc.insert(null);
    return pc.getProductCategoryKey();
  }

  /** A new released, sellable product in the category (none when categoryKey is null). */
  public static IBizProduct product(String id, String name, String description, Long categoryKey) throws Exception {
    IBizProduct p = (IBizProduct) OMWrapper.getObject(IBizProduct.class);
    p.setProductID(id);
    p.setName(name);
    p.setDescription(description);
    p.setSellableFlag(IBizProduct.SEPARATELY_SELLABLE);
    p.setProductStatusCode(IBizProduct.RELEASED);
    p.setAccessKey(PmMvcHelper.getDefaultACLKeyForUserRole(User.getCurrentUser()));
    p.setOwnedBy(User.getCurrentUser().getUserKey());
    p.insert(null);
    if (categoryKey != null) {
      IBizProductCategoryXProduct x = (IBizProductCategoryXProduct) OMWrapper.getObject(IBizProductCategoryXProduct.class);
      x.setProductID(id);
      x.setProductCategoryKey(categoryKey);
      x.setSequenceId(0L);
      x.insert(null);
    }
    return p;
  }
}
