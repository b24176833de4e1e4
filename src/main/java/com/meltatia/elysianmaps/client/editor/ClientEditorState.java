/*
 * Holds the client side of a map editing session for chunk claims and roads, from the first click
 * until the server answers. Mouse handlers turn clicks and drags into pending claim edits, new
 * roads, changed roads and deleted roads. Each of these edits pushes a change record onto the undo
 * stack for its mode and clears that mode's redo stack. Saved roads come from the road provider
 * for each dimension, and modifiedRoads and deletedRoads are laid over them by road id. save packs
 * the pending data into one packet and marks it in flight, which blocks nearly every mutator until
 * acceptClaimResult or acceptRoadResult clears the mark.
 */
package com.meltatia.elysianmaps.client.editor;

import com.meltatia.elysianmaps.client.render.MapProjection;
import com.meltatia.elysianmaps.common.MapDataLimits;
import com.meltatia.elysianmaps.common.model.ChunkKey;
import com.meltatia.elysianmaps.common.model.ClaimEdit;
import com.meltatia.elysianmaps.common.model.EditAction;
import com.meltatia.elysianmaps.common.model.RoadOwnerType;
import com.meltatia.elysianmaps.common.model.RoadPoint;
import com.meltatia.elysianmaps.common.model.RoadRecord;
import com.meltatia.elysianmaps.common.model.RoadType;
import com.meltatia.elysianmaps.common.network.ClaimEditPacket;
import com.meltatia.elysianmaps.common.network.MeltatiaNetwork;
import com.meltatia.elysianmaps.common.network.RoadEditPacket;
import com.meltatia.elysianmaps.common.util.RoadGeometry;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

public final class ClientEditorState {
   private static final String DEFAULT_DIMENSION = "minecraft:overworld";
   /**
    * Compared with distances measured between projected screen coordinates. A road point or road
    * line only counts as hit when it is strictly closer than this.
    */
   private static final double ROAD_SELECTION_RADIUS = 7.0;
   /**
    * Receives the claim or road packet built by save. An exception it throws goes back to the
    * caller of save.
    */
   private final Consumer<Object> packetSender;
   /**
    * Maps a dimension id to the saved roads shown in it. The default constructors supply one that
    * always returns an empty list.
    */
   private final Function<String, List<RoadRecord>> roadProvider;
   private ClientEditorMode mode = ClientEditorMode.NONE;
   /**
    * Names the mode whose packet is waiting for a server answer, or NONE. awaitingResult reads it,
    * and most mutators do nothing while it is set.
    */
   private ClientEditorMode inFlightMode = ClientEditorMode.NONE;
   private EditAction claimAction = EditAction.ADD;
   private RoadEditorTool roadTool = RoadEditorTool.DRAW;
   private RoadType roadType = RoadType.MAIN;
   private boolean curvedRoadMode;
   /**
    * These fields describe the road being drawn. They are captured when its first point is placed,
    * and a null activeRoadType means no road is in progress.
    */
   private String activeRoadDimension = DEFAULT_DIMENSION;
   private RoadType activeRoadType;
   private boolean activeRoadCurved;
   private UUID activeRoadId;
   private Instant activeRoadUpdatedAt;
   /**
    * Keyed by chunk, so each chunk holds at most one pending edit. Insertion order is kept for the
    * list sent in the packet.
    */
   private final Map<ChunkKey, ClaimEdit> pendingClaims = new LinkedHashMap<>();
   private final List<RoadRecord> pendingRoads = new ArrayList<>();
   /**
    * Edited copies of saved roads, keyed by road id. Lookups and hit tests prefer them over the
    * provider's version.
    */
   private final Map<UUID, RoadRecord> modifiedRoads = new LinkedHashMap<>();
   /**
    * Ids of saved roads marked for deletion. They are hidden from selection and hit tests until
    * saved or undone.
    */
   private final Set<UUID> deletedRoads = new LinkedHashSet<>();
   private final Deque<RoadPoint> activeRoadPoints = new ArrayDeque<>();
   /**
    * Both histories use push and poll on the head, so the newest change is always taken first.
    */
   private final Deque<ClaimChange> claimUndoStack = new ArrayDeque<>();
   private final Deque<ClaimChange> claimRedoStack = new ArrayDeque<>();
   private final Deque<RoadChange> roadUndoStack = new ArrayDeque<>();
   private final Deque<RoadChange> roadRedoStack = new ArrayDeque<>();
   private UUID selectedRoadId;
   private String selectedRoadDimension = DEFAULT_DIMENSION;
   /**
    * The value -1 means no segment is selected, and draggedRoadPoint uses -1 the same way for "not
    * dragging".
    */
   private int selectedRoadSegment = -1;
   private int draggedRoadPoint = -1;
   /**
    * Snapshot of the road as it was when the drag began, together with whether an overlay copy
    * already existed. finishRoadPointDrag uses both to record the drag as one undo step or roll it
    * back.
    */
   private RoadRecord dragStartRoad;
   private boolean dragStartWasModified;

   /**
    * Sends through the mod network and sees no saved roads, so road selection can never find
    * anything.
    */
   public ClientEditorState() {
      this(dimension -> List.of(), MeltatiaNetwork::sendToServer);
   }

   public static ClientEditorState withRoadProvider(Function<String, List<RoadRecord>> roadProvider) {
      return new ClientEditorState(roadProvider, MeltatiaNetwork::sendToServer);
   }

