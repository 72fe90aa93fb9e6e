/*
 * Supplies the XEP options, whose createConfig builds an XEPConfig from the ConfigInfo's URL and
 * delete flag.
 */
package com.obdelio.xmleditext.xep_foprocessor;

final class XEPOptions extends Options
{
    public XEPOptions(ConfigInfo ci) { super("xep", "XEP", ci, "RenderX XEP"); }

    protected Config createConfig(ConfigInfo ci)
    {
	return new XEPConfig(ci.getConfigURL(), 
			     ci.mayDeleteConfigDir());
    }
}

// end of XEPOptions.java
