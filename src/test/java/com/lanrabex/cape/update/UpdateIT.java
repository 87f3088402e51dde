/*
 * Runs the built mod in a separate JVM, with GameSession as main, against local HTTPS and HTTP
 * servers, to check the auto-updater's download and the swap helper that puts a new jar in place
 * after the game exits. Each test gets a fresh game folder holding the mod jar and a small second
 * mod jar. offer() sets what the servers return, session() runs the game for three seconds, and
 * the checks read the recorded request paths, the game's output and the mods folder. The servers
 * and key stores are built once for all tests, while served and requests are cleared before each
 * one. AutoUpdater.newer and SwapMain are also called directly.
 */
package com.lanrabex.cape.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 8 and 9 run for real: the built mod jar in a fresh mods/ folder, the session started in its
 * own JVM as a player starts the game, and updates.example pointed at an HTTPS server on this
 * machine by the JVM's hosts file and a trust store made here. other.example, and plain http on
 * port 80, reach the same files, so only the updater's own checks keep it from them.
 */
class UpdateIT {

    /**
     * Paths that the build passes in as system properties; a missing one gives null, and Path.of
     * then throws while the class loads.
     */
    private static final Path MOD_JAR = Path.of(System.getProperty("mod.jar"));
    private static final Path STUBS_JAR = Path.of(System.getProperty("stubs.jar"));
    private static final Path LIB = Path.of(System.getProperty("lib.dir"));
    /**
     * The manifest's mc field is set to this for updates meant to be taken; 1.20.1 is among the
     * refused cases.
     */
    private static final String MC = "1.21.10"; // the stand-in game's
    /**
     * Used for every store and key that keytool makes, and for the trust store password passed to
     * the game.
     */
    private static final String PASSWORD = "changeit";

    @TempDir
    static Path keys;
    private static HttpsServer https;
    private static HttpServer http;
    /**
     * Request path mapped to body; any path not listed gets the 404 page.
     */
    private static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Paths in arrival order; copy-on-write because server threads add while the test thread
     * reads.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static final byte[] NOT_FOUND_PAGE = new byte[8 << 20]; // more than the sockets hold unread
    /**
     * Set on a server thread and read on the test thread, hence volatile.
     */
    private static volatile boolean answerCutOff;

    @TempDir
    Path game;
    private Path mods, stage;
    private byte[] otherMod;

