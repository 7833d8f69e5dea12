/*
 * Turns a map of user picks into item selections and rules-engine state by walking a configuration
 * model, with the base walker calling back into onStartTraversal, onItemEntry, onOptionItem,
 * onItemExit and onFinishTraversal. Every selected item has its properties added to m_state and
 * its key and path recorded in three buffers, which onFinishTraversal writes back as model._picks
 * and model._pickItems; the next walk's onStartTraversal reads them again so paths already picked
 * are not picked twice. Items carrying a nested configuration are queued in m_subConfigurations
 * during the walk. handleSubConfigurations must then be called after doWalk to fire each
 * sub-model's rules and copy its outputs, messages and log into the parent. m_remainingPicks, when
 * set before the walk, limits selection to the ids it holds and shrinks as they are consumed.
 */
package com.selnolia.apps.configurator.main;

import com.selnolia.api.apps.configurator.ConfigLog;
import com.selnolia.api.apps.configurator.IConfigurator;
import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.apps.configurator.IOptionClassBean;
import com.selnolia.api.apps.configurator.IOptionItemBean;
import com.selnolia.api.apps.configurator.IPresMessageBean;
import com.selnolia.api.apps.configurator.IPresModelBean;
import com.selnolia.api.apps.configurator.IPricingCache;
import com.selnolia.api.apps.configurator.IXmlPickMapper;
import com.selnolia.api.apps.configurator.OptionClassControls;
import com.selnolia.api.apps.configurator.OptionClassControlsHolder;
import com.selnolia.api.apps.configurator.WalkModel;
import com.selnolia.api.appservices.configuredItem.IConfiguredItem;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.configuredItem.IMessage;
import com.selnolia.api.appservices.rulesEngine.BadTypeException;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IPropertyList;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.apps.configurator.bean.MessageBean;
import com.selnolia.apps.configurator.bean.OptionClassBean;
import com.selnolia.apps.configurator.model.ConfigProperty;
import com.selnolia.apps.configurator.util.ConfigUtils;
import com.selnolia.dcm.core.SelnoliaRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Walks the model selecting the picked items
 */
public class ApplyPicks extends WalkModel
{
   /**
    * Used for info messages when a UEV assignment cannot be applied, and for the debug listing
    * written by dump.
    */
   private final static Logger log = LogManager.getLogger( ApplyPicks.class );

   /**
    * Shared holder used in onItemEntry to look up the behavior string of the parent option class's
    * control.
    */
   protected OptionClassControlsHolder m_holder = OptionClassControlsHolder.getInstance();
   /**
    * Newline-separated item keys of picked items; seeded from the state's _picks list at traversal
    * start, extended by addPick and turned into a list at traversal finish.
    */
   protected StringBuffer   m_pickIds      = new StringBuffer();
   /**
    * Newline-separated full paths of picked items, built the same way as m_pickIds and published
    * as _pickItems.
    */
   protected StringBuffer   m_pickedItems  = new StringBuffer();
   /**
    * Set of picked full paths, each mapped to "true"; selectItem refuses any path already present
    * here, so a path is picked at most once per state.
    */
   protected HashMap        m_pickMap      = new HashMap();
   /**
    * Parsed from the request's "usage" parameter; the value 4, together with m_subconfigId, stops
    * nested properties being applied to the item named by CallerId.
    */
   protected int            m_usage        = 0;
   /**
    * Id of the item named by the request's "CallerId" parameter; stays -1 when the parameter is
    * absent or the item cannot be resolved.
    */
   protected int            m_subconfigId  = -1;
   /**
    * Taken when the object is created and compared in onItemEntry with item start and end dates to
    * decide whether an item can be ordered.
    */
   protected long           m_currTime     = System.currentTimeMillis();
   /**
    * Keys are item ids as strings with Integer quantities, "uev" plus an id with a user-entered
    * String value, or an id plus "none" to stop default expansion of an option class.
    */
   protected Map            m_picks        = new HashMap();
   /**
    * Optional set of picks not yet consumed; ids are removed as items are selected or found
    * unorderable, and getRemainingPicks reports what is left.
    */
   protected Map            m_remainingPicks = null;
   /**
    * Rules-engine state that receives every selected item's properties; built by buildState or
    * handed in by the reapply constructor.
    */
   protected IState         m_state        = null;
   protected Map            m_uevPicks     = null;
   /**
    * Items whose nested configurations still have to be run by handleSubConfigurations; cleared at
    * the start of each traversal.
    */
   protected ArrayList      m_subConfigurations = new ArrayList();
   /**
    * Set only by the constructor that takes a starting state; then unselected items keep their
    * quantity and onOptionItem skips all UEV assignment.
    */
   protected boolean        m_reapplyPicks = false;
	/**
	 * Set by addItemToState and reset by doWalk, so it tells the caller whether the last walk
	 * added any item to the state.
	 */
	protected boolean		m_stateChanged = false;

   /**
    * A null picks map becomes an empty one, so isSelected then returns 0 for every item; the state
    * is built fresh from the model.
    */
   public ApplyPicks( IModelBean model,
                      Map picks,
                      boolean usingXmlPicks )
   {
      super( model );

      if( picks == null )
         m_picks = new HashMap();
      else
         m_picks = picks;

      m_state = buildState( model );
   }

	/**
	 * Continues from an existing state instead of building one, and marks the walk as a
	 * reapplication.
	 */
	public ApplyPicks( IState startingState, IModelBean model,
							 Map picks,
							 boolean usingXmlPicks )
	{
		super( model );
		m_reapplyPicks = true;
      
		if( picks == null )
			m_picks = new HashMap();
		else
			m_picks = picks;

		m_state = startingState;
	}

   /**
    * With an empty picks map, items are selected only by depth, control behavior, default or
    * control-type rules in onItemEntry and by default expansion in onItemExit.
    */
   public ApplyPicks( IModelBean model )
   {
      super( model );
      m_picks = new HashMap();
      m_state = buildState( model );
   }

  	/**
  	 * Reads every entry of the state and adds a fresh ConfigProperty with the same name, value and
  	 * type back at the same path with count 1; a null property list adds nothing.
  	 */
  	public void addProperties( IState state )
   {
      List props = state.getProperties();
      for( int i=0; props != null && i < props.size(); i++ )
      {
         IStateEntry se = (IStateEntry)props.get(i);

         state.add( se.getPath(), 
                    new ConfigProperty( se.getProperty().getName(),
                                        se.getProperty().getValue(),
                                        se.getProperty().getType() ),
                    1 );
      }
   }

   /**
    * Must be set before doWalk to have effect; once set, selectItem picks only items whose id
    * string is still in the map, except at model depth 1 or less.
    */
   public void setRemainingPicks( Map remainingPicks )
   {
      m_remainingPicks = remainingPicks;
   }

