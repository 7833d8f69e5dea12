package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.converter.Converter;

import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Writer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts a dXML 4.0 export to another format while it is written: the export writes into a pipe
 * (getSourceWriter) whose other end the converter reads, writing the target file. When the
 * conversion has ended this thread ends the export context (closes the file, tells the listener).
 */
public class ExportConverterThread extends DataSyndThread
{
    private static final Logger log = LogManager.getLogger(ExportConverterThread.class);

    private static final int PIPE_SIZE = 64 * 1024;

    private ExportContext mContext;
    private Converter mConverter;
    private Writer mTargetWriter;
    private PipedReader mPipeReader;
    private PipedWriter mSourceWriter;

    public ExportConverterThread(ExportContext aContext, Converter aConverter, Writer aTargetWriter) throws IOException
    {
        super("CatalogExportConverter");
        mContext = aContext;
        mConverter = aConverter;
        mTargetWriter = aTargetWriter;
        mPipeReader = new PipedReader(PIPE_SIZE);
        mSourceWriter = new PipedWriter(mPipeReader);
    }

    /** Where the export writes its dXML text. */
    public Writer getSourceWriter()
    {
        return mSourceWriter;
    }

    public void run()
    {
        try {
            mConverter.setSource(mPipeReader);
            mConverter.setTarget(mTargetWriter);
            mConverter.convert();
            mTargetWriter.flush();
        } catch (Throwable t) {
            log.error("Conversion of the export failed: " + t, t);
            mContext.setResult("Failed", "Conversion of the export failed: " + t);
        } finally {
            try {
                mPipeReader.close();
            } catch (IOException e) {
            }
            mContext.end();
        }
    }
}
