/*
 * Applies server packets to client state. A sync packet's snapshot goes to the shared map state,
 * and claim and road edit results go to the shared editor state. When a result lists rejections,
 * the local player is shown one message carrying only the first rejection reason.
 */
package com.meltatia.elysianmaps.client.net;

import com.meltatia.elysianmaps.client.ClientMapState;
import com.meltatia.elysianmaps.client.editor.ClientEditorState;
import com.meltatia.elysianmaps.common.model.EditRejection;
import com.meltatia.elysianmaps.common.network.ClaimEditResultPacket;
import com.meltatia.elysianmaps.common.network.ClientPacketHandler;
import com.meltatia.elysianmaps.common.network.RoadEditResultPacket;
import com.meltatia.elysianmaps.common.network.SyncMapDataPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public final class ClientNetworkHandler implements ClientPacketHandler {
	private final ClientMapState mapState;
	private final ClientEditorState editorState;

	public ClientNetworkHandler(ClientMapState mapState, ClientEditorState editorState) {
		this.mapState = mapState;
		this.editorState = editorState;
	}

	@Override
	public void handleSync(SyncMapDataPacket packet) {
		mapState.update(packet.snapshot());
	}

	@Override
	public void handleClaimResult(ClaimEditResultPacket packet) {
		// The editor state is notified before the rejection check, so it runs whether or not any
		// edit was rejected.
		editorState.acceptClaimResult();
		if (!packet.result().rejected().isEmpty()) {
			tell("Some MeltatiaMaps claim edits were rejected: " + packet.result().rejected().stream().map(EditRejection::reason).findFirst().orElse("Rejected"));
		}
	}

	@Override
	public void handleRoadResult(RoadEditResultPacket packet) {
		// Unlike the claim path, the road path passes the result's success flag on to the editor
		// state.
		editorState.acceptRoadResult(packet.result().success());
		if (!packet.result().rejected().isEmpty()) {
			tell("Some MeltatiaMaps road edits were rejected: " + packet.result().rejected().stream().map(EditRejection::reason).findFirst().orElse("Rejected"));
		}
	}

	private void tell(String message) {
		// When there is no local player the message is dropped without an error.
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (player != null) {
			player.m_5661_(Component.m_237113_(message), false);
		}
	}
}
