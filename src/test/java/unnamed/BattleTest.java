/*
 * Plays whole battles through the keys, the way a player would. Tests start from Emu.field or
 * Emu.newGame and raise the hero's stats so the result is certain. They enter a battle by touching
 * a monster, by a script, or by calling startBattle. They then press keys and check money,
 * experience, levels, stats and screens. fight and waitHeroReady pace the tests by polling shared
 * static state: GameCanvas.screen, BattleScreen.state and the active ally's fields.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 11 and 12: battles and the party. */
@RunWith(InEmulator.class)
public class BattleTest {
    /** Presses OK through the battle and what follows it until the player is back on the map. */
    void fight() throws Exception {
        // Screen 15 is the battle; the loop below ends on screen 18 with ScriptEngine.state 5, the
        // same condition Emu.waitMap uses.
        Emu.waitState(15);
        long end = System.currentTimeMillis() + 90000;
        while (!(GameCanvas.screen == 18 && ScriptEngine.state == 5)) {
            assertTrue("the battle ends", System.currentTimeMillis() < end);
            // Reaching the revive screen means the party lost, so the test fails right away
            // instead of waiting out the time limit.
            assertTrue(GameCanvas.screen != GameCanvas.STATE_REVIVE);
            Emu.key('5');
        }
    }

    @Test
    public void touchingAMonsterStartsABattleThatIsWonForGoldAndExperience() throws Exception {
        GameCanvas game = Emu.field();
        // 400 in stats[0][2] makes the hero strong enough to win quickly.
        GameCanvas.stats[0][2] = 400;
        Hero monster = game.dialog.findSprite("鬼火");
        // Standing on the monster's position starts the battle without any key press.
        GameCanvas.player.posX = monster.posX;
        GameCanvas.player.posY = monster.posY;
        fight();
        assertTrue(game.gold > 0);
        assertTrue(GameCanvas.exps[0][0] > 0 || GameCanvas.stats[0][8] > 1);
        // After the win the monster's actorType is 4 and the player is still on the field map.
        assertEquals(4, monster.actorType);
        assertEquals("/map/field.m", GameCanvas.currentMap);
    }

    @Test
    public void tutorialBattleIsPlayedToItsEnd() throws Exception {
        GameCanvas game = Emu.newGame();
        GameCanvas.stats[0][2] = 400;
        game.dialog.loadScript("/tofield.s");
        Emu.waitBattle();
        assertTrue(game.battleScene.tutorialMode);
        // The tutorial battle hands out one of goods 50.
        assertEquals(1, GameCanvas.itemCounts[50]);
        // At most seven presses of OK to leave tutorial mode; the assert below fails if seven are
        // not enough.
        for (int i = 0; i < 7 && game.battleScene.tutorialMode; i++) {
            Emu.key('5');
        }
        assertTrue(!game.battleScene.tutorialMode);
        fight();
        assertEquals(2, ScriptEngine.getVariableValue("met"));
    }

