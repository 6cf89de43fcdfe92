/*
 * Implements a client-only world map screen that turns server-synced chunk colour data into
 * 512-block region textures and draws overlays on top. buildRegion runs on a four-thread pool and
 * posts pixel arrays to pendingUploads; render uploads at most three per 62 ms logic tick, drops
 * results whose cacheGeneration predates invalidateMapCache, and evicts off-screen textures beyond
 * cacheLimit. The grid, waypoints, filtered structures, players, pings, info panel and compass are
 * drawn over the tiles. Settings, waypoints, groups, explored structures and filters live in one
 * NBT file per dimension and mode, rewritten whole by saveConfig and read by loadConfig.
 */
package com.obdenix.serverworldmap_k.client.gui;

import com.obdenix.serverworldmap_k.ServerWorldMap_k;
import com.obdenix.serverworldmap_k.cache.ClientMapStorage;
import com.obdenix.serverworldmap_k.cache.MapChunkData;
import com.obdenix.serverworldmap_k.cache.PreviewMapStorage;
import com.obdenix.serverworldmap_k.client.ClientCaveMapper;
import com.obdenix.serverworldmap_k.client.ClientEvents;
import com.obdenix.serverworldmap_k.compat.WaystoneCompat;
import com.obdenix.serverworldmap_k.core.StructureConfigManager;
import com.obdenix.serverworldmap_k.network.Networking;
import com.obdenix.serverworldmap_k.network.packets.C2SPingPacket;
import com.obdenix.serverworldmap_k.network.packets.S2CPlayerSyncPacket;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Most state is per instance, but mapMode, the waypoint lists, pings, highlightPlayers,
 * showInWorldWaypoints, GAME_STRUCTURES and the formatted-string cache are static. They outlive
 * one screen and are also read by static helpers such as loadStaticConfig and addWaypointToConfig.
 */
@OnlyIn(Dist.CLIENT)
public class MapScreen extends Screen {

    //  Ensure these paths match where you actually put your icon png files.
    private static final TextureSheet STRUCTURES_SHEET = new TextureSheet(ResourceLocation.fromNamespaceAndPath("serverworldmap_k", "textures/gui/world_map/texture_sheet_structures.png"), 128, 128, 640, 512, 20);
    /**
     * WAYPOINTS_SHEET is drawn through blitDeterministic with a seed from the packed waypoint
     * position, so a waypoint keeps the same icon across frames. PLAYERS_SHEET is drawn through
     * blitIndex with playerIconIndex, which stays within 0 to 3. ICONS_SHEET backs every side and
     * top button through createImgBtn.
     */
    private static final TextureSheet WAYPOINTS_SHEET = new TextureSheet(ResourceLocation.fromNamespaceAndPath("serverworldmap_k", "textures/gui/world_map/texture_sheet_waystones.png"), 108, 158, 432, 632, 16);
    private static final TextureSheet PLAYERS_SHEET = new TextureSheet(ResourceLocation.fromNamespaceAndPath("serverworldmap_k", "textures/gui/world_map/texture_sheet_players.png"), 64, 64, 128, 128, 4);
    private static final TextureSheet ICONS_SHEET = new TextureSheet(ResourceLocation.fromNamespaceAndPath("serverworldmap_k", "textures/gui/world_map/texture_sheet_icons.png"), 128, 128, 384, 640, 13);

    /**
     * Zoom is blocks per screen pixel, so 0.125 shows eight pixels per block and 64 packs 64
     * blocks into one pixel. changeZoom and loadConfig both clamp into this range. The info panel
     * prints 1/zoom, so the two ends read as 8.0x and 0.0x after one-decimal formatting.
     */
    private static final float MIN_ZOOM = 0.125f;
    private static final float MAX_ZOOM = 64.0f;
    //  Camera system
    private double centerX; // In world coordinates
    private double centerZ;
    /**
     * Blocks per screen pixel. render scales its matrix by 1/zoom, and every screen-to-world
     * conversion multiplies pixel offsets by it, so a larger value means zoomed further out.
     */
    private float zoom = 1.0f;
    /**
     * Selects the player icon drawn by blitIndex. Both the button and the J key wrap it from 3
     * back to 0, and loadConfig clamps the stored byte to 0..3.
     */
    private byte playerIconIndex = 0;

    //  UI state
    private double clickStartX;
    /**
     * Mouse position at the last left press. The release handler treats a release within 5 pixels
     * of it on both axes as a click that places or clears a ping, not as a drag.
     */
    private double clickStartY;

    private boolean showStructures = true;
    /**
     * While true, render eases the center 10% of the remaining distance toward the local player
     * each frame, and loadConfig skips restoring the saved center. A left press on the map,
     * navigateTo or player cycling sets it false.
     */
    private boolean followPlayer = true;
    private boolean showGrid = false;
    private boolean showWaypoints = true;

    //this is to remember which tab is open
    public boolean isInGroupsTab = false;
    /**
     * Both tab flags are only stored and restored here: saveConfig writes them and loadConfig
     * reads them back when present.
     */
    public boolean isInProgressTab = false;

    // 0=Full, 1=Biome Tint, 2=Depth, or 3 -> None.
    private byte renderCode = 0; // 0=Full, 1=Biome Tint, 2=Depth, 3=None
    /**
     * Static, so its value survives between screen instances. loadConfig and loadStaticConfig both
     * restore it, and the button and the H key save it.
     */
    public static boolean  highlightPlayers = false;
    /**
     * Starts at -1 so the first player cycle computes (-1 + 1) % size = 0 and lands on the first
     * matching player. The index is reused across cycles and wraps modulo the current list size.
     */
    private int targetPlayerIndex = -1;
    //Tracks if "In-World" waypoints are visible
    public static boolean showInWorldWaypoints = true;

    //  Active pings per player
    public static final Map<UUID, TempMarker> playerPings = new ConcurrentHashMap<>();

    //  Current map mode (0 = surface, 1 = caves, 2 = player layer)
    public static byte mapMode = 0;

    //  list to hold our custom structure filters
    public final List<StructureFilter> structureFilters = new CopyOnWriteArrayList<>();
    public String structSearchText = "";
    /**
     * Persisted alongside structSearchText. In loadConfig a missing sort mode reads as 0 and
     * missing search text as empty.
     */
    public int structSortMode = 0;
    public boolean structSortAsc = true;
    /**
     * Set once the eight default family filters have been seeded. Because the flag is persisted,
     * loadConfig does not re-add defaults that the user later removed.
     */
    public boolean defaultStructuresLoaded = false;
    //  toggles structure name labels on the map
    public boolean showStructureLabels = false;
    //  If set (like "minecraft:igloo"), the map only renders this ONE structure type
    public String renderOnlyStructureId = null;

    // 0 = Normal Filters (Default)
// 1 = Ignore Filters (Show All)
// 2 = Normal Filters + Hide Explored
// 3 = Ignore Filters + Hide Explored
// 4 = Inverse Filters (Hide Normal, Show Hidden)
    public byte structureRenderMode = 0;

    //  This limits the number of region textures stored in the RenderSystem GPU memory at any one time.
    private int cacheLimit = 64;

    /**
     * Block under the cursor, recomputed by updateCursorInfo during logic ticks. It is reused by
     * the context menu, pings, new waypoints and copy shortcuts.
     */
    private int cursorWorldX = 0;
    /**
     * -999 marks an unknown height. The info panel then prints '?', and Ctrl+C and new waypoints
     * substitute 100.
     */
    private int cursorWorldY = -999;
    private int cursorWorldZ = 0;
    private String cursorBiomeName = "Unknown";
    /**
     * "0" means there was no chunk data under the cursor; the surface context menu then omits Copy
     * Biome ID.
     */
    private String cursorBiomeID = "0"; // Track the raw ID for the context menu
    /**
     * "0" means no structure icon is hovered. renderOverlays rewrites it each frame, and
     * ContextMenu uses it to choose between structure items and surface items.
     */
    private String cursorStructureID = "0";
    /**
     * Neutral 0.5 defaults, restored by updateBiomeInfo whenever no biome is found.
     */
    private float cursorTemperature = 0.5f;
    private float cursorDownfall = 0.5f;
    /**
     * Counted once in the constructor. The info panel subtracts it from the waypoint list size to
     * show plain waypoints, so waystones synced later do not change this number.
     */
    private final int waystonesCount;
    /**
     * Timestamp in milliseconds of the last logic tick. render runs uploads, eviction and cursor
     * updates only once at least 62 ms have passed since it.
     */
    private long lastLogicTick = 0;

    //  Stores the first corner of a selected region to delete
    public Integer pendingDeleteRx = null;
    /**
     * The two pending delete fields are set and cleared together. The first step of a region
     * delete stores the start region; the second step copies and clears both before showing the
     * confirmation.
     */
    public Integer pendingDeleteRz = null;

    //  Dragging camera logic
    private double lastMouseX;
    private double lastMouseY;
    /**
     * Set by a left press that no widget consumed and cleared by every release. While true, drag
     * events move the center and momentum is not applied.
     */
    private boolean isDragging = false;
    /**
     * Momentum in blocks per frame. It is set on release from the last drag step and decays in
     * render.
     */
    private double momentumX = 0;
    private double momentumZ = 0;
    //Prepare to declare the shared waypointslist
    public static final CopyOnWriteArrayList<Waypoint> waypoints = new CopyOnWriteArrayList<>();
    /**
     * Both shared lists are static and copy-on-write, so loops iterate a snapshot and additions or
     * removals during a render or handler loop do not disturb it. Both config loaders clear and
     * refill them, and switchDimension and switchPreview clear them first.
     */
    public static final CopyOnWriteArrayList<WaypointScreens.WaypointGroup> waypointGroups = new CopyOnWriteArrayList<>();
    /**
     * Shared generator. getRandomHexColor reseeds it, so the same seed always yields the same
     * colour.
     */
    private static final Random random = new Random();

    //  Right-click context menu
    private ContextMenu contextMenu = null;

    SheetImageButton playerButton;
    /**
     * Buttons are kept as fields so their own handlers and the keyboard shortcuts can refresh
     * tooltips; the shortcuts check them for null first.
     */
    SheetImageButton cacheLimitButton;

    SheetImageButton followButton;
    SheetImageButton gridButton;
    SheetImageButton hidStrucButton;
    SheetImageButton hidWayButton;
    SheetImageButton mapRenderButton;
    //handles waypoints in world visibility
    private SheetImageButton inWorldWpBtn;
    private SheetImageButton highlightBtn;
    private SheetImageButton modeBtn;

    //  Global Loot Rendering Toggle
    public boolean globalLootRendering = false;
    private SheetImageButton globalLootBtn;
    SheetImageButton structureModeBtn;
    /**
     * Controls the two region-anchor edit boxes and the 'Anchor R:' label in the info panel.
     */
    public boolean showAnchorPanel = false;
    /**
     * Anchor region coordinates. Navigating to them centers on rx * 512 + 256, the middle of that
     * 512-block region; for example region 2 gives block 1280.
     */
    public int savedAnchorRx = 0;
    public int savedAnchorRz = 0;
    private EditBox regionRxBox;
    private EditBox regionRzBox;
    private static final ResourceLocation TEXTURE_COMPASS_BASE = ResourceLocation.fromNamespaceAndPath("serverworldmap_k", "textures/gui/world_map/compass.png");
    private static final ResourceLocation TEXTURE_COMPASS_ARROW = ResourceLocation.fromNamespaceAndPath("serverworldmap_k", "textures/gui/world_map/arrow.png");
    // Animation State
    private float currentAngle = 0;
    private float angularVelocity = 0; // Adds a bit of physical weight/swing
    private float targetAngle = 0;     // The direction the compass *wants* to point
    /**
     * Counts rendered frames, not milliseconds, so the needle's wobble rate follows the frame
     * rate.
     */
    private int compassWobbleTimer = 0; // Timer to change direction periodically
    // Confirmation Dialog
    private Runnable pendingConfirmation = null;
    /**
     * pendingConfirmation is non-null while the dialog is open. render then draws only the dialog,
     * and mouse presses outside its two buttons are swallowed. After its Escape, map-key and
     * edit-box checks, the key handler accepts only Y, Enter, N and Escape. The message is kept
     * beside the action so drawing and hit testing measure the same wrapped text.
     */
    private String confirmationMessage = null;
    // Config Persistence
    private static final String CONFIG_FILE_NAME = "server_world_map_config.dat";
    /**
     * CONFIG_FILE_NAME is the same under every dimension directory, mode directory and preview
     * folder. configFile is resolved in init and again in switchDimension and switchPreview;
     * loadConfig and saveConfig read and write it whole.
     */
    private File configFile;
    private SheetImageButton labelBtn;

    /**
     * Builds only the title and the waystone count. Widgets and config loading happen in the init
     * override, which can run more than once.
     */
    public MapScreen() {
        super(Component.m_237113_("RPG Map"));
        this.f_96541_ = Minecraft.m_91087_();

        // Cache waystones count at init
        if (ModList.get().isLoaded("waystones")) {
            // Queried once here, and only when ModList reports that mod as loaded.
            this.waystonesCount = WaystoneCompat.getCount(this.f_96541_);
        } else {
            this.waystonesCount = 0;
        }
    }

    /**
     * Init order matters here. Cached textures are released, the config path is resolved, and
     * settings load before any widget is built, because button tooltips and the anchor boxes read
     * the loaded values.
     */
    @Override
    protected void m_7856_() {

        // Init can run again on the same instance, for example after a resize, so textures from
        // the previous run are released first.
        invalidateMapCache();
        this.configFile = getConfigFile();
        loadConfig();

        // Reads structure ids straight from the registry of the server object the client holds.
        // When that object is absent, ids come only from the loaded config and from chunk data
        // seen in buildRegion.
        if (this.f_96541_.m_91091_() && this.f_96541_.m_91092_() != null) {
            var reg = this.f_96541_.m_91092_().m_206579_().m_6632_(Registries.f_256944_).orElse(null);
            // Refills only when the registry lists more ids than are known, or none are known yet.
            // It then saves, so the list reaches knownStructures for sessions without registry
            // access.
            if (reg != null && (reg.m_6566_().size() > GAME_STRUCTURES.size() || GAME_STRUCTURES.isEmpty())) {
                for (ResourceLocation loc : reg.m_6566_()) {
                    GAME_STRUCTURES.add(loc.toString());
                }
                this.saveConfig();
            }
        }

        // The first frame starts on the player instead of easing in from the saved or zero center.
        if (followPlayer && Minecraft.m_91087_().f_91074_ != null) {
            centerX = Minecraft.m_91087_().f_91074_.m_20185_();
            centerZ = Minecraft.m_91087_().f_91074_.m_20189_();
        }

        int btnSize = 20;
        int padding = 5;
        int leftColumnX = 5;

        //  Vertically center the column of 12 buttons
        int currentY = (f_96544_ - (12 * (btnSize))) / 2;

        // Left column: currentY starts at (f_96544_ - 240) / 2 and each button adds btnSize +
        // padding = 25 pixels. Each of these buttons switches to a child screen that receives this
        // screen.
        this.m_142416_(createImgBtn(leftColumnX, currentY, 0, "Open Map Manual", () -> f_96541_.m_91152_(new MapManualScreen(this))));
        currentY += btnSize + padding;
        this.m_142416_(createImgBtn(leftColumnX, currentY, 0, "Switch Maps", () -> f_96541_.m_91152_(new MapSwitcherScreen(this))));
        currentY += btnSize + padding;
        this.m_142416_(createImgBtn(leftColumnX, currentY, 0, "Waypoints", () -> f_96541_.m_91152_(new WaypointScreens.WaypointManagerScreen(this))));
        currentY += btnSize + padding;
        this.m_142416_(createImgBtn(leftColumnX, currentY, 0, "Structure Filters", () -> f_96541_.m_91152_(new StructureManagerScreen(this))));
        currentY += btnSize + padding;

        //  Action (Admin Only)
        if (this.f_96541_.f_91074_ != null && this.f_96541_.f_91074_.m_20310_(2)) {
            // Offered only when m_20310_(2) holds for the local player. The 4 key, the E key and
            // the Edit Structure menu item use the same check.
            this.m_142416_(createImgBtn(leftColumnX, currentY, 0, "Structure Spawn Editor (Admin)", () -> f_96541_.m_91152_(new StructureSpawnEditorScreen(this))));
            currentY += btnSize + padding;
        }

        // renderCode is baked into texture pixels by buildRegion: 0 and 1 apply biome tint, 0 and
        // 2 apply height shading, and 3 keeps the raw map colour. The cycle therefore saves and
        // invalidates the cache; loadConfig clamps the stored value to 0..3.
        mapRenderButton = createImgBtn(leftColumnX, currentY, 12, (renderCode == 0) ? "Render Type : Full" : renderCode == 1 ? "Render Type : Biome Tint" : renderCode == 2 ? "Render Type : Depth" : "Render Type : None", () -> {
            renderCode++;
            if(renderCode > 3) renderCode = 0;
            saveConfig();
            invalidateMapCache();
            mapRenderButton.m_257544_(Tooltip.m_257550_(Component.m_237113_((renderCode == 0) ? "Render Type : Full" : renderCode == 1 ? "Render Type : Biome Tint" : renderCode == 2 ? "Render Type : Depth" : "Render Type : None")));
        });
        this.m_142416_(mapRenderButton);
        currentY += btnSize + padding;
        // --- MAP MODE TOGGLE ---
        modeBtn = createImgBtn(leftColumnX, currentY, 12, getModeTooltip(), () -> {

        // Cycle 0 -> 1 -> 2 (Surface -> Caves -> Player Layer)
            mapMode = (byte) ((mapMode + 1) % 3);
            saveConfig();
            invalidateMapCache();
            // mapMode also selects which chunk data getChunkData returns. The cave mapper queue
            // and the player-layer cache hold work for the old mode, so both are cleared along
            // with the region textures.
            ClientCaveMapper.clearPlayerQueue();
            ClientMapStorage.PLAYER_LAYER_CACHE.clear();
            modeBtn.m_257544_(Tooltip.m_257550_(Component.m_237113_(getModeTooltip())));
        });
        this.m_142416_(modeBtn);
        currentY += btnSize + padding;

        gridButton = createImgBtn(leftColumnX, currentY, 6, showGrid ? "Hide Grid" : "Show Grid", () -> {
            // The grid only affects the overlay drawn each frame, so no cache invalidation is
            // needed.
            showGrid = !showGrid;
            saveConfig();
            gridButton.m_257544_(Tooltip.m_257550_(Component.m_237113_(showGrid ? "Hide Grid" : "Show Grid")));
        });
        this.m_142416_(gridButton);
        currentY += btnSize + padding;

        this.m_142416_(createImgBtn(leftColumnX, currentY, 11, "Sync Data", () -> {
            // Ignored while a preview folder is shown; the F5 and F8 keys carry the same guard.
            if (PreviewMapStorage.currentPreviewPath != null) return;
            ClientMapStorage.sendSyncRequest();
        }));
        currentY += btnSize + padding;
        this.m_142416_(createImgBtn(leftColumnX, currentY, 10, "Rebuild Index\nThis rebuilds the index.dat file, which is used to tell the server what chunk maps the player has, if you have missing chunks and the server doesn't send them, rebuild the file.",
                () -> {
                    if (PreviewMapStorage.currentPreviewPath != null) return;
                    // Passes this screen to forceRebuild, and is skipped while previewing.
                    ClientMapStorage.forceRebuild(this);
                }));
        currentY += btnSize + padding;
        // Steps 32, 64, 128, 256, 512, 1024, 2048, 3072, 4096 and back to 32. The K key walks the
        // same ladder.
        cacheLimitButton = createImgBtn(leftColumnX, currentY, 4, "Cache Limit : " + cacheLimit, () -> {
            if (cacheLimit == 32) {
                cacheLimit = 64;
            } else if (cacheLimit == 64) {
                cacheLimit = 128;
            } else if (cacheLimit == 128) {
                cacheLimit = 256;
            } else if (cacheLimit == 256) {
                cacheLimit = 512;
            } else if (cacheLimit == 512) {
                cacheLimit = 1024;
            } else if (cacheLimit == 1024) {
                cacheLimit = 2048;
            } else if (cacheLimit == 2048) {
                cacheLimit = 3072;
            } else if (cacheLimit == 3072) {
                cacheLimit = 4096;
            } else if (cacheLimit == 4096) {
                cacheLimit = 32;
            }
            cacheLimitButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Cache Limit : " + cacheLimit).m_7220_(Component.m_237113_("\nNote: don't set this too high if you have low VRAM and RAM, it can crash the game, " + "some " + "map mods limit the zoom out, but I limit the cache size."))));
        });
        this.m_142416_(cacheLimitButton);
        currentY += btnSize + padding;
        // The lambda reads regionRxBox and regionRzBox at press time, after init has created them
        // further down. The O key performs the same toggle.
        this.m_142416_(createImgBtn(leftColumnX, currentY, 4, "Toggle Region Anchor Panel", () -> {
            showAnchorPanel = !showAnchorPanel;
            regionRxBox.f_93624_ = showAnchorPanel;
            regionRzBox.f_93624_ = showAnchorPanel;
        }));
        // --- RIGHT SIDE ---
        int rightColumnX = f_96543_ - btnSize - padding;
        // The right column restarts its own vertical layout, centred as if it held seven 20-pixel
        // buttons.
        currentY = (f_96544_ - (7 * (btnSize))) / 2;
        // A negative direction multiplies zoom by 0.75, meaning fewer blocks per pixel.
        this.m_142416_(createImgBtn(rightColumnX, currentY, 9, "Zoom In", () -> changeZoom(-1)));
        currentY += btnSize + padding;
        this.m_142416_(createImgBtn(rightColumnX, currentY, 1, "Zoom Out", () -> changeZoom(1)));
        currentY += btnSize + padding;
        // Snaps straight to the player instead of using the follow easing, and turns following
        // back on.
        this.m_142416_(createImgBtn(rightColumnX, currentY, 3, "Recenter", () -> {
            followPlayer = true;
            if (this.f_96541_.f_91074_ != null) {
                centerX = f_96541_.f_91074_.m_20185_();
                centerZ = f_96541_.f_91074_.m_20189_();
            }
        }));
        currentY += btnSize + padding;
        followButton = createImgBtn(rightColumnX, currentY, 5, followPlayer ? "Unfollow" : "Follow", () -> {
            followPlayer = !followPlayer;
            saveConfig();
            followButton.m_257544_(Tooltip.m_257550_(Component.m_237113_(followPlayer ? "Unfollow" : "Follow")));
        });
        this.m_142416_(followButton);
        currentY += btnSize + padding;
        // Builds the list from TRACKED_PLAYERS in the current dimension, so its order follows the
        // map's iteration. targetPlayerIndex wraps modulo the list size, and an empty list leaves
        // everything unchanged. The P key runs the same logic.
        this.m_142416_(createImgBtn(rightColumnX, currentY, 3, "Cycle Players", () -> {
            List<S2CPlayerSyncPacket.PlayerData> list = new ArrayList<>();
            String currentDim = ClientMapStorage.currentDimension != null ? ClientMapStorage.currentDimension.m_135782_().toString() : "";
            for (S2CPlayerSyncPacket.PlayerData p : ClientMapStorage.TRACKED_PLAYERS.values()) {
                if (p.dimension.equals(currentDim)) list.add(p);
            }
            if (list.isEmpty()) return;
            targetPlayerIndex = (targetPlayerIndex + 1) % list.size();
            S2CPlayerSyncPacket.PlayerData target = list.get(targetPlayerIndex);
            centerX = target.x;
            centerZ = target.z;
            followPlayer = false;
            followButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Follow " + target.name)));
        }));
        currentY += btnSize + padding;
        // Cycles the icon through 0 to 3 and shows it as 1 to 4 in the tooltip.
        playerButton = createImgBtn(rightColumnX, currentY, 2, "Player Icon Type : " + (playerIconIndex + 1), () -> {
            playerIconIndex++;
            if(playerIconIndex > 3) playerIconIndex = 0;
            playerButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Player Icon Type : " + (playerIconIndex + 1))));
        });
        this.m_142416_(playerButton);
        currentY += btnSize + padding;
        highlightBtn = createImgBtn(rightColumnX, currentY, 2, highlightPlayers ? "Disable Players Highlight" : "Enable Players Highlight", () -> {
            highlightPlayers = !highlightPlayers;
            saveConfig();
            highlightBtn.m_257544_(Tooltip.m_257550_(Component.m_237113_(highlightPlayers ? "Disable Players Highlight" : "Enable Players Highlight")));
        });
        this.m_142416_(highlightBtn);

        // --- TOP SIDE (EXTRAS) ---

        int topY = 5;
        // The top row starts so that six 20-pixel buttons would be centred; the 5-pixel gaps are
        // not counted in that width.
        int currentX = (f_96543_ - (6 * (btnSize))) / 2; // Calculate starting point for 6 buttons
        // 1. Waypoints Toggle
        this.hidWayButton = createImgBtn(currentX, topY, 8, showWaypoints ? "Hide Waypoints" : "Show Waypoints",  () -> {
            showWaypoints = !showWaypoints;
            saveConfig();
            hidWayButton.m_257544_(Tooltip.m_257550_(Component.m_237113_(showWaypoints ? "Hide Waypoints" : "Show Waypoints")));
        });

        this.m_142416_(hidWayButton);
        currentX += btnSize + padding;

        // In-World Waypoints Toggle
        this.inWorldWpBtn = createImgBtn(currentX, topY, 8, showInWorldWaypoints ? "Hide World Waypoints" : "Show World Waypoints", () -> {
            showInWorldWaypoints = !showInWorldWaypoints;
            saveConfig();
            inWorldWpBtn.m_257544_(Tooltip.m_257550_(Component.m_237113_(showInWorldWaypoints ? "Hide World Waypoints" : "Show World Waypoints")));
        });
        this.m_142416_(inWorldWpBtn);
        currentX += btnSize + padding;

        // 2. Structures Toggle
        this.hidStrucButton = createImgBtn(currentX, topY, 7, showStructures ? "Hide Structures" : "Show Structures", () -> {
            showStructures = !showStructures;
            saveConfig();
            hidStrucButton.m_257544_(Tooltip.m_257550_(Component.m_237113_(showStructures ? "Hide Structures" : "Show Structures")));
        });
        this.m_142416_(hidStrucButton);
        currentX += btnSize + padding;

        // 3. Structure render mode toggle
        this.structureModeBtn = createImgBtn(currentX, topY, 7, getStructureModeTooltip(), () -> {
            // Cycled modulo 5. Modes 1 and 3 bypass filters, 2 and 3 hide explored structures, and
            // 4 inverts filters. Filters are applied when buildRegion collects structures, so a
            // new mode takes effect only after invalidation and rebuild.
            structureRenderMode = (byte) ((structureRenderMode + 1) % 5);
            saveConfig();
            invalidateMapCache(); // Must invalidate so it re-fetches with the new mode
            structureModeBtn.m_257544_(Tooltip.m_257550_(Component.m_237113_(getStructureModeTooltip())));
        });
        this.m_142416_(structureModeBtn);
        currentX += btnSize + padding;

        // Global Loot Toggle
        String exploredNote = "mark any Explored structures ID as explored, this is render only";
        // globalLootRendering only changes how icons are drawn: with it on, any id that has one
        // looted saved instance draws as explored. savedStructures and the looted flags stay as
        // they are.
        this.globalLootBtn = createImgBtn(currentX, topY, 7, globalLootRendering ? "Disable Global Explored Rendering\n"+exploredNote: "Enable Global Explored Rendering\n"+exploredNote, () -> {
            globalLootRendering = !globalLootRendering;
            saveConfig();
            // Update tooltip to reflect new state
            globalLootBtn.m_257544_(Tooltip.m_257550_(Component.m_237113_(globalLootRendering? "Disable Global Explored Rendering\n"+exploredNote: "Enable Global Explored Rendering\n"+exploredNote)));
        });
        this.m_142416_(globalLootBtn);
        currentX += btnSize + padding;

        this.labelBtn = createImgBtn(currentX, topY, 7, showStructureLabels ? "Hide Structure Labels" : "Show Structure Labels", () -> {
            showStructureLabels = !showStructureLabels;
            saveConfig();
            labelBtn.m_257544_(Tooltip.m_257550_(Component.m_237113_(showStructureLabels ? "Hide Structure Labels" : "Show Structure Labels")));
        });
        this.m_142416_(labelBtn);
        // The info panel occupies the bottom 40 pixels, and the anchor boxes sit 12 pixels into
        // it.
        int panelY = f_96544_ - 40;
        // --- REGION ANCHOR PANEL ---
        // Placed to the right of the screen center
        int leftPad = 150;
        // Placed at f_96543_ / 2 + 230 and f_96543_ / 2 + 275, to the right of the 'Anchor R:'
        // label that renderInfoPanel draws at f_96543_ / 2 + 175.
        this.regionRxBox = new EditBox(this.f_96547_, f_96543_ / 2 + 80 + leftPad, panelY + 12, 40, 16, Component.m_237113_("rX"));
        this.regionRxBox.m_94144_(String.valueOf(savedAnchorRx));
        this.regionRxBox.f_93624_ = showAnchorPanel;
        this.m_142416_(this.regionRxBox);

        this.regionRzBox = new EditBox(this.f_96547_, f_96543_ / 2 + 125 + leftPad, panelY + 12, 40, 16, Component.m_237113_("rZ"));
        this.regionRzBox.m_94144_(String.valueOf(savedAnchorRz));
        this.regionRzBox.f_93624_ = showAnchorPanel;
        this.m_142416_(this.regionRzBox);
        //  AUTO-SYNC: Import any waypoints currently loaded into this world into your map manager!
        if (ModList.get().isLoaded("waystones")) {
            // Runs after loadConfig, so synced waystones join the lists just read from disk.
            WaystoneCompat.syncClientWaystones(waypoints, waypointGroups, this);
        }
        // Recomputes isHiddenByGroup for every waypoint now that the lists and groups are final.
        updateWaypointVisibility();
    }

