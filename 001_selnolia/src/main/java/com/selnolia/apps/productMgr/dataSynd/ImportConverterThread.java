package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.converter.Converter;

import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Reader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts an import file of another format to dXML 4.0 while the import reads it: the converter
 * reads the source and writes into a pipe whose other end (getTargetReader) the import parses.
 */
public class ImportConverterThread extends DataSyndThread
{
    private static final Logger log = LogManager.getLogger(ImportConverterThread.class);

    private static final int PIPE_SIZE = 64 * 1024;

    private ImportContext mContext;
    private Converter mConverter;
    private Reader mSourceReader;
    private PipedWriter mPipeWriter;
    private PipedReader mTargetReader;

    public ImportConverterThread(ImportContext aContext, Converter aConverter, Reader aSourceReader) throws IOException
    {
        super("CatalogImportConverter");
        mContext = aContext;
        mConverter = aConverter;
        mSourceReader = aSourceReader;
        mTargetReader = new PipedReader(PIPE_SIZE);
        mPipeWriter = new PipedWriter(mTargetReader);
    }

    /** The converted (dXML) text, to be read while the thread runs. */
    public Reader getTargetReader()
    {
        return mTargetReader;
    }

    public void run()
    {
        try {
            mConverter.setSource(mSourceReader);
            mConverter.setTarget(mPipeWriter);
            mConverter.convert();
        } catch (Throwable t) {
            log.error("Conversion of the import file failed: " + t, t);
            mContext.setResult("Failed", "Conversion of the import file failed: " + t);
        } finally {
            try {
                mPipeWriter.close();
            } catch (IOException e) {
            }
        }
    }
}
