/*
 * Receives each standard output and error line of a process, plus the end of each stream.
 */
package com.fensalor.util.os;

public interface CommandExecListener {

    void newInputStreamLine(String line);

    void newErrorStreamLine(String line);

    void inputStreamEnd();

    void errorStreamEnd();
}
