/**
 * Turns touch input into key presses for a GameScreen on a fixed set of screen layouts.
 * pointerDown, pointerUp and pointerMove rotate the raw point, store it in the static pointerX,
 * pointerY and pointerAction fields, and forward it to TouchControls; pointerUp also handles a few
 * menu taps itself. update() runs once per frame: it reads GameScreen.gameState, rebuilds the
 * layout whenever the state changes, then hit-tests buttons, menu item rows and the swipe region
 * against the stored pointer, and sends keyPressed and keyReleased calls to keyInjector. Shared
 * state is the static buttonTable, whose rows hold x, y, width, height, key code, state and mode.
 * getInstance must run before update(), because it stores the GameScreen that receives the keys.
 */
final class ButtonMenu {
    /**
     * Each of these five flags is set by one or more screen states in update(), and entering state
     * 2 clears all of them. pointerUp only acts on its three side buttons while all five are
     * false.
     */
    private static boolean sideMenuOpen = false;
    private static boolean timerWaiting = false;
    private static boolean dialogShown = false;
    private static boolean pauseRequested = false;
    private static boolean loadingScreen = false;

    /**
     * Holds the last GameScreen.gameState seen; starting at -1 makes the first update() count as a
     * state change.
     */
    private int screenState = -1;
    private int selectedRow = -1;
    private int hoverRow = -1;
    /**
     * Recomputed by every update(); when true, the state handler rebuilds its layout before any
     * input is tested.
     */
    private boolean screenChanged = true;

    /**
     * Indexed by buttonTable rows 0 to 15. A true entry marks a key pressed for one frame; the
     * next update() releases that row's key and clears the entry.
     */
    private boolean[] keyHeld = new boolean[16];
    /**
     * Input is only processed while this is negative. resetPointer sets it to -1, and each frame
     * without a state change decrements it. State 16 sets it to 12, so input stays ignored until
     * the thirteenth frame after the change.
     */
    private int frameCounter = 0;
    private boolean entered = false;
    private int itemCount;
    /**
     * Holds up to 100 items of five ints each: x, y, width, height and key code. itemCount tells
     * how many are live.
     */
    private int[] itemBuffer = new int[500];
    private int selectedItem;
    /**
     * Holds up to 10 regions of six ints each: id, x, y, width, height and flags. In the flags, a
     * region is hit-tested only when bits 1 and 2 are both set, and bit 4 is set while the pointer
     * is inside it.
     */
    private int[] buttonRegions = new int[60];
    private int regionCount = 0;
    /**
     * Starts at -9999 rather than -1, so the first idle frame in updateRegionHover still clears
     * every bit-4 flag.
     */
    private int lastPointerAction = -9999;
    /**
     * Set by updateRegionHover when a release lands inside a region. Every state handler that sees
     * it clears it and returns early from update().
     */
    private boolean inputConsumed = false;
    /**
     * Last pointer position handed to updateRegionHover; getSwipeDirection measures from this
     * point.
     */
    private int touchX = -9999;
    private int touchY = -9999;
    /**
     * Visibility of the two soft keys (rows 14 and 15); updateButtonLayout places or clears them
     * from these flags.
     */
    private boolean leftButtonVisible = false;
    private boolean rightButtonVisible = false;
    /**
     * While true, updateButtonLayout puts the left soft key at the top right instead. The flag
     * drops back to false once the left key is hidden.
     */
    private boolean altLayout = false;
    /**
     * When true, updateButtonLayout stacks the two soft keys near the middle of the screen instead
     * of placing them in the bottom corners.
     */
    public static boolean compactLayout = false;
    /**
     * Once true, showNavButtons places the four corner buttons (rows 1, 3, 7 and 9) each time it
     * is called.
     */
    private boolean navVisible = false;
    /**
     * The GameScreen.menuId whose item rows were last built; -1 forces the next frame to rebuild
     * them.
     */
    private int menuType = -1;
    private int menuSize = -1;
    /**
     * Positions in menuItems of the entries equal to 28 and 155, recorded only when those entries
     * are hidden; -1 means not recorded.
     */
    private int entry28Index = -1;
    private int entry155Index = -1;
    /**
     * Twelve key codes in four blocks of three, one block per quadrant around the swipe pad.
     * getSwipeDirection picks a block start of 0, 3, 6 or 9 and adds 0 to 2 according to the
     * slope.
     */
    private static int[] directionTable = {54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54};
    /**
     * Swipe pad state for state 8. activeKey is the direction under the finger and pressedKey is
     * the key currently held down; a dragMode of 0 holds the key for as long as the finger stays
     * down, and wideSwipe uses a two-way split instead of three.
     */
    private static boolean dragActive = false;
    private static int activeKey = -1;
    private static int pressedKey = -1;
    private static int dragMode = -1;
    private static boolean wideSwipe = false;
    /**
     * Key code given to button 12 in state 8; update() recomputes it every frame from the player's
     * mode and action.
     */
    private int actionKey = 0;
    /**
     * The GameScreen that receives every injected keyPressed and keyReleased. It is static, so
     * every instance shares it.
     */
    private static GameScreen keyInjector;
    private static ButtonMenu instance;
    /**
     * Pointer position after rotation; -9999 means no pointer. pointerAction is 2 for a press, 0
     * for a move, 1 for a release and -1 for none.
     */
    public static int pointerX = -9999;
    public static int pointerY = -9999;
    public static int pointerAction = -1;
    /**
     * Nineteen rows of x, y, width, height, key code, state and mode. State 0 means hidden, 1
     * shown and 2 held. Mode 0 holds the key while touched, mode 1 fires on release and mode 2
     * fires on press. All rows start hidden with no rectangle.
     */
    private static int[][] buttonTable = {{-1, -1, -1, -1, 48, 0, 0}, {-1, -1, -1, -1, 49, 0, 0}, {-1, -1, -1, -1, 50, 0, 0}, {-1, -1, -1, -1, 51, 0, 0}, {-1, -1, -1, -1, 52, 0, 0}, {-1, -1, -1, -1, 53, 0, 0}, {-1, -1, -1, -1, 54, 0, 0}, {-1, -1, -1, -1, 55, 0, 0}, {-1, -1, -1, -1, 56, 0, 0}, {-1, -1, -1, -1, 57, 0, 0}, {-1, -1, -1, -1, 35, 0, 0}, {-1, -1, -1, -1, 42, 0, 0}, {-1, -1, -1, -1, 49, 0, 0}, {-1, -1, -1, -1, 51, 0, 0}, {-1, -1, -1, -1, 6, 0, 0}, {-1, -1, -1, -1, 7, 0, 0}, {-1, -1, -1, -1, -1, 0, 0}, {-1, -1, -1, -1, 17, 0, 0}, {-1, -1, -1, -1, 18, 0, 0}};
    
    final void pointerDown(int x, int y) {
    	// Rotates the raw point: it becomes (y, 480 - x), so a raw (100, 300) is stored as (300,
    	// 380).
    	int[] coords = makePoint(y, 480 - x);
		pointerX = coords[0];
		pointerY = coords[1];
    	pointerAction = 2;
    	TouchControls.onPointerPressed(pointerX, pointerY);
    }
    