  	/**
  	 * Adds every user property at the model's full name, then a numeric CONFIG: FIRST FIRE flag:
  	 * 0.0 when the current request has a "first" attribute other than "true", and 1.0 otherwise,
  	 * including when there is no request or the attribute is missing. For example "first" =
  	 * "false" gives 0.0.
  	 */
  	private ConfigState buildState( IModelBean model )
	{
		ConfigState ret = new ConfigState( model );

      SelnoliaRequest req = SelnoliaRequest.getCurrentRequest();
      String firstStr = req == null ? null : (String)req.getAttribute("first");

      ArrayList props = ConfigUtils.getUserProperties();
      for( int i=0; i < props.size(); i++ )
      {
         IProperty prop = (IProperty)props.get( i );

			ret.add( model.getFullName(), prop, 1 );
      }

      if( firstStr != null && !firstStr.equals("true") )
		{
			ret.add( model.getFullName(), 
                  new ConfigProperty( "CONFIG: FIRST FIRE", new Double( 0.0 ), 1 ), 
                  1 );
		}
      else
		{
			ret.add( model.getFullName(), 
                  new ConfigProperty( "CONFIG: FIRST FIRE", new Double( 1.0 ), 1 ), 
                  1 );
		}

		return ret;
	}

   /**
    * True only if addItemToState ran during the most recent doWalk.
    */
   public boolean getHasStateChanged()
   {
   	return m_stateChanged;
   }
   	
	public IState getState()
	{
		return m_state;
	}

   public Map getPicks()
   {
      return m_picks;
   }

   /**
    * The flag is cleared before the base walk so it reflects only this traversal.
    */
   public int doWalk()
      throws SelnoliaException
   {
   		m_stateChanged = false;
   		return super.doWalk();
   }
   
   /**
    * Multiplies the quantities of the selected items on the walker's item stack; unselected items
    * are ignored and an empty stack gives 1. For example, selected quantities 2 and 3 plus an
    * unselected 5 give 6.
    */
   protected int getSelectedQuantity()
   {
      int ret = 1;

      for( int i=0; i < m_itemStack.size(); i++ )
      {
         IItemBean ib = (IItemBean)m_itemStack.get(i);
         if( ib.getIsSelected() )
            ret *= ib.getQuantity();
      }

      return ret;
   }

   /**
    * The m_pickMap entry is what makes later selectItem calls skip this path.
    */
   protected void addPick( IItemBean item, String currentPath )
   {
      int key = item.getItemKey();
      m_pickIds.append( key ).append("\n");
      m_pickedItems.append( currentPath ).append("\n");
      m_pickMap.put( currentPath, "true" );
		
   }

   /**
    * Adds each of the item's properties at its full name with a count of ratio times the selected
    * quantity of the item stack, truncated to an int. For example, ratio 0.5 and stack product 3
    * give 1.5, so a count of 1. When CONFIG: SUPPRESS QTY EXPANSION is "true" or "yes", the count
    * becomes 1 for any positive amount and 0 otherwise; a failure reading that property leaves the
    * truncated count.
    */
   protected void addItemToState( IItemBean item )
   {
      String currentPath = item.getFullName();
      IPropertyList props = item.getProperties();
      Set keys = props.keySet();
      Iterator i = keys.iterator();
      double amount = item.getRatio() * getSelectedQuantity();
      int qty = (int)amount;
      try
      {
         String suppressQtyExpansion = null;
         suppressQtyExpansion = item.getStringProperty("CONFIG: SUPPRESS QTY EXPANSION");
         if( suppressQtyExpansion != null &&
             ( suppressQtyExpansion.equalsIgnoreCase("true") ||
               suppressQtyExpansion.equalsIgnoreCase("yes") ) )
         {
            qty = amount > 0.0 ? 1 : 0;
         }
      }
      catch( Exception e ) { }


      if( m_state.getLog() != null )
         m_state.log("    picking item qty=" + qty + " of " + currentPath );

      
		// Set before the property loop, so an item with no properties still counts as a state
		// change.
		m_stateChanged = true;
		
      while( i.hasNext() )
      {
         IProperty prop = props.get( (String)i.next() );
         m_state.add( currentPath, prop, qty );
      }
   }

   /**
    * Selects only when there is no remaining-picks map, or the id is still in it, or the model
    * depth is 1 or less; and only when the item is not pick-removed and its path is not already
    * picked. The qty argument becomes the item's quantity, while addItemToState derives its own
    * count from the ratio and the item stack.
    */
   protected void selectItem( String currentPath, 
                              IItemBean item, 
                              int qty,
                              IItemBean parent )
      throws SelnoliaException
   {
      String sid = "" + item.getId();

      if( ( m_remainingPicks == null
               || m_remainingPicks.containsKey( sid )
             || getModelDepth() <= 1 )
          && !item.getIsPickRemoved()
          && !m_pickMap.containsKey( currentPath ))
      {
         IPropertyList props = item.getProperties();
         Set keys = props.keySet();
         Iterator i = keys.iterator();
         IProperty val = null;

         // Consuming the id here is what lets getRemainingPicks report picks that matched no item.
         if( m_remainingPicks != null )
            m_remainingPicks.remove( sid );


         if( m_state.getLog() != null )
             m_state.log("    picking item qty=" + qty + " of " + currentPath );

         addPick( item, currentPath );
         item.setQuantity( qty );
         addItemToState( item );

         // For an item of type 2 with a "_pickmap." plus item-key property, a string property of
         // the same name is added at the empty path with value parent name, "=", property value.
         // For example, parent "Color" and value "Red" give "Color=Red". The parent must then be
         // an OptionClassBean.
         if( ( val = item.getProperties().get( "_pickmap." + item.getItemKey() ) ) != null
             && item.getType() == 2 )
         {
            IOptionClassBean parentOc = (OptionClassBean)parent;
            String propVal = (String)val.getValue();

            ConfigProperty newProp = new ConfigProperty( val.getName(), parentOc.getName() + "=" + propVal, 0 );
            m_state.add( "", newProp, 1 );
         }
      }
   }

   /**
    * Looks up the parent through the model held by the state, so m_state must be a ConfigState
    * here.
    */
   protected void selectItem( String currentPath, IItemBean item, int qty )
      throws SelnoliaException
   {
      ConfigState state = (ConfigState)m_state;
      IItemBean parent = state.getModel().getParentObject( item.getId() );
      selectItem( currentPath, item, qty, parent );
   }

   /**
    * Seeds the pick buffers and m_pickMap from the _picks and _pickItems lists left in the state
    * by an earlier walk, so those paths are not picked again. Unlike buildState, this needs a
    * current request. A non-numeric "usage" parameter makes parseInt throw.
    */
   public int onStartTraversal( IItemBean rootItem )
      throws BadTypeException
   {
      IListType pickIds = m_state.getListProperty( "model._picks" );
      IListType pickNames = m_state.getListProperty( "model._pickItems" );
      String usageParam = SelnoliaRequest.getCurrentRequest().getParameter( "usage" );
      String subConfigIdParam = SelnoliaRequest.getCurrentRequest().getParameter( "CallerId" );

      if( usageParam == null )
         m_usage = 0;
      else
         m_usage = Integer.parseInt( usageParam );

      // A failure to resolve CallerId is only printed, and m_subconfigId keeps its previous value.
      if( subConfigIdParam != null && subConfigIdParam.trim().length() > 0 )
      {
         try
         {
            IPresModelBean model = (IPresModelBean)this.getRoot();
            IItemBean obj = model.getObject( subConfigIdParam );
            if( obj != null )
               m_subconfigId = obj.getId();
         }
         catch( Exception e )
         {
            e.printStackTrace();
         }
      }

      if( pickIds != null )
      {
         List idValues = pickIds.getValues();
         for( int i=0; i < idValues.size(); i++ )
         {
            String anId = (String)idValues.get( i );
            m_pickIds.append( anId ).append( "\n" );
         }
      }

      if( pickNames != null )
      {
         List nameValues = pickNames.getValues();
         for( int i=0; i < nameValues.size(); i++ )
         {
            String aName = (String)nameValues.get( i );
            m_pickedItems.append( aName ).append( "\n" );
            m_pickMap.put( aName, "true" );
         }
      }

      // Clearing here keeps a repeated walk from queuing the same sub-configurations twice.
      m_subConfigurations.clear();
      return 0;
   }

