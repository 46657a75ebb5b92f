/*
 * Ends a Windows process and the processes it started by running taskkill on its id; main finds
 * the process listening on port 6888 through the OS factory and kills it.
 */
package com.fensalor.util.os;

import java.io.IOException;

/**
 * 杀死指定的进程
 *
 * 
 */
public class WinKiller implements Killer {

    private CommandUtil util = CommandUtil.newInstance();

    @Override
    public void kill(String pid) {
        try {
            // /F forces termination and /T includes child processes; waitFor blocks so kill
            // returns only after taskkill has exited.
            Process p = util.execute("taskkill /PID " + pid + " /F /T ", null, null, false);
            p.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {

        OSUtil os = OSUtilFactory.createOSUtil();
        Netstat netstat = os.createNetstat();
        String pid = netstat.getPidByPort(6888);
        System.out.println(pid);

        Killer killer = os.createKiller();
        killer.kill(pid);
    }

}
