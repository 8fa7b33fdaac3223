/**
 * Game actor: per-frame AI and state logic for enemies, covering sensing the player,
 * choosing states and the update routine for each behaviour.
 */
public final class Actor {

    public static final int TYPE_JAN = 50;
    public static final int TYPE_IDLE = 54;
    public static final int TYPE_BARREL = 56;

    public int category;
    public int variant;
    public int flags2;
    public int prevState = -1;
    public int nextState = -1;
    public int state = -1;
    public int frame;
    public int frameTick;
    public int[] rect2;
    public int[] rect;
    public int[] prevRect;
    public FlipBook flipBook;
    public Actor attached;
    public int velocityX;
    public int velocityY;
    public int timer;
    public int posX;
    public int posY;
    Actor[] children = null;
    public boolean facingLeft;
    public int actorId;
    public int kind;
    public int health;
    public int auxValue;
    public int delay;
    public int reachX;
    public int reachY;
    public int targetX;
    public int attackRange;
    public int attackStep;
    public int hasKey;
    private int devilId;
    private int[] flags;
    public static Actor focused;
    public static Actor projectile;
    private int actionCode;
    public boolean marked;
    public static final int[] kindTable;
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
    boolean aggressive;
    boolean flipped;
    boolean blocked;
    boolean active;
    int age2;
    int sortKey;
    int aimY;
    int closeRange;
    public static final int[] animCodes;
    private int stunTimer = 0;
    private boolean ambush = false;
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

        if (isSlopeTile(this.actionCode))
            this.posY -= collision;

        computeHitRect();

        updateTargetDistance();

        this.flipped = canTarget(GameEngine.player);

        // Determine facing towards the player
        if (this.flipped) {
            // Jan actors keep their current facing while holding a key value of 2 or 3 or while in
            // states 13 to 18; kind 38 never turns. faceTarget leaves facingLeft reversed from
            // what this code uses, so it is flipped back straight after.
            if ((kind != TYPE_JAN || hasKey != 2 && hasKey != 3 && state != 15 && state != 17 && state != 16 && state != 18 && state != 13)
                    && kind != 38) {
                faceTarget();
                this.facingLeft = !this.facingLeft;
            }
            if (kind != TYPE_JAN) {
                reactToPlayer(this.sortKey, this.aimY);
            }
        }

        if (health <= 0) attached = null;

        // age2 is the horizontal gap between hit boxes. Jan counts as aggressive when close, or
        // when the gap is between 35 and 70; other kinds need a gap between 30 and closeRange, or
        // 18 or less.
        if (this.kind == TYPE_JAN)
            this.aggressive = this.flipped && (age2 <= closeRange || age2 <= 70 && age2 >= 35);
        else
            this.aggressive = this.flipped && (age2 <= closeRange && age2 >= 30 || age2 <= 18);

        int fy = this.rect2[3];
        int fx = this.facingLeft ? this.rect2[2] : this.rect2[0];
        int bx = this.facingLeft ? this.rect2[0] : this.rect2[2];

        // Ground ahead, and a ledge behind with free space above it
        this.blocked = GameEngine.tileAt(fx / 12, fy / 12 + 1) >= 12;
        // The back edge counts as a ledge only when there is solid floor under it, free space at
        // foot height and free space at head height (rect2[1]).
        this.active = GameEngine.tileAt(bx / 12, fy / 12 + 1) >= 12 && GameEngine.tileAt(bx / 12, fy / 12) < 12 && GameEngine.tileAt(bx / 12, this.rect2[1] / 12) < 12;