    /**
     * Besides recording the release, handles the menu 2 scroll arrows and three side buttons at
     * once, without waiting for update().
     */
    final void pointerUp(int x, int y) {
    	int[] coords = makePoint(y, 480 - x);
		pointerX = coords[0];
		pointerY = coords[1];
    	pointerAction = 1;
    	TouchControls.onPointerReleased(pointerX, pointerY);
        // In menu 2, a release on the upper arrow moves the selection back by one and a release on
        // the lower arrow moves it forward. The selection stays within 0 to listItemCount - 1, and
        // sound 37 plays on each move.
        if (GameScreen.menuId == 2) {
            if (GameScreen.menuSelection > 0 && GameScreen.isTouchInRect(374, 50, 73, 43)) {
                GameScreen.menuSelection--;
                GameScreen.playSound(37, 1);
            } else if (GameScreen.menuSelection < GameScreen.listItemCount - 1 && GameScreen.isTouchInRect(374, 363, 73, 43)) {
                GameScreen.menuSelection++;
                GameScreen.playSound(37, 1);
            }
        }
        // The three 78x78 side buttons work only while no overlay, loading, pause, dialog, timer
        // or side-menu flag is set, and only while update() has built menu type 0 or 3.
        if (!loadingScreen && !pauseRequested && !sideMenuOpen && !dialogShown && !timerWaiting && !GameScreen.overlayOpen && (menuType == 0 || menuType == 3)) {
            // Opens the overlay and returns, so the lower checks cannot act on the same release.
            if (GameScreen.isTouchInRect(712, 361, 78, 78)) {
                GameScreen.overlayOpen = true;
                GameScreen.overlayJustOpened = true;
                return;
            }
            // Resets the menu and switches the game to state 6; the return skips the third check.
            if (GameScreen.isTouchInRect(712, 273, 78, 78)) {
                GameScreen.resetMenu();
                GameScreen.changeState(6);
                return;
            }
            // Resets the menu and opens menu 7 with its first entry selected.
            if (GameScreen.isTouchInRect(712, 185, 78, 78)) {
                GameScreen.resetMenu();
                GameScreen.menuSelection = 0;
                GameScreen.menuId = 7;
            }
        }
    }
    
    /**
     * Same rotation as pointerDown, recorded as a move (action 0).
     */
    final void pointerMove(int x, int y) {
    	int[] coords = makePoint(y, 480 - x);
		pointerX = coords[0];
		pointerY = coords[1];
		pointerAction = 0;
		TouchControls.onPointerDragged(pointerX, pointerY);
    }
    
    /**
     * Reports whether two points lie within 80 of each other, using a distance estimate. A first
     * point of (-1, -1) counts as no point and gives false.
     */
    static boolean isNearPoint(int x1, int y1, int x2, int y2, int threshold) {
	    if (x1 == -1 && y1 == -1) return false;
	    int dx = Math.abs(x1 - x2);
	    int dy = Math.abs(y1 - y2);
	    int distance;
	    if (dx == 0 && dy == 0) {
	        distance = 0;
	    } else {
	        if (dx < 0) {
	            dx = -dx;
	        }
	        if (dy < 0) {
	            dy = -dy;
	        }
	        // approximate Euclidean distance without a square root
	        int min = dx > dy ? dy : dx;
	        // The estimate is max + 3/8 of min. For dx 30 and dy 40, min is 30, giving 70 - 15 - 7
	        // + 3 = 51, against a true distance of 50.
	        distance = dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
	    }
	    return distance <= 60 + 20;
    }
    
    private static int[] makePoint(int x, int y) {
        int[] ints = new int[2];
        ints[0] = x;
        ints[1] = y;
        return ints;
    }
    
    /**
     * Clears the pointer so later checks in the same frame see no input. Setting frameCounter to
     * -1 also ends any countdown.
     */
    private void resetPointer() {
        pointerX = -9999;
        pointerY = -9999;
        pointerAction = -1;
        frameCounter = -1;
    }

