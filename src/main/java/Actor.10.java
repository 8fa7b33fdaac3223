import javax.microedition.lcdui.Graphics;

public final class Actor {
    public int spawnX;
    public int spawnY;
    public int flags;
    public int state = -1;
    public int frame;
    public int frameTimer;
    public int lastState;
    public int[] bounds;
    public int[] prevBounds;
    public boolean visible;
    public boolean active;
    public FrameTable frames;
    public Actor owner;
    public Actor attached;
    public int velX;
    public int velY;
    public int accX;
    public int accY;
    public int posX;
    public int posY;
    public boolean facingLeft;
    public int depth;
    public int mode;
    public int health;
    public int counter;
    public int waitTime;
    public int restY;
    public int limit;
    public int index;
    public int triggered;
    private int linkId;
    public Actor platform;
    public static Actor spawned;
    public boolean canHit;
    public static Graphics screen;
    public static int frameCounter;
    static boolean hazardActive;
    int sortKey;
    int aimY;
    public static final int[][] frameTable;
    public static final int[] groupTableA;
    public static final int[] groupTableB;
    public static final int[] groupTableC;
    public static final int[] damageTable;
    public static final int[] speedTable;
    public static final int[] dropTimes;
    public static boolean alerted;
    boolean hasRider = false;
    public static byte[] checkpointData;
    static int checkpointCamX;
    static int checkpointCamY;
    public static int itemTotal;
    Actor next = null;
    Actor head = null;
    static Actor risingHazard;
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
                                if (!isAnimFinished() && triggered != 1) {
                                    break;
                                }
                                setState(4);
                                mode = 2;
                                this.head = this;
                                computeHitRect();
                                // The first growth step adds two segments at once: a middle piece
                                // in state 3 and an end piece in state 5.
                                spawn(49, -1, 3, 99);
                                spawned.flags = flags;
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
                                        spawned.posY = posY - (bounds[3] - bounds[1]);
                                        break;
                                    case 1:
                                        spawned.posX = posX + (bounds[2] - bounds[0]);
                                        spawned.posY = posY;
                                        break;
                                    case 2:
                                        spawned.posX = posX;
                                        spawned.posY = posY + (bounds[3] - bounds[1]) - 1;
                                        break;
                                    case 3:
                                        spawned.posX = posX - (bounds[2] - bounds[0]);
                                        spawned.posY = posY;
                                        break;
                                    default:
                                        break;
                                }
                                spawned.facingLeft = facingLeft;
                                spawned.mode = 1;
                                Game.addActor(spawned);
                                int[] firstBounds = spawned.computeHitRect();
                                Actor first = spawned;
                                spawned.head = this;
                                this.next = spawned;
                                spawned = null;
                                spawn(49, -1, 5, 99);
                                spawned.flags = flags;
                                spawned.limit = limit;
                                spawned.index = index + 2;
                                spawned.counter = counter;
                                switch (counter) {
                                    case 0:
                                        spawned.posX = posX;
                                        // The end piece is placed past both the head and the first
                                        // segment. For example, with heights 20 and 16 it sits 36
                                        // pixels above the head.
                                        spawned.posY = posY - (bounds[3] - bounds[1]) - (firstBounds[3] - firstBounds[1]);
                                        break;
                                    case 1:
                                        spawned.posX = posX + (bounds[2] - bounds[0]) + (firstBounds[2] - firstBounds[0]);
                                        spawned.posY = posY;
                                        break;
                                    case 2:
                                        spawned.posX = posX;
                                        spawned.posY = posY + (bounds[3] - bounds[1]) + (firstBounds[3] - firstBounds[1]) - 1;
                                        break;
                                    case 3:
                                        spawned.posX = posX - (bounds[2] - bounds[0]) - (firstBounds[2] - firstBounds[0]);
                                        spawned.posY = posY;
                                        break;
                                    default:
                                        break;
                                }
                                spawned.facingLeft = facingLeft;
                                spawned.mode = 2;
                                Game.addActor(spawned);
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
                                if (!isAnimFinished() && this.head.triggered != 1) {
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
                                    spawned.flags = piece.flags;
                                    spawned.limit = piece.limit;
                                    spawned.index = piece.index + 1;
                                    spawned.counter = piece.counter;
                                    spawned.computeHitRect();
                                    switch (counter) {
                                        case 0:
                                            spawned.posX = piece.posX;
                                            spawned.posY = piece.posY - (piece.bounds[3] - piece.bounds[1]);
                                            // The new piece is inserted between this piece and its
                                            // next, and next is pushed outward by the new piece's
                                            // size, so the end piece always stays at the tip.
                                            piece.next.posY -= spawned.bounds[3] - spawned.bounds[1];
                                            break;
                                        case 1:
                                            spawned.posX = piece.posX + (piece.bounds[2] - piece.bounds[0]);
                                            spawned.posY = piece.posY;
                                            piece.next.posX += spawned.bounds[2] - spawned.bounds[0];
                                            break;
                                        case 2:
                                            spawned.posX = piece.posX;
                                            spawned.posY = piece.posY + (piece.bounds[3] - piece.bounds[1]);
                                            piece.next.posY += spawned.bounds[3] - spawned.bounds[1];
                                            break;
                                        case 3:
                                            spawned.posX = piece.posX - (piece.bounds[2] - piece.bounds[0]);
                                            spawned.posY = piece.posY;
                                            piece.next.posX -= spawned.bounds[2] - spawned.bounds[0];
                                            break;
                                        default:
                                            break;
                                    }
                                    spawned.facingLeft = piece.facingLeft;
                                    spawned.mode = 1;
                                    Game.addActor(spawned);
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
                            piece.flags &= ~0x10;
                            piece.mode = 4;
                            // state+5 switches each piece to its finished animation. Only pieces
                            // that end up in state 12 or above write solid tiles.
                            piece.setState(piece.state + 5);
                            if (piece.state >= 12) {
                                piece.computeHitRect();
                                // Tiles are 12 pixels, so bounds are divided by 12. A bounds[0] of
                                // 30 gives column 2. The row is the tile under the bottom edge.
                                int left = piece.bounds[0] / 12;
                                int right = piece.bounds[2] / 12;
                                int row = piece.bounds[3] / 12;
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
                                    Game.setTile(col, row, 34);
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
                                    if (Game.player.attached == this.head) {
                                        boolean touching = false;
                                        for (Actor piece = this.head; piece != null; piece = piece.next) {
                                            piece.computeHitRect();
                                            if (rectsOverlap(piece.bounds, Game.player.bounds)) {
                                                touching = true;
                                                break;
                                            }
                                        }
                                        if (!touching) {
                                            Game.player.attachTo((Actor) null);
                                        }
                                        break;
                                    }
                                    if (!Game.isKeyDown(16388) && !isHangState(Game.player.state) || !rectsOverlap(bounds, Game.player.bounds) || Game.player.attached == this.head) {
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
                                        if (rectsOverlap(tip.bounds, Game.player.bounds)) {
                                            Game.player.accX = 0;
                                            Game.player.velX = 0;
                                            int center = (this.head.bounds[0] + this.head.bounds[2]) / 2;
                                            if (center >= Game.player.posX) {
                                                Game.player.facingLeft = false;
                                                // The player is placed 8 pixels from the vine's
                                                // center, on the side they came from, and faces it.
                                                Game.player.posX = center - 8;
                                                break;
                                            }
                                            if (center < Game.player.posX) {
                                                Game.player.facingLeft = true;
                                                Game.player.posX = center + 8;
                                            }
                                            break;
                                        }
                                    }
                                    int savedState = Game.player.state;
                                    int savedFrame = Game.player.frame;
                                    // Check whether the hanging pose would still touch the vine.
                                    Game.player.state = 95;
                                    Game.player.frame = 0;
                                    Game.player.computeHitRect();
                                    if (!rectsOverlap(bounds, Game.player.bounds)) {
                                        Game.player.state = savedState;
                                        Game.player.frame = savedFrame;
                                        Game.player.computeHitRect();
                                        break;
                                    }
                                    Game.player.setState(95);
                                    Game.player.attachTo(this.head);
                                    int center = (this.head.bounds[0] + this.head.bounds[2]) / 2;
                                    if (center >= Game.player.posX) {
                                        Game.player.facingLeft = false;
                                        Game.player.posX = center - 8;
                                    } else if (center < Game.player.posX) {
                                        Game.player.facingLeft = true;
                                        Game.player.posX = center + 8;
                                    }
                                    Game.player.velX = 0;
                                    Game.player.accX = 0;
                                    Game.player.velY = 0;
                                    Game.player.accY = 0;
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
            attached = Game.findActor(linkId);
        }
        if (attached == null) {
            return;
        }
        switch (mode) {
            case 0:
                health = attached.health;
                index = attached.state;
                // Flag 0x80 is what the mode 1 branch looks for to revive the linked actor.
                attached.flags |= 0x80;
                return;
            case 1:
                switch (state) {
                    case 1:
                        flags &= ~0x80;
                        if (isAnimFinished()) {
                            setState(2);
                            return;
                        }
                        return;
                    case 2:
                        // A set 0x80 flag revives the actor even when limit is spent, and limit
                        // can then drop below zero.
                        if (limit > 0 && attached.isInactive() || (attached.flags & 0x80) != 0) {
                            attached.flags &= ~0x80;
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
                        if (isAnimFinished()) {
                            Game.removeActor(this);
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
        if (Game.freezeTimer > 0) {
            return;
        }
        if (mode == 0) {
            mode = 1;
            flags |= 0x10;
        } else if (mode == 1) {
            // Rise faster when far below the player.
            int step = 1;
            // More than 133 pixels below the player, the hazard rises 3 pixels a frame instead of
            // 1.
            if (posY - Game.player.posY > 133) {
                step = 3;
            }
            if (Game.freezeTimer <= 0) {
                posY -= step;
            }
        }
        computeHitRect();
        if (counter <= 0) {
            if (rectsOverlap(bounds, Game.player.bounds)) {
                Game.player.applyHit(42, 4, 0, this);
                // After a hit, no further hit for 6 frames.
                counter = 6;
            }
        } else {
            counter--;
        }
        // Once the player's bottom edge is below the hazard's top, the player goes to state 39.
        if (Game.player.bounds[3] > posY) {
            Game.player.setState(39);
        }
    }

    static boolean findRisingHazard() {
        for (int i = 0; i < Game.actorCount; i++) {
            // Only a kind 29 actor in state 5 and mode 1 counts, meaning one that is already
            // rising.
            if (Game.actors[i] != null && Game.actors[i].kind == 29 && Game.actors[i].state == 5 && Game.actors[i].mode == 1) {
                risingHazard = Game.actors[i];
                return true;
            }
        }
        risingHazard = null;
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
        Actor player = Game.player;
        // The companion touching the lift while it is counting down or carrying ends it at once,
        // and the player is dropped.
        if (Game.companion != null && rectsOverlap(Game.companion.bounds, bounds) && (this.state == 3 || this.state == 4)) {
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
                    Game.playSound(23);
                }
                if (isAnimFinished()) {
                    Game.removeActor(this);
                    return;
                }
                break;
            case 6:
            case 7:
                {
                    if (Game.player.attached == this && !rectsOverlap(bounds, Game.player.bounds)) {
                        Game.player.attachTo((Actor) null);
                        return;
                    }
                    // Same grab test as the vine, with the player held 5 pixels from center
                    // instead of 8.
                    if (!Game.isKeyDown(16388) && !isHangState(Game.player.state) || !rectsOverlap(bounds, Game.player.bounds) || Game.player.attached == this) {
                        break;
                    }
                    int savedState = Game.player.state;
                    int savedFrame = Game.player.frame;
                    Game.player.state = 95;
                    Game.player.frame = 0;
                    Game.player.computeHitRect();
                    if (!rectsOverlap(bounds, Game.player.bounds)) {
                        Game.player.state = savedState;
                        Game.player.frame = savedFrame;
                        Game.player.computeHitRect();
                        return;
                    }
                    Game.player.setState(95);
                    Game.player.attachTo(this);
                    int center = (bounds[0] + bounds[2]) / 2;
                    if (center >= Game.player.posX) {
                        Game.player.facingLeft = false;
                        Game.player.posX = center - 5;
                    } else {
                        Game.player.facingLeft = true;
                        Game.player.posX = center + 5;
                    }
                    Game.player.velX = 0;
                    Game.player.accX = 0;
                    Game.player.velY = 0;
                    Game.player.accY = 0;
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
                if (Game.companion != null && Game.companion.triggered == 1 && Game.companion.posY > posY && Game.companion.posX - 10 < bounds[2] && Game.companion.posX + 10 > bounds[0]) {
                    alerted = true;
                    return;
                }
                break;
            case 1:
                if (isAnimFinished()) {
                    setState(2);
                    spawn(52, 41, 3, depth);
                    // The projectile starts 33 pixels lower and already falling at the same rate
                    // as its acceleration.
                    spawned.posY += 33;
                    spawned.velY = 768;
                    spawned.flags |= 0x10;
                    Game.addActor(spawned);
                    spawned = null;
                    return;
                }
                break;
            case 2:
                if (isAnimFinished()) {
                    setState(0);
                    return;
                }
                break;
            case 3:
                {
                    accY = 768;
                    applyPhysics();
                    boolean missed = true;
                    if (canHit && rectsOverlap(Game.companion.bounds, bounds)) {
                        velY = 0;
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
                if (isAnimFinished()) {
                    // Damage is a third of the difficulty's table value plus 1. A table value of
                    // 10 takes 4 health.
                    Game.companion.health -= damageTable[Game.difficulty] / 3 + 1;
                    if (Game.companion.health <= 0) {
                        Game.companion.setState(10);
                    } else {
                        Game.companion.setState(11);
                    }
                    Game.player.setState(62);
                    Game.removeActor(this);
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
                eventQueue[base + 1] = restore ? (short) eventStates[eventCount] : (short) 0;
                eventQueue[base + 2] = x;
                eventQueue[base + 3] = y;
                eventCount++;
                // Only type 14 counts toward itemTotal. Restoring does not change that, so a
                // collected item still adds to the total.
                itemTotal++;
                return true;
            case 33:
                eventQueue[base + 0] = type;
                eventQueue[base + 1] = restore ? (short) eventStates[eventCount] : (short) 0;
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
                                    if (rectsOverlap(Game.player.bounds, box)) {
                                        eventQueue[base + 1] = 1;
                                        Game.playSound(18);
                                    }
                                    // continue, not break, so control never falls through into the
                                    // case 33 code below.
                                    continue;
                                }
                            case 1:
                                // Status 1 is set in one update and handled in the next. The sound
                                // plays on touch, and the item screen opens one frame later.
                                Game.showingItem = true;
                                Game.gameRunning = false;
                                Game.setMode(3);
                                // -1 retires the pickup, so the item screen opens only once.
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
                            if (rectsOverlap(Game.player.bounds, box) && (Game.checkpointX != x || Game.checkpointY != y)) {
                                // Record the checkpoint and the current level state.
                                Game.checkpointX = x;
                                Game.checkpointY = y;
                                // Checkpoint record layout: 0 = saved flag, 2/4 = x/y, 6 = facing,
                                // 8/10/12 = stats 0, 3 and 2/1000, 14 = lives, 15 = credits.
                                // Readers of checkpointData depend on these offsets.
                                Game.writeShort(checkpointData, 0, (short) 1);
                                Game.writeShort(checkpointData, 2, x);
                                Game.writeShort(checkpointData, 4, y);
                                if (Game.stageTypes[Game.stage] == 4) {
                                    checkpointCamX = Game.cameraX;
                                    checkpointCamY = Game.cameraY;
                                }
                                Game.writeShort(checkpointData, 6, (short) (Game.player.facingLeft ? 1 : 0));
                                Game.writeShort(checkpointData, 8, (short) Game.stats[0]);
                                Game.writeShort(checkpointData, 10, (short) Game.stats[3]);
                                // Dividing by 1000 keeps the value inside a short. For example,
                                // 123456 is stored as 123.
                                Game.writeShort(checkpointData, 12, (short) (Game.stats[2] / 1000));
                                Game.writeByte(checkpointData, 14, (int) (byte) Game.lives);
                                Game.writeByte(checkpointData, 15, (int) (byte) Game.credits);
                                // This event is retired before the loop below copies the statuses,
                                // so the saved copy records this checkpoint as used.
                                eventQueue[base + 1] = -1;
                                for (int k = 0; k < Game.actorCount; k++) {
                                    if (Game.actors[k] != null && Game.actors[k].persistKey != -98) {
                                        Game.saveActor(Game.actors[k], Game.actors[k].persistKey);
                                    }
                                }
                                // Copies the status of all 100 slots, including unused ones, so
                                // addEvent with restore can read them back by index.
                                for (int k = 0; k < 100; k++) {
                                    eventStates[k] = (byte) eventQueue[8 * k + 1];
                                }
                                for (int k = 0; k < Game.blockCount; k++) {
                                    // Blocks marked -99 are written into the saved block data.
                                    // Each block takes 14 entries, so block k starts at k*14.
                                    if (Game.blockStates[k] == -99) {
                                        Game.blockData[k * 14] = -99;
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
        if (x < Game.cameraX) {
            return false;
        }
        if (x > Game.cameraX + 128) {
            return false;
        }
        if (y < Game.cameraY) {
            return false;
        }
        if (y > Game.cameraY + 160) {
            return false;
        }
        // While the player is in state 39, nothing counts as on screen, so pickups and checkpoints
        // cannot fire.
        if (Game.player.state == 39) {
            return false;
        }
        return true;
    }

    public static void drawEvents() {
        Game.cameraX -= 0;
        // The camera is shifted up by 33 for the whole draw and restored at the end. isOnScreen
        // sees the shifted camera. With cameraY at 100, a point is drawn when y is between 67 and
        // 227. Any early return here would leave the camera shifted.
        Game.cameraY -= 33;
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
                            Game.sprites[12].draw(screen, 0, true, x - Game.cameraX, y - Game.cameraY, 0);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        Game.cameraX += 0;
        Game.cameraY += 33;
    }
}
