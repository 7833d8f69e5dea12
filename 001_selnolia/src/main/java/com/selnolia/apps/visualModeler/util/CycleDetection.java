/*
 * Finds cycles among models that use one another as subassemblies, by a depth-first walk from a
 * root model. One stack holds the ids on the current path and itemStack holds the items that led
 * from each id to the next, so itemStack stays one entry shorter because the root has no item.
 * When a subassembly id is already on the path, the items from that point on, plus the current
 * item, are recorded as a CycleDetected. The public detectCycle seeds the path with the root's id
 * and returns the cycles found, or null when there are none.
 */
package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.ItemsBean;
import com.selnolia.bean.simple.ItemsListBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CycleDetection
{
    private static final Logger log = LogManager.getLogger( CycleDetection.class );
    /**
     * Shared by every call on an instance, so one instance should run one detection at a time;
     * itemStack.get(j) is the item that led to stack entry j+1.
     */
    Stack itemStack = new Stack();
    
    
   /**
    * Reads the items of the model's latest version and keeps only the first item for each
    * subassembly key. Each subassembly not on the current path is then searched recursively; one
    * already on the path adds a cycle to errors.
    */
   private void detectCycle(ArrayList errors, Stack stack, IBizModel model)
      throws ICCException
   {

	ItemsListBean ilb=(ItemsListBean)OMWrapper.getObject(ItemsListBean.class);
	DataContext dc=new DataContext();
	// Query the items of the model's latest version by item type
	List values = new ArrayList();
	values.add(new Long(6L).toString());
	values.add(new Long(7L).toString());
	values.add(new Long(5L).toString());	
	IDsQuery query=QueryHelper.newWhereClause("ItemType",DsQueryOperators.EQUALS,values);
	query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "VersionKey", DsQueryOperators.EQUALS, model.getLatestVersionId());
	ilb.restore(dc,query);
	HashMap subassemblyMap = new HashMap();
	ArrayList subassemblyList = new ArrayList();
	
	ListIterator li = ilb.getIterator();
	while(li.hasNext())
	{
		ItemsBean itemBean=(ItemsBean)li.next();
		
		if(subassemblyMap.get(itemBean.getSubassemblyKey()) == null)
		{
			IBizItem bizItem = (IBizItem)OMWrapper.getObject(IBizItem.class);
			bizItem.setItemBean(itemBean);
			subassemblyList.add(bizItem);
			IBizModel subassm = (IBizModel) OMWrapper.getObject(IBizModel.class,itemBean.getSubassemblyKey());
			subassemblyMap.put(itemBean.getSubassemblyKey(), subassm);
		}
	}
	
	CycleDetected cdetected = new CycleDetected();
	
	for (int i = 0; i < subassemblyList.size(); i++)
      {

    	 IBizItem anItem = (IBizItem)subassemblyList.get(i);
         IBizModel subassm = (IBizModel)subassemblyMap.get(anItem.getSubassemblyId());
		 int conflictNode;         
         // The path is checked with equals, and only the current path counts, so a subassembly
         // reached by two separate routes is walked twice but is not reported as a cycle.
         if ((conflictNode=stack.indexOf(anItem.getSubassemblyId())) < 0)         	
         {   
            stack.push(anItem.getSubassemblyId());
            itemStack.push(anItem);
            detectCycle(errors, stack, subassm);
            
            // Popping after the recursion keeps both stacks limited to the current path for the
            // next sibling.
            stack.pop();
            itemStack.pop();
         }
         else
         {         	
         	cdetected = new CycleDetected();
         	for(int j=conflictNode;j< stack.size() - 1; j++)
			{
        	IBizItem it = (IBizItem)itemStack.get(j);
        	
        	IBizModel subassemb1yItem = (IBizModel)OMWrapper.getObject(IBizModel.class, it.getSubassemblyId());
			String itemPath = it.getPath();
			String modelPath = it.getMGPath();
			String subassemblyName = subassemb1yItem.getName();
			 			
        	// The model path is the part of the MG path before the item's path, minus one
        	// separator: MG path "root/sub/item" with path "item" gives "root/sub". If the item's
        	// path is not found, substring throws and detection stops in the public method's
        	// catch.
        	cdetected.add ( new CycleNode (itemPath,modelPath.substring(0,modelPath.indexOf(itemPath)-1), subassemblyName));  
			}
        	
        	
            // Closes the cycle with the item whose subassembly is already on the path.
            cdetected.add( new CycleNode (anItem.getPath(),anItem.getMGPath().substring(0,anItem.getMGPath().indexOf(anItem.getPath())-1), subassm.getName())); 
            errors.add( cdetected );
         
         	
         }
      }
   }

   
   

   public ArrayList detectCycle(IBizModel model)
   {
	  Stack modelStack = new Stack();
      ArrayList errors = new ArrayList();
      modelStack.push(model.getId());

      try
      {
    	 
         detectCycle(errors,modelStack,model);
      }catch(Exception e)
      {
         // Cycles found before the exception are still returned.
         log.error("Exception occured while detecting cycle " + e);
      }

     return errors.size() > 0 ? errors : null;
   }
	
}
