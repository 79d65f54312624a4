/*
 * Models a moving character on top of LoadingPanel. The constructor loads its caption, speed and
 * animation for spriteId from the static tables. Callers can move it by wrapping steps (moveStep),
 * speed-sized steps (moveByDelta) or a multi-call step plan (stepToward), which all set changed.
 * animateStand picks actions 0–3 and animateWalk picks 4–7 from a direction, then advance the
 * frame. The collision helpers pass rectangles to ImageDrawer.rectsOverlap in y, x, height, width
 * order.
 */
package unnamed;

import m.GameMidlet;

public class Hero extends LoadingPanel {

    /**
     * Direction codes 0–3 share their values with the private scroll constants below. setDirection
     * and startAction also use them as action indices.
     */
    public static final int DIR_UP = 0;
    public static final int DIR_DOWN = 1;
    public static final int DIR_LEFT = 2;
    public static final int DIR_RIGHT = 3;

    private static final int SCROLL_DIRECTION_UP = 0;
    private static final int SCROLL_DIRECTION_DOWN = 1;
    private static final int SCROLL_DIRECTION_LEFT = 2;
    private static final int SCROLL_DIRECTION_RIGHT = 3;

    byte actorType;
    byte direction;
    int width;
    int height;
    int hitOffsetX;
    /**
     * speed comes from the speeds table and sizes the moveByDelta and stepToward steps. moveSpeed,
     * set to 2 in reset, is used only by moveStep.
     */
    int speed;
    int attackPower;
    int health;
    int targetX;
    int targetY; //目标地点坐标
    int waitTime;
    long lastUpdateTime;
    long lastHitTime;
    boolean moving;

    boolean hasNewAction;
    int actionDuration = 0;
    int moveSpeed;
    int actionParam = 0;

    /**
     * Each move method sets changed to true. stepToward sets it to false, and blocked to true,
     * once its planned steps are used up.
     */
    boolean changed;
    boolean flipped; //翻转

    boolean dead; //死亡
    boolean visible;
    String captionText;
    String infoText;

    static String[] frameNames;

    static String[] imageNames;
    static String[] captions;
    static byte[] widths;
    static byte[] speeds; // 各角色速度 
    boolean hasTarget = false;

    public int originX; // 原始点X轴坐标
    public int originY; // 原始点Y轴坐标
    public int index; //索引号
    public int lives = 2;

    /**
     * Size of the hit box that overlaps centres inside this sprite's frame.
     */
    public int hitWidth = 80;//碰撞尺寸
    public int hitHeight = 80;
    /**
     * Size of the alert box that overlapsOriginal centres on the origin point. isOutOfRange allows
     * half of each side as drift.
     */
    public int rangeWidth = 120;//警戒范围
    public int rangeHeight = 120;
    /**
     * The direction and distance of the last stepToward call. A call with a different pair replans
     * stepCount and remainder.
     */
    int lastDirection;
    int lastDistance;
    int stepCount = 0; //总距离分步 移动
    int remainder = 0;//小于一帧的步长
    boolean blocked = false;

    public Hero(int heroId) {
        super(heroId);
        reset();
    }

    /**
     * 默认数据
     */
    void reset() {
        moveSpeed = 2;
        captionText = captions[spriteId];//角色名称
        speed = speeds[spriteId];
        loadFrames();
    }

    /**
     * 角色基础动画
     */
    void loadFrames() {
        loadSprite(frameNames[spriteId], imageNames[spriteId], null);
    }

    /**
     * 是否碰撞
     *
     * @param targetX   可交互物体的X轴坐标
     * @param targetY
     * @param targetWidth 可交互物体的宽
     * @param targetHeight
     * @return true两者相交 ，false两者不相交
     */
    boolean collides(int targetX, int targetY, int targetWidth, int targetHeight) {
        // Tests this sprite's full frame against the target rectangle, with each passed in y, x,
        // height, width order.
        return ImageDrawer.rectsOverlap(posY, posX, sprite.height, sprite.width, targetY, targetX, targetHeight, targetWidth);
    }

