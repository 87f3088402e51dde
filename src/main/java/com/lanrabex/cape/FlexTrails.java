package com.lanrabex.cape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_742;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Particle trails for the effects tiers, drawn as full-bright quads: billboards facing the
 * camera for things in the air, flat quads on the ground for things that landed. Particles
 * step at a fixed 60 per second and every trail is dropped when the world goes away.
 */
final class FlexTrails {

    // blank texture: all color comes from the vertices
    private static final class_2960 WHITE =
            class_2960.method_60655("lanrabex-capes", "textures/flex/white.png");

    /**
     * A 100-pixel span is 0.6 blocks.
     */
    private static final double PX = 0.006;       // cape-pixel -> blocks
    /**
     * Smaller grid y is higher; y 220 is about a block above the feet.
     */
    private static final double GROUND_LINE = 386.0;  // feet in grid y
    private static final double BODY_LINE = 215.0;    // grid-x of the torso's center line
    private static final double GROUND_SCROLL = 2.2;  // slide at which a particle no longer carries the wearer's speed
    private static final double RANGE = 64.0;     // wearers farther than this are skipped
    private static final double CLEAR_OF_BODY = 0.42; // particles above the feet never spawn inside the torso core
    private static final long STEP_NANOS = 1_000_000_000L / 60;
    private static final int MAX_STEPS = 4;       // at most this many steps per frame after a stall
    private static final int MAX_BITS = 900;      // hard cap on live particles
    private static final int FULL = 0xF000F0;     // full-bright light coords

    private static final int[] AU =  {0x4A2D05, 0x7A4F0A, 0xA8780F, 0xDCA826, 0xFFD956, 0xFFF3BD, 0xFFFFFF};
    private static final int[] DIA = {0xBFE9FF, 0xE8F7FF, 0xFFFFFF, 0x6EC6F0};
    private static final int RUBY = 0xE0264A, EMERALD = 0x1FCF8F;
    private static final int[] NEON = {0x064A5C, 0x0A8BA8, 0x14D8FF, 0x8FF1FF, 0xFFFFFF};
    private static final int[] LAVA = {0x7A1500, 0xD42000, 0xFF5A00, 0xFFAA00, 0xFFE27A, 0xFFF6D0};
    private static final int[] ASH = {0xB8B8B8, 0xD0D0D0, 0x9A9A9A};
    private static final int[] STAR = {0xFFFFFF, 0xA8E8FF, 0xFF8AD8, 0xFFE2A0};
    private static final int[] MARK = {0x3D1A96, 0x6424B4, 0x0E1F66, 0xD84FC8};

    // torso spots (grid px) where drips and ash start
    private static final double[][] BODY_SPOTS = {
            {205,68},{220,66},{235,70},{198,95},{240,100},{222,122},{195,140},
            {238,145},{212,175},{228,195},{190,205},{248,190},{160,170},{148,205},
            {168,235},{205,235},{232,240},{198,270},{228,272},{190,300},{225,302},
    };
    // {grid y, orbit radius, angular speed, phase, radius, lit color, shaded color, ringed, continents}
    private static final double[][] PLANETS = {
            {120,125, 0.022,    0, 13, 0xE0A860, 0x8A5A30, 1, 0},
            {215,140,-0.016,    2, 11, 0x2A80E0, 0x123A80, 0, 1},
            {285,110, 0.030,    4,  8, 0xFF7A40, 0xA83A20, 0, 0},
            { 70, 95,-0.035,    1,  5, 0xF0F0FF, 0x9A9AB8, 0, 0},
    };

    /**
     * Ground marks are drawn flat along the heading: MIL_LYING, MULTI_LYING, PRINT, RIPPLE, PATCH,
     * POOL, LAVA_PRINT and STAR_MARK. All other kinds face the camera.
     */
    private enum Kind {
        FLECK, MIL_BILL, MIL_LYING, MULTI_BILL, MULTI_LYING, CODE, COIN, PRINT, SPARK,
        LEAF, GLINT, GOLD_DROP, RIPPLE, PATCH, LAVA_DROP, POOL, LAVA_PRINT, ASH, STAR_FALL,
        SHOOT, STAR_MARK
    }

    // one particle or ground mark
    private static final class Bit {
        Kind kind;
        double x, y, z;
        double carryX, carryZ;   // share of the wearer's velocity carried every step
        double vx, vy, vz;       // vx/vz in blocks per step, vy in pixels per step (positive = falling)
        double gravity, ground;  // added to vy each step; height of the surface below
        double phase;            // animation clock
        double facingX = 1, facingZ;  // wearer heading at birth (flat quads are laid along it)
        /**
         * The default life of 600 steps is 10 seconds at 60 steps per second.
         */
        int life = 600, max = 600;
        int color;
        /**
         * count and size change meaning by kind: glyph count, bounce count or mark width; for
         * STAR_MARK, size is a flag.
         */
        int size = 2, count;
        boolean expires;
        int[][] tiles;           // painted patch: {u, v, shade index}
    }

    // one growing drip hanging from a torso surface (cape-pixel coords, like BODY_SPOTS)
    private static final class Drip {
        double[] spot;
        double grow;             // growth 0..1 while clinging (negative = waiting to form)
        int width;
    }

    private static final class Wearer {
        double x, y, z;
        double forwardX = 1, forwardZ;
        double speedX, speedZ;   // smoothed blocks/step the wearer actually travels
        boolean seen, moving;
        int steps, foot;         // spawn steps + footprint count
        Drip[] drips;            // mogul drips, kept across frames
    }

    private final Random random = new Random();
    private final Map<UUID, Wearer> wearers = new HashMap<>();
    private final List<Bit> bits = new ArrayList<>();
    private final List<Bit> added = new ArrayList<>();  // new particles, merged after each step pass
    /**
     * owed keeps the leftover nanoseconds, under one step, between frames.
     */
    private long lastNanos, owed;

    // frame inputs read by the quad builders
    private class_4588 out;
    private Matrix4f matrix;
    private Vector3f right, up;
    private class_243 camera;

    void clear() { wearers.clear(); bits.clear(); }