   /**
    * Copies the container state's properties, filtered by the sub-model's input properties, into
    * the sub-model state under "_parent." plus the original path, each as a new ConfigProperty
    * with count 1. A sub-model with no input properties leaves the state unchanged.
    * buildSubProperties drops names starting with "_parent", so these inherited values are not
    * exported back.
    */
   protected IState addGlobalState( IState ret,
                                    IState containerState,
                                    IItemBean itemFilter )
      throws ICCException
   {
      IConfigurator configurator;

      configurator = (IConfigurator)OMWrapper.getObject( IConfigurator.class );
      String testPath = itemFilter.getFullName() + ".";

      ConfigState submodelState = (ConfigState)ret;
      Map subModelInputs = submodelState.getModel().getInputProperties();
      ArrayList stateEntries = subModelInputs == null ? null :
         configurator.getFilteredProperties( containerState, subModelInputs );

      for( int i=0; stateEntries != null && i < stateEntries.size(); i++ )
      {
         IStateEntry se = (IStateEntry)stateEntries.get( i );
         ConfigProperty prop = (ConfigProperty)se.getProperty();

         IItemBean root = getRoot();
         IModelBean readModel = (IModelBean)root;
         String path = se.getPath();
         prop.getName();
         prop.getValue();

         ret.add( "_parent." + path,
                  new ConfigProperty( prop.getName(), prop.getValue(), prop.getType() ),
                  1 );
      }

      return ret;
   }


   /**
    * Copies the child state's output properties, filtered by the child model's outputs, into ret
    * under the item's full name plus "." plus the entry path. A new entry is added qty times with
    * count 1 each, so qty 3 gives three adds. An existing entry instead gets a single fresh copy
    * whatever qty is, and qty 0 with no existing entry adds nothing.
    */
   protected IState addChildState( IItemBean item, 
                                   int qty,
                                   IState ret,
                                   IState containerState )
      throws ICCException
   {
      IConfigurator configurator;

      configurator = (IConfigurator)OMWrapper.getObject( IConfigurator.class );
		ConfigState childState = (ConfigState)containerState;
		String prefix = item.getFullName() + ".";
		IModelBean childModel = childState.getModel();
      Map outputs = childModel.getOutputProperties();
      ArrayList stateEntries = outputs == null ? null : configurator.getFilteredProperties( childState, outputs );
      for( int i=0; stateEntries != null && i < stateEntries.size(); i++ )
      {
         IStateEntry se = (IStateEntry)stateEntries.get( i );
         ConfigProperty prop = (ConfigProperty)se.getProperty();

         getRoot();
			String entryPath = prefix + se.getPath();
			IStateEntry curSe = ret.getStateEntry( entryPath, prop.getName() );
			if( curSe == null )
			{
				ConfigProperty clonedProp = new ConfigProperty( prop.getName(), prop.getValue(), prop.getType() );
				for( int j=0; j < qty; j++ )
					ret.add( entryPath, clonedProp, 1 );
			}
			else
			{
				curSe.getProperty();
				ConfigProperty clonedProp = new ConfigProperty( prop.getName(), prop.getValue(), prop.getType() );
				curSe.setProperty( clonedProp );
			}
      }

      return ret;
   }

   /**
    * Adds the message only if the model has none with the same text from an item with the same id;
    * the stored bean records the item's parent from the model.
    */
   protected void addMessage( IModelBean model, IItemBean item, IPresMessageBean newMsg )
      throws SelnoliaException
   {
      ArrayList messages = model.getMessages();
      boolean found = false;

      for( int i=0; i < messages.size() && !found; i++ )
      {
         IPresMessageBean msg = (IPresMessageBean)messages.get( i );
         if( msg.getMessage().equals( newMsg.getMessage() ) &&
             msg.getContributingItem().getId() == item.getId() )
         {
            found = true;
         }
      }

      if( !found )
      {
        MessageBean newMessage = new MessageBean( item,
                                                  model.getParentObject( item.getId() ),
                                                  newMsg.getType(),
                                                  newMsg.getMessage() );
        model.setMessage( newMessage );
      }
   }

   /**
    * A null value becomes an empty string, so the attribute is still written.
    */
   private String escapeXML( String value )
   {
      if (value == null)
         return "";
      
      return XMLUtils.escapeXML( value, true );
   }
   
   /**
    * Builds an XML document of the sub-state's output properties, each named path "." name, with a
    * type attribute taken from the type code: 1 numeric, 3 int, 0 string, 2 list, 6 date. Null
    * values and other type codes are left out. For example, path "m.opt", name "Size", type 3 and
    * value 4 give a property named "m.opt.Size" of type 'int' with value '4'.
    */
   protected String buildSubProperties( IState subModelState,
                                        IModelBean model )
      throws ObjMgrException
   {
      IConfigurator configurator;
      
      configurator = (IConfigurator)OMWrapper.getObject( IConfigurator.class );
      StringBuffer propsBuffer = new StringBuffer();

      ConfigState childState = (ConfigState)subModelState;
      IModelBean childModel = childState.getModel();
      Map outputs = childModel.getOutputProperties();
      ArrayList stateEntries = configurator.getFilteredProperties( childState, outputs );

      propsBuffer.append("<?xml version='1.0'?>\n");
      propsBuffer.append("<properties>\n");
      for( int i=0; i < stateEntries.size(); i++ )
      {
         IStateEntry ipse = (IStateEntry)stateEntries.get( i );
         ConfigProperty prop = (ConfigProperty)ipse.getProperty();
         int type = prop.getType();
         Object value = prop.getValue();
         
         if( value == null )
            continue;
         
         String name = ipse.getPath() + "." + prop.getName();
         String typeString = null;
         
         if( !name.startsWith( "_parent" ) )
         {
            if( type == 1 )
               propsBuffer.append( "  <property name='" ).append( escapeXML( name ) ).append( "' " ).
                  append( "type='numeric' " ).append("value='").append( escapeXML( value.toString() ) ).append("' />\n");
            else if( type == 3 )
               propsBuffer.append( "  <property name='" ).append( escapeXML( name ) ).append( "' " ).
                  append( "type='int' " ).append("value='").append( escapeXML( value.toString() ) ).append("' />\n");
            else if( type == 0 )
               propsBuffer.append( "  <property name='" ).append( escapeXML( name ) ).append( "' " ).
                  append( "type='string' " ).append("value='").append( escapeXML( value.toString() ) ).append("' />\n");
            else if( type == 2 )
               propsBuffer.append( "  <property name='" ).append( escapeXML( name ) ).append( "' " ).
                  append( "type='list' " ).append("value='").append( escapeXML( value.toString() ) ).append("' />\n");
            else if( type == 6 )
               propsBuffer.append( "  <property name='" ).append( escapeXML( name ) ).append( "' " ).
                  append( "type='date' " ).append("value='").append( escapeXML( value.toString() ) ).append("' />\n");
         }
      }

      propsBuffer.append("</properties>\n");
      return propsBuffer.toString();
   }

