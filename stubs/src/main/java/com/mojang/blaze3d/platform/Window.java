// Stand-in for com.mojang.blaze3d.platform.Window (Minecraft 1.20.1): a fixed-size window with a GUI scale, nothing shown.
package com.mojang.blaze3d.platform;

/**
 * Size and GUI scale never change here, unlike the real window.
 */
public class Window {
    private final int screenWidth;
    private final int screenHeight;
    private final int guiScale;

    /** Host constructor: real pixel size and GUI scale. */
    public Window(int screenWidth, int screenHeight, int guiScale) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.guiScale = guiScale;
    }

    /** getScreenWidth */
    public int m_85443_() {
        return screenWidth;
    }

    /** getScreenHeight */
    public int m_85444_() {
        return screenHeight;
    }

    /** getGuiScaledWidth */
    public int m_85445_() {
        return (int) Math.ceil(screenWidth / (double) guiScale);
    }

    /** getGuiScaledHeight */
    public int m_85446_() {
        return (int) Math.ceil(screenHeight / (double) guiScale);
    }
}
