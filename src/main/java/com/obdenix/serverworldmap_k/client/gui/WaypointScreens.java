/*
 * Client-side screens for browsing and editing map waypoints, waypoint groups and the
 * trusted-player name list. A manager screen lists either waypoints or groups through one search
 * box, color filter and sort setting, and opens edit screens for single items; the group edit
 * screen opens an add screen for membership, and the waypoint edit screen opens the
 * trusted-players screen. All lasting data lives in the MapScreen passed around (its waypoint and
 * group lists) and in ClientConfigManager, while each screen keeps only view state such as scroll
 * offsets, hover indices and pending choices. Each move between screens builds the next screen and
 * hands it to f_96541_.m_91152_, often rebuilding the manager in group view. Lists are re-filtered
 * and re-sorted on every render, click and scroll, so the three must keep the same filters and
 * geometry for a click to hit the row that was drawn.
 */
package com.obdenix.serverworldmap_k.client.gui;

import com.obdenix.serverworldmap_k.cache.ClientMapStorage;
import com.obdenix.serverworldmap_k.client.ClientConfigManager;
import com.obdenix.serverworldmap_k.compat.WaystoneCompat;
import com.obdenix.serverworldmap_k.network.Networking;
import com.obdenix.serverworldmap_k.network.packets.C2SGlobalWaypointPacket;
import com.obdenix.serverworldmap_k.network.packets.S2CPlayerSyncPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

/**
 * Holds the nested screens and the shared drawing helpers; the Forge annotation limits the class
 * to the client distribution.
 */
@OnlyIn(Dist.CLIENT)
public class WaypointScreens {

    /**
     * Twelve ARGB values shared by the manager's filter swatches, both color pickers and the
     * preview square. Filters compare a stored color with an entry using ==, so an item whose
     * color is not in this table never matches a color filter, and the edit screens start their
     * picker at index 0 for it.
     */
    private static final int[] WAYPOINT_COLORS = {
            0xFFFF5555,
            0xFF55FF55,
            0xFF5555FF,
            0xFFFFFF55,
            0xFFFF55FF,
            0xFF55FFFF,
            0xFFFFAA00,
            0xFFAA00FF,
            0xFF00FFAA,
            0xFFFF7777,
            0xFF77FF77,
            0xFF7777FF
    };

    /**
     * Named, colored set of waypoint references. Membership is a list of "x_z" keys rather than
     * Waypoint objects, so every waypoint that shares the same x and z counts as a member once its
     * key is present.
     */
    public static class WaypointGroup {
        /**
         * Random UUID string from the one-argument constructor; group names are not checked for
         * uniqueness, so this is the value that differs between two groups built that way.
         */
        public String id;
        public String name;
        /**
         * SaveAndClose in the group edit screen always writes a palette entry here, which is what
         * the manager's color filter compares against.
         */
        public int color;
        /**
         * Flipped by a right click in the manager or by the edit screen's toggle; both follow the
         * change with mapScreen.updateWaypointVisibility().
         */
        public boolean visible;
        /**
         * Copy-on-write list, so loops over it see a fixed snapshot even if keys are added or
         * removed meanwhile; addWaypoint keeps the keys unique.
         */
        public List<String> waypointIds;
        /**
         * Milliseconds at construction time; the "Date Added" sort mode compares this value.
         */
        public long addedTime;

        /**
         * Used by the manager's "+ Group" button: fresh UUID, first palette color, visible, and no
         * members yet.
         */
        public WaypointGroup(String name) {
            this.id = UUID.randomUUID().toString();
            this.name = name;
            this.color = WAYPOINT_COLORS[0];
            this.visible = true;
            this.addedTime = System.currentTimeMillis();
            this.waypointIds = new CopyOnWriteArrayList<>();
        }

        /**
         * Caller supplies id, color and visibility, but addedTime is still stamped with the
         * current time and membership starts empty, so keys have to be added afterwards.
         */
        public WaypointGroup(String id, String name, int color, boolean visible) {
            this.id = id;
            this.name = name;
            this.color = color;
            this.visible = visible;
            this.addedTime = System.currentTimeMillis();
            this.waypointIds = new CopyOnWriteArrayList<>();
        }

        // Waypoints are identified inside a group by their block coordinates
        public String getWaypointKey(int x, int z) {
            // Example: x = -12, z = 40 gives "-12_40"; the separator keeps coordinates such as
            // 1,23 and 12,3 from producing the same key.
            return x + "_" + z;
        }

        public boolean containsWaypoint(int x, int z) {
            // Linear scan of the key list; the group edit and add screens call this once per
            // waypoint on every frame.
            return waypointIds.contains(getWaypointKey(x, z));
        }

        /**
         * Duplicate keys are skipped, so adding the same coordinates twice leaves a single entry
         * and one remove is enough to take it out.
         */
        public void addWaypoint(int x, int z) {
            String key = getWaypointKey(x, z);
            if (!waypointIds.contains(key)) {
                waypointIds.add(key);
            }
        }

        public void removeWaypoint(int x, int z) {
            // Removes the matching key if present and does nothing otherwise; all waypoints at
            // these coordinates leave the group together.
            waypointIds.remove(getWaypointKey(x, z));
        }
    }

    /**
     * List screen that switches between a waypoint view and a group view. Both views share the
     * search text, color filter and sort settings, but each has its own scroll offset.
     */
    public static class WaypointManagerScreen extends Screen {
        private final MapScreen mapScreen;
        /**
         * Waypoint view scroll position: index of the first filtered waypoint drawn. It is reset
         * on a view swap or filter change so an offset from a longer list cannot skip past a
         * shorter one.
         */
        private int scrollOffset = 0;
        private int hoveredIndex = -1;
        /**
         * -1 means no color filter; otherwise an index into WAYPOINT_COLORS, set and cleared by
         * clicking the swatch row.
         */
        private int selectedColorFilter = -1;
        private boolean showClearConfirmation = false;
        /**
         * Placeholder; m_7856_ recomputes this from the panel height.
         */
        private int maxVisibleItems = 4;
        private int listAreaHeight = 120;
        private int listStartY;
        private int panelX, panelY, panelWidth, panelHeight;

        /**
         * Starts from mapScreen.isInGroupsTab; the group screens set it to true on a fresh manager
         * before init runs, so the swap button label built in init matches the view.
         */
        private boolean showGroupView;
        private int groupScrollOffset = 0;
        private int hoveredGroupIndex = -1;

        private String searchText = "";
        /**
         * 0 sorts by name, 1 by color value, 2 by addedTime; the Sort button cycles it modulo 3.
         */
        private int sortMode = 0;
        private boolean sortAsc = true;

        private EditBox searchBox;
        /**
         * Kept in a field because its own click handler must relabel it after flipping the view.
         */
        Button swapButton;

        public WaypointManagerScreen(MapScreen mapScreen) {
            super(Component.m_237113_("Waypoint Manager"));
            this.mapScreen = mapScreen;
            this.showGroupView = mapScreen.isInGroupsTab;
        }

        @Override
        protected void m_7856_() {
            // Runs on every init, including each time a fresh manager is built on return from a
            // sub-screen, and only when a mod with id "waystones" is loaded.
            if (ModList.get().isLoaded("waystones")) {
                WaystoneCompat.syncWaystonesToGroup(mapScreen);
            }
            this.panelWidth = 320;
            this.panelHeight = 380;
            // Centers the panel in the f_96543_ by f_96544_ area; for example (480 - 320) / 2 = 80
            // for panelX.
            this.panelX = (this.f_96543_ - panelWidth) / 2;
            this.panelY = (this.f_96544_ - panelHeight) / 2;

            // The list starts 120 px below the panel top, under the sort and filter rows. Its
            // height is 380 - 165 = 215, and at 30 px per row maxVisibleItems = 215 / 30 = 7,
            // never less than 1.
            this.listStartY = panelY + 120;
            this.listAreaHeight = panelHeight - 165;
            this.maxVisibleItems = Math.max(1, listAreaHeight / 30);

            int bottomY = panelY + panelHeight - 35;
            searchBox = new EditBox(this.f_96547_, panelX + 20, panelY + 35, panelWidth - 40, 20, Component.m_237113_("Search..."));
            // SearchText, read back from the box each frame, is handed to the newly built box, so
            // the query carries over when init rebuilds the widgets.
            searchBox.m_94144_(searchText);
            m_142416_(searchBox);

            int sortY = panelY + 60;
            // Cycles 0 → 1 → 2 → 0 and relabels the button with the new mode name.
            m_142416_(Button.m_253074_(Component.m_237113_("Sort: " + getSortName()), b -> {
                sortMode = (sortMode + 1) % 3;
                b.m_93666_(Component.m_237113_("Sort: " + getSortName()));
            }).m_252987_(panelX + 20, sortY, 130, 20).m_253136_());

            // Flips the direction flag that the comparators use to negate their result.
            m_142416_(Button.m_253074_(Component.m_237113_(sortAsc ? "▲ Ascending" : "▼ Descending"), b -> {
                sortAsc = !sortAsc;
                b.m_93666_(Component.m_237113_(sortAsc ? "▲ Ascending" : "▼ Descending"));
            }).m_252987_(panelX + 160, sortY, 140, 20).m_253136_());

            m_142416_(Button.m_253074_(Component.m_237113_("✕ Close"), b -> this.f_96541_.m_91152_(mapScreen))
                    .m_252987_(panelX + 20, bottomY, 80, 24).m_253136_());

            // Only raises the confirmation flag; the actual deletion happens in m_6375_ when the
            // Clear box is clicked.
            m_142416_(Button.m_253074_(Component.m_237113_("✗ Clear All"), b -> {
                this.showClearConfirmation = true;
            }).m_252987_(panelX + panelWidth - 100, bottomY, 80, 24).m_253136_());

            swapButton = Button.m_253074_(
                    Component.m_237113_(showGroupView ? "§fWaypoints" : "§fGroups"),
                    b -> {
                        // Flipping the view also writes the choice back to mapScreen.isInGroupsTab
                        // and zeroes both scroll offsets, since the other list may be shorter.
                        this.showGroupView = !this.showGroupView;
                        this.mapScreen.isInGroupsTab = this.showGroupView;
                        this.scrollOffset = 0;
                        this.groupScrollOffset = 0;
                        swapButton.m_93666_(Component.m_237113_(showGroupView ? "§fWaypoints" : "§fGroups"));
                    }
            ).m_252987_(panelX + (panelWidth / 2) - 40, bottomY, 80, 24).m_253136_();

            m_142416_(swapButton);
        }

