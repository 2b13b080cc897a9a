// Stand-in for Forge's DeferredRegister: entries named ahead of time and added to their registry when
// the mod bus hears RegisterEvent.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public final class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modId;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(IForgeRegistry<T> registry, String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    public static <T> DeferredRegister<T> create(IForgeRegistry<T> registry, String modId) {
        return new DeferredRegister<>(registry, modId);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        RegistryObject<I> handle = new RegistryObject<>(ResourceLocation.fromNamespaceAndPath(modId, name));
        entries.put(handle, supplier);
        return handle;
    }

    public void register(IEventBus modBus) {
        // Each RegisterEvent adds every entry, whatever registry it is for. Forge posts
        // RegisterEvent once per registry, and a DeferredRegister adds entries only for its own
        // registry.
        modBus.addListener((RegisterEvent event) -> addAll());
    }

    @SuppressWarnings("unchecked")
    private void addAll() {
        entries.forEach((handle, supplier) -> {
            T value = supplier.get();
            registry.register(((RegistryObject<T>) handle).id(), value);
            ((RegistryObject<T>) handle).bind(value);
        });
    }
}
