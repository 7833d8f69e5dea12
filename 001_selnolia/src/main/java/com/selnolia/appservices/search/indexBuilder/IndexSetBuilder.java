/*
 * Runs a multi-threaded Lucene index build in a fixed order. initialize picks the target path and
 * one path per thread. build then calls init and preprocess, starts one thread per path that runs
 * the thread commands and buildIndexSet, and waits for all of them. It then merges the extra part
 * indexes into the first path and calls postprocess. The threads share stopFlag, the counters and
 * a first-failure slot; the first failure makes the others stop and is rethrown once they have
 * ended. cleanup and the post commands run after every build attempt.
 */
package com.selnolia.appservices.search.indexBuilder;

import com.selnolia.api.appservices.search.Command;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.appservices.search.configuration.BuilderConfiguration;
import com.selnolia.api.appservices.search.exception.IndexingException;
import com.selnolia.api.appservices.search.exception.IndexingIOException;
import com.selnolia.api.appservices.search.helper.FilePathConstructor;
import com.selnolia.api.appservices.search.indexBuilder.IIndexBuilder;
import com.selnolia.api.appservices.search.indexBuilder.IIndexSetBuilder;
import com.selnolia.api.exception.SelnoliaException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Builds an index set with several builder threads. Each thread runs the thread commands (which
 * set up its environment), then buildIndexSet on its own index path; the first thread writes the
 * index set path itself, the others write parts that are merged into it at the end. Subclasses
 * say how entities are read and indexed: preprocess, buildIndexSet, postprocess and cleanup.
 * <p>A full build writes a new path, the index set name followed by the build time; an incremental
 * build updates the session's new index set path, else the active one.
 */
public abstract class IndexSetBuilder implements IIndexSetBuilder
{
    private static final Logger log = LogManager.getLogger(IndexSetBuilder.class);

    /**
     * Used as the thread name prefix and in every log message.
     */
    protected String modName = "IndexSetBuilder";
    /**
     * One entry per builder thread: entry 0 is the target, the rest are part paths. The array is
     * null until initialize runs.
     */
    protected String[] indexSetPaths = null;
    /**
     * Volatile, so a stop or a failing thread is seen by every builder thread without locking.
     */
    protected volatile boolean stopFlag = false;

    private SessionContext m_cntx = null;
    private String m_runningMode = null;
    private int m_numberOfThreads = 1;
    private int m_listSizePerThread = 50;
    /**
     * Read by initialize to choose the path, so setCreateNew has to be called before initialize to
     * affect it.
     */
    private boolean m_createNew = true;
    private int m_totalBuilt = 0;
    private int m_totalSkipped = 0;
    private String m_statusMsg = null;
    private final List m_threadCommands = new ArrayList();
    private final List m_postCommands = new ArrayList();

    public void initialize(SessionContext aSessionContext, String aRunningMode, int aNumberOfBuilderThreads,
                           int aListSizePerThread) throws IndexingException
    {
        m_cntx = aSessionContext;
        m_runningMode = aRunningMode;
        // Values below one are raised to one, so 0 threads still runs one thread.
        m_numberOfThreads = Math.max(1, aNumberOfBuilderThreads);
        m_listSizePerThread = Math.max(1, aListSizePerThread);
        // A path already in the session is reused as it is, whatever m_createNew says.
        String path = aSessionContext.getNewIndexSetPath();
        if (path == null)
        {
            if (m_createNew)
            {
                // The name is followed by "_" and a 14-digit timestamp running from year to
                // second.
                path = aSessionContext.getIndexSetName() + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            }
            else
            {
                path = aSessionContext.getIndexSet().getIndexSetConfiguration().getIndexSetPath();
            }
            // Stored back in the session so later calls see the same path.
            aSessionContext.setNewIndexSetPath(path);
        }
        indexSetPaths = new String[m_numberOfThreads];
        indexSetPaths[0] = path;
        for (int i = 1; i < m_numberOfThreads; i++)
        {
            // With three threads the paths are P, P_part1 and P_part2.
            indexSetPaths[i] = path + "_part" + i;
        }
    }

    protected void setCreateNew(boolean createNew)
    {
        m_createNew = createNew;
    }

    public SessionContext getSessionContext()
    {
        return m_cntx;
    }

    public String getRunningMode()
    {
        return m_runningMode;
    }

    public int getListSizePerThread()
    {
        return m_listSizePerThread;
    }

    /** The path the build writes, relative to the index home. */
    public String getIndexSetPath()
    {
        return (indexSetPaths == null) ? null : indexSetPaths[0];
    }

