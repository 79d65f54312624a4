/*
 * Plays the swordsman's trial stages through the emulator: a 30-second timed stage, a survival
 * stage, and a chase in which the player follows a thief on foot or in disguise. trial() turns
 * random encounters off, picks the menu option and plays its script. Tests then shift
 * GameCanvas.timerStart backwards to make time pass. waitScript() blocks until the engine has
 * loaded the script that ends the stage. follow() steers the player with held direction keys for
 * as long as chaseOn stays set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 15: the timed and chase stages of the swordsman's trials. */
@RunWith(InEmulator.class)
public class StageTest {
    /** In the field, picks the trial option from the swordsman's menu and plays the script through. */
    GameCanvas trial(int option) throws Exception {
        GameCanvas game = Emu.field();
        // Encounters are switched off so no random battle breaks into the stage. The survival
        // stage's script turns them back on.
        game.encounterOn = false;
        Emu.choose("剑客", option);
        Emu.playScript();
        return game;
    }

    static void waitScript(final String name) throws Exception {
        // Polls for up to 60000 ms until ScriptEngine.scriptName equals the given path.
        Emu.waitFor(name, 60000, new Callable<Boolean>() {
            public Boolean call() {
                return name.equals(ScriptEngine.scriptName);
            }
        });
    }

    @Test
    public void timeRunsOutOnTheTimedStage() throws Exception {
        trial(1);
        assertTrue(GameCanvas.bonusActive);
        assertEquals(1, GameCanvas.bonusStage);
        assertEquals(30, GameCanvas.timeLimit);
        // Moving the start 31000 ms back puts the elapsed time one second past the 30-second
        // limit.
        GameCanvas.timerStart -= 31000;
        waitScript("/timeout.s");
        Emu.playScript();
        assertFalse(GameCanvas.bonusActive);
        assertEquals(0, ScriptEngine.getVariableValue("st"));
    }

    @Test
    public void comingBackInTimePassesTheTimedStage() throws Exception {
        GameCanvas game = trial(1);
        int gold = game.gold;
        Emu.talkTo("剑客");
        Emu.playScript();
        assertFalse(GameCanvas.bonusActive);
        assertEquals(gold + 50, game.gold);
    }

    @Test
    public void theMessageScreenPausesTheClock() throws Exception {
        GameCanvas game = trial(1);
        long start = GameCanvas.timerStart;
        // Time spent on the message screen is added to timerStart when restoreState() returns, so
        // 500 ms of sleep moves it forward by at least 500.
        game.dialog.showLoadingScreen("稍等");
        Thread.sleep(500);
        game.dialog.restoreState();
        assertTrue(GameCanvas.timerStart - start >= 500);
    }

    @Test
    public void outlastingTheSurvivalStageRunsItsScript() throws Exception {
        GameCanvas game = trial(2);
        assertEquals(5, GameCanvas.bonusStage);
        assertTrue(game.encounterOn);
        int gold = game.gold;
        // Moving the start 21000 ms back is enough for the survival stage to count as outlasted.
        GameCanvas.timerStart -= 21000;
        waitScript("/survive.s");
        Emu.playScript();
        assertEquals(gold + 80, game.gold);
        assertEquals(0, GameCanvas.bonusStage);
    }

    @Test
    public void givingUpABattleOfTheSurvivalStageRunsItsFailureScript() throws Exception {
        GameCanvas game = trial(2);
        GameCanvas.stats[0][0] = 1;
        GameCanvas.stats[0][3] = 0;
        // With stats[0][0] at 1 and stats[0][3] at 0, the battle reaches STATE_REVIVE. There, DOWN
        // and 5 pick the second choice, which leads to /lose5.s.
        game.battleScene.startBattle(0);
        Emu.waitState(GameCanvas.STATE_REVIVE);
        Emu.key(Emu.DOWN);
        Emu.key('5');
        waitScript("/lose5.s");
        Emu.playScript();
        assertEquals(0, GameCanvas.bonusStage);
    }

