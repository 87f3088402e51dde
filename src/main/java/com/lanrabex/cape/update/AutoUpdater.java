package com.lanrabex.cape.update;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Properties;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;

/**
 * Keeps Modded Skins up to date. Two rules this is built around:
 *
 * <ul>
 *   <li><b>The new version never replaces the running jar.</b> The downloaded jar waits in a staging
 *       folder, and a helper launched at shutdown swaps it into {@code mods/} after the game process
 *       has exited.</li>
 *   <li><b>The helper only ever touches Modded Skins files.</b> It deletes old jars only after
 *       verifying that their bundled fabric.mod.json declares this mod's id.</li>
 * </ul>
 */
public final class AutoUpdater {

    /**
     * Must equal the id in this mod's fabric.mod.json. The container lookup and
     * SwapMain.isModdedSkinsJar both key on it.
     */
    public static final String MOD_ID = "lanrabex-capes";

    /** The fixed update host; manifest and downloads must come from here. */
    static final String HOST = "updates.example";
    static final String MANIFEST = "https://" + HOST + "/modded-skins-latest.json";
    static final String STAGED_NAME = "staged.jar";

    /**
     * Download cap: 64 MiB, which is 67,108,864 bytes.
     */
    private static final long MAX_BYTES = 64L * 1024 * 1024;

    private AutoUpdater() {}

