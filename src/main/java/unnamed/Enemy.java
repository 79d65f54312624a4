package unnamed;

public class Enemy extends Animation {
    static String[] titles;
    static String[] descriptions;
    static String[] names;
    static String[] icons;

    public Enemy(int enemyId, int frameDelay) {
        super(enemyId);
        name = names[spriteIndex];
        loadAnimation(titles[spriteIndex], descriptions[spriteIndex], null);
        setFrameDelay(frameDelay);
    }
}
