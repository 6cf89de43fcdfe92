/*
 * Provides a client-side screen with two tabs over a MapScreen's data: a list of structure filters
 * that can be searched, filtered, sorted and edited, and an exploration progress view counting
 * found and looted structures per dimension. On creation it lays out the panel, gathers every
 * known structure id and reads per-dimension progress from saved config files, then overlays live
 * counts for the current dimension. Each frame draws the active tab, recording which row is under
 * the mouse; click handlers act on that recorded row. Search text, sort mode, sort direction and
 * active tab live on the MapScreen and are saved through its saveConfig.
 */
package com.obdenix.serverworldmap_k.client.gui;

import com.obdenix.serverworldmap_k.cache.ClientMapStorage;
import com.obdenix.serverworldmap_k.core.StructureConfigManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

/**
 * Centered panel; the content below depends on the isInProgressTab flag held by the MapScreen, so
 * both tabs share one screen instance and one scroll position.
 */
@OnlyIn(Dist.CLIENT)
public class StructureManagerScreen extends Screen {
    /**
     * Parent map screen that owns the filters, saved structures and persisted UI settings; closing
     * or navigating returns to it.
     */
    private final MapScreen mapScreen;
    private EditBox searchBox;
    /**
     * Index of the first visible row in whichever list is shown; reset to 0 whenever the tab,
     * view, dimension or search changes.
     */
    private int scrollOffset = 0;
    /**
     * Index into the sorted list of the row under the mouse during the last draw, or -1; click
     * handling reads it.
     */
    private int hoveredIndex = -1;

    private int panelX, panelY, panelWidth, panelHeight;

    /**
     * Progress view filter, 0 to 4, matching the labels in getViewName and the checks in
     * getSortedProgressList.
     */
    private int progressViewMode = 0;
    private Button viewModeBtn;

    /**
     * Every id known to the screen: the GAME_STRUCTURES list, ids of saved structures and ids of
     * filters; used for the "All" progress view and for family-match tooltips.
     */
    private final Set<String> allStructureIds = new HashSet<>();
    /**
     * Set during each draw of the filters tab when a row is hovered, and cleared at the start of
     * the next draw.
     */
    private MapScreen.StructureFilter hoveredFilterObj = null;
    private ProgressEntry hoveredProgressEntry = null;

    /**
     * When non-null, a confirmation dialog is active: drawing stops after the dialog and every
     * click is consumed by it.
     */
    Runnable pendingConfirmation = null;
    String confirmationMessage = null;
    private boolean isDraggingScrollbar = false;

    /**
     * Advanced by the view button with wrap-around over the seven modes.
     */
    private int filterViewMode = 0; // 0=All, 1=Family, 2=Exact, 3=Base Bans, 4=Server Bans, 5=Shown, 6=Hidden
    /**
     * Index into availableDims selecting the dimension shown on the progress tab.
     */
    private int progressDimViewMode = 0;

    /**
     * Index 0 is always "All", followed by the three base dimensions, then any other dimension
     * names found in level data or on disk, without duplicates.
     */
    private final List<String> availableDims = new ArrayList<>();
    /**
     * Dimension name to per-structure-id counts, filled from saved config files and, for the
     * current dimension, from the live saved structures.
     */
    private final Map<String, Map<String, DimProgress>> dimProgressCache = new HashMap<>();

    /**
     * Counts for one structure id in one dimension; firstPos is the first counted position and
     * serves as a navigation target.
     */
    private static class DimProgress {
        int found = 0;
        int looted = 0;
        BlockPos firstPos = null;
    }

    /**
     * Counts for one structure id after merging the selected dimension or all of them; navDim
     * records which dimension navPos came from.
     */
    private static class AggregatedProgress {
        int found = 0;
        int looted = 0;
        BlockPos navPos = null;
        String navDim = null;
    }

    /**
     * One row of the progress list, built fresh on each call to getSortedProgressList.
     */
    private static class ProgressEntry {
        String id;
        int foundCount, lootedCount;
        BlockPos navPos;
        String navDim;

        ProgressEntry(String id, int foundCount, int lootedCount, BlockPos navPos, String navDim) {
            this.id = id; this.foundCount = foundCount; this.lootedCount = lootedCount;
            this.navPos = navPos; this.navDim = navDim;
        }
    }

