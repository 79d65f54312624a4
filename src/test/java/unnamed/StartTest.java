/*
 * Checks that a new game runs the opening script into the town map, with the collision map loaded,
 * the player on tile (5, 5) and a 240 by 320 canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class StartTest {
    @Test
    public void openingScriptBringsThePlayerOntoTheFirstMap() throws Exception {
        GameCanvas game = Emu.newGame();
        assertNotNull(game.collision);
        assertEquals("/map/town.m", GameCanvas.currentMap);
        // x is the tile's horizontal centre (88) and y its bottom pixel row (95).
        assertEquals(5 * 16 + 8, GameCanvas.player.posX);
        assertEquals(5 * 16 + 15, GameCanvas.player.posY);
        assertEquals(240, game.getWidth());
        assertEquals(320, game.getHeight());
    }
}
