import javax.microedition.lcdui.Graphics;

public final class Actor {

    public int actorId;
    public int variant;
    public int flags2;
    public int prevState = -1;
    public int nextState = -1;
    public int state = -1;
    public int frame;
    public int energy;
    public int age3;
    public int[] bounds2;
    public int[] hitBox;
    public int[] auxRect;
    public boolean active;
    public boolean animationEnded;
    public FrameTable frames;
    public Actor attached;
    public Actor target;
    public int velocityX;
    public int velocityY;
    public int cooldown;
    public int delay;
    public int posX;
    public int posY;
    public int depth;
    public short[] colorMap = null;
    Actor[] children = null;
    public int[] history = null;
    public int age = -1;
    public boolean facingLeft;
    public int hitCount;
    public int kind;
    public int ammo;
    public int ammo2;
    public int health;
    public int height;
    public int aimY;
    public int level;
    public boolean blocked;
    public int hitTimer;
    public int frameLast;
    public int targetPosX;
    public int targetPosY;
    public int homeX;
    public int homeY;
    public int rangeX;
    public int rangeY;
    private int spawnX;
    private int spawnY;
    private int[] pathData;
    public static boolean fading;
    public static boolean flashing;
    public static int elapsedFrames;
    public static boolean paused = false;
    private static int[] bufferA = new int[4];
    public Actor next;
    public static Actor current;
    public static Actor focusTarget;
    public static int frameCount;
    static final int[] keyCodes = {53, 54, 55, 56, 110, 65568, 65568, 65568, 65568};
    private int centerX;
    private int centerY;
    private int belowTile;
    private int upperTile;
    private int centerTile;
    private int actionCode;
    private int frontTile;
    private int backTile;
    private int topLeftTile;
    private int topRightTile;
    private int headTile;
    private int midLeft;
    private int midRight;
    private int tileTopLeft;
    private int tileTopRight;
    private int lowerLeft;
    private int lowerRight;
    private int bottomLeftTile;
    private int bottomRightTile;
    private int footTile;
    public boolean visible;
    private boolean closeRange;
    private boolean dirty;
    private boolean aligned;
    private boolean newRecord;
    private boolean airborne;
    public static final int[] animCodes;
    public static byte levelIndex;
    public static Graphics screen;
    private int counter3 = 0;
    static final int[] keyList;
    public static int score;
    public static boolean paused2;
    private static int restartY;
    private static int baseY;
    private static int checkpointY;
    private static int scrollCount;
    private static int airTime;
    private static boolean canAct;
    private static boolean canMove;
    private static boolean inAction;
    private static boolean isHidden;
    private static boolean airborne2;
    private static boolean diving;
    private static boolean hasLight;
    private static int lastDirCode;
    private static boolean holding;
    private static boolean sliding;
    private static boolean crouching;
    public static int targetX;
    public static int targetY;
    public static boolean cameraLocked;
    public static int levelTime;
    public static int nextAction;
    public static int actionParam;
    public static boolean canRespawn;
    public static boolean dying;
    private static int musicId;
    private static int chargeTimer;
    static boolean hitFlag;
    static boolean muted;
    public static int flagBits;
    static byte fadeStep;
    static boolean bossActive;
    public static int accumulator;
    public static long timeStamp;
    public static int elapsedMillis;
    static boolean musicOn;
    boolean aggressive;
    boolean flipped;
    boolean guarding;
    boolean stunned;
    int age2;
    int stateTime;
    int waitTime;
    int holdTime;
    public static final int[][] frameTable;
    public static final int[] groupTableA;
    public static final int[] groupTableB;
    public static final int[] groupTableC;
    public static final int[] damageTable;
    public static final int[] speedTable;
    public static final int[] dropTimes;
    private int attackCooldown = 0;
    private boolean hasGuard = false;
    private boolean ambush = false;
    private boolean pendingHit = false;
    private boolean hasHit = false;
    private int auraFrame = 0;
    private int auraX = 0;
    private int auraY = 0;
    private int pendingX = 0;
    private int pendingY = 0;
    private int pendingTimer = 0;
    private int pendingState = 0;
    public static int activeIndex;
    static final int[] emptyGroup;
    static final int[] emptyDrops;
    static int[] slotValues;
    static int slotCount;
    static int slotIndex;
    static Actor[] slots;
    public static boolean bonusActive;
    public static int bonusTimer;
    public static boolean bonusShown;
    public static int bonusX;
    public static int bonusY;
    public static int bonusScore;
    public static int bonusType;
    public static int comboCount;
    public static int comboTimer;
    public static boolean comboShown;
    private static int shakeX;
    private static int shakeY;
    public static boolean shaking;
    public static int selectedIndex;
    public static int respawnDelay;
    public static int respawnTimer;
    boolean removed = false;
    public static boolean saving;
    public static byte[] saveBuffer;
    static int saveOffset;
    static int loadOffset;
    public static int checkpointIndex;
    public static boolean checkpointReached;
    public static int checkpointCount;
    public int speed = 10;
    public int distanceLimit = 1;
    Actor carrier = null;
    Actor rider = null;
    static Actor spawned;
    public static short[] paletteData;
    public static int paletteIndex;
    public static byte[] levelData;
    static int loadStep;
    public int action = 0;
    static boolean initialized;

