// Stand-in for Minecraft's DamageType: a kind of damage; the stand-in names each one by its key in DamageTypes.
package net.minecraft.world.damagesource;

public final class DamageType {
    private DamageType() {}
}
