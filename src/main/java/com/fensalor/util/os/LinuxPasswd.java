/*
 * Sets a user's password by piping one user:password line into chpasswd; errors are printed, not
 * thrown.
 */
package com.fensalor.util.os;

import java.io.OutputStream;

public class LinuxPasswd implements Passwd {

    @Override
    public void changePassword(String user, String oldPass, String newPass) {
        String line = user + ":" + newPass;
        // chpasswd reads one "user:password" a line: no colon in the name, no line break
        if (user.indexOf(':') >= 0 || line.indexOf('\n') >= 0) {
            throw new IllegalArgumentException("user name or password not allowed");
        }
        try {
            // threadFork true returns at once, with output read on pool threads, leaving this
            // thread free to write the process's standard input.
            Process pro = CommandUtil.newInstance().execute("chpasswd", null, null, true);
            OutputStream in = pro.getOutputStream();
            in.write((line + "\n").getBytes());
            // Closing standard input ends chpasswd's input so it can finish before waitFor.
            in.close();
            pro.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
