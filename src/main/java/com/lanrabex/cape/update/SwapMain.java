package com.lanrabex.cape.update;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The swap helper. It runs from the staged jar in a separate process, so it can finish the update
 * after the game closed: it waits for the game's exit, removes the old Modded Skins jar(s),
 * installs the staged one and clears the staging files.
 *
 * <p>Safety rules: no external dependencies; never deletes any jar except those whose
 * fabric.mod.json declares this mod's id; and only swaps if the game actually exited — otherwise
 * it gives up and the staged copy is kept for the next launch.
 */
public final class SwapMain {

    public static void main(String[] args) throws Exception {
        // Argument order matches the ProcessBuilder call in AutoUpdater.installHook.
        long pid = Long.parseLong(args[0]);
        Path modsDir = Path.of(args[1]);
        Path staged = Path.of(args[2]);

        // 1. Wait up to 120s for the game process to exit; if it is still alive, give up.
        ProcessHandle.of(pid).ifPresent(h -> {
            try {
                // A timeout or error is ignored here; the liveness check below decides.
                h.onExit().get(120, TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }
        });
        // If the pid no longer exists, ProcessHandle.of is empty and the game counts as exited.
        if (ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) return;

        // 2. Validate the staged jar once more (it sat on disk; never trust it blindly).
        if (!isModdedSkinsJar(staged)) return;
        // This version string becomes part of the final jar name in step 5.
        String version = Files.readString(staged.resolveSibling("staged.version")).trim();

        // 3. Copy the new jar into mods/ under a temp name that does not end in .jar, so it is not
        //    taken for a mod until it is renamed below.
        Path ready = modsDir.resolve(".modded-skins-new.tmp");
        Files.copy(staged, ready, StandardCopyOption.REPLACE_EXISTING);

        // 4. Remove the old jar(s). They can still be locked for a moment — retry briefly;
        //    if any survive, keep the old jar and drop the new one.
        List<Path> olds = new ArrayList<>();
        try (Stream<Path> s = Files.list(modsDir)) {
            // Matched by content, not name, so a renamed Modded Skins jar is still found. The .tmp
            // copy is skipped by the suffix test.
            s.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".jar") && isModdedSkinsJar(p))
                    .forEach(olds::add);
        }
        // 20 attempts with 500 ms sleeps, about 10 seconds in total.
        for (int attempt = 0; attempt < 20; attempt++) {
            olds.removeIf(p -> {
                // A file that is already gone counts as removed.
                try { return Files.deleteIfExists(p) || !Files.exists(p); } catch (Exception e) { return false; }
            });
            if (olds.isEmpty()) break;
            Thread.sleep(500);
        }
        if (!olds.isEmpty()) { // never leave TWO Modded Skins jars in mods/
            Files.deleteIfExists(ready);
            return;
        }

        // 5. Install: rename the temp onto the final jar name, then clear the staging files.
        Files.move(ready, modsDir.resolve("modded-skins-" + version + ".jar"));
        try { Files.deleteIfExists(staged); Files.deleteIfExists(staged.resolveSibling("staged.version")); }
        catch (Exception ignored) {}
    }

    /** True iff the jar's own fabric.mod.json declares our mod id. */
    public static boolean isModdedSkinsJar(Path jar) {
        // Any read or parse error returns false, so an unreadable jar is never deleted.
        try (var zip = new ZipFile(jar.toFile())) {
            ZipEntry e = zip.getEntry("fabric.mod.json");
            if (e == null) return false;
            String json = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
            // A regex instead of a JSON parser keeps the helper free of dependencies. Only the
            // exact quoted id matches.
            return json.matches("(?s).*\"id\"\\s*:\\s*\"" + AutoUpdater.MOD_ID + "\".*");
        } catch (Throwable t) {
            return false;
        }
    }
}
