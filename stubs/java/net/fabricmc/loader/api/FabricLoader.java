package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.impl.StandInMixinService;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for Fabric Loader. Started as the JVM's -javaagent, it reads every fabric.mod.json on
 * the class path, applies the mixin configs they list with the real Mixin library, and has that
 * library transform the game's classes (net.minecraft) as they load. The game then asks it for the
 * mods' "client" entrypoints. The game folder is the working directory.
 */
public final class FabricLoader {

    /** The stand-in game's Minecraft version, given as the "minecraft" mod's. */
    static final String GAME_VERSION = "1.21.10";

    private static FabricLoader instance;

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader() throws IOException {
        JsonObject game = new JsonObject();
        game.addProperty("id", "minecraft");
        game.addProperty("version", GAME_VERSION);
        mods.put("minecraft", new ModContainer(game, List.of()));
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            try (InputStream in = url.openStream()) {
                JsonObject json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
                mods.putIfAbsent(json.get("id").getAsString(), new ModContainer(json, List.of(origin(url))));
            }
        }
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) {
            try {
                instance = new FabricLoader();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Path getConfigDir() {
        Path dir = Path.of("config").toAbsolutePath();
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Makes one instance of each class the mods name under this entrypoint key. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (JsonElement name : listed("entrypoints", key)) {
            try {
                entrypoints.add(type.cast(Class.forName(name.getAsString()).getConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot start entrypoint " + name, e);
            }
        }
        return entrypoints;
    }

    /** The agent's entry: sets up Mixin with the mods' configs and transforms the game's classes. */
    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        for (JsonElement config : getInstance().listed("mixins")) {
            Mixins.addConfiguration(config.getAsString());
        }
        // The library moves between phases on its own launchers' cue; here the game is about to
        // start, so it goes straight to the phase in which the configs apply.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer mixins = StandInMixinService.transformerFactory().createTransformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                                    byte[] bytes) {
                if (name == null || !name.startsWith("net/minecraft/")) {
                    return null;
                }
                try {
                    return mixins.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
                } catch (Throwable t) {
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }

    /** Every mod's entries in the array at this path of its fabric.mod.json. */
    private List<JsonElement> listed(String... path) {
        List<JsonElement> found = new ArrayList<>();
        for (ModContainer mod : mods.values()) {
            JsonElement at = mod.json;
            for (String key : path) {
                at = at != null && at.isJsonObject() ? at.getAsJsonObject().get(key) : null;
            }
            if (at != null) {
                at.getAsJsonArray().forEach(found::add);
            }
        }
        return found;
    }

    /** The jar or folder a resource was loaded from. */
    private static Path origin(URL url) throws IOException {
        try {
            if (url.openConnection() instanceof JarURLConnection jar) {
                return Path.of(jar.getJarFileURL().toURI());
            }
            return Path.of(url.toURI()).getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
