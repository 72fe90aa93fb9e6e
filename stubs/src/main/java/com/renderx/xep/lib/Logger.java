/*
 * Stand-in for RenderX XEP's Logger (XEP is not on Maven Central): the callback through which
 * FormatterImpl reports the progress and the problems of a run.
 */
package com.renderx.xep.lib;

public interface Logger
{
    void openDocument();

    void closeDocument();

    void openState(String name);

    void closeState(String name);

    void event(String name, String value);

    void info(String message);

    void warning(String message);

    void error(String message);

    void exception(String reason, Exception exception);
}
