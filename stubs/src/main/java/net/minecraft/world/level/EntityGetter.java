// Stand-in for net.minecraft.world.level.EntityGetter (Minecraft 1.20.1): the players of a level.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import net.minecraft.world.entity.player.Player;

public interface EntityGetter {
    /** players */
    List<? extends Player> m_6907_();

    /** getPlayerByUUID */
    default Player m_46003_(UUID id) {
        for (Player p : m_6907_()) {
            if (p.m_20148_().equals(id)) return p;
        }
        return null;
    }
}
