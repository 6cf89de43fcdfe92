// Stand-in for net.minecraft.world.Nameable (Minecraft 1.20.1): something with a display name.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public interface Nameable {
    /** getName */
    Component m_7755_();
}
