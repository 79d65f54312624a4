package unnamed;

import java.util.concurrent.Callable;

import m.GameMidlet;

/**
 * Drives the running game from a test that InEmulator runs: keys go to GameCanvas as the emulator
 * sends them. (No lambdas here: the emulator's class rewriting does not read them.)
 */
final class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Waits for the opening script's load menu. */
    static GameCanvas start() throws Exception {
        waitFor("the load menu", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return GameCanvas.screen == GameCanvas.STATE_LOAD;
            }
        });
        return GameMidlet.gameScreen;
    }

    /**
     * Starts a new game from the load menu, pressing OK through the opening story, and waits until
     * the player can walk the first map.
     */
    static GameCanvas newGame() throws Exception {
        GameCanvas game = start();
        key(DOWN);
        key('5');
        long end = System.currentTimeMillis() + 60000;
        while (!(GameCanvas.screen == 18 && ScriptEngine.state == 5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the first map");
            }
            int s = GameCanvas.screen;
            if (s == 10 || s == 11 || s == 24 || s == 25 || s == 26) {
                key('5');
            }
            Thread.sleep(50);
        }
        return game;
    }

    /** A new game, taken to the field past its tutorial. */
    static GameCanvas field() throws Exception {
        GameCanvas game = newGame();
        ScriptEngine.setVariable("met", 2);
        game.dialog.loadScript("/tofield.s");
        waitMap();
        return game;
    }

    /** Talks to the actor and picks option n, counted from 1, of the menu its script opens. */
    static void choose(String actor, int option) throws Exception {
        talkTo(actor);
        finishDialogue();
        waitState(GameCanvas.STATE_OPTION);
        for (int i = 1; i < option; i++) {
            key(DOWN);
        }
        key('5');
    }

    /** Puts the player beside the named actor, facing it, and presses OK. */
    static void talkTo(String name) throws Exception {
        Hero h = GameMidlet.gameScreen.dialog.findSprite(name);
        GameCanvas.player.posX = h.posX - 16;
        GameCanvas.player.posY = h.posY;
        GameCanvas.player.direction = Hero.DIR_RIGHT;
        key('5');
    }

    /** Waits for the dialogue and presses OK until it has closed. */
    static void finishDialogue() throws Exception {
        waitState(10);
        while (GameCanvas.screen == 10) {
            key('5');
        }
    }

    /** Presses OK through dialogues and message boxes until the script has ended on the map. */
    static void playScript() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!(GameCanvas.screen == 18 && ScriptEngine.state == 5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the script's end");
            }
            if (GameCanvas.screen == 10 || GameCanvas.screen == 11) {
                key('5');
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the fighters of a battle stand ready. */
    static void waitBattle() throws Exception {
        waitFor("the battle", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return GameCanvas.screen == 15 && BattleScreen.state == 0;
            }
        });
    }

    /** Waits until the script has ended and the player can walk the map. */
    static void waitMap() throws Exception {
        waitFor("the map", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return GameCanvas.screen == 18 && ScriptEngine.state == 5;
            }
        });
    }

    /** Waits for screen s. */
    static void waitState(final int s) throws Exception {
        waitFor("screen " + s, 20000, new Callable<Boolean>() {
            public Boolean call() {
                return GameCanvas.screen == s;
            }
        });
    }

    /** Press and release, then wait until the game loop has taken the key and run a frame with it. */
    static void key(int keyCode) throws Exception {
        GameMidlet.gameScreen.keyPressed(keyCode);
        GameMidlet.gameScreen.keyReleased(keyCode);
        while (GameCanvas.keyPending != 0) {
            Thread.sleep(5);
        }
        int frame = GameCanvas.tickCount;
        while (GameCanvas.tickCount - frame < 2) {
            Thread.sleep(5);
        }
    }

    /** Holds the direction key until the player stops moving. */
    static void walk(int keyCode) throws Exception {
        Hero p = GameCanvas.player;
        GameMidlet.gameScreen.keyPressed(keyCode);
        int x, y;
        do {
            x = p.posX;
            y = p.posY;
            Thread.sleep(300);
        } while (x != p.posX || y != p.posY);
        GameMidlet.gameScreen.keyReleased(keyCode);
        Thread.sleep(100);
    }

    static void hold(int keyCode, long millis) throws Exception {
        GameMidlet.gameScreen.keyPressed(keyCode);
        Thread.sleep(millis);
        GameMidlet.gameScreen.keyReleased(keyCode);
        Thread.sleep(100);
    }

    static void waitFor(String what, long millis, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