    static {
        int[] moveKeys = {65568, 16388, 33024, 4112, 8256};
        animCodes = new int[]{0, 2, -1, 3, -1, -1, -1, -1, 8, 9, -1, -1, 11, -1, 12, -1, 15, -1, 16, 17, -1, -1, 18, -1, -1,
                22, -1, -1, -1, -1, -1, 29, -1, 31, 31, 32, -1, -1, 33, -1, -1, 35, -1, -1, -1, -1, -1, -1, -1, -1, 40,
                -1, -1, 0, 42, 43, 44, 45, 46, 47, 48, 49, 50};
        levelIndex = 0;
        keyList = new int[]{58};
        dying = false;
        chargeTimer = -1;
        hitFlag = false;
        muted = false;
        fadeStep = 0;
        bossActive = false;
        timeStamp = 0L;
        elapsedMillis = 0;
        musicOn = false;
        frameTable = new int[][]{{50, 100, 100}, {500, 500, 500}};
        groupTableA = new int[]{1000, 1000, 1000};
        groupTableB = new int[]{1400, 1400, 1400};
        groupTableC = new int[]{120, 120, 120};
        damageTable = new int[]{1000, 1200, 1400};
        speedTable = new int[]{60, 60, 60};
        dropTimes = new int[]{1000, 1000, 1000};
        activeIndex = 1;
        emptyGroup = new int[0];
        emptyDrops = new int[0];
        int[][] emptyGroups = {emptyGroup, emptyDrops};
        slotValues = new int[5];
        bonusShown = false;
        comboShown = false;
        shaking = false;
        selectedIndex = -1;
        respawnDelay = 20;
        saving = false;
        saveBuffer = new byte[32];
        saveOffset = 0;
        loadOffset = 0;
        spawned = null;
        loadStep = 0;
        initialized = true;
    }

    // ---- Method: clearCache ----
    final void clearCache() {
        bounds2 = null;
        hitBox = null;
        auxRect = null;
        attached = null;
        pathData = null;
    }

    // ---- Method: setTarget ----
    private void setTarget(Actor newTarget) {
        if (this.target != null) {
            // Clears the 0x100 bit on the old target so that at most one actor holds it through
            // this actor; the new target gets the bit afterwards.
            this.target.flags2 &= ~0x100;
            this.target = null;
        }

        if (newTarget != null) {
            this.target = newTarget;
            newTarget.flags2 |= 0x100;
        }
    }

    // ---- Method: setState ----
    final void setState(int newState) {
        // For kinds 0 and 53 the y positions are recorded on every call, even when the state does
        // not change.
        if (this.kind == 0 || this.kind == 53) {
            if (newState == 24 || newState == 25 || newState == 15 || newState == 7 || newState == 23 || newState == 65 || newState == 6) {
                baseY = this.posY;
            }

            checkpointY = this.posY;
            // Going from state 29 to 24 lowers the actor by the height of its current bounds, so
            // bounds2 must be filled before this call.
            if (newState == 24 && this.state == 29) {
                this.posY += bounds2[3] - bounds2[1];
            }
        }

        // Setting the same state again does not reset the frame, timers or flags, so a running
        // animation keeps going.
        if (newState != this.state) {
            // State 25 is never stored as prevState, so leaving 25 keeps whatever state came
            // before it.
            if (this.state != 25) {
                this.prevState = this.state;
            }

            this.state = newState;
            this.frame = 0;
            this.energy = 0;
            this.age3 = 0;
            // Clears the 0x40 bit, which advanceFrame checks to freeze animation, so every new
            // state starts unfrozen.
            this.flags2 &= ~0x40;
            this.active = true;
            this.animationEnded = false;
        }
    }