   /**
    * Walks the sub-model with BuildBomMessage over the given state and returns its XML, which
    * handleSubConfiguration stores as the item's nested configuration.
    */
   protected String buildSubBom( IModelBean model,
                                 String modelName,
                                 IState state )
      throws SelnoliaException
   {
   	BuildBomMessage buildBom = new BuildBomMessage( model, modelName, state );
   	String ret = null;

      buildBom.doWalk();
		ret = buildBom.getXmlMessage();
   	return ret;
   }
   

   /**
    * Copies the source property's value and type under the destination name when the source has
    * it; a copy that the destination did not already carry is marked transient, as in
    * onOptionItem.
    */
   protected void promoteSubmodelProperty( IItemBean sourceItem,
                                           IItemBean destItem,
                                           String sourcePropName,
                                           String destPropName )
   {
      IPropertyList sourceProps = sourceItem.getProperties();
      IPropertyList destProps = destItem.getProperties();

      if( sourceProps.exist( sourcePropName ) )
      {
         boolean targetExists = destProps.exist( destPropName );
         IProperty sourceProp = sourceProps.get( sourcePropName );
         ConfigProperty cp = new ConfigProperty( destPropName, sourceProp.getValue(), sourceProp.getType() );

         if( !targetExists )
            cp.setTransient();

         destItem.set( cp );
      }
   }

   // Applies the sub-configuration embedded in the item: fires the
   // sub-model's rules, adds its output state to the parent state and
   // copies its messages and log up to the parent model.
   // Always returns null.
   protected IState handleSubConfiguration( IItemBean item, 
                                            IState globalState )
      throws SelnoliaException
   {
      IItemBean root = getRoot();
      IModelBean model = (IModelBean)root;
      IConfigurator configurator = (IConfigurator)OMWrapper.getObject( IConfigurator.class );

      // Passed to buildSubBom as the name used in the generated message.
      String modelName = item.getStringProperty( "CONFIG: SUBMODEL NAME" );
      IXmlPickMapper xmlPicks = (IXmlPickMapper)OMWrapper.getObject( IXmlPickMapper.class );
      ArrayList itemPicks = null;
      ArrayList messages = null;
      String subModelProps = null;
      String subModelBom = null;
      int errorCount = 0;
      IModelBean subModel = null;

      try
      {
	  		// This is an embedded sub-configuration
	      if( item.getNestedConfiguration() != null &&
	          item.getNestedConfiguration().trim().length() > 0 )
	      {
	         String subModelXmlString = item.getNestedConfiguration();
	         // The same mapper instance supplies the picks, items and model name used below, so
	         // parse must come first.
	         subModel = xmlPicks.parse( subModelXmlString );
	         if( subModel != null )
	         {
            	ConfigState parentState = (ConfigState)globalState;
	            ConfigState subModelState =
	               (ConfigState)configurator.applyPicks(
	                  subModel,
	                  xmlPicks.getPicks(),
	                  true );

	            // Truncated to an int and used as the count for the child entries; for example
	            // quantity 3 and ratio 0.5 give 1.
	            Double qtyDouble = new Double( item.getQuantity() * item.getRatio() );
	   			String imageName = null;
	   			IPropertyList props = item.getProperties();
	            int qty = qtyDouble.intValue();
	            ArrayList subLog = null;

	            // The sub-model only logs when the parent does, so its entries can be indented and
	            // appended to the parent log below.
	            if( parentState.getLog() != null )
               {
            		subModelState.setLog( new ArrayList() );
               }

	   			// Parent inputs are inherited, prices retrieved and entitlement applied before the
	   			// rules fire, so the rules see all of them.
	   			addGlobalState( subModelState, globalState, item );
	            IPricingCache v = configurator.retrievePrices(
	                  subModel,
	                  null,
	                  null,
	                  xmlPicks.getItems() );
	            configurator.applyEntitlementAndPrice( subModel, v );
	            configurator.fireRules( subModel, subModelState );

	   			// Add the state of the sub-model to the parent model state
		   		addChildState( item, qty, m_state, subModelState );

	            // Walk through all of the messages in the sub-model and
	            // copy them up the model chain
	            messages = subModel.getMessages();
	            int i;
	            for( i=0; i < messages.size(); i++ )
	            {
	               IPresMessageBean msg = (IPresMessageBean)messages.get( i );

	               // Any error message from the sub-model flags the parent model as having errors;
	               // every message is copied, deduplicated by addMessage.
	               if( msg.getIsError() )
	               {
	                  model.setHasErrors( true );
	               }
	               addMessage( model, item, msg );
	               errorCount++;
	            }

	            // Built from the fired state and written onto the item, so the item carries the
	            // sub-model's results as nested properties and a fresh nested configuration.
	            subModelProps = buildSubProperties( subModelState, subModel );
		         subModelBom = buildSubBom( subModel, modelName, subModelState );

	            item.setNestedProperties( subModelProps );
		         item.setNestedConfiguration( subModelBom );

			      // Copy the image name and display properties from the
			      // sub-model to the parent item
			      promoteSubmodelProperty( subModel, item, "UI: ITEM IMAGE NAME", "UI: ITEM IMAGE NAME" );
			      promoteSubmodelProperty( subModel, item, "UI: DISPLAY NAME", "UI: DISPLAY NAME" );
      			promoteSubmodelProperty( subModel, item, "UI: DISPLAY RESULTS", "UI: DISPLAY RESULTS" );
			      promoteSubmodelProperty( subModel, item, "UI: DISPLAY ADDITIONAL INFO", "UI: DISPLAY ADDITIONAL INFO" );

	            if( ( subLog = subModelState.getLog() ) != null )
	            {
            		for( i=0; i < subLog.size(); i++ )
            		{
            			ConfigLog msg = (ConfigLog)subLog.get( i );
            			// Two leading spaces set sub-model log lines apart from the parent's own
            			// lines.
            			msg.setMessage( "  " + msg.getMessage() );
            			parentState.getLog().add( msg );
            		}
	            }

	            // onItemEntry checks this marker, so these results are not parsed into the state
	            // again on a later walk.
	            m_state.add( item.getFullName(), new ConfigProperty( "_nestedPropertiesApplied", new Double( 1.0 ), 1 ), 1 );
	         }
	      }
	  	}
	  	catch( Exception e )
	  	{
         // Any failure becomes an error message of type 2 with the exception text, attached to the
         // item.
         e.printStackTrace();
         model.setHasErrors( true );
         addMessage( model, item, new MessageBean( item, model.getParentObject( item.getId() ), 2, e.toString() ) );
	  	}
	  	finally
	  	{
         // The sub-model is released even after a failure, using the model name held by the
         // mapper.
         if( subModel != null )
         {
            try { configurator.releaseModel( subModel, xmlPicks.getModelName() ); }
            catch( Exception ex ) { ex.printStackTrace(); }
         }
	  	}

      return null;
   }

