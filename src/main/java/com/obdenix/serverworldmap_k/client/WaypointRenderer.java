/*
 * Draws in-world markers for saved waypoints, map pings, player pings and other tracked players,
 * each as a camera-facing shape with a name label and a coordinate-and-distance line. Once per
 * frame, the render event handler collects every candidate that is within the configured render
 * distance and in front of the camera into a reusable pool of MarkerRenderData. It then draws all
 * shapes in one quad batch and all text in a second batch. The RenderCategory constants decide,
 * per marker kind, whether each part is drawn and its offset, scale, opacity and shape type, while
 * pool entries cache their label strings and widths between frames.
 */
package com.obdenix.serverworldmap_k.client;

import com.obdenix.serverworldmap_k.cache.ClientMapStorage;
import com.obdenix.serverworldmap_k.client.gui.MapScreen;
import com.obdenix.serverworldmap_k.network.packets.S2CPlayerSyncPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(value = Dist.CLIENT)
public class WaypointRenderer {

    // Rotations précalculées pour le losange
    private static final Quaternionf ROT_45 = Axis.f_252403_.m_252977_(45F);
    private static final Quaternionf ROT_N45 = Axis.f_252403_.m_252977_(-45F);

    /**
     * Settings for one visual part of a marker, with public mutable fields. yOffset is multiplied
     * by 10 in marker-local units, opacity becomes an alpha byte, and type is read only for the
     * shape part, where 1 to 4 pick a figure and any other value draws the rotated square.
     */
    public static class ComponentConfig {
        public boolean disable; public float yOffset; public float scale; public float opacity; public int type;
        public ComponentConfig(boolean disable, float yOffset, float scale, float opacity, int type) {
            this.disable = disable; this.yOffset = yOffset; this.scale = scale; this.opacity = opacity; this.type = type;
        }
    }

    /**
     * Groups the settings for a marker's shape, its name label and its coordinate/distance line;
     * one instance is shared by every marker of the same kind.
     */
    public static class RenderCategory {
        public final ComponentConfig shape; public final ComponentConfig name; public final ComponentConfig info; public final ComponentConfig global;
        public RenderCategory(ComponentConfig shape, ComponentConfig name, ComponentConfig info, ComponentConfig global) {
            this.shape = shape; this.name = name; this.info = info; this.global = global;
        }
    }

    /**
     * Waypoints and map pings use identical values: shape type 0 (the rotated square), with the
     * name offset by 20 and the info line by 50 local units.
     */
    public static final RenderCategory CFG_WAYPOINTS = new RenderCategory(new ComponentConfig(false, 1.0F, 2.0F, 1.0F, 0), new ComponentConfig(false, 2.0F, 3.0F, 1.0F, 0), new ComponentConfig(false, 5.0F, 2.0F, 1.0F, 0), new ComponentConfig(false, 1.0F, 1.0F, 1.0F, 0));
    /**
     * Players and player pings use shape type 1 and negative text offsets (-75 and -100 local
     * units), placing their labels on the opposite side of the anchor from those of waypoints.
     */
    public static final RenderCategory CFG_PLAYERS   = new RenderCategory(new ComponentConfig(false, 0.0F, 2.0F, 1.0F, 1), new ComponentConfig(false, -7.5F, 3.0F, 1.0F, 0), new ComponentConfig(false, -10.0F, 2.0F, 1.0F, 0), new ComponentConfig(false, 1.0F, 1.0F, 1.0F, 0));
    public static final RenderCategory CFG_MAP_PINGS = new RenderCategory(new ComponentConfig(false, 1.0F, 2.0F, 1.0F, 0), new ComponentConfig(false, 2.0F, 3.0F, 1.0F, 0), new ComponentConfig(false, 5.0F, 2.0F, 1.0F, 0), new ComponentConfig(false, 1.0F, 1.0F, 1.0F, 0));
    public static final RenderCategory CFG_PLAYER_PINGS = new RenderCategory(new ComponentConfig(false, 0.0F, 2.0F, 1.0F, 1), new ComponentConfig(false, -7.5F, 3.0F, 1.0F, 0), new ComponentConfig(false, -10.0F, 2.0F, 1.0F, 0), new ComponentConfig(false, 1.0F, 1.0F, 1.0F, 0));