    void render(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        if (world == null || client.field_1724 == null) { clear(); return; }

        long now = System.nanoTime();
        // The first frame only starts the clock and never steps; a lastNanos of zero means no
        // frame has run yet.
        owed = lastNanos == 0L ? 0L : owed + (now - lastNanos);
        lastNanos = now;
        int steps = 0;
        // Only whole steps are taken from the owed time, and the remainder carries over to the
        // next frame. One step is 1_000_000_000 / 60 = 16,666,666 ns, so a 50 ms frame yields 3
        // steps with 2 ns left over.
        while (owed >= STEP_NANOS) { owed -= STEP_NANOS; steps++; }
        float delta = client.method_61966().method_60637(false);  // partial tick for positions

        Map<UUID, Wearer> live = new HashMap<>();
        List<class_742> shown = new ArrayList<>();
        for (class_742 player : world.method_18456()) {
            String tier = FlexSkins.effectsTier(player.method_5667());
            if (tier == null || player.method_5767() || player.method_7325()) continue;
            // The distance is compared squared, against 64 * 64 = 4096.
            if (player.method_5858(client.field_1724) > RANGE * RANGE) continue;
            // A player not tracked last frame gets a fresh Wearer. Because the map is rebuilt from
            // the players shown this frame, anyone skipped for a frame comes back with no step
            // count, speed or drips.
            Wearer wearer = wearers.getOrDefault(player.method_5667(), new Wearer());
            live.put(player.method_5667(), wearer);
            shown.add(player);
            class_243 at = player.method_30950(delta);
            follow(wearer, at, player.method_5705(delta), steps);
            // Spawning and stepping are capped at MAX_STEPS per frame, but the owed time is
            // already drained, so steps past the cap are dropped rather than caught up later.
            // follow still gets the full count, so the per-step speed stays right after a stall.
            for (int i = 0; i < Math.min(steps, MAX_STEPS); i++) spawn(tier, wearer, world);
        }
        wearers.clear();
        wearers.putAll(live);

        // Particles spawned this frame wait in `added` and are merged after the first step pass.
        // With a single step they are drawn unmoved where they were born.
        for (int i = 0; i < Math.min(steps, MAX_STEPS); i++) stepBits();

        class_4184 view = client.field_1773.method_19418();
        camera = view.method_19326();
        right = new Vector3f(1, 0, 0).rotate(view.method_23767());
        up = new Vector3f(0, 1, 0).rotate(view.method_23767());

        class_4597 consumers = context.consumers();
        // Without consumers the frame has still stepped and spawned; only drawing is skipped.
        if (consumers == null) return;
        class_1921 layer = class_1921.method_23028(WHITE);
        out = consumers.method_73477(layer);
        class_4587 matrices = context.matrices();
        matrix = matrices.method_23760().method_23761();

        for (Bit bit : bits) draw(bit);
        for (class_742 player : shown) {
            // The tier is read again at draw time, and only trillionaire and mogul wearers get the
            // extra space or drip drawing.
            if ("trillionaire".equals(FlexSkins.effectsTier(player.method_5667()))) {
                class_243 at = player.method_30950(delta);
                drawSpace(wearers.get(player.method_5667()), at);
            } else if ("mogul".equals(FlexSkins.effectsTier(player.method_5667()))) {
                class_243 at = player.method_30950(delta);
                drawDrips(wearers.get(player.method_5667()), at);
            }
        }

        if (consumers instanceof class_4597.class_4598 immediate) immediate.method_22994(layer);
    }

    // tracks position, smoothed speed and heading; the position only advances on frames that step
    private static void follow(Wearer wearer, class_243 at, float yaw, int steps) {
        if (wearer.seen && steps > 0) {
            // Movement since the last stepping frame is divided by the steps taken, giving blocks
            // per step: 0.3 blocks over 3 steps is 0.1.
            double sx = (at.field_1352 - wearer.x) / steps, sz = (at.field_1350 - wearer.z) / steps;
            // more than a block per step is a teleport: drop the speed so trails don't fly off
            boolean jump = Math.abs(sx) > 1.0 || Math.abs(sz) > 1.0;
            // Smoothing keeps 80% of the old speed. From rest at a steady 0.1 blocks per step it
            // reads 0.02, then 0.036, then 0.0488.
            wearer.speedX = jump ? 0.0 : wearer.speedX * 0.8 + sx * 0.2;
            wearer.speedZ = jump ? 0.0 : wearer.speedZ * 0.8 + sz * 0.2;
            // The threshold is on the squared speed, so it means about 0.0045 blocks per step.
            wearer.moving = wearer.speedX * wearer.speedX + wearer.speedZ * wearer.speedZ > 0.000020;
        }
        // On frames without steps the stored position stays put, so the next stepping frame
        // measures the whole distance since then.
        if (steps > 0 || !wearer.seen) {
            wearer.x = at.field_1352;
            wearer.y = at.field_1351;
            wearer.z = at.field_1350;
            wearer.seen = true;
        }
        // The heading is refreshed every frame: yaw 0 gives forward (0, 1) and yaw 90 gives (-1,
        // 0).
        double radians = Math.toRadians(yaw);
        wearer.forwardX = -Math.sin(radians);
        wearer.forwardZ = Math.cos(radians);
    }

    private boolean chance(double p) { return random.nextDouble() < p; }

    /**
     * The second argument is a width, not an upper bound: range(170, 90) falls in [170, 260).
     */
    private double range(double a, double b) { return a + random.nextDouble() * b; }

    private int pick(int... colors) { return colors[random.nextInt(colors.length)]; }

