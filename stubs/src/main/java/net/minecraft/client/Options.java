// Stand-in for Minecraft's Options: the client settings the mod reads and the registered key mappings.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {
    private final OptionInstance<Boolean> operatorItemsTab = new OptionInstance<>(false);
    /** Filled by RegisterKeyMappingsEvent. */
    public final List<KeyMapping> keyMappings = new ArrayList<>();

    // Whether the operator items tab is shown in the creative inventory.
    public OptionInstance<Boolean> m_257871_() { return operatorItemsTab; }
}