    /**
     * One pooled marker for the current frame: its world position, packed color, category, and the
     * depth along the view direction that sets its size, plus cached label text with its centering
     * offset.
     */
    private static class MarkerRenderData {
        double x, y, z; int color; RenderCategory category; double depth;
        String cachedName = ""; float cachedNameWidthX = 0;
        /**
         * A truncated distance is never negative, so -1 guarantees that the first update builds
         * the info string.
         */
        int lastDist = -1;
        int lastX, lastY, lastZ;
        String cachedInfoStr = ""; float cachedInfoWidthX = 0;

        /**
         * Copies in the per-frame values, then rebuilds a label only when it would change. The
         * name is rebuilt when the string differs; the info line is rebuilt when the distance or
         * any coordinate changes after truncation to int.
         */
        void update(double x, double y, double z, int color, String name, RenderCategory category, double dist, double depth) {
            this.x = x; this.y = y; this.z = z; this.color = color; this.category = category; this.depth = depth;
            if (!this.cachedName.equals(name)) {
                this.cachedName = name;
                // Stores minus half the rendered width, so drawing at that x centers the text; a
                // width of 50 gives -25.
                this.cachedNameWidthX = (float)(-Minecraft.m_91087_().f_91062_.m_92895_(name) / 2.0);
            }
            // Casting truncates toward zero, so 12.9 m shows as 12 and a coordinate of -3.7 as -3;
            // movement within the same whole values reuses the cached string.
            int intDist = (int)dist;
            int intX = (int)x, intY = (int)y, intZ = (int)z;
            if (this.lastDist != intDist || this.lastX != intX || this.lastY != intY || this.lastZ != intZ) {
                this.lastDist = intDist; this.lastX = intX; this.lastY = intY; this.lastZ = intZ;
                // For example, position (10.5, 64, -3.5) at a distance of 12.9 gives "[10, 64, -3]
                // 12m".
                this.cachedInfoStr = "[" + intX + ", " + intY + ", " + intZ + "] " + intDist + "m";
                this.cachedInfoWidthX = (float)(-Minecraft.m_91087_().f_91062_.m_92895_(this.cachedInfoStr) / 2.0);
            }
        }
    }

    /**
     * Grows to the largest number of markers seen in any one frame and is never shrunk. Entries at
     * index activeMarkers and above hold data from earlier frames and are not read.
     */
    private static final List<MarkerRenderData> MARKER_POOL = new ArrayList<>();
    /**
     * Number of pool entries filled in the current frame.
     */
    private static int activeMarkers = 0;

    /**
     * Reuses the next pool slot, creating a new one only when every existing slot is already in
     * use this frame.
     */
    private static void addMarker(double x, double y, double z, int color, String name, RenderCategory category, double dist, double depth) {
        if (activeMarkers >= MARKER_POOL.size()) MARKER_POOL.add(new MarkerRenderData());
        MARKER_POOL.get(activeMarkers++).update(x, y, z, color, name, category, dist, depth);
    }