    // a particle placed at grid pixel (xPixel, yPixel) around the wearer, carrying part of
    // the wearer's speed (less the larger `slide` is)
    private Bit bit(Kind kind, Wearer w, double xPixel, double yPixel, double slide, class_638 world) {
        Bit bit = new Bit();
        bit.kind = kind;
        // Grid x is measured from the torso line along the heading: xPixel 170 lands (170 - 215) *
        // 0.006 = 0.27 blocks behind the wearer.
        double forward = (xPixel - BODY_LINE) * PX;
        double side = range(-0.22, 0.44);
        double reach = Math.hypot(forward, side);
        // Grid y grows downward, so a yPixel below GROUND_LINE is above the feet. Such points
        // within 0.42 blocks of the wearer are pushed out to that radius on the same bearing; a
        // point almost on the axis gets a random bearing.
        if (yPixel < GROUND_LINE && reach < CLEAR_OF_BODY) {
            // push anything above the feet out of the body
            double angle = reach < 0.01 ? random.nextDouble() * Math.PI * 2 : Math.atan2(side, forward);
            forward = Math.cos(angle) * CLEAR_OF_BODY;
            side = Math.sin(angle) * CLEAR_OF_BODY;
        }
        // The side offset runs perpendicular to the heading, along (-forwardZ, forwardX).
        bit.x = w.x + w.forwardX * forward - w.forwardZ * side;
        bit.z = w.z + w.forwardZ * forward + w.forwardX * side;
        // yPixel 220, for example, sits 166 * 0.006 = 0.996 blocks above the feet.
        bit.y = w.y + (GROUND_LINE - yPixel) * PX;
        // The carried share falls linearly with slide. A slide of 1.2 keeps 1 - 1.2 / 2.2 ≈ 0.45
        // of the wearer's speed, and 2.2 or more keeps none, so ground marks stay where they were
        // laid.
        double share = Math.max(0.0, 1.0 - slide / GROUND_SCROLL);
        bit.carryX = w.speedX * share;
        bit.carryZ = w.speedZ * share;
        bit.facingX = w.forwardX;
        bit.facingZ = w.forwardZ;
        // The search starts half a block above the feet so the block the wearer stands on is
        // found.
        bit.ground = groundBelow(world, bit.x, w.y + 0.5, bit.z);
        bit.phase = random.nextDouble() * 6.0;
        // At the cap the bit is still built and returned for the caller to set up, but it is never
        // stepped or drawn.
        if (bits.size() + added.size() < MAX_BITS) added.add(bit);
        return bit;
    }

    // top of the first solid shape within six blocks below (x, from, z); else six below the start
    private static double groundBelow(class_638 world, double x, double from, double z) {
        class_2338.class_2339 pos = new class_2338.class_2339(
                Math.floor(x), Math.floor(from), Math.floor(z));
        for (int i = 0; i < 6; i++) {
            class_265 shape = world.method_8320(pos).method_26220(world, pos);
            // The block's y plus the top of its shape gives the surface height; a bottom slab at y
            // 64 gives 64.5.
            if (!shape.method_1110()) return pos.method_10264() + shape.method_1105(class_2350.class_2351.field_11052);
            pos.method_10098(class_2350.field_11033);
        }
        return from - 6.0;
    }

    // a ground mark left where another particle just landed
    private Bit lying(Kind kind, Bit from, int life) {
        Bit bit = new Bit();
        bit.kind = kind;
        bit.x = from.x;
        bit.z = from.z;
        // The mark copies no carry or velocity, so it stays where the particle landed.
        bit.y = bit.ground = from.ground;
        bit.facingX = from.facingX;
        bit.facingZ = from.facingZ;
        bit.phase = random.nextDouble() * 9.0;
        bit.max = bit.life = life;
        bit.expires = true;
        if (bits.size() + added.size() < MAX_BITS) added.add(bit);
        return bit;
    }

    /**
     * Sparks start as marks at the landing point but fly. A negative vy throws them up and gravity
     * 0.13 per step turns them back, so with spreadUp 0.8 they rise for about 6 to 14 steps of
     * their 14 to 21 step life.
     */
    private void sparks(Bit from, int count, int color, double spreadUp) {
        for (int i = 0; i < count; i++) {
            Bit spark = lying(Kind.SPARK, from, 14 + random.nextInt(8));
            spark.color = color;
            spark.y = from.ground + 0.01;      // born just above the surface
            spark.ground = from.ground - 1.0;  // never lands; its life runs out first
            spark.vx = (random.nextDouble() - 0.5) * 3.0 * PX;
            spark.vz = (random.nextDouble() - 0.5) * 3.0 * PX;
            spark.vy = -(spreadUp + random.nextDouble());
            spark.gravity = 0.13;
        }
    }

    private void spawn(String tier, Wearer w, class_638 world) {
        // The step count drives the `% n` cadences below; every 75 steps is once per 1.25 seconds.
        // This runs once per capped step.
        w.steps++;
        switch (tier) {
            case "millionaire" -> spawnMillionaire(w, world);
            case "multi-millionaire" -> spawnMulti(w, world);
            case "tycoon" -> spawnTycoon(w, world);
            case "billionaire" -> spawnBillionaire(w, world);
            case "mogul" -> spawnMogul(w, world);
            case "trillionaire" -> spawnTrillionaire(w, world);
            default -> { }
        }
    }

    private void spawnMillionaire(Wearer w, class_638 world) {
        if (w.steps % 75 == 0) {
            Bit bill = bit(Kind.MIL_BILL, w, range(170, 90), range(120, 120), 1.3, world);
            bill.vy = 0.5;
        }
        // 12% per step is about 7 flecks per second.
        if (chance(0.12)) {
            Bit fleck = bit(Kind.FLECK, w, range(165, 100), range(80, 220), 1.2, world);
            fleck.vy = 0.3;
            fleck.gravity = 0.012;
            fleck.color = chance(0.7) ? 0x4FBF7C : 0xF6CF4A;  // money green / gold
            fleck.max = fleck.life = 90;
            fleck.expires = true;
        }
    }

    private void spawnMulti(Wearer w, class_638 world) {
        if (chance(0.20)) {
            Bit fleck = bit(Kind.FLECK, w, range(170, 90), range(90, 210), 1.2, world);
            fleck.vy = 0.3;
            fleck.gravity = 0.015;
            fleck.color = pick(0xDCA826, 0xFFD956, 0xFFF3BD, 0xB84262);
            fleck.size = chance(0.3) ? 3 : 2;
        }
        if (w.steps % 30 == 0) {
            Bit bill = bit(Kind.MULTI_BILL, w, range(175, 70), range(110, 90), 1.5, world);
            bill.vy = 0.8;
        }
    }

