// Stand-in for net.minecraft.client.MouseHandler (Minecraft 1.20.1): the raw cursor position in window pixels, set by the host.
package net.minecraft.client;

public class MouseHandler {
    private volatile double xpos;
    private volatile double ypos;

    /** xpos */
    public double m_91589_() {
        return xpos;
    }

    /** ypos */
    public double m_91594_() {
        return ypos;
    }

    /** Host extra: moves the cursor (window pixels). */
    public void setPosHost(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }
}
