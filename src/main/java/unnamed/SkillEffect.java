/*
 * The animation of one skill's effect in battle. Its sprite is /action/<animNames[skill]>.an with
 * the image /action/<imageNames[skill]>.p; the tables are filled from /data/skills.txt when the
 * game starts.
 */
package unnamed;

public class SkillEffect extends LoadingPanel {
    static String[] names;
    static String[] descriptions;
    static String[] animNames;
    static String[] imageNames;

    public SkillEffect(int skill, int frameDelay) {
        super(skill);
        label = names[skill];
        loadSprite(animNames[skill], imageNames[skill], null);
        ticksPerFrame = frameDelay;
    }
}