    private void spawnTycoon(Wearer w, class_638 world) {
        if (chance(0.35)) {
            Bit code = bit(Kind.CODE, w, range(165, 100), range(70, 230), 1.2, world);
            code.vy = range(0.5, 0.6);
            code.gravity = 0.02;
            // The code column holds 2 to 5 glyphs.
            code.count = 2 + random.nextInt(4);
            code.size = chance(0.5) ? 2 : 3;
        }
        if (w.steps % 18 == 0) {
            Bit coin = bit(Kind.COIN, w, range(175, 80), range(120, 120), 1.6, world);
            coin.vy = 0.3;
            coin.gravity = 0.16;
        }
        // footprints while moving
        if (w.moving && w.steps % 24 == 0) {
            w.foot++;
            // GROUND_LINE skips the push out of the body, and pixel 205 puts the print 0.06 blocks
            // behind the torso line.
            Bit print = bit(Kind.PRINT, w, 205.0, GROUND_LINE, GROUND_SCROLL, world);
            print.y = print.ground;
            print.vy = 0.0;
            print.max = print.life = 110;
            print.expires = true;
        }
    }

    private void spawnBillionaire(Wearer w, class_638 world) {
        if (w.moving && w.steps % 20 == 0) {
            w.foot++;
            Bit patch = bit(Kind.PATCH, w, 205.0, GROUND_LINE, GROUND_SCROLL, world);
            patch.y = patch.ground;
            patch.max = patch.life = 120;
            patch.expires = true;
            List<int[]> tiles = new ArrayList<>();
            for (int u = -2; u <= 2; u++) {
                for (int v = -1; v <= 1; v++) {
                    // Tiles stay inside an ellipse of half-axes 2.4 by 1.4. Of the 15 cells, the
                    // four corners (±2, ±1) fall outside, and each of the other 11 is dropped with
                    // 8% chance.
                    if (Math.hypot(u / 2.4, v / 1.4) < 1.0 && random.nextDouble() > 0.08)
                        tiles.add(new int[]{u, v, 3 + random.nextInt(2)});
                }
            }
            patch.tiles = tiles.toArray(new int[0][]);
        }
        if (chance(0.22)) leaf(bit(Kind.LEAF, w, range(165, 100), range(120, 190), 1.2, world));
        // leaves, gems and gold drops falling from a band across the body
        if (chance(0.32)) {
            // This band is 2.08 blocks above the feet, at grid y 39.33.
            double y = GROUND_LINE - 2.08 / PX;
            // The spread is ±6/16 of a block in grid pixels: 6 / 16 / 0.006 = 62.5, so x falls in
            // [152.5, 277.5).
            double x = BODY_LINE + (random.nextDouble() - 0.5) * 2.0 * 6.0 / 16.0 / PX;
            double k = random.nextDouble();
            if (k < 0.5) {
                leaf(bit(Kind.LEAF, w, x, y, 1.2, world));
            } else if (k < 0.8) {
                glint(bit(Kind.GLINT, w, x, y, 1.1, world), pick(DIA[0], RUBY, EMERALD, 0xFFFFFF), 0.5 + random.nextDouble() * 0.4, 90);
            } else {
                Bit drop = bit(Kind.GOLD_DROP, w, x, y, 1.0, world);
                drop.vy = 0.6;
                drop.gravity = 0.14;
            }
        }
        // A negative grid y lies above the grid: 2.5 blocks above the feet is grid y -30.67.
        if (chance(0.08)) glint(bit(Kind.GLINT, w, BODY_LINE, GROUND_LINE - 2.5 / PX, 1.1, world), DIA[0], 0.5, 60);
    }

    // gold leaves, 3-5px
    private void leaf(Bit leaf) {
        // Leaves keep gravity at zero, so they drift down at a steady 0.35 to 0.65 pixels per
        // step.
        leaf.vy = range(0.35, 0.3);
        leaf.size = 3 + random.nextInt(3);
        leaf.color = AU[3 + random.nextInt(3)];
    }

    // a falling gem that expires after `life` steps
    private void glint(Bit glint, int color, double fall, int life) {
        glint.color = color;
        glint.vy = fall;
        glint.gravity = 0.012;
        glint.max = glint.life = life;
        glint.expires = true;
    }

    // a random torso spot from BODY_SPOTS
    private double[] bodySpot() {
        return BODY_SPOTS[random.nextInt(BODY_SPOTS.length)];
    }

    private void spawnMogul(Wearer w, class_638 world) {
        // lava drips: each bead grows on a torso spot, falls when ripe and lands as a pool;
        // the staggered start keeps them out of lockstep
        if (w.drips == null) {
            w.drips = new Drip[9];
            for (int i = 0; i < 9; i++) {
                Drip drip = new Drip();
                drip.spot = bodySpot();
                // Start delays stagger as 0, -0.22 ... -1.76, and widths cycle 2, 3, 4.
                drip.grow = -i * 0.22;
                drip.width = 2 + (i % 3);
                w.drips[i] = drip;
            }
        }
        for (Drip drip : w.drips) {
            // Growth averages 0.016 per step, so a drip ripens in about 62 steps, roughly a
            // second.
            drip.grow += 0.010 + random.nextDouble() * 0.012;
            if (drip.grow > 1.0) {
                // The drop starts 15 grid pixels below the spot, where drawDrips draws the tip of
                // a full-grown drip (length grow * 15).
                Bit drop = bit(Kind.LAVA_DROP, w, drip.spot[0], drip.spot[1] + 15.0, 1.2, world);
                drop.vy = 0.5;
                drop.gravity = 0.20;
                drop.size = drip.width;
                drip.spot = bodySpot();
                // The replacement drip waits up to about 31 steps before it shows.
                drip.grow = -random.nextDouble() * 0.5;
            }
        }
        // ash rising off the torso
        if (w.steps % 2 == 0) {
            double[] spot = bodySpot();
            Bit ash = bit(Kind.ASH, w, spot[0] + (random.nextDouble() - 0.5) * 14.0, spot[1], 1.05, world);
            // Negative vy rises, and with no gravity ash never falls back. It never lands and ends
            // only by life, after 90 to 159 steps.
            ash.vy = -range(0.35, 0.35);
            ash.max = ash.life = 90 + random.nextInt(70);
            ash.expires = true;
            ash.size = chance(0.3) ? 6 : 4;
            ash.color = pick(ASH);
        }
        // scorched footprints while moving
        if (w.moving && w.steps % 20 == 0) {
            w.foot++;
            Bit print = bit(Kind.LAVA_PRINT, w, BODY_LINE, GROUND_LINE, GROUND_SCROLL, world);
            // alternate the side the foot plants from, or the mark trails down the middle
            double side = w.foot % 2 == 0 ? 0.12 : -0.12;
            print.x = w.x - w.forwardZ * side;
            print.z = w.z + w.forwardX * side;
            // The ground is looked up again because x and z were moved off the point bit() chose.
            print.ground = groundBelow(world, print.x, w.y + 0.5, print.z);
            print.y = print.ground;
            print.max = print.life = 220;
            print.expires = true;
        }
    }

