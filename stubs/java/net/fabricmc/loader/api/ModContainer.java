package net.fabricmc.loader.api;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

/**
 * Stand-in for Fabric Loader's mod container: a mod's fabric.mod.json, its version and where its
 * classes were loaded from.
 */
public final class ModContainer {

    final JsonObject json;
    private final List<Path> origin;

    ModContainer(JsonObject json, List<Path> origin) {
        this.json = json;
        this.origin = origin;
    }

    public Metadata getMetadata() {
        return () -> () -> json.get("version").getAsString();
    }

    public Origin getOrigin() {
        return () -> origin;
    }

    public interface Metadata {
        Version getVersion();
    }

    public interface Version {
        String getFriendlyString();
    }

    public interface Origin {
        List<Path> getPaths();
    }
}
