package com.meltatia.elysianmaps;

import static com.meltatia.elysianmaps.TestGame.chunk;
import static com.meltatia.elysianmaps.TestGame.editor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import standin.Host;
import xaero.map.gui.GuiMap;

class MapScreenEditingTest {
    @Test
    void withAnEditorModeOnTheMapScreenEditsAndWithholdsClicksFromTheMap() throws Exception {
        TestGame.start();
        GuiMap map = (GuiMap) TestGame.screen();
        double[] from = chunk(-3, 3);
        double[] to = chunk(-1, 3);

        editor().toggleClaimEditor();
        Host.press(from[0], from[1], 0);
        Host.drag(to[0], to[1], 0);
        Host.release(to[0], to[1], 0);
        assertEquals(2, editor().pendingClaims().size());
        assertTrue(TestGame.green(Host.frame().pixel(from[0], from[1])));
        assertEquals(0, map.cameraX);

        editor().toggleRoadEditor();
        Host.click(from[0], from[1]);
        assertEquals(1, editor().pendingRoadPoints().size());
        assertEquals(0, map.cameraX);

        editor().toggleRoadEditor();
        Host.press(from[0], from[1], 0);
        Host.drag(to[0], to[1], 0);
        Host.release(to[0], to[1], 0);
        assertEquals(-32, map.cameraX);
    }
}
