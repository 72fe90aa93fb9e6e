package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.Console;
import com.obdelio.util.SystemUtil;
import com.obdelio.xml.doc.Document;

import java.io.File;

/**
 * A <code>shell</code> command item.
 */
public final class ShellItem extends ProcessCommandItem
{
    /**
     * Only the first argument is substituted into and expanded at run time; platform only decides
     * whether the item runs at all.
     */
    private final String command;
    private final String platform;

    /**
     * Creates a ShellItem.
     *
     * @param command the shell command to be executed.
     * @param platform null=generic, "unix", "mac", "windows" or
     * "genericUnix".
     */
    public ShellItem(String command, String platform)
    {
        this.command = command;
        this.platform = platform;
    }

    public ShellItem copy()
    {
        return new ShellItem(command, platform);
    }

    public String getCommand()
    {
        return command;
    }

    public String getPlatform()
    {
        return platform;
    }

    public String execute(Document document, File workingDir,
			  String args[], String allArgs,
			  String variables[], Console console)
	throws Exception
    {
	// Is this item for this platform?
	boolean valid =
	    (platform == null ||
	     ("windows".equalsIgnoreCase(platform) &&
	      SystemUtil.IS_WINDOWS) ||
	     ("unix".equalsIgnoreCase(platform) &&
	      !SystemUtil.IS_WINDOWS) ||
	     ("mac".equalsIgnoreCase(platform) &&
	      SystemUtil.IS_MAC_OS) ||
	     ("genericunix".equalsIgnoreCase(platform) &&
	      SystemUtil.IS_GENERIC_UNIX));

	// An item for another platform is skipped with a null result, so it never replaces a result
	// from an earlier item. "unix" matches every non-Windows system, Mac included.
	if (!valid)
	    return null;

	// Substitution comes before helper expansion, so substituted values may themselves contain
	// %xxx% parameters that then get expanded.
	String cmd = substitute(command, args, allArgs,
				variables);

        if (HelperApplications.canExpandCommand(cmd)) {
            // Passing cmd as a command whose name is not the one of a
            // helper application to expandCommand() is acceptable. In this
            // case, it just results in that %xxx% parameters are expanded.
            try {
                cmd = HelperApplications.expandCommand(cmd);
            } catch (HelperApplications.ExpandCommandException e) {
                throw new ProcessCommandItemException(e.getMessage());
            }
        }

	console.showMessage(Msg.msg("executingShellCommand", cmd),
			    Console.MessageType.INFO);
	
	// Slot 1 is reported as an error and slot 0 as info. Both are shown before the exit status is
	// checked, so a failing command still shows its output.
	String outputs[] = new String[2];
        
	int retval = SystemUtil.shellExec(cmd, null, workingDir, outputs);
			      
	if (outputs[1] != null && outputs[1].length() > 0)
	    console.showMessage(outputs[1], Console.MessageType.ERROR);
		
	if (outputs[0] != null && outputs[0].length() > 0)
	    console.showMessage(outputs[0], Console.MessageType.INFO);
	
	// A nonzero exit status becomes an exception carrying the command and the status. A zero
	// status yields no result.
	if (retval != 0) {
	    throw new ProcessCommandItemException(
		Msg.msg("shellCommandExecutionFailed",
			cmd, Integer.valueOf(retval)));
	}

	return null;
    }
}
