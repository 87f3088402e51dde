/*
 * Starts one shared GameSession before any test, sends it staff and flex lists as payloads, and
 * reads back what players' method_52814 results, the registered textures and the rendered frames
 * show. Tests that need players make fresh ones through player(), which gives each its own spot
 * and records it in SPOTS, so a list sent in one test names no player another test checks. staff
 * and flex turn a player map into UUID entries and send them on the matching channel. rankColour
 * and marks then read results from texture pixels and frame vertices. The session and SPOTS are
 * static, so their state carries across tests within one run.
 */
package com.lanrabex.cape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.GameSession;
import net.minecraft.class_1043;
import net.minecraft.class_2540;
import net.minecraft.class_265;
import net.minecraft.class_2960;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The in-game jobs, each through the mod as the loader stand-in starts it in the stand-in game,
 * with the mixin applied; then the rules they rest on.
 */
class GameJobsTest {

    /**
     * Relative to the working directory; it is deleted before the session starts, so the first
     * test sees only the file that startup writes and not one left by an earlier run.
     */
    private static final Path CONFIG = Path.of("config", "modded-skins.properties");
    /**
     * Every player made so far, mapped to its x, z spot; its size also numbers the next player's
     * name and spot, so entries are never removed.
     */
    private static final Map<class_742, int[]> SPOTS = new HashMap<>();
    private static GameSession game;

    @BeforeAll
    static void start() throws Exception {
        Files.deleteIfExists(CONFIG);
        game = GameSession.start();
    }

    @Test
    void startRegistersThePayloadsAppliesTheMixinAndStartsTheUpdater() throws Exception {
        // Each channel needs a codec in its own direction: STAFF and FLEX go from server to
        // client, VERSION from client to server.
        assertNotNull(PayloadTypeRegistry.playS2C().codec(GameSession.STAFF));
        assertNotNull(PayloadTypeRegistry.playS2C().codec(GameSession.FLEX));
        assertNotNull(PayloadTypeRegistry.playC2S().codec(GameSession.VERSION));
        // A method named with skinOverrides on class_742 shows that the mixin was merged into that
        // class.
        assertTrue(Arrays.stream(class_742.class.getDeclaredMethods()).anyMatch(m -> m.getName().contains("skinOverrides")));
        // The file may appear only after start returns, so poll up to 100 × 20 ms = 2 seconds;
        // readString throws if it never shows up.
        for (int i = 0; i < 100 && !Files.exists(CONFIG); ++i) {
            Thread.sleep(20);
        }
        assertTrue(Files.readString(CONFIG).contains("autoUpdate=true"));
    }

    @Test
    void theVersionGoesOnlyToServersThatAnnounceTheChannel() {
        // A baseline, because earlier tests may already have sent packets through the same
        // session.
        int before = game.sent().size();
        // A server that lists STAFF and FLEX but not VERSION must get nothing.
        game.join(List.of(GameSession.STAFF, GameSession.FLEX));
        assertEquals(before, game.sent().size());

        // Once VERSION is announced exactly one packet goes out, and it is the first one after the
        // baseline.
        game.join(List.of(GameSession.VERSION, GameSession.STAFF));
        assertEquals(before + 1, game.sent().size());
        Map.Entry<class_2960, byte[]> sent = game.sent().get(before);
        assertEquals(GameSession.VERSION, sent.getKey());
        assertEquals("1.0.0", new class_2540(sent.getValue()).method_10800(32));
    }

    @Test
    void staffGetAGeneratedCapeAsCapeAndElytraDrawnOncePerRank() {
        // ann has the same rank as alice, and other is on no list; all three are new, so no
        // earlier list names them.
        class_742 alice = player(), ann = player(), other = player();
        staff(Map.of(alice, "Owner", ann, "Owner"));

        class_8685 skin = alice.method_52814();
        // The rank becomes a key under the staff_cape/ prefix of the lanrabex-capes namespace:
        // Owner gives owner.
        class_2960 id = class_2960.method_60655("lanrabex-capes", "staff_cape/owner");
        assertEquals(id, skin.comp_1627().id());
        assertEquals(id, skin.comp_1628().id());
        // The same object for two players of one rank, so the texture is made once per rank rather
        // than once per player.
        assertSame(skin.comp_1627(), ann.method_52814().comp_1627());
        class_1043 texture = game.client.method_1531().registered.get(id);
        assertNotNull(texture);
        // The S of "STAFF" starts on its second cell, 4-pixel cells from x 38, y 80.
        assertEquals(0xFFFFFFFF, texture.image.pixel(38 + 4 + 1, 80 + 1));
        // One pixel into the first cell stays black, so the lettering begins in the second cell;
        // the +1 offsets probe inside a 4-pixel cell rather than on its edge.
        assertEquals(0xFF000000, texture.image.pixel(38 + 1, 80 + 1));
        assertEquals(0xFFCE2029, rankColour(alice));
        // After all the reads the registry still holds the same texture, so reading skins did not
        // register a new one.
        assertSame(texture, game.client.method_1531().registered.get(id));

        // A player on no list keeps a null comp_1627.
        assertNull(other.method_52814().comp_1627());
    }

