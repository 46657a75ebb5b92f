/*
 * Kills a process by running kill -9 with the given pid; the command's standard output is read
 * before returning, and a failure to start it is printed, not thrown.
 */
package com.fensalor.util.os;

import java.io.IOException;

public class LinuxKiller implements Killer {

    private CommandUtil util = CommandUtil.newInstance();

    @Override
    public void kill(String pid) {
        try {
            util.execute("kill -9 " + pid, null, null, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