    /**
     * Handles every level render stage event but only acts at AFTER_PARTICLES. In that stage it
     * collects visible markers, draws their shapes, draws their text, and then restores the render
     * state it changed.
     */
    @SubscribeEvent
    public static void onRenderWorld(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        // Returns before touching render state when there is no local player or level, or when the
        // checked options flag is set, so these paths have nothing to restore.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;

        // The dimension id as a string, compared against the dimension strings stored on pings and
        // tracked players.
        String currentDim = mc.f_91073_.m_46472_().m_135782_().toString();
        PoseStack poseStack = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 camPos = camera.m_90583_();
        // The cast makes the product computed in double. A render distance of 256 gives 65536,
        // which is compared with squared distances so far markers are rejected without a square
        // root.
        double maxDistSq = (double) ClientConfigManager.globalRenderDistance * ClientConfigManager.globalRenderDistance;

        // Camera forward vector; its dot product with a marker's offset gives the marker's depth
        // along the view direction.
        Vector3f look = camera.m_253058_();
        float lookX = look.x(), lookY = look.y(), lookZ = look.z();

        // Last frame's slots are overwritten from index 0, so no clearing is needed.
        activeMarkers = 0;

        // 1. Collecte des marqueurs visibles
        if (MapScreen.showInWorldWaypoints) {
            for (int i = 0, size = MapScreen.waypoints.size(); i < size; i++) {
                MapScreen.Waypoint wp = MapScreen.waypoints.get(i);
                // Waypoints hidden through their group are skipped before any distance maths.
                if (wp.isHiddenByGroup) continue;
                // Waypoint block coordinates are shifted by 0.5 on x and z to the block center; y
                // is used as stored.
                double x = wp.x + 0.5, y = wp.y, z = wp.z + 0.5;
                double dx = x - camPos.f_82479_, dy = y - camPos.f_82480_, dz = z - camPos.f_82481_;
                double distSq = dx * dx + dy * dy + dz * dz;
                if (distSq > maxDistSq) continue;
                // Example: a waypoint 10 blocks straight ahead has depth 10, while one 10 blocks
                // directly to the side has depth 0 and is dropped by the next check.
                double projDepth = dx * lookX + dy * lookY + dz * lookZ;
                if (projDepth <= 0) continue; // Derrière la caméra
                // Depth is floored at 1 so a marker close to the camera plane still gets a
                // non-zero size. The square root is taken only for markers that passed both
                // filters.
                addMarker(x, y, z, wp.color, wp.name, CFG_WAYPOINTS, Math.sqrt(distSq), Math.max(1.0, projDepth));
            }
        }

        // Pings are filtered by dimension only; unlike waypoints and players, they have no
        // visibility toggle.
        for (MapScreen.TempMarker tm : MapScreen.playerPings.values()) {
            if (!tm.dimension.equals(currentDim)) continue;
            // Type 0 is a map ping, with the configured ping color and block-centered x and z. Any
            // other type is a player ping, colored by the sender's configured color (falling back
            // to 0xFF00FFAA) and placed at its raw coordinates.
            RenderCategory cfg = (tm.type == 0) ? CFG_MAP_PINGS : CFG_PLAYER_PINGS;
            int color = (tm.type == 0) ? ClientConfigManager.mapPingColor : ClientConfigManager.playerColors.getOrDefault(tm.playerName, 0xFF00FFAA);
            double px = (tm.type == 0) ? tm.x + 0.5 : tm.x, pz = (tm.type == 0) ? tm.z + 0.5 : tm.z;
            double dx = px - camPos.f_82479_, dy = tm.y - camPos.f_82480_, dz = pz - camPos.f_82481_;
            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq > maxDistSq) continue;
            double projDepth = dx * lookX + dy * lookY + dz * lookZ;
            if (projDepth <= 0) continue;
            // The suffix lets the label tell the two ping kinds apart.
            String name = tm.playerName + (tm.type == 0 ? " (Map Ping)" : " (Player Ping)");
            addMarker(px, tm.y, pz, color, name, cfg, Math.sqrt(distSq), Math.max(1.0, projDepth));
        }

        if (MapScreen.highlightPlayers) {
            for (S2CPlayerSyncPacket.PlayerData p : ClientMapStorage.TRACKED_PLAYERS.values()) {
                // Skips the local player, matched by UUID, as well as players in other dimensions.
                if (p.id.equals(mc.f_91074_.m_20148_()) || !p.dimension.equals(currentDim)) continue;
                // Fallback height used when the player entity is not loaded in the client level;
                // when it is loaded, the marker sits 2.5 blocks above the entity's y. x and z
                // always come from the synced data.
                double pY = 100.0;
                Player livePlayer = mc.f_91073_.m_46003_(p.id);
                if (livePlayer != null) pY = livePlayer.m_20186_() + 2.5;
                double dx = p.x - camPos.f_82479_, dy = pY - camPos.f_82480_, dz = p.z - camPos.f_82481_;
                double distSq = dx * dx + dy * dy + dz * dz;
                if (distSq > maxDistSq) continue;
                double projDepth = dx * lookX + dy * lookY + dz * lookZ;
                if (projDepth <= 0) continue;
                int color = ClientConfigManager.playerColors.getOrDefault(p.name, 0xFF00FFAA);
                addMarker(p.x, pY, p.z, color, p.name, CFG_PLAYERS, Math.sqrt(distSq), Math.max(1.0, projDepth));
            }
        }