    // ---- Method: wrapFrame ----
    private boolean wrapFrame() {
        if (this.animationEnded) {
            // Keeps the last frame showing while animationEnded stays set, because advanceFrame
            // wraps frame back to 0.
            this.frame = this.frames.frameCount(this.state) - 1;
        }

        return this.animationEnded;
    }

    // ---- Method: draw ----
    final void draw(int offsetX, int offsetY) {
        if (this.frames == null) {
            return;
        }

        int x = this.posX;
        int y = this.posY;
        // A negative energy skips the timed frame path; state then picks a whole-state draw, and
        // with no state, frame is drawn as a bare frame index.
        if (this.energy >= 0 && this.state >= 0) {
            this.frames.drawFrame(screen, this.state, this.frame, x, y, this.flags2, offsetX, offsetY);
            return;
        }
        if (this.state >= 0) {
            this.frames.drawState(screen, this.state, x, y, this.flags2);
            return;
        }
        if (this.frame >= 0) {
            this.frames.drawFrame(screen, this.frame, x, y, this.flags2, offsetX, offsetY);
        }
    }

    // ---- Method: advanceFrame ----
    final void advanceFrame() {
        if ((this.flags2 & 0x40) == 0 && this.frames != null && this.energy >= 0) {
            int duration = this.frames.frameDuration(this.state, this.frame);
            // A zero duration holds the current frame, and energy and age3 stop counting.
            if (duration == 0) {
                return;
            }

            ++this.energy;
            ++this.age3;
            // energy counts ticks on this frame; the frame advances once it reaches the duration,
            // e.g. duration 3 moves on every third call.
            if (duration > this.energy) {
                return;
            }

            this.energy = 0;
            ++this.frame;
            // On wrap the frame returns to 0 and animationEnded is set; it stays set until the
            // next real state change.
            if (this.frame >= this.frames.frameCount(this.state)) {
                this.frame = 0;
                this.resetWait();
                this.animationEnded = true;
            }
        }
    }

    // ---- Method: isThreatening ----
    // True when this enemy is near the hero in one of its attack-ready states.
    public final boolean isThreatening() {
        if (this.flipped && this.health > 0) {
            if (this.kind == 18) {
                // The test uses a distance under 50 from the hero, and it holds only in states 20,
                // 8 or 0.
                if (Game.distance(this.posX - Game.hero.posX, this.posY - Game.hero.posY) < 50 && (this.state == 20 || this.state == 8 || this.state == 0)) {
                    return true;
                }
            } else if (this.kind == 38 && Game.distance(this.posX - Game.hero.posX, this.posY - Game.hero.posY) < 50 && (this.state == 9 || this.state == 10 || this.state == 18 || this.state == 0)) {
                return true;
            }
        }
        return false;
    }

    public Actor() {
    }

