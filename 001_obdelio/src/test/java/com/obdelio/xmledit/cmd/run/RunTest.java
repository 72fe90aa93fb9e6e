/*
 * Tests the run command on a loaded view: standard output becomes the result value, an exit status
 * other than zero gives a FAILED result whose value holds that status and the standard error text,
 * and a blank command line gives no result at all.
 */
package com.obdelio.xmledit.cmd.run;

import com.obdelio.xmledit.cmd.TestViews;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The run command executes a shell command line and waits for it.
 */
class RunTest {
    @TempDir
    Path dir;

    @Test
    void theOutputIsTheResultAndAnExitStatusOtherThanZeroAFailure() throws Exception {
        DocumentView view = TestViews.load(dir, "<book id='b'><title>T</title>" +
            "<chapter><title>C</title></chapter></book>");

        CommandResult result = TestViews.run(view, "run", "echo hello");
        assertTrue(CommandResult.isDone(result));
        // trim drops the newline that echo writes after its text.
        assertEquals("hello", result.value.toString().trim());

        // The shell writes "oops" to standard error and then exits with status 3.
        result = TestViews.run(view, "run", "echo oops 1>&2; exit 3");
        assertEquals(CommandResult.Status.FAILED, result.status);
        assertTrue(result.value.toString().contains("3"));
        assertTrue(result.value.toString().contains("oops"));

        assertNull(TestViews.run(view, "run", "  "), "nothing to run");
    }
}
