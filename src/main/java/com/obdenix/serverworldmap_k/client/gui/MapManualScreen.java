/*
 * Shows an in-game manual as a centred panel, with a column of chapter buttons on the left and a
 * scrollable, word-wrapped text area on the right. The constructor fills a fixed list of chapters.
 * m_7856_ places the panel from the screen size, adds one button per chapter plus a close button,
 * and wraps the active chapter's text to the column width. Picking a chapter resets the scroll and
 * rewraps. m_88315_ draws the slice of wrapped lines starting at textScrollOffset, which the drag
 * and wheel handlers move. The close button and Escape both return to the screen given at
 * construction.
 */
package com.obdenix.serverworldmap_k.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public class MapManualScreen extends Screen {
    /**
     * Screen handed back to f_96541_.m_91152_ by both the close button and the Escape key.
     */
    private final Screen parentScreen;
    /**
     * Panel geometry; these stay zero until m_7856_ runs, and every hit test and draw position is
     * derived from them.
     */
    private int panelX, panelY, panelWidth, panelHeight;

    /**
     * Index into chapters of the chapter being shown; the chapter buttons are the only code that
     * changes it.
     */
    private int activeChapter = 0;
    /**
     * Index of the first wrapped line drawn; the wheel and drag handlers keep it within
     * 0..maxScroll, and choosing a chapter sets it back to 0.
     */
    private int textScrollOffset = 0;
    /**
     * Set by a button-0 press on the scrollbar strip and cleared on any release; while set, drag
     * events move the scroll and the thumb is drawn in the lighter colour.
     */
    private boolean isDraggingScrollbar = false;

    /**
     * Wrapped lines of the active chapter, rebuilt by updateTextWrapping; render reads from it
     * without wrapping again.
     */
    private List<FormattedCharSequence> currentWrappedText = new ArrayList<>();

    /**
     * Holds a chapter's button label and its raw text, in which \n marks the line breaks.
     */
    private static class Chapter {
        String title; String content;
        Chapter(String t, String c) { this.title = t; this.content = c; }
    }

    /**
     * Order matters: a chapter's index here is also its button row and the row of its highlight
     * bar.
     */
    private final List<Chapter> chapters = new ArrayList<>();

    /**
     * Only builds the chapter text here; wrapping waits for m_7856_ because it needs panelWidth.
     */
    public MapManualScreen(Screen parentScreen) {
        super(Component.m_237113_("Map Manual"));
        this.parentScreen = parentScreen;
        buildManualContent();
    }

    /**
     * Adds seven chapters. With buttons spaced 24 apart from panelY + 35, the seventh button sits
     * at panelY + 179 to 199, well above the close button at panelY + 325.
     */
    private void buildManualContent() {
        chapters.add(new Chapter("Getting Started",
                "\u00A76Welcome to the RPG Map Manual!\u00A7r\n\n" +
                        "This map is designed to be highly performant, server-synced, and packed with tools for exploration and administration.\n" +
                        "The majority of the actions have key binds on the map, since they by default are not key events they have buttons and screens with context menu options.\n\n" +
                        "\u00A7eNavigation & Controls:\u00A7r\n" +
                        "\u2022 \u00A7bPan:\u00A7r Left-Click and Drag the map.\n" +
                        "\u2022 \u00A7bZoom:\u00A7r Use the Mouse Scroll Wheel, or the [+] / [-] hotkeys.\n" +
                        "\u2022 \u00A7bRecenter:\u00A7r Press [3] or [C] to instantly snap the camera back to your player.\n" +
                        "\u2022 \u00A7bFollow Mode:\u00A7r Press [F] to toggle the camera locking onto your player as you move.\n" +
                        "\u2022 \u00A7bCoordinate Info:\u00A7r The bottom panel displays your mouse's exact X/Z coordinates, Y altitude, Region/Chunk files, and the specific Biome and Climate data."));

        chapters.add(new Chapter("Map Modes & Rendering",
                "\u00A76Map Modes [V]\u00A7r\n" +
                        "Press \u00A7b[V]\u00A7r or use the Map Mode button to cycle between 3 core mapping algorithms:\n" +
                        "\u2022 \u00A7eSurface Mode:\u00A7r Maps the highest solid block exposed to the sky.\n" +
                        "\u2022 \u00A7eCave Mode:\u00A7r Maps the floor of the highest cavern beneath the bedrock/surface ceiling.\n" +
                        "\u2022 \u00A7ePlayer Layer:\u00A7r Maps the blocks exactly at your player's Y-level, shading blocks dynamically based on their depth relative to you.\n\n" +

                        "\u00A76Render Types [R]\u00A7r\n" +
                        "Press \u00A7b[R]\u00A7r to cycle the aesthetic of the map:\n" +
                        "\u2022 \u00A7eFull:\u00A7r Shows block colors, biome tints (grass/water), and 3D terrain depth shading.\n" +
                        "\u2022 \u00A7eBiome Tint Only:\u00A7r Flattens the map but keeps biome colors.\n" +
                        "\u2022 \u00A7eDepth Only:\u00A7r Shows raw block colors with 3D terrain shading (ignores biome grass changes).\n" +
                        "\u2022 \u00A7eNone:\u00A7r Shows raw, flat block colors."));

        chapters.add(new Chapter("Waypoints & Pings",
                "\u00A76Waypoints\u00A7r\n" +
                        "\u2022 \u00A7bAdd:\u00A7r Right-click anywhere on the map and select 'Add Waypoint', or press [N].\n" +
                        "\u2022 \u00A7bManage:\u00A7r Press [2] to open the Waypoint Manager. Here you can filter by color, sort, and organize waypoints into \u00A7eGroups\u00A7r.\n" +
                        "\u2022 \u00A7bGroups:\u00A7r In the manager, toggle 'Groups'. You can hide/show entire sets of waypoints at once.\n" +
                        "\u2022 \u00A7bGlobal Share:\u00A7r When creating a waypoint, check 'Share Globally' to send it to all players on the server!\n" +
                        "\u2022 \u00A7bWaystones:\u00A7r If the Waystones mod is installed, they automatically sync to a dedicated group.\n\n" +

                        "\u00A76Pings (Multiplayer)\u00A7r\n" +
                        "Pings are temporary markers visible to everyone.\n" +
                        "\u2022 \u00A7bMap Ping:\u00A7r Left-click anywhere on the map to place a ping.\n" +
                        "\u2022 \u00A7bWorld Ping:\u00A7r Look at a block in the game and press your Ping Key (Check Controls menu).\n" +
                        "\u2022 \u00A7bClear Ping:\u00A7r Shift+Left Click the map, or press [Backspace] while the map is open."));

        chapters.add(new Chapter("Structure Tracking",
                "\u00A76Exploring Structures\u00A7r\n" +
                        "Structures automatically appear as icons on the map when the chunks are generated.\n" +
                        "\u2022 \u00A7eYellow Dot (\u2726):\u00A7r Unexplored structure.\n" +
                        "\u2022 \u00A78Gray Icon (\u2713):\u00A7r Explored/Looted structure.\n" +
                        "\u2022 \u00A7bMarking:\u00A7r Right-click a structure on the map and select 'Mark Explored/Unexplored' (Hotkey: X).\n\n" +

                        "\u00A76Structure Manager [3]\u00A7r\n" +
                        "Press [3] to open the Structure Manager. It has two tabs:\n" +
                        "\u2022 \u00A7eFilters:\u00A7r Hide or Show specific structures. Use 'Exact' to hide only that variant, or 'Family' to hide all related variants (e.g., all Villages).\n" +
                        "\u2022 \u00A7eProgress:\u00A7r Tracks completion of the world and your structure exploration progress. Click any discovered structure in the list to automatically snap your map camera to its location!"));

        chapters.add(new Chapter("Admin Tools",
                "\u00A76Structure Spawn Editor [4]\u00A7r\n" +
                        "Server Operators (OPs) can press [4] to edit structure generation rates globally across the server.\n\n" +

                        "\u2022 \u00A7bFrequency Multiplier:\u00A7r Scale spawns from 0% (Disabled) to 500% (Extremely Common).\n" +
                        "\u2022 \u00A7bSpacing/Separation:\u00A7r Manually override the grid math, if you want but the Frequency Multiplier does the same but multiplies from the structure's default value.\n" +
                        "\u2022 \u00A7bBiome Rules:\u00A7r Type a biome namespace (e.g., 'minecraft:desert') or tag (e.g., '#minecraft:is_ocean'). Click \u00A7a[+ Allow]\u00A7r to force the structure to spawn there, or \u00A7c[- Deny]\u00A7r to ban it.\n\n" +

                        "\u00A76Bulk Namespace Tool\u00A7r\n" +
                        "Found in the Editor, this allows you to apply Biome Rules to an entire mod's structures at once (e.g., Deny all 'repurposed_structures' in 'betternether' biomes)."));

        chapters.add(new Chapter("Data & Caching",
                "\u00A76Local Client Storage\u00A7r\n" +
                        "Map data is saved locally on your PC to save server bandwidth.\n" +
                        "\u2022 \u00A7bSync Data [F5]:\u00A7r If the map didn't load, press F5 to request the chunks from the server again.\n" +
                        "\u2022 \u00A7bRebuild Index [F8]:\u00A7r If your map files exist but aren't showing, F8 rescans your hard drive.\n" +
                        "\u2022 \u00A7bCache Limit:\u00A7r Press [K] to cycle your RAM limit. Lower it if the map lags your game in extreme zoom outs, raise it to see more, majority of map mods limit the zoom, but I limited the Ram the mod can use.\n\n" +

                        "\u00A76Deleting Regions\u00A7r\n" +
                        "If your map has corrupted chunks or old terrain, you can delete regions:\n" +
                        "1. Hover over the bad area and press \u00A7cShift+Delete\u00A7r.\n" +
                        "2. Hover over the opposite corner and press \u00A7cShift+Delete\u00A7r again to confirm the deletion zone."));

        chapters.add(new Chapter("Keyboard Shortcuts",
                "\u00A7eNavigation & UI:\u00A7r\n" +
                        "\u2022 \u00A7b[1]\u00A7r : Map Switcher\n" +
                        "\u2022 \u00A7b[2]\u00A7r : Waypoint Manager\n" +
                        "\u2022 \u00A7b[3]\u00A7r : Structure Filters & Progress\n" +
                        "\u2022 \u00A7b[4]\u00A7r : Structure Spawn Editor (OPs)\n" +
                        "\u2022 \u00A7b[O]\u00A7r : Toggle Region Anchor Panel\n\n" +

                        "\u00A7eMap Tools:\u00A7r\n" +
                        "\u2022 \u00A7b[F]\u00A7r : Toggle Player Follow\n" +
                        "\u2022 \u00A7b[C]\u00A7r : Center on Player (Or Ctrl+C to copy Coords)\n" +
                        "\u2022 \u00A7b[P]\u00A7r : Cycle Spectate Online Players\n" +
                        "\u2022 \u00A7b[G]\u00A7r : Toggle Grid\n" +
                        "\u2022 \u00A7b[W]\u00A7r : Toggle Map Waypoints (Ctrl+W for World Waypoints)\n" +
                        "\u2022 \u00A7b[S]\u00A7r : Toggle Structures (Ctrl+S to copy ID)\n" +
                        "\u2022 \u00A7b[L]\u00A7r : Toggle Structure Labels\n" +
                        "\u2022 \u00A7b[H]\u00A7r : Toggle Player Highlights\n" +
                        "\u2022 \u00A7b[B]\u00A7r : Cycle Structure Filter Bypass Modes\n" +
                        "\u2022 \u00A7b[V]\u00A7r : Cycle Map Mode (Surface/Cave)\n" +
                        "\u2022 \u00A7b[R]\u00A7r : Cycle Render Type (Full/Depth/None)\n" +
                        "\u2022 \u00A7b[Y]\u00A7r : Toggle Global Explored Rendering\n" +
                        "\u2022 \u00A7b[J]\u00A7r : Cycle Player Icon Styles\n" +
                        "\u2022 \u00A7b[K]\u00A7r : Cycle Cache Memory Limit\n\n" +

                        "\u00A7eMouse Actions:\u00A7r\n" +
                        "\u2022 \u00A7bLeft Click\u00A7r : Place Map Ping\n" +
                        "\u2022 \u00A7bRight Click\u00A7r : Open Context Menu\n" +
                        "\u2022 \u00A7bShift+Delete\u00A7r : Delete Region Tool\n" +
                        "\u2022 \u00A7bBackspace\u00A7r : Clear your Map Ping"));
    }

    @Override
    protected void m_7856_() {
        // The panel is a fixed 480 by 360 and does not scale with the screen; with a 1000-wide
        // screen, panelX = (1000 - 480) / 2 = 260.
        panelWidth = 480;
        panelHeight = 360;
        panelX = (this.f_96543_ - panelWidth) / 2;
        panelY = (this.f_96544_ - panelHeight) / 2;

        // Runs before the buttons are added, so repeating this method does not leave an earlier
        // set of buttons behind.
        this.m_169413_();

        int btnWidth = 130;
        int startY = panelY + 35;

        // Button i is placed at startY + i * 24 with height 20; render repeats the same 35 and 24
        // figures to place the highlight, so both spots must change together.
        for (int i = 0; i < chapters.size(); i++) {
            // A fresh local per pass gives the lambda the index it should select, rather than the
            // loop variable.
            int index = i;
            Button btn = Button.m_253074_(Component.m_237113_(chapters.get(i).title), b -> {
                activeChapter = index;
                textScrollOffset = 0;
                updateTextWrapping();
            }).m_252987_(panelX + 15, startY + i * 24, btnWidth, 20).m_253136_();
            this.m_142416_(btn);
        }

        // Pinned 35 pixels above the panel bottom, at panelY + 325, inside the same 130-wide
        // column as the chapter buttons.
        this.m_142416_(Button.m_253074_(Component.m_237113_("\u2715 Close Manual"), b -> this.f_96541_.m_91152_(parentScreen))
                .m_252987_(panelX + 15, panelY + panelHeight - 35, btnWidth, 20).m_253136_());

        // Done last because it needs panelWidth, which is set at the top of this method.
        updateTextWrapping();
    }

    /**
     * Rewraps the chapter at activeChapter; it assumes that index is valid, and on an empty list
     * it returns without touching the lines already stored.
     */
    private void updateTextWrapping() {
        if (chapters.isEmpty()) return;
        String rawText = chapters.get(activeChapter).content;
        // 190 pixels go to the button column, separator and margins; for the 480 panel that leaves
        // 290 pixels of text width.
        int textWidth = panelWidth - 190;
        currentWrappedText = this.f_96547_.m_92923_(Component.m_237113_(rawText), textWidth);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // The whole screen is dimmed first, so the panel, text and buttons drawn after it land on
        // top.
        gfx.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xD0000000);

        MapSwitcherScreen.drawTab(gfx, panelX, panelY, panelWidth, panelHeight);
        gfx.m_280137_(this.f_96547_, "\u00A76\u00A7l\uD83D\uDCD6 RPG Map - User Manual \uD83D\uDCD6", this.f_96543_ / 2, panelY + 12, 0xFFFFFFFF);

        int separatorX = panelX + 155;
        // A 2-pixel-wide divider between the button column and the text area, running from the top
        // of the list down to 15 pixels above the panel bottom.
        gfx.m_280509_(separatorX, panelY + 35, separatorX + 2, panelY + panelHeight - 15, 0x50FFFFFF);

        // Repeats the button layout from m_7856_; the bar reaches 2 pixels past the 130-wide
        // button on each side (panelX + 13 to 147) and covers y - 2 to y + 22.
        int activeBtnY = panelY + 35 + (activeChapter * 24);
        gfx.m_280509_(panelX + 13, activeBtnY - 2, panelX + 147, activeBtnY + 22, 0x40FFAA00);

        int textX = separatorX + 15;
        int textY = panelY + 35;
        // 50 pixels are held back for the title and bottom margin; maxLines is how many rows of
        // f_92710_ pixels fit in the remaining 310.
        int listAreaHeight = panelHeight - 50;
        int maxLines = listAreaHeight / this.f_96547_.f_92710_;

        int scrollX = panelX + panelWidth - 15;
        // The track is drawn even when the text fits, and it is exactly maxLines rows tall, so it
        // lines up with the hit box in m_6375_.
        gfx.m_280509_(scrollX, textY, scrollX + 6, textY + (maxLines * this.f_96547_.f_92710_), 0xFF222222);

        if (!currentWrappedText.isEmpty()) {
            // maxScroll is how far the first line can move. For example, 62 wrapped lines with
            // maxLines 31 give maxScroll 31, while 20 lines give 0 and no thumb.
            int maxScroll = Math.max(0, currentWrappedText.size() - maxLines);
            if (maxScroll > 0) {
                int listHeight = maxLines * this.f_96547_.f_92710_;
                // The thumb's share of the track matches the visible share of lines, with a floor
                // of 20 pixels. For 31 of 62 lines on a 310-pixel track the thumb is 155 pixels.
                int thumbHeight = Math.max(20, (int) ((maxLines / (float) currentWrappedText.size()) * listHeight));
                // The thumb slides through the track minus its own height; at offset 31 of
                // maxScroll 31 in the example above it starts at textY + 155 and ends at the track
                // bottom.
                int thumbY = textY + (int) ((textScrollOffset / (float) maxScroll) * (listHeight - thumbHeight));
                gfx.m_280509_(scrollX, thumbY, scrollX + 6, thumbY + thumbHeight, isDraggingScrollbar ? 0xFFAAAAAA : 0xFF777777);
            }

            for (int i = 0; i < maxLines; i++) {
                int lineIndex = i + textScrollOffset;
                // Stops early on the last chapter page, when fewer than maxLines lines remain
                // after the offset.
                if (lineIndex >= currentWrappedText.size()) break;
                FormattedCharSequence line = currentWrappedText.get(lineIndex);
                gfx.m_280649_(this.f_96547_, line, textX, textY + (i * this.f_96547_.f_92710_), 0xFFDDDDDD, false);
            }
        }

        // The superclass call comes after the panel is drawn, so anything it draws appears above
        // the panel.
        super.m_88315_(gfx, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int listAreaHeight = panelHeight - 50;
            int maxLines = listAreaHeight / this.f_96547_.f_92710_;
            int textY = panelY + 35;
            int scrollX = panelX + panelWidth - 15;

            // The hit box is 2 pixels wider than the 6-pixel track on each side. A press anywhere
            // on it, not only on the thumb, starts a drag, but the offset does not move until the
            // first drag event.
            if (mouseX >= scrollX - 2 && mouseX <= scrollX + 8 && mouseY >= textY && mouseY <= textY + (maxLines * this.f_96547_.f_92710_)) {
                isDraggingScrollbar = true;
                // Returning here keeps the press from reaching the superclass, so buttons under
                // the strip are not triggered.
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isDraggingScrollbar) {
            int listAreaHeight = panelHeight - 50;
            int maxLines = listAreaHeight / this.f_96547_.f_92710_;
            int textY = panelY + 35;

            int maxScroll = Math.max(0, currentWrappedText.size() - maxLines);
            if (maxScroll > 0) {
                // The offset comes from the pointer's position along the whole track, not from the
                // thumb's travel. For example, on a 310-pixel track with maxScroll 31, a pointer
                // 155 pixels down gives 0.5 * 31, truncated to 15.
                float pct = (float)(mouseY - textY) / (float)(maxLines * this.f_96547_.f_92710_);
                // The clamp covers a pointer dragged above or below the track, where pct falls
                // below 0 or rises above 1.
                textScrollOffset = Mth.m_14045_((int)(pct * maxScroll), 0, maxScroll);
            }
            // The event is consumed even when the text fits and nothing moves, so a drag that
            // started on the scrollbar never reaches the superclass.
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Cleared for any button, so a drag cannot stay active after the mouse is let go.
        isDraggingScrollbar = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int listAreaHeight = panelHeight - 50;
        int maxLines = listAreaHeight / this.f_96547_.f_92710_;
        int maxScroll = Math.max(0, currentWrappedText.size() - maxLines);
        // Only the sign of delta is used, so each wheel event moves exactly three lines whatever
        // its size. A positive delta moves toward the top: offset 5 becomes 2, while offset 30
        // with delta -1 would reach 33 and is capped at maxScroll 31.
        int signum = (int) Math.signum(delta);
        textScrollOffset = Math.max(0, Math.min(maxScroll, textScrollOffset - (signum * 3)));
        // Consumes every wheel event, wherever the pointer is and even when the text fits.
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Goes back to the stored parent screen, the same target the close button uses.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { this.f_96541_.m_91152_(parentScreen); return true; }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override public boolean m_7043_() { return false; }
}
