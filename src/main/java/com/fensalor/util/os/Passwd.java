/*
 * Changes an operating system user's password, given the user, old and new passwords.
 */
package com.fensalor.util.os;

public interface Passwd {
    void changePassword(String user, String oldPass, String newPass);
}