    @BeforeAll
    static void serveUpdatesExample() throws Exception {
        // A key valid for 2 days whose names cover both hosts, so other.example passes TLS and
        // only the updater's own host check can reject it.
        keytool("-genkeypair", "-alias", "updates", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example,dns:other.example", "-keystore", "server.p12");
        // Exporting the certificate and importing it into trust.p12 gives the game a trust store
        // that accepts this server.
        keytool("-exportcert", "-alias", "updates", "-keystore", "server.p12", "-file", "updates.cer");
        keytool("-importcert", "-noprompt", "-alias", "updates", "-file", "updates.cer", "-keystore", "trust.p12");
        // Both names resolve to this machine through the file passed as jdk.net.hosts.file.
        Files.writeString(keys.resolve("hosts"), "127.0.0.1 updates.example other.example\n");

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys.resolve("server.p12"))) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpHandler files = exchange -> {
            // The path is recorded before answering, so a request the client abandons still
            // counts.
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = served.getOrDefault(exchange.getRequestURI().getPath(), NOT_FOUND_PAGE);
            // The 404 is chosen by identity with the shared page, so a served body that merely
            // equals it would still get 200.
            exchange.sendResponseHeaders(body == NOT_FOUND_PAGE ? 404 : 200, body.length);
            try {
                exchange.getResponseBody().write(body);
            } catch (IOException e) {
                // The write fails only when the client closes the connection before reading the 8
                // MiB page.
                answerCutOff = true;
            }
            exchange.close();
        };
        // Binding 443 and 80 needs both ports free and the right to bind them; the game's URLs
        // reach them through the default ports.
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", files);
        https.start();
        // Plain http serves the same files, so an http URL in the manifest could be fetched if the
        // updater allowed it.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", files);
        http.start();
    }

    @AfterAll
    static void stopServers() {
        https.stop(0);
        http.stop(0);
    }

    @BeforeEach
    void newGame() throws Exception {
        served.clear();
        requests.clear();
        answerCutOff = false;
        // The game folder is a new @TempDir for each test, so mods and the stage start empty.
        mods = Files.createDirectories(game.resolve("mods"));
        // Where the updater leaves staged.jar and staged.version, and what the swap empties
        // afterwards.
        stage = mods.resolve(".modded-skins-update");
        Files.copy(MOD_JAR, mods.resolve(MOD_JAR.getFileName()));
        // A minimal jar with only a fabric.mod.json of id other-mod; its bytes are kept so the end
        // of a test can check it was left alone.
        otherMod = modJar("other-mod");
        Files.write(mods.resolve("other-mod.jar"), otherMod);
    }

    @Test
    void aNewerVersionIsStagedAnnouncedAndSwappedInOnceTheGameExits() throws Exception {
        byte[] jar = Files.readAllBytes(MOD_JAR);
        // The offered jar is the current mod's own bytes with their hash, so only the version
        // makes it newer.
        offer(MC, "9.9.9", "https://updates.example/modded-skins-9.9.9.jar", sha256(jar), jar);

        Process session = session();
        String staged = null;
        // Polled while the game runs because the later swap removes both files; the last value
        // seen is kept.
        while (session.isAlive()) {
            if (Files.exists(stage.resolve("staged.version")) && Files.exists(stage.resolve("staged.jar"))) {
                staged = Files.readString(stage.resolve("staged.version"));
            }
            Thread.sleep(20);
        }
        String output = output(session);

        assertEquals("9.9.9", staged, output);
        assertTrue(Files.readString(game.resolve("config/modded-skins.properties")).contains("autoUpdate=true"));
        assertTrue(output.contains("Toast: Modded Skins: Modded Skins updated to 9.9.9, restart to apply"), output);
        assertTrue(output.contains("Chat: Modded Skins updated to 9.9.9, restart to apply"), output);
        // The swap runs in a helper after exit, so wait for the new name before listing.
        awaitJar("modded-skins-9.9.9.jar");
        assertEquals(Set.of("other-mod.jar", "modded-skins-9.9.9.jar"), jars());
        assertTrue(SwapMain.isModdedSkinsJar(mods.resolve("modded-skins-9.9.9.jar")));
        assertEquals(List.of(), Files.list(stage).collect(Collectors.toList()));
        // Compared as hex, so a failure shows the differing bytes.
        assertEquals(HexFormat.of().formatHex(otherMod), HexFormat.of().formatHex(Files.readAllBytes(mods.resolve("other-mod.jar"))));
    }

    @Test
    void autoUpdateFalseFetchesNothing() throws Exception {
        Files.createDirectories(game.resolve("config"));
        // Even upper-case FALSE turns updating off; the empty list below means not even the
        // manifest is requested.
        Files.writeString(game.resolve("config/modded-skins.properties"), "autoUpdate=FALSE\n");
        byte[] jar = Files.readAllBytes(MOD_JAR);
        offer(MC, "9.9.9", "https://updates.example/modded-skins-9.9.9.jar", sha256(jar), jar);

        assertNothingDone(output(session()), List.of());
    }

    @Test
    void aManifestOrJarThatFailsAnyCheckChangesNothing() throws Exception {
        byte[] jar = Files.readAllBytes(MOD_JAR);
        String url = "https://updates.example/modded-skins-9.9.9.jar", sha = sha256(jar);
        List<String> manifest = List.of("/modded-skins-latest.json");
        List<String> both = List.of("/modded-skins-latest.json", "/modded-skins-9.9.9.jar");
        // Each row holds mc, version, url, sha, the jar bytes, and the paths expected to be
        // requested. The first seven must stop after the manifest: versions 1.0.0 and 0.9.9,
        // another mc, another host, plain http, a 63-character hash, and a version with a path
        // part. The last two fetch the jar: first one whose hash does not match, then one that
        // matches the hash but is not this mod.
        Object[][] cases = {
                {MC, "1.0.0", url, sha, jar, manifest},
                {MC, "0.9.9", url, sha, jar, manifest},
                {"1.20.1", "9.9.9", url, sha, jar, manifest},
                {MC, "9.9.9", "https://other.example/modded-skins-9.9.9.jar", sha, jar, manifest},
                {MC, "9.9.9", "http://updates.example/modded-skins-9.9.9.jar", sha, jar, manifest},
                {MC, "9.9.9", url, sha.substring(1), jar, manifest},
                {MC, "9.9.9/..", url, sha, jar, manifest},
                {MC, "9.9.9", url, sha256(otherMod), jar, both},
                {MC, "9.9.9", url, sha256(otherMod), otherMod, both},
        };
        for (Object[] c : cases) {
            // Reset for each row, so each row's requests are judged alone.
            served.clear();
            requests.clear();
            offer((String) c[0], (String) c[1], (String) c[2], (String) c[3], (byte[]) c[4]);
            assertNothingDone(output(session()), (List<?>) c[5]);
        }
    }

    @Test
    void aJarAnsweredWithA404PageIsLetGoWhileTheGameRuns() throws Exception {
        byte[] jar = Files.readAllBytes(MOD_JAR);
        offer(MC, "9.9.9", "https://updates.example/modded-skins-9.9.9.jar", sha256(jar), jar);
        // Removing the jar makes its request get the 8 MiB 404 page.
        served.remove("/modded-skins-9.9.9.jar");

        Process session = session();
        // Waits until the page's write fails, which happens when the client drops the connection,
        // or until the game ends.
        while (session.isAlive() && !answerCutOff) {
            Thread.sleep(20);
        }
        // Sampled before output() waits for exit, so it records whether the drop came during the
        // session.
        boolean letGoInGame = session.isAlive();
        assertNothingDone(output(session), List.of("/modded-skins-latest.json", "/modded-skins-9.9.9.jar"));
        assertTrue(letGoInGame, "the 404 page's connection stayed open until the game exited");
    }

    @Test
    void aNewerJarStagedByAnEarlierRunIsReusedWithoutAFetch() throws Exception {
        // Leftovers of an earlier run: the current jar staged as version 1.0.1.
        Files.createDirectories(stage);
        Files.copy(MOD_JAR, stage.resolve("staged.jar"));
        Files.writeString(stage.resolve("staged.version"), "1.0.1");

        String output = output(session());
        awaitJar("modded-skins-1.0.1.jar");
        // No request at all, not even for the manifest.
        assertEquals(List.of(), requests);
        assertEquals(Set.of("other-mod.jar", "modded-skins-1.0.1.jar"), jars(), output);
    }

    @Test
    void newerComparesTheVersionFormsItsCommentNames() {
        assertTrue(AutoUpdater.newer("1.2.10", "1.2.9"));
        assertFalse(AutoUpdater.newer("1.2.9", "1.2.10"));
        assertFalse(AutoUpdater.newer("1.2", "1.2.0"));
        assertTrue(AutoUpdater.newer("1.2.0.1", "1.2"));
        assertFalse(AutoUpdater.newer("1.0.0-beta", "1.0.0"));
        assertTrue(AutoUpdater.newer("1.0.0-2", "1.0.0"));
        assertTrue(AutoUpdater.newer("3rc1", "2.9"));
        assertFalse(AutoUpdater.newer("99999999999.0", "1.0"));
    }

    @Test
    void swapMainChangesNothingWhileTheGameRunsOrForAStrangeJarAndDeletesNoOtherMod() throws Exception {
        // The stage holds the real mod jar as 2.0.0. renamed.jar is a second copy of the mod under
        // another name, and notes.txt is not a jar.
        Path staged = Files.createDirectories(stage).resolve("staged.jar");
        Files.write(staged, Files.readAllBytes(MOD_JAR));
        Files.writeString(stage.resolve("staged.version"), "2.0.0");
        Files.copy(MOD_JAR, mods.resolve("renamed.jar"));
        Files.writeString(mods.resolve("notes.txt"), "kept");
        Set<String> before = jars();

        // A live process stands for the running game; the swap, given its pid, must wait, and
        // after 300 ms it is interrupted with nothing changed.
        Process running = new ProcessBuilder("sleep", "60").start();
        Thread swap = new Thread(() -> swap(running.pid(), staged));
        swap.start();
        Thread.sleep(300);
        swap.interrupt();
        swap.join();
        running.destroy();
        assertEquals(before, jars());
        assertTrue(Files.exists(staged));

        // true exits at once, and waitFor makes sure its pid is gone before the swap checks it.
        Process exited = new ProcessBuilder("true").start();
        exited.waitFor();
        // With the game gone, a staged jar that is not this mod must be refused and the mods
        // folder left as it was.
        Files.write(staged, otherMod);
        swap(exited.pid(), staged);
        assertEquals(before, jars());

        // Now a real mod jar: every copy of the mod, renamed.jar included, gives way to
        // modded-skins-2.0.0.jar, named from staged.version. notes.txt and other-mod.jar stay, and
        // the stage files are removed.
        Files.copy(MOD_JAR, staged, StandardCopyOption.REPLACE_EXISTING);
        swap(exited.pid(), staged);
        assertEquals(Set.of("other-mod.jar", "modded-skins-2.0.0.jar"), jars());
        assertTrue(Files.exists(mods.resolve("notes.txt")));
        assertFalse(Files.exists(staged) || Files.exists(stage.resolve("staged.version")));
    }

    private static void swap(long pid, Path staged) {
        try {
            // Arguments are the game's pid, the mods folder (the stage folder's parent) and the
            // staged jar.
            SwapMain.main(new String[]{Long.toString(pid), staged.getParent().getParent().toString(), staged.toString()});
        } catch (Exception e) {
            // Wrapping keeps the thread's lambda free of checked exceptions.
            throw new AssertionError(e);
        }
    }

    private void offer(String mc, String version, String url, String sha, byte[] jar) {
        // The manifest JSON is built by hand; the jar is always served at the 9.9.9 path, whatever
        // version or url the manifest names.
        served.put("/modded-skins-latest.json", ("{\"mc\":\"" + mc + "\",\"version\":\"" + version + "\",\"url\":\"" + url
                + "\",\"sha256\":\"" + sha + "\"}").getBytes(StandardCharsets.UTF_8));
        served.put("/modded-skins-9.9.9.jar", jar);
    }

    /** The game started by a player: the mods folder's jars on the class path, in the game folder. */
    private Process session() throws IOException {
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        // Runs GameSession's main for 3 seconds with one flex entry, from the game folder, so the
        // relative config and mods paths land in the temp game. The hosts file and trust store
        // make both names reach the local server with a valid certificate. The class path joins
        // the stubs jar, lib and every jar in mods with ':'.
        return new ProcessBuilder(java.toString(), "-javaagent:" + STUBS_JAR,
                "-Djdk.net.hosts.file=" + keys.resolve("hosts"),
                "-Djavax.net.ssl.trustStore=" + keys.resolve("trust.p12"),
                "-Djavax.net.ssl.trustStorePassword=" + PASSWORD,
                "-cp", STUBS_JAR + ":" + LIB + "/*:" + mods + "/*",
                "net.minecraft.GameSession", "--seconds", "3", "flex:Bob=billionaire")
                .directory(game.toFile()).redirectErrorStream(true).start();
    }

    private static String output(Process process) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads to end of stream before waitFor, so a full pipe cannot stall the child; exit code
        // 0 is required, with the output as the failure message.
        process.getInputStream().transferTo(out);
        assertEquals(0, process.waitFor(), out.toString());
        return out.toString(StandardCharsets.UTF_8);
    }

    private void assertNothingDone(String output, List<?> fetched) throws Exception {
        Thread.sleep(500); // a swap helper, had one been launched, would act by now
        // Exact list equality, so extra or reordered requests fail as well.
        assertEquals(fetched, requests, output);
        assertFalse(output.contains("Toast:"), output);
        assertFalse(Files.exists(stage.resolve("staged.jar")));
        // Only the original two jars remain, so nothing was swapped in.
        assertEquals(Set.of("other-mod.jar", MOD_JAR.getFileName().toString()), jars());
    }

    /** Waits up to 30 seconds for the swap helper to install a jar. */
    private void awaitJar(String name) throws Exception {
        // Returns quietly on timeout; the assertions that follow then fail.
        for (int i = 0; i < 300 && !jars().contains(name); ++i) {
            Thread.sleep(100);
        }
    }

    private Set<String> jars() throws IOException {
        try (Stream<Path> files = Files.list(mods)) {
            // Only .jar names, so the stage folder and notes.txt are ignored.
            return files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".jar")).collect(Collectors.toSet());
        }
    }

    private static byte[] modJar(String id) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            // The different id makes this a mod, but not this one.
            zip.write(("{\"schemaVersion\": 1, \"id\": \"" + id + "\", \"version\": \"1.0.0\"}").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Lower-case hex, the form offer() puts in the manifest.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        // Store type and password are added to every command, so all files are PKCS12 with
        // PASSWORD.
        command.addAll(List.of("-storetype", "PKCS12", "-storepass", PASSWORD));
        // Runs in keys, so the relative store and certificate names land there.
        Process keytool = new ProcessBuilder(command).directory(keys.toFile()).redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, keytool.waitFor(), out);
    }
}
