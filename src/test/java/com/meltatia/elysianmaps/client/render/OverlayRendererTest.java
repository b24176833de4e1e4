/*
 * Tests OverlayRenderer's static helpers on hand-built claims: hover text for claims and towns,
 * whether two chunks' claim lists form one group, and region labels built from a chunk-to-claims
 * map.
 */
package com.meltatia.elysianmaps.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatia.elysianmaps.common.model.ChunkKey;
import com.meltatia.elysianmaps.common.model.ClaimRecord;
import com.meltatia.elysianmaps.common.model.TownMarker;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OverlayRendererTest {
    private static ClaimRecord claim(int chunkX, int chunkZ, String nationId, String name) {
        return new ClaimRecord(new ChunkKey(null, chunkX, chunkZ), nationId, name, 0, null);
    }

    @Test
    void hoverTextListsEachNationOnceAndNamesATownsNation() {
        // Two claims with different ids but the shared name Aurora print that name once, so
        // duplicates collapse by display name.
        assertEquals("Contested: Aurora", OverlayRenderer.claimHoverText(true,
                List.of(claim(0, 0, "aurora", "Aurora"), claim(0, 0, "aurora-2", "Aurora"))).orElseThrow());
        assertTrue(OverlayRenderer.claimHoverText(false, List.of(claim(0, 0, "aurora", "Aurora"))).isEmpty());
        assertEquals("Capital: Ashford, No nation", OverlayRenderer.townHoverText(true,
                new TownMarker("ashford", "Ashford", "", " ", null, 0, 0, 0, true, 0)).orElseThrow());
    }

    @Test
    void bordersAndLabelsFollowTheWholeOwnerSet() {
        ClaimRecord aurora = claim(0, 0, "aurora", "Aurora");
        ClaimRecord verdant = claim(0, 0, "verdant", "Verdant");
        // Upper-case AURORA in another chunk still matches, so the comparison ignores chunk
        // position and the case of nation ids.
        assertTrue(OverlayRenderer.sameClaimGroup(List.of(aurora), List.of(claim(1, 0, "AURORA", "Aurora"))));
        // Overlap is not enough; the owner sets must be equal.
        assertFalse(OverlayRenderer.sameClaimGroup(List.of(aurora), List.of(aurora, verdant)));
        assertFalse(OverlayRenderer.sameClaimGroup(List.of(aurora), null));

        // (1,1) meets (0,0) only at a corner, and (0,1) has a different owner set, so three
        // regions result; Verdant is listed first in its chunk, yet the label reads Aurora /
        // Verdant.
        Map<ChunkKey, List<ClaimRecord>> claims = Map.of(
                aurora.chunk(), List.of(aurora),
                new ChunkKey(null, 1, 1), List.of(claim(1, 1, "aurora", "Aurora")),
                new ChunkKey(null, 0, 1), List.of(verdant, claim(0, 1, "aurora", "Aurora")),
                new ChunkKey(null, 5, 5), List.of(claim(5, 5, "town:ashford", "Ashford")));
        // Sorting removes any dependence on the order of the returned regions.
        List<String> labels = OverlayRenderer.claimRegions(claims, "minecraft:overworld").stream()
                .map(OverlayRenderer.ClaimRegion::label).sorted().toList();
        // Diagonal chunks are separate regions; town-only claims get no label.
        assertEquals(List.of("Aurora", "Aurora", "Aurora / Verdant"), labels);
    }
}