   /**
    * Package-private constructors let a caller replace the packet sender and, with the second one,
    * the road provider.
    */
   ClientEditorState(Consumer<Object> packetSender) {
      this(dimension -> List.of(), packetSender);
   }

   ClientEditorState(Function<String, List<RoadRecord>> roadProvider, Consumer<Object> packetSender) {
      this.roadProvider = roadProvider;
      this.packetSender = packetSender;
   }

   public boolean editing() {
      return this.mode != ClientEditorMode.NONE;
   }

   public boolean claimEditing() {
      return this.mode == ClientEditorMode.CLAIMS;
   }

   public boolean awaitingResult() {
      return this.inFlightMode != ClientEditorMode.NONE;
   }

   /**
    * An unfinished road with only some points still counts. Unlike canSave, this check ignores the
    * current mode and the edit limits.
    */
   public boolean hasPendingEdits() {
      return !this.pendingClaims.isEmpty()
         || !this.pendingRoads.isEmpty()
         || !this.activeRoadPoints.isEmpty()
         || !this.modifiedRoads.isEmpty()
         || !this.deletedRoads.isEmpty();
   }

   /**
    * In road mode, an active road would be sent as one more record, so the strict < keeps the
    * total within the limit. With N as the limit, N-1 committed records plus the active road make
    * N. If the active road is not complete yet, saving is refused entirely rather than sending the
    * other changes without it.
    */
   public boolean canSave() {
      if (this.awaitingResult()) {
         return false;
      } else if (this.mode == ClientEditorMode.CLAIMS) {
         return !this.pendingClaims.isEmpty();
      } else if (this.mode != ClientEditorMode.ROADS) {
         return false;
      } else if (this.pendingRoads.size() + this.modifiedRoads.size() > MapDataLimits.MAX_ROAD_EDITS || this.deletedRoads.size() > MapDataLimits.MAX_ROAD_EDITS) {
         return false;
      } else {
         boolean hasCommittedChanges = !this.pendingRoads.isEmpty() || !this.modifiedRoads.isEmpty() || !this.deletedRoads.isEmpty();
         return this.activeRoadPoints.isEmpty() ? hasCommittedChanges : this.canFinishRoad() && this.pendingRoads.size() + this.modifiedRoads.size() < MapDataLimits.MAX_ROAD_EDITS;
      }
   }

   public boolean canFinishRoad() {
      return !this.awaitingResult()
         && this.pendingRoads.size() + this.modifiedRoads.size() < MapDataLimits.MAX_ROAD_EDITS
         && RoadGeometry.isComplete(this.activeRoadCurved, this.activeRoadPoints.size());
   }

   /**
    * Only the history of the current mode is consulted, so in NONE mode both checks give false.
    */
   public boolean canUndo() {
      return this.mode == ClientEditorMode.CLAIMS
         ? !this.claimUndoStack.isEmpty()
         : this.mode == ClientEditorMode.ROADS && !this.roadUndoStack.isEmpty();
   }

   public boolean canRedo() {
      return this.mode == ClientEditorMode.CLAIMS
         ? !this.claimRedoStack.isEmpty()
         : this.mode == ClientEditorMode.ROADS && !this.roadRedoStack.isEmpty();
   }

   public ClientEditorMode mode() {
      return this.mode;
   }

   /**
    * Returns a copy in insertion order, so later edits don't change a list a caller already holds.
    */
   public List<ClaimEdit> pendingClaims() {
      return List.copyOf(this.pendingClaims.values());
   }

   public List<RoadRecord> pendingRoads() {
      return List.copyOf(this.pendingRoads);
   }

   public Optional<RoadRecord> modifiedRoad(UUID id) {
      return Optional.ofNullable(this.modifiedRoads.get(id));
   }

   public boolean roadDeleted(UUID id) {
      return this.deletedRoads.contains(id);
   }

   /**
    * Counts edits to saved roads only. New roads are reported by pendingRoadCount.
    */
   public int pendingRoadEditCount() {
      return this.modifiedRoads.size() + this.deletedRoads.size();
   }

   public List<RoadPoint> pendingRoadPoints() {
      return List.copyOf(this.activeRoadPoints);
   }

   /**
    * An active road counts as one road even if it cannot be finished yet.
    */
   public int pendingRoadCount() {
      return this.pendingRoads.size() + (this.activeRoadPoints.isEmpty() ? 0 : 1);
   }

   public RoadType roadType() {
      return this.roadType;
   }

   public boolean curvedRoadMode() {
      return this.curvedRoadMode;
   }

   /**
    * Before the first point is placed, this falls back to the type chosen in the toolbar. After
    * that it reports the type captured for the road in progress.
    */
   public RoadType activeRoadType() {
      return this.activeRoadType == null ? this.roadType : this.activeRoadType;
   }

   public boolean activeRoadCurvedMode() {
      return this.activeRoadType == null ? this.curvedRoadMode : this.activeRoadCurved;
   }

   public String activeRoadDimension() {
      return this.activeRoadDimension;
   }

   public EditAction claimAction() {
      return this.claimAction;
   }

   public RoadEditorTool roadTool() {
      return this.roadTool;
   }

