/*
 * Runs the same checks against two OSUtil toolkits, the one OSUtilFactory creates and a WinOSUtil,
 * and then the network configurator of each. The tests act on the real system: listening sockets
 * and their pids, killing a process, an init.d service, a user's password in /etc/shadow, and the
 * host name with /etc/hosts. They therefore need rights to add users, read /etc/shadow and write
 * under /etc. Each test that changes the system puts it back in a finally block, and run() is the
 * helper that executes those shell commands.
 */
package com.fensalor.util.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The jobs of the platform's toolkit, on Linux as OSUtilFactory hands it out here,
 * and on Windows' classes, which run here on the stand-ins in stubs/windows.
 */
class OSUtilTest {

    /**
     * Each parameterized test below runs once for each of these two toolkits.
     */
    static Stream<OSUtil> toolkits() {
        return Stream.of(OSUtilFactory.createOSUtil(), new WinOSUtil());
    }

    /** runs a command, returns its output */
    static String run(String... cmd) throws Exception {
        // Standard error is merged into the output and read to its end before waitFor, so the
        // process cannot stall on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        StringBuilder out = new StringBuilder();
        for (String line; (line = reader.readLine()) != null; ) {
            out.append(line).append('\n');
        }
        p.waitFor();
        // Trimming drops the last newline, so one-line output compares equal to a plain string.
        return out.toString().trim();
    }

    @ParameterizedTest
    @MethodSource("toolkits")
    void netstatFindsTheListenerAndItsPid(OSUtil os) throws Exception {
        Netstat netstat = os.createNetstat();
        int freePort;
        // Binding port 0 and closing again gives a port with no listener afterwards.
        try (ServerSocket free = new ServerSocket(0)) {
            freePort = free.getLocalPort();
        }
        try (ServerSocket server = new ServerSocket(0)) {
            int port = server.getLocalPort();
            assertTrue(netstat.isListen(port));
            // The socket belongs to this JVM, so the pid must be this JVM's, taken from the
            // RuntimeMXBean name in pid@host form.
            assertEquals(ManagementFactory.getRuntimeMXBean().getName().split("@")[0], netstat.getPidByPort(port));
        }
        assertFalse(netstat.isUsing(freePort));
    }

    @ParameterizedTest
    @MethodSource("toolkits")
    void killEndsAProcess(OSUtil os) throws Exception {
        // The shell prints its own pid, then exec turns that same process into sleep, so the pid
        // read is the sleeping process.
        Process sleep = new ProcessBuilder("sh", "-c", "echo $$; exec sleep 60").start();
        String pid = new BufferedReader(new InputStreamReader(sleep.getInputStream())).readLine();
        os.createKiller().kill(pid);
        // waitFor returns true only if kill ended it within 10 seconds, well before sleep's 60.
        assertTrue(sleep.waitFor(10, TimeUnit.SECONDS));
    }

    @ParameterizedTest
    @MethodSource("toolkits")
    void serviceStartsAndStops(OSUtil os) throws Exception {
        Path script = Paths.get("/etc/init.d/fensalor-demo");
        // COPY_ATTRIBUTES keeps the script's execute bit.
        Files.copy(Paths.get("stubs/fensalor-demo"), script, StandardCopyOption.COPY_ATTRIBUTES);
        try {
            OSService service = os.createOSService("fensalor-demo");
            assertEquals(ServiceState.STOPPED, service.query().getState());
            service.start();
            assertEquals(ServiceState.RUNNING, service.query().getState());
            service.stop();
            assertEquals(ServiceState.STOPPED, service.query().getState());
            // A service name with no script gives INVALID rather than an exception.
            assertEquals(ServiceState.INVALID, os.createOSService("fensalor-none").query().getState());
        } finally {
            // Stops the service again in case an assertion failed while it was running.
            run("service", "fensalor-demo", "stop");
            Files.delete(script);
        }
    }

