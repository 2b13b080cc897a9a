// Stand-in for Minecraft's DamageTypes: keys of the vanilla damage types the mod and the stand-in name.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Declares only five damage type keys, where Minecraft's DamageTypes declares many more.
 */
public final class DamageTypes {
    private DamageTypes() {}

    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> FALL = key("fall");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    public static final ResourceKey<DamageType> EXPLOSION = key("explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");

    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.m_135785_(Registries.DAMAGE_TYPE, new ResourceLocation("minecraft", path));
    }
}
