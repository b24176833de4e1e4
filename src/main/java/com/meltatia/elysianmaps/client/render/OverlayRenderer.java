/*
 * Draws the map overlay, in this order: claim fills with stripes, boundaries and labels, then
 * pending claim edits, then roads with editor handles, then town markers, and finally a hover
 * tooltip. render resets the pose and shifts it by the stabilized projection's offset. It draws
 * each layer, so later layers cover earlier ones, and undoes its setup in a finally block. Only
 * then does it draw the hover text, using the unshifted projection. Claim regions are cached per
 * dimension and rebuilt only when a different claims map instance arrives. The claim and town
 * label passes each place labels greedily: a label that overlaps one already drawn is skipped.
 */
package com.meltatia.elysianmaps.client.render;

import com.meltatia.elysianmaps.client.ClientMapState;
import com.meltatia.elysianmaps.client.ClientToggles;
import com.meltatia.elysianmaps.client.editor.ClientEditorMode;
import com.meltatia.elysianmaps.client.editor.ClientEditorState;
import com.meltatia.elysianmaps.client.editor.RoadEditorTool;
import com.meltatia.elysianmaps.common.model.ChunkKey;
import com.meltatia.elysianmaps.common.model.ClaimEdit;
import com.meltatia.elysianmaps.common.model.ClaimRecord;
import com.meltatia.elysianmaps.common.model.EditAction;
import com.meltatia.elysianmaps.common.model.RoadPoint;
import com.meltatia.elysianmaps.common.model.RoadRecord;
import com.meltatia.elysianmaps.common.model.RoadType;
import com.meltatia.elysianmaps.common.model.TownMarker;
import com.meltatia.elysianmaps.common.util.ColorUtil;
import com.meltatia.elysianmaps.common.util.RoadGeometry;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

public final class OverlayRenderer {
    /**
     * Sample count passed to RoadGeometry.sampledPath when a curved road is flattened into screen
     * points.
     */
    private static final int CURVE_SEGMENTS = 48;
    private static final String TOWN_STAR = "\u2605";

    private final ClientMapState mapState;
    private final ClientToggles toggles;
    private final ClientEditorState editorState;
    /**
     * Last claims map seen by cachedClaimRegions, compared by reference, so the cache only clears
     * when a different map instance is passed in.
     */
    private Map<ChunkKey, List<ClaimRecord>> cachedClaimSource = Map.of();
    /**
     * Region lists per dimension id, built lazily for the map held in cachedClaimSource.
     */
    private final Map<String, List<ClaimRegion>> cachedClaimRegions = new LinkedHashMap<>();

    public OverlayRenderer(ClientMapState mapState, ClientToggles toggles, ClientEditorState editorState) {
        this.mapState = mapState;
        this.toggles = toggles;
        this.editorState = editorState;
    }

    /**
     * Builds the projection for the given screen and the running client, then delegates to the
     * projection overload.
     */
    public void render(GuiGraphics graphics, Screen screen, int mouseX, int mouseY) {
        render(graphics, MapProjection.forScreen(screen, Minecraft.m_91087_()), mouseX, mouseY);
    }

    public void render(GuiGraphics graphics, MapProjection projection, int mouseX, int mouseY) {
        // The stabilized projection is used for layout, and its offset is applied as a translation
        // below, so all layers move together.
        MapProjection.Stabilized stabilized = projection.stabilized();
        // Takes the projection's left, top, right and bottom; the matching call in the finally
        // block ends it, so both must stay paired.
        graphics.m_280588_(projection.left(), projection.top(), projection.right(), projection.bottom());
        graphics.m_280168_().m_85836_();
        // Both matrices of the current pose are reset to identity, so only the stabilized offset
        // applies to the layers drawn inside the try block.
        graphics.m_280168_().m_85850_().m_252922_().identity();
        graphics.m_280168_().m_85850_().m_252943_().identity();
        graphics.m_280168_().m_85837_(stabilized.offsetX(), stabilized.offsetY(), 0.0D);
        try {
            // The editor modes force their layer on even when the user toggle is off, so claims
            // and roads stay visible while being edited.
            if (toggles.showClaims() || editorState.mode() == ClientEditorMode.CLAIMS) {
                renderClaims(graphics, stabilized.projection());
                renderPendingClaims(graphics, stabilized.projection());
            }
            if (toggles.showRoads() || editorState.mode() == ClientEditorMode.ROADS) {
                renderRoads(graphics, stabilized.projection());
            }
            if (toggles.showMarkers()) {
                renderTownMarkers(graphics, stabilized.projection());
            }
        } finally {
            // Pops the pose pushed above and ends the setup from the start of the method, even if
            // a layer throws.
            graphics.m_280168_().m_85849_();
            graphics.m_280618_();
        }
        // Runs after the finally block with the original projection, because mouse coordinates are
        // in unshifted screen space.
        renderHover(graphics, projection, mouseX, mouseY);
    }

    /**
     * Works in two passes over the same map: all fills first, then all boundaries, so a
     * neighbouring chunk's fill can never cover a boundary line. Labels come last so they sit on
     * top.
     */
    private void renderClaims(GuiGraphics graphics, MapProjection projection) {
        Map<ChunkKey, List<ClaimRecord>> claimsByChunk = mapState.claimsByChunk();
        for (Map.Entry<ChunkKey, List<ClaimRecord>> entry : claimsByChunk.entrySet()) {
            if (!entry.getKey().dimension().equals(projection.dimension())) {
                continue;
            }
            Rect rect = projection.chunkRect(entry.getKey()).clamp(projection);
            if (!rect.visible()) {
                continue;
            }
            // A chunk with one claim gets a flat fill at alpha 82; a shared chunk is striped with
            // every claimant's colour.
            if (entry.getValue().size() == 1) {
                graphics.m_280509_(rect.left(), rect.top(), rect.right(), rect.bottom(),
                        ColorUtil.withAlpha(entry.getValue().get(0).color(), 82));
            } else {
                renderStripes(graphics, rect, entry.getValue());
            }
        }
        for (Map.Entry<ChunkKey, List<ClaimRecord>> entry : claimsByChunk.entrySet()) {
            if (!entry.getKey().dimension().equals(projection.dimension())) {
                continue;
            }
            renderClaimBoundary(graphics, projection, claimsByChunk, entry.getKey(), entry.getValue());
        }
        renderClaimLabels(graphics, projection, claimsByChunk);
    }