    public static void start() {
        // Runs on a background daemon thread so the network never delays startup.
        Thread t = new Thread(AutoUpdater::run, "ModdedSkins-AutoUpdate");
        // As a daemon thread, a hung download cannot keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    private static void run() {
        try {
            if (!autoUpdateEnabled()) return;
            ModContainer self = FabricLoader.getInstance().getModContainer(MOD_ID).orElse(null);
            if (self == null) return;
            // Only the first origin path is checked. A run that is not from a jar fails the test
            // below.
            Path runningJar = self.getOrigin().getPaths().get(0);
            if (!Files.isRegularFile(runningJar) || !runningJar.getFileName().toString().endsWith(".jar")) {
                return; // not running from a jar, nothing to replace
            }
            Path modsDir = runningJar.toAbsolutePath().getParent();
            Path stageDir = modsDir.resolve(".modded-skins-update");
            String current = self.getMetadata().getVersion().getFriendlyString();
            String mc = FabricLoader.getInstance().getModContainer("minecraft")
                    .orElseThrow().getMetadata().getVersion().getFriendlyString();

            // A previous session already downloaded a newer jar — just hand it to the swap helper again.
            Path staged = stageDir.resolve(STAGED_NAME);
            Path info = stageDir.resolve("staged.version");
            if (Files.isRegularFile(staged) && Files.isRegularFile(info)) {
                String v = Files.readString(info).trim();
                // A staged jar is reused only if it is strictly newer than the running version.
                // Otherwise it is stale and cleared below.
                if (newer(v, current)) {
                    installHook(staged, modsDir);
                    return;
                }
            }

            cleanDir(stageDir); // no leftovers from a failed past attempt

            HttpClient http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .build();
            // The manifest body is capped at 64 KiB. A missing field throws, and the attempt ends
            // silently in the catch below.
            JsonObject m = JsonParser.parseString(get(http, MANIFEST, 64 * 1024)).getAsJsonObject();
            String version = m.get("version").getAsString();
            String url = m.get("url").getAsString();
            // Lowercased to match HexFormat's lowercase output.
            String sha = m.get("sha256").getAsString().toLowerCase();
            // Continue only when the manifest targets exactly this Minecraft version and a
            // strictly newer mod version.
            if (!mc.equals(m.get("mc").getAsString()) || !newer(version, current)) return;

            // The download URL itself must be https on the same fixed host, with no user info.
            URI uri = URI.create(url);
            if (!"https".equals(uri.getScheme()) || !HOST.equalsIgnoreCase(uri.getHost())
                    || uri.getUserInfo() != null) return;
            // SwapMain puts the version into a file name, so it is limited to 1 to 20 letters,
            // digits, dots and hyphens.
            if (!sha.matches("[0-9a-f]{64}") || !version.matches("[0-9A-Za-z.\\-]{1,20}")) return;

            Files.createDirectories(stageDir);
            Path tmp = stageDir.resolve("download.tmp");
            try {
                HttpResponse<InputStream> r = http.send(req(url, 60),
                        HttpResponse.BodyHandlers.ofInputStream());
                if (r.statusCode() != 200) { r.body().close(); return; }
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                long total = 0;
                // Hashing and writing happen in one pass. An early return leaves a partial tmp,
                // which the finally deletes.
                try (InputStream in = r.body(); OutputStream out = Files.newOutputStream(tmp)) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        // The total is checked before each write, so no more than MAX_BYTES ever
                        // reach disk.
                        if ((total += n) > MAX_BYTES) return; // a mod jar has no business being this big
                        md.update(buf, 0, n);
                        out.write(buf, 0, n);
                    }
                }
                if (!HexFormat.of().formatHex(md.digest()).equals(sha)) return; // never install a bad jar
                if (!SwapMain.isModdedSkinsJar(tmp)) return;                    // or an impostor
                // staged.jar only ever receives a download that passed both checks. The version
                // file is written afterwards, and the reuse path needs both files.
                Files.move(tmp, staged, StandardCopyOption.REPLACE_EXISTING);
                Files.writeString(info, version);
            } finally {
                Files.deleteIfExists(tmp);
            }
            installHook(staged, modsDir);
            notifyPlayer(version);
        } catch (Throwable ignored) {
            // Update failures are ignored.
        }
    }

    /**
     * Registers a JVM shutdown hook that launches {@code SwapMain} from the staged jar in a separate
     * Java process, passing this process's pid, the mods folder and the staged jar path.
     */
    private static void installHook(Path staged, Path modsDir) {
        // The hook only launches the helper and returns. The helper waits for this pid to exit, so
        // shutdown is not held up.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                // javaw runs without a console window on Windows.
                String exe = System.getProperty("os.name").toLowerCase().contains("win") ? "javaw.exe" : "java";
                String javaBin = Path.of(System.getProperty("java.home"), "bin", exe).toString();
                // The classpath is the staged jar, so SwapMain runs from the new version's code,
                // not the running jar's.
                var pb = new ProcessBuilder(
                        javaBin, "-cp", staged.toString(), SwapMain.class.getName(),
                        Long.toString(ProcessHandle.current().pid()),
                        modsDir.toString(), staged.toString());
                // Output is discarded so the child never blocks on a pipe nobody reads after this
                // process exits.
                pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
                pb.start();
            } catch (Throwable ignored) {
            }
        }, "ModdedSkins-SwapLauncher"));
    }

    /** Shows a toast, and a chat message if a world is open. */
    private static void notifyPlayer(String version) {
        class_310 mc = class_310.method_1551();
        class_2561 title = class_2561.method_43470("Modded Skins");
        class_2561 msg = class_2561.method_43470("Modded Skins updated to " + version + ", restart to apply");
        // Runs on the updater thread, so UI work is posted to the client thread.
        mc.execute(() -> {
            class_370.method_27024(mc.method_1566(), class_370.class_9037.field_47588, title, msg);
            if (mc.field_1724 != null) mc.field_1724.method_7353(msg, false);
        });
    }

    private static boolean autoUpdateEnabled() {
        Path cfg = FabricLoader.getInstance().getConfigDir().resolve("modded-skins.properties");
        try {
            Properties p = new Properties();
            if (Files.isRegularFile(cfg)) {
                try (InputStream in = Files.newInputStream(cfg)) {
                    p.load(in);
                }
            } else {
                // On first run the default file is written. p stays empty, and the default of true
                // applies.
                Files.writeString(cfg, "# Set to false to stop Modded Skins from updating itself.\n"
                        + "autoUpdate=true\n");
            }
            // Any value other than "false" (in any case) leaves updates on.
            return !"false".equalsIgnoreCase(p.getProperty("autoUpdate", "true").trim());
        } catch (Exception e) {
            return true; // a config problem shouldn't silently turn updates off
        }
    }

    private static HttpRequest req(String url, int seconds) {
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(seconds))
                .header("User-Agent", "ModdedSkins-Updater").GET().build();
    }

    private static String get(HttpClient http, String url, int max) throws Exception {
        HttpResponse<byte[]> r = http.send(req(url, 8), HttpResponse.BodyHandlers.ofByteArray());
        if (r.statusCode() != 200 || r.body().length > max) throw new IllegalStateException();
        return new String(r.body(), StandardCharsets.UTF_8);
    }

    private static void cleanDir(Path dir) {
        try (Stream<Path> s = Files.list(dir)) {
            s.forEach(p -> {
                try { Files.deleteIfExists(p); } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * True only if a is strictly greater than b. Parts split on dots and hyphens, and missing
     * parts count as 0. For example, 1.2.10 vs 1.2.9 gives true, and 1.2 vs 1.2.0 gives false.
     */
    static boolean newer(String a, String b) {
        String[] x = a.split("[.-]"), y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0;
            int q = i < y.length ? num(y[i]) : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    private static int num(String s) {
        try {
            // Keeps only leading digits: "3rc1" becomes 3. "beta", or a number too large for an
            // int, gives 0, so 1.0.0-beta equals 1.0.0.
            return Integer.parseInt(s.replaceAll("\\D.*", ""));
        } catch (Exception e) {
            return 0;
        }
    }
}
