/*
 * A do-nothing Handler meant to be extended, so a subclass overrides only the callbacks it needs.
 * Every begin method returns true, resolveURI returns null, and every other callback ignores its
 * arguments.
 */
package com.obdelio.xmledit.cssparser;

import java.net.URL;

public class HandlerBase implements Handler {
    public URL resolveURI(String systemId, URL base) {
        // A subclass that needs references resolved has to override this, because the base class
        // never combines systemId with base.
        return null;
    }

    /**
     * Parameter names here (mediaList, systemId, expression, cssText) differ from the interface's,
     * but positions and types match, so arguments arrive in the interface's order.
     */
    public boolean beginStyleSheet(URL url, String href, 
                                   String[] mediaList) {
        return true;
    }

    public void endStyleSheet(URL url, String href, 
                              String[] mediaList) {
    }

    public boolean beginMedia(String[] mediaList) {
        return true;
    }

    public void endMedia() {
    }

    public boolean beginPage(String selector, String pseudoClass) {
        return true;
    }

    public void endPage() {
    }

    public boolean beginFontFace() {
        return true;
    }

    public void endFontFace() {
    }

    public void namespace(String prefix, String uri) {
    }

    public void script(String type, String charset, 
                       String cssText, URL url, int lineInUrl, int colInUrl) {
    }

    public void atRule(String name, String expression, String cssText) {
    }

    public void beginRule() {
    }

    public void endRule() {
    }

    public void beginSelectors() {
    }

    public void selector(SelectorComponent[] components) {
    }

    public void endSelectors() {
    }

    public void beginProperties() {
    }

    public void property(String name, ValueComponent[] components, 
                         boolean important) {
    }

    public void endProperties() {
    }

    public void error(URL url, int line, int column, String message) {
    }
}
