/*
 * Runs one scripted client session from main. It parses the arguments, creates each named player
 * and its UUID, and joins with the three donut channels. It prints what the client sent, then
 * delivers the staff and flex lists as a count followed by UUID and string pairs. Each frame moves
 * every player except the local one around its spot and puts the camera 1.62 blocks above the
 * local player. It then fires BEFORE_TRANSLUCENT and credits each drawn vertex, shifted back by
 * the camera, to the player nearest in x and z. If the client still holds this world, it also
 * renders every player and counts the queued vertices as crowns. Spots start at x = 6 times the
 * count of players already known, so the first named player walks around (6, 3) and the next
 * around (12, 3). After the frames it prints the per-player totals, saves the registered
 * staff_cape/ textures as PNGs under the working directory, prints toasts and chat, disconnects,
 * and prints the textures again.
 */
package net.minecraft;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;

import org.joml.Vector3f;

/**
 * The start: a short session of the stand-in game, doing the host's part for the mods the loader
 * found. It starts the client, joins a server that announces its channels, takes that server's
 * staff and flex lists, runs frames, disconnects and reports what the mods did.
 *
 * <p>Arguments: {@code staff:<name>=<rank>}, {@code flex:<name>=<tier>} and {@code --seconds <n>}.
 * Each name is a player, its UUID made from the name, walking a small circle some blocks from the
 * local player, on the world's floor.
 */
public final class GameSession {

    public static final class_2960 VERSION = class_2960.method_60655("donut", "version");
    public static final class_2960 STAFF = class_2960.method_60655("donut", "staff");
    public static final class_2960 FLEX = class_2960.method_60655("donut", "flex");

    private static GameSession session;

    public final class_310 client;
    public final class_638 world = new class_638();
    private final class_634 connection;
    private final Map<String, class_742> players = new LinkedHashMap<>();
    private final Map<class_742, double[]> spots = new HashMap<>();
    private final long born = System.nanoTime();

    /** What one frame drew, in world positions, for each player by name. */
    public record Frame(Map<String, List<Vector3f>> trails, Map<String, List<Vector3f>> crowns) {
    }

    private GameSession() {
        client = new class_310();
        connection = new class_634(client);
        client.field_1687 = world;
        client.field_1724 = new class_746("Player", uuid("Player"));
        client.field_1724.y = 64;
        players.put("Player", client.field_1724);
        world.players.add(client.field_1724);
    }

    /** The game, started once in this JVM. */
    public static synchronized GameSession start() {
        if (session == null) {
            session = new GameSession();
        }
        return session;
    }

    public static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The named player; a new one walks a circle 6 blocks further along x than the last. */
    public class_742 player(String name) {
        return players.computeIfAbsent(name, key -> {
            class_742 player = new class_742(key, uuid(key));
            player.y = 64;
            spots.put(player, new double[]{6 * players.size(), 3});
            world.players.add(player);
            return player;
        });
    }

    /** Moves the circle a player walks. */
    public void place(class_742 player, double x, double z) {
        spots.put(player, new double[]{x, z});
    }

    public void setBlock(int x, int y, int z, class_265 shape) {
        world.blocks.put(new class_2338(x, y, z), shape);
    }

    public void join(List<class_2960> serverChannels) {
        connection.join(serverChannels);
    }

    /** The payloads the client sent, as bytes on their channel. */
    public List<Map.Entry<class_2960, byte[]>> sent() {
        return connection.sent;
    }

    /** The server sends a list of UUIDs, each with a string, on a channel. */
    public void send(class_2960 channel, List<Map.Entry<UUID, String>> entries) {
        class_2540 buf = new class_2540();
        buf.method_10804(entries.size());
        for (Map.Entry<UUID, String> entry : entries) {
            buf.method_10797(entry.getKey());
            buf.method_10814(entry.getValue());
        }
        connection.receive(channel, buf.toByteArray());
    }

    public void disconnect() {
        connection.disconnect();
    }

    public Frame frame() {
        double seconds = (System.nanoTime() - born) / 1e9;
        spots.forEach((player, spot) -> {
            // A circle of half a block at one radian a second, facing the way it walks.
            double angle = seconds + player.id;
            player.x = spot[0] + Math.cos(angle) * 0.5;
            player.z = spot[1] + Math.sin(angle) * 0.5;
            player.yaw = (float) Math.toDegrees(angle);
        });
        class_746 self = client.field_1724;
        class_243 camera = new class_243(self.x, self.y + 1.62, self.z);
        client.field_1773.camera.position = camera;
        Vector3f cameraAt = new Vector3f((float) camera.field_1352, (float) camera.field_1351, (float) camera.field_1350);
        client.runTasks();

        Map<String, List<Vector3f>> trails = new LinkedHashMap<>(), crowns = new LinkedHashMap<>();
        players.keySet().forEach(name -> {
            trails.put(name, new ArrayList<>());
            crowns.put(name, new ArrayList<>());
        });
        class_4597.class_4598 immediate = new class_4597.class_4598();
        WorldRenderEvents.BEFORE_TRANSLUCENT.invoker().beforeTranslucent(new WorldRenderContext(immediate, new class_4587()));
        for (Vector3f vertex : immediate.drawn) {
            Vector3f at = vertex.add(cameraAt);
            trails.get(nearest(at).name).add(at);
        }
        if (client.field_1687 == world) {
            for (class_742 player : world.players) {
                class_10055 state = new class_10055();
                state.field_53333 = player.method_5767();
                state.field_53528 = player.id;
                state.x = player.x;
                state.y = player.y;
                state.z = player.z;
                class_11659 queue = new class_11659();
                client.playerRenderer.render(state, new class_4587(), queue, camera);
                queue.buffers.values().forEach(buffer -> buffer.vertices.forEach(vertex -> crowns.get(player.name)
                        .add(vertex.add(cameraAt))));
            }
        }
        return new Frame(trails, crowns);
    }