    /**
     * 移动一步，越出地图边界时从另一侧出现
     *
     * @param direction 移动方向
     */
    void moveStep(int direction) {
        changed = true;
        switch (direction) {
            // Leaving the top wraps to pixelHeight, and leaving the bottom wraps to 0. For
            // example, with moveSpeed 2, posY 1 becomes -1 and is then set to pixelHeight.
            case SCROLL_DIRECTION_UP:
                this.posY -= moveSpeed;
                if (this.posY < 0) {
                    this.posY = GameMidlet.gameScreen.collision.pixelHeight;
                }
                break;
            case SCROLL_DIRECTION_DOWN:
                this.posY += moveSpeed;
                if (this.posY > GameMidlet.gameScreen.collision.pixelHeight) {
                    this.posY = 0;
                }
                break;
            // The horizontal wrap is asymmetric. x may fall to -300 before jumping to pixelWidth +
            // 200, while passing pixelWidth on the right jumps to 0.
            case SCROLL_DIRECTION_LEFT:
                this.posX -= moveSpeed;
                if (this.posX < -300) {
                    this.posX = GameMidlet.gameScreen.collision.pixelWidth + 200;
                }
                break;
            case SCROLL_DIRECTION_RIGHT:
                this.posX += moveSpeed;
                if (this.posX > GameMidlet.gameScreen.collision.pixelWidth) {
                    this.posX = 0;
                }
                break;
        }
    }

    /**
     * 按角色速度移动一步
     *
     * @param direction
     */
    void moveByDelta(int direction) {
        // Moves by the character's own speed and, unlike moveStep, never wraps at the map edges.
        changed = true;
        switch (direction) {
            case SCROLL_DIRECTION_UP:
                this.posY -= speed;
                break;
            case SCROLL_DIRECTION_DOWN:
                this.posY += speed;
                break;
            case SCROLL_DIRECTION_LEFT:
                this.posX -= speed;
                break;
            case SCROLL_DIRECTION_RIGHT:
                this.posX += speed;
                break;
        }
    }

    /**
     * 按方向选择动作4-7，并循环推进帧
     *
     * @param direction
     */
    void animateWalk(int direction) {
        // flipped swaps the up/down pair (4 and 5) and the left/right pair (6 and 7).
        switch (direction) {
            case SCROLL_DIRECTION_UP: //0
                if (flipped) action = 5;
                else action = 4;
                break;
            case SCROLL_DIRECTION_DOWN:
                if (flipped) action = 4;
                else action = 5;
                break;
            case SCROLL_DIRECTION_LEFT:
                if (flipped) action = 7;
                else action = 6;
                break;
            case SCROLL_DIRECTION_RIGHT:
                if (flipped) action = 6;
                else action = 7;
                break;
        }
        short nFrames = 0;
        // If the action index is out of range, the exception is logged, nFrames stays 0 and the
        // frame falls back to 0 below. A frame beyond the chosen action's count is also reset to
        // 0.
        try {
            nFrames = sprite.actions[action].count;
            if (frame > nFrames - 1) frame = 0;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("sprID=" + spriteId);
            System.out.println("currentAction=" + action);
            System.out.println("currentFrame=" + frame);
            System.out.println("currentDir=" + this.direction);
        }
        if (nFrames > 1) {
            // The frame advances only after frameTicks reaches ticksPerFrame, so each frame lasts
            // ticksPerFrame + 1 calls. With ticksPerFrame 2, the frame changes every third call
            // and wraps after the last one.
            if (frameTicks < ticksPerFrame) {
                frameTicks++;
            } else {
                frameTicks = 0;
                frame = (frame == nFrames - 1) ? 0 : (byte) (frame + 1);
            }
        } else frame = 0;
    }

