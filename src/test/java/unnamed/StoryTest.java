/*
 * Walks the opening of the game through the emulator: the story screens, the loading screen, the
 * elder's first dialogue and message box. It also checks that talking to the elder a second time
 * takes a different script branch once its variables have changed. Screens are waited for by
 * number with Emu.waitState and advanced with the 5 key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import m.GameMidlet;

/** Jobs 2 to 6: the opening story, the loading screen, dialogue, message boxes and script logic. */
@RunWith(InEmulator.class)
public class StoryTest {
    @Test
    public void storyScreensAdvanceOnOk() throws Exception {
        Emu.start();
        // DOWN and 5 on the start screen lead into the story, state 24.
        Emu.key(Emu.DOWN);
        Emu.key('5');
        Emu.waitState(24);
        assertTrue(GameCanvas.storyScroller.text.startsWith("天下大乱之时"));
        Emu.key('5');
        Emu.waitState(25);
        assertEquals(3, GameCanvas.storyLines.length);
        // Presses 5 at most six times and stops as soon as state 25 is left, so no extra key
        // reaches state 26.
        for (int i = 0; i < 6 && GameCanvas.screen == 25; i++) {
            Emu.key('5');
        }
        Emu.waitState(26);
        assertEquals("第一章　小镇少年", GameCanvas.filmCaption);
        Emu.key('5');
        Emu.waitState(2);
        assertEquals("正在进入小镇", GameMidlet.gameScreen.hintText);
        // The loading screen (state 2) shows the first notice as its text.
        assertEquals(GameCanvas.notices[0], GameCanvas.noticeText);
        Emu.waitState(23);
        Emu.waitState(10);
    }

    @Test
    public void dialogueAndMessageBoxFollowTheScript() throws Exception {
        GameCanvas game = Emu.start();
        Emu.key(Emu.DOWN);
        Emu.key('5');
        // States 24 to 26 need 5 to go on. Any other state is waited out until the dialogue state
        // 10.
        while (GameCanvas.screen != 10) {
            if (GameCanvas.screen == 24 || GameCanvas.screen == 25 || GameCanvas.screen == 26) {
                Emu.key('5');
            }
            Thread.sleep(50);
        }
        assertEquals("村长", game.nameLabel);
        assertSame(game.dialog.findSprite("村长"), game.bubbleTarget);
        assertTrue(game.portraitImage != null);
        Emu.key('5');
        Emu.key('5');
        Emu.waitState(11);
        assertEquals("走到人身边按[5]键交谈", GameCanvas.messageLines[0]);
        Emu.key('5');
        Emu.waitState(18);
        Emu.waitMap();
    }

    @Test
    public void talkingToTheElderTakesTheBranchesItsVariablesSelect() throws Exception {
        GameCanvas game = Emu.newGame();
        Emu.talkTo("村长");
        // The first talk pays 100 gold, gives two of item 48, sets met to 1, st to 3 and keyNum to
        // 1, and stores label (1, 1).
        Emu.finishDialogue();
        Emu.waitState(11);
        assertEquals("得到：100金币", GameCanvas.messageLines[0]);
        Emu.playScript();
        assertEquals(100, game.gold);
        assertEquals(100, ScriptEngine.getVariableValue("money"));
        assertEquals(1, ScriptEngine.getVariableValue("keyNum"));
        assertEquals(2, GameCanvas.itemCounts[48]);
        assertEquals(1, ScriptEngine.getVariableValue("met"));
        assertEquals(3, ScriptEngine.getVariableValue("st"));
        assertEquals("见过村长", game.dialog.getEntry(1, 1));

        // With met and st now set, the second talk takes another branch. Its speech is checked
        // with its lines joined.
        Emu.talkTo("村长");
        Emu.waitState(10);
        String text = "";
        for (int i = 0; i < GameCanvas.speechLines.length; i++) {
            text += GameCanvas.speechLines[i];
        }
        assertEquals("钥匙能打开村口的木门。镇外鬼火多，小心。", text);
    }
}