    /**
     * Vertical stripes 4 px wide are aligned to absolute screen x, so stripes continue across
     * adjacent chunks. Example with three claims and a rect from 10 to 20: firstStripe is 8. At
     * x=8 the index is 2, giving claims[2], drawn 10..12. At x=12 the index is 3 mod 3 = 0, giving
     * claims[0], drawn 12..16. At x=16 it gives claims[1], drawn 16..20. floorDiv and floorMod
     * keep this right for negative x.
     */
    private void renderStripes(GuiGraphics graphics, Rect rect, List<ClaimRecord> claims) {
        int stripeWidth = 4;
        int firstStripe = Math.floorDiv(rect.left(), stripeWidth) * stripeWidth;
        for (int x = firstStripe; x < rect.right(); x += stripeWidth) {
            ClaimRecord claim = claims.get(Math.floorMod(Math.floorDiv(x, stripeWidth), claims.size()));
            graphics.m_280509_(
                    Math.max(rect.left(), x),
                    rect.top(),
                    Math.min(rect.right(), x + stripeWidth),
                    rect.bottom(),
                    ColorUtil.withAlpha(claim.color(), 96));
        }
    }

    /**
     * Draws a 1 px edge on each side whose neighbour chunk holds a different set of nations or no
     * claim at all. Edges between chunks of the same group are left out, so a connected area is
     * outlined as one shape. The z-1 neighbour maps to the top edge and the x-1 neighbour to the
     * left edge.
     */
    private void renderClaimBoundary(
            GuiGraphics graphics,
            MapProjection projection,
            Map<ChunkKey, List<ClaimRecord>> claimsByChunk,
            ChunkKey chunk,
            List<ClaimRecord> claims) {
        Rect rect = projection.chunkRect(chunk).clamp(projection);
        if (!rect.visible()) {
            return;
        }
        int color = 0xccd8dee2;
        if (!sameClaimGroup(claims, claimsByChunk.get(neighbor(chunk, 0, -1)))) {
            graphics.m_280509_(rect.left(), rect.top(), rect.right(), rect.top() + 1, color);
        }
        if (!sameClaimGroup(claims, claimsByChunk.get(neighbor(chunk, 0, 1)))) {
            graphics.m_280509_(rect.left(), rect.bottom() - 1, rect.right(), rect.bottom(), color);
        }
        if (!sameClaimGroup(claims, claimsByChunk.get(neighbor(chunk, -1, 0)))) {
            graphics.m_280509_(rect.left(), rect.top(), rect.left() + 1, rect.bottom(), color);
        }
        if (!sameClaimGroup(claims, claimsByChunk.get(neighbor(chunk, 1, 0)))) {
            graphics.m_280509_(rect.right() - 1, rect.top(), rect.right(), rect.bottom(), color);
        }
    }

    private ChunkKey neighbor(ChunkKey chunk, int deltaX, int deltaZ) {
        return new ChunkKey(chunk.dimension(), chunk.chunkX() + deltaX, chunk.chunkZ() + deltaZ);
    }

    /**
     * True only when both lists are non-null and hold the same nations, ignoring case and
     * duplicates. Every left id being found in right, together with equal distinct counts, proves
     * the two sets are equal. Example: [a, a] against [A] gives counts 1 and 1, and a is found, so
     * true. A null neighbour gives false, which draws the edge.
     */
    static boolean sameClaimGroup(List<ClaimRecord> left, List<ClaimRecord> right) {
        return left != null
                && right != null
                && distinctNationCount(left) == distinctNationCount(right)
                && left.stream().allMatch(claim -> containsNation(right, claim.nationId()));
    }

    /**
     * Counts case-insensitively distinct nation ids by checking each entry against all earlier
     * entries, which takes quadratic time but allocates nothing.
     */
    private static int distinctNationCount(List<ClaimRecord> claims) {
        int count = 0;
        for (int index = 0; index < claims.size(); index++) {
            String nationId = claims.get(index).nationId();
            boolean appearedEarlier = false;
            for (int previous = 0; previous < index; previous++) {
                if (claims.get(previous).nationId().equalsIgnoreCase(nationId)) {
                    appearedEarlier = true;
                    break;
                }
            }
            if (!appearedEarlier) {
                count++;
            }
        }
        return count;
    }

    private static boolean containsNation(List<ClaimRecord> claims, String nationId) {
        return claims.stream().anyMatch(claim -> claim.nationId().equalsIgnoreCase(nationId));
    }