    private void spawnTrillionaire(Wearer w, class_638 world) {
        // star dust falling past the wearer
        if (chance(0.45)) {
            Bit star = bit(Kind.STAR_FALL, w, range(165, 100), range(70, 230), 1.35, world);
            star.vy = 0.2;
            star.gravity = 0.035;
            star.size = chance(0.25) ? 2 : 1;
            star.color = pick(STAR);
        }
        // a rare shooting star
        if (chance(0.02)) {
            // A slide of 0 carries the wearer's full speed. y -10 is 396 * 0.006 ≈ 2.38 blocks up,
            // and vx pushes along world x, not the heading.
            Bit shoot = bit(Kind.SHOOT, w, range(250, 190), -10.0, 0.0, world);
            shoot.vy = 5.0;
            shoot.vx = 0.021;
        }
        // galaxy marks underfoot while moving
        if (w.moving && w.steps % 3 == 0) {
            Bit mark = bit(Kind.STAR_MARK, w, range(195, 40), GROUND_LINE, GROUND_SCROLL, world);
            mark.y = mark.ground;
            mark.max = mark.life = 90;
            mark.expires = true;
            // count is the mark's width in grid pixels, 6 to 23.
            mark.count = 6 + random.nextInt(18);
            mark.color = pick(MARK);
            // Here size is only a flag: 1 gives the mark a white spot when drawn.
            mark.size = chance(0.6) ? 1 : 0;
        }
    }

    private void stepBits() {
        Iterator<Bit> it = bits.iterator();
        while (it.hasNext()) {
            Bit b = it.next();
            // vy is in pixels, so it is scaled by PX for height. Gravity is added after the move,
            // so a new bit first moves at its starting speed.
            b.x += b.carryX + b.vx;
            b.z += b.carryZ + b.vz;
            b.y -= b.vy * PX;
            b.vy += b.gravity;
            b.life--;
            b.phase += 0.13;
            // A bit is removed once its life reaches zero, whether or not it expires. Even the
            // default 600-step life therefore ends a particle after 10 seconds at 60 steps per
            // second.
            if (b.life <= 0) { it.remove(); continue; }
            // Only falling bits land. When land returns false the bit stays, so kinds without a
            // landing rule sink below the ground until their life runs out.
            if (b.y <= b.ground && b.vy > 0 && land(b)) it.remove();
        }
        // Bits born during the pass, from spawns or landings, are merged afterwards so the list is
        // never changed under the iterator.
        bits.addAll(added);
        added.clear();
    }

    // falling particles that reach the ground (true = consumed)
    private boolean land(Bit b) {
        return switch (b.kind) {
            // these simply vanish
            case FLECK, SPARK, LEAF, GLINT, ASH, SHOOT -> true;
            case MIL_BILL -> { lying(Kind.MIL_LYING, b, 80); yield true; }
            case MULTI_BILL -> { lying(Kind.MULTI_LYING, b, 120); yield true; }
            case CODE -> { sparks(b, 3, NEON[4], 0.8); yield true; }
            case COIN -> {
                b.y = b.ground;
                // count doubles as the bounce counter. Each bounce reverses vy, keeps 55% of it
                // and throws one spark.
                b.vy *= -0.55;  // bounces, removed on the fourth landing
                sparks(b, 1, NEON[4], 0.6);
                yield ++b.count >= 4;
            }
            case GOLD_DROP -> { lying(Kind.RIPPLE, b, 16); yield true; }
            case LAVA_DROP -> {
                Bit pool = lying(Kind.POOL, b, 170);
                // The pool is 6 grid pixels per drop size plus up to 16: a size-3 drop gives 18 to
                // 33.
                pool.count = (int) (b.size * 6 + random.nextDouble() * 16);
                pool.size = 4 + random.nextInt(3);
                sparks(b, 4, LAVA[4], 0.5);
                yield true;
            }
            case STAR_FALL -> { sparks(b, 3, 0xFFFFFF, 0.6); yield true; }
            default -> false;
        };
    }

