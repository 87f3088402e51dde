package com.lanrabex.cape;

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_591;

/**
 * A spinning gold crown drawn above the head of players who wear it: an 8-sided rim of stepped
 * walls with gems set into each side, a dark floor inside, and a cut diamond floating above.
 */
public final class FlexCrownFeature extends class_3887<class_10055, class_591> {

    private static final class_2960 WHITE = class_2960.method_60655("lanrabex-capes", "textures/flex/white.png");
    private static final int FULL = 0x00F000F0;
    private static final int SIDES = 8;

    // Crown measurements (y is up): the rim ring, radius 0.375 blocks.
    private static final float RADIUS = 6f;     // at model scale 16 model units per block.
    private static final float HEIGHT = 6f;
    /**
     * One eighth of a full turn (2π / 8), the angular width of each rim side.
     */
    private static final float SECTOR = 0.7853982f;

    //Gold shades, from the shadow side to the lit top.
    private static final int[] GOLD = {
            0xFF4A2D05, 0xFF7A4F0A, 0xFFA8780F, 0xFFDCA826, 0xFFFFD956, 0xFFFFF3BD, 0xFFFFFFFF
    };
    private static final int FLOOR = 0xFF34105A;        // the sunken dark floor inside.
    private static final int WHITE_COLOR = 0xFFFFFFFF;

    //Gem colors, cycled per side.
    private static final int[] GEMS = {  0xFFE0264A,        // red
            0xFF6EC6F0,       // light blue
            0xFF1FCF8F,       // green
            0xFF7A2FB8 };     // purple

    //Diamond facet colors, cycled around the six sides.
    private static final int[] FACETS = { 0xFF3A9FD4, 0xFF6EC6F0, 0xFFBFE9FF, 0xFFFFFFFF, 0xFFBFE9FF, 0xFF6EC6F0 };

    // Rim wall profile per segment as fractions of HEIGHT above the base: tall and short
    //sides alternate.
    private static final float[] STEP = { 0.45f, 0.65f, 0.85f, 1.0f, 1.0f, 0.85f, 0.65f, 0.45f };
    /**
     * Profile for odd-indexed sides; even sides use STEP.
     */
    private static final float[] SHORT = { 0.5f, 0.6f, 0.72f, 0.8f, 0.8f, 0.72f, 0.6f, 0.5f };

    public FlexCrownFeature(class_3883<class_10055, class_591> renderer) {
        super(renderer);
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 vertices, int light, class_10055 state,
                            float limbSwing, float limbSwingAmount) {
        if (state.field_53333) return;
        class_1937 world = class_310.method_1551().field_1687;
        if (world == null) return;
        // Only an entity whose UUID maps to the crown tier is drawn; a missing world or entity
        // draws nothing.
        class_1297 entity = world.method_8469(state.field_53528);
        if (entity == null || !FlexSkins.wearsCrown(entity.method_5667())) return;

        //Animation time, 60 units per second.
        float ticks = (System.currentTimeMillis() % 3_600_000L) / 16.666666f;
        // ticks wraps every hour, so it stays under 216,000 and a float still holds fractions of a
        // unit; the animation jumps once at the wrap. This push must stay paired with the pop at
        // the end.
        matrices.method_22903();
        method_17165().method_63512().method_22703(matrices);
        method_17165().method_2838().method_22703(matrices);
        vertices.method_73483(matrices, class_1921.method_23028(WHITE), (entry, buffer) -> {
            // The rim height bobs slowly while the crown spins.
            float y = 10f + (float) Math.sin(ticks * 0.04f) * 0.4f;
            // Spin turns 0.72 rad per second (0.012 × 60), one turn in about 8.7 s; the bob
            // repeats about every 2.6 s.
            float spin = ticks * 0.012f;
            for (int i = 0; i < SIDES; ++i) {
                side(entry, buffer, i, i * SECTOR + spin, y, ticks);
            }
            floor(entry, buffer, spin, y);
            diamond(entry, buffer, y, ticks);
        });
        matrices.method_22909();
    }

