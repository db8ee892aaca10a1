/*
 * Tests call run, which starts one SigningServer process on 7001 the first time it is needed and
 * keeps it for all later runs in this JVM. That process's log lines pile up in one shared list.
 * Each Result gets only the lines added between the start of its child process and the child's
 * exit, found by the list size before and after. Runs that overlap would therefore mix their
 * lines. startStandIn is also used directly for extra servers on other ports, each with its own
 * list.
 */
package client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Runs the client's own main in a child JVM, as a user runs it, against the stubs/ signing-server
 * stand-in on 127.0.0.1:7001, which is started once and stopped when the tests end.
 */
final class ClientRunner {

    static final String MODEL = "MODEL_A";

    /**
     * This list is filled by the reader thread of the 7001 process and read by run, so it is
     * synchronized.
     */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static Process server;

    static final class Result {
        final int exit;
        final String out;
        /** Lines the stand-in on 7001 printed during the run, one a request. */
        final List<String> requests;

        Result(int exit, String out, List<String> requests) {
            this.exit = exit;
            this.out = out;
            this.requests = requests;
        }
    }

    static String[] signArgs(String model, String... extra) {
        List<String> args = new ArrayList<>(Arrays.asList(
                "-runtype", "ss_sign_all", "-model", model, "-input", "in.bin", "-output", "out.bin"));
        args.addAll(Arrays.asList(extra));
        return args.toArray(new String[0]);
    }

    static Result run(File dir, Map<String, String> env, boolean v1Mode, String mainClass, String... args) throws Exception {
        // The lock makes sure only one 7001 process is started, and the shutdown hook stops it
        // when the test JVM ends.
        synchronized (ClientRunner.class) {
            if (server == null) {
                server = startStandIn(7001, requests);
                Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            }
        }
        // A folder ahead of target/classes with its own stc.properties keeps every run on loopback.
        File config = new File(dir, "stc");
        config.mkdir();
        // The file is rewritten for each run, so st.mode follows v1Mode; the version copies what
        // PropertiesReader reads in this JVM.
        Files.write(new File(config, "stc.properties").toPath(), ("version=" + new PropertiesReader().getVersion()
                + "\nst.ip=127.0.0.1:7001\nst.mode=" + v1Mode + "\n").getBytes());
        List<String> command = new ArrayList<>(Arrays.asList(java(), "-cp",
                config + File.pathSeparator + System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        // Only PATH is inherited, so HOME, USER, CERTIFICATE and JAVA_TOOL_OPTIONS reach the child
        // only through env.
        builder.environment().keySet().retainAll(Collections.singleton("PATH"));
        builder.environment().putAll(env);
        // The size is taken before the child starts, so every line it causes lands at or after
        // this index.
        int before = requests.size();
        Process process = builder.start();
        // Output is read to the end before waitFor so the child never blocks on a full pipe;
        // stderr is merged into it.
        String out = read(process);
        int exit = process.waitFor();
        // The slice is copied, because a subList view would change as the shared list grows.
        return new Result(exit, out, new ArrayList<>(requests.subList(before, requests.size())));
    }

    /** Starts java stubs/SigningServer.java PORT MODEL and waits until it says it listens. */
    static Process startStandIn(int port, List<String> lines) throws Exception {
        // The java launcher compiles and runs the single source file; the path is relative, so
        // tests must start in the project folder.
        Process process = new ProcessBuilder(java(), "stubs/SigningServer.java", String.valueOf(port), MODEL)
                .redirectErrorStream(true).start();
        List<String> started = new ArrayList<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.startsWith("signing server stand-in on")) {
                        synchronized (started) {
                            started.add(line);
                            started.notifyAll();
                        }
                    } else {
                        lines.add(line);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // As a daemon, the reader does not keep the test JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
        synchronized (started) {
            // The wait lasts at most 60 seconds in 200 ms steps and ends early if the process
            // exits.
            long end = System.currentTimeMillis() + 60000;
            while (started.isEmpty() && process.isAlive() && System.currentTimeMillis() < end) {
                started.wait(200);
            }
        }
        if (started.isEmpty()) {
            process.destroy();
            // The lines collected so far go into the message, so a compile or bind error is shown.
            throw new IllegalStateException("signing server stand-in did not start on " + port + ": " + lines);
        }
        return process;
    }

    private static String read(Process process) {
        return new BufferedReader(new InputStreamReader(process.getInputStream()))
                .lines().collect(Collectors.joining("\n"));
    }

    private static String java() {
        // The child uses the same Java installation as the test JVM.
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }
}
