package com.selnolia.apps.visualModeler.presentation;

import com.selnolia.api.apps.visualModeler.IBizModelGroupsAndModels;
import com.selnolia.api.appservices.productService.TreeViewEntity;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.visualModeler.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tree view entry that wraps one model group or model. Type 0 is a model group, which opens but
 * cannot be selected. Type 1 is a model, which can be selected but not opened. An entry made with
 * the no-argument or parameter-string constructor wraps nothing until setID is called, and the
 * getters that check for this return null, false or 0.
 */
public class TreeViewMGModelGroup implements TreeViewEntity {

  private static final Logger log = LogManager.getLogger(TreeViewMGModelGroup.class);

  public TreeViewMGModelGroup() throws ICCException { }

  /**
   * constructor wrapping an existing model group or model
   */
  public TreeViewMGModelGroup(IBizModelGroupsAndModels mg) throws ICCException {
    m_mg_modelGroup = mg;
  }

  /**
   * constructor taking a parameter string
   * @param params - when showCompiled is set, only model groups and models
   * with xmlFilePath set are retrieved
   */

  public TreeViewMGModelGroup(String params) throws ICCException {
    // Any non-empty showCompiled value turns filtering on. If the value is absent or empty, every
    // child is listed.
    String show = UtilityFunctions.getValue(params, "showCompiled");
    if (show != null && show.length() > 0)
      showOnlyCompiled = true;
  }

  protected boolean showOnlyCompiled = false;

  public String getType() {
      if (m_mg_modelGroup == null)
        return null;
      Long type = m_mg_modelGroup.getType();
      if (type != null)
        return type.toString();
      else return null;
  }

  public String getID() {
    if (m_mg_modelGroup == null)
      return null;
    
    return m_mg_modelGroup.getId().toString();
  }

  public void setID(String aID) throws ICCException {
    // Only an empty wrapper takes an id. Once an object is wrapped, later ids are ignored.
    if (m_mg_modelGroup != null)
      return;

    try {
      // A non-numeric id is reported as an ICCException instead of a NumberFormatException.
      m_mg_modelGroup = (IBizModelGroupsAndModels)OMWrapper.getObject(IBizModelGroupsAndModels.class,new Long(aID));
    } catch (NumberFormatException nfe) {
      UtilityFunctions.constructAndThrowException("Number format exception");
    }
  }

  public String getDisplayName() {
    if (m_mg_modelGroup == null)
          return null;

    return getName();
  }

  public String getName() {
    if (m_mg_modelGroup == null)
      return null;
    else
      return m_mg_modelGroup.getName();
  }

  public String getDescription() {
    return null;
    
  }

  public String getUOM(){
    return null;
  }

  public String[] getAdditionalInfo() { return null; }

  public List getTopLevelEntities()
      throws ICCException {
    // get the root of the model groups and models
    IBizModelGroupsAndModels rootMgm = (IBizModelGroupsAndModels)OMWrapper.getObject(IBizModelGroupsAndModels.class);
    // The list always holds exactly one entry, the root of the model group hierarchy.
    rootMgm = (IBizModelGroupsAndModels) rootMgm.getMGModelsRoot();
    TreeViewMGModelGroup tvMGModel = new TreeViewMGModelGroup(rootMgm);
    tvMGModel.showOnlyCompiled = showOnlyCompiled;
    List mgList = new ArrayList(1);
    mgList.add(tvMGModel);

    return mgList;
  }

    /**
   * get the child model groups and models of the current model group.
   */
  public List getChildren()
      throws ICCException {
    if (m_mg_modelGroup == null)
      return null;


    // Children are looked up again by id through the object manager, not read from the wrapped
    // object.
    return getChildren(m_mg_modelGroup.getId());
  }

