package com.selnolia.apps.visualModeler.translate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A writer for a generated file that leaves the file untouched when the new content is the same
 * as what the file holds already, so the file keeps its time stamp and whoever caches the file
 * (the configurator) does not reload it. The content is collected in memory and compared and
 * written on close.
 */
public class FileChangedWriter extends Writer {

    private static final Logger log = LogManager.getLogger(FileChangedWriter.class);

    private File m_file;
    private Charset m_charset;
    private StringWriter m_buffer = new StringWriter();
    private boolean m_closed = false;

    /**
     * @param fileName the file to write
     * @param encoding the character encoding of the file; null is UTF-8
     * @throws IOException when the file's folder cannot be written to
     */
    public FileChangedWriter(String fileName, String encoding) throws IOException {
        m_file = new File(fileName);
        m_charset = Charset.forName(encoding == null ? "UTF-8" : encoding);
        File dir = m_file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create folder " + dir);
        }
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        if (m_closed) throw new IOException("Writer closed");
        m_buffer.write(cbuf, off, len);
    }

    public void flush() throws IOException {
    }

    /**
     * Writes the file when its content changed. Closing twice does nothing.
     */
    public void close() throws IOException {
        if (m_closed) return;
        m_closed = true;
        byte[] content = m_buffer.toString().getBytes(m_charset);
        if (m_file.isFile() && m_file.length() == content.length && Arrays.equals(content, read(m_file))) {
            log.debug("Unchanged, not written: " + m_file);
            return;
        }
        OutputStream out = new FileOutputStream(m_file);
        try {
            out.write(content);
        } finally {
            out.close();
        }
        log.debug("Written: " + m_file);
    }

    private static byte[] read(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }
}
