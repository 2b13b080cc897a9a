// Stand-in for Minecraft's ClientboundMoveVehiclePacket: where the vehicle a client drives now is.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundMoveVehiclePacket(double x, double y, double z, float yRot, float xRot) implements Packet<Object> {
    public ClientboundMoveVehiclePacket(Entity vehicle) {
        this(vehicle.m_20185_(), vehicle.m_20186_(), vehicle.m_20189_(), vehicle.m_146908_(), vehicle.m_146909_());
    }

    @Override public String toString() { return String.format("x=%.2f y=%.2f z=%.2f yRot=%.1f xRot=%.1f", x, y, z, yRot, xRot); }
}
