/*
 * Client screen for editing per-structure and per-namespace spawn overrides held in
 * StructureConfigManager, with a bulk tool that adds or removes biome tags across all structures
 * of a namespace. The screen runs as a three-state machine (LIST, EDIT, BULK_TOOL). Each state
 * change sets currentState and calls m_7856_, which re-centres the panel and builds only that
 * state's widgets. m_88315_ and the mouse handlers branch on the same state and repeat the same
 * layout arithmetic for hit testing. Overrides are edited in place in the shared
 * StructureConfigManager maps and are sent to the server as JSON only when the screen is left from
 * the list state. Bulk operations go into a static, newest-first history saved as JSON so they can
 * be undone later.
 */
package com.obdenix.serverworldmap_k.client.gui;

import com.google.gson.reflect.TypeToken;
import com.obdenix.serverworldmap_k.ServerWorldMap_k;
import com.obdenix.serverworldmap_k.core.StructureConfigManager;
import com.obdenix.serverworldmap_k.network.Networking;
import com.obdenix.serverworldmap_k.network.packets.C2SRequestStructureInfoPacket;
import com.obdenix.serverworldmap_k.network.packets.C2SStructureConfigPacket;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLPaths;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

/**
 * All screen state lives in instance fields except the bulk history and its loaded flag, which are
 * static and so outlive any one screen instance.
 */
@OnlyIn(Dist.CLIENT)
public class StructureSpawnEditorScreen extends Screen {

    /**
     * List filter cycled by the View button: 0 keeps every entry, 1 only entries whose override
     * differs from defaults, 2 only entries without such an override; applied in updateSortedList.
     */
    private int viewMode = 0; 
    /**
     * Query seen on the previous list frame. renderListState compares the box text against it each
     * frame to detect typing, and initListState copies it into the new box so a rebuild keeps the
     * query.
     */
    private String lastSearchText = "";
    /**
     * Bulk-tool counterpart of lastSearchText, compared against whichever box focusedBulkBox
     * selects.
     */
    private String lastBulkSearchText = "";
    /**
     * 0 means the structure-namespace box drives sorting and receives picked entries, 1 the
     * biome-namespace box; it keeps its last value while neither box has focus.
     */
    private int focusedBulkBox = 0; 
    /**
     * Bulk tool page: 0 shows the execute controls and picker list, 1 the undo history.
     */
    private int bulkTab = 0; 
    /**
     * First visible history row, kept apart from scrollOffset so the two bulk pages scroll
     * independently.
     */
    private int historyScrollOffset = 0;
    
    /**
     * Newest-first record of bulk operations. Being static, one list is shared by every instance
     * of this screen, and the whole list is written to HISTORY_FILE after each change.
     */
    private static final List<BulkOperationRecord> bulkHistory = new ArrayList<>();
    /**
     * Set to true before the file is read, so a missing or unreadable file is not tried again on
     * later openings.
     */
    private static boolean historyLoaded = false;
    
    /**
     * Index into bulkAvailableDims; the Target Dim button cycles it modulo the list size, and the
     * action buttons read it when pressed.
     */
    private int bulkDimIndex = 0;
    /**
     * Filled on the first entry into the bulk tool and kept for the life of this screen instance.
     */
    private final List<String> bulkAvailableDims = new ArrayList<>();
    
    /**
     * JSON file in the loader's config directory that holds bulkHistory between sessions.
     */
    private static final File HISTORY_FILE = FMLPaths.CONFIGDIR.get().resolve("serverworldmap_k_bulk_history.json").toFile();

    /**
     * One bulk action as recorded for undo. changedIds holds only the structure ids whose tag
     * lists the action really altered, so an undo touches no other structure. Records are read
     * back through Gson as a list of this type.
     */
    private static class BulkOperationRecord {
        String structNs, biomeNs, dimName; int action; long timestamp; Set<String> changedIds;

        /**
         * The timestamp is taken at construction time.
         */
        public BulkOperationRecord(String structNs, String biomeNs, String dimName, int action, Set<String> changedIds) {
            this.structNs = structNs; this.biomeNs = biomeNs; this.dimName = dimName; this.action = action; this.timestamp = System.currentTimeMillis(); this.changedIds = changedIds;
        }
    }

    /**
     * Only seeds lastSearchText; it takes effect when initListState next builds the search box.
     */
    public void setInitialSearch(String text) { this.lastSearchText = text; }

