// Stand-in for Forge's @Mod: marks the mod's main class; EventBusSubscriber marks classes whose static
// @SubscribeEvent methods go on a bus (FMLJavaModLoadingContext.subscribe does that).
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.minecraftforge.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id. */
    String value();

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        String modid() default "";

        Bus bus() default Bus.FORGE;

        /** The sides the class is registered on. */
        Dist[] value() default { Dist.CLIENT, Dist.DEDICATED_SERVER };

        /** FORGE is MinecraftForge.EVENT_BUS, MOD the mod's own bus. */
        enum Bus { FORGE, MOD }
    }
}