    private void renderClaimLabels(
            GuiGraphics graphics,
            MapProjection projection,
            Map<ChunkKey, List<ClaimRecord>> claimsByChunk) {
        graphics.m_280168_().m_85836_();
        try {
            List<Rect> occupied = new ArrayList<>();
            Font font = Minecraft.m_91087_().f_91062_;
            // Regions come sorted largest first, so bigger regions claim label space before
            // smaller ones in the occupied list.
            for (ClaimRegion region : cachedClaimRegions(claimsByChunk, projection.dimension())) {
                int textWidth = font.m_92895_(region.label());
                // Converts the region's inclusive chunk bounds to blocks by multiplying by 16.
                // maxChunk + 1 reaches the far edge of the last chunk. floor and ceil widen the
                // box to whole pixels before it is clamped to the view.
                Rect bounds = new Rect(
                                (int) Math.floor(projection.screenXForBlock(region.minChunkX() * 16.0D)),
                                (int) Math.floor(projection.screenYForBlock(region.minChunkZ() * 16.0D)),
                                (int) Math.ceil(projection.screenXForBlock((region.maxChunkX() + 1) * 16.0D)),
                                (int) Math.ceil(projection.screenYForBlock((region.maxChunkZ() + 1) * 16.0D)))
                        .clamp(projection);
                // Skips the region when the label plus padding (4 px left and right, 3 px top and
                // bottom) does not fit in the visible part of its box.
                if (!bounds.visible() || textWidth + 8 > bounds.right() - bounds.left()
                        || font.f_92710_ + 6 > bounds.bottom() - bounds.top()) {
                    continue;
                }
                int minX = bounds.left() + 4;
                int maxX = bounds.right() - textWidth - 4;
                int minY = bounds.top() + 3;
                int maxY = bounds.bottom() - font.f_92710_ - 3;
                // Centres the label on the region's centroid, then keeps it inside the padded box.
                // The fit check above guarantees minX <= maxX and minY <= maxY.
                int labelX = clamp(projection.xForBlock(region.centerBlockX()) - textWidth / 2, minX, maxX);
                int labelY = clamp(projection.yForBlock(region.centerBlockZ()) - font.f_92710_ / 2, minY, maxY);
                // Hit box padded by 2 px sideways and 1 px vertically, so neighbouring labels keep
                // a small gap.
                Rect labelBounds = new Rect(
                        labelX - 2,
                        labelY - 1,
                        labelX + textWidth + 2,
                        labelY + font.f_92710_ + 1);
                if (intersectsAny(labelBounds, occupied)) {
                    continue;
                }
                graphics.m_280056_(font, region.label(), labelX, labelY, 0xb8e3e7ea, true);
                occupied.add(labelBounds);
            }
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * Clears every cached dimension when a new map instance arrives, then computes and stores the
     * regions for the requested dimension only on first use.
     */
    private List<ClaimRegion> cachedClaimRegions(
            Map<ChunkKey, List<ClaimRecord>> claimsByChunk,
            String dimension) {
        if (cachedClaimSource != claimsByChunk) {
            cachedClaimSource = claimsByChunk;
            cachedClaimRegions.clear();
        }
        return cachedClaimRegions.computeIfAbsent(dimension, key -> claimRegions(claimsByChunk, key));
    }

    /**
     * Groups chunks by their owner set, then splits each group into 4-connected pieces by
     * breadth-first flood fill; each piece becomes one region. The owner key joins the sorted
     * lowercase ids with a NUL character, so owners a and b give "a\0b" whatever order the claims
     * arrive in. The result is sorted by chunk count, descending, and returned unmodifiable.
     */
    static List<ClaimRegion> claimRegions(
            Map<ChunkKey, List<ClaimRecord>> claimsByChunk,
            String dimension) {
        Map<String, List<ChunkKey>> chunksByOwners = new LinkedHashMap<>();
        Map<String, List<ClaimOwner>> ownersByKey = new LinkedHashMap<>();
        for (Map.Entry<ChunkKey, List<ClaimRecord>> entry : claimsByChunk.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)) {
                continue;
            }
            List<ClaimOwner> owners = claimOwners(entry.getValue());
            // Chunks whose claims all have town: ids have no owners and produce no region or
            // label.
            if (owners.isEmpty()) {
                continue;
            }
            // orElse is never reached here, because owners is non-empty at this point.
            String key = owners.stream()
                    .map(ClaimOwner::id)
                    .reduce((left, right) -> left + '\0' + right)
                    .orElse("");
            chunksByOwners.computeIfAbsent(key, ignored -> new ArrayList<>()).add(entry.getKey());
            // The owner list of the first chunk seen with a key supplies the display names for
            // every region with that key.
            ownersByKey.putIfAbsent(key, owners);
        }
        List<ClaimRegion> regions = new ArrayList<>();
        for (Map.Entry<String, List<ChunkKey>> entry : chunksByOwners.entrySet()) {
            // Insertion order keeps the choice of start chunk, and so the region order before
            // sorting, deterministic.
            Set<ChunkKey> remaining = new LinkedHashSet<>(entry.getValue());
            while (!remaining.isEmpty()) {
                ChunkKey start = remaining.iterator().next();
                remaining.remove(start);
                ArrayDeque<ChunkKey> pending = new ArrayDeque<>();
                pending.add(start);
                List<ChunkKey> component = new ArrayList<>();
                while (!pending.isEmpty()) {
                    ChunkKey chunk = pending.removeFirst();
                    component.add(chunk);
                    // Only the four side neighbours count, so chunks touching diagonally form
                    // separate regions.
                    for (ChunkKey neighbor : List.of(
                            new ChunkKey(dimension, chunk.chunkX() - 1, chunk.chunkZ()),
                            new ChunkKey(dimension, chunk.chunkX() + 1, chunk.chunkZ()),
                            new ChunkKey(dimension, chunk.chunkX(), chunk.chunkZ() - 1),
                            new ChunkKey(dimension, chunk.chunkX(), chunk.chunkZ() + 1))) {
                        // remove succeeds only the first time, so each chunk is queued once and
                        // ends up in exactly one component.
                        if (remaining.remove(neighbor)) {
                            pending.addLast(neighbor);
                        }
                    }
                }
                regions.add(toClaimRegion(component, ownersByKey.get(entry.getKey())));
            }
        }
        // List.sort is stable, so regions of equal size keep their discovery order.
        regions.sort(Comparator.comparingInt(ClaimRegion::chunkCount).reversed());
        return List.copyOf(regions);
    }

