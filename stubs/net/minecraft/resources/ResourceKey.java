// Stand-in for Minecraft's ResourceKey (stubs/): a typed key around its ResourceLocation.
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation location) {
    public ResourceLocation m_135782_() {
        return location;
    }
}
