/*
 * Copies one output stream of a compiler process into a writer, usually on its own thread. run
 * reads the reader until end of stream and writes each line followed by "\n". The reader and
 * writer come from the three-argument constructor or from the setters, and both must be set before
 * run starts.
 */
package com.selnolia.apps.configurator.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Copies one output stream of a compiler process, line by line, to a writer.
 */
public class ConfigCompilerOutputWriter implements Runnable {

    private static final Logger log = LogManager.getLogger(ConfigCompilerOutputWriter.class);

    private ConfigCompiler m_compiler;
    private BufferedReader m_reader;
    private Writer m_out;

    public ConfigCompilerOutputWriter(ConfigCompiler compiler) {
        m_compiler = compiler;
    }

    public ConfigCompilerOutputWriter(ConfigCompiler compiler, BufferedReader reader, Writer out) {
        m_compiler = compiler;
        m_reader = reader;
        m_out = out;
    }

    public void setReader(BufferedReader reader) {
        m_reader = reader;
    }

    public void setOutWriter(Writer out) {
        m_out = out;
    }

    public void run() {
        try {
            String line;
            while ((line = m_reader.readLine()) != null) {
                // The writer's lock is held for a whole line, so another copier locking the same
                // writer cannot split it. A read error is logged and ends the copy, and the reader
                // is not closed here.
                synchronized (m_out) {
                    m_out.write(line);
                    m_out.write("\n");
                }
            }
        } catch (IOException e) {
            log.error("Could not read the compiler output", e);
        }
    }
}