    /**
     * Lowercases each nation id, drops ids starting with town:, and keeps the first name seen per
     * id. A blank name falls back to the raw id. The result is sorted by id so owner keys are
     * canonical.
     */
    private static List<ClaimOwner> claimOwners(List<ClaimRecord> claims) {
        Map<String, ClaimOwner> owners = new LinkedHashMap<>();
        for (ClaimRecord claim : claims) {
            String id = claim.nationId().toLowerCase(Locale.ROOT);
            if (id.startsWith("town:")) {
                continue;
            }
            String name = claim.nationName().isBlank() ? claim.nationId() : claim.nationName();
            owners.putIfAbsent(id, new ClaimOwner(id, name));
        }
        List<ClaimOwner> sorted = new ArrayList<>(owners.values());
        sorted.sort(Comparator.comparing(ClaimOwner::id));
        return List.copyOf(sorted);
    }

    /**
     * Computes the inclusive chunk bounding box and the mean chunk position. The centre is mean ×
     * 16 + 8 blocks. Example: chunks (0,0) and (1,0) give a mean x of 0.5, so centreX is 0.5 × 16
     * + 8 = 16 and centreZ is 8. The totals are long to avoid int overflow. The list must be
     * non-empty, which the flood fill guarantees because every component contains its start chunk.
     */
    private static ClaimRegion toClaimRegion(List<ChunkKey> chunks, List<ClaimOwner> owners) {
        int minChunkX = Integer.MAX_VALUE;
        int minChunkZ = Integer.MAX_VALUE;
        int maxChunkX = Integer.MIN_VALUE;
        int maxChunkZ = Integer.MIN_VALUE;
        long chunkXTotal = 0L;
        long chunkZTotal = 0L;
        for (ChunkKey chunk : chunks) {
            minChunkX = Math.min(minChunkX, chunk.chunkX());
            minChunkZ = Math.min(minChunkZ, chunk.chunkZ());
            maxChunkX = Math.max(maxChunkX, chunk.chunkX());
            maxChunkZ = Math.max(maxChunkZ, chunk.chunkZ());
            chunkXTotal += chunk.chunkX();
            chunkZTotal += chunk.chunkZ();
        }
        // Owner names are joined with " / " in id order, e.g. "Alpha / Beta".
        String label = String.join(" / ", owners.stream().map(ClaimOwner::name).toList());
        double centerBlockX = (double) chunkXTotal / chunks.size() * 16.0D + 8.0D;
        double centerBlockZ = (double) chunkZTotal / chunks.size() * 16.0D + 8.0D;
        return new ClaimRegion(
                label,
                chunks.size(),
                minChunkX,
                minChunkZ,
                maxChunkX,
                maxChunkZ,
                centerBlockX,
                centerBlockZ);
    }

    private record ClaimOwner(String id, String name) {
    }

    /**
     * Label text, chunk count, inclusive chunk bounds and centroid block coordinates of one
     * connected area with a single owner set.
     */
    record ClaimRegion(
            String label,
            int chunkCount,
            int minChunkX,
            int minChunkZ,
            int maxChunkX,
            int maxChunkZ,
            double centerBlockX,
            double centerBlockZ) {
    }

    /**
     * When minimum exceeds maximum the result is minimum: clamp(5, 10, 3) returns 10.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Overlays each queued claim edit in this dimension, translucent green for ADD and red for any
     * other action, with a white 1 px border.
     */
    private void renderPendingClaims(GuiGraphics graphics, MapProjection projection) {
        for (ClaimEdit edit : editorState.pendingClaims()) {
            if (!edit.chunk().dimension().equals(projection.dimension())) {
                continue;
            }
            Rect rect = projection.chunkRect(edit.chunk()).clamp(projection);
            int color = edit.action() == EditAction.ADD ? 0x8829e07a : 0x88e05252;
            graphics.m_280509_(rect.left(), rect.top(), rect.right(), rect.bottom(), color);
            drawBorder(graphics, rect, 0xccffffff);
        }
    }

    /**
     * Collects every stroke into one batch so that all borders draw before any centre line.
     * Otherwise a later road's border would paint over an earlier road's fill where roads cross.
     * Saved roads are skipped when deleted and replaced by their edited version. Pending roads and
     * the road being drawn follow.
     */
    private void renderRoads(GuiGraphics graphics, MapProjection projection) {
        RoadStrokeBatch batch = new RoadStrokeBatch(projection);
        for (RoadRecord sourceRoad : mapState.roadsInDimension(projection.dimension())) {
            if (editorState.roadDeleted(sourceRoad.id())) {
                continue;
            }
            RoadRecord road = editorState.modifiedRoad(sourceRoad.id()).orElse(sourceRoad);
            // The zoom threshold applies only to saved roads; pending and in-progress roads are
            // always drawn.
            if (road.type().minimumZoomLevel() > projection.zoomLevel()) {
                continue;
            }
            addRoadRecord(batch, road);
        }
        for (RoadRecord road : editorState.pendingRoads()) {
            if (road.dimension().equals(projection.dimension())) {
                addRoadRecord(batch, road);
            }
        }
        List<RoadPoint> points = editorState.pendingRoadPoints();
        boolean activeRoadVisible = editorState.activeRoadDimension().equals(projection.dimension());
        // Needs two points because addPath discards shorter paths. The in-progress road gets a
        // white border to set it apart.
        if (activeRoadVisible && points.size() >= 2) {
            RoadType type = editorState.activeRoadType();
            batch.addRoad(
                    points,
                    editorState.activeRoadCurvedMode(),
                    0xffffffff,
                    type.color(),
                    roadStroke(type, projection.pixelsPerBlock(), true),
                    roadStroke(type, projection.pixelsPerBlock(), false));
        }
        batch.render(graphics);
        // Handles are drawn after the batch so they sit on top of the road strokes.
        renderSelectedRoadHandles(graphics, projection);
        // A lone first point cannot form a stroke, so it is shown as a 5 px white square centred
        // on the point.
        if (activeRoadVisible && points.size() < 2) {
            for (RoadPoint point : points) {
                int x = projection.xForBlock(point.blockX());
                int y = projection.yForBlock(point.blockZ());
                graphics.m_280509_(x - 2, y - 2, x + 3, y + 3, 0xffffffff);
            }
        }
    }

