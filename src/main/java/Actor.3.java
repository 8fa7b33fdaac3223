import javax.microedition.lcdui.Graphics;

public final class Actor
{
    public int action = 0;
    public int state = -1;
    public int frame;
    // 8.8 fixed-point copies of posX and posY
    public int animTimer;
    public int bounds;
    private int counter3 = 0;
    public int flags2;
    public int kind;
    public int energy;
    public int age;
    int age2;
    public FrameTable frames;
    public boolean visible;
    public boolean active2;
    public boolean animationEnded;
    public boolean facingLeft;
    public short[] colorMap = null;
    public int velocityX;
    public int velocityY;
    public Actor target;
    Actor[] children = null;
    public Actor attached;
    public int[] bounds2;
    public int[] hitBox;
    public int[] prevBounds;
    public int[] history = null;
    public int attackKind;
    public int delay;
    public int posX;
    public int posY;
    public int countF;
    public int countG;
    public int health;
    public int ammo;
    public int ammo2;
    public int counter;
    public int baseVelX;
    public int baseVelY;
    public int cooldown;
    public int hitCount;
    public int subtype;
    public int counter2;
    public int hasKey;
    private int linkId;
    private int extraId;
    public int distanceLimit = 1;
    private int[] flags;
    public static boolean muted;
    public static int level;
    public static Actor spawned;
    public static final int[] animCodes;
    public static byte levelIndex;
    public static Graphics screen;
    private static boolean hasLight;
    public static boolean canRespawn;
    static byte fireState;
    public static int accumulator;
    int sortKey;
    int aimY;
    int closeRange;
    public static final int[][] frameTable;
    public static final int[] groupTableA;
    public static final int[] groupTableB;
    public static final int[] groupTableC;
    public static final int[] damageTable;
    private boolean hasGuard = false;
    private int auraFrame = 0;
    private int auraX = 0;
    private int auraY = 0;
    public static int SCORE;
    public static int highScore;
    