    @Test
    void eachRankHasItsColourAndKeyAndOthersAreGold() {
        // The expected keys are lower-cased, with each dot, space or dash turned into one
        // underscore: Sr. Admin gives sr, then two underscores, then admin. ADMIN in capitals
        // still gets the admin colour. helper has its own green, and Mod 2, a rank not in the
        // table, falls back to gold.
        Map<String, Object[]> ranks = new LinkedHashMap<>();
        ranks.put("Owner", new Object[]{"owner", 0xFFCE2029});
        ranks.put("Co-Owner", new Object[]{"co_owner", 0xFF87CEEB});
        ranks.put("Dev", new Object[]{"dev", 0xFF7F8C8D});
        ranks.put("Sr. Admin", new Object[]{"sr__admin", 0xFF14B8A6});
        ranks.put("ADMIN", new Object[]{"admin", 0xFF3B6FE0});
        ranks.put("helper", new Object[]{"helper", 0xFF00AA00});
        ranks.put("Mod 2", new Object[]{"mod_2", 0xFFFFC233});
        Map<class_742, String> list = new HashMap<>();
        Map<class_742, Object[]> expected = new HashMap<>();
        // Each rank gets its own new player, and all seven go out in one STAFF payload.
        ranks.forEach((rank, want) -> {
            class_742 player = player();
            list.put(player, rank);
            expected.put(player, want);
        });
        staff(list);
        expected.forEach((player, want) -> {
            assertEquals("lanrabex-capes:staff_cape/" + want[0], player.method_52814().comp_1627().id().toString());
            assertEquals(want[1], rankColour(player));
        });
    }

    @Test
    void flexWearersOfMovingTiersGetAnimatedSkinAndCapeAndStaffCapesWin() throws Exception {
        class_742 bob = player(), staffer = player();
        staff(Map.of(staffer, "Admin"));
        flex(Map.of(bob, "billionaire", staffer, "mogul"));

        class_8685 skin = bob.method_52814();
        String body = skin.comp_1626().id().toString();
        assertTrue(body.matches("lanrabex-capes:textures/flex/billionaire/skin_\\d+\\.png"), body);
        // Removing every non-digit leaves the frame number, because neither the namespace nor the
        // billionaire path holds any other digit.
        int frame = Integer.parseInt(body.replaceAll("\\D", ""));
        assertEquals("lanrabex-capes:textures/flex/billionaire/cape_" + frame + ".png", skin.comp_1627().id().toString());
        // comp_1627 and comp_1628 carry the same frame texture.
        assertEquals(skin.comp_1627(), skin.comp_1628());
        // The frame's path must exist as a resource under assets/lanrabex-capes on the class path.
        assertNotNull(getClass().getResource("/assets/lanrabex-capes/" + skin.comp_1626().id().path()));
        // A different frame must show within 90 ms, so frames change at least that often.
        Thread.sleep(90);
        assertNotEquals(body, bob.method_52814().comp_1626().id().toString());

        // staffer is on both lists: the STAFF cape wins, while the flex skin still applies.
        class_8685 both = staffer.method_52814();
        assertEquals("lanrabex-capes:staff_cape/admin", both.comp_1627().id().toString());
        assertTrue(both.comp_1626().id().path().startsWith("textures/flex/mogul/skin_"));
    }