    /**
     * Runs only in roads mode with the edit tool active and a selected road in this dimension. It
     * highlights the selected segment, draws start-control-end guide lines for curved roads, and
     * then draws a handle on every point.
     */
    private void renderSelectedRoadHandles(GuiGraphics graphics, MapProjection projection) {
        if (editorState.mode() != ClientEditorMode.ROADS || editorState.roadTool() != RoadEditorTool.EDIT) {
            return;
        }
        RoadRecord road = editorState.selectedRoad()
                .filter(selected -> selected.dimension().equals(projection.dimension()))
                .orElse(null);
        if (road == null) {
            return;
        }
        int selectedSegment = editorState.selectedRoadSegment();
        // A negative or out-of-range segment index means nothing is highlighted.
        if (selectedSegment >= 0 && selectedSegment < RoadGeometry.segmentCount(road.points(), road.curved())) {
            RoadStrokeBatch selection = new RoadStrokeBatch(projection);
            selection.addSelection(RoadGeometry.segmentPoints(road.points(), road.curved(), selectedSegment), road.curved());
            selection.render(graphics);
        }
        if (road.curved()) {
            RoadStrokeBatch guides = new RoadStrokeBatch(projection);
            for (int segment = 0; segment < RoadGeometry.curveSegmentCount(road.points()); segment++) {
                guides.addGuide(List.of(
                        RoadGeometry.curveStart(road.points(), segment),
                        RoadGeometry.curveControl(road.points(), segment),
                        RoadGeometry.curveEnd(road.points(), segment)));
            }
            guides.render(graphics);
        }
        for (int index = 0; index < road.points().size(); index++) {
            RoadPoint point = road.points().get(index);
            int x = projection.xForBlock(point.blockX());
            int y = projection.yForBlock(point.blockZ());
            // Curve control points sit at even indices after the first point
            boolean control = road.curved() && index > 0 && (index & 1) == 0;
            // The point being edited gets a white border; the others get a dark one.
            boolean active = index == editorState.selectedRoadPoint();
            if (control) {
                drawDiamondHandle(graphics, x, y, active ? 0xffffffff : 0xff252d32, 0xffe4ba28);
            } else {
                drawSquareHandle(graphics, x, y, active ? 0xffffffff : 0xff252d32, 0xff78c8ba);
            }
        }
    }

    /**
     * Draws a 9×9 border square with a 5×5 fill on top, both centred on (x, y).
     */
    private void drawSquareHandle(GuiGraphics graphics, int x, int y, int border, int fill) {
        graphics.m_280509_(x - 4, y - 4, x + 5, y + 5, border);
        graphics.m_280509_(x - 2, y - 2, x + 3, y + 3, fill);
    }

    /**
     * Builds diamonds row by row, with a half-width of 4 - |deltaY|, so row widths run 1, 3, 5, 7,
     * 9, 7, 5, 3, 1. The fill uses the same scheme with radius 2.
     */
    private void drawDiamondHandle(GuiGraphics graphics, int x, int y, int border, int fill) {
        for (int deltaY = -4; deltaY <= 4; deltaY++) {
            int halfWidth = 4 - Math.abs(deltaY);
            graphics.m_280509_(x - halfWidth, y + deltaY, x + halfWidth + 1, y + deltaY + 1, border);
        }
        for (int deltaY = -2; deltaY <= 2; deltaY++) {
            int halfWidth = 2 - Math.abs(deltaY);
            graphics.m_280509_(x - halfWidth, y + deltaY, x + halfWidth + 1, y + deltaY + 1, fill);
        }
    }

    /**
     * Saved and pending roads take their border and fill colours from their type.
     */
    private void addRoadRecord(RoadStrokeBatch batch, RoadRecord road) {
        RoadType type = road.type();
        batch.addRoad(
                road.points(),
                road.curved(),
                type.borderColor(),
                type.color(),
                roadStroke(type, batch.projection().pixelsPerBlock(), true),
                roadStroke(type, batch.projection().pixelsPerBlock(), false));
    }

    /**
     * Width in blocks (the border adds one block on each side) is scaled by pixels per block, then
     * clamped between 1 px and the type's cap. Opacity is the squared projected width, capped at
     * 1, so roads thinner than a pixel fade out. Example: width 1 at 0.5 px per block gives a
     * projected 0.5, a raster width of 1 and opacity 0.25. The border is 3 blocks, giving 1.5 px
     * at full opacity.
     */
    static RoadStroke roadStroke(RoadType type, double pixelsPerBlock, boolean border) {
        if (!Double.isFinite(pixelsPerBlock) || pixelsPerBlock <= 0.0D) {
            // Zero opacity makes addPath drop the stroke, so a broken scale draws no roads.
            return new RoadStroke(1.0F, 0.0F);
        }
        double worldWidth = type.lineWidth() + (border ? 2.0D : 0.0D);
        double projectedWidth = worldWidth * pixelsPerBlock;
        float maximumWidth = maximumRoadWidth(type) + (border ? 2.0F : 0.0F);
        float rasterWidth = (float) Math.min(maximumWidth, Math.max(1.0D, projectedWidth));
        float opacity = (float) Math.min(1.0D, projectedWidth * projectedWidth);
        return new RoadStroke(rasterWidth, opacity);
    }

