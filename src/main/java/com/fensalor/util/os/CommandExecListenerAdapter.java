/*
 * No-op version of every listener callback, so subclasses override only the events they need, as
 * the netstat parser and service query listeners do.
 */
package com.fensalor.util.os;

public class CommandExecListenerAdapter implements CommandExecListener {

    @Override
    public void errorStreamEnd() {
    }

    @Override
    public void inputStreamEnd() {
    }

    @Override
    public void newErrorStreamLine(String line) {
    }

    @Override
    public void newInputStreamLine(String line) {
    }
}