    @Test
    void trailsAreDrawnForNearVisibleWearersWithEffectsOn() throws Exception {
        // Each of the other four is left out for one reason: off through the trailing ! on its
        // tier, hidden by being invisible, spectating as a spectator, and far by distance.
        class_742 eve = player(), off = player(), hidden = player(), spectating = player(), far = player();
        hidden.invisible = true;
        spectating.spectator = true;
        // 70 blocks out on z, past the 64-block reach that player() keeps players within, and
        // replacing the spot player() gave.
        game.place(far, 0, -70);
        flex(Map.of(eve, "trillionaire", off, "trillionaire!", hidden, "trillionaire", spectating, "trillionaire",
                far, "trillionaire"));

        // Trail vertex counts per player name, taken from the frames of half a second.
        Map<String, Integer> trails = GameSession.vertices(game.frames(0.5), GameSession.Frame::trails);
        assertTrue(trails.get(eve.name) > 0);
        for (class_742 none : List.of(off, hidden, spectating, far)) {
            assertEquals(0, trails.get(none.name), none.name);
        }
    }

    @Test
    void trailParticlesLandOnTheWorldsBlocksAndLeaveMarksUntilTheWorldGoes() throws Exception {
        class_742 bob = player();
        // Lays a 7 by 7 patch at y 64 around bob's own spot, from 3 below to 3 above on each axis;
        // marks expects the tops of these blocks at 64.5.
        int[] spot = SPOTS.get(bob);
        for (int x = spot[0] - 3; x <= spot[0] + 3; ++x) {
            for (int z = spot[1] - 3; z <= spot[1] + 3; ++z) {
                game.setBlock(x, 64, z, new class_265(0, 0.5));
            }
        }
        // bob stands at the height of those tops.
        bob.y = 64.5;
        flex(Map.of(bob, "billionaire"));
        // After 1.5 seconds of frames, some of bob's last-frame trail vertices must lie flat on
        // the tops.
        assertTrue(marks(game.frames(1.5), bob) > 0);

        // One frame with field_1687 set to null, then back to game.world, must clear every mark,
        // so none remain 0.05 s later.
        game.client.field_1687 = null;
        game.frame();
        game.client.field_1687 = game.world;
        assertEquals(0, marks(game.frames(0.05), bob));
    }

    @Test
    void billionairesWearACrownAboveTheHeadEvenWithEffectsOff() {
        class_742 bob = player(), quiet = player(), hidden = player(), cara = player();
        hidden.invisible = true;
        flex(Map.of(bob, "billionaire", quiet, "billionaire!", hidden, "billionaire", cara, "mogul"));

        GameSession.Frame frame = game.frame();
        for (class_742 wearer : List.of(bob, quiet)) {
            List<Vector3f> crown = frame.crowns().get(wearer.name);
            assertFalse(crown.isEmpty());
            // Every crown vertex sits more than 2 above the wearer's y and within 0.6 horizontally
            // of the wearer's x, z; quiet shows that the ! suffix does not remove the crown.
            assertTrue(crown.stream().allMatch(v -> v.y > wearer.y + 2.0 && Math.hypot(v.x - wearer.x, v.z - wearer.z) < 0.6));
        }
        // The hidden billionaire and the mogul get empty crown lists rather than none at all,
        // since isEmpty would throw on null.
        assertTrue(frame.crowns().get(hidden.name).isEmpty());
        assertTrue(frame.crowns().get(cara.name).isEmpty());

        List<Object> added = new ArrayList<>();
        // Firing the feature-renderer event for a zombie must add no renderer.
        LivingEntityFeatureRendererRegistrationCallback.EVENT.invoker().registerRenderers("zombie", new Object(), added::add, null);
        assertTrue(added.isEmpty());
    }