   /**
    * Turns both newline buffers into list objects and either overwrites the values of existing
    * model._picks and model._pickItems entries or adds them as type 2 properties. The same lists
    * are also set on the root item. The next onStartTraversal reads these entries back.
    */
   public void onFinishTraversal()
      throws SelnoliaException
   {
      String pickFullNames = m_pickedItems.toString();
  		IListType pickIdList = (IListType)OMWrapper.getObject( IListType.class, "_picks", m_pickIds.toString() );
      IListType pickNamesList = (IListType)OMWrapper.getObject( IListType.class, "_pickItems", pickFullNames );
      IStateEntry picksSe = null;
      IStateEntry pickedItemsSe = null;
      IProperty newValue = null;
      IProperty pickValue = null;

      if( ( picksSe = m_state.getStateEntry( "model", "_picks" ) ) != null )
      {
         newValue = picksSe.getProperty();
         newValue.setValue( pickIdList );
      }
      else
      {
         newValue = new ConfigProperty( "_picks", pickIdList, 2 );
         m_state.add( "model", newValue, 1 );
      }

      if( ( pickedItemsSe = m_state.getStateEntry( "model", "_pickItems" ) ) != null )
      {
         pickValue = pickedItemsSe.getProperty();
         pickValue.setValue( pickNamesList );
      }
      else
      {
         pickValue = new ConfigProperty( "_pickItems", pickNamesList, 2 );
         m_state.add( "model", pickValue, 1 );
      }

      getRoot().set( "_pickItems", pickNamesList );

      getRoot().set( "_picks", pickIdList );
   }

   /**
    * Must be called after doWalk, because the queue is filled during traversal and cleared when it
    * starts. Items run in queue order; handleSubConfiguration turns most failures into messages,
    * so the loop goes on to the next item. Begin, end and elapsed-millisecond lines are logged
    * only when the queue is non-empty and logging is on.
    */
   public void handleSubConfigurations( IState state ) throws SelnoliaException
   {
      long start = System.currentTimeMillis();
      if( m_subConfigurations.size() > 0 && m_state.getLog() != null )
         m_state.log("Firing Rules in Attached Subconfigurations:begin");

      for( int i=0; i < m_subConfigurations.size(); i++ )
      {
         IItemBean item = (IItemBean)m_subConfigurations.get( i );

         handleSubConfiguration( item, state );
      }

      if( m_subConfigurations.size() > 0 && m_state.getLog() != null )
      {
         long diff = System.currentTimeMillis() - start;
         m_state.log("Firing Rules in Attached Subconfigurations:end");
         m_state.log("took " + diff + "ms.");
      }
   }

   /**
    * Takes the user value from the "uev" plus id pick, treating a blank value as none. When there
    * is none and UI: SUPPRESS UEV NONE VALUE is "yes" or "true", it falls back to UI: UEV MIN
    * VALUE as text, for example 2.0 gives "2.0", or else to the first allowed UEV value. The value
    * is set only when the item is picked with a positive quantity.
    */
   public int handleUEVOptionItem( IOptionItemBean oi )
   {
      String currentPath = oi.getFullName();
      IProperty propVal = null;
      String value = (String)m_picks.get( "uev" + oi.getId() );
      String supress = null;

      try
      {
         supress = oi.getStringProperty( "UI: SUPPRESS UEV NONE VALUE" );
      }
      catch( BadTypeException bte ) { supress = null; }
      
      if( value != null && value.trim().length() == 0 )
         value = null;

      if( value == null && 
          supress != null &&
          ( supress.equalsIgnoreCase("yes") ||
            supress.equalsIgnoreCase("true") ) )
      {
         Double minVal = null;
         try { minVal = oi.getNumericProperty( "UI: UEV MIN VALUE" ); }
         catch( BadTypeException ex ) { minVal = null; }

         if( minVal != null )
         {
            value = minVal.toString();
         }
         else if( oi.hasAllowedUEVValues() )
         {
            ArrayList list = oi.getAllowedUEVValues();
            if( list != null && list.size() > 0 )
               value = list.get( 0 ).toString();
         }
      }

      if( isSelected( oi.getId() ) > 0 && value != null )
      {
         oi.setUEVSelection( value );
      }

      return 0;
   }

   public int onOptionClass( IOptionClassBean oc )
   {
      return 0;
   }

