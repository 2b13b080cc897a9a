// Stand-in for Minecraft's DamageSources: a level's factory of common damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /** playerAttack: a player's own hit. */
    public DamageSource m_269075_(Player player) {
        return new DamageSource(DamageTypes.PLAYER_ATTACK, player, player);
    }

    /** generic: damage with no entity behind it. */
    public DamageSource m_269264_() {
        return new DamageSource(DamageTypes.GENERIC, null, null);
    }
}
