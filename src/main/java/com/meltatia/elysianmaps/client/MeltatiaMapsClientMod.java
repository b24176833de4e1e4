/*
 * Client entry point that creates one ClientMapState, ClientToggles and ClientEditorState as
 * static singletons and wires them together. The editor state reads roads through the map state's
 * roadsInDimension, and the network handler gets the map and editor states. ClientEventHandlers
 * gets all three, so every part works on the same objects. The four editor key mappings are
 * registered when RegisterKeyMappingsEvent arrives on the mod bus.
 */
package com.meltatia.elysianmaps.client;

import com.meltatia.elysianmaps.client.editor.ClientEditorState;
import com.meltatia.elysianmaps.client.net.ClientNetworkHandler;
import com.meltatia.elysianmaps.common.MeltatiaConstants;
import com.meltatia.elysianmaps.common.network.MeltatiaNetwork;

import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(MeltatiaConstants.MOD_ID)
public final class MeltatiaMapsClientMod
{
    private static final ClientMapState MAP_STATE = new ClientMapState();
    private static final ClientToggles TOGGLES = new ClientToggles();
    private static final ClientEditorState EDITOR_STATE =
        ClientEditorState.withRoadProvider(MAP_STATE::roadsInDimension);

    public MeltatiaMapsClientMod()
    {
        MeltatiaNetwork.init(null, new ClientNetworkHandler(MAP_STATE, EDITOR_STATE));
        // Screen events are posted on the Forge bus, so the handlers go there, while this instance
        // goes on the mod bus, where key-mapping registration is posted.
        MinecraftForge.EVENT_BUS.register(new ClientEventHandlers(MAP_STATE, TOGGLES, EDITOR_STATE));
        FMLJavaModLoadingContext.get().getModEventBus().register(this);
    }

    @SubscribeEvent
    public void onRegisterKeyMappings(RegisterKeyMappingsEvent event)
    {
        ClientEventHandlers.EDITOR_KEYS.forEach(event::register);
    }
}
