// Stand-in for Minecraft's Player: a profile, an inventory, an ender chest, food and open menus.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    public enum BedSleepingProblem { NOT_POSSIBLE_HERE }

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();
    private final FoodData foodData = new FoodData();
    /** The player's own inventory menu. */
    public final InventoryMenu f_36095_;
    /** The menu open now: the inventory menu when nothing else is open. */
    public AbstractContainerMenu f_36096_;

    public Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        if (profile.getId() != null) this.uuid = profile.getId();
        this.f_36095_ = new InventoryMenu(inventory);
        this.f_36096_ = f_36095_;
    }

    public GameProfile m_36316_() { return gameProfile; }
    public GameProfile getGameProfile() { return m_36316_(); }

    @Override
    public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }

    public Inventory m_150109_() { return inventory; }
    public Inventory getInventory() { return m_150109_(); }
    public PlayerEnderChestContainer m_36327_() { return enderChest; }
    public FoodData m_36324_() { return foodData; }

    /** causeFoodExhaustion. */
    public void m_36399_(float amount) { causeFoodExhaustion(amount); }

    public void causeFoodExhaustion(float amount) { foodData.addExhaustion(amount); }

    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.selectedItem() : inventory.offhand();
    }

    public ItemStack m_21205_() { return m_21120_(InteractionHand.MAIN_HAND); }
    public ItemStack m_21206_() { return m_21120_(InteractionHand.OFF_HAND); }

    public boolean m_7500_() { return false; }
    public boolean m_5833_() { return false; }
    /** canUseGameMasterBlocks: a creative operator. */
    public boolean m_36337_() { return m_7500_() && m_20310_(2); }

    /** displayClientMessage: a plain player has no screen; ServerPlayer records it. */
    public void m_5661_(Component message, boolean actionBar) {}

    /** closeContainer: back to the player's own inventory menu. */
    public void m_6915_() { f_36096_ = f_36095_; }

    /** drop(stack, includeThrowerName): the stack as an item entity at the player. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        return drop(stack, false, includeThrowerName);
    }

    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_() + 1.3, m_20189_(), stack);
        if (m_9236_() != null) m_9236_().m_7967_(item);
        return item;
    }
}
