// Stand-in for net.minecraft.world.entity.LivingEntity (Minecraft 1.20.1): an entity with health.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    /**
     * setHealth stores any value here, while vanilla clamps it to 0..max health.
     */
    private volatile float health = 20.0F;

    protected LivingEntity(Level level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    /** getHealth */
    public float m_21223_() { return health; }

    /** setHealth */
    public void m_21153_(float health) { this.health = health; }

    /** isDeadOrDying */
    public boolean m_21224_() { return health <= 0.0F; }
}