    /**
     * Draws one rim side. angle already includes the spin.
     */
    private static void side(class_4587.class_4665 entry, class_4588 buffer, int index, float angle, float y,
                             float ticks) {
        // Even indices take the taller profile, so tall and short sides alternate around the
        // eight.
        boolean high = index % 2 == 0;
        float[] step = high ? STEP : SHORT;

        //A highlight sweeps around the rim over time.
        float shine = 3f + (float) Math.cos(angle) * 0.6f;
        // Java's % keeps the dividend's sign, so adding 2π and taking % again keeps p in [0, 2π).
        // p falls by 1.08 rad per second (1.8 minus the 0.72 spin), so the gleam reaches each side
        // about every 5.8 s.
        float p = (float) ((((angle + SECTOR / 2f - ticks * 0.03f) % (Math.PI * 2))
                + Math.PI * 2) % (Math.PI * 2));
        boolean gleam = p < 0.5f;

        //The rim wall: eight stepped segments per side.
        for (int j = 0; j < 8; ++j) {
            float va = j / 8f;
            // Each segment overlaps the next by 0.005 of the side so neighbouring quads leave no
            // gap.
            float vb = (j + 1.04f) / 8f;
            float top = y + step[j] * HEIGHT;
            // Edge segments shade darker and middle ones brighter. Example: shine 3.6 with crack
            // 0.7 gives gold(4.02), GOLD[4].
            float crack = (j == 0 || j == 7) ? -0.5f : (j == 3 || j == 4) ? 0.7f : 0f;
            int band = gleam ? GOLD[6] : gold(shine + crack * 0.6f);
            wall(entry, buffer, angle, va, vb, y, top, 0f, band);

            //A brighter trim along the top of each segment.
            wall(entry, buffer, angle, va, vb, top - 0.45f, top, 0f, gleam ? WHITE_COLOR : gold(shine + 1.5f));
        }
        //Two darker bands near the base of the rim.
        wall(entry, buffer, angle, 0f, 1.02f, y - 0.5f, y + 0.5f, 0.25f, gold(shine - 1.8f));
        // out 0.25 and 0.15 set these bands outside the wall, which is at out 0.
        wall(entry, buffer, angle, 0f, 1.02f, y + 1.9f, y + 2.2f, 0.15f, gold(shine - 1.8f));
        // Four colors over eight sides, so opposite sides share a gem.
        int gem = GEMS[index % 4];
        double glow = 0.3f + 0.15f * Math.sin(ticks * 0.08f + index);
        // Alpha follows glow (0.15 to 0.45, about 38 to 114 of 255) while the RGB stays the gem's;
        // << binds tighter than |, and & tighter than |.
        int glassGlow = ((int) (glow * 255.0)) << 24 | gem & 0x00FFFFFF;

        //Each gem: a glowing halo, a gold setting, then the stone.
        kite(entry, buffer, angle, y + 1.2f, 0.22f, 0.9f, 0.6f, glassGlow);
        kite(entry, buffer, angle, y + 1.2f, 0.22f, 0.65f, 0.3f, GOLD[1]);
        kite(entry, buffer, angle, y + 1.2f, 0.15f, 0.48f, 0.35f, gem);

        if (high) {
            //A small stone on the tall sides that flashes white now and then.
            boolean sparkle = (ticks + index * 9) % 50f < 7f;
            // White for 7 of every 50 units (about 0.12 s in every 0.83 s); index * 9 staggers the
            // sides.
            kite(entry, buffer, angle, y + 4f, 0.12f, 0.5f, 0.25f, sparkle ? WHITE_COLOR : 0xFFBFE9FF);
        }
    }

    /**
     * Eight triangles fanned from the centre, 0.5 above the rim base, each passed as a quad with
     * its last corner repeated.
     */
    private static void floor(class_4587.class_4665 entry, class_4588 buffer, float spin, float y) {
        for (int i = 0; i < SIDES; ++i) {
            float a = i * SECTOR + spin;
            float[] center = { 0f, y + 0.5f, 0f };
            float[] left = ring(a, RADIUS, y + 0.5f);
            float[] right = ring(a + SECTOR, RADIUS, y + 0.5f);
            quad(entry, buffer, center, left, right, right, FLOOR);
        }
    }

    /**
     * Hovers 10 units above the rim and turns opposite to the rim's spin.
     */
    private static void diamond(class_4587.class_4665 entry, class_4588 buffer, float rimY, float ticks) {
        float hub = rimY + 10f + (float) Math.sin(ticks * 0.05f) * 0.4f;
        float turn = -ticks * 0.025f;
        float shimmer = 0.5f + 0.5f * (float) Math.sin(ticks * 0.09f);
        float[] tip = { 0f, hub + 2.6f, 0f };
        float[] culet = { 0f, hub - 3.2f, 0f };

        //The cut diamond: six facets down to the point and six up to the tip.
        for (int i = 0; i < 6; ++i) {
            float a0 = i / 6f * 6.2831855f + turn;
            float a1 = (i + 1) / 6f * 6.2831855f + turn;
            float[] p0 = ring(a0, 2.8f, hub + 0.8f);
            float[] p1 = ring(a1, 2.8f, hub + 0.8f);
            //Facet colors shift over time to suggest sparkle.
            int facet = FACETS[(i + (int) (ticks / 6f)) % 6];
            quad(entry, buffer, p0, p1, culet, culet, facet);
            // Upper facets are white only when the lower facet got the white entry.
            quad(entry, buffer, p0, p1, tip, tip, facet == WHITE_COLOR ? WHITE_COLOR : 0xFFE8F7FF);
        }

        //A pulsing glow in three planes around the diamond.
        int glow = ((int) ((0.1f + shimmer * 0.1f) * 255f)) << 24 | 0x006EC6F0;
        // Twelve segments in each of three planes around the hub: horizontal, x-y and y-z. Glow
        // alpha runs 0.1 to 0.2, about 25 to 51 of 255.
        for (int i = 0; i < 12; ++i) {
            float a0 = i / 12f * 6.2831855f;
            float a1 = (i + 1) / 12f * 6.2831855f;
            float r = 3.6f;
            quad(entry, buffer, new float[]{ 0f, hub, 0f }, ring(a0, r, hub), ring(a1, r, hub),
                    ring(a1, r, hub), glow);
            quad(entry, buffer, new float[]{ 0f, hub, 0f },
                    new float[]{ (float) Math.cos(a0) * r, hub + (float) Math.sin(a0) * r, 0f },
                    new float[]{ (float) Math.cos(a1) * r, hub + (float) Math.sin(a1) * r, 0f },
                    new float[]{ (float) Math.cos(a1) * r, hub + (float) Math.sin(a1) * r, 0f }, glow);
            quad(entry, buffer, new float[]{ 0f, hub, 0f }, new float[]{ 0f, hub + (float) Math.sin(a0) * r,
                    (float) Math.cos(a0) * r }, new float[]{ 0f, hub + (float) Math.sin(a1) * r,
                    (float) Math.cos(a1) * r }, new float[]{ 0f, hub + (float) Math.sin(a1) * r,
                    (float) Math.cos(a1) * r }, glow);
        }

        //A brief cross of light above the tip every few seconds.
        if (ticks % 45f < 12f) cross(entry, buffer, tip, 2f);
    }

