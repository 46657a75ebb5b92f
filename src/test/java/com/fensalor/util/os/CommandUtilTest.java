package com.fensalor.util.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CommandUtilTest {

    @Test
    void executeCmdWithResultReturnsOutputOrThrowsStandardError() throws IOException {
        CommandUtil util = CommandUtil.newInstance();
        assertEquals("hello", util.executeCmdWithResult("echo hello", null, null));
        IOException e = assertThrows(IOException.class, () -> util.executeCmdWithResult("ls /no-such-dir", null, null));
        assertTrue(e.getMessage().contains("/no-such-dir"));
    }

    @Test
    void executeCmdHandsEachLineOfAScriptToTheListener() {
        final List<String> lines = new ArrayList<String>();
        CommandUtil.newInstance().executeCmd("echo one\necho two\n", null, null, new CommandExecListenerAdapter() {
            @Override
            public void newInputStreamLine(String line) {
                lines.add(line.trim());
            }
        });
        assertEquals("[one, two]", lines.toString());
    }
}
