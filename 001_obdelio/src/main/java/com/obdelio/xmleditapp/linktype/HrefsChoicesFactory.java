package com.obdelio.xmleditapp.linktype;

/**
 * Same as {@link HrefChoicesFactory}, except that any value and
 * whitespace are always allowed.
 */
public class HrefsChoicesFactory extends HrefChoicesFactory {
    /**
     * Only the answers to allowAnyValue and allowWhitespace differ. Choice lists are built exactly
     * as in HrefChoicesFactory.
     */
    public HrefsChoicesFactory() {}

    /**
     * Ignored: this implementation always allows any value.
     */
    @Override public void setAllowAnyValue(boolean allowAnyValue) {
    }

    /**
     * This implementation always answers true.
     */
    @Override public boolean allowAnyValue() {
        return true;
    }
    
    /**
     * This implementation always answers true.
     */
    @Override public boolean allowWhitespace() {
        return true;
    }
}
