/*
 * Wraps a MIDI Player loaded from a resource. The constructor realizes it, sets the loop count and
 * prefetches it. play starts it, rewind stops it and seeks to the start, and release frees it and
 * drops the reference.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MidiPlayer {
    public Player player;

    /**
     * 音频播放器
     * @param fileName 音频文件名
     * @param loopCount 循环播放次数
     */
    public MidiPlayer(String fileName, int loopCount) {
        try {
            // Failures here are swallowed, which can leave player null or only partly set up. play
            // and rewind then fail silently inside their own catch.
            InputStream inputAudio = "0".getClass().getResourceAsStream(fileName);
            player = Manager.createPlayer(inputAudio, "audio/midi");
            player.realize();
            player.setLoopCount(loopCount);
            player.prefetch();
        } catch (Exception e) {
        }
    }

    /**
     * 开始播放音频
     */
    public void play() {
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * 重置，停止播放
     */
    public void rewind(){
        try{
            // 400 is Player.STARTED, so stop is called only on a running player.
            if(player.getState() == 400){
                player.stop();
            }
            player.setMediaTime(0);
        }
        catch (Exception e) {
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        if (player == null) {
            return;
        }
        try {
            if (player.getState() == 400) {
                player.stop();
            }
            player.deallocate();
            player.close();
            player = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
