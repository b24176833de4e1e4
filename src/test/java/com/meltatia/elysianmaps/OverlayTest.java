/*
 * Checks the overlay drawn on Xaero's map: nation claim fills, striped contested chunks, borders,
 * road colours, the capital's rim, labels and hover text. It also checks how zooming out drops
 * narrow roads first and then non-capital labels. All tests share one start, so each relies on the
 * view the others leave, and the zoom test puts the scale back.
 */
package com.meltatia.elysianmaps;

import static com.meltatia.elysianmaps.TestGame.LAYERS;
import static com.meltatia.elysianmaps.TestGame.ROADS_LAYER;
import static com.meltatia.elysianmaps.TestGame.blue;
import static com.meltatia.elysianmaps.TestGame.chunk;
import static com.meltatia.elysianmaps.TestGame.click;
import static com.meltatia.elysianmaps.TestGame.green;
import static com.meltatia.elysianmaps.TestGame.near;
import static com.meltatia.elysianmaps.TestGame.x;
import static com.meltatia.elysianmaps.TestGame.y;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

import xaero.map.gui.GuiMap;

class OverlayTest {
    /**
     * These road colours are compared as exact pixel values.
     */
    private static final int MAIN_ROAD = 0xE4BA28;
    private static final int SIDE_ROAD = 0xC6C6C6;
    private static final int OFFROAD = 0x8B5A2B;

    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
    }

    @Test
    void aMapFrameDrawsClaimsRoadsTownsAndTheClaimUnderTheMouse() {
        double[] aurora = chunk(-2, 1);
        Host.move(aurora[0], aurora[1]);
        Host.Frame frame = Host.frame();

        assertTrue(blue(frame.pixel(aurora[0], aurora[1])));
        double[] verdant = chunk(2, 1);
        assertTrue(green(frame.pixel(verdant[0], verdant[1])));
        // The contested chunk is striped in both nations' colours.
        double[] contested = chunk(0, 0);
        // The check only needs each nation's colour somewhere among the eight pixels right of the
        // chunk's centre.
        assertTrue(IntStream.range(0, 8).anyMatch(dx -> blue(frame.pixel(contested[0] + dx, contested[1]))));
        assertTrue(IntStream.range(0, 8).anyMatch(dx -> green(frame.pixel(contested[0] + dx, contested[1]))));
        // A border runs where the owner set changes, not between two chunks of one nation.
        assertTrue((frame.pixel(x(-64), aurora[1]) & 0xFF) > 180);
        assertTrue((frame.pixel(x(-32), aurora[1]) & 0xFF) < 180);
        assertEquals(MAIN_ROAD, frame.pixel(x(20), y(2)));
        // Dawnhold, a capital, has a gold rim around its star.
        assertTrue(near(frame, x(-40), y(-8), 6, 0xFFD166));
        assertTrue(frame.text().containsAll(List.of("Aurora", "Dawnhold", "Mossford", "Claim: Aurora")));
    }

    @Test
    void hoverNamesContestedClaimsAndTowns() {
        double[] contested = chunk(0, 0);
        Host.move(contested[0], contested[1]);
        assertTrue(Host.frame().text().contains("Contested: Aurora / Verdant Reach"));
        Host.move(x(72), y(-60));
        assertTrue(Host.frame().text().contains("Town: Mossford, Verdant Reach"));
    }

    @Test
    void zoomingOutHidesNarrowRoadsFirstAndThenLabelsOnlyCapitals() {
        // Checked at the starting scale, so the offroad is known to be drawn before zooming.
        assertTrue(near(Host.frame(), x(-70), y(26), 1, OFFROAD));
        try {
            // Half a pixel a block: offroads hide, side roads stay.
            Host.scroll(320, 180, -1);
            Host.scroll(320, 180, -1);
            Host.Frame half = Host.frame();
            // A frame taken with the Roads layer off is the reference for where no road is drawn;
            // the layer and the panel are then switched back.
            click(LAYERS);
            click(ROADS_LAYER);
            Host.Frame noRoads = Host.frame();
            click(ROADS_LAYER);
            click(LAYERS);
            // Around the offroad's spot, block (-70, 26), the frame looks as it does with the Roads layer off.
            double offroadX = 320 - 70 / 2.0;
            double offroadY = 180 + 26 / 2.0;
            assertTrue(IntStream.rangeClosed(-2, 2).allMatch(dx -> IntStream.rangeClosed(-2, 2).allMatch(dy ->
                    half.pixel(offroadX + dx, offroadY + dy) == noRoads.pixel(offroadX + dx, offroadY + dy))));
            assertTrue(near(half, 320 + 76.75 / 2, 180 - 37 / 2.0, 1, SIDE_ROAD));
            // A third step gives 0.25 pixels a block, where only the capital Dawnhold keeps its
            // label.
            Host.scroll(320, 180, -1);
            Host.Frame far = Host.frame();
            assertTrue(far.text().contains("Dawnhold"));
            assertFalse(far.text().contains("Mossford"));
        } finally {
            ((GuiMap) TestGame.screen()).scale = 4.0;
        }
    }
}