        /**
         * Builds a new list on each call: keep waypoints whose color equals the filtered palette
         * entry and whose name contains the search text case-insensitively, then sort by sortMode,
         * negating for descending. Example: search "ba" keeps "Base" and "Cabin"; ascending name
         * order gives Base, Cabin. Render, click and scroll all call this so they index the same
         * order.
         */
        private List<MapScreen.Waypoint> getFilteredWaypoints() {
            int targetColor = selectedColorFilter < 0 ? -1 : WAYPOINT_COLORS[selectedColorFilter];
            // Both the query and each name are lowercased, so "BA" and "ba" match the same names.
            String search = searchText.toLowerCase();

            List<MapScreen.Waypoint> filtered = new ArrayList<>();
            for (MapScreen.Waypoint wp : mapScreen.getWaypoints()) {
                if (targetColor != -1 && wp.color != targetColor) continue;
                if (!search.isEmpty() && !wp.name.toLowerCase().contains(search)) continue;
                filtered.add(wp);
            }

            filtered.sort((w1, w2) -> {
                int c;
                switch (sortMode) {
                    // Color mode compares the raw ARGB ints; name mode ignores case.
                    case 1 -> c = Integer.compare(w1.color, w2.color);
                    case 2 -> c = Long.compare(w1.addedTime, w2.addedTime);
                    default -> c = w1.name.compareToIgnoreCase(w2.name);
                }
                // Descending order simply negates the comparison.
                return sortAsc ? c : -c;
            });

            return filtered;
        }

        private String getSortName() {
            return switch (sortMode) {
                case 1 -> "Color";
                case 2 -> "Date Added";
                default -> "Name";
            };
        }

        @Override
        public void m_88315_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTicks) {
            // Darkens the whole screen behind the panel before drawing it.
            gfx.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xD0000000);
            drawStylizedPanel(gfx, panelX, panelY, panelWidth, panelHeight);

            gfx.m_280137_(this.f_96547_, "§6§l⚔ Waypoint Manager §r§6§l⚔",
                    this.f_96543_ / 2, panelY + 12, 0xFFFFFFFF);

            // The search text is read from the box every frame, so clicks and scrolls use whatever
            // query was in the box when the list was last drawn.
            searchText = searchBox.m_94155_();

            int colorRowY = panelY + 86;
            gfx.m_280056_(f_96547_, "§7Filter by color:", panelX + 20, colorRowY, -1, false);

            int filterY = panelY + 96;
            // Twelve 18 px swatches spaced 23 px apart: i = 11 starts at panelX + 273 and ends at
            // panelX + 291, inside the 320 px panel. The click handler repeats this geometry.
            for (int i = 0; i < WAYPOINT_COLORS.length; i++) {
                int fx = panelX + 20 + i * 23;
                int color = WAYPOINT_COLORS[i];

                gfx.m_280509_(fx, filterY, fx + 18, filterY + 18, color);

                // Draws a 1 px frame around the chosen swatch as four thin strips: top, bottom,
                // left and right.
                if (i == selectedColorFilter) {
                    gfx.m_280509_(fx - 1, filterY - 1, fx + 19, filterY, 0xFFFFFFFF);
                    gfx.m_280509_(fx - 1, filterY + 18, fx + 19, filterY + 19, 0xFFFFFFFF);
                    gfx.m_280509_(fx - 1, filterY - 1, fx, filterY + 19, 0xFFFFFFFF);
                    gfx.m_280509_(fx + 18, filterY - 1, fx + 19, filterY + 19, 0xFFFFFFFF);
                }

                // Light translucent overlay on the swatch under the mouse; the bounds are
                // inclusive like the click test.
                if (mouseX >= fx && mouseX <= fx + 18 && mouseY >= filterY && mouseY <= filterY + 18) {
                    gfx.m_280509_(fx, filterY, fx + 18, filterY + 18, 0x40FFFFFF);
                }
            }

            if (showGroupView) {
                renderGroupList(gfx, mouseX, mouseY);
            } else {
                renderWaypointList(gfx, mouseX, mouseY);
            }

            String instructions = showGroupView
                    ? "§8Left: View/Edit  •  Right: Options  •  Scroll: Navigate"
                    : "§8Left: Go  •  Right: Edit  •  Scroll: Navigate";
            gfx.m_280137_(f_96547_, instructions, this.f_96543_ / 2,
                    panelY + panelHeight - 50, 0xFFFFFFFF);

            // Drawn after the list and hint text so the dimmed box covers them.
            if (showClearConfirmation) {
                renderClearConfirmation(gfx, panelX, panelY, panelWidth, panelHeight);
            }