   /**
    * Acts only on option items whose parent option class has control type 6. The item's "uev" pick
    * is always consumed from the remaining picks, but the value is applied and assigned only when
    * not reapplying. If the item was picked, its value property is copied into the state at the
    * path named by UI: UEV ASSIGNMENT PROPERTY.
    */
   public int onOptionItem( IOptionItemBean oi )
   {
      IOptionClassBean ocb = (IOptionClassBean)getParent();
      boolean trans = false;

      if( ocb != null &&
          ocb.getControlType() == 6 &&
          m_remainingPicks != null )
      {
         m_remainingPicks.remove( "uev" + oi.getId() );
      }

      if( ocb != null &&
          ocb.getControlType() == 6 &&
          !m_reapplyPicks )
      {
         ConfigProperty propVal = null;
         String value = null;
		 
         // trans records whether the value property for the item's UEV type was missing before any
         // selection is set, so a property created for the selection is later marked transient.
         if( oi.getUEVType() == 1 &&
             !oi.getProperties().exist( "UI: UEV NUMERIC VALUE" ) )
            trans = true;
         else if( oi.getUEVType() == 0 &&
                  !oi.getProperties().exist( "UI: UEV STRING VALUE" ) )
            trans = true;
         else if( oi.getUEVType() == 3 &&
                  !oi.getProperties().exist( "UI: UEV INTEGER VALUE" ) )
            trans = true;
         else if( oi.getUEVType() == 6 &&
                  !oi.getProperties().exist( "UI: UEV DATE VALUE" ) )
            trans = true;

         // For a picked item, the pick value overwrites the current selection; without a "uev"
         // entry, value stays null and the assignment below is skipped.
         if( isSelected( oi.getId() ) > 0 )
         {
            if( ( value = (String)m_picks.get( "uev" + oi.getId() ) ) != null ) 
               oi.setUEVSelection( value );
         }
         else
            value = oi.getUEVSelection();

         // Runs only for picked items; for them, value is non-null only when the picks carried a
         // "uev" entry.
         if( isSelected( oi.getId() ) > 0 && value != null )
         {
            String assign = null;
            
            try
            {
               // A non-string assignment property throws BadTypeException, which is caught below
               // and only logged.
               assign = oi.getStringProperty( "UI: UEV ASSIGNMENT PROPERTY" );

               // suppress the UEV None value if we have a min.
               String supress = null;

               supress = oi.getStringProperty( "UI: SUPPRESS UEV NONE VALUE" );
               if( supress != null &&
                   ( supress.equalsIgnoreCase("yes") ||
                     supress.equalsIgnoreCase("true") ) )
               {
                  String curValue = oi.getUEVSelection();

                  if( curValue == null ||
                      curValue.length() == 0 )
                  {
                     Double minVal = oi.getNumericProperty( "UI: UEV MIN VALUE" );

                     if( minVal != null )
                     {
                        oi.setUEVSelection( minVal.toString() );
                     }
                     else if( oi.hasAllowedUEVValues() )
                     {
                        ArrayList list = oi.getAllowedUEVValues();
                        if( list != null && list.size() > 0 )
                        {
                           value = (String)list.get( 0 );
                           oi.setUEVSelection( value );
                        }
                     }
                  }
               }

               // UEV types other than 1, 0, 3 and 6 leave propVal null, so no assignment is made.
               if( oi.getUEVType() == 1 )
                  propVal = (ConfigProperty)oi.getProperties().get( "UI: UEV NUMERIC VALUE" );
               else if( oi.getUEVType() == 0 )
                  propVal = (ConfigProperty)oi.getProperties().get( "UI: UEV STRING VALUE" );
               else if( oi.getUEVType() == 3 )
                  propVal = (ConfigProperty)oi.getProperties().get( "UI: UEV INTEGER VALUE" );
               else if( oi.getUEVType() == 6 )
                  propVal = (ConfigProperty)oi.getProperties().get( "UI: UEV DATE VALUE" );
              
               if( trans && propVal != null )
                  propVal.setTransient();

               if( propVal != null && assign != null )
               {
                  IModelBean model = (IModelBean)getRoot();
                  int idx = 0;
                  String currentPath = getCurrentPath();

                  // The item is picked with its own quantity, or 1 when that is 0 or less, before
                  // its value is assigned.
                  if( oi.getQuantity() > 0 )
                     selectItem( currentPath, oi, oi.getQuantity(), getParent() );
                  else
                     selectItem( currentPath, oi, 1, getParent() );

                  // "*." is relative to the model, and a leading "." is relative to the option
                  // item. For example, model "Server" and "*.cpu.Speed" give "Server.cpu.Speed",
                  // which then splits at the last dot into path "Server.cpu" and property "Speed".
                  if( assign.startsWith( "*." ) )
                     assign = model.getFullName() + assign.substring( 1 );
                  else if( assign.startsWith( "." ) )
                     assign = oi.getFullName() + assign;

                  if( ( idx = assign.lastIndexOf( "." ) ) >= 0 )
                  {
                     String path = assign.substring( 0, idx );
                     String prop = assign.substring( idx + 1 );

                     IItemBean anItem = model.getObject( path );
                     ConfigProperty newProp = null;
                     int count = 1;
							

                     // Integer values are stored as numeric doubles of type 1, so an Integer 4
                     // becomes 4.0.
                     if( propVal.getType() == 3 )
                     {
                        Integer v = (Integer)propVal.getValue();
                        newProp = new ConfigProperty( prop, new Double( v.intValue() ), 1 );
                     }
                     else
                        newProp = new ConfigProperty( prop, propVal.getValue(), propVal.getType() );

                     if( oi != null &&
                         !oi.getProperties().exist( prop ) )
                     {
                        newProp.setTransient();
                     }

                     // When the target item exists and the state already holds entries under its
                     // path, an existing assign entry gets the new property. Otherwise the
                     // property is added with the target's quantity as count, or 1 (0 when that
                     // quantity is 0) under CONFIG: SUPPRESS QTY EXPANSION. The option item also
                     // receives a copy.
                     if( anItem != null )
                     {
                        ArrayList props = m_state.getMatchingProperties( path + ".*" );
		 
                        if( props != null && props.size() > 0 )
                        {
                           if( m_state.exists( assign ) )
                           {
                              IStateEntry se = m_state.getStateEntry( assign );
                              se.setProperty( newProp );

                        		if( !oi.getProperties().exist( newProp.getName() ) )
                        			newProp.setTransient();
                        			
                              oi.set( newProp );
                           }
                           else
                           {
                              // For example, a target quantity of 3 gives count 3, or 1 when qty
                              // expansion is suppressed.
                              count = anItem.getQuantity();
      									try
      									{
         									String suppressQtyExpansion = null;
         									suppressQtyExpansion = anItem.getStringProperty("CONFIG: SUPPRESS QTY EXPANSION");
         									if( suppressQtyExpansion != null &&
             									( suppressQtyExpansion.equalsIgnoreCase("true") ||
                 								suppressQtyExpansion.equalsIgnoreCase("yes") ) )
         									{
            									count = count > 0 ? 1 : 0;
         									}
      									}
      									catch( Exception e ) { }
                              m_state.add( path, newProp, count );

                        		if( !oi.getProperties().exist( newProp.getName() ) )
                        			newProp.setTransient();
                        			
                              oi.set( newProp );
                           }
                        }
                        else
                        {
                           // No entries yet under the target path: add with the target quantity,
                           // reduced to 1 or 0 when qty expansion is suppressed.
                           count = anItem.getQuantity();
      								try
      								{
         								String suppressQtyExpansion = null;
         								suppressQtyExpansion = anItem.getStringProperty("CONFIG: SUPPRESS QTY EXPANSION");
         								if( suppressQtyExpansion != null &&
             								( suppressQtyExpansion.equalsIgnoreCase("true") ||
                 							suppressQtyExpansion.equalsIgnoreCase("yes") ) )
         								{
            								count = count > 0 ? 1 : 0;
         								}
      								}
      								catch( Exception e ) { }
                           m_state.add( path, newProp, count );

                     		if( !oi.getProperties().exist( newProp.getName() ) )
                     			newProp.setTransient();
                     			
                           oi.set( newProp );
                        }
                     }
                     else
                     {
                        // The path names no item in the model, so the property is added once.
                        m_state.add( path, newProp, 1 );

                  		if( !oi.getProperties().exist( newProp.getName() ) )
                  			newProp.setTransient();
                  			
                        oi.set( newProp );
                     }
                  }
                  else
                  {
                     // the assignment expression is just the property name
                     // add a local variable
   		 	    	      String path = oi.getFullName();
                     // Without a dot the property is local to the option item and is stored at its
                     // own path, with the option item's quantity as count.
                     String prop = assign;
                     ConfigProperty newProp = null;

                     // check to see if the property exists
                     ArrayList props = m_state.getMatchingProperties( path + ".*" );

                     // Convert integers to numerics
                     assign = path + "." + prop;
                     if( propVal.getType() == 3 )
                     {
                        Integer v = (Integer)propVal.getValue();
                        newProp = new ConfigProperty( prop, new Double( v.intValue() ), 1 );
                     }
                     else
                        newProp = new ConfigProperty( prop, propVal.getValue(), propVal.getType() );

                     if( oi != null &&
                         !oi.getProperties().exist( prop ) )
                     {
                        newProp.setTransient();
                     }

                     // Same replace-or-add rule as for a dotted path, but the count comes from the
                     // option item itself.
                     if( props != null && props.size() > 0 )
                     {
                        if( m_state.exists( assign ) )
                        {
                           IStateEntry se = m_state.getStateEntry( assign );
                           se.setProperty( newProp );

                     		if( !oi.getProperties().exist( newProp.getName() ) )
                     			newProp.setTransient();

                           oi.set( newProp );
                        }
                        else
                        {
								   int count = oi.getQuantity();
	      							try
   	   							{
      	   							String suppressQtyExpansion = null;
      	   							suppressQtyExpansion = oi.getStringProperty("CONFIG: SUPPRESS QTY EXPANSION");
         								if( suppressQtyExpansion != null &&
             								( suppressQtyExpansion.equalsIgnoreCase("true") ||
                 							suppressQtyExpansion.equalsIgnoreCase("yes") ) )
         								{
            								count = count > 0 ? 1 : 0;
         								}
      								}
      								catch( Exception e ) { }

                           m_state.add( path, newProp, count );

                     		if( !oi.getProperties().exist( newProp.getName() ) )
                     			newProp.setTransient();

                           oi.set( newProp );
                        }
                     }
                     else
                     {
							   // No entries yet under the option item's path: add with its
							   // quantity, reduced to 1 or 0 when qty expansion is suppressed.
							   int count = oi.getQuantity();
      						try
   	   						{
      	   						String suppressQtyExpansion = null;
      	   						suppressQtyExpansion = oi.getStringProperty("CONFIG: SUPPRESS QTY EXPANSION");
         							if( suppressQtyExpansion != null &&
             							( suppressQtyExpansion.equalsIgnoreCase("true") ||
                 						suppressQtyExpansion.equalsIgnoreCase("yes") ) )
         							{
            							count = count > 0 ? 1 : 0;
         							}
      							}
      							catch( Exception e ) { }

                        m_state.add( path, newProp, count );

                  		if( !oi.getProperties().exist( newProp.getName() ) )
                  			newProp.setTransient();

                        oi.set( newProp );
                     }
                  }
               }
            }
            catch( BadTypeException bte )
            {
               // UI: UEV Assignment property is the wrong type, ignore
               log.info( "UI: UEV ASSIGNMENT PROPERTY is the wrong type, it should be string" );
            }
            catch( SelnoliaException ce )
            {
               // unable to retrieve model, ignore
               log.info( "Unable to retrieve an object from the model" );
            }
        	}
		}

      return 0;
   }

