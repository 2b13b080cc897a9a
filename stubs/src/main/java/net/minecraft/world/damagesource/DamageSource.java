// Stand-in for Minecraft's DamageSource: a damage type with the entity behind it and the one that hit.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public boolean is(ResourceKey<DamageType> type) { return this.type == type; }
    public boolean is(TagKey<DamageType> tag) { return tag.holds(type.m_135782_()); }

    /** The entity responsible (a projectile's shooter), or null. */
    public Entity getEntity() { return causingEntity; }
    /** The entity that hit (the projectile itself), or null. */
    public Entity getDirectEntity() { return directEntity; }
}
