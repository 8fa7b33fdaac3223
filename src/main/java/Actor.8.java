public final class Actor {

    public int frame;
    public int animTimer;
    public int flags2;
    public int state = -1;
    public int energy;
    public int age;
    public int ammo2;
    public int[] bounds;
    public int[] hitBox;
    public int[] prevBounds;
    public Actor attached;
    public Actor target;
    public int velocityX;
    public int velocityY;
    public int cooldown2;
    public int delay;
    public int posX;
    public int posY;
    public short[] colorMap = null;
    public int[] history = null;
    public int cachedId = -1;
    public boolean facingLeft;
    public int kind;
    public int countF;
    public int countG;
    public int health;
    public int ammo;
    public int timer;
    public int counter;
    public int baseVelX;
    public int baseVelY;
    public int cooldown;
    public int hitCount;
    public int limit;
    public int counter2;
    public int hasKey;
    private int linkId;
    private int extraId;
    public Actor carrier;
    public static Actor spawned;
    public static int frameCount;
    private int lastId;
    public boolean enabled;
    private static boolean hasLight;
    private static boolean attackMode;
    public static int targetX;
    public static int targetY;
    public static int levelTime;
    public static int accumulator;
    public static long timeStamp;
    public static int elapsedMillis;
    static boolean bossActive;
    boolean aggressive;
    int sortKey;
    int aimY;
    public static int bonus;
    public static int minX;
    public static int maxX;
    public static boolean bossMode;
    public static int bonusType;
    public static int frameLimit;
    boolean dirty = false;
    public static boolean aligned;
    public static int liftCounter;

    /**
     * Reacts to the player touching this trigger, depending on its state.
     */
    private void updateInteraction() {
            Actor player = GameEngine.player;

            switch (state) {

                case 25:
                    if (rectsOverlap(player.bounds, bounds)) {
                        if (linkId != -1) {
                            Actor sibling = GameEngine.findActor(linkId);
                            if (sibling != null) {
                                if (sibling.kind == 36 && sibling.limit != 1) {
                                    // release the camera edge held by the linked barrier
                                    if (sibling.limit == 10 && sibling.bounds[0] == GameEngine.cameraMinX) {
                                        GameEngine.cameraMinX = 0;
                                    } else if (sibling.limit == 11 && sibling.bounds[2] == GameEngine.cameraMaxX) {
                                        GameEngine.cameraMaxX = 0;
                                    } else if (sibling.limit == 12 && sibling.bounds[1] == GameEngine.cameraMinY) {
                                        GameEngine.cameraMinY = 0;
                                    } else if (sibling.limit == 13 && sibling.bounds[3] == GameEngine.cameraMaxY) {
                                        GameEngine.cameraMaxY = 0;
                                    }
                                    if (GameEngine.boundaryActor != null) {
                                        GameEngine.boundaryActor = null;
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
                    if (rectsOverlap(bounds, GameEngine.player.bounds) &&
                            (GameEngine.isKeyDown(16388) || GameEngine.isKeyPressed(16388) ||
                                    (GameEngine.player.facingLeft ? GameEngine.isKeyDown(2) : GameEngine.isKeyDown(8)))) {
                        player.setState(21);
                    }
                    break;

                case 12:
                    if (rectsOverlap(bounds, player.bounds)) {
                        GameEngine.setEventFlag(limit, false);
                        GameEngine.removeActor(this);
                    }
                    break;


                case 20:
                    if (GameEngine.interactionEnabled) {
                        // The trigger stays inactive while the level is below the value stored in
                        // the map cell 11 rows below cellRow.
                        if (GameEngine.level < GameEngine.getCell(GameEngine.cellColumn, 11 + GameEngine.cellRow)) break;
                        computeHitRect();
                        if (rectsOverlap(player.bounds, bounds) && GameEngine.lockCounter == 0) {
                            // A trigger keyed to 16388 fires only while the player is in state 4
                            // or 90.
                            if (baseVelX == 16388) {
                                if (player.state != 4 && player.state != 90) break;
                            }
                            if (GameEngine.startEvent(0, 4 + GameEngine.level, limit, -1)) {
                                GameEngine.setMode(21);
                                GameEngine.eventTrigger = baseVelX;
                            }
                            // The trigger is removed even when startEvent refuses, so it never
                            // fires twice.
                            GameEngine.removeActor(this);
                        }
                    }
                    break;


                case 21:
                    if (rectsOverlap(player.bounds, bounds) && GameEngine.lockCounter == 0) {
                        if (GameEngine.startEvent(2, 4 + GameEngine.level, limit, extraId)) {
                            GameEngine.setMode(21);
                        }
                        // Flag 32 is set before removal so that it is recorded on the removed
                        // actor.
                        flags2 |= 32;
                        GameEngine.removeActor(this);
                    }
                    break;

                case 30:
                    if (!rectsOverlap(GameEngine.player.bounds, bounds)) {
                        break;
                    }
                    if (GameEngine.player.state == 47 || GameEngine.player.state == 67 || GameEngine.player.state == 68 || GameEngine.player.state == 69 || GameEngine.player.state == 70 || GameEngine.player.state == 71) {
                        // While the player is in one of these states, a carried actor of kind 3 in
                        // state 29 is created if none is held. It is kept 41 units above the
                        // player.
                        if (!attackMode && (GameEngine.player.attached == null || GameEngine.player.attached.kind != 3 || GameEngine.player.attached.state != 29)) {
                            GameEngine.player.runPreservingCarry(3, 3, 29, 302);
                        }
                        if (GameEngine.player.attached != null) {
                            GameEngine.player.attached.posY = GameEngine.player.posY - 41;
                            GameEngine.player.attached.posX = GameEngine.player.posX + 0;
                            GameEngine.player.attached.facingLeft = false;
                        }
                        if (GameEngine.player.attached != null && attackMode) {
                            GameEngine.player.releaseCarried();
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
                        GameEngine.player.releaseCarried();
                    }
                    break;

                case 28:
                    if (!rectsOverlap(GameEngine.player.bounds, bounds)) break;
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
                        GameEngine.player.delay = 0;
                        GameEngine.player.posX = target.posX;
                        GameEngine.player.posY = target.posY + 3;
                        GameEngine.player.facingLeft = !target.facingLeft;
                    }
                    if (target.hitCount == 0) {
                        // The player is launched at 1280 horizontally, away from the way the
                        // target faces, and 664 vertically.
                        GameEngine.player.velocityX = target.facingLeft == false ? -1280 : 1280;
                        GameEngine.player.velocityY = 664;
                        GameEngine.player.setState(47);
                    } else {
                        GameEngine.player.velocityX = target.facingLeft == false ? -1280 : 1280;
                        GameEngine.player.velocityY = 664;
                        GameEngine.player.setState(67);
                        liftCounter = 0;
                        GameEngine.player.runPreservingCarry(3, 3, 39, 302);
                        GameEngine.player.attached.posY = GameEngine.player.posY - 41;
                        // The carried actor sits 20 units ahead of the player on its facing side
                        // and 41 units above.
                        GameEngine.player.attached.posX = GameEngine.player.posX + (GameEngine.player.facingLeft ? -20 : 20);
                        GameEngine.player.attached.facingLeft = false;
                    }
                    break;

                case 35:
                    if (rectsOverlap(bounds, player.bounds)) {
                        GameEngine.setEventFlag(limit, false);
                        if (linkId != -1) {
                            Actor linkedActor = GameEngine.findActor(linkId);
                            if (linkedActor != null && linkedActor.kind == 50 && linkedActor.state == 22) {
                                linkedActor.flags2 |= 0x10;
                                linkedActor.setState(8);
                            }
                        }
                        GameEngine.sideFlag = false;
                        GameEngine.eventFinished = true;
                        bonus = 0;
                        GameEngine.removeActor(this);
                        return;
                    }
                    break;

                case 40:
                    if (rectsOverlap(bounds, player.bounds)) {
                        bossMode = true;
                        if (linkId != -1) {
                            bonusType = linkId;
                        }
                        GameEngine.removeActor(this);
                    }
                    break;

                case 41:
                    if (rectsOverlap(bounds, player.bounds) && linkId != -1) {
                        Actor sibling = GameEngine.findActor(linkId);
                        if (sibling != null && sibling.kind == 50) {
                            // This trigger also stays, so minX and maxX are reassigned while the
                            // player overlaps it.
                            minX = baseVelX;
                            maxX = baseVelY;
                        }
                    }
                    break;

                case 32:
                    if (rectsOverlap(bounds, player.bounds)) {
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
                    if (rectsOverlap(bounds, player.bounds)) {
                        // This trigger is not removed, so it updates sideFlag and the linked actor
                        // on every tick of overlap.
                        GameEngine.sideFlag = player.facingLeft;
                        if (linkId != -1) {
                            Actor target = GameEngine.findActor(linkId);
                            if (target != null && target.kind == 50) {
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
                    if (rectsOverlap(bounds, player.bounds)) {
                        GameEngine.setEventFlag(limit, false);
                        if (linkId != -1) {
                            Actor target = GameEngine.findActor(linkId);
                            if (target != null && target.kind == 50) {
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
                    if (rectsOverlap(bounds, player.bounds) != true) break;
                    GameEngine.sideFlag = false;
                    if (linkId != -1) {
                        Actor linkedActor = GameEngine.findActor(linkId);
                        if (linkedActor != null && linkedActor.kind == 50) {
                            linkedActor.flags2 &= 0xFFFFFF7F;
                            linkedActor.setState(22);
                            linkedActor.facingLeft = !GameEngine.partner.facingLeft;
                        }
                    }
                    GameEngine.removeActor(this);
                    break;

                case 37:
                    if (rectsOverlap(bounds, player.bounds)) {
                        if (linkId != -1) {
                            Actor target = GameEngine.findActor(linkId);
                            if (target != null && target.kind == 50) {
                                target.flags2 &= 0xffffff7f;
                                target.setState(19);
                                target.facingLeft = true;
                            }
                        }
                        GameEngine.removeActor(this);
                    }
                    break;

                case 38:
                    if (rectsOverlap(bounds, player.bounds)) {
                        if (linkId != -1) {
                            Actor target = GameEngine.findActor(linkId);
                            if (target != null && target.kind == 50) {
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

                if (player.posY < bounds[3]
                        && isTargetable(player.state)
                        && rectsOverlap(player.bounds, bounds)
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
                    int collisionResult = GameEngine.random(98, 100);
                    if (player.state == 100) {
                        collisionResult = 99;
                    } else if (player.state == 101) {
                        collisionResult = 98;
                    }

                    player.setState(collisionResult);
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
                if (baseVelY > frameLimit && rectsOverlap(player.bounds, bounds)) {
                    baseVelY = 0;
                    player.handleTouch(42, 4, 0, this);
                }
                break;
            case 5:
                if (counter2 < limit) {
                    counter2++;
                    // Once the bottom edge reaches hitCount, counter2 jumps past limit. It then
                    // never equals limit, so no more children spawn and the count stops rising.
                    if (bounds[3] >= hitCount) {
                        counter2 = limit + 1;
                    }
                    if (counter2 == limit) {
                        spawnChild(12, 11, 4, 100);
                        // The child starts at this actor's bottom edge and inherits limit,
                        // baseVelX and hitCount. Each child therefore repeats the same step lower
                        // down until a bottom edge reaches hitCount.
                        spawned.posY = bounds[3];
                        spawned.flags2 |= 0x10;
                        spawned.limit = limit;
                        spawned.baseVelX = baseVelX;
                        spawned.hitCount = hitCount;
                        GameEngine.addActor(spawned);
                        // spawned is a shared static handoff from spawnChild. It is cleared here
                        // so the next caller cannot reuse the same instance.
                        spawned = null;
                    }
                }
                if (baseVelY > frameLimit && rectsOverlap(player.bounds, bounds)) {
                    baseVelY = 0;
                    player.handleTouch(42, 4, 0, this);
                }
                break;

            default:
                if (isTargetable(player.state)
                        && rectsOverlap(player.bounds, bounds)
                        && player.target != this
                        && (flags2 & 0x100) == 0) {
                    // The player's position is converted to 12-unit cells. The grab only happens
                    // when the cell two rows below the player holds a value under 12.
                    if(GameEngine.getCell(player.posX / 12,player.posY / 12 + 2) < 12) {

                        player.setTarget(this);
                        player.setState(81);
                        GameEngine.clearInput();
                        // The player is centred on the ledge horizontally. When hasKey is 1 the
                        // player does not slide down, because vertical speed is 0 instead of 768.
                        player.posX  = (bounds[0] + bounds[2]) / 2;
                        player.cooldown2 = 0;
                        player.delay = 0;
                        player.velocityX = 0;
                        player.velocityY = hasKey == 1 ? 0 : 768;
                    }

                }


                // While the player hangs here, touching hitBox drops the player 12 units into
                // state 24. Leaving bounds only detaches the player.
                if (player.target == this) {
                    if (rectsOverlap(player.bounds, hitBox)) {
                        player.countF = 101;
                        player.setTarget(null);
                        player.posY += 12;
                        player.setState(24);
                    }
                    if (!rectsOverlap(player.bounds, bounds)) {
                        player.countF = 101;
                        player.setTarget(null);
                    }
                    // counter2 == -1 marks a pending one-shot spawn. Setting it to 0 first keeps
                    // the child from spawning again on later ticks.
                    if (hasKey == 1 && counter2 == -1) {
                        counter2 = 0;
                        spawnChild(12, 11, 4, 100);
                        spawned.flags2 |= 0x10;
                        spawned.limit = limit;
                        spawned.baseVelX = baseVelX;
                        spawned.hitCount = bounds[3];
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
                        if (rectsOverlap(GameEngine.player.bounds, bounds)) {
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
                        if (GameEngine.level != 3) {
                            setState(6);
                            // The hold time is 25 ticks plus a random extra from 0 to 8.
                            limit = 25 + GameEngine.random(0, 8);
                            runPreservingCarry(3, 3, 44, 302);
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
                        if (linkedActor != null && linkedActor.counter <= 0 && rectsOverlap(GameEngine.player.bounds, bounds)) {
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
                        if (hasKey != 0 || !rectsOverlap(GameEngine.player.bounds, bounds) || GameEngine.player.state == 39 || (bounds[0] < GameEngine.player.bounds[0] && GameEngine.player.facingLeft == false) || (bounds[2] > GameEngine.player.bounds[2] && GameEngine.player.facingLeft == true)) break;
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
            if (dirty && ( (!player.facingLeft && player.posX < posX) || (player.facingLeft && player.posX > posX)) ) {
                player.velocityX += velocityX;
                player.velocityY = velocityY;
                player.posY = bounds[1] + 1;
            }

        } else {
            computeHitRect();
            player.computeHitRect();
            int[] probe;
            // dirty means the player is already attached. While it is false, only one of feet,
            // ledge grab or body contact is applied, in that priority.
            if (!dirty) {
                boolean slot1 = false;
                boolean slot2 = false;
                boolean slot3 = false;
                // strip at the player's feet
                probe = new int[]{player.bounds[0], player.bounds[3] - 20, player.bounds[2], player.bounds[3]};
                if (rectsOverlap(probe, bounds) && bounds[1] >= probe[1] && bounds[1] <= probe[3]) {
                    slot1 = true;
                }

                if (!slot1) {
                    // widened area above the feet, used for grabbing the edge
                    probe = new int[]{player.bounds[0] - 6, player.bounds[1] - 20, player.bounds[2] + 6, player.bounds[3] - 20};
                    if ((player.velocityX != 0 || isTargetable(player.state)) && rectsOverlap(probe, bounds) && bounds[1] >= probe[1] && bounds[1] <= probe[3]) {
                        if (!player.facingLeft && player.posX < bounds[0] || player.facingLeft && player.posX > bounds[2]) {
                            slot2 = true;
                        }
                    }
                }

                if (!slot1 && !slot2 && rectsOverlap(player.bounds, bounds)) {
                    slot3 = true;
                }

                if (slot1) {
                    // This condition cancels the attach entirely, so dirty stays false and the
                    // check repeats next tick.
                    if (player.isAirborne() && player.isGrounded() && player.health <= 0) {
                        return;
                    }

                    dirty = true;
                    player.carrier = this;
                    if (player.velocityY != 0) {
                        player.setState(27);
                    }

                    player.posY = bounds[1] + 1;
                    player.velocityX += velocityX;
                    player.velocityY = velocityY;
                } else if (slot2) {
                    if (player.isAirborne() && player.isGrounded() && player.health <= 0) {
                        return;
                    }

                    dirty = true;
                    player.carrier = this;
                    player.setState(28);
                    if (player.facingLeft) {
                        player.posX = bounds[2];
                    } else {
                        player.posX = bounds[0];
                    }

                    player.posY = bounds[1];
                    player.cooldown2 = 0;
                    player.delay = 0;
                    player.velocityX = velocityX;
                    player.velocityY = 0;
                } else if (slot3) {
                    // For body contact, a platform that is not moving down pushes the player to
                    // one unit below its bottom edge. A descending platform instead pushes the
                    // player out sideways, and only when the player faces into its motion.
                    if (velocityY <= 0) {
                        player.velocityY = 0;
                        // Adding the gap between posY and the box top keeps the player's top edge,
                        // rather than its anchor, one unit under the platform.
                        player.posY = bounds[3] + (player.posY - player.bounds[1]) + 1;
                    } else {
                        if (!player.facingLeft && velocityX > 0) {
                            player.posX = bounds[0] - (player.bounds[0] - player.posX) - 1;
                            player.cooldown2 = 0;
                            player.velocityX = 0;
                        } else if (player.facingLeft && velocityX < 0) {
                            player.posX = bounds[2] + (player.posX - player.bounds[0]) + 1;
                            player.cooldown2 = 0;
                            player.velocityX = 0;
                        }
                    }
                }
            } else if (!rectsOverlap(player.bounds, bounds)) {
                dirty = false;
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
                player.posY = bounds[1] + 1;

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
    private void updatePhysics() {


        computeHitRect();

        if (hasKey == 2 || hasKey == 3 || hasKey == 4) {
            if (rectsOverlap(GameEngine.player.bounds, hitBox)
                    && GameEngine.player.posY >= bounds[1] && GameEngine.player.posY <= bounds[3]
                    && GameEngine.player.state != 30) {
                countG = 1;
                // Pressing this key while on the platform sets the shared frameCount to -1.
                if (GameEngine.isKeyPressed(65568)) {
                    frameCount = -1;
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
                if (player.bounds[0] < bounds[0]) {
                    // The player is pulled back so that half its width sits inside the edge. A
                    // player 20 wide is placed at bounds[0] + 10.
                    player.posX = bounds[0] + (player.bounds[2] - player.bounds[0] >> 1);
                }
                if (player.bounds[2] > bounds[2]) {
                    player.posX = bounds[2] - (player.bounds[2] - player.bounds[0] >> 1);
                }
            }
        } else {
            if (player.carrier == this && (velocityX != 0 || velocityY != 0)) {
                aligned = true;
                if (player.bounds[0] < bounds[0]) {
                    player.posX = bounds[0] + (player.bounds[2] - player.bounds[0] >> 1);
                }
                if (player.bounds[2] > bounds[2]) {
                    player.posX = bounds[2] - (player.bounds[2] - player.bounds[0] >> 1);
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

    } // End class Actor