    //Config file for the viewed dimension (dummy dimension if one is selected), or the preview folder
    private File getConfigFile() {
        // A preview folder takes priority. Otherwise the dummy dimension, when set, replaces the
        // real current one. The directory also depends on mapMode, so each mode keeps separate
        // settings and waypoints.
        if (PreviewMapStorage.currentPreviewPath != null) {
            return PreviewMapStorage.currentPreviewPath.resolve(CONFIG_FILE_NAME).toFile();
        }

        // If we are in the Map Market and swapped dimensions,
        // use that dimension. Otherwise, use the current real dimension.
        ResourceKey<Level> dim = ClientMapStorage.dummyDimension != null
                ? ClientMapStorage.dummyDimension
                : ClientMapStorage.currentDimension;

        Path baseDir = ClientMapStorage.getDimensionDir(dim, mapMode);

        // Creates the directory on demand. A failure is rethrown unchecked, so init fails instead
        // of running without a config file.
        if (!Files.exists(baseDir))
            try {
                Files.createDirectories(baseDir);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        return baseDir.resolve(CONFIG_FILE_NAME).toFile();
    }
    /**
     * Steps must stay in this order: save to the old file, change the dummy dimension and clear
     * any preview, resolve the new path, wipe textures and in-memory lists, then load. loadConfig
     * returns early when the new file does not exist, so these clears are what keep the old
     * world's waypoints, groups and structures from carrying over.
     */
    public void switchDimension(ResourceKey<Level> newDim) {
        // 1. Save current settings (follow state, zoom, etc.)
        saveConfig();

        // 2. Update the Dummy Dimension
        ClientMapStorage.setDummyDimension(newDim);
        // Clearing the preview is needed because getConfigFile checks the preview path before the
        // dummy dimension.
        PreviewMapStorage.setPreviewPath(null);
        // 3. Re-calculate the file path (points to new world folder)
        this.configFile = getConfigFile();

        // 4. Wipe visual cache & data
        invalidateMapCache();
        waypoints.clear();
        waypointGroups.clear();
        savedStructures.clear();

        // 5. Load settings for the new world
        loadConfig();
    }
    /**
     * Same sequence as switchDimension, but the preview path is set, which getConfigFile prefers
     * over any dimension.
     */
    public void switchPreview(java.nio.file.Path previewDir) {
        saveConfig();
        PreviewMapStorage.setPreviewPath(previewDir);
        this.configFile = getConfigFile();
        invalidateMapCache();
        waypoints.clear();
        waypointGroups.clear();
        savedStructures.clear();
        loadConfig();
    }

    /**
     * Static refresh of the shared waypoint lists and the two static flags, read from the current
     * dimension's file for the current mapMode; the dummy dimension is not considered. A missing
     * file empties both lists, and any error is only logged.
     */
    public static void loadStaticConfig() {
        try {
            // Point to the current dimension directory and verify it exists
            Path baseDir = ClientMapStorage.getDimensionDir(ClientMapStorage.currentDimension, MapScreen.mapMode);
            if (!Files.exists(baseDir)) {
                Files.createDirectories(baseDir);
            }

            File staticConfigFile = baseDir.resolve(CONFIG_FILE_NAME).toFile();
            // No file means this dimension has no waypoints, so both lists are emptied before
            // returning.
            if (!staticConfigFile.exists()) { waypoints.clear(); waypointGroups.clear(); return; }

            CompoundTag tag = NbtIo.m_128937_(staticConfigFile);

            if (tag.m_128441_("highlightPlayers")) highlightPlayers = tag.m_128471_("highlightPlayers");
            if (tag.m_128441_("showInWorldWaypoints")) showInWorldWaypoints = tag.m_128471_("showInWorldWaypoints");

            // 1. Load Waypoints
            waypoints.clear();
            // Type 10 asks for a list of compound tags; a missing key reads as an empty list,
            // which leaves waypoints empty.
            ListTag waypointList = tag.m_128437_("waypoints", 10);
            for (int i = 0; i < waypointList.size(); i++) {
                CompoundTag wpTag = waypointList.m_128728_(i);
                // A missing y defaults to 100 and a missing addedTime to the current time, so
                // older entries still load.
                waypoints.add(new Waypoint(
                        wpTag.m_128451_("x"),
                        wpTag.m_128441_("y") ? wpTag.m_128451_("y") : 100,
                        wpTag.m_128451_("z"),
                        wpTag.m_128461_("name"),
                        wpTag.m_128451_("color"),
                        wpTag.m_128441_("addedTime") ? wpTag.m_128454_("addedTime") : System.currentTimeMillis()
                ));
            }

            // 2. Load Waypoint Groups
            waypointGroups.clear();
            if (tag.m_128441_("waypointGroups")) {
                ListTag groupList = tag.m_128437_("waypointGroups", 10);
                for (int i = 0; i < groupList.size(); i++) {
                    CompoundTag groupTag = groupList.m_128728_(i);

                    WaypointScreens.WaypointGroup group = new WaypointScreens.WaypointGroup(
                            groupTag.m_128461_("id"),
                            groupTag.m_128461_("name"),
                            groupTag.m_128451_("color"),
                            groupTag.m_128471_("visible")
                    );

                    // Type 8 reads the member ids as strings.
                    ListTag wpIdList = groupTag.m_128437_("waypointIds", 8);
                    for (int j = 0; j < wpIdList.size(); j++) {
                        group.waypointIds.add(wpIdList.m_128778_(j));
                    }
                    waypointGroups.add(group);
                }
            }

        } catch (Exception e) {
            ServerWorldMap_k.LOGGER.SendToLoggerInfo("Failed to load static map config: " + e, ChatFormatting.RED);
        }
    }

    /**
     * Restores every persisted setting from configFile. When the file is missing it returns before
     * touching anything, so callers that need a clean slate must clear the lists first.
     */
    public void loadConfig() {
        // Loads from the local server_world_map_config.dat

        if(!configFile.exists()) return;
        try {
            // Most scalar settings are applied only when their key exists, so absent keys keep the
            // current values.
            CompoundTag tag = NbtIo.m_128937_(configFile);

            if (tag.m_128441_("showStructureLabels")) {
                showStructureLabels = tag.m_128471_("showStructureLabels");
            }

            // Migration: a file that has only the old bypassStructureFilters flag, set to true,
            // maps to mode 1. saveConfig never writes the old key back.
            if (tag.m_128441_("structureRenderMode")) {
                structureRenderMode = tag.m_128445_("structureRenderMode");
            } else if (tag.m_128441_("bypassStructureFilters") && tag.m_128471_("bypassStructureFilters")) {
                structureRenderMode = 1; // Migrate old setting to Mode 1
            }

            if (tag.m_128441_("savedAnchorRx")) savedAnchorRx = tag.m_128451_("savedAnchorRx");
            if (tag.m_128441_("savedAnchorRz")) savedAnchorRz = tag.m_128451_("savedAnchorRz");

            if (tag.m_128441_("isInProgressTab")) isInProgressTab = tag.m_128471_("isInProgressTab");

            // Load the server's known structures into memory
            if (tag.m_128441_("knownStructures")) {
                // Ids are added to the static set, so duplicates merge, and ids loaded from other
                // files earlier in the session stay until the close handler clears the set.
                ListTag knownList = tag.m_128437_("knownStructures", 8);
                for (int i = 0; i < knownList.size(); i++) {
                    GAME_STRUCTURES.add(knownList.m_128778_(i));
                }
            }
            if (tag.m_128441_("globalLootRendering")) globalLootRendering = tag.m_128471_("globalLootRendering");

            // mapMode is read from a file that was itself located using mapMode. A stored value
            // different from the current one therefore switches the mode for later path lookups.
            if (tag.m_128441_("mapMode")) mapMode = tag.m_128445_("mapMode");
            if (tag.m_128441_("highlightPlayers")) highlightPlayers = tag.m_128471_("highlightPlayers");
            if (tag.m_128441_("showInWorldWaypoints")) showInWorldWaypoints = tag.m_128471_("showInWorldWaypoints");
            if (tag.m_128441_("isInGroupsTab")) isInGroupsTab = tag.m_128471_("isInGroupsTab");
            if (tag.m_128441_("showStructures")) showStructures = tag.m_128471_("showStructures");
            if (tag.m_128441_("showWaypoints")) showWaypoints = tag.m_128471_("showWaypoints");
            if (tag.m_128441_("showGrid")) showGrid = tag.m_128471_("showGrid");
            if (tag.m_128441_("followPlayer")) followPlayer = tag.m_128471_("followPlayer");
            // Each numeric setting is clamped: zoom to 0.125..64, the cache limit to 32..4096, and
            // the icon index and render code to 0..3.
            if (tag.m_128441_("zoom")) zoom = Mth.m_14036_(tag.m_128457_("zoom"), MIN_ZOOM, MAX_ZOOM);
            if (tag.m_128441_("CACHE_LIMIT")) cacheLimit = Mth.m_14045_(tag.m_128451_("CACHE_LIMIT"), 32, 4096);
            if (tag.m_128441_("playerIconIndex")) playerIconIndex = (byte)Mth.m_14045_(tag.m_128445_("playerIconIndex"),0,3);
            if (tag.m_128441_("renderCode")) renderCode = (byte)Mth.m_14045_(tag.m_128445_("renderCode"),0,3);

            // The saved center is used only in free-camera mode; when following, render pulls the
            // center to the player anyway.
            if (!followPlayer && tag.m_128441_("centerX") && tag.m_128441_("centerZ")) {
                this.centerX = tag.m_128459_("centerX");
                this.centerZ = tag.m_128459_("centerZ");
            }

            // --- 1. Load Waypoints ---
            waypoints.clear(); // Essential: Wipes the old world's waypoints from memory!

            // Waypoints are cleared and rebuilt whole, not merged, and a missing y or addedTime
            // gets a default.
            ListTag waypointList = tag.m_128437_("waypoints", 10);
            for (int i = 0; i < waypointList.size(); i++) {
                CompoundTag wpTag = waypointList.m_128728_(i);
                waypoints.add(new Waypoint(
                        wpTag.m_128451_("x"),
                        wpTag.m_128441_("y") ? wpTag.m_128451_("y") : 100,
                        wpTag.m_128451_("z"),
                        wpTag.m_128461_("name"),
                        wpTag.m_128451_("color"),
                        // Backwards compatibility: If readymaps existed without an "addedTime", default to current time
                        wpTag.m_128441_("addedTime") ? wpTag.m_128454_("addedTime") : System.currentTimeMillis()
                ));
            }

            // --- 2. Load Waypoint Groups ---
            waypointGroups.clear(); // Essential: Wipes old completely!

            // Groups are rebuilt from scratch, and each keeps its member ids as strings.
            if (tag.m_128441_("waypointGroups")) {
                ListTag groupList = tag.m_128437_("waypointGroups", 10);
                for (int i = 0; i < groupList.size(); i++) {
                    CompoundTag groupTag = groupList.m_128728_(i);
                    WaypointScreens.WaypointGroup group = new WaypointScreens.WaypointGroup(
                            groupTag.m_128461_("id"),
                            groupTag.m_128461_("name"),
                            groupTag.m_128451_("color"),
                            groupTag.m_128471_("visible")
                    );

                    ListTag wpIdList = groupTag.m_128437_("waypointIds", 8);
                    for (int j = 0; j < wpIdList.size(); j++) {
                        group.waypointIds.add(wpIdList.m_128778_(j));
                    }
                    waypointGroups.add(group);
                }
            }

            //  Load Explored Structures
            savedStructures.clear(); //Wipes old structures so they don't bleed between worlds!

            // Entries are keyed by block position, so two records at one position collapse into
            // the last one read.
            if (tag.m_128441_("structuresData")) {
                ListTag structureList = tag.m_128437_("structuresData", 10);
                for (int i = 0; i < structureList.size(); i++) {
                    CompoundTag structureTag = structureList.m_128728_(i);

                    // Reconstruct both client data AND the looted state all at once!
                    savedStructures.put(NbtUtils.m_129239_(structureTag.m_128469_("pos")),
                            new RenderedStructure(
                                    structureTag.m_128461_("id"),
                                    NbtUtils.m_129239_(structureTag.m_128469_("pos")),
                                    structureTag.m_128471_("isLooted")
                            )
                    );
                }
            }

            // Load the search text and sort mode!
            this.structSearchText = tag.m_128461_("structSearchText");
            // Missing search text reads as empty and a missing sort mode as 0. structSortAsc
            // defaults to true because it is false only when the key exists and holds false.
            this.structSortMode = tag.m_128451_("structSortMode");
            this.structSortAsc = !tag.m_128441_("structSortAsc") || tag.m_128471_("structSortAsc");
            this.defaultStructuresLoaded = tag.m_128471_("defaultStructuresLoaded");

            // 3. Load Structure Filters
            structureFilters.clear();
            // Filters without a strict key load as non-strict family filters. A missing visible
            // flag reads as false and a missing addedTime as 0.
            if (tag.m_128441_("structureFilters")) {
                ListTag filterList = tag.m_128437_("structureFilters", 10);
                for (int i = 0; i < filterList.size(); i++) {
                    CompoundTag filterTag = filterList.m_128728_(i);
                    //  Safely read strict mode!
                    boolean isStrict = filterTag.m_128441_("strict") && filterTag.m_128471_("strict");
                    structureFilters.add(new StructureFilter(filterTag.m_128461_("id"), filterTag.m_128471_("visible"), isStrict, filterTag.m_128454_("addedTime")));
                }
            }

            // First load only: seeds eight family filters that hide the listed ids. Each
            // addStructureFilter call saves, and the flag is saved too, so reloading never re-adds
            // them.
            if (!this.defaultStructuresLoaded) {
                this.defaultStructuresLoaded = true;
                String[] defaultBans = {"stronghold", "ancient_city", "end_city", "mansion", "monument", "fortress", "bastion_remnant", "mineshaft"};

                for (String defId : defaultBans) {
                    //  Use addStructureFilter so this also runs through your safety check!
                    // .strict is false so the whole structure family is hidden.
                    addStructureFilter(defId, false, false);
                }
                this.saveConfig();
            }
            // Recomputes the globally looted set and the rarity colours from the structures just
            // loaded.
            updateGloballyLootedCache();
        } catch (IOException e) {
            ServerWorldMap_k.LOGGER.SendToLoggerInfo("Failed to load map config: E:" + e, ChatFormatting.RED);
        }
    }
    /**
     * Builds a fresh tag holding every persisted setting, list and filter, then overwrites
     * configFile, so any key not written here is dropped from the file. IO errors are only logged.
     */
    public void saveConfig() {
        try {
            CompoundTag tag = new CompoundTag();
            tag.m_128379_("showStructureLabels", showStructureLabels);

            tag.m_128344_("structureRenderMode", structureRenderMode);

            tag.m_128405_("savedAnchorRx", savedAnchorRx);
            tag.m_128405_("savedAnchorRz", savedAnchorRz);

            tag.m_128379_("isInProgressTab", isInProgressTab);


            //  SAVE THE KNOWN STRUCTURES!
            ListTag knownList = new ListTag();
            // Writes the whole static GAME_STRUCTURES set, including ids gathered from other
            // dimensions viewed earlier in the same session.
            for (String sId : GAME_STRUCTURES) {
                knownList.add(StringTag.m_129297_(sId));
            }
            tag.m_128365_("knownStructures", knownList);

            tag.m_128379_("globalLootRendering", globalLootRendering);
            tag.m_128344_("mapMode", mapMode);
            tag.m_128379_("highlightPlayers", highlightPlayers);
            tag.m_128379_("showInWorldWaypoints", showInWorldWaypoints);
            tag.m_128379_("isInGroupsTab", isInGroupsTab);

            tag.m_128379_("showStructures", showStructures);
            tag.m_128379_("showWaypoints", showWaypoints);
            tag.m_128379_("showGrid", showGrid);
            tag.m_128379_("followPlayer", followPlayer);
            tag.m_128350_("zoom", zoom);
            tag.m_128405_("CACHE_LIMIT", cacheLimit);
            tag.m_128344_("playerIconIndex", playerIconIndex);
            tag.m_128344_("renderCode", renderCode);
            // The center is always written, even while following; loadConfig uses it only in
            // free-camera mode.
            tag.m_128347_("centerX", centerX);
            tag.m_128347_("centerZ", centerZ);

            //  Save Waypoints & Added Time
            ListTag waypointList = new ListTag();
            for (Waypoint wp : waypoints) {
                CompoundTag wpTag = new CompoundTag();
                wpTag.m_128405_("x", wp.x);
                wpTag.m_128405_("y", wp.y);
                wpTag.m_128405_("z", wp.z);
                wpTag.m_128359_("name", wp.name);
                wpTag.m_128405_("color", wp.color);
                wpTag.m_128356_("addedTime", wp.addedTime);
                waypointList.add(wpTag);
            }
            tag.m_128365_("waypoints", waypointList);

            //  Save Waypoint Groups
            ListTag groupList = new ListTag();
            for (WaypointScreens.WaypointGroup group : waypointGroups) {
                CompoundTag groupTag = new CompoundTag();
                groupTag.m_128359_("id", group.id);
                groupTag.m_128359_("name", group.name);
                groupTag.m_128405_("color", group.color);
                groupTag.m_128379_("visible", group.visible);
                ListTag wpIdList = new ListTag();
                for (String wpId : group.waypointIds) {
                    wpIdList.add(StringTag.m_129297_(wpId));
                }
                groupTag.m_128365_("waypointIds", wpIdList);
                groupList.add(groupTag);
            }
            tag.m_128365_("waypointGroups", groupList);

            // --- Save Explored Structures in ONE combined list ---
            ListTag structureList = new ListTag();
            // One entry per saved structure, explored or not; loadConfig keys each back by its
            // position.
            for (RenderedStructure structure : savedStructures.values()) {
                CompoundTag structureTag = new CompoundTag();
                structureTag.m_128359_("id", structure.data.id());
                structureTag.m_128379_("isLooted", structure.looted);
                structureTag.m_128365_("pos", NbtUtils.m_129224_(structure.data.pos()));
                structureList.add(structureTag);
            }
            tag.m_128365_("structuresData", structureList);

            //  Save Structure Filters
            tag.m_128359_("structSearchText", structSearchText);
            tag.m_128405_("structSortMode", structSortMode);
            tag.m_128379_("structSortAsc", structSortAsc);
            tag.m_128379_("defaultStructuresLoaded", defaultStructuresLoaded);

            ListTag filterList = new ListTag();
            // Filters are written in list order, which loadConfig preserves and isStructureVisible
            // depends on.
            for (StructureFilter f : structureFilters) {
                CompoundTag filterTag = new CompoundTag();
                filterTag.m_128359_("id", f.id);
                filterTag.m_128379_("visible", f.visible);
                filterTag.m_128379_("strict", f.strict);
                filterTag.m_128356_("addedTime", f.addedTime);
                filterList.add(filterTag);
            }
            tag.m_128365_("structureFilters", filterList);

            NbtIo.m_128944_(tag, configFile);
        } catch (IOException e) {
            ServerWorldMap_k.LOGGER.SendToLoggerInfo("Failed to save map config:" + e.getMessage(), ChatFormatting.RED);
        }
    }

    /**
     * Zooming in multiplies by 0.75 and zooming out by 1.333, then the result is clamped; for
     * example 1.0 becomes 0.75 in or 1.333 out. The two factors multiply to 0.99975, so zooming in
     * and then out does not return exactly to the start.
     */
    private void changeZoom(int direction) {
        float factor = direction < 0 ? 0.75f : 1.333f;
        zoom = Mth.m_14036_(zoom * factor, MIN_ZOOM, MAX_ZOOM);
    }

    /**
     * Moves the camera to a block position and switches to free camera so the follow easing does
     * not pull it back. It also dismisses any open confirmation. followButton must already exist,
     * so this only works after init.
     */
    public void navigateTo(int x, int z) {
        this.centerX = x;
        this.centerZ = z;
        this.followPlayer = false; // Stop following player so map doesn't snap back
        followButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Follow")));
        pendingConfirmation = null;
        confirmationMessage = null;
    }

    /**
     * Each frame runs a rate-limited logic tick (uploads, eviction, cave mapper, cursor info),
     * then either the confirmation dialog alone or the full map: camera motion, tiles, build
     * queueing and overlays.
     */
    @Override
    public void m_88315_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // One timestamp drives the logic tick, cache access times and repair timing for the whole
        // frame.
        long currentTime = System.currentTimeMillis();

        // 1. LOGIC TICK (Runs ~16 times a second)
        if (currentTime - lastLogicTick >= 62) {
            // Logic tick: runs once 62 ms or more have passed, about 16 times a second,
            // independent of frame rate.
            lastLogicTick = currentTime;

            // Shift the heavy texture uploading logic here

            int uploadsThisTick = 0;
            RegionBuildResult result;
            // Uploads at most three finished textures per tick to limit work on the render thread.
            // Results with a stale generation are dropped without counting, and invalidateMapCache
            // has already removed their keys from regionsBuilding.
            while (uploadsThisTick < 3 && (result = pendingUploads.poll()) != null) {
                if (result.generation != cacheGeneration) continue; // built before the cache was wiped
                regionsBuilding.remove(result.key);

                // A region with no chunk data becomes an empty placeholder, so it is not queued
                // again every frame. Its incomplete flag still lets the repair path retry it.
                if (result.pixels == null) {
                    RegionTexture old = regionCache.put(result.key, new RegionTexture(result.rx, result.rz, true, result.incomplete));
                    if (old != null) old.close(f_96541_.m_91097_());
                    continue;
                }

                RegionTexture rt = new RegionTexture(result.rx, result.rz, false, result.incomplete);
                // The location name includes the current time, so a rebuilt region registers under
                // a new location instead of reusing the one held by the texture it replaces.
                rt.texture = new DynamicTexture(512, 512, true);
                rt.location = f_96541_.m_91097_().m_118490_("region_" + result.rx + "_" + result.rz + "_" + System.currentTimeMillis(), rt.texture);

                NativeImage img = rt.texture.m_117991_();
                // Copies the row-major buffer, index x + z * 512, into the image and then uploads
                // it. When no image is available the texture is cached without pixels.
                if (img != null) {
                    for (int z = 0; z < 512; z++) {
                        for (int x = 0; x < 512; x++) {
                            img.m_84988_(x, z, result.pixels[x + z * 512]);
                        }
                    }
                    rt.texture.m_117985_();
                }

                // Replacing an entry closes the old texture so its GPU memory is released.
                RegionTexture old = regionCache.put(result.key, rt);
                if (old != null) old.close(f_96541_.m_91097_());
                uploadsThisTick++;
            }

            // Region bounds of the current view, taken before the radius clamp used for drawing.
            // floor keeps negative coordinates correct: x = -1 lies in region -1, not 0.
            double viewWidthBlocks = f_96543_ * zoom;
            double viewHeightBlocks = f_96544_ * zoom;
            int minRx = (int) Math.floor((centerX - viewWidthBlocks / 2.0) / 512.0);
            int maxRx = (int) Math.floor((centerX + viewWidthBlocks / 2.0) / 512.0);
            int minRz = (int) Math.floor((centerZ - viewHeightBlocks / 2.0) / 512.0);
            int maxRz = (int) Math.floor((centerZ + viewHeightBlocks / 2.0) / 512.0);

            // 1. Eviction Logic (Only remove what is OFF-SCREEN)
            while (regionCache.size() > cacheLimit) {
                // Evicts the least recently drawn region outside the view, one per pass, until the
                // cache fits cacheLimit. If every remaining texture is on screen, the loop stops
                // and the cache stays over the limit.
                Long oldestKey = null;
                long oldestTime = Long.MAX_VALUE;

                for (Map.Entry<Long, RegionTexture> entry : regionCache.entrySet()) {
                    RegionTexture rt = entry.getValue();
                    // PROTECTION: Don't evict if this region is currently visible on screen
                    boolean onScreen = (rt.rx >= minRx && rt.rx <= maxRx && rt.rz >= minRz && rt.rz <= maxRz);

                    if (!onScreen && rt.lastAccessed < oldestTime) {
                        oldestTime = rt.lastAccessed;
                        oldestKey = entry.getKey();
                    }
                }
                if (oldestKey == null) break; // If everything is on screen, don't delete anything to prevent flickering
                RegionTexture old = regionCache.remove(oldestKey);
                if (old != null) old.close(f_96541_.m_91097_());
            }

            // --- CAVE MAPPER: PROCESS QUEUED SLICES ---
            ClientCaveMapper.tick();

            // Pull updated info for things like coordinate display or hover panels
            if (pendingConfirmation == null) {
                // Cursor info refreshes only on logic ticks, so the info panel can lag the mouse
                // by up to about 62 ms, and it pauses while a confirmation is open.
                updateCursorInfo(mouseX, mouseY);
            }
        }

        //  AUTOMATIC OVERLAY BLOCKER
        //if a confirmation dialog is active, stop rendering the rest of the map and just show the overlay.
        if (this.pendingConfirmation != null) {
            // Returning here skips tiles, overlays and widgets, so nothing under the dialog can
            // react to hover.
            this.renderConfirmationDialog(gfx, mouseX, mouseY);
            return; //BLOCK THE MAP FROM RENDERING UNDER THE OVERLAY
        }

        float blocksPerPixel = zoom;
        // Momentum applies only after a drag ends and while either axis exceeds 0.05 blocks. It is
        // scaled by partialTick and decays 10% per frame; for example 10 becomes 9, then 8.1.
        if (!isDragging && (Math.abs(momentumX) > 0.05 || Math.abs(momentumZ) > 0.05)) {
            centerX += momentumX * partialTick;
            centerZ += momentumZ * partialTick;
            momentumX *= 0.90;
            momentumZ *= 0.90;
        }

        // Eases 10% of the remaining distance per frame toward the player, so a 100-block gap
        // shrinks to 90, then 81.
        if (followPlayer && this.f_96541_.f_91074_ != null) {
            centerX = Mth.m_14139_(0.1, centerX, this.f_96541_.f_91074_.m_20185_());
            centerZ = Mth.m_14139_(0.1, centerZ, this.f_96541_.f_91074_.m_20189_());
        }

        double viewWidthBlocks = f_96543_ * zoom;
        double viewHeightBlocks = f_96544_ * zoom;

        int minRx = (int) Math.floor((centerX - viewWidthBlocks / 2.0) / 512.0);
        int maxRx = (int) Math.floor((centerX + viewWidthBlocks / 2.0) / 512.0);
        int minRz = (int) Math.floor((centerZ - viewHeightBlocks / 2.0) / 512.0);
        int maxRz = (int) Math.floor((centerZ + viewHeightBlocks / 2.0) / 512.0);

        // Limits drawing to range regions on each side of the center region, range being
        // sqrt(cacheLimit) / 2. With cacheLimit 64 that is 4, and with 256 it is 8, giving up to
        // 17 regions per axis. Regions beyond that are neither drawn nor queued.
        int range = ((int)Math.sqrt(cacheLimit) / 2);
        int centerRx = (int) Math.floor(centerX / 512.0);
        int centerRz = (int) Math.floor(centerZ / 512.0);

        minRx = Math.max(minRx, centerRx - range);
        maxRx = Math.min(maxRx, centerRx + range);
        minRz = Math.max(minRz, centerRz - range);
        maxRz = Math.min(maxRz, centerRz + range);

        // Dark translucent backdrop under the whole map.
        gfx.m_280509_(0, 0, f_96543_, f_96544_, 0xCC000000);
        RenderSystem.enableBlend();

        // Push identity matrix once for the whole map
        gfx.m_280168_().m_85836_();
        // Translates to the screen center and scales by 1/zoom, so tile positions can be given as
        // block offsets from the camera center.
        gfx.m_280168_().m_85837_(f_96543_ / 2.0, f_96544_ / 2.0, 0);
        float scale = (float) (1.0 / blocksPerPixel);
        gfx.m_280168_().m_85841_(scale, scale, 1.0f);
        Matrix4f matrix = gfx.m_280168_().m_85850_().m_252922_();

        // Reused list of regions that have neither a texture nor a running build, rebuilt every
        // frame.
        missingList.clear();
        int buildsQueuedThisFrame = 0;

        for (int rx = minRx; rx <= maxRx; rx++) {
            for (int rz = minRz; rz <= maxRz; rz++) {
                // Region indices are packed with ChunkPos long packing to form the cache key.
                long key = ChunkPos.m_45589_(rx, rz);

                RegionTexture rt = regionCache.get(key);
                if (rt != null) {
                    // Every lookup of a visible region refreshes lastAccessed, which drives
                    // eviction.
                    rt.lastAccessed = currentTime;

                    if (!rt.isEmpty && rt.isReady) {
                        RenderSystem.setShaderTexture(0, rt.location);
                        // Block offset of the region origin from the camera; for example rx = 2
                        // and centerX = 1100 give 1024 - 1100 = -76.
                        float localX = (float) (rx * 512 - centerX);
                        float localZ = (float) (rz * 512 - centerZ);
                        drawQuad(matrix, localX, localZ);
                    }

                    // --- LIVE INCREMENTAL REPAIR ---
                    if (rt.incomplete && currentTime > rt.nextRetryTime && !regionsBuilding.contains(key)) {
                        // Incomplete regions are rebuilt at most once every 500 ms each and at
                        // most five per frame, so tiles fill in as chunk data arrives.
                        if (buildsQueuedThisFrame < 5){ // Throttle repairs to keep the game smooth
                            rt.nextRetryTime = currentTime + 500;
                            buildsQueuedThisFrame = queueRegionBuild(buildsQueuedThisFrame, rx, rz, key);
                        }
                    }
                } else if (!regionsBuilding.contains(key)) {
                    // Squared distance in regions from the center region, used only to order the
                    // queue.
                    int distSq = (rx - centerRx) * (rx - centerRx) + (rz - centerRz) * (rz - centerRz);
                    missingList.add(new MissingRegion(rx, rz, key, distSq));
                }
            }
        }

        // Pops the map transform before the overlays, which work in plain screen pixels.
        gfx.m_280168_().m_85849_();

        // --- SORTED MISSING REQUESTS ---
        missingList.sort(Comparator.comparingInt(MissingRegion::distSq));

        for (MissingRegion m : missingList) {
            // The nearest missing regions are queued first. Queuing stops at 10 builds this frame,
            // counting repairs, or once six results are already waiting for upload.
            if (buildsQueuedThisFrame >= 10 || pendingUploads.size() >= 6) break;

            buildsQueuedThisFrame = queueRegionBuild(buildsQueuedThisFrame, m.rx, m.rz, m.key);
        }

        // Overlay order: grid, waypoints, structures with players and pings, context menu, info
        // panel, widgets, and finally the compass on top.
        if (showGrid) renderGridOverlay(gfx);
        if (showWaypoints) {
            renderWaypoints(gfx, mouseX, mouseY);
        }
        renderOverlays(gfx, mouseX, mouseY);
        //  Render context menu if open
        if (contextMenu != null) {
            contextMenu.render(gfx, mouseX, mouseY);
        }

        renderInfoPanel(gfx);
        // The superclass call draws the registered buttons and edit boxes.
        super.m_88315_(gfx, mouseX, mouseY, partialTick);
        renderCompass(gfx, mouseX, mouseY);
    }

