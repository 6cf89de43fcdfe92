// Stand-in for net.minecraft.commands.CommandSource (Minecraft 1.20.1): something that receives command output (players, the console).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    /** sendSystemMessage */
    void m_213846_(Component message);

    /** acceptsSuccess */
    default boolean m_6999_() {
        return true;
    }

    /** acceptsFailure */
    default boolean m_7028_() {
        return true;
    }
}
