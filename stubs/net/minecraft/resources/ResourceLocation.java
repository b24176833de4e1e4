// Stand-in for Minecraft's ResourceLocation (stubs/): a namespace and a path, printed namespace:path.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
