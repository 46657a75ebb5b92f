package com.fensalor.util.os;

public class LinuxPasswd implements Passwd {

    @Override
    public void changePassword(String user, String oldPass, String newPass) {
        CommandUtil.newInstance().executeCmd("echo '" + user + ":" + newPass + "' | chpasswd", null, null);
    }

}