  /**
   * get the child model groups and models of the model group with the supplied id.
   * When showOnlyCompiled is set, models without an xmlFilePath are skipped.
   */
  public List getChildren(  Long key  )
      throws ICCException {

    IBizModelGroupsAndModels mgm = (IBizModelGroupsAndModels)OMWrapper.getObject(IBizModelGroupsAndModels.class,key);

    List listMGM = mgm.getChildMGsModels();

    TreeViewMGModelGroup tvMGModel = null;
    IBizModelGroupsAndModels mgModel = null;

    int size = listMGM.size();
    List list = new ArrayList(size);

    for (int i = 0; i < size; i++) {
      mgModel = (IBizModelGroupsAndModels) listMGM.get(i);
      boolean addToList = false;

      if (!showOnlyCompiled)
        addToList = true;
      else {
        // With filtering on, model groups are always kept, even ones with no compiled models
        // beneath them.
        if (mgModel.getType().intValue() == 0)
          addToList = true;
        else if (mgModel.getType().intValue() == 1){
          // A model is kept only if its XML file path is non-empty. Children of any type other
          // than 0 or 1 are dropped.
          String modelPath = mgModel.getModelGroupsAndModelsBean().getXMLFilePath();
          if (modelPath != null && modelPath.length() > 0)
            addToList = true;
        }
      }

      if (addToList){
        tvMGModel = new TreeViewMGModelGroup(mgModel);
        tvMGModel.showOnlyCompiled = showOnlyCompiled;
        list.add(tvMGModel);
      }
    }
    return list;
  }


  public boolean restore() throws ICCException {

    if (m_mg_modelGroup == null)
      return false;

    try {
      // Reloads the object by its own id, replacing the wrapped instance. The result is false only
      // when nothing is wrapped.
      m_mg_modelGroup = (IBizModelGroupsAndModels)OMWrapper.getObject(IBizModelGroupsAndModels .class,new Long(getID()));
      return true;
    } catch (NumberFormatException nfe) {
      UtilityFunctions.constructAndThrowException("Number format exception");
      return false;
    }
  }

  public boolean isTopLevel() {
    boolean val = false;
    if (m_mg_modelGroup == null)
      return val;

    // A parent id of -1 marks a top-level node.
    if ( m_mg_modelGroup.getParentId().longValue() == -1)
      val = true;

    return val;
  }

  public boolean getSelectable() {

      if (m_mg_modelGroup == null)
        return false;

      /**
       * model is selectable
       */
      if (m_mg_modelGroup.getType().intValue() == 1)
        return true;
      /**
       * model group is not selectable
       */
      else
        return false;
  }

  public int getOpenable() {

        if (m_mg_modelGroup == null)
          return 0;

        /**
         * model is not openable
         */
        if (m_mg_modelGroup.getType().intValue() == 1)
          return 0;
        /**
         * model group is openable
         */
        else
          return 1;
  }

  public int getExpandLevel() { return m_expandLevel; }

  public void setExpandLevel(int level) { m_expandLevel = level; }

  public boolean getExpandState() { return m_expandState; }

  public void setExpandState(boolean expand) { m_expandState = expand; }

   /**
    * Method to check if more pages are available
    */
    public boolean morePages() throws ICCException {
      // Paging is not supported, so all children come back as a single page.
      return false;
    }

    /**
     * Return the current page index
     */
    public int getCurrPageIndex() throws ICCException{
      return 0;
    }

    /**
     * Method to get details for next page of data .
     */
    public boolean getNextPage() throws ICCException{
      return false;
    }

    /**
     * Method to get details for previous page of data .
     */
    public boolean getPrevPage() throws ICCException{
      return false;
    }

    /**
     * Method to get the current list of expanded entities
     */
    public List getCurrentEntityList() throws ICCException {
      return null;
    }


  /**
   * nothing to restore for this entity
   */
  public void restoreList(DataContext dc,
                          IDsQuery query,
                          List sortCriteria,
                          boolean ascending) throws ICCException { }

  /*
   * the object containing details
   */
  protected IBizModelGroupsAndModels m_mg_modelGroup = null;

    /**
     * set while constructing hierarchial tree
     */
   protected int m_expandLevel =  0;

   /**
    * set if branch is expanded or collapsed
    */
   protected boolean m_expandState = false;

}
