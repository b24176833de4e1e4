/*
 * Identifies one chunk by a dimension string and chunk coordinates, and can be built from either a
 * chunk position or a block position.
 */
package com.meltatia.elysianmaps.common.model;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public record ChunkKey(String dimension, int chunkX, int chunkZ) {
    public ChunkKey {
        dimension = dimension == null ? "minecraft:overworld" : dimension;
    }

    public static ChunkKey of(ResourceKey<Level> dimension, ChunkPos chunkPos) {
        return new ChunkKey(dimension.m_135782_().toString(), chunkPos.f_45578_, chunkPos.f_45579_);
    }

    public static ChunkKey of(ResourceKey<Level> dimension, BlockPos blockPos) {
        // The arithmetic shift floor-divides by 16, so block x 17 gives chunk 1 and block x -1
        // gives chunk -1.
        return new ChunkKey(dimension.m_135782_().toString(), blockPos.m_123341_() >> 4, blockPos.m_123343_() >> 4);
    }

    public long packedXZ() {
        // The dimension is left out here, so the same coordinates in two dimensions give the same
        // value.
        return ChunkPos.m_45589_(chunkX, chunkZ);
    }
}
