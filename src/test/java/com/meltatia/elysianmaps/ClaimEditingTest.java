package com.meltatia.elysianmaps;

import static com.meltatia.elysianmaps.TestGame.blue;
import static com.meltatia.elysianmaps.TestGame.chunk;
import static com.meltatia.elysianmaps.TestGame.click;
import static com.meltatia.elysianmaps.TestGame.editor;
import static com.meltatia.elysianmaps.TestGame.green;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatia.elysianmaps.common.model.ChunkKey;
import com.meltatia.elysianmaps.common.model.ClaimRecord;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.StandInServer;

class ClaimEditingTest {
    @Test
    void claimsAreMarkedUndoneRedoneDiscardedAndSaved() throws Exception {
        StandInServer server = TestGame.start();
        click(TestGame.EDITOR);
        click(TestGame.CLAIMS);
        double[] first = chunk(-3, 3);
        double[] last = chunk(-1, 3);
        // At the starting view a chunk is 32 GUI pixels wide. So first is (240, 292), first[0] +
        // 32 is chunk (-2, 3), and last, at (304, 292), is chunk (-1, 3); the click and the
        // press-drag together mark three chunks.
        click(first);
        Host.press(first[0] + 32, first[1], 0);
        Host.drag(last[0], last[1], 0);
        Host.release(last[0], last[1], 0);
        assertEquals(3, editor().pendingClaims().size());
        Host.Frame pending = Host.frame();
        assertTrue(green(pending.pixel(first[0], first[1])) && green(pending.pixel(last[0], last[1])));

        // Undo leaves two of the three, so it takes back one chunk rather than the whole drag.
        click(TestGame.UNDO);
        assertEquals(2, editor().pendingClaims().size());
        click(TestGame.REDO);
        assertEquals(3, editor().pendingClaims().size());
        click(TestGame.DISCARD);
        assertTrue(editor().pendingClaims().isEmpty());
        assertFalse(green(Host.frame().pixel(first[0], first[1])));

        click(first);
        click(TestGame.SAVE);
        assertTrue(editor().pendingClaims().isEmpty());
        assertTrue(server.world().claims().stream().map(ClaimRecord::chunk)
                .anyMatch(new ChunkKey("minecraft:overworld", -3, 3)::equals));
        assertTrue(blue(Host.frame().pixel(first[0], first[1])));

        click(TestGame.REMOVE);
        click(first);
        // Chunk (2, 0) is not Aurora's, so the server names it in chat while the removal of first
        // still goes through. The count of 36 is the sample world's own, back again after one
        // claim was added and one removed.
        click(chunk(2, 0));
        Host.Frame removing = Host.frame();
        assertTrue((removing.pixel(first[0], first[1]) >> 16) > 0x80);
        click(TestGame.SAVE);
        assertEquals(List.of("Some MeltatiaMaps claim edits were rejected: Aurora does not claim this chunk"), TestGame.chat());
        assertEquals(36, server.world().claims().size());
        assertFalse(blue(Host.frame().pixel(first[0], first[1])));
    }
}