    // ---- Method: snapPosition ----
    // Moves the actor onto its bounds or the 12px grid as selected by the bits in mode;
    // with bit 1 set the state switch happens after the move instead of before it.
    private void snapPosition(int newState, int mode) {
        if ((mode & 1) == 0) {
            this.setState(newState);
            this.computeHitRect();
        }

        if ((mode & 0x800) != 0) {
            this.posX = this.bounds2[0];
        } else if ((mode & 0x1000) != 0) {
            this.posX = this.bounds2[2];
        } else if ((mode & 4) != 0) {
            // Midpoint of the bounds' left and right edges, e.g. bounds 100..124 gives 112; the
            // actor shifts by centerX minus that midpoint so its box centre lands on centerX.
            int middle = this.bounds2[0] + this.bounds2[2] >> 1;
            this.posX += this.centerX - middle;
        } else if ((mode & 8) != 0) {
            // Recentres on the 12px column: 30 % 12 is 6, so 30 stays; 25 % 12 is 1, so 25 becomes
            // 30. Negative positions give a negative remainder and snap differently.
            this.posX -= this.posX % 12 - 6;
        }

        if ((mode & 0x40) != 0) {
            this.posY = this.bounds2[1];
        } else if ((mode & 0x80) != 0) {
            this.posY = this.bounds2[3];
        } else if ((mode & 0x2000) != 0) {
            // Floors the bottom edge to its 12px row and subtracts one, putting the actor on the
            // last pixel of the row above, e.g. 50 becomes 47.
            this.posY = this.bounds2[3] / 12 * 12 - 1;
        } else if ((mode & 0x4000) != 0) {
            // Adding 6 first rounds to the nearest row boundary instead of flooring, e.g. 50
            // becomes 47 but 55 becomes 59.
            this.posY = (this.bounds2[3] + 6) / 12 * 12 - 1;
        } else if ((mode & 0x100) != 0) {
            this.posY = this.bounds2[1] / 12 * 12 - 1;
        } else if ((mode & 0x200) != 0) {
            // The last pixel of the row that holds the top edge, e.g. 30 becomes 35.
            this.posY = (this.bounds2[1] / 12 + 1) * 12 - 1;
        } else if ((mode & 0x20) != 0) {
            int middle = this.bounds2[1] + this.bounds2[3] >> 1;
            this.posY += this.centerY - middle;
        } else if ((mode & 0x400) != 0) {
            // Moves down by the gap between posY and the top edge, so the top edge ends up where
            // posY was.
            this.posY += this.posY - this.bounds2[1];
        }

        if ((mode & 0x10) != 0) {
            // Applied after any vertical choice above, so it can re-centre a value those branches
            // just set.
            this.posY -= this.posY % 12 - 6;
        }

        // With bit 1 set the hit rect is not recomputed here, so bounds2 still describes the old
        // state after this call.
        if ((mode & 1) != 0) {
            this.setState(newState);
        }
    }

    // ---- Method: launch ----
    private void launch(int velocity) {
        int newState = -1;
        if (this == Game.hero) {
            switch (this.state) {
                case 16:
                    newState = 26;
                    break;
                case 34:
                case 35:
                    newState = 35;
                    break;
                default:
                    newState = 25;
                    break;
            }
        }

        // Mode 32 changes state first and then centres vertically on the hit rect; for actors
        // other than the hero the state becomes -1.
        this.snapPosition(newState, 32);
        // Half a 12px tile lower after centring.
        this.posY += 6;
        this.velocityY = velocity;
        this.delay = 768;
    }

    // ---- Method: tryKeyAction ----
    private void tryKeyAction() {
        if (this.nextState != -1) {
            return;
        }
        if (this.findKeyAction(keyCodes)) {
            return;
        }
    }

    // ---- Method: findKeyAction ----
    // The first half of combo holds states, the second half the keys that lead from one state to the next.
    private boolean findKeyAction(int[] combo) {
        if (frameCount >= 0 && !this.wallAhead()) {
            // With the 9-entry keyCodes, half is 5: entries 0..4 are states and entries 5..8 are
            // the keys for the four steps.
            int half = (combo.length + 1) / 2;

            // frameCount is the step reached so far, so the search resumes from the last matched
            // state.
            for (int index = frameCount; index < half - 1; ++index) {
                if (this.state == combo[index] && Game.isKeyHeld(combo[index + half])) {
                    this.nextState = combo[index + 1];
                    frameCount++;
                    // After the last step the counter resets and the call returns false, even
                    // though nextState was just set.
                    if (frameCount >= half - 1) {
                        frameCount = 0;
                        return false;
                    }

                    this.attached = null;
                    return true;
                }
            }

            return false;
        }

        // Reached when frameCount is negative or a wall is ahead.
        if (this.age2 >= 133 && this.wallAhead()) {
            this.setState(38);
        }

        this.nextState = -1;
        return false;
    }

