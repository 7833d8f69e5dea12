package com.selnolia.apps.configurator.util;

/**
 * Compiles the generated rule source of a model.
 */
public interface ConfigCompiler {

    /**
     * The javac command line: command name, options and the source file.
     */
    void setArgs(String[] args);

    /**
     * The folder rule classes are compiled into and loaded from.
     */
    String getClassDir();

    /**
     * The folder below which the rule sources lie.
     */
    String getSourcePath();

    /**
     * @return the compiler's output, or null when it printed nothing
     */
    String compile() throws RuleCompilationException;
}