    /**
     * 按方向选择动作0-3，并循环推进帧
     *
     * @param direction
     */
    void animateStand(int direction) {
        // Same as animateWalk but with actions 0–3; flipped swaps 0 with 1 and 2 with 3.
        switch (direction) {
            case SCROLL_DIRECTION_UP:
                if (flipped) action = 1;
                else action = 0;
                break;
            case SCROLL_DIRECTION_DOWN:
                if (flipped) action = 0;
                else action = 1;
                break;
            case SCROLL_DIRECTION_LEFT:
                if (flipped) action = 3;
                else action = 2;
                break;
            case SCROLL_DIRECTION_RIGHT:
                if (flipped) action = 2;
                else action = 3;
                break;
        }
        short nFrames = 0;
        try {
            nFrames = sprite.actions[action].count;
            if (frame > nFrames - 1) frame = 0;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("sprID=" + spriteId);
            System.out.println("currentAction=" + action);
            System.out.println("currentFrame=" + frame);
            System.out.println("currentDir=" + this.direction);
        }
        if (nFrames > 1) {
            if (frameTicks < ticksPerFrame) {
                frameTicks++;
            } else {
                frameTicks = 0;
                frame = (frame < nFrames - 1) ? (byte) (frame + 1) : 0;
            }
        } else frame = 0;
    }

    /**
     * 设置角色方向；大于3时同时设置动作
     *
     * @param direction
     */
    void setDirection(int direction) {
        // Values 0–3 change only the facing. Any other value also becomes the action index and
        // restarts at frame 0.
        if (direction < 4) this.direction = (byte) direction;//direction 为0 1 2 3时,设置角色方向
        else {
            this.direction = (byte) direction; //为其他值时，设置角色动作
            action = (byte) direction;
            frame = 0;
        }
    }

    /**
     * 是否重叠
     *
     * @param ent 要检测的实体
     * @return true两者重叠，false 两者不重叠
     */
    public boolean overlaps(Hero ent) {
        // Centres the hitWidth by hitHeight box inside this sprite and tests it against ent's full
        // frame. For a 100-pixel-wide sprite with hitWidth 80, the box starts (100 - 80) >> 1 = 10
        // pixels in.
        return ImageDrawer.rectsOverlap(posY + ((sprite.height - hitHeight) >> 1), posX + ((sprite.width - hitWidth) >> 1), hitHeight, hitWidth, ent.posY, ent.posX, ent.sprite.height, ent.sprite.width);
    }

    /**
     * 实体是否在原始点的警戒范围内
     *
     * @param ent
     * @return
     */
    public boolean overlapsOriginal(Hero ent) {
        // Uses the same centring as overlaps, but places the range box at the origin, so the
        // result ignores where this character has moved.
        return ImageDrawer.rectsOverlap(originY + ((sprite.height - rangeHeight) >> 1), originX + ((sprite.width - rangeWidth) >> 1), rangeHeight, rangeWidth, ent.posY, ent.posX, ent.sprite.height, ent.sprite.width);
    }

    /**
     * 偏差范围
     *
     * @return
     */
    public boolean isOutOfRange() {
        // Compares the top-left offset from the origin with half the range. With rangeWidth 120,
        // drifting more than 60 pixels on x counts as out of range.
        return Math.abs(posX - originX) > (rangeWidth >> 1) || Math.abs(posY - originY) > (rangeHeight >> 1);
    }

    /**
     * 面朝
     *
     * @param targetX
     * @param targetY
     */
    public void faceTowards(int targetX, int targetY) {
        // Works from the sprite centre: a target upper left gives LEFT, lower left DOWN, upper
        // right UP and lower right RIGHT. A target level with the centre on either axis leaves the
        // direction unchanged.
        int currentX = posX + (sprite.width >> 1); //角色自身的中心点
        int currentY = posY + (sprite.height >> 1);
        if (currentX > targetX && targetY < currentY) {
            setDirection(DIR_LEFT);
        } else if (currentX > targetX && targetY > currentY) {
            setDirection(DIR_DOWN);
        } else if (currentX < targetX && targetY < currentY) {
            setDirection(DIR_UP);
        } else if (currentX < targetX && targetY > currentY) {
            setDirection(DIR_RIGHT);
        }
    }

