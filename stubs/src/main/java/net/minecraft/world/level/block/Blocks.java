// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names, then every other block id of the game
// (standin/blocks.txt) as a plain block or as the kind the mod tests for, registered as "minecraft:<id>" when this
// class loads (block tags are bound by id in BlockTags).
package net.minecraft.world.level.block;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.MapColor;

public class Blocks {
    public static final Block f_50016_ = register("air", new Block(MapColor.f_283808_, 0));
    public static final Block f_50069_ = register("stone", new Block(MapColor.STONE, 1));
    public static final Block f_152550_ = register("deepslate", new Block(MapColor.DEEPSLATE, 1));
    public static final Block f_50752_ = register("bedrock", new Block(MapColor.STONE, 1));
    public static final Block f_50493_ = register("dirt", new Block(MapColor.DIRT, 1));
    public static final Block f_50440_ = register("grass_block", new SpreadingSnowyDirtBlock(MapColor.GRASS));
    public static final Block f_50195_ = register("mycelium", new SpreadingSnowyDirtBlock(MapColor.COLOR_PURPLE));
    public static final Block f_49992_ = register("sand", new Block(MapColor.SAND, 1));
    public static final Block f_49996_ = register("iron_ore", new Block(MapColor.STONE, 1));
    public static final Block f_49995_ = register("gold_ore", new Block(MapColor.STONE, 1));
    public static final Block f_50074_ = register("gold_block", new Block(MapColor.f_283757_, 1));
    public static final Block f_50705_ = register("oak_planks", flammable(new Block(MapColor.WOOD, 1)));
    public static final Block f_50000_ = register("oak_log", flammable(new Block(MapColor.WOOD, 1)));
    public static final Block f_50050_ = register("oak_leaves", new LeavesBlock(MapColor.PLANT));
    public static final Block f_50051_ = register("spruce_leaves", new LeavesBlock(MapColor.PLANT));
    public static final Block f_50078_ = register("bookshelf", flammable(new Block(MapColor.WOOD, 1)));
    /**
     * The game's TNT is a TntBlock that can be lit and has an unstable property; here it is a
     * plain flammable block.
     */
    public static final Block f_50077_ = register("tnt", flammable(new Block(MapColor.FIRE, 1)));
    public static final Block f_50025_ = register("white_bed", flammable(new BedBlock(MapColor.WOOL)));
    public static final Block f_50087_ = register("chest", new ChestBlock());
    public static final Block f_50061_ = register("dispenser", new DispenserBlock());
    /**
     * The game's piston is a PistonBaseBlock with an extended property; here it only has a facing.
     */
    public static final Block f_50039_ = register("piston", new DirectionalBlock(MapColor.STONE));
    public static final Block f_50164_ = register("lever", new LeverBlock(MapColor.f_283808_));
    public static final Block f_50082_ = register("wall_torch", new Block(MapColor.f_283808_, 0));
    public static final Block f_50141_ = register("glowstone", new Block(MapColor.SAND, 1));
    public static final Block f_50083_ = register("fire", new FireBlock());
    public static final Block f_49990_ = register("water", new LiquidBlock(FlowingFluid.WATER, MapColor.WATER));
    public static final Block f_49991_ = register("lava", new LiquidBlock(FlowingFluid.LAVA, MapColor.FIRE));
    public static final Block f_50580_ = register("dead_tube_coral_block", new Block(MapColor.COLOR_GRAY, 1));
    public static final Block f_50585_ = register("tube_coral_block", new CoralBlock(MapColor.COLOR_BLUE, 1, f_50580_));
    public static final Block f_50125_ = register("snow_block", new Block(MapColor.SNOW, 1));
    /** A thin snow layer: the surface scan sinks through it. */
    public static final Block f_50375_ = register("snow", new Block(MapColor.SNOW, 0));
    public static final Block f_152499_ = register("powder_snow", new Block(MapColor.SNOW, 0));
    public static final Block f_50450_ = register("magma_block", new Block(MapColor.NETHER, 1));
    public static final Block f_50128_ = register("cactus", new Block(MapColor.PLANT, 0.9375));
    public static final Block f_50685_ = register("sweet_berry_bush", new Block(MapColor.PLANT, 0));
    public static final Block f_50070_ = register("cobweb", new Block(MapColor.WOOL, 0));
    public static final Block f_152588_ = register("pointed_dripstone", new Block(MapColor.COLOR_BROWN, 1));
    /** Marks the cells a captured structure leaves as they are. */
    public static final Block f_50454_ = register("structure_void", new Block(MapColor.f_283808_, 0));

    static {
        // Block ids not named above come from the data file, and kind() turns most of them into a
        // full-height, stone-coloured plain Block, so their shapes, colours and behaviour differ
        // from the game's own block classes.
        for (String id : gameIds("blocks")) {
            if (!BuiltInRegistries.f_256975_.containsKey(new ResourceLocation("minecraft", id))) register(id, kind(id));
        }
    }

    /** Host: the game's ids listed in the stand-in's data file standin/{@code file}.txt, its # lines left out. */
    public static List<String> gameIds(String file) {
        try (InputStream in = Blocks.class.getResourceAsStream("/standin/" + file + ".txt")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().filter(id -> !id.startsWith("#")).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Block kind(String id) {
        if (id.endsWith("_bed")) return new BedBlock(MapColor.WOOL);
        if (id.endsWith("anvil")) return new AnvilBlock(MapColor.STONE);
        if (id.equals("respawn_anchor")) return new RespawnAnchorBlock(MapColor.STONE);
        if (id.endsWith("_trapdoor")) return new TrapDoorBlock(MapColor.WOOD);
        if (id.endsWith("_door")) return new DoorBlock(MapColor.WOOD);
        if (id.endsWith("_fence_gate")) return new FenceGateBlock(MapColor.WOOD);
        if (id.endsWith("_button")) return new ButtonBlock(MapColor.f_283808_);
        if (id.equals("repeater")) return new RepeaterBlock(MapColor.f_283808_);
        return new Block(MapColor.STONE, 1);
    }

    /** Loads this class, so every block above is registered. */
    public static void bootstrap() {
    }

    private static Block register(String path, Block block) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", path), block);
    }

    private static Block flammable(Block block) {
        // Flammability is a flag on the block here, whereas the game reads it from FireBlock's
        // table of ignite and burn odds.
        block.flammable = true;
        return block;
    }
}