        // With nothing to draw, return before any render state is changed.
        if (activeMarkers == 0) return;

        // Depth testing is turned off so markers show through terrain, and blending lets the
        // opacity-derived alpha take effect. Culling is off because the negative x and y scale
        // below reverses the winding order. All three settings are reset at the end.
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);

        // Every shape for this frame goes into one quad buffer in position-plus-color format,
        // which is drawn once after the loop.
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        // Half-extents in marker-local units: 4 for the inner square, and 6 and 8 for the inner
        // and outer edges of the frame bars.
        float medium = 6.0F, small = 4.0F, large = 8.0F;
        Quaternionf camRot = camera.m_253121_(); // Rotation de la caméra

        // =========================
        // PASSE 1 : DESSIN DES FORMES
        // =========================
        for (int i = 0; i < activeMarkers; i++) {
            MarkerRenderData m = MARKER_POOL.get(i);
            // Disabling the shape skips only the shape; the marker's text is still drawn in the
            // second pass.
            if (m.category.shape.disable) continue;

            // The scale grows with depth so a marker keeps a roughly constant size on screen:
            // depth 100 gives 0.15 world units per local unit, and depth 10 gives 0.015.
            float s = (float)(m.depth * 0.0015F);
            // For 0xFF00FFAA this gives r 0, g 255, b 170; the color's own alpha byte is ignored
            // in favor of the configured opacity.
            int r = (m.color >> 16) & 0xFF, g = (m.color >> 8) & 0xFF, b = m.color & 0xFF;
            // Opacity 1.0 gives 255 and 0.5 gives 127; values outside 0 to 1 are clamped.
            int alpha = Mth.m_14045_((int)(m.category.shape.opacity * 255.0F), 0, 255);

            // Each marker gets its own pose entry, which is popped at the end of the loop body.
            poseStack.m_85836_();
            poseStack.m_85837_(m.x - camPos.f_82479_, m.y - camPos.f_82480_, m.z - camPos.f_82481_);

            // Orientation face à la caméra
            poseStack.m_252781_(camRot);

            // Negating x and y after the camera rotation makes local y grow downward on screen, so
            // positive yOffset values move a part down and negative ones move it up.
            poseStack.m_85841_(-s, -s, s);
            // The offset is applied before the part's own scale, so it is measured in units of s
            // alone. A shape yOffset of 1 moves the shape 10 local units, which is 1.5 blocks at
            // depth 100.
            poseStack.m_252880_(0, m.category.shape.yOffset * 10, 0);
            // The part scale then enlarges the figure around that point; a scale of 2 makes the
            // 16-unit outer frame cover 32 local units.
            poseStack.m_85841_(m.category.shape.scale, m.category.shape.scale, m.category.shape.scale);

            // Each case emits quads of four vertices each, using the matrix captured after its own
            // extra shift along y.
            switch (m.category.shape.type) {
                case 1: // Steve (Tête + Corps unicolores)
                    // Shifts the figure 10 units along y; the matching translate after the
                    // vertices reverses the shift.
                    poseStack.m_252880_(0, -10, 0);
                    Matrix4f mat = poseStack.m_85850_().m_252922_();

                    // Tête
                    buffer.m_252986_(mat, -small, -small, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat, -small,  small, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat,  small,  small, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat,  small, -small, 0f).m_6122_(r, g, b, alpha).m_5752_(); // End Head

                    // Corps
                    buffer.m_252986_(mat, -large, -large, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat, -large, -medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat,  large, -medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat,  large, -large, 0f).m_6122_(r, g, b, alpha).m_5752_();

                    buffer.m_252986_(mat, -large, -medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat, -large,  medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat, -medium,  medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat, -medium, -medium, 0f).m_6122_(r, g, b, alpha).m_5752_();

                    buffer.m_252986_(mat,  medium, -medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat,  medium,  medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat,  large,  medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat,  large, -medium, 0f).m_6122_(r, g, b, alpha).m_5752_();

                    buffer.m_252986_(mat, -large,  medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat, -medium,  medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    // These two slanted quads join the ends of the side bars to a point on the
                    // center line between 14 and 16 units.
                    buffer.m_252986_(mat,  0f, medium + 8, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat,  0f, medium + 10, 0f).m_6122_(r, g, b, alpha).m_5752_();

                    buffer.m_252986_(mat,  medium, medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat,  large,  medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat,  0f, medium + 10, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat,  0f, medium + 8, 0f).m_6122_(r, g, b, alpha).m_5752_();

                    poseStack.m_252880_(0, 10, 0);
                    break;
                // Uses the same inner square and frame bars as the default case, but with no 45
                // degree turn and a 10-unit shift.
                case 2: // Diamant
                    poseStack.m_252880_(0, -10, 0);
                    Matrix4f mat2 = poseStack.m_85850_().m_252922_();
                    // Carré central
                    buffer.m_252986_(mat2, -small, -small, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat2, -small,  small, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat2,  small,  small, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat2,  small, -small, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    // Cadre
                    buffer.m_252986_(mat2, -large, -large, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat2, -large, -medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat2,  large, -medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat2,  large, -large, 0f).m_6122_(r, g, b, alpha).m_5752_();

                    buffer.m_252986_(mat2, -large,  medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat2, -large,  large, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat2,  large,  large, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat2,  large,  medium, 0f).m_6122_(r, g, b, alpha).m_5752_();

                    buffer.m_252986_(mat2, -large, -medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat2, -large,  medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat2, -medium,  medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat2, -medium, -medium, 0f).m_6122_(r, g, b, alpha).m_5752_();

                    buffer.m_252986_(mat2,  medium, -medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat2,  medium,  medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat2,  large,  medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat2,  large, -medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    poseStack.m_252880_(0, 10, 0);
                    break;
                case 3: // Enclume
                    poseStack.m_252880_(0, -10, 0);
                    Matrix4f mat3 = poseStack.m_85850_().m_252922_();
                    // Triangle central (quad dégénéré)
                    buffer.m_252986_(mat3, -small, -small, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat3,  small, -small, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat3,  0, small, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat3,  0, small, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    // Contour
                    buffer.m_252986_(mat3, -large, -large, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat3, -medium, -large, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat3,  0, medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat3,  0, large, 0f).m_6122_(r, g, b, alpha).m_5752_();

                    buffer.m_252986_(mat3,  medium, -large, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat3,  large, -large, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat3,  0, large, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat3,  0, medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    poseStack.m_252880_(0, 10, 0);
                    break;
                case 4: // Ender Eye (Croix)
                    poseStack.m_252880_(0, -10, 0);
                    Matrix4f mat4 = poseStack.m_85850_().m_252922_();
                    // Centre
                    buffer.m_252986_(mat4, -2, -2, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat4, -2,  2, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat4,  2,  2, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat4,  2, -2, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    // Haut
                    buffer.m_252986_(mat4, -2, -large, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat4, -2, -small, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat4,  2, -small, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat4,  2, -large, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    // Bas
                    buffer.m_252986_(mat4, -2, small, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat4, -2, large, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat4,  2, large, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat4,  2, small, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    // Gauche
                    buffer.m_252986_(mat4, -large, -2, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat4, -small, -2, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat4, -small,  2, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat4, -large,  2, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    // Droite
                    buffer.m_252986_(mat4,  small, -2, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat4,  large, -2, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat4,  large,  2, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(mat4,  small,  2, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    poseStack.m_252880_(0, 10, 0);
                    break;
                default: // Losange
                    poseStack.m_252880_(0, -12, 0);
                    // The square and its frame are turned 45 degrees to read as a diamond; ROT_N45
                    // and the opposite translate below undo both steps in reverse order.
                    poseStack.m_252781_(ROT_45);
                    Matrix4f rotMatrix = poseStack.m_85850_().m_252922_();
                    // Carré central
                    buffer.m_252986_(rotMatrix, -small, -small, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(rotMatrix, -small,  small, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(rotMatrix,  small,  small, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(rotMatrix,  small, -small, 0f).m_6122_(r, g, b, alpha).m_5752_();

                    buffer.m_252986_(rotMatrix, -large, -large, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(rotMatrix, -large, -medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(rotMatrix,  large, -medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(rotMatrix,  large, -large, 0f).m_6122_(r, g, b, alpha).m_5752_();

                    buffer.m_252986_(rotMatrix, -large,  medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(rotMatrix, -large,  large, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(rotMatrix,  large,  large, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(rotMatrix,  large,  medium, 0f).m_6122_(r, g, b, alpha).m_5752_();

                    buffer.m_252986_(rotMatrix, -large, -medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(rotMatrix, -large,  medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(rotMatrix, -medium,  medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(rotMatrix, -medium, -medium, 0f).m_6122_(r, g, b, alpha).m_5752_();

                    buffer.m_252986_(rotMatrix,  medium, -medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(rotMatrix,  medium,  medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(rotMatrix,  large,  medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    buffer.m_252986_(rotMatrix,  large, -medium, 0f).m_6122_(r, g, b, alpha).m_5752_();
                    // Annule la rotation et le décalage
                    poseStack.m_252781_(ROT_N45);
                    poseStack.m_252880_(0, 12, 0);
                    break;
            }
            poseStack.m_85849_();
        }
        // Ends the shape buffer and draws every shape in one call, before any text is queued.
        tesselator.m_85914_();

        // =========================
        // PASSE 2 : DESSIN DU TEXTE
        // =========================
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();

        // Text goes into the client's shared buffer source, which is flushed once after this loop.
        for (int i = 0; i < activeMarkers; i++) {
            MarkerRenderData m = MARKER_POOL.get(i);
            // The same depth-based scale as in the shape pass, recomputed for each marker.
            float s = (float)(m.depth * 0.0015F);

            // The name and the info line each rebuild the full transform inside their own
            // push/pop, so their offsets and scales don't affect each other.
            if (!m.category.name.disable) {
                poseStack.m_85836_();
                poseStack.m_85837_(m.x - camPos.f_82479_, m.y - camPos.f_82480_, m.z - camPos.f_82481_);
                poseStack.m_252781_(camRot);
                poseStack.m_85841_(-s, -s, s);
                poseStack.m_252880_(0, m.category.name.yOffset * 10, 0);
                poseStack.m_85841_(m.category.name.scale, m.category.name.scale, m.category.name.scale);

                int alpha = Mth.m_14045_((int)(m.category.name.opacity * 255.0F), 0, 255);
                // The configured alpha replaces the top byte while the marker color keeps its RGB;
                // opacity 1.0 with color 0x3366CC gives 0xFF3366CC.
                int textARGB = (alpha << 24) | (m.color & 0x00FFFFFF);

                // The cached negative half-width centers the string on the marker, and SEE_THROUGH
                // mode keeps the text visible through blocks, like the shapes.
                mc.f_91062_.m_271703_(m.cachedName, m.cachedNameWidthX, 0, textARGB, false, poseStack.m_85850_().m_252922_(), bufferSource, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
                poseStack.m_85849_();
            }

            if (!m.category.info.disable) {
                poseStack.m_85836_();
                poseStack.m_85837_(m.x - camPos.f_82479_, m.y - camPos.f_82480_, m.z - camPos.f_82481_);
                poseStack.m_252781_(camRot);
                poseStack.m_85841_(-s, -s, s);
                poseStack.m_252880_(0, m.category.info.yOffset * 10, 0);
                poseStack.m_85841_(m.category.info.scale, m.category.info.scale, m.category.info.scale);

                int alpha = Mth.m_14045_((int)(m.category.info.opacity * 255.0F), 0, 255);
                // The info line is always white at the info part's opacity, regardless of the
                // marker color.
                int infoARGB = (alpha << 24) | 0xFFFFFF; // Texte Blanc

                mc.f_91062_.m_271703_(m.cachedInfoStr, m.cachedInfoWidthX, 0, infoARGB, false, poseStack.m_85850_().m_252922_(), bufferSource, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
                poseStack.m_85849_();
            }
        }

        // Draws all queued text, then restores the render state that was changed before the shape
        // pass.
        bufferSource.m_109911_();
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }
}
