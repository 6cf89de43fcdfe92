// Stand-in for net.minecraft.client.Minecraft (Minecraft 1.20.1): the one client of this JVM with its player, level, screen, options, game directory, font, window, mouse and keyboard; single-player or multiplayer.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import stubhost.Sides;

public class Minecraft implements Executor {
    private static volatile Minecraft instance;

    /** font */
    public final Font f_91062_ = new Font();
    /** options */
    public final Options f_91066_ = new Options();
    /** mouseHandler */
    public final MouseHandler f_91067_ = new MouseHandler();
    /** keyboardHandler */
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    /** gameDirectory */
    public final File f_91069_;
    /** level */
    public volatile ClientLevel f_91073_;
    /** player */
    public volatile LocalPlayer f_91074_;
    /** screen */
    public volatile Screen f_91080_;

    private final Window window;
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private volatile MinecraftServer singleplayerServer;
    private volatile ServerData currentServer;
    private volatile ClientPacketListener connection;
    private volatile String serverAddress = "localhost";

    /** Host constructor: the client of this JVM (becomes getInstance()), window 1920x1080 at GUI scale 2 (960x540). */
    public Minecraft(File gameDirectory) {
        this(gameDirectory, new Window(1920, 1080, 2));
    }

    /** Host constructor with a chosen window. */
    public Minecraft(File gameDirectory, Window window) {
        this.f_91069_ = gameDirectory;
        this.window = window;
        instance = this;
    }

    /** Host extra: forgets the instance (between runs in one JVM). */
    public static void clearInstanceHost() {
        instance = null;
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    /**
     * Host extra: joins the server of this JVM as player in level. Single-player: the server is the integrated
     * server (hasSingleplayerServer true, no ServerData). Multiplayer: ServerData with the address setting.
     * Either way the connection knows the server's dimensions.
     */
    public void joinHost(boolean singleplayer, MinecraftServer server, LocalPlayer player, ClientLevel level) {
        this.singleplayerServer = singleplayer ? server : null;
        this.currentServer = singleplayer ? null : new ServerData("Minecraft Server", serverAddress, false);
        this.connection = server == null ? null : new ClientPacketListener(server::m_129784_);
        this.f_91074_ = player;
        this.f_91073_ = level;
    }

    /** Host extra: leaves the server (no player, level, screen or connection). */
    public void leaveHost() {
        m_91152_(null);
        this.f_91074_ = null;
        this.f_91073_ = null;
        this.connection = null;
        this.currentServer = null;
        this.singleplayerServer = null;
    }

    /** Host extra: the multiplayer server address (default "localhost"); set before joinHost. */
    public void setServerAddressHost(String address) {
        this.serverAddress = address;
    }

    /** Host extra: one client tick: runs the work queued for the client (Sides.CLIENT). */
    public void tickHost() {
        Sides.CLIENT.runQueued();
        Screen s = f_91080_;
        if (s != null) s.m_86600_();
    }

    /** execute: queued for the client's next tick. */
    @Override
    public void execute(Runnable task) {
        Sides.CLIENT.execute(task);
    }

    /** setScreen: the old screen is told it was removed; the new one is initialised (every time, as vanilla does); null closes. */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null && old != screen) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** getCurrentServer (null in single-player) */
    public ServerData m_91089_() {
        return currentServer;
    }

    /** hasSingleplayerServer */
    public boolean m_91091_() {
        return singleplayerServer != null;
    }

    /** getSingleplayerServer (the integrated server; the stand-in returns it as MinecraftServer) */
    public MinecraftServer m_91092_() {
        return singleplayerServer;
    }

    /** getConnection */
    public ClientPacketListener m_91403_() {
        return connection;
    }

    /** getTextureManager */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** getSoundManager */
    public SoundManager m_91106_() {
        return soundManager;
    }

    /** getWindow */
    public Window m_91268_() {
        return window;
    }

    /** renderBuffers */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    // ---- Host extras driving the screen like the real window would ----

    /** Host extra: cursor x in GUI coordinates. */
    public double guiMouseXHost() {
        return f_91067_.m_91589_() * window.m_85445_() / window.m_85443_();
    }

    /** Host extra: cursor y in GUI coordinates. */
    public double guiMouseYHost() {
        return f_91067_.m_91594_() * window.m_85446_() / window.m_85444_();
    }

    /** Host extra: one frame of the open screen at the cursor; returns the text it drew (also left in GuiGraphics.DRAWN_TEXT). */
    public List<String> renderHost(float partialTick) {
        GuiGraphics.DRAWN_TEXT.clear();
        Screen s = f_91080_;
        if (s != null) s.m_88315_(new GuiGraphics(), (int) guiMouseXHost(), (int) guiMouseYHost(), partialTick);
        synchronized (GuiGraphics.DRAWN_TEXT) {
            return new ArrayList<>(GuiGraphics.DRAWN_TEXT);
        }
    }

    /** Host extra: moves the cursor to GUI position x, y. */
    public void moveMouseHost(double x, double y) {
        f_91067_.setPosHost(x * window.m_85443_() / window.m_85445_(), y * window.m_85444_() / window.m_85446_());
        Screen s = f_91080_;
        if (s != null) s.m_94757_(x, y);
    }

    /** Host extra: mouse button down at GUI x, y (a frame is drawn there first, so hover state is current). */
    public boolean mouseClickHost(double x, double y, int button) {
        moveMouseHost(x, y);
        renderHost(0.0F);
        Screen s = f_91080_;
        return s != null && s.m_6375_(x, y, button);
    }

    /** Host extra: mouse button up at GUI x, y. */
    public boolean mouseReleaseHost(double x, double y, int button) {
        moveMouseHost(x, y);
        Screen s = f_91080_;
        return s != null && s.m_6348_(x, y, button);
    }

    /** Host extra: drag from the current cursor to GUI x, y with the button held. */
    public boolean mouseDragHost(double x, double y, int button) {
        double dx = x - guiMouseXHost();
        double dy = y - guiMouseYHost();
        moveMouseHost(x, y);
        Screen s = f_91080_;
        return s != null && s.m_7979_(x, y, button, dx, dy);
    }

    /** Host extra: wheel at GUI x, y. */
    public boolean mouseScrollHost(double x, double y, double delta) {
        moveMouseHost(x, y);
        Screen s = f_91080_;
        return s != null && s.m_6050_(x, y, delta);
    }

    /** Host extra: a key press: to the open screen, or to the key mappings when no screen is open. */
    public boolean keyPressHost(int keyCode, int scanCode, int modifiers) {
        Screen s = f_91080_;
        if (s != null) return s.m_7933_(keyCode, scanCode, modifiers);
        return KeyMapping.clickHost(keyCode) > 0;
    }

    /** Host extra: types text into the open screen (charTyped per character). */
    public boolean typeHost(String text) {
        Screen s = f_91080_;
        boolean any = false;
        for (char c : text.toCharArray()) {
            if (s != null) any |= s.m_5534_(c, 0);
        }
        return any;
    }
}