    /**
     * Snapshot of one missing region together with its sort distance.
     */
    private record MissingRegion(int rx, int rz, long key, int distSq) {
    }

    // Queues an async build of one region and returns the updated per-frame build count
    private int queueRegionBuild(int buildsQueuedThisFrame, int rx, int rz, long key) {
        // The region is marked as building before submission, so later frames do not queue it
        // again. renderCode and cacheGeneration are captured now, so the result reflects the state
        // at queue time and can be dropped if the cache is wiped.
        regionsBuilding.add(key);
        buildsQueuedThisFrame++;
        final byte rCode = renderCode;
        final int generation = cacheGeneration;
        // Runs buildRegion on the shared background pool.
        MAP_EXECUTOR.submit(() -> {
            try {
                RegionBuildResult built = buildRegion(key, rx, rz, rCode);
                built.generation = generation;
                pendingUploads.add(built);
            } catch (Throwable t) {
                // Any failure still posts a result. Null pixels plus incomplete turn it into an
                // empty placeholder that the repair path retries later, and its key leaves
                // regionsBuilding when it is uploaded.
                RegionBuildResult fail = new RegionBuildResult();
                fail.key = key; fail.rx = rx; fail.rz = rz; fail.pixels = null; fail.incomplete = true; fail.generation = generation;
                pendingUploads.add(fail);
            }
        });
        return buildsQueuedThisFrame;
    }

    private void updateCursorInfo(int mouseX, int mouseY) {
        // Screen to world: the minimum visible block plus the mouse offset times zoom. For example
        // centerX 0, f_96543_ 800 and zoom 1 give minWorldX -400, so mouseX 100 maps to -300. The
        // int cast truncates toward zero.
        double blocksPerPixel = zoom;
        double viewWidthBlocks = f_96543_ * blocksPerPixel;
        double viewHeightBlocks = f_96544_ * blocksPerPixel;
        double minWorldX = centerX - viewWidthBlocks / 2.0;
        double minWorldZ = centerZ - viewHeightBlocks / 2.0;

        cursorWorldX = (int) (minWorldX + (mouseX * blocksPerPixel));
        cursorWorldZ = (int) (minWorldZ + (mouseY * blocksPerPixel));

        // The arithmetic shift and the mask split a block coordinate into chunk and local parts,
        // negatives included: -1 gives chunk -1, local 15.
        int chunkX = cursorWorldX >> 4;
        int chunkZ = cursorWorldZ >> 4;

        MapChunkData data = ClientMapStorage.getChunkData(chunkX, chunkZ, mapMode);
        if (data != null) {
            int localX = cursorWorldX & 15;
            int localZ = cursorWorldZ & 15;

            //  Store the raw ID so the context menu can copy it!
            ResourceLocation biomeId = data.getBiomeAt(localX, localZ);
            // The raw id from chunk data is kept for copying, and its Biome supplies the climate
            // values.
            this.cursorBiomeID = biomeId.toString();
            updateBiomeInfo(getBiomeFromId(biomeId));

            // Heights are stored as unsigned bytes. In the overworld, values above 192 stand for
            // negative Y; for example 250 becomes -6. buildRegion, ContextMenu and the ping code
            // use the same rule.
            int mapY = data.heightmap[localZ * 16 + localX] & 0xFF;
            String dimPath = ClientMapStorage.currentDimension != null ? ClientMapStorage.currentDimension.m_135782_().m_135815_() : "";
            if (mapY > 192 && dimPath.equals("overworld")) mapY -= 256;
            this.cursorWorldY = mapY;

            // --- In non-surface modes, fetch the biome at the mapped Y level from the loaded client world ---
            if (mapMode != 0 && f_96541_.f_91073_ != null && cursorWorldY != -999 && f_96541_.f_91073_.m_7726_().m_5563_(chunkX, chunkZ)) {
                //This pulls the biome dynamically based on the height you are looking at.
                // The client level has the most accurate biome data at that specific Y level.
                var clientBiome = f_96541_.f_91073_.m_204166_(new BlockPos(cursorWorldX, cursorWorldY, cursorWorldZ));

                // In cave and player-layer modes the biome at the mapped height is read from the
                // client world, but only for loaded chunks. When no key is present, the chunk-data
                // biome stays.
                var keyOpt = clientBiome.m_203543_();
                if (keyOpt.isPresent()) {
                    // This gets the registry ResourceLocation we need like minecraft:forest
                    biomeId = keyOpt.get().m_135782_();
                }
            }
            // Only the displayed name uses the height-specific biome; cursorBiomeID and the
            // climate keep the chunk-data biome.
            cursorBiomeName = formatBiomeName(biomeId.m_135815_());
        } else {
            // No chunk data: name, id, height and climate reset to their unknown values.
            cursorBiomeName = "Unknown";
            this.cursorBiomeID = "0";
            this.cursorWorldY = -999;
            updateBiomeInfo(null);
        }
    }

    /**
     * Draws the bottom panel: coordinates, chunk and region, zoom, follow state, biome and
     * climate, waypoint and waystone counts, receiving status and the hovered structure.
     */
    private void renderInfoPanel(GuiGraphics gfx) {
        int panelHeight = 40;
        int panelY = f_96544_ - panelHeight;

        //  Text caching (reduces string creation overhead)
        if (cursorWorldX != lastCursorX || cursorWorldZ != lastCursorZ || cursorWorldY != lastCursorY) {
            // The strings are rebuilt only when the cursor block changes. The region index uses >>
            // 9 because a region is 512 blocks wide.
            cachedCoordText = "§fX: " + cursorWorldX + "  Y: " + (cursorWorldY == -999 ? "?" : cursorWorldY) + "  Z: " + cursorWorldZ;
            cachedChunkText = "§7Chunk: " + (cursorWorldX >> 4) + ", " + (cursorWorldZ >> 4);
            cachedRegionText = "§8Region: " + (cursorWorldX >> 9) + ", " + (cursorWorldZ >> 9);
            lastCursorX = cursorWorldX;
            lastCursorZ = cursorWorldZ;
            lastCursorY = cursorWorldY;
        }

        // Shows 1/zoom, so zoom 0.5 prints 2.0x and zoom 4 prints 0.3x.
        if (lastZoom != zoom) {
            cachedZoomText = String.format("§e%.1fx", 1.0f / zoom);
            lastZoom = zoom;
        }
        gfx.m_280509_(0, panelY, f_96543_, f_96544_, 0xE0202020);
        gfx.m_280509_(0, panelY, f_96543_, panelY + 1, 0xFF505050);
        // Draw the Anchor label next to the X and Z boxes
        if (this.showAnchorPanel) {
            // The label sits to the left of the anchor edit boxes placed in init.
            gfx.m_280056_(this.f_96547_, "§eAnchor R:", f_96543_ / 2 + 25 + 150, panelY + 16, 0xFFFFFFFF, true);
        }

        gfx.m_280056_(this.f_96547_, cachedCoordText, 15, panelY + 6, 0xFFFFFFFF, true);
        gfx.m_280056_(this.f_96547_, cachedChunkText, 15, panelY + 18, 0xFFFFFFFF, false);
        gfx.m_280056_(this.f_96547_, cachedRegionText, 15, panelY + 30, 0xFFFFFFFF, false);

        gfx.m_280137_(this.f_96547_, cachedZoomText, f_96543_ / 2, panelY + 6, 0xFFFFFFFF);
        // Display Name

        String formattedBiomeNs = formatNamespace(cursorBiomeID);
        // Biome name followed by its namespace, both formatted through the shared string cache.
        gfx.m_280056_(this.f_96547_, "§b" + cursorBiomeName + " §3From " + formattedBiomeNs, 200, panelY + 6, 0xFFFFFFFF, false);
        // Climate line: temperature band and raw value, then humidity band.
        String climateInfo = getTemperatureDisplay(cursorTemperature) + ":" + cursorTemperature + " | " + getHumidityDisplay(cursorDownfall);
        gfx.m_280056_(this.f_96547_, "§7" + climateInfo, 200, panelY + 18, 0xFFFFFFFF, false);

        String followText = followPlayer ? "§aFollowing Player" : "§7Free Camera";
        gfx.m_280137_(this.f_96547_, followText, f_96543_ / 2, panelY + 18, 0xFFFFFFFF);

        // (now using cached variable)
        String wpText = String.format("§a%d Waypoints", waypoints.size() - waystonesCount);
        // Right-aligned 15 pixels from the edge using the measured text width.
        gfx.m_280056_(this.f_96547_, wpText, f_96543_ - f_96547_.m_92895_(wpText) - 15, panelY + 6, 0xFFFFFFFF, false);
        String waystonesText = String.format("§6%d Waystones", waystonesCount);
        gfx.m_280056_(this.f_96547_, waystonesText, f_96543_ - f_96547_.m_92895_(waystonesText) - 15, panelY + 18, 0xFFFFFFFF, false);
        // The receiving notice stays for 3 seconds after the last chunk arrival.
        if (System.currentTimeMillis() - ClientMapStorage.lastReceivedTime < 3000 && ClientMapStorage.lastReceivedChunk != null) {
            String updateText = "§aReceiving chunk data at: " + ClientMapStorage.lastReceivedChunk.f_45578_ + " , " + ClientMapStorage.lastReceivedChunk.f_45579_;
            gfx.m_280137_(this.f_96547_, updateText, f_96543_ / 2, panelY + 30, 0xFFFFFFFF);
        }
        //  Display hovered structure name to the cursor

        if (!"0".equals(cursorStructureID)) {
            // Uses the id that renderOverlays wrote from the previous frame's hover.
            String hoverStructName = formatStructureName(cursorStructureID);
            String hoverStructNs = formatNamespace(cursorStructureID);
            String hoverText = "§d" + hoverStructName + " §5From " + hoverStructNs;
            gfx.m_280056_(this.f_96547_, hoverText, f_96543_ - f_96547_.m_92895_(hoverText) - 15, panelY + 30, 0xFFFFFFFF, false);
        }
    }

