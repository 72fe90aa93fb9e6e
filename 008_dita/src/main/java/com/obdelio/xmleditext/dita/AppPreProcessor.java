package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.PreProcessor;
import com.obdelio.xmledit.edit.CommandEnv;

/**
 * A DITA preprocessor which reports to the console of a {@link CommandEnv}.
 */
final class AppPreProcessor extends PreProcessor
{
    public AppPreProcessor(CommandEnv env)
    {
        super(env.getConsole());
    }
}
