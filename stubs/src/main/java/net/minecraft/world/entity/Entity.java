// Stand-in for Minecraft's Entity: an object in a level with a position, rotation, riders and saved data.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityMountEvent;

public class Entity {
    public enum RemovalReason { DISCARDED, CHANGED_DIMENSION }

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    public float f_19789_;
    private boolean noGravity;
    private boolean shiftKeyDown;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> m_6095_() { return type; }
    public int m_19879_() { return id; }
    public UUID m_20148_() { return uuid; }
    public UUID getUUID() { return m_20148_(); }

    public Level m_9236_() { return level; }
    public Level level() { return m_9236_(); }
    /** Moves the entity into another level's reference; the levels keep their own lists. */
    public void setLevel(Level level) { this.level = level; }

    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel sl ? sl.m_7654_() : null;
    }
    public MinecraftServer getServer() { return m_20194_(); }

    /** createCommandSourceStack: a command source acting as this entity. */
    public CommandSourceStack m_20203_() { return CommandSourceStack.of(this); }

    public Component m_7755_() { return Component.m_237113_(type.displayName()); }

    // ---- position --------------------------------------------------------------------------

    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }
    public BlockPos blockPosition() { return m_20183_(); }
    public int m_146903_() { return (int) Math.floor(x); }
    public int m_146907_() { return (int) Math.floor(z); }
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** moveTo: position and rotation. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** absMoveTo: the same as moveTo here. */
    public void m_19890_(double x, double y, double z, float yRot, float xRot) {
        m_7678_(x, y, z, yRot, xRot);
    }

    /** teleportTo: moves the entity and carries its riders along. */
    public void m_6021_(double x, double y, double z) {
        m_6034_(x, y, z);
        for (Entity p : passengers) m_7332_(p);
    }

    /** positionRider: puts the rider on top of this entity. */
    public void m_7332_(Entity passenger) {
        // The rider is set the vehicle's full height up; Minecraft uses a riding offset, by
        // default three quarters of the height, plus the rider's own offset.
        passenger.m_6034_(x, y + type.height(), z);
        for (Entity p : passenger.passengers) passenger.m_7332_(p);
    }

    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    public boolean m_6144_() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }

    public AABB m_20191_() {
        double w = type.width() / 2;
        return new AABB(x - w, y, z - w, x + w, y + type.height(), z + w);
    }

    /** The yaw this entity would have after the structure rotation. */
    public float m_7890_(Rotation rotation) {
        // The yaw is reduced with % 360, so it stays in (-360, 360); Minecraft wraps it to
        // -180..180 first, so a yaw of 270 turned CLOCKWISE_90 gives 360 here but 0 there.
        float yaw = yRot % 360.0F;
        return switch (rotation) {
            case CLOCKWISE_90 -> yaw + 90.0F;
            case CLOCKWISE_180 -> yaw + 180.0F;
            case COUNTERCLOCKWISE_90 -> yaw + 270.0F;
            default -> yaw;
        };
    }

    // ---- life -------------------------------------------------------------------------------

    public boolean m_6084_() { return removalReason == null; }
    public boolean m_213877_() { return removalReason != null; }

    public void m_146870_() { remove(RemovalReason.DISCARDED); }
    public void discard() { m_146870_(); }

    /** Marks the entity removed, unseats it and takes it out of its level's list. */
    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        // This unseats the entity for every reason, CHANGED_DIMENSION included; Minecraft keeps an
        // entity on its vehicle when it is removed by a dimension change.
        unseat();
        for (Entity p : new ArrayList<>(passengers)) p.unseat();
        if (level != null) level.removeEntity(this);
    }

    /** Plain entities hold no operator rights. */
    public boolean m_20310_(int level) { return false; }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- riding -----------------------------------------------------------------------------

    /** startRiding: Forge's mount event may refuse it. */
    public boolean m_7998_(Entity vehicle, boolean force) {
        // The force flag is ignored here; Minecraft uses it to skip its can-ride and
        // can-add-passenger checks.
        if (vehicle == this || vehicle.m_213877_() || m_213877_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, true))) return false;
        unseat();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.m_7332_(this);
        return true;
    }

    /** stopRiding: Forge's dismount event may keep the rider seated. */
    public void m_8127_() {
        if (vehicle == null) return;
        if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, false))) return;
        unseat();
    }

    private void unseat() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public Entity m_20202_() { return vehicle; }
    public boolean m_20159_() { return vehicle != null; }
    public List<Entity> getPassengers() { return passengers; }

    public Entity m_20201_() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    /** Every rider, riders of riders included. */
    public Iterable<Entity> m_146897_() {
        List<Entity> out = new ArrayList<>();
        for (Entity p : passengers) {
            out.add(p);
            p.m_146897_().forEach(out::add);
        }
        return out;
    }

    /** The rider steering this entity; plain entities have none. */
    public Entity m_6688_() { return null; }

    // ---- saving -----------------------------------------------------------------------------

    /** save: writes the type id and all data; refused for passengers and removed entities. */
    public boolean m_20223_(CompoundTag tag) {
        if (m_213877_() || vehicle != null) return false;
        tag.m_128359_("id", type.id());
        saveData(tag);
        return true;
    }

    protected void saveData(CompoundTag tag) {
        // Position and rotation share one nested compound under "Pos"; Minecraft writes "Pos" and
        // "Rotation" as lists and also saves "Motion", which this stub never writes.
        CompoundTag pos = new CompoundTag();
        pos.m_128347_("x", x);
        pos.m_128347_("y", y);
        pos.m_128347_("z", z);
        pos.m_128350_("yRot", yRot);
        pos.m_128350_("xRot", xRot);
        tag.m_128365_("Pos", pos);
        tag.m_128365_("UUID", NbtUtils.m_129226_(uuid));
        tag.m_128379_("NoGravity", noGravity);
        tag.m_128350_("FallDistance", f_19789_);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
    }

    public void load(CompoundTag tag) {
        CompoundTag pos = tag.m_128469_("Pos");
        m_7678_(pos.m_128459_("x"), pos.m_128459_("y"), pos.m_128459_("z"),
                pos.m_128457_("yRot"), pos.m_128457_("xRot"));
        if (tag.m_128441_("UUID")) uuid = NbtUtils.m_129233_(tag.m_128423_("UUID"));
        noGravity = tag.m_128471_("NoGravity");
        f_19789_ = tag.m_128457_("FallDistance");
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type.id() + " #" + id + " at " + x + ", " + y + ", " + z + "]";
    }
}
