public final class Actor {

    public int attackKind;
    public int targetXCopy;
    public int flags2;
    public int prevState = -1;
    public int nextState = -1;
    public int state = -1;
    public int frame;
    public int energy;
    public int aimY;
    public int[] bounds2;
    public int[] hitBox;
    public int[] bounds;
    public boolean active2;
    public Actor attached;
    public Actor target;
    public int velocityX;
    public int velocityY;
    public int animTimer;
    public int posX;
    public int posY;
    public short[] colorMap = null;
    public int[] history = null;
    public boolean facingLeft;
    public int actorId;
    public int kind;
    public int countF;
    public int health;
    public int cooldown2;
    public int counter;
    public int baseVelX;
    public int baseVelY;
    public int hitCount;
    public int counterLimit;
    public int counter2;
    public int hasKey;
    private int linkId;
    public static Actor focusTarget;
    public static Actor spawned;
    public boolean visible;
    private static boolean diving;
    public static int activeCount;
    public static boolean sceneFrozen;
    static boolean fading;
    static boolean flashing;
    public static int shakeTimer;
    static byte fireState;
    static boolean hitFlag;
    public static int eventTimer;
    boolean aggressive;
    boolean flipped;
    boolean blocked;
    int age2;
    int sortKey;
    int age3;
    int closeRange;
    public static final int[] damageTable;
    public static final int[] speedTable;
    static int[] scratch;
    static int scratchX;
    static int globalTimer;
    static Actor[] activeSprites;
    public static boolean grabConfirmed;
    public static int bonus;
    public static boolean attackDone;
    public static int minX;
    public static int maxX;
    public static int jumpTargetX;
    public static int jumpTargetY;
    public static int padX;
    public static int padY;
    public static boolean helpShown;
    public static int bonusType;