    private void renderGridOverlay(GuiGraphics gfx) {
        // Chunk grid in screen space, skipped when a chunk spans under 2 pixels, which means zoom
        // above 8.
        double blocksPerPixel = zoom;
        double pixelsPerChunk = 16.0 / blocksPerPixel;
        if (pixelsPerChunk < 2) return;

        double viewWidthBlocks = f_96543_ * blocksPerPixel;
        double viewHeightBlocks = f_96544_ * blocksPerPixel;
        int minWorldX = (int) Math.floor(centerX - (viewWidthBlocks / 2.0));
        int minWorldZ = (int) Math.floor(centerZ - (viewHeightBlocks / 2.0));
        int gridColor = 0x30FFFFFF;

        // Integer division truncates toward zero, but every start is still a multiple of 16, so
        // lines always fall on chunk borders. A start left of the screen simply draws off-screen.
        int startX = (minWorldX / 16) * 16;
        int startZ = (minWorldZ / 16) * 16;

        for (int wx = startX; wx <= minWorldX + viewWidthBlocks; wx += 16) {
            // The block offset from the left edge divided by zoom gives the pixel column, and each
            // line is one pixel wide.
            double sx = (wx - minWorldX) / blocksPerPixel;
            gfx.m_280509_((int) sx, 0, (int) sx + 1, f_96544_, gridColor);
        }

        for (int wz = startZ; wz <= minWorldZ + viewHeightBlocks; wz += 16) {
            double sy = (wz - minWorldZ) / blocksPerPixel;
            gfx.m_280509_(0, (int) sy, f_96543_, (int) sy + 1, gridColor);
        }
    }

    /**
     * Emits one textured quad 512 units square in the map's scaled space, which covers exactly one
     * region. It uses whatever texture was bound just before the call.
     */
    private void drawQuad(Matrix4f matrix, float x, float y) {
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        BufferBuilder bufferbuilder = Tesselator.m_85913_().m_85915_();
        bufferbuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);

        bufferbuilder.m_252986_(matrix, x, y, 0).m_7421_(0, 0).m_5752_();
        bufferbuilder.m_252986_(matrix, x, y + 512, 0).m_7421_(0, 1).m_5752_();
        bufferbuilder.m_252986_(matrix, x + 512, y + 512, 0).m_7421_(1, 1).m_5752_();
        bufferbuilder.m_252986_(matrix, x + 512, y, 0).m_7421_(1, 0).m_5752_();