    public Actor(final int size, final short[] array) {
        this.kind = array[0];
        this.attackKind = array[1];
        this.posX = array[2];
        this.posY = array[3];
        // animTimer and bounds hold posX and posY shifted into 8.8 fixed point, so position 10
        // becomes 2560; code that moves the actor by these fields must keep both pairs in step.
        this.animTimer = this.posX << 8;
        this.bounds = this.posY << 8;
        this.facingLeft = ((array[6] & 0x1) != 0x0);
        this.flags2 = array[6];
        if (Actor.animCodes[this.kind] != -1) {
            this.frames = GameEngine.loadFrames(Actor.animCodes[this.kind]);
        }
        // The first size entries of the spawn data are kept in colorMap. Later code reads
        // colorMap[8] and colorMap[24], so size must cover those indices for the kinds that use
        // them.
        this.colorMap = new short[size];
        for (int i = 0; i < size; ++i) {
            this.colorMap[i] = array[i];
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
                this.subtype = array[13];
                this.counter2 = array[14];
                this.flags2 |= 0x10;
                break;
            }
            case 18: {
                this.countF = 100;
                this.ammo2 = array[12];
                // Starting health comes from the row chosen by array[12] and the column for the
                // current difficulty, so array[12] must be a valid row of frameTable.
                this.health = Actor.frameTable[this.ammo2][GameEngine.difficulty];
                // A value of 16 or more in array[4] sets baseVelX to 1, and 16 is subtracted from
                // it in the shared spawn array, so later readers see the reduced value.
                if (array[4] >= 16) {
                    this.baseVelX = 1;
                    array[4] -= 16;
                }
                this.hasKey = ((array[4] != 1 && array[5] < 0) ? 0 : 1);
                if (this.hasKey == 1 && array[5] < 0) {
                    this.state += 0;
                }
                this.counter2 = 0;
                this.sortKey = 25;
                this.aimY = -1;
                this.closeRange = 75;
                this.snapUp();
                break;
            }
            case 26: {
                this.flags2 |= 0x10;
                this.countF = 100;
                this.health = Actor.groupTableC[GameEngine.difficulty];
                this.sortKey = 20;
                this.aimY = -1;
                this.closeRange = 13;
                this.snapUp();
                break;
            }
            case 49: {
                this.countF = 99;
                this.countG = 0;
                this.hasKey = array[4];
                if (this.hasKey == 1) {
                    this.flags2 |= 0x10;
                    this.countG = 1;
                }
                this.subtype = array[7];
                this.counter2 = 0;
                if (array[8] != 0) {
                    this.counter = array[8];
                }
                else {
                    this.counter = ((array[5] < 12) ? 0 : 1);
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
                this.baseVelX = array[7];
                this.hitCount = array[8];
                this.linkId = array[11];
                this.hasKey = array[12];
                if (this.hasKey == 1) {
                    this.flags2 |= 0x10;
                    break;
                }
                break;
            }
            case 37: {
                this.flags2 |= 0x10;
                this.subtype = array[11];
                this.baseVelX = array[12];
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
                if (array[4] == 1) {
                    this.hasKey = 1;
                    this.counter2 = -1;
                    for (int j = 0; j < 3; ++j) {
                        this.flags[j] = array[10 + j];
                    }
                    this.flags[3] = 1;
                    this.linkId = array[9];
                    this.health = Actor.groupTableB[GameEngine.difficulty];
                }
                else {
                    this.hasKey = 0;
                    this.health = Actor.groupTableA[GameEngine.difficulty];
                }
                this.flags[4] = 0;
                this.flags[5] = 0;
                this.sortKey = 33;
                this.aimY = 9999;
                this.closeRange = 10;
                this.baseVelX = this.posX + array[7];
                this.baseVelY = this.posX + array[7] + array[8];
                this.hitCount = 0;
                this.subtype = 100;
                this.snapUp();
                break;
            }
            case 34: {
                this.countF = 300;
                this.hitCount = array[4];
                this.subtype = array[7];
                this.counter2 = array[8];
                this.hasKey = array[9];
                this.baseVelX = array[10];
                this.baseVelY = array[11];
                this.linkId = array[14];
                if (this.linkId > 0) {
                    // The link is resolved only at construction, so the linked actor must already
                    // exist. If it does not, target stays null.
                    this.target = GameEngine.findActor(this.linkId);
                }
                this.flags2 |= 0x80;
                // Setting bit 0x10 here depends on that lookup having been done first.
                if (array[5] == 15 || array[5] == 16 || (this.target != null && this.target.kind == 29)) {
                    this.flags2 |= 0x10;
                    break;
                }
                break;
            }
            case 42: {
                this.flags2 |= 0x10;
                this.countF = 98;
                this.linkId = array[7];
                this.countG = array[4];
                break;
            }
            case 15: {
                this.countF = 0;
                this.baseVelX = array[4];
                this.hitCount = array[5];
                this.subtype = array[7];
                this.counter2 = array[8];
                this.baseVelY = array[9];
                this.extraId = array[10];
                if (this.kind == 15) {
                    if (array[5] == 0 || array[5] == 1 || array[5] == 3 || array[5] == 2 || array[5] == 5) {
                        this.countF = 1;
                        if (this.baseVelY <= 0) {
                            this.baseVelY = 10;
                        }
                        // With baseVelY at its default of 10, hasKey becomes 20 + 17 + 10 + 9 =
                        // 56.
                        this.hasKey = 20 + (17 + this.baseVelY + 9);
                    }
                    // This writes state 3 back into the spawn array before setState reads
                    // array[5]. The listed states except 2 all start in state 3 and are marked
                    // active.
                    if (array[5] == 1 || array[5] == 0 || array[5] == 1 || array[5] == 5 || array[5] == 3) {
                        array[5] = 3;
                        this.active2 = true;
                        this.flags2 |= 0x10;
                    }
                }
                this.distanceLimit = 2;
                break;
            }
            case 28: {
                this.countF = 0;
                this.linkId = array[7];
                this.subtype = array[8];
                array[5] = 0;
                this.countG = 0;
                this.flags2 |= 128;
                this.flags2 |= 0x10;
                break;
            }
            case 27: {
                this.countF = 99;
                this.counter2 = -1;
                this.subtype = array[7];
                this.baseVelX = 0;
                this.baseVelY = 0;
                this.linkId = array[8];
                if (array[5] == 0) {
                    this.baseVelY = this.attackKind;
                }
                this.countG = 0;
                break;
            }
            case 23: {
                this.flags2 |= 0x10;
                this.countF = 98;
                this.baseVelX = array[7];
                this.baseVelY = array[8];
                this.subtype = 0;
                this.counter2 = 0;
                this.countG = array[4];
                break;
            }
            case 25: {
                // The spawn array is rewritten so that setState later starts this kind in the
                // state given by array[7].
                array[5] = array[7];
                if (this.colorMap[8] >= 0) {
                    this.flags2 |= 0x10;
                }
                this.countF = 99;
                break;
            }
            case 31: {
                this.countF = 99;
                if (array[5] <= 2) {
                    this.flags2 |= 0x10;
                    this.hitCount = this.posY;
                    this.baseVelX = array[7];
                    break;
                }
                if (array[5] <= 5) {
                    this.flags2 |= 0x10;
                    this.counter = array[7];
                    break;
                }
                break;
            }
            case 7: {
                this.countF = 2;
                this.hasKey = Actor.levelIndex;
                ++Actor.levelIndex;
                // Each kind 7 actor takes the next levelIndex as its bit in collectedMask. Its
                // starting state is 0 if that bit is already set and 2 if not, so spawn order
                // decides which bit each actor owns.
                array[5] = (short)(((GameEngine.collectedMask & 1 << this.hasKey) == 0x0) ? 2 : 0);
                break;
            }
            case 46:
            case 44:
            case 48:
            case 19: {
                this.countF = 102;
                this.subtype = array[7];
                this.linkId = array[8];
                this.hasKey = array[4];
                break;
            }
            case 61: {
                this.countF = 0;
                this.subtype = 0;
                this.linkId = array[7];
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
                if (array[4] == 1) {
                    this.hasKey = 1;
                }
                this.hitCount = 0;
                this.baseVelX = this.attackKind;
                this.counter2 = -1;
                this.subtype = array[7];
                this.linkId = array[8];
                break;
            }
            case 41:
            case 39: {
                this.countF = 0;
                break;
            }
            case 35: {
                this.countF = 0;
                this.subtype = array[11];
                this.linkId = array[12];
                this.extraId = array[13];
                this.hasKey = array[14];
                this.flags2 |= 0x80;
                this.baseVelX = array[2];
                this.baseVelY = this.baseVelX + array[9];
                break;
            }
            case 29: {
                this.countF = 102;
                this.distanceLimit = 2;
                if (array[4] == 0) {
                    this.countG = 4;
                    this.hasKey = 0;
                    break;
                }
                this.countG = 0;
                this.hasKey = 1;
                break;
            }
            case 22: {
                this.flags2 |= 0x10;
                this.countF = 99;
                // The speed is read in whole units and shifted into 8.8 fixed point, so 2 becomes
                // 512.
                this.hitCount = array[11] << 8;
                this.subtype = array[12];
                this.counter2 = 0;
                this.hasKey = array[4];
                if (this.hasKey == 4) {
                    this.baseVelX = this.posY + array[8];
                    this.baseVelY = this.posY + array[8] + array[10];
                    this.cooldown = this.posX + array[13] + array[15];
                }
                else if (this.hasKey == 0 || this.hasKey == 2) {
                    this.baseVelX = this.posX + array[7];
                    this.baseVelY = this.posX + array[7] + array[9];
                    this.velocityX = this.hitCount;
                    this.velocityY = 0;
                }
                else {
                    this.baseVelX = this.posY + array[8];
                    this.baseVelY = this.posY + array[8] + array[10];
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
                if (array[5] == 0) {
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
                this.health = Actor.damageTable[GameEngine.difficulty];
                this.hasKey = array[7];
                this.baseVelX = this.posX + array[9];
                this.baseVelY = this.posX + array[9] + array[11];
                this.sortKey = 33;
                this.aimY = 120;
                this.closeRange = 10;
                this.flags2 |= 0x10;
                if (GameEngine.stageModes[GameEngine.stage] == 4) {
                    GameEngine.specialMode = true;
                    break;
                }
                GameEngine.specialMode = false;
                break;
            }
            case 58: {
                this.history = new int[7];
                this.history[5] = ((this.colorMap[24] == 0) ? 200 : 100);
                this.children = new Actor[1];
                this.health = 500;
                break;
            }
            case 8: {
                this.baseVelX = array[7];
                this.baseVelY = array[8];
                this.subtype = array[9];
                this.counter2 = array[4];
                this.countF = 1;
                if (array[5] == 0 || array[5] == 1) {
                    this.countF = 100;
                }
                this.linkId = array[10];
                break;
            }
            case 9: {
                this.hitCount = array[4];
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
            this.setState(array[5]);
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
            if (this.bounds2 == null) {
                this.bounds2 = new int[4];
                this.hitBox = new int[4];
                this.prevBounds = new int[4];
            }
            // With flag bit 0 set, the box is mirrored about posX. The 15-pixel hitBox sits at the
            // right edge instead of the left, and on both sides it is the bottom 15 pixels.
            if ((this.flags2 & 0x1) != 0x0) {
                this.bounds2[0] = -right + this.posX;
                this.bounds2[2] = -left + this.posX;
                this.hitBox[0] = this.bounds2[2] - 15;
                this.hitBox[2] = this.bounds2[2];
            }
            else {
                this.bounds2[0] = left + this.posX;
                this.bounds2[2] = right + this.posX;
                this.hitBox[0] = this.bounds2[0];
                this.hitBox[2] = this.bounds2[0] + 15;
            }
            this.bounds2[1] = top + this.posY;
            this.bounds2[3] = bottom + this.posY;
            this.hitBox[1] = this.bounds2[3] - 15;
            this.hitBox[3] = this.bounds2[3];
            this.prevBounds[0] = this.bounds2[0];
            this.prevBounds[1] = this.bounds2[1];
            this.prevBounds[2] = this.bounds2[2];
            this.prevBounds[3] = this.bounds2[3];
            return;
        }
        if (this.kind == 3 || this.kind == 36 || this.kind == 37 || this.kind == 35) {
            this.bounds2 = new int[4];
            this.hitBox = new int[4];
            this.prevBounds = new int[4];
            this.bounds2[0] = array[7] + this.posX;
            this.bounds2[1] = array[8] + this.posY;
            this.bounds2[2] = this.bounds2[0] + array[9];
            this.bounds2[3] = this.bounds2[1] + array[10];
            if (this.kind == 36) {
                this.hitBox[0] = this.posX;
                this.hitBox[1] = this.posY;
                this.hitBox[2] = this.hitBox[0] + array[11];
                this.hitBox[3] = this.hitBox[1] + array[12];
            }
            // With hasKey 1, a kind 3 box uses the stored offsets as absolute level coordinates
            // and ignores posX and posY.
            if (this.kind == 3 && this.hasKey == 1) {
                this.bounds2[0] = array[7];
                this.bounds2[1] = array[8];
                this.bounds2[2] = this.bounds2[0] + array[9];
                this.bounds2[3] = this.bounds2[1] + array[10];
            }
            return;
        }
        if (this.kind == 34) {
            this.bounds2 = new int[4];
            this.hitBox = new int[4];
            this.prevBounds = new int[4];
            this.bounds2[0] = this.posX;
            this.bounds2[1] = this.posY;
            this.bounds2[2] = this.bounds2[0] + array[12];
            this.bounds2[3] = this.bounds2[1] + array[13];
            return;
        }
        this.computeHitRect();
    }

    /**
     * Drops the actor 12 pixels at a time until resolveWalls reports contact by setting visible.
     * Each pass sets velocityY to 1 just for the wall test and then clears it. If no ground lies
     * below, the loop never ends.
     */
    public final void moveUntilDone() {
        while (true) {
            this.velocityY = 1;
            this.resolveWalls(true);
            this.velocityY = 0;
            if (this.visible) {
                break;
            }
            this.posY += 12;
        }
    }
    
    final void applyAction(final int action, final int value) {
        switch (action) {
            case 2: {
                GameEngine.processActor(this);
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
        this.counter3 = 0;
    }
    
    public final boolean updateAndDraw() {
        final boolean inView = this.isInView();
        if (inView) {
            if (GameEngine.stageModes[GameEngine.stage] != 4) {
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
                final int frameCount = this.frames.getFrameCount(anim);
                int startX = this.frames.getFrameX(anim, 0);
                int startY = this.frames.getFrameY(anim, 0);
                int endX = this.frames.getFrameX(anim, frameCount - 1);
                int endY = this.frames.getFrameY(anim, frameCount - 1);
                // The three 1-pixel-offset lines give a line about 3 pixels thick between the
                // first and last frame positions of the animation.
                startY += 10;
                endY += 14;
                if ((this.flags2 & 0x1) != 0x0) {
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
                    this.frames.drawSprite(Actor.screen, 21, this.auraFrame, this.auraX >> 8, this.auraY >> 8, this.facingLeft ? 1 : 0, GameEngine.cameraX, GameEngine.cameraY);
                }
            }
            if ((this.kind == 0 || this.kind == 53) && ((this.state == 67 || this.state == 68 || this.state == 69 || this.state == 70 || this.state == 71) && !Actor.hasLight || this.state == 78)) {
                GameEngine.drawIcon(Actor.screen, this.posX + (this.facingLeft ? -20 : 20) - GameEngine.cameraX, this.posY - GameEngine.cameraY - 45, (this.state == 78) ? 16 : 17, Actor.highScore);
            }
            else if ((this.kind == 0 || this.kind == 53) && (this.state == 98 || this.state == 99)) {
                // The bar fills in proportion to counter over subtype on 30 pixels; subtype must
                // not be 0 here or the division throws.
                GameEngine.drawBar(Actor.screen, GameEngine.player.posX - GameEngine.cameraX, GameEngine.player.posY - 46 - GameEngine.cameraY, 30, GameEngine.player.target.counter * 30 / GameEngine.player.target.subtype, 0);
            }
            else if ((this.kind == 0 || this.kind == 53) && this.state == 106) {
                GameEngine.drawBar(Actor.screen, GameEngine.player.posX - GameEngine.cameraX, GameEngine.player.posY - 10 - GameEngine.cameraY, 30, GameEngine.player.counter * 30 / GameEngine.player.subtype, 0);
            }
            else if (this.kind == 58) {
                this.frames.drawSprite(Actor.screen, this.state, this.frame, this.posX, this.posY, this.flags2, GameEngine.cameraX, GameEngine.cameraY);
                if (this.children[0] != null) {
                    this.children[0].frames.drawSprite(Actor.screen, this.children[0].state, this.children[0].frame, this.children[0].posX, this.children[0].posY, this.children[0].flags2, GameEngine.cameraX, GameEngine.cameraY);
                    this.children[0].advanceFrame();
                }
                this.updateTargetDistance();
                if (this.age2 < 45) {
                    if (this.facingLeft != GameEngine.player.posX < this.posX && this.action == 11) {
                        GameEngine.frameSets[3].drawSprite(Actor.screen, this.facingLeft ? 28 : 30, GameEngine.tick % 4, this.posX, this.posY - 46, 0, GameEngine.cameraX, GameEngine.cameraY);
                    }
                    if (GameEngine.player.facingLeft != GameEngine.player.posX < this.posX && this.action == 10) {
                        GameEngine.frameSets[3].drawSprite(Actor.screen, 32, GameEngine.tick % 4, this.posX, this.posY - 46, 0, GameEngine.cameraX, GameEngine.cameraY);
                    }
                    if (this.colorMap[24] == 1 && this.facingLeft == GameEngine.player.posX < this.posX && this.action == 11 && this.state != 25) {
                        GameEngine.frameSets[3].drawSprite(Actor.screen, 32, GameEngine.tick % 4, this.posX, this.posY - 46, 0, GameEngine.cameraX, GameEngine.cameraY);
                    }
                }
            }
            GameEngine.cameraX += 0;
            GameEngine.cameraY += 33;
        }
        // While muted, every actor except kind 3 advances only on ticks that are a multiple of
        // level. level must be nonzero then, or the modulo throws.
        if (Actor.muted && this.kind != 3 && GameEngine.tick % Actor.level != 0) {
            return true;
        }
        // When the game is frozen, only actors using frame set 2 keep animating.
        if (!GameEngine.frozen || this.frames == GameEngine.frameSets[2]) {
            // counter3 acts as a wait. When it reaches 0 it is pushed to -1, so the frame does not
            // advance on that tick either and resumes on the next one.
            if (this.counter3 > 0) {
                --this.counter3;
                if (this.counter3 == 0) {
                    --this.counter3;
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
        if (event == 4 && isSpecialState(GameEngine.player.state)) {
            event = 18;
            this.velocityX = 0;
        }
        switch (event) {
            case 34: {
                this.delay = 0;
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
                if (source.kind == 56) {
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
                GameEngine.triggerEvent(10, false);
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
                    if (source.kind == 56) {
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
                GameEngine.triggerEvent(5, true);
                GameEngine.player.setState(78);
                GameEngine.player.moveUntilDone();
                GameEngine.player.velocityY = 0;
                GameEngine.player.velocityX = 0;
                Actor.highScore = 0;
                // The player's attached actor is created if absent before its position is set, so
                // the lines below can use it without a null check.
                if (GameEngine.player.attached == null) {
                    GameEngine.player.runPreservingCarry(3, 3, 39, 302);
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
    private void runPreservingCarry(final int spawnKind, final int spawnArg, final int spawnState, final int spawnValue) {
        // Any previous attached actor is dropped before spawning, so only the new one is kept.
        if (this.attached != null) {
            this.attached = null;
        }
        this.spawn(spawnKind, spawnArg, spawnState, spawnValue);
        // Actor.spawned is cleared after it is taken, so a later reader cannot pick up the same
        // actor twice.
        this.attached = Actor.spawned;
        Actor.spawned = null;
    }
}
