// Stand-in for net.minecraft.world.entity.player.Player (Minecraft 1.20.1): a player with a permission level and messages.
package net.minecraft.world.entity.player;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private volatile int permissionLevel;

    protected Player(Level level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    /** host: operator level 0..4 */
    public void setPermissionLevel(int permissionLevel) { this.permissionLevel = permissionLevel; }

    public int getPermissionLevel() { return permissionLevel; }

    /** hasPermissions */
    @Override
    public boolean m_20310_(int level) { return permissionLevel >= level; }

    /** displayClientMessage: chat, or the action bar when actionBar is set */
    public void m_5661_(Component message, boolean actionBar) {
        m_213846_(message);
    }
}