    /**
     * Button that also reacts to the right mouse button, used so a right-click steps a cycling
     * setting backwards.
     */
    private static class RightClickButton extends Button {
        private final Runnable onRightClick;
        public RightClickButton(int x, int y, int w, int h, Component msg, OnPress onPress, Runnable onRightClick) {
            super(x, y, w, h, msg, onPress, f_252438_);
            this.onRightClick = onRightClick;
        }
        /**
         * Handles button index 1 only when the button's three state checks pass: it makes the same
         * call on the client's m_91106_ object as the surrounding code, runs the right-click
         * action and consumes the event; any other click goes to the normal button handling.
         */
        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            if (this.f_93623_ && this.f_93624_ && this.m_198029_() && button == 1) {
                this.m_7435_(Minecraft.m_91087_().m_91106_());
                this.onRightClick.run();
                return true;
            }
            return super.m_6375_(mouseX, mouseY, button);
        }
    }

    public StructureManagerScreen(MapScreen mapScreen) {
        super(Component.m_237113_("Structure Manager"));
        this.mapScreen = mapScreen;
    }

    /**
     * Builds the layout and all widgets; the structure id set and progress caches are rebuilt
     * here, so they reflect the data at the moment the screen was laid out.
     */
    @Override
    protected void m_7856_() {
        // Drops saved structures whose Y is at or below -2000000; the progress counting below uses
        // the same threshold to skip such entries.
        mapScreen.savedStructures.entrySet().removeIf(e -> e.getKey().m_123342_() <= -2000000);

        this.panelWidth = 440;

        // Cap the panel height so it fits on the screen
        this.panelHeight = Math.min(435, this.f_96544_ - 10);
        // Centers the panel; with a 440 wide panel and a 1000 wide screen panelX is 280.
        this.panelX = (this.f_96543_ - panelWidth) / 2;
        this.panelY = (this.f_96544_ - panelHeight) / 2;

        // Cleared first so rebuilding the layout does not leave stale ids.
        allStructureIds.clear();
        allStructureIds.addAll(MapScreen.GAME_STRUCTURES);
        for (MapScreen.RenderedStructure rs : mapScreen.savedStructures.values()) allStructureIds.add(rs.data.id());
        for (MapScreen.StructureFilter f : mapScreen.structureFilters) allStructureIds.add(f.id);

        this.searchBox = new EditBox(this.f_96547_, panelX + 20, panelY + 35, panelWidth - 40, 20, Component.m_237113_("Search..."));
        // Restores the search text kept on the MapScreen so it survives leaving and reopening this
        // screen.
        this.searchBox.m_94144_(mapScreen.structSearchText);
        this.m_142416_(this.searchBox);

        // Must run before the view button is created, since that button's label and cycling depend
        // on availableDims.
        loadAllDimensionsProgress();

        int btnY = panelY + 60;
        int btnW = 130;

        // SORTING TOGGLE
        this.m_142416_(new RightClickButton(panelX + 20, btnY, btnW, 20, Component.m_237113_("Sort: " + getSortName()),
                b -> { mapScreen.structSortMode = (mapScreen.structSortMode + 1) % 3; mapScreen.saveConfig(); },
                () -> { mapScreen.structSortMode = (mapScreen.structSortMode + 2) % 3; mapScreen.saveConfig(); }) {
            // Refreshes the label on every draw because the sort name also depends on the active
            // tab, which can change without rebuilding the buttons; a right-click steps back with
            // (mode + 2) % 3, so mode 0 goes to 2.
            @Override public void m_87963_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTick) { this.m_93666_(Component.m_237113_("Sort: " + getSortName())); super.m_87963_(gfx, mouseX, mouseY, partialTick); }
        });

        // DIRECTION TOGGLE
        this.m_142416_(new RightClickButton(panelX + 155, btnY, btnW, 20, Component.m_237113_(mapScreen.structSortAsc ? "▲ Ascending" : "▼ Descending"),
                b -> { mapScreen.structSortAsc = !mapScreen.structSortAsc; mapScreen.saveConfig(); },
                () -> { mapScreen.structSortAsc = !mapScreen.structSortAsc; mapScreen.saveConfig(); }) {
            // Label is recomputed each draw from the shared flag; left and right clicks both just
            // flip the direction.
            @Override public void m_87963_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTick) { this.m_93666_(Component.m_237113_(mapScreen.structSortAsc ? "▲ Ascending" : "▼ Descending")); super.m_87963_(gfx, mouseX, mouseY, partialTick); }
        });

        // FILTER / DIMENSION VIEW TOGGLE
        this.m_142416_(new RightClickButton(panelX + 290, btnY, btnW, 20, Component.m_237113_("View: " + getFilterViewName()),
                b -> { if (!mapScreen.isInProgressTab) { filterViewMode = (filterViewMode + 1) % 7; } else { if(!availableDims.isEmpty()) progressDimViewMode = (progressDimViewMode + 1) % availableDims.size(); } scrollOffset = 0; },
                () -> { if (!mapScreen.isInProgressTab) { filterViewMode = (filterViewMode + 6) % 7; } else { if(!availableDims.isEmpty()) progressDimViewMode = (progressDimViewMode + availableDims.size() - 1) % availableDims.size(); } scrollOffset = 0; }) {
            // On the filters tab this cycles filterViewMode through 7 modes, right-click using
            // (mode + 6) % 7; on the progress tab it cycles the dimension index, right-click using
            // (index + size - 1) % size, so from index 0 with 5 dimensions it goes to 4.
            @Override public void m_87963_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
                // The same button shows the dimension name or the filter view name depending on
                // the tab.
                this.m_93666_(Component.m_237113_("View: " + (mapScreen.isInProgressTab ? getDimViewName() : getFilterViewName())));
                super.m_87963_(gfx, mouseX, mouseY, partialTick);
            }
        });

        // Progress view button sits below the summary bars; its rows start at panelY + 155 instead
        // of + 90.
        int viewY = panelY + 125;
        // Cycles the five progress views; right-click uses (mode + 4) % 5 to step back, and both
        // reset scrolling.
        this.viewModeBtn = new RightClickButton(panelX + 20, viewY, panelWidth - 40, 20, Component.m_237113_(getViewName()),
                b -> { progressViewMode = (progressViewMode + 1) % 5; scrollOffset = 0; },
                () -> { progressViewMode = (progressViewMode + 4) % 5; scrollOffset = 0; }) {
            @Override public void m_87963_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTick) { this.m_93666_(Component.m_237113_(getViewName())); super.m_87963_(gfx, mouseX, mouseY, partialTick); }
        };
        // Tied to the active tab; the tab toggle below flips the same field so the button only
        // applies on the progress tab.
        this.viewModeBtn.f_93624_ = mapScreen.isInProgressTab;
        this.m_142416_(this.viewModeBtn);

        // Bottom row: Close on the right half, tab toggle on the left half, each 110 wide with 10
        // between them around the center.
        int bottomY = panelY + panelHeight - 35;
        // Stores the search text and saves before returning to the map screen, the same sequence
        // the Escape key handler performs.
        this.m_142416_(Button.m_253074_(Component.m_237113_("✕ Close"), b -> {
            mapScreen.structSearchText = searchBox.m_94155_();
            mapScreen.saveConfig();
            f_96541_.m_91152_(mapScreen);
        }).m_252987_(panelX + panelWidth / 2 + 5, bottomY, 110, 24).m_253136_());

        // Label names the tab the button switches to, not the one currently shown.
        this.m_142416_(Button.m_253074_(Component.m_237113_(mapScreen.isInProgressTab ? "🏛 Filters" : "📋 Progress"), b -> {
            mapScreen.isInProgressTab = !mapScreen.isInProgressTab;
            mapScreen.saveConfig();
            scrollOffset = 0;
            viewModeBtn.f_93624_ = mapScreen.isInProgressTab;
            b.m_93666_(Component.m_237113_(mapScreen.isInProgressTab ? "🏛 Filters" : "📋 Progress"));
        }).m_252987_(panelX + panelWidth / 2 - 115, bottomY, 110, 24).m_253136_());
    }

    /**
     * Any value outside 1 to 6 shows "All", matching the default branch of the filter in
     * getSortedAndFilteredList.
     */
    private String getFilterViewName() {
        return switch(filterViewMode) {
            case 1 -> "Family";
            case 2 -> "Exact";
            case 3 -> "Base Bans";
            case 4 -> "Server Bans";
            case 5 -> "Shown";
            case 6 -> "Hidden";
            default -> "All";
        };
    }

    /**
     * Turns the selected dimension into a short label: namespace dropped, underscores to spaces,
     * first letter raised.
     */
    private String getDimViewName() {
        if (availableDims.isEmpty()) return "All";
        String dim = availableDims.get(progressDimViewMode);
        // The aggregate entry is shown as is.
        if (dim.equals("All")) return "All";

        // Example: "minecraft:the_nether" becomes "the nether", then "The nether".
        String name = dim.contains(":") ? dim.substring(dim.indexOf(":") + 1) : dim;
        name = name.replace("_", " ");
        if (!name.isEmpty()) name = name.substring(0, 1).toUpperCase() + name.substring(1);

        // "The nether" is 10 characters, so it becomes the first 8 plus a dot: "The neth.".
        if (name.length() > 9) name = name.substring(0, 8) + "."; // Truncate to fit the button
        return name;
    }

    /**
     * Substring match, so any id containing one of these words, in any namespace, counts; the same
     * word list is repeated in the delete handler, so the two need to change together.
     */
    private boolean isBaseBan(String id) {
        String[] defaultBans = {"stronghold", "ancient_city", "end_city", "mansion", "monument", "fortress", "bastion_remnant", "mineshaft"};
        for (String d : defaultBans) if (id.contains(d)) return true;
        return false;
    }

    /**
     * Rebuilds availableDims and dimProgressCache: seeds the base dimensions, adds level names
     * from the client's m_91403_ object when present, then reads each dimension folder's saved
     * config, and finally replaces the current dimension's counts with live data.
     */
    private void loadAllDimensionsProgress() {
        availableDims.clear();
        availableDims.add("All");
        availableDims.add("minecraft:overworld");
        availableDims.add("minecraft:the_nether");
        availableDims.add("minecraft:the_end");

        // A null result from m_91403_ just skips adding its dimension names.
        Minecraft mc = this.f_96541_;
        if (mc.m_91403_() != null) {
            for (ResourceKey<Level> dim : mc.m_91403_().m_105151_()) {
                String dimName = dim.m_135782_().toString();
                if (!availableDims.contains(dimName)) availableDims.add(dimName);
            }
        }

        // Cleared before reading so dimensions whose files disappeared do not keep old counts.
        dimProgressCache.clear();
        Path baseDir;

        // When the first check holds and a server object is returned, data is read from that
        // server's folder resolved by LevelResource.f_78182_ plus "worldmap"; otherwise from a
        // per-server folder in the client cache.
        if (mc.m_91091_() && mc.m_91092_() != null) {
            baseDir = mc.m_91092_().m_129843_(LevelResource.f_78182_).resolve("worldmap");
        } else {
            // Every character outside letters, digits, dot and dash becomes "_", so "host:25565"
            // becomes "host_25565"; without server data the folder name is "local".
            String serverId = mc.m_91089_() != null ? mc.m_91089_().f_105363_.replaceAll("[^a-zA-Z0-9.-]", "_") : "local";
            baseDir = mc.f_91069_.toPath().resolve("worldmap_client_cache").resolve(serverId);
        }

        // A missing folder leaves only the live counts added below; listing failures are swallowed
        // by the outer catch.
        if (Files.exists(baseDir)) {
            try (Stream<Path> walk = Files.list(baseDir)) {
                walk.filter(Files::isDirectory).forEach(dimDir -> {
                    String dirName = dimDir.getFileName().toString();
                    // Folder names map back to dimension keys: "ns~some_dim" becomes
                    // "ns:some_dim", otherwise only the first underscore turns into a colon, so
                    // "minecraft_the_nether" becomes "minecraft:the_nether".
                    String dimKey = dirName.contains("~") ? dirName.replace("~", ":") : dirName.replaceFirst("_", ":");
                    if (!availableDims.contains(dimKey)) availableDims.add(dimKey);

                    // Only folders holding this file get a cache entry; others just contribute
                    // their name to availableDims.
                    File conf = dimDir.resolve("server_world_map_config.dat").toFile();
                    if (conf.exists()) {
                        Map<String, DimProgress> counts = new HashMap<>();
                        try {
                            CompoundTag tag = NbtIo.m_128937_(conf);
                            if (tag.m_128441_("structuresData")) {
                                ListTag structList = tag.m_128437_("structuresData", 10);
                                for (int i = 0; i < structList.size(); i++) {
                                    CompoundTag groupTag = structList.m_128728_(i);
                                    String id = groupTag.m_128461_("id");
                                    boolean looted = groupTag.m_128471_("isLooted");
                                    BlockPos p = NbtUtils.m_129239_(groupTag.m_128469_("pos"));
                                    // Entries at or below Y -2000000 are ignored, as in the
                                    // initial cleanup; each remaining entry adds one to found, one
                                    // to looted if flagged, and the first one seen sets the
                                    // navigation position.
                                    if (p.m_123342_() > -2000000) {
                                        DimProgress groupProgress = counts.computeIfAbsent(id, k -> new DimProgress());
                                        groupProgress.found++;
                                        if (looted) groupProgress.looted++;
                                        if (groupProgress.firstPos == null) groupProgress.firstPos = p;
                                    }
                                }
                            }
                        } catch (Exception ignored) {}
                        // Stored even if reading failed part way, in which case the map holds
                        // whatever was counted before the failure.
                        dimProgressCache.put(dimKey, counts);
                    }
                });
            } catch (Exception ignored) {}
        }

        // Current dimension is the dummy dimension if set, else the current dimension, else the
        // overworld name.
        String currentDim = ClientMapStorage.dummyDimension != null ? ClientMapStorage.dummyDimension.m_135782_().toString() : (ClientMapStorage.currentDimension != null ? ClientMapStorage.currentDimension.m_135782_().toString() : "minecraft:overworld");
        if (!availableDims.contains(currentDim)) availableDims.add(currentDim);

        // Cleared after lookup so the counts read from disk for this dimension are replaced by the
        // live savedStructures, which may hold entries not yet written to the file.
        Map<String, DimProgress> currentCounts = dimProgressCache.computeIfAbsent(currentDim, k -> new HashMap<>());
        currentCounts.clear();
        for (MapScreen.RenderedStructure rs : mapScreen.savedStructures.values()) {
            if (rs.data.pos().m_123342_() > -2000000) {
                DimProgress dp = currentCounts.computeIfAbsent(rs.data.id(), k -> new DimProgress());
                dp.found++;
                if (rs.looted) dp.looted++;
                if (dp.firstPos == null) dp.firstPos = rs.data.pos();
            }
        }
    }

    /**
     * Produces per-id totals for the selected dimension; "All" sums every cached dimension, so 3
     * found in one dimension and 2 in another give found 5.
     */
    private Map<String, AggregatedProgress> getAggregatedProgress() {
        Map<String, AggregatedProgress> aggregated = new HashMap<>();
        // An empty list falls back to "All"; otherwise the index picks the dimension.
        String targetDim = availableDims.isEmpty() ? "All" : availableDims.get(progressDimViewMode);

        if (targetDim.equals("All")) {
            for (Map.Entry<String, Map<String, DimProgress>> dimEntry : dimProgressCache.entrySet()) {
                String dimName = dimEntry.getKey();
                for (Map.Entry<String, DimProgress> entry : dimEntry.getValue().entrySet()) {
                    AggregatedProgress ap = aggregated.computeIfAbsent(entry.getKey(), k -> new AggregatedProgress());
                    ap.found += entry.getValue().found;
                    ap.looted += entry.getValue().looted;
                    // Only the first non-null position encountered sets the navigation target;
                    // iteration follows HashMap order, so which dimension supplies it is not
                    // fixed.
                    if (ap.navPos == null && entry.getValue().firstPos != null) {
                        ap.navPos = entry.getValue().firstPos;
                        ap.navDim = dimName;
                    }
                }
            }
        } else {
            // A dimension with no cached counts yields an empty map, so every id shows zero
            // counts.
            Map<String, DimProgress> counts = dimProgressCache.getOrDefault(targetDim, Collections.emptyMap());
            for (Map.Entry<String, DimProgress> entry : counts.entrySet()) {
                AggregatedProgress ap = new AggregatedProgress();
                ap.found = entry.getValue().found;
                ap.looted = entry.getValue().looted;
                ap.navPos = entry.getValue().firstPos;
                ap.navDim = targetDim;
                aggregated.put(entry.getKey(), ap);
            }
        }
        return aggregated;
    }

    /**
     * The same mode index names different sort keys per tab: filters sort by date or visibility,
     * progress by found or explored counts.
     */
    private String getSortName() {
        return switch (mapScreen.structSortMode) {
            case 1 -> !mapScreen.isInProgressTab ? "Date Added" : "Discovered";
            case 2 -> !mapScreen.isInProgressTab ? "Visibility" : "Explored";
            default -> "Name";
        };
    }

    /**
     * Labels must stay in step with the view checks in getSortedProgressList.
     */
    private String getViewName() {
        return switch(progressViewMode) {
            case 1 -> "View: Unlocked (Discovered)";
            case 2 -> "View: Remaining (Undiscovered)";
            case 3 -> "View: Explored (Fully or Partially)";
            case 4 -> "View: Unexplored (Found but untouched)";
            default -> "View: All Structure Types";
        };
    }

    /**
     * Example: "minecraft:ancient_city" becomes "Ancient City"; empty pieces from doubled
     * underscores are skipped and the trailing space trimmed.
     */
    private String formatName(String id) {
        String name = id.contains(":") ? id.substring(id.indexOf(":") + 1) : id;
        StringBuilder result = new StringBuilder();
        for (String word : name.split("_")) {
            if (word.isEmpty()) continue;
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase()).append(" ");
        }
        return result.toString().trim();
    }

    /**
     * Draws the dimmed backdrop and panel, then either the confirmation dialog alone or the active
     * tab, widgets and tooltip.
     */
    @Override
    public void m_88315_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        gfx.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xD0000000);
        MapSwitcherScreen.drawTab(gfx, panelX, panelY, panelWidth, panelHeight);

        // Returning here hides the list and widgets while a confirmation is pending.
        if (pendingConfirmation != null) {
            mapScreen.renderConfirmationDialog(gfx, mouseX, mouseY, confirmationMessage);
            return;
        }

        // Compared before copying so a change in the search box since the last frame resets
        // scrolling to the top.
        if (!searchBox.m_94155_().equals(mapScreen.structSearchText)) scrollOffset = 0;
        mapScreen.structSearchText = searchBox.m_94155_();

        // Progress rows start lower to leave room for the summary bars and the view button; with a
        // panel height of 435 the filter list is 300 tall and the progress list 235.
        int listStartY = mapScreen.isInProgressTab ? panelY + 155 : panelY + 90;
        int listHeight = (panelY + panelHeight - 45) - listStartY;

        gfx.m_280509_(panelX + 15, listStartY - 2, panelX + panelWidth - 25, listStartY + listHeight + 2, 0x201A1A1A);
        gfx.m_280509_(panelX + 17, listStartY, panelX + panelWidth - 27, listStartY + listHeight, 0x15000000);

        // Hover state is rebuilt each frame by the tab renderers, so a stale row is never acted on
        // after the mouse leaves.
        this.hoveredIndex = -1;
        this.hoveredFilterObj = null;
        this.hoveredProgressEntry = null;

        if (!mapScreen.isInProgressTab) renderFiltersTab(gfx, mouseX, mouseY, listStartY, listHeight);
        else renderProgressTab(gfx, mouseX, mouseY, listStartY, listHeight);

        // Widgets are drawn after the list so they sit on top of it.
        super.m_88315_(gfx, mouseX, mouseY, partialTick);

        // Tooltips come last so they overlay the widgets; filter tooltips appear only for family
        // filters.
        if (!mapScreen.isInProgressTab && hoveredFilterObj != null && !hoveredFilterObj.strict) {
            renderFilterTooltip(gfx, mouseX, mouseY);
        } else if (mapScreen.isInProgressTab && hoveredProgressEntry != null) {
            renderProgressTooltip(gfx, mouseX, mouseY);
        }
    }

    /**
     * Draws the track, plus a thumb when the list is longer than the visible rows.
     */
    private void renderScrollbar(GuiGraphics gfx, int listSize, int maxVisibleItems, int listStartY, int listHeight) {
        int maxScroll = Math.max(0, listSize - maxVisibleItems);
        int scrollX = panelX + panelWidth - 20;

        gfx.m_280509_(scrollX, listStartY, scrollX + 8, listStartY + listHeight, 0xFF222222);

        if (maxScroll > 0) {
            // Thumb size follows the visible fraction with a minimum of 20: 10 of 30 rows on a 270
            // track gives 90.
            int thumbHeight = Math.max(20, (int)((float)maxVisibleItems / listSize * listHeight));
            // Continuing that example with maxScroll 20 and offset 10, the thumb starts 0.5 × (270
            // − 90) = 90 below the track top.
            int thumbY = listStartY + (int)((float)scrollOffset / maxScroll * (listHeight - thumbHeight));
            gfx.m_280509_(scrollX, thumbY, scrollX + 8, thumbY + thumbHeight, isDraggingScrollbar ? 0xFFAAAAAA : 0xFF777777);
        }
    }

    /**
     * Draws the filter rows, 27 pixels each, recording the hovered row and showing clickable
     * labels only on that row.
     */
    private void renderFiltersTab(GuiGraphics gfx, int mouseX, int mouseY, int listStartY, int listHeight) {
        gfx.m_280137_(this.f_96547_, "§6§l🏛 Structure Filters 🏛", this.f_96543_ / 2, panelY + 12, 0xFFFFFFFF);

        List<MapScreen.StructureFilter> filteredList = getSortedAndFilteredList();
        int itemHeight = 27;
        // A 300 tall list fits 11 rows of 27.
        int visibleCount = Math.min(listHeight / itemHeight, filteredList.size());

        // Drawn before the empty check so the track shows even with no rows.
        renderScrollbar(gfx, filteredList.size(), listHeight / itemHeight, listStartY, listHeight);

        if (filteredList.isEmpty()) {
            gfx.m_280137_(this.f_96547_, "§7No filters applied or match search.", this.f_96543_ / 2, listStartY + listHeight / 2, 0xFFFFFFFF);
            return;
        }

        // Rows come from scrollOffset onward; the break guards an offset left over from a longer
        // list.
        for (int i = 0; i < visibleCount; i++) {
            int idx = i + scrollOffset;
            if (idx >= filteredList.size()) break;

            MapScreen.StructureFilter filter = filteredList.get(idx);
            int itemY = listStartY + (i * itemHeight);

            // Hover spans the row's full width and stops 2 pixels short of the next row, matching
            // the drawn gap.
            boolean hovered = mouseX >= panelX + 17 && mouseX <= panelX + panelWidth - 27 && mouseY >= itemY && mouseY <= itemY + itemHeight - 2;
            if (hovered) {
                this.hoveredIndex = idx;
                this.hoveredFilterObj = filter;
                gfx.m_280509_(panelX + 17, itemY, panelX + panelWidth - 27, itemY + itemHeight - 2, 0x50664422);
            } else {
                gfx.m_280509_(panelX + 17, itemY, panelX + panelWidth - 27, itemY + itemHeight - 2, 0x30222222);
            }

            // Shortens common namespaces for display only; clicks and lookups use the full id.
            String formatId = filter.id.replace("minecraft:", "").replace("repurposed_structures:", "rs:");
            String prefix = (filter.visible ? "§a👁 " : "§8✕ ") + "§f";

            // Truncate the name with "..." so it doesn't overlap the action labels
            int maxNameWidth = panelWidth - 245 - 30 - this.f_96547_.m_92895_(prefix);
            // With the 440 panel the name gets 165 pixels minus the prefix width; longer names are
            // cut and end in "...".
            String displayId = formatId;
            if (this.f_96547_.m_92895_(displayId) > maxNameWidth) {
                displayId = this.f_96547_.m_92834_(displayId, maxNameWidth - this.f_96547_.m_92895_("...")) + "...";
            }
            gfx.m_280056_(this.f_96547_, prefix + displayId, panelX + 25, itemY + 8, 0xFFFFFFFF, false);

            // isOp decides whether the global column is drawn and, in the click handler, whether
            // it can be toggled.
            boolean isGlobal = StructureConfigManager.GLOBAL_HIDDEN_STRUCTURES.contains(filter.id);
            boolean isOp = f_96541_.f_91074_ != null && f_96541_.f_91074_.m_20310_(2);

            // The hovered row shows action labels at fixed offsets from the right edge; the click
            // handler tests its own x ranges near these offsets.
            if (hovered) {
                if (isOp) {
                    gfx.m_280056_(this.f_96547_, isGlobal ? "§d[Global: ON]" : "§5[Global: OFF]", panelX + panelWidth - 245, itemY + 8, 0xFFFFFFFF, false);
                }
                gfx.m_280056_(this.f_96547_, filter.strict ? "§b[Exact]" : "§9[Family]", panelX + panelWidth - 155, itemY + 8, 0xFFFFFFFF, false);
                gfx.m_280056_(this.f_96547_, filter.visible ? "§e[Hide]" : "§a[Show]", panelX + panelWidth - 105, itemY + 8, 0xFFFFFFFF, false);
                gfx.m_280056_(this.f_96547_, "§c[Delete]", panelX + panelWidth - 65, itemY + 8, 0xFFFFFFFF, false);
            } else {
                if (isOp) {
                    gfx.m_280056_(this.f_96547_, isGlobal ? "§dGlobal" : "§8Local", panelX + panelWidth - 210, itemY + 8, 0xFFFFFFFF, false);
                }
                gfx.m_280056_(this.f_96547_, filter.strict ? "§bExact" : "§9Family", panelX + panelWidth - 140, itemY + 8, 0xFFFFFFFF, false);
                gfx.m_280056_(this.f_96547_, filter.visible ? "§aVisible" : "§7Hidden", panelX + panelWidth - 85, itemY + 8, 0xFFFFFFFF, false);
            }
        }
    }

    /**
     * Draws the summary counts and bars for the selected dimension, then the per-structure rows,
     * 36 pixels each.
     */
    private void renderProgressTab(GuiGraphics gfx, int mouseX, int mouseY, int listStartY, int listHeight) {
        gfx.m_280137_(this.f_96547_, "§6§l🏆 Exploration Progress 🏆", this.f_96543_ / 2, panelY + 12, 0xFFFFFFFF);

        String targetDim = availableDims.isEmpty() ? "All" : availableDims.get(progressDimViewMode);

        // Fills the MapScreen dimension map once from the config manager's map when it is empty,
        // copying each list.
        if (MapScreen.DIMENSION_STRUCTURES.isEmpty() && !StructureConfigManager.DIMENSION_STRUCTURES.isEmpty()) {
            StructureConfigManager.DIMENSION_STRUCTURES.forEach((s, strings) -> MapScreen.DIMENSION_STRUCTURES.putIfAbsent(s, new ArrayList<>(strings)));
        }

        // "All" evaluates every known id; a specific dimension uses its configured list plus any
        // id with cached counts there, so structures outside the configured list still appear.
        Collection<String> structuresToEvaluate = targetDim.equals("All") ? this.allStructureIds : MapScreen.DIMENSION_STRUCTURES.getOrDefault(targetDim, Collections.emptyList());
        Set<String> evaluatedSet = new HashSet<>(structuresToEvaluate);
        if (!targetDim.equals("All")) {
            Map<String, DimProgress> counts = dimProgressCache.getOrDefault(targetDim, Collections.emptyMap());
            evaluatedSet.addAll(counts.keySet());
        }

        // A type counts as discovered with found > 0 and as explored with looted > 0, regardless
        // of how many instances remain.
        int totalTypes = evaluatedSet.size();
        int discoveredTypes = 0, lootedTypes = 0;

        Map<String, AggregatedProgress> aggregated = getAggregatedProgress();

        for (String id : evaluatedSet) {
            if (aggregated.containsKey(id)) {
                if (aggregated.get(id).found > 0) discoveredTypes++;
                if (aggregated.get(id).looted > 0) lootedTypes++;
            }
        }

        gfx.m_280509_(panelX + 20, panelY + 85, panelX + panelWidth - 20, panelY + 120, 0x30000000);
        // Integer truncation: 7 of 20 types gives 35%, 2 of 3 gives 66%; zero types gives 0 to
        // avoid dividing by zero.
        int pctDiscovered = totalTypes == 0 ? 0 : (int)((float)discoveredTypes / totalTypes * 100);
        int pctLooted = totalTypes == 0 ? 0 : (int)((float)lootedTypes / totalTypes * 100);

        gfx.m_280056_(this.f_96547_, "§eDiscovered: §f" + discoveredTypes + "/" + totalTypes + " Types (" + pctDiscovered + "%)", panelX + 25, panelY + 90, 0xFFFFFFFF, false);
        gfx.m_280056_(this.f_96547_, "§aExplored: §f" + lootedTypes + "/" + totalTypes + " Types (" + pctLooted + "%)", panelX + 25, panelY + 105, 0xFFFFFFFF, false);

        int barX = panelX + 200;
        int barWidth = panelWidth - 225;

        gfx.m_280509_(barX, panelY + 90, barX + barWidth, panelY + 98, 0xFF444444);
        // Fill width is the percentage of the bar, drawn only above 0 percent.
        if (pctDiscovered > 0) gfx.m_280509_(barX, panelY + 90, barX + (int)(barWidth * (pctDiscovered / 100f)), panelY + 98, 0xFFFFAA00);

        gfx.m_280509_(barX, panelY + 105, barX + barWidth, panelY + 113, 0xFF444444);
        if (pctLooted > 0) gfx.m_280509_(barX, panelY + 105, barX + (int)(barWidth * (pctLooted / 100f)), panelY + 113, 0xFF55FF55);

        List<ProgressEntry> progressList = getSortedProgressList();
        int itemHeight = 36;
        // A 235 tall list fits 6 rows of 36.
        int visibleCount = Math.min(listHeight / itemHeight, progressList.size());

        renderScrollbar(gfx, progressList.size(), listHeight / itemHeight, listStartY, listHeight);

        if (progressList.isEmpty()) {
            gfx.m_280137_(this.f_96547_, "§7No structures found for this dimension.", this.f_96543_ / 2, listStartY + listHeight / 2, 0xFFFFFFFF);
            return;
        }

        for (int i = 0; i < visibleCount; i++) {
            int idx = i + scrollOffset;
            if (idx >= progressList.size()) break;

            ProgressEntry entry = progressList.get(idx);
            int itemY = listStartY + (i * itemHeight);

            boolean hovered = mouseX >= panelX + 17 && mouseX <= panelX + panelWidth - 27 && mouseY >= itemY && mouseY <= itemY + itemHeight - 2;
            if (hovered) {
                this.hoveredIndex = idx;
                this.hoveredProgressEntry = entry;
                gfx.m_280509_(panelX + 17, itemY, panelX + panelWidth - 27, itemY + itemHeight - 2, 0x50664422);
            } else {
                gfx.m_280509_(panelX + 17, itemY, panelX + panelWidth - 27, itemY + itemHeight - 2, 0x30222222);
            }

            // Undiscovered types are greyed out.
            String nameColor = entry.foundCount > 0 ? "§f" : "§8";

            // Truncate the name with "..." so it doesn't overlap the progress bar
            String rawName = formatName(entry.id);
            // With a 440 panel names get 270 pixels before truncation.
            int maxProgNameWidth = (panelWidth - 50) - 120; // Left side margin buffer

            if (this.f_96547_.m_92895_(rawName) > maxProgNameWidth) {
                rawName = this.f_96547_.m_92834_(rawName, maxProgNameWidth - this.f_96547_.m_92895_("...")) + "...";
            }
            gfx.m_280056_(this.f_96547_, nameColor + rawName, panelX + 25, itemY + 6, 0xFFFFFFFF, false);

            // Rows with found instances get a mini bar of looted over found; undiscovered rows get
            // a hint line instead.
            if (entry.foundCount == 0) {
                gfx.m_280056_(this.f_96547_, "§7Not yet discovered on map", panelX + 25, itemY + 20, 0xFFFFFFFF, false);
            } else {
                int miniBarWidth = 100;
                int miniBarX = panelX + panelWidth - 135;
                gfx.m_280509_(miniBarX, itemY + 16, miniBarX + miniBarWidth, itemY + 22, 0xFF444444);

                if (entry.lootedCount > 0) {
                    // 1 looted of 4 found fills 25 of the 100 pixels.
                    int fillWidth = (int)(((float)entry.lootedCount / entry.foundCount) * miniBarWidth);
                    gfx.m_280509_(miniBarX, itemY + 16, miniBarX + fillWidth, itemY + 22, 0xFF00AA00);
                }

                String stats = "§eFound: " + entry.foundCount + " §7| §aExplored: " + entry.lootedCount;
                gfx.m_280056_(this.f_96547_, stats, panelX + 25, itemY + 20, 0xFFFFFFFF, false);

                // Same ratio as a truncated whole percent, centered over the mini bar.
                String pct = (int)(((float)entry.lootedCount / entry.foundCount) * 100) + "%";
                gfx.m_280137_(this.f_96547_, pct, miniBarX + (miniBarWidth / 2), itemY + 15, 0xFFFFFFFF);
            }
        }
    }

    /**
     * Lists every known id that isFamilyMatch pairs with the hovered filter, or a notice when none
     * match.
     */
    private void renderFilterTooltip(GuiGraphics gfx, int mouseX, int mouseY) {
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.m_237113_("§6Filter: §e" + formatName(hoveredFilterObj.id)));
        tooltip.add(Component.m_237113_("§8ID: §7" + hoveredFilterObj.id));

        // Family matching is only evaluated against allStructureIds, so ids never seen by this
        // screen are not listed.
        if (!hoveredFilterObj.strict) {
            tooltip.add(Component.m_237113_(""));
            tooltip.add(Component.m_237113_("§bFamily Matches:"));
            int matchCount = 0;
            for (String sId : allStructureIds) {
                if (mapScreen.isFamilyMatch(hoveredFilterObj.id, sId)) {
                    tooltip.add(Component.m_237113_("§7- " + formatName(sId)));
                    matchCount++;
                }
            }
            if (matchCount == 0) tooltip.add(Component.m_237113_("§cNo known structures match."));
        } else {
            tooltip.add(Component.m_237113_(""));
            tooltip.add(Component.m_237113_("§bExact Match Only"));
        }

        gfx.m_280666_(this.f_96547_, tooltip, mouseX, mouseY);
    }

    /**
     * Applies the search text and filter view, then sorts; the click handler repeats this call and
     * indexes it with hoveredIndex, so both must yield the same order.
     */
    private List<MapScreen.StructureFilter> getSortedAndFilteredList() {
        List<MapScreen.StructureFilter> list = new ArrayList<>();
        String search = mapScreen.structSearchText.toLowerCase();

        for (MapScreen.StructureFilter filter : mapScreen.structureFilters) {
            // Search is a case-insensitive substring test on the full id.
            if (!search.isEmpty() && !filter.id.toLowerCase().contains(search)) continue;

            // Mode 3 uses the substring rule of isBaseBan and mode 4 the shared
            // GLOBAL_HIDDEN_STRUCTURES set.
            boolean match = switch(filterViewMode) {
                case 1 -> !filter.strict;
                case 2 -> filter.strict;
                case 3 -> isBaseBan(filter.id);
                case 4 -> StructureConfigManager.GLOBAL_HIDDEN_STRUCTURES.contains(filter.id);
                case 5 -> filter.visible;
                case 6 -> !filter.visible;
                default -> true;
            };

            if (match) list.add(filter);
        }

        // Descending simply negates the comparison result.
        list.sort((f1, f2) -> {
            int res = switch(mapScreen.structSortMode) {
                case 1 -> Long.compare(f1.addedTime, f2.addedTime);
                // false sorts before true, so ascending lists hidden filters first.
                case 2 -> Boolean.compare(f1.visible, f2.visible);
                default -> f1.id.compareToIgnoreCase(f2.id);
            };
            return mapScreen.structSortAsc ? res : -res;
        });
        return list;
    }

    /**
     * Builds progress rows for the selected dimension, filtered by search and view, then sorted;
     * its order must match what was drawn for hoveredIndex to point at the same entry.
     */
    private List<ProgressEntry> getSortedProgressList() {
        List<ProgressEntry> list = new ArrayList<>();
        String search = mapScreen.structSearchText.toLowerCase();
        Map<String, AggregatedProgress> aggregated = getAggregatedProgress();

        String targetDim = availableDims.isEmpty() ? "All" : availableDims.get(progressDimViewMode);

        // Same one-time seeding as in renderProgressTab, so whichever runs first fills the map.
        if (MapScreen.DIMENSION_STRUCTURES.isEmpty() && !StructureConfigManager.DIMENSION_STRUCTURES.isEmpty()) {
            StructureConfigManager.DIMENSION_STRUCTURES.forEach((s, strings) -> MapScreen.DIMENSION_STRUCTURES.putIfAbsent(s, new ArrayList<>(strings)));
        }
        Collection<String> structuresToEvaluate = targetDim.equals("All") ? this.allStructureIds : MapScreen.DIMENSION_STRUCTURES.getOrDefault(targetDim, Collections.emptyList());
        Set<String> evaluatedSet = new HashSet<>(structuresToEvaluate);
        if (!targetDim.equals("All")) {
            Map<String, DimProgress> counts = dimProgressCache.getOrDefault(targetDim, Collections.emptyMap());
            evaluatedSet.addAll(counts.keySet());
        }

        for (String id : evaluatedSet) {
            // Matches either the raw id or its formatted name, so "ancient city" finds
            // "minecraft:ancient_city".
            if (!search.isEmpty() && !id.toLowerCase().contains(search) && !formatName(id).toLowerCase().contains(search)) continue;

            int foundCount = 0, lootedCount = 0;
            BlockPos navPos = null;
            String navDim = null;

            if (aggregated.containsKey(id)) {
                AggregatedProgress ap = aggregated.get(id);
                foundCount = ap.found;
                lootedCount = ap.looted;
                navPos = ap.navPos;
                navDim = ap.navDim;
            }

            // Views 1 and 2 split on whether any instance is found; view 3 keeps types with any
            // looted instance.
            if (progressViewMode == 1 && foundCount == 0) continue;
            if (progressViewMode == 2 && foundCount > 0) continue;
            if (progressViewMode == 3 && lootedCount == 0) continue;
            // View 4 keeps types with at least one found and fewer looted than found, so 3 found
            // with 1 looted stays.
            if (progressViewMode == 4 && (foundCount == 0 || lootedCount >= foundCount)) continue;

            list.add(new ProgressEntry(id, foundCount, lootedCount, navPos, navDim));
        }

        // Name sorting compares formatted names, so the order matches the displayed text.
        list.sort((e1, e2) -> {
            int res = switch(mapScreen.structSortMode) {
                case 1 -> Integer.compare(e1.foundCount, e2.foundCount);
                case 2 -> Integer.compare(e1.lootedCount, e2.lootedCount);
                default -> formatName(e1.id).compareToIgnoreCase(formatName(e2.id));
            };
            return mapScreen.structSortAsc ? res : -res;
        });
        return list;
    }

    /**
     * Shows found and looted counts, remaining instances, and a click hint when a navigation
     * position exists.
     */
    private void renderProgressTooltip(GuiGraphics gfx, int mouseX, int mouseY) {
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.m_237113_("§6" + formatName(hoveredProgressEntry.id)));
        tooltip.add(Component.m_237113_("§8ID: §7" + hoveredProgressEntry.id));
        tooltip.add(Component.m_237113_(""));

        if (hoveredProgressEntry.foundCount == 0) {
            tooltip.add(Component.m_237113_("§cUndiscovered Structure"));
            tooltip.add(Component.m_237113_("§7Explore the map to locate this structure."));
        } else {
            tooltip.add(Component.m_237113_("§eInstances Found: §f" + hoveredProgressEntry.foundCount));
            tooltip.add(Component.m_237113_("§aInstances Explored: §f" + hoveredProgressEntry.lootedCount));
            // Zero remaining shows the cleared status instead of a count.
            int remain = hoveredProgressEntry.foundCount - hoveredProgressEntry.lootedCount;
            tooltip.add(Component.m_237113_(remain == 0 ? "§aStatus: §f100% Cleared" : "§bRemaining to Clear: §f" + remain));

            if (hoveredProgressEntry.navPos != null) {
                tooltip.add(Component.m_237113_(""));
                tooltip.add(Component.m_237113_("§eLeft-Click to locate on map"));
            }
        }
        gfx.m_280666_(this.f_96547_, tooltip, mouseX, mouseY);
    }

    /**
     * Click handling in priority order: confirmation dialog, scrollbar drag start, progress-row
     * navigation, filter-row actions, then widgets.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Recomputes the dialog geometry from the wrapped message height; these hit areas are
        // independent of the drawing code, so a layout change there needs the same change here.
        if (pendingConfirmation != null) {
            int panelWidth = 280;
            // The height grows with the wrapped line count of the message, which shifts the button
            // row down.
            int extra = this.f_96547_.m_92920_(confirmationMessage, panelWidth - 7);
            int panelHeight = 100 + extra;
            int panelX = (this.f_96543_ - panelWidth) / 2, panelY = (this.f_96544_ - panelHeight) / 2;
            // The left box runs the pending action and the right box cancels; both clear the
            // dialog.
            int btnY = panelY + extra + 72;

            if (mouseX >= panelX + 30 && mouseX <= panelX + 120 && mouseY >= btnY && mouseY <= btnY + 20) {
                pendingConfirmation.run();
                pendingConfirmation = null; confirmationMessage = null;
                return true;
            }
            if (mouseX >= panelX + 160 && mouseX <= panelX + 250 && mouseY >= btnY && mouseY <= btnY + 20) {
                pendingConfirmation = null; confirmationMessage = null;
                return true;
            }
            // Clicks elsewhere are consumed so nothing behind the dialog reacts.
            return true;
        }

        // Same list geometry as in drawing, needed because the hit tests run outside the draw
        // pass.
        int listStartY = mapScreen.isInProgressTab ? this.panelY + 155 : this.panelY + 90;
        int listHeight = (this.panelY + this.panelHeight - 45) - listStartY;
        int scrollX = this.panelX + this.panelWidth - 20;

        // A left click anywhere in the 8 pixel track starts dragging; the position is applied by
        // the drag handler.
        if (button == 0 && mouseX >= scrollX && mouseX <= scrollX + 8 && mouseY >= listStartY && mouseY <= listStartY + listHeight) {
            isDraggingScrollbar = true;
            return true;
        }

        // Only left clicks on progress rows with a found instance, a position and a dimension
        // navigate.
        if (hoveredIndex >= 0 && mapScreen.isInProgressTab && button == 0 && hoveredProgressEntry != null && hoveredProgressEntry.foundCount > 0 && hoveredProgressEntry.navPos != null && hoveredProgressEntry.navDim != null) {
            // The stored dimension name is parsed back into a level key for comparison and
            // switching.
            ResourceKey<Level> targetDim = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(hoveredProgressEntry.navDim));
            ResourceKey<Level> currentDim = ClientMapStorage.dummyDimension != null ? ClientMapStorage.dummyDimension : ClientMapStorage.currentDimension;
            // Switches only when the target differs from the dummy or current dimension, then
            // shows the map and centers it on the position's X and Z.
            if (!targetDim.equals(currentDim)) mapScreen.switchDimension(targetDim);
            f_96541_.m_91152_(mapScreen);
            mapScreen.navigateTo(hoveredProgressEntry.navPos.m_123341_(), hoveredProgressEntry.navPos.m_123343_());
            return true;
        }

        // Filter row actions; the hovered row's Y is recovered from its index relative to the
        // scroll offset.
        if (hoveredIndex >= 0 && !mapScreen.isInProgressTab) {
            // With scrollOffset 4 and hoveredIndex 6, the row starts 2 × 27 = 54 below the list
            // top.
            int itemY = listStartY + ((hoveredIndex - scrollOffset) * 27);
            // Rebuilt here to turn the stored index back into a filter object.
            List<MapScreen.StructureFilter> filteredList = getSortedAndFilteredList();
            if (hoveredIndex < filteredList.size()) {
                MapScreen.StructureFilter filter = filteredList.get(hoveredIndex);
                boolean isOp = f_96541_.f_91074_ != null && f_96541_.f_91074_.m_20310_(2);

                // Delete region: filters containing a base-ban word need confirmation; others are
                // removed immediately, with the map cache invalidated and config saved.
                if (mouseX >= this.panelX + this.panelWidth - 70 && mouseX <= this.panelX + this.panelWidth - 25 && mouseY >= itemY && mouseY <= itemY + 25) {
                    // Same word list as isBaseBan.
                    String[] defaultBans = {"stronghold", "ancient_city", "end_city", "mansion", "monument", "fortress", "bastion_remnant", "mineshaft"};
                    boolean isVanillaDefault = false;
                    for (String d : defaultBans) if (filter.id.contains(d)) { isVanillaDefault = true; break; }

                    // The removal is deferred into pendingConfirmation and runs only if the
                    // confirm box is clicked.
                    if (isVanillaDefault) {
                        confirmationMessage = "§eDelete base game filter for " + formatName(filter.id) + "?, §7This may cause major map clutter.";
                        pendingConfirmation = () -> { mapScreen.structureFilters.remove(filter); mapScreen.invalidateMapCache(); mapScreen.saveConfig(); };
                    } else {
                        mapScreen.structureFilters.remove(filter);
                        mapScreen.invalidateMapCache();
                        mapScreen.saveConfig();
                    }
                    return true;
                }
                // The visibility and exact/family regions sit side by side; each flips its flag,
                // invalidates the map cache and saves.
                if (mouseX >= this.panelX + this.panelWidth - 115 && mouseX < this.panelX + this.panelWidth - 70 && mouseY >= itemY && mouseY <= itemY + 25) {
                    filter.visible = !filter.visible; mapScreen.invalidateMapCache(); mapScreen.saveConfig(); return true;
                }
                if (mouseX >= this.panelX + this.panelWidth - 165 && mouseX < this.panelX + this.panelWidth - 115 && mouseY >= itemY && mouseY <= itemY + 25) {
                    filter.strict = !filter.strict; mapScreen.invalidateMapCache(); mapScreen.saveConfig(); return true;
                }
                // The global region responds only when isOp holds; it toggles the id in
                // GLOBAL_HIDDEN_STRUCTURES and invalidates the map cache.
                if (isOp && mouseX >= this.panelX + this.panelWidth - 245 && mouseX < this.panelX + this.panelWidth - 165 && mouseY >= itemY && mouseY <= itemY + 25) {
                    if (StructureConfigManager.GLOBAL_HIDDEN_STRUCTURES.contains(filter.id)) StructureConfigManager.GLOBAL_HIDDEN_STRUCTURES.remove(filter.id);
                    else StructureConfigManager.GLOBAL_HIDDEN_STRUCTURES.add(filter.id);
                    mapScreen.invalidateMapCache(); return true;
                }
            }
        }
        // Clicks not handled above go to the widgets, including the search box and buttons.
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Ends any scrollbar drag on release of any mouse button.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        isDraggingScrollbar = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * While dragging, maps the pointer's position in the track linearly onto the scroll range.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isDraggingScrollbar) {
            int itemHeight = !mapScreen.isInProgressTab ? 27 : 36;
            int listStartY = mapScreen.isInProgressTab ? panelY + 155 : panelY + 90;
            int listHeight = (panelY + panelHeight - 45) - listStartY;
            int listSize = !mapScreen.isInProgressTab ? getSortedAndFilteredList().size() : getSortedProgressList().size();
            int maxVisibleItems = listHeight / itemHeight;
            int maxScroll = Math.max(0, listSize - maxVisibleItems);

            if (maxScroll > 0) {
                // Pointer halfway down with maxScroll 20 gives 10; positions above or below the
                // track are clamped to 0 or maxScroll.
                float pct = (float)(mouseY - listStartY) / listHeight;
                int newScroll = (int)(pct * maxScroll);
                scrollOffset = Mth.m_14045_(newScroll, 0, maxScroll);
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Scrolls by the truncated wheel delta, one row per whole unit; a positive delta moves toward
     * the top.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int itemHeight = !mapScreen.isInProgressTab ? 27 : 36;
        int listStartY = mapScreen.isInProgressTab ? this.panelY + 155 : this.panelY + 90;
        int listHeight = (this.panelY + this.panelHeight - 45) - listStartY;
        int listSize = !mapScreen.isInProgressTab ? getSortedAndFilteredList().size() : getSortedProgressList().size();

        int maxVisible = listHeight / itemHeight;
        int maxScroll = Math.max(0, listSize - maxVisible);

        // Clamped to 0 through maxScroll, so a list shorter than the view never scrolls.
        this.scrollOffset = Math.max(0, Math.min(maxScroll, this.scrollOffset - (int)delta));
        return true;
    }

    /**
     * Escape stores the search text, saves and returns to the map screen, like the Close button;
     * other keys go to the widgets.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            mapScreen.structSearchText = this.searchBox.m_94155_();
            mapScreen.saveConfig();
            f_96541_.m_91152_(mapScreen);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() { return false; }

    private void drawStylizedPanel(GuiGraphics gfx, int x, int y, int width, int height) {
        MapSwitcherScreen.drawTab(gfx, x, y, width, height);
    }
}
