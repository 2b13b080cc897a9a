// Stand-in for Forge's LivingHealEvent: a living entity about to heal; cancelling keeps its health.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingHealEvent extends LivingEvent {
    public LivingHealEvent(LivingEntity entity, float amount) {
        super(entity);
    }
}