    /**
     * Turns the selected dimension id into a label: drops the namespace, turns underscores into
     * spaces and upper-cases the first letter, so minecraft:the_nether gives "The nether". "All"
     * is returned only while the list is still empty.
     */
    private String getBulkDimName() {
        if (bulkAvailableDims.isEmpty()) return "All";
        String dim = bulkAvailableDims.get(bulkDimIndex);
        if (dim.equals("All Dimensions")) return "All Dimensions";
        
        String name = dim.contains(":") ? dim.substring(dim.indexOf(":") + 1) : dim;
        name = name.replace("_", " ");
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    /**
     * Labels for the sortMode and viewMode values; any value outside 1 and 2 falls to the default
     * label.
     */
    private String getSortName() { return switch(sortMode) { case 1 -> "Instances Found"; case 2 -> "Namespace"; default -> "Name"; }; }
    private String getViewName() { return switch(viewMode) { case 1 -> "Modified"; case 2 -> "Unmodified"; default -> "All"; }; }

    /**
     * LIST browses entries, EDIT changes one entry, and BULK_TOOL runs or undoes namespace-wide
     * biome tag changes.
     */
    private enum State { LIST, EDIT, BULK_TOOL }
    private State currentState = State.LIST;

    /**
     * Owning map screen: supplies savedStructures for instance counts and is the screen passed to
     * m_91152_ when leaving.
     */
    private final MapScreen mapScreen;
    /**
     * Panel geometry, recomputed on every m_7856_ so it follows the window size; all layout and
     * hit testing below is relative to it.
     */
    private int panelX, panelY, panelWidth, panelHeight;
    
    /**
     * 0 edits single structures in SPAWN_OVERRIDES, keyed by full id; 1 edits namespaces in
     * NAMESPACE_OVERRIDES, keyed by the part before the colon.
     */
    private int activeTab = 0; 
    private EditBox searchBox;
    /**
     * Index of the first visible row in sortedItems, shared by the list state and the bulk picker;
     * reset to 0 when the query, tab or state changes.
     */
    private int scrollOffset = 0;
    /**
     * Set when a left click lands on any scrollbar track and cleared on any button release; while
     * set, drag events move the current list instead of reaching widgets.
     */
    private boolean isDraggingScrollbar = false;
    /**
     * Filtered and sorted entries shown by the list and the bulk picker. Click handling indexes
     * into it, so it must match what was last drawn.
     */
    private final List<String> sortedItems = new ArrayList<>();
    
    /**
     * 0 sorts by the name after the colon, 1 by instances found on the map, 2 by namespace; ties
     * fall back to the full id, ignoring case.
     */
    private int sortMode = 0; 
    private boolean sortAsc = true;

    /**
     * Key of the entry open in EDIT: a full structure id or a namespace, depending on activeTab.
     */
    private String editingId = null;
    /**
     * The live object from the override map, so widget callbacks change the stored settings
     * directly; null tells initEditState to fetch or create it.
     */
    private StructureConfigManager.SpawnSettings editingSettings = null;
    private RateSlider spawnRateSlider;
    /**
     * Read back and parsed only when EDIT is left through saveEditState.
     */
    private EditBox spacingBox;
    private EditBox separationBox;
    private EditBox saltBox; 
    private EditBox biomeBox; 
    /**
     * First visible row of displayBiomeTags in EDIT.
     */
    private int editScrollOffset = 0;
    /**
     * Display copy of the tags: allowed ones prefixed "[+] ", then denied ones prefixed "[-] ".
     * Click handling strips the four-character prefix to recover the real tag.
     */
    private final List<String> displayBiomeTags = new ArrayList<>();

    /**
     * Recreated with default text on every bulk-page rebuild; the four action buttons read both
     * boxes at click time.
     */
    private EditBox bulkStructNsBox;
    private EditBox bulkBiomeNsBox;

    /**
     * The title is a literal Component; no widgets exist until m_7856_ runs.
     */
    public StructureSpawnEditorScreen(MapScreen mapScreen) {
        super(Component.m_237113_("Structure Spawn Editor"));
        this.mapScreen = mapScreen;
    }

    /**
     * Centres a 440x420 panel, calls m_169413_, then builds the widgets of the current state.
     * Every state change in this class goes through here, so each init method must add all the
     * widgets its state needs. Example: on an 854x480 window the panel starts at (207, 30).
     */
    @Override
    protected void m_7856_() {
        this.panelWidth = 440;
        this.panelHeight = 420;

        this.panelX = (this.f_96543_ - this.panelWidth) / 2;
        this.panelY = (this.f_96544_ - this.panelHeight) / 2;

        this.m_169413_();

        if (currentState == State.LIST) initListState();
        else if (currentState == State.EDIT) initEditState();
        else if (currentState == State.BULK_TOOL) initBulkState();
    }

    /**
     * Builds the search box, three sort and view toggles, and three footer buttons. Each toggle
     * changes one field, relabels itself and re-sorts without a rebuild. The tab and bulk buttons
     * call m_7856_ because they change which widgets exist.
     */
    private void initListState() {
        this.searchBox = new EditBox(this.f_96547_, panelX + 20, panelY + 35, panelWidth - 40, 20, Component.m_237113_("Search..."));
        searchBox.m_94144_(lastSearchText);
        this.m_142416_(this.searchBox);

        int btnY = panelY + 60;
        
        // (sortMode + 1) % 3 cycles 0, 1, 2, 0.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Sort: " + getSortName()), button -> {
            sortMode = (sortMode + 1) % 3;
            button.m_93666_(Component.m_237113_("Sort: " + getSortName()));
            updateSortedList();
        }).m_252987_(panelX + 20, btnY, 130, 20).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_(sortAsc ? "▲ Ascending" : "▼ Descending"), button -> {
            sortAsc = !sortAsc;
            button.m_93666_(Component.m_237113_(sortAsc ? "▲ Ascending" : "▼ Descending"));
            updateSortedList();
        }).m_252987_(panelX + 155, btnY, 130, 20).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("View: " + getViewName()), button -> {
            viewMode = (viewMode + 1) % 3;
            button.m_93666_(Component.m_237113_("View: " + getViewName()));
            updateSortedList();
        }).m_252987_(panelX + 290, btnY, 130, 20).m_253136_());

        // Must run after searchBox exists, because updateSortedList reads its text in this state.
        updateSortedList();

        int bottomY = panelY + panelHeight - 35;
        this.m_142416_(Button.m_253074_(Component.m_237113_("✕ Save & Close"), button -> {
            // StructureConfigManager.toJson serializes every override, so all edits made anywhere
            // on this screen go out in this one packet.
            Networking.INSTANCE.sendToServer(new C2SStructureConfigPacket(StructureConfigManager.toJson()));
            this.f_96541_.m_91152_(mapScreen);
        }).m_252987_(panelX + 20, bottomY, 110, 24).m_253136_());

        // The label names the tab a click switches to; scrollOffset is reset because the other
        // list has a different length.
        this.m_142416_(Button.m_253074_(Component.m_237113_(activeTab == 0 ? "⇌ Namespaces" : "⇌ Structures"), button -> {
            this.activeTab = this.activeTab == 0 ? 1 : 0;
            scrollOffset = 0;
            this.m_7856_();
        }).m_252987_(panelX + 140, bottomY, 110, 24).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("🛠 Bulk Namespace Tool"), button -> {
            this.currentState = State.BULK_TOOL;
            this.scrollOffset = 0;
            this.m_7856_();
        }).m_252987_(panelX + panelWidth - 170, bottomY, 150, 24).m_253136_());
    }

    /**
     * Rebuilds sortedItems. It first counts the structures placed on the map, then collects full
     * ids or namespaces from GAME_STRUCTURES, filters them by search (list state only) and
     * viewMode, and sorts. In BULK_TOOL it always works on namespaces and drops no entry for the
     * query; non-matching entries are only ranked lower.
     */
    private void updateSortedList() {
        sortedItems.clear();
        
        String search = "";
        // In the bulk tool the query comes from the box that focusedBulkBox names; while that box
        // is still null, the query stays empty.
        if (currentState == State.BULK_TOOL) {
            if (focusedBulkBox == 0 && bulkStructNsBox != null) search = bulkStructNsBox.m_94155_().toLowerCase();
            else if (focusedBulkBox == 1 && bulkBiomeNsBox != null) search = bulkBiomeNsBox.m_94155_().toLowerCase();
        } else {
            search = searchBox != null ? searchBox.m_94155_().toLowerCase() : "";
        }

        // Counts come from structures placed on the map, not from the game list, so an entry never
        // seen there counts 0.
        Map<String, Integer> instanceCounts = new HashMap<>();
        
        for (MapScreen.RenderedStructure rs : mapScreen.savedStructures.values()) {
            // Only entries whose Y is above -2000000 are counted; renderListState applies the same
            // test.
            if (rs.data.pos().m_123342_() > -2000000) {
                String id = rs.data.id();
                
                // Tab 0 counts by full id; tab 1 and the bulk tool count by namespace, so
                // minecraft:village adds 1 to "minecraft". An id without a colon is its own
                // namespace.
                if (activeTab == 0 || currentState == State.BULK_TOOL) {
                    instanceCounts.put(id, instanceCounts.getOrDefault(id, 0) + 1);
                }
                
                if (activeTab == 1 || currentState == State.BULK_TOOL) {
                    String ns = id.contains(":") ? id.substring(0, id.indexOf(':')) : id;
                    instanceCounts.put(ns, instanceCounts.getOrDefault(ns, 0) + 1);
                }
            }
        }

        // A set, so each namespace appears once however many structures share it.
        Set<String> sourceItems = new HashSet<>();
        if (activeTab == 0 && currentState != State.BULK_TOOL) {
            sourceItems.addAll(MapScreen.GAME_STRUCTURES);
        } else {
            for (String id : MapScreen.GAME_STRUCTURES) {
                sourceItems.add(id.contains(":") ? id.substring(0, id.indexOf(':')) : id);
            }
        }

        for (String item : sourceItems) {
            // Case-insensitive substring match; the bulk tool skips it so every namespace stays
            // listed.
            if (currentState != State.BULK_TOOL && !search.isEmpty() && !item.toLowerCase().contains(search)) continue;
            
            boolean isModified = false;
            // A structure override counts as modified if any field differs from default. A
            // namespace override counts only frequency and biome tags, the fields the namespace
            // editor can change.
            if (activeTab == 0 && currentState != State.BULK_TOOL) {
                StructureConfigManager.SpawnSettings s = StructureConfigManager.SPAWN_OVERRIDES.get(item);
                isModified = s != null && (s.frequencyMultiplier != 1.0 || s.customSpacing != null || s.customSeparation != null || s.customSalt != null || !s.addedBiomeTags.isEmpty() || !s.removedBiomeTags.isEmpty());
            } else {
                StructureConfigManager.SpawnSettings s = StructureConfigManager.NAMESPACE_OVERRIDES.get(item);
                isModified = s != null && (s.frequencyMultiplier != 1.0 || !s.addedBiomeTags.isEmpty() || !s.removedBiomeTags.isEmpty());
            }
            
            if (viewMode == 1 && !isModified) continue; 
            if (viewMode == 2 && isModified) continue;  

            sortedItems.add(item);
        }

        // Copied to an effectively final local so the comparator lambda can capture it.
        final String finalSearch = search;
        
        sortedItems.sort((id1, id2) -> {
            // In the bulk tool, entries matching the focused box come first
            if (currentState == State.BULK_TOOL && !finalSearch.isEmpty()) {
                boolean m1 = id1.toLowerCase().contains(finalSearch);
                boolean m2 = id2.toLowerCase().contains(finalSearch);
                if (m1 && !m2) return -1;
                if (!m1 && m2) return 1;

                // Among matches, entries that start with the query rank above entries that contain
                // it elsewhere. For the query "ne", "nether" ranks above "minecraft", and both
                // rank above any entry without "ne".
                boolean sw1 = id1.toLowerCase().startsWith(finalSearch);
                boolean sw2 = id2.toLowerCase().startsWith(finalSearch);
                if (sw1 && !sw2) return -1;
                if (!sw1 && sw2) return 1;
            }

            int res;
            // Instance sort compares the counts from the first pass; ascending puts the least-seen
            // entries first.
            if (sortMode == 1) { 
                int c1 = instanceCounts.getOrDefault(id1, 0);
                int c2 = instanceCounts.getOrDefault(id2, 0);
                res = Integer.compare(c1, c2);
                if (res == 0) res = id1.compareToIgnoreCase(id2);
            } else if (sortMode == 2) { 
                String ns1 = id1.contains(":") ? id1.substring(0, id1.indexOf(':')) : id1;
                String ns2 = id2.contains(":") ? id2.substring(0, id2.indexOf(':')) : id2;
                res = ns1.compareToIgnoreCase(ns2);
                if (res == 0) res = id1.compareToIgnoreCase(id2);
            } else { 
                // Name sort uses the part after the colon, so minecraft:village and other:village
                // sit together and the full id breaks the tie.
                String n1 = id1.contains(":") ? id1.substring(id1.indexOf(':') + 1) : id1;
                String n2 = id2.contains(":") ? id2.substring(id2.indexOf(':') + 1) : id2;
                res = n1.compareToIgnoreCase(n2);
                if (res == 0) res = id1.compareToIgnoreCase(id2);
            }
            // Only the mode comparison is negated. The bulk match ranking returns early, so
            // matches stay on top in either direction.
            return sortAsc ? res : -res;
        });
    }

    /**
     * Draws the title, polls the search box, then draws the scrollbar and visible rows. Polling
     * here is what makes typing refresh the list: a changed query resets scrolling and rebuilds
     * sortedItems before any row is drawn.
     */
    private void renderListState(GuiGraphics gfx, int mouseX, int mouseY) {
        gfx.m_280137_(this.f_96547_, activeTab == 0 ? "§6§l⚙ Structure Spawn Editor ⚙" : "§6§l⚙ Namespace Editor ⚙", this.f_96543_ / 2, panelY + 12, 0xFFFFFFFF);

        String currentSearch = searchBox != null ? searchBox.m_94155_() : "";
        if (!currentSearch.equals(lastSearchText)) {
            lastSearchText = currentSearch;
            scrollOffset = 0;
            updateSortedList();
        }

        int listStartY = panelY + 90;
        int listHeight = panelHeight - 135;
        
        gfx.m_280509_(panelX + 15, listStartY - 2, panelX + panelWidth - 25, listStartY + listHeight + 2, 0x201A1A1A); 
        gfx.m_280509_(panelX + 17, listStartY, panelX + panelWidth - 27, listStartY + listHeight, 0x15000000); 

        // A row pitch of 36 on the 285 px list gives 7 rows. The click handler repeats these
        // numbers to find which row was hit.
        int itemHeight = 36;
        int visibleCount = Math.min(listHeight / itemHeight, sortedItems.size());
        int maxScroll = Math.max(0, sortedItems.size() - visibleCount);

        int scrollX = panelX + panelWidth - 20;
        gfx.m_280509_(scrollX, listStartY, scrollX + 8, listStartY + listHeight, 0xFF222222);
        if (maxScroll > 0) {
            // The thumb length is the visible fraction of the track, at least 20 px. With 7 of 20
            // entries visible on 285 px the thumb is 99 px, and offset 5 of a maximum of 13 places
            // it 71 px down.
            int thumbHeight = Math.max(20, (int)(((float)visibleCount / sortedItems.size()) * listHeight));
            int thumbY = listStartY + (int)(((float)scrollOffset / maxScroll) * (listHeight - thumbHeight));
            gfx.m_280509_(scrollX, thumbY, scrollX + 8, thumbY + thumbHeight, isDraggingScrollbar ? 0xFFAAAAAA : 0xFF777777);
        }

        for (int i = 0; i < visibleCount; i++) {
            int idx = i + scrollOffset;
            if (idx >= sortedItems.size()) break;

            String id = sortedItems.get(idx);
            int itemY = listStartY + i * itemHeight;
            
            boolean hovered = mouseX >= panelX + 17 && mouseX <= panelX + panelWidth - 27 && mouseY >= itemY && mouseY <= itemY + itemHeight - 2;
            gfx.m_280509_(panelX + 17, itemY, panelX + panelWidth - 27, itemY + itemHeight - 2, hovered ? 0x50664422 : 0x30222222);

            // Structures show only the part after the colon; namespaces are shown whole.
            String name = activeTab == 0 ? (id.contains(":") ? id.substring(id.indexOf(":")+1) : id) : id;
            gfx.m_280056_(this.f_96547_, "§f" + name, panelX + 25, itemY + 6, 0xFFFFFFFF, false);
            
            // Recounts for each visible row by scanning all saved structures. Tab 1 matches by the
            // id prefix "<ns>:", so a namespace never matches another namespace that merely starts
            // with it.
            int mapInstances = 0;
            for (MapScreen.RenderedStructure rs : mapScreen.savedStructures.values()) {
                if (rs.data.pos().m_123342_() > -2000000) {
                    if (activeTab == 0 && rs.data.id().equals(id)) mapInstances++;
                    else if (activeTab == 1 && rs.data.id().startsWith(id + ":")) mapInstances++;
                }
            }

            StructureConfigManager.SpawnSettings settings = activeTab == 0 ? 
                    StructureConfigManager.SPAWN_OVERRIDES.get(id) : 
                    StructureConfigManager.NAMESPACE_OVERRIDES.get(id);
            
            String stats = "§eMap Instances: " + mapInstances;
            // Label priority: a multiplier of 0 shows DISABLED, any other value except 1 shows a
            // whole percent (0.5 gives 50%), and otherwise only the presence of an override is
            // shown.
            if (settings != null) {
                if (settings.frequencyMultiplier == 0.0) stats += " §c(DISABLED)";
                else if (settings.frequencyMultiplier != 1.0) stats += " §b(" + (int)(settings.frequencyMultiplier * 100) + "% Frequency)";
                else stats += " §a(Modified)";
            }
            gfx.m_280056_(this.f_96547_, stats, panelX + 25, itemY + 20, 0xFFFFFFFF, false);

            if (hovered) gfx.m_280056_(this.f_96547_, "§e✎ Edit", panelX + panelWidth - 65, itemY + 12, 0xFFFFFFFF, false);
        }
    }

    /**
     * Fetches or creates the override for editingId, so merely opening an entry inserts a default
     * entry; saveEditState removes it again on Back or Escape if it is still default. The spacing,
     * separation and salt boxes are built for both tabs but added as widgets only for single
     * structures.
     */
    private void initEditState() {
        if (editingSettings == null) {
            if (activeTab == 0) {
                editingSettings = StructureConfigManager.SPAWN_OVERRIDES.computeIfAbsent(editingId, k -> new StructureConfigManager.SpawnSettings());
            } else {
                editingSettings = StructureConfigManager.NAMESPACE_OVERRIDES.computeIfAbsent(editingId, k -> new StructureConfigManager.SpawnSettings());
            }
        }
        updateDisplayBiomeTags();

        int startY = panelY + 50;
        // The slider starts from the stored multiplier; RateSlider maps it onto its 0..1 range.
        spawnRateSlider = new RateSlider(panelX + 20, startY, panelWidth - 40, 20, Component.m_237113_(""), editingSettings.frequencyMultiplier);
        this.m_142416_(spawnRateSlider);
        
        int fieldWidth = 60; 
        spacingBox = new EditBox(this.f_96547_, panelX + 80, startY + 35, fieldWidth, 20, Component.m_237113_("Space"));
        // Null fields show as empty boxes, and saveEditState parses an empty box back to null.
        spacingBox.m_94144_(editingSettings.customSpacing != null ? String.valueOf(editingSettings.customSpacing) : "");
        separationBox = new EditBox(this.f_96547_, panelX + 220, startY + 35, fieldWidth, 20, Component.m_237113_("Sep"));
        separationBox.m_94144_(editingSettings.customSeparation != null ? String.valueOf(editingSettings.customSeparation) : "");
        saltBox = new EditBox(this.f_96547_, panelX + 330, startY + 35, fieldWidth, 20, Component.m_237113_("Salt"));
        saltBox.m_94144_(editingSettings.customSalt != null ? String.valueOf(editingSettings.customSalt) : "");

        if (activeTab == 0) {
            this.m_142416_(spacingBox);
            this.m_142416_(separationBox);
            this.m_142416_(saltBox);
        }

        biomeBox = new EditBox(this.f_96547_, panelX + 20, startY + 85, panelWidth - 165, 20, Component.m_237113_("Biome Tag"));
        biomeBox.m_94144_("");
        this.m_142416_(biomeBox);

        // Allow and Deny keep a tag in at most one of the two lists, because adding it to one
        // removes it from the other. Blank input, or a tag already in the target list, changes
        // nothing and leaves the box text in place.
        this.m_142416_(Button.m_253074_(Component.m_237113_("+ Allow"), button -> {
            String tag = biomeBox.m_94155_().trim();
            if (!tag.isEmpty() && !editingSettings.addedBiomeTags.contains(tag)) {
                editingSettings.removedBiomeTags.remove(tag);
                editingSettings.addedBiomeTags.add(tag);
                updateDisplayBiomeTags();
                biomeBox.m_94144_("");
            }
        }).m_252987_(panelX + panelWidth - 140, startY + 85, 55, 20).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("- Deny"), button -> {
            String tag = biomeBox.m_94155_().trim();
            if (!tag.isEmpty() && !editingSettings.removedBiomeTags.contains(tag)) {
                editingSettings.addedBiomeTags.remove(tag);
                editingSettings.removedBiomeTags.add(tag);
                updateDisplayBiomeTags();
                biomeBox.m_94144_("");
            }
        }).m_252987_(panelX + panelWidth - 80, startY + 85, 55, 20).m_253136_());

        int bottomY = panelY + panelHeight - 35;
        // Back saves before the rebuild, because saveEditState reads the boxes that the rebuild
        // replaces.
        this.m_142416_(Button.m_253074_(Component.m_237113_("◀ Back"), button -> {
            saveEditState();
            editingSettings = null;
            currentState = State.LIST;
            this.m_7856_();
        }).m_252987_(panelX + 20, bottomY, 80, 24).m_253136_());

        // Reset drops the stored override. The rebuild then runs initEditState with
        // editingSettings null, which creates a fresh default entry and refills every widget from
        // it.
        this.m_142416_(Button.m_253074_(Component.m_237113_("⚠ Reset"), button -> {
            editingSettings = null;
            if (activeTab == 0) StructureConfigManager.SPAWN_OVERRIDES.remove(editingId);
            else StructureConfigManager.NAMESPACE_OVERRIDES.remove(editingId);
            this.m_7856_();
        }).m_252987_(panelX + panelWidth - 120, bottomY, 100, 24).m_253136_());
    }

    /**
     * Allowed tags come first, then denied ones, each in its list's own order.
     */
    private void updateDisplayBiomeTags() {
        displayBiomeTags.clear();
        for (String s : editingSettings.addedBiomeTags) displayBiomeTags.add("[+] " + s);
        for (String s : editingSettings.removedBiomeTags) displayBiomeTags.add("[-] " + s);
    }

    /**
     * Writes the numeric boxes into the live settings (structures only) and removes the map entry
     * when every field is back to default. Unparsable text, including an empty box, becomes null:
     * "32" stores 32, while "" or "abc" clears the field.
     */
    private void saveEditState() {
        if (editingSettings != null && activeTab == 0) {
            try { editingSettings.customSpacing = Integer.parseInt(spacingBox.m_94155_()); } catch (Exception e) { editingSettings.customSpacing = null; }
            try { editingSettings.customSeparation = Integer.parseInt(separationBox.m_94155_()); } catch (Exception e) { editingSettings.customSeparation = null; }
            try { editingSettings.customSalt = Integer.parseInt(saltBox.m_94155_()); } catch (Exception e) { editingSettings.customSalt = null; }
            
            // Same default test as in applyBulkLogic, and the negation of the modified test in
            // updateSortedList.
            if (editingSettings.frequencyMultiplier == 1.0 && editingSettings.customSpacing == null && editingSettings.customSeparation == null && editingSettings.customSalt == null && editingSettings.addedBiomeTags.isEmpty() && editingSettings.removedBiomeTags.isEmpty()) {
                StructureConfigManager.SPAWN_OVERRIDES.remove(editingId);
            }
        } else if (editingSettings != null && activeTab == 1) {
            // Namespace entries have no spacing fields, so only frequency and tags decide whether
            // they are default.
            if (editingSettings.frequencyMultiplier == 1.0 && editingSettings.addedBiomeTags.isEmpty() && editingSettings.removedBiomeTags.isEmpty()) {
                StructureConfigManager.NAMESPACE_OVERRIDES.remove(editingId);
            }
        }
    }

    /**
     * Draws the header, the Get Info pseudo-button, the slider label and the tag list. The slider
     * label is rebuilt every frame from the stored multiplier, so it follows drags even though
     * RateSlider sets no text itself.
     */
    private void renderEditState(GuiGraphics gfx, int mouseX, int mouseY) {
        String name = editingId.contains(":") ? editingId.substring(editingId.indexOf(":")+1) : editingId;
        gfx.m_280137_(this.f_96547_, "§6§l✎ Edit: §f" + name, this.f_96543_ / 2, panelY + 12, 0xFFFFFFFF);

        // Get Info is drawn by hand rather than added as a widget; m_6375_ tests the same 80x16
        // rectangle for its click.
        int infoBtnX = panelX + panelWidth - 95;
        int infoBtnY = panelY + 8;
        boolean infoHovered = mouseX >= infoBtnX && mouseX <= infoBtnX + 80 && mouseY >= infoBtnY && mouseY <= infoBtnY + 16;
        gfx.m_280509_(infoBtnX, infoBtnY, infoBtnX + 80, infoBtnY + 16, infoHovered ? 0xFF2A4A2A : 0xFF1A3A1A);
        gfx.m_280137_(this.f_96547_, "§b[?] Get Info", infoBtnX + 40, infoBtnY + 4, 0xFFFFFFFF);
        if (infoHovered) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.m_237113_("§bRequest Structure Info"));
            tip.add(Component.m_237113_("§7Click to copy the /locate command"));
            tip.add(Component.m_237113_("§7and print local statistics to chat."));
            gfx.m_280666_(this.f_96547_, tip, mouseX, mouseY);
        }

        int startY = panelY + 50;
        
        // A multiplier of 1.5 shows "Spawn Frequency: 150% (MORE COMMON)" and 0.5 shows "50%
        // (RARER)"; exactly 1.0 gets no suffix.
        String rateTxt = "Spawn Frequency: " + (int)(editingSettings.frequencyMultiplier * 100) + "%";
        if (editingSettings.frequencyMultiplier == 0.0) rateTxt += " §c(DISABLED)";
        else if (editingSettings.frequencyMultiplier > 1.0) rateTxt += " §a(MORE COMMON)";
        else if (editingSettings.frequencyMultiplier < 1.0) rateTxt += " §e(RARER)";
        spawnRateSlider.m_93666_(Component.m_237113_(rateTxt));

        if (activeTab == 0) {
            gfx.m_280056_(this.f_96547_, "§7Spacing:", panelX + 25, startY + 41, 0xFFFFFFFF, false);
            gfx.m_280056_(this.f_96547_, "§7Separation:", panelX + 150, startY + 41, 0xFFFFFFFF, false);
            gfx.m_280056_(this.f_96547_, "§7Salt:", panelX + 295, startY + 41, 0xFFFFFFFF, false);
        } else {
            gfx.m_280137_(this.f_96547_, "§7(Spacing/Separation edits disabled for Bulk Namespaces)", this.f_96543_ / 2, startY + 41, 0xFFAAAAAA);
        }

        // The tag list starts at panelY+170 and ends 45 px above the panel bottom, which is 205 px
        // on the default panel, so 10 rows of 20 px fit.
        int listStartY = startY + 120;
        int listHeight = panelY + panelHeight - 45 - listStartY;

        gfx.m_280056_(this.f_96547_, "§6Biome Modifiers (Vanilla rules apply if empty):", panelX + 20, listStartY - 12, 0xFFFFFFFF, false);
        gfx.m_280509_(panelX + 15, listStartY - 2, panelX + panelWidth - 25, listStartY + listHeight + 2, 0x201A1A1A); 
        gfx.m_280509_(panelX + 17, listStartY, panelX + panelWidth - 27, listStartY + listHeight, 0x15000000); 

        int visibleCount = Math.min(listHeight / 20, displayBiomeTags.size());
        int maxScroll = Math.max(0, displayBiomeTags.size() - visibleCount);

        int scrollX = panelX + panelWidth - 20;
        gfx.m_280509_(scrollX, listStartY, scrollX + 8, listStartY + listHeight, 0xFF222222);
        if (maxScroll > 0) {
            int thumbHeight = Math.max(20, (int)(((float)visibleCount / displayBiomeTags.size()) * listHeight));
            int thumbY = listStartY + (int)(((float)editScrollOffset / maxScroll) * (listHeight - thumbHeight));
            gfx.m_280509_(scrollX, thumbY, scrollX + 8, thumbY + thumbHeight, isDraggingScrollbar ? 0xFFAAAAAA : 0xFF777777);
        }

        for (int i = 0; i < visibleCount; i++) {
            int idx = i + editScrollOffset;
            if (idx >= displayBiomeTags.size()) break;
            String displayStr = displayBiomeTags.get(idx);
            int itemY = listStartY + i * 20;

            // The whole row highlights, but m_6375_ removes a tag only on a click in its
            // right-hand part.
            boolean hovered = mouseX >= panelX + 17 && mouseX <= panelX + panelWidth - 27 && mouseY >= itemY && mouseY <= itemY + 18;
            gfx.m_280509_(panelX + 17, itemY, panelX + panelWidth - 27, itemY + 18, hovered ? 0x50664422 : 0x30222222);

            if (displayStr.startsWith("[+]")) gfx.m_280056_(this.f_96547_, "§a" + displayStr, panelX + 25, itemY + 5, 0xFFFFFFFF, false);
            else gfx.m_280056_(this.f_96547_, "§c" + displayStr, panelX + 25, itemY + 5, 0xFFFFFFFF, false);
            
            if (hovered) gfx.m_280056_(this.f_96547_, "§7[Remove]", panelX + panelWidth - 75, itemY + 5, 0xFFFFFFFF, false);
        }
    }

    /**
     * Loads the history once per session and builds the dimension list once. It then adds the page
     * toggle and, on the execute page, the sort toggles, dimension selector, two namespace boxes
     * and four action buttons. Every rebuild, including a page switch, resets both boxes to their
     * default text.
     */
    private void initBulkState() {
        if (!historyLoaded) {
            historyLoaded = true; 
            if (HISTORY_FILE.exists()) {
                // Any read or parse failure is swallowed and leaves the history empty; a null
                // result is skipped.
                try (FileReader reader = new FileReader(HISTORY_FILE)) {
                    Type type = new TypeToken<List<BulkOperationRecord>>(){}.getType();
                    List<BulkOperationRecord> loaded = ServerWorldMap_k.GSON.fromJson(reader, type);
                    if (loaded != null) bulkHistory.addAll(loaded);
                } catch (Exception ignored) { }
            }
        }

        // Order: the all-dimensions entry, then the three standard dimensions if known, then any
        // other known dimension; the contains check prevents duplicates.
        if (bulkAvailableDims.isEmpty()) {
            bulkAvailableDims.add("All Dimensions");
            if (MapScreen.DIMENSION_STRUCTURES.containsKey("minecraft:overworld")) bulkAvailableDims.add("minecraft:overworld");
            if (MapScreen.DIMENSION_STRUCTURES.containsKey("minecraft:the_nether")) bulkAvailableDims.add("minecraft:the_nether");
            if (MapScreen.DIMENSION_STRUCTURES.containsKey("minecraft:the_end")) bulkAvailableDims.add("minecraft:the_end");
            for (String d : MapScreen.DIMENSION_STRUCTURES.keySet()) {
                if (!bulkAvailableDims.contains(d)) bulkAvailableDims.add(d);
            }
        }

        this.m_142416_(Button.m_253074_(Component.m_237113_("Mode: " + (bulkTab == 0 ? "Execute" : "History")), button -> {
            bulkTab = (bulkTab + 1) % 2;
            historyScrollOffset = 0;
            this.m_7856_();
        }).m_252987_(panelX + panelWidth - 140, panelY + 35, 120, 20).m_253136_());

        if (bulkTab == 0) {
            int btnY = panelY + 60;
            
            this.m_142416_(Button.m_253074_(Component.m_237113_("Sort: " + getSortName()), button -> {
                sortMode = (sortMode + 1) % 3;
                button.m_93666_(Component.m_237113_("Sort: " + getSortName()));
                updateSortedList();
            }).m_252987_(panelX + 20, btnY, 130, 20).m_253136_());

            this.m_142416_(Button.m_253074_(Component.m_237113_(sortAsc ? "▲ Ascending" : "▼ Descending"), button -> {
                sortAsc = !sortAsc;
                button.m_93666_(Component.m_237113_(sortAsc ? "▲ Ascending" : "▼ Descending"));
                updateSortedList();
            }).m_252987_(panelX + 155, btnY, 130, 20).m_253136_());

            this.m_142416_(Button.m_253074_(Component.m_237113_("View: " + getViewName()), button -> {
                viewMode = (viewMode + 1) % 3;
                button.m_93666_(Component.m_237113_("View: " + getViewName()));
                updateSortedList();
            }).m_252987_(panelX + 290, btnY, 130, 20).m_253136_());

            updateSortedList();

            int inputsY = panelY + 205;
            this.m_142416_(Button.m_253074_(Component.m_237113_("Target Dim: " + getBulkDimName()), button -> {
                // Only relabels; the selection is read when an action button is pressed.
                bulkDimIndex = (bulkDimIndex + 1) % bulkAvailableDims.size();
                button.m_93666_(Component.m_237113_("Target Dim: " + getBulkDimName()));
            }).m_252987_(panelX + 20, inputsY - 5, panelWidth - 40, 20).m_253136_());

            bulkStructNsBox = new EditBox(this.f_96547_, panelX + 20, inputsY + 29, panelWidth - 40, 20, Component.m_237113_("Structure Namespace"));
            bulkStructNsBox.m_94144_("minecraft"); this.m_142416_(bulkStructNsBox);

            bulkBiomeNsBox = new EditBox(this.f_96547_, panelX + 20, inputsY + 63, panelWidth - 40, 20, Component.m_237113_("Biome Namespace"));
            bulkBiomeNsBox.m_94144_("betternether"); this.m_142416_(bulkBiomeNsBox);

            int actY = inputsY + 90;
            // Action codes: 0 allow, 1 un-allow, 2 deny, 3 un-deny. The history labels and the
            // undo inverse map use the same codes. A null onlyIds means no id restriction.
            this.m_142416_(Button.m_253074_(Component.m_237113_("✓ Allow"), b -> applyBulkLogic(0, bulkStructNsBox.m_94155_(), bulkBiomeNsBox.m_94155_(), bulkAvailableDims.get(bulkDimIndex), false, null)).m_252987_(panelX + 20, actY, 95, 24).m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237113_("✗ Un-Allow"), b -> applyBulkLogic(1, bulkStructNsBox.m_94155_(), bulkBiomeNsBox.m_94155_(), bulkAvailableDims.get(bulkDimIndex), false, null)).m_252987_(panelX + 120, actY, 95, 24).m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237113_("✓ Deny"), b -> applyBulkLogic(2, bulkStructNsBox.m_94155_(), bulkBiomeNsBox.m_94155_(), bulkAvailableDims.get(bulkDimIndex), false, null)).m_252987_(panelX + 220, actY, 95, 24).m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237113_("✗ Un-Deny"), b -> applyBulkLogic(3, bulkStructNsBox.m_94155_(), bulkBiomeNsBox.m_94155_(), bulkAvailableDims.get(bulkDimIndex), false, null)).m_252987_(panelX + 320, actY, 95, 24).m_253136_());
        }

        int bottomY = panelY + panelHeight - 35;
        // Back writes no history, because each bulk action has already saved it.
        this.m_142416_(Button.m_253074_(Component.m_237113_("◀ Back"), button -> {
            currentState = State.LIST;
            scrollOffset = 0;
            this.m_7856_();
        }).m_252987_(panelX + 20, bottomY, 100, 24).m_253136_());
    }

    /**
     * Execute page: tracks which box has focus, re-sorts when its text changes, then draws the
     * 4-row picker, the field captions and the guide. History page: draws records newest first,
     * with an Undo pseudo-button on the hovered row.
     */
    private void renderBulkState(GuiGraphics gfx, int mouseX, int mouseY) {
        gfx.m_280137_(this.f_96547_, "§6§l🛠 Bulk Namespace Tool", this.f_96543_ / 2, panelY + 12, 0xFFFFFFFF);
        
        if (bulkTab == 0) { 
            // The later check wins, so if both boxes report focus the biome box is chosen.
            if (bulkStructNsBox != null && bulkStructNsBox.m_93696_()) focusedBulkBox = 0;
            if (bulkBiomeNsBox != null && bulkBiomeNsBox.m_93696_()) focusedBulkBox = 1;
            
            // Moving focus to the other box changes this text too, which re-sorts the list for the
            // new box.
            String currentSearch = focusedBulkBox == 0 ? bulkStructNsBox.m_94155_() : bulkBiomeNsBox.m_94155_();
            if (!currentSearch.equals(lastBulkSearchText)) {
                lastBulkSearchText = currentSearch;
                scrollOffset = 0;
                updateSortedList();
            }

            int listStartY = panelY + 90;
            int listHeight = 90; 
            
            gfx.m_280509_(panelX + 15, listStartY - 2, panelX + panelWidth - 25, listStartY + listHeight + 2, 0x201A1A1A); 
            gfx.m_280509_(panelX + 17, listStartY, panelX + panelWidth - 27, listStartY + listHeight, 0x15000000); 

            // 90 px at 22 px per row shows 4 rows.
            int itemHeight = 22; 
            int visibleCount = Math.min(listHeight / itemHeight, sortedItems.size());
            int maxScroll = Math.max(0, sortedItems.size() - visibleCount);

            int scrollX = panelX + panelWidth - 20;
            gfx.m_280509_(scrollX, listStartY, scrollX + 8, listStartY + listHeight, 0xFF222222);
            if (maxScroll > 0) {
                int thumbHeight = Math.max(20, (int)(((float)visibleCount / sortedItems.size()) * listHeight));
                int thumbY = listStartY + (int)(((float)scrollOffset / maxScroll) * (listHeight - thumbHeight));
                gfx.m_280509_(scrollX, thumbY, scrollX + 8, thumbY + thumbHeight, isDraggingScrollbar ? 0xFFAAAAAA : 0xFF777777);
            }

            for (int i = 0; i < visibleCount; i++) {
                int idx = i + scrollOffset;
                if (idx >= sortedItems.size()) break;

                String ns = sortedItems.get(idx);
                int itemY = listStartY + i * itemHeight;
                
                boolean hovered = mouseX >= panelX + 17 && mouseX <= panelX + panelWidth - 27 && mouseY >= itemY && mouseY <= itemY + itemHeight - 2;
                gfx.m_280509_(panelX + 17, itemY, panelX + panelWidth - 27, itemY + itemHeight - 2, hovered ? 0x50664422 : 0x30222222);

                // Green marks entries that contain the query, which the sort has already moved to
                // the top.
                if (!currentSearch.isEmpty() && ns.toLowerCase().contains(currentSearch.toLowerCase())) {
                    gfx.m_280056_(this.f_96547_, "§a" + ns, panelX + 25, itemY + 6, 0xFFFFFFFF, false);
                } else {
                    gfx.m_280056_(this.f_96547_, "§f" + ns, panelX + 25, itemY + 6, 0xFFFFFFFF, false);
                }
                
                if (hovered) {
                    gfx.m_280056_(this.f_96547_, "§ePick ➔", panelX + panelWidth - 85, itemY + 6, 0xFFFFFFFF, false);
                }
            }
            
            gfx.m_280056_(this.f_96547_, "§7Target Dimension (Filters structures)", panelX + 20, panelY + 189, 0xFFFFFFFF, false);
            gfx.m_280056_(this.f_96547_, "§7Target Structure Namespace", panelX + 20, panelY + 223, 0xFFFFFFFF, false);
            gfx.m_280056_(this.f_96547_, "§7Target Biome Namespace Tag", panelX + 20, panelY + 257, 0xFFFFFFFF, false);

            String guide = "§e--- Bulk Tool Guide ---\n" +
                           "§71. Focus a box above. The list will auto-sort matches.\n" +
                           "§72. Select §bStructure NS§7 (e.g. 'minecraft' or '*' for ALL).\n" +
                           "§73. Set §bTarget Biome NS§7 (e.g. 'betternether').\n" +
                           "§74. Click §aAllow§7. Exact tags (#forge:is_cold) work too.";
            // The guide is split on newlines and drawn one line every 11 px.
            String[] lines = guide.split("\n");
            for (int i = 0; i < lines.length; i++) {
                gfx.m_280056_(this.f_96547_, lines[i], panelX + 20, panelY + 325 + (i * 11), 0xFFFFFFFF, false);
            }
        } else { 
            int listStartY = panelY + 60;
            int listHeight = 290; 
            
            gfx.m_280509_(panelX + 15, listStartY - 2, panelX + panelWidth - 25, listStartY + listHeight + 2, 0x201A1A1A); 
            gfx.m_280509_(panelX + 17, listStartY, panelX + panelWidth - 27, listStartY + listHeight, 0x15000000); 

            // Returns early, so no scrollbar is drawn for an empty history.
            if (bulkHistory.isEmpty()) {
                gfx.m_280137_(this.f_96547_, "§7No recent bulk operations.", this.f_96543_ / 2, listStartY + listHeight / 2, 0xFFFFFFFF);
                return;
            }

            // 290 px at 36 px per row shows 8 records.
            int itemHeight = 36;
            int visibleCount = Math.min(listHeight / itemHeight, bulkHistory.size());
            int maxScroll = Math.max(0, bulkHistory.size() - visibleCount);

            int scrollX = panelX + panelWidth - 20;
            gfx.m_280509_(scrollX, listStartY, scrollX + 8, listStartY + listHeight, 0xFF222222);
            if (maxScroll > 0) {
                int thumbHeight = Math.max(20, (int)(((float)visibleCount / bulkHistory.size()) * listHeight));
                int thumbY = listStartY + (int)(((float)historyScrollOffset / maxScroll) * (listHeight - thumbHeight));
                gfx.m_280509_(scrollX, thumbY, scrollX + 8, thumbY + thumbHeight, isDraggingScrollbar ? 0xFFAAAAAA : 0xFF777777);
            }

            for (int i = 0; i < visibleCount; i++) {
                int idx = i + historyScrollOffset;
                if (idx >= bulkHistory.size()) break;
                
                BulkOperationRecord rec = bulkHistory.get(idx);
                int itemY = listStartY + i * itemHeight;
                
                boolean hovered = mouseX >= panelX + 17 && mouseX <= panelX + panelWidth - 27 && mouseY >= itemY && mouseY <= itemY + itemHeight - 2;
                gfx.m_280509_(panelX + 17, itemY, panelX + panelWidth - 27, itemY + itemHeight - 2, hovered ? 0x50664422 : 0x30222222);

                String actionText = switch (rec.action) {
                    case 0 -> "§aAllowed"; case 1 -> "§eUn-Allowed"; case 2 -> "§cDenied"; default -> "§6Un-Denied";
                };
                // Drops the namespace from the dimension id for display; "All Dimensions" has no
                // colon and is shown whole.
                String displayDim = rec.dimName.contains(":") ? rec.dimName.substring(rec.dimName.indexOf(":") + 1) : rec.dimName;

                gfx.m_280056_(this.f_96547_, actionText + " §f" + rec.biomeNs, panelX + 25, itemY + 6, 0xFFFFFFFF, false);
                gfx.m_280056_(this.f_96547_, "§7Target: §b" + rec.structNs + " §7in §d" + displayDim, panelX + 25, itemY + 20, 0xFFFFFFFF, false);
                
                if (hovered) {
                    // This 55x16 rectangle must match the one m_6375_ tests for Undo.
                    int btnX = panelX + panelWidth - 85;
                    boolean btnHover = mouseX >= btnX && mouseX <= btnX + 55 && mouseY >= itemY + 8 && mouseY <= itemY + 24;
                    gfx.m_280509_(btnX, itemY + 8, btnX + 55, itemY + 24, btnHover ? 0xFFC44242 : 0xFF8A2222); 
                    gfx.m_280056_(this.f_96547_, "§f\u238c Undo", btnX + 8, itemY + 12, 0xFFFFFFFF, false);
                }
            }
        }
    }

    /**
     * Applies one tag action to each structure in GAME_STRUCTURES that lies in the structure
     * namespace ("*" for all), in the chosen dimension and, for undo, in onlyIds. Entries are
     * created on demand and removed again if left default. A non-undo call that changed something
     * pushes a record; the history file is then rewritten and a summary goes to f_91074_ when it
     * is non-null.
     */
    private void applyBulkLogic(int action, String structNs, String biomeNs, String targetDim, boolean isUndo, Set<String> onlyIds) {
        structNs = structNs.trim();
        biomeNs = biomeNs.trim();
        // A blank namespace in either box stops the call before anything is created or recorded.
        if (structNs.isEmpty() || biomeNs.isEmpty()) return;

        // A bare namespace expands to the "#<ns>:is_<ns>" tag
        String tag = (biomeNs.startsWith("#") || biomeNs.contains(":")) ? biomeNs : "#" + biomeNs + ":is_" + biomeNs;
        int count = 0;
        Set<String> changedIds = new HashSet<>();

        // Null means no dimension filter; an unknown dimension gives an empty set, so no structure
        // matches.
        Set<String> dimStructures = null;
        if (!targetDim.equals("All Dimensions")) {
            dimStructures = new HashSet<>(MapScreen.DIMENSION_STRUCTURES.getOrDefault(targetDim, Collections.emptyList()));
        }

        boolean matchAll = structNs.equals("*");

        for (String id : MapScreen.GAME_STRUCTURES) {
            // The namespace test includes the colon, so "mine" does not match minecraft:... ids.
            if (matchAll || id.startsWith(structNs + ":")) {
                if ((dimStructures == null || dimStructures.contains(id)) && (onlyIds == null || onlyIds.contains(id))) {
                    // Created before knowing whether anything changes; the default check below
                    // removes it again if it is left empty.
                    StructureConfigManager.SpawnSettings settings = StructureConfigManager.SPAWN_OVERRIDES.computeIfAbsent(id, k -> new StructureConfigManager.SpawnSettings());
                    settings.ensureNonNull();

                    // changed is true only when a tag list really changed. Re-allowing an allowed
                    // tag neither counts nor enters changedIds, so a later undo will not strip a
                    // tag that was already there.
                    boolean changed = false;
                    if (action == 0) { // Allow
                        if (!settings.addedBiomeTags.contains(tag)) { settings.addedBiomeTags.add(tag); changed = true; }
                    } else if (action == 1) { // Un-Allow
                        if (settings.addedBiomeTags.remove(tag)) changed = true;
                    } else if (action == 2) { // Deny
                        if (!settings.removedBiomeTags.contains(tag)) { settings.removedBiomeTags.add(tag); changed = true; }
                    } else if (action == 3) { // Un-Deny
                        if (settings.removedBiomeTags.remove(tag)) changed = true;
                    }

                    if (changed) { count++; changedIds.add(id); }

                    // Prunes entries left at defaults, including ones created above for a no-op.
                    if (settings.frequencyMultiplier == 1.0 && settings.customSpacing == null && settings.customSeparation == null && settings.customSalt == null && settings.addedBiomeTags.isEmpty() && settings.removedBiomeTags.isEmpty()) {
                        StructureConfigManager.SPAWN_OVERRIDES.remove(id);
                    }
                }
            }
        }

        // Undo passes isUndo so the reversal creates no record; records go to index 0 so the
        // newest is listed first.
        if (!isUndo && count > 0) {
            bulkHistory.add(0, new BulkOperationRecord(structNs, biomeNs, targetDim, action, changedIds));
        }
        
        // Written even when nothing changed or during an undo; the undo caller writes again after
        // removing its record.
        try (FileWriter writer = new FileWriter(HISTORY_FILE)) {
            ServerWorldMap_k.GSON.toJson(bulkHistory, writer);
        } catch (Exception ignored) {}

        if (this.f_96541_.f_91074_ != null) {
            String op = switch(action) { case 0->"Allowed"; case 1->"Un-Allowed"; case 2->"Denied"; default->"Un-Denied"; };
            // For example: "Allowed #nether:is_nether biomes for 3 [minecraft] structures."
            this.f_96541_.f_91074_.m_5661_(Component.m_237113_("§a" + op + " " + tag + " biomes for " + count + " [" + structNs + "] structures."), false);
        }
    }

    /**
     * Draws a translucent full-screen backdrop, the panel through MapSwitcherScreen.drawTab and
     * the current state's hand-drawn content. It then calls super so widgets sit above that
     * content, and draws tooltips last so they sit above the widgets.
     */
    @Override
    public void m_88315_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        gfx.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xD0000000);
        
        MapSwitcherScreen.drawTab(gfx, panelX, panelY, panelWidth, panelHeight);

        if (currentState == State.LIST) renderListState(gfx, mouseX, mouseY);
        else if (currentState == State.EDIT) renderEditState(gfx, mouseX, mouseY);
        else if (currentState == State.BULK_TOOL) renderBulkState(gfx, mouseX, mouseY);

        super.m_88315_(gfx, mouseX, mouseY, partialTick);

        if (currentState == State.EDIT) {
            // The slider tooltip uses the widget's own position and size accessors, so it follows
            // the slider wherever it is laid out.
            if (mouseX >= spawnRateSlider.m_252754_() && mouseX <= spawnRateSlider.m_252754_() + spawnRateSlider.m_5711_() && 
                mouseY >= spawnRateSlider.m_252907_() && mouseY <= spawnRateSlider.m_252907_() + spawnRateSlider.m_93694_()) {
                List<Component> tip = new ArrayList<>();
                tip.add(Component.m_237113_("§eSpawn Frequency Multiplier"));
                tip.add(Component.m_237113_("§7Dynamically divides the Vanilla Spacing & Separation math."));
                tip.add(Component.m_237113_("§a> 100% = Closer together (More Common)"));
                tip.add(Component.m_237113_("§e< 100% = Further apart (Rarer)"));
                tip.add(Component.m_237113_("§7Note: This dynamically scales the grid without leaving empty holes."));
                gfx.m_280666_(this.f_96547_, tip, mouseX, mouseY);
            }
            // This rectangle covers the "Biome Modifiers" caption, which is drawn at panelY+158.
            if (mouseX >= panelX + 20 && mouseX <= panelX + 250 && mouseY >= panelY + 155 && mouseY <= panelY + 170) {
                List<Component> tip = new ArrayList<>();
                tip.add(Component.m_237113_("§eBiome Filtering Rules"));
                tip.add(Component.m_237113_("§7Vanilla default biomes are hidden on the client."));
                tip.add(Component.m_237113_("§a[+] Allow: §7Forces structure to spawn here (Overrides vanilla)."));
                tip.add(Component.m_237113_("§c[-] Deny: §7Blocks structure from spawning here (Overrides vanilla)."));
                tip.add(Component.m_237113_("§eEmpty: §7If both are empty, Vanilla handles biomes."));
                gfx.m_280666_(this.f_96547_, tip, mouseX, mouseY);
            }
        }
    }

    /**
     * Handles left clicks on the hand-drawn parts. A press on a scrollbar track starts a drag, and
     * a press on a row opens an entry, picks a namespace or runs an undo. Anything else falls to
     * super so widgets receive it. Each branch repeats its renderer's layout numbers.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int scrollX = panelX + panelWidth - 20;

            if (currentState == State.LIST) {
                int listStartY = panelY + 90;
                int listHeight = panelHeight - 135;
                
                // A press anywhere on the track only starts dragging; the offset changes on the
                // first drag event.
                if (mouseX >= scrollX && mouseX <= scrollX + 8 && mouseY >= listStartY && mouseY <= listStartY + listHeight) {
                    isDraggingScrollbar = true;
                    return true;
                }

                int itemHeight = 36;
                int visibleCount = Math.min(listHeight / itemHeight, sortedItems.size());
                for (int i = 0; i < visibleCount; i++) {
                    if (i + scrollOffset >= sortedItems.size()) break;
                    int itemY = listStartY + i * itemHeight;
                    if (mouseY >= itemY && mouseY <= itemY + itemHeight - 2 && mouseX >= panelX + 17 && mouseX <= panelX + panelWidth - 27) {
                        // The row index plus scrollOffset gives the entry. editingSettings is
                        // cleared so initEditState loads this entry's override.
                        editingId = sortedItems.get(i + scrollOffset);
                        editingSettings = null;
                        currentState = State.EDIT;
                        this.m_7856_();
                        return true;
                    }
                }
            } 
            else if (currentState == State.BULK_TOOL) {
                if (bulkTab == 0) {
                    int listStartY = panelY + 90;
                    int listHeight = 90;

                    if (mouseX >= scrollX && mouseX <= scrollX + 8 && mouseY >= listStartY && mouseY <= listStartY + listHeight) {
                        isDraggingScrollbar = true;
                        return true;
                    }

                    int itemHeight = 22;
                    int visibleCount = Math.min(listHeight / itemHeight, sortedItems.size());
                    for (int i = 0; i < visibleCount; i++) {
                        if (i + scrollOffset >= sortedItems.size()) break;
                        int itemY = listStartY + i * itemHeight;
                        if (mouseY >= itemY && mouseY <= itemY + itemHeight - 2 && mouseX >= panelX + 17 && mouseX <= panelX + panelWidth - 27) {
                            // Picking copies the namespace into the box that last had focus; the
                            // changed text re-sorts the list on the next frame.
                            if (focusedBulkBox == 0) bulkStructNsBox.m_94144_(sortedItems.get(i + scrollOffset));
                            else bulkBiomeNsBox.m_94144_(sortedItems.get(i + scrollOffset));
                            return true;
                        }
                    }
                } else {
                    int listStartY = panelY + 60;
                    int listHeight = 290;

                    if (mouseX >= scrollX && mouseX <= scrollX + 8 && mouseY >= listStartY && mouseY <= listStartY + listHeight) {
                        isDraggingScrollbar = true;
                        return true;
                    }

                    int itemHeight = 36;
                    int visibleCount = Math.min(listHeight / itemHeight, bulkHistory.size());
                    for (int i = 0; i < visibleCount; i++) {
                        int idx = i + historyScrollOffset;
                        if (idx >= bulkHistory.size()) break;
                        int itemY = listStartY + i * itemHeight;
                        if (mouseY >= itemY && mouseY <= itemY + itemHeight - 2 && mouseX >= panelX + 17 && mouseX <= panelX + panelWidth - 27) {
                            
                            int btnX = panelX + panelWidth - 85;
                            // Only the Undo rectangle acts; clicks elsewhere in the row fall
                            // through to super.
                            if (mouseX >= btnX && mouseX <= btnX + 55 && mouseY >= itemY + 8 && mouseY <= itemY + 24) {
                                BulkOperationRecord rec = bulkHistory.get(idx);
                                // Undo applies the opposite action, swapping allow with un-allow
                                // and deny with un-deny, limited to rec.changedIds so it touches
                                // only the structures this record changed. An unknown code gives
                                // -1, which matches no action in applyBulkLogic.
                                int inverseAction = switch(rec.action) {
                                    case 0 -> 1; case 1 -> 0; case 2 -> 3; case 3 -> 2; default -> -1;
                                };
                                applyBulkLogic(inverseAction, rec.structNs, rec.biomeNs, rec.dimName, true, rec.changedIds);
                                // Removed by index after applyBulkLogic. Because isUndo is true,
                                // that call inserted nothing at index 0, so idx still points at
                                // this record.
                                bulkHistory.remove(idx);
                                
                                // Written again because applyBulkLogic saved the history before
                                // this record was removed.
                                try (FileWriter writer = new FileWriter(HISTORY_FILE)) {
                                    ServerWorldMap_k.GSON.toJson(bulkHistory, writer);
                                } catch (Exception ignored) {}
                                
                                return true;
                            }
                        }
                    }
                }
            }
            else if (currentState == State.EDIT) {
                int infoBtnX = panelX + panelWidth - 95;
                int infoBtnY = panelY + 8;
                if (mouseX >= infoBtnX && mouseX <= infoBtnX + 80 && mouseY >= infoBtnY && mouseY <= infoBtnY + 16) {
                    // The request is sent only when f_91074_ is non-null, but the click is
                    // consumed either way.
                    if (f_96541_.f_91074_ != null) {
                        Networking.INSTANCE.sendToServer(new C2SRequestStructureInfoPacket(editingId));
                    }
                    return true;
                }

                int startY = panelY + 50;
                int listStartY = startY + 120;
                int listHeight = panelY + panelHeight - 45 - listStartY;
                
                if (mouseX >= scrollX && mouseX <= scrollX + 8 && mouseY >= listStartY && mouseY <= listStartY + listHeight) {
                    isDraggingScrollbar = true;
                    return true;
                }

                // Only the right-hand part of a row, where "[Remove]" is drawn, removes the tag.
                for (int i = 0; i < Math.min(listHeight / 20, displayBiomeTags.size()); i++) {
                    int idx = i + editScrollOffset;
                    if (idx >= displayBiomeTags.size()) break;
                    int itemY = listStartY + i * 20;
                    if (mouseY >= itemY && mouseY <= itemY + 18 && mouseX >= panelX + panelWidth - 80 && mouseX <= panelX + panelWidth - 27) {
                        String rawStr = displayBiomeTags.get(idx);
                        // Strip the "[+] " / "[-] " prefix
                        String pureTag = rawStr.substring(4); 
                        // The prefix decides which of the two lists the tag is removed from.
                        if (rawStr.startsWith("[+]")) editingSettings.addedBiomeTags.remove(pureTag);
                        else editingSettings.removedBiomeTags.remove(pureTag);
                        updateDisplayBiomeTags();
                        return true;
                    }
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * While a scrollbar drag is active, maps the pointer's position along the track to an offset:
     * pct times maxScroll, passed to Mth.m_14045_ with 0 and maxScroll. On the default list, a
     * pointer 142 px down the 285 px track with 13 overflow entries gives (int)(0.498 * 13) = 6.
     * The event is consumed whenever a drag is active.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isDraggingScrollbar) {
            if (currentState == State.LIST) {
                int listStartY = panelY + 90;
                int listHeight = panelHeight - 135;
                int maxScroll = Math.max(0, sortedItems.size() - (listHeight / 36));
                if (maxScroll > 0) {
                    float pct = (float)(mouseY - listStartY) / listHeight;
                    scrollOffset = Mth.m_14045_((int)(pct * maxScroll), 0, maxScroll);
                }
            } else if (currentState == State.BULK_TOOL) {
                if (bulkTab == 0) {
                    int listStartY = panelY + 90;
                    // The track length here comes from panelHeight: 420 - 215 puts inputsY at
                    // panelY+205, so listHeight is 105 on the default panel.
                    int inputsY = panelY + panelHeight - 215;
                    int listHeight = inputsY - listStartY - 10;
                    int maxScroll = Math.max(0, sortedItems.size() - (listHeight / 22));
                    if (maxScroll > 0) {
                        float pct = (float)(mouseY - listStartY) / listHeight;
                        scrollOffset = Mth.m_14045_((int)(pct * maxScroll), 0, maxScroll);
                    }
                } else {
                    int listStartY = panelY + 60;
                    int listHeight = panelHeight - 105;
                    int maxScroll = Math.max(0, bulkHistory.size() - (listHeight / 36));
                    if (maxScroll > 0) {
                        float pct = (float)(mouseY - listStartY) / listHeight;
                        historyScrollOffset = Mth.m_14045_((int)(pct * maxScroll), 0, maxScroll);
                    }
                }
            } else if (currentState == State.EDIT) {
                int startY = panelY + 50;
                int listStartY = startY + 120;
                int listHeight = panelY + panelHeight - 45 - listStartY;
                int maxScroll = Math.max(0, displayBiomeTags.size() - (listHeight / 20));
                if (maxScroll > 0) {
                    float pct = (float)(mouseY - listStartY) / listHeight;
                    editScrollOffset = Mth.m_14045_((int)(pct * maxScroll), 0, maxScroll);
                }
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Moves the active list by one row per wheel event, whatever the size of delta. A positive
     * delta lowers the offset. The offset is kept within 0..maxScroll, and the event is always
     * consumed.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int signum = (int) Math.signum(delta);
        
        if (currentState == State.LIST) {
            // (420 - 135) / 36 = 7 visible rows on the default panel, so 20 entries allow offsets
            // 0 to 13.
            int maxScroll = Math.max(0, sortedItems.size() - ((panelHeight - 135) / 36));
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - signum));
        } else if (currentState == State.BULK_TOOL) {
            if (bulkTab == 0) {
                int inputsY = panelY + panelHeight - 215;
                int listHeight = inputsY - (panelY + 90) - 10;
                int maxScroll = Math.max(0, sortedItems.size() - (listHeight / 22));
                scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - signum));
            } else {
                int maxScroll = Math.max(0, bulkHistory.size() - ((panelHeight - 105) / 36));
                historyScrollOffset = Math.max(0, Math.min(maxScroll, historyScrollOffset - signum));
            }
        } else if (currentState == State.EDIT) {
            int listHeight = panelY + panelHeight - 45 - (panelY + 170);
            int maxScroll = Math.max(0, displayBiomeTags.size() - (listHeight / 20));
            editScrollOffset = Math.max(0, Math.min(maxScroll, editScrollOffset - signum));
        }
        return true;
    }

    /**
     * Any button release ends a scrollbar drag.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        isDraggingScrollbar = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Escape steps back one level. From EDIT or BULK_TOOL it saves, returns to LIST and rewrites
     * the history file. From LIST it sends every override to the server and passes mapScreen to
     * m_91152_. Other keys go to super.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (currentState == State.EDIT || currentState == State.BULK_TOOL) {
                // saveEditState acts only while editingSettings is non-null.
                saveEditState();
                currentState = State.LIST;
                
                try (FileWriter writer = new FileWriter(HISTORY_FILE)) {
                    ServerWorldMap_k.GSON.toJson(bulkHistory, writer);
                } catch (Exception ignored) {}
                
                this.m_7856_();
            } else {
                Networking.INSTANCE.sendToServer(new C2SStructureConfigPacket(StructureConfigManager.toJson()));
                this.f_96541_.m_91152_(mapScreen);
            }
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * An inner class, so it can write straight into the enclosing screen's editingSettings.
     * renderEditState sets its label every frame, which is why its own message update is empty.
     */
    private class RateSlider extends AbstractSliderButton {
        // Slider range 0..1 maps to a multiplier of 0..5
        public RateSlider(int x, int y, int w, int h, Component msg, double val) { 
            // The stored position is val / 5, so a multiplier of 1.0 starts the slider at 0.2.
            super(x, y, w, h, msg, val / 5.0); 
            this.m_5695_(); 
        }
        @Override protected void m_5695_() { }
        @Override protected void m_5697_() { 
            // Rounded to one decimal place: position 0.42 gives about 21 after scaling by 50, so
            // the multiplier is 2.1; position 0 gives 0.0, which the labels show as DISABLED.
            if (editingSettings != null) editingSettings.frequencyMultiplier = Math.round(this.f_93577_ * 5.0 * 10.0) / 10.0; 
        }
    }
}
