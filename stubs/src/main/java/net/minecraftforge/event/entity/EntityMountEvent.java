// Stand-in for Forge's EntityMountEvent: an entity getting on (or off) another.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class EntityMountEvent extends EntityEvent {
    private final Entity mounting;
    private final Entity mounted;
    private final Level level;
    private final boolean isMounting;

    public EntityMountEvent(Entity mounting, Entity mounted, Level level, boolean isMounting) {
        super(mounting);
        this.mounting = mounting;
        this.mounted = mounted;
        this.level = level;
        this.isMounting = isMounting;
    }

    public Entity getEntityMounting() {
        return mounting;
    }

    public Entity getEntityBeingMounted() {
        return mounted;
    }

    public Level getLevel() {
        return level;
    }

    /** True getting on, false getting off. */
    public boolean isMounting() {
        // Forge pairs this with isDismounting(), its inverse, which this stub does not have.
        return isMounting;
    }
}