    /**
     * 设置目标
     *
     * @param isTargeting 是否目标中
     * @param targetX
     * @param targetY
     */
    public void setTarget(boolean isTargeting, int targetX, int targetY) {
        // moving always ends equal to hasTarget, and waitTime is cleared either way.
        if (isTargeting) {
            this.hasTarget = true;
            this.moving = true;
        } else {
            this.hasTarget = false;
            this.moving = false;
        }
        this.targetX = targetX;
        this.targetY = targetY;
        this.waitTime = 0;
    }

    /**
     * 步长
     *
     * @param direction
     * @param distance  两点距离
     */
    void stepToward(int direction, int distance) {
        System.out.println("步数：" + stepCount);
        System.out.println("asdsadsa" + speed);
        blocked = false;
        changed = true;
        // 距离不同 或 方向不同时 计算步长
        if (direction != lastDirection || distance != lastDistance) {
            // 根据角色速度计算运动步数
            stepCount = distance / speed;
            remainder = 0;
            //终点不在对齐的cell上
            //补充一帧
            if (stepCount * speed < distance) {
                remainder = distance - stepCount * speed;
                stepCount++;
            }
            // Storing the pair means repeated calls with the same direction and distance continue
            // the plan instead of restarting it, even after it has run out.
            lastDirection = direction;
            lastDistance = distance;
        }
        if (stepCount > 0) {//移动
            int aStep = speed;
            if (stepCount == 1 && remainder != 0)
                aStep = remainder;
            System.out.println(direction);
            switch (direction) {//向相应方向移动一帧
                case DIR_UP:
                    posY -= aStep;
                    break;
                case DIR_DOWN:
                    posY += aStep;
                    break;
                case DIR_LEFT:
                    posX -= aStep;
                    break;
                case DIR_RIGHT:
                    posX += aStep;
                    break;
            }
        } else {
            //步数用完，停止移动
            changed = false;
            // Once the plan is used up, each further call reports no movement.
            blocked = true;
        }
        // Decrements on every call, so stepCount goes negative after the plan ends and stays
        // negative until a new pair replans it.
        stepCount--;
    }

    /**
     * @param direction
     * @param duration  持续时间
     * @param param
     */
    public void startAction(int direction, int duration, int param) {
        // The direction also becomes the action index, starting from frame 0. duration and param
        // are kept in actionDuration and actionParam.
        hasNewAction = true;
        actionDuration = duration;
        this.direction = (byte) direction;
        action = (byte) direction;//锁定方向即动作
        frame = 0;//动作从第一帧开始
        actionParam = param;

    }

    /**
     * 方向 对立
     *
     * @param dir
     * @return
     */
    public int oppositeDirection(int dir) {
        // Any value outside 0–3 maps to DIR_UP.
        switch (dir) {
            case DIR_UP:
                return DIR_DOWN;
            case DIR_DOWN:
                return DIR_UP;
            case DIR_LEFT:
                return DIR_RIGHT;
            case DIR_RIGHT:
                return DIR_LEFT;
        }
        return DIR_UP;
    }

    /**
     * 游戏对象朝向下一步目标方向
     * @param x
     * @param y
     * @param defaultDir
     * @return
     */
    public int directionTo(int x, int y, int defaultDir) {
        // dx and dy run from the target to this top-left position, so dy < 0 means the target is
        // lower, and the larger axis decides. For a position of (10,10) and a target of (10,30),
        // dy is -20 and DOWN is returned.
        int dx = posX - x;
        int dy = posY - y;
        if (Math.abs(dy) > Math.abs(dx) && dy < 0) {
            return DIR_DOWN;
        } else if (Math.abs(dy) > Math.abs(dx) && dy > 0) {
            return DIR_UP;
        } else if (Math.abs(dy) < Math.abs(dx) && dx < 0) {
            return DIR_RIGHT;
        } else if (Math.abs(dy) < Math.abs(dx) && dx > 0) {
            return DIR_LEFT;
        }
        // When |dx| equals |dy|, including when the target is exactly here, the result is the
        // opposite of defaultDir.
        return oppositeDirection(defaultDir);
    }
}