    private void draw(Bit b) {
        // fade runs from 1 at birth to 0 at the end of life.
        double fade = (double) b.life / b.max;
        // phase grows 0.13 per step, so tick is the steps lived plus the random start phase.
        int tick = (int) (b.phase / 0.13); // integer step count for blinking
        switch (b.kind) {
            case FLECK -> rect(b, 0, 0, b.size, b.size, b.color, 1.0);
            case MIL_BILL -> {
                double squash = Math.abs(Math.cos(b.phase * 0.9)) * 0.75 + 0.25;
                double sway = Math.sin(b.phase * 0.7) * 8.0;
                tiltedBill(b, sway, Math.sin(b.phase * 0.7) * 0.7, squash);
            }
            case MIL_LYING -> {
                // Lying bills fade only over their last 30 steps.
                double a = Math.min(1.0, b.life / 30.0);
                flat(b, -9, -4, 18, 8, 0x2F8F55, a);
                flat(b, -8, -4, 16, 2, 0xA8E8BC, a);
            }
            // The height swings between 3 and 15 pixels as the bill turns.
            case MULTI_BILL -> multiBill(b, Math.sin(b.phase) * 8.0, Math.max(3, Math.round(15 * Math.abs(Math.cos(b.phase)))));
            case MULTI_LYING -> {
                flat(b, -13, -7, 26, 14, 0x3F8F4F, Math.min(1.0, b.life / 30.0));
                flat(b, -11, -5, 22, 10, 0xC8EABC, Math.min(1.0, b.life / 30.0));
            }
            case CODE -> {
                for (int i = 0; i < b.count; i++) {
                    // Negative y is up, so glyphs stack upward and fade: with 3 glyphs the alpha
                    // is 1, 0.75, 0.5.
                    rect(b, 0, -i * (b.size + 1), b.size, b.size, i == 0 ? NEON[4] : i == 1 ? NEON[3] : NEON[1],
                            1.0 - i / (double) (b.count + 1));
                }
            }
            // a spinning coin: its width follows the spin
            case COIN -> {
                // The coin's width spans 1 to 9 pixels.
                double w = Math.abs(Math.sin(b.phase * 1.9)) * 8.0 + 1.0;
                rect(b, -w / 2 - 1, -1, w + 2, 10, NEON[1], 1.0);   // rim
                rect(b, -w / 2, 0, w, 8, NEON[2], 1.0);             // face
                rect(b, -w / 2, 1, Math.max(1, w / 3), 3, NEON[4], 1.0); // highlight
            }
            case PRINT -> {
                double a = Math.min(1.0, fade * 1.6);
                flat(b, -8, -9, 16, 18, NEON[0], a);
                flat(b, -6, -5, 11, 8, NEON[2], a);
                flat(b,  5, -7, 2, 12, NEON[2], a);
                flat(b, -4, -5, 4, 3, NEON[4], a);
            }
            case SPARK -> rect(b, 0, 0, 2, 2, b.color, 1.0);
            // leaves tumble: their height follows the spin
            case LEAF -> {
                int h = (int) Math.max(1, Math.round(Math.abs(Math.cos(b.phase)) * b.size));
                double sway = Math.sin(b.phase) * 7.0;
                rect(b, sway, 0, b.size, h, b.color, 1.0);
                if (Math.cos(b.phase) > 0.75) rect(b, sway, 0, 1, 1, 0xFFFFFF, 1.0); // glint across the face
            }
            case GLINT -> {
                rect(b, 0, 0, 2, 2, b.color, 1.0);
                if ((tick + b.life) % 10 < 5) {
                    rect(b, -2, 0, 6, 1, b.color, 1.0);
                    rect(b, 0, -2, 1, 6, b.color, 1.0);
                }
            }
            // molten gold: a drop with a tail growing with its speed
            case GOLD_DROP -> {
                double tail = Math.min(16.0, b.vy * 3.0);
                rect(b, 1.0, -tail, 1.0, tail, AU[2], 1.0);                  // tail
                rect(b, 0.0, -1.0, 3.0, 4.0, AU[4], 1.0);                    // body
                rect(b, 1.0, 0.0, 1.0, 1.0, 0xFFFFFF, 1.0);                  // highlight
            }
            // a ripple spreading where a gold drop landed
            case RIPPLE -> {
                // The radius grows 2 pixels per step from 3. The two arcs cover 0.3r to r on each
                // side, leaving the middle open.
                double r = 3 + (16 - b.life) * 2;
                flat(b, -r, -2, r * 0.7, 4, AU[5], fade);
                flat(b, r * 0.3, -2, r * 0.7, 4, AU[5], fade);
            }
            case PATCH -> drawPatch(b);
            // a falling lava drop, stretching with its speed
            case LAVA_DROP -> {
                double radius = (b.size + 2) * (1.0 + Math.sin(b.phase * 2.0) * 0.12);
                teardrop(b, 0, 0, radius, radius + Math.min(12.0, b.vy * 1.5));
            }
            // a lava pool cooling to dark as it fades
            case POOL -> {
                // The pool stays opaque until its last third. Its colors step darker as fade drops
                // past 0.65, 0.45 and 0.35.
                double a = Math.min(1.0, fade * 3.0);
                double half = b.count / 2.0;
                double depth = b.size * 2.5;
                flat(b, -half - 2, -depth / 2 - 1, b.count + 4, depth + 2, fade > 0.45 ? LAVA[1] : 0x2A2024, a);      // edge
                flat(b, -half, -depth / 2, b.count, depth,
                        fade > 0.65 ? LAVA[2]
                                : fade > 0.35 ? LAVA[1] : 0x3A2A2C, a);     // the body, cooling
                if (fade > 0.35) {
                    // The streak wraps within count - 6 pixels so it stays inside the pool.
                    double m = (tick * 0.2) % Math.max(1, b.count - 6);
                    flat(b, -half + m, -1, 6, 2, fade > 0.7 ? LAVA[4] : LAVA[3], a); // a scrolling bright streak
                }
            }
            // a scorched footprint cooling as it fades
            case LAVA_PRINT -> {
                double a = Math.min(1.0, fade * 3.0);
                int rim = fade > 0.70 ? LAVA[2] : fade > 0.40 ? LAVA[1] : 0x2A2024;
                int core = fade > 0.85 ? LAVA[5]
                        : fade > 0.70 ? LAVA[4] : fade > 0.55 ? LAVA[3] : fade > 0.40 ? LAVA[2] : 0x3A2A2C;
                // Two crossed rectangles each for rim and core give the print rounded corners.
                flat(b, -25, -12, 50, 24, rim, a);
                flat(b, -15, -18, 30, 36, rim, a);
                flat(b, -22, -9, 44, 18, core, a);
                flat(b, -12, -15, 24, 30, core, a);
            }
            // ash swaying side to side
            case ASH -> rect(b, Math.sin(b.phase * 0.46) * 6.0, 0, b.size, b.size, b.color, Math.min(0.85, fade * 1.6));
            // falling star with a faint streak above it
            case STAR_FALL -> {
                rect(b, 1, -4, 1, 4, b.color, 0.3);
                rect(b, 0, 0, 2, 2, b.color, 1.0);
                if (b.size == 2 && Math.sin(b.phase * 3.0) > -0.3) {
                    rect(b, -2, 0, 6, 2, b.color, 1.0);         // twinkling cross on bigger stars
                    rect(b, 0, -2, 2, 6, b.color, 1.0);
                }
            }
            // the shooting star: a streak trailing back from the head, fading along its length
            case SHOOT -> {
                // Segment i sits 2.45 * i pixels left of and 3.5 * i above the head. The first two
                // are white, and alpha drops by 1/12 per segment.
                for (int i = 0; i < 12; i++) {
                    int size = i < 3 ? 3 : 2;
                    rect(b, -3.5 * i * 0.7, -5.0 * i * 0.7, size, size,
                            i < 2 ? 0xFFFFFF : i < 6 ? 0xA8E8FF : 0x9A33C8,
                            1.0 - i / 12.0);
                }
            }
            case STAR_MARK -> {
                // Alpha is capped at 0.85 and fades over the last 45 steps.
                double a = Math.min(0.85, b.life / 45.0);
                flat(b, -b.count / 2.0, -4, b.count, 8, b.color, a);
                if (b.size == 1 && (tick + b.life) % 12 < 6) flat(b, 0, -1, 2, 2, 0xFFFFFF, a);
            }
        }
    }