    @Test
    void tiersDecideWhatAnimatesTrailsAndWearsTheCrown() throws Exception {
        // tier -> animates, trails, crown
        Map<String, boolean[]> tiers = new LinkedHashMap<>();
        // Only the exact lower-case names count as tiers: neither mogul!! nor Billionaire
        // animates, trails or wears a crown. Millionaire tiers trail without animating, and only
        // billionaire wears a crown.
        tiers.put("millionaire", new boolean[]{false, true, false});
        tiers.put("multi-millionaire", new boolean[]{false, true, false});
        tiers.put("tycoon", new boolean[]{true, true, false});
        tiers.put("billionaire", new boolean[]{true, true, true});
        tiers.put("mogul", new boolean[]{true, true, false});
        tiers.put("trillionaire", new boolean[]{true, true, false});
        tiers.put("mogul!!", new boolean[]{false, false, false});
        tiers.put("Billionaire", new boolean[]{false, false, false});
        Map<class_742, String> list = new HashMap<>();
        Map<String, String> byName = new HashMap<>();
        tiers.keySet().forEach(tier -> {
            class_742 player = player();
            list.put(player, tier);
            byName.put(player.name, tier);
        });
        flex(list);

        // One 1.5-second run of frames supplies both counts, so every tier is judged on the same
        // frames.
        List<GameSession.Frame> frames = game.frames(1.5);
        Map<String, Integer> trails = GameSession.vertices(frames, GameSession.Frame::trails),
                crowns = GameSession.vertices(frames, GameSession.Frame::crowns);
        list.forEach((player, tier) -> {
            boolean[] want = tiers.get(tier);
            // Animating shows as a skin path under textures/flex/.
            assertEquals(want[0], player.method_52814().comp_1626().id().path().startsWith("textures/flex/"), tier);
            assertEquals(want[1], trails.get(player.name) > 0, tier);
            assertEquals(want[2], crowns.get(player.name) > 0, tier);
        });
    }

    @Test
    void disconnectingClearsBothLists() {
        class_742 alice = player(), bob = player();
        staff(Map.of(alice, "Owner"));
        flex(Map.of(bob, "billionaire"));
        assertNotNull(alice.method_52814().comp_1627());
        assertFalse(game.frame().crowns().get(bob.name).isEmpty());

        // A single disconnect event clears both lists; no new payload is needed.
        game.disconnect();
        assertNull(alice.method_52814().comp_1627());
        assertTrue(bob.method_52814().comp_1626().id().path().contains("steve"));
        assertTrue(game.frame().crowns().get(bob.name).isEmpty());
    }

    /** A new player, on a spot of its own 8 blocks from any other and within 64 of the camera. */
    private static class_742 player() {
        // Named P0, P1 and so on from SPOTS' size before the put, so each name is unique within
        // the run.
        class_742 player = game.player("P" + SPOTS.size());
        // Seven spots per row at x -24, -16 up to 24, with rows at z -10, -18 and so on; for
        // example the ninth player (size 8) gets x 8×1−24 = −16 and z −8×1−10 = −18.
        int[] spot = {8 * (SPOTS.size() % 7) - 24, -8 * (SPOTS.size() / 7) - 10};
        SPOTS.put(player, spot);
        game.place(player, spot[0], spot[1]);
        return player;
    }

    private static void staff(Map<class_742, String> ranks) {
        game.send(GameSession.STAFF, entries(ranks));
    }

    private static void flex(Map<class_742, String> tiers) {
        game.send(GameSession.FLEX, entries(tiers));
    }

    private static List<Map.Entry<UUID, String>> entries(Map<class_742, String> byPlayer) {
        List<Map.Entry<UUID, String>> entries = new ArrayList<>();
        // method_5667 supplies the UUID that the payload keys on; entries follow the map's
        // iteration order, which Map.of leaves unspecified.
        byPlayer.forEach((player, value) -> entries.add(Map.entry(player.method_5667(), value)));
        return entries;
    }

    /** The colour of the rank line on a staff player's cape: its first lit pixel below y 160. */
    private static int rankColour(class_742 player) {
        class_1043 texture = game.client.method_1531().registered.get(player.method_52814().comp_1627().id());
        // Scans rows 160 to 271 and columns 16 to 175, row by row, and takes the first pixel that
        // is not opaque black; if none is found it returns black, which fails any colour
        // assertion.
        for (int y = 160; y < 272; ++y) {
            for (int x = 16; x < 176; ++x) {
                if (texture.image.pixel(x, y) != 0xFF000000) {
                    return texture.image.pixel(x, y);
                }
            }
        }
        return 0xFF000000;
    }

    /** Trail vertices of a player's last frame laid flat on the slab tops, 0.015 above y 64.5. */
    private static long marks(List<GameSession.Frame> frames, class_742 player) {
        // Only the last frame counts, and only vertices within 0.001 of 64.515, the height of a
        // flat mark.
        return frames.get(frames.size() - 1).trails().get(player.name).stream()
                .filter(v -> Math.abs(v.y - 64.515) < 1e-3).count();
    }
}