    // ---- Method: limitPlayerMove ----
    private void limitPlayerMove(int minGap, int maxGap) {
        Actor hero = Game.hero;
        // While the hero is in a wall-slide state that is not a grab, only the maximum gap is
        // enforced.
        if (isWallSlideState(Game.hero.state) && !isGrabState(Game.hero.state)) {
            minGap = -1;
        }

        if (minGap != -1) {
            // The hero is pushed back only when moving toward this actor, so the hero can still
            // step away.
            if (hero.posX <= this.posX && this.posX - hero.posX < minGap && hero.velocityX > 0) {
                hero.posX = this.posX - minGap;
                hero.cooldown = 0;
                hero.velocityX = 0;
            } else if (hero.posX > this.posX && hero.posX - this.posX < minGap && hero.velocityX < 0) {
                hero.posX = this.posX + minGap;
                hero.cooldown = 0;
                hero.velocityX = 0;
            }
        }

        if (maxGap != -1) {
            if (hero.posX <= this.posX && this.posX - hero.posX > maxGap && hero.velocityX < 0) {
                hero.posX = this.posX - maxGap;
            } else {
                // No hero inside the maximum gap, or not moving away, means nothing to clamp, and
                // cooldown and velocity are kept.
                if (hero.posX <= this.posX || hero.posX - this.posX <= maxGap || hero.velocityX <= 0) {
                    return;
                }
                hero.posX = this.posX + maxGap;
            }
            hero.cooldown = 0;
            hero.velocityX = 0;
        }
    }

    // ---- Method: tryLedgeGrab ----
    private boolean tryLedgeGrab(int mode) {
        // Row of the tile just below the point 6px above the top edge.
        int row = (this.bounds2[1] - 6) / 12 + 1;
        int column;
        int innerColumn;
        int outerColumn;
        if (this.facingLeft) {
            column = (this.bounds2[0] - 6) / 12;
            innerColumn = column + 1;
            outerColumn = column - 1;
        } else {
            column = (this.bounds2[2] + 6) / 12;
            innerColumn = column - 1;
            outerColumn = column + 1;
        }

        // Tile values of 19 and above are treated as solid and 10 and below as open; if the first
        // row is not solid the row below is checked.
        if (Game.tileAt(column, row) < 19) {
            ++row;
        }

        int tile = Game.tileAt(column, row);
        int nextTile = Game.tileAt(column + (this.facingLeft ? -1 : 1), row);
        // Mode 0 treats the next tile as open and ignores whether the outer column above is
        // blocked.
        if (mode == 0) {
            nextTile = 18;
        }

        // A grab needs a solid tile, open space above it, an open inner column three rows deep,
        // and a previous state other than 29.
        if (tile >= 19 && this.prevState != 29 && Game.tileAt(column, row - 1) <= 10 && Game.tileAt(innerColumn, row) <= 10
                && Game.tileAt(innerColumn, row - 1) <= 10 && (Game.tileAt(outerColumn, row - 1) <= 10 || mode == 0)
                && Game.tileAt(innerColumn, row + 1) <= 10 && Game.tileAt(innerColumn, row + 2) <= 10) {
            this.posX = this.facingLeft ? column * 12 + 12 : column * 12;
            if (tile < 19 && nextTile >= 19) {
                this.posX += this.facingLeft ? -12 : 12;
            }

            // The last pixel of the row above the ledge tile.
            this.posY = row * 12 - 1;
            this.setState(28);
            return true;
        }
        return false;
    }

    // ---- Method: tryBlockClimb ----
    private boolean tryBlockClimb() {
        int column = this.posX / 12;
        int row = (this.bounds2[1] - 6) / 12 - 0;
        int leftColumn = column - 1;
        int rightColumn = column + 1;
        if (this.tryStep(column, row)) {
            return true;
        }
        if (this.facingLeft && this.tryStep(leftColumn, row)) {
            return true;
        }
        if (!this.facingLeft && this.tryStep(rightColumn, row)) {
            return true;
        }
        return false;
    }

