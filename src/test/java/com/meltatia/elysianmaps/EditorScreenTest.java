/*
 * Opens the editor from the map screen and checks its chrome text in each mode, and that the map
 * is still drawn beneath it with Xaero's own labels held back. It also checks that Escape and Exit
 * Editor both return to GuiMap, and the status shown while saving.
 */
package com.meltatia.elysianmaps;

import static com.meltatia.elysianmaps.TestGame.blue;
import static com.meltatia.elysianmaps.TestGame.chunk;
import static com.meltatia.elysianmaps.TestGame.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatia.elysianmaps.client.ui.EditorScreen;
import com.meltatia.elysianmaps.common.network.MeltatiaNetwork;
import com.meltatia.elysianmaps.common.network.ServerPacketHandler;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

import xaero.map.WorldMap;
import xaero.map.gui.GuiMap;

class EditorScreenTest {
    @Test
    void theEditorDrawsTheMapUnderItsChromeAndReturnsToTheMapScreen() throws Exception {
        TestGame.start();
        click(TestGame.EDITOR);
        assertInstanceOf(EditorScreen.class, TestGame.screen());
        Host.Frame navigate = Host.frame();
        assertTrue(navigate.text().containsAll(List.of("MeltatiaMaps Editor", "Mode: Navigate", "Navigate", "Claims",
                "Roads", "Undo", "Redo", "Discard", "Save", "Exit Editor")));
        double[] claim = chunk(-2, 1);
        assertTrue(blue(navigate.pixel(claim[0], claim[1])));
        // Xaero's live UI is hidden for the editor's draw of the map, and restored after it.
        assertFalse(navigate.text().contains("coordinates"));
        assertTrue(WorldMap.settings.coordinates && WorldMap.settings.debug);

        click(TestGame.CLAIMS);
        // One claim click gives the single pending change that the status counts.
        click(chunk(-2, 3));
        assertTrue(Host.frame().text().containsAll(List.of("Mode: Claims", "Claim action", "Add", "Remove",
                "1 pending change")));
        click(TestGame.ROADS);
        assertTrue(Host.frame().text().containsAll(List.of("Mode: Roads", "Road tool", "Draw", "Edit", "Main", "Side",
                "Offroad", "Straight", "Curved", "Finish Road")));

        Host.escape();
        assertInstanceOf(GuiMap.class, TestGame.screen());
        assertTrue(Host.frame().text().contains("coordinates"));
        // Back on GuiMap its seven widgets are in place again, the same count LoadTest checks at
        // load.
        assertEquals(7, TestGame.screen().m_6702_().size());
        click(TestGame.EDITOR);
        click(TestGame.EXIT);
        assertInstanceOf(GuiMap.class, TestGame.screen());

        // While a save awaits its result the status says so.
        MeltatiaNetwork.init(ServerPacketHandler.NOOP, null);
        click(TestGame.EDITOR);
        click(TestGame.CLAIMS);
        click(TestGame.SAVE);
        assertTrue(Host.frame().text().containsAll(List.of("Saving changes...", "Saving...")));
    }
}
