/*
 * Checks whole-game behaviour through the load menu and the emulator: saving and continuing,
 * music, quitting, and the MIDlet's public calls. Each test changes shared static state on
 * GameCanvas, ScriptEngine and GameMidlet and then reads it back. The saved-game test sets values,
 * lets the field script end so the game saves, spoils the values, and continues from the load
 * menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

import m.GameMidlet;

/** Jobs 13, 14, 16 and 17: saved games, music, leaving the game and the public calls. */
@RunWith(InEmulator.class)
public class LifeTest {
    @Test
    public void continuingRestoresWhatWasSavedWhenTheMapsScriptEnded() throws Exception {
        GameCanvas game = Emu.newGame();
        // These values exist when /tofield.s ends, so they are what the continue must bring back.
        ScriptEngine.setVariable("met", 2);
        game.dialog.executeCommand("\u0023 1,true");
        game.gold = 321;
        GameCanvas.itemCounts[50] = 4;
        GameCanvas.stats[1][8] = 7;
        game.dialog.setEntry(3, 1, "记下");
        game.dialog.loadScript("/tofield.s");
        Emu.waitMap();
        // Set after the save, so they must not come back.
        GameCanvas.player.posX = 200;
        GameCanvas.player.posY = 100;

        // Spoiled values that continuing must replace.
        game.gold = 5;
        GameCanvas.itemCounts[50] = 0;
        ScriptEngine.setVariable("met", 0);
        game.dialog.executeCommand("\u0023 1,false");
        game.dialog.loadScript("/start.s");
        Emu.waitState(GameCanvas.STATE_LOAD);
        Emu.key('5');
        Emu.waitMap();
        assertEquals("/map/field.m", GameCanvas.currentMap);
        // Tile 3, 3 offset by 8 and 15 pixels, not the 200, 100 set after the save.
        assertEquals(3 * 16 + 8, GameCanvas.player.posX);
        assertEquals(3 * 16 + 15, GameCanvas.player.posY);
        assertEquals(321, game.gold);
        assertEquals(4, GameCanvas.itemCounts[50]);
        assertEquals(2, GameCanvas.party.size());
        assertEquals(7, GameCanvas.stats[1][8]);
        assertEquals(2, ScriptEngine.getVariableValue("met"));
        assertEquals("记下", game.dialog.getEntry(3, 1));
        assertEquals("/taoist.s", game.dialog.findSprite("老道").infoText);
        assertEquals(1, game.dialog.findSprite("鬼火").actorType);
        assertEquals(40, game.snowflakes.length);
        assertTrue(game.encounterOn);
        assertEquals(3, game.battleScene.enemyPool.length);
        assertEquals("field", GameCanvas.currentMusic);
    }

    @Test
    public void musicPlaysOnTheMapAndInBattleAndStops() throws Exception {
        GameCanvas game = Emu.newGame();
        assertEquals("town", GameCanvas.currentMusic);
        assertEquals(Player.STARTED, GameCanvas.audioPlayer.player.getState());
        MidiPlayer town = GameCanvas.audioPlayer;
        game.battleScene.enemyPool = new int[]{7};
        game.battleScene.startBattle(0);
        Emu.waitBattle();
        // Starting a battle puts a new player in place of the town one.
        assertTrue(GameCanvas.audioPlayer != town);
        assertEquals(Player.STARTED, GameCanvas.audioPlayer.player.getState());
        // Script command 5 stops the music and leaves audioPlayer null.
        game.dialog.executeCommand("5");
        assertNull(GameCanvas.audioPlayer);
    }

    @Test
    public void theLoadMenusLastChoiceQuitsTheGame() throws Exception {
        Emu.start();
        // UP from the first choice reaches the last one.
        Emu.key(Emu.UP);
        // Pressed directly, because Emu.key would wait for game frames; the test waits for
        // GameMidlet.instance to become null instead.
        GameMidlet.gameScreen.keyPressed('5');
        Emu.waitFor("the MIDlet to be destroyed", 5000, new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return GameMidlet.instance == null;
            }
        });
        assertNull(GameCanvas.audioPlayer);
    }

    @Test
    public void publicCallsAnswerOnThisHost() throws Exception {
        Emu.start();
        // These come from game.jad, which InEmulator passes to the emulator.
        assertEquals("GameMidlet", GameMidlet.getProperty("MIDlet-Name"));
        assertEquals("1.0.0", GameMidlet.getProperty("MIDlet-Version"));
        // openWebsite must not throw, and sendSms must return true on this host.
        GameMidlet.instance.openWebsite();
        assertTrue(SmsSender.sendSms("10086", "", "hello"));
    }
}