    // the falling bill: layers rotated by `tilt`, squashed vertically as it flips
    private void tiltedBill(Bit b, double sway, double tilt, double squash) {
        double cos = Math.cos(tilt), sin = Math.sin(tilt);
        double[][] layers = {
                {-9, -5, 18, 10, 0x2F8F55}, {-8, -4, 16, 1, 0xA8E8BC}, {-8, 3, 16, 1, 0xA8E8BC},
                {-2, -3, 4, 6, 0x0F5230}, {-1, -2, 2, 4, 0xF6CF4A},
        };
        for (double[] l : layers) {
            // Squash is applied before rotation and sway after it, so the bill flips about its own
            // center and then shifts sideways unrotated.
            double x0 = l[0], x1 = l[0] + l[2], y0 = l[1] * squash, y1 = (l[1] + l[3]) * squash;
            double[][] corners = {{x0, y0}, {x1, y0}, {x1, y1}, {x0, y1}};
            double[][] rotated = new double[4][2];
            for (int i = 0; i < 4; i++) {
                rotated[i][0] = corners[i][0] * cos - corners[i][1] * sin + sway;
                rotated[i][1] = corners[i][0] * sin + corners[i][1] * cos;
            }
            quad(b, rotated, (int) l[4], 1.0);
        }
    }

    // a bill seen at an angle: `h` pixels tall, with its middle band once it is tall enough
    private void multiBill(Bit b, double sway, double h) {
        rect(b, sway - 13, 0, 26, h, 0x3F8F4F, 1.0);
        rect(b, sway - 11, 1, 22, Math.max(1, h - 2), 0xC8EABC, 1.0);
        if (h > 5) rect(b, sway - 3, 1, 6, Math.max(1, h - 2), 0x3F8F4F, 1.0);
    }

    // gold tiles growing out from the center, then fading
    private void drawPatch(Bit b) {
        int age = b.max - b.life;
        // Tiles appear over the first 14 steps, center first, using the same ellipse test that
        // picked them. They fade over the last 40 steps.
        double grow = Math.min(1.0, age / 14.0), alpha = Math.min(1.0, b.life / 40.0);
        for (int[] tile : b.tiles) {
            if (Math.hypot(tile[0] / 2.4, tile[1] / 1.4) > grow) continue;
            // Each tile is 10 by 12 pixels, with u = 0 centered.
            double x = tile[0] * 10 - 5, y = tile[1] * 12 - 6;
            flat(b, x, y, 10, 12, AU[1], alpha);                   // tile border
            flat(b, x + 1, y, 8, 11, AU[tile[2]], alpha);
            // a highlight sweeping across the tiles
            double sweep = age * 3 - (tile[0] * 10 + tile[1] * 5 + 30);
            if (sweep > 0 && sweep < 12) flat(b, x + 1, y, 8, 5, AU[6], alpha);
            else if (sweep >= 12 && sweep < 24) flat(b, x + 1, y, 8, 2, AU[5], alpha);
            // an occasional white sparkle per tile
            if ((age + tile[0] * 11 + tile[1] * 5 + 74) % 37 < 3) {
                flat(b, x + 4, y + 2, 2, 8, 0xFFFFFF, alpha);
                flat(b, x + 2, y + 5, 6, 2, 0xFFFFFF, alpha);
            }
        }
    }

    private void drawDrips(Wearer w, class_243 at) {
        if (w == null || w.drips == null) return;
        // The anchor only carries a position for rect and is never added to the particle list.
        Bit anchor = new Bit();
        // All drips bob together by ±3 grid pixels.
        double bob = Math.sin(w.steps * 0.25) * 3.0;
        for (Drip drip : w.drips) {
            if (drip.grow < 0) continue;  // still waiting to form
            // Drips are offset only along the heading, with no sideways offset.
            double forward = (drip.spot[0] - BODY_LINE) * PX;
            anchor.x = at.field_1352 + w.forwardX * forward;
            anchor.z = at.field_1350 + w.forwardZ * forward;
            anchor.y = at.field_1351 + (GROUND_LINE - drip.spot[1] - bob) * PX;
            double len = drip.grow * 15.0;  // grows downward away from the surface
            // Positive y is down, so the bead hangs below its spot.
            teardrop(anchor, 0, len, drip.width * 0.5 + 1 + drip.grow * 1.5, len + 2);
        }
    }

    // a lava bead: a round body of `radius` with a tail tapering over `tail` rows above it
    private void teardrop(Bit b, double x, double y, double radius, double tail) {
        for (double row = -tail; row < radius; row++) {
            // Rows above the bead taper quadratically to nothing at the top. For radius 4 and tail
            // 10, row -5 has half-width 1. Every row is at least half a pixel wide.
            double half = row < 0
                    ? radius * (1.0 + row / tail) * (1.0 + row / tail)   // tail: quadratic taper
                    : Math.sqrt(radius * radius - row * row);            // bead: round
            half = Math.max(0.5, half);
            rect(b, x - half, y + row, half * 2, 1, LAVA[2], 1.0);                  // outer
            rect(b, x - half * 0.6, y + row, half * 1.2, 1, row < 0 ? LAVA[3] : LAVA[4], 1.0); // hotter inside
        }
        // highlight
        rect(b, x - radius * 0.4, y - radius * 0.4, Math.max(1, radius * 0.4), Math.max(1, radius * 0.4), LAVA[5], 1.0);
    }

