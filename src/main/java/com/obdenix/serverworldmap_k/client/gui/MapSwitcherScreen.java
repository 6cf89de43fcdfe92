/*
 * Lets the player pick which saved map the map screen should show, grouped into three tabs:
 * dimensions of the current world or server, cached maps of other servers, and map folders inside
 * other single-player saves. On setup it scans the game directory into per-tab entry lists, then
 * flattens the active tab into visibleList, where expanded groups are followed by their children.
 * Rendering draws at most seven rows of that list from scrollOffset and records the row under the
 * mouse. A click uses that recorded row to toggle a group or to ask the map screen to switch and
 * then return to it.
 */
package com.obdenix.serverworldmap_k.client.gui;

import com.obdenix.serverworldmap_k.cache.ClientMapStorage;
import com.obdenix.serverworldmap_k.cache.PreviewMapStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public class MapSwitcherScreen extends Screen {
    /**
     * Map screen that receives the switch request and that Close, Escape and a successful pick all
     * return to.
     */
    private final MapScreen mapScreen;
    private int panelX, panelY, panelWidth, panelHeight;

    /**
     * Index into visibleList of the first row drawn; kept between 0 and size minus maxVisibleItems
     * by the scroll handler.
     */
    private int scrollOffset = 0;
    /**
     * Set during each render to the visibleList index under the mouse, or -1, and read by the
     * click handler, so clicks act on what the last frame showed.
     */
    private int hoveredIndex = -1;
    private final int maxVisibleItems = 7;

    /**
     * 0, 1 or 2, selecting tabCurrent, tabMP or tabSP in rebuildVisibleList and offsetting the
     * underline in render.
     */
    private int activeTab = 0;
    private final List<ListEntry> tabCurrent = new ArrayList<>();
    private final List<ListEntry> tabMP = new ArrayList<>();
    private final List<ListEntry> tabSP = new ArrayList<>();

    /**
     * Flattened rows of the active tab; a group row is followed by its children only while it is
     * expanded.
     */
    private final List<ListEntry> visibleList = new ArrayList<>();

    private static abstract class ListEntry {}

    /**
     * Collapsible folder row; it is only shown in tabs 1 and 2, and only if at least one child
     * directory was found.
     */
    private static class GroupEntry extends ListEntry {
        String name;
        boolean expanded = false;
        List<MapEntry> children = new ArrayList<>();
        GroupEntry(String name) { this.name = name; }
    }

    /**
     * A selectable map: tab 0 entries carry a dimension key and a null path, and group children
     * carry a null key and a directory path, which is how the click handler chooses between the
     * two switch calls.
     */
    private static class MapEntry extends ListEntry {
        String name;
        ResourceKey<Level> dimKey;
        Path previewPath;
        boolean isCurrent;

        MapEntry(String name, ResourceKey<Level> dimKey, Path previewPath, boolean isCurrent) {
            this.name = name;
            this.dimKey = dimKey;
            this.previewPath = previewPath;
            this.isCurrent = isCurrent;
        }
    }

    public MapSwitcherScreen(MapScreen mapScreen) {
        super(Component.m_237113_("Switch Map"));
        this.mapScreen = mapScreen;
    }

    /**
     * Runs again whenever the screen is set up, so entries are rescanned and group expansion is
     * reset, while activeTab and scrollOffset keep their values.
     */
    @Override
    protected void m_7856_() {
        this.panelWidth = 320;
        this.panelHeight = 350;
        // Centers the fixed 320 by 350 panel; on a 854-wide screen panelX is (854 - 320) / 2 =
        // 267.
        this.panelX = (this.f_96543_ - panelWidth) / 2;
        this.panelY = (this.f_96544_ - panelHeight) / 2;

        // Entries must be loaded before the visible list is flattened from them.
        loadMapEntries();
        rebuildVisibleList();

        int tabWidth = 90;
        int tabY = panelY + 35;
        // Each tab button sits 95 pixels (width 90 plus a gap of 5) right of the previous,
        // matching the underline position computed in render.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Current World"), b -> switchTab(0)).m_252987_(panelX + 15, tabY, tabWidth, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Server Caches"), b -> switchTab(1)).m_252987_(panelX + 15 + tabWidth + 5, tabY, tabWidth, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Other Saves"), b -> switchTab(2)).m_252987_(panelX + 15 + (tabWidth + 5) * 2, tabY, tabWidth, 20).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("✕ Close"), b -> this.f_96541_.m_91152_(mapScreen))
                .m_252987_(panelX + panelWidth / 2 - 40, panelY + panelHeight - 35, 80, 24).m_253136_());
    }

    /**
     * Resets scrolling because the new tab's list may be shorter than the old offset.
     */
    private void switchTab(int tab) {
        this.activeTab = tab;
        this.scrollOffset = 0;
        rebuildVisibleList();
    }

    private void rebuildVisibleList() {
        visibleList.clear();
        List<ListEntry> source = (activeTab == 0) ? tabCurrent : (activeTab == 1) ? tabMP : tabSP;
        for (ListEntry e : source) {
            visibleList.add(e);
            // Children are appended right after their group, so row order on screen is group, its
            // maps, next group.
            if (e instanceof GroupEntry ge && ge.expanded) {
                visibleList.addAll(ge.children);
            }
        }
    }

    private void loadMapEntries() {
        tabCurrent.clear(); tabMP.clear(); tabSP.clear();
        Minecraft mc = Minecraft.m_91087_();

        // A dummy dimension, when set, takes priority over the current one when deciding which tab
        // 0 entry is marked active.
        ResourceKey<Level> activeDim = ClientMapStorage.dummyDimension != null ? ClientMapStorage.dummyDimension : ClientMapStorage.currentDimension;

        // ── ТАБ 1: Current World (или последний посещенный сервер) ──
        if (mc.m_91091_() && mc.m_91092_() != null) {
            for (ResourceKey<Level> dim : mc.m_91092_().m_129784_()) {
                // A dimension counts as active only when no preview folder is open; otherwise the
                // active entry is the matching preview in tab 1 or 2.
                boolean isCurrent = dim.equals(activeDim) && PreviewMapStorage.currentPreviewPath == null;
                tabCurrent.add(new MapEntry("§a" + dim.m_135782_().m_135815_(), dim, null, isCurrent));
            }
        } else {
            // Characters other than letters, digits, dot and hyphen become underscores, so a value
            // such as "a b:1" maps to the folder "a_b_1"; without a value the "local" folder is
            // used.
            String serverId = (mc.m_91089_() != null) ? mc.m_91089_().f_105363_.replaceAll("[^a-zA-Z0-9.-]", "_") : "local";
            Path currentServerPath = mc.f_91069_.toPath().resolve("worldmap_client_cache").resolve(serverId);
            if (Files.exists(currentServerPath)) {
                try (Stream<Path> walk = Files.list(currentServerPath)) {
                    walk.filter(Files::isDirectory).forEach(dir -> {
                        String dirName = dir.getFileName().toString();
                        // Folder names store the namespace separator either as "~" or as the first
                        // underscore, e.g. "minecraft_the_nether" becomes "minecraft:the_nether"
                        // while later underscores are kept.
                        String dimStr = dirName.contains("~") ? dirName.replace("~", ":") : dirName.replaceFirst("_", ":");
                        ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(dimStr));
                        boolean isCurrent = dim.equals(activeDim) && PreviewMapStorage.currentPreviewPath == null;
                        tabCurrent.add(new MapEntry("§a" + dir.getFileName().toString(), dim, null, isCurrent));
                    });
                } catch (IOException ignored) {}
            }
        }

        // ── ТАБ 2: MP Sessions (Только чужие сервера!) ──
        Path cacheDir = mc.f_91069_.toPath().resolve("worldmap_client_cache");
        if (Files.exists(cacheDir)) {
            // Узнаем ID текущего сервера, чтобы исключить его из списка
            String currentServerId = (mc.m_91089_() != null) ? mc.m_91089_().f_105363_.replaceAll("[^a-zA-Z0-9.-]", "_") : null;

            try (Stream<Path> walk = Files.list(cacheDir)) {
                walk.filter(Files::isDirectory).forEach(serverDir -> {
                    // Uses the same sanitizing as tab 0 so the folder already listed there is not
                    // repeated here; with no value nothing is skipped, since no name equals null.
                    if (serverDir.getFileName().toString().equals(currentServerId)) return; // Пропускаем текущий

                    GroupEntry group = new GroupEntry("§b🌐 " + serverDir.getFileName());
                    try (Stream<Path> dims = Files.list(serverDir)) {
                        dims.filter(Files::isDirectory).forEach(dimDir -> {
                            // A child whose folder equals the open preview path is marked active
                            // and opens its group so the active map is visible.
                            boolean isCurrent = PreviewMapStorage.currentPreviewPath != null && PreviewMapStorage.currentPreviewPath.equals(dimDir);
                            if (isCurrent) group.expanded = true;
                            group.children.add(new MapEntry("§7" + dimDir.getFileName().toString(), null, dimDir, isCurrent));
                        });
                    } catch (IOException ignored) {}
                    // Server folders without any dimension subfolders are left out.
                    if (!group.children.isEmpty()) tabMP.add(group);
                });
            } catch (IOException ignored) {}
        }

        // ── ТАБ 3: SP Saved History (Старые папки сохранений) ──
        Path savesDir = mc.f_91069_.toPath().resolve("saves");
        if (Files.exists(savesDir)) {
            try (Stream<Path> walk = Files.list(savesDir)) {
                walk.filter(Files::isDirectory).forEach(worldDir -> {
                    // Skips the save of the running world by comparing normalized paths, since
                    // that world already appears in tab 0.
                    if (mc.m_91091_() && mc.m_91092_().m_129843_(LevelResource.f_78182_).normalize().equals(worldDir.normalize())) return;

                    // Only saves that contain a worldmap folder become groups.
                    Path mapRoot = worldDir.resolve("worldmap");
                    if (Files.exists(mapRoot)) {
                        GroupEntry group = new GroupEntry("§e🌍 " + worldDir.getFileName().toString());
                        try (Stream<Path> dims = Files.list(mapRoot)) {
                            dims.filter(Files::isDirectory).forEach(dimDir -> {
                                boolean isCurrent = PreviewMapStorage.currentPreviewPath != null && PreviewMapStorage.currentPreviewPath.equals(dimDir);
                                if (isCurrent) group.expanded = true;
                                group.children.add(new MapEntry("§7" + dimDir.getFileName().toString(), null, dimDir, isCurrent));
                            });
                        } catch (IOException ignored) {}
                        if (!group.children.isEmpty()) tabSP.add(group);
                    }
                });
            } catch (IOException ignored) {}
        }
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Darkens the whole screen behind the panel before anything else is drawn.
        gfx.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xD0000000);
        drawStylizedPanel(gfx, panelX, panelY, panelWidth, panelHeight);

        gfx.m_280137_(this.f_96547_, "§6§l🗺 Map Switcher 🗺", this.f_96543_ / 2, panelY + 12, 0xFFFFFFFF);

        int tabWidth = 90;
        // Underline under the active tab; for tab 2 it starts at panelX + 15 + 2 * 95 = panelX +
        // 205.
        int activeTabX = panelX + 15 + (activeTab * (tabWidth + 5));
        gfx.m_280509_(activeTabX, panelY + 54, activeTabX + tabWidth, panelY + 56, 0xFFFFFFFF);

        int listStartY = panelY + 65;
        int listHeight = 230;

        gfx.m_280509_(panelX + 15, listStartY - 2, panelX + panelWidth - 15, listStartY + listHeight + 2, 0x201A1A1A);
        gfx.m_280509_(panelX + 17, listStartY, panelX + panelWidth - 17, listStartY + listHeight, 0x15000000);
        // Cleared each frame so a click with the mouse outside every row falls through to the
        // buttons.
        hoveredIndex = -1;

        if (!visibleList.isEmpty()) {
            int visibleCount = Math.min(maxVisibleItems, visibleList.size());
            for (int i = 0; i < visibleCount; i++) {
                // Row i shows list element i + scrollOffset; the break below stops early when that
                // passes the end, e.g. after a group collapses and the list shrinks.
                int idx = i + scrollOffset;
                if (idx >= visibleList.size()) break;

                ListEntry entry = visibleList.get(idx);
                // Rows are 30 pixels tall on a 32-pixel pitch, so seven rows span 224 of the
                // 230-pixel list area.
                int itemY = listStartY + i * 32;
                boolean hovered = mouseX >= panelX + 17 && mouseX <= panelX + panelWidth - 17 && mouseY >= itemY && mouseY <= itemY + 30;
                if (hovered) hoveredIndex = idx;

                if (entry instanceof GroupEntry ge) {
                    gfx.m_280509_(panelX + 17, itemY, panelX + panelWidth - 17, itemY + 30, hovered ? 0x60444444 : 0x40333333);
                    gfx.m_280056_(this.f_96547_, ge.name, panelX + 25, itemY + 11, 0xFFFFFFFF, false);
                    gfx.m_280056_(this.f_96547_, ge.expanded ? "§8▼" : "§8▶", panelX + panelWidth - 35, itemY + 11, 0xFFFFFFFF, false);
                } else if (entry instanceof MapEntry me) {
                    // Map rows on tabs 1 and 2 are always group children, so they are indented and
                    // given a branch glyph.
                    boolean isChild = activeTab != 0;
                    int textX = panelX + (isChild ? 45 : 25);

                    if (hovered) gfx.m_280509_(panelX + 17, itemY, panelX + panelWidth - 17, itemY + 30, 0x50664422);
                    else if (me.isCurrent) gfx.m_280509_(panelX + 17, itemY, panelX + panelWidth - 17, itemY + 30, 0x30225522);
                    else gfx.m_280509_(panelX + 17, itemY, panelX + panelWidth - 17, itemY + 30, 0x30222222);

                    if (isChild) {
                        gfx.m_280056_(this.f_96547_, "§8└─", panelX + 25, itemY + 11, 0xFFFFFFFF, false);
                    }

                    gfx.m_280056_(this.f_96547_, me.name, textX, itemY + 11, 0xFFFFFFFF, false);

                    if (me.isCurrent) {
                        gfx.m_280056_(this.f_96547_, "§aActive", panelX + panelWidth - 60, itemY + 11, 0xFFFFFFFF, false);
                    } else if (hovered) {
                        gfx.m_280056_(this.f_96547_, "§eSwitch ➔", panelX + panelWidth - 70, itemY + 11, 0xFFFFFFFF, false);
                    }
                }
            }

            // Arrows appear only when rows exist above or below the drawn window.
            if (scrollOffset > 0) gfx.m_280137_(this.f_96547_, "▲", this.f_96543_ / 2, listStartY - 10, 0xFFAAAAAA);
            if (scrollOffset + visibleCount < visibleList.size()) gfx.m_280137_(this.f_96547_, "▼", this.f_96543_ / 2, listStartY + listHeight + 4, 0xFFAAAAAA);
        } else {
            gfx.m_280137_(this.f_96547_, "§7No maps found in this category.", this.f_96543_ / 2, listStartY + listHeight / 2, 0xFFFFFFFF);
        }

        // Called last so the tab and close buttons are drawn over the custom panel.
        super.m_88315_(gfx, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Relies on the row recorded by the most recent render rather than recomputing it from the
        // click position.
        if (hoveredIndex >= 0 && hoveredIndex < visibleList.size()) {
            ListEntry entry = visibleList.get(hoveredIndex);

            if (entry instanceof GroupEntry ge) {
                ge.expanded = !ge.expanded;
                rebuildVisibleList();
                return true;
            } else if (entry instanceof MapEntry me) {
                // Clicking the already active map is consumed but does nothing.
                if (!me.isCurrent) {
                    if (me.dimKey != null) mapScreen.switchDimension(me.dimKey);
                    else mapScreen.switchPreview(me.previewPath);
                    this.f_96541_.m_91152_(mapScreen);
                }
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // With 10 rows and 7 visible, maxScroll is 3; a delta of -1 moves the offset from 0 to 1,
        // and positive deltas move it back toward 0.
        int maxScroll = Math.max(0, visibleList.size() - maxVisibleItems);
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) delta));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape returns to the map screen instead of closing the whole interface.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            this.f_96541_.m_91152_(mapScreen);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Panel drawing goes through the shared static drawTab routine.
     */
    private void drawStylizedPanel(GuiGraphics gfx, int x, int y, int width, int height) {
        drawTab(gfx, x, y, width, height);
    }

    /**
     * Минималистичная отрисовка вкладки/панели.
     */
    static void drawTab(GuiGraphics gfx, int x, int y, int width, int height) {
        // 1. Мягкая тень
        gfx.m_280509_(x - 4, y - 4, x + width + 4, y + height + 4, 0x50000000);
        // Each layer is drawn over the previous one, so this frame and the shadow must come before
        // the background, edge lines and the corner glyphs placed 10 pixels outside each corner.
        gfx.m_280509_(x - 2, y - 2, x + width + 2, y + height + 2, 0xFF1A1A0A);

        // 2. Основной фон (матовый полупрозрачный)
        gfx.m_280509_(x, y, x + width, y + height, 0xF02A2418);

        // 3. Блик (тонкий светлый верх)
        gfx.m_280509_(x, y, x + width, y + 1, 0xFF6B5D3A);      // верхний блик
        gfx.m_280509_(x, y, x + 1, y + height, 0xFF6B5D3A);      // левый блик

        // 4. Тень (тонкая темная рамка)
        gfx.m_280509_(x + width - 1, y, x + width, y + height, 0xFF3A3218); // правая тень
        gfx.m_280509_(x, y + height - 1, x + width, y + height, 0xFF3A3218); // нижняя тень

        // 5. Мелкие угловые акценты (только по углам, без рамки)
        gfx.m_280056_(Minecraft.m_91087_().f_91062_, "╔", x - 10, y - 10, 0xFFAA8844, false);
        gfx.m_280056_(Minecraft.m_91087_().f_91062_, "╗", x + width + 2, y - 10, 0xFFAA8844, false);
        gfx.m_280056_(Minecraft.m_91087_().f_91062_, "╚", x - 10, y + height + 2, 0xFFAA8844, false);
        gfx.m_280056_(Minecraft.m_91087_().f_91062_, "╝", x + width + 2, y + height + 2, 0xFFAA8844, false);
    }
}