    public final void update() {
        // Releases every key marked by markKeyPressed in the previous frame, which turns tap-style
        // buttons into a one-frame press.
        for (int index = 0; index < 16; index++) {
            if (keyHeld[index]) {
                keyInjector.keyReleased(buttonTable[index][4]);
                pointerAction = -1;
                keyHeld[index] = false;
            }
        }
        // A layout rebuild is triggered by a change of game state, or by selectedRow or hoverRow
        // holding anything other than -1.
        boolean changed = false;
        int state;
        if ((state = GameScreen.gameState) != screenState) {
            screenState = state;
            changed = true;
        }
        if (-1 != selectedRow) {
            selectedRow = -1;
            changed = true;
        }
        if (-1 != hoverRow) {
            hoverRow = -1;
            changed = true;
        }
        screenChanged = changed;
        // On a change, the pointer, items, regions and soft-key flags are wiped and every button
        // is hidden. The handler below then places only what its state needs.
        if (screenChanged) {
            resetPointer();
            resetItems();
            regionCount = 0;
            setButtonVisibility(false, false);
            for (int index = 0; index < buttonTable.length; index++) {
                clearButton(index);
            }
        } else {
            frameCounter--;
        }
        // Each case builds its layout on the change frame and processes input only while
        // frameCounter is negative.
        switch (screenState) {
            case 15:
                if (screenChanged) {
                    entered = false;
                    setButtonVisibility(true, true);
                    updateButtonLayout();
                    // Row 14 sends key code -6 and row 15 sends -7; most states set these again
                    // after the reset.
                    setButtonKey(14, -6);
                    setButtonKey(15, -7);
                    updateButtonLayout();
                }
                if (frameCounter < 0) {
                    updateButtons(pointerX, pointerY);
                    checkPromptState();
                    if (inputConsumed) {
                        inputConsumed = false;
                        return;
                    }
                }
                break;

            // Menu state: builds one touchable row per visible entry of the current menu and maps
            // a touched row back to its entry index.
            case 2:
                if (screenChanged) {
                    entered = false;
                    GameScreen.menuScrollOffset = 0;
                    setButtonVisibility(false, false);
                    updateButtonLayout();
                    setButtonKey(14, -6);
                    setButtonKey(15, -7);
                    menuType = -1;
                    menuSize = -1;
                    entry28Index = -1;
                    entry155Index = -1;
                    resetItems();
                    sideMenuOpen = false;
                    timerWaiting = false;
                    dialogShown = false;
                    pauseRequested = false;
                    loadingScreen = false;
                    updateButtonLayout();
                }
                if (frameCounter < 0) {
                    // Menu 2 shows the four corner buttons; other menus hide them again if an
                    // earlier menu showed them.
                    if (menuType == 2) {
                        navVisible = true;
                        showNavButtons();
                    } else if (navVisible) {
                        clearButton(1);
                        clearButton(3);
                        clearButton(7);
                        clearButton(9);
                    }
                    // Rows are rebuilt only when the menu id changes, so the touch state in
                    // itemBuffer survives across frames.
                    if (menuType < 0 || menuType != GameScreen.menuId) {
                        resetItems();
                        menuType = GameScreen.menuId;
                        menuSize = menuType == 2 ? GameScreen.listItemCount : GameScreen.menuItems[menuType].length;
                        // Menu types 0 and 3 lose three entries from the row count before anything
                        // else is hidden.
                        menuSize -= menuType != 0 && menuType != 3 ? 0 : 3;
                        // Records where entries 28 and 155 sit when they will be hidden. The loop
                        // stops at 155, so a 28 after it is not recorded.
                        if ((menuType == 0 || menuType == 3) && (!TouchControls.isEnabled() || !GameScreen.bonusItemEnabled)) {
                            for (int index = 0; index < menuSize; index++) {
                                if (!TouchControls.isEnabled() && GameScreen.menuItems[menuType][index] == 28) {
                                    entry28Index = index;
                                }
                                if (!GameScreen.bonusItemEnabled && GameScreen.menuItems[menuType][index] == 155) {
                                    entry155Index = index;
                                    break;
                                }
                            }
                        }
                        // Centres rows spaced 64 apart around y 240, then shifts them down 51.
                        // With 5 rows, top is 240 - 160 + 51 = 131; the adjustments below add a
                        // few pixels for some menu types.
                        int top = 240 - (menuSize << 6) / 2 + 15 + 36;
                        if (menuType == 2) {
                            top += 10;
                        }
                        if (menuType == 3) {
                        }
                        if ((menuType == 3 || menuType == 0) && GameScreen.bonusItemEnabled) {
                            top += 10;
                        }
                        if (menuType == 3 || menuType == 0) {
                            if (TouchControls.isEnabled()) {
                                top += 10;
                            } else {
                                top += 17;
                            }
                        }
                        new StringBuffer().append("s_iMenuSize........:").append(menuSize);
                        if (menuSize > 0) {
                            if (menuType != 2) {
                                if ((menuType == 5 || menuType == 6) && GameScreen.hideLastItem) {
                                    menuSize--;
                                }
                                // In menu 0, holding inventory item 9 or 4 removes one row; the
                                // hit mapping below then adds the row back.
                                if (GameScreen.menuId == 0 && (GameScreen.countOf(GameScreen.inventory, 9) > 0 || GameScreen.countOf(GameScreen.inventory, 4) > 0)) {
                                    menuSize--;
                                }
                                if (menuType == 3 || menuType == 0) {
                                    if (!TouchControls.isEnabled()) {
                                        menuSize--;
                                    }
                                    if (!GameScreen.bonusItemEnabled) {
                                        menuSize--;
                                    }
                                }
                                if (menuType == 4) {
                                    top -= 20;
                                }
                                // Rows are 509x50 at x 145, starting 25 above top and spaced 64
                                // apart.
                                addItemRow(menuSize, 145, top - 25, 509, 50, 0, 64, 53);
                            } else {
                                // List mode 1 shows one row; otherwise it shows the smaller of 3
                                // and listItemCount.
                                int rows = GameScreen.listMode == 1 ? 1 : 3 <= GameScreen.listItemCount ? 3 : GameScreen.listItemCount;
                                if (GameScreen.listMode == 1) {
                                    // Centres rows of width 570 on the screen and centres the
                                    // block in three 88-pixel slots. With 1 row, y is 111 + 88 =
                                    // 199, minus 20 in list mode 1, giving 179.
                                    addItemRow(rows, Layout.screenWidth / 2 - 285, 111 + 88 * (3 - rows) / 2 - 20, 570, 68, 0, 88, 53);
                                } else {
                                    addItemRow(rows, Layout.screenWidth / 2 - 285, 111 + 88 * (3 - rows) / 2, 570, 68, 0, 88, 53);
                                }
                            }
                        }
                    }
                    updateButtons(pointerX, pointerY);
                    int hitIndex;
                    // Item hits are ignored while the overlay is open.
                    if (!GameScreen.overlayOpen && (hitIndex = hitTestItems(pointerX, pointerY)) >= 0) {
                        if (GameScreen.menuId == 0 && (GameScreen.countOf(GameScreen.inventory, 9) > 0 || GameScreen.countOf(GameScreen.inventory, 4) > 0)) {
                            hitIndex++;
                        }
                        // map the visible row back to the menu entry, skipping hidden entries
                        if (menuType == 0 || menuType == 3) {
                            // With touch disabled, a row landing on entry 28, 91 or 92 steps past
                            // it, and then past a hidden 155. For entries [A, 28, 155, B] with
                            // both hidden, row 1 moves from index 1 to 2 to 3 and selects B; the
                            // modulo keeps the index inside the array.
                            if (!TouchControls.isEnabled() && (GameScreen.menuItems[menuType][hitIndex] == 28 || GameScreen.menuItems[menuType][hitIndex] == 91 || GameScreen.menuItems[menuType][hitIndex] == 92)) {
                                hitIndex++;
                                if (!GameScreen.bonusItemEnabled && GameScreen.menuItems[menuType][hitIndex] == 155) {
                                    hitIndex++;
                                }
                                hitIndex %= GameScreen.menuItems[menuType].length;
                            } else if (!GameScreen.bonusItemEnabled && GameScreen.menuItems[menuType][hitIndex] == 155) {
                                hitIndex++;
                                if (entry28Index > 0) {
                                    hitIndex++;
                                }
                                hitIndex %= GameScreen.menuItems[menuType].length;
                            } else if (entry155Index > 0 && hitIndex > entry155Index) {
                                hitIndex++;
                                if (entry28Index > 0) {
                                    hitIndex++;
                                }
                                hitIndex %= GameScreen.menuItems[menuType].length;
                            } else if (entry28Index > 0 && hitIndex > entry28Index) {
                                hitIndex++;
                                hitIndex %= GameScreen.menuItems[menuType].length;
                            }
                        }
                        // The scroll offset turns the visible row into an absolute menu position.
                        // resetPointer stops the same touch from selecting again next frame.
                        GameScreen.menuSelection = hitIndex + GameScreen.menuScrollOffset;
                        resetPointer();
                    }
                    checkPromptState();
                    if (inputConsumed) {
                        inputConsumed = false;
                        return;
                    }
                }
                break;

            case 14:
                if (screenChanged) {
                    entered = false;
                    setButtonVisibility(false, false);
                    updateButtonLayout();
                    setButtonKey(14, -6);
                    setButtonKey(15, -7);
                    menuType = -1;
                    menuSize = -1;
                    resetItems();
                    updateButtonLayout();
                }
                if (frameCounter < 0) {
                    // Builds and hit-tests the list from font metrics in updateMenuList instead of
                    // fixed rows.
                    updateMenuList();
                    if (inputConsumed) {
                        inputConsumed = false;
                        return;
                    }
                }
                break;

            case 19:
                if (screenChanged) {
                    entered = false;
                    // Prompt mode 1 replaces the soft keys with three hold-mode buttons: rows 8
                    // and 2 in the centre column and row 5 at the right edge.
                    if (GameScreen.promptMode == 1) {
                        setButton(8, 350, 252, 100, 70, 0);
                        setButton(2, 350, 155, 100, 70, 0);
                        setButton(5, 700, 190, 100, 100, 0);
                    } else {
                        setButtonVisibility(true, true);
                        updateButtonLayout();
                        setButtonKey(14, -6);
                        setButtonKey(15, -7);
                    }
                    updateButtonLayout();
                }
                if (frameCounter < 0) {
                    updateButtons(pointerX, pointerY);
                    checkPromptState();
                    if (inputConsumed) {
                        inputConsumed = false;
                        return;
                    }
                }
                break;

            case 22:
                if (screenChanged) {
                    entered = false;
                    setButtonVisibility(true, false);
                    updateButtonLayout();
                    setButtonKey(14, -6);
                    setButtonKey(15, -7);
                    // Only the left soft key shows, plus a centre-bottom button 8; timerWaiting
                    // blocks pointerUp's side buttons.
                    setButton(8, 350, 380, 100, 100, 0);
                    timerWaiting = true;
                    updateButtonLayout();
                }
                if (frameCounter < 0) {
                    updateButtons(pointerX, pointerY);
                    checkPromptState();
                    if (inputConsumed) {
                        inputConsumed = false;
                        return;
                    }
                }
                break;

            case 31: {
                if (screenChanged) {
                    entered = false;
                    setButtonVisibility(false, false);
                    updateButtonLayout();
                    setButtonKey(14, -6);
                    setButtonKey(15, -7);
                    // Arrow layout 3 places all four arrow buttons, 2 only the vertical pair, and
                    // 0, 1 and 4 only the horizontal pair; any other value places none.
                    switch (GameScreen.arrowLayout) {
                        case 3:
                            setButton(4, 0, 190, 100, 100, 0);
                            setButton(6, 700, 190, 100, 100, 0);
                            // falls through to add the vertical arrows as well
                        case 2:
                            setButton(2, 350, 50, 100, 100, 0);
                            setButton(8, 350, 332, 100, 100, 0);
                            break;

                        case 0:
                        case 1:
                        case 4:
                            setButton(4, 0, 190, 100, 100, 0);
                            setButton(6, 700, 190, 100, 100, 0);
                            break;

                        default:
                            break;
                    }
                    updateButtonLayout();
                }
                if (frameCounter < 0) {
                    // The corner buttons are placed again every frame in this state, not only on
                    // the change frame.
                    navVisible = true;
                    showNavButtons();
                    updateButtons(pointerX, pointerY);
                    checkPromptState();
                    if (inputConsumed) {
                        inputConsumed = false;
                        return;
                    }
                }
                break;
            }

            case 16:
                if (screenChanged) {
                    entered = false;
                    frameCounter = 12;
                    // A full-screen hold button 5 covers the whole view, and frameCounter delays
                    // input for 13 frames.
                    showPanel(5, 0, 0, Viewport.width, Viewport.height, false);
                    loadingScreen = true;
                    updateButtonLayout();
                }
                if (frameCounter < 0) {
                    updateButtons(pointerX, pointerY);
                    if (inputConsumed) {
                        inputConsumed = false;
                        return;
                    }
                }
                break;

            case 9:
                if (screenChanged) {
                    entered = false;
                    loadingScreen = true;
                    showPanel(5, 0, 0, Viewport.width, Viewport.height, false);
                    updateButtonLayout();
                }
                if (frameCounter < 0) {
                    // Buttons respond only once stateTimer passes 88 plus the intro delay. Between
                    // 88 and that point the pointer is discarded every frame, so an early touch
                    // cannot fire later.
                    if (GameScreen.stateTimer > 88 + Viewport.introDelay) {
                        updateButtons(pointerX, pointerY);
                    } else if (GameScreen.stateTimer > 88) {
                        resetPointer();
                    }
                    if (inputConsumed) {
                        inputConsumed = false;
                        return;
                    }
                }
                break;

            case 4:
                if (screenChanged) {
                    entered = false;
                    setButtonVisibility(false, false);
                    updateButtonLayout();
                    setButtonKey(14, -6);
                    setButtonKey(15, -7);
                    updateButtonLayout();
                }
                if (frameCounter < 0) {
                    updateButtons(pointerX, pointerY);
                    checkPromptState();
                    if (inputConsumed) {
                        inputConsumed = false;
                        return;
                    }
                }
                break;

            case 5:
                if (screenChanged) {
                    entered = false;
                    setButtonVisibility(false, false);
                    updateButtonLayout();
                    setButtonKey(14, -6);
                    setButtonKey(15, -7);
                    // Two 74x74 arrow buttons sit at x 296 and 450, the same rectangles
                    // handleArrowKeys tests to page through menuSelection.
                    setButton(4, 296, 405, 74, 74, 0);
                    setButton(6, 450, 405, 74, 74, 0);
                    dialogShown = true;
                    updateButtonLayout();
                }
                if (frameCounter < 0) {
                    updateButtons(pointerX, pointerY);
                    checkPromptState();
                    handleArrowKeys();
                    if (inputConsumed) {
                        inputConsumed = false;
                        return;
                    }
                }
                break;

            case 6:
                if (screenChanged) {
                    entered = false;
                    setButtonVisibility(false, false);
                    updateButtonLayout();
                    setButtonKey(14, -6);
                    setButtonKey(15, -7);
                    setButton(8, 350, 380, 100, 100, 0);
                    timerWaiting = true;
                    updateButtonLayout();
                }
                if (frameCounter < 0) {
                    updateButtons(pointerX, pointerY);
                    checkPromptState();
                    if (inputConsumed) {
                        inputConsumed = false;
                        return;
                    }
                }
                break;

            case 7:
                if (screenChanged) {
                    entered = false;
                    setButtonVisibility(false, true);
                    updateButtonLayout();
                    setButtonKey(15, -7);
                    pauseRequested = true;
                    updateButtonLayout();
                }
                if (frameCounter < 0) {
                    // While pauseRequested is set, only the right soft key is shown, and it is
                    // placed again every frame.
                    if (pauseRequested) {
                        rightButtonVisible = true;
                        leftButtonVisible = false;
                    }
                    setButtonVisibility(leftButtonVisible, rightButtonVisible);
                    updateButtonLayout();
                    updateButtons(pointerX, pointerY);
                    handleArrowKeys();
                    if (inputConsumed) {
                        inputConsumed = false;
                        return;
                    }
                }
                break;

            case 12:
                if (screenChanged) {
                    entered = false;
                    setButtonVisibility(false, false);
                    updateButtonLayout();
                    setButtonKey(14, -6);
                    setButtonKey(15, -7);
                    updateButtonLayout();
                }
                if (frameCounter < 0) {
                    updateButtons(pointerX, pointerY);
                    checkPromptState();
                    if (inputConsumed) {
                        inputConsumed = false;
                        return;
                    }
                }
                break;

            case 21:
                if (screenChanged) {
                    entered = false;
                    setButtonVisibility(true, true);
                    updateButtonLayout();
                    setButtonKey(14, -6);
                    setButtonKey(15, -7);
                    updateButtonLayout();
                }
                if (frameCounter < 0) {
                    updateButtons(pointerX, pointerY);
                    checkPromptState();
                    if (inputConsumed) {
                        inputConsumed = false;
                        return;
                    }
                }
                break;

            case 25:
                if (screenChanged) {
                    entered = false;
                    setButtonVisibility(false, false);
                    updateButtonLayout();
                    setButtonKey(14, -6);
                    // Leaving the pause layout clears pauseRequested; only the left soft key gets
                    // a key code here.
                    pauseRequested = false;
                    updateButtonLayout();
                }
                if (frameCounter < 0) {
                    updateButtons(pointerX, pointerY);
                    checkPromptState();
                    handleArrowKeys();
                    if (inputConsumed) {
                        inputConsumed = false;
                        return;
                    }
                }
                break;

            // Gameplay state: action buttons, a corner item, and the swipe pad that holds a
            // direction key while a finger is on it.
            case 8:
                if (screenChanged) {
                    entered = false;
                    setButtonVisibility(false, true);
                    updateButtonLayout();
                    setButtonKey(14, -6);
                    setButtonKey(15, -7);
                    // Level 7 gets no action buttons and no swipe pad.
                    if (GameScreen.levelIndex != 7) {
                        setButton(12, 655, 220, 105, 105, 0);
                        setButtonKey(12, 50);
                        setButton(5, 590, 352, 105, 105, 0);
                    }
                    if (GameScreen.levelTypes[GameScreen.levelIndex] != 2) {
                        // Levels of type other than 2 get a 200x120 item in the top-left corner
                        // that sends key 53 when tapped.
                        addItem(0, 0, 200, 120, 42);
                    }
                    if (GameScreen.levelIndex != 7) {
                        // Resets the swipe state before registering region 99, a 274x274 pad at
                        // (-13, 223) with flags 3, so it is hit-testable at once. Levels of type 2
                        // use the two-way split.
                        dragActive = false;
                        activeKey = -1;
                        pressedKey = -1;
                        dragMode = 0;
                        wideSwipe = false;
                        addRegion(99, -13, 223, 274, 274);
                        dragActive = true;
                        wideSwipe = GameScreen.levelTypes[GameScreen.levelIndex] == 2;
                    }
                    sideMenuOpen = true;
                    timerWaiting = false;
                    dialogShown = false;
                    updateButtonLayout();
                }
                if (frameCounter < 0) {
                    // Dialogue on a level of type other than 2 shows the right soft key; otherwise
                    // only the left one shows.
                    if (GameScreen.dialogueActive && GameScreen.levelTypes[GameScreen.levelIndex] != 2) {
                        rightButtonVisible = true;
                        leftButtonVisible = false;
                    } else {
                        rightButtonVisible = false;
                        leftButtonVisible = true;
                    }
                    setButtonVisibility(leftButtonVisible, rightButtonVisible);
                    updateButtonLayout();
                    // Moves the soft keys to fixed spots every frame, after updateButtonLayout, so
                    // the left key always sits at the top right here.
                    setButtonRect(14, 700, 0, 100, 100);
                    setButtonRect(15, 620, 430, 180, 50);
                    int previousKey;
                    // Normal mode uses key 50 on type-2 levels, otherwise 51, or 49 during actions
                    // 5, 4 or 71. Alt mode uses 49, or 51 during actions 5, 4, 157 or 71.
                    if (!GameScreen.player.altMode) {
                        if (GameScreen.levelTypes[GameScreen.levelIndex] == 2) {
                            actionKey = 50;
                        } else {
                            actionKey = 51;
                            if (GameScreen.player.action == 5 || GameScreen.player.action == 4 || GameScreen.player.action == 71) {
                                actionKey = 49;
                            }
                        }
                        previousKey = getButtonKey(12);
                        setButtonKey(12, actionKey);
                    } else {
                        actionKey = 49;
                        if (GameScreen.player.action == 5 || GameScreen.player.action == 4 || GameScreen.player.action == 157 || GameScreen.player.action == 71) {
                            actionKey = 51;
                        }
                        previousKey = getButtonKey(12);
                        setButtonKey(12, actionKey);
                    }
                    // When button 12's key changes, GameScreen.pressGameKey is called with a value
                    // tied to the old key: 2 for 49, 8 for 51 and 16388 for 50.
                    if (previousKey != actionKey) {
                        if (previousKey == 49) {
                            GameScreen.pressGameKey(2);
                        } else if (previousKey == 51) {
                            GameScreen.pressGameKey(8);
                        } else if (previousKey == 50) {
                            GameScreen.pressGameKey(16388);
                        }
                    }
                    // Button 5 is hidden while dialogue is active and an action is available. It
                    // is placed again only while hidden, so a held state survives the frame.
                    if (GameScreen.dialogueActive && GameScreen.isActionAvailable()) {
                        clearButton(5);
                    } else if (GameScreen.levelIndex != 7 && !isButtonActive(5)) {
                        setButton(5, 590, 352, 105, 105, 0);
                    }
                    updateButtons(pointerX, pointerY);
                    // The returned index is not needed; the call is made so a tap on the corner
                    // item still sends its key.
                    hitTestItems(pointerX, pointerY);
                    updateRegionHover(pointerX, pointerY);
                    // Continuous mode: while the pointer is inside region 99, the direction is
                    // computed each frame, and a change releases the old key before pressing the
                    // new one. A result of -9999 from the dead zone presses nothing.
                    if (dragActive && dragMode == 0) {
                        int region;
                        if ((region = findRegion(99)) >= 0 && (buttonRegions[region * 6 + 5] & 4) != 0) {
                            activeKey = getSwipeDirection();
                            if (pressedKey != activeKey) {
                                if (pressedKey >= 0) {
                                    keyInjector.keyReleased(pressedKey);
                                }
                                pressedKey = activeKey;
                                if (activeKey >= 0) {
                                    keyInjector.keyPressed(activeKey);
                                }
                            }
                        } else {
                            if (activeKey >= 0) {
                                keyInjector.keyReleased(activeKey);
                            }
                            if (pressedKey >= 0) {
                                keyInjector.keyReleased(pressedKey);
                            }
                            activeKey = -1;
                            pressedKey = -1;
                        }
                    }
                    if (inputConsumed) {
                        // In any drag mode but 0, a release inside the pad sends one press of the
                        // direction, which the next update() releases through keyHeld.
                        if (dragActive && dragMode != 0 && (activeKey = getSwipeDirection()) >= 0) {
                            keyInjector.keyPressed(activeKey);
                            markKeyPressed(activeKey);
                        }
                        activeKey = -1;
                        inputConsumed = false;
                        return;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Marks the first of rows 0 to 15 whose key matches. Key 49 sits in both row 1 and row 12 at
     * start, so row 1 is marked; both hold the same code, so the release is the same.
     */
    private void markKeyPressed(int keyCode) {
        for (int i = 0; i < 16; i++) {
            if (buttonTable[i][4] == keyCode) {
                keyHeld[i] = true;
                return;
            }
        }
    }

    /**
     * State 0 makes updateButtons skip the row; no key release is sent here.
     */
    private static void clearButton(int index) {
        buttonTable[index][5] = 0;
    }

    /**
     * Sets the state to 1 (shown, not held), so placing a button again drops any held state it
     * had.
     */
    private static void setButton(int index, int x, int y, int width, int height, int type) {
        buttonTable[index][0] = x;
        buttonTable[index][1] = y;
        buttonTable[index][2] = width;
        buttonTable[index][3] = height;
        buttonTable[index][5] = 1;
        buttonTable[index][6] = type;
    }

    /**
     * Places the button in mode 1, so it fires its key on release.
     */
    private void setButtonEnabled(int index, int x, int y, int width, int height) {
        setButton(index, x, y, width, height, 1);
    }

    /**
     * Places row 5 at the origin with the given size in hold mode; x, y and tap do not affect the
     * result.
     */
    private void showPanel(int index, int x, int y, int width, int height, boolean tap) {
        setButton(5, 0, 0, width, height, 0);
    }

    /**
     * Both edges count as inside: a button at x 350 with width 100 is hit at px 450, unlike
     * isPointInRect.
     */
    private static boolean isHit(int index, int px, int py) {
        return px >= buttonTable[index][0] && px <= buttonTable[index][0] + buttonTable[index][2] && py >= buttonTable[index][1] && py <= buttonTable[index][1] + buttonTable[index][3];
    }

    /**
     * A release on the left rectangle steps menuSelection back and a release on the right one
     * steps it forward, wrapping through 0 to pageCount - 1. With pageCount 4, stepping back from
     * 0 gives 3.
     */
    private static void handleArrowKeys() {
        if (GameScreen.isTouchInRect(296, 405, 74, 74) && pointerAction == 1) {
            if (--GameScreen.menuSelection < 0) {
                GameScreen.menuSelection = GameScreen.pageCount - 1;
            }
            GameScreen.playSound(37, 1);
        } else if (GameScreen.isTouchInRect(296 + 154, 405, 74, 74) && pointerAction == 1) {
            if (++GameScreen.menuSelection >= GameScreen.pageCount) {
                GameScreen.menuSelection = 0;
            }
            GameScreen.playSound(37, 1);
        } else {
            return;
        }
        // Consumes the release so nothing later in the frame acts on it.
        pointerAction = -1;
    }

    /**
     * Walks all rows and does nothing when there is no pointer action. In hold mode, a press or
     * move inside presses the key only on the change to held, and a release inside releases it.
     * After resetPointer, later rows see -9999 and drop to shown.
     */
    private void updateButtons(int px, int py) {
        if (pointerAction == -1) {
            return;
        }
        int i = 0;
        while (i < buttonTable.length) {
            int mode = buttonTable[i][6];
            if (buttonTable[i][5] > 0) {
                switch (mode) {
                    case 0:
                        if (isHit(i, px, py)) {
                            if (pointerAction == 1) {
                                keyInjector.keyReleased(buttonTable[i % 16][4]);
                                pointerAction = -1;
                                buttonTable[i][5] = 1;
                                resetPointer();
                            } else if (pointerAction == 2 || pointerAction == 0) {
                                if (buttonTable[i][5] != 2) {
                                    keyInjector.keyPressed(buttonTable[i % 16][4]);
                                }
                                buttonTable[i][5] = 2;
                            }
                        } else {
                            // Sliding off a held hold-mode button releases its key, so a key is
                            // never left pressed by a move.
                            if (buttonTable[i][5] == 2) {
                                keyInjector.keyReleased(buttonTable[i][4]);
                            }
                            buttonTable[i][5] = 1;
                        }
                        break;

                    case 1:
                        if (isHit(i, px, py)) {
                            // Tap mode fires on release inside and marks the row so the next
                            // update() releases the key; a press only shows the row as held.
                            if (pointerAction == 1) {
                                keyInjector.keyPressed(buttonTable[i][4]);
                                resetPointer();
                                buttonTable[i][5] = 1;
                                markKeyPressed(buttonTable[i][4]);
                            } else if (pointerAction == 2 || pointerAction == 0) {
                                buttonTable[i][5] = 2;
                            }
                        } else {
                            buttonTable[i][5] = 1;
                        }
                        break;

                    case 2:
                        if (isHit(i, px, py)) {
                            // Press mode fires as soon as the finger goes down; a later move
                            // inside only marks the row as held.
                            if (pointerAction == 2) {
                                keyInjector.keyPressed(buttonTable[i][4]);
                                resetPointer();
                                markKeyPressed(buttonTable[i][4]);
                                buttonTable[i][5] = 1;
                            } else if (pointerAction == 2 || pointerAction == 0) {
                                buttonTable[i][5] = 2;
                            }
                        } else {
                            buttonTable[i][5] = 1;
                        }
                        break;

                    default:
                        break;
                }
            }
            i++;
        }
    }

    /**
     * Public so drawing code can show buttons held down (state 2) or present (state not 0).
     */
    public static boolean isButtonDown(int index) {
        return buttonTable[index][5] == 2;
    }

    public static boolean isButtonActive(int index) {
        return buttonTable[index][5] != 0;
    }

    /**
     * Changes only the rectangle and leaves key, state and mode as they were.
     */
    private static void setButtonRect(int index, int x, int y, int width, int height) {
        buttonTable[index][0] = x;
        buttonTable[index][1] = y;
        buttonTable[index][2] = width;
        buttonTable[index][3] = height;
    }

    private static void setButtonKey(int index, int keyCode) {
        buttonTable[index][4] = keyCode;
    }

    /**
     * Reads row 12's key code, the action button whose key update() swaps in state 8.
     */
    private static int getButtonKey(int index) {
        return buttonTable[12][4];
    }

    /**
     * Old items stay in the buffer but stop counting. A selectedItem of -1 means a release with no
     * press on an item sends nothing.
     */
    private void resetItems() {
        itemCount = 0;
        selectedItem = -1;
    }

    /**
     * Stacks count items in one column, moving down by spacing each time. With y 111 and spacing
     * 88, three items sit at 111, 199 and 287, and each sends key 53. The first item is
     * preselected.
     */
    private void addItemRow(int count, int x, int y, int itemWidth, int itemHeight, int indent, int spacing, int keyCode) {
        int itemX = x;
        int itemY = y;
        for (int row = 0; row < count; row++) {
            addItem(itemX, itemY, itemWidth, itemHeight, 53);
            itemY += spacing;
        }
        selectedItem = 0;
    }

    private void addItem(int x, int y, int width, int height, int keyCode) {
        // Items past the hundredth are dropped without notice.
        if (itemCount < 100) {
            int offset = itemCount * 5;
            itemBuffer[offset] = x;
            itemBuffer[offset + 1] = y;
            itemBuffer[offset + 2] = width;
            itemBuffer[offset + 3] = height;
            itemBuffer[offset + 4] = keyCode;
            itemCount++;
        }
    }

    /**
     * Returns the first item containing the point, treating the right and bottom edges as outside,
     * or -1. A press or move selects the item. A release sends the item's key only when it lands
     * on the selected item and menuSelection differs from lockedSelection.
     */
    private int hitTestItems(int px, int py) {
        if (pointerAction == -1) {
            return -1;
        }
        int hitIndex = -1;
        int offset = 0;
        for (int i = 0; i < itemCount; i++) {
            int itemX = itemBuffer[offset];
            int itemY = itemBuffer[offset + 1];
            // In menu 6, items are tested 48 pixels higher than stored, without changing the
            // buffer.
            if (GameScreen.menuId == 6) {
                itemY -= 48;
            }
            int itemW = itemBuffer[offset + 2];
            int itemH = itemBuffer[offset + 3];
            offset += 5;
            if (px >= itemX && py >= itemY && px < itemX + itemW && py < itemY + itemH) {
                hitIndex = i;
                break;
            }
        }
        if (hitIndex >= 0) {
            switch (pointerAction) {
                case 0:
                case 2:
                    selectedItem = hitIndex;
                    break;

                case 1:
                    // A release on an index whose decimal text appears in disabledItems is
                    // swallowed, and the string is emptied, so the block lasts one release.
                    if (GameScreen.disabledItems.indexOf(new StringBuffer().append(hitIndex).append("").toString()) != -1) {
                        GameScreen.disabledItems = "";
                        return -1;
                    }
                    if (selectedItem == hitIndex) {
                        if (GameScreen.menuSelection != GameScreen.lockedSelection) {
                            keyInjector.keyPressed(itemBuffer[hitIndex * 5 + 4]);
                            markKeyPressed(itemBuffer[hitIndex * 5 + 4]);
                        }
                    } else {
                        resetPointer();
                    }
                    break;

                default:
                    break;
            }
        }
        return hitIndex;
    }

    // Registers the swipe region (id 99) and keeps the region list sorted by id.
    private void addRegion(int id, int x, int y, int width, int height) {
        // Slot choice: reuse the slot already holding id 99, else the first slot without bit 1,
        // else append while fewer than 10 exist. With all 10 full and active, nothing is written.
        int freeSlot = -1;
        int offset = 0;
        for (int index = 0; index < regionCount; index++) {
            if (buttonRegions[offset] == 99) {
                freeSlot = index;
                break;
            }
            offset += 6;
        }
        if (freeSlot == -1) {
            offset = 0;
            for (int index = 0; index < regionCount; index++) {
                if ((buttonRegions[offset + 5] & 1) == 0) {
                    freeSlot = index;
                    break;
                }
                offset += 6;
            }
        }
        if (freeSlot == -1 && regionCount < 10) {
            freeSlot = regionCount;
            regionCount++;
        }
        if (freeSlot >= 0) {
            offset = freeSlot * 6;
            buttonRegions[offset] = 99;
            buttonRegions[offset + 1] = -13;
            buttonRegions[offset + 2] = 223;
            buttonRegions[offset + 3] = 274;
            buttonRegions[offset + 4] = 274;
            buttonRegions[offset + 5] = 3;
        }
        // Sorts slots by id and stops early when a pass makes no swap; findRegion relies on this
        // ascending order.
        int base = 0;
        int[] temp = new int[6];
        for (int outer = 0; outer < regionCount - 1; outer++) {
            int other = base + 6;
            boolean swapped = false;
            for (int inner = outer + 1; inner < regionCount; inner++) {
                if (buttonRegions[base] > buttonRegions[other]) {
                    System.arraycopy(buttonRegions, base, temp, 0, 6);
                    System.arraycopy(buttonRegions, other, buttonRegions, base, 6);
                    System.arraycopy(temp, 0, buttonRegions, other, 6);
                    swapped = true;
                }
                other += 6;
            }
            base += 6;
            if (!swapped) {
                break;
            }
        }
    }

    /**
     * Keeps region flags in step with the pointer and sets inputConsumed when a release lands in a
     * region. Each call clears inputConsumed first, so the flag lasts one frame.
     */
    private void updateRegionHover(int x, int y) {
        if (regionCount == 0) {
            return;
        }
        int offset = 0;
        inputConsumed = false;
        touchX = x;
        touchY = y;
        switch (pointerAction) {
            case -1:
                // Idle frames clear every bit-4 flag, but only once per idle period, tracked
                // through lastPointerAction.
                if (lastPointerAction != -1) {
                    lastPointerAction = -1;
                    for (int i = 0; i < regionCount; i++) {
                        buttonRegions[offset + 5] &= ~4;
                        offset += 6;
                    }
                }
                break;

            case 0:
            case 2: {
                lastPointerAction = pointerAction;
                boolean found = false;
                for (int i = 0; i < regionCount; i++) {
                    if ((buttonRegions[offset + 5] & 1) != 0 && (buttonRegions[offset + 5] & 2) != 0) {
                        int regionX = buttonRegions[offset + 1];
                        int regionY = buttonRegions[offset + 2];
                        int regionW = buttonRegions[offset + 3];
                        int regionH = buttonRegions[offset + 4];
                        // During a press or move, only the first active region containing the
                        // point gets bit 4, even where regions overlap.
                        if (!found && isPointInRect(x, y, regionX, regionY, regionW, regionH)) {
                            buttonRegions[offset + 5] |= 4;
                            found = true;
                        } else {
                            buttonRegions[offset + 5] &= ~4;
                        }
                    }
                    offset += 6;
                }
                break;
            }

            case 1:
                lastPointerAction = pointerAction;
                for (int i = 0; i < regionCount; i++) {
                    // A release inside any active region consumes the input; every bit 4 is
                    // cleared and the pointer is reset, so no later check sees the release.
                    if (!inputConsumed && (buttonRegions[offset + 5] & 1) != 0 && (buttonRegions[offset + 5] & 2) != 0
                            && isPointInRect(x, y, buttonRegions[offset + 1], buttonRegions[offset + 2], buttonRegions[offset + 3], buttonRegions[offset + 4])) {
                        inputConsumed = true;
                    }
                    buttonRegions[offset + 5] &= ~4;
                    offset += 6;
                }
                if (inputConsumed) {
                    resetPointer();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Binary search over region ids within [low, high); returns the slot index or -1.
     */
    private int findRegion(int id) {
        int low = 0;
        int high = regionCount;
        while (true) {
            if (high <= low) {
                return -1;
            }
            int mid = low + ((high - low) >> 1);
            int midId = buttonRegions[mid * 6];
            if (id > midId) {
                low = mid;
            } else if (id >= midId) {
                return mid;
            } else {
                high = mid;
            }
        }
    }

    /**
     * Both soft keys are placed in tap mode. Normally the left key is 180x50 at (0, 430) and the
     * right key at (620, 430); in compact layout both are 210x50 at x 300, at y 211 and 300.
     */
    private void updateButtonLayout() {
        if (!altLayout) {
            if (leftButtonVisible) {
                if (compactLayout) {
                    setButtonEnabled(14, 300, 211, 210, 50);
                } else {
                    setButtonEnabled(14, 0, 430, 180, 50);
                }
            } else {
                clearButton(14);
            }
        } else if (leftButtonVisible) {
            setButtonEnabled(14, 700, 0, 100, 100);
        } else {
            clearButton(14);
            altLayout = false;
        }
        if (rightButtonVisible) {
            if (compactLayout) {
                setButtonEnabled(15, 300, 300, 210, 50);
            } else {
                setButtonEnabled(15, 620, 430, 180, 50);
            }
        } else {
            clearButton(15);
        }
    }

    private void setButtonVisibility(boolean left, boolean right) {
        leftButtonVisible = left;
        rightButtonVisible = right;
    }

    /**
     * Places four 90x65 tap buttons in the corners: row 1 top left, 3 top right, 7 bottom left and
     * 9 bottom right.
     */
    private void showNavButtons() {
        if (navVisible) {
            setButtonEnabled(1, 0, 0, 90, 65);
            setButtonEnabled(3, 710, 0, 90, 65);
            setButtonEnabled(7, 0, 365, 90, 65);
            setButtonEnabled(9, 710, 365, 90, 65);
        }
    }

    /**
     * Edges count as outside: for the swipe pad at x -13 with width 274, x 261 misses.
     */
    private static boolean isPointInRect(int px, int py, int rx, int ry, int rw, int rh) {
        return px > rx && py > ry && px < rx + rw && py < ry + rh;
    }

    private void checkPromptState() {
        // A soft key is shown only while its GameScreen label is non-null and non-empty.
        boolean newLeft = GameScreen.leftSoftLabel != null && !"".equals(GameScreen.leftSoftLabel) ? true : false;
        boolean newRight = GameScreen.rightSoftLabel != null && !"".equals(GameScreen.rightSoftLabel) ? true : false;
        // Layout runs only when visibility changes; placing buttons again every frame would reset
        // their held state.
        if (newLeft != leftButtonVisible || newRight != rightButtonVisible) {
            leftButtonVisible = newLeft;
            rightButtonVisible = newRight;
            updateButtonLayout();
        }
    }

    // Maps the touch position around the swipe pad centre to a key code.
    private int getSwipeDirection() {
        // Measures from the pad centre at (124, 360). Each quadrant is turned into the positive
        // one, and quadOffset picks that quadrant's block of three keys.
        int dy = touchY - 360;
        int dx = touchX - 124;
        int quadOffset = 0;
        if (dx < 0 && dy < 0) { 
            quadOffset = 6;
            dx = -dx;
            dy = -dy;
        } else if (dx < 0) {
            quadOffset = 3;
            int temp = -dx;
            dx = dy;
            dy = temp;
        } else if (dy < 0) {
            quadOffset = 9;
            int temp = -dy;
            dy = dx;
            dx = temp;
        }
        
        // Early exit if too small movement
        if (dx < 30 && dy < 30) return -9999;
        
        // Calculate ratio (16.16 fixed point) and determine direction
        if (dx != 0) {
            // dy/dx in 16.16 fixed point. The three-way split cuts at about 0.445 and 2.246; the
            // two-way split cuts at about 1.346. A touch at (224, 400) gives dx 100 and dy 40, so
            // the ratio is 26214, under 29178, and the result is directionTable[0].
            int ratio = (dy << 16) / dx;
            if (!wideSwipe) {
				if (ratio <= 29178) {
					return directionTable[quadOffset];
				}
				if (ratio <= 147196) {
					return directionTable[quadOffset + 1];
				}
				return directionTable[quadOffset + 2];
			}
			if (ratio <= 88187) {
				return directionTable[quadOffset];
			}
			return directionTable[quadOffset + 2];
        }
        
        // A vector straight along the dy axis (dx 0, dy at least 30) picks the block's third key.
        return directionTable[quadOffset + 2];
    }

    /**
     * Lets other code ask whether a key comes from the swipe pad; it is always false while the pad
     * is inactive.
     */
    public static boolean isDragKey(int keyCode) {
        if (dragActive) {
            return activeKey == keyCode;
        }
        return false;
    }

    private void updateMenuList() {
        // Rebuilds items only when the menu id changes.
        if (menuType < 0 || menuType != GameScreen.menuId) {
            resetItems();
            menuType = GameScreen.menuId;
            if (menuType == 2) {
                menuSize = GameScreen.listItemCount;
            } else {
                menuSize = GameScreen.menuItems[menuType].length;
            }
            if (menuSize > 0) {
                for (int i = 0; i < menuSize; i++) {
                    // Integer division shifts the font index: a menu of 4 entries adds 1, and one
                    // longer than 6 adds 0; menu 6 adds one more.
                    int index = i + 6 / GameScreen.menuItems[menuType].length;
                    if (menuType == 6) {
                        index += 1;
                    }
                    // The menuFont value for the index is used as the row's base height, and 26
                    // pixels of padding are added before the item is placed.
                    int height = GameScreen.resources.menuFont.stringWidth(index);
                    int baseY = 240 + GameScreen.resources.menuFont.stringOffset(index, 0) + height / 2 - 70;
                    height += 26;
                    // Rows are placed 15 pixels apart from baseY; every menu except 6 is also
                    // shifted down 30.
                    int centerY = baseY + (i * 15);
                    if (menuType == 6) {
                        addItem(Layout.menuX, centerY - height / 2, 400, height, 53);
                    } else {
                        addItem(Layout.menuX, centerY + 30 - height / 2, 400, height, 53);
                    }
                    navVisible = true;
                    showNavButtons();
                }
            }
        }
        updateButtons(pointerX, pointerY);
        int hitIndex;
        // The selection moves only when the touched row differs from the current one. stateTimer
        // restarts at 0 and the pointer is cleared, so the touch acts once.
        if (!GameScreen.overlayOpen && (hitIndex = hitTestItems(pointerX, pointerY)) >= 0 && hitIndex != GameScreen.menuSelection) {
            GameScreen.menuSelection = hitIndex;
            GameScreen.stateTimer = 0;
            resetPointer();
        }
        checkPromptState();
    }

    /**
     * Only getInstance creates instances; the constructor stores the screen in the static
     * keyInjector.
     */
    private ButtonMenu(GameScreen screen) {
        keyInjector = screen;
    }

    /**
     * The first call creates the single instance with its screen. Later calls return that same
     * instance, and their screen argument has no effect.
     */
    public static ButtonMenu getInstance(GameScreen screen) {
        if (instance == null) {
            instance = new ButtonMenu(screen);
        }
        return instance;
    }
}
