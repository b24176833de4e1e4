/*
 * Checks the map screen's own controls: the Editor and Layers icons, and the Layers panel. Each
 * checkbox in the panel hides and shows one overlay layer (claims, towns or roads), and a second
 * Layers click closes the panel again.
 */
package com.meltatia.elysianmaps;

import static com.meltatia.elysianmaps.TestGame.blue;
import static com.meltatia.elysianmaps.TestGame.chunk;
import static com.meltatia.elysianmaps.TestGame.click;
import static com.meltatia.elysianmaps.TestGame.x;
import static com.meltatia.elysianmaps.TestGame.y;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

class MapControlsTest {
    @Test
    void theLayersPanelSwitchesEachLayerOffAndOn() throws Exception {
        TestGame.start();
        double[] claim = chunk(-2, 1);
        Host.Frame closed = Host.frame();
        // The Editor and Layers icons are drawn from their textures.
        assertEquals(0xD8DEE2, closed.pixel(TestGame.EDITOR[0], TestGame.EDITOR[1]));
        assertEquals(0xD8DEE2, closed.pixel(TestGame.LAYERS[0], TestGame.LAYERS[1]));
        // The panel starts closed, so the Towns label is absent.
        assertFalse(closed.text().contains("Towns"));

        click(TestGame.LAYERS);
        assertTrue(Host.frame().text().containsAll(List.of("Claims", "Towns", "Roads")));
        // Each click flips one layer, so after three clicks all are off. The frame is then checked
        // through a claim chunk's colour, Dawnhold's label and the main road's gold at block (20,
        // 2).
        click(TestGame.CLAIMS_LAYER);
        click(TestGame.TOWNS_LAYER);
        click(TestGame.ROADS_LAYER);
        Host.Frame off = Host.frame();
        assertFalse(blue(off.pixel(claim[0], claim[1])));
        assertFalse(off.text().contains("Dawnhold"));
        assertNotEquals(0xE4BA28, off.pixel(x(20), y(2)));

        // A second round of the same clicks turns each layer back on.
        click(TestGame.CLAIMS_LAYER);
        click(TestGame.TOWNS_LAYER);
        click(TestGame.ROADS_LAYER);
        Host.Frame on = Host.frame();
        assertTrue(blue(on.pixel(claim[0], claim[1])));
        assertTrue(on.text().contains("Dawnhold"));
        assertEquals(0xE4BA28, on.pixel(x(20), y(2)));

        click(TestGame.LAYERS);
        assertFalse(Host.frame().text().contains("Towns"));
    }
}
