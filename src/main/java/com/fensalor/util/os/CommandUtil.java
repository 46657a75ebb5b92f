package com.fensalor.util.os;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class can be used to execute cmd
 */
public class CommandUtil {

    /**
     * Shared by every instance. The stream readers of all commands run on these threads.
     */
    private static ScheduledThreadPoolExecutor threadPoolService = new ScheduledThreadPoolExecutor(100, new DaemonThreadFactory());

    private static final int MAX_WAIT_TIME = 10 * 1000;
    private static final int CHECK_INTERVAL = 100;

    /**
     * Appended to every line that is read, and stripped once from the end of the text
     * executeCmdWithResult returns.
     */
    private static String LINE_SEPARATOR = SystemProperties.getInstance().getLineSeparator();
    private boolean printResult = false;

    public static CommandUtil newInstanceWithPrint() {
        CommandUtil util = new CommandUtil();
        util.setPrintResult(true);
        return util;
    }

    public static CommandUtil newInstance() {
        return new CommandUtil();
    }

    private CommandUtil() {
    }

    /**
     * to check the process is terminate or not
     *
     * @param proc the process
     * @return true if the process is terminate , otherwise return false;
     */
    public static boolean isProcessTerminate(Process proc) {
        // exitValue throws IllegalThreadStateException while the process is still running. That
        // exception is how a live process is detected here.
        try {
            proc.exitValue();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Process executeCmd(String cmd, String[] evp, File workDir) {
        return executeCmd(cmd, evp, workDir, null);
    }

    /**
     * Runs the command synchronously and returns its standard output. Any line written to standard
     * error makes this throw an IOException. The exit code is not looked at.
     */
    public String executeCmdWithResult(String cmd, String[] evp, File workDir) throws IOException {
        ResultListener resultListener = new ResultListener();
        try {
            execute(cmd, evp, workDir, true, resultListener);
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        }
        // Blocks until both streams have reported their end, not until the process exits.
        resultListener.waitFor();
        if (resultListener.isError()) {
            throw new IOException(resultListener.getError());
        }
        return resultListener.getResult();
    }

    /**
     * Collects both streams of one run. It counts the two end events to know when the output is
     * complete.
     */
    static class ResultListener implements CommandExecListener {

        private volatile boolean isError = false;
        /**
         * Reaches 2 once standard output and standard error have both ended. Each reader thread
         * calls its end method exactly once.
         */
        private volatile AtomicInteger end = new AtomicInteger(0);
        private StringBuilder result = new StringBuilder();

        private StringBuilder error = new StringBuilder();

        @Override
        public void newErrorStreamLine(String error) {
            isError = true;
            this.error.append(error);
        }

        @Override
        public void newInputStreamLine(String result) {
            this.result.append(result);
        }

        public boolean isError() {
            return isError;
        }

        /**
         * For example, lines "a" and "b" are stored as "a\nb\n" and returned as "a\nb". Only one
         * trailing separator is removed.
         */
        public String getResult() {
            String tmp = result.toString();
            if (tmp.endsWith(LINE_SEPARATOR)) {
                tmp = tmp.substring(0, tmp.length() - LINE_SEPARATOR.length());
            }
            return tmp;
        }

        public String getError() {
            return error.toString();
        }

        @Override
        public void inputStreamEnd() {
            end.addAndGet(1);
            checkEnd();
        }

        @Override
        public void errorStreamEnd() {
            end.addAndGet(1);
            checkEnd();
        }

        private void checkEnd() {
            if (end.get() >= 2) {
                synchronized (this) {
                    this.notifyAll();
                }
            }
        }

        /**
         * Polls every CHECK_INTERVAL ms until both streams have ended.
         */
        public void waitFor() {
            while (end.get() < 2) {
                try {
                    Thread.sleep(CHECK_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * return one process for running the cmd, and invoke listener while inputstream
     * and error stream has new lines.
     *
     * @param cmd the cmd
     * @param evp the environment properties
     * @param workDir running work directory
     * @param listener the command execute listener
     * @return the process
     */
    public Process executeCmd(String cmd, String[] evp, File workDir, CommandExecListener listener) {
        // The command is written to a temp script with a random name. That is why one cmd string
        // may hold several lines.
        String prefix = UUID.randomUUID().toString();
        String suffix;
        String content;
        SystemProperties sysPro = SystemProperties.getInstance();
        if (sysPro.isWindows()) {
            suffix = ".bat";
            // On Windows the script runs through the command interpreter, so cmd's own built-ins
            // work.
            content = getCmdExe() + " " + cmd;
        } else if (sysPro.isLinux()) {
            suffix = ".sh";
            content = cmd;
        } else {
            suffix = ""; //we can not support other system yet.
            content = cmd;
        }
        return executeInFile(prefix, suffix, content, evp, workDir, listener);
    }

    public Process executeInFile(String prefix, String suffix, String content, String[] evp, File workDir, CommandExecListener listener) {
        File file = null;
        try {
            // threadFork is false, so execute returns only after standard output is drained. The
            // script is deleted after that point. On IOException this returns null.
            file = createTempExecuteFile(prefix, suffix, content);
            return execute(file.getAbsolutePath(), evp, workDir, false, listener);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (file != null) {
                file.delete();
            }
        }
        return null;
    }

    public File createTempExecuteFile(String prefix, String suffix, String content) throws IOException {
        FileWriter out = null;
        File file = null;
        try {
            // deleteOnExit removes the file at JVM exit if the delete after the run is skipped.
            file = File.createTempFile(prefix, suffix);
            file.deleteOnExit();
            out = new FileWriter(file);
            out.write(content);
            out.flush();
        } finally {
            if (out != null) out.close();
        }
        // Needed on Linux, where the script path itself is run.
        file.setExecutable(true);
        return file;
    }

    private static String getCmdExe() {
        if (SystemProperties.getInstance().isWindows98Series()) {
            return "command.exe /c ";
        } else {
            return "cmd.exe /c ";
        }
    }

    /**
     * execute the cmd
     *
     * @param file the file to execute.
     * @param threadFork false, read the standard output before returning the Process,
     * otherwise return Process immediately.
     * @return the process
     * @throws IOException
     */
    public Process executeFile(File file, boolean threadFork) throws IOException {
        if (file != null && file.exists()) {
            return execute(file.getAbsolutePath(), null, null, threadFork);
        } else {
            throw new IllegalArgumentException("it's not a legal executable file:" + file);
        }
    }

    /**
     * execute the cmd
     *
     * @param cmd the cmd to execute
     * @param evp the environment variables, it will be inherited from
     * <code>System.getenv()</code> and override it if this param is not null.
     * @param workDir running work directory
     * @param threadFork false, read the standard output before returning the Process,
     * otherwise return Process immediately.
     * @return the process
     * @throws IOException
     */
    public Process execute(String cmd, String[] evp, File workDir, boolean threadFork) throws IOException {
        return execute(cmd, evp, workDir, threadFork, null);
    }

    /**
     * execute the cmd
     *
     * @param cmd the cmd to execute
     * @param evp the environment variables, it will be inherited from
     * <code>System.getenv()</code> and override it if this param is not null.
     * @param workDir running work directory
     * @param threadFork false, read the standard output before returning the Process,
     * otherwise return Process immediately.
     * @param listener listen the event that while inputstream or error stream
     * has new lines or has end.
     * @return the process
     * @throws IOException
     */
    public Process execute(String cmd, String[] evp, File workDir, boolean threadFork, CommandExecListener listener) throws IOException {
        Process pro = null;
        // A null evp means the child inherits this process's environment. A value that is null is
        // passed as an empty string.
        if (evp == null) {
            List<String> evpList = new ArrayList<String>();
            for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // CLASSPATH, matched in any letter case, is passed with an empty value, so the
                // child never gets the parent's classpath.
                if ("CLASSPATH".equalsIgnoreCase(key)) {
                    evpList.add(key + "=");
                } else {
                    evpList.add(key + "=" + (value == null ? "" : value));
                }
            }
            evp = evpList.toArray(new String[evpList.size()]);
        }
        pro = Runtime.getRuntime().exec(cmd, evp, workDir);
        PrintStreamThread in = new InputStreamThread(pro.getInputStream(), listener, printResult);
        PrintStreamThread error = new ErrorStreamThread(pro.getErrorStream(), listener, printResult);
        // Both streams are always drained, so the child does not block on a full pipe. threadFork
        // only decides which thread reads standard output.
        if (threadFork) {
            threadPoolService.execute(in);
            threadPoolService.execute(error);
        } else {
            // Standard error must be handed to the pool before in.run(). Otherwise it would go
            // unread while the caller blocks on standard output.
            threadPoolService.execute(error);
            in.run();
        }
        return pro;
    }

    public boolean isPrintResult() {
        return printResult;
    }

    public void setPrintResult(boolean printResult) {
        this.printResult = printResult;
    }

    /**
     * Reads one stream to its end, line by line, using the system encoding. It optionally echoes
     * each line to System.out.
     */
    static abstract class PrintStreamThread implements Runnable {

        private BufferedReader reader;
        protected CommandExecListener listener;
        protected boolean printResult;

        public PrintStreamThread(InputStream inputStream, CommandExecListener lis, boolean printResult) {
            this.listener = lis;
            this.printResult = printResult;
            try {
                reader = new BufferedReader(new InputStreamReader(inputStream, SystemProperties.getInstance().getSystemEncoding()));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            try {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // readLine drops the terminator, so the platform separator is added back to
                    // every line, including the last.
                    line += LINE_SEPARATOR;
                    if (printResult) {
                        System.out.print(line);
                    }
                    if (listener != null) {
                        pushLine(line);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The end event runs in finally, so listeners get it even after a read error.
                // ResultListener.waitFor depends on this.
                if (listener != null) {
                    pushEnd();
                }
            }
        }

        protected abstract void pushLine(String line);

        protected abstract void pushEnd();
    }

    static class InputStreamThread extends PrintStreamThread {

        public InputStreamThread(InputStream inputStream, CommandExecListener lis, boolean printResult) {
            super(inputStream, lis, printResult);
        }

        @Override
        public void pushEnd() {
            listener.inputStreamEnd();
        }

        @Override
        public void pushLine(String line) {
            listener.newInputStreamLine(line);
        }
    }

    static class ErrorStreamThread extends PrintStreamThread {

        public ErrorStreamThread(InputStream inputStream, CommandExecListener lis, boolean printResult) {
            super(inputStream, lis, printResult);
        }

        @Override
        public void pushEnd() {
            listener.errorStreamEnd();
        }

        @Override
        public void pushLine(String line) {
            listener.newErrorStreamLine(line);
        }
    }
}
