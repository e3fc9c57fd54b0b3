package standin;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stand-in once for the test JVM (surefire listener): writes the hosts file named by
 * jdk.net.hosts.file, makes a self-signed certificate for every host with keytool and puts it in
 * the trust store named by javax.net.ssl.trustStore, then runs the server in a process of its own
 * (Robolectric's security provider must not reach its TLS) until this JVM ends.
 */
public class StandInListener extends RunListener {
    private static Process server;

    @Override
    public synchronized void testRunStarted(Description description) throws Exception {
        if (server != null) {
            return;
        }
        File trustStore = new File(System.getProperty("javax.net.ssl.trustStore"));
        File dir = trustStore.getParentFile();
        dir.mkdirs();
        StringBuilder hosts = new StringBuilder();
        List<String> san = new ArrayList<>();
        for (String host : StandIn.HOSTS) {
            hosts.append("127.0.0.1 ").append(host).append('\n');
            san.add("dns:" + host);
        }
        Files.writeString(new File(System.getProperty("jdk.net.hosts.file")).toPath(), hosts);
        File keyStore = new File(dir, "server.p12");
        File cert = new File(dir, "server.pem");
        keyStore.delete();
        trustStore.delete();
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=standin.example", "-ext", "SAN=" + String.join(",", san) + ",ip:127.0.0.1",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", StandIn.PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "standin", "-file", cert.getPath(),
                "-keystore", keyStore.getPath(), "-storepass", StandIn.PASSWORD);
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(),
                "-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", StandIn.PASSWORD);
        server = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Djavax.net.ssl.trustStore=" + trustStore, "-Djavax.net.ssl.trustStorePassword=" + StandIn.PASSWORD,
                StandIn.class.getName(),
                System.getProperty("standin.app"), keyStore.getPath())
                .redirectError(new File(dir, "server.log")).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        if (!"ready".equals(out.readLine())) {
            throw new IllegalStateException("stand-in did not start: see " + new File(dir, "server.log"));
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    }

    private static String java() {
        return new File(System.getProperty("java.home"), "bin/java").getPath();
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(java().replaceFirst("java$", "keytool"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
    }
}
