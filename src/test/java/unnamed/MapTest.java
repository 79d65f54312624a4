package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 7 to 9: the map, its actors, talking and choosing. */
@RunWith(InEmulator.class)
public class MapTest {
    @Test
    public void playerWalksEveryWayUntilAWallStopsHim() throws Exception {
        GameCanvas game = Emu.newGame();
        Hero p = GameCanvas.player;
        Emu.walk(Emu.DOWN);
        assertEquals(159, p.posY);
        Emu.walk(Emu.LEFT);
        assertEquals(16, p.posX);
        Emu.walk(Emu.UP);
        assertEquals(19, p.posY);
        Emu.walk(Emu.RIGHT);
        assertEquals(29 * 16 - 4, p.posX);
        assertEquals(game.collision.pixelWidth - 240, GameCanvas.cameraX);
    }

    @Test
    public void walkingIntoTheElderStopsInFrontOfHimToTalk() throws Exception {
        GameCanvas game = Emu.newGame();
        Hero elder = game.dialog.findSprite("村长");
        Emu.walk(Emu.RIGHT);
        assertTrue(GameCanvas.player.posX < elder.posX - 16);
        Emu.key('5');
        Emu.waitState(10);
        assertEquals("/elder.s", ScriptEngine.scriptName);
    }

    @Test
    public void scriptedActorsWalkTurnAndStandWhereTheScriptPutsThem() throws Exception {
        GameCanvas game = Emu.newGame();
        Hero elder = game.dialog.findSprite("村长");
        int elderY = elder.posY;
        int playerX = GameCanvas.player.posX;
        Emu.talkTo("村长");
        playerX = GameCanvas.player.posX;
        Emu.playScript();
        assertEquals(elderY + 16, elder.posY);
        assertFalse(elder.hasNewAction);
        assertEquals(playerX - 16, GameCanvas.player.posX);
        final Hero suwan = game.dialog.findSprite("苏婉");
        assertTrue(suwan.flipped);
        Emu.waitFor("苏婉 to walk her way", 5000, new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return !suwan.hasTarget;
            }
        });
        assertEquals(216 + 32, suwan.posY);
    }

    @Test
    public void eachOptionLeadsItsOwnWay() throws Exception {
        GameCanvas game = Emu.newGame();
        ScriptEngine.setVariable("met", 2);
        ScriptEngine.setVariable("keyNum", 1);
        Emu.talkTo("村长");
        Emu.finishDialogue();
        Emu.waitState(GameCanvas.STATE_OPTION);
        assertEquals("要去镇外吗？", game.optionTitle);
        Emu.key(Emu.DOWN);
        Emu.key('5');
        Emu.waitState(11);
        assertEquals("那就在镇上逛逛吧。", GameCanvas.messageLines[0]);
        Emu.waitMap();

        Emu.choose("村长", 1);
        Emu.waitMap();
        assertEquals("/map/field.m", GameCanvas.currentMap);
        assertEquals(40, game.snowflakes.length);
        assertFalse(game.collision.isWalkable(8 * 16, 3 * 16));
    }

    @Test
    public void inFlightThePlayerCrossesABlockedTile() throws Exception {
        GameCanvas game = Emu.field();
        Emu.choose("老道", 1);
        Emu.waitMap();
        assertTrue(GameCanvas.isFlying);
        game.encounterOn = false;
        GameCanvas.player.posX = 56;
        GameCanvas.player.posY = 63;
        Emu.hold(Emu.RIGHT, 2500);
        assertTrue(GameCanvas.player.posX > 9 * 16);
    }

    @Test
    public void scriptWaitsWhileAnActorMoves() throws Exception {
        GameCanvas game = Emu.newGame();
        Hero elder = game.dialog.findSprite("村长");
        int y = elder.posY;
        game.dialog.executeCommand("\u000f村长,d,2,false");
        assertEquals(4, ScriptEngine.state);
        assertTrue(elder.moving);
        Emu.waitMap();
        assertEquals(y + 32, elder.posY);
        assertFalse(elder.moving);
    }

    @Test
    public void shippedMapReadsBackWithItsWallsAndEdges() throws Exception {
        Emu.start();
        CollisionMap map = new CollisionMap("/map/town.m", 240, 320, true);
        assertEquals(30, map.columns);
        assertEquals(30, map.rows);
        assertEquals(480, map.pixelWidth);
        assertTrue(map.isWalkable(20, 20));
        assertFalse(map.isWalkable(5, 20));
        assertFalse(map.isWalkable(-1, 20));
        assertFalse(map.isWalkable(20, 480));
        assertFalse(map.isWalkable(5 * 16, 10 * 16));
        map.setBlocked(2, 2, true);
        assertFalse(map.isPassable(2, 2));
        map.setBlocked(2, 2, false);
        assertTrue(map.isPassable(2, 2));
    }
}