    static void waitHeroReady() throws Exception {
        Emu.waitFor("the hero to be ready", 10000, new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                Fighter hero = m.GameMidlet.gameScreen.battleScene.activeAlly();
                // Keys are sent only when all of these hold; a key pressed while the hero is
                // moving or showing damage would not start a new action.
                return BattleScreen.state == 0 && hero.ready && hero.step == 0 && hero.action == 0 && !hero.showDamage;
            }
        });
    }

    @Test
    public void boundSkillCostsMagicAndBoundItemIsUsed() throws Exception {
        GameCanvas game = Emu.field();
        GameCanvas.itemCounts[48] = 2;
        // Health of 9000 keeps the hero alive while the test spends frames in menus.
        GameCanvas.stats[0][0] = GameCanvas.stats[0][6] = 9000;
        game.battleScene.startBattle(0);
        Emu.waitBattle();
        // The left soft key opens state 1, where the two OKs bind the first skill so that
        // lastMoveKeys[0] becomes 1.
        Emu.key(Emu.LEFT_SOFT);
        assertEquals(1, BattleScreen.state);
        Emu.key('5');
        Emu.key('5');
        assertEquals(1, GameCanvas.lastMoveKeys[0]);
        Emu.key('5');
        Emu.key(Emu.RIGHT_SOFT);
        int mp = GameCanvas.stats[0][1];
        waitHeroReady();
        // Key '1' uses the first binding, so magic drops by skillValue(1, 4).
        Emu.key('1');
        assertEquals(mp - BattleScreen.skillValue(1, 4), GameCanvas.stats[0][1]);

        GameCanvas.stats[0][1] = 0;
        waitHeroReady();
        // With magic at 0 the same key opens message screen 11 instead of casting.
        Emu.key('1');
        Emu.waitState(11);
        assertEquals("魔法值不够", GameCanvas.messageLines[0]);
        Emu.key('5');
        Emu.key(Emu.RIGHT_SOFT);
        // State 4 binds goods: two OKs put goods 48 into itemSlots[0], and key '7' then uses it.
        assertEquals(4, BattleScreen.state);
        Emu.key('5');
        Emu.key('5');
        assertEquals(48, GameCanvas.itemSlots[0]);
        Emu.key('5');
        Emu.key(Emu.RIGHT_SOFT);
        waitHeroReady();
        GameCanvas.stats[0][0] = 1000;
        Emu.key('7');
        assertEquals(1, GameCanvas.itemCounts[48]);
        // Health must rise by the goods' stat 0, less a slack of 50.
        assertTrue(GameCanvas.stats[0][0] >= 1000 + GameCanvas.getItemStat(48, 0) - 50);
    }

    @Test
    public void aSingleTargetSkillCastWith3HitsOneEnemy() throws Exception {
        GameCanvas game = Emu.field();
        GameCanvas.stats[0][0] = GameCanvas.stats[0][6] = 9000;
        game.battleScene.startBattle(0);
        Emu.waitBattle();
        Emu.key(Emu.LEFT_SOFT);
        Emu.key('5');
        // DOWN then OK binds the second skill, which key '3' fires below.
        Emu.key(Emu.DOWN);
        Emu.key('5');
        assertEquals(1, GameCanvas.lastMoveKeys[1]);
        Emu.key('5');
        Emu.key(Emu.RIGHT_SOFT);
        Fighter[] enemies = game.battleScene.enemies;
        int[] hp = new int[game.battleScene.enemyCount];
        for (int i = 0; i < hp.length; i++) {
            hp[i] = enemies[i].stats[0];
        }
        waitHeroReady();
        Emu.key('3');
        waitHeroReady();
        int hit = 0;
        // Counts the enemies whose health fell; a single-target skill must hit exactly one.
        for (int i = 0; i < hp.length; i++) {
            hit += enemies[i].stats[0] < hp[i] ? 1 : 0;
        }
        assertEquals(1, hit);
    }

    @Test
    public void lostBattleOpensTheReviveMenu() throws Exception {
        GameCanvas game = Emu.field();
        GameCanvas.stats[0][0] = 1;
        // Health 1 and stats[0][3] at 0 make sure the hero loses.
        GameCanvas.stats[0][3] = 0;
        game.battleScene.startBattle(0);
        Emu.waitState(GameCanvas.STATE_REVIVE);
        Emu.key('5');
        Emu.waitState(15);
        // Revived health lies between 1 and a fifth of stats[0][6], and the ally is no longer
        // marked dead.
        assertTrue(GameCanvas.stats[0][0] > 0 && GameCanvas.stats[0][0] <= GameCanvas.stats[0][6] / 5);
        assertTrue(!game.battleScene.allies[0].dead);
    }

    @Test
    public void losingToTheBossRunsTheEndScript() throws Exception {
        GameCanvas game = Emu.field();
        GameCanvas.stats[0][0] = 1;
        GameCanvas.stats[0][3] = 0;
        game.dialog.executeCommand("\u00106,-1,,,/tutorialend.s,1,0,0,0,0,0");
        Emu.waitState(GameCanvas.STATE_LOAD);
        // Losing this battle loads /end.s and returns to the load screen.
        assertEquals("/end.s", ScriptEngine.scriptName);
    }

    @Test
    public void soloWinOverTheBanditLevelsUpAndTeachesASkill() throws Exception {
        GameCanvas game = Emu.field();
        GameCanvas.stats[0][2] = 400;
        game.dialog.executeCommand("\u0023 1,true");
        Emu.talkTo("山贼");
        Emu.finishDialogue();
        Emu.waitState(15);
        Emu.waitBattle();
        assertEquals(1, BattleScreen.allies.length);
        // OK is pressed until BattleScreen.state is 3 or the battle screen closes.
        while (GameCanvas.screen == 15 && BattleScreen.state != 3) {
            Emu.key('5');
        }
        Emu.waitState(11);
        assertEquals("石磊领悟了新技能—剑气纵横", GameCanvas.messageLines[0]);
        fight();
        assertEquals(2, GameCanvas.stats[0][8]);
        assertEquals(1, GameCanvas.itemCounts[49]);
        // Member 1 also reaches level 2 and goods 49 drops, although only one ally fought.
        assertEquals(2, GameCanvas.stats[1][8]);
        assertEquals(null, game.dialog.findSprite("山贼"));
        // The bandit leaves the map and the solo flag is cleared after the fight.
        assertTrue(!BattleScreen.soloBattle);
    }

    @Test
    public void memberWhoJoinedFightsInTheNextBattle() throws Exception {
        GameCanvas game = Emu.newGame();
        ScriptEngine.setVariable("met", 1);
        Emu.talkTo("苏婉");
        Emu.playScript();
        assertEquals(2, GameCanvas.party.size());
        GameCanvas.stats[0][2] = GameCanvas.stats[1][2] = 400;
        GameCanvas.stats[1][0] = GameCanvas.stats[1][6] = 9000;
        // A one-kind enemy pool fixes who is fought.
        game.battleScene.enemyPool = new int[]{8};
        game.battleScene.startBattle(0);
        Emu.waitBattle();
        assertEquals(2, BattleScreen.allies.length);
        assertEquals(1, BattleScreen.allies[1].spriteId);
        // both level up: the skill message of the second comes over the first's, then the map
        fight();
        assertEquals(2, GameCanvas.stats[0][8]);
        assertEquals(2, GameCanvas.stats[1][8]);
        assertEquals("石磊领悟了新技能—" + SkillEffect.names[0], GameCanvas.messageLines[0]);
        // Walking down after the fight shows the player controls the map again.
        int y = GameCanvas.player.posY;
        Emu.walk(Emu.DOWN);
        assertTrue(GameCanvas.player.posY > y);
    }

    @Test
    public void dispersingTakesBackWhatTheElixirGaveAndNothingMore() throws Exception {
        Emu.field();
        // Cloned so that later changes to stats[0] cannot alter the saved copy.
        int[] before = (int[]) GameCanvas.stats[0].clone();
        // Option 5 before the elixir leaves every stat as it was.
        Emu.choose("老道", 5);
        Emu.playScript();
        assertArrayEquals(before, GameCanvas.stats[0]);
        Emu.choose("老道", 4);
        Emu.playScript();
        // Option 4 raises stats[0][6] by 8000; option 5 then takes back exactly that, and a second
        // option 5 takes nothing more.
        assertEquals(before[6] + 8000, GameCanvas.stats[0][6]);
        Emu.choose("老道", 5);
        Emu.playScript();
        assertArrayEquals(before, GameCanvas.stats[0]);
        Emu.choose("老道", 5);
        Emu.playScript();
        assertArrayEquals(before, GameCanvas.stats[0]);
    }
}