    // stars circling the wearer and planets orbiting through them
    private void drawSpace(Wearer w, class_243 at) {
        if (w == null) return;
        Bit anchor = new Bit();
        for (int i = 0; i < 46; i++) {
            // Consecutive stars sit 2.399 rad apart, so the 46 spread around the wearer and drift
            // at one of five speeds. Reach is 0.55 to 1.54 blocks and height 0 to 2.079.
            double angle = i * 2.399 + w.steps * 0.004 * (0.4 + (i % 5) * 0.15), reach = 0.55 + (i * 37 % 100) / 100.0;
            anchor.x = at.field_1352 + Math.cos(angle) * reach;
            anchor.z = at.field_1350 + Math.sin(angle) * reach;
            anchor.y = at.field_1351 + (i * 61 % 100) / 100.0 * 2.1;
            // Each star twinkles on a 120-step (2 s) cycle, white for half of it and offset by its
            // index.
            rect(anchor, 0, 0, 1, 1, (w.steps * 0.05 + i) % 6.0 < 3.0 ? 0xFFFFFF : 0x6878D0, 1.0);
        }
        // planets orbiting the wearer
        for (double[] p : PLANETS) {
            // p[2] is radians per step: 0.022 makes a full orbit in about 286 steps, and radius
            // 125 is 0.75 blocks out.
            double a = w.steps * p[2] + p[3];
            anchor.x = at.field_1352 + Math.cos(a) * p[1] * PX;
            anchor.z = at.field_1350 + Math.sin(a) * p[1] * PX;
            anchor.y = at.field_1351 + (GROUND_LINE - p[0]) * PX;
            int radius = (int) p[4];
            for (int j = -radius; j <= radius; j += 2) {
                for (int i = -radius; i <= radius; i += 2) {
                    if (i * i + j * j > radius * radius) continue;
                    // Screen j grows downward, so i + j above 0.3r shades the lower right, and
                    // below -0.7r (next) lights the upper left.
                    int color = (i + j > radius * 0.3) ? (int) p[6] : (int) p[5]; // shaded side
                    // Continents are 4-pixel noise cells drifting 0.3 pixels per step.
                    if (p[8] > 0 && noise(Math.floor((i + w.steps * 0.3) / 4.0), Math.floor(j / 4.0)) > 0.6)
                        color = 0x4FD07A;  // the drifting continents
                    if (i + j < -radius * 0.7) color = 0xFFFFFF;  // lit corner
                    rect(anchor, i, j, 2, 2, color, 1.0);
                }
            }
            if (p[7] > 0) {  // the ring
                for (double i = -radius * 1.9; i <= radius * 1.9; i += 2) {
                    if (Math.abs(i) < radius) continue;  // only outside the globe, never through it
                    rect(anchor, i, i * 0.22, 2, 1, 0xFFE2A0, 1.0);
                }
            }
        }
    }

    // hash noise in [0, 1) per integer cell
    private static double noise(double x, double y) {
        double s = Math.sin(x * 12.99 + y * 78.23) * 43758.5;
        return s - Math.floor(s);
    }

    private void rect(Bit b, double x, double y, double w, double h, int color, double alpha) {
        quad(b, new double[][]{{x, y}, {x + w, y}, {x + w, y + h}, {x, y + h}}, color, alpha);
    }

    private void quad(Bit b, double[][] corners, int color, double alpha) {
        int argb = argb(color, alpha);
        // Positions are made relative to the camera before the matrix is applied.
        float cx = (float) (b.x - camera.field_1352), cy = (float) (b.y - camera.field_1351),
                cz = (float) (b.z - camera.field_1350);
        float[][] p = new float[4][3];
        for (int i = 0; i < 4; i++) {
            // Grid y grows downward, so it is negated along the camera's up vector. The right and
            // up vectors keep the quad facing the camera.
            float sx = (float) (corners[i][0] * PX), sy = (float) (-corners[i][1] * PX);
            p[i][0] = cx + right.x * sx + up.x * sy;
            p[i][1] = cy + right.y * sx + up.y * sy;
            p[i][2] = cz + right.z * sx + up.z * sy;
        }
        emit(p, argb);
    }

    // a quad laid flat just above this particle's ground, along its facing
    private void flat(Bit b, double x, double y, double w, double h, int color, double alpha) {
        int argb = argb(color, alpha);
        // Flat quads sit on the ground, not at y, 0.015 above it so they don't flicker against the
        // surface.
        float cx = (float) (b.x - camera.field_1352), cy = (float) (b.ground + 0.015 - camera.field_1351),
                cz = (float) (b.z - camera.field_1350);
        float[][] p = new float[4][3];
        double[][] corners = {{x, y}, {x + w, y}, {x + w, y + h}, {x, y + h}};
        for (int i = 0; i < 4; i++) {
            double along = corners[i][0] * PX, across = corners[i][1] * PX;
            // x runs along the stored heading, y across it.
            p[i][0] = cx + (float) (b.facingX * along - b.facingZ * across);
            p[i][1] = cy;
            p[i][2] = cz + (float) (b.facingZ * along + b.facingX * across);
        }
        emit(p, argb);
    }

    // both windings so the quad shows from either side
    private void emit(float[][] p, int argb) {
        // Each quad therefore costs 8 vertices.
        for (int i = 0; i < 4; i++) vertex(p[i], argb);
        for (int i = 3; i >= 0; i--) vertex(p[i], argb);
    }

    private void vertex(float[] p, int argb) {
        // UV (0, 0) on the white texture leaves only the vertex color.
        out.method_22918(matrix, p[0], p[1], p[2]).method_39415(argb)
                .method_22913(0, 0).method_60803(FULL);
    }

    private static int argb(int color, double alpha) {
        // Alpha is clamped to [0, 1] into the top byte, so 0.5 gives 0x7F. The color must fit in
        // 24 bits, or it would mix into alpha.
        return ((int) (Math.max(0.0, Math.min(1.0, alpha)) * 255) << 24) | color;
    }
}