    // ---- Method: tryStep ----
    private boolean tryStep(int column, int row) {
        // With right held, pressed or flagged, a column to the right of the actor's column is
        // skipped; left is handled the same way below.
        if (!Game.isKeyHeld(2) && !Game.wasKeyPressed(2) && !hasFlag(2) || this.posX / 12 >= column) {
            if (!Game.isKeyHeld(8) && !Game.wasKeyPressed(8) && !hasFlag(8) || this.posX / 12 <= column) {
                // If the tile above is solid, that higher tile becomes the step.
                if (Game.tileAt(column, row - 1) >= 19) {
                    --row;
                }

                if (Game.tileAt(column, row) >= 19) {
                    int leftColumn = column - 1;
                    // Open space on the left side means standing on the column's left edge facing
                    // right; the right side is checked only if this fails.
                    if (Game.tileAt(column, row - 1) <= 10 && Game.tileAt(leftColumn, row) <= 10 && Game.tileAt(leftColumn, row - 1) <= 10
                            && Game.tileAt(leftColumn, row + 1) <= 10 && Game.tileAt(leftColumn, row + 2) <= 10) {
                        this.posX = column * 12;
                        this.facingLeft = false;
                        return true;
                    }

                    int rightColumn = column + 1;
                    if (Game.tileAt(column, row - 1) <= 10 && Game.tileAt(rightColumn, row) <= 10 && Game.tileAt(rightColumn, row - 1) <= 10
                            && Game.tileAt(rightColumn, row + 1) <= 10 && Game.tileAt(rightColumn, row + 2) <= 10) {
                        this.facingLeft = true;
                        this.posX = column * 12 + 12;
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    // ---- Method: tryStartDash ----
    private boolean tryStartDash() {
        // Both side tiles at mid height must be exactly 9.
        if (initialized && isWallSlideState(Game.hero.state) && this.midLeft == 9 && this.midRight == 9) {
            this.setState(84);
            return true;
        }
        return false;
    }

    // ---- Method: updateMoveState ----
    private void updateMoveState() {
        if (this.state == 84) {
            if (this.wrapFrame()) {
                this.computeHitRect();
                this.facingLeft = false;
                this.setState(83);
                // The hit rect is computed before the state change, so this uses the bounds of
                // state 84.
                this.posY = this.bounds2[3];
            }
        } else if (this.state != 85 && this.state != 83) {
            if (this.state != 86 || !this.wrapFrame()) {
                return;
            }
            this.setState(0);
        } else {
            boolean letGo = false;
            this.velocityX = 0;
            this.velocityY = 0;
            if (Game.wasKeyPressed(4112)) {
                this.facingLeft = true;
                // A side tile of 12 or more blocks the move; 9 to 11 allows it; anything lower
                // makes the actor let go.
                if (this.tileTopLeft >= 12 || this.lowerLeft >= 12 || this.midLeft >= 12) {
                    this.velocityX = 0;
                } else if (this.belowTile >= 9 || this.actionCode >= 9 || this.midLeft >= 9) {
                    this.velocityX = -768;
                } else {
                    letGo = true;
                }
            } else if (Game.wasKeyPressed(8256)) {
                this.facingLeft = false;
                if (this.tileTopRight >= 12 || this.lowerRight >= 12 || this.midRight >= 12) {
                    this.velocityX = 0;
                } else if ((this.belowTile >= 9 || this.actionCode >= 9 || this.midRight >= 9) && this.actionCode < 12) {
                    this.velocityX = 768;
                } else {
                    letGo = true;
                }
            }

            if (Game.wasKeyPressed(16388)) {
                // Tile 21 below switches to state 86 and aligns the actor to the top of its row,
                // and the sideways input is not used.
                if (this.belowTile == 21) {
                    this.setState(86);
                    this.posY = this.bounds2[1] / 12 * 12;
                    return;
                }

                if (this.belowTile == 9) {
                    this.velocityY = -768;
                }
            } else if (Game.wasKeyPressed(33024)) {
                if (this.actionCode >= 12) {
                    letGo = true;
                    this.velocityY = 0;
                } else if (this.belowTile < 9) {
                    letGo = true;
                } else {
                    this.velocityY = 768;
                }
            }

            // Letting go means falling with no starting vertical speed.
            if (letGo) {
                this.launch(0);
                return;
            }

            // No movement holds state 83 and any movement gives 85; setState does not reset
            // anything when the state is the same.
            if (this.velocityX == 0 && this.velocityY == 0) {
                this.setState(83);
            } else {
                this.setState(85);
            }
        }
    }

    // ---- Method: isOnLadderRow ----
    private boolean isOnLadderRow() {
        // Inclusive ranges 12..17 and 28..33.
        return this.actionCode >= 12 && this.actionCode <= 17 || this.actionCode >= 28 && this.actionCode <= 33;
    }

    // ---- Method: isOnTop ----
    private boolean isOnTop() {
        // Both the tile at posX, posY and the tile under the bottom-centre of the bounds must be
        // 2.
        return Game.tileAt(this.posX / 12, this.posY / 12) == 2
                && Game.tileAt((this.bounds2[2] + this.bounds2[0] >> 1) / 12, this.bounds2[3] / 12) == 2;
    }
}
