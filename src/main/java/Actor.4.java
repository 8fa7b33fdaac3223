public final class Actor {
    public int state = -1;
    public int speed = 10;
    public int speed2;
    public int age3;
    public int aggressive;
    public int lastFrame;
    public int frame;
    public FrameTable frames;
    public int kind;
    // Fixed-point (8 fractional bits) copies of posX and posY.
    public int animTimer;
    public int fixedY;
    public int posX, posY;
    public int velocityX, velocityY;
    public boolean facingLeft;

    public int flags2;
    public int energy, attackKind, ammo2, cooldown2, counter, counter2, delay, blinkTimer;
    public int health;
    public int baseVelX, baseVelY;
    public boolean visible;
    public boolean airborne;
    public int sortKey;
    public Actor attached;

    public int[] bounds;

    public int cooldown;

    boolean flipped;

    public boolean active2;
    int age2;
    int stepCount;

    int countF;

    public static final int[] animCodes;

    boolean active;

    int closeRange;
    public int[] hitBox;
    boolean blocked;
    public int[] prevBounds;
    public static Actor player;
    static final int[] keyList;

    boolean aggressive2;

    private int leftCode;
    private int farPriority;

    public static boolean muted;
    public static int level;
    static final int[] attackActions = {53, 54, 55, 56, 110, 65568, 65568, 65568, 65568};
    public static int globalTimer;
    public static boolean globalToggle;
    public static boolean cameraLocked;
    public static int levelTime;
    public static int frameDelay;
    public static boolean bossActive;
    static boolean sceneChanged;
    public static int sceneIndex;
    public static long lastTick;
    public static int tickCount;
    static boolean reactionsSuppressed;
    public static final int[][] spawnGrid;
    public static final int[] offsetTable;
    public static final int[] rangeTable;
    public static final int[] speedTable;
    public static final int[] damageTable;
    public static final int[] scoreTable;
    public static int tableIndex;
    static final int[] hitTable;
    static final int[] guardTable;
    static int[] workTable;
    static int poolSize;
    static Actor[] pool;
    public static boolean poolLocked;
    public static int poolIndex;

    /**
     * Creates a new actor in {@link #player} of the given kind, frame set, action
     * and frame, placed at this actor's position with the same facing.
     */
    public final void spawnChild(int kind, int frameSet, int animAction, int frame) {
        // This replaces the static player reference, so whatever it held before is dropped; the
        // hit rect is computed last, once the position and facing are copied.
        player = new Actor();
        player.lastFrame = -1;
        player.speed = 0;
        player.kind = kind;
        player.frames = Game.loadFrames(frameSet);
        player.setState(animAction);
        player.frame = frame;
        player.posX = posX;
        player.posY = posY;
        player.facingLeft = facingLeft;
        player.computeHitRect();
    }

    /** Releases and drops the {@link #attached} actor, if any. */
    private void detachPartner() {
        if (attached != null) {
            attached.clearCache();
            attached = null;
        }
    }

    /** Zeroes the health and increments the first entry of the death counter. */
    private void clearHealth() {
        health = 0;
        Game.deathCount[0]++;
    }

    /** Subtracts {@code damage} from {@link #health} and, unless reactions are suppressed, fires the hit reaction. */
    private void takeDamage(int damage) {
        // Damage is only subtracted while health is positive, so one hit can leave health below
        // zero, and later hits leave it unchanged.
        if (health > 0) {
            health -= damage;
        }
        if (!reactionsSuppressed) {
            switch (kind) {
                case 58:
                    // A hit on kind 58 also sets the trigger on the frame set at animCodes[57].
                    Game.loadFrames(animCodes[52 + 5]).trigger = 1;
                    break;
            }
            reactToHit();
        }
    }

    /** Wall resolution pass with the one-pixel fallback push enabled (see {@link #resolveWallCollision(boolean, boolean)}). */
    private void resolveWallsOnce(boolean pushSelf) {
        resolveWallCollision(pushSelf, true);
    }

    /**
     * Resolves overlap between this actor and {@code Game.player}. A player moving
     * into this actor is stopped and pushed out by the overlap amount; otherwise
     * this actor is pushed out when {@code pushSelf} is set, or the player by one
     * extra pixel when {@code airJumpSpike} is set.
     */
    private void resolveWallCollision(boolean pushSelf, boolean airJumpSpike) {
        Actor other = Game.player;
        // Shift binds looser than plus, so this is (left + right) / 2, the horizontal centre.
        int centerX = bounds[0] + bounds[2] >> 1;
        int otherCenter = other.bounds[0] + other.bounds[2] >> 1;

        // A zero-width rect (left == right) skips every push but still falls through to the
        // hit-rect refresh below.
        if (bounds[0] != bounds[2]) {
            if (isMovingKind(other.state)) {
                boolean isPlayKind = false;
                for (int k = 0; k < keyList.length; k++) {
                    if (kind == keyList[k]) isPlayKind = true;
                }
                // '>' binds tighter than '^', so this holds when the other actor's facingLeft
                // equals (other.posX > posX).
                if (!(other.facingLeft ^ other.posX > posX)
                    && isPlayKind
                    && rectsTouch(bounds, other.bounds)
                    && isPathBlocked(0)) {
                    other.cooldown2 = 0;
                    other.velocityX = 0;
                    if (other.facingLeft) {
                        // Moves the other actor by exactly the overlap, so its left edge lands on
                        // this actor's right edge.
                        other.posX = other.posX + bounds[2] - other.bounds[0];
                    } else
                        other.posX = other.posX - (other.bounds[2] - bounds[0]);
                }
            }
            if (rectsOverlap(bounds, other.bounds)) {
                if (otherCenter <= centerX && other.velocityX > 0) {
                    other.posX -= other.bounds[2] - bounds[0];
                    other.cooldown2 = 0;
                    other.velocityX = 0;
                } else if (otherCenter >= centerX && other.velocityX < 0) {
                    other.posX += bounds[2] - other.bounds[0];
                    other.cooldown2 = 0;
                    other.velocityX = 0;
                } else if (pushSelf) {
                    if (otherCenter <= centerX) {
                        posX += other.bounds[2] - bounds[0];
                    } else {
                        posX -= bounds[2] - other.bounds[0];
                    }
                    cooldown2 = 0;
                    velocityX = 0;
                } else if (airJumpSpike) {
                    if (otherCenter <= centerX) {
                        // The extra pixel leaves a one-pixel gap, so the rects no longer overlap
                        // on the next check.
                        other.posX -= other.bounds[2] - bounds[0] + 1;
                        other.cooldown2 = 0;
                        other.velocityX = 0;
                    } else if (otherCenter >= centerX) {
                        other.posX += bounds[2] - other.bounds[0] + 1;
                        other.cooldown2 = 0;
                        other.velocityX = 0;
                    } else {
                        other.computeHitRect();
                        computeHitRect();
                        return;
                    }
                }
            }
        }
        other.computeHitRect();
        computeHitRect();
    }

    /** Orients {@link #facingLeft} toward the player. */
    private void faceTarget() {
        facingLeft = Game.player.posX >= posX;
    }

    /** True when this actor is alive and its bounds overlap the player's hit box (skipped while that box is empty). */
    private boolean overlapsTarget() {
        if (health <= 0) {
            return false;
        }
        // An empty player hit box (left == right) never counts as an overlap.
        if (Game.player.hitBox[0] != Game.player.hitBox[2]
            && rectsOverlap(bounds, Game.player.hitBox)) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the terrain tile beside this actor on the side away from the
     * player (widened by {@code offsetX}) is solid, or, while the camera is locked,
     * whether that side reaches the locked screen edge.
     */
    private boolean isPathBlocked(int offsetX) {
        Actor other = Game.player;
        // Tiles are 12 pixels wide; e.g. bounds[0] = 25 and offsetX = 0 give column (25 - 0 - 1) /
        // 12 = 2. Integer division truncates toward zero, so negative coordinates map to column 0.
        int gridX = (other.posX > posX
            ? bounds[0] - offsetX - 1
            : bounds[2] + offsetX + 1) / 12;
        int gridY = (bounds[1] + bounds[3]) / 2 / 12;
        // The non-short-circuit '|' always evaluates both sides, so tileAt is called even while
        // the camera is locked.
        return (Game.tileAt(gridX, gridY) > 10)
            | (cameraLocked && (bounds[0] - offsetX - 1 <= levelTime + 9
                && other.posX > posX
                || bounds[2] + offsetX + 1 >= frameDelay - 9
                    && other.posX <= posX));
    }

    /**
     * Syncs the fixed-point position with posX/posY, applies velocity and
     * acceleration, then clears the acceleration.
     */
    private void applySubpixelMove() {
        // Shift binds looser than minus, so the integer part is moved to posX while the 8 fraction
        // bits stay. E.g. animTimer = 0x0A80 (10.5) and posX = 12 add 2 << 8, giving 0x0C80
        // (12.5).
        animTimer += posX - (animTimer >> 8) << 8;
        fixedY += posY - (fixedY >> 8) << 8;
        animTimer += velocityX;
        fixedY += velocityY;
        // Velocity takes this frame's acceleration after the position step, so the acceleration
        // first affects position on the next call.
        velocityX += cooldown2;
        velocityY += delay;
        cooldown2 = 0;
        delay = 0;
        posX = animTimer >> 8;
        posY = fixedY >> 8;
    }

    /**
     * Slope handling: probes the tile just below the leading edge (using facing)
     * and zeroes velocityY or carries the slope's downhill/uphill component
     * onto velocityY as appropriate.
     * <p>If that tile is empty, the tile one row further down is used. Tile codes
     * 12-13 = diagonal slopes.
     */
    private void updateSlopeSpeed() {
        int xEdge;
        if (facingLeft) {
            xEdge = bounds[2] / 12;
        } else {
            xEdge = bounds[0] / 12;
        }
        int tileY = (bounds[3] + 1) / 12;
        int beneath = Game.tileAt(xEdge, tileY);
        // When there is no tile directly below, the probe falls back to the tile 12 pixels lower,
        // so slopes keep working one row down.
        if (beneath == 0) {
            if (facingLeft) {
                xEdge = bounds[2] / 12;
            } else {
                xEdge = bounds[0] / 12;
            }
            tileY = (bounds[3] + 12 + 1) / 12;
            beneath = Game.tileAt(xEdge, tileY);
        }
        switch (beneath) {
            case 0:
                if (velocityY < 0) {
                    velocityY = 0;
                }
                break;
            case 12:
                // Codes 12 and 13 copy the horizontal speed (45 degrees); the other slope codes
                // use half of it.
                velocityY = velocityX;
                break;
            case 13:
                velocityY = -velocityX;
                break;
            case 14:
            case 15:
            case 24:
            case 25:
                velocityY = velocityX >> 1;
                break;
            case 16:
            case 17:
            case 26:
            case 27:
                // Negation happens before the arithmetic shift, which rounds toward negative
                // infinity; e.g. velocityX = 3 gives -3 >> 1 = -2.
                velocityY = -velocityX >> 1;
                break;
            case 20:
                velocityY = 0;
                break;
        }
    }

    /**
     * When the tile just above the top edge is solid, moves the actor down below
     * the run of tiles whose code is at least {@code footX}, switches to
     * {@code animAction}/{@code animFrame} and stops vertical motion. Returns false
     * when the tile above is not solid.
     */
    private boolean snapToFloor(int footX, int animAction, int animFrame) {
        int tileX = (bounds[0] + bounds[2] >> 1) / 12;
        int tileY = (bounds[1] - 1) / 12;
        int landing = Game.tileAt(tileX, tileY);
        // Tile codes below 10 are not solid here, so no snap happens.
        if (landing < 10) {
            return false;
        }
        // From here tileY holds the column and tileX the row.
        tileY = (bounds[0] + bounds[2] >> 1) / 12;
        tileX = (bounds[1] - 1) / 12;
        // The scan stops after row 1024 even when the run of tiles continues.
        while (Game.tileAt(tileY, tileX + 1) >= footX && tileX < 1024) {
            tileX++;
        }
        setActionAndFrame(animAction, animFrame);
        computeHitRect();
        // Puts the top edge on the last pixel of the run's lowest row; e.g. a run ending at row 3
        // gives top = 3 * 12 + 11 = 47.
        posY = posY - bounds[1] + (tileX * 12 + 12 - 1);
        // The fixed-point Y is rebuilt from posY, which drops any fraction.
        fixedY = posY << 8;
        delay = 0;
        velocityY = 0;
        return true;
    }

    /**
     * Bottom-edge counterpart of {@link #snapToFloor(int, int, int)}: when the tile
     * below is at least {@code footX}, moves the actor up to rest on top of the run
     * of such tiles.
     */
    private boolean snapToCeiling(int footX, int animAction, int animFrame) {
        int tileX = (bounds[0] + bounds[2] >> 1) / 12;
        int tileY = (bounds[3] + 1) / 12;
        int surface = Game.tileAt(tileX, tileY);
        if (surface < footX) {
            return false;
        }
        tileY = (bounds[0] + bounds[2] >> 1) / 12;
        tileX = (bounds[3] + 1) / 12;
        while (Game.tileAt(tileY, tileX - 1) >= footX && tileX >= 0) {
            tileX--;
        }
        setActionAndFrame(animAction, animFrame);
        computeHitRect();
        // Puts the bottom edge one pixel above the run's top row; e.g. a run starting at row 3
        // gives bottom = 36 - 1 = 35.
        posY = posY - bounds[3] + (tileX * 12 - 1);
        fixedY = posY << 8;
        delay = 0;
        velocityY = 0;
        return true;
    }

    /**
     * Drops the actor down (one tile per loop) until {@link #probeGround()} sets
     * {@link #visible}, i.e. lands it on the first floor tile below.
     */
    private void fallToFloor() {
        // The 6400 limit ends the search when no floor exists below.
        while (posY < 6400) {
            probeGround();
            if (visible) {
                break;
            }
            posY += 12;
        }
        // Aligns the bottom edge to a tile boundary; e.g. bounds[3] = 40 gives 41 / 12 * 12 - 40 =
        // -4, so the actor moves up 4 pixels. This uses the bounds from the last probe.
        posY += (bounds[3] + 1) / 12 * 12 - bounds[3];
        velocityY = 0;
        fixedY = posY << 8;
    }

    /**
     * Solid-ground probe: recomputes the hit rect and samples the tile just below
     * the feet, setting {@link #visible} when the tile is landable.
     */
    private void probeGround() {
        computeHitRect();
        visible = false;
        int gridX = (bounds[0] + bounds[2] >> 1) / 12;
        int gridY = (bounds[3] + 1) / 12;
        int tileCode = Game.tileAt(gridX, gridY);
        if (tileCode >= 10) {
            visible = true;
        }
    }

    /**
     * Dispatches on {@link Actor#kind} to run the kind-specific per-frame update.
     */
    public final void updateActor() {
        // The health-change flag is updated before the boss early-return, so a change is seen even
        // when this actor does not update.
        if (Game.lastHealth != Game.player.health) {
            Game.healthChanged = true;
            Game.lastHealth = Game.player.health;
        }
        int savedX = Game.player.posX;
        // While a boss is active, only kinds 0 and 53 keep updating.
        if (kind != 0 && kind != 53 && bossActive) {
            return;
        }
        // These kinds never skip a frame because of the airborne flag.
        if ((kind == 19) | (kind == 46) | (kind == 44) | (kind == 48)) {
            airborne = false;
        }
        // Airborne makes the actor skip exactly one update and clears itself.
        if (airborne) {
            airborne = false;
            return;
        }
        if (muted) {
            animTimer += posX - (animTimer >> 8) << 8;
            fixedY += posY - (fixedY >> 8) << 8;
            // While muted, motion is divided by level; a level of 0 throws ArithmeticException,
            // and integer division turns speeds smaller than level into zero.
            animTimer += velocityX / level;
            fixedY += velocityY / level;
            velocityX += cooldown2 / level;
            velocityY += delay / level;
        } else {
            animTimer += posX - (animTimer >> 8) << 8;
            fixedY += posY - (fixedY >> 8) << 8;
            animTimer += velocityX;
            fixedY += velocityY;
            velocityX += cooldown2;
            velocityY += delay;
        }
        cooldown2 = 0;
        delay = 0;
        posX = animTimer >> 8;
        posY = fixedY >> 8;
        // Layout 4 pins kind 50 to fixed offsets from the spawn point, which depend on its state.
        if (Game.layout[Game.layoutIndex] == 4) {
            if (kind == 50) {
                if (state == 22) {
                    posX = Game.spawnX;
                    posY = Game.spawnY + 63;
                }
                if (state == 21 || state == 19) {
                    posX = Game.spawnX + 20;
                    posY = Game.spawnY + 63;
                }
                if (state == 8) {
                    // Offsets 40 and 128 - 40 mirror each other across a 128-pixel span from
                    // spawnX.
                    if (Game.player.facingLeft && Game.player.posX == Game.spawnX + 40) {
                        facingLeft = true;
                        posX = Game.spawnX + 128 - 40;
                    } else {
                        facingLeft = false;
                        posX = Game.spawnX + 40;
                    }
                }
            }
        } else if (kind == 50 && state == 22) {
            posX = facingLeft ? Game.spawnX + 128 : Game.spawnX;
            posY = Game.spawnY + 63;
        }
        if (kind == 50 && (state == 4 || state == 9)) {
            if (posY < Game.player.posY) {
                posY += 6;
            }
        }
        // Kinds 0 and 53 can never go left of x = 28.
        if ((kind == 0 || kind == 53) && posX < 28) {
            posX = 28;
        }
        switch (kind) {
            case 3:
                trackTarget();
                break;
            case 7:
                updateSeek();
                break;
            case 8:
                tryGrab();
                break;
            case 9:
                updateStrike();
                break;
            case 12:
                updateDetection();
                break;
            case 15:
                updateRising();
                break;
            case 16:
                handleHold();
                break;
            case 19:
            case 44:
            case 46:
            case 48:
                updateBehavior();
                break;
            case 34:
                processAction();
                break;
            case 35:
                updateInteraction();
                break;
            case 36:
                handleInteraction();
                break;
            case 37:
                updateScroll();
                break;
            case 0:
            case 53:
                updateIdle();
                break;
            case 22:
                updatePhysics();
                break;
            case 23:
                updateState();
                break;
            case 25:
                updateAi();
                break;
            case 27:
                updateSpawn();
                break;
            case 28:
                updateHop();
                break;
            case 29:
                updateKind29();
                break;
            case 31:
                updateMovement();
                break;
            case 41:
                updateSwitch();
                break;
            case 42:
                setIdleAction();
                break;
            case 49:
                updateState2();
                break;
            case 52:
                updateCombat();
                break;
            case 54:
                tryPounce();
                break;
            case 55:
                tryLaunch();
                break;
            case 56:
                chooseNextFrame();
                break;
            case 18:
            case 26:
            case 38:
            case 50:
                updateEnemyAI();
                break;
            case 57:
                clickTarget();
                break;
            case 58:
                updateAi2();
                break;
            case 61:
                checkHitPlayer();
                break;
            case 62:
                applyDamage();
                break;
        }
        if (active2) {
            computeHitRect();
        }
        // Bit 0 of flags2 mirrors facingLeft after every update.
        if (facingLeft) {
            flags2 |= 1;
        } else {
            flags2 &= ~1;
        }
        // If this update moved the player, resolve walls and undo the move in some states.
        if (Game.player.posX != savedX && this != Game.player) {
            Game.player.resolveWalls(true);
            // The move is reverted only in player state 1, when the code on the player's leading
            // side is in 18..23.
            if (Game.player.state == 1
                && (!Game.player.facingLeft && Game.player.leftCode >= 18
                    && Game.player.leftCode <= 23
                    || Game.player.facingLeft
                    && Game.player.farPriority >= 18
                    && Game.player.farPriority <= 23)) {
                Game.player.posX = savedX;
            }
        }
        // blinkTimer is clamped so that it never stays negative.
        if (blinkTimer < 0) {
            blinkTimer = 0;
        }
    }

    /** True while the player is in one of the action states 53/54/55/56/103/110. */
    private static boolean isAttackingState() {
        // Besides 53 to 56 and 110 from attackActions, this also accepts 103.
        switch (Game.player.state) {
            case 56:
            case 53:
            case 54:
            case 55:
            case 103:
            case 110:
                return true;
        }
        return false;
    }

    /** True for the player states in which a blocking actor pushes the player back. */
    private static boolean isMovingKind(int kind) {
        switch (kind) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 15:
            case 16:
            case 17:
            case 19:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 34:
            case 35:
            case 44:
            case 46:
            case 66:
            case 90:
            case 100:
            case 101:
                return true;
            default:
                return false;
        }
    }

    /** True for codes 15, 16, 17 and 26. */
    private static boolean isJumpingKind(int kind) {
        boolean isAirKind;
        switch (kind) {
            case 15:
            case 16:
            case 17:
            case 26:
                isAirKind = true;
                break;
            default:
                isAirKind = false;
        }
        return isAirKind;
    }

    /** True for codes 0, 1, 3 and 12. */
    private static boolean isGroundKind(int kind) {
        switch (kind) {
            case 0:
            case 1:
            case 3:
            case 12:
                return true;
            default:
                return false;
        }
    }

    /** True for everything except the states 61, 62, 107 and 108. */
    private static boolean isNotSpecial(int animAction) {
        switch (animAction) {
            case 61:
            case 62:
                break;
            case 107:
            case 108:
                break;
            default:
                return true;
        }
        return false;
    }

}