        // Builds and draws the buffer immediately, one draw call per region tile.
        BufferUploader.m_231202_(bufferbuilder.m_231175_());
    }

    /**
     * Runs on a background pool thread. It turns the 32 by 32 chunks of one region into a 512 by
     * 512 pixel array and records structures found in those chunks in the shared concurrent
     * collections. Any missing chunk marks the result incomplete, and a region with no chunks at
     * all returns null pixels.
     */
    private RegionBuildResult buildRegion(long key, int rx, int rz, byte bRenderCode) {
        boolean hasData = false;
        boolean isIncomplete = false;
        int[] pixels = new int[512 * 512];
        // Region rx covers chunks rx * 32 through rx * 32 + 31; for example rx = -1 covers -32 to
        // -1.
        int startChunkX = rx * 32;
        int startChunkZ = rz * 32;

        for (int cx = 0; cx < 32; cx++) {
            for (int cz = 0; cz < 32; cz++) {
                int chunkX = startChunkX + cx;
                int chunkZ = startChunkZ + cz;
                MapChunkData chunk = ClientMapStorage.getChunkData(chunkX, chunkZ, mapMode);

                // A missing chunk leaves its 16 by 16 pixels transparent and marks the region for
                // repair.
                if (chunk == null) {
                    isIncomplete = true;
                    continue;
                }

                hasData = true;

                long chunkKey = ChunkPos.m_45589_(chunk.chunkX, chunk.chunkZ);
                // Each chunk's structures are collected once per cache generation.
                // invalidateMapCache clears visibleStructuresMapped, which is how filter changes
                // take effect.
                if (chunk.structures != null && !chunk.structures.isEmpty() && !visibleStructuresMapped.contains(chunkKey)) {
                    visibleStructuresMapped.add(chunkKey);
                    for (MapChunkData.StructureData s : chunk.structures) {
                        // Ids found in chunk data also feed the static GAME_STRUCTURES set.
                        GAME_STRUCTURES.add(s.id());
                        RenderedStructure rs;
                        // An existing saved entry is reused so its looted flag survives rebuilds.
                        // New positions are added to savedStructures, and the next save persists
                        // them.
                        if (savedStructures.containsKey(s.pos())) {
                            rs = savedStructures.get(s.pos());
                        } else {
                            rs = new RenderedStructure(s);
                            savedStructures.put(s.pos(), rs);
                        }

                        //  Only add to the visual render list if the filter isn't hiding it!
                        if (isStructureVisible(s.id())) {
                            // Visibility is decided at build time, so the set holds only
                            // structures the filters allowed when this region was built.
                            visibleStructures.add(rs);
                        }
                    }
                }

                for (int lx = 0; lx < 16; lx++) {
                    for (int lz = 0; lz < 16; lz++) {
                        // Colour id 0 is skipped, so that pixel keeps the array's zero value and
                        // stays fully transparent.
                        byte colorId = chunk.colors[lz * 16 + lx];
                        if (colorId == 0) continue;

                        // Starts from the map colour for this id, then optionally tints and shades
                        // it.
                        int baseColor = MapColor.f_283862_[colorId].f_283871_;

                        // Tint applies for renderCode 0 and 1. The captured bRenderCode is used
                        // instead of the field, so a render-code change mid-build cannot mix
                        // styles in one region.
                        if (bRenderCode == 0 || bRenderCode == 1) {
                            //fetch the packed biome ID
                            ResourceLocation biomeId = chunk.getBiomeAt(lx, lz);

                            //Getting from cache or fallback to registry lookup
                            Biome biome = this.biomeCache.get(biomeId);
                            // Biome lookups are cached per id in a concurrent map shared with the
                            // other build threads. A null lookup is not cached and is retried for
                            // each pixel.
                            if (biome == null) {
                                biome = getBiomeFromId(biomeId);
                                if (biome != null) this.biomeCache.put(biomeId, biome);
                                //cache the biome so other blocks can reuse it
                            }

                            baseColor = getBiomeTintedColor(colorId, baseColor, biome);
                        }

                        if (bRenderCode == 0 || bRenderCode == 2) {
                            // Heightmap & Shading
                            int mapY = chunk.heightmap[lz * 16 + lx] & 0xFF;
                            // The dimension path is read for each pixel, and overworld heights
                            // above 192 wrap to negative Y as elsewhere.
                            String dimPath = ClientMapStorage.currentDimension != null ? ClientMapStorage.currentDimension.m_135782_().m_135815_() : "";

                            if (mapY > 192 && dimPath.equals("overworld")) {
                                mapY -= 256;
                            }

                            // Cave mode darkens by absolute depth and applies hillshade at 35%
                            // strength.
                            if (mapMode == 1) {
                                baseColor = applyCaveDepthShade(mapY, baseColor);
                                baseColor = applyHillshade(chunk, chunkX, chunkZ, lx, lz, baseColor, 0.35f);
                            } else if (mapMode == 2) {
                                // Player-layer mode shades by the number of blocks below the local
                                // player's Y plus playerLayerYOffset. Without a player the depth
                                // is 0, so the colour gets no depth shading.
                                int playerY = f_96541_.f_91074_ != null ? f_96541_.f_91074_.m_146904_() + ClientCaveMapper.playerLayerYOffset : mapY;
                                int depth = playerY - mapY;
                                baseColor = applyRelativeDepthShade(depth, baseColor);
                                baseColor = applyHillshade(chunk, chunkX, chunkZ, lx, lz, baseColor, 0.35f);
                            } else {
                                // Surface mode uses full-strength hillshade.
                                baseColor = applyHillshade(chunk, chunkX, chunkZ, lx, lz, baseColor, 1.0f);
                            }
                        }

                        int localX = cx * 16 + lx;
                        int localZ = cz * 16 + lz;
                        // The pixel goes at cx * 16 + lx, cz * 16 + lz, packed with red and blue
                        // swapped for the native image.
                        pixels[localX + localZ * 512] = toABGR(baseColor);
                    }
                }
            }
        }

        RegionBuildResult res = new RegionBuildResult();
        res.key = key;
        res.rx = rx;
        res.rz = rz;
        // Null pixels signal an empty region; queueRegionBuild fills in the generation.
        res.pixels = hasData ? pixels : null;
        res.incomplete = isIncomplete;
        return res;
    }

    /**
     * Draws visible waypoint icons with labels and records each icon's last screen position for
     * the click and key handlers; the first hovered waypoint gets a tooltip.
     */
    private void renderWaypoints(GuiGraphics gfx, int mouseX, int mouseY) {
        double viewWidthBlocks = f_96543_ * zoom;
        double viewHeightBlocks = f_96544_ * zoom;
        int minWorldX = (int) (centerX - (viewWidthBlocks / 2.0));
        int minWorldZ = (int) (centerZ - (viewHeightBlocks / 2.0));

        // 1. Calculate Scaling First
        float baseIconSize = 27.0f / Math.max(0.001f, zoom);
        // Icon height is 27 / zoom clamped to 8..64 pixels, and width is 0.684 of that, rounded
        // up. For example zoom 1 gives 27 by 19, and zoom 0.25 gives 64 by 44.
        int iconDisplaySizeY = Mth.m_14045_((int) baseIconSize, 8, 64);

        // Width-to-height ratio of the waypoint icon
        int iconDisplaySizeX = (int) Math.ceil(iconDisplaySizeY * 0.684);

        // Safe Centering Offsets
        int halfIconX = iconDisplaySizeX / 2;
        int halfIconY = iconDisplaySizeY / 2;

        boolean hoverFound = false;
        List<Component> lines = new ArrayList<>();

        RenderSystem.enableBlend();

        for (Waypoint wp : waypoints) {
            // Group-hidden waypoints are neither drawn nor hover-tested.
            if (wp.isHiddenByGroup) continue; //if hidden just continue

            if (wp.cachedDisplayName == null) {
                // Logic to calculate random colors only once
                long seed = (ChunkPos.m_45589_(wp.x, wp.z) + 2) / 2;
                int nameColor = getRandomHexColor(seed);
                int bracketColor = getRandomHexColor(seed);

                wp.cachedDisplayName = Component.m_237113_("[")
                        .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(bracketColor)))
                        .m_7220_(Component.m_237113_(wp.name)
                                .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(nameColor)))
                                .m_7220_(Component.m_237113_("]")
                                        .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(bracketColor)))));
            }
            // World to screen: the block offset from the visible minimum divided by zoom.
            double screenX = (wp.x - minWorldX) / zoom;
            double screenY = (wp.z - minWorldZ) / zoom;

            //only draw waypoints within 30px of the screen
            if (screenX > -30 && screenX < this.f_96543_ +30 && screenY > -30 && screenY < this.f_96544_+30) {
                // 1. Icon
                int drawX = (int) screenX - halfIconX;
                int drawY = (int) screenY - halfIconY;
                long seed = (ChunkPos.m_45589_(wp.x, wp.z) + 2) / 2; //seed so that the icon is always the same for this position
                // Uses the same position-derived seed as the name colour, so the icon never
                // changes for a given x and z.
                WAYPOINTS_SHEET.blitDeterministic(gfx, drawX, drawY, iconDisplaySizeX, iconDisplaySizeY, seed, true);

                // 2. Text Offset
                int textX = (int) screenX - (this.f_96547_.m_92852_(wp.cachedDisplayName) / 2);
                // The label is centred on the icon, 28 pixels above its position.
                int textY = (int) screenY - 28;

                // Labels are hidden while a context menu is open, or when the text would come
                // within 70 pixels of the top or left edge or 50 of the bottom or right. This
                // keeps labels clear of the buttons and the info panel.
                if (contextMenu == null && textY < f_96544_ - 50 && 50+20 < textY && (int)screenX + (this.f_96547_.m_92852_(wp.cachedDisplayName) / 2) < f_96543_ - 50 && 50+20 < textX) {
                    gfx.m_280614_(this.f_96547_, wp.cachedDisplayName, textX, textY, 0xFFFFFFFF, true);
                }

                // Save occupied space
                wp.lastScreenX = (int) screenX;
                // Positions are refreshed only while the waypoint lies within 30 pixels of the
                // screen, so hit tests elsewhere use the last drawn location.
                wp.lastScreenY = (int) screenY;

                // 3. Tooltip detection
                // Note: We use the Y-offset to check if the mouse is hovering the icon
                if (!hoverFound) {
                    // Hover box: within 11 pixels horizontally, and from 25 pixels above to 11
                    // below the position, because |mouseY - y + 7| < 18 spans -25 < mouseY - y <
                    // 11. The click, release and key handlers use the same test.
                    if ( Math.abs(mouseX - wp.lastScreenX) < 12 && Math.abs(mouseY - wp.lastScreenY + 7) < 18) {
                        hoverFound = true;
                        lines.add(wp.cachedDisplayName);
                        lines.add(Component.m_237113_(String.format("§7X: %d, Z: %d", wp.x, wp.z)));
                    }
                }
            }
        }

        if (hoverFound) {
            // Only the first hovered waypoint in list order gets a tooltip.
            gfx.m_280666_(f_96547_, lines, mouseX, mouseY);
        }
    }

    /**
     * Draws structure icons, player markers and pings over the tiles, updates structure hit boxes,
     * and sets cursorStructureID from the hovered icon.
     */
    private void renderOverlays(GuiGraphics gfx, int mouseX, int mouseY) {
        double blocksPerPixel = zoom;
        double viewWidthBlocks = f_96543_ * blocksPerPixel;
        double viewHeightBlocks = f_96544_ * blocksPerPixel;
        int minWorldX = (int) (centerX - (viewWidthBlocks / 2.0));
        int minWorldZ = (int) (centerZ - (viewHeightBlocks / 2.0));

        boolean hoverFound = false;
        List<Component> lines = new ArrayList<>();

        if (showStructures && zoom < 7) {
            // Structure icons are 24 / zoom clamped to 8..64 pixels and appear only below zoom 7.
            // For example zoom 1 gives 24 pixels with a 4-pixel unexplored dot, and zoom 4 gives 8
            // pixels with the minimum 3-pixel dot.
            float rawScale = 24.0f / Math.max(0.001f, zoom);
            int iconDisplaySize = Mth.m_14045_((int) rawScale, 8, 64);
            float iconDisplaySizeText = iconDisplaySize * 1.25f;
            int halfIconSize = iconDisplaySize / 2;
            int dotSize = Math.max(3, iconDisplaySize / 5);

            for (RenderedStructure rs : visibleStructures) {

                // renderOnlyStructureId is compared by exact id and is not persisted. Skipped
                // icons clear their hit box, so stale rectangles cannot be hovered, clicked or
                // picked by shortcuts.
                if (renderOnlyStructureId != null && !rs.data.id().equals(renderOnlyStructureId)) {
                    rs.clearRect();
                    continue;
                }
                // A structure counts as explored if it is marked itself, or, with global rendering
                // on, if any saved structure with the same id is marked.
                boolean isActuallyLooted = rs.looted || (globalLootRendering && globallyLootedIdsCache.contains(rs.data.id()));
                // Modes 2 and 3 hide explored structures
                if ((structureRenderMode == 2 || structureRenderMode == 3) && isActuallyLooted) {
                    rs.clearRect();
                    continue; // Safely skip to the next one! It is completely invisible.
                }
                double screenX = (rs.data.pos().m_123341_() - minWorldX) / blocksPerPixel;
                double screenY = (rs.data.pos().m_123343_() - minWorldZ) / blocksPerPixel;

                //only draw structures within 20px of the screen
                if (screenX > -20 && screenX < this.f_96543_ + 20 && screenY > -20 && screenY < this.f_96544_ + 20) {
                    int drawX = (int) screenX - halfIconSize;
                    int drawY = (int) screenY - halfIconSize;

                    // The seed comes from the packed block position, so each structure keeps the
                    // same icon and shadow.
                    long seed = rs.data.pos().m_121878_();

                    // drop shadow
                    STRUCTURES_SHEET.blitDropShadow(gfx, drawX, drawY, iconDisplaySize, iconDisplaySize, seed);

                    // unexplored marker dot
                    if (!isActuallyLooted) {
                        // A gold square with a one-pixel black border in the icon's top-right
                        // corner marks unexplored structures.
                        int dotX = drawX + iconDisplaySize - dotSize;
                        gfx.m_280509_(dotX - 1, drawY - 1, dotX + dotSize + 1, drawY + dotSize + 1, 0xFF000000);
                        gfx.m_280509_(dotX, drawY, dotX + dotSize, drawY + dotSize, 0xFFFFD700);
                    }
                    RenderSystem.enableBlend();

                    if (isActuallyLooted) {
                        // Explored icons draw at half brightness and 70% alpha. Shader colour is
                        // global render state, so it is reset right after.
                        RenderSystem.setShaderColor(0.5f, 0.5f, 0.5f, 0.7f);
                    } else {
                        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
                    }
                    //render
                    STRUCTURES_SHEET.blitDeterministic(gfx, drawX, drawY, iconDisplaySize, iconDisplaySize, seed, false);
                    //reset custom colors
                    RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

                    //data for previews
                    rs.updateRect(drawX, drawY, iconDisplaySize, iconDisplaySize);

                    //  the structure label rendering
                    if (showStructureLabels && zoom < 5) {

                        // Labels need showStructureLabels and zoom below 5; each is centred over
                        // its icon, 10 pixels above it.
                        int textX = drawX + (iconDisplaySize / 2);
                        int textY = drawY - 10;
                        String name = formatStructureName(rs.data.id());

                        // Ensures labels don't draw over UI elements
                        if (contextMenu == null && textY < f_96544_ - 50 && 70 < textY && (int)screenX + f_96547_.m_92895_(name) / 2 < f_96543_ - 50 && 70 < textX) {

                            // Fetch the rarity color straight from our cache
                            int rarityColor = structureRarityCache.getOrDefault(rs.data.id(), -1);

                            // Render with Matrix constraints to prevent "box"
                            gfx.m_280168_().m_85836_();
                            // The label is drawn in a pushed matrix so its scale does not affect
                            // later drawing.
                            gfx.m_280168_().m_252880_(textX, textY, 0);

                            // Dynamic Scale: Keeps text readable at different zoom levels
                            float textScale = Math.max(0.45f, Math.min(0.9f, iconDisplaySizeText / 45f));
                            // Text scale is icon size * 1.25 / 45, clamped to 0.45..0.9; for
                            // example a 24-pixel icon gives 30 / 45 = 0.67.
                            gfx.m_280168_().m_85841_(textScale, textScale, 1f);

                            // rarityColor defaults to -1, which as an int is 0xFFFFFFFF, so ids
                            // without a cached rarity draw white.
                            gfx.m_280137_(f_96547_, name, 0, 0, rarityColor);
                            gfx.m_280168_().m_85849_();
                        }
                    }
                    // tooltips
                    if (!hoverFound && rs.isHovered(mouseX, mouseY)) {
                        hoverFound = true;
                        // The first hovered icon wins, and its id drives the context menu and the
                        // info panel.
                        this.cursorStructureID = rs.data.id();

                        lines.add(Component.m_237113_(formatStructureName(rs.data.id())).m_130940_(ChatFormatting.GOLD));

                        lines.add(Component.m_237113_(isActuallyLooted ? "§8✓ Explored" : "§a✦ Unexplored"));

                        lines.add(Component.m_237113_(String.format("§8X: %d, Z: %d", rs.data.pos().m_123341_(), rs.data.pos().m_123343_())));
                    }
                } else {
                    // Icons outside the 20-pixel margin lose their hit box.
                    rs.clearRect();
                }
            }
        }

        // When nothing is hovered, including when structures are hidden or zoom is 7 or more, the
        // id resets to "0".
        if (!hoverFound) {
            this.cursorStructureID = "0";
        } else {
            gfx.m_280666_(this.f_96547_, lines, mouseX, mouseY);
        }

        // render tracked players
        String currentDim = ClientMapStorage.currentDimension != null ? ClientMapStorage.currentDimension.m_135782_().toString() : "";
        // Tracks whether the server list included the local player, so the fallback marker below
        // is drawn only when it did not.
        boolean localRendered = false;

        for (S2CPlayerSyncPacket.PlayerData p : ClientMapStorage.TRACKED_PLAYERS.values()) {
            if (!p.dimension.equals(currentDim)) continue;

            boolean isLocal = f_96541_.f_91074_ != null && p.id.equals(f_96541_.f_91074_.m_20148_());
            if (isLocal) localRendered = true;

            double screenPX = (p.x - minWorldX) / blocksPerPixel;
            double screenPZ = (p.z - minWorldZ) / blocksPerPixel;
            if (screenPX >= -20 && screenPX <= f_96543_ + 20 && screenPZ >= -20 && screenPZ <= f_96544_ + 20) {
                gfx.m_280168_().m_85836_();
                gfx.m_280168_().m_85837_(screenPX, screenPZ, 0);
                // The icon is rotated by the player's yaw around the screen normal.
                gfx.m_280168_().m_252781_(Axis.f_252403_.m_252977_(p.yRot));
                // Player icon size is (int) zoom clamped to 20..48 pixels, so it grows as the map
                // zooms out; for example zoom 32 gives 32.
                int size = Mth.m_14045_((int) zoom, 20, 48);
                int halfSize = size / 2;
                PLAYERS_SHEET.blitIndex(gfx, playerIconIndex, -halfSize, -halfSize, size, size, true);
                gfx.m_280168_().m_85849_();

                // Label
                int textX = (int) screenPX - f_96547_.m_92895_(p.name) / 2;
                int textY = (int) screenPZ - 20;
                if (contextMenu == null && textY < f_96544_ - 50 && 70 < textY && (int)screenPX + f_96547_.m_92895_(p.name) / 2 < f_96543_ - 50 && 70 < textX) {
                    // Other players' name colours are seeded from the low bits of their UUID, so
                    // each stays stable; the local name is white.
                    int nameColor = isLocal ? 0xFFFFFFFF : getRandomHexColor(p.id.getLeastSignificantBits());
                    gfx.m_280056_(this.f_96547_, p.name, textX, textY, nameColor, true);
                }
            }
        }

        // Fallback: draw the local player if the server didn't send it
        if (!localRendered && f_96541_.f_91074_ != null) {
            // Fallback marker built from the local entity's own position and yaw when the tracked
            // list lacks it.
            double px = f_96541_.f_91074_.m_20185_();
            double pz = f_96541_.f_91074_.m_20189_();
            double screenPX = (px - minWorldX) / blocksPerPixel;
            double screenPZ = (pz - minWorldZ) / blocksPerPixel;

            if (screenPX >= -20 && screenPX <= f_96543_ + 20 && screenPZ >= -20 && screenPZ <= f_96544_ + 20) {
                gfx.m_280168_().m_85836_();
                gfx.m_280168_().m_85837_(screenPX, screenPZ, 0);

                // Use local yRot
                gfx.m_280168_().m_252781_(Axis.f_252403_.m_252977_(f_96541_.f_91074_.m_146908_()));
                int size =Mth.m_14045_((int) zoom, 20, 48);
                int halfSize = size / 2;
                PLAYERS_SHEET.blitIndex(gfx, playerIconIndex, -halfSize, -halfSize, size, size, true);
                gfx.m_280168_().m_85849_();

                int textX = (int) screenPX - f_96547_.m_92852_(f_96541_.f_91074_.m_7755_()) / 2;
                int textY = (int) screenPZ - 20;
                if (contextMenu == null && textY < f_96544_ - 50 && 70 < textY && (int)screenPX + f_96547_.m_92852_(f_96541_.f_91074_.m_7755_()) / 2 < f_96543_ - 50 && 70 < textX) {
                    gfx.m_280614_(this.f_96547_, f_96541_.f_91074_.m_7755_(), textX, textY, 0xFFFFFFFF, true);
                }
            }
        }
        //render Pings:
        for (Map.Entry<UUID, TempMarker> entry : playerPings.entrySet()) {
            // playerPings holds one marker per player UUID. Only pings in the current dimension
            // and within 30 pixels of the screen are drawn and get screen positions.
            TempMarker ping = entry.getValue();
            if (ping.dimension.equals(currentDim)) {
                double screenMX = (ping.x - minWorldX) / blocksPerPixel;
                double screenMZ = (ping.z - minWorldZ) / blocksPerPixel;

                if (screenMX > -30 && screenMX < f_96543_ + 30 && screenMZ > -30 && screenMZ < f_96544_ + 30) {
                    // Cache screen coords so the left-click catcher always knows where the icon is
                    ping.screenX = (int) screenMX;
                    // Stored so the release handler can test clicks against the local ping.
                    ping.screenY = (int) screenMZ;

                    gfx.m_280168_().m_85836_();
                    gfx.m_280168_().m_85837_(screenMX, screenMZ, 0);
                    // After a 45-degree rotation, a 4 by 4 center square and four bars forming an
                    // 8 by 8 ring with a 6 by 6 hole read as a diamond.
                    gfx.m_280168_().m_252781_(Axis.f_252403_.m_252977_(45)); // Diamond shape

                    int sIn = 2, sMid = 3, sOut = 4;
                    int pColor = 0xFFFFAA00; // Orange

                    gfx.m_280509_(-sIn, -sIn, sIn, sIn, pColor);
                    gfx.m_280509_(-sOut, -sOut, sOut, -sMid, pColor);
                    gfx.m_280509_(-sOut, sMid, sOut, sOut, pColor);
                    gfx.m_280509_(-sOut, -sMid, -sMid, sMid, pColor);
                    gfx.m_280509_(sMid, -sMid, sOut, sMid, pColor);

                    gfx.m_280168_().m_85849_();

                    // Unrotated name tag
                    gfx.m_280137_(this.f_96547_, ping.playerName + "'s Ping", (int) screenMX, (int) screenMZ - 18, pColor);
                }
            }
        }
    }

    // --- CONFIRMATION DIALOG ---
    public void renderConfirmationDialog(GuiGraphics gfx, int mouseX, int mouseY) {
        // Uses the stored message, so it must be set first through showConfirmation.
        renderConfirmationDialog(gfx,mouseX, mouseY, this.confirmationMessage);
    }
    /**
     * Draws the dialog for any message. Panel height is 100 plus the wrapped text height, and the
     * hint and buttons shift down by that same amount. The mouse handler repeats this arithmetic
     * to hit-test Confirm and Cancel, so both must change together.
     */
    public void renderConfirmationDialog(GuiGraphics gfx, int mouseX, int mouseY, String confirmationMessage) {
        // Backdrop
        gfx.m_280509_(0, 0, f_96543_, f_96544_, 0xE0000000);

        // Dialog panel
        int panelWidth = 280;

        //  MULTI-LINE ENGINE
        //Calculate how tall the wrapped text is.
        int extra = this.f_96547_.m_92920_(confirmationMessage, panelWidth - 7);

        //Expand the panel height automatically based on the text length!
        //Standard panel height is ~100 pixels, plus whatever the text needs.
        int panelHeight = 100 + extra;
        // The panel is centred on screen; for example f_96543_ 800 gives panelX 260.
        int panelX = (f_96543_ - panelWidth) / 2;
        int panelY = (f_96544_ - panelHeight) / 2;

        gfx.m_280509_(panelX - 2, panelY - 2, panelX + panelWidth + 2, panelY + panelHeight + 2, 0xFF1A1A1A);
        gfx.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xF02A2A2A);
        gfx.m_280509_(panelX, panelY, panelX + panelWidth, panelY + 1, 0xFF6B5D3A);

        // Title
        gfx.m_280137_(f_96547_, "§c§l⚠ Confirmation Required", f_96543_ / 2, panelY + 15, 0xFFFFFFFF);

        //  Render the message
        //Automatically wraps lines to keep it inside the box.
        gfx.m_280554_(this.f_96547_, FormattedText.m_130775_(confirmationMessage), panelX + 7, panelY + 40, panelWidth - 7, 0xFFFFFFFF);

        panelY += extra; //Shift the Confirm/Cancel buttons down so they don't overlap the text!
        gfx.m_280137_(f_96547_, "§7Click §aConfirm §7or §cCancel", f_96543_ / 2, panelY + 58, 0xFFFFFFFF);
        // Confirm button
        int btnY = panelY + 72;
        // Confirm spans panelX + 30 to panelX + 120 and Cancel panelX + 160 to panelX + 250, both
        // 20 pixels tall starting at btnY.
        boolean confirmHovered = mouseX >= panelX + 30 && mouseX <= panelX + 120 && mouseY >= btnY && mouseY <= btnY + 20;
        gfx.m_280509_(panelX + 30, btnY, panelX + 120, btnY + 20, confirmHovered ? 0xFF2A5A2A : 0xFF1A3A1A);
        gfx.m_280137_(f_96547_, "§a✓ Confirm", panelX + 75, btnY + 6, 0xFFFFFFFF);

        // Cancel button
        boolean cancelHovered = mouseX >= panelX + 160 && mouseX <= panelX + 250 && mouseY >= btnY && mouseY <= btnY + 20;
        gfx.m_280509_(panelX + 160, btnY, panelX + 250, btnY + 20, cancelHovered ? 0xFF5A2A2A : 0xFF3A1A1A);
        gfx.m_280137_(f_96547_, "§c✕ Cancel", panelX + 205, btnY + 6, 0xFFFFFFFF);
    }

    /**
     * Decorative compass whose needle follows a spring toward a randomly chosen target angle; each
     * call advances the animation by one step.
     */
    private void renderCompass(GuiGraphics gfx, int mouseX, int mouseY) {
        // Position: Top Left
        int compassSize = 64; // Size of the actual texture
        int compassX = 4;
        int compassY = 4;

        //compass that sometimes moves a lot and in weird ways.
        //  UNPREDICTABLE WOBBLE LOGIC
        compassWobbleTimer--;

        // When the timer runs out, pick a new direction
        if (compassWobbleTimer <= 0) {
            double rand = Math.random();

            // Chooses the next target: 10% of the time a jump of up to ±500 degrees, 30% a shift
            // of up to ±60, otherwise an absolute target within ±10 degrees of zero, which settles
            // the needle after larger swings.
            if (rand < 0.1) {
                // 10% Chance: WILD SPIN!
                // Adds a massive chunk (up to 500 degrees either way) to force a fast spin
                // Then it has to wobble back to settle on the "real" direction
                targetAngle += (float)((Math.random() - 0.5) * 1000);
                compassWobbleTimer = 60 + (int)(Math.random() * 40); // Keep wobbling longer after a spin
            } else if (rand < 0.4) {
                // 30% Chance: Drastic Shift
                targetAngle += (float)((Math.random() - 0.5) * 120);
                compassWobbleTimer = 20 + (int)(Math.random() * 20); // Quick reaction time
            } else {
                // 60% Chance: Your confident, subtle wobble
                targetAngle = (float)((Math.random() - 0.5) * 20);
                compassWobbleTimer = 30 + (int)(Math.random() * 50);
            }
        }

        // Spring Physics (The "Rubber Band" Effect)
        // This makes the arrow tense up and snap towards the target angle
        float angleDifference = Mth.m_14177_(targetAngle - currentAngle);
        // Spring step: velocity gains 5% of the wrapped angle difference and then keeps 85%. For
        // example a 100-degree gap from rest gives (0 + 5) * 0.85 = 4.25 degrees of movement this
        // frame.
        float tension = 0.05f; // How hard the spring pulls (higher = snappier)
        float damping = 0.85f; // Velocity kept per frame (higher = takes longer to stop)

        angularVelocity += angleDifference * tension; // Pull towards target
        angularVelocity *= damping;                   // Apply friction so it doesn't spin forever

        currentAngle += angularVelocity;
        currentAngle = Mth.m_14177_(currentAngle);

        // 2. Render Layers
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        // Base Compass
        gfx.m_280163_(TEXTURE_COMPASS_BASE, compassX, compassY, 0, 0, compassSize, compassSize, compassSize, compassSize);

        gfx.m_280168_().m_85836_();
        // 3. Rotate the Needle (Matrix Math)
        // Move to the center of the compass
        float centerX = compassX + compassSize / 2.0f;
        float centerY = compassY + compassSize / 2.0f;
        // The rotation happens about the compass centre, so the needle spins in place.
        gfx.m_280168_().m_252880_(centerX, centerY, 0);

        // Rotate around the Z axis (pointing at the screen) using the calculated angle
        gfx.m_280168_().m_252781_(Axis.f_252403_.m_252977_(currentAngle));

        // Draw arrow (slightly smaller so rotation doesn't clip the corners)
        int arrowSize = (int)(compassSize * 0.7);
        // The needle is (int)(64 * 0.7) = 44 pixels, drawn centred on the pivot.
        gfx.m_280163_(TEXTURE_COMPASS_ARROW,-arrowSize/2, -arrowSize/2, 0, 0, arrowSize, arrowSize, arrowSize, arrowSize);

        gfx.m_280168_().m_85849_();

        // 4. Tooltip (Adds a subtle flavor text)
        if (mouseX >= compassX && mouseX <= compassX + compassSize &&
                mouseY >= compassY && mouseY <= compassY + compassSize) {
            // Flavour tooltip, shown only while hovering the compass square.
            gfx.m_280557_(this.f_96547_, Component.m_237113_("Magnetic Anomaly Detected").m_130944_(net.minecraft.ChatFormatting.GRAY, net.minecraft.ChatFormatting.ITALIC), mouseX, mouseY);
        }
    }

    /**
     * Drops every region texture and all pending and running work, and bumps cacheGeneration so
     * builds already running are discarded when they finish. Clearing visibleStructuresMapped and
     * visibleStructures makes the next builds re-collect structures under the current filters;
     * savedStructures is kept.
     */
    public void invalidateMapCache() {
        // Release all region textures and clear caches
        for (RegionTexture rt : regionCache.values()) {
            rt.close(f_96541_.m_91097_());
        }
        regionCache.clear();
        regionsBuilding.clear();
        pendingUploads.clear();
        cacheGeneration++;
        visibleStructuresMapped.clear();
        visibleStructures.clear();
        biomeCache.clear();
    }

    // Info panel text cache
    private int lastCursorX = Integer.MIN_VALUE;
    /**
     * The MIN_VALUE cursor and -1 zoom sentinels make the first renderInfoPanel call build all
     * cached strings.
     */
    private int lastCursorZ = Integer.MIN_VALUE;
    private int lastCursorY = Integer.MIN_VALUE;
    private float lastZoom = -1.0f;
    private String cachedCoordText;
    private String cachedChunkText;
    private String cachedRegionText;
    private String cachedZoomText;

    // Global structure tracking
    //  Global, thread-safe Set of looted structure IDs.
    private final Set<String> globallyLootedIdsCache = ConcurrentHashMap.newKeySet();
    /**
     * Packed chunk keys whose structures were already collected in this cache generation.
     */
    private final Set<Long> visibleStructuresMapped = ConcurrentHashMap.newKeySet();
    /**
     * Structures the filters currently allow. Set membership follows RenderedStructure's
     * position-based equals.
     */
    private final Set<RenderedStructure> visibleStructures = ConcurrentHashMap.newKeySet();
    /**
     * Every structure seen or loaded, keyed by position, with its looted flag; persisted as
     * structuresData.
     */
    public final Map<BlockPos, RenderedStructure> savedStructures = new ConcurrentHashMap<>();
    /**
     * Biome per id, filled by build threads and cleared on invalidation.
     */
    Map<ResourceLocation, Biome> biomeCache = new ConcurrentHashMap<>();
    /**
     * Every known structure id, filled from the server registry, chunk data and saved configs. It
     * is persisted as knownStructures and cleared when the screen closes.
     */
    public static final Set<String> GAME_STRUCTURES = ConcurrentHashMap.newKeySet();
    public static final Map<String, List<String>> DIMENSION_STRUCTURES = new ConcurrentHashMap<>();

    // Region texture cache and async build pipeline
    private final ConcurrentHashMap<Long, RegionTexture> regionCache = new ConcurrentHashMap<>();
    /**
     * Filled by background builds and drained on the render thread, which is the only place
     * textures are created and uploaded.
     */
    private final ConcurrentLinkedQueue<RegionBuildResult> pendingUploads = new ConcurrentLinkedQueue<>();
    /**
     * Region keys with a build queued or running; checked before queuing another.
     */
    private final Set<Long> regionsBuilding = ConcurrentHashMap.newKeySet();
    /**
     * Captured by each queued build and compared when its result is uploaded.
     */
    private int cacheGeneration; // bumped by invalidateMapCache, so builds started before it are dropped
    /**
     * Static pool of four daemon threads at lowest priority, shared by all screen instances;
     * daemon threads do not keep the JVM alive.
     */
    private static final ExecutorService MAP_EXECUTOR = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "MapRegion-Builder");
        t.setDaemon(true);
        t.setPriority(1);
        return t;
    });
    /**
     * Rarity colour per structure id, filled by updateGloballyLootedCache.
     */
    private final Map<String, Integer> structureRarityCache = new ConcurrentHashMap<>();
    private final List<MissingRegion> missingList = new ArrayList<>();

    //THIS METHOD ONLY RUNS WHEN A STRUCTURE STATE CHANGES! NOT WHEN ZOOMING!
    public void updateGloballyLootedCache() {
        //  Clear the caches before rebuilding them
        this.globallyLootedIdsCache.clear();
        this.structureRarityCache.clear();

        // Rarity is each id's share of all saved structures, and total is at least 1 to avoid
        // division by zero. For example 3 of 1000 is 0.3%, which getRarityColor colours gold.
        int total = Math.max(1, this.savedStructures.size());
        Map<String, Integer> counts = new HashMap<>();

        for (RenderedStructure rs : this.savedStructures.values()) {
            //increment once per instance of that ID
            counts.put(rs.data.id(), counts.getOrDefault(rs.data.id(), 0) + 1);

            // A single looted instance is enough to mark the whole id as globally looted.
            if (rs.looted) {
                this.globallyLootedIdsCache.add(rs.data.id());
            }
        }

        //  Calculate the color so we don't have to do this at runtime!
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            this.structureRarityCache.put(entry.getKey(), MapScreen.getRarityColor(entry, total));
        }
    }

    /**
     * Right-click menu with items laid out every 20 pixels. Its two constructors build either the
     * map-location menu or the waypoint menu.
     */
    private static class ContextMenu {
        /**
         * width starts at 130 and grows in render to fit the widest item plus 20 pixels.
         */
        private int x, y, width = 130;
        private final int height;
        private final List<MenuItem> items = new ArrayList<>();
        private final MapScreen mapScreen;

        /**
         * Builds items for a map location. Which items appear depends on the hovered structure id
         * and biome id captured from the screen, on admin permission, on the local ping, and on a
         * pending region delete.
         */
        public ContextMenu(int screenX, int screenY, int worldX, int worldZ, MapScreen mapScreen) {
            this.mapScreen = mapScreen;
            // The initial position is kept inside the screen with a 10-pixel margin; render
            // re-clamps once the final size is known.
            this.x = Math.min(screenX, mapScreen.f_96543_ - width - 10);
            this.y = Math.min(screenY, mapScreen.f_96544_ - 100);
            if (this.y < 10) this.y = 10;

            // Grab our saved IDs
            String biomeID = mapScreen.cursorBiomeID;
            String structID = mapScreen.cursorStructureID;

            //Fetch Y if synced, otherwise default to 100
            int wY = 100;
            // Height for new waypoints and copied coordinates comes from chunk data, with 100 when
            // the chunk is missing and the overworld wrap for values above 192.
            MapChunkData data = ClientMapStorage.getChunkData(worldX >> 4, worldZ >> 4, MapScreen.mapMode);
            if (data != null) {
                wY = data.heightmap[(worldZ & 15) * 16 + (worldX & 15)] & 0xFF;
                if (wY > 192 && ClientMapStorage.currentDimension != null && ClientMapStorage.currentDimension.m_135782_().m_135815_().equals("overworld"))
                    wY -= 256;
            }
            final int finalY = wY;

            items.add(new MenuItem("§a+ Add Waypoint", () -> {
                Waypoint wp = new Waypoint(worldX, finalY, worldZ, "Waypoint " + (MapScreen.waypoints.size() + 1));
                mapScreen.f_96541_.m_91152_(new WaypointScreens.WaypointEditScreen(mapScreen, wp));
                mapScreen.contextMenu = null;
            }));

            //  DYNAMIC CLEAR MARKER BUTTON
            UUID myId = mapScreen.f_96541_.f_91074_.m_20148_();
            // Clear Marker appears only when the local player has a ping.
            if (MapScreen.playerPings.containsKey(myId)) {
                items.add(new MenuItem("§c✕ Clear Marker", () -> {
                    //Ask the server to remove this player's ping
                    Networking.INSTANCE.sendToServer(new C2SPingPacket(0, 0, 0, "", true, 0, (byte) 1));
                    mapScreen.contextMenu = null;
                }));
            }
            // With no structure hovered the menu offers navigation. With one hovered, admins get
            // Edit Structure here and everyone gets the structure items further down.
            boolean noStructureHovered = structID.equals("0");
            if (noStructureHovered) {
                items.add(new MenuItem("§e✦ Go to Player", () -> {
                    if (mapScreen.f_96541_.f_91074_ != null) {
                        mapScreen.navigateTo((int)mapScreen.f_96541_.f_91074_.m_20185_(), (int)mapScreen.f_96541_.f_91074_.m_20189_());
                        // navigateTo turns following off, so it is turned back on after the jump.
                        mapScreen.followPlayer = true;
                        mapScreen.followButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Unfollow")));
                    }
                    mapScreen.contextMenu = null;
                }));

                items.add(new MenuItem("§a➤ Go to Anchor Region", () -> {
                    try {
                        // Invalid numbers throw and are ignored, which leaves the camera where it
                        // is; the menu closes either way.
                        mapScreen.savedAnchorRx = Integer.parseInt(mapScreen.regionRxBox.m_94155_().trim());
                        mapScreen.savedAnchorRz = Integer.parseInt(mapScreen.regionRzBox.m_94155_().trim());
                        // Centers on the middle block of the anchor region, rx * 512 + 256.
                        mapScreen.navigateTo(mapScreen.savedAnchorRx * 512 + 256, mapScreen.savedAnchorRz * 512 + 256);
                        mapScreen.saveConfig();
                    } catch (Exception ignored) {}
                    mapScreen.contextMenu = null;
                }));
            } else if (mapScreen.f_96541_.f_91074_ != null && mapScreen.f_96541_.f_91074_.m_20310_(2)) {
                items.add(new MenuItem("§e✎ Edit Structure", () -> {
                    StructureSpawnEditorScreen editor = new StructureSpawnEditorScreen(mapScreen);
                    editor.setInitialSearch(structID);
                    mapScreen.f_96541_.m_91152_(editor);
                    mapScreen.contextMenu = null;
                }));
            }

            // Copies 'x y z' using the height found above.
            items.add(new MenuItem("§7⎘ Copy Coords", () -> {
                mapScreen.f_96541_.f_91068_.m_90911_(worldX + " " + finalY + " " + worldZ);
                mapScreen.contextMenu = null;
            }));

            if (!noStructureHovered) {
                // Finds the hovered structure again from the position where the menu opened, using
                // hit boxes from the last frame.
                RenderedStructure hoveredStruct = null;
                for (RenderedStructure rs : mapScreen.visibleStructures) {
                    if (rs.isHovered(screenX, screenY)) { hoveredStruct = rs; break; }
                }
                final RenderedStructure fStruct = hoveredStruct;

                if (fStruct != null) {
                    // Toggles the looted flag, stores the entry, refreshes the global looted and
                    // rarity caches, and saves.
                    items.add(new MenuItem(fStruct.looted ? "§8✕ Mark Unexplored" : "§e✓ Mark Explored", () -> {
                        fStruct.looted = !fStruct.looted;
                        mapScreen.savedStructures.put(fStruct.data.pos(), fStruct);
                        mapScreen.updateGloballyLootedCache();
                        mapScreen.saveConfig();
                        mapScreen.contextMenu = null;
                    }));
                }

                items.add(new MenuItem("§d⎘ Copy Structure ID", () -> {
                    mapScreen.f_96541_.f_91068_.m_90911_(structID);
                    mapScreen.contextMenu = null;
                }));
                //  TOGGLE RENDER ONLY LOGIC
                if (mapScreen.renderOnlyStructureId != null && mapScreen.renderOnlyStructureId.equals(structID)) {
                    items.add(new MenuItem("§b◉ Disable Render Only", () -> {
                        mapScreen.renderOnlyStructureId = null;
                        mapScreen.contextMenu = null;
                    }));
                } else {
                    items.add(new MenuItem("§b◎ Render Only This", () -> {
                        mapScreen.renderOnlyStructureId = structID;
                        mapScreen.contextMenu = null;
                    }));
                }
                // Family hide adds a non-strict filter for the id minus its last underscore
                // segment; invalidation makes the builds re-collect visible structures.
                items.add(new MenuItem("§c⊘ Hide Structure (Family)", () -> {
                    //  Use getFamilyId to hide every variant of this structure
                    mapScreen.addStructureFilter(mapScreen.getFamilyId(structID), false, false);
                    mapScreen.invalidateMapCache();
                    mapScreen.contextMenu = null;
                }));
                // Exact hide adds a strict filter for this id only.
                items.add(new MenuItem("§c⊘ Hide Structure (Exact)", () -> {
                    // .strict = true so it only hides this one variant!
                    mapScreen.addStructureFilter(structID, false, true);
                    mapScreen.invalidateMapCache();
                    mapScreen.contextMenu = null;
                }));

            } else {
                if (!biomeID.equals("0")) {
                    items.add(new MenuItem("§b⎘ Copy Biome ID", () -> {
                        mapScreen.f_96541_.f_91068_.m_90911_(biomeID);
                        mapScreen.contextMenu = null;
                    }));
                }
                // Region indices come from >> 9, so negative coordinates fall in negative regions.
                int rX = worldX >> 9; int rZ = worldZ >> 9;
                // Two-step delete: the first pick stores the start region, and the second builds
                // the range message and asks for confirmation.
                if (mapScreen.pendingDeleteRx == null) {
                    items.add(new MenuItem("§c✗ Delete Region (Start)", () -> {
                        mapScreen.pendingDeleteRx = rX; mapScreen.pendingDeleteRz = rZ;
                        mapScreen.contextMenu = null;
                        if (mapScreen.f_96541_.f_91074_ != null) {
                            mapScreen.f_96541_.f_91074_.m_5661_(Component.m_237113_("§aSelected region start: r." + rX + "." + rZ + ". Right-click end region."), true);
                        }
                    }));
                } else {
                    items.add(new MenuItem("§c✗ Delete Region (End & Confirm)", () -> {
                        // Start and end are copied and the pending fields cleared before the
                        // dialog opens, so cancelling also ends the selection.
                        int startRx = mapScreen.pendingDeleteRx; int startRz = mapScreen.pendingDeleteRz;
                        mapScreen.pendingDeleteRx = null; mapScreen.pendingDeleteRz = null;
                        mapScreen.contextMenu = null;
                        String msg = (startRx == rX && startRz == rZ) ? "§eDelete region r." + rX + "." + rZ + " locally?" : "§eDelete regions from r." + startRx + "." + startRz + " to r." + rX + "." + rZ + " locally?";
                        // Deletes the stored client regions for the viewed dimension, the dummy
                        // one if set, then invalidates so tiles rebuild.
                        mapScreen.showConfirmation(msg, () -> {
                            int count = ClientMapStorage.deleteRegions(ClientMapStorage.dummyDimension != null ? ClientMapStorage.dummyDimension : ClientMapStorage.currentDimension, startRx, startRz, rX, rZ);
                            mapScreen.invalidateMapCache();
                            if (mapScreen.f_96541_.f_91074_ != null) mapScreen.f_96541_.f_91074_.m_5661_(Component.m_237113_("§cDeleted " + count + " client region(s)."), true);
                        });
                    }));
                    items.add(new MenuItem("§7✕ Cancel Delete Selection", () -> {
                        mapScreen.pendingDeleteRx = null; mapScreen.pendingDeleteRz = null;
                        mapScreen.contextMenu = null;
                    }));
                }
            }

            // Height is 20 pixels per item plus 10 pixels of padding.
            this.height = items.size() * 20 + 10;
        }
        /**
         * Menu for a waypoint under the cursor.
         */
        public ContextMenu(int screenX, int screenY, Waypoint waypoint, MapScreen mapScreen) {
            this.mapScreen = mapScreen;
            this.x = Math.min(screenX, mapScreen.f_96543_ - width - 10);
            this.y = Math.min(screenY, mapScreen.f_96544_ - 100);
            if (this.y < 10) this.y = 10;
            items.add(new MenuItem("§e✎ Edit Waypoint", () -> { mapScreen.f_96541_.m_91152_(new WaypointScreens.WaypointEditScreen(mapScreen, waypoint)); mapScreen.contextMenu = null; }));
            items.add(new MenuItem("§b☰ Waypoint Manager", () -> { mapScreen.f_96541_.m_91152_(new WaypointScreens.WaypointManagerScreen(mapScreen)); mapScreen.contextMenu = null; }));
            items.add(new MenuItem("§a➤ Go to Waypoint", () -> { mapScreen.navigateTo(waypoint.x, waypoint.z); mapScreen.contextMenu = null; }));
            // Copies 'x, z' without the height, unlike the map menu.
            items.add(new MenuItem("§7⎘ Copy Coords", () -> { mapScreen.f_96541_.f_91068_.m_90911_(waypoint.x + ", " + waypoint.z); mapScreen.contextMenu = null; }));
            // Deletion goes through the confirmation dialog.
            items.add(new MenuItem("§c✗ Delete Waypoint", () -> { mapScreen.showConfirmation("§eDelete waypoint: " + waypoint.name + "?", () -> { mapScreen.removeWaypoint(waypoint); }); mapScreen.contextMenu = null; }));
            this.height = items.size() * 20 + 10;
        }

        /**
         * The width grows to fit the widest item, then the box is pulled back inside the screen
         * with a 5-pixel margin before drawing.
         */
        public void render(GuiGraphics gfx, int mouseX, int mouseY) {
            // Calculate width based on text width
            this.width = 130;
            for (var item : items) {
                int textWidth = 20 + Minecraft.m_91087_().f_91062_.m_92895_(item.text);
                if (textWidth > width) {
                    width = textWidth;
                }
            }

            // safety check for screen borders (prevents cutting off)
            x = Math.min(x, mapScreen.f_96543_ - width - 5);
            y = Math.min(y, mapScreen.f_96544_ - height - 5);

            //support for background and shadow
            gfx.m_280509_(x - 2, y - 2, x + width + 2, y + height + 2, 0xFF101010); // Outline
            gfx.m_280509_(x, y, x + width, y + height, 0xF02A2A2A); // Background

            //draw items
            for (int i = 0; i < items.size(); i++) {
                // Item i occupies y + 5 + i * 20 down to 18 pixels below that; click uses the same
                // rows.
                int itemY = y + 5 + i * 20;
                boolean hovered = mouseX >= x && mouseX <= x + width && mouseY >= itemY && mouseY <= itemY + 18;

                //custom hover color
                if (hovered) {
                    gfx.m_280509_(x+1, itemY, x + width-1, itemY + 18, 0x60FFFFFF); // Slightly stronger hover
                }

                // Clean text with proper alignment
                gfx.m_280056_(Minecraft.m_91087_().f_91062_, items.get(i).text, x + 8, itemY + 5, 0xFFFFFFFF, false);
            }
        }

        public boolean isInside(int mouseX, int mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * Only the row is checked, because the caller has already confirmed the point is inside. A
         * click in the padding returns false and leaves the menu open.
         */
        public boolean click(int mouseY) {
            for (int i = 0; i < items.size(); i++) {
                int itemY = y + 5 + i * 20;
                if (mouseY >= itemY && mouseY <= itemY + 18) {
                    items.get(i).action.run();
                    return true;
                }
            }
            return false;
        }

        /**
         * Label text and action for one row.
         */
        private record MenuItem(String text, Runnable action) {
        }
    }

    /**
     * Mouse press priority: confirmation dialog, then context menu, then widgets, then the map
     * itself, where a left press starts a drag and a right press opens a menu.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        //  Block background map clicks if a confirmation dialog is open
        if (pendingConfirmation != null) {
            // Same layout as renderConfirmationDialog, including the wrapped-text offset
            int panelWidth = 280;
            // Repeats the dialog layout, wrapped text height included, so the hit areas match the
            // drawn buttons.
            int extra = this.f_96547_.m_92920_(confirmationMessage, panelWidth - 7);
            int panelHeight = 100 + extra;
            int panelX = (f_96543_ - panelWidth) / 2;
            int panelY = (f_96544_ - panelHeight) / 2;
            int btnY = panelY + extra + 72;

            //click the "Confirm" button
            if (mouseX >= panelX + 30 && mouseX <= panelX + 120 && mouseY >= btnY && mouseY <= btnY + 20) {
                // Confirm runs the stored action, then closes the dialog.
                pendingConfirmation.run();
                pendingConfirmation = null;
                confirmationMessage = null;
                return true;
            }
            //click the "Cancel" button
            if (mouseX >= panelX + 160 && mouseX <= panelX + 250 && mouseY >= btnY && mouseY <= btnY + 20) {
                pendingConfirmation = null;
                confirmationMessage = null;
                return true;
            }
            //  Swallow any other clicks so they don't hit the map underneath
            return true;
        }

        // While a menu is open it takes every press: a click outside only closes it, and a click
        // inside runs the row under the mouse.
        if (contextMenu != null) {
            if (!contextMenu.isInside((int) mouseX, (int) mouseY)) {
                contextMenu = null;
                return true;
            }
            return contextMenu.click((int) mouseY);
        }

        // This checks if you clicked EditBoxes or buttons
        // If it returns true, the click stops here!
        if (super.m_6375_(mouseX, mouseY, button)) {
            // Buttons and edit boxes take the click before the map does.
            return true;
        }

        // A left press starts a drag and switches to free camera.
        if (button == 0) {
            isDragging = true;
            followPlayer = false;  //  Break the lock
            followButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Follow")));
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            this.clickStartX = mouseX;
            this.clickStartY = mouseY;
            return true;
        } else if (button == 1) {
            //  Check right-click on ALL waypoints
            for (Waypoint wp : waypoints) {
                // A right click on a visible waypoint opens its menu; otherwise the map menu opens
                // at the cursor block from the last cursor update.
                if (!showWaypoints || wp.isHiddenByGroup) continue;
                if (Math.abs(mouseX - wp.lastScreenX) < 12 && Math.abs(mouseY - wp.lastScreenY + 7) < 18) {
                    contextMenu = new ContextMenu((int) mouseX, (int) mouseY, wp, this);
                    return true;
                }
            }
            //  Open surface context menu
            contextMenu = new ContextMenu((int) mouseX, (int) mouseY,cursorWorldX, cursorWorldZ, this);
            return true;
        }
        return false;
    }

    /**
     * Release turns the final drag step into momentum and treats a short left click as a ping
     * action.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        double dx = mouseX - lastMouseX;
        double dy = mouseY - lastMouseY;

        if (isDragging) {
            // Momentum is the last drag step in blocks, scaled by 0.3; for example a 10-pixel step
            // at zoom 2 gives -6 blocks per frame.
            momentumX = -dx * zoom * 0.3;
            momentumZ = -dy * zoom * 0.3;

        }
        double totalDragX = Math.abs(mouseX - this.clickStartX);
        double totalDragY = Math.abs(mouseY - this.clickStartY);
        //  Left-Click Handler (Smart Ping)
        if (button == 0 && isDragging && totalDragX < 5 && totalDragY < 5) {
            // Counts as a click if the mouse moved less than 5 pixels on both axes since the
            // press.
            UUID myId = f_96541_.f_91074_.m_20148_();
            TempMarker myPing = playerPings.get(myId);

            // Check if user clicked ON their existing ping to TOGGLE it off
            boolean isClickingPing = false;
            // Clicking within 12 pixels of the drawn local ping removes it instead of placing a
            // new one.
            if (myPing != null) {
                // Uses the screenX/screenY calculated in renderOverlays
                if (Math.abs(myPing.screenX - mouseX) < 12 && Math.abs(myPing.screenY - mouseY) < 12) {
                    isClickingPing = true;
                }
            }

            if (isClickingPing) {
                // USER CLICKED THEIR PING -> DELETE IT
                Networking.INSTANCE.sendToServer(new C2SPingPacket(0,0,0, "", true,0, (byte) 1));
            } else {
                // USER CLICKED EMPTY SPACE -> SAVE NEW PING
                int targetX = cursorWorldX;
                int targetZ = cursorWorldZ;
                // -64 is only a starting value; each branch below replaces it.
                int targetY = -64;
                boolean foundY = false;

                // Check if we clicked ON a Structure to save its exact center
                if (showStructures && zoom < 7) {
                    // A structure under the click supplies its own position, height included.
                    for (RenderedStructure rs : visibleStructures) {
                        if (rs.isHovered((int)mouseX, (int)mouseY)) {
                            targetX = rs.data.pos().m_123341_();
                            targetY = rs.data.pos().m_123342_();
                            targetZ = rs.data.pos().m_123343_();
                            foundY = true;
                            break;
                        }
                    }
                }

                // Check if we clicked ON a Waypoint to save its actual Y
                if (!foundY && showWaypoints) {
                    // Otherwise a waypoint under the click supplies its coordinates.
                    for (Waypoint wp : waypoints) {
                        if (wp.isHiddenByGroup) continue;
                        if (Math.abs(mouseX - wp.lastScreenX) < 12 && Math.abs(mouseY - wp.lastScreenY + 7) < 18) {
                            targetX = wp.x; targetY = wp.y; targetZ = wp.z; foundY = true;
                            break;
                        }
                    }
                }

                // If it wasn't a structure or waypoint, read the actual surface heightmap!
                if (!foundY) {
                    // Otherwise the height comes from chunk data with the usual overworld wrap, or
                    // is 100 when the chunk is missing.
                    MapChunkData data = ClientMapStorage.getChunkData(targetX >> 4, targetZ >> 4, mapMode);
                    if (data != null) {
                        targetY = data.heightmap[(targetZ & 15) * 16 + (targetX & 15)] & 0xFF;
                        //  Heights above 192 in the Overworld wrap around to negative Y
                        String dimPath = ClientMapStorage.currentDimension != null ? ClientMapStorage.currentDimension.m_135782_().m_135815_() : "";
                        if (targetY > 192 && dimPath.equals("overworld")) targetY -= 256;
                    } else {
                        targetY = 100; // Fallback if chunk isn't loaded
                    }
                }

                // No ping is sent while the current dimension is unknown.
                if (ClientMapStorage.currentDimension != null) {
                    String dimStr = ClientMapStorage.currentDimension.m_135782_().toString();
                    Networking.INSTANCE.sendToServer(new C2SPingPacket(targetX, targetY, targetZ, dimStr, false, 0, (byte) 1));
                }
            }
        }

        // The drag ends on release of any button.
        isDragging = false;
        return super.m_6348_(mouseX, mouseY, button);
    }
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Dragging moves the center opposite to the mouse, scaled by zoom, so the map stays under
        // the cursor; lastMouse is stored for the release step.
        if (isDragging) {
            centerX -= dragX * zoom;
            centerZ -= dragY * zoom;
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        //  MOUSE ZOOM: Find exactly what block is under the mouse BEFORE scaling
        double blocksPerPixel = zoom;
        // Zooms around the cursor: find the block under the mouse, change zoom, then move the
        // center so that block is under the mouse again.
        double viewWidthBlocks = f_96543_ * blocksPerPixel;
        double viewHeightBlocks = f_96544_ * blocksPerPixel;

        double minWorldX = centerX - (viewWidthBlocks / 2.0);
        double minWorldZ = centerZ - (viewHeightBlocks / 2.0);

        // Get the world coordinates of the cursor
        double cursorWorldX = minWorldX + ((mouseX / this.f_96543_) * viewWidthBlocks);
        // For example f_96543_ 800, zoom 1, centerX 0 and mouseX 600 put block 200 under the
        // cursor. Zooming in to 0.75 makes the view 600 wide, and centerX becomes 200 - 450 + 300
        // = 50.
        double cursorWorldZ = minWorldZ + ((mouseY / this.f_96544_) * viewHeightBlocks);

        float prevZoom = zoom;

        // Change the zoom level (direction: < 0 is zooming in, > 0 is zooming out in your mod)
        changeZoom(delta > 0 ? -1 : 1);

        // At a zoom limit the clamp leaves zoom unchanged, and the center stays put.
        if (prevZoom != zoom) {
            // Find out what the new view dimensions are with the new zoom level
            double newViewWidthBlocks = f_96543_ * zoom;
            double newViewHeightBlocks = f_96544_ * zoom;

            // Shift the camera center so that cursorWorldX/Z lands exactly under the mouse cursor again!
            centerX = cursorWorldX - ((mouseX / this.f_96543_) * newViewWidthBlocks) + (newViewWidthBlocks / 2.0);
            centerZ = cursorWorldZ - ((mouseY / this.f_96544_) * newViewHeightBlocks) + (newViewHeightBlocks / 2.0);
        }

        return true;
    }

    //keybinds
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {

        //  ESC to close context menu.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { // 256 is ESC
            // Escape closes an open context menu and stops there; otherwise it falls through to
            // the checks below.
            if (contextMenu != null) {
                contextMenu = null;
                return true; //  Close ONLY the menu
            }

        } else if (ClientEvents.OPEN_MAP_KEY.getKey().m_84873_() == keyCode) {
            // The open-map key closes the screen, and it is checked before edit-box focus and the
            // confirmation dialog.
            this.m_7379_();
            return true;
        }

        // Get the widget currently being focused
        if (this.m_7222_() instanceof EditBox) {
            // Let the EditBox separately handle all key presses
            return super.m_7933_(keyCode, scanCode, modifiers);
        }

        // Automatic Confirmation Key Handling
        if (pendingConfirmation != null) {
            // With a confirmation open, Y or Enter confirms and N or Escape cancels.
            if (keyCode == GLFW.GLFW_KEY_Y || keyCode == GLFW.GLFW_KEY_ENTER) { //Y or Enter
                pendingConfirmation.run();
                pendingConfirmation = null;
                confirmationMessage = null;
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_N || keyCode == GLFW.GLFW_KEY_ESCAPE) { //N or ESC
                pendingConfirmation = null;
                confirmationMessage = null;
                return true;
            }
            // Swallow all other keys while the dialog is open so they don't trigger map actions
            return true;
        }

        //  ALWAYS get the exact mouse position
        double mouseX = f_96541_.f_91067_.m_91589_() * this.f_96541_.m_91268_().m_85445_() / this.f_96541_.m_91268_().m_85443_();
        // Key events carry no mouse position, so the raw cursor coordinates are scaled into screen
        // coordinates using the ratios of the two window size pairs.
        double mouseY = f_96541_.f_91067_.m_91594_() * this.f_96541_.m_91268_().m_85446_() / this.f_96541_.m_91268_().m_85444_();

        // Modifier bits choose between alternate actions on C, W, H, R, B, S and Delete.
        boolean isCtrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean isShift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;

        // Search for a Waypoint underneath your mouse
        Waypoint hoveredWaypoint = null;
        // The hovered waypoint and structure are found with the same hit tests the mouse handlers
        // use.
        if (showWaypoints) {
            for (Waypoint wp : waypoints) {
                if (wp.isHiddenByGroup) continue;
                if (Math.abs(mouseX - wp.lastScreenX) < 12 && Math.abs(mouseY - wp.lastScreenY + 7) < 18) {
                    hoveredWaypoint = wp;
                    break;
                }
            }
        }

        // Search for a Structure underneath your mouse
        RenderedStructure hoveredStruct = null;
        if (showStructures && zoom < 7) {
            for (RenderedStructure rs : visibleStructures) {
                if (rs.isHovered((int) mouseX, (int) mouseY)) {
                    hoveredStruct = rs;
                    break;
                }
            }
        }

        switch (keyCode) {
            //1. ZOOM CONTROLS (+, -, arrows, Numpad)
            case GLFW.GLFW_KEY_MINUS: case GLFW.GLFW_KEY_DOWN: case GLFW.GLFW_KEY_KP_SUBTRACT: // Zoom Out (-, Down, Numpad -)
                // Minus, Down and keypad minus zoom out; equals, Up and keypad plus zoom in.
                // Neither anchors on the cursor the way the scroll wheel does.
                changeZoom(1); return true;
            case GLFW.GLFW_KEY_EQUAL: case GLFW.GLFW_KEY_UP: case GLFW.GLFW_KEY_KP_ADD: // Zoom In (=, Up, Numpad +)
                changeZoom(-1); return true;

            // --- MOVEMENT & CAMERA ---
            case GLFW.GLFW_KEY_F: // 'F' : Toggle Follow Player
                followPlayer = !followPlayer;
                saveConfig();
                if (followButton != null) followButton.m_257544_(Tooltip.m_257550_(Component.m_237113_(followPlayer ? "Unfollow" : "Follow")));
                return true;

            case GLFW.GLFW_KEY_C: // 'C' : Recenter / Copy coordinates
                // Ctrl+C copies 'x y z', with 100 for an unknown height; plain C recenters and
                // follows.
                if (isCtrl) {
                    f_96541_.f_91068_.m_90911_(cursorWorldX + " " + (cursorWorldY == -999 ? 100 : cursorWorldY) + " " + cursorWorldZ);
                    if (f_96541_.f_91074_ != null) f_96541_.f_91074_.m_5661_(Component.m_237113_("§aCopied coordinates to clipboard: " + cursorWorldX + ", " + cursorWorldZ), true);
                } else {
                    followPlayer = true;
                    if (f_96541_.f_91074_ != null) {
                        centerX = f_96541_.f_91074_.m_20185_();
                        centerZ = f_96541_.f_91074_.m_20189_();
                    }
                    if (followButton != null) followButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Unfollow")));
                }
                return true;

            // --- WAYPOINTS & STRUCTURES ---
            case GLFW.GLFW_KEY_N: // 'N' : Add Waypoint (At mouse cursor exact location)
            case GLFW.GLFW_KEY_INSERT: { // Insert key
                //  We use cursorWorldX and cursorWorldZ so the waypoint goes EXACTLY under the mouse!
                Waypoint newWp = new Waypoint(cursorWorldX, cursorWorldY == -999 ? 100 : cursorWorldY, cursorWorldZ, "Waypoint " + (waypoints.size() + 1));
                // N or Insert opens the edit screen for a new waypoint at the cursor block, named
                // after the next list position.
                f_96541_.m_91152_(new WaypointScreens.WaypointEditScreen(this, newWp));
                return true;
            }

            case GLFW.GLFW_KEY_E: // 'E' : Edit hovered waypoint, or open the spawn editor for the hovered structure (admin)
                // E edits a hovered waypoint first; only when there is none does it open the spawn
                // editor for a hovered structure, and only for admins.
                if (hoveredWaypoint != null) {
                    f_96541_.m_91152_(new WaypointScreens.WaypointEditScreen(this, hoveredWaypoint));
                } else if (hoveredStruct != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.m_20310_(2)) {
                    StructureSpawnEditorScreen editor = new StructureSpawnEditorScreen(this);
                    editor.setInitialSearch(hoveredStruct.data.id());
                    f_96541_.m_91152_(editor);
                }
                return true;

            case GLFW.GLFW_KEY_X: // 'X' : Toggle Explored status on hovered Structure
                // X toggles looted on the hovered structure, refreshes the caches, saves, and
                // shows a message.
                if (hoveredStruct != null) {
                    hoveredStruct.looted = !hoveredStruct.looted;
                    savedStructures.put(hoveredStruct.data.pos(), hoveredStruct);
                    updateGloballyLootedCache();
                    saveConfig();
                    if (f_96541_.f_91074_ != null) {
                        f_96541_.f_91074_.m_5661_(Component.m_237113_(hoveredStruct.looted ? "§aMarked as Explored" : "§cMarked as Unexplored"), true);
                    }
                }
                return true;

            case GLFW.GLFW_KEY_W: // 'W' : Toggle waypoints (Ctrl: in-world waypoints)
                // Ctrl+W toggles in-world waypoints; plain W toggles map waypoints.
                if (isCtrl) {
                    //flip the in world waypoints on or off
                    showInWorldWaypoints = !showInWorldWaypoints;
                    saveConfig();
                    //update the tooltip
                    if (inWorldWpBtn != null) inWorldWpBtn.m_257544_(Tooltip.m_257550_(Component.m_237113_(showInWorldWaypoints ? "Hide World Waypoints" : "Show World Waypoints")));
                } else {
                    showWaypoints = !showWaypoints;
                    saveConfig();
                    if (hidWayButton != null) hidWayButton.m_257544_(Tooltip.m_257550_(Component.m_237113_(showWaypoints ? "Hide Waypoints" : "Show Waypoints")));
                }
                return true;

            // --- UI TOOLS & OVERLAYS ---
            case GLFW.GLFW_KEY_1: // '1' : Map Switcher
                f_96541_.m_91152_(new MapSwitcherScreen(this));
                return true;
            case GLFW.GLFW_KEY_2: // '2' : Waypoint Manager
                f_96541_.m_91152_(new WaypointScreens.WaypointManagerScreen(this));
                return true;
            case GLFW.GLFW_KEY_H: // 'H' : Hide hovered structure (Ctrl exact, Shift family) / Toggle player highlight
                // Ctrl+H hides the exact structure and Shift+H its family; without a hovered
                // structure, H toggles player highlight.
                if (isCtrl && hoveredStruct != null) {
                    addStructureFilter(hoveredStruct.data.id(), false, true);
                    invalidateMapCache();
                } else if (isShift && hoveredStruct != null) {
                    addStructureFilter(getFamilyId(hoveredStruct.data.id()), false, false);
                    invalidateMapCache();
                } else {
                    highlightPlayers = !highlightPlayers;
                    saveConfig();
                    if (highlightBtn != null) highlightBtn.m_257544_(Tooltip.m_257550_(Component.m_237113_(highlightPlayers ? "Disable Players Highlight" : "Enable Players Highlight")));
                }
                return true;
            case GLFW.GLFW_KEY_J: // 'J' : Toggle Player Icon
                // Same cycle as the player icon button, but saved.
                playerIconIndex++;
                if(playerIconIndex > 3) playerIconIndex = 0;
                saveConfig();
                if (playerButton != null) playerButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Player Icon Type : " + (playerIconIndex + 1))));
                return true;

            // Same player cycle as the Cycle Players button.
            case GLFW.GLFW_KEY_P: { // 'P' : Cycle Players
                List<S2CPlayerSyncPacket.PlayerData> list = new ArrayList<>();
                String currentDim = ClientMapStorage.currentDimension != null ? ClientMapStorage.currentDimension.m_135782_().toString() : "";
                for (S2CPlayerSyncPacket.PlayerData p : ClientMapStorage.TRACKED_PLAYERS.values()) {
                    if (p.dimension.equals(currentDim)) list.add(p);
                }

                if (!list.isEmpty()) {
                    targetPlayerIndex = (targetPlayerIndex + 1) % list.size();
                    S2CPlayerSyncPacket.PlayerData target = list.get(targetPlayerIndex);

                    centerX = target.x;
                    centerZ = target.z;
                    followPlayer = false; // Break the player lock

                    if (followButton != null) {
                        followButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Follow " + target.name)));
                    }
                }

                return true;
            }
            case GLFW.GLFW_KEY_G: // 'G' : Toggle Grid
                showGrid = !showGrid;
                saveConfig();
                if (gridButton != null) gridButton.m_257544_(Tooltip.m_257550_(Component.m_237113_(showGrid ? "Hide Grid" : "Show Grid")));
                return true;

            case GLFW.GLFW_KEY_K: // 'K' : Toggle Cache
                // Same cache ladder as the button, saved after each step.
                if (cacheLimit == 32) { cacheLimit = 64; }
                else if (cacheLimit == 64) { cacheLimit = 128; }
                else if (cacheLimit == 128) { cacheLimit = 256; }
                else if (cacheLimit == 256) { cacheLimit = 512; }
                else if (cacheLimit == 512) { cacheLimit = 1024; }
                else if (cacheLimit == 1024) { cacheLimit = 2048; }
                else if (cacheLimit == 2048) { cacheLimit = 3072; }
                else if (cacheLimit == 3072) { cacheLimit = 4096; }
                else if (cacheLimit == 4096) { cacheLimit = 32; }
                saveConfig();
                if (cacheLimitButton != null) cacheLimitButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Cache Limit : " + cacheLimit)));
                return true;

            case GLFW.GLFW_KEY_R: // 'R' : Toggle Render Type (Shift on a structure: Render Only)
                // Shift+R toggles render-only for the hovered structure id; plain R cycles
                // renderCode and rebuilds tiles.
                if (isShift && hoveredStruct != null) {
                    // Shift + R for Render Only
                    if (renderOnlyStructureId != null && renderOnlyStructureId.equals(hoveredStruct.data.id())) {
                        renderOnlyStructureId = null; // Turn off
                    } else {
                        renderOnlyStructureId = hoveredStruct.data.id(); // Turn on
                    }
                } else {
                    // Regular R for Render Type
                    renderCode++;
                    if(renderCode > 3) renderCode = 0;
                    saveConfig();
                    if (mapRenderButton != null) mapRenderButton.m_257544_(Tooltip.m_257550_(Component.m_237113_((renderCode == 0) ? "Render Type : Full" : renderCode == 1 ? "Render Type : Biome Tint" : renderCode == 2 ? "Render Type : Depth" : "Render Type : None")));
                    invalidateMapCache();
                }
                return true;
            case GLFW.GLFW_KEY_Y: // 'Y' : Toggle Global Explored
                // Y reaches this case only when no confirmation is open; with one open, Y confirms
                // instead.
                this.globalLootRendering = !this.globalLootRendering;
                this.saveConfig();
                if (this.globalLootBtn != null) {
                    String exploredNote = "mark any Explored structures ID as explored, this is render only";
                    this.globalLootBtn.m_257544_(Tooltip.m_257550_(Component.m_237113_(this.globalLootRendering ? "Disable Global Explored Rendering\n"+exploredNote : "Enable Global Explored Rendering\n"+exploredNote)));
                }
                return true;

            case GLFW.GLFW_KEY_L: // 'L' : Toggle structure labels
                this.showStructureLabels = !this.showStructureLabels;

                this.saveConfig();
                if (this.labelBtn != null) {
                    this.labelBtn.m_257544_(Tooltip.m_257550_(Component.m_237113_(this.showStructureLabels ? "Hide Structure Labels" : "Show Structure Labels")));
                }
                return true;

            case GLFW.GLFW_KEY_B: // 'B' : Copy Biome ID / Cycle Structure Bypass
                // Ctrl+B copies the cursor biome id; plain B cycles the structure mode and
                // rebuilds tiles.
                if (isCtrl) {
                    f_96541_.f_91068_.m_90911_(this.cursorBiomeID);
                    if (f_96541_.f_91074_ != null) f_96541_.f_91074_.m_5661_(Component.m_237113_("§bCopied Biome ID to clipboard!"), true);
                } else {
                    structureRenderMode = (byte) ((structureRenderMode + 1) % 5);
                    saveConfig();
                    invalidateMapCache(); // Must invalidate so it re-fetches with the new mode
                    if (structureModeBtn != null) structureModeBtn.m_257544_(Tooltip.m_257550_(Component.m_237113_(getStructureModeTooltip())));
                }
                return true;

            case GLFW.GLFW_KEY_S: // 'S' : Copy Structure ID / Toggle Structures
                // Ctrl+S copies the hovered structure id. Otherwise S toggles structures, and that
                // includes Ctrl+S with nothing hovered.
                if (isCtrl && hoveredStruct != null) {
                    f_96541_.f_91068_.m_90911_(hoveredStruct.data.id());
                    if (f_96541_.f_91074_ != null) f_96541_.f_91074_.m_5661_(Component.m_237113_("§dCopied Structure ID to clipboard!"), true);
                } else {
                    showStructures = !showStructures;
                    saveConfig();
                    if (hidStrucButton != null) hidStrucButton.m_257544_(Tooltip.m_257550_(Component.m_237113_(showStructures ? "Hide Structures" : "Show Structures")));
                }
                return true;

            case GLFW.GLFW_KEY_V: // 'V' : Switch Map Mode
                // Same mode cycle and cache clearing as the mode button.
                mapMode = (byte) ((mapMode + 1) % 3);

                saveConfig();
                invalidateMapCache();
                ClientCaveMapper.clearPlayerQueue();
                ClientMapStorage.PLAYER_LAYER_CACHE.clear();

                // We use the helper method here so it says "Mode: ..." dynamically.
                if (modeBtn != null) modeBtn.m_257544_(Tooltip.m_257550_(Component.m_237113_(getModeTooltip())));
                return true;

            // --- REGIONS & MANUAL ---
            case GLFW.GLFW_KEY_O: // 'O' : Toggle Anchor Panel
                // Same toggle as the anchor panel button.
                showAnchorPanel = !showAnchorPanel;
                if (regionRxBox != null) regionRxBox.f_93624_ = showAnchorPanel;
                if (regionRzBox != null) regionRzBox.f_93624_ = showAnchorPanel;
                return true;

            case GLFW.GLFW_KEY_ENTER: // Enter
            case GLFW.GLFW_KEY_KP_ENTER: // Numpad Enter
                // Enter jumps to a hovered waypoint, or else to the anchor region typed into the
                // visible panel; bad numbers are ignored.
                if (hoveredWaypoint != null) {
                    navigateTo(hoveredWaypoint.x, hoveredWaypoint.z);
                } else if (showAnchorPanel && regionRxBox != null && regionRzBox != null) {
                    try {
                        savedAnchorRx = Integer.parseInt(regionRxBox.m_94155_().trim());
                        savedAnchorRz = Integer.parseInt(regionRzBox.m_94155_().trim());
                        navigateTo(savedAnchorRx * 512 + 256, savedAnchorRz * 512 + 256);
                        saveConfig();
                    } catch (Exception ignored) {}
                }
                return true;
            case GLFW.GLFW_KEY_F1: // 'F1' : Show Server Manual
                f_96541_.m_91152_(new MapManualScreen(this));
                return true;
            case GLFW.GLFW_KEY_3: // '3' : Structure Filter Manager
                f_96541_.m_91152_(new StructureManagerScreen(this));
                return true;
            case GLFW.GLFW_KEY_4: // '4' : Admin Spawn Editor
                if (f_96541_.f_91074_ != null && f_96541_.f_91074_.m_20310_(2)) {
                    f_96541_.m_91152_(new StructureSpawnEditorScreen(this));
                }
                return true;
            case GLFW.GLFW_KEY_F5: // F5: Force Refresh / Server Sync
                // Sync and index rebuild are skipped while previewing, as with their buttons.
                if (PreviewMapStorage.currentPreviewPath == null) {
                    ClientMapStorage.sendSyncRequest();
                }
                return true;

            case GLFW.GLFW_KEY_F8: // F8: Rebuild Client Index
                if (PreviewMapStorage.currentPreviewPath == null) {
                    ClientMapStorage.forceRebuild(this);
                }
                return true;
            case GLFW.GLFW_KEY_DELETE: // DELETE Key
                //Single Waypoint Deletion
                if (hoveredWaypoint != null) {
                    // Delete with a hovered waypoint asks for confirmation before removing it.
                    Waypoint targetWp = hoveredWaypoint;
                    showConfirmation("§eDelete waypoint: " + targetWp.name + "?", () -> this.removeWaypoint(targetWp));
                }
                //Region Deletion Tracker (Start & Finish)
                else if (isShift) {
                    // Shift+Delete marks region corners at the cursor block, using the same
                    // two-step flow as the context menu.
                    int rX = cursorWorldX >> 9; //  Uses exact mouse position!
                    int rZ = cursorWorldZ >> 9;

                    if (pendingDeleteRx == null) {
                        // First Shift+DEL: Just save the start and notify
                        pendingDeleteRx = rX;
                        pendingDeleteRz = rZ;
                        if (f_96541_.f_91074_ != null) f_96541_.f_91074_.m_5661_(Component.m_237113_("§aSelected region start: r." + rX + "." + rZ + ". Shift+Delete again to confirm end region."), true);
                    } else {
                        // Second Shift+DEL: ask for confirmation using the saved start region
                        final int startRx = pendingDeleteRx;
                        // The start is copied and the pending fields cleared before the dialog
                        // opens.
                        final int startRz = pendingDeleteRz;
                        pendingDeleteRx = null; pendingDeleteRz = null; //  Clear cache for next try

                        // Build the correct message based on if they selected 1 region or multiple
                        String msg = (startRx == rX && startRz == rZ)
                                ? "§eDelete region r." + rX + "." + rZ + " locally?"
                                : "§eDelete regions from r." + startRx + "." + startRz + " to r." + rX + "." + rZ + " locally?";

                        // On confirm, deletes the range in the viewed dimension and invalidates
                        // the cache.
                        showConfirmation(msg, () -> {
                            int count = ClientMapStorage.deleteRegions(ClientMapStorage.dummyDimension != null ? ClientMapStorage.dummyDimension : ClientMapStorage.currentDimension, startRx, startRz, rX, rZ);
                            invalidateMapCache();
                            if (f_96541_.f_91074_ != null) f_96541_.f_91074_.m_5661_(Component.m_237113_("§cDeleted " + count + " client region(s)."), true);
                        });
                    }
                }
                return true;
            case GLFW.GLFW_KEY_BACKSPACE: { // BACKSPACE Key: clears your ping
                // Backspace asks the server to clear the local ping, but only when one exists.
                UUID myId = f_96541_.f_91074_.m_20148_();
                if (playerPings.containsKey(myId)) {
                    Networking.INSTANCE.sendToServer(new C2SPingPacket(0,0,0, "", true, 0, (byte) 1));
                    if (f_96541_.f_91074_ != null) f_96541_.f_91074_.m_5661_(Component.m_237113_("§ePing Cleared!"), true);
                }
                return true;
            }
            default:
                // Unhandled keys go to the superclass.
                return super.m_7933_(keyCode, scanCode, modifiers);
        }
    }
    /**
     * Closing saves, releases textures, and clears the preview, the dummy dimension and the static
     * caches, so the next open starts from the live dimension.
     */
    @Override
    public void m_7379_() {
        saveConfig();
        invalidateMapCache();
        // Cleared so that the next open resolves live dimension paths again.
        PreviewMapStorage.setPreviewPath(null);
        ClientCaveMapper.clearPlayerQueue();
        ClientMapStorage.clearRenderCache();
        //   Clear the Map Market state when closing
        ClientMapStorage.setDummyDimension(null);
        //reset global caches as well
        GAME_STRUCTURES.clear();
        // Static and instance caches are emptied; GAME_STRUCTURES is refilled from the registry,
        // config or chunk data on the next open.
        visibleStructuresMapped.clear();
        FORMATTED_STRINGS_CACHE.clear();

        globallyLootedIdsCache.clear();
        structureRarityCache.clear();

        super.m_7379_();
    }
    // --- Getters and Setters ---
    public void addWaypoint(Waypoint wp) {
        // Adds the waypoint and saves at once.
        waypoints.add(wp);

        saveConfig();
    }

    /**
     * Removes the waypoint and its group membership, matched by coordinates, then saves.
     */
    public void removeWaypoint(Waypoint wp) {
        waypoints.remove(wp);
        for (WaypointScreens.WaypointGroup group : waypointGroups) {
            group.removeWaypoint(wp.x, wp.z);
        }
        saveConfig();
    }

    /**
     * Callers edit waypoint fields directly; this call only persists them.
     */
    public void updateWaypoint() {
        saveConfig();
    }

    /**
     * Returns the live static list, not a copy.
     */
    public List<Waypoint> getWaypoints() {
        return waypoints;
    }

    public List<WaypointScreens.WaypointGroup> getWaypointGroups() {
        return waypointGroups;
    }

    public void addWaypointGroup(WaypointScreens.WaypointGroup group) {
        waypointGroups.add(group);
        saveConfig();
    }

    public void removeWaypointGroup(WaypointScreens.WaypointGroup group) {
        waypointGroups.remove(group);
        saveConfig();
    }

    /**
     * Writes a waypoint straight into the surface-mode config of any dimension without an open
     * screen. It appends the waypoint, adds its x_z id to the group with the given name or to a
     * new group, saves, and reloads the static lists if that dimension is being viewed.
     */
    public static void addWaypointToConfig(ResourceKey<Level> dim, Waypoint wp, String groupName, int groupColor) {
        try {
            Path dir = ClientMapStorage.getDimensionDir(dim,(byte)0);
            if (!Files.exists(dir)) Files.createDirectories(dir);
            File file = dir.resolve(CONFIG_FILE_NAME).toFile();

            // Starts from the existing file or from an empty tag.
            CompoundTag tag = file.exists() ? NbtIo.m_128937_(file) : new CompoundTag();

            // 1. Add to main Waypoints list
            ListTag waypointList = tag.m_128425_("waypoints", 9) ? tag.m_128437_("waypoints", 10) : new ListTag();
            // The waypoints list is reused only when the key holds a list (type 9), and the new
            // entry is appended without any duplicate check.
            CompoundTag wpTag = new CompoundTag();
            wpTag.m_128405_("x", wp.x);
            wpTag.m_128405_("y", wp.y);
            wpTag.m_128405_("z", wp.z);
            wpTag.m_128359_("name", wp.name);
            wpTag.m_128405_("color", wp.color);
            wpTag.m_128356_("addedTime", wp.addedTime);
            waypointList.add(wpTag);
            tag.m_128365_("waypoints", waypointList);

            // 2. Add or update Groups list
            ListTag groupList = tag.m_128425_("waypointGroups", 9) ? tag.m_128437_("waypointGroups", 10) : new ListTag();
            // Groups are matched by name. A match receives the x_z id; otherwise a new visible
            // group with a random UUID id is created.
            boolean groupFound = false;
            for (int i = 0; i < groupList.size(); i++) {
                CompoundTag gTag = groupList.m_128728_(i);
                if (gTag.m_128461_("name").equals(groupName)) {
                    groupFound = true;
                    ListTag wpIdList = gTag.m_128437_("waypointIds", 8);
                    // Waypoint IDs use the x_z format
                    wpIdList.add(StringTag.m_129297_(wp.x + "_" + wp.z));
                    break;
                }
            }
            if (!groupFound) {
                CompoundTag newGroup = new CompoundTag();
                newGroup.m_128359_("id", UUID.randomUUID().toString());
                newGroup.m_128359_("name", groupName);
                newGroup.m_128405_("color", groupColor);
                newGroup.m_128379_("visible", true);
                ListTag wpIdList = new ListTag();
                wpIdList.add(StringTag.m_129297_(wp.x + "_" + wp.z));
                newGroup.m_128365_("waypointIds", wpIdList);
                groupList.add(newGroup);
            }
            tag.m_128365_("waypointGroups", groupList);

            NbtIo.m_128944_(tag, file);

            // 3. Reload memory if we are currently looking at this world
            ResourceKey<Level> viewedDim = ClientMapStorage.dummyDimension != null ? ClientMapStorage.dummyDimension : ClientMapStorage.currentDimension;
            // The viewed dimension is the dummy one if set, and memory is refreshed only when it
            // matches.
            if (viewedDim != null && viewedDim.equals(dim)) {
                loadStaticConfig(); // Instantly refresh the map visual!
            }
        } catch (Exception e) {
            ServerWorldMap_k.LOGGER.SendToLoggerInfo("Failed to inject waypoint to disk: " + e, ChatFormatting.RED);
        }
    }
    /**
     * A waypoint is hidden when any invisible group contains its coordinates; every flag is reset
     * first, so flags from earlier calls do not linger.
     */
    public void updateWaypointVisibility() {
        for (Waypoint wp : waypoints) {
            wp.isHiddenByGroup = false;
            for (WaypointScreens.WaypointGroup group : waypointGroups) {
                if (group.containsWaypoint(wp.x, wp.z) && !group.visible) {
                    wp.isHiddenByGroup = true;
                    break;
                }
            }
        }
    }

    /**
     * Opens the blocking dialog; the next confirm or cancel clears both fields.
     */
    public void showConfirmation(String message, Runnable action) {
        this.confirmationMessage = message;
        this.pendingConfirmation = action;
    }

    /**
     * One filter: an id, a visible flag, strict for exact-path matching or family matching
     * otherwise, and the time it was added.
     */
    public static class StructureFilter {
        public String id;
        public boolean visible;
        public boolean strict;
        public long addedTime;

        public StructureFilter(String id, boolean visible, boolean strict, long addedTime) {
            this.id = id;
            this.visible = visible;
            this.strict = strict;
            this.addedTime = addedTime;
        }
    }
    /**
     * A filter with the same exact id is updated in place instead of added twice, then the config
     * is saved. Filters that differ only in namespace stay separate.
     */
    public void addStructureFilter(String id, boolean visible, boolean strict) {
        //  Safety Check: Update if it exists, prevents duplicate clicks breaking the UI
        for (StructureFilter f : structureFilters) {
            if (f.id.equals(id)) {
                f.visible = visible;
                f.strict = strict;
                saveConfig();
                return;
            }
        }
        structureFilters.add(new StructureFilter(id, visible, strict, System.currentTimeMillis()));
        saveConfig();
    }
    /**
     * Order: the global hidden list wins, modes 1 and 3 show everything, then strict and family
     * filters apply, then mode 4 inverts. With no matching filter a structure is visible, so in
     * mode 4 unfiltered structures are hidden.
     */
    public boolean isStructureVisible(String id) {
        // 1. Check the Hard Server Config (The absolute law)
        if (StructureConfigManager.GLOBAL_HIDDEN_STRUCTURES.contains(id) ||
                StructureConfigManager.GLOBAL_HIDDEN_STRUCTURES.contains(getFamilyId(id))) {
            return false;
        }

        //  MODE 1 & 3: IGNORE FILTERS (Show literally everything on screen)
        if (structureRenderMode == 1 || structureRenderMode == 3) {
            return true;
        }

        // 2. Strip mod prefixes so we can compare the base name accurately
        String pathOnly = id.contains(":") ? id.substring(id.indexOf(":") + 1) : id;

        // Strict filters compare paths only, ignoring namespaces. The family loop runs afterwards,
        // so when both kinds match, the family filter's visible flag is the one kept.
        boolean normalVis = true; // The "True" state if NO filters touch this
        // 3. Check for exact strict override
        for (StructureFilter f : structureFilters) {
            if (!f.strict) continue;
            String fPath = f.id.contains(":") ? f.id.substring(f.id.indexOf(":") + 1) : f.id;
            if (pathOnly.equals(fPath)) {
                normalVis = f.visible;
                break;
            }
        }
        // 4. Check for family wildcard match (This naturally handles variations!)
        for (StructureFilter f : structureFilters) {
            if (!f.strict && isFamilyMatch(f.id, id)) {
                normalVis = f.visible;
                break;
            }
        }
        // 5. Apply the Inversion (Mode 4)
        if (structureRenderMode == 4) {
            return !normalVis;
        }
        // Return the standard True state for Modes 0 and 2
        return normalVis;
    }
    /**
     * Family match on paths without namespace: equal paths, a target with exactly one extra
     * underscore segment, or two extra for filters of three or more segments. For example village
     * matches village_plains and ruined_portal matches ruined_portal_desert, but stronghold does
     * not match stronghold_a_b.
     */
    public boolean isFamilyMatch(String filterId, String targetId) {
        String p1 = filterId.contains(":") ? filterId.substring(filterId.indexOf(":") + 1) : filterId;
        String p2 = targetId.contains(":") ? targetId.substring(targetId.indexOf(":") + 1) : targetId;
        if (p1.equals(p2)) return true;

        String[] parts1 = p1.split("_");
        String[] parts2 = p2.split("_");

        // A filter with more segments than the target can never match.
        if (parts1.length > parts2.length) return false;

        //If targetId has exactly 1 extra suffix
        if (parts2.length - 1 == parts1.length) {
            // Check the filter parts match the start of the target
            return isChainEqual(parts1.length, parts1, parts2);
        }

        //Filters with more than 2 parts also match targets with exactly 2 extra suffixes
        if (parts1.length > 2 && parts2.length - parts1.length == 2) {
            return isChainEqual(parts1.length, parts1, parts2);
        }
        return false;
    }

    // Checks that the first `chain` parts are equal
    private boolean isChainEqual(int chain, String[] parts1, String[] parts2) {
        // Compares the first chain segments; the caller guarantees both arrays are at least that
        // long.
        for (int i = 0; i < chain; i++) {
            if (!parts1[i].equals(parts2[i])) return false;
        }
        return true;
    }
    /**
     * The family id is the id minus its last underscore segment, with the namespace kept:
     * minecraft:village_plains gives minecraft:village. A single-segment id such as
     * minecraft:mansion is returned unchanged.
     */
    public String getFamilyId(String id) {
        String path = id.contains(":") ? id.substring(id.indexOf(":") + 1) : id;
        String namespace = id.contains(":") ? id.substring(0, id.indexOf(":") + 1) : "";
        String[] parts = path.split("_");

        if (parts.length <= 1) return id;

        int chain = parts.length - 1;
        StringBuilder base = new StringBuilder(namespace);
        for (int i = 0; i < chain; i++) {
            base.append(parts[i]);
            if (i < chain - 1) base.append("_");
        }
        return base.toString();
    }
    /**
     * Turns an id into title-case words without the namespace; for example
     * minecraft:village_plains becomes Village Plains. Results are cached under a 'struct_' key,
     * and null gives Unknown.
     */
    private String formatStructureName(String id) {
        if (id == null) return "Unknown";

        //use computeIfAbsent: If "struct_" + id isn't in the cache,
        //compute it, save it, and return the result. Otherwise, just return the old result!
        return FORMATTED_STRINGS_CACHE.computeIfAbsent("struct_" + id, k -> {
            // Remove namespace prefixes before split
            String name = id.contains(":") ? id.substring(id.indexOf(":") + 1) : id;

            // Perform the text manipulation ONCE and cache the result
            StringBuilder result = new StringBuilder();
            for (String word : name.split("_")) {
                if (word.isEmpty()) continue;
                result.append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1).toLowerCase())
                        .append(" ");
            }
            return result.toString().trim();
        });
    }
    /**
     * Formats a biome path the same way, cached under a 'biome_' key; null or empty gives Unknown.
     */
    private String formatBiomeName(String path) {
        if (path == null || path.isEmpty()) return "Unknown";
        // Cache biome names so they don't fight the Garbage Collector
        return FORMATTED_STRINGS_CACHE.computeIfAbsent("biome_" + path, k -> {
            StringBuilder result = new StringBuilder();
            for (String part : path.split("_")) {
                if (!part.isEmpty()) {
                    result.append(Character.toUpperCase(part.charAt(0)));
                    if (part.length() > 1) result.append(part.substring(1).toLowerCase());
                    result.append(" ");
                }
            }
            return result.toString().trim();
        });
    }
    /**
     * Ids without a namespace show as Minecraft. Two namespaces have fixed display names, and
     * others are title-cased and cached under an 'ns_' key.
     */
    private String formatNamespace(String id) {
        if (id == null || !id.contains(":")) return "Minecraft";

        return FORMATTED_STRINGS_CACHE.computeIfAbsent("ns_" + id, k -> {
            String namespace = id.substring(0, id.indexOf(":"));
            if (namespace.equals("minecraft")) return "Minecraft";
            if (namespace.equals("repurposed_structures")) return "Repurposed Structures";

            StringBuilder result = new StringBuilder();
            for (String word : namespace.split("_")) {
                if (!word.isEmpty()) {
                    result.append(Character.toUpperCase(word.charAt(0)))
                            .append(word.substring(1).toLowerCase())
                            .append(" ");
                }
            }
            return result.toString().trim();
        });
    }
    /**
     * Temperature bands with colour codes for the info panel; the lower bound of each band is
     * inclusive.
     */
    private String getTemperatureDisplay(float temp) {
        if (temp < 0.2f) return "§bFreezing";      // < 0.20
        else if (temp < 0.5f) return "§bCold";     // 0.20 - 0.50
        else if (temp < 0.9f) return "§eTemperate"; // 0.50 - 0.90
        else if (temp < 1.5f) return "§eWarm";      // 0.90 - 1.50
        else return "§cHot";                        // >= 1.50
    }

    /**
     * Downfall bands with colour codes for the info panel.
     */
    private String getHumidityDisplay(float downfall) {
        if (downfall < 0.2f) return "§eDry";         // < 0.20
        else if (downfall < 0.5f) return "§7Arid";   // < 0.50
        else if (downfall < 0.8f) return "§aHumid";  // < 0.80 (Green text)
        else return "§bWet";                         // >= 0.80
    }
    /**
     * Tooltip for mapMode; any value other than 1 or 2 reads as surface.
     */
    private String getModeTooltip() {
        if (mapMode == 1) return "Mode: Cave Map";
        if (mapMode == 2) return "Mode: Player Layer";
        return "Mode: Surface Map";
    }
    /**
     * Tooltip for structureRenderMode; unknown values read as normal filters.
     */
    private String getStructureModeTooltip() {
        return switch (structureRenderMode) {
            case 1 -> "Structures: Ignore Filters (Show All)";
            case 2 -> "Structures: Normal Filters + Hide Looted";
            case 3 -> "Structures: Ignore Filters + Hide Looted";
            case 4 -> "Structures: Inverse Filters (Show Only Hidden)";
            default -> "Structures: Normal Filters";
        };
    }
    /**
     * Looks the biome up in the client world's registry; returns null without a world or if the
     * lookup throws.
     */
    private Biome getBiomeFromId(ResourceLocation biomeId) {
        if (biomeId == null || this.f_96541_.f_91073_ == null) return null;
        try {
            return this.f_96541_.f_91073_.m_9598_().m_175515_(Registries.f_256952_).m_7745_(biomeId);
        } catch (Exception e) {
            return null;
        }
    }

    //  Updates temperature/downfall globals based on a found Biome object
    private void updateBiomeInfo(Biome biome) {
        // Reads temperature with m_47554_ and downfall from f_47437_; a null biome restores the
        // 0.5 defaults.
        if (biome == null) {
            this.cursorTemperature = 0.5f;
            this.cursorDownfall = 0.5f;
            return;
        }
        this.cursorTemperature = biome.m_47554_();
        this.cursorDownfall = biome.f_47437_.f_47683_();
    }
    //presets buttons
    private SheetImageButton createImgBtn(int x, int y, int index, String tooltip, Runnable onPress) {
        // Every button is 20 by 20 and uses the given ICONS_SHEET index, and the tooltip text
        // doubles as the widget message.
        SheetImageButton btn = new SheetImageButton(x, y, 20, 20, ICONS_SHEET, index, Component.m_237113_(tooltip), onPress);
        btn.m_257544_(Tooltip.m_257550_(Component.m_237113_(tooltip)));
        return btn;
    }

    /**
     * Colour by share of all saved structures: under 0.5% gold, under 2% light purple, under 5%
     * aqua, under 15% green, otherwise white. For example 10 of 100 is 10%, which gives green.
     */
    private static int getRarityColor(Map.Entry<String, Integer> entry, int total) {
        float pct = (float) entry.getValue() / total;
        if (pct < 0.005f) return ChatFormatting.GOLD.m_126665_();
        if (pct < 0.02f) return ChatFormatting.LIGHT_PURPLE.m_126665_();
        if (pct < 0.05f) return ChatFormatting.AQUA.m_126665_();
        if (pct < 0.15f) return ChatFormatting.GREEN.m_126665_();
        return 0xFFFFFFFF; // White (Common)
    }

    /**
     * Swaps red and blue and forces full alpha; for example 0x336699 becomes 0xFF996633.
     */
    private int toABGR(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        return 0xFF000000 | (b << 16) | (g << 8) | r;
    }

    /**
     * Deterministic colour for a seed, with each channel at least 50 so names stay readable on the
     * dark map. It reseeds the shared generator.
     */
    private int getRandomHexColor(long seed) {
        random.setSeed(seed);
        int r = Math.max(random.nextInt(256), 50);
        int g = Math.max(random.nextInt(256), 50);
        int b = Math.max(random.nextInt(256), 50);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private ChatFormatting getRandomChatColor(long seed) {
        random.setSeed(seed);
        List<ChatFormatting> colors = Arrays.stream(ChatFormatting.values()).filter(ChatFormatting::m_126664_).toList();
        return colors.get(random.nextInt(colors.size()));
    }

    /**
     * Subtracts amount from each channel, clamped at 0, and keeps alpha.
     */
    private int darken(int color, int amount) {
        int a = color & 0xFF000000;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        return a | (Math.max(0, r - amount) << 16) | (Math.max(0, g - amount) << 8) | Math.max(0, b - amount);
    }

    /**
     * Adds amount to each channel, capped at 255, and keeps alpha.
     */
    private int lighten(int color, int amount) {
        int a = color & 0xFF000000;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        return a | (Math.min(255, r + amount) << 16) | (Math.min(255, g + amount) << 8) | Math.min(255, b + amount);
    }
    /**
     * Shading comes from the height difference to the north and west neighbours, reaching into
     * neighbouring chunks at edges; a missing neighbour counts as level. Shade = (dN + dW) * 8 *
     * strength, capped at 40. For example height 70 with north 68 and west 69 gives 3 * 8 = 24
     * lighter, or 8 at 0.35 strength.
     */
    private int applyHillshade(MapChunkData chunk, int chunkX, int chunkZ, int localX, int localZ, int color, float strengthMult) {
        int height = chunk.heightmap[localZ * 16 + localX] & 0xFF;
        int northHeight = height;
        if (localZ > 0) {
            northHeight = chunk.heightmap[(localZ - 1) * 16 + localX] & 0xFF;
        } else {
            // Edge of chunk - check neighbor chunk map (chunkX, chunkZ - 1)
            MapChunkData northChunk = ClientMapStorage.getChunkData(chunkX, chunkZ - 1, mapMode);
            if (northChunk != null) {
                // Index 240 + x is row 15, the southern edge row of the chunk to the north.
                northHeight = northChunk.heightmap[240 + localX] & 0xFF; // Get bottom row of northern chunk
            }
        }
        int westHeight = height;
        if (localX > 0) {
            westHeight = chunk.heightmap[localZ * 16 + (localX - 1)] & 0xFF;
        } else {
            // Edge of chunk - check neighbor chunk map (chunkX - 1, chunkZ)
            MapChunkData westChunk = ClientMapStorage.getChunkData(chunkX - 1, chunkZ, mapMode);
            if (westChunk != null) {
                westHeight = westChunk.heightmap[localZ * 16 + 15] & 0xFF; // Get right column of western chunk
            }
        }
        // If current is higher than North/West, it's a slope facing SE (light). Lower is darker.
        int diffNorth = height - northHeight;
        int diffWest = height - westHeight;

        int totalDiff = diffNorth + diffWest;

        int shadeStrength = (int) (totalDiff * 8 * strengthMult); // Multiplier controls contrast!

        if (shadeStrength > 0) {
            return lighten(color, Math.min(shadeStrength, 40));
        } else if (shadeStrength < 0) {
            return darken(color, Math.min(-shadeStrength, 40));
        }
        return color;
    }
    /**
     * Adds atmospheric depth shading based on absolute Y level.
     * Deeper areas become gradually darker to differentiate tunnels.
     */
    private int applyCaveDepthShade(int y, int color) {
        // Map Y (-80 at 0.0, 64 at 1.0) to a brightness scale clamped to 0.15 - 1.15
        float factor = (y + 80) / 144.0f;
        // The brightness factor (y + 80) / 144 is clamped to 0.15..1.15: y 64 gives 1.0, y -80
        // gives 0.15, and y 100 gives 1.15. Channels can therefore exceed 255 and are clamped
        // below.
        factor = Mth.m_14036_(factor, 0.15f, 1.15f); // Prevents pitch black or blinding white

        int a = color & 0xFF000000;
        int r = (int) (((color >> 16) & 0xFF) * factor);
        int g = (int) (((color >> 8) & 0xFF) * factor);
        int b = (int) ((color & 0xFF) * factor);

        // Ensure values stay strictly inside 0-255 bounds
        r = Mth.m_14045_(r, 0, 255);
        // The clamp matters only when the factor is above 1.
        g = Mth.m_14045_(g, 0, 255);
        b = Mth.m_14045_(b, 0, 255);

        return a | (r << 16) | (g << 8) | b;
    }
    /**
     * Darkens 2% per block below the selected layer, down to 15%: depth 10 gives 0.8, and depth 43
     * or more gives 0.15. Layers at or above it are unchanged.
     */
    private int applyRelativeDepthShade(int depth, int color) {
        if (depth <= 0) return color; // At or above the selected layer
        // Darken by 2% for every block deep below the selected layer
        float factor = 1.0f - (depth * 0.020f);
        factor = Mth.m_14036_(factor, 0.15f, 1.0f); // Never darker than 15% brightness

        int a = color & 0xFF000000;
        int r = (int) (((color >> 16) & 0xFF) * factor);
        int g = (int) (((color >> 8) & 0xFF) * factor);
        int b = (int) ((color & 0xFF) * factor);
        return a | (r << 16) | (g << 8) | b;
    }
    /**
     * Approximates a grass colour from temperature and downfall, both clamped to 0..1, using
     * downfall * temp as effective humidity. For example temp 0.8 and downfall 0.4 give 0.32, so r
     * 139, g 165, b 70.
     */
    private int calculateGrassColor(float temp, float downfall) {
        // Clamp values to safe range
        temp = Math.max(0.0f, Math.min(1.0f, temp));
        downfall = Math.max(0.0f, Math.min(1.0f, downfall));

        float adjDownfall = downfall * temp;

        // Approximates a grass color from temperature and effective humidity
        int r = (int) (105f + (1f - adjDownfall) * 50f);
        int g = (int) (140f + (adjDownfall) * 80f); // Green dominates in wet areas
        int b = (int) (50f + (1f - adjDownfall) * 30f);

        // Pale winter tint for cold biomes
        if (temp < 0.3f) {
            // Below temperature 0.3, red is cut by 10% and blue raised by 30%, then every channel
            // is clamped.
            r = (int) (r * 0.9f);
            b = (int) (b * 1.3f);
        }

        return 0xFF000000 | (Math.min(255, Math.max(0, r)) << 16) | (Math.min(255, Math.max(0, g)) << 8) | Math.min(255, Math.max(0, b));
    }

    /**
     * Same scheme as grass, with darker, greener constants and a stronger cold tint.
     */
    private int calculateFoliageColor(float temp, float downfall) {
        // Clamp values to safe range
        temp = Math.max(0.0f, Math.min(1.0f, temp));
        downfall = Math.max(0.0f, Math.min(1.0f, downfall));

        float adjDownfall = downfall * temp;

        // Similar to grass, but with stronger green saturation
        int r = (int) (60f + (1f - adjDownfall) * 40f);
        int g = (int) (110f + (adjDownfall) * 90f);  // Highly saturated for forests
        int b = (int) (25f + (1f - adjDownfall) * 25f);

        // Pale winter tint for cold biomes
        if (temp < 0.3f) {
            r = (int) (r * 0.8f);
            b = (int) (b * 1.4f);
        }

        return 0xFF000000 | (Math.min(255, Math.max(0, r)) << 16) | (Math.min(255, Math.max(0, g)) << 8) | Math.min(255, Math.max(0, b));
    }

    /**
     * Tints only map colour ids 1, 7 and 12, using the biome's grass, foliage and water colours.
     * The first two fall back to calculated colours when the biome has no override. Other ids and
     * a null biome return the base colour.
     */
    private int getBiomeTintedColor(int mapColorId, int baseColor, Biome biome) {
        if (biome == null) return baseColor;

        BiomeSpecialEffects effects = biome.m_47557_();
        float temp = biome.m_47554_();

        // Downfall approximation: 0.8 if the biome has precipitation
        float downfall = biome.m_264473_() ? 0.8f : 0.0f;

        // Determine if this specific color is affected by biome tints based on Minecraft's internal MapColor IDs
        int tintedColor = baseColor;

        switch (mapColorId) {
            case 1: // MapColor.GRASS
                // Try get fixed color override first, calculate if not present
                int grassColor = effects.m_47984_().orElseGet(() -> calculateGrassColor(temp, downfall));
                // 65% tint and 35% original colour.
                tintedColor = blendWithTint(baseColor, grassColor, 0.65f);
                break;
            case 7: // MapColor.PLANT
                int foliageColor = effects.m_47981_().orElseGet(() -> calculateFoliageColor(temp, downfall));
                tintedColor = blendWithTint(baseColor, foliageColor, 0.65f);
                break;
            case 12: // MapColor.WATER
                int waterColor = effects.m_47972_();
                tintedColor = blendWithTint(baseColor, waterColor, 0.65f);
                break;
        }

        return tintedColor;
    }

    // Linearly blends the original map pixel with the biome tint
    private int blendWithTint(int baseColor, int tintColor, float strength) {
        // Per-channel linear blend; for example base red 100 and tint red 200 at 0.65 give 35 +
        // 130 = 165. Alpha is forced opaque.
        int br = (baseColor >> 16) & 0xFF;
        int bg = (baseColor >> 8) & 0xFF;
        int bb = baseColor & 0xFF;

        int tr = (tintColor >> 16) & 0xFF;
        int tg = (tintColor >> 8) & 0xFF;
        int tb = tintColor & 0xFF;

        int r = (int) (br * (1f - strength) + tr * strength);
        int g = (int) (bg * (1f - strength) + tg * strength);
        int b = (int) (bb * (1f - strength) + tb * strength);

        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
    /**
     * Static cache shared by the three formatters. Key prefixes keep their entries apart, and the
     * close handler empties it.
     */
    private static final Map<String, String> FORMATTED_STRINGS_CACHE = new ConcurrentHashMap<>();

    // Waypoint class
    public static class Waypoint {
        /**
         * Coordinates in blocks; groups identify members by these x and z values.
         */
        public int x, y, z;
        public String name;
        public int color;
        public long addedTime;
        /**
         * transient affects only Java serialization. saveConfig writes x, y, z, name, color and
         * addedTime explicitly, so these screen-side fields never reach the file.
         */
        public transient int lastScreenX;
        public transient int lastScreenY;
        //wont save
        public transient boolean isHiddenByGroup = false;
        public transient Component cachedDisplayName = null;
        /**
         * Palette of twelve colours for random waypoint colours.
         */
        private static final int[] COLORS = new int[]{
                0xFFFF5555, 0xFF55FF55, 0xFF5555FF, 0xFFFFFF55,
                0xFFFF55FF, 0xFF55FFFF, 0xFFFFAA00, 0xFFAA00FF,
                0xFF00FFAA, 0xFFFF7777, 0xFF77FF77, 0xFF7777FF
        };

        /**
         * Picks a random palette colour and stamps the creation time.
         */
        public Waypoint(int x, int y, int z, String name) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.name = name;
            this.color = COLORS[random.nextInt(COLORS.length)];
            this.addedTime = System.currentTimeMillis();
        }
        public Waypoint(int x, int y, int z, String name, int color) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.name = name;
            this.color = color;
            this.addedTime = System.currentTimeMillis();
        }
        public Waypoint(int x, int y, int z, String name, int color, long addedTime) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.name = name;
            this.color = color;
            this.addedTime = addedTime;
        }
        //constructors without Y, defaulting to 100
        public Waypoint(int x, int z, String name) { this(x, 100, z, name); }
        /**
         * Height-less constructors default y to 100.
         */
        public Waypoint(int x, int z, String name, int color) { this(x, 100, z, name, color); }
        /**
         * Draws a new palette colour from the shared generator.
         */
        public void randomizeColor() {
            this.color = COLORS[random.nextInt(COLORS.length)];
        }
    }

    /**
     * A structure as drawn: its data, its looted flag, and the last drawn screen rectangle used
     * for hover and click tests.
     */
    public static class RenderedStructure {
        MapChunkData.StructureData data;
        boolean looted = false;
        int x, y, w, h;
        /**
         * hasRect is false until the icon is drawn and again after clearRect, so isHovered fails
         * for icons not on screen this frame.
         */
        boolean hasRect = false;

        public RenderedStructure(MapChunkData.StructureData data) { this.data = data; }
        //constructor for the savedStructures map
        public RenderedStructure(String id, BlockPos pos, boolean isLooted) {
            this.data = new MapChunkData.StructureData(id, pos);
            this.looted = isLooted;
        }

        public void updateRect(int x, int y, int w, int h) {
            this.x = x; this.y = y; this.w = w; this.h = h; this.hasRect = true;
        }
        public void clearRect() { this.hasRect = false; }
        /**
         * Inclusive on all edges.
         */
        public boolean isHovered(int mx, int my) {
            return hasRect && mx >= x && mx <= x + w && my >= y && my <= y + h;
        }

        //EQUALS AND HASHCODE FOR HASHSET
        @Override
        public boolean equals(Object obj) {
            // Equality and hash use only the position, so two ids at one position count as one
            // entry in sets.
            if (obj instanceof RenderedStructure other) {
                return this.data.pos().equals(other.data.pos());
            }
            return false;
        }

        @Override
        public int hashCode() {
            return data.pos().hashCode();
        }
    }

    /**
     * One cached region: texture and location when pixels exist, flags for empty and incomplete,
     * and timestamps for eviction and repair.
     */
    private static class RegionTexture {
        int rx, rz; DynamicTexture texture; ResourceLocation location;
        boolean isReady, isEmpty; boolean incomplete; long lastAccessed;
        long nextRetryTime = 0;

        public RegionTexture(int rx, int rz, boolean empty, boolean incomplete) {
            // Every texture is marked ready as soon as it is constructed.
            this.rx = rx; this.rz = rz; this.isEmpty = empty; this.incomplete = incomplete; this.isReady = true;
        }

        /**
         * Closes and unregisters once; the texture is then nulled, so later calls do nothing.
         */
        public void close(net.minecraft.client.renderer.texture.TextureManager tm) {
            if (texture != null) { texture.close(); tm.m_118513_(location); texture = null; }
        }
    }

    /**
     * A ping as received: position, dimension string, player name, and two extra values stored as
     * given.
     */
    public static class TempMarker {
        public final double x, y, z;
        public final String dimension, playerName;
        public final int type;
        public final byte face;
        // Remembers where the icon was drawn so left-clicks can remove it
        public transient int screenX, screenY;

        public TempMarker(double x, double y, double z, String dimension, String playerName, int type, byte face) {
            this.x = x; this.y = y; this.z = z; this.dimension = dimension; this.playerName = playerName; this.type = type; this.face = face;
        }
    }

    /**
     * Handed from a build thread to the render thread; generation ties it to the cache state at
     * the time it was queued.
     */
    private static class RegionBuildResult {
        long key;
        int rx, rz; int[] pixels; boolean incomplete; int generation;
    }
}
