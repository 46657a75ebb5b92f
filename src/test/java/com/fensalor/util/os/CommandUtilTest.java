/*
 * Tests CommandUtil: executeCmdWithResult returns a command's standard output or throws with its
 * standard error text, and executeCmd hands each standard output line of a script to a listener.
 */
package com.fensalor.util.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CommandUtilTest {

    @Test
    void executeCmdWithResultReturnsOutputOrThrowsStandardError() throws IOException {
        CommandUtil util = CommandUtil.newInstance();
        // The trailing newline echo writes is not part of the returned text.
        assertEquals("hello", util.executeCmdWithResult("echo hello", null, null));
        // ls fails; the thrown message carries its error text, which names the path.
        IOException e = assertThrows(IOException.class, () -> util.executeCmdWithResult("ls /no-such-dir", null, null));
        assertTrue(e.getMessage().contains("/no-such-dir"));
    }

    @Test
    void executeCmdHandsEachLineOfAScriptToTheListener() {
        final List<String> lines = new ArrayList<String>();
        final CountDownLatch errorEnd = new CountDownLatch(1);
        // much written to the error stream must not block the script
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // One string of newline-separated commands; seq writes 100000 lines to standard error
            // between the two echoes.
            CommandUtil.newInstance().executeCmd("echo one\nseq 100000 >&2\necho two\n", null, null, new CommandExecListenerAdapter() {
                @Override
                public void newInputStreamLine(String line) {
                    lines.add(line.trim());
                }

                @Override
                public void errorStreamEnd() {
                    errorEnd.countDown();
                }
            });
            // errorStreamEnd must signal within 5 seconds, inside the 10-second limit that stops a
            // hung run.
            assertTrue(errorEnd.await(5, TimeUnit.SECONDS));
        });
        // Only standard output lines reach newInputStreamLine, in order; none of the seq lines do.
        assertEquals("[one, two]", lines.toString());
    }
}
