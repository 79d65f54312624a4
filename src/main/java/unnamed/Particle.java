/*
 * One snowflake of the snow that script command ' turns on. A negative life means the flake is
 * not falling yet; GameCanvas.updateSnow starts it at the top of the screen and moves it down.
 */
package unnamed;

public class Particle {
    int life;
    int x;
    int y;
    int speed;
}
