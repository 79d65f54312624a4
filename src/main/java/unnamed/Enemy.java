/*
 * Builds an enemy from the static name and animation tables at the spriteId set by the superclass,
 * then applies the given frame delay.
 */
package unnamed;

public class Enemy extends LoadingPanel {
    static String[] animNames;
    static String[] imageNames;
    static String[] names;
    static String[] icons;

    public Enemy(int enemyId, int frameDelay) {
        super(enemyId);
        label = names[spriteId];
        loadSprite(animNames[spriteId], imageNames[spriteId], null);
        ticksPerFrame = frameDelay;
    }
}