    /**
     * Pixel caps per road type; the border cap is 2 px more.
     */
    private static float maximumRoadWidth(RoadType type) {
        return switch (type) {
            case MAIN -> 6.0F;
            case SIDE -> 4.0F;
            case OFFROAD -> 2.0F;
        };
    }

    /**
     * Scales only the alpha byte and keeps RGB. Example: alpha 255 at opacity 0.25 gives 63.75,
     * which rounds to 64.
     */
    private static int withOpacity(int color, float opacity) {
        int sourceAlpha = color >>> 24;
        int alpha = Math.max(0, Math.min(255, Math.round(sourceAlpha * opacity)));
        return (alpha << 24) | (color & 0x00ffffff);
    }

    record RoadStroke(float width, float opacity) {
    }

    /**
     * Holds projected paths in two lists. render draws every border path, then every line path,
     * each list in one vertex pass. Guides and selections go only into lines.
     */
    private static final class RoadStrokeBatch {
        private final MapProjection projection;
        private final List<StrokePath> borders = new ArrayList<>();
        private final List<StrokePath> lines = new ArrayList<>();

        private RoadStrokeBatch(MapProjection projection) {
            this.projection = projection;
        }

        private MapProjection projection() {
            return projection;
        }

        private void addRoad(
                List<RoadPoint> points,
                boolean curved,
                int borderColor,
                int lineColor,
                RoadStroke borderStroke,
                RoadStroke lineStroke) {
            addPath(borders, points, curved, borderColor, borderStroke);
            addPath(lines, points, curved, lineColor, lineStroke);
        }

        private void addGuide(List<RoadPoint> points) {
            addPath(lines, points, false, 0x88ffffff, new RoadStroke(1.0F, 1.0F));
        }

        private void addSelection(List<RoadPoint> points, boolean curved) {
            addPath(lines, points, curved, 0xe8ffffff, new RoadStroke(2.0F, 1.0F));
        }

        /**
         * Rejects paths with fewer than two points, zero opacity, or an alpha that rounds to 0. It
         * then samples the path, projects the points to screen doubles, drops consecutive
         * near-duplicate points and culls paths fully outside the view.
         */
        private void addPath(
                List<StrokePath> target,
                List<RoadPoint> points,
                boolean curved,
                int color,
                RoadStroke stroke) {
            if (points.size() < 2 || stroke.opacity() <= 0.0F) {
                return;
            }
            int renderedColor = withOpacity(color, stroke.opacity());
            if ((renderedColor >>> 24) == 0) {
                return;
            }
            List<RoadPoint> sampled = RoadGeometry.sampledPath(points, curved, CURVE_SEGMENTS);
            List<ScreenPoint> screenPoints = new ArrayList<>(sampled.size());
            for (RoadPoint point : sampled) {
                ScreenPoint screenPoint = new ScreenPoint(
                        projection.screenXForBlock(point.blockX()),
                        projection.screenYForBlock(point.blockZ()));
                // Dropping points closer than 1e-6 px avoids zero-length segments, whose direction
                // would be undefined in emitPath.
                if (screenPoints.isEmpty() || screenPoints.get(screenPoints.size() - 1).distanceTo(screenPoint) >= 1.0E-6D) {
                    screenPoints.add(screenPoint);
                }
            }
            // Deduplication can leave fewer than two points, for example when the whole road
            // projects onto one pixel.
            if (screenPoints.size() >= 2 && intersectsViewport(screenPoints, stroke.width())) {
                target.add(new StrokePath(List.copyOf(screenPoints), stroke.width(), renderedColor));
            }
        }

        /**
         * Tests the path's bounding box against the view, widened by 1.5 × stroke width. That
         * exceeds the largest miter offset emitPath produces (2.5 × half width), so partly visible
         * strokes are never culled.
         */
        private boolean intersectsViewport(List<ScreenPoint> points, float width) {
            double minimumX = Double.POSITIVE_INFINITY;
            double minimumY = Double.POSITIVE_INFINITY;
            double maximumX = Double.NEGATIVE_INFINITY;
            double maximumY = Double.NEGATIVE_INFINITY;
            for (ScreenPoint point : points) {
                minimumX = Math.min(minimumX, point.x());
                minimumY = Math.min(minimumY, point.y());
                maximumX = Math.max(maximumX, point.x());
                maximumY = Math.max(maximumY, point.y());
            }
            double margin = width * 1.5D;
            return maximumX + margin >= projection.left()
                    && minimumX - margin <= projection.right()
                    && maximumY + margin >= projection.top()
                    && minimumY - margin <= projection.bottom();
        }

        private void render(GuiGraphics graphics) {
            renderSegments(graphics, borders);
            renderSegments(graphics, lines);
        }

        /**
         * Takes the current pose matrix and one vertex consumer, streams every path in the list
         * into it, then finishes the list with a single call on graphics.
         */
        private void renderSegments(GuiGraphics graphics, List<StrokePath> paths) {
            if (paths.isEmpty()) {
                return;
            }
            Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
            VertexConsumer vertices = graphics.m_280091_().m_6299_(RenderType.m_285907_());
            for (StrokePath path : paths) {
                emitPath(vertices, matrix, path);
            }
            graphics.m_280262_();
        }

