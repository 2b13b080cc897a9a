// Stand-in for Minecraft's EntityType: an entity kind with an id, a size and a factory.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

public class EntityType<T extends Entity> {
    public interface Factory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final EntityType<ItemEntity> f_20461_ = register("item", ItemEntity::new, 0.25F, 0.25F);
    public static final EntityType<Mob> f_20501_ = register("zombie", Mob::new, 0.6F, 1.95F);
    public static final EntityType<Boat> f_20552_ = register("boat", Boat::new, 1.375F, 0.5625F);
    public static final EntityType<Animal> f_20557_ = register("cow", Animal::new, 0.9F, 1.4F);
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK =
            register("falling_block", FallingBlockEntity::new, 0.98F, 0.98F);
    public static final EntityType<Player> PLAYER = register("player", null, 0.6F, 1.8F);

    private final ResourceLocation id;
    private final Factory<T> factory;
    private final float width, height;

    private EntityType(ResourceLocation id, Factory<T> factory, float width, float height) {
        this.id = id;
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String path, Factory<T> factory, float w, float h) {
        EntityType<T> type = new EntityType<>(new ResourceLocation("minecraft", path), factory, w, h);
        return BuiltInRegistries.ENTITY_TYPE.register(type.id, type);
    }

    public String id() { return id.toString(); }
    public float width() { return width; }
    public float height() { return height; }

    /** "minecraft:ender_dragon" gives "Ender Dragon". */
    public String displayName() {
        return ResourceLocation.inWords(id);
    }

    /** create: a new entity of this type in the level, not yet added to it. */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    /**
     * spawn: creates the entity at the block's bottom centre; a mob is offered to Forge's
     * finalize-spawn event first and is not added when a listener cancels its spawn.
     */
    public T m_262496_(ServerLevel level, BlockPos pos, MobSpawnType reason) {
        T entity = m_20615_(level);
        if (entity == null) return null;
        double x = pos.m_123341_() + 0.5, y = pos.m_123342_(), z = pos.m_123343_() + 0.5;
        entity.m_7678_(x, y, z, 0.0F, 0.0F);
        if (entity instanceof Mob mob) {
            MobSpawnEvent.FinalizeSpawn event = new MobSpawnEvent.FinalizeSpawn(mob, level, x, y, z);
            MinecraftForge.EVENT_BUS.post(event);
            if (event.isSpawnCancelled()) return null;
        }
        level.m_7967_(entity);
        return entity;
    }

    /** create(tag, level): the entity named by the tag's "id", loaded from the tag. */
    public static Optional<Entity> m_20642_(CompoundTag tag, Level level) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.get(id);
        Entity entity = type == null ? null : type.m_20615_(level);
        if (entity == null) return Optional.empty();
        entity.load(tag);
        return Optional.of(entity);
    }

    @Override
    public String toString() { return id.toString(); }
}
