/*
 * Changes a Windows account password with "net user", then writes a registry script that turns on
 * Winlogon automatic logon with that user and new password and imports it silently with regedit.
 * The old password is not used; a failure in the first step is printed and the registry step still
 * runs.
 */
package com.fensalor.util.os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * windows密码更改
 *
 * 
 */
public class WinPasswd implements Passwd {

    @Override
    public void changePassword(String user, String oldPass, String newPass) {
        CommandUtil cmdUtil = CommandUtil.newInstance();

        try {
            Runtime.getRuntime().exec(new String[] {"net", "user", user, newPass}).waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 通过注册表更新自动登录的用户名和密码
        String regFileName = "AutoPassword.reg";
        OutputStream os = null;
        StringBuilder content = new StringBuilder();
        content.append("Windows Registry Editor Version 5.00\n");
        content.append("[HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Winlogon]\n");
        content.append("\"AutoAdminLogon\"=\"1\"\n");
        content.append("\"DefaultUserName\"=\"" + user + "\"\n");
        // Backslashes are doubled before quotes are escaped, otherwise the backslash added for a
        // quote would be doubled too; a\b becomes a\\b and a"b becomes a\"b.
        content.append("\"DefaultPassword\"=\"" + newPass.replace("\\", "\\\\").replace("\"", "\\\"") + "\"\n");
        // A relative name, so the script is written to and imported from the working directory.
        File regFile = new File(regFileName);
        try {
            regFile.createNewFile();
            //Open an output stream
            os = new FileOutputStream(regFile);
            os.write(content.toString().getBytes());
            os.flush();
            os.close();
            os = null;
            String regCmd = "regedit /s " + regFileName;
            cmdUtil.executeCmd(regCmd, null, null);
            // Reached only when writing and the regedit call raise no IOException; otherwise the
            // file is left in place.
            regFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