    /** A command each builder thread runs before it builds. */
    public void addThreadCommand(Command command)
    {
        m_threadCommands.add(command);
    }

    /** A command run after the build, whether it succeeded or not. */
    public void addPostCommand(Command command)
    {
        m_postCommands.add(command);
    }

    /** Asks the builder threads to stop after the entity they are on. */
    public void stop()
    {
        stopFlag = true;
    }

    public synchronized int getTotalBuilt()
    {
        return m_totalBuilt;
    }

    public synchronized int getTotalSkipped()
    {
        return m_totalSkipped;
    }

    public synchronized String getStatusMsg()
    {
        return m_statusMsg;
    }

    protected synchronized void addTotalBuilt(int count)
    {
        // Synchronized because several builder threads add to the counters at once.
        m_totalBuilt += count;
    }

    protected synchronized void addTotalSkipped(int count)
    {
        m_totalSkipped += count;
    }

    /** A new root index builder of the index set's configuration; one per builder thread. */
    protected IIndexBuilder getRootIndexBuilder() throws SelnoliaException
    {
        BuilderConfiguration bc = m_cntx.getIndexSet().getBuilderConfiguration();
        if (bc == null)
        {
            throw new IndexingException("Index set " + m_cntx.getIndexSetName() + " has no builder configured");
        }
        // Each call constructs a new builder tree, so threads that each call it do not share
        // builder entity lists.
        return BaseBuilder.newBuilder(bc);
    }

    /** Resets the counters of a previous run. */
    protected void init() throws SelnoliaException
    {
        synchronized (this)
        {
            m_totalBuilt = 0;
            m_totalSkipped = 0;
            m_statusMsg = null;
        }
        // stopFlag is volatile and needs no lock.
        stopFlag = false;
    }

    protected abstract void preprocess() throws SelnoliaException;

    protected abstract void buildIndexSet(String aIndexSetPath, boolean aCreateNew) throws SelnoliaException;

    protected abstract void postprocess() throws SelnoliaException;

    protected abstract void cleanup();

    /**
     * Runs the whole build; the post commands run afterwards in any case. initialize must have run.
     */
    public void build() throws SelnoliaException
    {
        try
        {
            init();
            preprocess();
            final SelnoliaException[] failure = new SelnoliaException[1];
            // indexSetPaths is null until initialize runs.
            Thread[] threads = new Thread[indexSetPaths.length];
            for (int i = 0; i < threads.length; i++)
            {
                final String path = indexSetPaths[i];
                // Only thread 0 follows m_createNew; the part paths are always written from
                // scratch.
                final boolean create = (i == 0) ? m_createNew : true;
                threads[i] = new Thread(modName + "-" + i)
                {
                    public void run()
                    {
                        try
                        {
                            // The commands run inside each thread, so every command runs once per
                            // thread. A false return is only logged, while a SelnoliaException
                            // ends that thread as a failure.
                            for (int c = 0; c < m_threadCommands.size(); c++)
                            {
                                Command command = (Command) m_threadCommands.get(c);
                                if (!command.execute())
                                {
                                    log.warn(modName + ": command " + command.getCommandName() + " failed");
                                }
                            }
                            buildIndexSet(path, create);
                        }
                        catch (SelnoliaException e)
                        {
                            // Makes the other threads stop early. Only the first failure is kept;
                            // later ones are dropped.
                            stopFlag = true;
                            synchronized (failure)
                            {
                                if (failure[0] == null)
                                {
                                    failure[0] = e;
                                }
                            }
                        }
                        catch (RuntimeException e)
                        {
                            stopFlag = true;
                            synchronized (failure)
                            {
                                if (failure[0] == null)
                                {
                                    // Runtime failures are wrapped so that build rethrows them as
                                    // a SelnoliaException.
                                    failure[0] = new IndexingException(e.toString(), e);
                                }
                            }
                        }
                    }
                };
                threads[i].start();
            }
            boolean interrupted = false;
            for (int i = 0; i < threads.length; i++)
            {
                try
                {
                    threads[i].join();
                }
                catch (InterruptedException e)
                {
                    // Tells the threads to stop, and i-- joins the same thread again, so build
                    // does not go on before every thread has ended.
                    stopFlag = true;
                    interrupted = true;
                    i--;
                }
            }
            if (interrupted)
            {
                // Restores the interrupt status that join cleared.
                Thread.currentThread().interrupt();
            }
            if (failure[0] != null)
            {
                // Merging and postprocess are skipped on failure, so the part folders are not
                // deleted by this method.
                throw failure[0];
            }
            mergeParts();
            postprocess();
        }
        catch (SelnoliaException e)
        {
            synchronized (this)
            {
                // Kept for getStatusMsg, then the exception is rethrown.
                m_statusMsg = e.getMessage();
            }
            log.error(modName + ": build of " + getIndexSetPath() + " failed", e);
            throw e;
        }
        finally
        {
            // cleanup runs before the post commands, on success and on failure.
            cleanup();
            for (int c = 0; c < m_postCommands.size(); c++)
            {
                Command command = (Command) m_postCommands.get(c);
                try
                {
                    if (!command.execute())
                    {
                        log.warn(modName + ": command " + command.getCommandName() + " failed");
                    }
                }
                catch (SelnoliaException e)
                {
                    // A failing post command is only logged, so it neither stops the remaining
                    // commands nor replaces the build's own exception.
                    log.error(modName + ": command " + command.getCommandName() + " failed", e);
                }
            }
        }
    }

