package com.selnolia.reference.apps.advisor.bean;

import com.selnolia.api.appservices.productService.IBizCondition;
import com.selnolia.api.appservices.productService.IBizFilter;
import com.selnolia.api.appservices.productService.IBizFilterList;
import com.selnolia.api.appservices.productService.IBizQueryPageXCondition;
import com.selnolia.api.appservices.productService.IBizQueryPageXConditionList;
import com.selnolia.api.appservices.productService.IComparableBean;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.appservices.advisorServices.Path;
import com.selnolia.appservices.advisorServices.State;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds a query page's conditions, paging values, breadcrumbs and the question/answer list built
 * from an advisor path.
 */
public class PresConditionSetBean implements Serializable
{
    // Log creation
    private static final Logger log = LogManager.getLogger( PresConditionSetBean.class );
    private Long queryPageKey = null;
    private String queryPageName = null;
    private List conditions = null;
    private Long columnFactor = null;
    /**
     * pathIndex starts at 0 and showProductList at 1; the other references stay null until set.
     */
    private Long pathIndex = new Long(0);
    private int lastPage = 0;
    private int firstPage = 0;
    private int showProductList = 1;
    private List crumbs = null;
    private List questionsAnswers = null;

    public PresConditionSetBean()
    {
    }

    public Long getQueryPageKey()
    {
        return queryPageKey;
    }

    public void setQueryPageKey( Long key )
    {
        queryPageKey = key;
    }

    public void setQueryPageName( String name )
    {
        queryPageName = name;
    }

    public String getQueryPageName()
    {
        return queryPageName;
    }

    public void setColumnFactor( Long factor )
    {
        columnFactor = factor;
    }

    public Long getColumnFactor()
    {
        return columnFactor;
    }

    public void setPathIndex( Long index )
    {
        pathIndex = index;
    }

    public Long getPathIndex()
    {
        return pathIndex;
    }

    /**
     * conditions is null until setConditions is called, so this and sort() throw
     * NullPointerException before that.
     */
    public int getConditionsCount()
    {
        return conditions.size();
    }

    public List getConditions()
    {
        return conditions;
    }

    public void setConditions( List conds )
    {
        conditions = conds;
    }

    public void setLastPage( int page )
    {
        lastPage = page;
    }

    public int getLastPage()
    {
        return lastPage;
    }

    public void setFirstPage( int page )
    {
        firstPage = page;
    }

    public int getFirstPage()
    {
        return firstPage;
    }

    public void setShowProductList( int show )
    {
        showProductList = show;
    }

    public int getShowProductList()
    {
        return showProductList;
    }

    public void setCrumbs( List cr )
    {
        crumbs = cr;
    }

    public List getCrumbs()
    {
        return crumbs;
    }

    public void setQuestionsAnswers( List qas )
    {
        questionsAnswers = qas;
    }

    public List getQuestionsAnswers()
    {
        return questionsAnswers;
    }

    /**
     * Every element must be Comparable with the others, or Collections.sort throws
     * ClassCastException.
     */
    public void sort()
    {
        // sort the list of conditions in their natural order
        Collections.sort( conditions );
    }

