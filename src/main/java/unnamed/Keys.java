/*
 * Key state that GameCanvas keeps for the number keys: keyPressed marks index 11 + digit, so '1',
 * '3', '7' and '9' are 12, 14, 18 and 20. isPressed reads one index and clears it when consume is
 * set, so one press fires once.
 */
package unnamed;

public class Keys {
    static boolean[] pressed = new boolean[21];

    public static boolean isPressed(int index, boolean consume) {
        boolean down = pressed[index];
        if (consume) {
            pressed[index] = false;
        }
        return down;
    }
}