   /**
    * Returns the Integer quantity picked for the id, or 0 when it is absent; values under plain id
    * keys must be Integers. A value of -2 is replaced by the default from getItemQty for the
    * current item and parent. For example, picks {"17": 3} give 3 for node 17.
    */
   protected int isSelected( int nodeNumber )
   {
      String id = String.valueOf( nodeNumber );
      if( m_picks != null && m_picks.containsKey( id ) )
      {
      	Integer quantity = (Integer)m_picks.get( id );
      	int v = quantity.intValue();
      	if( v == -2 )
      	{
            v = getItemQty( null, null );
      	}

         return v;
      }
      else
         return 0;
   }

   /**
    * Starts at 1. A parent of type 1 with allowed values uses the first one, raised to at least 1.
    * An item of type 2 then overrides that with UI: MIN QUANTITY, or else the first value of UI:
    * POPUP-QTY ALLOWED VALUES, also raised to at least 1. For example, parent allowed values
    * starting at 0 give 1, and a minimum of 3 then gives 3. Null arguments mean the walker's
    * current item and parent.
    */
   private int getItemQty( IItemBean item, IItemBean parent )
   {
   	IItemBean parentItem = null;
   	IItemBean thisItem = null;
      int v = 1;

      if( item == null ) 
      	thisItem = getCurrentItem();
      else
      	thisItem = item;
      	
      if( parent == null )
      	parentItem = getParent();
      else
      	parentItem = parent;

      if( parentItem.getType() == 1 )
      {
			OptionClassBean ocb = (OptionClassBean)parentItem;
			ArrayList allowedValues = ocb.getAllowedValues();
			if( allowedValues != null )
			{
			  	Integer firstValue = (Integer)allowedValues.get(0);
			  	v = Math.max( firstValue.intValue(), 1 );
			}
      }

		if( thisItem.getType() == 2 )
      {
			// A BadTypeException on either property leaves the value taken from the parent.
			try
			{
				Double minVal = thisItem.getNumericProperty( "UI: MIN QUANTITY" );
				String valuesStr = thisItem.getStringProperty( "UI: POPUP-QTY ALLOWED VALUES" );
				ArrayList allowedValues = parseQtyValues( valuesStr );
				if( minVal != null )
				{
					v = Math.max( minVal.intValue(), 1 );
				}
				else if( allowedValues != null )
				{
					v = Math.max( ((Integer)allowedValues.get(0)).intValue(), 1 );
				}
			}
			catch( BadTypeException e )
			{
			}
      }

      return v;
   }

   /**
    * Parses comma-separated integers and inclusive ranges, with an optional leading minus on the
    * first bound. For example "1,3-5" gives [1, 3, 4, 5] and "-3-1" gives -3 to 1. A null or empty
    * string gives null.
    */
   private ArrayList parseQtyValues( String values )
   {
      ArrayList retVals = null;
	
   	if( values != null && values.length() > 0 )
      {
      	StringTokenizer str = new StringTokenizer( values, "," );
      	retVals = new ArrayList( values.length() );
         while( str.hasMoreTokens() )
         {
            String token = str.nextToken().trim();
            int index;

            // Searching for the range dash from index 1 keeps a leading minus sign from being read
            // as the separator.
            if( token.startsWith("-") )
               index = token.indexOf("-", 1);
            else
            	index = token.indexOf("-");

            if( index > 0 )
            {
               String left = token.substring( 0, index ).trim();
               String right = token.substring( index + 1 ).trim();
               int from = Integer.parseInt( left );
               int to   = Integer.parseInt( right );
               for( int i=from; i <= to; i++ )
               {
                  retVals.add( new Integer( i ) );
               }
            }
            else
            {
               int v = Integer.parseInt( token );
               retVals.add( new Integer( v ) );
            }
         }
      }

		return retVals;
   }

   /**
    * Runs only when the option class has no selected children. found is never set, so the loop
    * visits every child. With an "expand" behavior each child is selected; otherwise only entitled
    * default children are, since && binds tighter than ||. Quantities come from getItemQty, and a
    * child of type 1 is expanded in turn.
    */
   public void expandChildren( OptionClassBean oc )
      throws SelnoliaException
   {
      String currentPath = oc.getFullName();
      boolean found = false;
      IItemBean child = null;
      ArrayList children = oc.getChildren();
      String behavior = OptionClassControls.getControlBehavior( oc.getControlName() );

      if( oc.getSelectedChildren() <= 0 )
      {
         for( int i=0; i < children.size() && !found; i++ )
         {
            child = (IItemBean)children.get( i );
            if( behavior != null && behavior.indexOf( "expand" ) >= 0 ||
                child.getIsDefaultItem() && child.getEntitlement() )
            {
               selectItem( currentPath + "." + child.getName(),
                           child,
                           getItemQty( child, oc ),
                           oc );

               if( child.getType() == 1 )
               {
                  expandChildren( (OptionClassBean)child );
               }
            }
         }
      }
   }

   /**
    * A selected option class with no selected children gets its defaults expanded on exit, unless
    * the picks contain its id plus "none". For example, id 42 with a "42none" key stays empty.
    */
   public int onItemExit( IItemBean item )
      throws SelnoliaException
   {
      int ret = 0;
      String currentPath = item.getFullName();
      
      if( item.getType() == 1 )
      {
      	if( item.getIsSelected() )
      	{
	        	String controlName = Integer.toString( item.getId() ) + "none";
	        	OptionClassBean oc = (OptionClassBean)item;
	        	Object o = m_picks.get( controlName );

	        	if( oc.getSelectedChildren() == 0 &&
	        	    ( m_picks == null ||
						  m_picks.size() == 0 ||
	        		  o == null ) )
	        	{
	        		expandChildren( oc );
	        	}
	        }
      }
		
		return ret;
	}
		