    /**
     * Three thin bars of half-length size, centred 0.3 above p, one along each axis.
     */
    private static void cross(class_4587.class_4665 entry, class_4588 buffer, float[] p, float size) {
        float thick = 0.1f;
        float top = p[1] + 0.3f;
        quad(entry, buffer, new float[]{ -size, top - thick, 0 }, new float[]{ size, top - thick, 0 },
                new float[]{ size, top + thick, 0 }, new float[]{ -size, top + thick, 0 }, WHITE_COLOR);
        quad(entry, buffer, new float[]{ 0, top - thick, -size }, new float[]{ 0, top - thick, size },
                new float[]{ 0, top + thick, size }, new float[]{ 0, top + thick, -size }, WHITE_COLOR);
        quad(entry, buffer, new float[]{ -thick, top - size, 0 }, new float[]{ thick, top - size, 0 },
                new float[]{ thick, top + size, 0 }, new float[]{ -thick, top + size, 0 }, WHITE_COLOR);
    }

    private static float[] ring(float angle, float radius, float y) {
        return new float[]{ (float) Math.cos(angle) * radius, y, (float) Math.sin(angle) * radius };
    }

    /**
     * Point at fraction t along the straight chord of one rim side, pushed out by out; t outside
     * 0..1 lands beyond the corners.
     */
    private static float[] along(float angle, float t, float y, float out) {
        float[] a = ring(angle, RADIUS + out, y);
        float[] b = ring(angle + SECTOR, RADIUS + out, y);
        return new float[]{ a[0] + (b[0] - a[0]) * t, y, a[2] + (b[2] - a[2]) * t };
    }

    private static void wall(class_4587.class_4665 entry, class_4588 buffer, float angle,
                             float va, float vb, float y0, float y1, float out, int color) {
        quad(entry, buffer, along(angle, va, y0, out), along(angle, vb, y0, out),
                along(angle, vb, y1, out), along(angle, va, y1, out), color);
    }

    private static void kite(class_4587.class_4665 entry, class_4588 buffer, float angle, float y,
                             float du, float dv, float out, int color) {
        // Centred on the middle of the side; du is a fraction of the chord, dv is in model units.
        float c = 0.5f;
        quad(entry, buffer, along(angle, c, y - dv, out), along(angle, c + du, y, out),
                along(angle, c, y + dv, out), along(angle, c - du, y, out), color);
    }

    private static int gold(float level) {
        // Rounds, then clamps to 0..6, so any level gives a shade: 5.1 gives GOLD[5], -1 gives
        // GOLD[0].
        return GOLD[Math.max(0, Math.min(GOLD.length - 1, Math.round(level)))];
    }

    private static void quad(class_4587.class_4665 entry, class_4588 buffer,
                             float[] a, float[] b, float[] c, float[] d, int color) {
        // The corners are sent again in reverse order so the face is emitted with both windings
        // and shows from either side; passing c twice makes a triangle.
        vertex(entry, buffer, a, color);
        vertex(entry, buffer, b, color);
        vertex(entry, buffer, c, color);
        vertex(entry, buffer, d, color);
        vertex(entry, buffer, d, color);
        vertex(entry, buffer, c, color);
        vertex(entry, buffer, b, color);
        vertex(entry, buffer, a, color);
    }

    private static void vertex(class_4587.class_4665 entry, class_4588 buffer, float[] p, int color) {
        // Divides model units by 16 to get blocks; y is negated because the crown measurements
        // take y as up.
        buffer.method_56824(entry, p[0] / 16f, -p[1] / 16f, p[2] / 16f)
                .method_39415(color)
                .method_22913(0f, 0f)
                .method_60803(FULL);
    }
}