    /**
     * Weighted idle choice from counter2 using randomInt(0, 10). Which values count as "> 3"
     * depends on that method's range.
     */
    private int pickIdleState() {
        switch (counter2) {
            case 0: {
                if (GameEngine.randomInt(0, 10) > 3) {
                    return 1;
                }
                return 0;
            }
            case 1: {
                if (GameEngine.randomInt(0, 10) > 1) {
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
                if (scratchX < 3 || !reachedEnd()) {
                    if (scratchX < 3) {
                        if (activeSprites[scratchX].posX < 4) {
                            return 2;
                        }
                        if (GameEngine.isKeyHeld(scratch[scratchX])) {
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

    private void updateState3() {
        // lastHitter is recorded before the hasKey 0 early return, so even idle actors can claim
        // it.
        if (hasKey == 1 || hasKey == 2 || hasKey == 3 || hasKey == 0) {
            if (isNearPlayer()) {
                GameEngine.lastHitter = this;
            }
        }
        if (hasKey == 0) {
            return;
        }


        Actor targetPlayer = GameEngine.player;
        closeRange = 10;
        sortKey = 33;

        updateSensors();

        if (nextState != -1) {
            setState(nextState);
            nextState = -1;
        }

        // States 9 and 4 move toward padX/padY, so the pad is frozen while they run. Otherwise it
        // follows the actor's center.
        if (state != 9 && state != 4) {
            padX = this.posX;
            padY = (this.bounds2[1] + this.bounds2[3]) / 2;
        }

        switch (state) {

            case 0: {
                velocityX = 0;
                if (flipped) {
                    if (hasKey == 1) {
                        if (focusTarget == null) {
                            focusTarget = this;
                        }

                        if (!aggressive) {
                            setState(1);
                        } else {
                            setState(age2 >= 35 ? (attackDone ? 0 : 8) : 23);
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
                    if (flipped) {
                        if (aggressive) {
                            velocityX = 0;
                            setState(age2 >= 35 ? (attackDone ? 0 : 8) : 23);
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

                if (rectsOverlap(bounds2, targetPlayer.bounds2)) {
                    if (posX >= targetPlayer.posX) {
                        // Pushes the player out of this actor's box on the side the player is on.
                        // The player's offset from its own box edge is kept, so its edge lands on
                        // ours.
                        targetPlayer.posX = bounds2[0] + (targetPlayer.bounds2[0] - targetPlayer.posX);
                    } else if (posX <= targetPlayer.posX) {
                        targetPlayer.posX = bounds2[2] + (targetPlayer.bounds2[2] - targetPlayer.posX);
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
                    if (rectsOverlap(bounds2, GameEngine.player.hitBox)) {
                        velocityY = 0;
                        velocityX = 0;
                        this.setState(5);
                        this.spawnActor(0x3e, 0x32, 0, 0x12e);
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
                    } else if (rectsOverlap(bounds2, targetPlayer.bounds2)) { // touch player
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
                        GameEngine.player.applyAction(3, 3, 32, 302);
                    }
                    // This runs after applyAction when nothing was attached, so it assumes
                    // applyAction sets player.attached. Otherwise this line would throw.
                    GameEngine.player.attached.posY = GameEngine.player.posY - 60;
                    GameEngine.player.attached.posX = GameEngine.player.posX;
                    GameEngine.player.attached.facingLeft = false;
                } else {
                    // Leaving the minX..maxX band ends the carry. The actor is given a homing
                    // velocity toward the player's center for about six frames, goes into state 23
                    // and is removed from the engine.
                    baseVelX = (targetPlayer.posX - posX << 8) / 6;
                    baseVelY = ((targetPlayer.bounds2[1] + targetPlayer.bounds2[3]) / 2 - posY << 8) / 6;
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
                if (reachedEnd()) {
                    GameEngine.removeActor(this);
                    attackDone = false;
                }
                break;
            case 23: {
                if (frame == 0 && energy == 0) {
                    GameEngine.playSoundOnce(29);
                }

                if (reachedEnd()) {
                    // The shift by 8 puts velocities in 8.8 fixed point, divided over six frames.
                    // jumpTargetX is 60 pixels on the side away from the player, so state 12 can
                    // bounce back there.
                    baseVelX = (targetPlayer.posX - posX << 8) / 6;
                    baseVelY = ((targetPlayer.bounds2[1] + targetPlayer.bounds2[3]) / 2 - posY << 8) / 6;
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

                    if (rectsOverlap(bounds2, targetPlayer.bounds2)) {
                        targetPlayer.handleTouch(0x2a, 4, 0, this);
                    }
                }
                // continues with the handling shared with state 21
            case 21:
                velocityX = 0;
                velocityY = 0;
                if (hasKey == 2 || hasKey == 3) {
                    if (GameEngine.tileTypes[GameEngine.level] == 4) {
                        GameEngine.musicTrack = 4;
                    }
                    computeHitRect();

                    if (rectsOverlap(bounds2, targetPlayer.bounds2)) {
                        targetPlayer.handleTouch(0x2a, 4, 0, this);
                    }
                }
                break;


            case 12: {
                // When the actor reaches the player's height, it turns back toward the jump
                // target. helpShown marks that the return leg has started.
                if(posY >= targetPlayer.posY) {
                    baseVelX = (jumpTargetX - posX << 8) / 6;
                    baseVelY = (jumpTargetY - posY << 8) / 6;
                    helpShown = true;
                }

                // helpShown is static, so it is shared by all actors. It is cleared here so the
                // next jump starts over.
                if(helpShown && posY <= jumpTargetY) {
                    velocityX = 0;
                    velocityY = 0;

                    setState(7);
                    helpShown = false;
                    break;
                }

                // horizontal movement is limited to the area between minX and maxX
                if (posX <= minX || posX >= maxX) {
                    baseVelX = 0;
                }

                if (rectsOverlap(bounds2, targetPlayer.bounds2)) {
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
                if (reachedEnd()) {
                    this.setState(0);
                }
                break;
            case 8:
                velocityX = 0;

                // frame 4 with energy 0 acts as a once-per-animation trigger. It relies on energy
                // being 0 only on the first tick of a frame.
                if (frame == 4 && energy == 0) {
                    bonus++;

                    this.spawnActor(0x32, 40, (GameEngine.randomInt(0, 2) == 0) ? 4 : 9, countF);
                    spawned.posX += !facingLeft ? -15 : 15;
                    spawned.posY -= 40;

                    // The projectile inherits a six-frame 8.8 homing velocity toward the player's
                    // position at the moment of the throw.
                    spawned.baseVelX = (targetPlayer.posX - posX << 8) / 6;
                    spawned.baseVelY = (targetPlayer.posY - posY << 8) / 6;

                    spawned.facingLeft = targetPlayer.posY < posY;
                    spawned.flags2 |= 0x10;
                    spawned.hasKey = -1;

                    GameEngine.addActor(spawned);
                    spawned = null;
                    attackDone = true;
                }

                // On tile type 4, every fifth throw ends the level. bonus is reset to 0 so the
                // modulo check does not fire again on the next frame.
                if (GameEngine.tileTypes[GameEngine.level] == 4 && bonus != 0 && bonus % 5 == 0) {
                    this.setState(22);
                    GameEngine.levelDone = true;
                    GameEngine.paused = false;
                    bonus = 0;
                }

                if (reachedEnd()) {
                    this.setState(0);
                    break;
                }
                break;
            case 9:
                velocityX = baseVelX;
                velocityY = baseVelY;

                if (rectsOverlap(bounds2, GameEngine.player.hitBox)) {
                    velocityY = 0;
                    velocityX = 0;
                    this.setState(5);
                    break;
                }
                if (rectsOverlap(bounds2, targetPlayer.bounds2)) { // touch player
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
                if (frame == 0 && energy == 0) {
                    GameEngine.playSoundOnce(28);
                }

                GameEngine.player.releaseAttached();

                if (reachedEnd()) {
                    spawnActor(0x22, 31, 8, 301);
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
                if (reachedEnd()) {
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
                    GameEngine.playSound(10, false);
                }
                if (frame % 14 >= 4) {
                    if (facingLeft && GameEngine.player.posX > posX && GameEngine.player.posX < posX + 40) {
                        GameEngine.player.posX += 4;
                    } else if (!facingLeft && GameEngine.player.posX < posX && GameEngine.player.posX > posX - 40) {
                        GameEngine.player.posX -= 4;
                    }
                }

                if (rectsOverlap(hitBox, targetPlayer.bounds2)) {
                    // Damage is dealt only on frame 4, so one overlap hits once per cycle rather
                    // than every frame.
                    if (frame == 4) {
                        if (GameEngine.player.state == 0x3c && GameEngine.player.facingLeft == facingLeft) {
                            targetPlayer.handleTouch(0x22, 0, 0, this);
                        } else {
                            targetPlayer.handleTouch(0x4, 4, 0, this);
                        }
                    }
                }

                if (reachedEnd()) {
                    setState(15);
                    fireState = 0;
                }
                break;
            }
            case 14: {
                if (frame == 0 && energy == 0) {
                    GameEngine.playSoundOnce(27);
                }
                if (reachedEnd()) {
                    setState(0);
                    break;
                }
                break;
            }
            case 22:
                if (GameEngine.tileTypes[GameEngine.level] == 4) {
                    facingLeft = false;
                }
                if (hasKey == 2 || hasKey == 3) {
                    computeHitRect();

                    if ((flags2 & 0x80) == 0) {
                        if (rectsOverlap(bounds2, targetPlayer.bounds2)) {
                            GameEngine.levelDone = false;

                            targetPlayer.setState(39);

                            break;
                        }

                        // While the player is in state 1 or 2, the catch box is widened by 10
                        // pixels on each side.
                        if (targetPlayer.state == 1 || targetPlayer.state == 2) {
                            int[] targetBounds = new int[4];

                            targetBounds[0] = targetPlayer.bounds2[0] - 10;
                            targetBounds[1] = targetPlayer.bounds2[1];
                            targetBounds[2] = targetPlayer.bounds2[2] + 10;
                            targetBounds[3] = targetPlayer.bounds2[3];

                            if (rectsOverlap(bounds2, targetBounds)) {
                                GameEngine.levelDone = false;
                                targetPlayer.setState(39);
                                break;
                            }
                        }
                    }
                    break;
                }
                break;
            case 15:
                if (reachedEnd()) {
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
                if (rectsOverlap(bounds2, targetPlayer.hitBox) && facingLeft == !targetPlayer.facingLeft) {
                    ++this.hitCount;
                    this.counter = this.counterLimit;

                    // Damage comes from a percentage table: the entry is divided by 100 with
                    // integer division, so entries below 100 deal no damage.
                    this.health -= damageTable[GameEngine.difficulty] / 100;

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

                    if (GameEngine.isKeyHeld(65568)) {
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
                if (reachedEnd()) {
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
        if(actorId == 340 && GameEngine.level == 0) {
            if(health > 0 && Math.abs(posX - GameEngine.player.posX) < 160 && Math.abs(posY - GameEngine.player.posY) < 50)
                GameEngine.player.spawnEffect2(0x05, (GameEngine.player.bounds2[0] + GameEngine.player.bounds2[2]) / 2, GameEngine.player.posY - 50);

            if(health > 0 && Math.abs(posX - GameEngine.player.posX) > 63 && GameEngine.player.attached != null) {
                GameEngine.player.releaseAttached();
            }

            if(health <= 0) {
                GameEngine.player.releaseAttached();
            }

            if(GameEngine.player.attached != null && GameEngine.player.attached.kind == 3 && GameEngine.player.attached.state == 5) {
                GameEngine.player.attached.posX = (GameEngine.player.bounds2[0] + GameEngine.player.bounds2[2]) / 2;
                GameEngine.player.attached.posY = GameEngine.player.posY - 50;
            }
        }

        switch (state) {
            case 0: {
                velocityX = 0;

                if (flipped) {
                    if (aggressive) {
                        this.setState(4);
                    } else if (blocked) {
                        this.setState(3);
                    }
                }

                if (reachedEnd()) {
                    this.setState(0);

                }
                break;
            }
            case 1: {
                // The actor creeps up only while the player is in a targeted state, facing the
                // same way (so the actor is behind), and age2 is below 128. Below 75 it winds up
                // instead.
                if (isTargetType(GameEngine.player.state) && age2 < 128 && facingLeft == GameEngine.player.facingLeft) {
                    if (age2 < 75) {
                        velocityX = 0;

                        if (reachedEnd()) {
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
                if (reachedEnd()) {
                    this.setState(3);
                }
                break;
            }
            case 3: {
                velocityX = !facingLeft ? -1280 : 1280;

                if (flipped) {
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

                if (reachedEnd()) {
                    // The pause between attacks is a random number of frames from randomInt(5,
                    // 15).
                    counter = GameEngine.randomInt(5, 15);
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

                if (reachedEnd()) {
                    counter = 10;
                    this.setState(7);

                    break;
                }

                // A hit box with equal left and right edges is treated as empty, meaning no active
                // hit this frame.
                if (hitBox[0] != hitBox[2] && rectsOverlap(GameEngine.player.bounds2, hitBox)) { // touch player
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
                    } else if (flipped && blocked) {
                        this.setState(3);
                    }
                }
                break;
            }
            case 8: {
                velocityX = 0;

                if (reachedEnd()) {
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

                if (reachedEnd()) {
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

                int centerX = bounds2[2];
                int footY = bounds2[3];

                if (facingLeft) {
                    centerX = bounds2[0];
                }

                // This is the ledge test in 12-pixel tiles. The tile below the front foot is solid
                // (12 or more) and the front column at foot and head is open, so the actor is
                // nudged 10 pixels onto it.
                boolean isLeftEdge = GameEngine.tileAt(centerX / 12, footY / 12 + 1) >= 12 &&
                        GameEngine.tileAt(centerX / 12, footY / 12) < 12 &&
                        GameEngine.tileAt(centerX / 12, bounds2[1] / 12) < 12;

                if (isLeftEdge) {
                    posX += facingLeft ? -10 : 10;
                }

                if (reachedEnd()) {
                    this.setState(0);
                }

                break;
            }

            case 16: {
                animTimer = 0;
                velocityX = 0;

                if (reachedEnd()) {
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
                if(reachedEnd()) {
                    health = 0;
                    GameEngine.setLevel(0);

                    this.setState(12);
                }
                break;
            }
        }

        // The hit is processed after the state switch, so a state change made this frame is
        // already in effect.
        processHit(speedTable[GameEngine.difficulty]);
    }

    private void tryGrab() {
        switch (state) {
            case 0: {
                // The grab starts only from listed player states, and never right after states
                // 0x2a or 0x2d, so a just-released player is not caught again at once.
                if ((isSpecialFrame(GameEngine.player.state) || GameEngine.player.state == 0x18 || GameEngine.player.state == 0x19 || GameEngine.player.state == 0x15 || GameEngine.player.state == 0x16 || GameEngine.player.state == 0x14) && rectsOverlap(GameEngine.player.bounds2, bounds2) && GameEngine.player.prevState != 0x2a && GameEngine.player.prevState != 0x2d) {
                    GameEngine.clearSelection();
                    GameEngine.player.posX = this.posX;
                    GameEngine.player.posY = this.posY;
                    GameEngine.player.velocityX = GameEngine.player.velocityY = 0;
                    // baseVelY is reused as a mode flag here: 1 selects state 0x28 instead of
                    // 0x2a.
                    GameEngine.player.setState(baseVelY == 1 ? 0x28 : 0x2a);
                    GameEngine.playSoundOnce(16);
                }
                if (this.baseVelY == 1 && rectsOverlap(GameEngine.player.bounds2, bounds2)) {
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
}
