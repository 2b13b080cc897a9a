// Stand-in for Forge's IModInfo: a loaded mod's display name and version.
package net.minecraftforge.forgespi.language;

public class IModInfo {
    private final String displayName;
    private final String version;

    public IModInfo(String displayName, String version) {
        this.displayName = displayName;
        this.version = version;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The version; its toString is the version text. */
    public String getVersion() {
        return version;
    }
}
