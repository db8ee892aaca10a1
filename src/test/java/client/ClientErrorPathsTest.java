/*
 * Each test starts the client's main, client.ClientVersion, in a child JVM through ClientRunner.
 * The working folder holds in.bin and cert.txt, and CERTIFICATE names cert.txt. The test then
 * breaks one thing and checks the exit code, the printed text and the request lines that the
 * SigningServer process on 7001 logged. The exit codes seen here are 2 for bad options or input, 3
 * for no certificate, 4 for a refusal from the server and 1 for a reply with no body.
 * assertReported proves that the client sent its one error report and no signing request.
 */
package client;

import static client.ClientRunner.MODEL;
import static client.ClientRunner.run;
import static client.ClientRunner.signArgs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The error paths of a signing run: exit code, what is printed and what is reported. */
public class ClientErrorPathsTest {

    /**
     * The trailing space ends the path in SigningServer's log line, which prints method and path
     * and then " name=value" for each form field, so a ClientError request with a query string
     * would not match.
     */
    private static final String CLIENT_ERROR = "POST /STServer/webApp/Certificate/ClientError/ ";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    /**
     * This is the child's whole environment apart from PATH, because ClientRunner.run drops every
     * other variable; JUnit makes a new instance for each test, so changes made in one test do not
     * leak into another.
     */
    private Map<String, String> env = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        Files.write(new File(dir, "in.bin").toPath(), "boot".getBytes());
        Files.write(new File(dir, "cert.txt").toPath(), "certificate-key".getBytes());
        // The relative name is resolved by the client against its working directory, which
        // ClientRunner sets to dir.
        env.put("CERTIFICATE", "cert.txt");
    }

    @Test
    public void missingRequiredOptionIsReportedWithHelp() throws Exception {
        // Only -runtype is given, so the client must name all three missing options in this order
        // and print the usage text before it reports.
        ClientRunner.Result r = run(dir, env, false, "client.ClientVersion", "-runtype", "ss_sign_all");
        assertEquals(2, r.exit);
        assertTrue(r.out, r.out.contains("usage: java -jar STClient.jar"));
        assertReported(r, "Missing required options: model, input, output");
    }

    @Test
    public void missingInputFileIsReported() throws Exception {
        new File(dir, "in.bin").delete();
        ClientRunner.Result r = run(dir, env, false, "client.ClientVersion", signArgs(MODEL));
        assertEquals(2, r.exit);
        assertReported(r, "There is no input binary.");
    }

    @Test
    public void missingCertificateIsReported() throws Exception {
        // With CERTIFICATE gone, and USER and HOME never passed to the child, the client has no
        // certificate to read and ends with 3.
        env.clear();
        ClientRunner.Result r = run(dir, env, false, "client.ClientVersion", signArgs(MODEL));
        assertEquals(3, r.exit);
        assertReported(r, "Environment variable is not registered certificate!");
    }

    @Test
    public void modelNotOnServerEndsWithServerMessage() throws Exception {
        // The server process was started for MODEL_A only, so it answers MODEL_B with 400 and "no
        // model on signing server"; the client prints that message, exits 4 and writes no output
        // file.
        ClientRunner.Result r = run(dir, env, false, "client.ClientVersion", signArgs("MODEL_B"));
        assertEquals(4, r.exit);
        assertTrue(r.out, r.out.contains("error : no model on signing server: MODEL_B"));
        assertTrue(!new File(dir, "out.bin").exists());
    }

    @Test
    public void emptyCertificateHasNoPermission() throws Exception {
        // SigningServer checks for an empty certificate before it checks the model, so this gets
        // 403 "You don't have permission to sign" even with a known model.
        Files.write(new File(dir, "cert.txt").toPath(), new byte[0]);
        ClientRunner.Result r = run(dir, env, false, "client.ClientVersion", signArgs(MODEL));
        assertEquals(4, r.exit);
        assertTrue(r.out, r.out.contains("error : You don't have permission to sign"));
    }

    @Test
    public void duplicatedOptionIsRefused() throws Exception {
        // signArgs already passes -model, and the extra arguments add a second one after the other
        // options.
        ClientRunner.Result r = run(dir, env, false, "client.ClientVersion", signArgs(MODEL, "-model", MODEL));
        assertEquals(2, r.exit);
        assertReported(r, "Please check duplicated input :model");
    }

    @Test
    public void serverTestOutsidePortsIsRefused() throws Exception {
        ClientRunner.Result r = run(dir, env, false, "client.ClientVersion", signArgs(MODEL, "-st", "127.0.0.1:8080"));
        assertEquals(2, r.exit);
        assertReported(r, "signing : server information error !!");
    }

    @Test
    public void v1ModeReportsErrorWithItsMessage() throws Exception {
        new File(dir, "in.bin").delete();
        // v1Mode writes st.mode=true, which sends the report to Certificate/error/ with the
        // message as a URL-encoded query parameter (spaces become +).
        ClientRunner.Result r = run(dir, env, true, "client.ClientVersion", signArgs(MODEL));
        assertEquals(2, r.exit);
        // The last request is taken because V1 runs may send other requests first, such as the env
        // look-up seen in ClientJobsTest.
        String last = r.requests.get(r.requests.size() - 1);
        assertTrue(r.requests.toString(), last.startsWith("POST /STServer/webApp/Certificate/error/?")
                && last.contains("&msg=There+is+no+input+binary."));
        // SigningServer answers "reported: " plus msg, so this proves the client printed the
        // server's message.
        assertTrue(r.out, r.out.contains("error : reported: There is no input binary."));
    }

    @Test
    public void replyWithoutBodyEndsWithStatusLine() throws Exception {
        // This server runs inside the test JVM, not in the ClientRunner process, and answers 204
        // with a length of -1, which means no body at all.
        HttpServer noContent = HttpServer.create(new InetSocketAddress("127.0.0.1", 7003), 0);
        noContent.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        noContent.start();
        try {
            ClientRunner.Result r = run(dir, env, false, "client.ClientVersion", signArgs(MODEL, "-st", "127.0.0.1:7003"));
            // A reply with no body ends the run with 1, and the client prints the status line
            // instead of a message.
            assertEquals(1, r.exit);
            assertTrue(r.out, r.out.contains("error : HTTP/1.1 204 No Content"));
        } finally {
            noContent.stop(0);
        }
    }

    @Test
    public void unknownOsEndsWithoutCertificate() throws Exception {
        // The child JVM reads JAVA_TOOL_OPTIONS at start, so os.name is FreeBSD before the
        // client's main runs; CERTIFICATE is still set, yet the result matches the
        // missing-certificate case.
        env.put("JAVA_TOOL_OPTIONS", "-Dos.name=FreeBSD");
        ClientRunner.Result r = run(dir, env, false, "client.ClientVersion", signArgs(MODEL));
        assertEquals(3, r.exit);
        assertReported(r, "Environment variable is not registered certificate!");
    }

    /** The run sent one error report, to ClientError, and no signing request. */
    private static void assertReported(ClientRunner.Result r, String errMsg) {
        // The failure message is the whole request list, so a failed check shows every line that
        // was logged.
        assertEquals(r.requests.toString(), 1, r.requests.size());
        assertTrue(r.requests.get(0), r.requests.get(0).startsWith(CLIENT_ERROR) && r.requests.get(0).contains(" errMsg=" + errMsg));
    }
}
