/*
 * Collects, once at construction, the entities an incremental index build must process, and hands
 * them out one at a time to any number of threads through a shared cursor. Log rows are read first
 * and file lines are appended after them, so with preprocessing a file entry for an ID wins over a
 * log entry for the same ID. reset rewinds the cursor, and close empties the list for good.
 */
package com.selnolia.appservices.search.indexBuilder;

import com.selnolia.api.appservices.search.exception.IndexingIOException;
import com.selnolia.api.appservices.search.helper.FilePathConstructor;
import com.selnolia.api.appservices.search.indexBuilder.IUpdatedEntity;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataEntityUpdatedLogList;
import com.selnolia.bean.simple.IRdEntityUpdatedLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entities an incremental build has to index again: the rows of the updated-entity log since
 * the starting date (when the log is checked) and the lines of the named update list file under
 * updates/ in the search home ("ID" or "ID,operation", operation i, u or d). With preprocessing,
 * each ID is listed once with its last operation.
 */
public class IncrementalUpdatedList
{
    private final List m_entities = new ArrayList();
    /**
     * Index of the next entity to hand out; equal to the list size once all are taken.
     */
    private int m_next = 0;

    public IncrementalUpdatedList(String updateListName, Date startingFrom, boolean checkDBUpdateList,
                                  boolean preprocessList) throws IndexingIOException
    {
        List raw = new ArrayList();
        if (checkDBUpdateList)
        {
            readLog(startingFrom, raw);
        }
        if (updateListName != null)
        {
            readFile(updateListName, raw);
        }
        if (preprocessList)
        {
            Map last = new LinkedHashMap();
            for (Iterator it = raw.iterator(); it.hasNext();)
            {
                IUpdatedEntity e = (IUpdatedEntity) it.next();
                // Removing before putting moves the ID to the position of its latest entry,
                // because put alone keeps a LinkedHashMap key where it was first inserted. For A,u
                // then B,i then A,d the result is B,i then A,d.
                last.remove(e.getMainEntityID());
                last.put(e.getMainEntityID(), e);
            }
            m_entities.addAll(last.values());
        }
        else
        {
            // Without preprocessing, duplicates stay in the order they were read.
            m_entities.addAll(raw);
        }
    }

    public synchronized IUpdatedEntity getNextEntity()
    {
        // Synchronized with the increment below, so two threads never receive the same entity;
        // null signals the end.
        if (m_next >= m_entities.size())
        {
            return null;
        }
        return (IUpdatedEntity) m_entities.get(m_next++);
    }

    public synchronized void reset()
    {
        m_next = 0;
    }

    public synchronized void close()
    {
        // After close the list stays empty, so reset cannot bring the entities back.
        m_entities.clear();
        m_next = 0;
    }

    private void readLog(Date startingFrom, List raw) throws IndexingIOException
    {
        try
        {
            IDataEntityUpdatedLogList list = (IDataEntityUpdatedLogList)
                OMWrapper.getObjectByName("com.selnolia.bean.simple.EntityUpdatedLogListBean");
            DataContext dc = new DataContext();
            dc.setMaxResults(-1);
            dc.disableAccessCheck();
            IDsQuery q = null;
            if (startingFrom != null)
            {
                // Keeps only rows with UpdateDate on or after startingFrom; with no date the query
                // stays null and no date condition is applied.
                q = QueryHelper.newWhereClause("UpdateDate", DsQueryOperators.GE, new Timestamp(startingFrom.getTime()));
            }
            // The sort on UpdateDate sets the order in which preprocessing finds each ID's last
            // operation.
            list.addSort("UpdateDate", true);
            list.restore(dc, q);
            for (Iterator it = list.getEntityUpdatedLogIterator(); it.hasNext();)
            {
                IRdEntityUpdatedLog row = (IRdEntityUpdatedLog) it.next();
                raw.add(new Entity(row.getEntityID(), row.getUpdateOperation()));
            }
        }
        catch (NoDataFoundException e)
        {
            // nothing changed since then
        }
        catch (Exception e)
        {
            // Any other failure aborts the constructor.
            throw new IndexingIOException("Cannot read the updated-entity log", e);
        }
    }

    private void readFile(String name, List raw) throws IndexingIOException
    {
        // The home path is concatenated directly with updates, so it must end with a separator.
        File f = new File(FilePathConstructor.getHomePath() + "updates", name);
        if (!f.exists())
        {
            // A missing list file fails the whole construction, unlike an empty log.
            throw new IndexingIOException("No update list " + f);
        }
        BufferedReader in = null;
        try
        {
            in = new BufferedReader(new FileReader(f));
            String line;
            while ((line = in.readLine()) != null)
            {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#"))
                {
                    continue;
                }
                // Only the first comma splits: "A12, D" gives ID A12 with operation d, and "x,y,z"
                // gives operation "y,z".
                int comma = line.indexOf(',');
                if (comma < 0)
                {
                    raw.add(new Entity(line, "u"));
                }
                else
                {
                    raw.add(new Entity(line.substring(0, comma).trim(), line.substring(comma + 1).trim()));
                }
            }
        }
        catch (IOException e)
        {
            throw new IndexingIOException("Cannot read the update list " + f, e);
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException e)
            {
            }
        }
    }

    private static class Entity implements IUpdatedEntity
    {
        private final String m_id;
        private final String m_op;

        Entity(String id, String op)
        {
            m_id = id;
            // Operations from the log and from the file are both lowercased; a null or empty one
            // becomes u.
            m_op = (op == null || op.length() == 0) ? "u" : op.toLowerCase();
        }

        public String getMainEntityID()
        {
            return m_id;
        }

        public String getUpdateOperation()
        {
            return m_op;
        }
    }
}
