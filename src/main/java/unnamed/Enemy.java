package unnamed;

public class Enemy extends LoadingPanel {
    static String[] titles;
    static String[] descriptions;
    static String[] names;
    static String[] icons;

    public Enemy(int enemyId, int frameDelay) {
        super(enemyId);
        label = names[spriteId];
        loadSprite(titles[spriteId], descriptions[spriteId], null);
        ticksPerFrame = frameDelay;
    }
}
