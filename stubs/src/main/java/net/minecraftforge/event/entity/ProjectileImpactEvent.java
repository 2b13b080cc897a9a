// Stand-in for Forge's ProjectileImpactEvent: a projectile hitting something; the result says what happens next.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

public class ProjectileImpactEvent extends EntityEvent {
    /**
     * Forge's ImpactResult also has SKIP_ENTITY and STOP_AT_CURRENT; this stub has two of the
     * four.
     */
    public enum ImpactResult { DEFAULT, STOP_AT_CURRENT_NO_DAMAGE }

    private final HitResult ray;
    private ImpactResult impactResult = ImpactResult.DEFAULT;

    public ProjectileImpactEvent(Projectile projectile, HitResult ray) {
        super(projectile);
        this.ray = ray;
    }

    public Projectile getProjectile() {
        return (Projectile) getEntity();
    }

    public HitResult getRayTraceResult() {
        return ray;
    }

    public ImpactResult getImpactResult() {
        return impactResult;
    }

    public void setImpactResult(ImpactResult result) {
        impactResult = result;
    }
}
