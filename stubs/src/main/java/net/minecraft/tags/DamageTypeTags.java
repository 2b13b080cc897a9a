// Stand-in for Minecraft's DamageTypeTags: the fall damage tag.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private DamageTypeTags() {}

    public static final TagKey<DamageType> IS_FALL = TagKey.of(Registries.DAMAGE_TYPE, "is_fall", "fall");
}