   /**
    * Decides each item's quantity from depth, parent control behavior, picks and defaults, then
    * selects it or zeroes it. Nested configurations are checked for errors, applied as nested
    * properties once per state, or queued for handleSubConfigurations.
    */
   public int onItemEntry( IItemBean item )
      throws SelnoliaException
   {
      OptionClassBean ocb = null;
      String iId = Integer.toString( item.getId() );
      String currentPath = item.getFullName();
      String subItemProps = null;
      String subItemConfig = null;
      int qty = 0;
      double ratio = item.getRatio();
		// Check if we should validate sub-models
		String validateSubmodelsString = item.getStringProperty( "CONFIG: VALIDATE SUBMODEL" );
		boolean validateSubmodels = false;
      String behavior = "";

      // is item orderable?
      if( !item.getEntitlement() ||
          ( item.getStartDate() > 0 &&
            item.getStartDate() > m_currTime ) ||
          ( item.getEndDate() > 0 &&
            item.getEndDate() < m_currTime ) )
      {
         // remove from remaining picks set so that single level picks
         // can keep track of what has really been picked.
         String sid = "" + item.getId();
         if( m_remainingPicks != null )
         m_remainingPicks.remove( sid );

			return 1;
      }
      else
      {
         // Behavior is looked up only under a selected option class; otherwise it stays "", which
         // matches neither the "entry" nor the "expand" branch below.
         if( getParent().getType() == 1 &&
             getParent().getIsSelected() )
         {
            ocb = (OptionClassBean)getParent();
            behavior = m_holder.getControlBehavior( ocb.getControlName() );
         }
      }

		if( validateSubmodelsString != null &&
		    ( validateSubmodelsString.equalsIgnoreCase("yes") ||
		      validateSubmodelsString.equalsIgnoreCase("true" ) ) )
		{
			validateSubmodels = true;
		}

		// When sub-models are validated, a selected sub-configuration is
		// not applied here, just cached for later.
		if( ( subItemConfig = item.getNestedConfiguration() )
			 != null && subItemConfig.trim().length() > 0 && validateSubmodels )
		{
			subItemConfig = item.getNestedConfiguration();
			if( isSelected( item.getId() ) > 0 &&
			    !m_subConfigurations.contains( item ) )
			{
				m_subConfigurations.add( item );
			}
		}
		
      // Parsed whether or not the item is selected; only messages whose type is "error" are
      // copied, as type 2 messages on the item.
      if( ( subItemConfig = item.getNestedConfiguration() )
          != null &&
		    subItemConfig.trim().length() > 0 )
      {
         IConfiguredItem subConfigParser = (IConfiguredItem)OMWrapper.getObject( IConfiguredItem.class );
         ILineItemContainer container =
            subConfigParser.parse( subItemConfig );

         IItemBean root = getRoot();
         IModelBean model = (IModelBean)root;

         if( container.getHasErrors() )
         {
            ArrayList messages = container.getMessages();

	            for( int i=0; i < messages.size(); i++ )
	            {
	               IMessage msg = (IMessage)messages.get( i );

	               if( msg.getType().equalsIgnoreCase( "error" ) )
	               {
	                  MessageBean mb = new MessageBean( item, 
                                                       model.getParentObject( item.getId() ),
                                                       2,
	                                                    msg.getMessage() );
	                  addMessage( model, item, mb );
	               }
	            }
         }
      }

      // Tested in order, so the first match wins: depth 1 or less gives 1; an "entry" or "expand"
      // behavior gives the picked quantity or 1; a parent of type 0 gives 1; a picked item gives
      // its quantity only under a selected parent, else 0; a selected option class of control type
      // 5 gives 1; anything else gives 0. For example, pick "17" = 3 under an unselected parent
      // with no behavior gives 0.
      if( getModelDepth() <= 1 )
      {
          qty = 1;
      }
      else if( behavior != null &&
          ( ocb = (OptionClassBean)getParent() ) != null &&
          behavior.indexOf("entry") >= 0 )
      {
         if( ( qty = isSelected( item.getId() ) ) <= 0 )
         {
               qty = 1;
         }
      }
      else if( behavior != null &&
          ( ocb = (OptionClassBean)getParent() ) != null &&
          ( behavior.indexOf("expand") >= 0 ) )
      {
         if( ( qty = isSelected( item.getId() ) ) <= 0 )
         {
            qty = 1;
         }
      }
      else if( getParent().getType() == 0 )
      {
         qty = 1;
      }
      else if( m_picks == null && item.getIsDefaultItem() )
      {
        qty = getItemQty( null, null );
      }
      else if( isSelected( item.getId() ) > 0 )
      {
         if( getParent() != null &&
             getParent().getIsSelected() ) 
         {
            qty = isSelected( item.getId() );
         }
         else
            qty = 0;
      }
      else if( getParent() != null &&
               getParent().getType() == 1 &&
               ( ocb = (OptionClassBean)getParent() ) != null &&
               ocb.getControlType() == 5 &&
               ocb.getIsSelected() )
      {
	 qty = 1;
      }
      else
      {
         qty = 0;
      }

		// When reapplying, an unselected item keeps its quantity, so the starting state's
		// quantities survive.
		if( qty == 0  )
		{
			if( !m_reapplyPicks )
				item.setQuantity( 0 );
		}
		else
			selectItem( currentPath, item, qty );

      // Nested properties are parsed into the state once per state, guarded by the
      // _nestedPropertiesApplied marker, and skipped for the CallerId item when usage is 4. A
      // parse failure is ignored and the marker is still added.
      if( ( qty > 0 ) &&
          ( subItemProps = item.getNestedProperties() ) != null &&
          subItemProps.trim().length() > 0 &&
          !( m_usage == 4 &&
             item.getId() == m_subconfigId ) )
      {
         if( !m_state.exists( item.getFullName() + "._nestedPropertiesApplied" ) )
         {
            NestedProperties parser = new NestedProperties( item );
            try
            {
               parser.parse( subItemProps, (ConfigState)m_state );
            }
            catch( ICCException e ) { }
            m_state.add( item.getFullName(), new ConfigProperty( "_nestedPropertiesApplied", new Double( 1.0 ), 1 ), 1 );
         }
      }
		else if( qty > 0 &&
		         ( subItemConfig = item.getNestedConfiguration() )
		         != null &&
		         subItemConfig.trim().length() > 0 )
		{
			// add it to the sub configuration pile for later validation
			subItemConfig = item.getNestedConfiguration();
			// A selected item with a nested configuration but no nested properties is queued for
			// handleSubConfigurations.
			m_subConfigurations.add( item );
		}

		return 0;
   }

   /**
    * At debug level only, logs each value with a four-digit zero-padded index, such as "0007"
    * followed by the value.
    */
   private void dump( Map picks )
   {
      if( picks != null &&
          log.isDebugEnabled() )
      {
	  Iterator keys = picks.keySet().iterator();
	  int i=0;
	  while( keys.hasNext() )
	  {
	     String key = (String)keys.next();
	     Object v = picks.get( key );
	     String num  = "" + i++;
	     while( num.length() < 4 )
	  	 num = "0" + num;
	     log.debug( num + " " + v );
	  }
       }
   }

   /**
    * Returns the picks no item consumed, or null when no map was set or every pick was used.
    */
   public Map getRemainingPicks()
   {
       dump( m_remainingPicks );

       if( m_remainingPicks != null &&
	   m_remainingPicks.size() > 0 )
          return m_remainingPicks;
       else
          return null;
   }
}