    /** Merges the parts written by the other threads into the index set path. */
    protected void mergeParts() throws IndexingIOException
    {
        // With one thread everything is already in the target path.
        if (indexSetPaths.length < 2)
        {
            return;
        }
        String locale = m_cntx.getLocale();
        IndexWriter writer = null;
        List dirs = new ArrayList();
        try
        {
            // Opens the first path, which thread 0 has already built.
            writer = m_cntx.getIndexSet().getWriter(m_cntx, indexSetPaths[0], false);
            for (int i = 1; i < indexSetPaths.length; i++)
            {
                File f = FilePathConstructor.getIndexDirectory(indexSetPaths[i], locale);
                // Only parts that hold an index are merged; a thread that wrote nothing adds
                // nothing.
                if (IndexReader.indexExists(f))
                {
                    dirs.add(FSDirectory.getDirectory(f));
                }
            }
            writer.addIndexesNoOptimize((Directory[]) dirs.toArray(new Directory[dirs.size()]));
            // optimize merges the combined segments into one.
            writer.optimize();
        }
        catch (IOException e)
        {
            throw new IndexingIOException("Cannot merge the index parts of " + indexSetPaths[0], e);
        }
        finally
        {
            try
            {
                if (writer != null)
                {
                    // The writer is closed before the part directories; failures to close are only
                    // logged.
                    writer.close();
                }
            }
            catch (IOException e)
            {
                log.error(modName + ": cannot close the writer of " + indexSetPaths[0], e);
            }
            for (int i = 0; i < dirs.size(); i++)
            {
                try
                {
                    ((Directory) dirs.get(i)).close();
                }
                catch (IOException e)
                {
                    log.error(modName + ": cannot close a part directory of " + indexSetPaths[0], e);
                }
            }
        }
        for (int i = 1; i < indexSetPaths.length; i++)
        {
            // Reached only after a successful merge, because an IOException above skips it. Each
            // part's whole folder under index is deleted.
            IndexSetManager.deleteDirectory(new File(FilePathConstructor.getHomePath() + "index", indexSetPaths[i]));
        }
    }

    /** Deletes every document of the index set path that has a value in one of the fields. */
    protected void removeAllDocsWithFields(String[] fieldKeys) throws SelnoliaException
    {
        IndexReader reader = null;
        try
        {
            reader = m_cntx.getIndexSet().getReader(m_cntx);
            for (int i = 0; i < fieldKeys.length; i++)
            {
                // Positions the enumeration at the first term at or after (field, ""), which is
                // the field's first term if it has any. Otherwise it is a term of a later field,
                // or none.
                TermEnum en = reader.terms(new Term(fieldKeys[i], ""));
                try
                {
                    // The loop ends at the first term of another field. For a field with terms a
                    // and b followed by field name, it deletes by a and b, then stops.
                    while (en.term() != null && fieldKeys[i].equals(en.term().field()))
                    {
                        // Deletes every document containing this exact term.
                        reader.deleteDocuments(en.term());
                        if (!en.next())
                        {
                            break;
                        }
                    }
                }
                finally
                {
                    en.close();
                }
            }
        }
        catch (IOException e)
        {
            throw new IndexingIOException("Cannot remove documents from " + getIndexSetPath(), e);
        }
        finally
        {
            try
            {
                if (reader != null)
                {
                    // Deletions made through the reader are written when it is closed.
                    reader.close();
                }
            }
            catch (IOException e)
            {
                log.error(modName + ": cannot close the reader of " + getIndexSetPath(), e);
            }
        }
    }
}
