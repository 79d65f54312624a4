/*
 * Checks single battle rules directly, without playing a battle. InEmulator starts a fresh game
 * for each test, so the static tables start new each time. Each test builds its fighters by hand
 * and swaps GameCanvas.random for Rolls so every roll is fixed. It then calls one BattleScreen or
 * GameCanvas method and checks the numbers that come back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;


/** The battle rules: damage with critical hits and misses, skill damage, level-ups, skills, drops. */
@RunWith(InEmulator.class)
public class BattleRulesTest {
    /** Hands out the given numbers as nextInt(). */
    static class Rolls extends Random {
        int[] values;
        /**
         * Index of the next value to return; asking for more numbers than were given throws
         * ArrayIndexOutOfBoundsException.
         */
        int next;

        Rolls(int... values) {
            this.values = values;
        }

        public int nextInt() {
            return values[next++];
        }
    }

    /**
     * One ally of member 0 aims at one enemy of kind 7; member 0's stats[0][2] is 100 and the
     * enemy's stats[3] is 40, which gives the damage numbers below.
     */
    BattleScreen battle() throws Exception {
        GameCanvas game = Emu.start();
        BattleScreen b = new BattleScreen(game);
        BattleScreen.allies = new Fighter[]{new Fighter(0)};
        b.enemies = new Fighter[]{new Fighter(7)};
        BattleScreen.allies[0].setTarget(0);
        GameCanvas.stats[0][2] = 100;
        b.enemies[0].stats[3] = 40;
        return b;
    }

    @Test
    public void attackDamageIsAttackLessDefenceAThirdMoreOnACriticalHit() throws Exception {
        BattleScreen b = battle();
        // With these rolls the hit is plain: 100 less 40 is 60.
        GameCanvas.random = new Rolls(50, 0, 5);
        b.prepareAllyAction(0);
        assertEquals(60, BattleScreen.allies[0].damage);
        // Only the first roll changes, to 10, and the hit becomes critical: 60 plus a third of 60
        // is 80.
        GameCanvas.random = new Rolls(10, 0, 5);
        b.prepareAllyAction(0);
        assertTrue(BattleScreen.allies[0].critical);
        assertEquals(80, BattleScreen.allies[0].damage);
        // With the enemy moving in, one roll of 5 is enough for a miss with zero damage.
        b.enemies[0].movingIn = true;
        GameCanvas.random = new Rolls(5);
        b.prepareAllyAction(0);
        assertTrue(BattleScreen.allies[0].missed);
        assertEquals(0, BattleScreen.allies[0].damage);
    }

    @Test
    public void anAllyShortOfMagicForTheSkillItPicksAttacksInstead() throws Exception {
        BattleScreen b = Emu.start().battleScene;
        Fighter ally = new Fighter(1);
        BattleScreen.allies = new Fighter[]{ally};
        b.enemies = new Fighter[]{new Fighter(7)};
        ally.setTarget(0);
        ally.ready = true;
        b.skillTable[1][0] = 1;
        // One point short of the cost of skill 1, which is the member's first skill; the ally must
        // spend nothing and walk in to attack rather than cast.
        GameCanvas.stats[1][1] = b.skillCost(1) - 1;
        GameCanvas.random = new Rolls(0, 0);
        b.updateAllyTurn(0);
        assertEquals(b.skillCost(1) - 1, GameCanvas.stats[1][1]);
        assertTrue(ally.movingIn && !ally.casting);
    }

    @Test
    public void skillDamageGrowsWithTheUsersLevel() throws Exception {
        BattleScreen b = battle();
        // Levels 1, 2 and 4 give 45, 48 and 56 for skill 1 against the same enemy.
        GameCanvas.stats[0][8] = 1;
        assertEquals(45, b.skillDamage(1, 0));
        GameCanvas.stats[0][8] = 2;
        assertEquals(48, b.skillDamage(1, 0));
        GameCanvas.stats[0][8] = 4;
        assertEquals(56, b.skillDamage(1, 0));
    }

    @Test
    public void levelUpGrowsStatsCarriesExperienceAndTeachesTheLevelsSkill() throws Exception {
        GameCanvas game = Emu.start();
        GameCanvas.exps[0][0] = 50;
        GameCanvas.stats[0][0] = 1;
        // Cleared so that only a message set by levelUp can pass the check below.
        GameCanvas.statusMessage = null;
        // From 50 experience at level 1: the level becomes 2, stats[0][0] is raised from 1 to the
        // new stats[0][6] of 260, 20 experience remains, and the next threshold is expTable[2].
        game.levelUp(0);
        assertEquals(2, GameCanvas.stats[0][8]);
        assertEquals(260, GameCanvas.stats[0][6]);
        assertEquals(260, GameCanvas.stats[0][0]);
        assertEquals(38, GameCanvas.stats[0][2]);
        assertEquals(20, GameCanvas.exps[0][0]);
        assertEquals(Fighter.expTable[2], GameCanvas.exps[0][1]);
        assertEquals("石磊领悟了新技能—剑气纵横", GameCanvas.statusMessage);
        assertTrue(game.skillLearned[0][0]);
    }

    @Test
    public void skillsAreLearnedOnceAndForgettingCloses() throws Exception {
        GameCanvas game = Emu.start();
        BattleScreen b = game.battleScene;
        b.learnSkill(1, (byte) 5, false);
        b.learnSkill(1, (byte) 6, false);
        // Learning skill 6 a second time must leave the count at 2.
        b.learnSkill(1, (byte) 6, false);
        assertEquals(2, b.skillCount[1]);
        b.forgetSkill(1, (byte) 5);
        String[] names = b.skillNames(1);
        assertEquals(2, names.length);
        assertEquals(SkillEffect.names[1], names[0]);
        assertEquals(SkillEffect.names[6], names[1]);
        assertTrue(!game.skillLearned[1][5]);
    }

    @Test
    public void dropsFollowTheGoodsWeights() throws Exception {
        GameCanvas game = Emu.start();
        BattleScreen b = game.battleScene;
        // Rolls of 0, 12 and 29 pick goods 0, 48 and 52; a roll of 30 gives -1, no drop.
        GameCanvas.random = new Rolls(0, 12, 29, 30);
        assertEquals(0, bPick(b));
        assertEquals(48, bPick(b));
        assertEquals(52, bPick(b));
        assertEquals(-1, bPick(b));
    }

    /**
     * pickDropIndex is private, so it is found by reflection and its boxed Integer result is
     * unwrapped.
     */
    int bPick(BattleScreen b) throws Exception {
        java.lang.reflect.Method pick = BattleScreen.class.getDeclaredMethod("pickDropIndex");
        pick.setAccessible(true);
        return ((Integer) pick.invoke(b)).intValue();
    }
}