    /**
     * Builds one PresQABean per distinct question text in each state. Questions come in first-seen
     * order, and each answer list is sorted by sequence id and turned into filter texts. States
     * with null or empty filters add nothing. qaht is rebuilt per state, so a question found in
     * two states produces two beans.
     */
    public List getQAs( Path path ) throws ICCException
    {
        // get the filter bean list object
        IBizFilterList fbl = ( IBizFilterList ) OMWrapper.getObjectByName( "com.selnolia.api.appservices.productService.IBizFilterList" );

        // this is the list of the question/answers objects we need to create
        List qas = new ArrayList();

        // get the list of the states
        List states = path.getStates();

        // loop in the states to gather question/answer pairs
        for ( int i=0; i<states.size(); i++ )
        {
           // create a hashtable for the question/answers pairs
           LinkedHashMap qaht = new LinkedHashMap();

           // get the guided selling state bean
           State gs = ( State )states.get( i );

           // get the answers
           List filters = gs.getFilters();

           // check if answers exist
           if ( ( filters != null ) && ( filters.size() > 1 ) )
           {
              // a hashtable for condition keys and sequence ids
              LinkedHashMap csht = new LinkedHashMap();

              // get the query page key
              Long queryPageKey = gs.getCurrQueryPageKey();
              if ( log.isDebugEnabled() ) log.debug( "Query page key: " + queryPageKey.intValue() );

              // get the query page / condition bean list object
              IBizQueryPageXConditionList qpcbl = ( IBizQueryPageXConditionList ) OMWrapper.getObjectByName( "com.selnolia.api.appservices.productService.IBizQueryPageXConditionList" );

              // restore the the list for this query page key
              qpcbl.restoreByQueryPageKey( queryPageKey );

              // get the list
              Iterator itr = qpcbl.getIterator();

              // iterate in the list
              while ( itr.hasNext() )
              {
                 // get the query page / condition bean
                 IBizQueryPageXCondition qpcb = ( IBizQueryPageXCondition )itr.next();

                 // get the condition key assigned to this bean
                 Long conditionKey = qpcb.getConditionKey();

                 // get the sequence id for this bean
                 Long sequenceId = qpcb.getSequenceId();

                 if ( log.isDebugEnabled() )
                 {
                    log.debug( "Condition key: " + conditionKey.intValue() );
                    log.debug( "Sequence id: " +sequenceId.intValue() );
                 }

                 // add the condition key-sequence id pair to the hashtable
                 csht.put( conditionKey, sequenceId );
              }

              // csht maps condition key to sequence id. A repeated condition key keeps its first
              // position but takes the later sequence id.
              if ( log.isDebugEnabled() ) log.debug( "*-* Hashtable population successful *-*" );

              // a linked hashmap that keeps the insertion order and not the natural order (key, value)
              LinkedHashMap sortedMap = new LinkedHashMap();

              // sort the hashtable based on values in ascending order
              sortedMap = sort( csht );

              if ( log.isDebugEnabled() ) log.debug( "*-* Sorting successful *-*" );

              // iterate in the sorted map
              Iterator itr1 = sortedMap.keySet().iterator();

              // Conditions are visited in the order sort() produced, so questions first enter qaht
              // in that order. Filters are matched to a condition by comparing int values of the
              // keys.
              while ( itr1.hasNext() )
              {
                // get the key - condition key-value - sequence id pair
                Long condKey = ( Long )itr1.next();

                // create a condition bean
                IBizCondition cb = ( IBizCondition ) OMWrapper.getObjectByName( "com.selnolia.api.appservices.productService.IBizCondition" );

                // set the condition's key
                cb.setConditionKey( condKey );

                // restore the condition
                cb.restoreAndReturnBoolean();

                // for each condition get its filter bean
                for ( int j=0; j<filters.size(); j++ )
                {
                   // get the filter bean
                   IBizFilter fb = ( IBizFilter )filters.get( j );

                   // get the condition key assigned to this filter
                   if ( fb.getConditionKey().intValue() == condKey.intValue() )
                   {
                      // use the condition question text as the hashtable key
                      String ct = cb.getQuestionText();

                      // check if a question for an answer already exists
                      List ans = ( List )qaht.get( ct );
                      // Questions are keyed by text, so different conditions with the same
                      // question text share one answer list. contains() drops a filter already
                      // present by equals.
                      if ( ans == null) // no answer for the question exist
                      {
                         // create a new answers array
                         ans = new ArrayList();
                         // add filter to filter bean list
                         ans.add( fb );
                      }
                      else
                      {
                         fb.getFilterText();
                         // check to see if the answer is a duplicate; do not add the filter to the list
                         if ( ! ans.contains( fb ) ) ans.add( fb );
                      }

                      // add to the hashtable
                      qaht.put( ct, ans );
                   }
                }
              }
           }
           else if ( ( filters != null ) && ( filters.size() == 1 ) )
           {
               // get the filter bean
               IBizFilter fb = ( IBizFilter )filters.get( 0 );

               // get the condition key for this filter
               Long condKey = fb.getConditionKey();

               // create a condition bean
               IBizCondition cb = ( IBizCondition ) OMWrapper.getObjectByName( "com.selnolia.api.appservices.productService.IBizCondition" );

               // set the condition's key
               cb.setConditionKey( condKey );

               // restore the condition
               cb.restoreAndReturnBoolean();

               // use the condition question text as the hashtable key
               String ct = cb.getQuestionText();

               // check if a question for an answer already exists
               List ans = ( List )qaht.get( ct );
               // Single-filter state: the condition comes straight from the filter's key, with no
               // query page lookup or ordering.
               if ( ans == null ) // no answer for the question exist
               {
                  // create a new answers array
                  ans = new ArrayList();
                  // add filter to filter bean list
                  ans.add( fb );
               }
               else
               {
                   fb.getFilterText();
                   // check to see if the answer is a duplicate; do not add the filter to the list
                   if ( ! ans.contains( fb ) ) ans.add( fb );
               }

               // add to the hashtable
               qaht.put( ct, ans );
           }

           // populate the question list
           Iterator e = qaht.keySet().iterator();

           // interate in the hashtable
           while ( e.hasNext() )
           {
              // create a qa bean
              PresQABean qab = new PresQABean();

              // set the question
              String ct = ( String )e.next();
              qab.setQuestion( ct );

              // get the answers list
              List anslist = ( List )qaht.get( ct );

              // sort the answers per question by the filter's sequence id
              fbl.setFilters( anslist );
              // One filter list object, fbl, is reused to sort every question's answers, so its
              // filters are replaced on each pass.
              fbl.sort( IComparableBean.SORT_BY_SEQUENCE_ID );
              anslist = fbl.getFilters();

              // convert the filter beans to strings
              int size = anslist.size();
              // Replaces each filter bean in place with its text, so the answers set below hold
              // Strings, not IBizFilter objects.
              for (int j=0; j<size; j++)
              {
                 // get the filter bean
                 IBizFilter fb = ( IBizFilter )anslist.get( j );
                 anslist.set( j, fb.getFilterText() );
              }

              // set the sorted answers to the current qa bean
              qab.setAnswers( anslist );

              // add the current qa bean to the qa list
              qas.add( qab );
           }

        }

        return qas;
    }

    /**
     * Returns a new map whose iteration order is the entry order given by ValueComparator. getQAs
     * depends on that order to lay out its questions.
     */
    private LinkedHashMap sort( LinkedHashMap map )
    {
        // create a list from the map entries
        List entrylist = new ArrayList( map.entrySet() );

        // sort the entry list
        Collections.sort( entrylist, new ValueComparator( this ) );

        // a linked hashmap that keeps the insertion order and not the natural order (key, value)
        LinkedHashMap sortedMap = new LinkedHashMap();

        // iterate in the collection
        Iterator it = entrylist.iterator();

        // populate the hashtable
        while( it.hasNext() )
        {
          Map.Entry entry = ( Map.Entry )it.next();

          // put entry into the map
          sortedMap.put( entry.getKey(), entry.getValue() );
        }

        return sortedMap;
    }

}
