/*
 * Each test runs one job of the client in a child JVM through ClientRunner and checks the exit
 * code, the printed text, the bytes of out.bin and the request lines that the server process
 * logged. assertSigned recomputes what SigningServer sends back, which is the input followed by
 * HMAC-SHA256 of the input keyed with the certificate bytes. A match therefore proves that the
 * input travelled both ways unchanged and shows which certificate the client uploaded. setUp
 * builds the same folder and environment for each test, and tests change env before calling run.
 */
package client;

import static client.ClientRunner.MODEL;
import static client.ClientRunner.run;
import static client.ClientRunner.signArgs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One run a job of the client, as a user starts it. */
public class ClientJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    /**
     * There are 10 bytes, as the "input[10 bytes]" check expects; 0, 0xFF and CR LF would show any
     * change by line-ending or charset handling in the upload or the saved reply.
     */
    private byte[] input = {0, 1, 2, (byte) 0xFF, '\r', '\n', 'b', 'o', 'o', 't'};
    private byte[] key = "certificate-key".getBytes();
    private Map<String, String> env = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        Files.write(new File(dir, "in.bin").toPath(), input);
        Files.write(new File(dir, "cert.txt").toPath(), key);
        env.put("CERTIFICATE", "cert.txt");
    }

    @Test
    public void helpPrintsOptionList() throws Exception {
        ClientRunner.Result r = run(dir, env, false, "client.ClientVersion", "-h");
        assertEquals(0, r.exit);
        // The help text must show the version and the long and short names of an option with an
        // argument.
        assertTrue(r.out, r.out.contains("Signing Client : 2.8.0") && r.out.contains("-runtype,--rt <arg>"));
    }

    @Test
    public void versionPrintsVersion() throws Exception {
        ClientRunner.Result r = run(dir, env, false, "client.ClientVersion", "-v");
        assertEquals(0, r.exit);
        assertEquals("signing : client version : 2.8.0", r.out.trim());
    }

    @Test
    public void signsInLegacyMode() throws Exception {
        // A -conf_str value that holds '=' must still reach the server as one form field, logged
        // as conf_str=SW_ID=0x0002.
        ClientRunner.Result r = run(dir, env, false, "client.ClientVersion", signArgs(MODEL, "-conf_str", "SW_ID=0x0002"));
        assertEquals(r.out, 0, r.exit);
        assertSigned(key);
        // With st.mode=false the whole job is a single SignCertificate upload, with no look-up or
        // report.
        assertEquals(1, r.requests.size());
        String request = r.requests.get(0);
        assertTrue(request, request.startsWith("POST /STServer/webApp/Certificate/SignCertificate ")
                && request.contains(" runtype=ss_sign_all ") && request.contains(" model=" + MODEL + " ")
                && request.contains(" conf_str=SW_ID=0x0002 ") && request.contains(" input[10 bytes]"));
    }

    @Test
    public void signsInV1Mode() throws Exception {
        ClientRunner.Result r = run(dir, env, true, "client.ClientVersion", signArgs(MODEL));
        assertEquals(r.out, 0, r.exit);
        assertSigned(key);
        assertEquals(r.requests.toString(), 2, r.requests.size());
        // SigningServer answers the env look-up with targetEnv set to the runtype up to its first
        // '_', which is "ss" for ss_sign_all.
        assertEquals("POST /STServer/webApp/rest/env/?rtype=ss_sign_all", r.requests.get(0));
        String request = r.requests.get(1);
        // The second request must carry v, i, m and t in the query and no version form field.
        assertTrue(request, request.matches("POST /STServer/webApp/Certificate/ss/signature\\?v=2\\.8\\.0&i=[^&]+&m=[^&]+&t=\\w+ .*")
                && !request.contains(" version="));
    }

    @Test
    public void serverTestOptionSignsOnOtherServer() throws Exception {
        List<String> otherRequests = Collections.synchronizedList(new ArrayList<String>());
        // A second SigningServer on 7002 logs into its own list, so the test can show that -st
        // moved the signing away from 7001.
        Process other = ClientRunner.startStandIn(7002, otherRequests);
        try {
            ClientRunner.Result r = run(dir, env, false, "client.ClientVersion", signArgs(MODEL, "-st", "127.0.0.1:7002"));
            assertEquals(r.out, 0, r.exit);
            assertSigned(key);
            assertTrue(r.requests.toString(), r.requests.isEmpty());
            assertTrue(otherRequests.toString(), otherRequests.get(0).startsWith("POST /STServer/webApp/Certificate/SignCertificate "));
        } finally {
            // The process is stopped even when an assertion fails, so port 7002 is free for the
            // next run.
            other.destroy();
        }
    }

    @Test
    public void debugPrintsClientEnvironment() throws Exception {
        ClientRunner.Result r = run(dir, env, false, "client.ClientVersion", signArgs(MODEL, "-debug"));
        assertEquals(r.out, 0, r.exit);
        // Each of the six values must be printed behind the same "[debug mode]" prefix.
        for (String name : new String[] {"IP", "MAC", "OS", "HOME", "USER", "PWD"}) {
            assertTrue(r.out, r.out.contains("signing [debug mode] " + name + " : "));
        }
    }

    @Test
    public void userCertificateIsTakenFromHome() throws Exception {
        byte[] userKey = "user-key".getBytes();
        File signDir = new File(dir, ".sign");
        signDir.mkdir();
        // The file is named from the IP that RegistryListRead.getAddress gives in the test JVM and
        // the USER value; it sits under HOME/.sign, which is where the client must look once
        // CERTIFICATE is removed.
        Files.write(new File(signDir, RegistryListRead.getAddress("ip") + "_tester.txt").toPath(), userKey);
        env.remove("CERTIFICATE");
        env.put("USER", "tester");
        env.put("HOME", dir.getPath());
        ClientRunner.Result r = run(dir, env, false, "client.ClientVersion", signArgs(MODEL));
        assertEquals(r.out, 0, r.exit);
        // A signature made with userKey, not key, proves the certificate came from this file.
        assertSigned(userKey);
        assertTrue(r.requests.toString(), r.requests.get(0).contains(" user=tester "));
    }

    @Test
    public void registryListReadPrintsCertificateVariable() throws Exception {
        // RegistryListRead's main is run on its own and must print only the CERTIFICATE value.
        ClientRunner.Result r = run(dir, env, false, "client.RegistryListRead");
        assertEquals(0, r.exit);
        assertEquals("cert.txt", r.out.trim());
    }

    private void assertSigned(byte[] certificate) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(certificate, "HmacSHA256"));
        byte[] hmac = mac.doFinal(input);
        // For HmacSHA256 the expected length is 10 + 32 = 42 bytes.
        byte[] expected = new byte[input.length + hmac.length];
        System.arraycopy(input, 0, expected, 0, input.length);
        System.arraycopy(hmac, 0, expected, input.length, hmac.length);
        assertArrayEquals(expected, Files.readAllBytes(new File(dir, "out.bin").toPath()));
    }
}
