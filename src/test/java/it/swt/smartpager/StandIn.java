/*
 * Starts the alarm server in a child JVM for one test, feeds it command lines through its standard
 * input and collects every line it prints into a list that a daemon thread fills. waitFor blocks
 * on that list's monitor until a matching line appears, the deadline passes or the process ends;
 * the constructor waits for READY this way, and raiseAlarm uses it to read back the new guid.
 * stop() closes the input and kills the process if it lingers.
 */
package it.swt.smartpager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the alarm server stand-in (stubs/apollo, it.swt.apollo.ApolloServer) in a child JVM for a
 * test, and keeps the lines it prints: READY, then RECV for each request the app sends, SENT for
 * each frame it sends back, HTTP/LOG for each HTTP request, and the result of each command.
 * Point the app at it with TCPHOST 127.0.0.1 and TCPPORT {@link #stompPort}. The app's HTTP port
 * is fixed at 20010, so tests of login and log sending start it with start(0, 20010).
 */
public class StandIn implements AutoCloseable {

    public final int stompPort;
    public final int httpPort;
    /**
     * The child JVM; its output is read only by the reader thread.
     */
    private final Process process;
    private final Writer input;
    /**
     * Every printed line in order; guarded by its own monitor, which also wakes waiters.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Set under the lines lock once the output ends, so waiters fail at once instead of waiting
     * out their timeout.
     */
    private boolean ended;

    /** Starts it on two free ports. */
    public static StandIn start() throws IOException {
        return start(0, 0);
    }

    /** Starts it on these ports (0: a free one) and waits for READY. */
    public static StandIn start(int stompPort, int httpPort) throws IOException {
        return new StandIn(stompPort == 0 ? freePort() : stompPort, httpPort == 0 ? freePort() : httpPort);
    }

    private StandIn(int stompPort, int httpPort) throws IOException {
        this.stompPort = stompPort;
        this.httpPort = httpPort;
        // The same java binary and classpath as the test, so the server classes come from the test
        // classpath; stderr is inherited and shows in the test output.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "it.swt.apollo.ApolloServer", String.valueOf(stompPort), String.valueOf(httpPort))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    // Each new line wakes every waiter to recheck its condition.
                    synchronized (lines) { lines.add(line); lines.notifyAll(); }
                }
            } catch (IOException e) {
                // the server ended
            }
            synchronized (lines) { ended = true; lines.notifyAll(); }
        }, "stand-in output");
        // A daemon thread, so a server that never ends its output cannot keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The constructor throws an AssertionError when READY does not appear within 30 s or the
        // process ends first.
        waitFor("READY", 30000);
    }

    /** Writes one command line (see it.swt.apollo.Ward.command). */
    public void command(String line) throws IOException {
        input.write(line + "\n");
        // Flushed at once, so the server receives the command without waiting for a buffer to
        // fill.
        input.flush();
    }

    /** Raises a new alarm, e.g. raiseAlarm("101", "SpO2 low", 1, "SpO2=86,HR=118"); returns its guid. */
    public String raiseAlarm(String bed, String title, int priority, String params) throws IOException {
        // Taken before the command, so an ALARM line from an earlier alarm is not matched.
        int from = lines().size();
        command(bed + "|" + title + "|" + priority + "|" + params);
        String done = waitFor(from, "ALARM ", 10000);
        // The guid is the second space-separated field of the matched line.
        return done.split(" ")[1];
    }

    /** The first line printed so far or within 10 s that contains text. */
    public String waitFor(String text) {
        return waitFor(0, text, 10000);
    }

    public String waitFor(String text, long timeoutMs) {
        return waitFor(0, text, timeoutMs);
    }

    /** The first line from line number from on that contains text, waiting up to timeoutMs. */
    public String waitFor(int from, String text, long timeoutMs) {
        // The deadline is fixed once, so repeated waits do not extend it.
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (lines) {
            for (int i = from; ; i++) {
                while (i >= lines.size()) {
                    long left = end - System.currentTimeMillis();
                    // Fails when the deadline has passed or the output has ended with no further
                    // line to read.
                    if (left <= 0 || ended) {
                        throw new AssertionError("stand-in printed no line with \"" + text + "\"; last lines:\n  "
                                + String.join("\n  ", lines.subList(Math.max(0, lines.size() - 20), lines.size())));
                    }
                    // Waits at most 200 ms at a time, so the deadline and the ended flag are
                    // rechecked regularly.
                    try { lines.wait(Math.min(left, 200)); } catch (InterruptedException e) { throw new AssertionError(e); }
                }
                // Each line is tested once as i moves forward; the first match is returned.
                if (lines.get(i).contains(text)) return lines.get(i);
            }
        }
    }

    /** Every line printed so far. */
    public List<String> lines() {
        // A copy under the lock, so callers may iterate while the reader thread keeps adding.
        synchronized (lines) { return new ArrayList<>(lines); }
    }

    /** Ends its input, so it stops; kills it if it has not stopped within 5 s. */
    public void stop() {
        // Closing standard input is what tells the server to stop.
        try { input.close(); } catch (IOException e) { /* already gone */ }
        try {
            // Waits 5 s for a clean exit, then kills the process and waits for it to go.
            if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
        } catch (InterruptedException e) {
            process.destroyForcibly();
        }
    }

    @Override
    public void close() {
        stop();
    }

    private static int freePort() throws IOException {
        // Binds port 0 on loopback to get a number the system picks, then closes the socket so the
        // server can bind that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }
}