    @ParameterizedTest
    @MethodSource("toolkits")
    void passwordIsChanged(OSUtil os) throws Exception {
        String user = "fensalortest";
        // Registry text is looked for in TMPDIR, or /tmp when unset, and checked only for
        // WinOSUtil.
        File registry = new File(System.getenv().getOrDefault("TMPDIR", "/tmp"), "registry.reg");
        run("useradd", user);
        try {
            // a quote or a shell's sign in the password is kept as it is
            os.createPasswd().changePassword(user, null, "it's \"N3w\" & $x");
            String hash = null;
            for (String line : Files.readAllLines(Paths.get("/etc/shadow"))) {
                if (line.startsWith(user + ":")) {
                    // The second colon-separated field of a shadow line is the password hash.
                    hash = line.split(":")[1];
                }
            }
            // crypt with the whole hash as salt reproduces that hash only when the password
            // matches, so equality proves the exact password was stored.
            assertEquals(hash, run("perl", "-e", "print crypt($ARGV[0], $ARGV[1])", "it's \"N3w\" & $x", hash));
            if (os instanceof WinOSUtil) {
                String reg = new String(Files.readAllBytes(registry.toPath()));
                assertTrue(reg.contains("\"AutoAdminLogon\"=\"1\""));
                assertTrue(reg.contains("\"DefaultUserName\"=\"" + user + "\""));
                // In the registry text the password's quotes are escaped with backslashes, while &
                // and $ stay as they are.
                assertTrue(reg.contains("\"DefaultPassword\"=\"it's \\\"N3w\\\" & $x\""));
                // No AutoPassword.reg may remain in the working directory afterwards.
                assertFalse(new File("AutoPassword.reg").exists());
            }
        } finally {
            // userdel -r removes the user together with its home directory.
            run("userdel", "-r", user);
            registry.delete();
        }
    }

    /** the machine's non-loopback interfaces, as Java sees them */
    static List<String> nonLoopbackInterfaces() throws IOException {
        List<String> names = new ArrayList<String>();
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nif.isLoopback()) {
                names.add(nif.getName());
            }
        }
        // Fails when Java sees no such interface, so the containsAll checks cannot pass on an
        // empty list.
        assertFalse(names.isEmpty());
        return names;
    }

    @Test
    void linuxNetworkConfiguratorSetsTheHostName() throws Exception {
        OSUtil os = OSUtilFactory.createOSUtil();
        assertTrue(os instanceof LinuxOSUtil);
        NetworkConfigurator config = os.getNetworkConfigurator();
        List<String> names = config.getNIFNames();
        // getNIFNames must list every non-loopback interface Java sees and leave out lo.
        assertTrue(names.containsAll(nonLoopbackInterfaces()) && !names.contains("lo"));

        String oldName = config.getHostName();
        Path hosts = Paths.get("/etc/hosts");
        // The old bytes of /etc/hosts are kept so the finally block can write them back.
        byte[] oldHosts = Files.readAllBytes(hosts);
        Path networking = Paths.get("/etc/init.d/networking");
        // The script must not exist beforehand, because the finally block deletes it.
        assertFalse(Files.exists(networking));
        try {
            config.setHostName("fensalor-test", "127.0.0.1");
            assertEquals("fensalor-test", config.getHostName());
            // setHostName is expected to add a line pairing the address with the new name.
            assertTrue(Files.readAllLines(hosts).contains("127.0.0.1 fensalor-test"));
            // a Debian host restarts its network with /etc/init.d/networking
            Files.write(networking, "#!/bin/sh\n".getBytes());
            // The script only holds a shebang line; it must be executable for the restart to run
            // it.
            networking.toFile().setExecutable(true);
            config.setOSSeries(NetworkConfigurator.OSSeries.LINUX_DEBIAN_SERIES);
            // Passes when restarting under the Debian series throws nothing.
            config.restartNetworkService();
        } finally {
            run("hostname", oldName);
            Files.write(hosts, oldHosts);
            Files.deleteIfExists(networking);
        }
    }

    @Test
    void windowsNetworkConfiguratorReadsTheHostAndInterfaces() throws Exception {
        NetworkConfigurator config = new WinOSUtil().getNetworkConfigurator();
        // Compared with the output of the hostname command on this machine.
        assertEquals(run("hostname"), config.getHostName());
        List<String> names = config.getNIFNames();
        assertTrue(names.containsAll(nonLoopbackInterfaces()) && !names.contains("lo"));
    }
}