            super.m_88315_(gfx, mouseX, mouseY, partialTicks);
        }

        /**
         * Draws up to visibleCount rows of the filtered waypoints starting at scrollOffset, with
         * hover highlighting and scroll arrows.
         */
        private void renderWaypointList(GuiGraphics gfx, int mouseX, int mouseY) {
            gfx.m_280509_(panelX + 8, listStartY - 2,
                    panelX + panelWidth - 8, listStartY + listAreaHeight + 2, 0x201A1A1A);
            gfx.m_280509_(panelX + 10, listStartY,
                    panelX + panelWidth - 10, listStartY + listAreaHeight, 0x15000000);

            List<MapScreen.Waypoint> filteredWaypoints = getFilteredWaypoints();
            int totalItems = filteredWaypoints.size();
            int visibleCount = Math.min(maxVisibleItems, totalItems);

            // The empty message mentions the color filter only when one is active; the method
            // returns before drawing rows or arrows.
            if (filteredWaypoints.isEmpty()) {
                gfx.m_280137_(f_96547_, "§7No waypoints " + (selectedColorFilter >= 0 ? "with this color" : "yet"),
                        this.f_96543_ / 2, listStartY + listAreaHeight / 2 - 10, 0xFFFFFFFF);
                return;
            }

            // Screen row i shows filtered index i + scrollOffset; rows are 28 px tall on a 30 px
            // pitch, which leaves a 2 px gap between rows.
            for (int i = 0; i < visibleCount; i++) {
                int idx = i + scrollOffset;
                if (idx >= totalItems) break;

                MapScreen.Waypoint wp = filteredWaypoints.get(idx);
                int itemY = listStartY + i * 30;
                // Stops before a row would cross the bottom of the list area.
                if (itemY + 28 > listStartY + listAreaHeight) break;

                boolean hovered = mouseX >= panelX + 10 && mouseX <= panelX + panelWidth - 10
                        && mouseY >= itemY && mouseY <= itemY + 28;

                // Hovered rows get a warmer tint; m_6375_ uses the same 28 px row height when it
                // maps a click to a row.
                gfx.m_280509_(panelX + 10, itemY, panelX + panelWidth - 10, itemY + 28,
                        hovered ? 0x50664422 : 0x30222222);

                drawColorIndicator(gfx, panelX + 20, itemY + 6, wp.color);

                gfx.m_280056_(f_96547_, "§f" + wp.name, panelX + 45, itemY + 5, -1, false);
                gfx.m_280056_(f_96547_, String.format("§7X: %d  Z: %d", wp.x, wp.z),
                        panelX + 45, itemY + 18, -1, false);

                if (hovered) {
                    gfx.m_280056_(f_96547_, "§aGo", panelX + panelWidth - 55, itemY + 5, -1, false);
                    gfx.m_280056_(f_96547_, "§eEdit", panelX + panelWidth - 55, itemY + 18, -1, false);
                }
            }

            // The up arrow appears whenever rows are hidden above; the down arrow appears when
            // scrollOffset + visibleCount still leaves items below.
            if (scrollOffset > 0) {
                gfx.m_280137_(f_96547_, "▲", this.f_96543_ / 2,
                        listStartY - 10, 0xFFAAAAAA);
            }
            if (scrollOffset + visibleCount < totalItems) {
                gfx.m_280137_(f_96547_, "▼", this.f_96543_ / 2,
                        listStartY + listAreaHeight + 6, 0xFFAAAAAA);
            }
        }

        /**
         * Group view: filters and sorts groups with the same rules as getFilteredWaypoints, but
         * inline; m_6375_ and m_6050_ repeat this block, so all three must change together.
         */
        private void renderGroupList(GuiGraphics gfx, int mouseX, int mouseY) {
            gfx.m_280509_(panelX + 8, listStartY - 2,
                    panelX + panelWidth - 8, listStartY + listAreaHeight + 2, 0x201A1A1A);
            gfx.m_280509_(panelX + 10, listStartY,
                    panelX + panelWidth - 10, listStartY + listAreaHeight, 0x15000000);

            List<WaypointGroup> allGroups = mapScreen.getWaypointGroups();
            List<WaypointGroup> filteredGroups = new ArrayList<>();
            String search = searchText.toLowerCase();
            int targetColor = selectedColorFilter < 0 ? -1 : WAYPOINT_COLORS[selectedColorFilter];

            for (WaypointGroup group : allGroups) {
                if (targetColor != -1 && group.color != targetColor) continue;
                if (!search.isEmpty() && !group.name.toLowerCase().contains(search)) continue;
                filteredGroups.add(group);
            }

            filteredGroups.sort((g1, g2) -> {
                int c;
                switch (sortMode) {
                    case 1 -> c = Integer.compare(g1.color, g2.color);
                    case 2 -> c = Long.compare(g1.addedTime, g2.addedTime);
                    default -> c = g1.name.compareToIgnoreCase(g2.name);
                }
                return sortAsc ? c : -c;
            });

            int totalGroups = filteredGroups.size();
            // One row is left free for the "+ Group" button
            int visibleCount = Math.min(maxVisibleItems - 1, totalGroups);

            // With no matching group it still falls through to draw the "+ Group" button, so a
            // group can be created whatever the filter. Example with 7 rows: six groups fit, the
            // sixth ending at 5 × 30 + 28 = 178, above the button at 215 − 18 = 197.
            if (filteredGroups.isEmpty()) {
                gfx.m_280137_(f_96547_, "§7No groups match criteria",
                        this.f_96543_ / 2, listStartY + listAreaHeight / 2 - 10, 0xFFFFFFFF);
            } else {
                // Same row layout as the waypoint view but indexed by groupScrollOffset and
                // limited to maxVisibleItems − 1 rows.
                for (int i = 0; i < visibleCount; i++) {
                    int idx = i + groupScrollOffset;
                    if (idx >= totalGroups) break;

                    WaypointGroup group = filteredGroups.get(idx);
                    int itemY = listStartY + i * 30;
                    if (itemY + 28 > listStartY + listAreaHeight) break;

                    boolean hovered = mouseX >= panelX + 10 && mouseX <= panelX + panelWidth - 10
                            && mouseY >= itemY && mouseY <= itemY + 28;

                    gfx.m_280509_(panelX + 10, itemY, panelX + panelWidth - 10, itemY + 28,
                            hovered ? 0x50664422 : 0x30222222);

                    drawColorIndicator(gfx, panelX + 20, itemY + 6, group.color);

                    // The eye icon's color shows the group's visible flag; the second line counts
                    // member keys, not matching waypoints.
                    String visIcon = group.visible ? "§a👁" : "§7👁";
                    gfx.m_280056_(f_96547_, visIcon + " §f" + group.name, panelX + 45, itemY + 5, -1, false);
                    gfx.m_280056_(f_96547_, String.format("§7%d waypoints", group.waypointIds.size()),
                            panelX + 45, itemY + 18, -1, false);

                    if (hovered) {
                        gfx.m_280056_(f_96547_, "§eEdit", panelX + panelWidth - 55, itemY + 5, -1, false);
                        gfx.m_280056_(f_96547_, group.visible ? "§cHide" : "§aShow",
                                panelX + panelWidth - 55, itemY + 18, -1, false);
                    }
                }

                // The down arrow compares against maxVisibleItems − 1 rows, matching the limit
                // m_6050_ uses.
                if (groupScrollOffset > 0) {
                    gfx.m_280137_(f_96547_, "▲", this.f_96543_ / 2,
                            listStartY - 10, 0xFFAAAAAA);
                }
                if (groupScrollOffset + visibleCount < totalGroups) {
                    gfx.m_280137_(f_96547_, "▼", this.f_96543_ / 2,
                            listStartY + listAreaHeight + 6, 0xFFAAAAAA);
                }
            }

            // 80 by 18 button at the bottom-right corner of the list area; m_6375_ checks the same
            // rectangle.
            int btnX = panelX + panelWidth - 90;
            int btnY = listStartY + listAreaHeight - 18;
            boolean hovered = mouseX >= btnX && mouseX <= btnX + 80 && mouseY >= btnY && mouseY <= btnY + 18;

            gfx.m_280509_(btnX, btnY, btnX + 80, btnY + 18, hovered ? 0xFF2A4A2A : 0xFF1A3A1A);
            gfx.m_280137_(f_96547_, "§a+ Group", btnX + 40, btnY + 5, 0xFFFFFFFF);
        }

        /**
         * The parameters hold the same values as the fields. Dims the panel and centers a 200 by
         * 80 box: with a 320 by 380 panel that is 60 px in and 150 px down. Clear sits at +15 and
         * Cancel at +115, both 70 by 20, matching the hit tests in m_6375_.
         */
        private void renderClearConfirmation(GuiGraphics gfx, int panelX, int panelY, int panelWidth, int panelHeight) {
            gfx.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xD0000000);

            int boxWidth = 200;
            int boxHeight = 80;
            int boxX = panelX + (panelWidth - boxWidth) / 2;
            int boxY = panelY + (panelHeight - boxHeight) / 2;

            gfx.m_280509_(boxX - 2, boxY - 2, boxX + boxWidth + 2, boxY + boxHeight + 2, 0xFF1A1A1A);
            gfx.m_280509_(boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0xF02A2A2A);
            gfx.m_280509_(boxX, boxY, boxX + boxWidth, boxY + 1, 0xFF6B5D3A);

            gfx.m_280137_(f_96547_, "§c§l⚠ Clear All Waypoints?", this.f_96543_ / 2,
                    boxY + 12, 0xFFFFFFFF);
            gfx.m_280137_(f_96547_, "§7This cannot be undone!", this.f_96543_ / 2,
                    boxY + 28, 0xFFFFFFFF);

            int yesX = boxX + 15;
            gfx.m_280509_(yesX, boxY + 48, yesX + 70, boxY + 68, 0xFF3A1A1A);
            gfx.m_280137_(f_96547_, "§c✗ Clear", yesX + 35, boxY + 53, 0xFFFFFFFF);

            int noX = boxX + 115;
            gfx.m_280509_(noX, boxY + 48, noX + 70, boxY + 68, 0xFF1A3A1A);
            gfx.m_280137_(f_96547_, "§a✓ Cancel", noX + 35, boxY + 53, 0xFFFFFFFF);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // While the confirmation is open every click returns true here before super, so
            // neither the list nor the buttons react until Clear or Cancel is hit.
            if (showClearConfirmation) {
                int boxWidth = 200;
                int boxHeight = 80;
                int boxX = panelX + (panelWidth - boxWidth) / 2;
                int boxY = panelY + (panelHeight - boxHeight) / 2;

                int yesX = boxX + 15;
                if (mouseX >= yesX && mouseX <= yesX + 70 && mouseY >= boxY + 48 && mouseY <= boxY + 68) {
                    // Empties both the waypoint list and the group list, then saves once with both
                    // cleared.
                    mapScreen.getWaypoints().clear();

                    mapScreen.getWaypointGroups().clear();

                    mapScreen.saveConfig();
                    showClearConfirmation = false;
                    return true;
                }

                int noX = boxX + 115;
                if (mouseX >= noX && mouseX <= noX + 70 && mouseY >= boxY + 48 && mouseY <= boxY + 68) {
                    showClearConfirmation = false;
                    return true;
                }
                return true;
            }

            // Same row as the drawn swatches (panelY + 96, 18 px tall, 23 px pitch).
            int colorRowY = panelY + 96;
            if (mouseY >= colorRowY && mouseY <= colorRowY + 18) {
                for (int i = 0; i < WAYPOINT_COLORS.length; i++) {
                    int fx = panelX + 20 + i * 23;
                    if (mouseX >= fx && mouseX <= fx + 18) {
                        // Clicking the active swatch turns the filter off (back to −1); any change
                        // resets both scroll offsets.
                        selectedColorFilter = (selectedColorFilter == i) ? -1 : i;
                        scrollOffset = 0;
                        groupScrollOffset = 0;
                        return true;
                    }
                }
            }

            // Maps a click to a visible row: relativeY / 30 is the row, and a remainder of 29
            // falls in the gap between rows. Example: 65 px below listStartY gives row 2 with
            // remainder 5, a hit. In group view the row limit is one lower, so a click on the "+
            // Group" button (relativeY ≥ 197, row 6) drops through to the button check below.
            if (mouseY >= listStartY && mouseY <= listStartY + listAreaHeight
                    && mouseX >= panelX + 10 && mouseX <= panelX + panelWidth - 10) {

                int relativeY = (int)(mouseY - listStartY);
                int itemIndex = relativeY / 30;
                if (relativeY % 30 <= 28 && itemIndex < (showGroupView ? maxVisibleItems - 1 : maxVisibleItems)) {

                    if (showGroupView) {
                        // Rebuilds the filtered, sorted group list just as renderGroupList does,
                        // so the row index points at the drawn group.
                        List<WaypointGroup> filteredGroups = new ArrayList<>();
                        String search = searchText.toLowerCase();
                        int targetColor = selectedColorFilter < 0 ? -1 : WAYPOINT_COLORS[selectedColorFilter];

                        for (WaypointGroup group : mapScreen.getWaypointGroups()) {
                            if (targetColor != -1 && group.color != targetColor) continue;
                            if (!search.isEmpty() && !group.name.toLowerCase().contains(search)) continue;
                            filteredGroups.add(group);
                        }

                        filteredGroups.sort((g1, g2) -> {
                            int c;
                            switch (sortMode) {
                                case 1 -> c = Integer.compare(g1.color, g2.color);
                                case 2 -> c = Long.compare(g1.addedTime, g2.addedTime);
                                default -> c = g1.name.compareToIgnoreCase(g2.name);
                            }
                            return sortAsc ? c : -c;
                        });

                        // An index past the end (a click on an empty row) is not consumed here and
                        // continues to the checks below.
                        int dataIndex = itemIndex + groupScrollOffset;
                        if (dataIndex < filteredGroups.size()) {
                            WaypointGroup group = filteredGroups.get(dataIndex);
                            // Left click opens the group's edit screen as an existing group; right
                            // click flips visibility, refreshes the map and saves at once.
                            if (button == 0) {
                                this.f_96541_.m_91152_(new WaypointGroupEditScreen(mapScreen, group, false));
                            } else if (button == 1) {
                                group.visible = !group.visible;
                                mapScreen.updateWaypointVisibility();
                                mapScreen.saveConfig();
                            }
                            return true;
                        }
                    } else {
                        List<MapScreen.Waypoint> filteredWaypoints = getFilteredWaypoints();
                        int dataIndex = itemIndex + scrollOffset;
                        if (dataIndex < filteredWaypoints.size()) {
                            MapScreen.Waypoint wp = filteredWaypoints.get(dataIndex);
                            // Left click passes mapScreen back to m_91152_ first and then calls
                            // navigateTo with the waypoint's x and z; right click opens the
                            // waypoint's edit screen.
                            if (button == 0) {
                                this.f_96541_.m_91152_(mapScreen);
                                mapScreen.navigateTo(wp.x, wp.z);
                            } else if (button == 1) {
                                this.f_96541_.m_91152_(new WaypointEditScreen(mapScreen, wp));
                            }
                            return true;
                        }
                    }
                }
            }

            // The new group is only built here; mapScreen receives it in
            // WaypointGroupEditScreen.saveAndClose, so cancelling leaves nothing behind. Its
            // default name counts existing groups, so three groups give "Group 4", and the name
            // can repeat an existing one.
            if (showGroupView) {
                int btnX = panelX + panelWidth - 90;
                int btnY = listStartY + listAreaHeight - 18;
                if (mouseX >= btnX && mouseX <= btnX + 80 && mouseY >= btnY && mouseY <= btnY + 18) {
                    WaypointGroup newGroup = new WaypointGroup("Group " + (mapScreen.getWaypointGroups().size() + 1));
                    this.f_96541_.m_91152_(new WaypointGroupEditScreen(mapScreen, newGroup, true));
                    return true;
                }
            }

            return super.m_6375_(mouseX, mouseY, button);
        }

        @Override
        public boolean m_6050_(double mouseX, double mouseY, double delta) {
            if (showGroupView) {
                List<WaypointGroup> allGroups = mapScreen.getWaypointGroups();
                List<WaypointGroup> filteredGroups = new ArrayList<>();

                // Only the number of matching groups matters here; with neither filter nor search
                // set, the full list stands in directly.
                if (selectedColorFilter >= 0 || !searchText.isEmpty()) {
                    String search = searchText.toLowerCase();
                    int targetColor = selectedColorFilter < 0 ? -1 : WAYPOINT_COLORS[selectedColorFilter];
                    for (WaypointGroup group : allGroups) {
                        if (targetColor == -1 || group.color == targetColor) {
                            if (search.isEmpty() || group.name.toLowerCase().contains(search)) {
                                filteredGroups.add(group);
                            }
                        }
                    }

                    filteredGroups.sort((g1, g2) -> {
                        int c;
                        switch (sortMode) {
                            case 1 -> c = Integer.compare(g1.color, g2.color);
                            case 2 -> c = Long.compare(g1.addedTime, g2.addedTime);
                            default -> c = g1.name.compareToIgnoreCase(g2.name);
                        }
                        return sortAsc ? c : -c;
                    });
                } else {
                    filteredGroups = allGroups;
                }

                int totalGroups = filteredGroups.size();
                // Uses maxVisibleItems − 1 rows, the same reserved row as renderGroupList.
                int maxScroll = Math.max(0, totalGroups - (maxVisibleItems - 1));
                groupScrollOffset = Math.max(0, Math.min(maxScroll, groupScrollOffset - (int)delta));
            } else {
                List<MapScreen.Waypoint> filteredWaypoints = getFilteredWaypoints();
                int maxScroll = Math.max(0, filteredWaypoints.size() - maxVisibleItems);
                scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int)delta));
            }
            return true;
        }

        @Override
        public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
            // Escape passes mapScreen to m_91152_ rather than leaving the key to the default
            // handling.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                this.f_96541_.m_91152_(mapScreen);
                return true;
            }
            return super.m_7933_(keyCode, scanCode, modifiers);
        }

        @Override
        public boolean m_7043_() { return false; }
    }

    /**
     * Edits one group. Name and color wait in the text box and selectedColorIndex until
     * saveAndClose writes them, but visibility and membership changes are made on the group object
     * at once. isNewGroup means the group is not yet in mapScreen's list: Delete is hidden and
     * saving calls addWaypointGroup.
     */
    public static class WaypointGroupEditScreen extends Screen {
        private final MapScreen mapScreen;
        private final WaypointGroup group;
        private final boolean isNewGroup;
        private EditBox nameInput;
        private int selectedColorIndex;
        private boolean showDeleteConfirmation = false;
        private int scrollOffset = 0;
        /**
         * Set by render to the absolute index (scroll included) of the member row under the mouse,
         * or −1; the click handler acts on the row hovered in the last drawn frame.
         */
        private int hoveredWaypointIndex = -1;
        /**
         * Five 15 px rows fill the 75 px member list.
         */
        private final int maxVisibleWPs = 5;

        public WaypointGroupEditScreen(MapScreen mapScreen, WaypointGroup group, boolean isNewGroup) {
            super(Component.m_237113_("Edit Group"));
            this.mapScreen = mapScreen;
            this.group = group;
            this.isNewGroup = isNewGroup;

            // If the group's color is not in the palette the picker starts at 0, and saving then
            // rewrites the color to the first entry.
            this.selectedColorIndex = 0;
            for (int i = 0; i < WAYPOINT_COLORS.length; i++) {
                if (WAYPOINT_COLORS[i] == group.color) {
                    selectedColorIndex = i;
                    break;
                }
            }
        }

        @Override
        protected void m_7856_() {
            // The panel geometry is repeated in render and in m_6375_; all three copies must
            // change together.
            int panelWidth = 320;
            int panelHeight = 340;
            int panelX = (this.f_96543_ - panelWidth) / 2;
            int panelY = (this.f_96544_ - panelHeight) / 2;

            this.nameInput = new EditBox(this.f_96547_, panelX + 20, panelY + 55,
                    panelWidth - 40, 22, Component.m_237113_("Name"));
            this.nameInput.m_94144_(group.name);
            this.nameInput.m_94199_(32);
            m_142416_(this.nameInput);

            int bottomY = panelY + panelHeight - 35;

            m_142416_(Button.m_253074_(Component.m_237113_("✓ Save"), b -> {
                saveAndClose();
            }).m_252987_(panelX + 15, bottomY, 70, 22).m_253136_());

            // Only an existing group can be deleted, so a new group's Cancel button moves left
            // into that slot (95 instead of 175).
            if (!isNewGroup) {
                m_142416_(Button.m_253074_(Component.m_237113_("✗ Delete"), b -> {
                    this.showDeleteConfirmation = true;
                }).m_252987_(panelX + 95, bottomY, 70, 22).m_253136_());
            }

            // Builds a fresh manager in group view rather than returning to an earlier one;
            // unsaved name and color are dropped, but visibility and membership changes already
            // made stay on the group.
            m_142416_(Button.m_253074_(Component.m_237113_("✕ Cancel"), b -> {
                WaypointManagerScreen managerScreen = new WaypointManagerScreen(mapScreen);
                managerScreen.showGroupView = true;
                this.f_96541_.m_91152_(managerScreen);
            }).m_252987_(panelX + (isNewGroup ? 95 : 175), bottomY, 70, 22).m_253136_());
        }

        @Override
        public void m_88315_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTicks) {
            gfx.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xD0000000);

            int panelWidth = 320;
            int panelHeight = 340;
            int panelX = (this.f_96543_ - panelWidth) / 2;
            int panelY = (this.f_96544_ - panelHeight) / 2;

            drawStylizedPanel(gfx, panelX, panelY, panelWidth, panelHeight);

            String title = isNewGroup ? "§6§l📁 New Group" : "§6§l📁 Edit Group";
            gfx.m_280137_(f_96547_, title, this.f_96543_ / 2, panelY + 12, 0xFFFFFFFF);

            gfx.m_280056_(f_96547_, "§7Name:", panelX + 20, panelY + 42, -1, false);

            gfx.m_280056_(f_96547_, "§7Color:", panelX + 20, panelY + 85, -1, false);
            int colorStartY = panelY + 100;
            // Uses the shared static picker at panelY + 100; the click handler starts its grid at
            // the same y.
            WaypointEditScreen.renderColorPicker(gfx, mouseX, mouseY, panelX, colorStartY, selectedColorIndex);

            int visY = panelY + 165;
            gfx.m_280056_(f_96547_, "§7Visibility:", panelX + 20, visY, -1, false);
            String visText = group.visible ? "§aVisible on map" : "§cHidden from map";
            gfx.m_280056_(f_96547_, visText, panelX + 90, visY, -1, false);

            // 60 by 16 toggle at panelX + 200; the click handler tests the same rectangle.
            int toggleX = panelX + 200;
            int toggleY = visY - 3;
            boolean toggleHovered = mouseX >= toggleX && mouseX <= toggleX + 60 && mouseY >= toggleY && mouseY <= toggleY + 16;
            gfx.m_280509_(toggleX, toggleY, toggleX + 60, toggleY + 16, toggleHovered ? 0xFF3A3A3A : 0xFF2A2A2A);
            gfx.m_280137_(f_96547_, group.visible ? "§cHide" : "§aShow", toggleX + 30, toggleY + 4, -1);

            int wpListStartY = panelY + 185;
            gfx.m_280056_(f_96547_, "§7Waypoints in group:", panelX + 20, wpListStartY, -1, false);

            int wpListY = wpListStartY + 15;
            int wpListHeight = 75;

            gfx.m_280509_(panelX + 18, wpListY - 2, panelX + panelWidth - 18, wpListY + wpListHeight + 2, 0x201A1A1A);
            gfx.m_280509_(panelX + 20, wpListY, panelX + panelWidth - 20, wpListY + wpListHeight, 0x15000000);

            hoveredWaypointIndex = -1;
            // Members are found by coordinate key, in the order of mapScreen's waypoint list; the
            // click and scroll handlers rebuild the list the same way.
            List<MapScreen.Waypoint> allWaypoints = mapScreen.getWaypoints();
            List<MapScreen.Waypoint> groupWaypoints = new ArrayList<>();

            for (MapScreen.Waypoint wp : allWaypoints) {
                if (group.containsWaypoint(wp.x, wp.z)) {
                    groupWaypoints.add(wp);
                }
            }

            if (!groupWaypoints.isEmpty()) {
                int visibleCount = Math.min(maxVisibleWPs, groupWaypoints.size());

                // Rows are 14 px tall on a 15 px pitch; the fifth ends at 4 × 15 + 14 = 74, inside
                // the 75 px area.
                for (int i = 0; i < visibleCount; i++) {
                    int idx = i + scrollOffset;
                    if (idx >= groupWaypoints.size()) break;

                    MapScreen.Waypoint wp = groupWaypoints.get(idx);
                    int itemY = wpListY + i * 15;
                    if (itemY + 14 > wpListY + wpListHeight) break;

                    boolean hovered = mouseX >= panelX + 20 && mouseX <= panelX + panelWidth - 20
                            && mouseY >= itemY && mouseY <= itemY + 14;

                    if (hovered) {
                        // Stores the index including scrollOffset, so m_6375_ can use it directly
                        // on the rebuilt list.
                        hoveredWaypointIndex = idx;
                        gfx.m_280509_(panelX + 20, itemY, panelX + panelWidth - 20, itemY + 14, 0x30FFFFFF);
                    }

                    gfx.m_280056_(f_96547_, "§f" + wp.name + String.format(" §7(%d, %d)", wp.x, wp.z),
                            panelX + 25, itemY + 2, -1, false);

                    // The ✕ only marks the hovered row; a click anywhere on that row removes the
                    // member.
                    if (hovered) {
                        gfx.m_280056_(f_96547_, "§c✕", panelX + panelWidth - 30, itemY + 2, -1, false);
                    }
                }

                if (scrollOffset > 0) {
                    gfx.m_280056_(f_96547_, "▲", panelX + panelWidth / 2, wpListY - 8, 0xFFAAAAAA, false);
                }
                if (scrollOffset + visibleCount < groupWaypoints.size()) {
                    gfx.m_280056_(f_96547_, "▼", panelX + panelWidth / 2, wpListY + wpListHeight - 6, 0xFFAAAAAA, false);
                }
            } else {
                gfx.m_280137_(f_96547_, "§8No waypoints in this group", this.f_96543_ / 2, wpListY + 30, -1);
            }

            // The add button sits 5 px below the member list; m_6375_ derives the same y from the
            // same constants.
            int addBtnY = wpListY + wpListHeight + 5;
            boolean addHovered = mouseX >= panelX + 20 && mouseX <= panelX + 100 && mouseY >= addBtnY && mouseY <= addBtnY + 16;
            gfx.m_280509_(panelX + 20, addBtnY, panelX + 100, addBtnY + 16, addHovered ? 0xFF2A4A2A : 0xFF1A3A1A);
            gfx.m_280056_(f_96547_, "§a+ Add Waypoint", panelX + 25, addBtnY + 4, -1, false);

            if (showDeleteConfirmation) {
                renderDeleteConfirmation(gfx, panelX, panelY, panelWidth, panelHeight);
            }

            super.m_88315_(gfx, mouseX, mouseY, partialTicks);
        }

        /**
         * Same overlay as the manager's, centered in the 320 by 340 panel: the box lands 60 px in
         * and 130 px down.
         */
        private void renderDeleteConfirmation(GuiGraphics gfx, int panelX, int panelY, int panelWidth, int panelHeight) {
            gfx.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xD0000000);

            int boxWidth = 200;
            int boxHeight = 80;
            int boxX = panelX + (panelWidth - boxWidth) / 2;
            int boxY = panelY + (panelHeight - boxHeight) / 2;

            gfx.m_280509_(boxX - 2, boxY - 2, boxX + boxWidth + 2, boxY + boxHeight + 2, 0xFF1A1A1A);
            gfx.m_280509_(boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0xF02A2A2A);
            gfx.m_280509_(boxX, boxY, boxX + boxWidth, boxY + 1, 0xFF6B5D3A);

            gfx.m_280137_(f_96547_, "§c§l⚠ Delete Group?", this.f_96543_ / 2, boxY + 12, -1);
            gfx.m_280137_(f_96547_, "§7'" + group.name + "'", this.f_96543_ / 2, boxY + 28, -1);

            int yesX = boxX + 15;
            gfx.m_280509_(yesX, boxY + 48, yesX + 70, boxY + 68, 0xFF3A1A1A);
            gfx.m_280137_(f_96547_, "§c✗ Delete", yesX + 35, boxY + 53, -1);

            int noX = boxX + 115;
            gfx.m_280509_(noX, boxY + 48, noX + 70, boxY + 68, 0xFF1A3A1A);
            gfx.m_280137_(f_96547_, "§a✓ Cancel", noX + 35, boxY + 53, -1);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            int panelWidth = 320;
            int panelHeight = 340;
            int panelX = (this.f_96543_ - panelWidth) / 2;
            int panelY = (this.f_96544_ - panelHeight) / 2;

            if (showDeleteConfirmation) {
                int boxWidth = 200;
                int boxHeight = 80;
                int boxX = panelX + (panelWidth - boxWidth) / 2;
                int boxY = panelY + (panelHeight - boxHeight) / 2;

                int yesX = boxX + 15;
                // Removes the group from mapScreen and returns to a fresh manager in group view.
                if (mouseX >= yesX && mouseX <= yesX + 70 && mouseY >= boxY + 48 && mouseY <= boxY + 68) {
                    mapScreen.removeWaypointGroup(group);
                    WaypointManagerScreen managerScreen = new WaypointManagerScreen(mapScreen);
                    managerScreen.showGroupView = true;
                    this.f_96541_.m_91152_(managerScreen);
                    return true;
                }

                int noX = boxX + 115;
                if (mouseX >= noX && mouseX <= noX + 70 && mouseY >= boxY + 48 && mouseY <= boxY + 68) {
                    showDeleteConfirmation = false;
                    return true;
                }
                // Any other click is swallowed while the confirmation is showing, so nothing
                // behind it reacts.
                return true;
            }

            // Same grid as renderColorPicker: i = 7 is column 1, row 1, at panelX + 58,
            // colorStartY + 28, with a 24 by 22 cell.
            int colorStartY = panelY + 100;
            for (int i = 0; i < WAYPOINT_COLORS.length; i++) {
                int cx = panelX + 20 + (i % 6) * 38;
                int cy = colorStartY + (i / 6) * 28;
                if (mouseX >= cx && mouseX <= cx + 24 && mouseY >= cy && mouseY <= cy + 22) {
                    selectedColorIndex = i;
                    return true;
                }
            }

            int visY = panelY + 165;
            int toggleX = panelX + 200;
            int toggleY = visY - 3;
            // Takes effect at once and refreshes the map; it does not wait for Save and is not
            // undone by Cancel.
            if (mouseX >= toggleX && mouseX <= toggleX + 60 && mouseY >= toggleY && mouseY <= toggleY + 16) {
                group.visible = !group.visible;
                mapScreen.updateWaypointVisibility();
                return true;
            }

            // Relies on the hover index from the last render; the member list is rebuilt the same
            // way so the index names the same waypoint, and the extra size check covers a list
            // that shrank since then.
            if (hoveredWaypointIndex >= 0) {
                List<MapScreen.Waypoint> groupWaypoints = new ArrayList<>();
                for (MapScreen.Waypoint wp : mapScreen.getWaypoints()) {
                    if (group.containsWaypoint(wp.x, wp.z)) {
                        groupWaypoints.add(wp);
                    }
                }
                if (hoveredWaypointIndex < groupWaypoints.size()) {
                    MapScreen.Waypoint wp = groupWaypoints.get(hoveredWaypointIndex);
                    group.removeWaypoint(wp.x, wp.z);
                    return true;
                }
            }

            int wpListStartY = panelY + 185;
            int wpListY = wpListStartY + 15;
            int wpListHeight = 75;
            int addBtnY = wpListY + wpListHeight + 5;

            // Opens the add screen for the same group object, whether or not it has been saved
            // yet.
            if (mouseX >= panelX + 20 && mouseX <= panelX + 100 && mouseY >= addBtnY && mouseY <= addBtnY + 16) {
                this.f_96541_.m_91152_(new WaypointGroupAddScreen(mapScreen, group));
                return true;
            }

            return super.m_6375_(mouseX, mouseY, button);
        }

        @Override
        public boolean m_6050_(double mouseX, double mouseY, double delta) {
            // Max scroll is members − 5, matching maxVisibleWPs.
            List<MapScreen.Waypoint> groupWaypoints = new ArrayList<>();
            for (MapScreen.Waypoint wp : mapScreen.getWaypoints()) {
                if (group.containsWaypoint(wp.x, wp.z)) {
                    groupWaypoints.add(wp);
                }
            }
            int maxScroll = Math.max(0, groupWaypoints.size() - maxVisibleWPs);
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int)delta));
            return true;
        }

        private void saveAndClose() {
            // The name is trimmed, and a blank result becomes "Group".
            String name = nameInput.m_94155_().trim();
            group.name = name.isEmpty() ? "Group" : name;
            group.color = WAYPOINT_COLORS[selectedColorIndex];

            // A new group joins mapScreen through addWaypointGroup; an existing one was edited in
            // place, so only saveConfig is needed.
            if (isNewGroup) {
                mapScreen.addWaypointGroup(group);
            } else {
                mapScreen.saveConfig();
            }

            WaypointManagerScreen managerScreen = new WaypointManagerScreen(mapScreen);
            managerScreen.showGroupView = true;
            this.f_96541_.m_91152_(managerScreen);
        }

        @Override
        public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
            // Enter saves even while the name box has focus; Escape behaves like Cancel and drops
            // unsaved name and color.
            if (keyCode == GLFW.GLFW_KEY_ENTER) {
                saveAndClose();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                WaypointManagerScreen managerScreen = new WaypointManagerScreen(mapScreen);
                managerScreen.showGroupView = true;
                this.f_96541_.m_91152_(managerScreen);
                return true;
            }
            return super.m_7933_(keyCode, scanCode, modifiers);
        }

        @Override
        public boolean m_7043_() { return false; }
    }

    /**
     * Lists the waypoints whose coordinate key is not yet in the group; clicking one adds its key
     * and saves, and that row drops out on the next render because it is no longer available.
     */
    public static class WaypointGroupAddScreen extends Screen {
        private final MapScreen mapScreen;
        private final WaypointGroup group;
        private int scrollOffset = 0;
        /**
         * Absolute index into the available list, set by render and read by the click handler.
         */
        private int hoveredIndex = -1;
        private final int maxVisible = 6;

        public WaypointGroupAddScreen(MapScreen mapScreen, WaypointGroup group) {
            super(Component.m_237113_("Add Waypoint to Group"));
            this.mapScreen = mapScreen;
            this.group = group;
        }

        @Override
        protected void m_7856_() {
            int panelWidth = 280;
            int panelHeight = 260;
            int panelX = (this.f_96543_ - panelWidth) / 2;
            int panelY = (this.f_96544_ - panelHeight) / 2;

            int bottomY = panelY + panelHeight - 35;

            m_142416_(Button.m_253074_(Component.m_237113_("✕ Close"), b -> {
                // The group counts as new exactly when mapScreen's list does not contain it, so an
                // unsaved "+ Group" group returns to its edit screen with Delete still hidden.
                this.f_96541_.m_91152_(new WaypointGroupEditScreen(mapScreen, group, !mapScreen.getWaypointGroups().contains(group)));
            }).m_252987_(panelX + panelWidth / 2 - 40, bottomY, 80, 22).m_253136_());
        }

        @Override
        public void m_88315_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTicks) {
            gfx.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xD0000000);

            int panelWidth = 280;
            int panelHeight = 260;
            int panelX = (this.f_96543_ - panelWidth) / 2;
            int panelY = (this.f_96544_ - panelHeight) / 2;

            drawStylizedPanel(gfx, panelX, panelY, panelWidth, panelHeight);

            gfx.m_280137_(f_96547_, "§6§l+ Add to " + group.name, this.f_96543_ / 2, panelY + 12, -1);

            // The list is 260 − 85 = 175 px tall; 28 px rows that are 26 px tall fit six, the last
            // ending at 5 × 28 + 26 = 166.
            int listY = panelY + 35;
            int listHeight = panelHeight - 85;

            gfx.m_280509_(panelX + 10, listY, panelX + panelWidth - 10, listY + listHeight, 0x15000000);

            hoveredIndex = -1;
            List<MapScreen.Waypoint> waypoints = mapScreen.getWaypoints();
            List<MapScreen.Waypoint> availableWaypoints = new ArrayList<>();

            for (MapScreen.Waypoint wp : waypoints) {
                if (!group.containsWaypoint(wp.x, wp.z)) {
                    availableWaypoints.add(wp);
                }
            }

            // Shown when every waypoint's key is already a member, including when no waypoints
            // exist at all.
            if (availableWaypoints.isEmpty()) {
                gfx.m_280137_(f_96547_, "§7All waypoints are in this group", this.f_96543_ / 2,
                        listY + listHeight / 2, -1);
            } else {
                int visibleCount = Math.min(maxVisible, availableWaypoints.size());

                for (int i = 0; i < visibleCount; i++) {
                    int idx = i + scrollOffset;
                    if (idx >= availableWaypoints.size()) break;

                    MapScreen.Waypoint wp = availableWaypoints.get(idx);
                    // Row i shows available index i + scrollOffset; the break stops a row that
                    // would cross the list bottom.
                    int itemY = listY + i * 28;
                    if (itemY + 26 > listY + listHeight) break;

                    boolean hovered = mouseX >= panelX + 10 && mouseX <= panelX + panelWidth - 10
                            && mouseY >= itemY && mouseY <= itemY + 26;

                    if (hovered) {
                        hoveredIndex = idx;
                        gfx.m_280509_(panelX + 10, itemY, panelX + panelWidth - 10, itemY + 26, 0x50664422);
                    } else {
                        gfx.m_280509_(panelX + 10, itemY, panelX + panelWidth - 10, itemY + 26, 0x30222222);
                    }

                    drawColorIndicator(gfx, panelX + 18, itemY + 5, wp.color);

                    gfx.m_280056_(f_96547_, "§f" + wp.name, panelX + 40, itemY + 5, -1, false);
                    gfx.m_280056_(f_96547_, String.format("§7X: %d  Z: %d", wp.x, wp.z),
                            panelX + 40, itemY + 17, -1, false);

                    if (hovered) {
                        gfx.m_280056_(f_96547_, "§a+ Add", panelX + panelWidth - 45, itemY + 9, -1, false);
                    }
                }

                if (scrollOffset > 0) {
                    gfx.m_280137_(f_96547_, "▲", this.f_96543_ / 2, listY - 10, 0xFFAAAAAA);
                }
                if (scrollOffset + visibleCount < availableWaypoints.size()) {
                    gfx.m_280137_(f_96547_, "▼", this.f_96543_ / 2, listY + listHeight - 8, 0xFFAAAAAA);
                }
            }

            super.m_88315_(gfx, mouseX, mouseY, partialTicks);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            if (hoveredIndex >= 0) {
                List<MapScreen.Waypoint> waypoints = mapScreen.getWaypoints();
                List<MapScreen.Waypoint> availableWaypoints = new ArrayList<>();

                for (MapScreen.Waypoint wp : waypoints) {
                    if (!group.containsWaypoint(wp.x, wp.z)) {
                        availableWaypoints.add(wp);
                    }
                }

                // Rebuilds the available list the render used; the bounds check covers a list that
                // shrank since the frame was drawn.
                if (hoveredIndex < availableWaypoints.size()) {
                    MapScreen.Waypoint wp = availableWaypoints.get(hoveredIndex);
                    group.addWaypoint(wp.x, wp.z);
                    mapScreen.saveConfig();
                    return true;
                }
            }
            return super.m_6375_(mouseX, mouseY, button);
        }

        @Override
        public boolean m_6050_(double mouseX, double mouseY, double delta) {
            List<MapScreen.Waypoint> waypoints = mapScreen.getWaypoints();
            List<MapScreen.Waypoint> availableWaypoints = new ArrayList<>();
            for (MapScreen.Waypoint wp : waypoints) {
                if (!group.containsWaypoint(wp.x, wp.z)) {
                    availableWaypoints.add(wp);
                }
            }
            // Max scroll is available − 6, matching maxVisible.
            int maxScroll = Math.max(0, availableWaypoints.size() - maxVisible);
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int)delta));
            return true;
        }

        @Override
        public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                // Same rule as the Close button for deciding whether the group is still new.
                this.f_96541_.m_91152_(new WaypointGroupEditScreen(mapScreen, group, !mapScreen.getWaypointGroups().contains(group)));
                return true;
            }
            return super.m_7933_(keyCode, scanCode, modifiers);
        }

        @Override
        public boolean m_7043_() { return false; }
    }

    /**
     * Edits one waypoint's name, color and group, and can send it to the server as a shared
     * waypoint on save. It counts as new when mapScreen's list does not contain the object: Save
     * then calls addWaypoint and Delete is hidden. Group choices change the groups at once, while
     * name and color wait for saveAndClose.
     */
    public static class WaypointEditScreen extends Screen {
        private final MapScreen mapScreen;
        private final MapScreen.Waypoint waypoint;
        private EditBox nameInput;
        private int selectedColorIndex;
        private boolean isNewWaypoint;
        private boolean showDeleteConfirmation = false;
        /**
         * −1 means no group; otherwise an index into mapScreen.getWaypointGroups().
         */
        private int selectedGroupIndex = -1;
        /**
         * Starts false for every new screen, so sharing is chosen again at each save.
         */
        private boolean shareGlobally = false;

        public WaypointEditScreen(MapScreen mapScreen, MapScreen.Waypoint waypoint) {
            super(Component.m_237113_("Edit Waypoint"));
            this.mapScreen = mapScreen;
            this.waypoint = waypoint;
            // Decided once at construction with List.contains, so the flag does not change even if
            // the list changes while the screen is open.
            this.isNewWaypoint = !mapScreen.getWaypoints().contains(waypoint);

            // Falls back to palette index 0 when the waypoint's color is not in the table.
            this.selectedColorIndex = 0;
            for (int i = 0; i < WAYPOINT_COLORS.length; i++) {
                if (WAYPOINT_COLORS[i] == waypoint.color) {
                    selectedColorIndex = i;
                    break;
                }
            }

            // Picks the first group holding this waypoint's coordinates; a waypoint in several
            // groups shows only that first one as selected.
            List<WaypointGroup> groups = mapScreen.getWaypointGroups();
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).containsWaypoint(waypoint.x, waypoint.z)) {
                    selectedGroupIndex = i;
                    break;
                }
            }
        }

        @Override
        protected void m_7856_() {
            int panelWidth = 260;
            int panelHeight = 310;
            int panelX = (this.f_96543_ - panelWidth) / 2;
            int panelY = (this.f_96544_ - panelHeight) / 2;

            this.nameInput = new EditBox(this.f_96547_, panelX + 20, panelY + 55,
                    panelWidth - 40, 22, Component.m_237113_("Name"));
            this.nameInput.m_94144_(waypoint.name);
            this.nameInput.m_94199_(32);
            m_142416_(this.nameInput);

            int bottomY = panelY + panelHeight - 35;

            m_142416_(Button.m_253074_(Component.m_237113_("✓ Save"), b -> {
                saveAndClose();
            }).m_252987_(panelX + 15, bottomY, 70, 22).m_253136_());

            if (!isNewWaypoint) {
                m_142416_(Button.m_253074_(Component.m_237113_("✗ Delete"), b -> {
                    this.showDeleteConfirmation = true;
                }).m_252987_(panelX + 95, bottomY, 70, 22).m_253136_());
            }

            m_142416_(Button.m_253074_(Component.m_237113_("✕ Cancel"), b -> {
                this.f_96541_.m_91152_(mapScreen);
            }).m_252987_(panelX + (isNewWaypoint ? 95 : 175), bottomY, 70, 22).m_253136_());

            // Passes this same screen as the parent, so Back and Escape return here with the
            // color, group and share choices still in their fields.
            m_142416_(
                    Button.m_253074_(Component.m_237113_("⚙ Trusted Players"), b -> {
                                this.f_96541_.m_91152_(new TrustedPlayersScreen(mapScreen, this));
                            })
                            .m_252987_(panelX + 135, panelY + 235, 110, 20)
                            .m_253136_()
            );
        }

        @Override
        public void m_88315_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTicks) {
            gfx.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xD0000000);

            int panelWidth = 260;
            int panelHeight = 310;
            int panelX = (this.f_96543_ - panelWidth) / 2;
            int panelY = (this.f_96544_ - panelHeight) / 2;

            drawStylizedPanel(gfx, panelX, panelY, panelWidth, panelHeight);

            String title = isNewWaypoint ? "§6§l✦ New Waypoint" : "§6§l✦ Edit Waypoint";
            gfx.m_280137_(f_96547_, title, this.f_96543_ / 2, panelY + 12, -1);

            gfx.m_280056_(f_96547_, "§7Name:", panelX + 20, panelY + 42, -1, false);

            // Coordinates are only displayed; this screen offers no way to change them.
            String coordText = String.format("§8X: %d  Z: %d", waypoint.x, waypoint.z);
            gfx.m_280137_(f_96547_, coordText, this.f_96543_ / 2, panelY + 82, -1);

            gfx.m_280056_(f_96547_, "§7Color:", panelX + 20, panelY + 100, -1, false);
            int colorStartY = panelY + 115;
            renderColorPicker(gfx, mouseX, mouseY, panelX, colorStartY, selectedColorIndex);

            int groupY = panelY + 185;
            gfx.m_280056_(f_96547_, "§7Group:", panelX + 20, groupY, -1, false);

            List<WaypointGroup> groups = mapScreen.getWaypointGroups();
            if (groups.isEmpty()) {
                gfx.m_280056_(f_96547_, "§8No groups", panelX + 70, groupY, -1, false);
            } else {
                int groupStartX = panelX + 70;
                // Only the first four groups get 44 px chips, 48 px apart; names longer than five
                // characters are cut, so "Mining" shows as "Minin.".
                for (int i = 0; i < Math.min(4, groups.size()); i++) {
                    int gx = groupStartX + i * 48;
                    boolean selected = (i == selectedGroupIndex);
                    boolean hovered = mouseX >= gx && mouseX <= gx + 44 && mouseY >= groupY - 3 && mouseY <= groupY + 14;

                    gfx.m_280509_(gx, groupY - 3, gx + 44, groupY + 14,
                            selected ? 0x50664422 : (hovered ? 0x30FFFFFF : 0x20202020));
                    gfx.m_280056_(f_96547_, "§f" + (groups.get(i).name.length() > 5 ?
                                    groups.get(i).name.substring(0, 5) + "." : groups.get(i).name),
                            gx + 3, groupY, -1, false);
                }
                // The dots only signal more groups; groups past the fourth cannot be chosen here.
                if (groups.size() > 4) {
                    gfx.m_280056_(f_96547_, "§7...", groupStartX + 192, groupY, -1, false);
                }
            }

            // The preview uses the box's current text and the chosen color before anything is
            // saved.
            gfx.m_280056_(f_96547_, "§7Preview:", panelX + 20, panelY + 210, -1, false);
            drawColorIndicator(gfx, panelX + 80, panelY + 205, WAYPOINT_COLORS[selectedColorIndex]);
            gfx.m_280056_(f_96547_, nameInput.m_94155_(), panelX + 100, panelY + 210, -1, false);

            // 12 px checkbox at panelY + 240; the click handler uses the same rectangle and the
            // check mark follows shareGlobally.
            int checkX = panelX + 20;
            int checkY = panelY + 240;

            gfx.m_280509_(checkX, checkY, checkX + 12, checkY + 12, 0xFF222222);
            gfx.m_280509_(checkX + 1, checkY + 1, checkX + 11, checkY + 11, 0xFF000000);

            if (shareGlobally) {
                gfx.m_280056_(f_96547_, "§a✓", checkX + 2, checkY + 2, -1, false);
            }

            gfx.m_280056_(f_96547_, "§fShare Globally", checkX + 18, checkY + 2, -1, false);

            if (showDeleteConfirmation) {
                renderDeleteConfirmation(gfx, panelX, panelY, panelWidth, panelHeight);
            }

            super.m_88315_(gfx, mouseX, mouseY, partialTicks);
        }

        // Draws the 6-per-row color picker grid
        private static void renderColorPicker(@NotNull GuiGraphics gfx, int mouseX, int mouseY, int panelX, int colorStartY, int selectedColorIndex) {
            // Cell i sits at column i % 6 and row i / 6, with 38 px and 28 px steps, so the twelve
            // colors form two rows. Each 24 by 22 cell holds a radius-9 circle centered at (12,
            // 11). Being static, it serves both edit screens, whose click handlers repeat these
            // numbers.
            for (int i = 0; i < WAYPOINT_COLORS.length; i++) {
                int cx = panelX + 20 + (i % 6) * 38;
                int cy = colorStartY + (i / 6) * 28;
                int color = WAYPOINT_COLORS[i];

                fillCircle(gfx, cx + 12, cy + 11, 9, color);

                // Draws a 1 px frame on the cell's edges for the selected color.
                if (i == selectedColorIndex) {
                    gfx.m_280509_(cx, cy, cx + 24, cy + 1, 0xFFFFFFFF);
                    gfx.m_280509_(cx, cy + 21, cx + 24, cy + 22, 0xFFFFFFFF);
                    gfx.m_280509_(cx, cy, cx + 1, cy + 22, 0xFFFFFFFF);
                    gfx.m_280509_(cx + 23, cy, cx + 24, cy + 22, 0xFFFFFFFF);
                }

                // Hover overlay over the whole cell, not just the circle.
                if (mouseX >= cx && mouseX <= cx + 24 && mouseY >= cy && mouseY <= cy + 22) {
                    gfx.m_280509_(cx, cy, cx + 24, cy + 22, 0x30FFFFFF);
                }
            }
        }

        /**
         * Centers a 200 by 80 box in the 260 by 310 panel, 30 px in and 115 px down, with the same
         * button offsets as the other confirmations.
         */
        private void renderDeleteConfirmation(GuiGraphics gfx, int panelX, int panelY, int panelWidth, int panelHeight) {
            gfx.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xD0000000);

            int boxWidth = 200;
            int boxHeight = 80;
            int boxX = panelX + (panelWidth - boxWidth) / 2;
            int boxY = panelY + (panelHeight - boxHeight) / 2;

            gfx.m_280509_(boxX - 2, boxY - 2, boxX + boxWidth + 2, boxY + boxHeight + 2, 0xFF1A1A1A);
            gfx.m_280509_(boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0xF02A2A2A);
            gfx.m_280509_(boxX, boxY, boxX + boxWidth, boxY + 1, 0xFF6B5D3A);

            gfx.m_280137_(f_96547_, "§c§l⚠ Delete Waypoint?", this.f_96543_ / 2, boxY + 12, -1);
            gfx.m_280137_(f_96547_, "§7'" + waypoint.name + "'", this.f_96543_ / 2, boxY + 28, -1);

            int yesX = boxX + 15;
            gfx.m_280509_(yesX, boxY + 48, yesX + 70, boxY + 68, 0xFF3A1A1A);
            gfx.m_280137_(f_96547_, "§c✗ Delete", yesX + 35, boxY + 53, -1);

            int noX = boxX + 115;
            gfx.m_280509_(noX, boxY + 48, noX + 70, boxY + 68, 0xFF1A3A1A);
            gfx.m_280137_(f_96547_, "§a✓ Cancel", noX + 35, boxY + 53, -1);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // The panel geometry is recomputed inside this branch and again below; both must match
            // render.
            if (showDeleteConfirmation) {
                int panelWidth = 260;
                int panelHeight = 310;
                int panelX = (this.f_96543_ - panelWidth) / 2;
                int panelY = (this.f_96544_ - panelHeight) / 2;
                int boxWidth = 200;
                int boxHeight = 80;
                int boxX = panelX + (panelWidth - boxWidth) / 2;
                int boxY = panelY + (panelHeight - boxHeight) / 2;

                int yesX = boxX + 15;
                if (mouseX >= yesX && mouseX <= yesX + 70 && mouseY >= boxY + 48 && mouseY <= boxY + 68) {
                    // Removes the waypoint through mapScreen and returns there directly, skipping
                    // the manager.
                    mapScreen.removeWaypoint(waypoint);
                    this.f_96541_.m_91152_(mapScreen);
                    return true;
                }

                int noX = boxX + 115;
                if (mouseX >= noX && mouseX <= noX + 70 && mouseY >= boxY + 48 && mouseY <= boxY + 68) {
                    showDeleteConfirmation = false;
                    return true;
                }
                // Swallows other clicks while the confirmation is open.
                return true;
            }

            int panelWidth = 260;
            int panelHeight = 310;
            int panelX = (this.f_96543_ - panelWidth) / 2;
            int panelY = (this.f_96544_ - panelHeight) / 2;

            // Same picker origin as render (panelY + 115).
            int colorStartY = panelY + 115;
            for (int i = 0; i < WAYPOINT_COLORS.length; i++) {
                int cx = panelX + 20 + (i % 6) * 38;
                int cy = colorStartY + (i / 6) * 28;
                if (mouseX >= cx && mouseX <= cx + 24 && mouseY >= cy && mouseY <= cy + 22) {
                    selectedColorIndex = i;
                    return true;
                }
            }

            // Choosing a chip moves the waypoint's key from the previously selected group to the
            // clicked one, right away and outside saveAndClose. Clicking the chip that is already
            // selected removes and re-adds the key, so it stays.
            int groupY = panelY + 185;
            List<WaypointGroup> groups = mapScreen.getWaypointGroups();
            int groupStartX = panelX + 70;
            for (int i = 0; i < Math.min(4, groups.size()); i++) {
                int gx = groupStartX + i * 48;
                if (mouseX >= gx && mouseX <= gx + 44 && mouseY >= groupY - 3 && mouseY <= groupY + 14) {
                    if (selectedGroupIndex >= 0 && selectedGroupIndex < groups.size()) {
                        groups.get(selectedGroupIndex).removeWaypoint(waypoint.x, waypoint.z);
                    }
                    selectedGroupIndex = i;
                    groups.get(i).addWaypoint(waypoint.x, waypoint.z);
                    return true;
                }
            }

            int checkX = panelX + 20;
            int checkY = panelY + 240;
            // Toggles only the flag; nothing is sent until saveAndClose.
            if (mouseX >= checkX && mouseX <= checkX + 12 && mouseY >= checkY && mouseY <= checkY + 12) {
                shareGlobally = !shareGlobally;
                return true;
            }

            return super.m_6375_(mouseX, mouseY, button);
        }


        private void saveAndClose() {
            // A blank name becomes "Waypoint"; the color always comes from the palette index.
            String name = nameInput.m_94155_().trim();
            waypoint.name = name.isEmpty() ? "Waypoint" : name;
            waypoint.color = WAYPOINT_COLORS[selectedColorIndex];

            // New waypoints go through addWaypoint; an existing one was changed in place, so
            // updateWaypoint is called instead.
            if (isNewWaypoint) {
                mapScreen.addWaypoint(waypoint);
            } else {
                mapScreen.updateWaypoint();
            }

            // The waypoint is saved locally before this step. The dimension is dummyDimension when
            // set, otherwise currentDimension, and no packet is sent if both are null.
            if (shareGlobally) {
                ResourceKey<Level> dim = ClientMapStorage.dummyDimension != null ?
                        ClientMapStorage.dummyDimension : ClientMapStorage.currentDimension;
                if (dim != null) {
                    // The packet carries x, y, z, name, color and the string form of
                    // dim.m_135782_().
                    Networking.INSTANCE.sendToServer(
                            new C2SGlobalWaypointPacket(
                                    waypoint.x, waypoint.y, waypoint.z,
                                    waypoint.name, waypoint.color,
                                    dim.m_135782_().toString()
                            )
                    );
                }
            }

            this.f_96541_.m_91152_(mapScreen);
        }

        @Override
        public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
            // Enter saves even while typing in the name box; Escape returns to mapScreen without
            // saving name or color, though group changes already made stay.
            if (keyCode == GLFW.GLFW_KEY_ENTER) {
                saveAndClose();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                this.f_96541_.m_91152_(mapScreen);
                return true;
            }
            return super.m_7933_(keyCode, scanCode, modifiers);
        }

        @Override
        public boolean m_7043_() { return false; }
    }

    /**
     * Every panel in this file goes through here, so they all share MapSwitcherScreen's frame.
     */
    private static void drawStylizedPanel(GuiGraphics gfx, int x, int y, int width, int height) {
        MapSwitcherScreen.drawTab(gfx, x, y, width, height);
    }

    // Tinted square: dark border, colored body and a lighter highlight in the top-left corner
    private static void drawColorIndicator(GuiGraphics gfx, int x, int y, int color) {
        // Extracts the channels from the ARGB int and scales them to 0..1; for example 0xFF55FF55
        // gives r ≈ 0.333, g = 1.0, b ≈ 0.333. The alpha byte of the argument is not used.
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;

        // Blending lets the 0.8 alpha of the border tint take effect.
        RenderSystem.enableBlend();

        // The shader color multiplies each fill, so the black border stays black at 0.8 alpha
        // while the white body below takes exactly r, g and b.
        RenderSystem.setShaderColor(r * 0.4f, g * 0.4f, b * 0.4f, 0.8f);
        gfx.m_280509_(x - 1, y - 1, x + 17, y + 17, 0xFF000000);

        RenderSystem.setShaderColor(r, g, b, 1.0f);
        gfx.m_280509_(x, y, x + 16, y + 16, 0xFFFFFFFF);

        // The corner highlight adds 0.4 to each channel, capped at 1; in the example above g stays
        // 1.0 and r and b become about 0.733.
        RenderSystem.setShaderColor(Math.min(1.0f, r + 0.4f), Math.min(1.0f, g + 0.4f), Math.min(1.0f, b + 0.4f), 1.0f);
        gfx.m_280509_(x, y, x + 5, y + 5, 0xFFFFFFFF);

        // Resets the shader color to white so later fills are not tinted; it must stay the last
        // step.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Plots the disc one pixel at a time: every offset in the (2r+1) square with dx² + dy² ≤ r²
     * gets a 1 by 1 fill. Radius 9 checks 19 × 19 = 361 offsets.
     */
    private static void fillCircle(GuiGraphics gfx, int centerX, int centerY, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                if (dx * dx + dy * dy <= radius * radius) {
                    gfx.m_280509_(centerX + dx, centerY + dy, centerX + dx + 1, centerY + dy + 1, color);
                }
            }
        }
        // Highlight from center − r/2 to center − r/3 with integer division; radius 9 gives −4 to
        // −3, a one-pixel square up and to the left of the center.
        gfx.m_280509_(centerX - radius / 2, centerY - radius / 2,
                centerX - radius / 3, centerY - radius / 3, 0x40FFFFFF);
    }

    /**
     * Edits ClientConfigManager.trustedPlayers. The left list shows each name and removes it on
     * click, the right list offers tracked players not yet listed and adds one on click, and a
     * text box adds any typed name. Each change is followed by ClientConfigManager.save(). Both
     * lists scroll by wheel or by dragging their bars, and Back or Escape returns to parentScreen.
     */
    public static class TrustedPlayersScreen extends Screen {
        private final MapScreen mapScreen;
        private final Screen parentScreen;
        private EditBox playerInput;

        private int leftScroll = 0;
        private int rightScroll = 0;
        /**
         * Set when the left button is pressed on a scrollbar strip and cleared on any release;
         * drag events move the matching list while set.
         */
        private boolean draggingLeft = false;
        private boolean draggingRight = false;
        /**
         * Number of suggestions from the last render, so the drag and wheel handlers can limit
         * rightScroll without rebuilding the list.
         */
        private int suggestionCount = 0;

        /**
         * Set in init and read by render and every input handler.
         */
        private int panelX, panelY, panelWidth, panelHeight;

        public TrustedPlayersScreen(MapScreen mapScreen, Screen parentScreen) {
            super(Component.m_237113_("Trusted Players"));
            this.mapScreen = mapScreen;
            this.parentScreen = parentScreen;
        }

        @Override
        protected void m_7856_() {
            this.panelWidth = 380;
            this.panelHeight = 290;
            this.panelX = (this.f_96543_ - panelWidth) / 2;
            this.panelY = (this.f_96544_ - panelHeight) / 2;

            this.playerInput = new EditBox(this.f_96547_, panelX + 195, panelY + 75, 110, 20, Component.m_237113_("Player Name"));
            this.playerInput.m_94199_(16);
            this.m_142416_(this.playerInput);

            this.m_142416_(Button.m_253074_(Component.m_237113_("+ Add"), b -> {
                String name = this.playerInput.m_94155_().trim();
                // Blank names and names already in the list are ignored; strings are compared
                // exactly, so a different letter case adds a new entry.
                if (!name.isEmpty() && !ClientConfigManager.trustedPlayers.contains(name)) {
                    ClientConfigManager.trustedPlayers.add(name);
                    ClientConfigManager.save();
                    // The box is cleared only after a successful add, so a rejected name stays for
                    // correction.
                    this.playerInput.m_94144_("");
                }
            }).m_252987_(panelX + 310, panelY + 75, 55, 20).m_253136_());

            this.m_142416_(Button.m_253074_(Component.m_237113_("◀ Back"), b -> {
                this.f_96541_.m_91152_(parentScreen);
            }).m_252987_(panelX + (panelWidth / 2) - 40, panelY + panelHeight - 30, 80, 20).m_253136_());
        }

        @Override
        public void m_88315_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTicks) {
            gfx.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xD0000000);
            drawStylizedPanel(gfx, panelX, panelY, panelWidth, panelHeight);

            gfx.m_280137_(f_96547_, "§6§l🛡 Trusted Players 🛡", this.f_96543_ / 2, panelY + 12, -1);
            gfx.m_280137_(f_96547_, "§7Only players on this list can send you Global Waypoints.", this.f_96543_ / 2, panelY + 28, -1);
            gfx.m_280137_(f_96547_, "§7This protects your map from waypoint spam on public servers.", this.f_96543_ / 2, panelY + 38, 0xFFAAAAAA);

            gfx.m_280056_(f_96547_, "§aYour Trusted Players:", panelX + 15, panelY + 60, -1, false);
            renderTrustedList(gfx, mouseX, mouseY);

            gfx.m_280056_(f_96547_, "§eAdd Player Manually:", panelX + 195, panelY + 60, -1, false);

            gfx.m_280056_(f_96547_, "§bOnline Suggestions:", panelX + 195, panelY + 110, -1, false);
            renderSuggestionsList(gfx, mouseX, mouseY);

            super.m_88315_(gfx, mouseX, mouseY, partialTicks);
        }

        private void renderTrustedList(GuiGraphics gfx, int mouseX, int mouseY) {
            // 160 by 170 list; rows are 20 px tall on a 22 px pitch starting at listY + 4, and 170
            // / 22 gives seven visible rows.
            int listX = panelX + 15;
            int listY = panelY + 75;
            int listW = 160;
            int listH = 170;

            gfx.m_280509_(listX, listY, listX + listW, listY + listH, 0x201A1A1A);
            gfx.m_280509_(listX + 2, listY + 2, listX + listW - 2, listY + listH - 2, 0x15000000);

            // Works on a copy so the index used here matches the copy m_6375_ builds.
            List<String> trusted = new ArrayList<>(ClientConfigManager.trustedPlayers);
            int visibleCount = Math.min(listH / 22, trusted.size());
            // Example: 10 names with 7 visible gives maxScroll 3; with 7 or fewer there is no
            // thumb.
            int maxScroll = Math.max(0, trusted.size() - visibleCount);

            int scrollX = listX + listW - 10;
            gfx.m_280509_(scrollX, listY + 2, scrollX + 8, listY + listH - 2, 0xFF222222);
            if (maxScroll > 0) {
                // Thumb height is the visible share of the list but at least 20 px, and its top
                // moves over the remaining track. Example: 14 names, 7 visible gives thumbH 85,
                // maxScroll 7; leftScroll 3 puts the top at listY + 2 + (int)(3 / 7 × 81) = listY
                // + 36.
                int thumbH = Math.max(20, (int)((float)visibleCount / trusted.size() * listH));
                int thumbY = listY + 2 + (int)((float)leftScroll / maxScroll * (listH - 4 - thumbH));
                gfx.m_280509_(scrollX, thumbY, scrollX + 8, thumbY + thumbH, draggingLeft ? 0xFFAAAAAA : 0xFF777777);
            }

            // Checked after the scrollbar track is drawn, so an empty list still shows its track.
            if (trusted.isEmpty()) {
                gfx.m_280137_(f_96547_, "§8List is empty", listX + listW / 2, listY + listH / 2, -1);
                return;
            }

            for (int i = 0; i < visibleCount; i++) {
                int idx = i + leftScroll;
                if (idx >= trusted.size()) break;
                String name = trusted.get(idx);
                int itemY = listY + 4 + i * 22;

                // The hover area stops 2 px short of the scrollbar strip, the same bound the click
                // handler uses.
                boolean hovered = mouseX >= listX + 2 && mouseX <= scrollX - 2 && mouseY >= itemY && mouseY <= itemY + 20;
                gfx.m_280509_(listX + 2, itemY, scrollX - 2, itemY + 20, hovered ? 0x50664422 : 0x30222222);

                gfx.m_280056_(f_96547_, "§f" + name, listX + 8, itemY + 6, -1, false);

                if (hovered) {
                    gfx.m_280056_(f_96547_, "§c[Remove]", scrollX - 55, itemY + 6, -1, false);
                }
            }
        }

        private void renderSuggestionsList(GuiGraphics gfx, int mouseX, int mouseY) {
            // 170 by 120 list in the right column; 120 / 22 leaves room for five rows.
            int listX = panelX + 195;
            int listY = panelY + 125;
            int listW = 170;
            int listH = 120;

            gfx.m_280509_(listX, listY, listX + listW, listY + listH, 0x201A1A1A);
            gfx.m_280509_(listX + 2, listY + 2, listX + listW - 2, listY + listH - 2, 0x15000000);

            List<String> suggestions = new ArrayList<>();
            // The local player's own name is left out when f_91074_ is present.
            String localName = this.f_96541_.f_91074_ != null ? this.f_96541_.f_91074_.m_6302_() : "";
            // Suggestions come from TRACKED_PLAYERS minus names already listed; m_6375_ rebuilds
            // the list the same way so a click index points at the drawn name.
            for (S2CPlayerSyncPacket.PlayerData p : ClientMapStorage.TRACKED_PLAYERS.values()) {
                if (!p.name.equals(localName) && !ClientConfigManager.trustedPlayers.contains(p.name)) {
                    suggestions.add(p.name);
                }
            }

            suggestionCount = suggestions.size();
            int visibleCount = Math.min(listH / 22, suggestions.size());
            int maxScroll = Math.max(0, suggestions.size() - visibleCount);

            int scrollX = listX + listW - 10;
            gfx.m_280509_(scrollX, listY + 2, scrollX + 8, listY + listH - 2, 0xFF222222);
            if (maxScroll > 0) {
                int thumbH = Math.max(20, (int)((float)visibleCount / suggestions.size() * listH));
                int thumbY = listY + 2 + (int)((float)rightScroll / maxScroll * (listH - 4 - thumbH));
                gfx.m_280509_(scrollX, thumbY, scrollX + 8, thumbY + thumbH, draggingRight ? 0xFFAAAAAA : 0xFF777777);
            }

            if (suggestions.isEmpty()) {
                gfx.m_280137_(f_96547_, "§8No new players online", listX + listW / 2, listY + listH / 2, -1);
                return;
            }

            for (int i = 0; i < visibleCount; i++) {
                int idx = i + rightScroll;
                if (idx >= suggestions.size()) break;
                String name = suggestions.get(idx);
                int itemY = listY + 4 + i * 22;

                boolean hovered = mouseX >= listX + 2 && mouseX <= scrollX - 2 && mouseY >= itemY && mouseY <= itemY + 20;
                gfx.m_280509_(listX + 2, itemY, scrollX - 2, itemY + 20, hovered ? 0x50446622 : 0x30222222);

                gfx.m_280056_(f_96547_, "§f" + name, listX + 8, itemY + 6, -1, false);

                if (hovered) {
                    gfx.m_280056_(f_96547_, "§a[+ Add]", scrollX - 45, itemY + 6, -1, false);
                }
            }
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            int leftScrollX = panelX + 15 + 160 - 10;
            int rightScrollX = panelX + 195 + 170 - 10;

            if (button == 0) {
                if (mouseX >= leftScrollX && mouseX <= leftScrollX + 8 && mouseY >= panelY + 75 && mouseY <= panelY + 245) {
                    draggingLeft = true;
                    return true;
                }
                if (mouseX >= rightScrollX && mouseX <= rightScrollX + 8 && mouseY >= panelY + 125 && mouseY <= panelY + 245) {
                    draggingRight = true;
                    return true;
                }

                // Row = leftScroll + (mouseY − (panelY + 79)) / 22, where panelY + 79 is the first
                // row's top. Example: mouseY = panelY + 125 gives 46 / 22 = 2.09, so row 2. The 4
                // px above the first row give a small negative value that the int cast truncates
                // to 0. The bound leftScroll + 7 matches the seven drawn rows, and a click
                // anywhere on the row removes the name.
                if (mouseX >= panelX + 17 && mouseX <= leftScrollX - 2 && mouseY >= panelY + 75 && mouseY <= panelY + 245) {
                    List<String> trusted = new ArrayList<>(ClientConfigManager.trustedPlayers);
                    int clickedIdx = leftScroll + (int)((mouseY - (panelY + 79)) / 22.0);
                    if (clickedIdx >= 0 && clickedIdx < Math.min(trusted.size(), leftScroll + 7)) {
                        ClientConfigManager.trustedPlayers.remove(trusted.get(clickedIdx));
                        ClientConfigManager.save();
                        return true;
                    }
                }

                if (mouseX >= panelX + 197 && mouseX <= rightScrollX - 2 && mouseY >= panelY + 125 && mouseY <= panelY + 245) {
                    List<String> suggestions = new ArrayList<>();
                    String localName = this.f_96541_.f_91074_ != null ? this.f_96541_.f_91074_.m_6302_() : "";
                    for (S2CPlayerSyncPacket.PlayerData p : ClientMapStorage.TRACKED_PLAYERS.values()) {
                        if (!p.name.equals(localName) && !ClientConfigManager.trustedPlayers.contains(p.name)) {
                            suggestions.add(p.name);
                        }
                    }

                    // Same mapping for the right list, with its first row at panelY + 129 and five
                    // rows.
                    int clickedIdx = rightScroll + (int)((mouseY - (panelY + 129)) / 22.0);
                    if (clickedIdx >= 0 && clickedIdx < Math.min(suggestions.size(), rightScroll + 5)) {
                        ClientConfigManager.trustedPlayers.add(suggestions.get(clickedIdx));
                        ClientConfigManager.save();
                        return true;
                    }
                }
            }
            return super.m_6375_(mouseX, mouseY, button);
        }

        @Override
        public boolean m_6348_(double mouseX, double mouseY, int button) {
            // Both drag flags are cleared on any button release.
            draggingLeft = false;
            draggingRight = false;
            return super.m_6348_(mouseX, mouseY, button);
        }

        @Override
        public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
            if (draggingLeft) {
                // The 7 and 5 used here and in the wheel handler are the rows each list draws, so
                // max scroll matches the drawn lists.
                int maxScroll = Math.max(0, ClientConfigManager.trustedPlayers.size() - 7);
                if (maxScroll > 0) {
                    float pct = (float)(mouseY - (panelY + 75)) / 170f;
                    leftScroll = Mth.m_14045_((int)(pct * maxScroll), 0, maxScroll);
                }
                return true;
            }
            if (draggingRight) {
                int maxScroll = Math.max(0, suggestionCount - 5);
                if (maxScroll > 0) {
                    float pct = (float)(mouseY - (panelY + 125)) / 120f;
                    rightScroll = Mth.m_14045_((int)(pct * maxScroll), 0, maxScroll);
                }
                return true;
            }
            return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
        }

        @Override
        public boolean m_6050_(double mouseX, double mouseY, double delta) {
            // The wheel splits at panelX + 185, between the left list's edge at 175 and the right
            // list's start at 195; the result is clamped to 0 through maxScroll.
            if (mouseX < panelX + 185) {
                int maxScroll = Math.max(0, ClientConfigManager.trustedPlayers.size() - 7);
                leftScroll = Math.max(0, Math.min(maxScroll, leftScroll - (int)delta));
            } else {
                int maxScroll = Math.max(0, suggestionCount - 5);
                rightScroll = Math.max(0, Math.min(maxScroll, rightScroll - (int)delta));
            }
            return true;
        }

        @Override
        public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
            // Escape returns to the parent screen passed in, which is the waypoint edit screen
            // when opened from there.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                this.f_96541_.m_91152_(parentScreen);
                return true;
            }
            return super.m_7933_(keyCode, scanCode, modifiers);
        }

        @Override
        public boolean m_7043_() { return false; }
    }
}
