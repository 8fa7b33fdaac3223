public final class Actor {

    public int bounds;
    public int boundsY;
    public int boundsZ;
    public int prevState = -1;
    public int nextState = -1;
    public int state = -1;
    public int frame;
    public int energy;
    public int age3;
    public int[] bounds2;
    public int[] hitBox;
    public int[] auxBox;
    public int velocityX;
    public int velocityY;
    public int posX;
    public int posY;
    public short[] colorMap = null;
    Actor[] children = null;
    public int[] history = null;
    public int targetIndex = -1;

    public boolean facingLeft;
    public int countD;
    public int kind;
    public int countF;

    public int countG;
    public int health;
    public int ammo2;
    public int counter;
    public int blinkTimer;
    public int recoverTimer;
    public int counter2;
    public int hasKey;

    public static boolean muted;
    public static int level;

    private int belowTile;
    private int rightHeight;
    private int belowLeftTile;
    private int actionCode;

    private int aboveTile;
    private int leftCode;
    private int farPriority;
    private int lastId;
    private int leftFoot;
    private int midLeft;
    private int midRight;
    private int tileTopLeft;
    private int tileTopRight;
    private int lowerLeft;
    private int lowerRight;
    private int prevTile;
    private int frontTileA;
    private int frontTileB;
    public boolean visible;
    private boolean bounceLocked;
    private boolean bumpedLeft;
    private boolean bumpedRight;
    private boolean falling;
    private boolean grounded;

    private static int[] bufferA = new int[4];
    public Actor attached;
    public static Actor focusTarget;
    public static Actor spawned;
    private int centerX;
    private int centerY;

    public static int score;
    private static int baseY;
    private static boolean canAct;
    public static boolean canRespawn;
    public static int accumulator;
    int sortKey;
    private int attackCooldown = 0;

    public static int activeIndex;
    private int[] flags;

    // Samples the tiles around the actor and returns how far the feet sink into the floor tile.
    private int resolveCollision() {
        prevTile = actionCode;
        boolean retry = false;
        if (this == Game.player) {
            retry = isOnLadderRow();
        }
        int count = 0;
        // The hit rect is computed twice because snapToLedge may move posX or posY; the tile
        // samples below must use the box after that move.
        computeHitRect();
        int resultY = snapToLedge();
        computeHitRect();
        int footY = bounds2[1];
        int bottomY = bounds2[3] + 1;
        visible = false;
        // Starts as true whenever the actor is moving; the floor branch further down sets it true
        // again, and a floor tile with solid tiles over both foot rows clears it.
        grounded = velocityY != 0 || velocityX != 0;
        int tileX = posX / 12;
        belowTile = Game.tileAt(tileX, footY / 12);
        rightHeight = Game.tileAt(tileX, footY / 12 + 1);
        actionCode = Game.tileAt(tileX, bottomY / 12);
        belowLeftTile = Game.tileAt(tileX, bottomY / 12 - 1);
        aboveTile = Game.tileAt(tileX, bottomY / 12 + 1);
        lastId = Game.tileAt(tileX - 1, bottomY / 12);
        leftFoot = Game.tileAt(tileX + 1, bottomY / 12);
        midLeft = Game.tileAt(bounds2[0] / 12, (bounds2[1] + bounds2[3]) / 2 / 12);
        midRight = Game.tileAt(bounds2[2] / 12, (bounds2[1] + bounds2[3]) / 2 / 12);
        tileTopLeft = Game.tileAt(bounds2[0] / 12, bounds2[1] / 12);
        tileTopRight = Game.tileAt(bounds2[2] / 12, bounds2[1] / 12);
        lowerLeft = Game.tileAt(bounds2[0] / 12, bounds2[3] / 12);
        lowerRight = Game.tileAt(bounds2[2] / 12, bounds2[3] / 12);
        // On a ladder row, a change of floor code means the player stepped onto a new cell. The
        // player is snapped to the row edge and the whole scan is redone from the new position.
        // This recurses again only while retry stays true and the floor code keeps changing.
        if (this == Game.player && retry && actionCode != prevTile) {
            snapUp();
            return resolveCollision();
        }
        if (actionCode >= 10) {
            // Depth into the floor cell, from 0 to 11. Example: bottomY 250 gives 250 % 12 = 10.
            resultY = bottomY % 12;
            if (belowTile >= 12 && rightHeight >= 12) {
                grounded = false;
            } else if (belowLeftTile >= 10) {
                resultY += 12;
                aboveTile = actionCode;
                actionCode = belowLeftTile;
                falling = false;
            }
            visible = true;
            Actor self;
            // These are half-cell ramps, 14 to 17 and 24 to 27. The slope height is half of posX %
            // 12, from 0 to 5, plus 6 for the upper half. Example: posX 30 gives half = 3; code 15
            // then subtracts 9 from the depth.
            if (actionCode >= 14 && actionCode <= 17 || actionCode >= 24 && actionCode <= 27) {
                int half = posX % 12 >> 1;
                int offsetA;
                int offsetB;
                if (actionCode == 14 || actionCode == 24) {
                    offsetA = resultY;
                    offsetB = half;
                    resultY = offsetA - offsetB;
                } else if (actionCode == 15 || actionCode == 25) {
                    offsetA = resultY;
                    offsetB = half + 6;
                    resultY = offsetA - offsetB;
                } else if (actionCode == 16 || actionCode == 26) {
                    offsetA = resultY;
                    offsetB = 6 - half + 6;
                    resultY = offsetA - offsetB;
                } else if (actionCode == 17 || actionCode == 27) {
                    offsetA = resultY;
                    offsetB = 6 - half;
                    resultY = offsetA - offsetB;
                }
                self = this;
            } else {
                l1:{
                    int half;
                    int offsetA;
                    // Codes 12 and 13 are full-cell slopes that rise one pixel per pixel, for 12
                    // with posX % 12 and for 13 with 12 minus it.
                    if (actionCode == 12) {
                        half = resultY;
                        offsetA = posX % 12;
                    } else {
                        int offsetB;
                        int sub;
                        if (actionCode == 13) {
                            half = resultY;
                            offsetB = 12;
                            sub = posX % 12;
                            offsetA = offsetB - sub;
                        } else {
                            // Any floor code outside the slope ranges keeps the raw depth and
                            // returns at once, so the falling and grounded updates below are
                            // skipped for it.
                            if (actionCode < 28 || actionCode > 33) {
                                return resultY;
                            }
                            // Codes 28 to 33 are third-slopes. quarter = (posX % 12) / 3, from 0
                            // to 3, plus or minus a fixed 0, 4 or 8 step. Code 28 subtracts
                            // quarter here and then falls into the else branch, which also
                            // subtracts 4 - quarter, so the total for 28 is a flat 4.
                            int quarter = posX % 12 / 3;
                            if (actionCode == 28) {
                                resultY -= quarter;
                            }
                            if (actionCode == 29) {
                                half = resultY;
                                offsetA = quarter + 4;
                            } else if (actionCode == 30) {
                                half = resultY;
                                offsetA = quarter + 8;
                            } else {
                                if (actionCode == 31) {
                                    half = resultY;
                                    offsetB = 12;
                                } else if (actionCode == 32) {
                                    half = resultY;
                                    offsetB = 8;
                                } else {
                                    if (actionCode != 33) {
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
                self = this;
            }
            self.falling = false;
            grounded = true;
        }
        return resultY;
    }

    /**
     * Sets visible only from the single floor cell under posX at the foot row, without moving the
     * actor.
     */
    public final void updateGround() {
        computeHitRect();
        int bottomY = bounds2[3] + 1;
        visible = false;
        int tileY;
        int tile;
        if ((tile = Game.tileAt(tileY = posX / 12, bottomY / 12)) >= 10) {
            visible = true;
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
        int leftX = bounds2[0] - 1;
        int rightX = bounds2[2] + 1;
        int topY = bounds2[1];
        // The scan stops 6 pixels above the feet, and 12 in state 1, so that a low step is not
        // taken for a wall.
        int bottomY = bounds2[3] - 6;
        if (state == 1) {
            bottomY -= 6;
        }
        bumpedLeft = false;
        bumpedRight = false;
        bounceLocked = false;
        leftCode = 0;
        farPriority = 0;
        if (retry) {
            if (grounded) {
                Actor self;
                int row;
                if (actionCode >= 10) {
                    self = this;
                    row = self.posY - collisionY;
                    self.posY = row;
                } else if (belowTile >= 12 && belowTile != 23) {
                    bounceLocked = true;
                    self = this;
                    // The head is inside a solid cell, so the actor moves down to one pixel past
                    // that cell's bottom edge. Example: topY 50 moves it down 12 - 2 + 1 = 11.
                    row = self.posY + (12 - topY % 12 + 1);
                    self.posY = row;
                }
            }
            // posY may have changed, so the scan edges are taken again from the new rect.
            computeHitRect();
            leftX = bounds2[0] - 1;
            rightX = bounds2[2] + 1;
            topY = bounds2[1];
            bottomY = bounds2[3] - 6;
        }
        int topLeftTile = Game.tileAt(leftX / 12, topY / 12 - 1);
        int topRightTile = Game.tileAt(rightX / 12, topY / 12 - 1);
        // Scanning stops on the first row with a wall on either side. frontTileA and frontTileB
        // count the wall rows from that row, or from the row above the head when that row is also
        // a wall, down to the bottom scan row.
        for (int row = topY / 12; row <= bottomY / 12; row++) {
            int leftCell;
            if ((leftCell = Game.tileAt(leftX / 12, row)) > leftCode) {
                leftCode = leftCell;
                if (leftCode >= 18 && leftCode <= 23 || leftCode == 8) {
                    Actor self;
                    int endRow;
                    int startRow;
                    if (topLeftTile >= 18 && topLeftTile <= 23) {
                        self = this;
                        endRow = bottomY / 12;
                        startRow = topY / 12 - 1;
                    } else {
                        self = this;
                        endRow = bottomY / 12;
                        startRow = row;
                    }
                    self.frontTileA = endRow - startRow + 1;
                    bumpedLeft = true;
                }
            }
            int rightCell;
            if ((rightCell = Game.tileAt(rightX / 12, row)) > farPriority) {
                farPriority = rightCell;
                if (farPriority >= 18 && farPriority <= 23 || farPriority == 8) {
                    Actor self;
                    int endRow;
                    int startRow;
                    if (topRightTile >= 18 && topRightTile <= 23) {
                        self = this;
                        endRow = bottomY / 12;
                        startRow = topY / 12 - 1;
                    } else {
                        self = this;
                        endRow = bottomY / 12;
                        startRow = row;
                    }
                    self.frontTileB = endRow - startRow + 1;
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
        centerX = bounds2[0] + bounds2[2] >> 1;
        centerY = bounds2[1] + bounds2[3] >> 1;
    }

    private boolean shouldTurnAround() {
        if (isSlopeTile(actionCode)) {
            return false;
        }
        // Turns around only when standing on a floor code over 18 that is not a slope, the cell
        // ahead at foot level is not floor, and no wall was hit on that side. The effect is that
        // the actor stops at a ledge.
        if (actionCode > 18 && (facingLeft && lastId < 12 && !bumpedLeft || !facingLeft && leftFoot < 12 && !bumpedRight)) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isSlopeTile(int i) {
        if (i >= 14 && i <= 17 || i >= 24 && i <= 27 || i >= 12 && i <= 13 || i >= 28 && i <= 33) {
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

    private boolean isGapClear(boolean left, int dist) {
        // Checks the column dist cells beyond the rect edge, from one row above the head down to
        // the foot row. Every cell must have a code of 19 or more.
        int column = left ? (bounds2[0] - 1) / 12 - 0 - dist : (bounds2[2] + 1) / 12 + 0 + dist;
        int topRow = bounds2[1] / 12 - 1;
        int bottomRow = bounds2[3] / 12;
        for (int row = topRow; row <= bottomRow; row++) {
            if (Game.tileAt(column, row) < 19) {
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
        posY = (bounds2[3] + 1) / 12 * 12;
        posY--;
        if (actionCode < 12 && aboveTile >= 12) {
            posY += 12;
        }
        velocityY = 0;
        if (actionCode >= 24 && actionCode <= 27) {
            facingLeft = actionCode == 27 || actionCode == 26;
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
        Actor self;
        int touchKind;
        int touchParam;
        if (localState == 25 && localPrev == 45) {
            self = this;
            touchKind = 21;
            touchParam = Game.rangeUnit;
        } else {
            // Falls of under 6 rows, or any retry landing, do no damage. The one exception is
            // state 25 entered from 45, which always does full damage.
            if (retry || fallRows < 6) {
                return;
            }
            if (fallRows >= 11) {
                self = this;
                touchKind = 21;
                touchParam = Game.rangeUnit;
            } else {
                int base = Game.rangeUnit / 6;
                // Damage grows linearly from rangeUnit/6 at 6 rows to 7/10 of rangeUnit at 10
                // rows; 11 rows or more is the full rangeUnit. Example: with rangeUnit 600, 8 rows
                // gives 100 + (420 - 100) * 2 / 4 = 260.
                int scaled = base + (Game.rangeUnit * 7 / 10 - base) * (fallRows - 6) / 4;
                self = this;
                touchKind = 21;
                touchParam = scaled;
            }
        }
        self.handleTouch(touchKind, touchParam, 0, this);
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
            Actor self;
            int touchKind;
            int touchParam;
            if (fallRows >= 11) {
                self = this;
                touchKind = 21;
                touchParam = Game.rangeUnit;
            } else {
                int base = Game.rangeUnit / 6;
                int scaled = base + (Game.rangeUnit * 7 / 10 - base) * (fallRows - 6) / 4;
                self = this;
                touchKind = 21;
                touchParam = scaled;
            }
            self.handleTouch(touchKind, touchParam, 0, this);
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
            if (velocityY <= 0 && (Game.tileAt(posX / 12, bounds2[1] / 12) >= 12 || Game.tileAt(posX / 12, (bounds2[1] - 6) / 12) >= 12)) {
                snapDown();
                result = 99;
            }
            int bottomLeftTile = Game.tileAt(bounds2[0] / 12, bounds2[3] / 12);
            int bottomRightTile = Game.tileAt(bounds2[2] / 12, bounds2[3] / 12);
            int topLeftTile = Game.tileAt(bounds2[0] / 12, bounds2[1] / 12);
            int topRightTile = Game.tileAt(bounds2[2] / 12, bounds2[1] / 12);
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
        int cells = (posX - bounds2[0]) / 12;
        // Moves the left edge to the start of the next cell. bounds holds the position in 8-bit
        // fixed point, so it is updated to match.
        posX += 12 - bounds2[0] % 12 + cells * 12;
        bounds = posX << 8;
    }

    private void snapPosLeft() {
        int cells = (bounds2[2] - posX) / 12;
        posX -= bounds2[2] % 12 + 1 + cells * 12;
        bounds = posX << 8;
    }

    private void snapDown() {
        int offset = posY - bounds2[1];
        // Steps up one pixel at a time until the head-height cell is solid. This does not stop if
        // no solid cell exists above.
        while (Game.tileAt(posX / 12, (posY - offset) / 12) < 12) {
            posY--;
        }
        boundsY = posY << 8;
    }

    private void snapUp() {
        // Rounds posY to the nearest cell row and sets it to the last pixel of the row above.
        // Example: 40 gives (46 / 12) * 12 - 1 = 35.
        posY = (posY + 6) / 12 * 12 - 1;
        boundsY = posY << 8;
    }

    /**
     * Applies the player's attack to this actor. It returns true when the player's hit box, which
     * is ignored when its left and right are equal, overlaps the actor while the actor can still
     * be hit. Each kind reacts differently. Most lines that give back amount cancel the hit, as a
     * block or dodge does.
     */
    private boolean processHit(int amount) {
        if (canBeHit() && (health > 0 || blinkTimer > 0)) {
            if (Game.player.hitBox[0] != Game.player.hitBox[2] && rectsOverlap(bounds2, Game.player.hitBox)) {
                int oldHealth = health;
                if (health > 0) {
                    health -= amount;
                }
                // While blinking, the hit only plays the flinch animation for kinds 18 and 38 and
                // skips the damage bookkeeping below. health was still reduced above.
                if (blinkTimer > 0) {
                    Actor self;
                    int anim;
                    if (kind == 18) {
                        self = this;
                        anim = 8;
                    } else {
                        if (kind != 38) {
                            return true;
                        }
                        self = this;
                        anim = 5;
                    }
                    self.setState(anim);
                    return true;
                }
                if (kind == 18) {
                    if (Game.player.state == 80) {
                        setState(14);
                        frame = 0;
                        energy = 0;
                        if (health <= 0) {
                        }
                    } else if (state == 20) {
                        setState(8);
                    } else if (state == 8) {
                        if (attackCooldown <= 0 && hasKey == 1) {
                            if (Game.randomInt(0, 4) == 0 && ammo2 != 0) {
                                health += amount;
                                setState(19);
                                counter2++;
                                Game.player.setState(58);
                                Game.playSound(14);
                            } else {
                                setState(8);
                            }
                        } else {
                            frame = 0;
                            energy = 0;
                            this.age3 = 0;
                        }
                    } else if (state != 3 && state != 4 || frame >= 6) {
                        if (hasKey == 1 && Game.player.facingLeft == facingLeft && (state != 3 && state != 4 || frame < 6) && Game.randomInt(0, 4) == 0 && ammo2 != 0) {
                            health += amount;
                            setState(19);
                            counter2++;
                            Game.player.setState(58);
                            Game.playSound(14);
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
                        Game.player.setState(73);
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
                    if (Game.randomInt(0, 4) <= 0 && state != 6 && counter2 == 0) {
                        health += amount;
                        setState(15);
                        counter2 = 1;
                    } else if (health > 0) {
                        setState(8);
                    } else if (Game.tick % 2 != 0 && Game.tileAt(posX / 12 + (facingLeft ? 4 : -4), posY / 12 + 1) >= 12) {
                        setState(9);
                        posX = Game.player.posX;
                        posY = Game.player.posY;
                    } else {
                        setState(9);
                    }
                }
                // Real damage drops the attachment. At 0 or below, amount is taken off again, so
                // health ends below zero.
                if (oldHealth > health) {
                    attached = null;
                    if (kind == 18 && counter2 > activeIndex) {
                        counter2 = 0;
                    }
                    if (health <= 0) {
                        health -= amount;
                        Game.dealDamage(0);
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
                minX = 0;
                maxX = 130;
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
    private boolean hasLineOfSight(Actor other) {
        int cx = bounds2[0] + bounds2[2] >> 1;
        int cy = bounds2[1] + bounds2[3] >> 1;
        int ocx = other.bounds2[0] + other.bounds2[2] >> 1;
        int ocy = other.bounds2[1] + other.bounds2[3] >> 1;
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
        int stepXs = stepX;
        int stepYSign;
        if (dyCells < 0) {
            dyCells = -dyCells;
            stepYSign = -1;
        } else {
            stepYSign = 1;
        }
        int stepY = stepYSign;
        // Uses a Bresenham step along the major axis. The start cell is checked but the target
        // cell is not. Wall codes 18 to 23 and ramps 24 to 27 block the line.
        if (dxCells > dyCells) {
            int errA = dxCells >> 1;
            l1:while (true){
                int errB = errA;
                while (cellX != otherCellX){
                    int tile;
                    if ((tile = Game.tileAt(cellX, cellY)) >= 18 && tile <= 23 || tile >= 24 && tile <= 27) {
                        return true;

                    }
                    cellX += stepXs;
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
                    if ((tile = Game.tileAt(cellX, cellY)) >= 18 && tile <= 23 || tile >= 24 && tile <= 27) {
                        return true;

                    }
                    cellY += stepY;
                    if ((errB += dxCells) > dyCells) {
                        cellX += stepXs;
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
        int otherCx = other.bounds2[0] + other.bounds2[2] >> 1;
        int otherCy = other.bounds2[1] + other.bounds2[3] >> 1;
        int cx = bounds2[0] + bounds2[2] >> 1;
        int cy = bounds2[1] + bounds2[3] >> 1;
        int x1, x2;
        // Offsets are written as if facing left, with positive x in front of the actor; for the
        // other facing they are mirrored around the centre.
        if (facingLeft) {
            x1 = leftOffset;
            x2 = rightOffset;
        } else {
            x1 = -rightOffset;
            x2 = -leftOffset;
        }
        int x2b = x2;
        // bufferA is a shared static scratch buffer, so this is not reentrant across threads.
        bufferA[0] = cx + x1;
        bufferA[1] = cy + topOffset;
        bufferA[2] = cx + x2b;
        bufferA[3] = cy + bottomOffset;
        return pointInRect(otherCx, otherCy, bufferA);
    }

    public static void resetStatics() {
        muted = false;
        level = 1;
        focusTarget = null;
        spawned = null;
        score = 0;
        Game.player = null;
        accumulator = 0;
        canRespawn = false;
    }
}