    /**
     * Follows the thief with direction keys until the stage ends: toward him while he is more than far
     * away or, keeping him in view, while he nears the edge of the screen and away from him while he is
     * closer than 70. Fails if a battle starts or he leaves the map.
     */
    static void follow(GameCanvas game, int far, boolean inView) throws Exception {
        Hero thief = game.dialog.findSprite("小偷");
        Hero p = GameCanvas.player;
        int held = 0;
        while (GameCanvas.chaseOn) {
            assertTrue("no battle stops the stage", GameCanvas.screen != 15);
            assertTrue("the thief stays inside the walls", game.canMove(thief));
            // d is the Manhattan distance. For example, on foot with far 150, dx 200 and dy 10
            // give d 210, which is over far, and since the horizontal gap is larger, RIGHT is
            // pressed.
            int dx = thief.posX - p.posX, dy = thief.posY - p.posY, d = Math.abs(dx) + Math.abs(dy);
            int key = 0;
            // In view and closer than 70, the player moves away along the larger gap: dx 40 and dy
            // 10 give LEFT.
            if (inView && d < 70) {
                key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Emu.LEFT : Emu.RIGHT) : (dy > 0 ? Emu.UP : Emu.DOWN);
            } else if (inView ? Math.abs(dx) > 100 || Math.abs(dy) > 130 : d > far) {
                key = (inView ? Math.abs(dx) > 100 : Math.abs(dx) > Math.abs(dy)) ? (dx > 0 ? Emu.RIGHT : Emu.LEFT) : (dy > 0 ? Emu.DOWN : Emu.UP);
            }
            // A key stays pressed across loop turns and is released only when the wanted direction
            // changes, so the player moves on without stopping between steps.
            if (key != held) {
                if (held != 0) {
                    game.keyReleased(held);
                }
                if (key != 0) {
                    game.keyPressed(key);
                }
                held = key;
            }
            Thread.sleep(20);
        }
        game.keyReleased(held);
    }

    @Test
    public void followingTheThiefOnFootFindsHisDen() throws Exception {
        GameCanvas game = Emu.field();
        Emu.choose("剑客", 3);
        Emu.playScript();
        assertEquals("/map/plain.m", GameCanvas.currentMap);
        int gold = game.gold;
        // A limit of 150 keeps the player near enough not to fall behind. The win returns the
        // player to field.m at x 184 (200 − 16).
        follow(game, 150, false);
        waitScript("/chasewin.s");
        Emu.playScript();
        assertEquals("/map/field.m", GameCanvas.currentMap);
        assertEquals(gold + 120, game.gold);
        assertEquals(200 - 16, GameCanvas.player.posX);
    }

    /** A chase lost by falling behind, then the sneak: in disguise, 200 away is no longer too far. */
    @Test
    public void afterLosingTheChaseTheThiefIsFollowedInDisguiseToHisDen() throws Exception {
        GameCanvas game = trial(3);
        // With no key pressed, the player falls behind and the chase is lost.
        waitScript("/chaselose.s");
        Emu.playScript();
        assertFalse(GameCanvas.chaseOn);
        int gold = game.gold;
        Emu.choose("剑客", 4);
        Emu.playScript();
        assertEquals(4, GameCanvas.player.spriteId);
        follow(game, 0, true);
        waitScript("/chasewin.s");
        Emu.playScript();
        assertEquals(gold + 120, game.gold);
        assertEquals(0, GameCanvas.player.spriteId);
    }

    @Test
    public void comingTooCloseInDisguiseGivesTheSneakAway() throws Exception {
        GameCanvas game = trial(4);
        assertEquals(4, GameCanvas.player.spriteId);
        // far 0 means the player always walks straight at the thief, comes too close, and the
        // disguise is seen through.
        follow(game, 0, false);
        waitScript("/chaselose.s");
        Emu.playScript();
        assertEquals(0, GameCanvas.player.spriteId);
    }
}
