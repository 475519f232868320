/*
 * Starts the stub Falcon server in this JVM on a free port and runs scans through the Cli entry
 * point, a separate JVM and the Maven ScanMojo, checking exit codes, thrown failures and printed
 * output. Each scan gets its own temporary source folder. Exit code 0 stands for a passed or
 * ignored quality gate; 1 stands for a failed gate with aborting on, a rejected token, missing
 * options or a help request.
 */
import com.obmevan.falcon.cli.Cli;
import com.obmevan.falcon.cli.ScanMojo;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.maven.plugin.MojoFailureException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FalconScanTest {
    static HttpServer server;
    static String host;
    @TempDir
    Path base;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; "secret" is the only token this server accepts.
        server = FalconServer.start(0, "secret");
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /** Writes the named files into a folder of their own and returns its path. */
    String folder(String... namesAndContents) throws Exception {
        // A fresh folder per call keeps one scan from seeing another's files; JUnit removes base
        // after each test.
        Path dir = Files.createTempDirectory(base, "src");
        // Arguments alternate name and content, so an odd count fails with an index error.
        for (int i = 0; i < namesAndContents.length; i += 2) {
            Files.writeString(dir.resolve(namesAndContents[i]), namesAndContents[i + 1]);
        }
        return dir.toString();
    }

    int scan(String token, String abort, String source) {
        return Cli.execute(new String[]{"-serviceHost", host, "-authToken", token, "-applicationKey", "demo",
                "-source", source, "-abortOnQualityGateFailure", abort});
    }

    /**
     * The stub server prints to System.out in this same JVM, so swapping the stream captures its
     * report; finally restores it even if run throws.
     */
    String printed(Runnable run) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    @Test
    void qualityGateFollowsTheRules() throws Exception {
        // The line is "// " plus 117 x's, exactly 120 characters, so it passes; notes.txt is
        // skipped for its extension, leaving 0 issues.
        String clean = folder("A.java", "// " + "x".repeat(117) + "\n", "notes.txt", "TODO");
        assertEquals(0, scan("secret", "true", clean));
        assertEquals(1, scan("secret", "true", folder("B.kt", "// FIXME later\n")));
        // "#" plus 120 x's is 121 characters, one line-length issue.
        assertEquals(1, scan("secret", "true", folder("C.py", "#" + "x".repeat(120))));
        // With aborting off, a failed gate still exits with 0.
        assertEquals(0, scan("secret", "false", folder("D.java", "// TODO\n")));
        String source = folder();
        // An empty folder passes; the SCM options reach the server, whose output shows them
        // quoted.
        assertTrue(printed(() -> Cli.execute(new String[]{"-serviceHost", host, "-authToken", "secret", "-applicationKey", "demo",
                "-source", source, "-scmBranchName", "main", "-pullRequestId", "12", "-scmCommit", "abc"}))
                .contains("branch \"main\", pull request \"12\", commit \"abc\""));
    }

    @Test
    void badTokenOrMissingOptionFails() throws Exception {
        // A wrong token fails the scan even with aborting off.
        assertEquals(1, scan("wrong", "false", folder()));
        // Omitting -authToken and -source must fail with 1.
        assertEquals(1, Cli.execute(new String[]{"-serviceHost", host, "-applicationKey", "demo"}));
        // Runs Cli's main in a child JVM to check the process exit status itself; inheritIO
        // forwards its output to this console.
        Process cli = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                Cli.class.getName(), "-serviceHost", host, "-authToken", "wrong", "-applicationKey", "demo", "-source", folder()).inheritIO().start();
        assertEquals(1, cli.waitFor());
    }

    @Test
    void helpPrintsUsageWithoutScanning() {
        // Help prints the usage text and still returns 1.
        assertTrue(printed(() -> assertEquals(1, Cli.execute(new String[]{"-h"}))).contains("--applicationKey"));
    }

    @Test
    void mojoFailsTheBuildOnlyWhenTheScanFails() throws Exception {
        ScanMojo mojo = new ScanMojo();
        // The mojo's private fields are set by reflection, so these names must match ScanMojo's
        // declared fields.
        for (String[] field : new String[][]{{"serviceHost", host}, {"applicationKey", "demo"}, {"src", folder()}, {"authToken", "wrong"}}) {
            var declared = ScanMojo.class.getDeclaredField(field[0]);
            declared.setAccessible(true);
            declared.set(mojo, field[1]);
        }
        assertThrows(MojoFailureException.class, mojo::execute);
        var token = ScanMojo.class.getDeclaredField("authToken");
        token.setAccessible(true);
        token.set(mojo, "secret");
        // With the right token and an empty folder the gate passes, so execute must return without
        // throwing.
        mojo.execute();
    }
}
