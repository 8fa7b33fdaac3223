import javax.microedition.lcdui.Graphics;

public final class Actor {

    public int actorId;
    int saveSlot;
    int floorId;
    boolean scripted;
    static int flashTimer, chainCount, scriptCounter, scriptTimer;
    static boolean levelReady, loadedFromSave, stateLocked, scriptFlag;
    static final int[] finalBossMaxHealth = {1000, 1000, 1000};
    public int variant;
    public int prevState = -1;
    public int nextState = -1;
    public int stateTicks;
    public boolean active;
    public boolean animationEnded;
    public FrameTable frames;
    public Actor attached;
    public int velocityY;
    public int cooldown;
    public int accelY;
    public int posX;
    public int posY;
    public int depth;
    public short[] spawnParams = null;
    Actor[] children = null;
    public int[] history = null;
    public int age = -1;
    public int hitCount;
    public int kind;
    public int ammo;
    public int ammo2;
    public int health;
    public int height;
    public int playerMaxGap;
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
    private static int[] bufferA = new int[4];
    public Actor next;
    public static Actor current;
    public static Actor focusTarget;
    public static int frameCount;
    static final int[] keyCodes = {53, 54, 55, 56, 110, 65568, 65568, 65568, 65568};
    private int centerX;
    private int centerY;
    private int topTile;
    private int upperTile;
    private int centerTile;
    private int floorTile;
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
    public boolean onGround;
    private boolean carryingPlayer;
    private boolean newRecord;
    private boolean airborne;
    public static final int[] animCodes;
    public static byte levelIndex;
    public static Graphics screen;
    private int waitTicks = 0;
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
    public static int lockedLeft;
    public static int nextAction;
    public static int actionParam;
    public static boolean canRespawn;
    public static boolean dying;
    private static int musicId;
    private static int chargeTimer;
    static boolean hitFlag;
    static boolean slowMotion;
    public static int flagBits;
    static byte fadeStep;
    static boolean bossActive;
    public static int accumulator;
    public static long timeStamp;
    public static int elapsedMillis;
    static boolean musicOn;
    boolean aggressive;
    boolean sensesTarget;
    boolean guarding;
    boolean stunned;
    int targetDistance;
    int stateTime;
    int waitTime;
    int holdTime;
    public static final int[][] enemyMaxHealth;
    public static final int[] groupTableA;
    public static final int[] groupTableB;
    public static final int[] groupTableC;
    public static final int[] damageTable;
    public static final int[] hitDamage;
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
    Actor carrier = null;
    Actor rider = null;
    static Actor spawned;
    public static short[] paletteData;
    public static int paletteIndex;
    public static byte[] levelData;
    static int loadStep;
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
        slowMotion = false;
        fadeStep = 0;
        bossActive = false;
        timeStamp = 0L;
        elapsedMillis = 0;
        musicOn = false;
        enemyMaxHealth = new int[][]{{50, 100, 100}, {500, 500, 500}};
        groupTableA = new int[]{1000, 1000, 1000};
        groupTableB = new int[]{1400, 1400, 1400};
        groupTableC = new int[]{120, 120, 120};
        damageTable = new int[]{1000, 1200, 1400};
        hitDamage = new int[]{60, 60, 60};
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
        checkpointData = new byte[32];
        saveOffset = 0;
        loadOffset = 0;
        spawned = null;
        loadStep = 0;
        initialized = true;
    }

    final void clearCache() {
        bodyBox = null;
        hitBox = null;
        visibleBox = null;
        attached = null;
        pathData = null;
    }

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

    final void setState(int newState) {
        // For kinds 0 and 53 the y positions are recorded on every call, even when the state does
        // not change.
        if (this.kind == 0 || this.kind == 53) {
            if (newState == 24 || newState == 25 || newState == 15 || newState == 7 || newState == 23 || newState == 65 || newState == 6) {
                baseY = this.posY;
            }

            checkpointY = this.posY;
            // Going from state 29 to 24 lowers the actor by the height of its current bounds, so
            // bodyBox must be filled before this call.
            if (newState == 24 && this.state == 29) {
                this.posY += bodyBox[3] - bodyBox[1];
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
            this.frameTicks = 0;
            this.stateTicks = 0;
            // Clears the 0x40 bit, which advanceFrame checks to freeze animation, so every new
            // state starts unfrozen.
            this.flags2 &= ~0x40;
            this.active = true;
            this.animationEnded = false;
        }
    }

    private boolean wrapFrame() {
        if (this.animationEnded) {
            // Keeps the last frame showing while animationEnded stays set, because advanceFrame
            // wraps frame back to 0.
            this.frame = this.frames.frameSize(this.state) - 1;
        }

        return this.animationEnded;
    }

    final void draw(int offsetX, int offsetY) {
        if (this.frames == null) {
            return;
        }

        int x = this.posX;
        int y = this.posY;
        // A negative frameTicks skips the timed frame path; state then picks a whole-state draw,
        // and with no state, frame is drawn as a bare frame index.
        if (this.frameTicks >= 0 && this.state >= 0) {
            this.frames.drawFrame(screen, this.state, this.frame, x, y, this.flags2, offsetX, offsetY);
            return;
        }
        if (this.state >= 0) {
            this.frames.drawState(screen, this.state, x, y, this.flags2);
            return;
        }
        if (this.frame >= 0) {
            this.frames.drawSprite(screen, this.frame, x, y, this.flags2, offsetX, offsetY);
        }
    }

    final void advanceFrame() {
        if ((this.flags2 & 0x40) == 0 && this.frames != null && this.frameTicks >= 0) {
            int duration = this.frames.frameDuration(this.state, this.frame);
            // A zero duration holds the current frame, and frameTicks and stateTicks stop counting.
            if (duration == 0) {
                return;
            }

            ++this.frameTicks;
            ++this.stateTicks;
            // frameTicks counts ticks on this frame; the frame advances once it reaches the
            // duration, e.g. duration 3 moves on every third call.
            if (duration > this.frameTicks) {
                return;
            }

            this.frameTicks = 0;
            ++this.frame;
            // On wrap the frame returns to 0 and animationEnded is set; it stays set until the
            // next real state change.
            if (this.frame >= this.frames.frameSize(this.state)) {
                this.frame = 0;
                this.resetWait();
                this.animationEnded = true;
            }
        }
    }

    // True when this enemy is near the hero in one of its attack-ready states.
    public final boolean isThreatening() {
        if (this.sensesTarget && this.health > 0) {
            if (this.kind == 18) {
                // The test uses a distance under 50 from the hero, and it holds only in states 20,
                // 8 or 0.
                if (GameEngine.distance(this.posX - GameEngine.player.posX, this.posY - GameEngine.player.posY) < 50 && (this.state == 20 || this.state == 8 || this.state == 0)) {
                    return true;
                }
            } else if (this.kind == 38 && GameEngine.distance(this.posX - GameEngine.player.posX, this.posY - GameEngine.player.posY) < 50 && (this.state == 9 || this.state == 10 || this.state == 18 || this.state == 0)) {
                return true;
            }
        }
        return false;
    }

    public Actor() {
    }

    // Moves the actor onto its bounds or the 12px grid as selected by the bits in mode;
    // with bit 1 set the state switch happens after the move instead of before it.
    private void snapPosition(int newState, int mode) {
        if ((mode & 1) == 0) {
            this.setState(newState);
            this.computeHitRect();
        }

        if ((mode & 0x800) != 0) {
            this.posX = this.bodyBox[0];
        } else if ((mode & 0x1000) != 0) {
            this.posX = this.bodyBox[2];
        } else if ((mode & 4) != 0) {
            // Midpoint of the bounds' left and right edges, e.g. bounds 100..124 gives 112; the
            // actor shifts by centerX minus that midpoint so its box centre lands on centerX.
            int middle = this.bodyBox[0] + this.bodyBox[2] >> 1;
            this.posX += this.centerX - middle;
        } else if ((mode & 8) != 0) {
            // Recentres on the 12px column: 30 % 12 is 6, so 30 stays; 25 % 12 is 1, so 25 becomes
            // 30. Negative positions give a negative remainder and snap differently.
            this.posX -= this.posX % 12 - 6;
        }

        if ((mode & 0x40) != 0) {
            this.posY = this.bodyBox[1];
        } else if ((mode & 0x80) != 0) {
            this.posY = this.bodyBox[3];
        } else if ((mode & 0x2000) != 0) {
            // Floors the bottom edge to its 12px row and subtracts one, putting the actor on the
            // last pixel of the row above, e.g. 50 becomes 47.
            this.posY = this.bodyBox[3] / 12 * 12 - 1;
        } else if ((mode & 0x4000) != 0) {
            // Adding 6 first rounds to the nearest row boundary instead of flooring, e.g. 50
            // becomes 47 but 55 becomes 59.
            this.posY = (this.bodyBox[3] + 6) / 12 * 12 - 1;
        } else if ((mode & 0x100) != 0) {
            this.posY = this.bodyBox[1] / 12 * 12 - 1;
        } else if ((mode & 0x200) != 0) {
            // The last pixel of the row that holds the top edge, e.g. 30 becomes 35.
            this.posY = (this.bodyBox[1] / 12 + 1) * 12 - 1;
        } else if ((mode & 0x20) != 0) {
            int middle = this.bodyBox[1] + this.bodyBox[3] >> 1;
            this.posY += this.centerY - middle;
        } else if ((mode & 0x400) != 0) {
            // Moves down by the gap between posY and the top edge, so the top edge ends up where
            // posY was.
            this.posY += this.posY - this.bodyBox[1];
        }

        if ((mode & 0x10) != 0) {
            // Applied after any vertical choice above, so it can re-centre a value those branches
            // just set.
            this.posY -= this.posY % 12 - 6;
        }

        // With bit 1 set the hit rect is not recomputed here, so bodyBox still describes the old
        // state after this call.
        if ((mode & 1) != 0) {
            this.setState(newState);
        }
    }

    private void launch(int velocity) {
        int newState = -1;
        if (this == GameEngine.player) {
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
        this.accelY = 768;
    }

    private void tryKeyAction() {
        if (this.nextState != -1) {
            return;
        }
        if (this.findKeyAction(keyCodes)) {
            return;
        }
    }

    // The first half of combo holds states, the second half the keys that lead from one state to the next.
    private boolean findKeyAction(int[] combo) {
        if (comboCount >= 0 && !this.wallAhead()) {
            // With the 9-entry keyCodes, half is 5: entries 0..4 are states and entries 5..8 are
            // the keys for the four steps.
            int half = (combo.length + 1) / 2;

            // comboCount is the step reached so far, so the search resumes from the last matched
            // state.
            for (int index = comboCount; index < half - 1; ++index) {
                if (this.state == combo[index] && GameEngine.anyKeyHeld(combo[index + half])) {
                    this.nextState = combo[index + 1];
                    comboCount++;
                    // After the last step the counter resets and the call returns false, even
                    // though nextState was just set.
                    if (comboCount >= half - 1) {
                        comboCount = 0;
                        return false;
                    }

                    this.attached = null;
                    return true;
                }
            }

            return false;
        }

        // Reached when comboCount is negative or a wall is ahead.
        if (this.targetDistance >= 133 && this.wallAhead()) {
            this.setState(38);
        }

        this.nextState = -1;
        return false;
    }

    private void limitPlayerMove(int minGap, int maxGap) {
        Actor hero = GameEngine.player;
        // While the hero is in a jump state that is not a hang state, only the maximum gap is
        // enforced.
        if (isJumpState(GameEngine.player.state) && !isHangState(GameEngine.player.state)) {
            minGap = -1;
        }

        if (minGap != -1) {
            // The hero is pushed back only when moving toward this actor, so the hero can still
            // step away.
            if (hero.posX <= this.posX && this.posX - hero.posX < minGap && hero.velocityX > 0) {
                hero.posX = this.posX - minGap;
                hero.accelX = 0;
                hero.velocityX = 0;
            } else if (hero.posX > this.posX && hero.posX - this.posX < minGap && hero.velocityX < 0) {
                hero.posX = this.posX + minGap;
                hero.accelX = 0;
                hero.velocityX = 0;
            }
        }

        if (maxGap != -1) {
            if (hero.posX <= this.posX && this.posX - hero.posX > maxGap && hero.velocityX < 0) {
                hero.posX = this.posX - maxGap;
            } else {
                // No hero inside the maximum gap, or not moving away, means nothing to clamp, and
                // accelX and velocity are kept.
                if (hero.posX <= this.posX || hero.posX - this.posX <= maxGap || hero.velocityX <= 0) {
                    return;
                }
                hero.posX = this.posX + maxGap;
            }
            hero.accelX = 0;
            hero.velocityX = 0;
        }
    }

    private boolean tryLedgeGrab(int mode) {
        // Row of the tile just below the point 6px above the top edge.
        int row = (this.bodyBox[1] - 6) / 12 + 1;
        int column;
        int innerColumn;
        int outerColumn;
        if (this.facingLeft) {
            column = (this.bodyBox[0] - 6) / 12;
            innerColumn = column + 1;
            outerColumn = column - 1;
        } else {
            column = (this.bodyBox[2] + 6) / 12;
            innerColumn = column - 1;
            outerColumn = column + 1;
        }

        // Tile values of 19 and above are treated as solid and 10 and below as open; if the first
        // row is not solid the row below is checked.
        if (GameEngine.tileAt(column, row) < 19) {
            ++row;
        }

        int tile = GameEngine.tileAt(column, row);
        int nextTile = GameEngine.tileAt(column + (this.facingLeft ? -1 : 1), row);
        // Mode 0 treats the next tile as open and ignores whether the outer column above is
        // blocked.
        if (mode == 0) {
            nextTile = 18;
        }

        // A grab needs a solid tile, open space above it, an open inner column three rows deep,
        // and a previous state other than 29.
        if (tile >= 19 && this.prevState != 29 && GameEngine.tileAt(column, row - 1) <= 10 && GameEngine.tileAt(innerColumn, row) <= 10
                && GameEngine.tileAt(innerColumn, row - 1) <= 10 && (GameEngine.tileAt(outerColumn, row - 1) <= 10 || mode == 0)
                && GameEngine.tileAt(innerColumn, row + 1) <= 10 && GameEngine.tileAt(innerColumn, row + 2) <= 10) {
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

    private boolean tryBlockClimb() {
        int column = this.posX / 12;
        int row = (this.bodyBox[1] - 6) / 12 - 0;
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

    private boolean tryStep(int column, int row) {
        // With right held, pressed or flagged, a column to the right of the actor's column is
        // skipped; left is handled the same way below.
        if (!GameEngine.anyKeyHeld(2) && !GameEngine.isKeyPressed(2) && !hasFlag(2) || this.posX / 12 >= column) {
            if (!GameEngine.anyKeyHeld(8) && !GameEngine.isKeyPressed(8) && !hasFlag(8) || this.posX / 12 <= column) {
                // If the tile above is solid, that higher tile becomes the step.
                if (GameEngine.tileAt(column, row - 1) >= 19) {
                    --row;
                }

                if (GameEngine.tileAt(column, row) >= 19) {
                    int leftColumn = column - 1;
                    // Open space on the left side means standing on the column's left edge facing
                    // right; the right side is checked only if this fails.
                    if (GameEngine.tileAt(column, row - 1) <= 10 && GameEngine.tileAt(leftColumn, row) <= 10 && GameEngine.tileAt(leftColumn, row - 1) <= 10
                            && GameEngine.tileAt(leftColumn, row + 1) <= 10 && GameEngine.tileAt(leftColumn, row + 2) <= 10) {
                        this.posX = column * 12;
                        this.facingLeft = false;
                        return true;
                    }

                    int rightColumn = column + 1;
                    if (GameEngine.tileAt(column, row - 1) <= 10 && GameEngine.tileAt(rightColumn, row) <= 10 && GameEngine.tileAt(rightColumn, row - 1) <= 10
                            && GameEngine.tileAt(rightColumn, row + 1) <= 10 && GameEngine.tileAt(rightColumn, row + 2) <= 10) {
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

    private boolean tryStartDash() {
        // Both side tiles at mid height must be exactly 9.
        if (initialized && isJumpState(GameEngine.player.state) && this.midLeft == 9 && this.midRight == 9) {
            this.setState(84);
            return true;
        }
        return false;
    }

    private void updateMoveState() {
        if (this.state == 84) {
            if (this.wrapFrame()) {
                this.computeHitRect();
                this.facingLeft = false;
                this.setState(83);
                // The hit rect is computed before the state change, so this uses the bounds of
                // state 84.
                this.posY = this.bodyBox[3];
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
            if (GameEngine.isKeyPressed(4112)) {
                this.facingLeft = true;
                // A side tile of 12 or more blocks the move; 9 to 11 allows it; anything lower
                // makes the actor let go.
                if (this.tileTopLeft >= 12 || this.lowerLeft >= 12 || this.midLeft >= 12) {
                    this.velocityX = 0;
                } else if (this.topTile >= 9 || this.floorTile >= 9 || this.midLeft >= 9) {
                    this.velocityX = -768;
                } else {
                    letGo = true;
                }
            } else if (GameEngine.isKeyPressed(8256)) {
                this.facingLeft = false;
                if (this.tileTopRight >= 12 || this.lowerRight >= 12 || this.midRight >= 12) {
                    this.velocityX = 0;
                } else if ((this.topTile >= 9 || this.floorTile >= 9 || this.midRight >= 9) && this.floorTile < 12) {
                    this.velocityX = 768;
                } else {
                    letGo = true;
                }
            }

            if (GameEngine.isKeyPressed(16388)) {
                // Tile 21 at the top edge switches to state 86 and aligns the actor to the top of
                // its row, and the sideways input is not used.
                if (this.topTile == 21) {
                    this.setState(86);
                    this.posY = this.bodyBox[1] / 12 * 12;
                    return;
                }

                if (this.topTile == 9) {
                    this.velocityY = -768;
                }
            } else if (GameEngine.isKeyPressed(33024)) {
                if (this.floorTile >= 12) {
                    letGo = true;
                    this.velocityY = 0;
                } else if (this.topTile < 9) {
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

    private boolean isOnSlope() {
        // Inclusive ranges 12..17 and 28..33.
        return this.floorTile >= 12 && this.floorTile <= 17 || this.floorTile >= 28 && this.floorTile <= 33;
    }

    private boolean isOnTop() {
        // Both the tile at posX, posY and the tile under the bottom-centre of the bounds must be
        // 2.
        return GameEngine.tileAt(this.posX / 12, this.posY / 12) == 2
                && GameEngine.tileAt((this.bodyBox[2] + this.bodyBox[0] >> 1) / 12, this.bodyBox[3] / 12) == 2;
    }

    public int boundsZ;
    public int targetIndex = -1;

    public int countD;
    public int countF;

    public int countG;
    public int counter;
    public int blinkTimer;
    public int recoverTimer;
    public int counter2;
    public int hasKey;

    public static int slowFactor;

    private int belowTopTile;
    private int aboveFloorTile;

    private int belowFloorTile;
    private int leftWallTile;
    private int rightWallTile;
    private int floorLeftTile;
    private int floorRightTile;
    private int prevFloorTile;
    private int leftWallRows;
    private int rightWallRows;
    private boolean bounceLocked;
    private boolean bumpedLeft;
    private boolean bumpedRight;
    private boolean falling;
    private boolean grounded;

    int playerMinGap;

    private int[] flags;

    // Samples the tiles around the actor and returns how far the feet sink into the floor tile.
    private int resolveCollision() {
        prevFloorTile = floorTile;
        boolean retry = false;
        if (this == GameEngine.player) {
            retry = isOnSlope();
        }
        // The hit rect is computed twice because snapToLedge may move posX or posY; the tile
        // samples below must use the box after that move.
        computeHitRect();
        int resultY = snapToLedge();
        computeHitRect();
        int topY = bodyBox[1];
        int bottomY = bodyBox[3] + 1;
        onGround = false;
        // Starts as true whenever the actor is moving; the floor branch further down sets it true
        // again, and a floor tile with solid tiles in both rows from the top edge down clears it.
        grounded = velocityY != 0 || velocityX != 0;
        int tileX = posX / 12;
        topTile = GameEngine.tileAt(tileX, topY / 12);
        belowTopTile = GameEngine.tileAt(tileX, topY / 12 + 1);
        floorTile = GameEngine.tileAt(tileX, bottomY / 12);
        aboveFloorTile = GameEngine.tileAt(tileX, bottomY / 12 - 1);
        belowFloorTile = GameEngine.tileAt(tileX, bottomY / 12 + 1);
        floorLeftTile = GameEngine.tileAt(tileX - 1, bottomY / 12);
        floorRightTile = GameEngine.tileAt(tileX + 1, bottomY / 12);
        midLeft = GameEngine.tileAt(bodyBox[0] / 12, (bodyBox[1] + bodyBox[3]) / 2 / 12);
        midRight = GameEngine.tileAt(bodyBox[2] / 12, (bodyBox[1] + bodyBox[3]) / 2 / 12);
        tileTopLeft = GameEngine.tileAt(bodyBox[0] / 12, bodyBox[1] / 12);
        tileTopRight = GameEngine.tileAt(bodyBox[2] / 12, bodyBox[1] / 12);
        lowerLeft = GameEngine.tileAt(bodyBox[0] / 12, bodyBox[3] / 12);
        lowerRight = GameEngine.tileAt(bodyBox[2] / 12, bodyBox[3] / 12);
        // On a slope, a change of floor code means the player stepped onto a new cell. The
        // player is snapped to the row edge and the whole scan is redone from the new position.
        // This recurses again only while retry stays true and the floor code keeps changing.
        if (this == GameEngine.player && retry && floorTile != prevFloorTile) {
            snapUp();
            return resolveCollision();
        }
        if (floorTile >= 10) {
            // Depth into the floor cell, from 0 to 11. Example: bottomY 250 gives 250 % 12 = 10.
            resultY = bottomY % 12;
            if (topTile >= 12 && belowTopTile >= 12) {
                grounded = false;
            } else if (aboveFloorTile >= 10) {
                resultY += 12;
                belowFloorTile = floorTile;
                floorTile = aboveFloorTile;
                falling = false;
            }
            onGround = true;
            // These are half-cell ramps, 14 to 17 and 24 to 27. The slope height is half of posX %
            // 12, from 0 to 5, plus 6 for the upper half. Example: posX 30 gives half = 3; code 15
            // then subtracts 9 from the depth.
            if (floorTile >= 14 && floorTile <= 17 || floorTile >= 24 && floorTile <= 27) {
                int half = posX % 12 >> 1;
                int offsetA;
                int offsetB;
                if (floorTile == 14 || floorTile == 24) {
                    offsetA = resultY;
                    offsetB = half;
                    resultY = offsetA - offsetB;
                } else if (floorTile == 15 || floorTile == 25) {
                    offsetA = resultY;
                    offsetB = half + 6;
                    resultY = offsetA - offsetB;
                } else if (floorTile == 16 || floorTile == 26) {
                    offsetA = resultY;
                    offsetB = 6 - half + 6;
                    resultY = offsetA - offsetB;
                } else if (floorTile == 17 || floorTile == 27) {
                    offsetA = resultY;
                    offsetB = 6 - half;
                    resultY = offsetA - offsetB;
                }
            } else {
                l1:{
                    int half;
                    int offsetA;
                    // Codes 12 and 13 are full-cell slopes that rise one pixel per pixel, for 12
                    // with posX % 12 and for 13 with 12 minus it.
                    if (floorTile == 12) {
                        half = resultY;
                        offsetA = posX % 12;
                    } else {
                        int offsetB;
                        int sub;
                        if (floorTile == 13) {
                            half = resultY;
                            offsetB = 12;
                            sub = posX % 12;
                            offsetA = offsetB - sub;
                        } else {
                            // Any floor code outside the slope ranges keeps the raw depth and
                            // returns at once, so the falling and grounded updates below are
                            // skipped for it.
                            if (floorTile < 28 || floorTile > 33) {
                                return resultY;
                            }
                            // Codes 28 to 33 are third-slopes. quarter = (posX % 12) / 3, from 0
                            // to 3, plus or minus a fixed 0, 4 or 8 step. Code 28 subtracts
                            // quarter here and then falls into the else branch, which also
                            // subtracts 4 - quarter, so the total for 28 is a flat 4.
                            int quarter = posX % 12 / 3;
                            if (floorTile == 28) {
                                resultY -= quarter;
                            }
                            if (floorTile == 29) {
                                half = resultY;
                                offsetA = quarter + 4;
                            } else if (floorTile == 30) {
                                half = resultY;
                                offsetA = quarter + 8;
                            } else {
                                if (floorTile == 31) {
                                    half = resultY;
                                    offsetB = 12;
                                } else if (floorTile == 32) {
                                    half = resultY;
                                    offsetB = 8;
                                } else {
                                    if (floorTile != 33) {
                                        break l1;

                                    }
                                    half = resultY;
                                    offsetB = 4;
                                }
                                sub = quarter;
                                offsetA = offsetB - sub;
                            }
                        }
                    }
                    resultY = half - offsetA;
                }
            }
            falling = false;
            grounded = true;
        }
        return resultY;
    }

    /**
     * Sets onGround only from the single floor cell under posX at the foot row, without moving the
     * actor.
     */
    public final void updateGround() {
        computeHitRect();
        int bottomY = bodyBox[3] + 1;
        onGround = false;
        if (GameEngine.tileAt(posX / 12, bottomY / 12) >= 10) {
            onGround = true;
        }
    }

    /**
     * Settles the actor on the floor, then scans the columns just left and right of the hit rect
     * for wall codes 18 to 23 or 8. It keeps the highest code seen on each side, and with retry it
     * pushes the actor back out of a wall. Afterwards centerX and centerY are refreshed.
     */
    private void resolveWalls(boolean retry) {
        falling = true;
        int collisionY = resolveCollision();
        int leftX = bodyBox[0] - 1;
        int rightX = bodyBox[2] + 1;
        int topY = bodyBox[1];
        // The scan stops 6 pixels above the feet, and 12 in state 1, so that a low step is not
        // taken for a wall.
        int bottomY = bodyBox[3] - 6;
        if (state == 1) {
            bottomY -= 6;
        }
        bumpedLeft = false;
        bumpedRight = false;
        bounceLocked = false;
        leftWallTile = 0;
        rightWallTile = 0;
        if (retry) {
            if (grounded) {
                if (floorTile >= 10) {
                    posY -= collisionY;
                } else if (topTile >= 12 && topTile != 23) {
                    bounceLocked = true;
                    // The head is inside a solid cell, so the actor moves down to one pixel past
                    // that cell's bottom edge. Example: topY 50 moves it down 12 - 2 + 1 = 11.
                    posY += 12 - topY % 12 + 1;
                }
            }
            // posY may have changed, so the scan edges are taken again from the new rect.
            computeHitRect();
            leftX = bodyBox[0] - 1;
            rightX = bodyBox[2] + 1;
            topY = bodyBox[1];
            bottomY = bodyBox[3] - (state == 1 ? 12 : 6);
        }
        int topLeftTile = GameEngine.tileAt(leftX / 12, topY / 12 - 1);
        int topRightTile = GameEngine.tileAt(rightX / 12, topY / 12 - 1);
        // Scanning stops on the first row with a wall on either side. leftWallRows and
        // rightWallRows count the wall rows from that row, or from the row above the head when that
        // row is also a wall, down to the bottom scan row.
        for (int row = topY / 12; row <= bottomY / 12; row++) {
            int leftCell;
            if ((leftCell = GameEngine.tileAt(leftX / 12, row)) > leftWallTile) {
                leftWallTile = leftCell;
                if (leftWallTile >= 18 && leftWallTile <= 23 || leftWallTile == 8) {
                    int endRow;
                    int startRow;
                    if (topLeftTile >= 18 && topLeftTile <= 23) {
                        endRow = bottomY / 12;
                        startRow = topY / 12 - 1;
                    } else {
                        endRow = bottomY / 12;
                        startRow = row;
                    }
                    leftWallRows = endRow - startRow + 1;
                    bumpedLeft = true;
                }
            }
            int rightCell;
            if ((rightCell = GameEngine.tileAt(rightX / 12, row)) > rightWallTile) {
                rightWallTile = rightCell;
                if (rightWallTile >= 18 && rightWallTile <= 23 || rightWallTile == 8) {
                    int endRow;
                    int startRow;
                    if (topRightTile >= 18 && topRightTile <= 23) {
                        endRow = bottomY / 12;
                        startRow = topY / 12 - 1;
                    } else {
                        endRow = bottomY / 12;
                        startRow = row;
                    }
                    rightWallRows = endRow - startRow + 1;
                    bumpedRight = true;
                }
            }
            if (bumpedLeft || bumpedRight) {
                break;
            }
        }
        if (retry && falling) {
            // Walls on both sides, or none, cancel out. Otherwise the actor is pushed by the
            // overlap out of the wall it is moving into, or the one on the side it came from, and
            // the floor is sampled again at the new posX.
            if (bumpedLeft == bumpedRight) {
                bumpedRight = false;
                bumpedLeft = false;
            } else if (velocityX <= 0) {
                if (bumpedLeft) {
                    // Moves right just past the left cell edge. The + 12 keeps the modulo
                    // non-negative when leftX is -1.
                    posX += 12 - (leftX + 12) % 12 - 1;
                    resolveCollision();
                } else {
                    posX -= rightX % 12;
                    resolveCollision();
                }
            } else if (bumpedRight) {
                posX -= rightX % 12;
                resolveCollision();
            } else {
                posX += 12 - (leftX + 12) % 12 - 1;
                resolveCollision();
            }
        }
        computeHitRect();
        centerX = bodyBox[0] + bodyBox[2] >> 1;
        centerY = bodyBox[1] + bodyBox[3] >> 1;
    }

    private boolean shouldTurnAround() {
        if (isSlopeTile(floorTile)) {
            return false;
        }
        // Turns around only when standing on a floor code over 18 that is not a slope, the cell
        // ahead at foot level is not floor, and no wall was hit on that side. The effect is that
        // the actor stops at a ledge.
        if (floorTile > 18 && (facingLeft && floorLeftTile < 12 && !bumpedLeft || !facingLeft && floorRightTile < 12 && !bumpedRight)) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isSlopeTile(int tile) {
        if (tile >= 14 && tile <= 17 || tile >= 24 && tile <= 27 || tile >= 12 && tile <= 13 || tile >= 28 && tile <= 33) {
            return true;
        } else {
            return false;
        }
    }

    private boolean wallAhead() {
        if (velocityX < 0) {
            return bumpedLeft;
        }
        if (velocityX > 0) {
            return bumpedRight;
        }
        if (facingLeft) {
            return bumpedLeft;
        } else {
            return bumpedRight;
        }
    }

    private boolean isColumnSolid(boolean left, int dist) {
        // Checks the column dist cells beyond the rect edge, from one row above the head down to
        // the foot row. Every cell must have a code of 19 or more.
        int column = left ? (bodyBox[0] - 1) / 12 - 0 - dist : (bodyBox[2] + 1) / 12 + 0 + dist;
        int topRow = bodyBox[1] / 12 - 1;
        int bottomRow = bodyBox[3] / 12;
        for (int row = topRow; row <= bottomRow; row++) {
            if (GameEngine.tileAt(column, row) < 19) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lands the actor. posY snaps to the last pixel of the floor cell, and one cell lower when
     * standing over an empty cell with floor below. The state is chosen from the fall height in
     * rows since baseY, and damage is applied for long falls. The state and prevState from before
     * landing are read into locals first because setState changes them.
     */
    private void applyJumpArc(boolean retry) {
        int localState = this.state;
        int localPrev = this.prevState;
        posY = (bodyBox[3] + 1) / 12 * 12;
        posY--;
        if (floorTile < 12 && belowFloorTile >= 12) {
            posY += 12;
        }
        velocityY = 0;
        if (floorTile >= 24 && floorTile <= 27) {
            facingLeft = floorTile == 27 || floorTile == 26;
        } else if ((posY - baseY) / 12 >= 4 && facingLeft == velocityX < 0 && Math.abs(velocityX) >= 1536 || this.state == 44) {
            setState(13);
            velocityX = 0;
            if ((posY - baseY) / 12 >= 4) {
                recoverTimer = 2;
            }
        } else {
            if (this.state != 16 && this.state != 26) {
                setState(27);
            } else {
                setState(18);
                canAct = true;
            }
            velocityX = 0;
        }
        int fallRows = (posY - baseY) / 12;
        int touchKind;
        int touchParam;
        if (localState == 25 && localPrev == 45) {
            touchKind = 21;
            touchParam = GameEngine.maxHealth;
        } else {
            // Falls of under 6 rows, or any retry landing, do no damage. The one exception is
            // state 25 entered from 45, which always does full damage.
            if (retry || fallRows < 6) {
                return;
            }
            if (fallRows >= 11) {
                touchKind = 21;
                touchParam = GameEngine.maxHealth;
            } else {
                int base = GameEngine.maxHealth / 6;
                // Damage grows linearly from GameEngine.maxHealth / 6 at 6 rows to 7/10 of it at 10
                // rows; 11 rows or more is the full maxHealth. Example: with maxHealth 600, 8 rows
                // gives 100 + (420 - 100) * 2 / 4 = 260.
                int scaled = base + (GameEngine.maxHealth * 7 / 10 - base) * (fallRows - 6) / 4;
                touchKind = 21;
                touchParam = scaled;
            }
        }
        handleTouch(touchKind, touchParam, 0, this);
    }

    /**
     * Applies the same fall damage as a landing, with no change of state, and returns whether any
     * damage was dealt.
     */
    private boolean applyGlide() {
        boolean applied = false;
        int fallRows;
        if ((fallRows = (posY - baseY) / 12) >= 6) {
            applied = true;
            int touchKind;
            int touchParam;
            if (fallRows >= 11) {
                touchKind = 21;
                touchParam = GameEngine.maxHealth;
            } else {
                int base = GameEngine.maxHealth / 6;
                int scaled = base + (GameEngine.maxHealth * 7 / 10 - base) * (fallRows - 6) / 4;
                touchKind = 21;
                touchParam = scaled;
            }
            handleTouch(touchKind, touchParam, 0, this);
        }
        return applied;
    }

    private boolean canJumpFrom() {
        if (kind != 0 && kind != 53) {
            return false;
        }
        switch (state) {
            case 5:
            case 7:
            case 8:
            case 10:
            case 16:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 44:
            case 66:
            case 100:
            case 101:
                return true;
            default:
                return false;
        }
    }

    private int snapToLedge() {
        int result = 0;
        if ((kind == 0 || kind == 53) && allowsLedgeSnap(state)) {
            // While rising or at rest, a head inside a solid cell, or one within 6 pixels below
            // it, pulls the actor down. Returning 99 flags this to the caller.
            if (velocityY <= 0 && (GameEngine.tileAt(posX / 12, bodyBox[1] / 12) >= 12 || GameEngine.tileAt(posX / 12, (bodyBox[1] - 6) / 12) >= 12)) {
                snapDown();
                result = 99;
            }
            int bottomLeftTile = GameEngine.tileAt(bodyBox[0] / 12, bodyBox[3] / 12);
            int bottomRightTile = GameEngine.tileAt(bodyBox[2] / 12, bodyBox[3] / 12);
            int topLeftTile = GameEngine.tileAt(bodyBox[0] / 12, bodyBox[1] / 12);
            int topRightTile = GameEngine.tileAt(bodyBox[2] / 12, bodyBox[1] / 12);
            // When one side of the box is in a wall cell and the other side is open, the actor
            // moves out to the open side. The check for the left wall is made only while not
            // moving right, and the check for the right wall only while not moving left.
            if (velocityX <= 0 && ((bottomLeftTile >= 18 && bottomLeftTile <= 23 || bottomLeftTile == 8) && bottomRightTile < 12 || (topLeftTile >= 18 && topLeftTile <= 23 || topLeftTile == 8) && topRightTile < 12)) {
                snapPosRight();
            } else if (velocityX >= 0 && ((bottomRightTile >= 18 && bottomRightTile <= 23 || bottomRightTile == 8) && bottomLeftTile < 12 || (topRightTile >= 18 && topRightTile <= 23 || topRightTile == 8) && topLeftTile < 12)) {
                snapPosLeft();
            }
        }
        return result;
    }

    private void snapPosRight() {
        int cells = (posX - bodyBox[0]) / 12;
        // Moves the left edge to the start of the next cell. fixedX holds the position in 8.8
        // fixed point, so it is updated to match.
        posX += 12 - bodyBox[0] % 12 + cells * 12;
        fixedX = posX << 8;
    }

    private void snapPosLeft() {
        int cells = (bodyBox[2] - posX) / 12;
        posX -= bodyBox[2] % 12 + 1 + cells * 12;
        fixedX = posX << 8;
    }

    private void snapDown() {
        int offset = posY - bodyBox[1];
        // Steps up one pixel at a time until the head-height cell is solid. This does not stop if
        // no solid cell exists above.
        while (GameEngine.tileAt(posX / 12, (posY - offset) / 12) < 12) {
            posY--;
        }
        fixedY = posY << 8;
    }

    private void snapUp() {
        // Rounds posY to the nearest cell row and sets it to the last pixel of the row above.
        // Example: 40 gives (46 / 12) * 12 - 1 = 35.
        posY = (posY + 6) / 12 * 12 - 1;
        fixedY = posY << 8;
    }

    /**
     * Applies the player's attack to this actor. It returns true when the player's hit box, which
     * is ignored when its left and right are equal, overlaps the actor while the actor can still
     * be hit. Each kind reacts differently. Most lines that give back amount cancel the hit, as a
     * block or dodge does.
     */
    private boolean processHit(int amount) {
        if (canBeHit() && (health > 0 || blinkTimer > 0)) {
            if (GameEngine.player.hitBox[0] != GameEngine.player.hitBox[2] && rectsOverlap(bodyBox, GameEngine.player.hitBox)) {
                int oldHealth = health;
                if (health > 0) {
                    health -= amount;
                }
                // While blinking, the hit only plays the flinch animation for kinds 18 and 38 and
                // skips the damage bookkeeping below. health was still reduced above.
                if (blinkTimer > 0) {
                    int anim;
                    if (kind == 18) {
                        anim = 8;
                    } else {
                        if (kind != 38) {
                            return true;
                        }
                        anim = 5;
                    }
                    setState(anim);
                    return true;
                }
                if (kind == 18) {
                    if (GameEngine.player.state == 80) {
                        setState(14);
                        frame = 0;
                        frameTicks = 0;
                        if (health <= 0) {
                        }
                    } else if (state == 20) {
                        setState(8);
                    } else if (state == 8) {
                        if (attackCooldown <= 0 && hasKey == 1) {
                            if (GameEngine.random(0, 4) == 0 && ammo2 != 0) {
                                health += amount;
                                setState(19);
                                counter2++;
                                GameEngine.player.setState(58);
                                GameEngine.playSound(14);
                            } else {
                                setState(8);
                            }
                        } else {
                            frame = 0;
                            frameTicks = 0;
                            this.stateTicks = 0;
                        }
                    } else if (state != 3 && state != 4 || frame >= 6) {
                        if (hasKey == 1 && GameEngine.player.facingLeft == facingLeft && (state != 3 && state != 4 || frame < 6) && GameEngine.random(0, 4) == 0 && ammo2 != 0) {
                            health += amount;
                            setState(19);
                            counter2++;
                            GameEngine.player.setState(58);
                            GameEngine.playSound(14);
                        } else {
                            if (state == 3 || state == 4) {
                                attackCooldown = 36;
                            }
                            setState(8);
                        }
                    } else {
                        health += amount;
                    }
                } else if (kind == 38) {
                    if (state == 9) {
                        health += amount;
                        GameEngine.player.setState(73);
                        setState(14);
                        accumulator = 20;
                    } else if (state == 10) {
                        setState(5);
                        flags[4] = 1;
                    } else if (state != 18 && state != 0 && state != 2 && state != 19) {
                        health += amount;
                    } else {
                        recoverTimer = 100;
                        setState(5);
                        counter = 0;
                        flags[4] = 1;
                    }
                    if (health <= 0) {
                    }
                } else if (kind == 26) {
                    if (GameEngine.random(0, 4) <= 0 && state != 6 && counter2 == 0) {
                        health += amount;
                        setState(15);
                        counter2 = 1;
                    } else if (health > 0) {
                        setState(8);
                    } else if (GameEngine.screenTimer % 2 != 0 && GameEngine.tileAt(posX / 12 + (facingLeft ? 4 : -4), posY / 12 + 1) >= 12) {
                        setState(9);
                        posX = GameEngine.player.posX;
                        posY = GameEngine.player.posY;
                    } else {
                        setState(9);
                    }
                }
                // Real damage drops the attachment. At 0 or below, amount is taken off again, so
                // health ends below zero; the kill is counted once the death has played out.
                if (oldHealth > health) {
                    attached = null;
                    if (kind == 18 && counter2 > activeIndex) {
                        counter2 = 0;
                    }
                    if (health <= 0) {
                        health -= amount;
                    }
                }
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Each kind has its own reach box, given in pixels in front of its centre. Kinds 18, 26 and 38
     * also need the target within 2 rows vertically. Any other kind uses a zero box.
     */
    private boolean canHitTarget(Actor other) {
        int minX = 0;
        int minY = 0;
        int maxX = 0;
        int maxY = 0;
        int span;
        switch (kind) {
            case 18:
                if (Math.abs(posY - other.posY) / 12 > 2) {
                    return false;
                }
                minX = 0;
                maxX = 88;
                minY = -25;
                span = 72;
                maxY = span;
                break;
            case 26:
                if (Math.abs(posY - other.posY) / 12 > 2) {
                    return false;
                }
                minX = 0;
                maxX = 90;
                minY = -36;
                span = 36;
                maxY = span;
                break;
            case 38:
                if (Math.abs(posY - other.posY) / 12 > 2) {
                    return false;
                }
                minX = -130;
                maxX = 0;
                minY = -35;
                span = 72;
                maxY = span;
                break;
            case 50:
                minX = -125;
                maxX = 125;
                minY = -150;
                span = 150;
                maxY = span;
                break;
            default:
                break;
        }
        return checkHitBox(other, minX, minY, maxX, maxY);
    }

    // Walks the tile line between both centres; true when a solid tile lies on it.
    private boolean isLineBlocked(Actor other) {
        int cx = bodyBox[0] + bodyBox[2] >> 1;
        int cy = bodyBox[1] + bodyBox[3] >> 1;
        int ocx = other.bodyBox[0] + other.bodyBox[2] >> 1;
        int ocy = other.bodyBox[1] + other.bodyBox[3] >> 1;
        int cellX = cx / 12;
        int otherCellX = ocx / 12;
        int cellY = cy / 12;
        int otherCellY = ocy / 12;
        int dxCells = otherCellX - cellX;
        int dyCells = otherCellY - cellY;
        int stepX;
        if (dxCells < 0) {
            dxCells = -dxCells;
            stepX = -1;
        } else {
            stepX = 1;
        }
        int stepY;
        if (dyCells < 0) {
            dyCells = -dyCells;
            stepY = -1;
        } else {
            stepY = 1;
        }
        // Uses a Bresenham step along the major axis. The start cell is checked but the target
        // cell is not. Wall codes 18 to 23 and ramps 24 to 27 block the line.
        if (dxCells > dyCells) {
            int errA = dxCells >> 1;
            l1:while (true){
                int errB = errA;
                while (cellX != otherCellX){
                    int tile;
                    if ((tile = GameEngine.tileAt(cellX, cellY)) >= 18 && tile <= 23 || tile >= 24 && tile <= 27) {
                        return true;

                    }
                    cellX += stepX;
                    if ((errB += dyCells) > dxCells) {
                        cellY += stepY;
                        errA = errB - dxCells;
                        continue l1;

                    }
                }
                return false;

            }
        } else {
            int errA = dyCells >> 1;
            l2:while (true){
                int errB = errA;
                while (cellY != otherCellY){
                    int tile;
                    if ((tile = GameEngine.tileAt(cellX, cellY)) >= 18 && tile <= 23 || tile >= 24 && tile <= 27) {
                        return true;

                    }
                    cellY += stepY;
                    if ((errB += dxCells) > dyCells) {
                        cellX += stepX;
                        errA = errB - dyCells;
                        continue l2;

                    }
                }
                break;

            }
        }
        return false;
    }

    private boolean checkHitBox(Actor other, int leftOffset, int topOffset, int rightOffset, int bottomOffset) {
        int otherCx = other.bodyBox[0] + other.bodyBox[2] >> 1;
        int otherCy = other.bodyBox[1] + other.bodyBox[3] >> 1;
        int cx = bodyBox[0] + bodyBox[2] >> 1;
        int cy = bodyBox[1] + bodyBox[3] >> 1;
        int x1, x2;
        // Offsets are written for facingLeft set (kinds 18, 26 and 50 then face +x, kind 38 faces
        // -x); for the other facing they are mirrored around the centre.
        if (facingLeft) {
            x1 = leftOffset;
            x2 = rightOffset;
        } else {
            x1 = -rightOffset;
            x2 = -leftOffset;
        }
        // bufferA is a shared static scratch buffer, so this is not reentrant across threads.
        bufferA[0] = cx + x1;
        bufferA[1] = cy + topOffset;
        bufferA[2] = cx + x2;
        bufferA[3] = cy + bottomOffset;
        return pointInRect(otherCx, otherCy, bufferA);
    }

    public static void resetStatics() {
        slowMotion = false;
        slowFactor = 1;
        focusTarget = null;
        spawned = null;
        score = 0;
        GameEngine.player = null;
        accumulator = 0;
        canRespawn = false;
    }

    // 8.8 fixed-point copies of posX and posY
    public int fixedX;
    public int fixedY;
    public int baseVelX;
    public int baseVelY;
    public int subtype;
    private int extraId;
    static byte fireState;
    int closeRange;
    public static int SCORE;
    public static int highScore;

    public Actor(final int size, final short[] params) {
        this.kind = params[0];
        this.attackKind = params[1];
        this.actorId = params[1];
        this.posX = params[2];
        this.posY = params[3];
        // fixedX and fixedY hold posX and posY shifted into 8.8 fixed point, so position 10
        // becomes 2560; code that moves the actor by these fields must keep both pairs in step.
        this.fixedX = this.posX << 8;
        this.fixedY = this.posY << 8;
        this.facingLeft = ((params[6] & 0x1) != 0x0);
        this.flags2 = params[6];
        if (Actor.animCodes[this.kind] != -1) {
            this.frames = GameEngine.getSprite(Actor.animCodes[this.kind]);
        }
        // The first size entries of the spawn data are kept in spawnParams. Later code reads
        // spawnParams[8] and spawnParams[24], so size must cover those indices for the kinds that
        // use them.
        this.spawnParams = new short[size];
        for (int i = 0; i < size; ++i) {
            this.spawnParams[i] = params[i];
        }
        switch (this.kind) {
            case 16: {
                this.countF = 1;
                break;
            }
            case 52: {
                this.countF = 101;
                break;
            }
            case 0:
            case 53: {
                this.countF = 101;
                // Creating a player resets the shared GameEngine.maxHealth to 80 and fills health
                // to it.
                GameEngine.maxHealth = 80;
                this.health = GameEngine.maxHealth;
                this.ammo = 0;
                this.snapUp();
                break;
            }
            case 36: {
                this.subtype = params[13];
                this.counter2 = params[14];
                this.flags2 |= 0x10;
                break;
            }
            case 18: {
                this.countF = 100;
                this.ammo2 = params[12];
                // Starting health comes from the row chosen by params[12] and the column for the
                // current difficulty, so params[12] must be a valid row of enemyMaxHealth.
                this.health = Actor.enemyMaxHealth[this.ammo2][GameEngine.characterIndex];
                // A value of 16 or more in params[4] sets baseVelX to 1, and 16 is subtracted from
                // it in the shared spawn array, so later readers see the reduced value.
                if (params[4] >= 16) {
                    this.baseVelX = 1;
                    params[4] -= 16;
                }
                this.hasKey = ((params[4] != 1 && params[5] < 0) ? 0 : 1);
                if (this.hasKey == 1 && params[5] < 0) {
                    this.state += 0;
                }
                this.counter2 = 0;
                this.playerMinGap = 25;
                this.playerMaxGap = -1;
                this.closeRange = 75;
                this.snapUp();
                break;
            }
            case 26: {
                this.flags2 |= 0x10;
                this.countF = 100;
                this.health = Actor.groupTableC[GameEngine.characterIndex];
                this.playerMinGap = 20;
                this.playerMaxGap = -1;
                this.closeRange = 13;
                this.snapUp();
                break;
            }
            case 49: {
                this.countF = 99;
                this.countG = 0;
                this.hasKey = params[4];
                if (this.hasKey == 1) {
                    this.flags2 |= 0x10;
                    this.countG = 1;
                }
                this.subtype = params[7];
                this.counter2 = 0;
                if (params[8] != 0) {
                    this.counter = params[8];
                }
                else {
                    this.counter = ((params[5] < 12) ? 0 : 1);
                    this.counter += (this.facingLeft ? 2 : 0);
                }
                if (this.counter == 2) {
                    this.flags2 |= 0x2;
                    break;
                }
                break;
            }
            case 3: {
                this.countF = 302;
                this.baseVelX = params[7];
                this.hitCount = params[8];
                this.linkId = params[11];
                this.hasKey = params[12];
                if (this.hasKey == 1) {
                    this.flags2 |= 0x10;
                    break;
                }
                break;
            }
            case 37: {
                this.flags2 |= 0x10;
                this.subtype = params[11];
                this.baseVelX = params[12];
                if ((this.subtype == 0 || this.subtype == 4) && this.baseVelX == -1) {
                    this.baseVelX = 64;
                }
                if ((this.subtype == 3 || this.subtype == 5) && this.baseVelX == -1) {
                    this.baseVelX = 80;
                    break;
                }
                break;
            }
            case 38: {
                this.flags2 |= 0x10;
                this.countF = 100;
                this.flags = new int[6];
                if (params[4] == 1) {
                    this.hasKey = 1;
                    this.counter2 = -1;
                    for (int j = 0; j < 3; ++j) {
                        this.flags[j] = params[10 + j];
                    }
                    this.flags[3] = 1;
                    this.linkId = params[9];
                    this.health = Actor.groupTableB[GameEngine.characterIndex];
                }
                else {
                    this.hasKey = 0;
                    this.health = Actor.groupTableA[GameEngine.characterIndex];
                }
                this.flags[4] = 0;
                this.flags[5] = 0;
                this.playerMinGap = 33;
                this.playerMaxGap = 9999;
                this.closeRange = 10;
                this.baseVelX = this.posX + params[7];
                this.baseVelY = this.posX + params[7] + params[8];
                this.hitCount = 0;
                this.subtype = 100;
                this.snapUp();
                break;
            }
            case 34: {
                this.countF = 300;
                this.hitCount = params[4];
                this.subtype = params[7];
                this.counter2 = params[8];
                this.hasKey = params[9];
                this.baseVelX = params[10];
                this.baseVelY = params[11];
                this.linkId = params[14];
                if (this.linkId > 0) {
                    // The link is resolved only at construction, so the linked actor must already
                    // exist. If it does not, target stays null.
                    this.target = GameEngine.findActor(this.linkId);
                }
                this.flags2 |= 0x80;
                // Setting bit 0x10 here depends on that lookup having been done first.
                if (params[5] == 15 || params[5] == 16 || (this.target != null && this.target.kind == 29)) {
                    this.flags2 |= 0x10;
                    break;
                }
                break;
            }
            case 42: {
                this.flags2 |= 0x10;
                this.countF = 98;
                this.linkId = params[7];
                this.countG = params[4];
                break;
            }
            case 15: {
                this.countF = 0;
                this.baseVelX = params[4];
                this.hitCount = params[5];
                this.subtype = params[7];
                this.counter2 = params[8];
                this.baseVelY = params[9];
                this.extraId = params[10];
                if (this.kind == 15) {
                    if (params[5] == 0 || params[5] == 1 || params[5] == 3 || params[5] == 2 || params[5] == 5) {
                        this.countF = 1;
                        if (this.baseVelY <= 0) {
                            this.baseVelY = 10;
                        }
                        // With baseVelY at its default of 10, hasKey becomes 20 + 17 + 10 + 9 =
                        // 56.
                        this.hasKey = 20 + (17 + this.baseVelY + 9);
                    }
                    // This writes state 3 back into the spawn array before setState reads
                    // params[5]. The listed states except 2 all start in state 3 and are marked
                    // active.
                    if (params[5] == 1 || params[5] == 0 || params[5] == 1 || params[5] == 5 || params[5] == 3) {
                        params[5] = 3;
                        this.active2 = true;
                        this.flags2 |= 0x10;
                    }
                }
                this.distanceLimit = 2;
                break;
            }
            case 28: {
                this.countF = 0;
                this.linkId = params[7];
                this.subtype = params[8];
                params[5] = 0;
                this.countG = 0;
                this.flags2 |= 128;
                this.flags2 |= 0x10;
                break;
            }
            case 27: {
                this.countF = 99;
                this.counter2 = -1;
                this.subtype = params[7];
                this.baseVelX = 0;
                this.baseVelY = 0;
                this.linkId = params[8];
                if (params[5] == 0) {
                    this.baseVelY = this.attackKind;
                }
                this.countG = 0;
                break;
            }
            case 23: {
                this.flags2 |= 0x10;
                this.countF = 98;
                this.baseVelX = params[7];
                this.baseVelY = params[8];
                this.subtype = 0;
                this.counter2 = 0;
                this.countG = params[4];
                break;
            }
            case 25: {
                // The spawn array is rewritten so that setState later starts this kind in the
                // state given by params[7].
                params[5] = params[7];
                if (this.spawnParams[8] >= 0) {
                    this.flags2 |= 0x10;
                }
                this.countF = 99;
                break;
            }
            case 31: {
                this.countF = 99;
                if (params[5] <= 2) {
                    this.flags2 |= 0x10;
                    this.hitCount = this.restY = this.posY;
                    this.baseVelX = this.waitTime = params[7];
                    break;
                }
                if (params[5] <= 5) {
                    this.flags2 |= 0x10;
                    this.counter = params[7];
                    break;
                }
                break;
            }
            case 7: {
                this.countF = 2;
                this.hasKey = Actor.levelIndex;
                ++Actor.levelIndex;
                // Each kind 7 actor takes the next levelIndex as its bit in GameEngine.itemMask.
                // Its starting state is 0 if that bit is already set and 2 if not, so spawn order
                // decides which bit each actor owns.
                params[5] = (short)(((GameEngine.itemMask & 1 << this.hasKey) == 0x0) ? 2 : 0);
                break;
            }
            case 46:
            case 44:
            case 48:
            case 19: {
                this.countF = 102;
                this.subtype = params[7];
                this.linkId = params[8];
                this.hasKey = params[4];
                break;
            }
            case 61: {
                this.countF = 0;
                this.subtype = 0;
                this.linkId = params[7];
                break;
            }
            case 54: {
                this.countF = 100;
                break;
            }
            case 60: {
                this.history = new int[9];
                this.children = new Actor[10];
                this.health = 1000;
                break;
            }
            case 12: {
                this.distanceLimit = 3;
                this.flags2 |= 0x10;
                this.countF = 99;
                this.hasKey = 0;
                if (params[4] == 1) {
                    this.hasKey = 1;
                }
                this.hitCount = 0;
                this.baseVelX = this.attackKind;
                this.counter2 = -1;
                this.subtype = params[7];
                this.linkId = params[8];
                break;
            }
            case 41:
            case 39: {
                this.countF = 0;
                break;
            }
            case 35: {
                this.countF = 0;
                this.subtype = params[11];
                this.linkId = params[12];
                this.extraId = params[13];
                this.hasKey = params[14];
                this.flags2 |= 0x80;
                this.baseVelX = params[2];
                this.baseVelY = this.baseVelX + params[9];
                break;
            }
            case 29: {
                this.countF = 102;
                this.distanceLimit = 2;
                if (params[4] == 0) {
                    this.mode = 4;
                    this.triggered = 0;
                    break;
                }
                this.mode = 0;
                this.triggered = 1;
                break;
            }
            case 22: {
                this.flags2 |= 0x10;
                this.countF = 99;
                // The speed is read in whole units and shifted into 8.8 fixed point, so 2 becomes
                // 512.
                this.hitCount = params[11] << 8;
                this.limit = params[12];
                this.counter2 = 0;
                this.hasKey = params[4];
                if (this.hasKey == 4) {
                    this.baseVelX = this.posY + params[8];
                    this.baseVelY = this.posY + params[8] + params[10];
                    this.cooldown = this.posX + params[13] + params[15];
                }
                else if (this.hasKey == 0 || this.hasKey == 2) {
                    this.baseVelX = this.posX + params[7];
                    this.baseVelY = this.posX + params[7] + params[9];
                    this.velocityX = this.hitCount;
                    this.velocityY = 0;
                }
                else {
                    this.baseVelX = this.posY + params[8];
                    this.baseVelY = this.posY + params[8] + params[10];
                    this.velocityX = 0;
                    this.velocityY = this.hitCount;
                }
                // The two bounds are swapped into ascending order, so a negative extent in the
                // spawn data still gives min then max.
                if (this.baseVelX > this.baseVelY) {
                    final int baseVelX = this.baseVelX;
                    this.baseVelX = this.baseVelY;
                    this.baseVelY = baseVelX;
                }
                this.countG = 1;
                // A state of 0 leaves this actor at rest: velocity is cleared and countG drops to
                // 0, although the range is still computed.
                if (params[5] == 0) {
                    this.countG = 0;
                    this.velocityX = 0;
                    this.velocityY = 0;
                    break;
                }
                break;
            }
            case 50: {
                this.distanceLimit = 3;
                this.countF = 102;
                this.health = Actor.damageTable[GameEngine.characterIndex];
                this.hasKey = params[7];
                this.baseVelX = this.posX + params[9];
                this.baseVelY = this.posX + params[9] + params[11];
                this.playerMinGap = 33;
                this.playerMaxGap = 120;
                this.closeRange = 10;
                this.flags2 |= 0x10;
                // The lift, dropper and kind-34 triggers reach this companion as partnerActor.
                GameEngine.partnerActor = this;
                if (GameEngine.stageKinds[GameEngine.stageIndex] == 4) {
                    GameEngine.autoWalk = true;
                    break;
                }
                GameEngine.autoWalk = false;
                break;
            }
            case 58: {
                this.history = new int[7];
                this.history[5] = ((this.spawnParams[24] == 0) ? 200 : 100);
                this.children = new Actor[1];
                this.health = 500;
                break;
            }
            case 8: {
                this.baseVelX = params[7];
                this.baseVelY = params[8];
                this.subtype = params[9];
                this.counter2 = params[4];
                this.countF = 1;
                if (params[5] == 0 || params[5] == 1) {
                    this.countF = 100;
                }
                this.linkId = params[10];
                break;
            }
            case 9: {
                this.hitCount = params[4];
                break;
            }
            case 56: {
                this.countF = 0;
                this.children = new Actor[1];
                this.flags2 |= 0x10;
                break;
            }
        }
        // Kind 36 skips setState here, so its state stays at the initial -1 unless set elsewhere.
        if (this.kind != 36) {
            this.setState(params[5]);
        }
        // Player kinds 0 and 53 return right after dropping onto ground, so they never get a hit
        // rectangle from computeHitRect at the end of this constructor.
        if (this.kind == 0 || this.kind == 53) {
            this.moveUntilDone();
            return;
        }
        if (this.kind == 9) {
            int height;
            int top;
            int left;
            int width;
            if (this.state == 3) {
                height = 117;
                top = -8;
                left = -212;
                width = 225;
            }
            else if (this.state == 2) {
                height = 130;
                top = -9;
                left = -237;
                width = 251;
            }
            else {
                height = 73;
                top = -9;
                left = -121;
                width = 135;
            }
            // For state 3 the box spans top -8 to bottom 109 and left -212 to right 13, relative
            // to posX and posY.
            final int bottom = top + height;
            final int right = left + width;
            // The three rectangles are allocated only once, so rebuilding the box for a new state
            // reuses the same arrays.
            if (this.bodyBox == null) {
                this.bodyBox = new int[4];
                this.hitBox = new int[4];
                this.visibleBox = new int[4];
            }
            // With flag bit 0 set, the box is mirrored about posX. The 15-pixel hitBox sits at the
            // right edge instead of the left, and on both sides it is the bottom 15 pixels.
            if ((this.flags2 & 0x1) != 0x0) {
                this.bodyBox[0] = -right + this.posX;
                this.bodyBox[2] = -left + this.posX;
                this.hitBox[0] = this.bodyBox[2] - 15;
                this.hitBox[2] = this.bodyBox[2];
            }
            else {
                this.bodyBox[0] = left + this.posX;
                this.bodyBox[2] = right + this.posX;
                this.hitBox[0] = this.bodyBox[0];
                this.hitBox[2] = this.bodyBox[0] + 15;
            }
            this.bodyBox[1] = top + this.posY;
            this.bodyBox[3] = bottom + this.posY;
            this.hitBox[1] = this.bodyBox[3] - 15;
            this.hitBox[3] = this.bodyBox[3];
            this.visibleBox[0] = this.bodyBox[0];
            this.visibleBox[1] = this.bodyBox[1];
            this.visibleBox[2] = this.bodyBox[2];
            this.visibleBox[3] = this.bodyBox[3];
            return;
        }
        if (this.kind == 3 || this.kind == 36 || this.kind == 37 || this.kind == 35) {
            this.bodyBox = new int[4];
            this.hitBox = new int[4];
            this.visibleBox = new int[4];
            this.bodyBox[0] = params[7] + this.posX;
            this.bodyBox[1] = params[8] + this.posY;
            this.bodyBox[2] = this.bodyBox[0] + params[9];
            this.bodyBox[3] = this.bodyBox[1] + params[10];
            if (this.kind == 36) {
                this.hitBox[0] = this.posX;
                this.hitBox[1] = this.posY;
                this.hitBox[2] = this.hitBox[0] + params[11];
                this.hitBox[3] = this.hitBox[1] + params[12];
            }
            // With hasKey 1, a kind 3 box uses the stored offsets as absolute level coordinates
            // and ignores posX and posY.
            if (this.kind == 3 && this.hasKey == 1) {
                this.bodyBox[0] = params[7];
                this.bodyBox[1] = params[8];
                this.bodyBox[2] = this.bodyBox[0] + params[9];
                this.bodyBox[3] = this.bodyBox[1] + params[10];
            }
            return;
        }
        if (this.kind == 34) {
            this.bodyBox = new int[4];
            this.hitBox = new int[4];
            this.visibleBox = new int[4];
            this.bodyBox[0] = this.posX;
            this.bodyBox[1] = this.posY;
            this.bodyBox[2] = this.bodyBox[0] + params[12];
            this.bodyBox[3] = this.bodyBox[1] + params[13];
            return;
        }
        this.computeHitRect();
    }

    /**
     * Drops the actor 12 pixels at a time until resolveWalls reports contact by setting onGround.
     * Each pass sets velocityY to 1 just for the wall test and then clears it. If no ground lies
     * below, the loop never ends.
     */
    public final void moveUntilDone() {
        while (true) {
            this.velocityY = 1;
            this.resolveWalls(true);
            this.velocityY = 0;
            if (this.onGround) {
                break;
            }
            this.posY += 12;
        }
    }

    final void applyAction(final int action, final int value) {
        switch (action) {
            case 2: {
                GameEngine.removeActor(this);
                break;
            }
            case 1: {
                if (value == 1) {
                    // Value 1 clears bit 0x20, value 0 sets it, and value 2 sets bit 0x10. Other
                    // values do nothing.
                    this.flags2 &= 0xFFFFFFDF;
                    return;
                }
                if (value == 0) {
                    this.flags2 |= 0x20;
                    return;
                }
                if (value == 2) {
                    this.flags2 |= 0x10;
                    return;
                }
                break;
            }
            // Action 0 adds value to countF.
            case 0: {
                if (value != 0) {
                    this.countF += value;
                }
                break;
            }
        }
    }

    private void resetWait() {
        this.waitTicks = 0;
    }

    public final boolean draw() {
        final boolean inView = this.isOnScreen();
        if (inView) {
            if (GameEngine.stageKinds[GameEngine.stageIndex] != 4) {
                // Outside stage mode 4, an in-view actor clears bit 0x80 and may be drawn, except
                // kinds 34, 35 and 33, which keep bit 0x80 set and are never drawn through draw.
                if (inView && this.kind != 34 && this.kind != 35 && this.kind != 33) {
                    this.flags2 &= 0xFFFFFF7F;
                }
                else {
                    this.flags2 |= 0x80;
                }
            }
            // The camera is shifted 33 pixels up only while this actor is drawn and restored
            // afterwards. Both adjustments must stay paired or every later actor is drawn offset.
            GameEngine.cameraX -= 0;
            GameEngine.cameraY -= 33;
            if (this.kind == 9) {
                final int anim = this.frames.getAnimation(this.state, 0);
                final int frameCount = this.frames.frameSize(anim);
                int startX = this.frames.getFrameX(anim, 0);
                int startY = this.frames.getFrameY(anim, 0);
                int endX = this.frames.getFrameX(anim, frameCount - 1);
                int endY = this.frames.getFrameY(anim, frameCount - 1);
                // The three 1-pixel-offset lines give a line about 3 pixels thick between the
                // first and last frame positions of the animation.
                startY += 10;
                endY += 14;
                if ((this.flags2 & 0x1) != 0x0) {
                    startX = -startX;
                    endX = -endX;
                    startX -= 10;
                    endX -= 10;
                }
                else {
                    startX += 10;
                    endX += 10;
                }
                Actor.screen.setColor(0);
                Actor.screen.drawLine(this.posX - 1 + startX - GameEngine.cameraX, this.posY - 3 + startY - GameEngine.cameraY, this.posX - 1 + endX - GameEngine.cameraX, this.posY - 1 + endY - GameEngine.cameraY);
                Actor.screen.drawLine(this.posX + startX - GameEngine.cameraX, this.posY - 2 + startY - GameEngine.cameraY, this.posX + endX - GameEngine.cameraX, this.posY + endY - GameEngine.cameraY);
                Actor.screen.drawLine(this.posX + 1 + startX - GameEngine.cameraX, this.posY - 1 + startY - GameEngine.cameraY, this.posX + 1 + endX - GameEngine.cameraX, this.posY + 1 + endY - GameEngine.cameraY);
                this.frames.drawFrame(Actor.screen, anim, 0, this.posX - GameEngine.cameraX, this.posY - GameEngine.cameraY, this.flags2, GameEngine.cameraX, GameEngine.cameraY);
                this.frames.drawFrame(Actor.screen, anim, frameCount - 1, this.posX - GameEngine.cameraX, this.posY - GameEngine.cameraY, this.flags2, GameEngine.cameraX, GameEngine.cameraY);
            }
            else if (this.kind != 29 || this.state == 5 || this.state == 6) {
                if ((this.flags2 & 0x80) == 0x0) {
                    this.draw(GameEngine.cameraX, GameEngine.cameraY);
                }
                if (this.kind == 18 && this.hasGuard) {
                    this.frames.drawFrame(Actor.screen, 21, this.auraFrame, this.auraX >> 8, this.auraY >> 8, this.facingLeft ? 1 : 0, GameEngine.cameraX, GameEngine.cameraY);
                }
            }
            if ((this.kind == 0 || this.kind == 53) && ((this.state == 67 || this.state == 68 || this.state == 69 || this.state == 70 || this.state == 71) && !Actor.hasLight || this.state == 78)) {
                GameEngine.drawGradientBar(Actor.screen, this.posX + (this.facingLeft ? -20 : 20) - GameEngine.cameraX, this.posY - GameEngine.cameraY - 45, (this.state == 78) ? 16 : 17, Actor.highScore);
            }
            else if ((this.kind == 0 || this.kind == 53) && (this.state == 98 || this.state == 99)) {
                // The bar fills in proportion to counter over subtype on 30 pixels; subtype must
                // not be 0 here or the division throws.
                GameEngine.drawMeter(Actor.screen, GameEngine.player.posX - GameEngine.cameraX, GameEngine.player.posY - 46 - GameEngine.cameraY, 30, GameEngine.player.target.counter * 30 / GameEngine.player.target.subtype, 0);
            }
            else if ((this.kind == 0 || this.kind == 53) && this.state == 106) {
                GameEngine.drawMeter(Actor.screen, GameEngine.player.posX - GameEngine.cameraX, GameEngine.player.posY - 10 - GameEngine.cameraY, 30, GameEngine.player.counter * 30 / GameEngine.player.subtype, 0);
            }
            else if (this.kind == 58) {
                this.frames.drawFrame(Actor.screen, this.state, this.frame, this.posX, this.posY, this.flags2, GameEngine.cameraX, GameEngine.cameraY);
                if (this.children[0] != null) {
                    this.children[0].frames.drawFrame(Actor.screen, this.children[0].state, this.children[0].frame, this.children[0].posX, this.children[0].posY, this.children[0].flags2, GameEngine.cameraX, GameEngine.cameraY);
                    this.children[0].advanceFrame();
                }
                this.updateTargetDistance();
                if (this.targetDistance < 45) {
                    if (this.facingLeft != GameEngine.player.posX < this.posX && this.action == 11) {
                        GameEngine.sprites[3].drawFrame(Actor.screen, this.facingLeft ? 28 : 30, GameEngine.screenTimer % 4, this.posX, this.posY - 46, 0, GameEngine.cameraX, GameEngine.cameraY);
                    }
                    if (GameEngine.player.facingLeft != GameEngine.player.posX < this.posX && this.action == 10) {
                        GameEngine.sprites[3].drawFrame(Actor.screen, 32, GameEngine.screenTimer % 4, this.posX, this.posY - 46, 0, GameEngine.cameraX, GameEngine.cameraY);
                    }
                    if (this.spawnParams[24] == 1 && this.facingLeft == GameEngine.player.posX < this.posX && this.action == 11 && this.state != 25) {
                        GameEngine.sprites[3].drawFrame(Actor.screen, 32, GameEngine.screenTimer % 4, this.posX, this.posY - 46, 0, GameEngine.cameraX, GameEngine.cameraY);
                    }
                }
            }
            GameEngine.cameraX += 0;
            GameEngine.cameraY += 33;
        }
        // In slow motion, every actor except kind 3 advances only on ticks that are a multiple of
        // slowFactor. slowFactor must be nonzero then, or the modulo throws.
        if (Actor.slowMotion && this.kind != 3 && GameEngine.screenTimer % Actor.slowFactor != 0) {
            return true;
        }
        // When the game is frozen, only actors using frame set 2 keep animating.
        if (!Actor.frozen || this.frames == GameEngine.sprites[2]) {
            // waitTicks acts as a wait. When it reaches 0 it is pushed to -1, so the frame does not
            // advance on that tick either and resumes on the next one.
            if (this.waitTicks > 0) {
                --this.waitTicks;
                if (this.waitTicks == 0) {
                    --this.waitTicks;
                }
            }
            else {
                this.advanceFrame();
            }
        }
        if (this.kind == 48 || (this.kind == 52 && this.state == 4)) {
            this.wrapFrame();
        }
        return true;
    }

    private void handleTouch(int event, final int x, final int y, final Actor source) {
        // A plain hit while the player is in a special state is treated as event 18. The
        // horizontal speed is cleared first.
        if (event == 4 && !isNotSpecial(GameEngine.player.state)) {
            event = 18;
            this.velocityX = 0;
        }
        switch (event) {
            case 34: {
                this.accelY = 0;
                this.velocityY = 0;
                this.velocityX = 0;
                if (this.facingLeft) {
                    this.posX += 5;
                }
                else {
                    this.posX -= 5;
                }
                GameEngine.playSound(14);
                break;
            }
            case 18: {
                this.setState(24);
                GameEngine.playSound(12);
                if (source.kind == TYPE_BARREL) {
                    this.takeDamage(x);
                    break;
                }
                this.takeDamage(4);
                break;
            }
            case 20: {
                this.takeDamage(4);
                this.setState(24);
                GameEngine.playSound(12);
                break;
            }
            case 21: {
                this.takeDamage(x);
                GameEngine.shake(10, false);
                GameEngine.playSound(12);
                GameEngine.playerActive = false;
                GameEngine.playerHurt = true;
                break;
            }
            case 37: {
                this.posX = x;
                this.posY = y;
                break;
            }
            case 4: {
                // Hits are ignored completely while the player is in state 39 or 91. The method
                // returns before any rectangle refresh.
                if (GameEngine.player.state != 39 && GameEngine.player.state != 91) {
                    // A hit does not restart the stagger state if the actor is already in one of
                    // the hit states. Damage and sound still apply.
                    if (this.state != 36 && this.state != 38 && this.state != 37 && this.state != 77) {
                        this.setState((this.state == 12 || this.state == 13) ? 37 : 36);
                        // Hits from kinds 18, 38 and 26 turn the light hit state 36 into 38. The
                        // crouching hit state 37 is left unchanged.
                        if ((source.kind == 18 || source.kind == 38 || source.kind == 26) && this.state == 36) {
                            this.setState(38);
                        }
                    }
                    GameEngine.playSound(12);
                    if (source.kind == 18 && source.hasGuard) {
                        this.takeDamage(3);
                        break;
                    }
                    // Kind 56 sources pass their damage amount through x. Other sources deal a
                    // fixed 4, or 3 from a guarded kind 18.
                    if (source.kind == TYPE_BARREL) {
                        this.takeDamage(x);
                        break;
                    }
                    this.takeDamage(4);
                    break;
                }
                else {
                    return;
                }
            }
            case 43: {
                this.counter = 30;
                GameEngine.shake(5, true);
                GameEngine.player.setState(78);
                GameEngine.player.moveUntilDone();
                GameEngine.player.velocityY = 0;
                GameEngine.player.velocityX = 0;
                Actor.highScore = 0;
                // The player's attached actor is created if absent before its position is set, so
                // the lines below can use it without a null check.
                if (GameEngine.player.attached == null) {
                    GameEngine.player.spawnAttached(3, 3, 39, 302);
                }
                // The carried actor is placed 41 pixels above the player and 20 pixels to the
                // facing side.
                GameEngine.player.attached.posY = GameEngine.player.posY - 41;
                GameEngine.player.attached.posX = GameEngine.player.posX + (GameEngine.player.facingLeft ? -20 : 20);
                GameEngine.player.attached.facingLeft = false;
                break;
            }
            case 42: {
                this.attached = null;
                this.takeDamage(x);
                break;
            }
        }
        // After any handled event, the hit rectangle is refreshed once the animation has ended.
        if (this.animationEnded) {
            this.computeHitRect();
        }
    }

    // Spawns a new actor and keeps it as the attached one
    private void spawnAttached(final int spawnKind, final int spawnFrameSet, final int spawnState, final int spawnDepth) {
        // Any previous attached actor is dropped before spawning, so only the new one is kept.
        if (this.attached != null) {
            this.attached = null;
        }
        this.spawn(spawnKind, spawnFrameSet, spawnState, spawnDepth);
        // Actor.spawned is cleared after it is taken, so a later reader cannot pick up the same
        // actor twice.
        this.attached = Actor.spawned;
        Actor.spawned = null;
    }

    public int speed2;
    public int lastFrame;

    int stepCount;

    boolean aggressive2;

    public static int globalTimer;
    public static boolean globalToggle;
    public static int lockedRight;
    static boolean sceneChanged;
    public static int sceneIndex;
    public static long lastTick;
    public static int tickCount;
    static boolean reactionsSuppressed;
    public static int[][] spawnGrid;
    public static int[] offsetTable;
    public static int[] rangeTable;
    public static int[] scoreTable;
    public static int tableIndex;
    static int[] hitTable;
    static int[] guardTable;
    static int[] workTable;
    static int poolSize;
    static Actor[] pool;
    public static boolean poolLocked;
    public static int poolIndex;

    /**
     * Creates a new actor in {@link #spawned} of the given kind, frame set, state
     * and draw depth, placed at this actor's position with the same facing.
     */
    public final void spawn(int kind, int frameSet, int state, int depth) {
        // This replaces the static spawned reference, so whatever it held before is dropped; the
        // hit rect is computed last, once the position and facing are copied.
        spawned = new Actor();
        spawned.lastFrame = -1;
        spawned.speed = 0;
        spawned.kind = kind;
        spawned.frames = GameEngine.getSprite(frameSet);
        spawned.setState(state);
        spawned.depth = depth;
        spawned.posX = posX;
        spawned.posY = posY;
        spawned.facingLeft = facingLeft;
        spawned.computeHitRect();
    }

    /** Releases and drops the {@link #attached} actor, if any. */
    private void releaseAttached() {
        if (attached != null) {
            attached.clearCache();
            attached = null;
        }
    }

    /** Zeroes the health and increments the first entry of the death counter. */
    private void clearHealth() {
        health = 0;
        GameEngine.incrementStat(0);
    }

    /** Wall resolution pass with the one-pixel fallback push enabled (see {@link #resolveWallCollision(boolean, boolean)}). */
    private void resolveWallsOnce(boolean pushSelf) {
        resolveWallCollision(pushSelf, true);
    }

    /**
     * Resolves overlap between this actor and {@code GameEngine.player}. A player moving
     * into this actor is stopped and pushed out by the overlap amount; otherwise
     * this actor is pushed out when {@code pushSelf} is set, or the player by one
     * extra pixel when {@code airJumpSpike} is set.
     */
    private void resolveWallCollision(boolean pushSelf, boolean airJumpSpike) {
        Actor other = GameEngine.player;
        // Shift binds looser than plus, so this is (left + right) / 2, the horizontal centre.
        int centerX = bodyBox[0] + bodyBox[2] >> 1;
        int otherCenter = other.bodyBox[0] + other.bodyBox[2] >> 1;

        // A zero-width rect (left == right) skips every push but still falls through to the
        // hit-rect refresh below.
        if (bodyBox[0] != bodyBox[2]) {
            if (isMovingState(other.state)) {
                boolean isPlayKind = false;
                for (int k = 0; k < keyList.length; k++) {
                    if (kind == keyList[k]) isPlayKind = true;
                }
                // '>' binds tighter than '^', so this holds when the other actor's facingLeft
                // equals (other.posX > posX).
                if (!(other.facingLeft ^ other.posX > posX)
                    && isPlayKind
                    && rectsTouch(bodyBox, other.bodyBox)
                    && isPathBlocked(0)) {
                    other.accelX = 0;
                    other.velocityX = 0;
                    if (other.facingLeft) {
                        // Moves the other actor by exactly the overlap, so its left edge lands on
                        // this actor's right edge.
                        other.posX = other.posX + bodyBox[2] - other.bodyBox[0];
                    } else
                        other.posX = other.posX - (other.bodyBox[2] - bodyBox[0]);
                }
            }
            if (rectsOverlap(bodyBox, other.bodyBox)) {
                if (otherCenter <= centerX && other.velocityX > 0) {
                    other.posX -= other.bodyBox[2] - bodyBox[0];
                    other.accelX = 0;
                    other.velocityX = 0;
                } else if (otherCenter >= centerX && other.velocityX < 0) {
                    other.posX += bodyBox[2] - other.bodyBox[0];
                    other.accelX = 0;
                    other.velocityX = 0;
                } else if (pushSelf) {
                    if (otherCenter <= centerX) {
                        posX += other.bodyBox[2] - bodyBox[0];
                    } else {
                        posX -= bodyBox[2] - other.bodyBox[0];
                    }
                    accelX = 0;
                    velocityX = 0;
                } else if (airJumpSpike) {
                    if (otherCenter <= centerX) {
                        // The extra pixel leaves a one-pixel gap, so the rects no longer overlap
                        // on the next check.
                        other.posX -= other.bodyBox[2] - bodyBox[0] + 1;
                        other.accelX = 0;
                        other.velocityX = 0;
                    } else if (otherCenter >= centerX) {
                        other.posX += bodyBox[2] - other.bodyBox[0] + 1;
                        other.accelX = 0;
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

    /** True when this actor is alive and its bounds overlap the player's hit box (skipped while that box is empty). */
    private boolean overlapsTarget() {
        if (health <= 0) {
            return false;
        }
        // An empty player hit box (left == right) never counts as an overlap.
        if (GameEngine.player.hitBox[0] != GameEngine.player.hitBox[2]
            && rectsOverlap(bodyBox, GameEngine.player.hitBox)) {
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
        Actor other = GameEngine.player;
        // Tiles are 12 pixels wide; e.g. bodyBox[0] = 25 and offsetX = 0 give column (25 - 0 - 1) /
        // 12 = 2. Integer division truncates toward zero, so negative coordinates map to column 0.
        int gridX = (other.posX > posX
            ? bodyBox[0] - offsetX - 1
            : bodyBox[2] + offsetX + 1) / 12;
        int gridY = (bodyBox[1] + bodyBox[3]) / 2 / 12;
        // The non-short-circuit '|' always evaluates both sides, so tileAt is called even while
        // the camera is locked.
        return (GameEngine.tileAt(gridX, gridY) > 10)
            | (cameraLocked && (bodyBox[0] - offsetX - 1 <= lockedLeft + 9
                && other.posX > posX
                || bodyBox[2] + offsetX + 1 >= lockedRight - 9
                    && other.posX <= posX));
    }

    /**
     * Syncs the fixed-point position with posX/posY, applies velocity and
     * acceleration, then clears the acceleration.
     */
    private void applySubpixelMove() {
        // Shift binds looser than minus, so the integer part is moved to posX while the 8 fraction
        // bits stay. E.g. fixedX = 0x0A80 (10.5) and posX = 12 add 2 << 8, giving 0x0C80
        // (12.5).
        fixedX += posX - (fixedX >> 8) << 8;
        fixedY += posY - (fixedY >> 8) << 8;
        fixedX += velocityX;
        fixedY += velocityY;
        // Velocity takes this frame's acceleration after the position step, so the acceleration
        // first affects position on the next call.
        velocityX += accelX;
        velocityY += accelY;
        accelX = 0;
        accelY = 0;
        posX = fixedX >> 8;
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
            xEdge = bodyBox[2] / 12;
        } else {
            xEdge = bodyBox[0] / 12;
        }
        int tileY = (bodyBox[3] + 1) / 12;
        int beneath = GameEngine.tileAt(xEdge, tileY);
        // When there is no tile directly below, the probe falls back to the tile 12 pixels lower,
        // so slopes keep working one row down.
        if (beneath == 0) {
            if (facingLeft) {
                xEdge = bodyBox[2] / 12;
            } else {
                xEdge = bodyBox[0] / 12;
            }
            tileY = (bodyBox[3] + 12 + 1) / 12;
            beneath = GameEngine.tileAt(xEdge, tileY);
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
     * the run of tiles whose code is at least {@code solid}, switches to
     * {@code nextAction}/{@code nextState} and stops vertical motion. Returns false
     * when the tile above is not solid.
     */
    private boolean snapBelowCeiling(int solid, int nextAction, int nextState) {
        int tileX = (bodyBox[0] + bodyBox[2] >> 1) / 12;
        int tileY = (bodyBox[1] - 1) / 12;
        int ceiling = GameEngine.tileAt(tileX, tileY);
        // Tile codes below 10 are not solid here, so no snap happens.
        if (ceiling < 10) {
            return false;
        }
        // From here tileY holds the column and tileX the row.
        tileY = (bodyBox[0] + bodyBox[2] >> 1) / 12;
        tileX = (bodyBox[1] - 1) / 12;
        // The scan stops after row 1024 even when the run of tiles continues.
        while (GameEngine.tileAt(tileY, tileX + 1) >= solid && tileX < 1024) {
            tileX++;
        }
        setActionAndState(nextAction, nextState);
        computeHitRect();
        // Puts the top edge on the last pixel of the run's lowest row; e.g. a run ending at row 3
        // gives top = 3 * 12 + 11 = 47.
        posY = posY - bodyBox[1] + (tileX * 12 + 12 - 1);
        // The fixed-point Y is rebuilt from posY, which drops any fraction.
        fixedY = posY << 8;
        accelY = 0;
        velocityY = 0;
        return true;
    }

    /**
     * Bottom-edge counterpart of {@link #snapBelowCeiling(int, int, int)}: when the tile
     * below is at least {@code solid}, moves the actor up to rest on top of the run
     * of such tiles.
     */
    private boolean snapOntoFloor(int solid, int nextAction, int nextState) {
        int tileX = (bodyBox[0] + bodyBox[2] >> 1) / 12;
        int tileY = (bodyBox[3] + 1) / 12;
        int surface = GameEngine.tileAt(tileX, tileY);
        if (surface < solid) {
            return false;
        }
        tileY = (bodyBox[0] + bodyBox[2] >> 1) / 12;
        tileX = (bodyBox[3] + 1) / 12;
        while (GameEngine.tileAt(tileY, tileX - 1) >= solid && tileX >= 0) {
            tileX--;
        }
        setActionAndState(nextAction, nextState);
        computeHitRect();
        // Puts the bottom edge one pixel above the run's top row; e.g. a run starting at row 3
        // gives bottom = 36 - 1 = 35.
        posY = posY - bodyBox[3] + (tileX * 12 - 1);
        fixedY = posY << 8;
        accelY = 0;
        velocityY = 0;
        return true;
    }

    /**
     * Drops the actor down (one tile per loop) until {@link #probeGround()} sets
     * {@link #onGround}, i.e. lands it on the first floor tile below.
     */
    private void fallToFloor() {
        // The 6400 limit ends the search when no floor exists below.
        while (posY < 6400) {
            probeGround();
            if (onGround) {
                break;
            }
            posY += 12;
        }
        // Aligns the bottom edge to a tile boundary; e.g. bodyBox[3] = 40 gives 41 / 12 * 12 - 40 =
        // -4, so the actor moves up 4 pixels. This uses the bounds from the last probe.
        posY += (bodyBox[3] + 1) / 12 * 12 - bodyBox[3];
        velocityY = 0;
        fixedY = posY << 8;
    }

    /**
     * Solid-ground probe: recomputes the hit rect and samples the tile just below
     * the feet, setting {@link #onGround} when the tile is landable.
     */
    private void probeGround() {
        computeHitRect();
        onGround = false;
        int gridX = (bodyBox[0] + bodyBox[2] >> 1) / 12;
        int gridY = (bodyBox[3] + 1) / 12;
        int tileCode = GameEngine.tileAt(gridX, gridY);
        if (tileCode >= 10) {
            onGround = true;
        }
    }

    /**
     * Dispatches on {@link Actor#kind} to run the kind-specific per-frame update.
     */
    public final void update() {
        // The health-change flag is updated before the boss early-return, so a change is seen even
        // when this actor does not update.
        if (GameEngine.lastHealth != GameEngine.player.health) {
            GameEngine.hudDirtyBar = true;
            GameEngine.lastHealth = GameEngine.player.health;
        }
        int savedX = GameEngine.player.posX;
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
        if (slowMotion) {
            fixedX += posX - (fixedX >> 8) << 8;
            fixedY += posY - (fixedY >> 8) << 8;
            // In slow motion, motion is divided by slowFactor; a slowFactor of 0 throws
            // ArithmeticException, and integer division turns speeds smaller than slowFactor into
            // zero.
            fixedX += velocityX / slowFactor;
            fixedY += velocityY / slowFactor;
            velocityX += accelX / slowFactor;
            velocityY += accelY / slowFactor;
        } else {
            fixedX += posX - (fixedX >> 8) << 8;
            fixedY += posY - (fixedY >> 8) << 8;
            fixedX += velocityX;
            fixedY += velocityY;
            velocityX += accelX;
            velocityY += accelY;
        }
        accelX = 0;
        accelY = 0;
        posX = fixedX >> 8;
        posY = fixedY >> 8;
        // Layout 4 pins kind 50 to fixed offsets from the spawn point, which depend on its state.
        if (GameEngine.stageKinds[GameEngine.stageIndex] == 4) {
            if (kind == TYPE_JAN) {
                if (state == 22) {
                    posX = GameEngine.cameraX;
                    posY = GameEngine.cameraY + 63;
                }
                if (state == 21 || state == 19) {
                    posX = GameEngine.cameraX + 20;
                    posY = GameEngine.cameraY + 63;
                }
                if (state == 8) {
                    // Offsets 40 and 128 - 40 mirror each other across a 128-pixel span from
                    // cameraX.
                    if (GameEngine.player.facingLeft && GameEngine.player.posX == GameEngine.cameraX + 40) {
                        facingLeft = true;
                        posX = GameEngine.cameraX + 128 - 40;
                    } else {
                        facingLeft = false;
                        posX = GameEngine.cameraX + 40;
                    }
                }
            }
        } else if (kind == TYPE_JAN && state == 22) {
            posX = facingLeft ? GameEngine.cameraX + 128 : GameEngine.cameraX;
            posY = GameEngine.cameraY + 63;
        }
        if (kind == TYPE_JAN && (state == 4 || state == 9)) {
            if (posY < GameEngine.player.posY) {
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
                updateBehaviour();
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
                // The hero's tile sensors (floor, walls) that handleInput reads.
                resolveWalls(true);
                handleInput();
                break;
            case 22:
                updatePlatform();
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
                updateRisingHazard();
                break;
            case 31:
                updateLift();
                break;
            case 41:
                updateSwitch();
                break;
            case 42:
                updateSpawner();
                break;
            case 49:
                updateVine();
                break;
            case 52:
                updateDropper();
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
                updateEffect();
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
        if (GameEngine.player.posX != savedX && this != GameEngine.player) {
            GameEngine.player.resolveWalls(true);
            // The move is reverted only in player state 1, when the wall code behind the player
            // (the side it does not face) is in 18..23.
            if (GameEngine.player.state == 1
                && (!GameEngine.player.facingLeft && GameEngine.player.leftWallTile >= 18
                    && GameEngine.player.leftWallTile <= 23
                    || GameEngine.player.facingLeft
                    && GameEngine.player.rightWallTile >= 18
                    && GameEngine.player.rightWallTile <= 23)) {
                GameEngine.player.posX = savedX;
            }
        }
        // blinkTimer is clamped so that it never stays negative.
        if (blinkTimer < 0) {
            blinkTimer = 0;
        }
    }

    /** True while the player is in one of the action states 53/54/55/56/103/110. */
    private static boolean isAttackState(int state) {
        // Besides 53 to 56 and 110 from keyCodes, this also accepts 103.
        switch (state) {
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
    private static boolean isMovingState(int state) {
        switch (state) {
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

    /** True for the jump states 15, 16, 17 and 26. */
    private static boolean isJumpState(int state) {
        boolean jumping;
        switch (state) {
            case 15:
            case 16:
            case 17:
            case 26:
                jumping = true;
                break;
            default:
                jumping = false;
        }
        return jumping;
    }

    /** True for the ground states 0, 1, 3 and 12. */
    private static boolean isGroundState(int state) {
        switch (state) {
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
    private static boolean isNotSpecial(int state) {
        switch (state) {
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



    public int typeCode;
    public int flags2;					//标记
    public int lastState = -1;
    public int animId;
    public int frameTimer;
    public boolean enabled;
    public boolean hidden;
    Actor[] linkedActors = null;

    public int exitType;
    public int switchState;
    public int stateTimer;
    public boolean trapped;
    public int resetDelay;
    public int limit;

    public static boolean invulnerable;
    public static int spawnCount;

    public static boolean gateLocked;

    int drawOrder;
    public static boolean bossMode;
    public static boolean aligned;

    /*********************
    * Input and physics *
    *********************/
    private boolean handleInput() {
        limit = 0;
        computeHitRect();
        canMove = canAct = true;
        // While the player is carried and aligned, actions are blocked but movement is still
        // allowed.
        if (GameEngine.player.carrier != null && aligned) canAct = false;
        // Out of health, or put there by a trap or hazard: the dying state 39 plays out, then the
        // retry screen (12) opens, as the trap and dialog timeouts open it directly.
        if (health <= 0 || state == 39) {
            velocityX = 0;
            if (state != 39) setState(39);
            else if (wrapFrame()) GameEngine.setScreen(12);
            return true;
        }
        if (state == 12) {

            canAct = false;
            if (GameEngine.isKeyPressed(4112)) {
                if (facingLeft) {
                    setState(13);
                    velocityX = 0;
                    if (wallAhead() || isWallBehind()) velocityX = 0;
                    else velocityX = GameEngine.heroSkin < 4 ? -768 : -1280;
                } else facingLeft = true;
            } else if (GameEngine.isKeyPressed(8256)) {
                if (!facingLeft) {
                    setState(13);
                    velocityX = 0;
                    if (wallAhead() || isWallBehind()) velocityX = 0;
                    else velocityX = GameEngine.heroSkin < 4 ? 768 : 1280;
                } else facingLeft = false;
            }
            // In state 12, unless the 16388 key is held, the turn input is handled here and the
            // method returns early without the normal movement checks.
            if (!GameEngine.isKeyPressed(16388)) return onGround || carrier != null;
        }
        // In the air (jumps 15, 16, 17, 26; fall 25): gravity each frame, a ledge ahead is
        // grabbed (28), a floor lands the hero (27, or 18 after 16/26). Hanging, UP climbs (29).
        // A carrier (platform, lift) lands it where it holds the feet: no snap to the tile grid.
        if (isJumpState(state) || state == 25) {
            if (tryLedgeGrab(1)) velocityX = velocityY = 0;
            else if (velocityY >= 0 && carrier != null) setState(27);
            else if (velocityY >= 0 && onGround) applyJumpArc(false);
            else accelY = 768;
            return true;
        }
        if (state == 28 || state == 29) {
            if (state == 29 ? wrapFrame() : GameEngine.isKeyPressed(16388)) setState(state == 29 ? 0 : 29);
            return true;
        }
        // Attacks: 5/FIRE starts the keyCodes combo at 53; FIRE held chains the next step, taken
        // when the current step's animation ends.
        if (isAttackState(state)) {
            velocityX = 0;
            tryKeyAction();
            if (wrapFrame()) {
                setState(nextState != -1 ? nextState : 0);
                nextState = -1;
            }
            return true;
        }
        if (GameEngine.isKeyPressed(65568) && (onGround || carrier != null)) {
            velocityY = velocityX = 0;
            comboCount = 0;
            setState(53);
            return true;
        }
        // Jumps (15, which records the height a fall is measured from): 2/UP straight up, or on
        // while walking; 1 and 3 up-left and up-right.
        if (GameEngine.isKeyPressed(16388 | 2 | 8) && (onGround || carrier != null)) {
            if (!GameEngine.isKeyPressed(16388)) velocityX = (facingLeft = GameEngine.isKeyPressed(2)) ? -1280 : 1280;
            setState(15);
            velocityY = -2560;
            carrier = null;
            return true;
        }

        if (state == 3) {

            velocityX = 0;
            if (wrapFrame()) {
                facingLeft = !facingLeft;
                applyMovement();
            }
            return true;


        } else if (GameEngine.isKeyPressed(33024)) {

            if (velocityX == 0 || carrier != null) {
                ;
            } else {
                setState(13);
                return true;
            }


        } else if (GameEngine.isKeyPressed(1) && (onGround || carrier != null)) {

            velocityY = velocityX = 0;
            setState(60);
            return true;
        }else if (GameEngine.anyKeyHeld(8256)) {

            if (GameEngine.inputLock) {
                setState(0);
                velocityY = velocityX = accelY = accelX = 0;
                return true;
            }
            if (facingLeft) {
                if (state == 1) {
                    velocityX = 0;
                    setState(3);
                    return true;
                } else facingLeft = false;
            } else return applyMovement();


        } else if (GameEngine.anyKeyHeld(4112)) {

            if (facingLeft) return applyMovement();
            else if (state == 1) {
                velocityX = 0;
                setState(3);
                return true;
            } else facingLeft = true;
        } else {
            if (state == 1 && airTime >= 8) {
                if (!wrapFrame()) {
                    setState(0);
                    velocityX = 0;
                    return true;
                }
            }
        }
        return updateIdle();
    }

    private boolean updateIdle() {
        velocityX = velocityY = 0;

        // With no ground contact and no carrier, the actor is launched and both action and
        // movement are disabled for this frame.
        if (!onGround && carrier == null)
        {
            launch(0);
            canAct = false;
            canMove = false;
            return false;
        }

        if (topTile > 12) setState(12);

        if (state == 12) {
            if (GameEngine.tileAt(posX / 12, bodyBox[1] / 12 - 1) <= 12 && GameEngine.isKeyPressed(16388)) {
                setState(14);
                GameEngine.clearKeys(16388);
            }
        } else if (GameEngine.isKeyPressed(33024)) {

            setState(11);
        } else if (GameEngine.screenTimer % 40 == 0) {
            resetAction();
        } else if (!isIdle() && wrapFrame()) {
            setState(0);
        }
        return true;
    }

    private boolean isIdle() {
        return state == 0;
    }

    private void resetAction() {
        setState(0);
    }

    private boolean applyMovement() {
        velocityY = 0;

        if (!onGround && carrier == null) {
            launch(0);
            canAct = false;
            canMove = false;
            return false;
        }

        if (GameEngine.tileAt(posX / 12, bodyBox[1] / 12) >= 10) {
            setState(11);
            return false;
        }
        // Movement stops when floorTile is 19 to 23 and the tile on the facing side is code 8.
        if (floorTile <= 18 || floorTile > 23
                || !(facingLeft && leftWallTile == 8 || !facingLeft && rightWallTile == 8)) {
            if (state != 12 && state != 13) {
                if (state != 1) airTime = 0;
                setState(1);
                if (GameEngine.isKeyTapped(8256) || GameEngine.isKeyTapped(4112)) {
                    // Setting this dash speed has no lasting effect, because the branch below
                    // always overwrites velocityX.
                    velocityX = facingLeft ? -1920 : 1920;
                    GameEngine.targetCameraX = facingLeft && GameEngine.stageIndex == 0 ? -4 : 4;
                }
                if (floorTile != 25 && floorTile != 24 && floorTile != 26 && floorTile != 27) {

                    if (facingLeft) {
                        // A facing-side code of 18 to 23 slows walking to 512; codes 24 to 27
                        // choose 256 or 1536, depending on direction.
                        velocityX = leftWallTile >= 18 && leftWallTile <= 23 ? -512 : -1280;
                    } else {
                        velocityX = rightWallTile >= 18 && rightWallTile <= 23 ? 512 : 1280;
                    }
                } else {
                    if (facingLeft) {
                        velocityX = floorTile == 25 || floorTile == 24 ? -256 : -1536;
                    } else {
                        velocityX = floorTile == 26 || floorTile == 27 ? 256 : 1536;

                    }

                }
            }
        } else {
            setState(0);
            velocityX = 0;
        }

        // 斜坡地形：按坡度由水平速度推算垂直速度
        if (floorTile == 14 || floorTile == 15 || floorTile == 24 || floorTile == 25) {
            // Each slope code sets vertical speed from horizontal speed: half for 14, 15, 24 and
            // 25, one third for 28 to 30, and full for 12. For example, a velocityX of 1280 gives
            // 640. Only downward results are kept below.
            velocityY = velocityX >> 1;
        } else if (floorTile == 17 || floorTile == 16 || floorTile == 27 || floorTile == 26) {
            velocityY = -velocityX >> 1;
        } else if (floorTile == 12) {
            velocityY = velocityX;
        } else if (floorTile == 13) {
            velocityY = -velocityX;
        }
        else if (floorTile == 28 || floorTile == 29 || floorTile == 30) {
            velocityY = velocityX / 3;
        }else if (floorTile == 33 || floorTile == 32 || floorTile == 31) {
            velocityY = (-velocityX) / 3;
        }
        if (velocityY < 0) velocityY = 0;

        return true;
    }

    /****************
    * Target Point *
    * **************/
    private static boolean isTargetInRange() {
        // Only a kind-26 target with health left, facing away from the player and not in state 16,
        // 9 or 6, qualifies; it must also be under 40 in targetDistance and within 6 vertically of
        // the player.
        if (focusTarget != null && focusTarget.health > 0 && focusTarget.isTargetBehind() &&
                focusTarget.kind == 26 && focusTarget.state != 16 && focusTarget.state != 9 && focusTarget.state != 6) {
            focusTarget.updateTargetDistance();
            if (focusTarget.targetDistance < 40 && Math.abs(focusTarget.posY - GameEngine.player.posY) < 6) return true;
        }
        return false;
    }

    private void tryGrabTarget() {
        fading = false;
        if (state == 93 || state == 94) return;
        if (focusTarget == null || focusTarget.kind != 18 && focusTarget.kind != 26 || focusTarget.health <= 0) return;
        computeHitRect();
        int midX = (bodyBox[0] + bodyBox[2]) / 2;
        int bottom = bodyBox[3];
        focusTarget.updateTargetDistance();
        // Grab needs the target within 16 either side of this actor's hitbox centre, the hitbox
        // bottom below the target's top minus 28, and downward motion; on success this actor snaps
        // 20 above the target.
        if (focusTarget.posX < midX + 16 && focusTarget.posX > midX - 16 && bottom > focusTarget.posY - 28 && velocityY > 0 && isGroundState(GameEngine.player.state) && !isBlockedState(GameEngine.player.state)) {
            accelX = 0;
            velocityX = 0;
            posX = focusTarget.posX;
            posY = focusTarget.posY - 20;
            fading = true;
        }
    }

    private void checkNearTarget() {
        flashing = false;
        if (state == 93 || state == 94) return;
        if (focusTarget == null || focusTarget.kind != 18 && focusTarget.kind != 26 || focusTarget.health <= 0) return;
        focusTarget.updateTargetDistance();
        // Sets flashing only while the action key is held, the target is under 23 in
        // targetDistance, faces away from the player, and this actor is not facing the player.
        if (focusTarget.targetDistance < 23 && focusTarget.isTargetBehind() && !focusTarget.isTargetAhead() && GameEngine.anyKeyHeld(65568) && canMove) {
            flashing = true;
        }
    }

    /**********
    * Logics *
    **********/

    private static boolean hasFlag(int flag) {
        return (flagBits & flag) != 0;
    }

    private static void collectFlags() {
        if (GameEngine.anyKeyHeld(16388) || GameEngine.isKeyPressed(16388)) flagBits |= 16388;
        if (GameEngine.anyKeyHeld(8) || GameEngine.isKeyPressed(8)) flagBits |= 8;
        if (GameEngine.anyKeyHeld(2) || GameEngine.isKeyPressed(2)) flagBits |= 2;
    }

    public static void clearFlags() {
        flagBits = 0;
    }

    private void updateBehaviour() {
        if (kind == 15) {
            int newState;
            switch (state) {
                case 0:
                    if (wrapFrame()) newState = 1;
                    else return;
                    break;

                case 1:
                case 2:
                    computeHitRect();
                    Actor player = GameEngine.player;
                    // hitFlag is static, so one hit is shared by every kind-15 actor until one of
                    // them re-arms it in state 3.
                    if (rectsOverlap(hitBox, player.bodyBox) && !hitFlag) {
                        player.handleTouch(42, 4, 0, this);
                        hitFlag = true;
                    }
                    // A hitCount of 2 holds the actor in the attack states; otherwise it moves to
                    // state 3 once the animation wraps.
                    if (hitCount == 2 || !wrapFrame()) return;
                    newState = 3;
                    break;

                case 3:
                    wrapFrame();
                    // Each actor fires only on ticks where tick modulo hasKey equals extraId, so a
                    // zero hasKey would throw ArithmeticException; actors with different extraId
                    // values fire on different ticks.
                    if (GameEngine.screenTimer % hasKey == extraId) {
                        counter = resetDelay;
                        hitFlag = false;
                        newState = 5;
                    } else {
                        return;
                    }
                    break;

                case 5:
                    counter--;
                    if (counter >= 0) {
                        return;
                    } else {
                        newState = 0;
                    }
                    break;

                default:
                    return;
            }
            setState(newState);
        }
    }

    // 按住按键时累加、松开时递减，达到上限时返回 true
    private static boolean stepCounter(int key, int limit, int up, int down) {
        // Value climbs by up while the key is held and falls by down when released, clamped to
        // 0..limit; for example, with limit 30 and up 4, eight held frames reach 30 and return
        // true.
        accumulator = GameEngine.anyKeyHeld(key) ? accumulator + up : accumulator - down;
        if (accumulator < 0) accumulator = 0;
        if (accumulator > limit) accumulator = limit;
        if (accumulator >= limit) return true;
        return false;
    }

    private void handleInteraction() {
        if (limit == 10 && bodyBox[0] == GameEngine.clampLeft) GameEngine.clampLeft = 0;
        if (limit == 11 && bodyBox[2] == GameEngine.clampRight) GameEngine.clampRight = 0;
        if (limit == 12 && bodyBox[1] == GameEngine.clampTop) GameEngine.clampTop = 0;
        if (limit == 13 && bodyBox[3] == GameEngine.clampBottom) GameEngine.clampBottom = 0;
        // Wall bounds are cleared above before this screen check, so a wall that leaves the screen
        // releases its limit.
        if (!rectsOverlap(bodyBox, GameEngine.viewRect)) return;
        Actor player = GameEngine.player;
        if (limit == 1 && !rectsOverlap(player.bodyBox, hitBox)) return;
        switch (limit) {
            case 0:
            case 2:
                if (rectsOverlap(player.bodyBox, bodyBox)) GameEngine.setFocusActor(this);
                else if (GameEngine.focusActor != null && !rectsOverlap(player.bodyBox, GameEngine.focusActor.bodyBox)) GameEngine.clearFocusActor();
                // Removes the trigger once the player is inside it and the actor linked by the
                // active trigger's counter2 no longer exists.
                if (!rectsOverlap(player.bodyBox, bodyBox) || GameEngine.focusActor == null ||
                        !isNull(GameEngine.findActor(GameEngine.focusActor.counter2))) break;
                GameEngine.clearFocusActor();
                GameEngine.removeActor(this);
                return;

            case 1:
                if (GameEngine.focusActor == null && rectsOverlap(player.bodyBox, hitBox)) GameEngine.setFocusActor(this);
                if (GameEngine.focusActor != null && isNull(GameEngine.findActor(GameEngine.focusActor.counter2))) {
                    GameEngine.clearFocusActor();
                    GameEngine.removeActor(this);
                    return;
                }
                break;

            case 3:
                if (!rectsOverlap(player.bodyBox, bodyBox)) break;
                if (hitBox[2] - posX != 0) {
                    // The view is offset by the hitbox corner's distance from this actor's
                    // position, on each axis where that distance is nonzero.
                    GameEngine.targetCameraX = GameEngine.cameraTarget.posX - (hitBox[2] - posX);
                }
                if (hitBox[3] - posY != 0) {
                    GameEngine.targetCameraY = GameEngine.cameraTarget.posY - (hitBox[3] - posY);
                }
                GameEngine.removeActor(this);
                return;

            case 10:
                if (rectsOverlap(bodyBox, GameEngine.viewRect)) //-----左侧硬墙
                {
                    GameEngine.clampLeft = bodyBox[0];
                }
                return;

            case 11:
                if (rectsOverlap(bodyBox, GameEngine.viewRect)) //-----右侧硬墙
                {
                    GameEngine.clampRight = bodyBox[2];
                }
                return;

            case 12:
                if (rectsOverlap(bodyBox, GameEngine.viewRect)) //-----顶上硬墙
                {
                    GameEngine.clampTop = bodyBox[1];
                }
                return;

            case 13:
                if (rectsOverlap(bodyBox, GameEngine.viewRect)) //-----底下硬墙
                {
                    GameEngine.clampBottom = bodyBox[3];
                }
                break;

            default:
                return;
        }
    }

    private static boolean isNull(Actor actor) {
        return actor == null;
    }

    private void processAction() {
        if (GameEngine.player.health <= 0) return;
        switch (state) {
            case 3:
                if (slowMotion) {
                    // Counts down only while slow motion is on; when it runs out, flag
                    // 0x20 is set, which canBeTargeted later checks.
                    if (--counter <= 0) {
                        stopSlowMotion();
                        flags2 |= 0x20;
                        GameEngine.removeActor(this);
                        return;
                    }
                } else if (rectsOverlap(GameEngine.player.bodyBox, bodyBox)) {
                    startSlowMotion(counter2);
                    if (slowFactor <= 0) slowFactor = 1;
                    // The counter is derived from limit; for example, 152 / 76 gives 2.
                    counter = limit / 76;
                    return;
                }
                break;

            case 4:
                if (GameEngine.player.state != 39 && rectsOverlap(GameEngine.player.bodyBox, bodyBox)) {
                    GameEngine.setScreen(0x0f);
                    return;
                }
                break;

            case 8:
            case 18:
                if (target == null) target = GameEngine.player;
                if (rectsOverlap(target.bodyBox, bodyBox)) {
                    if (target.kind == 49 && target.state != 9) {
                        return;
                    }
                    if (target.kind == 29 && target.state == 5 && target.switchState == 1) {
                        target.switchState = 4;
                    }
                    onActionComplete(hasKey, limit);
                    GameEngine.removeActor(this);
                    return;

                }
                break;

            case 11:
                GameEngine.setScreen(12);
                return;

            case 15:

                if (target == null && linkId > 0) {
                    target = GameEngine.findActor(linkId);
                }
                if (target == null || target.canBeTargeted()) {
                    onActionComplete(hasKey, limit);
                    GameEngine.removeActor(this);
                    return;
                }
                break;

            case 16:
                if (target == null && linkId != -1) {
                    target = GameEngine.findActor(linkId);
                }
                if (target == null) {
                    target = GameEngine.player;
                    return;
                }
                computeHitRect();
                if (rectsOverlap(target.bodyBox, bodyBox)) {

                    if (target.kind == 49 && target.state != 9) return;
                    if (target.kind == 0 || target.kind == 53) {
                        GameEngine.player.exitType = 100;
                        // Kinds 0 and 53 set exitType 100 and go to state 92 only when counter2 is
                        // zero; every other kind takes exitType 101.
                        GameEngine.player.setState(counter2 != 0 ? 0 : 92);
                    } else {
                        GameEngine.player.exitType = 101;
                        GameEngine.player.setState(92);
                    }

                    target.velocityY = target.velocityX = target.accelX = target.accelY = 0;
                    // Each overlapping target is stopped dead before the completion action runs.
                    GameEngine.lastTimer = 27;
                    onActionComplete(hasKey, limit);
                    GameEngine.removeActor(this);
                    return;
                }
                break;

            case 17:
                if (target == null && linkId != -1) {
                    target = GameEngine.findActor(linkId);
                }
                if (target == null) {
                    target = GameEngine.player;
                }
                if (rectsOverlap(target.bodyBox, bodyBox)){
                    if (target.kind == 49 && target.state != 9) return;
                    if (target.kind == 29 && target.state == 5 && target.switchState == 1) {
                        target.switchState = 4;
                        GameEngine.removeActor(this);
                        return;
                    }

                    // 把关联对象移到指定位置
                    Actor actor = GameEngine.findActor(hasKey);
                    if (actor != null) {
                        actor.velocityY = actor.velocityX = actor.accelX = actor.accelY = 0;
                        actor.posX = limit;
                        actor.posY = counter2;
                        if (baseVelX >= 0) actor.setState(baseVelX);
                    }
                    GameEngine.removeActor(this);
                    return;
                }
                break;


            case 19:
                if (target == null && linkId != -1) {
                    target = GameEngine.findActor(linkId);
                }
                if (target == null) {
                    target = GameEngine.player;
                    return;
                }
                if (rectsOverlap(target.bodyBox, bodyBox) && GameEngine.anyKeyHeld(65568)) {
                    GameEngine.clearKeys(65568);
                    onActionComplete(hasKey, limit);
                    canRespawn = true;
                    GameEngine.removeActor(this);
                    return;
                }
                break;


            //-------计时
            case 20:				{
                if (target == null && linkId != -1) {
                    target = GameEngine.findActor(linkId);
                }
                if (target == null) {
                    target = GameEngine.player;
                    return;
                }

                if (rectsOverlap(target.bodyBox, bodyBox)) {
                    GameEngine.player.trapped = true;
                    // The first overlapping frame records a start time; later frames measure the
                    // time since that start.
                    if (timeStamp == 0) {
                        timeStamp = System.currentTimeMillis();
                        elapsedMillis = 0;
                    } else {
                        elapsedMillis = (int) (System.currentTimeMillis() - timeStamp);
                        // 累计达到 20000 后清空生命
                        if (elapsedMillis >= 20000) {
                            GameEngine.player.setState(39);
                            GameEngine.player.health = 0;
                            GameEngine.setScreen(12);
                            timeStamp = 0;
                            elapsedMillis = 0;
                        }
                    }
                }
                if (rectsOverlap(target.bodyBox, bodyBox) && GameEngine.anyKeyHeld(65568)) {
                    GameEngine.clearKeys(65568);
                    onActionComplete(hasKey, limit);
                    GameEngine.removeActor(this);
                    timeStamp = 0;
                    elapsedMillis = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    private static void startSlowMotion(int factor) {
        slowMotion = true;
        slowFactor = factor;
    }

    private static void stopSlowMotion() {
        slowMotion = false;
    }

    private static void onActionComplete(int key, int mode) {
        // A registered script takes priority over any actor with the same key; in mode 0
        // GameEngine.busyFlag is set before the script runs.
        if (GameEngine.findScript(key) > -1) {
            if (mode == 0) GameEngine.busyFlag = true;
            GameEngine.startScript(GameEngine.findScript(key));
            return;
        }
        Actor actor = GameEngine.findActor(key);
        if (actor == null) return;
        if (actor.kind == 37) {
            if (actor.limit == 1 || actor.limit == 7) {
                // Clears bits 0x20 and 0x80 of flags2, because -33 is ~0x20 and -129 is ~0x80.
                actor.flags2 &= -33;
                actor.flags2 &= -129;
                gateLocked = false;
                GameEngine.clampLeft = GameEngine.clampRight = 0;
                actor.limit = -1;

            } else if (actor.limit == 2) {
                actor.limit = 1;
            }
        } else if (actor.kind == 28) {
            actor.switchState = 1;
            actor.setState(1);
        }
        if (actor.kind == 25) {
            // Keeps the group of four and advances by two within it, turning a state into its
            // opposite: state 5 becomes 7 and state 7 becomes 5.
            actor.setState((actor.state / 4) * 4 + (actor.state % 4 + 2) % 4);
        } else {
            // For any kind other than 25, switchState toggles between 0 and 1; this also runs
            // after kind 28 sets it to 1, so that actor ends at 0.
            actor.switchState = actor.switchState == 0 ? 1 : 0;
        }
    }

    private boolean canBeTargeted() {
        if (blinkTimer > 0) return false;
        if (kind == 18) {
            return baseVelX == 1?
                    (health <= 0) :
                    (state == 16);
        }
        if (kind == 38) {
            return health <= 0 && hasKey != 1 || state == 7;
        }
        if (kind == TYPE_JAN) {
            return state == 12;
        }
        if (kind == 26) {
            return health <= 0 && state == 12;
        }
        if (kind == 58) {
            return state == 8;
        }
        if (kind == 19) return false;
        if (kind == 28) {
            return state == 3;
        }
        return (flags2 & 0x20) != 0;
    }

    private void updateEffect() {
        if (wrapFrame()) {
            GameEngine.removeActor(this);
        }
    }

    private void takeDamage(int amount) {
        // Difficulty 1 doubles the damage and difficulty 2 multiplies it by 100; the hit shake is
        // set even when the player is invulnerable.
        if (GameEngine.characterIndex == 1) {
            amount *= 2;
        } else if (GameEngine.characterIndex == 2) {
            amount *= 100;
        }
        GameEngine.shakeFrames = 5;
        if (invulnerable && this == GameEngine.player) return;
        // ammo grows by the damage taken, so it tracks total damage received, not shots.
        ammo += amount;
        health -= amount;
    }

    private void shootProjectile() {

        spawnEffect(0x2D, GameEngine.random(0, 2));
    }

    private void spawnEffect(int type, int value) {

        spawn(57, type, value, 0x65);
        spawned.flags2 |= 0x10;
        spawned.posX = posX;
        spawned.posY = posY;
        spawned.facingLeft = GameEngine.player.posX > posX;
        GameEngine.addActor(spawned);
        spawned = null;
    }

    private void updateEnemyAI() {
        computeHitRect();
        // Starts a 25-frame calm period when the player enters state 110; this only takes effect
        // while blinkTimer is negative.
        if (blinkTimer < 0 && GameEngine.player.state == 110) blinkTimer = 0x19;
        switch (kind) {
            case 18:
                if (blinkTimer > 0) {
                    --blinkTimer;
                    thinkCalm();
                } else think();
                break;
            case 26:
                updateAnimState();
                break;
            case 50:
                if (blinkTimer > 0) {
                    --blinkTimer;
                    return;
                }
                updateJan();
                break;

            case 38:
                if (GameEngine.stageIndex != 3 || !bossMode) {
                    break;
                }
                // At 230 health or less, the boss resets and drops a pickup linked to attackKind
                // at the player's x position.
                if (health <= 230) {
                    setState(0);
                    sensesTarget = false;
                    spawn(34, 31, 8, 301);
                    spawned.hasKey = bonusType;
                    spawned.flags2 |= 0x10;
                    spawned.posX = GameEngine.player.posX;
                    spawned.posY = posY;
                    spawned.linkId = attackKind;
                    GameEngine.addActor(spawned);
                    spawned = null;
                    resetWait();
                    break;
                }
                if (blinkTimer > 0) {
                    --blinkTimer;
                    updateWait();
                } else updateBossCombat();
                break;
        }
    }

    private void faceTarget() {
        facingLeft = GameEngine.player.posX < posX;
    }

    private void attachPartner(int key, int x, int y) {

        // A partner in a different state is dropped and a new one is created at (x, y), facing
        // right.
        if (attached != null && attached.state != key) {
            attached = null;
        }
        if (attached == null) {
            spawnAttached(3, 3, key, 302);
            attached.posX = x;
            attached.posY = y;
            attached.facingLeft = false;

        }
    }

    final boolean isTargetBehind() {
        // True when the player is facing away from this actor; equal x positions always count.
        if ( (GameEngine.player.posX <= posX && !GameEngine.player.facingLeft) ||
                (GameEngine.player.posX >= posX && GameEngine.player.facingLeft) ) {
            return true;
        }
        return false;
    }

    private boolean isTargetAhead() {
        if ( (GameEngine.player.posX <= posX && !facingLeft) ||
                (GameEngine.player.posX >= posX && facingLeft) ) {
            return true;
        }
        return false;
    }


    public static final int TYPE_JAN = 50;
    public static final int TYPE_IDLE = 54;
    public static final int TYPE_BARREL = 56;

    public int category;
    public int frameTick;
    public int timer;
    public int auxValue;
    public int reachX;
    public int reachY;
    public int attackRange;
    public int attackStep;
    private int devilId = -1;
    public boolean marked;
    public static int globalCount;
    public static int globalIndex;
    public static boolean globalFlag;
    public static int globalValue;
    public static int globalLimit;
    public static int globalStep;
    public static boolean globalEnabled;
    public static boolean globalVisible;
    static boolean globalLocked;
    static boolean devilArrived;
    private int stunTimer = 0;
    private boolean swoopHigh = false;
    private boolean swoopReturning = false;
    private boolean swoopHit = false;
    private int swoopFrame = 0;
    private int swoopX = 0;
    private int swoopY = 0;
    private int swoopTargetX = 0;
    private int swoopTargetY = 0;
    private int swoopStepX = 0;
    private int swoopStepY = 0;
    public static int attackStepLimit;

    private void updateSensors() {
        // Snap onto slopes using the collision offset
        final int collision = this.resolveCollision();

        if (isSlopeTile(this.floorTile))
            this.posY -= collision;

        computeHitRect();

        updateTargetDistance();

        this.sensesTarget = canTarget(GameEngine.player);

        // Determine facing towards the player
        if (this.sensesTarget) {
            // Jan actors keep their current facing while holding a key value of 2 or 3 or while in
            // states 13 to 18; kind 38 never turns. faceTarget leaves facingLeft reversed from
            // what this code uses, so it is flipped back straight after.
            if ((kind != TYPE_JAN || hasKey != 2 && hasKey != 3 && state != 15 && state != 17 && state != 16 && state != 18 && state != 13)
                    && kind != 38) {
                faceTarget();
                this.facingLeft = !this.facingLeft;
            }
            if (kind != TYPE_JAN) {
                limitPlayerMove(this.playerMinGap, this.playerMaxGap);
            }
        }

        if (health <= 0) attached = null;

        // targetDistance is the horizontal gap between hit boxes. Jan counts as aggressive when
        // close, or when the gap is between 35 and 70; other kinds need a gap between 30 and
        // closeRange, or 18 or less.
        if (this.kind == TYPE_JAN)
            this.aggressive = this.sensesTarget && (targetDistance <= closeRange || targetDistance <= 70 && targetDistance >= 35);
        else
            this.aggressive = this.sensesTarget && (targetDistance <= closeRange && targetDistance >= 30 || targetDistance <= 18);

        int fy = this.bodyBox[3];
        int fx = this.facingLeft ? this.bodyBox[2] : this.bodyBox[0];
        int bx = this.facingLeft ? this.bodyBox[0] : this.bodyBox[2];

        // Ground ahead, and a ledge behind with free space above it
        this.blocked = GameEngine.tileAt(fx / 12, fy / 12 + 1) >= 12;
        // The back edge counts as a ledge only when there is solid floor under it, free space at
        // foot height and free space at head height (bodyBox[1]).
        this.active = GameEngine.tileAt(bx / 12, fy / 12 + 1) >= 12 && GameEngine.tileAt(bx / 12, fy / 12) < 12 && GameEngine.tileAt(bx / 12, this.bodyBox[1] / 12) < 12;

        // Any screen blocks you cause as obstacles
        if (kind == 18) {
            for (int i = 0; i < GameEngine.actorCount; i++) {
                Actor a = GameEngine.actors[i];
                if (a != null && (
                        (a.kind == TYPE_IDLE || a.kind == TYPE_BARREL && a.state != 2) &&
                                this.posY <= a.bodyBox[3] && this.posY >= a.bodyBox[1] && (
                                this.facingLeft && (fx + 10) >= a.bodyBox[0] || !this.facingLeft && (fx - 10) <= a.bodyBox[2]))) {
                    this.blocked = false;
                }
            }
        }
    }

    final void updateTargetDistance() {
        // Jan keeps the last distance while in states 4 and 9, so that aggression does not change
        // in the middle of those moves.
        if (this.kind == TYPE_JAN && (this.state == 4 || this.state == 9)) return;

        Actor target = GameEngine.player;
        int x = posX - target.posX;
        int distance;
        // The gap is measured between the facing edges of the two boxes. It comes out negative
        // when the boxes overlap, and it is 0 when both centres share the same x.
        if (x > 0) distance = this.bodyBox[0] - target.bodyBox[2];
        else if (x < 0) distance = target.bodyBox[0] - this.bodyBox[2];
        else distance = 0;
        this.targetDistance = distance;
    }

    private boolean canTarget(Actor target) {
        // Anything with no health can never target. Hidden players cannot be targeted, except by
        // Jan.
        if (kind != TYPE_JAN && isHidden(target) || health <= 0) return false;

        // When no hit line exists, targeting still succeeds if the boxes overlap and the flag is
        // clear.
        if (!canHitTarget(target) && (!rectsOverlap(target.bodyBox, bodyBox) || isFlagSet())) return false;

        return true;
    }

    private void think() {
        if (stunTimer > 0) stunTimer--;

        // Swoop attack in flight, ends once it is back near the actor
        if (ambush) {
            updateSwoop();
            // Ending the swoop compares the pixel part (>> 8) of the swoop position with 48 pixels
            // around the actor, which is the same offset the path starts from.
            if (facingLeft && swoopX >> 8 <= posX + 48 || !facingLeft && swoopX >> 8 >= posX - 48) ambush = false;
        }

        int damage = hitDamage[GameEngine.characterIndex];

        updateSensors();

        // A state queued from elsewhere is applied before the switch, so this frame already runs
        // the new behaviour.
        if (this.nextState != -1) {
            setState(this.nextState);
            this.nextState = -1;
        }

        switch (state) {
            case 0:
                velocityX = 0;
                if (sensesTarget) {
                    if (aggressive) {
                        timer = targetDistance <= 30 ? 5 : 10;
                        setState(1);
                    } else if (--timer <= 0 && blocked) {
                        setState(2);
                    }
                }
                break;
            case 1:
                velocityX = 0;
                if (--timer <= 0) {
                    if (!aggressive) {
                        if (sensesTarget && blocked) {
                            setState(2);
                        }
                    } else if (targetDistance <= 30) {
                        setState(5);
                    } else {
                        // Prepare the swoop path towards the player (8.8 fixed point)
                        swoopHigh = GameEngine.random(0, 2) == 0;
                        swoopReturning = false;
                        swoopHit = false;
                        swoopFrame = 0;
                        ambush = true;
                        // Positions are 8.8 fixed point: the pixel value is shifted left by 8
                        // after adding the offset, so a posX of 100 facing left starts at (148)<<8
                        // = 37888.
                        swoopX = posX + (facingLeft ? 48 : -48) << 8;
                        swoopY = this.posY - 24 << 8;
                        swoopTargetX = GameEngine.player.posX + (facingLeft ? -25 : 25) << 8;
                        swoopTargetY = (swoopHigh ? GameEngine.player.posY - 50 : GameEngine.player.posY + 15) << 8;
                        swoopStepX = facingLeft ? 1792 : -1792;
                        // The slope is the step ratio dy/dx scaled by swoopStepX; when the target
                        // is straight above or below (zero dx) the previous step is reused so the
                        // division never sees zero. Example: dx of 100<<8 and dy of 50<<8 give a Y
                        // step of 1792*50/100 = 896 per frame.
                        swoopStepY = swoopTargetX - swoopX == 0 ? swoopStepY : swoopStepX * (swoopTargetY - swoopY) / (swoopTargetX - swoopX);
                        setState(0);
                    }
                }
                break;
            case 2:
                attackStep = 0;
                // The walk speed is 3 pixels per frame in 8.8 (768), moving against the facingLeft
                // flag, which follows the inverted convention used above.
                velocityX = !facingLeft ? -768 : 768;
                if (sensesTarget) {
                    if (aggressive) {
                        timer = 5;
                        if (wrapFrame()) {
                            setState(1);
                        }
                    }
                } else if (wrapFrame()) {
                    setState(0);
                }
                // Without ground ahead, an actor on the ground stops at once, while an airborne
                // one finishes its animation first.
                if (!blocked) {
                    if (isAirborne()) {
                        if (wrapFrame())
                            setState(0);
                    } else {
                        setState(0);
                    }
                }
                break;
            case 3:
            case 4:
                velocityX = 0;
                if (wrapFrame()) {
                    timer = 5;
                    setState(1);
                    break;
                }
                // A rect with equal left and right edges means the frame has no active attack box.
                // The reaction depends on whether the player blocks, guards from behind (state 60)
                // or is simply hit.
                if (hitBox[0] != hitBox[2] && rectsOverlap(GameEngine.player.bodyBox, hitBox)) {
                    if (isMovingState(GameEngine.player.state))
                        GameEngine.player.handleTouch(20, 0, 0, this);
                    else if (GameEngine.player.state == 60 && isTargetBehind())
                        GameEngine.player.handleTouch(34, 0, 0, this);
                    else
                        GameEngine.player.handleTouch(4, 0, 0, this);
                }
                break;
            case 5:
                if (wrapFrame()) {
                    attackStep = 0;
                    releaseAttached();
                    // Picks one of the two melee swings (states 3 and 4) with equal odds.
                    setState(GameEngine.random(0, 2) == 0 ? 3 : 4);
                }
                break;
            case 6:
            case 7:
                velocityX = 0;
                if (wrapFrame()) {
                    timer = 10;
                    setState(1);
                }
                break;
            case 8:
                // Only the first tick of the reaction resets the timer and fires, so this happens
                // once per hit reaction: the hit sets state 8 (stateTicks 0) and drawing advances
                // stateTicks to 1 before the next update. animCodes[57] has to resolve to an
                // existing actor.
                if (!devilArrived && stateTicks == 1) {
                    GameEngine.findByKind(animCodes[57]).timer = 0;
                    shootProjectile();
                }
                velocityX = 0;
                // The player's velocity follows half of this actor's, which is always 0 here.
                GameEngine.player.velocityX = velocityX / 2;
                if (wrapFrame()) {
                    faceTarget();
                    facingLeft = !facingLeft;
                    velocityX = 0;
                    if (health > 0) {
                        if (stunTimer > 0)
                            setState(20);
                        else
                            setState(0);
                    } else {
                        setState(12);
                    }
                }
                break;
            case 9:
                if (attached != null && state == 9) {
                    attached = null;
                    attackStep = 0;
                }
                sensesTarget = true;
                velocityX = 0;
                velocityY = 0;
                if (wrapFrame()) {
                    setState(10);
                }
                break;
            case 10:
                velocityX = 0;
                velocityY = 0;
                if (wrapFrame()) {
                    setState(11);
                }
                break;
            case 11:
                // The doubled value only changes the damage passed to processHit this frame.
                damage *= 2;
                break;
            case 12:
                if (wrapFrame()) {
                    if (health <= 0) {
                        setState(13);
                        if (!devilArrived) {
                            GameEngine.findByKind(animCodes[57]).timer = 0;
                            shootProjectile();
                        }
                        GameEngine.playSound(28);
                        break;
                    }
                    setState(0);
                }
                break;
            case 13:
                velocityX = 0;
                velocityY = 0;
                if (wrapFrame()) {
                    GameEngine.notifyEvent(0);
                    computeHitRect();
                    // The focus is dropped on death so no other code keeps pointing to a removed
                    // actor.
                    if (focusTarget == this) {
                        focusTarget = null;
                    }
                    setState(16);
                }
                break;
            case 14:
                damage *= 6;
                break;
            case 15:
                if (frame == 5 && frameTick == 0) {
                    GameEngine.player.handleTouch(42, 4, 0, this);
                }
                if (wrapFrame()) {
                    setState(0);
                }
                break;
            case 16:
                attackStep = 0;
                releaseAttached();
                health = 0;
                GameEngine.removeActor(this);
                break;
            case 17:
                if (wrapFrame()) {
                    setState(0);
                }
                break;
            case 18:
                if (isAttackState(GameEngine.player.state) && targetDistance < 133) {
                    if (targetDistance < 75) {
                        velocityX = 0;
                        if (wrapFrame()) {
                            setState(17);
                        }
                        break;
                    }
                    velocityX = !facingLeft ? -1280 : 1280;
                    break;
                }
                velocityX = 0;
                break;
            case 19:
                velocityX = 0;
                velocityY = 0;
                // attackStep moves past attackStepLimit only once, when timer runs out and the
                // step sits exactly on the limit.
                if (--timer <= 0 && attackStep == attackStepLimit) {
                    attackStep++;
                }
                if (wrapFrame()) {
                    if (prevState == 5)
                        setState(5);
                    else
                        setState(0);
                }
                break;
            case 20:
                if (stunTimer <= 0) {
                    setState(0);
                }
                break;
            case 22:
            case 23:
                if (wrapFrame()) {
                    health = 0;
                    GameEngine.notifyEvent(0);
                    setState(16);
                    GameEngine.playSound(28);
                }
                break;
            default:
                break;
        }

        if (hasKey == 1 && state < 0) {
            state += 0;
        }

        // Keep a held actor between this actor and the player
        if (attackStep >= attackStepLimit) {
            if (GameEngine.player.posX - posX > playerMinGap) {
                if (attached != null) {
                    if (attached.state != 14)
                        attached = null;
                    else
                        attached.posX = (GameEngine.player.posX + posX) / 2;
                }
            } else if (posX - GameEngine.player.posX > playerMinGap && attached != null) {
                if (attached.state != 17)
                    attached = null;
                else
                    attached.posX = (GameEngine.player.posX + posX) / 2;
            }
        } else {
            releaseAttached();
        }

        processHit(damage);
    }

    private void thinkCalm() {
        int damage = hitDamage[GameEngine.characterIndex];

        updateSensors();

        switch (state) {
            case 0:
                velocityX = 0;
                break;
            case 8:
                velocityX = 0;
                if (this.wrapFrame()) {
                    faceTarget();
                    facingLeft = !facingLeft;
                    velocityX = 0;
                    setState(0);
                    if (this.health <= 0)
                        this.nextState = 12;
                }
                break;
            default:
                velocityX = 0;
                setState(0);
                break;
        }

        if (hasKey == 1 && state < 0) {
            state += 0;
        }

        // In the calm routine a held actor simply follows this actor's x position.
        if (attached != null) attached.posX = this.posX;

        processHit(damage);
    }

    /**
     * Advances the swoop path out to its target and back, hitting the player once on the way.
     */
    private void updateSwoop() {
        swoopFrame++;
        // The swoop reuses the frames of animation 21 and loops back to the first frame.
        if (swoopFrame >= frames.frameSize(21)) swoopFrame = 0;

        if (swoopReturning) {
            swoopX -= swoopStepX;
            swoopY -= swoopStepY;
        } else {
            swoopX += swoopStepX;
            swoopY += swoopStepY;
            // The outward leg ends once x passes the target in the travel direction. The return
            // leg retraces the same steps with no further end test here.
            if (this.facingLeft && swoopX >= swoopTargetX || !this.facingLeft && swoopX <= swoopTargetX) {
                swoopReturning = true;
            }
        }

        if (!swoopHit) {
            // The frame box is relative to the sprite, so it is moved by the pixel part of the
            // swoop position before the overlap test.
            int[] box = new int[4];
            frames.fillFrameRect(box, 21, swoopFrame, 1, flags2, 0, 0);
            box[0] += swoopX >> 8;
            box[1] += swoopY >> 8;
            box[2] += swoopX >> 8;
            box[3] += swoopY >> 8;
            // A high swoop is stopped by a guard from behind (state 60). A low one cannot be
            // guarded this way.
            if (rectsOverlap(GameEngine.player.bodyBox, box) && (!swoopHigh || GameEngine.player.state != 60 || !isTargetBehind())) {
                GameEngine.player.handleTouch(4, 0, 0, this);
                swoopHit = true;
            }
        }
    }

    private void updateBossCombat() {
        updateSensors();

        if (nextState != -1) {
            setState(nextState);
            nextState = -1;
        }

        computeHitRect();

        if (rectsOverlap(this.hitBox, GameEngine.player.hitBox) && state == 17
                || state == 16 && Math.abs(GameEngine.player.posX - posX) < 40 && isTargetBehind()) {
            GameEngine.player.state = 58;
        }

        // Thrown projectile still in flight
        if (spawned != null) {
            spawned.computeHitRect();
            // Once the player's health is spent, a projectile hit puts the player into state 39
            // and the projectile stays. Otherwise the projectile damages the player and is
            // removed, so it can only hit once.
            if (rectsOverlap(spawned.bodyBox, GameEngine.player.bodyBox) && (GameEngine.player.state != 60 || !isTargetBehind())) {
                if (GameEngine.player.health <= 0) {
                    GameEngine.player.setState(39);
                    velocityX = 0;
                    velocityY = 0;
                } else {
                    velocityX = 0;
                    velocityY = 0;
                    GameEngine.player.handleTouch(42, 4, 0, spawned);
                    GameEngine.removeActor(spawned);
                    spawned.releaseAttached();
                    spawned = null;
                }
            }
        }

        // Here sensesTarget only means the player is within 100 pixels; updateSensors' value is
        // overwritten.
        sensesTarget = Math.abs(GameEngine.player.posX - posX) < 100;

        switch (state) {
            case 0:
                faceTarget();
                velocityX = 0;
                if (sensesTarget) {
                    focusTarget = this;
                    if (--timer <= 0) {
                        attackStep = pickIdleState();
                        flags[4] = 0;
                        switch (attackStep) {
                            case 0:
                                faceTarget();
                                setState(2);
                                break;
                            case 1:
                                setState(17);
                                // Spawns three projectiles 12 pixels apart around the player with
                                // up to 2 pixels of jitter. Each one is released right away so the
                                // shared slot is free again.
                                for (int n = 0; n < 3; n++) {
                                    spawn(19, 17, 5, 102);
                                    spawned.flags2 |= 0x10;
                                    spawned.posX = GameEngine.player.posX + (n - 1) * 12 + GameEngine.random(-2, 2);
                                    spawned.posY = posY + 4;
                                    spawned.devilId = actorId;
                                    GameEngine.addActor(spawned);
                                    spawned = null;
                                }
                                break;
                            case 2:
                                attackRange = 100;
                                timer = 11;
                                setState(19);
                                GameEngine.player.cancelAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
                // While the player is not in states 53 to 56 and is within 40 pixels, a melee
                // reply is chosen by distance or guard, and timer is used up one step at a time.
                if ((GameEngine.player.state < 53 || GameEngine.player.state > 56) && timer > 4 && Math.abs(GameEngine.player.posX - posX) < 40) {
                    timer--;
                    if (Math.abs(GameEngine.player.posX - posX) < 20)
                        setState(18);
                    else if (GameEngine.player.state == 60 && isTargetBehind())
                        setState(17);
                    else
                        setState(3);
                }
                // Push the player out when standing inside this actor
                if (GameEngine.player.state >= 54 && GameEngine.player.state <= 56 && Math.abs(GameEngine.player.posX - posX) < 20
                        && pointInRect((GameEngine.player.bodyBox[0] + GameEngine.player.bodyBox[2]) / 2, (GameEngine.player.bodyBox[1] + GameEngine.player.bodyBox[3]) / 2, bodyBox)) {
                    // Pushes the player back 12 pixels against the way the player is facing.
                    GameEngine.player.posX = GameEngine.player.facingLeft ? GameEngine.player.posX + 12 : GameEngine.player.posX - 12;
                }
                if (Math.abs(GameEngine.player.posX - posX) > 30) {
                    if (GameEngine.random(0, 4) < 2) {
                        setState(4);
                        break;
                    }
                    if (spawned == null && Math.abs(GameEngine.player.posX - posX) > 40) {
                        setState(33);
                        spawn(62, 50, 0, 302);
                        spawned.posX = posX + (facingLeft ? -40 : 40);
                        spawned.posY = posY - 30;
                        // The reach is split over 5 steps in 8.8. For example, a 100 pixel gap
                        // gives (100<<8)/5 = 5120 per step.
                        spawned.baseVelX = (GameEngine.player.posX - spawned.posX << 8) / 5;
                        spawned.baseVelY = (GameEngine.player.posY - spawned.posY << 8) / 5;
                        GameEngine.addActor(spawned);
                    }
                }
                break;
            case 2:
                faceTarget();
                velocityX = 0;
                if (!wrapFrame() && timer != -8) {
                    break;
                }
                timer = 0;
                if (!aggressive) {
                    if (sensesTarget && blocked)
                        setState(4);
                    break;
                }
                timer = 0;
                setState(3);
                break;
            case 3:
                velocityX = 0;
                if (wrapFrame()) {
                    this.setState(0);
                    if (rectsOverlap(bodyBox, GameEngine.player.bodyBox)) {
                        if (GameEngine.player.state == 60 && isTargetBehind())
                            GameEngine.player.handleTouch(34, 0, 0, this);
                        else
                            GameEngine.player.handleTouch(42, 4, 0, this);
                    }
                    break;
                }
                if (hitBox[0] != hitBox[2] && rectsOverlap(hitBox, GameEngine.player.bodyBox)) {
                    if (GameEngine.player.state == 60 && isTargetBehind()) {
                        GameEngine.player.handleTouch(34, 0, 0, this);
                    } else {
                        timer = 1;
                        GameEngine.player.handleTouch(42, 4, 0, this);
                    }
                }
                break;
            case 4:
                attackStep = 0;
                velocityX = facingLeft ? -2560 : 2560;
                if (sensesTarget) {
                    if (aggressive) {
                        timer = 5;
                        if (wrapFrame())
                            setState(0);
                    }
                } else if (wrapFrame()) {
                    setState(0);
                }
                if (!blocked && wrapFrame())
                    setState(0);
                if (Math.abs(GameEngine.player.posX - posX) < 40) {
                    if (GameEngine.random(0, 3) == 0) {
                        setState(3);
                        break;
                    }
                    setState(11);
                }
                break;
            case 5:
                attached = null;
                velocityX = 0;
                GameEngine.player.velocityX = 0;

                faceTarget();

                if (wrapFrame()) {
                    faceTarget();
                    velocityX = 0;

                    if (health > 0) {
                        faceTarget();
                        this.setState(10);
                        break;
                    }
                    setState(6);
                    sensesTarget = false;
                }
                break;
            case 6:
                velocityX = 0;
                velocityY = 0;
                if (wrapFrame()) {
                    if (focusTarget == this) {
                        focusTarget = null;
                    }
                    setState(7);
                }
                break;
            case 7:
                GameEngine.removeActor(this);
                break;
            case 8:
                velocityX = 0;
                if (wrapFrame()) {
                    timer = 25;
                    setState(9);
                    attached = null;
                }
                break;
            case 9:
            case 10:
                velocityX = 0;
                faceTarget();
                if (health > 0) {
                    // timer is decremented in both branches, so the second test sees a value two
                    // lower than the first.
                    if (--timer > 23) {
                        // Damage the linked actor once
                        Actor linked;
                        // devilId is cleared after use, so the linked actor is damaged only once,
                        // by three times the difficulty factor.
                        if (devilId >= 0 && (linked = GameEngine.findActor(devilId)) != null) {
                            linked.setState(5);
                            linked.health -= hitDamage[GameEngine.characterIndex] * 3;
                            linked.flags[4] = 1;
                            devilId = -1;
                            if (!devilArrived) {
                                shootProjectile();
                            }
                        }
                    } else if (--timer > 10) {
                        setState(11);
                    } else {
                        setState(0);
                    }
                    if (!devilArrived) {
                        shootProjectile();
                    }
                    break;
                }
                setState(6);
                sensesTarget = false;
                break;
            case 11:
                attached = null;
                velocityX = 0;
                if (wrapFrame() && GameEngine.random(0, 5) <= 2) {
                    setState(16);
                    // Pick a teleport destination beside the player, within the allowed range
                    boolean found = false;
                    int tries = 0;
                    // The loop ends either inside the baseVelX to baseVelY span, when snapping a near
                    // miss of up to 18 pixels onto its edge, or after 5000 tries, when it uses the
                    // edge farther from the actor's current side.
                    while (!found) {
                        targetPosX = GameEngine.player.posX + (GameEngine.random(0, 2) == 0 ? 90 : -90);
                        if (targetPosX > baseVelX && targetPosX < baseVelY) {
                            found = true;
                        } else if (targetPosX < baseVelX && targetPosX > baseVelX - 18) {
                            targetPosX = baseVelX;
                            found = true;
                        } else if (targetPosX > baseVelY && targetPosX < baseVelY + 18) {
                            targetPosX = baseVelY;
                            found = true;
                        } else if (tries++ > 5000) {
                            targetPosX = posX > (baseVelX + baseVelY) / 2 ? baseVelX : baseVelY;
                            found = true;
                        }
                    }
                    posX = facingLeft ? posX - 15 : posX + 15;
                    break;
                }
                setState(3);
                break;
            case 12:
                velocityX = 0;
                if (wrapFrame())
                    setState(0);
                break;
            case 13:
            case 14:
            case 15:
                attached = null;
                setState(9);
                break;
            case 16:
                sensesTarget = true;
                // Arrival is reached once the remaining distance is within one frame's travel
                // (velocityX >> 8 pixels), so the actor never overshoots targetPosX.
                if (Math.abs(posX - targetPosX) - Math.abs(velocityX >> 8) <= 0) {
                    velocityX = 0;
                    posX = targetPosX;
                    setState(12);
                    break;
                }
                facingLeft = posX >= targetPosX;
                velocityX = facingLeft ? -2560 : 2560;
                break;
            case 17:
                if (wrapFrame()) {
                    setState(18);
                    timer = 30;
                }
                break;
            case 18:
                if (--timer <= 0) setState(0);
                break;
            case 19:
                velocityX = 0;
                if (wrapFrame()) {
                    timer = 5;
                    setState(0);
                    break;
                }
                // While the grab frame has an active box, the player's action is cancelled every
                // frame.
                if (hitBox[0] != hitBox[2]) {
                    GameEngine.player.cancelAction();
                    GameEngine.player.handleTouch(43, 0, 0, this);
                }
                break;
            case 31:
                setState(0);
                break;
            case 33:
                if (wrapFrame())
                    setState(0);
                break;
            default:
                setState(0);
                break;
        }

        processHit(hitDamage[GameEngine.characterIndex]);
    }

    private void updateWait() {
        updateSensors();

        switch (state) {
            case 0:
                velocityX = 0;
                break;
            case 5:
                attached = null;
                if (wrapFrame()) {
                    faceTarget();
                    velocityX = 0;
                    if (health > 0) {
                        setState(10);
                        break;
                    }
                    setState(6);
                    GameEngine.notifyEvent(0);
                }
                break;
            default:
                // Any state other than 0 and 5 resolves to death or back to idle.
                if (health <= 0) {
                    setState(6);
                    break;
                }
                setState(0);
                break;
        }
        processHit(hitDamage[GameEngine.characterIndex]);
    }

    public int targetXCopy;
    public int accelX;
    public int counterLimit;
    public static int activeCount;
    public static boolean sceneFrozen;
    public static int shakeTimer;
    public static int eventTimer;
    static int[] scratch;
    static int scratchX;
    static Actor[] activeSprites;
    public static boolean grabConfirmed;
    public static int throwCount;
    public static boolean attackDone;
    public static int minX;
    public static int maxX;
    public static int jumpTargetX;
    public static int jumpTargetY;
    public static int padX;
    public static int padY;
    public static boolean jumpReturning;

    /**
     * Weighted idle choice from counter2 using GameEngine.random(0, 10). Which values count as
     * "> 3" depends on that method's range.
     */
    private int pickIdleState() {
        switch (counter2) {
            case 0: {
                if (GameEngine.random(0, 10) > 3) {
                    return 1;
                }
                return 0;
            }
            case 1: {
                if (GameEngine.random(0, 10) > 1) {
                    return 0;
                }
                return 2;
            }
            case 2: {
                return 1;
            }
        }
        return 1;
    }

    /**
     * With globalTimer 0, this checks three held keys in order. A sprite whose posX falls below 4
     * gives 2, the end of the sequence gives 1, and otherwise 0.
     */
    private int updateSequence() {
        switch (globalTimer) {
            case 0:
                if (scratchX < 3 || !wrapFrame()) {
                    if (scratchX < 3) {
                        if (activeSprites[scratchX].posX < 4) {
                            return 2;
                        }
                        if (GameEngine.anyKeyHeld(scratch[scratchX])) {
                            ++scratchX;
                            if (scratchX >= 3) {
                                setState(80);
                            }
                            return 0;
                        }
                    }
                    return 0;
                }
                return 1;
            default:
                return 0;
        }
    }

    private void updateJan() {
        // lastHitter is recorded before the hasKey 0 early return, so even idle actors can claim
        // it.
        if (hasKey == 1 || hasKey == 2 || hasKey == 3 || hasKey == 0) {
            if (isOnScreen()) {
                GameEngine.lastHitter = this;
            }
        }
        if (hasKey == 0) {
            return;
        }


        Actor targetPlayer = GameEngine.player;
        closeRange = 10;
        playerMinGap = 33;

        updateSensors();

        if (nextState != -1) {
            setState(nextState);
            nextState = -1;
        }

        // States 9 and 4 move toward padX/padY, so the pad is frozen while they run. Otherwise it
        // follows the actor's center.
        if (state != 9 && state != 4) {
            padX = this.posX;
            padY = (this.bodyBox[1] + this.bodyBox[3]) / 2;
        }

        switch (state) {

            case 0: {
                velocityX = 0;
                if (sensesTarget) {
                    if (hasKey == 1) {
                        if (focusTarget == null) {
                            focusTarget = this;
                        }

                        if (!aggressive) {
                            setState(1);
                        } else {
                            setState(targetDistance >= 35 ? (attackDone ? 0 : 8) : 23);
                        }
                    } else if (hasKey == 2 || hasKey == 3) {
                        setState(1);
                    }
                } else {
                    setState(1);
                }
                break;
            }
            case 1: {
                if (hasKey == 3) {
                    velocityX = !facingLeft ? -1024 : 1024;
                } else {
                    velocityX = !facingLeft ? -768 : 768;
                }

                if (hasKey == 1) {
                    if (sensesTarget) {
                        if (aggressive) {
                            velocityX = 0;
                            setState(targetDistance >= 35 ? (attackDone ? 0 : 8) : 23);
                        }
                    } else {
                        setState(1);
                    }
                    break;
                }

                if (hasKey != 2) {
                    if (hasKey != 3) {
                        break;
                    }
                }

                if (rectsOverlap(bodyBox, targetPlayer.bodyBox)) {
                    if (posX >= targetPlayer.posX) {
                        // Pushes the player out of this actor's box on the side the player is on.
                        // The player's offset from its own box edge is kept, so its edge lands on
                        // ours.
                        targetPlayer.posX = bodyBox[0] + (targetPlayer.bodyBox[0] - targetPlayer.posX);
                    } else if (posX <= targetPlayer.posX) {
                        targetPlayer.posX = bodyBox[2] + (targetPlayer.bodyBox[2] - targetPlayer.posX);
                    }
                }

                // Patrol limits: moving right (facingLeft false gives negative velocity, so
                // leftward) stops once posX reaches baseVelX. Moving the other way stops at
                // baseVelY. Past either limit the actor halts and hasKey drops to 0, which makes
                // later updates return early.
                if ((facingLeft || posX > baseVelX) && (!facingLeft || posX < baseVelY)) {
                    break;
                }

                velocityX = 0;
                hasKey = 0;
                setState(0);
                break;
            }
            case 4: {
                if (posX > minX && posX < maxX) {
                    if (rectsOverlap(bodyBox, GameEngine.player.hitBox)) {
                        velocityY = 0;
                        velocityX = 0;
                        this.setState(5);
                        this.spawn(0x3e, 0x32, 0, 0x12e);
                        spawned.posX = GameEngine.player.posX + (GameEngine.player.facingLeft ? -60 : 60);
                        spawned.posY = GameEngine.player.posY - 40;
                        // Homing step in 8.8 fixed point: the distance is shifted left by 8 and
                        // divided by 10, so the pad is reached in about ten frames. For example,
                        // 50 pixels gives (50<<8)/10 = 1280.
                        spawned.baseVelX = (padX - spawned.posX << 8) / 10;
                        spawned.baseVelY = (padY - spawned.posY << 8) / 10;
                        GameEngine.addActor(spawned);
                        GameEngine.player.releaseAttached();
                        break;
                    } else if (rectsOverlap(bodyBox, targetPlayer.bodyBox)) { // touch player
                        velocityY = 0;
                        velocityX = 0;
                        if (targetPlayer.state != 0x3c) {
                            targetPlayer.handleTouch(0x2a, 4, 0, this);
                            break;
                        } else {
                            targetPlayer.handleTouch(0x22, 0, 0, this);
                            break;
                        }
                    }

                    if (GameEngine.player.attached == null) {
                        GameEngine.player.spawnAttached(3, 3, 32, 302);
                    }
                    // This runs after spawnAttached when nothing was attached, so it assumes
                    // spawnAttached sets player.attached. Otherwise this line would throw.
                    GameEngine.player.attached.posY = GameEngine.player.posY - 60;
                    GameEngine.player.attached.posX = GameEngine.player.posX;
                    GameEngine.player.attached.facingLeft = false;
                } else {
                    // Leaving the minX..maxX band ends the carry. The actor is given a homing
                    // velocity toward the player's center for about six frames, goes into state 23
                    // and is removed from the engine.
                    baseVelX = (targetPlayer.posX - posX << 8) / 6;
                    baseVelY = ((targetPlayer.bodyBox[1] + targetPlayer.bodyBox[3]) / 2 - posY << 8) / 6;
                    setState(23);
                    GameEngine.removeActor(this);

                    attackDone = false;
                    GameEngine.player.releaseAttached();
                    break;
                }
                // The actor closes in horizontally only once it is level with or below the player.
                // Until then it only moves vertically at baseVelY.
                if (posY >= targetPlayer.posY) {
                    baseVelX = (targetPlayer.posX - posX << 8) / 6;
                    this.velocityX = baseVelX;
                    this.velocityY = 0;
                    break;
                } else {
                    this.velocityX = 0;
                    this.velocityY = baseVelY;
                }
                break;
            }
            case 5:
                if (wrapFrame()) {
                    GameEngine.removeActor(this);
                    attackDone = false;
                }
                break;
            case 23: {
                if (frame == 0 && frameTicks == 0) {
                    GameEngine.playSoundOnce(29);
                }

                if (wrapFrame()) {
                    // The shift by 8 puts velocities in 8.8 fixed point, divided over six frames.
                    // jumpTargetX is 60 pixels on the side away from the player, so state 12 can
                    // bounce back there.
                    baseVelX = (targetPlayer.posX - posX << 8) / 6;
                    baseVelY = ((targetPlayer.bodyBox[1] + targetPlayer.bodyBox[3]) / 2 - posY << 8) / 6;
                    jumpTargetX = posX + (targetPlayer.posX < posX ? 60 : -60);
                    jumpTargetY = posY;
                    setState(12);
                }
                break;
            }
            case 19:
                if (hasKey == 2 || hasKey == 3) {
                    GameEngine.musicTrack = 2;
                    computeHitRect();

                    if (rectsOverlap(bodyBox, targetPlayer.bodyBox)) {
                        targetPlayer.handleTouch(0x2a, 4, 0, this);
                    }
                }
                // continues with the handling shared with state 21
            case 21:
                velocityX = 0;
                velocityY = 0;
                if (hasKey == 2 || hasKey == 3) {
                    if (GameEngine.stageKinds[GameEngine.stageIndex] == 4) {
                        GameEngine.musicTrack = 4;
                    }
                    computeHitRect();

                    if (rectsOverlap(bodyBox, targetPlayer.bodyBox)) {
                        targetPlayer.handleTouch(0x2a, 4, 0, this);
                    }
                }
                break;


            case 12: {
                // When the actor reaches the player's height, it turns back toward the jump
                // target. jumpReturning marks that the return leg has started.
                if(posY >= targetPlayer.posY) {
                    baseVelX = (jumpTargetX - posX << 8) / 6;
                    baseVelY = (jumpTargetY - posY << 8) / 6;
                    jumpReturning = true;
                }

                // jumpReturning is static, so it is shared by all actors. It is cleared here so the
                // next jump starts over.
                if(jumpReturning && posY <= jumpTargetY) {
                    velocityX = 0;
                    velocityY = 0;

                    setState(7);
                    jumpReturning = false;
                    break;
                }

                // horizontal movement is limited to the area between minX and maxX
                if (posX <= minX || posX >= maxX) {
                    baseVelX = 0;
                }

                if (rectsOverlap(bodyBox, targetPlayer.bodyBox)) {
                    velocityY = 0;
                    velocityX = 0;

                    if (targetPlayer.state != 0x3c) {
                        targetPlayer.handleTouch(0x2a, 4, 0, this);
                    } else {
                        targetPlayer.handleTouch(0x22, 0, 0, this);
                    }
                }

                // The velocity is reapplied every frame, so the zeroing on touch above lasts only
                // for this frame's touch handling.
                velocityX = baseVelX;
                velocityY = baseVelY;
                break;
            }
            case 7:
                if (wrapFrame()) {
                    this.setState(0);
                }
                break;
            case 8:
                velocityX = 0;

                // frame 4 with frameTicks 0 acts as a once-per-animation trigger. It relies on
                // frameTicks being 0 only on the first tick of a frame.
                if (frame == 4 && frameTicks == 0) {
                    throwCount++;

                    this.spawn(0x32, 40, (GameEngine.random(0, 2) == 0) ? 4 : 9, countF);
                    spawned.posX += !facingLeft ? -15 : 15;
                    spawned.posY -= 40;

                    // The projectile inherits a six-frame 8.8 homing velocity toward the player's
                    // position at the moment of the throw.
                    spawned.baseVelX = (targetPlayer.posX - posX << 8) / 6;
                    spawned.baseVelY = (targetPlayer.posY - posY << 8) / 6;

                    spawned.facingLeft = targetPlayer.posX > posX;
                    spawned.flags2 |= 0x10;
                    spawned.hasKey = -1;

                    GameEngine.addActor(spawned);
                    spawned = null;
                    attackDone = true;
                }

                // On tile type 4, every fifth throw ends the level. throwCount is reset to 0 so the
                // modulo check does not fire again on the next frame.
                if (GameEngine.stageKinds[GameEngine.stageIndex] == 4 && throwCount != 0 && throwCount % 5 == 0) {
                    this.setState(22);
                    GameEngine.autoWalk = true;
                    GameEngine.paused = false;
                    throwCount = 0;
                }

                if (wrapFrame()) {
                    this.setState(0);
                    break;
                }
                break;
            case 9:
                velocityX = baseVelX;
                velocityY = baseVelY;

                if (rectsOverlap(bodyBox, GameEngine.player.hitBox)) {
                    velocityY = 0;
                    velocityX = 0;
                    this.setState(5);
                    break;
                }
                if (rectsOverlap(bodyBox, targetPlayer.bodyBox)) { // touch player
                    velocityY = 0;
                    velocityX = 0;

                    this.setState(5);
                    if (targetPlayer.state != 0x3c) {
                        targetPlayer.handleTouch(0x2a, 4, 0, this);
                        break;
                    } else {
                        targetPlayer.handleTouch(0x22, 0, 0, this);
                        break;
                    }
                }

                // The projectile lives only while it is inside the 128x160 view relative to the
                // camera. Once outside, it is removed and attackDone is cleared so another throw
                // is allowed.
                if (posX - GameEngine.cameraX <= 128 && posX - GameEngine.cameraX >= 0 && posY - GameEngine.cameraY <= 160 && posY - GameEngine.cameraY >= 0) {
                    break;
                }

                GameEngine.removeActor(this);
                attackDone = false;

                break;
            case 10: {
                if (frame == 0 && frameTicks == 0) {
                    GameEngine.playSoundOnce(28);
                }

                GameEngine.player.releaseAttached();

                if (wrapFrame()) {
                    spawn(0x22, 31, 8, 301);
                    spawned.hasKey = bonusType;
                    spawned.flags2 |= 0x10;
                    spawned.posX = GameEngine.player.posX;
                    spawned.posY = GameEngine.player.posY;
                    spawned.linkId = this.actorId;
                    GameEngine.addActor(spawned);
                    spawned = null;
                }
                break;
            }
            case 11:
                if (wrapFrame()) {
                    if (hasKey == 1) {
                        setState(0);
                        GameEngine.lastTimer = 27;
                        GameEngine.player.countF = 101;
                        GameEngine.player.setState(92);
                    } else {
                        setState(1);
                    }
                }
                break;
            case 13: {
                // The cycle is 14 frames long. Sound plays on frame 4, and from frame 4 onward a
                // player within 40 pixels in front is pushed 4 pixels per frame.
                if (frame % 14 == 4) {
                    GameEngine.playSound(10);
                }
                if (frame % 14 >= 4) {
                    if (facingLeft && GameEngine.player.posX > posX && GameEngine.player.posX < posX + 40) {
                        GameEngine.player.posX += 4;
                    } else if (!facingLeft && GameEngine.player.posX < posX && GameEngine.player.posX > posX - 40) {
                        GameEngine.player.posX -= 4;
                    }
                }

                if (rectsOverlap(hitBox, targetPlayer.bodyBox)) {
                    // Damage is dealt only on frame 4 of each cycle, so one overlap hits once per
                    // cycle rather than every frame.
                    if (frame % 14 == 4) {
                        if (GameEngine.player.state == 0x3c && GameEngine.player.facingLeft == facingLeft) {
                            targetPlayer.handleTouch(0x22, 0, 0, this);
                        } else {
                            targetPlayer.handleTouch(0x4, 4, 0, this);
                        }
                    }
                }

                if (wrapFrame()) {
                    setState(15);
                    fireState = 0;
                }
                break;
            }
            case 14: {
                if (frame == 0 && frameTicks == 0) {
                    GameEngine.playSoundOnce(27);
                }
                if (wrapFrame()) {
                    setState(0);
                    break;
                }
                break;
            }
            case 22:
                if (GameEngine.stageKinds[GameEngine.stageIndex] == 4) {
                    facingLeft = false;
                }
                if (hasKey == 2 || hasKey == 3) {
                    computeHitRect();

                    if ((flags2 & 0x80) == 0) {
                        if (rectsOverlap(bodyBox, targetPlayer.bodyBox)) {
                            GameEngine.autoWalk = false;

                            targetPlayer.setState(39);

                            break;
                        }

                        // While the player is in state 1 or 2, the catch box is widened by 10
                        // pixels on each side.
                        if (targetPlayer.state == 1 || targetPlayer.state == 2) {
                            int[] targetBounds = new int[4];

                            targetBounds[0] = targetPlayer.bodyBox[0] - 10;
                            targetBounds[1] = targetPlayer.bodyBox[1];
                            targetBounds[2] = targetPlayer.bodyBox[2] + 10;
                            targetBounds[3] = targetPlayer.bodyBox[3];

                            if (rectsOverlap(bodyBox, targetBounds)) {
                                GameEngine.autoWalk = false;
                                targetPlayer.setState(39);
                                break;
                            }
                        }
                    }
                    break;
                }
                break;
            case 15:
                if (wrapFrame()) {
                    setState(16);
                    counter = 0;
                    // After two hits the window doubles to 140 frames and hitCount restarts, so
                    // every third stun lasts longer.
                    if (hitCount < 2) {
                        counterLimit = 70;
                    } else {
                        hitCount = 0;
                        counterLimit = 140;
                    }
                }
                break;

            case 16: {
                // A hit counts only when the two face each other. Setting counter to counterLimit
                // ends the stun at the check below.
                if (rectsOverlap(bodyBox, targetPlayer.hitBox) && facingLeft == !targetPlayer.facingLeft) {
                    ++this.hitCount;
                    this.counter = this.counterLimit;

                    // Damage comes from a percentage table: the entry is divided by 100 with
                    // integer division, so entries below 100 deal no damage.
                    this.health -= damageTable[GameEngine.characterIndex] / 100;

                    if (this.health <= 0) {
                        this.setState(10);
                        this.velocityX = 0;
                        break;
                    }
                }

                ++this.counter;

                if (GameEngine.player.state == 0x6b) {
                    // A stale attachment is dropped, unless it is a kind-3 actor still in state 5.
                    if (this.attached == null || this.attached.kind == 3 && this.attached.state != 5) {
                        this.attached = null;
                    }

                    if (GameEngine.anyKeyHeld(65568)) {
                        // Turning around is tied to fixed world limits 541 and 640, so the dash
                        // stays in that span.
                        if (!this.facingLeft && this.posX <= 541) {
                            this.facingLeft = true;
                        }

                        if (this.facingLeft && this.posX >= 640) {
                            this.facingLeft = false;
                        }

                        this.setState(17);
                        this.velocityX = this.facingLeft ? 512 : -512;
                        break;
                    }
                }

                if (this.counter >= this.counterLimit) {
                    this.velocityX = 0;
                    this.setState(0);

                    if (GameEngine.player.state == 0x6b) {
                        GameEngine.player.setState(0x3e);
                    }

                    this.attached = null;
                }
                break;
            }

            case 17: {
                // The player is held 15 pixels behind this actor on the side it faces, every frame
                // of the dash.
                GameEngine.player.posX = posX + (GameEngine.player.facingLeft ? 15 : -15);
                if (attached != null) {
                    attached.posX = posX;
                }
                if (wrapFrame()) {
                    velocityX = 0;
                    if (!grabConfirmed) {
                        setState(16);
                        break;
                    }
                    GameEngine.lastTimer = 27;
                    GameEngine.player.countF = 100;
                    setState(18);
                    attached = null;
                    counter = 0;
                }
                break;
            }
            case 18: {
                ++counter;
                // After 300 frames, which assumes lastHitter was set earlier in this method, both
                // sides are released.
                if (counter > 300) {
                    GameEngine.lastHitter.setState(11);
                    GameEngine.player.setState(0x3e);
                }
                break;
            }
        }

        // grabConfirmed is static, and here it is cleared by any hasKey 1 actor at the end of
        // every update.
        if (hasKey == 1) {
            grabConfirmed = false;
        }
    }

    private void updateAnimState() {
        updateSensors();

        // This block applies only to the actor with id 340 in level 0. While it is alive and near,
        // an effect is shown, and the player's carried item is released when the player strays
        // more than 63 pixels away.
        if(actorId == 340 && GameEngine.stageIndex == 0) {
            if(health > 0 && Math.abs(posX - GameEngine.player.posX) < 160 && Math.abs(posY - GameEngine.player.posY) < 50)
                GameEngine.player.spawnEffectAt(0x05, (GameEngine.player.bodyBox[0] + GameEngine.player.bodyBox[2]) / 2, GameEngine.player.posY - 50);

            if(health > 0 && Math.abs(posX - GameEngine.player.posX) > 63 && GameEngine.player.attached != null) {
                GameEngine.player.releaseAttached();
            }

            if(health <= 0) {
                GameEngine.player.releaseAttached();
            }

            if(GameEngine.player.attached != null && GameEngine.player.attached.kind == 3 && GameEngine.player.attached.state == 5) {
                GameEngine.player.attached.posX = (GameEngine.player.bodyBox[0] + GameEngine.player.bodyBox[2]) / 2;
                GameEngine.player.attached.posY = GameEngine.player.posY - 50;
            }
        }

        switch (state) {
            case 0: {
                velocityX = 0;

                if (sensesTarget) {
                    if (aggressive) {
                        this.setState(4);
                    } else if (blocked) {
                        this.setState(3);
                    }
                }

                if (wrapFrame()) {
                    this.setState(0);

                }
                break;
            }
            case 1: {
                // The actor creeps up only while the player is in a ground state, facing the same
                // way (so the actor is behind), and targetDistance is below 128. Below 75 it winds
                // up instead.
                if (isGroundState(GameEngine.player.state) && targetDistance < 128 && facingLeft == GameEngine.player.facingLeft) {
                    if (targetDistance < 75) {
                        velocityX = 0;

                        if (wrapFrame()) {
                            this.setState(2);
                        }
                        break;
                    }
                    velocityX = !facingLeft ? -1280 : 1280;
                } else {
                    velocityX = 0;
                }
                break;
            }
            case 2: {
                if (wrapFrame()) {
                    this.setState(3);
                }
                break;
            }
            case 3: {
                velocityX = !facingLeft ? -1280 : 1280;

                if (sensesTarget) {
                    if (aggressive) {
                        this.setState(4);
                    }
                } else {
                    this.setState(0);
                }

                if (!blocked) {
                    this.setState(0);
                }
                break;
            }
            case 4: {
                velocityX = 0;

                if (wrapFrame()) {
                    // The pause between attacks is a random number of frames from
                    // GameEngine.random(5, 15).
                    counter = GameEngine.random(5, 15);
                    this.setState(5);
                }
                break;
            }
            case 5: {
                velocityX = 0;

                if (--counter <= 0) {
                    this.setState(6);
                }
                break;
            }
            case 6: {
                velocityX = 0;

                if (wrapFrame()) {
                    counter = 10;
                    this.setState(7);

                    break;
                }

                // A hit box with equal left and right edges is treated as empty, meaning no active
                // hit this frame.
                if (hitBox[0] != hitBox[2] && rectsOverlap(GameEngine.player.bodyBox, hitBox)) { // touch player
                    if (GameEngine.player.state == 0x3c && isTargetBehind()) {
                        GameEngine.player.handleTouch(0x22, 0, 0, this);
                    } else {
                        GameEngine.player.handleTouch(0x4, 0, 0, this);
                    }
                }
                break;
            }
            case 7: {
                velocityX = 0;

                if (--counter <= 0) {
                    if (aggressive) {
                        this.setState(4);
                    } else if (sensesTarget && blocked) {
                        this.setState(3);
                    }
                }
                break;
            }
            case 8: {
                velocityX = 0;

                if (wrapFrame()) {
                    // faceTarget followed by the flip leaves the actor facing away from its
                    // target.
                    faceTarget();
                    facingLeft = !facingLeft;
                    velocityX = 0;

                    if (health > 0) {
                        this.setState(7);
                    } else {
                        this.setState(9);
                    }
                }
                break;
            }
            case 9: {
                velocityX = 0;
                velocityY = 0;

                if (wrapFrame()) {
                    if (focusTarget == this) {
                        focusTarget = null;
                    }

                    setState(12);
                    flags2 &= ~0x10;
                }
                break;
            }
            case 12: {
                if (focusTarget == this) {
                    focusTarget = null;
                }

                health = 0;
                flags2 &= ~0x10;
                break;
            }
            case 15: {
                velocityX = velocityY = 0;

                int frontX = bodyBox[2];
                int footY = bodyBox[3];

                if (facingLeft) {
                    frontX = bodyBox[0];
                }

                // This is the ledge test in 12-pixel tiles. The tile below the front foot is solid
                // (12 or more) and the front column at foot and head is open, so the actor is
                // nudged 10 pixels onto it.
                boolean atLedge = GameEngine.tileAt(frontX / 12, footY / 12 + 1) >= 12 &&
                        GameEngine.tileAt(frontX / 12, footY / 12) < 12 &&
                        GameEngine.tileAt(frontX / 12, bodyBox[1] / 12) < 12;

                if (atLedge) {
                    posX += facingLeft ? -10 : 10;
                }

                if (wrapFrame()) {
                    this.setState(0);
                }

                break;
            }

            case 16: {
                fixedX = 0;
                velocityX = 0;

                if (wrapFrame()) {
                    faceTarget();
                    facingLeft = !facingLeft;
                    velocityX = 0;
                    health = 0;

                    setState(12);
                }
                break;

            }

            case 17:
            case 18: {
                if(wrapFrame()) {
                    health = 0;
                    GameEngine.incrementStat(0);

                    this.setState(12);
                }
                break;
            }
        }

        // The hit is processed after the state switch, so a state change made this frame is
        // already in effect.
        processHit(hitDamage[GameEngine.characterIndex]);
    }

    private void tryGrab() {
        switch (state) {
            case 0: {
                // The grab starts only from listed player states, and never right after states
                // 0x2a or 0x2d, so a just-released player is not caught again at once.
                if ((isJumpState(GameEngine.player.state) || GameEngine.player.state == 0x18 || GameEngine.player.state == 0x19 || GameEngine.player.state == 0x15 || GameEngine.player.state == 0x16 || GameEngine.player.state == 0x14) && rectsOverlap(GameEngine.player.bodyBox, bodyBox) && GameEngine.player.prevState != 0x2a && GameEngine.player.prevState != 0x2d) {
                    GameEngine.clearSelection();
                    GameEngine.player.posX = this.posX;
                    GameEngine.player.posY = this.posY;
                    GameEngine.player.velocityX = GameEngine.player.velocityY = 0;
                    // baseVelY is reused as a mode flag here: 1 selects state 0x28 instead of
                    // 0x2a.
                    GameEngine.player.setState(baseVelY == 1 ? 0x28 : 0x2a);
                    GameEngine.playSoundOnce(16);
                }
                if (this.baseVelY == 1 && rectsOverlap(GameEngine.player.bodyBox, bodyBox)) {
                    diving = true;

                    if (target == null) {
                        // A linkId of -1 means there is no link. The target is looked up once,
                        // then cached.
                        if (linkId != -1) {
                            target = GameEngine.findActor(linkId);
                        }
                    }
                }

                break;
            }
        }
    }

    public int cachedId = -1;
    private static boolean attackMode;
    public static int frameLimit;
    public static int liftCounter;

    /**
     * Reacts to the player touching this trigger, depending on its state.
     */
    private void updateInteraction() {
            Actor player = GameEngine.player;

            switch (state) {

                case 25:
                    if (rectsOverlap(player.bodyBox, bodyBox)) {
                        if (linkId != -1) {
                            Actor sibling = GameEngine.findActor(linkId);
                            if (sibling != null) {
                                if (sibling.kind == 36 && sibling.limit != 1) {
                                    // release the camera edge held by the linked barrier
                                    if (sibling.limit == 10 && sibling.bodyBox[0] == GameEngine.clampLeft) {
                                        GameEngine.clampLeft = 0;
                                    } else if (sibling.limit == 11 && sibling.bodyBox[2] == GameEngine.clampRight) {
                                        GameEngine.clampRight = 0;
                                    } else if (sibling.limit == 12 && sibling.bodyBox[1] == GameEngine.clampTop) {
                                        GameEngine.clampTop = 0;
                                    } else if (sibling.limit == 13 && sibling.bodyBox[3] == GameEngine.clampBottom) {
                                        GameEngine.clampBottom = 0;
                                    }
                                    if (GameEngine.focusActor != null) {
                                        GameEngine.focusActor = null;
                                    }
                                    // The linked barrier is removed before this trigger, so both
                                    // disappear on the same touch.
                                    GameEngine.removeActor(sibling);
                                }
                            }
                        }
                        GameEngine.removeActor(this);
                    }
                    break;

                    default:
                        break;

                case 5:
                    if (rectsOverlap(bodyBox, GameEngine.player.bodyBox) &&
                            (GameEngine.anyKeyHeld(16388) || GameEngine.isKeyPressed(16388) ||
                                    (GameEngine.player.facingLeft ? GameEngine.anyKeyHeld(2) : GameEngine.anyKeyHeld(8)))) {
                        player.setState(21);
                    }
                    break;

                case 12:
                    if (rectsOverlap(bodyBox, player.bodyBox)) {
                        GameEngine.setEventFlag(limit, false);
                        GameEngine.removeActor(this);
                    }
                    break;


                case 20:
                    if (GameEngine.interactionEnabled) {
                        // The trigger stays inactive while the stage is below the character's saved
                        // stage (save byte 11 + characterIndex), so a replayed stage skips it.
                        if (GameEngine.stageIndex < GameEngine.readByte(GameEngine.saveBuffer, 11 + GameEngine.characterIndex)) break;
                        computeHitRect();
                        if (rectsOverlap(player.bodyBox, bodyBox) && GameEngine.lockCounter == 0) {
                            // A trigger keyed to 16388 fires only while the player is in state 4
                            // or 90.
                            if (baseVelX == 16388) {
                                if (player.state != 4 && player.state != 90) break;
                            }
                            if (GameEngine.openDialog(0, 4 + GameEngine.stageIndex, limit, -1)) {
                                GameEngine.setScreen(21);
                                GameEngine.confirmKey = baseVelX;
                            }
                            // The trigger is removed even when openDialog refuses, so it never
                            // fires twice.
                            GameEngine.removeActor(this);
                        }
                    }
                    break;


                case 21:
                    if (rectsOverlap(player.bodyBox, bodyBox) && GameEngine.lockCounter == 0) {
                        if (GameEngine.openDialog(2, 4 + GameEngine.stageIndex, limit, extraId)) {
                            GameEngine.setScreen(21);
                        }
                        // Flag 32 is set before removal so that it is recorded on the removed
                        // actor.
                        flags2 |= 32;
                        GameEngine.removeActor(this);
                    }
                    break;

                case 30:
                    if (!rectsOverlap(GameEngine.player.bodyBox, bodyBox)) {
                        break;
                    }
                    if (GameEngine.player.state == 47 || GameEngine.player.state == 67 || GameEngine.player.state == 68 || GameEngine.player.state == 69 || GameEngine.player.state == 70 || GameEngine.player.state == 71) {
                        // While the player is in one of these states, a carried actor of kind 3 in
                        // state 29 is created if none is held. It is kept 41 units above the
                        // player.
                        if (!attackMode && (GameEngine.player.attached == null || GameEngine.player.attached.kind != 3 || GameEngine.player.attached.state != 29)) {
                            GameEngine.player.spawnAttached(3, 3, 29, 302);
                        }
                        if (GameEngine.player.attached != null) {
                            GameEngine.player.attached.posY = GameEngine.player.posY - 41;
                            GameEngine.player.attached.posX = GameEngine.player.posX + 0;
                            GameEngine.player.attached.facingLeft = false;
                        }
                        if (GameEngine.player.attached != null && attackMode) {
                            GameEngine.player.releaseAttached();
                        }
                        if (target == null && linkId != -1) {
                            target = GameEngine.findActor(linkId);
                        }
                        // hasLight and targetX/targetY are static and shared by all actors. When
                        // no linked actor is found, targetX/targetY fall back to 0,0.
                        hasLight = true;
                        if (target == null) {
                            targetX = 0;
                            targetY = 0;
                        } else {
                            targetX = target.posX;
                            targetY = target.posY;
                        }
                    } else {
                        // Outside those states, the carried actor is dropped unless the player is
                        // in state 106.
                        if (GameEngine.player.attached == null || GameEngine.player.state == 106) {
                            break;
                        }
                        GameEngine.player.releaseAttached();
                    }
                    break;

                case 28:
                    if (!rectsOverlap(GameEngine.player.bodyBox, bodyBox)) break;
                    if (GameEngine.player.state == 47 || GameEngine.player.state == 67 || GameEngine.player.state == 68 || GameEngine.player.state == 69 || GameEngine.player.state == 70 || GameEngine.player.state == 71 || GameEngine.player.state == 48) {
                        break;
                    }
                    attackMode = false;
                    if (target == null && linkId != -1) {
                        target = GameEngine.findActor(linkId);
                    }
                    GameEngine.player.posX = posX;
                    GameEngine.player.posY = posY;
                    if (target != null) {
                        GameEngine.player.accelY = 0;
                        GameEngine.player.posX = target.posX;
                        GameEngine.player.posY = target.posY + 3;
                        GameEngine.player.facingLeft = !target.facingLeft;
                    }
                    if (target == null || target.hitCount == 0) {
                        // The player is launched at 1280 horizontally the way it now faces (away
                        // from the way a target faces), and 664 vertically.
                        GameEngine.player.velocityX = GameEngine.player.facingLeft ? -1280 : 1280;
                        GameEngine.player.velocityY = 664;
                        GameEngine.player.setState(47);
                    } else {
                        GameEngine.player.velocityX = target.facingLeft == false ? -1280 : 1280;
                        GameEngine.player.velocityY = 664;
                        GameEngine.player.setState(67);
                        liftCounter = 0;
                        GameEngine.player.spawnAttached(3, 3, 39, 302);
                        GameEngine.player.attached.posY = GameEngine.player.posY - 41;
                        // The carried actor sits 20 units ahead of the player on its facing side
                        // and 41 units above.
                        GameEngine.player.attached.posX = GameEngine.player.posX + (GameEngine.player.facingLeft ? -20 : 20);
                        GameEngine.player.attached.facingLeft = false;
                    }
                    break;

                case 35:
                    if (rectsOverlap(bodyBox, player.bodyBox)) {
                        GameEngine.setEventFlag(limit, false);
                        if (linkId != -1) {
                            Actor linkedActor = GameEngine.findActor(linkId);
                            if (linkedActor != null && linkedActor.kind == TYPE_JAN && linkedActor.state == 22) {
                                linkedActor.flags2 |= 0x10;
                                linkedActor.setState(8);
                            }
                        }
                        GameEngine.sideFlag = false;
                        GameEngine.eventFinished = true;
                        throwCount = 0;
                        GameEngine.removeActor(this);
                        return;
                    }
                    break;

                case 40:
                    if (rectsOverlap(bodyBox, player.bodyBox)) {
                        bossMode = true;
                        if (linkId != -1) {
                            bonusType = linkId;
                        }
                        GameEngine.removeActor(this);
                    }
                    break;

                case 41:
                    if (rectsOverlap(bodyBox, player.bodyBox) && linkId != -1) {
                        Actor sibling = GameEngine.findActor(linkId);
                        if (sibling != null && sibling.kind == TYPE_JAN) {
                            // This trigger also stays, so minX and maxX are reassigned while the
                            // player overlaps it.
                            minX = baseVelX;
                            maxX = baseVelY;
                        }
                    }
                    break;

                case 32:
                    if (rectsOverlap(bodyBox, player.bodyBox)) {
                        if (linkId != -1) {
                            Actor target = GameEngine.findActor(linkId);
                            if (target != null) {
                                if (target.kind == 19) {
                                    if (target.state == 0) {
                                        target.flags2 |= 0x10;
                                        target.setState(1);
                                    }
                                }
                            }
                        }
                        GameEngine.removeActor(this);
                    }
                    break;

                case 34:
                    if (rectsOverlap(bodyBox, player.bodyBox)) {
                        // This trigger is not removed, so it updates sideFlag and the linked actor
                        // on every tick of overlap.
                        GameEngine.sideFlag = player.facingLeft;
                        if (linkId != -1) {
                            Actor target = GameEngine.findActor(linkId);
                            if (target != null && target.kind == TYPE_JAN) {
                                if (player.facingLeft == false) {
                                    target.flags2 |= 0x80;
                                } else {
                                    // This mask clears only bit 0x80 and leaves the other flags
                                    // set.
                                    target.flags2 &= 0xffffff7f;
                                    target.setState(22);
                                }
                            }
                        }
                    }
                    break;

                case 36:
                    if (rectsOverlap(bodyBox, player.bodyBox)) {
                        GameEngine.setEventFlag(limit, false);
                        if (linkId != -1) {
                            Actor target = GameEngine.findActor(linkId);
                            if (target != null && target.kind == TYPE_JAN) {
                                target.flags2 &= 0xffffff7f;
                                target.setState(22);
                            }
                        }

                        GameEngine.sideFlag = true;
                        if (GameEngine.player.kind != 53) {
                            GameEngine.player.kind = 53;
                        }
                        GameEngine.removeActor(this);
                    }
                    break;

                case 39 :
                    if (rectsOverlap(bodyBox, player.bodyBox) != true) break;
                    GameEngine.sideFlag = false;
                    if (linkId != -1) {
                        Actor linkedActor = GameEngine.findActor(linkId);
                        if (linkedActor != null && linkedActor.kind == TYPE_JAN) {
                            linkedActor.flags2 &= 0xFFFFFF7F;
                            linkedActor.setState(22);
                            linkedActor.facingLeft = !GameEngine.partnerActor.facingLeft;
                        }
                    }
                    GameEngine.removeActor(this);
                    break;

                case 37:
                    if (rectsOverlap(bodyBox, player.bodyBox)) {
                        if (linkId != -1) {
                            Actor target = GameEngine.findActor(linkId);
                            if (target != null && target.kind == TYPE_JAN) {
                                target.flags2 &= 0xffffff7f;
                                target.setState(19);
                                target.facingLeft = true;
                            }
                        }
                        GameEngine.removeActor(this);
                    }
                    break;

                case 38:
                    if (rectsOverlap(bodyBox, player.bodyBox)) {
                        if (linkId != -1) {
                            Actor target = GameEngine.findActor(linkId);
                            if (target != null && target.kind == TYPE_JAN) {
                                target.flags2 &= 0xffffff7f;
                                target.setState(21);
                                target.facingLeft = true;
                            }
                        }
                        GameEngine.removeActor(this);
                    }
                    break;
            }
        }


    /**
     * Checks traps and grab points against the player.
     * States 4 and 5 touch the player periodically; state 5 also spawns a child once
     * counter2 reaches limit. States 6 and 7 catch the player; any other state is a
     * ledge the player can hang from.
     */
    private void updateDetection() {
        // baseVelY counts ticks since the last touch in states 4 and 5. Because it resets to 0 on
        // each hit, an overlapping player is touched at most once every frameLimit + 1 ticks.
        baseVelY++;

        Actor player = GameEngine.player;

        switch(this.state) {

            case 6:
            case 7:
                if (target == null && linkId > 0) {
                    target = GameEngine.findActor(linkId);
                }
                // counter is 0 only while the trap is armed. Any other value, positive while
                // holding or negative after a release, moves one step per tick.
                if (counter != 0) {
                    counter++;
                }

                if (player.posY < bodyBox[3]
                        && isJumpState(player.state)
                        && rectsOverlap(player.bodyBox, bodyBox)
                        && counter == 0) {
                    player.posX = posX;
                    player.posY = posY;
                    player.velocityY = 0;
                    player.velocityX = 0;

                    if (target != null) {
                        player.facingLeft = target.posX - posX < 0;
                    }

                    counter = 1;
                    // The player state is picked at random from this range unless the player is
                    // already in state 100 or 101. In that case the mapping is fixed: 100 becomes
                    // 99 and 101 becomes 98.
                    int heldState = GameEngine.random(98, 100);
                    if (player.state == 100) {
                        heldState = 99;
                    } else if (player.state == 101) {
                        heldState = 98;
                    }

                    player.setState(heldState);
                    // The trap stores itself as the player's target so that other code can tell
                    // which trap holds the player.
                    player.target = this;

                }

                // A caught player is released once counter passes limit while still in state 98 or
                // 99; resetting to -15 makes counter count back up to 0, so the trap cannot catch
                // again for 15 ticks. For example, with limit 40 the hold lasts about 40 ticks and
                // is followed by a 15-tick pause.
                if (counter > limit && (player.state == 98 || player.state == 99)) {
                    counter = -15;
                    player.setState(24);
                }

                break;

            case 4:
                if (wrapFrame()) {
                    counter2 = 0;
                    setState(5);
                }
                if (baseVelY > frameLimit && rectsOverlap(player.bodyBox, bodyBox)) {
                    baseVelY = 0;
                    player.handleTouch(42, 4, 0, this);
                }
                break;
            case 5:
                if (counter2 < limit) {
                    counter2++;
                    // Once the bottom edge reaches hitCount, counter2 jumps past limit. It then
                    // never equals limit, so no more children spawn and the count stops rising.
                    if (bodyBox[3] >= hitCount) {
                        counter2 = limit + 1;
                    }
                    if (counter2 == limit) {
                        spawn(12, 11, 4, 100);
                        // The child starts at this actor's bottom edge and inherits limit,
                        // baseVelX and hitCount. Each child therefore repeats the same step lower
                        // down until a bottom edge reaches hitCount.
                        spawned.posY = bodyBox[3];
                        spawned.flags2 |= 0x10;
                        spawned.limit = limit;
                        spawned.baseVelX = baseVelX;
                        spawned.hitCount = hitCount;
                        GameEngine.addActor(spawned);
                        // spawned is a shared static handoff from spawn. It is cleared here
                        // so the next caller cannot reuse the same instance.
                        spawned = null;
                    }
                }
                if (baseVelY > frameLimit && rectsOverlap(player.bodyBox, bodyBox)) {
                    baseVelY = 0;
                    player.handleTouch(42, 4, 0, this);
                }
                break;

            default:
                if (isJumpState(player.state)
                        && rectsOverlap(player.bodyBox, bodyBox)
                        && player.target != this
                        && (flags2 & 0x100) == 0) {
                    // The player's position is converted to 12-unit cells. The grab only happens
                    // when the cell two rows below the player holds a value under 12.
                    if(GameEngine.tileAt(player.posX / 12,player.posY / 12 + 2) < 12) {

                        player.setTarget(this);
                        player.setState(81);
                        GameEngine.clearInput();
                        // The player is centred on the ledge horizontally. When hasKey is 1 the
                        // player does not slide down, because vertical speed is 0 instead of 768.
                        player.posX  = (bodyBox[0] + bodyBox[2]) / 2;
                        player.accelX = 0;
                        player.accelY = 0;
                        player.velocityX = 0;
                        player.velocityY = hasKey == 1 ? 0 : 768;
                    }

                }


                // While the player hangs here, touching hitBox drops the player 12 units into
                // state 24. Leaving bounds only detaches the player.
                if (player.target == this) {
                    if (rectsOverlap(player.bodyBox, hitBox)) {
                        player.countF = 101;
                        player.setTarget(null);
                        player.posY += 12;
                        player.setState(24);
                    }
                    if (!rectsOverlap(player.bodyBox, bodyBox)) {
                        player.countF = 101;
                        player.setTarget(null);
                    }
                    // counter2 == -1 marks a pending one-shot spawn. Setting it to 0 first keeps
                    // the child from spawning again on later ticks.
                    if (hasKey == 1 && counter2 == -1) {
                        counter2 = 0;
                        spawn(12, 11, 4, 100);
                        spawned.flags2 |= 0x10;
                        spawned.limit = limit;
                        spawned.baseVelX = baseVelX;
                        spawned.hitCount = bodyBox[3];
                        GameEngine.addActor(spawned);
                        spawned = null;

                    }
                }


                break;
        }



    }


    /**
     * Advances the state of actors of kind 19 and 48.
     */
    private void updateBehavior() {
        switch (kind) {
            case 44:
                break;
            case 46:
                break;

            case 48:
                switch (state) {
                    case 1:
                    case 2:
                    case 3:
                        if (wrapFrame()) {
                            // State 1 moves on to 3 and state 2 falls back to 0 when their
                            // animation wraps. State 3 keeps looping.
                            if (state == 2) {
                                setState(0);
                            } else if (state == 1) {
                                setState(3);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                switch (state) {
                    case 1:
                        // Activation spreads to a linked kind 19 actor still in state 0, so a
                        // chain of them fires one link per tick.
                        if (linkId != -1) {
                            Actor linkedActor = GameEngine.findActor(linkId);
                            if (linkedActor != null && linkedActor.kind == 19 && linkedActor.state == 0) {
                                linkedActor.flags2 |= 16;
                                linkedActor.setState(1);
                            }
                        }
                        // limit counts down to -1 before state 2. A limit of 3 gives four ticks in
                        // state 1.
                        limit--;
                        if (limit < 0) {
                            setState(2);
                        }
                        break;
                    case 2:
                        if (rectsOverlap(GameEngine.player.bodyBox, bodyBox)) {
                            // With hasKey 0 every overlap hurts the player. Otherwise the touch
                            // fires once when limit <= 0, and setting limit to 1 blocks repeats
                            // because state 2 never lowers it.
                            if (hasKey == 0) {
                                GameEngine.player.handleTouch(42, 93, 0, this);
                            } else if (limit <= 0) {
                                limit = 1;
                                GameEngine.player.handleTouch(4, 0, 0, this);
                            }
                        }
                        if (!wrapFrame()) break;
                        // Bit 16 is cleared when the state-2 animation ends.
                        flags2 &= 0xffffffef;
                        setState(3);
                        break;
                    case 0:
                        break;
                    case 5:
                        if (GameEngine.stageIndex != 3) {
                            setState(6);
                            // The hold time is 25 ticks plus a random extra from 0 to 8.
                            limit = 25 + GameEngine.random(0, 8);
                            spawnAttached(3, 3, 44, 302);
                            attached.posX = posX;
                            attached.posY = posY - 50;
                        }
                        break;
                    case 6:
                        limit--;
                        if (limit >= 0) break;
                        // The attached actor is dropped once the countdown passes 0.
                        attached = null;
                        setState(7);
                        break;
                    case 7: {
                        Actor linkedActor = GameEngine.findActor(linkId);
                        if (linkedActor != null && linkedActor.counter <= 0 && rectsOverlap(GameEngine.player.bodyBox, bodyBox)) {
                            // Setting the linked actor's counter to 1 lets only one actor sharing
                            // that link touch the player until the counter drops back to 0 or
                            // below.
                            linkedActor.counter = 1;
                            GameEngine.player.handleTouch(4, 0, 0, this);
                        }
                        if (state == 7) {
                            if (!wrapFrame()) break;
                            setState(8);
                            limit = 5;
                        } else {
                            limit--;
                            if (limit >= 0) break;
                            GameEngine.removeActor(this);
                        }
                        break;
                    }
                    case 3:
                    case 4:
                        // The player is stopped only when walking into this actor from outside its
                        // edge while facing it. Any nonzero hasKey, or player state 39, lets the
                        // player pass.
                        if (hasKey != 0 || !rectsOverlap(GameEngine.player.bodyBox, bodyBox) || GameEngine.player.state == 39 || (bodyBox[0] < GameEngine.player.bodyBox[0] && GameEngine.player.facingLeft == false) || (bodyBox[2] > GameEngine.player.bodyBox[2] && GameEngine.player.facingLeft == true)) break;
                        GameEngine.player.setState(0);
                        GameEngine.player.velocityX = 0;
                        GameEngine.clearInput();
                        break;
                    case 8:
                        limit--;
                        if (limit >= 0) break;
                        GameEngine.removeActor(this);
                        break;
                    default:
                        break;
                }
                break;
        }

    }

    /**
     * Lets the player stand on, hang from or bump into this moving platform.
     */
    private void attachToCarrier() {
        Actor player = GameEngine.player;
        if (player.state == 28 || player.state == 30) {
            // A hanging player in state 28 or 30 is only carried while still on the side of the
            // platform it grabbed.
            if (carryingPlayer && ( (!player.facingLeft && player.posX < posX) || (player.facingLeft && player.posX > posX)) ) {
                player.velocityX += velocityX;
                player.velocityY = velocityY;
                player.posY = bodyBox[1] + 1;
            }

        } else {
            computeHitRect();
            player.computeHitRect();
            int[] probe;
            // carryingPlayer means the player is already attached. While it is false, only one of
            // feet, ledge grab or body contact is applied, in that priority.
            if (!carryingPlayer) {
                boolean onFeet = false;
                boolean grabsEdge = false;
                boolean bodyContact = false;
                // strip at the player's feet
                probe = new int[]{player.bodyBox[0], player.bodyBox[3] - 20, player.bodyBox[2], player.bodyBox[3]};
                if (rectsOverlap(probe, bodyBox) && bodyBox[1] >= probe[1] && bodyBox[1] <= probe[3]) {
                    onFeet = true;
                }

                if (!onFeet) {
                    // widened area above the feet, used for grabbing the edge
                    probe = new int[]{player.bodyBox[0] - 6, player.bodyBox[1] - 20, player.bodyBox[2] + 6, player.bodyBox[3] - 20};
                    if ((player.velocityX != 0 || isJumpState(player.state)) && rectsOverlap(probe, bodyBox) && bodyBox[1] >= probe[1] && bodyBox[1] <= probe[3]) {
                        if (!player.facingLeft && player.posX < bodyBox[0] || player.facingLeft && player.posX > bodyBox[2]) {
                            grabsEdge = true;
                        }
                    }
                }

                if (!onFeet && !grabsEdge && rectsOverlap(player.bodyBox, bodyBox)) {
                    bodyContact = true;
                }

                if (onFeet) {
                    // This condition cancels the attach entirely, so carryingPlayer stays false and
                    // the check repeats next tick.
                    if (player.isAirborne() && player.isGrounded() && player.health <= 0) {
                        return;
                    }

                    carryingPlayer = true;
                    player.carrier = this;
                    if (player.velocityY != 0) {
                        player.setState(27);
                    }

                    player.posY = bodyBox[1] + 1;
                    player.velocityX += velocityX;
                    player.velocityY = velocityY;
                } else if (grabsEdge) {
                    if (player.isAirborne() && player.isGrounded() && player.health <= 0) {
                        return;
                    }

                    carryingPlayer = true;
                    player.carrier = this;
                    player.setState(28);
                    if (player.facingLeft) {
                        player.posX = bodyBox[2];
                    } else {
                        player.posX = bodyBox[0];
                    }

                    player.posY = bodyBox[1];
                    player.accelX = 0;
                    player.accelY = 0;
                    player.velocityX = velocityX;
                    player.velocityY = 0;
                } else if (bodyContact) {
                    // For body contact, a platform that is not moving down pushes the player to
                    // one unit below its bottom edge. A descending platform instead pushes the
                    // player out sideways, and only when the player faces into its motion.
                    if (velocityY <= 0) {
                        player.velocityY = 0;
                        // Adding the gap between posY and the box top keeps the player's top edge,
                        // rather than its anchor, one unit under the platform.
                        player.posY = bodyBox[3] + (player.posY - player.bodyBox[1]) + 1;
                    } else {
                        if (!player.facingLeft && velocityX > 0) {
                            player.posX = bodyBox[0] - (player.bodyBox[2] - player.posX) - 1;
                            player.accelX = 0;
                            player.velocityX = 0;
                        } else if (player.facingLeft && velocityX < 0) {
                            player.posX = bodyBox[2] + (player.posX - player.bodyBox[0]) + 1;
                            player.accelX = 0;
                            player.velocityX = 0;
                        }
                    }
                }
            } else if (!rectsOverlap(player.bodyBox, bodyBox)) {
                carryingPlayer = false;
                if (player.carrier == this) {
                    player.carrier = null;
                }
            } else {
                if (player.carrier == null) {
                    player.carrier = this;
                    if (player.velocityY > 0) {
                        player.setState(27);
                    }
                }

                if (player.state == 25) {
                    player.setState(27);
                }

                // While attached, the player's feet are pinned one unit below the platform top on
                // every tick.
                player.posY = bodyBox[1] + 1;

                if(!isDirectionFlipped()) {
                    player.velocityX += velocityX;
                } else {
                    player.velocityX = velocityX;
                }

                player.velocityY = velocityY;
            }
        }
    }

    /**
     * Moves this platform along its path while the player is on it and carries the player.
     * hasKey selects the path: 0 and 2 move horizontally between baseVelX and baseVelY,
     * 4 moves up and then right, anything else moves vertically.
     */
    private void updatePlatform() {


        computeHitRect();

        if (hasKey == 2 || hasKey == 3 || hasKey == 4) {
            if (rectsOverlap(GameEngine.player.bodyBox, hitBox)
                    && GameEngine.player.posY >= bodyBox[1] && GameEngine.player.posY <= bodyBox[3]
                    && GameEngine.player.state != 30) {
                countG = 1;
                // Pressing this key while on the platform sets the shared comboCount to -1.
                if (GameEngine.isKeyPressed(65568)) {
                    comboCount = -1;
                }
            } else {
                countG = 0;
            }
        }



        Actor player = GameEngine.player;

        player.computeHitRect();

        if (hasKey == 4) {
            // With hasKey 4, the player is kept inside the platform's horizontal edges only while
            // riding it and while posX <= cooldown.
            aligned = (player.carrier == this && posX <= cooldown);
            if (aligned) {
                if (player.bodyBox[0] < bodyBox[0]) {
                    // The player is pulled back so that half its width sits inside the edge. A
                    // player 20 wide is placed at bodyBox[0] + 10.
                    player.posX = bodyBox[0] + (player.bodyBox[2] - player.bodyBox[0] >> 1);
                }
                if (player.bodyBox[2] > bodyBox[2]) {
                    player.posX = bodyBox[2] - (player.bodyBox[2] - player.bodyBox[0] >> 1);
                }
            }
        } else {
            if (player.carrier == this && (velocityX != 0 || velocityY != 0)) {
                aligned = true;
                if (player.bodyBox[0] < bodyBox[0]) {
                    player.posX = bodyBox[0] + (player.bodyBox[2] - player.bodyBox[0] >> 1);
                }
                if (player.bodyBox[2] > bodyBox[2]) {
                    player.posX = bodyBox[2] - (player.bodyBox[2] - player.bodyBox[0] >> 1);
                }
            }
            if (player.carrier == this && velocityX == 0 && velocityY == 0) {
                aligned = false;
            }
        }






        // The platform moves only while countG says the player is on it and not hanging in state
        // 28. Otherwise it stops and returns to state 0.
        if (countG != 0 && player.state != 28) {

            // hasKey 4 first waits limit ticks while posY >= baseVelX and then rises at hitCount.
            // Once posX <= cooldown, it waits until counter2 reaches twice limit and then moves
            // right. With limit 30, that gives 30 ticks before rising and 30 more before moving
            // right.
            if (hasKey == 4) {
                if (posY >= baseVelX) {
                    if (counter2 >= limit) {
                        velocityY = -hitCount;
                        counter2 = limit;
                    } else {
                        counter2++;
                        velocityY = 0;
                    }
                } else {
                    velocityY = 0;
                }

                if (posX <= cooldown) {
                    if (counter2 < (limit << 1)) {
                        counter2++;
                        velocityX = 0;
                    } else {
                        velocityX = hitCount;
                        counter2 = limit << 1;
                    }
                } else {
                    velocityX = 0;
                }

            } else if (hasKey == 0 || hasKey == 2) {
                velocityX = hitCount;
                if ((velocityX < 0 && posX <= baseVelX) || (velocityX > 0 && posX >= baseVelY) || (velocityX == 0 && counter2 > 0)) {
                    if (counter2 < limit) {
                        counter2++;
                        velocityX = 0;
                    } else {
                        counter2 = 0;
                        hitCount *= -1;
                        velocityX = hitCount;
                    }
                }
            } else {
                velocityY = hitCount;
                if ((velocityY < 0 && posY <= baseVelX) || (velocityY > 0 && posY >= baseVelY) || (velocityY == 0 && counter2 > 0)) {
                    if (counter2 < limit) {
                        counter2++;
                        velocityY = 0;
                    } else {
                        counter2 = 0;
                        hitCount *= -1;
                        velocityY = hitCount;
                    }

                }
            }

            setState(1);
        } else {
            velocityX = 0;
            velocityY = 0;
            setState(0);
        }
        // The carry step runs after the velocity is chosen, so the player receives this tick's
        // platform velocity.
        attachToCarrier();
    }

    /// Current logic state.
    public int state = -1;
    /** Animation frame counter */
    public int frame;
    public int frameTicks;
    /// Collision bounds [x1, y1, x2, y2]
    public int[] bodyBox;
    /// Attack rectangle [x1, y1, x2, y2]
    public int[] hitBox;
    /// Visibility rectangle [x1, y1, x2, y2]
    public int[] visibleBox;
    public boolean active2;
    /// Target actor reference
    public Actor target;
    public int velocityX;
    public int velocityX2;
    public int velocityY2;
    /** Direction flag */
    public boolean facingLeft;
    public int attackKind;
    public int mode;
    /// Linked object ID
    private int linkId;
    public static boolean paused = false;
    boolean active3;
    public static boolean frozen;
    /// Maximum screen distance at which this actor is still processed
    public int distanceLimit = 1;
    public int action = 0;

    /**
    * Returns the actor's box in world coordinates; for kinds 36, 37, 9, for kind 35 outside
    * states 20/21 and for kind 34 outside states 8/16 the stored bodyBox is returned untouched
    * and may be null.
    */
    public final int[] computeHitRect() {

        if (kind == 36 || (kind == 35 && state != 20 && state != 21)
                || (kind == 34 && state != 8 && state != 16) || kind == 37 || kind == 9) {
            return bodyBox;
        } else if (kind == 3) {
            // With hasKey 1, kind 3 keeps bodyBox relative to its position and returns a fresh
            // world-space copy, so the stored array is never shifted.
            if (hasKey == 1 && bodyBox != null) {
                return new int[] {
                        bodyBox[0] + posX, bodyBox[1] + posY,
                        bodyBox[2] + posX, bodyBox[3] + posY
                };
            }
            return bodyBox;
        } else {

            this.active2=false;

            // The three rects are allocated together on first use, so later code may index hitBox
            // and visibleBox whenever bodyBox is non-null.
            if (bodyBox == null) {
                bodyBox = new int[4];
                hitBox = new int[4];
                visibleBox = new int[4];
            }

            // Fill rect with stage-dependent collision box dimensions
            if (frames != null) {
                // Negative frameTicks selects a lookup that ignores the frame; state takes priority
                // over frame in that case.
                if (frameTicks >= 0) {
                    frames.fillFrameRect(bodyBox, this.state, frame, 0, flags2, 0, 0);
                } 
                else if (state >= 0) {
                    frames.fillAnimRect(bodyBox, this.state);
                } 
                else if (frame >= 0) {
                    frames.fillRect(bodyBox, this.frame, 0, flags2, 0, 0);
                }

                if (frameTicks >= 0) {
                    frames.fillFrameRect(hitBox, this.state, frame, 1, flags2, 0, 0);
                } else {
                    frames.fillRect(hitBox, this.state, 1, flags2, 0, 0);
                }

                if (kind == 12 && attackKind != -1 && this.state != 7 && this.state != 6) {
                    if (this.state == 0 || this.state == 1) {
                        hitBox[0] = bodyBox[0];
                        hitBox[1] = 0 + bodyBox[3] * 2;
                        hitBox[2] = bodyBox[2];
                        hitBox[3] = hitBox[1] + 10;
                        // The bottom edge is doubled only after hitBox has read the original
                        // value, so the attack strip sits below the stretched body, e.g. bottom 15
                        // gives a strip from 30 to 40.
                        bodyBox[3] *= 2;
                        visibleBox[0] = bodyBox[0];
                        visibleBox[1] = bodyBox[1];
                        visibleBox[2] = bodyBox[2];
                        visibleBox[3] = bodyBox[3];
                    } else {
                        hitBox[0] = bodyBox[0];
                        hitBox[1] = bodyBox[3] * 2;
                        hitBox[2] = bodyBox[2];
                        hitBox[3] = this.hitBox[1] + 10;
                        bodyBox[3] *= 2;
                        visibleBox[0] = bodyBox[0];
                        visibleBox[1] = bodyBox[1];
                        visibleBox[2] = bodyBox[2];
                        visibleBox[3] = bodyBox[3];
                    }
                } else if (kind == 60 && action != 0) {
                    // A box of about plus or minus 2^28 makes the actor count as visible wherever
                    // the view is.
                    visibleBox[0] = visibleBox[1] = -268435455;
                    visibleBox[2] = visibleBox[3] = 268435455;
                } else {
                    if (frameTicks >= 0) {
                        for (int i = 0; i < 4; i++) {
                            visibleBox[i] = bodyBox[i];
                        }
                    } else {
                        for (int i = 0; i < 4; i++) {
                            visibleBox[i] = bodyBox[i];
                        }
                    }

                    // empty box: fall back to a default visibility area
                    if (visibleBox[0] == 0 && visibleBox[1] == 0 && visibleBox[2] == 0 && visibleBox[3] == 0) {
                        visibleBox[0] = -20;
                        visibleBox[1] = -60;
                        visibleBox[2] = 20;
                        visibleBox[3] = 10;
                    }
                }
            } else {
                // No frames: the rects are emptied, so each call gives the empty box at the
                // position that the first call gave.
                for (int i = 0; i < 4; i++) {
                    bodyBox[i] = hitBox[i] = visibleBox[i] = 0;
                }
            }
            // Frame rects are relative to the actor; every branch that reaches here gets shifted
            // by the position, which is why the fill must happen each call before adding
            // posX/posY.
            bodyBox[0] += posX;
            bodyBox[1] += posY;
            bodyBox[2] += posX;
            bodyBox[3] += posY;

            hitBox[0] += posX;
            hitBox[1] += posY;
            hitBox[2] += posX;
            hitBox[3] += posY;

            visibleBox[0] += posX;
            visibleBox[1] += posY;
            visibleBox[2] += posX;
            visibleBox[3] += posY;
            return bodyBox;
        }
    }

    private static void logRect(String name, int[] rect) {
        try {
        System.out.println(name + " LEFT: " + rect[0]);
        System.out.println(name + " TOP: " + rect[1]);
        System.out.println(name + " Right: " + rect[2]);
        System.out.println(name + " BOTTOM: " + rect[3]);
        } catch (Exception e) {
        }
    }

    /**
    * Edges are inclusive; a rect collapsed to a single point never overlaps anything, and a null
    * or short array yields false rather than throwing.
    */
    private static boolean rectsOverlap(int[] rectA, int[] rectB) {
        try {
            if (rectA[0] > rectB[2]) {
                return false;
            }
            if (rectA[2] < rectB[0]) {
                return false;
            }
            if (rectA[1] > rectB[3]) {
                return false;
            }
            if (rectA[3] < rectB[1]) {
                return false;
            }
            if (rectA[0] == rectA[2] && rectA[1] == rectA[3]) {
                return false;
            }
            if (rectB[0] == rectB[2] && rectB[1] == rectB[3]) {
                return false;
            }
            return true;
        } 
        catch (Exception e) {
            return false;
        }
    }

    // horizontal-only overlap test
    private static boolean rectsTouch(int[] rectA, int[] rectB) {
        try {
            if (rectA == null || rectB == null) {
                return false;
            }
            else if (rectA[0] > rectB[2]) {
                return false;
            }
            else if (rectA[2] < rectB[0]) {
                return false;
            }
            return true;
        } 
        catch (Exception e) {
            return false;
        }
    }

    // tests x,y point inside rect
    private static boolean pointInRect(int x, int y, int[] rect) {
        if (x < rect[0]) {
            return false;
        }

        if (x > rect[2]) {
            return false;
        }

        if (y < rect[1]) {
            return false;
        }

        if (y > rect[3]) {
            return false;
        }

        return true;
    }

    final boolean isTargetable() {
        return health > 0;
    }

    final boolean isHit() {
        return rectsOverlap(GameEngine.player.hitBox, bodyBox);
    }

    final void moveTo(short x, short y) {
        posX = x;
        posY = y;
    }

    final void resetPhysics() {
        velocityY = velocityX = accelY = accelX = 0;
    }

    public final boolean isOnScreen()
    {
        // Determines if this actor is within proximity of the player, triggering active simulation tracking.
        int dx = posX - (GameEngine.cameraX+64);
        int dy = posY - (GameEngine.cameraY+63);
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        speed = (dx / 64) +(dy / 63);

        // Kinds 9 and 60 skip the distance cut-off and always get the overlap test.
        if (speed > distanceLimit && kind != 9 && kind != 60) { 
            return false;					
        }
        // Refreshes bodyBox and visibleBox before the overlap tests use them.
        computeHitRect();
        if (kind == 3) {
            if (bodyBox == null) {
                return true;
            }
            return rectsOverlap(GameEngine.player.bodyBox, computeHitRect());

        } else {
            return rectsOverlap(GameEngine.viewRect, visibleBox);

        }
    }

        private void updateState() {
            switch (this.state) {
            case 0:
                // counter2 records which tile pass has run, so each state marks the three tiles
                // around the actor only once per entry.
                if (this.counter2 != 1) {
                    this.counter2 = 1;
                    for (int i = posX / 12 - 1; i <= posX / 12 + 1; i++) {
                        GameEngine.setTile(i, posY / 12, 20);
                    }
                }
                if (this.countG != 0) {
                    this.mode++;
                    if (this.baseVelX < 0) {
                        // A negative baseVelX pins mode below it, so the hold never ends and state
                        // 3 is never reached.
                        this.mode = this.baseVelX - 1;
                    }
                    if (this.mode > this.baseVelX) {
                        this.mode = 0;
                        setState(3);
                        break;
                    }
                }
                break;
            case 1:
                if (this.counter2 != 2) {
                    this.counter2 = 2;
                    for (int i = posX / 12 - 1; i <= posX / 12 + 1; i++) {
                        GameEngine.setTile(i, posY / 12, 0);
                    }

                    if(isOnScreen())
                    {
                        if(GameEngine.player.state == 28)
                            GameEngine.player.launch(0);
                    }

                }
                if (this.countG != 0) {
                    this.mode++;
                    if (this.baseVelY < 0) {
                        this.mode = this.baseVelY - 1;
                    }
                    if (this.mode > this.baseVelY) {
                        this.mode = 0;
                        setState(2);
                        break;
                    }
                }
                break;
            case 2:
                if (wrapFrame()) {
                    this.mode = 0;
                    this.counter2 = 0;
                    setState(0);
                }
                break;
            case 3:
                if (wrapFrame()) {
                    this.mode = 0;
                    this.counter2 = 0;
                    setState(1);
                }
                break;
            }
        }

        private void updateAi() {
            if (this.target == null) {
                this.linkId = this.spawnParams[9];
                if (this.linkId > 0) {
                    this.target = GameEngine.findActor(this.linkId);
                }
            }
            switch (this.state) {
            case 0:
            case 2:
                if (this.state == this.spawnParams[7] || this.spawnParams[8] < 0) {
                    if (canHit(GameEngine.player) && this.state != 0) {
                        if (this.frame == 0) {
                            GameEngine.playEffect(24);
                        }
                        // step back to the previous state within the group of four
                        setState(this.state / 4 * 4 + ((this.state % 4) + 3) % 4);
                        return;
                    }
                    return;
                }
                this.counter++;
                // spawnParams[8] is counted in units of 76 ticks; a negative value skips the timer
                // entirely through the check above.
                if (this.counter >= this.spawnParams[8] * 76) {
                    this.counter = 0;
                    if (!canHit(GameEngine.player)) {
                        setState(this.state / 4 * 4 + ((this.state % 4) + 3) % 4);
                    }
                }
                return;
            default:
                if (wrapFrame()) {
                    setState(this.state - 1);
                }
                return;
            }
        }

        private boolean canHit(Actor actor) {
            if (actor == null) {
                return false;
            }
            boolean canHit = false;
            switch (this.state) {
            case 0:
            case 2:
                if (rectsOverlap(actor.bodyBox, bodyBox)) {
                    canHit = true;
                }
                break;
            }
            return canHit;
        }

        private void updateSpawn() {
            switch (this.countG) {
            case 1:
                switch (this.state) {
                case 0:
                    if (this.counter2 == -1) {
                        this.counter2 = 0;
                        spawn(27, 24, 1, 99);
                        spawned.flags2 = spawned.flags2 | 16;
                        spawned.mode = this.mode;
                        spawned.counter2 = this.counter2;
                        spawned.baseVelY = this.baseVelY;
                        // The shot spawns at the edge the actor faces.
                        spawned.posX = this.facingLeft ? this.bodyBox[0] : this.bodyBox[2];
                        spawned.facingLeft = this.facingLeft;
                        spawned.countG = 1;

                        GameEngine.addActor(spawned);

                        // spawned is cleared after handing the actor to the engine so a later
                        // spawn cannot modify it again.
                        spawned = null;
                        GameEngine.findActor(GameEngine.findActor(this.baseVelY).linkId).posX = this.facingLeft ? this.bodyBox[0] : this.bodyBox[2];
                    }
                    break;
                case 1:
                    if (wrapFrame()) {
                        setState(2);
                        computeHitRect();

                        this.counter2++;
                        if (this.counter2 < this.mode) {
                            spawn(27, 24, 1, 99);

                            spawned.flags2 = spawned.flags2 | 16;
                            spawned.mode = this.mode;
                            spawned.counter2 = this.counter2;
                            spawned.baseVelY = this.baseVelY;
                            spawned.posX = this.facingLeft ? this.bodyBox[0] : this.bodyBox[2];
                            spawned.facingLeft = this.facingLeft;
                            spawned.countG = 1;

                            GameEngine.addActor(spawned);
                            spawned = null;
                        }
                    } else {
                        computeHitRect();
                        GameEngine.findActor(GameEngine.findActor(this.baseVelY).linkId).posX = this.facingLeft ? this.bodyBox[0] : this.bodyBox[2];
                    }
                    break;
                case 2:
                    this.countG = 2;
                    this.flags2 = this.flags2 & -17;

                    int leftX = this.bodyBox[0];
                    // Converts the box to 12-pixel tile indices; the row loop below only covers
                    // the top and bottom rows.
                    leftX /= 12;

                    int topY = this.bodyBox[1];
                    topY /= 12;

                    int rightX = this.bodyBox[2];
                    rightX /= 12;

                    int bottomY = this.bodyBox[3];

                    bottomY /= 12;
                    if (this.facingLeft) {
                        leftX--;
                    } else {
                        // Extends the row one tile behind when facing left and two tiles ahead
                        // otherwise, since the loop end is exclusive.
                        rightX += 2;
                    }
                    for (int x = leftX; x < rightX; x++) {
                        GameEngine.setTile(x, topY, 20);
                        GameEngine.setTile(x, bottomY, 20);
                    }
                    break;
                }
            }
        }

        private void trackTarget() {
            int[] box = computeHitRect();
            this.facingLeft = false;
            if (box == null) {
                return;
            }
            // linkId is only loaded from spawnParams in updateAi, so the target lookup here relies
            // on that earlier assignment.
            if (this.target == null && this.linkId != -1) {
                this.target = GameEngine.findActor(this.linkId);
            }
            Actor holder = GameEngine.player;
            if (this.target != null) {
                holder = this.target;
            }
            if (rectsOverlap(holder.bodyBox, box)) {
                if (this.target != null) {
                    this.posX = this.target.posX;
                    // Rides 41 pixels above the target, shifted 20 pixels forward while the player
                    // is in states 47 or 67 to 71.
                    this.posY = this.target.posY - 41;
                    if (this.target == GameEngine.player && (GameEngine.player.state == 47 || GameEngine.player.state == 67 || GameEngine.player.state == 68 || GameEngine.player.state == 69 || GameEngine.player.state == 70 || GameEngine.player.state == 71)) {
                        this.posX += GameEngine.player.facingLeft ? -20 : 20;
                    }
                    if (this.target.attached != null) {
                        this.target.snapToTarget();
                    }
                }
                this.mode = 1;

                this.flags2 = this.flags2 & -129;

                // With hasKey 1 the returned rect is a fresh world copy, so it is stored back once
                // and hasKey cleared to stop repeating.
                if (this.hasKey == 1) {
                    this.bodyBox[0] = box[0];
                    this.bodyBox[1] = box[1];
                    this.bodyBox[2] = box[2];
                    this.bodyBox[3] = box[3];
                    this.hasKey = 0;
                }
            }
            // Once attached (mode 1), losing the overlap detaches and removes the actor unless
            // hasKey is 2.
            if (this.mode == 1 && !rectsOverlap(holder.bodyBox, box) && this.hasKey != 2) {
                setTarget(null);
                GameEngine.removeActor(this);
            }
        }

        private void updateStrike() {
            switch (this.state) {
            case 2:
            case 3:
            case 4:
                if (this.attackKind == 14 && rectsOverlap(GameEngine.player.bodyBox, this.hitBox)) {
                    logRect("cGame.s_assassin._rect,", GameEngine.player.bodyBox);
                    logRect("_rectAtt,", this.hitBox);
                }
                if ((GameEngine.player.state == 47 || GameEngine.player.state == 67 || GameEngine.player.state == 68 || GameEngine.player.state == 69 || GameEngine.player.state == 70 || GameEngine.player.state == 71) && rectsOverlap(GameEngine.player.bodyBox, this.hitBox)) {
                    if (attackMode) {
                        if (targetX == 0 && targetY == 0) {
                            GameEngine.player.setState(19);
                            GameEngine.player.velocityX = this.facingLeft ? 1024 : -1024;
                            return;
                        }
                        int two_pixels = 0;
                        int dx = (targetX - GameEngine.player.posX);
                        if(this.facingLeft) two_pixels*=-1;
                        // Velocities are in 1/256 pixel units; the gap to the target is split over
                        // 14 steps, e.g. a 70-pixel gap gives 1280.
                        GameEngine.player.velocityX = (((dx - two_pixels) << 8) / 14);
                        GameEngine.player.velocityY = (((targetY - GameEngine.player.posY) - two_pixels) << 8) / 14;
                        GameEngine.player.setState(48);
                        return;
                    }
                    GameEngine.player.velocityX = 0;
                    GameEngine.player.velocityY = 0;
                    GameEngine.player.setState(106);
                    GameEngine.player.counter = 0;
                    GameEngine.player.mode = 30;
                    return;
                }
            default:
                return;
            }
        }

        private void updateScroll() {
            switch (this.mode) {
            case 0:
                if (rectsOverlap(GameEngine.player.bodyBox, this.bodyBox)) {
                    GameEngine.pendingCameraX = this.posX - this.baseVelX;
                    return;
                }
                return;
            case 1:
                // Locks the camera to the zone while the player stands strictly inside it; the
                // player is pushed 20 pixels off the zone edges and 10 off the view edges facing
                // inward.
                if(rectsOverlap(GameEngine.viewRect, this.bodyBox) && this.bodyBox[0] < GameEngine.player.posX && this.bodyBox[2] > GameEngine.player.posX && !paused) {
                      GameEngine.clampLeft = this.bodyBox[0] - 20;
                      GameEngine.clampRight = this.bodyBox[2] + 20;

                      int left20 = (this.bodyBox[0] + 10);
                      int right20 = (this.bodyBox[2] - 10);		
                      int left10 = (GameEngine.viewRect[0] + 10);
                      int right10 = (GameEngine.viewRect[2] - 10);

                      if (GameEngine.player.posX <= left20) {	
                        GameEngine.player.posX = GameEngine.player.posX + 20;
                      } else if (GameEngine.player.posX >= right20) {
                        GameEngine.player.posX = GameEngine.player.posX - 20;
                      }


                      if (GameEngine.player.facingLeft ) {
                        if (GameEngine.player.bodyBox[2] >= right10) {
                            GameEngine.player.posX = GameEngine.player.posX -10;
                        }
                      } else if (GameEngine.player.bodyBox[0] <= left10) {
                        GameEngine.player.posX = GameEngine.player.posX + 10;
                      }

                      cameraLocked = true;

              lockedLeft =  this.bodyBox[0];
              lockedRight =  this.bodyBox[2];

                    } else if (paused) {
                        cameraLocked = false;
                        GameEngine.clampLeft = 0;
                        GameEngine.clampRight = 0;
                        GameEngine.clampTop = 0;
                        GameEngine.clampBottom = 0;

                    }
                    return;
            case 3:
                if (rectsOverlap(GameEngine.player.bodyBox, this.bodyBox)) {
                    GameEngine.pendingCameraY = this.posY - this.baseVelX;
                    return;
                }
                return;
            case 4:
                if (rectsOverlap(GameEngine.player.bodyBox, this.bodyBox)) {
                    GameEngine.pendingCameraX = GameEngine.player.posX - this.baseVelX;
                    return;
                }
                return;
            case 5:
                if (rectsOverlap(GameEngine.player.bodyBox, this.bodyBox)) {
                    GameEngine.pendingCameraY = GameEngine.player.posY - this.baseVelX;
                    return;
                }
                return;
            case 6:
            case 7:
                // Case 6 does nothing; mode 7 releases all camera limits once and sets mode -1 so
                // this runs a single time.
                if (this.mode == 7) {
                    this.flags2 = this.flags2 & -33;

                    this.flags2 = this.flags2 & -129;
                    GameEngine.clampTop = 0;
                    GameEngine.clampBottom = 0;
                    cameraLocked = false;
                    GameEngine.clampLeft = 0;
                    GameEngine.clampRight = 0;

                    this.mode = -1;
                    return;
                }
                return;
            case 8:
                // The lock applies only while the zone fully spans the view horizontally.
                if (rectsOverlap(GameEngine.viewRect, this.bodyBox) && this.bodyBox[0] < GameEngine.viewRect[0] && this.bodyBox[2] > GameEngine.viewRect[2]) {
                    GameEngine.clampLeft = this.bodyBox[0] - 20;
                    GameEngine.clampRight = this.bodyBox[2] + 20;

                    cameraLocked = true;

                    lockedLeft =  this.bodyBox[0];
                    lockedRight =  this.bodyBox[2];	
                }
                return;
            }
        }

        private void updateSeek() {
            switch (this.state) {
            case 0:
                return;
            case 1:
                if (wrapFrame()) {
                    this.counter--;
                    // counter counts down with each completed animation cycle but never drops
                    // below 1.
                    if (this.counter < 1) {
                        this.counter = 1;
                    }
                    if (rectsOverlap(GameEngine.player.bodyBox, this.bodyBox)) {
                        this.velocityY = 0;
                        this.velocityX = 0;
                        this.posX = (GameEngine.player.bodyBox[0] + GameEngine.player.bodyBox[2]) / 2;
                        this.posY = (GameEngine.player.bodyBox[1] + GameEngine.player.bodyBox[3]) / 2;
                        this.countF = 200;
                        setState(3);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                if (rectsOverlap(GameEngine.player.bodyBox, this.bodyBox)) {
                    this.velocityY = 0;
                    this.velocityX = 0;
                    this.posX = (GameEngine.player.bodyBox[0] + GameEngine.player.bodyBox[2]) / 2;
                    this.posY = (GameEngine.player.bodyBox[1] + GameEngine.player.bodyBox[3]) / 2;
                    this.countF = 200;
                    setState(3);
                    return;
                }
                return;
            case 3:
                if (wrapFrame()) {
                    this.countF = 3;
                    GameEngine.onItemCollected();
                    GameEngine.incrementStat(3);
                    // hasKey is used as the bit index for this item, so each value marks a
                    // separate collected item.
                    GameEngine.itemMask |= 1 << this.hasKey;
                    GameEngine.notifyEvent(17);
                    GameEngine.removeActor(this);
                    GameEngine.hudActorA.setState(7);
                    return;
                }
                return;
            }
        }

    public Actor owner;
    public int restY;
    public int index;
    public int triggered;
    public Actor platform;
    public boolean canHit;
    public static int frameCounter;
    static boolean hazardActive;
    public static boolean alerted;
    boolean hasRider = false;
    public static byte[] checkpointData;
    static int saveIndex;
    static int saveCount;
    public static int itemTotal;
    Actor head = null;
    public static short[] eventQueue;
    public static int eventCount;
    public static byte[] eventStates;

    // Grows a chain of segments in the direction given by counter, then turns it solid and lets the player hang on it.
    private void updateVine() {
        growth: {
            if (mode != 0) {
                if (mode == 1) {
                    switch (this.state) {
                        case 0:
                            {
                                // The head starts growing when its animation ends, or at once if
                                // it has been triggered.
                                if (!wrapFrame() && triggered != 1) {
                                    break;
                                }
                                setState(4);
                                mode = 2;
                                this.head = this;
                                computeHitRect();
                                // The first growth step adds two segments at once: a middle piece
                                // in state 3 and an end piece in state 5.
                                spawn(49, -1, 3, 99);
                                spawned.flags2 = flags2;
                                spawned.limit = limit;
                                spawned.index = index + 1;
                                spawned.counter = counter;
                                switch (counter) {
                                    case 0:
                                        spawned.posX = posX;
                                        // counter picks the direction: 0 up, 1 right, 2 down, 3
                                        // left. The offset is this piece's own width or height.
                                        // The -1 when growing down keeps the new piece overlapping
                                        // by one pixel.
                                        spawned.posY = posY - (bodyBox[3] - bodyBox[1]);
                                        break;
                                    case 1:
                                        spawned.posX = posX + (bodyBox[2] - bodyBox[0]);
                                        spawned.posY = posY;
                                        break;
                                    case 2:
                                        spawned.posX = posX;
                                        spawned.posY = posY + (bodyBox[3] - bodyBox[1]) - 1;
                                        break;
                                    case 3:
                                        spawned.posX = posX - (bodyBox[2] - bodyBox[0]);
                                        spawned.posY = posY;
                                        break;
                                    default:
                                        break;
                                }
                                spawned.facingLeft = facingLeft;
                                spawned.mode = 1;
                                GameEngine.addActor(spawned);
                                int[] firstBounds = spawned.computeHitRect();
                                Actor first = spawned;
                                spawned.head = this;
                                this.next = spawned;
                                spawned = null;
                                spawn(49, -1, 5, 99);
                                spawned.flags2 = flags2;
                                spawned.limit = limit;
                                spawned.index = index + 2;
                                spawned.counter = counter;
                                switch (counter) {
                                    case 0:
                                        spawned.posX = posX;
                                        // The end piece is placed past both the head and the first
                                        // segment. For example, with heights 20 and 16 it sits 36
                                        // pixels above the head.
                                        spawned.posY = posY - (bodyBox[3] - bodyBox[1]) - (firstBounds[3] - firstBounds[1]);
                                        break;
                                    case 1:
                                        spawned.posX = posX + (bodyBox[2] - bodyBox[0]) + (firstBounds[2] - firstBounds[0]);
                                        spawned.posY = posY;
                                        break;
                                    case 2:
                                        spawned.posX = posX;
                                        spawned.posY = posY + (bodyBox[3] - bodyBox[1]) + (firstBounds[3] - firstBounds[1]) - 1;
                                        break;
                                    case 3:
                                        spawned.posX = posX - (bodyBox[2] - bodyBox[0]) - (firstBounds[2] - firstBounds[0]);
                                        spawned.posY = posY;
                                        break;
                                    default:
                                        break;
                                }
                                spawned.facingLeft = facingLeft;
                                spawned.mode = 2;
                                GameEngine.addActor(spawned);
                                spawned.head = this;
                                spawned.next = null;
                                // Chain order is now head, first, end. Later steps insert new
                                // pieces before the end piece.
                                first.next = spawned;
                                spawned = null;
                                break;
                            }
                        case 1:
                        case 2:
                        case 3:
                            {
                                // A non-head piece checks head.triggered, so triggering the head
                                // makes every piece grow without waiting for animations.
                                if (!wrapFrame() && this.head.triggered != 1) {
                                    break;
                                }
                                Actor piece = this;
                                while (true) {
                                    piece.mode = 2;
                                    // Growth stops once a piece's index reaches limit. The head
                                    // then moves to mode 3 to make the chain solid.
                                    if (piece.index >= piece.limit) {
                                        this.head.mode = 3;
                                        spawned = null;
                                        break;
                                    }
                                    piece.computeHitRect();
                                    // The new segment's state cycles 3, 2, 1 as index increases.
                                    // For index 4 the state is 3 - 1 = 2.
                                    spawn(49, -1, 3 - piece.index % 3, 99);
                                    spawned.flags2 = piece.flags2;
                                    spawned.limit = piece.limit;
                                    spawned.index = piece.index + 1;
                                    spawned.counter = piece.counter;
                                    spawned.computeHitRect();
                                    switch (counter) {
                                        case 0:
                                            spawned.posX = piece.posX;
                                            spawned.posY = piece.posY - (piece.bodyBox[3] - piece.bodyBox[1]);
                                            // The new piece is inserted between this piece and its
                                            // next, and next is pushed outward by the new piece's
                                            // size, so the end piece always stays at the tip.
                                            piece.next.posY -= spawned.bodyBox[3] - spawned.bodyBox[1];
                                            break;
                                        case 1:
                                            spawned.posX = piece.posX + (piece.bodyBox[2] - piece.bodyBox[0]);
                                            spawned.posY = piece.posY;
                                            piece.next.posX += spawned.bodyBox[2] - spawned.bodyBox[0];
                                            break;
                                        case 2:
                                            spawned.posX = piece.posX;
                                            spawned.posY = piece.posY + (piece.bodyBox[3] - piece.bodyBox[1]);
                                            piece.next.posY += spawned.bodyBox[3] - spawned.bodyBox[1];
                                            break;
                                        case 3:
                                            spawned.posX = piece.posX - (piece.bodyBox[2] - piece.bodyBox[0]);
                                            spawned.posY = piece.posY;
                                            piece.next.posX -= spawned.bodyBox[2] - spawned.bodyBox[0];
                                            break;
                                        default:
                                            break;
                                    }
                                    spawned.facingLeft = piece.facingLeft;
                                    spawned.mode = 1;
                                    GameEngine.addActor(spawned);
                                    spawned.head = piece.head;
                                    spawned.next = piece.next;
                                    piece.next = spawned;
                                    // A blocked piece stops growth for this frame unless the head
                                    // is triggered. In that case the loop keeps adding pieces
                                    // until limit.
                                    if (piece.isBlocked() && piece.head.triggered != 1) {
                                        spawned = null;
                                        break;
                                    }
                                    piece = spawned;
                                    spawned = null;
                                }
                                break;
                            }
                        case 11:
                            setState(0);
                            break;
                        default:
                            break;
                    }
                } else {
                    if (mode == 3) {
                        // Finish every segment and make the covered tiles solid.
                        for (Actor piece = this; piece != null; piece = piece.next) {
                            piece.flags2 &= ~0x10;
                            piece.mode = 4;
                            // state+5 switches each piece to its finished animation. Only pieces
                            // that end up in state 12 or above write solid tiles.
                            piece.setState(piece.state + 5);
                            if (piece.state >= 12) {
                                piece.computeHitRect();
                                // Tiles are 12 pixels, so bounds are divided by 12. A bodyBox[0] of
                                // 30 gives column 2. The row is the tile under the bottom edge.
                                int left = piece.bodyBox[0] / 12;
                                int right = piece.bodyBox[2] / 12;
                                int row = piece.bodyBox[3] / 12;
                                // The last piece gives up one column on the side it grew toward,
                                // for right, and on the left side otherwise.
                                if (piece.next == null) {
                                    if (counter == 1) {
                                        right--;
                                    } else {
                                        left++;
                                    }
                                }
                                for (int col = left; col <= right; col++) {
                                    GameEngine.setTile(col, row, 34);
                                }
                            }
                        }
                        break growth;
                    }
                    if (mode == 4) {
                        switch (this.state) {
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                {
                                    // While attached, the player stays on as long as any piece
                                    // touches; it is released only when no piece overlaps.
                                    if (GameEngine.player.attached == this.head) {
                                        boolean touching = false;
                                        for (Actor piece = this.head; piece != null; piece = piece.next) {
                                            piece.computeHitRect();
                                            if (rectsOverlap(piece.bodyBox, GameEngine.player.bodyBox)) {
                                                touching = true;
                                                break;
                                            }
                                        }
                                        if (!touching) {
                                            GameEngine.player.attachTo(null);
                                        }
                                        break;
                                    }
                                    if (!GameEngine.anyKeyHeld(16388) && !isHangState(GameEngine.player.state) || !rectsOverlap(bodyBox, GameEngine.player.bodyBox) || GameEngine.player.attached == this.head) {
                                        break;
                                    }
                                    // For an upward vine, touching the tip only lines the player
                                    // up with it and does not grab.
                                    if (counter == 0) {
                                        Actor tip = this;
                                        while (tip.next != null) {
                                            tip = tip.next;
                                        }
                                        tip.computeHitRect();
                                        if (rectsOverlap(tip.bodyBox, GameEngine.player.bodyBox)) {
                                            GameEngine.player.accelX = 0;
                                            GameEngine.player.velocityX = 0;
                                            int center = (this.head.bodyBox[0] + this.head.bodyBox[2]) / 2;
                                            if (center >= GameEngine.player.posX) {
                                                GameEngine.player.facingLeft = false;
                                                // The player is placed 8 pixels from the vine's
                                                // center, on the side they came from, and faces it.
                                                GameEngine.player.posX = center - 8;
                                                break;
                                            }
                                            if (center < GameEngine.player.posX) {
                                                GameEngine.player.facingLeft = true;
                                                GameEngine.player.posX = center + 8;
                                            }
                                            break;
                                        }
                                    }
                                    int savedState = GameEngine.player.state;
                                    int savedFrame = GameEngine.player.frame;
                                    // Check whether the hanging pose would still touch the vine.
                                    GameEngine.player.state = 95;
                                    GameEngine.player.frame = 0;
                                    GameEngine.player.computeHitRect();
                                    if (!rectsOverlap(bodyBox, GameEngine.player.bodyBox)) {
                                        GameEngine.player.state = savedState;
                                        GameEngine.player.frame = savedFrame;
                                        GameEngine.player.computeHitRect();
                                        break;
                                    }
                                    GameEngine.player.setState(95);
                                    GameEngine.player.attachTo(this.head);
                                    int center = (this.head.bodyBox[0] + this.head.bodyBox[2]) / 2;
                                    if (center >= GameEngine.player.posX) {
                                        GameEngine.player.facingLeft = false;
                                        GameEngine.player.posX = center - 8;
                                    } else if (center < GameEngine.player.posX) {
                                        GameEngine.player.facingLeft = true;
                                        GameEngine.player.posX = center + 8;
                                    }
                                    GameEngine.player.velocityX = 0;
                                    GameEngine.player.accelX = 0;
                                    GameEngine.player.velocityY = 0;
                                    GameEngine.player.accelY = 0;
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // Horizontal directions (1 and 3) use states 12 and up. This runs every frame, so it must
        // come after any setState above.
        if (counter % 2 == 1 && this.state < 12) {
            this.state += 12;
        }
    }

    // Keeps the linked actor alive and revives it at this position while spawns remain.
    private void updateSpawner() {
        // linkId -1 means no link. Otherwise the lookup is retried every frame until the actor
        // exists.
        if (attached == null && linkId != -1) {
            attached = GameEngine.findActor(linkId);
        }
        if (attached == null) {
            return;
        }
        switch (mode) {
            case 0:
                health = attached.health;
                index = attached.state;
                // Flag 0x80 is what the mode 1 branch looks for to revive the linked actor.
                attached.flags2 |= 0x80;
                return;
            case 1:
                switch (state) {
                    case 1:
                        flags2 &= ~0x80;
                        if (wrapFrame()) {
                            setState(2);
                            return;
                        }
                        return;
                    case 2:
                        // A set 0x80 flag revives the actor even when limit is spent, and limit
                        // can then drop below zero.
                        if (limit > 0 && attached.isInactive() || (attached.flags2 & 0x80) != 0) {
                            attached.flags2 &= ~0x80;
                            attached.posX = posX;
                            attached.posY = posY;
                            attached.health = health;
                            attached.setState(index);
                            attached.activate();
                            limit--;
                        }
                        // The spawner closes only once spawns are used up and the last revived
                        // actor is inactive.
                        if (limit <= 0 && attached.isInactive()) {
                            setState(3);
                            return;
                        }
                        return;
                    case 3:
                        if (wrapFrame()) {
                            GameEngine.removeActor(this);
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private void updateRisingHazard() {
        if (state == 5) {
            moveRisingHazard();
            return;
        }
    }

    private void moveRisingHazard() {
        // Moves only after being triggered and never during a freeze.
        if (triggered == 0) {
            return;
        }
        if (GameEngine.freezeTimer > 0) {
            return;
        }
        if (mode == 0) {
            mode = 1;
            flags2 |= 0x10;
        } else if (mode == 1) {
            // Rise faster when far below the player.
            int step = 1;
            // More than 133 pixels below the player, the hazard rises 3 pixels a frame instead of
            // 1.
            if (posY - GameEngine.player.posY > 133) {
                step = 3;
            }
            if (GameEngine.freezeTimer <= 0) {
                posY -= step;
            }
        }
        computeHitRect();
        if (counter <= 0) {
            if (rectsOverlap(bodyBox, GameEngine.player.bodyBox)) {
                GameEngine.player.handleTouch(42, 4, 0, this);
                // After a hit, no further hit for 6 frames.
                counter = 6;
            }
        } else {
            counter--;
        }
        // Once the player's bottom edge is below the hazard's top, the player goes to state 39.
        if (GameEngine.player.bodyBox[3] > posY) {
            GameEngine.player.setState(39);
        }
    }

    static boolean findRisingHazard() {
        for (int i = 0; i < GameEngine.actorCount; i++) {
            // Only a kind 29 actor in state 5 and mode 1 counts, meaning one that is already
            // rising.
            if (GameEngine.actors[i] != null && GameEngine.actors[i].kind == 29 && GameEngine.actors[i].state == 5 && GameEngine.actors[i].mode == 1) {
                current = GameEngine.actors[i];
                return true;
            }
        }
        current = null;
        return false;
    }

    private void syncStateToMode() {
        switch (mode) {
            case 0:
                if (state != 0) {
                    setState(0);
                }
                return;
            case 1:
                if (state != 1) {
                    setState(1);
                }
                return;
            default:
                return;
        }
    }

    private void updateLift() {
        Actor player = GameEngine.player;
        // The companion touching the lift while it is counting down or carrying ends it at once,
        // and the player is dropped.
        if (GameEngine.partnerActor != null && rectsOverlap(GameEngine.partnerActor.bodyBox, bodyBox) && (this.state == 3 || this.state == 4)) {
            setState(5);
            carryRider();
            if (hasRider) {
                player.setGroundMode(0);
                player.platform = null;
            }
            return;
        }
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 8:
            case 9:
            case 10:
                {
                    if (hasRider) {
                        // With a rider, the lift waits at restY until counter runs out, then sinks
                        // 1 pixel a frame and carries the player along.
                        if (posY != restY || counter <= 0) {
                            posY++;
                            player.posY++;
                        } else {
                            counter--;
                        }
                    } else if (posY >= restY) {
                        int step = 1;
                        // Step is 1 unless the lift is already at restY, where it is 0. Being at
                        // rest resets counter to waitTime for the next rider.
                        if (1 > posY - restY) {
                            step = posY - restY;
                        }
                        posY -= step;
                        if (step == 0) {
                            counter = waitTime;
                        }
                    }
                    // States 8 to 10 are the at-rest versions of 0 to 2. The offset of 8 switches
                    // between them.
                    if (posY == restY && this.state <= 2) {
                        setState(this.state + 8);
                    } else if (posY != restY && this.state >= 8) {
                        setState(this.state - 8);
                    }
                    carryRider();
                    return;
                }
            case 3:
                carryRider();
                if (hasRider) {
                    setState(4);
                    return;
                }
                break;
            case 4:
                carryRider();
                // counter is how many frames the lift holds a rider before it breaks in state 5.
                counter--;
                if (counter <= 0) {
                    setState(5);
                    if (hasRider) {
                        player.setGroundMode(0);
                        player.platform = null;
                        return;
                    }
                }
                break;
            case 5:
                // The sound plays only on the first frame of the break animation.
                if (this.frame == 0) {
                    GameEngine.playSound(23);
                }
                if (wrapFrame()) {
                    GameEngine.removeActor(this);
                    return;
                }
                break;
            case 6:
            case 7:
                {
                    if (GameEngine.player.attached == this && !rectsOverlap(bodyBox, GameEngine.player.bodyBox)) {
                        GameEngine.player.attachTo(null);
                        return;
                    }
                    // Same grab test as the vine, with the player held 5 pixels from center
                    // instead of 8.
                    if (!GameEngine.anyKeyHeld(16388) && !isHangState(GameEngine.player.state) || !rectsOverlap(bodyBox, GameEngine.player.bodyBox) || GameEngine.player.attached == this) {
                        break;
                    }
                    int savedState = GameEngine.player.state;
                    int savedFrame = GameEngine.player.frame;
                    GameEngine.player.state = 95;
                    GameEngine.player.frame = 0;
                    GameEngine.player.computeHitRect();
                    if (!rectsOverlap(bodyBox, GameEngine.player.bodyBox)) {
                        GameEngine.player.state = savedState;
                        GameEngine.player.frame = savedFrame;
                        GameEngine.player.computeHitRect();
                        return;
                    }
                    GameEngine.player.setState(95);
                    GameEngine.player.attachTo(this);
                    int center = (bodyBox[0] + bodyBox[2]) / 2;
                    if (center >= GameEngine.player.posX) {
                        GameEngine.player.facingLeft = false;
                        GameEngine.player.posX = center - 5;
                    } else {
                        GameEngine.player.facingLeft = true;
                        GameEngine.player.posX = center + 5;
                    }
                    GameEngine.player.velocityX = 0;
                    GameEngine.player.accelX = 0;
                    GameEngine.player.velocityY = 0;
                    GameEngine.player.accelY = 0;
                    break;
                }
            default:
                break;
        }
    }

    private void updateDropper() {
        switch (state) {
            case 0:
                // The companion triggers the drop when it is triggered, below this actor, and
                // within 10 pixels of its horizontal span.
                if (GameEngine.partnerActor != null && GameEngine.partnerActor.triggered == 1 && GameEngine.partnerActor.posY > posY && GameEngine.partnerActor.posX - 10 < bodyBox[2] && GameEngine.partnerActor.posX + 10 > bodyBox[0]) {
                    alerted = true;
                    return;
                }
                break;
            case 1:
                if (wrapFrame()) {
                    setState(2);
                    spawn(52, 41, 3, depth);
                    // The projectile starts 33 pixels lower and already falling at the same rate
                    // as its acceleration.
                    spawned.posY += 33;
                    spawned.velocityY = 768;
                    spawned.flags2 |= 0x10;
                    GameEngine.addActor(spawned);
                    spawned = null;
                    return;
                }
                break;
            case 2:
                if (wrapFrame()) {
                    setState(0);
                    return;
                }
                break;
            case 3:
                {
                    accelY = 768;
                    applySubpixelMove();
                    boolean missed = true;
                    if (canHit && rectsOverlap(GameEngine.partnerActor.bodyBox, bodyBox)) {
                        velocityY = 0;
                        setState(4);
                        missed = false;
                    }
                    // While the projectile can hit, it keeps falling until it overlaps the
                    // companion.
                    if (canHit && missed) {
                        return;
                    }
                    break;
                }
            case 4:
                if (wrapFrame()) {
                    // Damage is a third of the difficulty's table value plus 1. A table value of
                    // 10 takes 4 health.
                    GameEngine.partnerActor.health -= damageTable[GameEngine.characterIndex] / 3 + 1;
                    if (GameEngine.partnerActor.health <= 0) {
                        GameEngine.partnerActor.setState(10);
                    } else {
                        GameEngine.partnerActor.setState(11);
                    }
                    GameEngine.player.setState(62);
                    GameEngine.removeActor(this);
                }
                break;
            default:
                break;
        }
    }

    public static void resetEvents() {
        eventQueue = new short[800];
        eventCount = 0;
        eventStates = new byte[100];
    }

    // Each event takes 8 shorts: type, status, x, y.
    public static boolean addEvent(short[] data, boolean restore) {
        short type = data[0];
        short x = data[2];
        short y = data[3];
        int base = 8 * eventCount;
        switch (type) {
            case 14:
                eventQueue[base + 0] = type;
                // A status of 0 means pending. -1 means the event is done and updateEvents and
                // drawEvents skip it.
                eventQueue[base + 1] = restore ? eventStates[eventCount] : 0;
                eventQueue[base + 2] = x;
                eventQueue[base + 3] = y;
                eventCount++;
                // Only type 14 counts toward itemTotal. Restoring does not change that, so a
                // collected item still adds to the total.
                itemTotal++;
                return true;
            case 33:
                eventQueue[base + 0] = type;
                eventQueue[base + 1] = restore ? eventStates[eventCount] : 0;
                eventQueue[base + 2] = x;
                eventQueue[base + 3] = y;
                eventCount++;
                return true;
            default:
                return false;
        }
    }

    public static void updateEvents() {
        for (int i = 0; i < eventCount; i++) {
            int base = 8 * i;
            short status = eventQueue[base + 1];
            if (status >= 0) {
                short type = eventQueue[base + 0];
                short x = eventQueue[base + 2];
                short y = eventQueue[base + 3];
                switch (type) {
                    case 14:
                        // Status 1 goes on even when the point is off screen, so a pickup that was
                        // touched always finishes on the next update.
                        if (!isOnScreen(x, y) && status != 1) {
                            break;
                        }
                        switch (status) {
                            case 0:
                                {
                                    int[] box = new int[4];
                                    // Pickup box relative to the event point. For x=50, y=40 it is
                                    // the rectangle 50..60 by 48..57.
                                    box[0] = x + 0;
                                    box[1] = y + 8;
                                    box[2] = x + 10;
                                    box[3] = y + 17;
                                    if (rectsOverlap(GameEngine.player.bodyBox, box)) {
                                        eventQueue[base + 1] = 1;
                                        GameEngine.playSound(18);
                                    }
                                    // continue, not break, so control never falls through into the
                                    // case 33 code below.
                                    continue;
                                }
                            case 1:
                                // Status 1 is set in one update and handled in the next. The sound
                                // plays on touch, and the item is counted one frame later.
                                GameEngine.showingItem = true;
                                GameEngine.gameRunning = false;
                                GameEngine.notifyEvent(3);
                                // -1 retires the pickup, so it is counted only once.
                                eventQueue[base + 1] = -1;
                                continue;
                            default:
                                continue;
                        }
                    case 33:
                        if (isOnScreen(x, y)) {
                            int[] box = new int[4];
                            box[0] = x - 5;
                            box[1] = y - 5;
                            box[2] = x + 5;
                            box[3] = y + 5;
                            // The coordinate test stops the checkpoint that is already active from
                            // saving again every frame while the player stands on it.
                            if (rectsOverlap(GameEngine.player.bodyBox, box) && (GameEngine.checkpointX != x || GameEngine.checkpointY != y)) {
                                // Record the checkpoint and the current level state.
                                GameEngine.checkpointX = x;
                                GameEngine.checkpointY = y;
                                // Checkpoint record layout: 0 = saved flag, 2/4 = x/y, 6 = facing,
                                // 8/10/12 = stats 0, 3 and 2/1000, 14 = lives, 15 = credits.
                                // Readers of checkpointData depend on these offsets.
                                GameEngine.writeShort(checkpointData, 0, (short) 1);
                                GameEngine.writeShort(checkpointData, 2, x);
                                GameEngine.writeShort(checkpointData, 4, y);
                                if (GameEngine.stageKinds[GameEngine.stageIndex] == 4) {
                                    saveIndex = GameEngine.cameraX;
                                    saveCount = GameEngine.cameraY;
                                }
                                GameEngine.writeShort(checkpointData, 6, (short) (GameEngine.player.facingLeft ? 1 : 0));
                                GameEngine.writeShort(checkpointData, 8, (short) GameEngine.statCounters[0]);
                                GameEngine.writeShort(checkpointData, 10, (short) GameEngine.statCounters[3]);
                                // Dividing by 1000 keeps the value inside a short. For example,
                                // 123456 is stored as 123.
                                GameEngine.writeShort(checkpointData, 12, (short) (GameEngine.statCounters[2] / 1000));
                                GameEngine.writeByte(checkpointData, 14, (byte) GameEngine.heroSkin);
                                GameEngine.writeByte(checkpointData, 15, (byte) GameEngine.heroRank);
                                // This event is retired before the loop below copies the statuses,
                                // so the saved copy records this checkpoint as used.
                                eventQueue[base + 1] = -1;
                                for (int k = 0; k < GameEngine.actorCount; k++) {
                                    if (GameEngine.actors[k] != null && GameEngine.actors[k].saveSlot != -98) {
                                        GameEngine.saveActorState(GameEngine.actors[k], GameEngine.actors[k].saveSlot);
                                    }
                                }
                                // Copies the status of all 100 slots, including unused ones, so
                                // addEvent with restore can read them back by index.
                                for (int k = 0; k < 100; k++) {
                                    eventStates[k] = (byte) eventQueue[8 * k + 1];
                                }
                                for (int k = 0; k < GameEngine.maxActors; k++) {
                                    // Blocks marked -99 are written into the saved block data.
                                    // Each block takes 14 entries, so block k starts at k*14.
                                    if (GameEngine.actorSaveFlags[k] == -99) {
                                        GameEngine.actorSaveData[k * 14] = -99;
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static boolean isOnScreen(int x, int y) {
        // The visible window is 128 by 160 pixels from the camera, with both edges included.
        if (x < GameEngine.cameraX) {
            return false;
        }
        if (x > GameEngine.cameraX + 128) {
            return false;
        }
        if (y < GameEngine.cameraY) {
            return false;
        }
        if (y > GameEngine.cameraY + 160) {
            return false;
        }
        // While the player is in state 39, nothing counts as on screen, so pickups and checkpoints
        // cannot fire.
        if (GameEngine.player.state == 39) {
            return false;
        }
        return true;
    }

    public static void drawEvents() {
        GameEngine.cameraX -= 0;
        // The camera is shifted up by 33 for the whole draw and restored at the end. isOnScreen
        // sees the shifted camera. With cameraY at 100, a point is drawn when y is between 67 and
        // 227. Any early return here would leave the camera shifted.
        GameEngine.cameraY -= 33;
        for (int i = 0; i < eventCount; i++) {
            int base = 8 * i;
            short status = eventQueue[base + 1];
            if (status >= 0) {
                short type = eventQueue[base + 0];
                short x = eventQueue[base + 2];
                short y = eventQueue[base + 3];
                switch (type) {
                    case 14:
                        if (isOnScreen(x, y)) {
                            GameEngine.sprites[12].drawSprite(screen, 0, x - GameEngine.cameraX, y - GameEngine.cameraY, 0, 0, 0);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        GameEngine.cameraX += 0;
        GameEngine.cameraY += 33;
    }

    public int extraValue;
    public int struck;
    static int lastToggleFrame;
    static boolean switchEnabled;

    private void tryPounce() {
        Actor player = GameEngine.player;
        int overlap = 0;
        this.computeHitRect();
        if (this.rectsOverlap(this.bodyBox, player.bodyBox)) {
            overlap = 1;
        }

        switch (this.state) {
        case 0:
            if (overlap != 0 && player.state != 27 && player.state != 24 && player.state != 39) {
                GameEngine.player.handleTouch(20, 0, 0, this);
            }
            return;
        case 1:
            if (overlap != 0 && player.state != 27 && player.state != 24 && player.state != 39) {
                GameEngine.player.handleTouch(20, 0, 0, this);
            }
            return;
        default:
        }
    }

    private void handleHold() {
        switch (this.state) {
        case 5:
            this.computeHitRect();
            if (this.rectsOverlap(this.bodyBox, GameEngine.player.bodyBox)) {
                if (this.frame == 0) {
                    GameEngine.playSound(24);
                }

                this.setState(6);
                return;
            }
            break;
        case 6:
            this.wrapFrame();
        }

    }

    private void tryLaunch() {
        switch (this.state) {
        case 0:
            if (this.rectsOverlap(GameEngine.player.bodyBox, this.bodyBox) && GameEngine.player.velocityY > 0 && GameEngine.player.posX > this.bodyBox[0]
                    && GameEngine.player.posX < this.bodyBox[2]) {
                GameEngine.player.velocityY = -6400;
                GameEngine.player.velocityX = GameEngine.player.facingLeft ? -1280 : 1280;
                this.setState(1);
                GameEngine.player.setState(16);
                this.computeHitRect();
                // Centres the player horizontally on the launcher: + binds tighter than >>, so
                // this is (left + right) / 2. For bounds 100..140 the player lands at x = 120, one
                // unit below the top edge.
                GameEngine.player.posX = this.bodyBox[0] + this.bodyBox[2] >> 1;
                GameEngine.player.posY = this.bodyBox[1] + 1;
                GameEngine.playSound(11);
            }
        // Case 0 has no break and falls into case 1, so the launch frame advances the animation on
        // the same tick it starts; wrapFrame returning true sends the launcher back to idle state
        // 0.
        case 1:
            if (this.wrapFrame()) {
                this.setState(0);
                return;
            }
        default:
        }
    }

    private void chooseNextFrame() {
        int targetAlive = 0;
        short code;
        if ((code = this.spawnParams[7]) != -1) {
            // The linked actor is looked up once and cached in children[0]. The state check below
            // dereferences it without a null check, so findActor must find the actor whenever
            // spawnParams[7] is not -1.
            if (this.children[0] == null) {
                this.children[0] = GameEngine.findActor(code);
            }

            if (this.children[0].state == this.spawnParams[8]) {
                targetAlive = 1;
            }
        }

        switch (this.state) {
        case 0:
        case 3:
            if (targetAlive == 0 && this.children[0] != null) {
                // Maps 0 to 1 and 3 to 4 (integer division keeps the group base). For example,
                // state 3 gives 3 / 3 * 3 + 1 = 4, so each pair of states keeps its own track.
                this.setState(this.state / 3 * 3 + 1);
                return;
            }

            // Contact alone only triggers the transition when no linked actor was cached and
            // spawnParams[9] is -1. Otherwise the touch damage from checkContact is the only
            // effect.
            if (!this.checkContact() || this.children[0] != null || this.spawnParams[9] != -1) {
                return;
            }

            if (this.state == 0) {
                this.setState(1);
                return;
            }

            this.setState(4);
            return;
        case 1:
        case 4:
            this.checkContact();
            if (this.wrapFrame()) {
                // Same grouping as above: state 1 becomes 2 and state 4 becomes 5 once the
                // animation wraps.
                this.setState(this.state / 3 * 3 + 2);
            }
            return;
        default:
        }
    }

    private boolean checkContact() {
        this.computeHitRect();
        Actor player = GameEngine.player;
        if (!this.rectsOverlap(this.hitBox, player.bodyBox)) {
            return false;
        } else {
            player.handleTouch(4, 93, 0, this);
            return true;
        }
    }

    private void updateAi2() {
        int threat = this.isState(0) || this.isState(6) || this.isState(18) ? 1 : 0;
        Actor player = GameEngine.player;
        this.computeHitRect();
        if (this.children[0] != null) {
            this.children[0].computeHitRect();
            if (!this.children[0].isOnScreen()) {
                this.children[0] = null;
            }

            if (this.children[0] != null) {
                int overlapping;
                int contact;
                if (this.children[0].bodyBox[0] != this.children[0].bodyBox[2] && this.rectsOverlap(player.bodyBox, this.children[0].bodyBox)) {
                    overlapping = 1;
                } else {
                    overlapping = 0;
                }

                if (overlapping != 0 && player.state != 36) {
                    contact = 1;
                } else {
                    contact = 0;
                }

                if (contact != 0) {
                    if (player.state != 60 || player.facingLeft ^ player.posX > (this.bodyBox[0] + this.bodyBox[2]) / 2) {
                        player.handleTouch(4, 0, 0, this);
                    } else {
                        this.children[0].setState(23);
                        this.children[0].velocityY = 0;
                        this.children[0].velocityX = 0;
                    }
                }
            }

            if (this.children[0] != null) {
                switch (this.children[0].state) {
                case 23:
                    int frontEdge;
                    Actor rear;
                    if (this.facingLeft) {
                        frontEdge = player.bodyBox[0];
                        rear = this;
                    } else {
                        frontEdge = this.bodyBox[0];
                        rear = player;
                    }

                    if (frontEdge - rear.bodyBox[2] < 120) {
                        if (this.children[0].animationEnded) {
                            this.children[0] = null;
                        }
                    } else {
                        this.children[0] = null;
                    }
                    break;
                default:
                    this.children[0].applySubpixelMove();
                    if (this.children[0].velocityY > 0
                            ? this.children[0].landOnFloor(10, -1, this.children[0].state)
                            : this.children[0].bumpCeilingOrLand(10, -1, this.children[0].state)) {
                        this.children[0].velocityY = 0;
                        this.children[0].velocityX = 0;
                        this.children[0].setState(23);
                    } else {
                        this.children[0].accelY = 512;
                    }
                }
            }
        }

        // Picks leftWallTile when this actor's centre is to the right of the player's centre, else
        // rightWallTile. Both sides compare doubled centres (left + right), so no halving is
        // needed.
        int wallTile = this.bodyBox[0] + this.bodyBox[2] > player.bodyBox[0] + player.bodyBox[2] ? this.leftWallTile : this.rightWallTile;
        switch (this.action) {
        case 11:
            int selfCenter = this.bodyBox[0] + this.bodyBox[2] >> 1;
            int playerCenter = player.bodyBox[0] + player.bodyBox[2] >> 1;
            // The aiming flag is refreshed unless the player is in an attack state and facing this
            // actor. In that case the previous aiming value is kept.
            if (!isAttackState(player.state) || player.facingLeft ^ playerCenter > selfCenter) {
                this.setAiming(this.active && threat == 0);
            }
            break;
        case 13:
        case 15:
        case 45:
            this.setAiming(wallTile >= 10);
            break;
        default:
            this.setAiming(this.active && threat == 0);
        }

        ++this.age;
        boolean pause;
        switch (this.action) {
        case 0:
            this.flags2 &= -33;
            this.flags2 |= 16;
            this.history[0] = 0;
            if (this.state == 0) {
                this.updateTargetDistance();
                this.setAction(10);
            } else if (this.state == 1) {
                this.setAction(40);
            }

            pause = false;
            break;
        case 10:
            switch (this.state) {
            case 21:
                // No break: after state 21 is checked, the default branch runs too, so the timers
                // and facing logic run on the same tick.
                if (this.animationEnded) {
                    this.setState(0);
                }
            default:
                this.updateTargetDistance();
                // The player is on the side this actor faces away from, so a turn sequence (79,
                // then 80) starts. history[0] is reset so action 79's counter starts from zero.
                if (this.facingLeft == player.posX < this.posX) {
                    this.history[0] = 0;
                    this.setAction(79);
                } else {
                    // The fire interval shrinks as the speed percentage history[5] grows. With
                    // history[5] = 100 it fires every 39 ticks, and with 130 every 30. history[5]
                    // must be non-zero or this division throws.
                    int shouldFire = this.history[0] >= 3900 / this.history[5] ? 1 : 0;
                    // The counter resets on the tick it fires, so the interval restarts after each
                    // shot.
                    this.history[0] = shouldFire != 0 ? 0 : this.history[0] + 1;
                    if (this.spawnParams[23] == 2) {
                        if (shouldFire != 0) {
                            this.history[1] = this.posX;
                            this.history[2] = this.posY;
                            this.setActionAndState(30, 26);
                        }
                    } else if (this.spawnParams[23] == 1 && shouldFire != 0) {
                        // targetDistance from 0 to 10 forces the close-range move (20 or 46)
                        // whatever the position. Otherwise the close move is used only near the
                        // arena edge with the player within 30 units behind that edge.
                        if (this.targetDistance <= 10 && this.targetDistance >= 0) {
                            this.setActionAndState(20, 4);
                        } else if (this.facingLeft) {
                            if (this.posX <= GameEngine.clampLeft + 110 && player.posX <= this.posX + 30) {
                                this.setActionAndState(20, 4);
                            } else {
                                this.setActionAndState(15, 2);
                            }
                        } else if (this.posX >= GameEngine.clampRight - 110 && player.posX >= this.posX - 30) {
                            this.setActionAndState(20, 4);
                        } else {
                            this.setActionAndState(15, 2);
                        }
                    }

                    if (this.isInRange()) {
                        player.handleTouch(34, 0, 0, this);
                        this.setActionAndState(11, 13);
                        this.history[6] = 1;
                    }
                }

                return;
            }
        case 11:
            // The player's facing is flipped toward this actor unless they already face each
            // other, or another toggle happened within the last tick. lastToggleFrame is static,
            // so the throttle is shared by every actor that runs this AI.
            if ((!player.facingLeft || player.posX >= this.posX || !this.facingLeft)
                    && (player.facingLeft || player.posX <= this.posX || this.facingLeft)
                    || (Actor.frameCount - lastToggleFrame <= 1 && (!isAttackState(player.prevState) || isAttackState(player.state)))) {
                if (player.facingLeft && player.posX < this.posX && !this.facingLeft
                        || !player.facingLeft && player.posX > this.posX && this.facingLeft && isAttackState(player.state)) {
                    this.history[6] = 1;
                }
            } else {
                player.facingLeft = player.posX > this.posX;
                lastToggleFrame = Actor.frameCount;
                this.history[6] = 0;
            }

            if (!isAttackState(player.state)) {
                if (this.history[6] == 1 && (player.prevState == 59 || player.state == 59 && player.frame == 4 && player.frameTicks == 1)) {
                    player.setState(15);
                    lastDirCode = player.posX < this.posX ? 1 : 2;
                } else {
                    switch (this.state) {
                    case 13:
                        if (this.animationEnded) {
                            this.setState(14);
                            this.history[0] = 0;
                        }
                        break;
                    case 14:
                        ++this.history[0];
                        // With history[5] = 100 the hold in state 14 lasts 65 ticks before state
                        // 15.
                        if (this.history[0] >= 6500 / this.history[5]) {
                            this.setState(15);
                        }
                        break;
                    case 15:
                        if (this.animationEnded) {
                            this.history[0] = 0;
                            this.setActionAndState(50, 9);
                        }
                    }

                    if (this.isInRange()) {
                        if ((player.posX <= this.posX || this.facingLeft) && (player.posX >= this.posX || !this.facingLeft)) {
                            player.handleTouch(34, 0, 0, this);
                            this.history[0] = 0;
                        } else {
                            this.history[0] = 0;
                            this.processHit(50);
                            this.setActionAndState(12, 25);
                            GameEngine.playEffect(19);
                            // Once health is gone, the carrier link and target are cleared before
                            // removal, so the player is not left pointing at a removed actor.
                            if (this.health <= 0) {
                                this.carryingPlayer = false;
                                player.carrier = null;
                                this.setTarget(null);
                                GameEngine.removeActor(this);
                            }
                        }
                    }
                }
            }
            return;
        case 12:
            this.patrol(false, true);
            ++this.history[0];
            if (this.history[0] >= 65) {
                this.setActionAndState(13, 2);
                this.history[0] = 0;
            } else if (this.isInRange()) {
                if ((player.posX <= this.posX || this.facingLeft) && (player.posX >= this.posX || !this.facingLeft)) {
                    player.handleTouch(34, 0, 0, this);
                    this.history[0] = 0;
                } else {
                    this.history[0] = 0;
                    this.processHit(50);
                    GameEngine.playEffect(19);
                    if (this.health <= 0) {
                        this.setAction(90);
                    }
                }
            }
            return;
        case 13:
            ++this.history[0];
            // Movement continues while the actor is more than 30 units from the edge it is heading
            // toward. Reaching that margin returns it to action 10.
            if ((this.facingLeft || this.posX > GameEngine.clampLeft + 30) && (!this.facingLeft || this.posX < GameEngine.clampRight - 30)) {
                int tile;
                // The tile probe is one unit outside the leading edge at mid-height, in 12-unit
                // tiles. A value of 10 or more stops horizontal movement.
                if ((tile = GameEngine.tileAt((this.facingLeft ? this.bodyBox[2] + 1 : this.bodyBox[0] - 1) / 12, (this.bodyBox[3] + this.bodyBox[1] >> 1) / 12)) >= 10
                        || threat != 0) {
                    tile = 0;
                } else if (!this.facingLeft && this.posX > GameEngine.clampLeft + 30 || this.facingLeft && this.posX < GameEngine.clampRight - 30) {
                    this.velocityX = this.facingLeft ? 2816 : -2816;
                    // Scales the base speed by history[5] percent. For example, 2816 * 130 / 100 =
                    // 3660.
                    tile = this.velocityX * this.history[5] / 100;
                } else {
                    tile = 0;
                }

                this.velocityX = tile;
                this.updateSlopeSpeed();
            } else {
                this.setActionAndState(10, 0);
                this.history[0] = 0;
            }
            return;
        case 15:
            this.updateTargetDistance();
            if (this.targetDistance <= 10 && this.targetDistance >= 0) {
                this.velocityX = 0;
                this.setActionAndState(20, 4);
            } else {
                int tile;
                if ((tile = GameEngine.tileAt((this.facingLeft ? this.bodyBox[2] + 1 : this.bodyBox[0] - 1) / 12, (this.bodyBox[3] + this.bodyBox[1] >> 1) / 12)) >= 10) {
                    tile = 0;
                } else if (this.facingLeft) {
                    // The extra 110 keeps the 30-unit edge margin plus the close-range zone used
                    // by action 20. Past it the actor stops and switches to the close move.
                    if (this.posX < GameEngine.clampRight - 30 - 110) {
                        int sign;
                        // facingLeft is already known here, so only the first branch is taken. A
                        // non-negative targetDistance moves it along +x, and a negative
                        // targetDistance reverses it.
                        if (this.facingLeft) {
                            if (this.targetDistance >= 0) {
                                sign = 1280;
                            } else {
                                sign = -1280;
                            }
                        } else if (this.targetDistance < 0) {
                            sign = 1280;
                        } else {
                            sign = -1280;
                        }

                        this.velocityX = sign;
                        tile = this.velocityX * this.history[5] / 100;
                    } else {
                        this.velocityX = 0;
                        this.setActionAndState(20, 4);
                        return;
                    }
                } else if (this.posX > GameEngine.clampLeft + 30 + 110) {
                    int sign;
                    if (this.facingLeft) {
                        if (this.targetDistance >= 0) {
                            sign = 1280;
                        } else {
                            sign = -1280;
                        }
                    } else if (this.targetDistance < 0) {
                        sign = 1280;
                    } else {
                        sign = -1280;
                    }

                    this.velocityX = sign;
                    tile = this.velocityX * this.history[5] / 100;
                } else {
                    this.velocityX = 0;
                    this.setActionAndState(20, 4);
                    return;
                }

                this.velocityX = tile;
            }

            this.updateSlopeSpeed();
            return;
        case 20:
            if (this.children[0] == null && this.history[4] != 1) {
                GameEngine.playEffect(25);
                // history[4] guards the spawn so only one projectile is created per move, even
                // after children[0] is cleared. It is reset when the animation ends.
                this.spawn(-1, 46, 22, 302);
                this.children[0] = spawned;
                // spawned is the static result of spawn. It is read right away,
                // before another spawn can overwrite it.
                this.children[0].posX = this.facingLeft ? this.posX + 15 : this.posX - 15;
                this.children[0].velocityX = this.facingLeft ? 1792 : -1792;
                this.children[0].velocityY = -2816;
                this.children[0].flags2 = this.flags2;
                this.history[4] = 1;
            }

            if (this.animationEnded) {
                this.setActionAndState(50, 9);
                this.history[4] = 0;
            }
            return;
        case 30:
            if (this.state == 26 && this.animationEnded) {
                this.setState(27);
            }

            // The charge continues only within 173 units of the start point saved in
            // history[1..2], and only while in a threat state.
            if (GameEngine.distance(this.posX - this.history[1], this.posY - this.history[2]) < 173 && threat != 0) {
                int touchingRect;
                int touching;
                if (this.bodyBox[0] != this.bodyBox[2] && this.rectsOverlap(GameEngine.player.bodyBox, this.bodyBox)) {
                    touchingRect = 1;
                } else {
                    touchingRect = 0;
                }

                if (touchingRect != 0 && player.state != 36) {
                    touching = 1;
                } else {
                    touching = 0;
                }

                if (touching != 0) {
                    player.handleTouch(4, 0, 0, this);
                }

                this.velocityX = this.facingLeft ? 1536 : -1536;
                this.updateSlopeSpeed();
            } else {
                this.setActionAndState(10, 0);
                this.velocityY = 0;
                this.velocityX = 0;
            }
            return;
        case 40:
            switch (this.state) {
            case 11:
                if (this.animationEnded) {
                    this.setState(1);
                }
            default:
                this.updateTargetDistance();
                this.accelY = 0;
                this.velocityY = 0;
                // Same fire interval as action 10, with 39 ticks at 100 percent speed.
                int shouldFire = this.history[0] >= 3900 / this.history[5] ? 1 : 0;
                this.history[0] = shouldFire != 0 ? 0 : this.history[0] + 1;
                if (shouldFire != 0) {
                    if (this.targetDistance <= 10 && this.targetDistance >= 0) {
                        this.setActionAndState(46, 5);
                    } else if (this.facingLeft) {
                        if (this.posX <= GameEngine.clampLeft + 110 && player.posX <= this.posX + 30) {
                            this.setActionAndState(46, 5);
                        } else {
                            this.setActionAndState(45, 3);
                        }
                    } else if (this.posX >= GameEngine.clampRight - 110 && player.posX >= this.posX - 30) {
                        this.setActionAndState(46, 5);
                    } else {
                        this.setActionAndState(45, 3);
                    }
                }

                if (this.isInRange()) {
                    this.setActionAndState(41, 16);
                    player.handleTouch(34, 0, 0, this);
                }
            }
            return;
        case 41:
            switch (this.state) {
            case 16:
                if (this.animationEnded) {
                    this.setState(17);
                    this.history[0] = 0;
                }
                break;
            case 17:
                ++this.history[0];
                if (this.history[0] >= 6500 / this.history[5]) {
                    this.setActionAndState(40, 1);
                }
            }

            if (this.isInRange()) {
                player.handleTouch(34, 0, 0, this);
                this.history[0] = 0;
            }
            return;
        case 45:
            this.updateTargetDistance();
            if (this.targetDistance <= 10 && this.targetDistance >= 0) {
                this.velocityX = 0;
                this.setActionAndState(46, 5);
            } else {
                int tileHere = GameEngine.tileAt((this.facingLeft ? this.bodyBox[2] + 1 : this.bodyBox[0] - 1) / 12, (this.bodyBox[3] + this.bodyBox[1] >> 1) / 12);
                int tileBelow = GameEngine.tileAt((this.facingLeft ? this.bodyBox[2] + 1 : this.bodyBox[0] - 1) / 12, (this.bodyBox[3] + 1) / 12);
                // The actor walks only when the tile ahead is open and the one ahead and below is
                // solid, so it never steps off a ledge. Otherwise it stops.
                if (tileHere < 10 && tileBelow >= 10) {
                    if (this.facingLeft) {
                        if (this.posX < GameEngine.clampRight - 30 - 110) {
                            int sign;
                            if (this.facingLeft) {
                                if (this.targetDistance >= 0) {
                                    sign = 1280;
                                } else {
                                    sign = -1280;
                                }
                            } else if (this.targetDistance < 0) {
                                sign = 1280;
                            } else {
                                sign = -1280;
                            }

                            this.velocityX = sign;
                            this.velocityX = this.velocityX * this.history[5] / 100;
                        } else {
                            this.velocityX = 0;
                            this.setActionAndState(46, 5);
                        }
                    } else if (this.posX > GameEngine.clampLeft + 30 + 110) {
                        int sign;
                        if (this.facingLeft) {
                            if (this.targetDistance >= 0) {
                                sign = 1280;
                            } else {
                                sign = -1280;
                            }
                        } else if (this.targetDistance < 0) {
                            sign = 1280;
                        } else {
                            sign = -1280;
                        }

                        this.velocityX = sign;
                        this.velocityX = this.velocityX * this.history[5] / 100;
                    } else {
                        this.velocityX = 0;
                        this.setActionAndState(46, 5);
                    }
                } else {
                    this.velocityX = 0;
                }
            }
            return;
        case 46:
            if (this.children[0] == null && this.history[4] != 1) {
                GameEngine.playEffect(25);
                this.spawn(-1, 46, 24, 302);
                this.children[0] = spawned;
                this.children[0].posX = this.facingLeft ? this.posX + 15 : this.posX - 15;
                this.children[0].posY = this.posY + 15;
                this.children[0].velocityX = this.facingLeft ? 1792 : -1792;
                this.children[0].velocityY = 2816;
                this.children[0].flags2 = this.flags2;
                this.history[4] = 1;
            }

            if (this.animationEnded) {
                this.setActionAndState(60, 19);
                this.history[4] = 0;
            }
            return;
        case 50:
            switch (this.state) {
            case 9:
                if (this.animationEnded) {
                    this.setState(10);
                    // Jump speed is scaled by history[5]: at 100 the velocity is -5632, and it is
                    // applied once when the crouch animation ends.
                    this.velocityY = -5632 * this.history[5] / 100;
                }
                break;
            default:
                this.accelY = 768 * this.history[5] / 100;
            }
            this.bumpCeilingOrLand(10, 40, 11);
            return;
        case 60:
            switch (this.state) {
            case 19:
                if (this.animationEnded) {
                    this.setState(20);
                    this.velocityY = 5632 * this.history[5] / 100;
                }
                break;
            default:
                this.accelY = 768 * this.history[5] / 100;
            }
            this.landOnFloor(10, 10, 21);
            return;
        case 70:
            if (this.animationEnded) {
                GameEngine.removeActor(this);
                this.setTarget(null);
            }

            pause = true;
            break;
        case 79:
            // The post-increment makes this true on the first tick, since history[0] was reset to
            // 0. The turn therefore starts one tick later.
            if (this.history[0]++ > -1) {
                this.setActionAndState(80, 28);
            }
            return;
        case 80:
            if (this.isInRange()) {
                player.handleTouch(34, 0, 0, this);
            }

            if (this.animationEnded) {
                // Facing flips only after the turn animation finishes, then the walk in action 15
                // resumes.
                this.facingLeft = !this.facingLeft;
                this.setActionAndState(15, 2);
            }
            return;
        case 90:
            // Nothing happens unless the player faces this actor and the two face opposite ways.
            if ((player.facingLeft ^ player.posX > this.posX) || player.facingLeft == this.facingLeft) {
                return;
            }

            if ((!player.onGround || player.state != 53) && player.state != 54 && player.state != 55 && player.state != 56) {
                if (this.isInRange()) {
                    this.processHit(0);
                }
            } else {
                player.setState(115);
                this.setActionAndState(70, 33);
                GameEngine.playEffect(25);
            }
            return;
        default:
            return;
        }

        // Only actions 0 and 70 reach this line. Every other case returns first, so the static
        // paused flag is left unchanged.
        paused = pause;
    }

    boolean aiming;

    private boolean isState(int s) {
        return this.state == s;
    }

    /** Whether this actor takes hits; only kind 58 refreshes it through setAiming. */
    private void setAiming(boolean on) {
        this.aiming = on;
    }

    private boolean canBeHit() {
        return this.kind != 58 || this.aiming;
    }

    /** The player's attack box, when it has one, overlaps this actor. */
    private boolean isInRange() {
        int[] box = GameEngine.player.hitBox;
        return box != null && box[0] != box[2] && rectsOverlap(this.bodyBox, box);
    }

    /** Rising: a cell of code >= solid at the head stops the climb. Falling: as landOnFloor. */
    private boolean bumpCeilingOrLand(int solid, int nextAction, int nextState) {
        if (this.velocityY > 0) {
            return this.landOnFloor(solid, nextAction, nextState);
        }
        if (GameEngine.tileAt(this.posX / 12, (this.bodyBox[1] - 1) / 12) >= solid) {
            this.velocityY = 0;
        }
        return false;
    }

    /** Falling onto a cell of code >= solid lands on its top; nextAction -1 keeps the action. */
    private boolean landOnFloor(int solid, int nextAction, int nextState) {
        int row = (this.bodyBox[3] + 1) / 12;
        if (this.velocityY <= 0 || GameEngine.tileAt(this.posX / 12, row) < solid) {
            return false;
        }
        this.posY += row * 12 - 1 - this.bodyBox[3];
        this.fixedY = this.posY << 8;
        this.velocityY = 0;
        this.accelY = 0;
        if (nextAction != -1) {
            this.setActionAndState(nextAction, nextState);
        }
        return true;
    }

    /** Stands still (advance false) or walks on; stopAtWall halts it at a solid cell ahead. */
    private void patrol(boolean advance, boolean stopAtWall) {
        int ahead = this.facingLeft ? this.bodyBox[2] + 1 : this.bodyBox[0] - 1;
        if (!advance || stopAtWall && GameEngine.tileAt(ahead / 12, (this.bodyBox[1] + this.bodyBox[3] >> 1) / 12) >= 10) {
            this.velocityX = 0;
        }
    }

    /** Kind 28: once its pulled animation (state 1) ends it waits in state 3 to be used again. */
    private void updateHop() {
        if (this.state == 1 && this.wrapFrame()) {
            this.setState(3);
        }
    }

    private boolean isWallBehind() {
        return this.facingLeft ? this.bumpedRight : this.bumpedLeft;
    }

    /** Hanging states: ledge (28, 30) and vine or lift (95). */
    private static boolean isHangState(int s) {
        return s == 28 || s == 30 || s == 95;
    }

    /** Hit staggers (see handleTouch event 4). */
    private static boolean isBlockedState(int s) {
        return s == 36 || s == 37 || s == 38 || s == 77;
    }

    /** No pushing out of walls while hanging or climbing (83 to 86). */
    private static boolean allowsLedgeSnap(int s) {
        return !isHangState(s) && (s < 83 || s > 86);
    }

    private boolean isAirborne() {
        return this.falling;
    }

    private boolean isGrounded() {
        return this.grounded;
    }

    private static boolean isHidden(Actor a) {
        return (a.flags2 & 0x80) != 0;
    }

    private boolean isFlagSet() {
        return (this.flags2 & 0x20) != 0;
    }

    private void cancelAction() {
        this.nextState = -1;
        comboCount = 0;
    }

    private void attachTo(Actor holder) {
        this.attached = holder;
    }

    /** Carries the player like the kind-22 platform and records whether one rides. */
    private void carryRider() {
        this.attachToCarrier();
        this.hasRider = this.carryingPlayer;
    }

    /** Mode 0 takes the actor off any ground or carrier, so it falls. */
    private void setGroundMode(int mode) {
        this.onGround = mode != 0;
        if (mode == 0) {
            this.carrier = null;
        }
    }

    /** The platform moves against the rider's own motion, so the rider takes its speed. */
    private boolean isDirectionFlipped() {
        return this.velocityX != 0 && this.velocityX < 0 != GameEngine.player.velocityX < 0;
    }

    /** A removed actor has had its boxes cleared (removeActor, clearCache). */
    private boolean isInactive() {
        return this.bodyBox == null;
    }

    private void activate() {
        if (this.bodyBox == null) {
            GameEngine.addActor(this);
        }
        this.computeHitRect();
    }

    private boolean isBlocked() {
        return GameEngine.tileAt(this.posX / 12, this.posY / 12) >= 10;
    }

    /** Keeps the carried actor 41 pixels above this one. */
    private void snapToTarget() {
        this.attached.posX = this.posX;
        this.attached.posY = this.posY - 41;
    }

    /** Effect sprite set type shown at (x, y). */
    private void spawnEffectAt(int type, int x, int y) {
        this.spawn(57, type, 0, 0x65);
        spawned.flags2 |= 0x10;
        spawned.posX = x;
        spawned.posY = y;
        GameEngine.addActor(spawned);
        spawned = null;
    }

    private void setAction(int action) {
        this.age = 0;
        this.action = action;
    }

    private void setActionAndState(int action, int newState) {
        this.action = action;
        if (newState != -1) {
            this.setState(newState);
        }

    }

    private void checkHitPlayer() {
        this.computeHitRect();
        Actor player = GameEngine.player;
        switch (this.state) {
        case 0:
            if (this.rectsOverlap(this.bodyBox, player.bodyBox)) {
                this.struck = 1;
                this.flags2 &= -129;
            }

            // Once struck, the actor is removed when canRespawn is set, along with its linked
            // partner if that partner is kind 3.
            if (canRespawn && this.struck == 1) {
                GameEngine.removeActor(this);
                Actor partner;
                if (this.linkId != -1 && (partner = GameEngine.findActor(this.linkId)) != null && partner.kind == 3) {
                    GameEngine.removeActor(partner);
                    return;
                }
            }
        default:
        }
    }

    private void updateSwitch() {
        boolean enabled;
        switch (this.state) {
        case 0:
            // State 0 clears accelY on the actor found by animCodes[41], and state 6 sets it.
            // The result is also published in the static switchEnabled.
            GameEngine.findActor(animCodes[41]).accelY = 0;
            enabled = true;
            break;
        case 6:
            GameEngine.findActor(animCodes[41]).accelY = 1;
            if (canRespawn) {
                this.setState(0);
            }

            enabled = false;
            break;
        default:
            return;
        }

        switchEnabled = enabled;
    }

    private void applyDamage() {
        this.computeHitRect();
        switch (this.state) {
        case 0:
            this.velocityX = this.baseVelX;
            this.velocityY = this.baseVelY;
            if (GameEngine.stageIndex == 6 && this.rectsOverlap(this.bodyBox, GameEngine.enemy.bodyBox) && GameEngine.enemy.state != 12) {
                // Each overlap removes one twentieth of the difficulty-scaled damage value. Health
                // at or below 0 sends the enemy to state 10 instead of the hurt state 14.
                GameEngine.enemy.health -= damageTable[GameEngine.characterIndex] / 20;
                if (GameEngine.enemy.health > 0) {
                    GameEngine.enemy.setState(14);
                    return;
                }

                GameEngine.enemy.setState(10);
                GameEngine.enemy.velocityX = 0;
                GameEngine.enemy.velocityX = 0;
            } else if (this.posX - GameEngine.cameraX <= 128 && this.posX - GameEngine.cameraX >= 0 && this.posY - GameEngine.cameraY <= 160 && this.posY - GameEngine.cameraY >= 0) {
                return;
            }

            GameEngine.removeActor(this);
        default:
        }
    }
}
