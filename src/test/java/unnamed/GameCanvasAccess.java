package unnamed;

/** The hero's fighter in the running battle. */
final class GameCanvasAccess {
    static Fighter hero() {
        return m.GameMidlet.gameScreen.battleScene.activeAlly();
    }
}
