package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import m.GameMidlet;

/** The rules of script commands 0x00, 0x01, 0x03 and 0x13, run on a script engine of the started game. */
@RunWith(InEmulator.class)
public class ScriptRulesTest {
    ScriptEngine engine;

    /** Runs the lines as a script, the way runNextLine() does, and returns the lines that ran. */
    Vector run(String... lines) throws Exception {
        Emu.start();
        engine = new ScriptEngine(GameMidlet.gameScreen);
        Vector ran = new Vector();
        ScriptEngine.scriptLines = new Vector();
        for (int i = 0; i < lines.length; i++) {
            ScriptEngine.scriptLines.addElement(lines[i]);
        }
        for (engine.lineIndex = 0; engine.lineIndex < ScriptEngine.scriptLines.size(); engine.lineIndex++) {
            String line = (String) ScriptEngine.scriptLines.elementAt(engine.lineIndex);
            ran.addElement(line);
            engine.executeCommand(line);
        }
        return ran;
    }

    @Test
    public void falseConditionSkipsToItsOwnEndMarker() throws Exception {
        Vector ran = run("\u0003 met = 2", "\u0000 met=1,1", "\u0003 st = 5", "\u0000 met=2", "\u0003 st = 6",
                "\u0001", "\u00011", "\u0003 option = 1");
        assertEquals(0, ScriptEngine.getVariableValue("st"));
        assertEquals(1, ScriptEngine.getVariableValue("option"));
        assertEquals(3, ran.size());
        assertEquals("\u0003 option = 1", ran.elementAt(2));
    }

    @Test
    public void trueConditionsWithAndOrRunTheirBlock() throws Exception {
        run("\u0003 met = 2", "\u0003 st = 3", "\u0000 met=2 && st]3", "\u0003 option = 1", "\u0001",
                "\u0000 met!2 || st[2", "\u0003 option = 9", "\u0001", "\u0000 met<3 && st>3", "\u0003 option = 7",
                "\u0001");
        assertEquals(1, ScriptEngine.getVariableValue("option"));
    }

    @Test
    public void arithmeticTakesVariablesAndNumbers() throws Exception {
        run("\u0003 met = 7", "\u0003 st = met * 6", "\u0003 option = st - 2", "\u0003 money = option / 4",
                "\u0003 keyNum = option % 4", "\u0003 lv = met", "\u0003 met = met + 5");
        assertEquals(42, ScriptEngine.getVariableValue("st"));
        assertEquals(40, ScriptEngine.getVariableValue("option"));
        assertEquals(10, ScriptEngine.getVariableValue("money"));
        assertEquals(0, ScriptEngine.getVariableValue("keyNum"));
        assertEquals(7, ScriptEngine.getVariableValue("lv"));
        assertEquals(12, ScriptEngine.getVariableValue("met"));
    }

    @Test
    public void labelsAreAddedReplacedAndRemoved() throws Exception {
        run("\u0013 2,3,旧名", "\u0013 2,4,别的", "\u0013 2,3,新名", "\u0013 2,4,");
        assertEquals("新名", engine.getEntry(2, 3));
        assertNull(engine.getEntry(2, 4));
        assertEquals(1, engine.labels.size());
    }
}