        /**
         * Offsets each point sideways along the miter, the bisector of the normals of its two
         * segments. The length is scaled so the stroke keeps its half width across both segments.
         * Endpoints use their only segment. Each consecutive pair of points then emits one quad:
         * left[i+1], right[i+1], right[i], left[i].
         */
        private void emitPath(VertexConsumer vertices, Matrix4f matrix, StrokePath path) {
            List<ScreenPoint> points = path.points();
            ScreenPoint[] left = new ScreenPoint[points.size()];
            ScreenPoint[] right = new ScreenPoint[points.size()];
            double halfWidth = path.width() / 2.0D;
            for (int index = 0; index < points.size(); index++) {
                ScreenPoint previousDirection = index == 0
                        ? points.get(1).subtract(points.get(0)).normalized()
                        : points.get(index).subtract(points.get(index - 1)).normalized();
                ScreenPoint nextDirection = index == points.size() - 1
                        ? previousDirection
                        : points.get(index + 1).subtract(points.get(index)).normalized();
                ScreenPoint previousNormal = previousDirection.perpendicular();
                ScreenPoint nextNormal = nextDirection.perpendicular();
                ScreenPoint miter = previousNormal.add(nextNormal);
                // A full reversal makes the two normals cancel out, so the next segment's normal
                // is used instead of normalizing a zero vector.
                if (miter.length() < 1.0E-6D) {
                    miter = nextNormal;
                } else {
                    miter = miter.normalized();
                }
                // The dot of the unit miter with the normal is the cosine of half the turn. For a
                // 90° turn that is about 0.707, giving about 1.41 × half width. The floor of 0.25
                // and the cap of 2.5 × half width keep sharp turns from producing long spikes.
                double denominator = Math.max(0.25D, Math.abs(miter.dot(nextNormal)));
                double miterLength = Math.min(halfWidth / denominator, halfWidth * 2.5D);
                ScreenPoint offset = miter.scale(miterLength);
                left[index] = points.get(index).add(offset);
                right[index] = points.get(index).subtract(offset);
            }
            for (int index = 0; index < points.size() - 1; index++) {
                vertex(vertices, matrix, left[index + 1], path.color());
                vertex(vertices, matrix, right[index + 1], path.color());
                vertex(vertices, matrix, right[index], path.color());
                vertex(vertices, matrix, left[index], path.color());
            }
        }