        // Any screen blocks you cause as obstacles
        if (kind == 18) {
            for (int i = 0; i < GameEngine.actorCount; i++) {
                Actor a = GameEngine.actors[i];
                if (a != null && (
                        (a.kind == TYPE_IDLE || a.kind == TYPE_BARREL && a.state != 2) &&
                                this.posY <= a.rect2[3] && this.posY >= a.rect2[1] && (
                                this.facingLeft && (fx + 10) >= a.rect2[0] || !this.facingLeft && (fx - 10) <= a.rect2[2]))) {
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
        if (x > 0) distance = this.rect2[0] - target.rect2[2];
        else if (x < 0) distance = target.rect2[0] - this.rect2[2];
        else distance = 0;
        this.age2 = distance;
    }

    private boolean canTarget(Actor target) {
        // Anything with no health can never target. Hidden players cannot be targeted, except by
        // Jan.
        if (kind != TYPE_JAN && isHidden(target) || health <= 0) return false;

        Math.abs(posX - target.posX);

        // When no hit line exists, targeting still succeeds if the boxes overlap and the flag is
        // clear.
        if (!canHitTarget(target) && (!rectsOverlap(target.rect2, rect2) || isFlagSet())) return false;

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

        int difficulty = animCodes[GameEngine.difficulty];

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
                if (flipped) {
                    if (aggressive) {
                        delay = age2 <= 30 ? 5 : 10;
                        setState(1);
                    } else if (--delay <= 0 && blocked) {
                        setState(2);
                    }
                }
                break;
            case 1:
                velocityX = 0;
                if (--delay <= 0) {
                    if (!aggressive) {
                        if (flipped && blocked) {
                            setState(2);
                        }
                    } else if (age2 <= 30) {
                        setState(5);
                    } else {
                        // Prepare the swoop path towards the player (8.8 fixed point)
                        swoopHigh = GameEngine.random(0, 2) == 0;
                        swoopReturning = false;
                        swoopHit = false;
                        swoopFrame = 0;
                        // Positions are 8.8 fixed point: the pixel value is shifted left by 8
                        // after adding the offset, so a posX of 100 facing left starts at (148)<<8
                        // = 37888.
                        swoopX = posX + (facingLeft ? 48 : -48) << 8;
                        int startY = this.posY;
                        if (swoopHigh) {}
                        swoopY = startY - 24 << 8;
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
                if (flipped) {
                    if (aggressive) {
                        delay = 5;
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
                    delay = 5;
                    setState(1);
                    break;
                }
                // A rect with equal left and right edges means the frame has no active attack box.
                // The reaction depends on whether the player blocks, guards from behind (state 60)
                // or is simply hit.
                if (rect[0] != rect[2] && rectsOverlap(GameEngine.player.rect2, rect)) {
                    if (isBlockingState(GameEngine.player.state))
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
                    resetAttack();
                    // Picks one of the two melee swings (states 3 and 4) with equal odds.
                    setState(GameEngine.random(0, 2) == 0 ? 3 : 4);
                }
                break;
            case 6:
            case 7:
                velocityX = 0;
                if (wrapFrame()) {
                    delay = 10;
                    setState(1);
                }
                break;
            case 8:
                // Only the first frame of the animation resets the timer and fires, so this
                // happens once per hit reaction. kindTable[57] has to resolve to an existing
                // actor.
                if (!devilArrived && frame == 0) {
                    GameEngine.findByKind(kindTable[57]).timer = 0;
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
                flipped = true;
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
                difficulty *= 2;
                break;
            case 12:
                if (wrapFrame()) {
                    if (health <= 0) {
                        setState(13);
                        if (!devilArrived) {
                            GameEngine.findByKind(kindTable[57]).timer = 0;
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
                    if (focused == this) {
                        focused = null;
                    }
                    setState(16);
                }
                break;
            case 14:
                difficulty *= 6;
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
                resetAttack();
                health = 0;
                GameEngine.removeActor(this);
                break;
            case 17:
                if (wrapFrame()) {
                    setState(0);
                }
                break;
            case 18:
                if (isAttackState(GameEngine.player.state) && age2 < 133) {
                    if (age2 < 75) {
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
                // attackStep moves past attackStepLimit only once, when the delay runs out and the
                // step sits exactly on the limit.
                if (--delay <= 0 && attackStep == attackStepLimit) {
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
            if (GameEngine.player.posX - posX > sortKey) {
                if (attached != null) {
                    if (attached.state != 14)
                        attached = null;
                    else
                        attached.posX = (GameEngine.player.posX + posX) / 2;
                }
            } else if (posX - GameEngine.player.posX > sortKey && attached != null) {
                if (attached.state != 17)
                    attached = null;
                else
                    attached.posX = (GameEngine.player.posX + posX) / 2;
            }
        } else {
            resetAttack();
        }

        processHit(difficulty);
    }

    private void thinkCalm() {
        int difficulty = animCodes[GameEngine.difficulty];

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

        processHit(difficulty);
    }

    /**
     * Advances the swoop path out to its target and back, hitting the player once on the way.
     */
    private void updateSwoop() {
        swoopFrame++;
        // The swoop reuses the frames of animation 21 and loops back to the first frame.
        if (swoopFrame >= flipBook.frameCount(21)) swoopFrame = 0;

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
            flipBook.getFrameRect(box, 21, swoopFrame, 1, flags2, 0, 0);
            box[0] += swoopX >> 8;
            box[1] += swoopY >> 8;
            box[2] += swoopX >> 8;
            box[3] += swoopY >> 8;
            // A high swoop is stopped by a guard from behind (state 60). A low one cannot be
            // guarded this way.
            if (rectsOverlap(GameEngine.player.rect2, box) && (!swoopHigh || GameEngine.player.state != 60 || !isTargetBehind())) {
                GameEngine.player.handleTouch(4, 0, 0, this);
                swoopHit = true;
            }
        }
    }

    private void updateCombat2() {
        updateSensors();

        if (nextState != -1) {
            setState(nextState);
            nextState = -1;
        }

        computeHitRect();

        if (rectsOverlap(this.rect, GameEngine.player.rect) && state == 17
                || state == 16 && Math.abs(GameEngine.player.posX - posX) < 40 && isTargetBehind()) {
            GameEngine.player.state = 58;
        }

        // Thrown projectile still in flight
        if (projectile != null) {
            projectile.computeHitRect();
            // Once the player's health is spent, a projectile hit puts the player into state 39
            // and the projectile stays. Otherwise the projectile damages the player and is
            // removed, so it can only hit once.
            if (rectsOverlap(projectile.rect2, GameEngine.player.rect2) && (GameEngine.player.state != 60 || !isTargetBehind())) {
                if (GameEngine.player.health <= 0) {
                    GameEngine.player.setState(39);
                    velocityX = 0;
                    velocityY = 0;
                } else {
                    velocityX = 0;
                    velocityY = 0;
                    GameEngine.player.handleTouch(42, 4, 0, projectile);
                    GameEngine.removeActor(projectile);
                    projectile.resetAttack();
                    projectile = null;
                }
            }
        }

        // Here flipped only means the player is within 100 pixels; updateSensors' value is
        // overwritten.
        flipped = Math.abs(GameEngine.player.posX - posX) < 100;

        switch (state) {
            case 0:
                faceTarget();
                velocityX = 0;
                if (flipped) {
                    focused = this;
                    if (--delay <= 0) {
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
                                    spawnChild(19, 17, 5, 102);
                                    projectile.flags2 |= 0x10;
                                    projectile.posX = GameEngine.player.posX + (n - 1) * 12 + GameEngine.random(-2, 2);
                                    projectile.posY = posY + 4;
                                    projectile.devilId = actorId;
                                    GameEngine.addActor(projectile);
                                    projectile = null;
                                }
                                break;
                            case 2:
                                attackRange = 100;
                                delay = 11;
                                setState(19);
                                GameEngine.player.cancelAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
                // While the player is not in states 53 to 56 and is within 40 pixels, a melee
                // reply is chosen by distance or guard, and delay is used up one step at a time.
                if ((GameEngine.player.state < 53 || GameEngine.player.state > 56) && delay > 4 && Math.abs(GameEngine.player.posX - posX) < 40) {
                    delay--;
                    if (Math.abs(GameEngine.player.posX - posX) < 20)
                        setState(18);
                    else if (GameEngine.player.state == 60 && isTargetBehind())
                        setState(17);
                    else
                        setState(3);
                }
                // Push the player out when standing inside this actor
                if (GameEngine.player.state >= 54 && GameEngine.player.state <= 56 && Math.abs(GameEngine.player.posX - posX) < 20
                        && pointInRect((GameEngine.player.rect2[0] + GameEngine.player.rect2[2]) / 2, (GameEngine.player.rect2[1] + GameEngine.player.rect2[3]) / 2, rect2)) {
                    // Pushes the player back 12 pixels against the way the player is facing.
                    GameEngine.player.posX = GameEngine.player.facingLeft ? GameEngine.player.posX + 12 : GameEngine.player.posX - 12;
                }
                if (Math.abs(GameEngine.player.posX - posX) > 30) {
                    if (GameEngine.random(0, 4) < 2) {
                        setState(4);
                        break;
                    }
                    if (projectile == null && Math.abs(GameEngine.player.posX - posX) > 40) {
                        setState(33);
                        spawnChild(62, 50, 0, 302);
                        projectile.posX = posX + (facingLeft ? -40 : 40);
                        projectile.posY = posY - 30;
                        // The reach is split over 5 steps in 8.8. For example, a 100 pixel gap
                        // gives (100<<8)/5 = 5120 per step.
                        projectile.reachX = (GameEngine.player.posX - projectile.posX << 8) / 5;
                        projectile.reachY = (GameEngine.player.posY - projectile.posY << 8) / 5;
                        GameEngine.addActor(projectile);
                    }
                }
                break;
            case 2:
                faceTarget();
                velocityX = 0;
                if (!wrapFrame() && delay != -8) {
                    break;
                }
                delay = 0;
                if (!aggressive) {
                    if (flipped && blocked)
                        setState(4);
                    break;
                }
                delay = 0;
                setState(3);
                break;
            case 3:
                velocityX = 0;
                if (wrapFrame()) {
                    this.setState(0);
                    if (rectsOverlap(rect2, GameEngine.player.rect2)) {
                        if (GameEngine.player.state == 60 && isTargetBehind())
                            GameEngine.player.handleTouch(34, 0, 0, this);
                        else
                            GameEngine.player.handleTouch(42, 4, 0, this);
                    }
                    break;
                }
                if (rect[0] != rect[2] && rectsOverlap(rect, GameEngine.player.rect2)) {
                    if (GameEngine.player.state == 60 && isTargetBehind()) {
                        GameEngine.player.handleTouch(34, 0, 0, this);
                    } else {
                        delay = 1;
                        GameEngine.player.handleTouch(42, 4, 0, this);
                    }
                }
                break;
            case 4:
                attackStep = 0;
                velocityX = facingLeft ? -2560 : 2560;
                if (flipped) {
                    if (aggressive) {
                        delay = 5;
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
                    flipped = false;
                }
                break;
            case 6:
                velocityX = 0;
                velocityY = 0;
                if (wrapFrame()) {
                    if (focused == this) {
                        setState(0);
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
                    delay = 25;
                    setState(9);
                    attached = null;
                }
                break;
            case 9:
            case 10:
                velocityX = 0;
                faceTarget();
                if (health > 0) {
                    // delay is decremented in both branches, so the second test sees a value two
                    // lower than the first.
                    if (--delay > 23) {
                        // Damage the linked actor once
                        Actor linked;
                        // devilId is cleared after use, so the linked actor is damaged only once,
                        // by three times the difficulty factor.
                        if (devilId >= 0 && (linked = GameEngine.actorById(devilId)) != null) {
                            linked.setState(5);
                            linked.health -= animCodes[GameEngine.difficulty] * 3;
                            linked.flags[4] = 1;
                            devilId = -1;
                            if (!devilArrived) {
                                shootProjectile();
                            }
                        }
                    } else if (--delay > 10) {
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
                flipped = false;
                break;
            case 11:
                attached = null;
                velocityX = 0;
                if (wrapFrame() && GameEngine.random(0, 5) <= 2) {
                    setState(16);
                    // Pick a teleport destination beside the player, within the allowed range
                    boolean found = false;
                    int tries = 0;
                    // The loop ends either inside the reachX to reachY span, when snapping a near
                    // miss of up to 18 pixels onto its edge, or after 5000 tries, when it uses the
                    // edge farther from the actor's current side.
                    while (!found) {
                        targetX = GameEngine.player.posX + (GameEngine.random(0, 2) == 0 ? 90 : -90);
                        if (targetX > reachX && targetX < reachY) {
                            found = true;
                        } else if (targetX < reachX && targetX > reachX - 18) {
                            targetX = reachX;
                            found = true;
                        } else if (targetX > reachY && targetX < reachY + 18) {
                            targetX = reachY;
                            found = true;
                        } else if (tries++ > 5000) {
                            targetX = posX > (reachX + reachY) / 2 ? reachX : reachY;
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
                flipped = true;
                // Arrival is reached once the remaining distance is within one frame's travel
                // (velocityX >> 8 pixels), so the actor never overshoots targetX.
                if (Math.abs(posX - targetX) - Math.abs(velocityX >> 8) <= 0) {
                    velocityX = 0;
                    posX = targetX;
                    setState(12);
                    break;
                }
                facingLeft = posX >= targetX;
                velocityX = facingLeft ? -2560 : 2560;
                break;
            case 17:
                if (wrapFrame()) {
                    setState(18);
                    delay = 30;
                }
                break;
            case 18:
                if (--delay <= 0) setState(0);
                break;
            case 19:
                velocityX = 0;
                if (wrapFrame()) {
                    delay = 5;
                    setState(0);
                    break;
                }
                // While the grab frame has an active box, the player's action is cancelled every
                // frame.
                if (rect[0] != rect[2]) {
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

        processHit(animCodes[GameEngine.difficulty]);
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
        processHit(animCodes[GameEngine.difficulty]);
    }
}