   /**
    * A deleted id yields empty. An overlay copy wins over the provider's road. Otherwise the road
    * is looked up again in the dimension stored at selection time, which gives empty if the
    * provider no longer lists it.
    */
   public Optional<RoadRecord> selectedRoad() {
      if (this.selectedRoadId != null && !this.deletedRoads.contains(this.selectedRoadId)) {
         RoadRecord modified = this.modifiedRoads.get(this.selectedRoadId);
         if (modified != null) {
            return Optional.of(modified);
         } else {
            return this.roadProvider.apply(this.selectedRoadDimension).stream().filter(road -> road.id().equals(this.selectedRoadId)).findFirst();
         }
      } else {
         return Optional.empty();
      }
   }

   /**
    * Non-negative only while a drag is in progress.
    */
   public int selectedRoadPoint() {
      return this.draggedRoadPoint;
   }

   public int selectedRoadSegment() {
      return this.selectedRoadSegment;
   }

   public boolean draggingRoadPoint() {
      return this.draggedRoadPoint >= 0;
   }

   public boolean canAddSegment() {
      if (!this.awaitingResult() && this.mode == ClientEditorMode.ROADS && this.roadTool == RoadEditorTool.EDIT) {
         RoadRecord road = this.selectedRoad().orElse(null);
         // The selected segment must still exist in the road as currently shown, since undo or an
         // overlay can change its point count.
         if (road != null && this.selectedRoadSegment >= 0 && this.selectedRoadSegment < RoadGeometry.segmentCount(road.points(), road.curved())) {
            // Splitting a curved segment adds two points and a straight one adds one. For example,
            // a straight road with 3 points becomes 4, and the result must stay within
            // MAX_ROAD_POINTS.
            int addedPoints = road.curved() ? 2 : 1;
            return road.points().size() + addedPoints <= MapDataLimits.MAX_ROAD_POINTS;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Ignored while a save is in flight. Pending edits and histories of both modes survive a mode
    * switch.
    */
   public void setMode(ClientEditorMode mode) {
      if (!this.awaitingResult()) {
         // Closes an open drag first, so it is recorded or rolled back before its selection is
         // cleared.
         this.finishRoadPointDrag();
         this.mode = mode == null ? ClientEditorMode.NONE : mode;
         if (this.mode != ClientEditorMode.ROADS) {
            this.clearRoadSelection();
         }
      }
   }

   /**
    * Unlike setMode, this runs even while a save is in flight. It leaves inFlightMode alone, so a
    * later result is still accepted.
    */
   public void leaveEditor() {
      this.finishRoadPointDrag();
      this.mode = ClientEditorMode.NONE;
      this.clearRoadSelection();
   }

   public void setClaimAction(EditAction action) {
      if (!this.awaitingResult()) {
         if (action != null) {
            this.claimAction = action;
         }
      }
   }

   public void setRoadTool(RoadEditorTool roadTool) {
      if (!this.awaitingResult()) {
         if (roadTool != null && this.roadTool != roadTool) {
            this.finishRoadPointDrag();
            this.roadTool = roadTool;
            // The draw tool has no selection, so switching to it drops the edit tool's selection.
            if (roadTool == RoadEditorTool.DRAW) {
               this.clearRoadSelection();
            }
         }
      }
   }

   public void toggleClaimEditor() {
      this.setMode(this.mode == ClientEditorMode.CLAIMS ? ClientEditorMode.NONE : ClientEditorMode.CLAIMS);
   }

   public void toggleRoadEditor() {
      this.setMode(this.mode == ClientEditorMode.ROADS ? ClientEditorMode.NONE : ClientEditorMode.ROADS);
   }

   public void cycleRoadType() {
      RoadType[] values = RoadType.values();
      // Steps to the next enum constant, and the last one wraps to the first.
      this.setRoadType(values[(this.roadType.ordinal() + 1) % values.length]);
   }

   public void setRoadType(RoadType roadType) {
      if (!this.awaitingResult()) {
         if (roadType != null && this.roadType != roadType) {
            // A complete road in progress is committed with its captured type before the switch.
            // An incomplete one keeps its captured type, so only roads started later use the new
            // one.
            this.finishRoadIfReady();
            this.roadType = roadType;
         }
      }
   }

   public void toggleCurveMode() {
      this.setCurvedRoadMode(!this.curvedRoadMode);
   }

   public void setCurvedRoadMode(boolean curved) {
      if (!this.awaitingResult()) {
         if (this.curvedRoadMode != curved) {
            // Works like setRoadType: a complete road in progress is finished first, and an
            // incomplete one keeps the curve mode it started with.
            this.finishRoadIfReady();
            this.curvedRoadMode = curved;
         }
      }
   }

   /**
    * Only button 0 inside the map area is handled. The return value tells the caller whether the
    * click was consumed.
    */
   public boolean handleMapClick(MapProjection projection, double mouseX, double mouseY, int button) {
      if (projection.contains(mouseX, mouseY) && !this.awaitingResult()) {
         if (this.mode == ClientEditorMode.CLAIMS && button == 0) {
            ChunkKey chunk = projection.chunkAt(mouseX, mouseY);
            this.addClaimEdit(chunk, this.claimAction);
            return true;
         } else if (this.mode == ClientEditorMode.ROADS && button == 0) {
            if (this.roadTool == RoadEditorTool.EDIT) {
               this.selectOrBeginRoadDrag(projection, mouseX, mouseY);
            } else {
               this.addRoadPoint(projection.dimension(), projection.pointAt(mouseX, mouseY));
            }

            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * The claim edit is made with the current claim action. Passing over the same chunk repeatedly
    * adds nothing, because addClaimEdit skips an edit equal to the one already pending.
    */
   public boolean handleClaimDrag(MapProjection projection, double mouseX, double mouseY) {
      if (projection.contains(mouseX, mouseY) && !this.awaitingResult()) {
         this.addClaimEdit(projection.chunkAt(mouseX, mouseY), this.claimAction);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Each move replaces the overlay copy with a fresh one that has the dragged point at the
    * cursor. No undo entry is pushed here, because finishRoadPointDrag records the whole drag as a
    * single change.
    */
   public boolean handleRoadPointDrag(MapProjection projection, double mouseX, double mouseY) {
      if (!projection.contains(mouseX, mouseY) || this.awaitingResult() || this.mode != ClientEditorMode.ROADS || this.roadTool != RoadEditorTool.EDIT || this.draggedRoadPoint < 0) {
         return false;
      } else {
         RoadRecord road = this.selectedRoad().orElse(null);
         if (road != null && this.draggedRoadPoint < road.points().size()) {
            List<RoadPoint> points = new ArrayList<>(road.points());
            points.set(this.draggedRoadPoint, projection.pointAt(mouseX, mouseY));
            this.modifiedRoads.put(road.id(), this.copyRoad(road, points));
            return true;
         } else {
            this.finishRoadPointDrag();
            return false;
         }
      }
   }

   /**
    * Returns whether a drag was open. Most road actions call this first so that a drag in progress
    * never mixes with the next change.
    */
   public boolean finishRoadPointDrag() {
      if (this.draggedRoadPoint < 0) {
         return false;
      } else {
         RoadRecord current = this.selectedRoad().orElse(null);
         // An undo entry is recorded only when the points really differ from the snapshot.
         if (current != null && this.dragStartRoad != null && !current.points().equals(this.dragStartRoad.points())) {
            this.roadUndoStack.push(new RoadEditChange(this.dragStartRoad, current, this.dragStartWasModified));
            this.roadRedoStack.clear();
         } else if (this.dragStartRoad != null) {
            // A drag that ended where it started has still written an overlay copy with a new
            // timestamp. Restoring the pre-drag overlay state keeps that from counting as a
            // modification.
            this.restoreModifiedRoad(this.dragStartRoad, this.dragStartWasModified);
         }

         this.draggedRoadPoint = -1;
         this.dragStartRoad = null;
         this.dragStartWasModified = false;
         return true;
      }
   }

   public void deleteSelectedRoad() {
      if (!this.awaitingResult() && this.mode == ClientEditorMode.ROADS && this.roadTool == RoadEditorTool.EDIT) {
         this.finishRoadPointDrag();
         RoadRecord road = this.selectedRoad().orElse(null);
         // The undo record stores the road as it was shown, so an overlay copy is not lost.
         // Deletion stops once deletedRoads reaches MAX_ROAD_EDITS.
         if (road != null && this.deletedRoads.size() < MapDataLimits.MAX_ROAD_EDITS) {
            boolean wasModified = this.modifiedRoads.containsKey(road.id());
            int deletedSegment = this.selectedRoadSegment;
            this.modifiedRoads.remove(road.id());
            this.deletedRoads.add(road.id());
            this.roadUndoStack.push(new RoadDeleteChange(road, wasModified, deletedSegment));
            this.roadRedoStack.clear();
            this.clearRoadSelection();
         }
      }
   }

   public void addSegmentToSelectedRoad() {
      this.finishRoadPointDrag();
      // The drag is closed before canAddSegment runs. canAddSegment requires a selected road, so
      // the orElseThrow below does not fire on this path.
      if (this.canAddSegment()) {
         RoadRecord road = this.selectedRoad().orElseThrow();
         boolean wasModified = this.modifiedRoads.containsKey(road.id());
         // The selection index stays the same after the split, so it now points at the first half
         // of the split segment.
         List<RoadPoint> points = RoadGeometry.splitSegmentAtMidpoint(road.points(), road.curved(), this.selectedRoadSegment);
         RoadRecord splitRoad = this.copyRoad(road, points);
         this.modifiedRoads.put(splitRoad.id(), splitRoad);
         this.roadUndoStack.push(new RoadEditChange(road, splitRoad, wasModified));
         this.roadRedoStack.clear();
      }
   }

   public void finishRoad() {
      if (this.canFinishRoad()) {
         this.finishRoadInternal();
      }
   }

   /**
    * The drag is closed before anything is packed, so the packet holds the road as last seen.
    */
   public void save() {
      if (!this.awaitingResult()) {
         this.finishRoadPointDrag();
         if (this.mode == ClientEditorMode.CLAIMS && !this.pendingClaims.isEmpty()) {
            this.send(ClientEditorMode.CLAIMS, new ClaimEditPacket(this.pendingClaims()));
         } else {
            if (this.mode == ClientEditorMode.ROADS && this.canSave()) {
               // The order is new roads, then changed saved roads, then the active road. The
               // active road is built only for the packet and stays in progress, so it can still
               // be edited if the save fails.
               List<RoadRecord> roads = new ArrayList<>(this.pendingRoads);
               roads.addAll(this.modifiedRoads.values());
               if (!this.activeRoadPoints.isEmpty()) {
                  roads.add(this.buildActiveRoad());
               }

               this.send(ClientEditorMode.ROADS, new RoadEditPacket(roads, List.copyOf(this.deletedRoads)));
            }
         }
      }
   }

   /**
    * Ignored while a save is in flight. The mode, tool and road type are kept, and both histories
    * are cleared.
    */
   public void discard() {
      if (!this.awaitingResult()) {
         this.pendingClaims.clear();
         this.pendingRoads.clear();
         this.modifiedRoads.clear();
         this.deletedRoads.clear();
         this.clearActiveRoad();
         this.clearRoadSelection();
         this.clearClaimHistory();
         this.clearRoadHistory();
      }
   }

   public void undo() {
      if (!this.awaitingResult()) {
         if (this.mode == ClientEditorMode.CLAIMS) {
            // The change moves from the undo stack to the redo stack, so a redo after it applies
            // the same change again.
            ClaimChange change = this.claimUndoStack.poll();
            if (change != null) {
               this.applyClaimValue(change.chunk(), change.previous());
               this.claimRedoStack.push(change);
            }
         } else if (this.mode == ClientEditorMode.ROADS) {
            // An open drag is first recorded as its own change, so this undo takes back the drag
            // itself.
            this.finishRoadPointDrag();
            RoadChange change = this.roadUndoStack.poll();
            if (change != null) {
               this.undoRoadChange(change);
               this.roadRedoStack.push(change);
            }
         }
      }
   }

   public void redo() {
      if (!this.awaitingResult()) {
         if (this.mode == ClientEditorMode.CLAIMS) {
            ClaimChange change = this.claimRedoStack.poll();
            if (change != null) {
               this.applyClaimValue(change.chunk(), change.next());
               this.claimUndoStack.push(change);
            }
         } else if (this.mode == ClientEditorMode.ROADS) {
            this.finishRoadPointDrag();
            RoadChange change = this.roadRedoStack.poll();
            if (change != null) {
               this.redoRoadChange(change);
               this.roadUndoStack.push(change);
            }
         }
      }
   }

   /**
    * Runs only if a claim packet is in flight. The pending claims and claim history are always
    * cleared, as no success flag is passed.
    */
   public void acceptClaimResult() {
      if (this.inFlightMode == ClientEditorMode.CLAIMS) {
         this.inFlightMode = ClientEditorMode.NONE;
         this.pendingClaims.clear();
         this.clearClaimHistory();
      }
   }

   public void acceptRoadResult(boolean success) {
      if (this.inFlightMode == ClientEditorMode.ROADS) {
         this.inFlightMode = ClientEditorMode.NONE;
         // On failure only the in-flight mark is dropped, so the pending road edits stay for
         // another save or a discard.
         if (success) {
            this.pendingRoads.clear();
            this.modifiedRoads.clear();
            this.deletedRoads.clear();
            this.clearActiveRoad();
            this.clearRoadSelection();
            this.clearRoadHistory();
         }
      }
   }

   // Marks the submission as in flight; the mark is dropped again if sending fails.
   private void send(ClientEditorMode submittedMode, Object packet) {
      this.inFlightMode = submittedMode;

      try {
         this.packetSender.accept(packet);
      } catch (RuntimeException exception) {
         this.inFlightMode = ClientEditorMode.NONE;
         throw exception;
      }
   }

   private void addClaimEdit(ChunkKey chunk, EditAction action) {
      ClaimEdit previous = this.pendingClaims.get(chunk);
      // The edit always has an empty reason string.
      ClaimEdit next = new ClaimEdit(chunk, action, "");
      if (!next.equals(previous)) {
         // A new chunk is added only while the map holds fewer than MAX_CLAIM_EDITS entries.
         // Changing the action of a chunk that already has a pending edit is always allowed, since
         // it doesn't grow the map.
         if (previous != null || this.pendingClaims.size() < MapDataLimits.MAX_CLAIM_EDITS) {
            this.pendingClaims.put(chunk, next);
            // previous is null for a chunk that had no pending edit. When undone, applyClaimValue
            // then removes the chunk instead of restoring a value.
            this.claimUndoStack.push(new ClaimChange(chunk, previous, next));
            this.claimRedoStack.clear();
         }
      }
   }

   /**
    * The points of the road already selected are tested first, so its handles win over a road
    * whose line passes nearby. On a miss, the nearest line is selected, and a drag starts only if
    * the click also lies near one of that road's points.
    */
   private void selectOrBeginRoadDrag(MapProjection projection, double mouseX, double mouseY) {
      RoadRecord selected = this.selectedRoad().orElse(null);
      int selectedPoint = this.nearestRoadPoint(selected, projection, mouseX, mouseY);
      if (selectedPoint >= 0) {
         this.beginRoadPointDrag(selected, selectedPoint);
      } else {
         RoadHit hit = this.nearestRoad(projection, mouseX, mouseY);
         if (hit == null) {
            this.clearRoadSelection();
         } else {
            RoadRecord road = hit.road();
            this.selectRoad(road, hit.segment());
            int roadPoint = this.nearestRoadPoint(road, projection, mouseX, mouseY);
            if (roadPoint >= 0) {
               this.beginRoadPointDrag(road, roadPoint);
            }
         }
      }
   }

   private RoadHit nearestRoad(MapProjection projection, double mouseX, double mouseY) {
      RoadHit closest = null;
      // Starting at the radius means only lines strictly within it can be hit. Because later hits
      // must be strictly closer, ties go to the first road and segment found.
      double closestDistance = ROAD_SELECTION_RADIUS;

      for (RoadRecord sourceRoad : this.roadProvider.apply(projection.dimension())) {
         if (this.deletedRoads.contains(sourceRoad.id())) {
            continue;
         }

         // Hit testing uses the overlay copy when one exists, so the user clicks on the road as it
         // is drawn.
         RoadRecord road = this.modifiedRoads.getOrDefault(sourceRoad.id(), sourceRoad);
         int segmentCount = RoadGeometry.segmentCount(road.points(), road.curved());

         for (int segmentIndex = 0; segmentIndex < segmentCount; segmentIndex++) {
            List<RoadPoint> segmentPoints = RoadGeometry.segmentPoints(road.points(), road.curved(), segmentIndex);
            // Each segment is sampled into a polyline with the parameter 32, and the distance is
            // measured to each straight piece in screen space.
            List<RoadPoint> path = RoadGeometry.sampledPath(segmentPoints, road.curved(), 32);

            for (int index = 0; index < path.size() - 1; index++) {
               double segmentStartX = projection.screenXForBlock(path.get(index).blockX());
               double segmentStartY = projection.screenYForBlock(path.get(index).blockZ());
               double segmentEndX = projection.screenXForBlock(path.get(index + 1).blockX());
               double segmentEndY = projection.screenYForBlock(path.get(index + 1).blockZ());
               double distance = this.distanceToSegment(mouseX, mouseY, segmentStartX, segmentStartY, segmentEndX, segmentEndY);
               if (distance < closestDistance) {
                  closestDistance = distance;
                  closest = new RoadHit(road, segmentIndex);
               }
            }
         }
      }

      return closest;
   }

   private int nearestRoadPoint(RoadRecord road, MapProjection projection, double mouseX, double mouseY) {
      // Points are only tested when the road lies in the dimension being shown. A miss or a null
      // road gives -1.
      if (road != null && road.dimension().equals(projection.dimension())) {
         int closest = -1;
         double closestDistance = ROAD_SELECTION_RADIUS;

         for (int index = 0; index < road.points().size(); index++) {
            RoadPoint point = road.points().get(index);
            double screenX = projection.screenXForBlock(point.blockX());
            double screenY = projection.screenYForBlock(point.blockZ());
            double distance = Math.hypot(screenX - mouseX, screenY - mouseY);
            if (distance < closestDistance) {
               closestDistance = distance;
               closest = index;
            }
         }

         return closest;
      } else {
         return -1;
      }
   }

   /**
    * Projects the point onto the line, clamps the projection to the segment's ends and returns the
    * distance to that point. For example, with start (0,0), end (10,0) and point (15,3), t is
    * 150/100 = 1.5, clamped to 1. The projection is (10,0) and the distance is hypot(5,3) ≈ 5.83.
    */
   private double distanceToSegment(double pointX, double pointY, double startX, double startY, double endX, double endY) {
      double deltaX = endX - startX;
      double deltaY = endY - startY;
      double lengthSquared = deltaX * deltaX + deltaY * deltaY;
      // A zero-length piece would divide by almost nothing, so it is treated as a single point.
      if (lengthSquared <= 1.0E-12) {
         return Math.hypot(pointX - startX, pointY - startY);
      } else {
         double time = Math.max(0.0, Math.min(1.0, ((pointX - startX) * deltaX + (pointY - startY) * deltaY) / lengthSquared));
         double projectedX = startX + deltaX * time;
         double projectedY = startY + deltaY * time;
         return Math.hypot(pointX - projectedX, pointY - projectedY);
      }
   }

   private void beginRoadPointDrag(RoadRecord road, int pointIndex) {
      this.selectedRoadId = road.id();
      this.selectedRoadDimension = road.dimension();
      // segmentForPoint reads the selection before it is overwritten here.
      this.selectedRoadSegment = this.segmentForPoint(road, pointIndex);
      this.draggedRoadPoint = pointIndex;
      // Snapshot of the road before any move. It is kept as the "before" side of the drag's undo
      // entry.
      this.dragStartRoad = road;
      this.dragStartWasModified = this.modifiedRoads.containsKey(road.id());
   }

   /**
    * Reselecting the same road keeps its segment, and any other road starts at segment 0. The
    * result is then clamped by the two-argument form.
    */
   private void selectRoad(RoadRecord road) {
      int segment = road.id().equals(this.selectedRoadId) ? this.selectedRoadSegment : 0;
      this.selectRoad(road, segment);
   }

   private void selectRoad(RoadRecord road, int segment) {
      this.selectedRoadId = road.id();
      this.selectedRoadDimension = road.dimension();
      int segmentCount = RoadGeometry.segmentCount(road.points(), road.curved());
      // Keeps the index in range. For example, with 3 segments a request for 5 becomes 2, and a
      // road without segments gets -1.
      this.selectedRoadSegment = segmentCount == 0 ? -1 : Math.max(0, Math.min(segment, segmentCount - 1));
   }

   /**
    * Drag state is dropped without recording it. Callers that must keep a drag call
    * finishRoadPointDrag before this.
    */
   private void clearRoadSelection() {
      this.selectedRoadId = null;
      this.selectedRoadDimension = DEFAULT_DIMENSION;
      this.selectedRoadSegment = -1;
      this.draggedRoadPoint = -1;
      this.dragStartRoad = null;
      this.dragStartWasModified = false;
   }

   /**
    * Copies every field except the points. The update time is set to now.
    */
   private RoadRecord copyRoad(RoadRecord road, List<RoadPoint> points) {
      return new RoadRecord(
         road.id(), road.dimension(), road.ownerType(), road.ownerId(), road.ownerName(), road.type(), road.curved(), points, Instant.now()
      );
   }

   /**
    * Puts the overlay back to a recorded state: it restores the given copy or removes the entry,
    * depending on whether one existed before.
    */
   private void restoreModifiedRoad(RoadRecord road, boolean wasModified) {
      if (wasModified) {
         this.modifiedRoads.put(road.id(), road);
      } else {
         this.modifiedRoads.remove(road.id());
      }
   }

   // Picks the segment a point belongs to, keeping the current selection when the point is shared by it.
   private int segmentForPoint(RoadRecord road, int pointIndex) {
      int segmentCount = RoadGeometry.segmentCount(road.points(), road.curved());
      if (segmentCount == 0) {
         return -1;
      } else if (!road.curved()) {
         int before = pointIndex - 1;
         int after = pointIndex;
         // A straight point i ends segment i-1 and starts segment i. For example, point 3 of a
         // 4-point road (3 segments) keeps a selection of 2. Otherwise min(3, 2) = 2 is picked.
         return this.selectedRoadSegment != before && this.selectedRoadSegment != after ? Math.min(after, segmentCount - 1) : this.selectedRoadSegment;
      } else if (pointIndex == 0) {
         return 0;
      } else if ((pointIndex & 1) == 0) {
         // For an even index k the result is (k-2)/2. For example, point 4 maps to segment 1,
         // clamped to the last segment.
         return Math.min((pointIndex - 2) / 2, segmentCount - 1);
      } else {
         int before = (pointIndex - 1) / 2;
         int after = before + 1;
         // For an odd index k the choices are (k-1)/2 and one past it. For example, point 3 gives
         // 1 or 2, and 1 is picked when neither is selected.
         return this.selectedRoadSegment != before && this.selectedRoadSegment != after ? Math.min(before, segmentCount - 1) : this.selectedRoadSegment;
      }
   }

   private void addRoadPoint(String dimension, RoadPoint point) {
      // The first point needs room for one more road record. Later points are limited only by
      // MAX_ROAD_POINTS.
      if (this.activeRoadPoints.size() < MapDataLimits.MAX_ROAD_POINTS && (!this.activeRoadPoints.isEmpty() || this.pendingRoads.size() + this.modifiedRoads.size() < MapDataLimits.MAX_ROAD_EDITS)) {
         // While a road is in progress, clicks in another dimension are ignored.
         if (this.activeRoadPoints.isEmpty() || this.activeRoadDimension.equals(dimension)) {
            boolean beganRoad = this.activeRoadPoints.isEmpty();
            // Stored in the undo record, so undoing the first point restores the dimension that
            // was set before the road began.
            String previousDimension = this.activeRoadDimension;
            if (beganRoad) {
               this.activeRoadDimension = dimension;
               this.activeRoadType = this.roadType;
               this.activeRoadCurved = this.curvedRoadMode;
               // The id and timestamp are fixed once per road and stored in the change. Redo then
               // rebuilds a road with the same identity.
               this.activeRoadId = UUID.randomUUID();
               this.activeRoadUpdatedAt = Instant.now();
            }

            this.activeRoadPoints.addLast(point);
            this.roadUndoStack
               .push(
                  new RoadPointChange(
                     point,
                     previousDimension,
                     this.activeRoadDimension,
                     beganRoad,
                     this.activeRoadType,
                     this.activeRoadCurved,
                     this.activeRoadId,
                     this.activeRoadUpdatedAt
                  )
               );
            this.roadRedoStack.clear();
         }
      }
   }

   private void finishRoadIfReady() {
      if (this.canFinishRoad()) {
         this.finishRoadInternal();
      }
   }

   private void finishRoadInternal() {
      // The record must be built before clearActiveRoad, because it reads the active fields and
      // points.
      RoadRecord road = this.buildActiveRoad();
      this.pendingRoads.add(road);
      this.clearActiveRoad();
      this.roadUndoStack.push(new RoadFinishChange(road));
      this.roadRedoStack.clear();
   }

   /**
    * Every road drawn here gets owner type NATION and empty owner id and name. It keeps the
    * timestamp taken when its first point was placed.
    */
   private RoadRecord buildActiveRoad() {
      return new RoadRecord(
         this.activeRoadId,
         this.activeRoadDimension,
         RoadOwnerType.NATION,
         "",
         "",
         this.activeRoadType,
         this.activeRoadCurved,
         this.pendingRoadPoints(),
         this.activeRoadUpdatedAt
      );
   }

   private void undoRoadChange(RoadChange change) {
      if (change instanceof RoadPointChange pointChange) {
         this.activeRoadPoints.pollLast();
         this.activeRoadDimension = pointChange.previousDimension();
         if (pointChange.beganRoad()) {
            this.clearActiveRoadMetadata();
         }
      } else if (change instanceof RoadFinishChange finishChange) {
         RoadRecord road = finishChange.road();
         // The finish is only reversed if the newest pending road is the recorded one. Otherwise
         // this undo step changes nothing, though it still moves to the redo stack.
         if (!this.pendingRoads.isEmpty() && this.pendingRoads.get(this.pendingRoads.size() - 1).equals(road)) {
            this.pendingRoads.remove(this.pendingRoads.size() - 1);
            this.restoreActiveRoad(road);
         }
      } else if (change instanceof RoadEditChange editChange) {
         this.restoreModifiedRoad(editChange.before(), editChange.beforeWasModified());
         this.selectRoad(editChange.before());
      } else {
         // RoadChange permits four types, so after the three checks above only a delete can
         // remain.
         RoadDeleteChange deleteChange = (RoadDeleteChange)change;
         this.deletedRoads.remove(deleteChange.road().id());
         this.restoreModifiedRoad(deleteChange.road(), deleteChange.wasModified());
         // The segment selected at deletion time is restored with the road.
         this.selectRoad(deleteChange.road(), deleteChange.selectedSegment());
      }
   }

   private void redoRoadChange(RoadChange change) {
      if (change instanceof RoadPointChange pointChange) {
         // Only a road's first point brings back the captured id, type, curve mode and timestamp.
         // Later points rely on them already being set.
         if (pointChange.beganRoad()) {
            this.activeRoadDimension = pointChange.dimension();
            this.activeRoadType = pointChange.type();
            this.activeRoadCurved = pointChange.curved();
            this.activeRoadId = pointChange.id();
            this.activeRoadUpdatedAt = pointChange.updatedAt();
         }

         this.activeRoadPoints.addLast(pointChange.point());
      } else if (change instanceof RoadFinishChange finishChange) {
         this.pendingRoads.add(finishChange.road());
         this.clearActiveRoad();
      } else if (change instanceof RoadEditChange editChange) {
         // Reapplies the stored "after" copy, including its timestamp, rather than building a new
         // one.
         this.modifiedRoads.put(editChange.after().id(), editChange.after());
         this.selectRoad(editChange.after());
      } else {
         RoadDeleteChange deleteChange = (RoadDeleteChange)change;
         this.modifiedRoads.remove(deleteChange.road().id());
         this.deletedRoads.add(deleteChange.road().id());
         this.clearRoadSelection();
      }
   }

   /**
    * Reopens a finished road for drawing, replacing any active points with the record's points.
    */
   private void restoreActiveRoad(RoadRecord road) {
      this.activeRoadDimension = road.dimension();
      this.activeRoadType = road.type();
      this.activeRoadCurved = road.curved();
      this.activeRoadId = road.id();
      this.activeRoadUpdatedAt = road.updatedAt();
      this.activeRoadPoints.clear();
      this.activeRoadPoints.addAll(road.points());
   }

   private void clearActiveRoad() {
      this.activeRoadPoints.clear();
      // With no road in progress, the dimension goes back to the default, which undo of a first
      // point may later restore.
      this.activeRoadDimension = DEFAULT_DIMENSION;
      this.clearActiveRoadMetadata();
   }

   private void clearActiveRoadMetadata() {
      this.activeRoadType = null;
      this.activeRoadCurved = false;
      this.activeRoadId = null;
      this.activeRoadUpdatedAt = null;
   }

   /**
    * A null value means the chunk had no pending edit, so the entry is removed.
    */
   private void applyClaimValue(ChunkKey chunk, ClaimEdit value) {
      if (value == null) {
         this.pendingClaims.remove(chunk);
      } else {
         this.pendingClaims.put(chunk, value);
      }
   }

   private void clearClaimHistory() {
      this.claimUndoStack.clear();
      this.claimRedoStack.clear();
   }

   private void clearRoadHistory() {
      this.roadUndoStack.clear();
      this.roadRedoStack.clear();
   }

   /**
    * One claim edit step, used in both directions: undo applies previous and redo applies next.
    */
   private record ClaimChange(ChunkKey chunk, ClaimEdit previous, ClaimEdit next) {
   }

   private sealed interface RoadChange permits RoadPointChange, RoadFinishChange, RoadEditChange, RoadDeleteChange {
   }

   /**
    * Stores the road as it was shown, whether an overlay copy existed and the selected segment,
    * which is all that undo needs to bring it back.
    */
   private record RoadDeleteChange(RoadRecord road, boolean wasModified, int selectedSegment) implements RoadChange {
   }

   /**
    * beforeWasModified tells undo whether to put the "before" copy into the overlay or to remove
    * the entry.
    */
   private record RoadEditChange(RoadRecord before, RoadRecord after, boolean beforeWasModified) implements RoadChange {
   }

   private record RoadFinishChange(RoadRecord road) implements RoadChange {
   }

   private record RoadHit(RoadRecord road, int segment) {
   }

   /**
    * dimension, type, curved, id and updatedAt are only read by redo when beganRoad is true.
    * previousDimension is read by every undo.
    */
   private record RoadPointChange(
      RoadPoint point, String previousDimension, String dimension, boolean beganRoad, RoadType type, boolean curved, UUID id, Instant updatedAt
   ) implements RoadChange {
   }
}