        /**
         * Unpacks the ARGB int into red, green, blue and alpha channels from 0 to 255 and attaches
         * them to the transformed position.
         */
        private void vertex(VertexConsumer vertices, Matrix4f matrix, ScreenPoint point, int color) {
            vertices.m_252986_(matrix, (float) point.x(), (float) point.y(), 0.0F)
                    .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, color >>> 24)
                    .m_5752_();
        }
    }

    private record StrokePath(List<ScreenPoint> points, float width, int color) {
    }

    /**
     * Small 2D vector in screen pixels, used by the miter maths in emitPath.
     */
    private record ScreenPoint(double x, double y) {
        private ScreenPoint add(ScreenPoint other) {
            return new ScreenPoint(x + other.x, y + other.y);
        }

        private ScreenPoint subtract(ScreenPoint other) {
            return new ScreenPoint(x - other.x, y - other.y);
        }

        private ScreenPoint scale(double factor) {
            return new ScreenPoint(x * factor, y * factor);
        }

        private ScreenPoint normalized() {
            double length = length();
            // A near-zero vector normalizes to (1, 0) instead of producing NaN.
            return length < 1.0E-6D ? new ScreenPoint(1.0D, 0.0D) : scale(1.0D / length);
        }

        /**
         * Rotates the vector 90° to give the segment normal.
         */
        private ScreenPoint perpendicular() {
            return new ScreenPoint(-y, x);
        }

        private double dot(ScreenPoint other) {
            return x * other.x + y * other.y;
        }

        private double length() {
            return Math.hypot(x, y);
        }

        private double distanceTo(ScreenPoint other) {
            return subtract(other).length();
        }
    }

    /**
     * For each town: cull by marker radius, draw the star, then try to place a name label. Labels
     * are skipped at zoom level 0 except for capitals. A label goes right of the star, or left
     * when it would cross the right edge. It is dropped if it would be cut off by the view or
     * overlap an earlier label.
     */
    private void renderTownMarkers(GuiGraphics graphics, MapProjection projection) {
        graphics.m_280168_().m_85836_();
        try {
            List<Rect> labels = new ArrayList<>();
            Font font = Minecraft.m_91087_().f_91062_;
            for (TownMarker town : mapState.townsInDimension(projection.dimension())) {
                int x = projection.xForBlock(town.blockX());
                int y = projection.yForBlock(town.blockZ());
                float markerScale = townMarkerScale(projection.pixelsPerBlock());
                // The radius never drops below 6 px; at scale 1.2 it is ceil(7.2) = 8.
                int markerRadius = Math.max(6, (int) Math.ceil(6.0F * markerScale));
                if (x < projection.left() - markerRadius
                        || x > projection.right() + markerRadius
                        || y < projection.top() - markerRadius
                        || y > projection.bottom() + markerRadius) {
                    continue;
                }
                drawTownStar(graphics, x, y, town.color(), town.capital(), markerScale);
                if (projection.zoomLevel() == 0 && !town.capital()) {
                    continue;
                }
                int labelWidth = font.m_92895_(town.name());
                int labelX = x + markerRadius + 3;
                if (labelX + labelWidth + 3 > projection.right()) {
                    labelX = x - labelWidth - markerRadius - 3;
                }
                int labelY = y - 5;
                Rect label = new Rect(labelX - 2, labelY - 2, labelX + labelWidth + 3, labelY + font.f_92710_ + 2);
                // A label that clamping would change is not fully inside the view, so it is
                // skipped rather than drawn truncated.
                if (!label.clamp(projection).equals(label) || intersectsAny(label, labels)) {
                    continue;
                }
                graphics.m_280509_(label.left(), label.top(), label.right(), label.bottom(), 0xd012171c);
                graphics.m_280056_(font, town.name(), labelX, labelY, 0xff_ffffff, true);
                labels.add(label);
            }
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * Translates to the town and scales by markerScale, so the glyph offsets stay in unscaled font
     * units. Four copies shifted 1 px in each direction form an outline (gold for capitals), and
     * the town colour, forced opaque, goes on top.
     */
    private void drawTownStar(
            GuiGraphics graphics,
            int centerX,
            int centerY,
            int color,
            boolean capital,
            float markerScale) {
        Font font = Minecraft.m_91087_().f_91062_;
        int left = -font.m_92895_(TOWN_STAR) / 2;
        int top = -font.f_92710_ / 2;
        int outline = capital ? 0xffffd166 : 0xffe8edf0;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(centerX, centerY, 0.0D);
        graphics.m_280168_().m_85841_(markerScale, markerScale, 1.0F);
        try {
            graphics.m_280056_(font, TOWN_STAR, left - 1, top, outline, false);
            graphics.m_280056_(font, TOWN_STAR, left + 1, top, outline, false);
            graphics.m_280056_(font, TOWN_STAR, left, top - 1, outline, false);
            graphics.m_280056_(font, TOWN_STAR, left, top + 1, outline, false);
            graphics.m_280056_(font, TOWN_STAR, left, top, 0xff_000000 | (color & 0x00_ffffff), false);
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * Scale is 0.85 + 0.18 × log2(1 + pixels per block), clamped to [0.85, 1.20]. At 1 px per
     * block this gives 1.03. At 3 px per block it gives 1.21, which clamps to 1.20. A non-finite
     * or non-positive input returns 1.
     */
    static float townMarkerScale(double pixelsPerBlock) {
        if (!Double.isFinite(pixelsPerBlock) || pixelsPerBlock <= 0.0D) {
            return 1.0F;
        }
        double scale = 0.85D + 0.18D * Math.log1p(pixelsPerBlock) / Math.log(2.0D);
        return (float) Math.max(0.85D, Math.min(1.20D, scale));
    }

    /**
     * Strict comparisons mean rectangles that only share an edge do not count as overlapping.
     */
    private boolean intersectsAny(Rect candidate, List<Rect> existing) {
        return existing.stream().anyMatch(rect -> candidate.left() < rect.right()
                && candidate.right() > rect.left()
                && candidate.top() < rect.bottom()
                && candidate.bottom() > rect.top());
    }

    /**
     * A claim tooltip takes priority and ends the method. Otherwise the first town within 6 px on
     * both axes gets a tooltip, checked in list order.
     */
    private void renderHover(GuiGraphics graphics, MapProjection projection, int mouseX, int mouseY) {
        if (!projection.contains(mouseX, mouseY)) {
            return;
        }
        ChunkKey chunk = projection.chunkAt(mouseX, mouseY);
        List<ClaimRecord> claims = mapState.claimsByChunk().getOrDefault(chunk, List.of());
        // The claim tooltip follows only the user toggle, not the claims editor mode that forces
        // the claims layer on.
        Optional<String> claimHoverText = claimHoverText(toggles.showClaims(), claims);
        if (claimHoverText.isPresent()) {
            graphics.m_280557_(Minecraft.m_91087_().f_91062_, Component.m_237113_(claimHoverText.get()), mouseX, mouseY);
            return;
        }
        if (!toggles.showMarkers()) {
            return;
        }
        for (TownMarker town : mapState.townsInDimension(projection.dimension())) {
            int x = projection.xForBlock(town.blockX());
            int y = projection.yForBlock(town.blockZ());
            if (Math.abs(x - mouseX) <= 6 && Math.abs(y - mouseY) <= 6) {
                graphics.m_280557_(
                        Minecraft.m_91087_().f_91062_,
                        Component.m_237113_(townHoverText(true, town).orElseThrow()),
                        mouseX,
                        mouseY);
                break;
            }
        }
    }

    /**
     * Empty for hidden claims or a null or empty list. Names are de-duplicated by exact text, but
     * the prefix counts records. Two records both named X give "Contested: X".
     */
    static Optional<String> claimHoverText(boolean claimsVisible, List<ClaimRecord> claims) {
        if (!claimsVisible || claims == null || claims.isEmpty()) {
            return Optional.empty();
        }
        String owners = String.join(" / ", claims.stream().map(ClaimRecord::nationName).distinct().toList());
        String prefix = claims.size() > 1 ? "Contested: " : "Claim: ";
        return Optional.of(prefix + owners);
    }

    /**
     * Gives "Capital: " or "Town: ", then the name, then the nation, using "No nation" when the
     * nation name is blank.
     */
    static Optional<String> townHoverText(boolean townsVisible, TownMarker town) {
        if (!townsVisible || town == null) {
            return Optional.empty();
        }
        String label = town.capital() ? "Capital: " : "Town: ";
        String nation = town.nationName().isBlank() ? "No nation" : town.nationName();
        return Optional.of(label + town.name() + ", " + nation);
    }

    /**
     * Draws the four 1 px edges inside the rectangle, so the border never extends beyond it.
     */
    private void drawBorder(GuiGraphics graphics, Rect rect, int color) {
        graphics.m_280509_(rect.left(), rect.top(), rect.right(), rect.top() + 1, color);
        graphics.m_280509_(rect.left(), rect.bottom() - 1, rect.right(), rect.bottom(), color);
        graphics.m_280509_(rect.left(), rect.top(), rect.left() + 1, rect.bottom(), color);
        graphics.m_280509_(rect.right() - 1, rect.top(), rect.right(), rect.bottom(), color);
    }
}