    /** Frames for this long, at about 60 a second. */
    public List<Frame> frames(double seconds) throws InterruptedException {
        List<Frame> frames = new ArrayList<>();
        for (long end = System.nanoTime() + (long) (seconds * 1e9); System.nanoTime() < end; ) {
            frames.add(frame());
            Thread.sleep(16);
        }
        return frames;
    }

    /** Each player's vertices in one part of the frames, summed. */
    public static Map<String, Integer> vertices(List<Frame> frames, Function<Frame, Map<String, List<Vector3f>>> part) {
        Map<String, Integer> counts = new HashMap<>();
        for (Frame frame : frames) {
            part.apply(frame).forEach((name, vertices) -> counts.merge(name, vertices.size(), Integer::sum));
        }
        return counts;
    }

    private class_742 nearest(Vector3f at) {
        class_742 nearest = null;
        double best = Double.MAX_VALUE;
        for (class_742 player : players.values()) {
            double distance = Math.hypot(player.x - at.x, player.z - at.z);
            if (distance < best) {
                best = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    /** Body, cape and elytra texture ids, as the game asks the player for them. */
    public static String textures(class_742 player) {
        class_8685 skin = player.method_52814();
        return "body " + id(skin.comp_1626()) + ", cape " + id(skin.comp_1627()) + ", elytra " + id(skin.comp_1628());
    }

    private static String id(class_12079.class_12081 texture) {
        return texture == null ? "none" : texture.id().toString();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        double seconds = 2;
        Map<String, String> staff = new LinkedHashMap<>(), flex = new LinkedHashMap<>();
        for (int i = 0; i < args.length; ++i) {
            int colon = args[i].indexOf(':'), equals = args[i].indexOf('=');
            if (args[i].equals("--seconds") && i + 1 < args.length) {
                seconds = Double.parseDouble(args[++i]);
            } else if (args[i].startsWith("staff:") && equals > colon) {
                staff.put(args[i].substring(colon + 1, equals), args[i].substring(equals + 1));
            } else if (args[i].startsWith("flex:") && equals > colon) {
                flex.put(args[i].substring(colon + 1, equals), args[i].substring(equals + 1));
            } else {
                System.err.println("Arguments: staff:<name>=<rank> flex:<name>=<tier> --seconds <n>; not " + args[i]);
                System.exit(2);
            }
        }
        GameSession game = start();
        List<Map.Entry<UUID, String>> staffList = new ArrayList<>(), flexList = new ArrayList<>();
        staff.forEach((name, rank) -> staffList.add(Map.entry(game.player(name).method_5667(), rank)));
        flex.forEach((name, tier) -> flexList.add(Map.entry(game.player(name).method_5667(), tier)));

        game.join(List.of(VERSION, STAFF, FLEX));
        for (Map.Entry<class_2960, byte[]> sent : game.sent()) {
            System.out.println("Sent on " + sent.getKey() + ": " + new class_2540(sent.getValue()).method_10800(32767));
        }
        game.send(STAFF, staffList);
        game.send(FLEX, flexList);

        List<Frame> frames = game.frames(seconds);
        Map<String, Integer> trails = vertices(frames, Frame::trails), crowns = vertices(frames, Frame::crowns);
        System.out.println(frames.size() + " frames");
        for (class_742 player : game.players.values()) {
            System.out.println(player.name + ": " + textures(player) + "; trail vertices " + trails.get(player.name)
                    + ", crown vertices " + crowns.get(player.name));
        }
        for (Map.Entry<class_2960, class_1043> texture : game.client.textures.registered.entrySet()) {
            if (texture.getKey().path().startsWith("staff_cape/")) {
                Path png = Path.of(texture.getKey().path() + ".png");
                Files.createDirectories(png.getParent());
                texture.getValue().image.save(png);
                System.out.println("Saved " + texture.getKey() + " as " + png.toAbsolutePath());
            }
        }
        game.client.toasts.shown.forEach(toast -> System.out.println("Toast: " + toast));
        game.client.field_1724.chat.forEach(line -> System.out.println("Chat: " + line));

        game.disconnect();
        System.out.println("Disconnected");
        for (class_742 player : game.players.values()) {
            System.out.println(player.name + ": " + textures(player));
        }
        System.exit(0);
    }
}
