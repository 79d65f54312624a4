/*
 * Runs the game as a MIDlet. The constructor records the single instance and creates the canvas.
 * startApp makes that canvas current and starts its play loop. The static helpers reach the MIDlet
 * through the stored instance. quit releases the shared audio player, signals destruction and then
 * clears instance, so getProperty and quit need a live instance.
 */
package m;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * MIDlet 主类
 */
public class GameMidlet extends MIDlet {

    /**
     * Our game content.
     */
    public static GameCanvas gameScreen;
    public static GameMidlet instance;
    boolean started;
    public Display display;

    /**
     * Constructor
     */
    public GameMidlet() {
        instance = this;
        gameScreen = new GameCanvas();
        display = Display.getDisplay(this);
    }

    public void startApp() {
        // The started flag makes any later startApp, such as a resume after a pause, skip showing
        // the canvas and calling play again.
        if (!started) {
            started = true;
            Display.getDisplay(this).setCurrent(gameScreen);  // gameScreen是游戏主画板
            gameScreen.play();
        }
    }

    public void pauseApp() {}

    /**
     * @param unconditional
     */
    public void destroyApp(boolean unconditional) {}

    /**
     * 退出游戏
     */
    public static void quit() {
        if (GameCanvas.audioPlayer != null) {
            GameCanvas.audioPlayer.release();
            GameCanvas.audioPlayer = null;
        }
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * 获得MIDLET属性
     *
     * @param key 属性名
     * @return 属性值
     */
    public static String getProperty(String key) {
        return instance.getAppProperty(key);
    }

    /**
     * Opens the portal page through the platform.
     */
    public void openWebsite() {
        try {
            GameMidlet.instance.pauseApp();
            String url = "http://portal.example/cms/go/jpgd";
            instance.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
