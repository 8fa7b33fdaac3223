/**
 * Turns touches on a rotated 432 by 240 screen into game key events for menus and the in-game
 * controls. Pointer callbacks rotate the raw point and store it with an action code in shared
 * static fields, then forward it to InputHandler; update reads those fields once per frame. When
 * GameEngine.gameState changes, update hides every row of the static buttonTable and empties the
 * hotspot list, then rebuilds the buttons and hotspots the new state needs. On later frames,
 * handleTouch tests the stored touch against shown buttons and findHotspotAt tests it against menu
 * hotspots, calling GameEngine.keyPressed and keyReleased. Keys fired by a tap are flagged and
 * released at the start of the next update, and the single instance comes from getInstance.
 */
final class MenuScreen
{
    /**
     * Open-panel flags shared by all callers. While any of them is set, or an overlay is open,
     * onPointerPressed ignores the three side buttons. Entering state 2 clears all five at once.
     */
    private static boolean mainMenuOpen;
    private static boolean helpOpen;
    private static boolean confirmOpen;
    private static boolean exitOpen;
    private static boolean loadingOpen;
    /**
     * Game state the buttons were last built for. It starts at -1, so the first update counts as a
     * change and rebuilds the layout.
     */
    private int menuState = -1;
    private int nextMenuState = -1;
    private int pendingSelection = -1;
    /**
     * True only on the frame where a state change rebuilt the layout. Each case uses it to place
     * its buttons once.
     */
    private boolean stateChanged = true;
    /**
     * One flag per row 0 to 15, set by markButtonPressed. On the next frame, update releases the
     * flagged row's key code and clears the flag, so a tap gives a press and a release one frame
     * apart. Rows 16 to 18 have no flag.
     */
    private boolean[] pressedButtons = new boolean[16];
    /**
     * Touch input is handled only while this is negative. resetTouch sets it to -1, and each frame
     * without a state change lowers it by one.
     */
    private int transitionTimer = 0;
    private boolean needsRedraw = false;
    /**
     * Number of filled hotspots. hotspotData keeps five ints per hotspot (x, y, width, height, key
     * code), so its 500 slots hold at most 100 hotspots.
     */
    private int hotspotCount;
    private int[] hotspotData = new int[500];
    /**
     * Hotspot that a press must land on to fire its key, or -1 when there is none. Moves and
     * releases over a hotspot set it.
     */
    private int hoverIndex;
    private boolean refreshPending = false;
    private boolean showTopLabel = false;
    private boolean showBottomLabel = false;
    private boolean altLayout = false;
    public static boolean compactLayout;
    private boolean cornerButtonsShown = false;
    /**
     * currentMenu value the hotspots were laid out for. Setting it to -1 forces a rebuild on the
     * next live frame of state 2 or 14.
     */
    private int menuType = -1;
    /**
     * Number of hotspot rows laid out for the current menu, after hidden entries are taken off.
     */
    private int menuItemCount = -1;
    /**
     * Positions in menuItems of the entries with values 28 and 155. They are recorded only while
     * the extra or bonus menu is disabled, and stay -1 when not found.
     */
    private int entry28Index = -1;
    private int entry155Index = -1;
    /**
     * Key code placed on row 12 during state 8. It is chosen each frame from the player's busy
     * flag, the level type and the player's action.
     */
    private int actionKey = 0;
    private static GameEngine game;
    private static MenuScreen instance;
    /**
     * Last touch point after rotation. It is -9999 when no touch is pending, so no rectangle can
     * match.
     */
    public static int touchX;
    public static int touchY;
    /**
     * 0 for a move, 1 for a press, 2 for a release, and -1 once the touch is consumed or reset.
     */
    public static int touchAction;
    // Each row: x, y, width, height, key code, state (0 hidden, 1 shown, 2 held), behaviour type
    private static int[][] buttonTable;
    
    final void onPointerReleased(final int x, final int y) {
        // The raw point is rotated: (x, y) becomes (y, 240 - x), so raw (10, 100) gives (100,
        // 230).
        final int[] pair = makePair(y, 240 - x);
        touchX = pair[0];
        touchY = pair[1];
        touchAction = 2;
        InputHandler.pointerReleased(touchX, touchY);
    }
    
    final void onPointerPressed(final int x, final int y) {
        final int[] pair = makePair(y, 240 - x);
        touchX = pair[0];
        touchY = pair[1];
        touchAction = 1;
        InputHandler.pointerPressed(touchX, touchY);
        // In menu 2, presses on the upper and lower arrow areas step the selection by one and play
        // sound 37. The selection stays within 0 to listItemCount - 1.
        if (GameEngine.currentMenu == 2) {
            if (GameEngine.menuSelection > 0 && GameEngine.isTouchInRect(190, 27, 52, 26)) {
                --GameEngine.menuSelection;
                GameEngine.playSound(37, 1);
            }
            else if (GameEngine.menuSelection < GameEngine.listItemCount - 1 && GameEngine.isTouchInRect(190, 188, 52, 26)) {
                ++GameEngine.menuSelection;
                GameEngine.playSound(37, 1);
            }
        }
        // Side buttons at sideButtonX react only on menus 0 and 3, with no panel or overlay open.
        // From the bottom up, they open the overlay, change to state 6, or switch to menu 7 with
        // selection 0. The first two return before the others are tested.
        if (!MenuScreen.loadingOpen && !MenuScreen.exitOpen && !MenuScreen.mainMenuOpen && !MenuScreen.confirmOpen && !MenuScreen.helpOpen && !GameEngine.overlayOpen && (this.menuType == 0 || this.menuType == 3)) {
            if (GameEngine.isTouchInRect(GameConstants.sideButtonX, 155, 40, 40)) {
                GameEngine.overlayOpen = true;
                GameEngine.overlayRequested = true;
                return;
            }
            if (GameEngine.isTouchInRect(GameConstants.sideButtonX, 115, 40, 40)) {
                GameEngine.resetMenuInput();
                GameEngine.changeState(6);
                return;
            }
            if (GameEngine.isTouchInRect(GameConstants.sideButtonX, 75, 40, 40)) {
                GameEngine.resetMenuInput();
                GameEngine.menuSelection = 0;
                GameEngine.currentMenu = 7;
            }
        }
    }
    
    final void onPointerMoved(final int x, final int y) {
        final int[] pair = makePair(y, 240 - x);
        touchX = pair[0];
        touchY = pair[1];
        touchAction = 0;
        InputHandler.pointerMoved(MenuScreen.touchX, MenuScreen.touchY);
    }
    
    // Approximate distance check; the threshold is fixed at 80, the last argument is not used.
    static boolean isPointNear(final int x1, final int y1, final int x2, final int y2, final int threshold) {
        // A first point of (-1, -1) means no point, so it is never near.
        if (x1 == -1 && y1 == -1) {
            return false;
        }
        final int dx = Math.abs(x1 - x2);
        final int dy = Math.abs(y1 - y2);
        int distance;
        if (dx == 0 && dy == 0) {
            distance = 0;
        }
        else {
            // Estimates Euclidean distance as max + 3/8 min using shifts. For dx 60 and dy 40 it
            // gives 100 - 20 - 10 + 5 = 75 (true distance about 72), which is within 80.
            final int min = dx > dy ? dy : dx;
            distance = dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
        }
        if (distance <= 80) {
            return true;
        }
        return false;
    }
    
    private static int[] makePair(final int first, final int second) {
        return new int[] { first, second };
    }
    
    private void resetTouch() {
        // Parking the point off-screen and setting the action to -1 stops every button and hotspot
        // from matching until a new pointer event arrives. The timer at -1 keeps input handling
        // enabled.
        touchX = -9999;
        touchY = -9999;
        touchAction = -1;
        this.transitionTimer = -1;
    }
    
    public final void update() {
        // Keys fired by taps on the previous frame are released before anything else, so a press
        // and its release never land in the same frame.
        for (int j = 0; j < 16; ++j) {
            if (this.pressedButtons[j]) {
                GameEngine.keyReleased(MenuScreen.buttonTable[j][4]);
                MenuScreen.touchAction = -1;
                this.pressedButtons[j] = false;
            }
        }
        boolean changed = false;
        final int state;
        // A new game state, a pending next state or a pending selection each count as a change.
        // Both pending values are consumed here.
        if ((state = GameEngine.gameState) != this.menuState) {
            this.menuState = state;
            changed = true;
        }
        if (-1 != this.nextMenuState) {
            this.nextMenuState = -1;
            changed = true;
        }
        if (-1 != this.pendingSelection) {
            this.pendingSelection = -1;
            changed = true;
        }
        this.stateChanged = changed;
        // On a change, the pending touch, the hotspots and the label flags are dropped and all 19
        // rows are hidden. Each case below therefore starts from a blank layout and shows only its
        // own buttons.
        if (this.stateChanged) {
            this.resetTouch();
            this.clearHotspots();
            this.setLabelFlags(false, false);
            for (int k = 0; k < MenuScreen.buttonTable.length; ++k) {
                hideButton(k);
            }
        }
        else {
            --this.transitionTimer;
        }
        switch (this.menuState) {
            case 15: {
                if (this.stateChanged) {
                    this.needsRedraw = false;
                    this.setLabelFlags(true, true);
                    // Rows 14 and 15 carry key codes -6 and -7 in every state that shows labels.
                    // Each frame, refreshLabels then shows or hides them to match the engine's
                    // soft labels.
                    updateLabels();
                    setButtonKey(14, -6);
                    setButtonKey(15, -7);
                    updateLabels();
                }
                if (this.transitionTimer >= 0) {
                    break;
                }
                this.handleTouch(MenuScreen.touchX, MenuScreen.touchY);
                this.refreshLabels();
                break;
            }
            case 5: {
                if (this.stateChanged) {
                    this.needsRedraw = false;
                    this.setLabelFlags(false, false);
                    updateLabels();
                    setButtonKey(14, -6);
                    setButtonKey(15, -7);
                    // Rows 4 and 6 are hold-type buttons placed over the left and right page
                    // arrows at the bottom of the screen.
                    setButton(4, 152, 205, 40, 35, 0);
                    setButton(6, 243, 205, 40, 35, 0);
                    MenuScreen.confirmOpen = true;
                    updateLabels();
                }
                if (this.transitionTimer >= 0) {
                    break;
                }
                this.handleTouch(MenuScreen.touchX, MenuScreen.touchY);
                this.refreshLabels();
                handlePageArrows();
                break;
            }
            case 25: {
                if (this.stateChanged) {
                    this.needsRedraw = false;
                    this.setLabelFlags(false, false);
                    updateLabels();
                    setButtonKey(14, -6);
                    // Entering state 25 clears exitOpen, which state 7 sets.
                    MenuScreen.exitOpen = false;
                    updateLabels();
                }
                if (this.transitionTimer < 0) {
                    this.handleTouch(MenuScreen.touchX, MenuScreen.touchY);
                    this.refreshLabels();
                    handlePageArrows();
                    break;
                }
                break;
            }
            case 19: {
                if (this.stateChanged) {
                    this.needsRedraw = false;
                    // Dialog mode 1 shows rows 8 and 2 side by side plus a 50 by 50 row 5 centred
                    // on the screen. Other dialog modes show both label rows instead.
                    if (GameEngine.dialogMode == 1) {
                        setButton(8, 216, 95, 60, 50, 0);
                        setButton(2, 156, 95, 60, 50, 0);
                        setButton(5, GameConstants.centerX - 25, GameConstants.centerY - 25, 50, 50, 0);
                    }
                    else {
                        this.setLabelFlags(true, true);
                        updateLabels();
                        setButtonKey(14, -6);
                        setButtonKey(15, -7);
                    }
                    updateLabels();
                }
                if (this.transitionTimer < 0) {
                    this.handleTouch(MenuScreen.touchX, MenuScreen.touchY);
                    this.refreshLabels();
                    break;
                }
                break;
            }
            case 7: {
                if (this.stateChanged) {
                    this.needsRedraw = false;
                    this.setLabelFlags(false, true);
                    updateLabels();
                    setButtonKey(15, -7);
                    // exitOpen is set on entry, so each live frame below forces the bottom label
                    // on and the top label off.
                    MenuScreen.exitOpen = true;
                    updateLabels();
                }
                if (this.transitionTimer < 0) {
                    if (MenuScreen.exitOpen) {
                        this.showBottomLabel = true;
                        this.showTopLabel = false;
                    }
                    this.setLabelFlags(this.showTopLabel, this.showBottomLabel);
                    updateLabels();
                    this.handleTouch(MenuScreen.touchX, MenuScreen.touchY);
                    handlePageArrows();
                    break;
                }
                break;
            }
            case 12: {
                if (this.stateChanged) {
                    this.needsRedraw = false;
                    this.setLabelFlags(false, false);
                    updateLabels();
                    setButtonKey(14, -6);
                    setButtonKey(15, -7);
                    updateLabels();
                }
                if (this.transitionTimer >= 0) {
                    break;
                }
                this.handleTouch(MenuScreen.touchX, MenuScreen.touchY);
                this.refreshLabels();
                break;
            }
            case 31: {
                if (this.stateChanged) {
                    this.needsRedraw = false;
                    this.setLabelFlags(false, false);
                    updateLabels();
                    setButtonKey(14, -6);
                    setButtonKey(15, -7);
                    // The layout value picks the arrows. Values 0, 1 and 4 get left and right rows
                    // 4 and 6 at the screen edges (407 + 25 = 432). Value 2 gets up and down rows
                    // 2 and 8, value 3 gets all four, and other values get none.
                    switch (GameEngine.arrowLayout) {
                        case 0:
                        case 1:
                        case 4: {
                            setButton(4, 0, GameConstants.arrowY, 25, 40, 0);
                            setButton(6, 407, GameConstants.arrowY, 25, 40, 0);
                            break;
                        }
                        case 3: {
                            setButton(4, 0, GameConstants.arrowY, 25, 40, 0);
                            setButton(6, 407, GameConstants.arrowY, 25, 40, 0);
                        }
                        // falls through: layout 3 also gets the vertical arrows
                        case 2: {
                            setButton(2, 196, 42, 40, 25, 0);
                            setButton(8, 196, 172, 40, 25, 0);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    updateLabels();
                }
                if (this.transitionTimer < 0) {
                    // Corner rows 1, 3, 7 and 9 are placed again on every live frame.
                    this.cornerButtonsShown = true;
                    addCornerButtons();
                    this.handleTouch(MenuScreen.touchX, MenuScreen.touchY);
                    this.refreshLabels();
                    break;
                }
                break;
            }
            case 9: {
                if (this.stateChanged) {
                    this.needsRedraw = false;
                    MenuScreen.loadingOpen = true;
                    updateLabels();
                }
                if (this.transitionTimer >= 0) {
                    break;
                }
                // Row 5 fills the image area only once menuTimer passes 90. Until then it stays
                // hidden, so a touch cannot press it.
                if (GameEngine.menuTimer <= 90) {
                    if (isButtonActive(5)) {
                        hideButton(5);
                    }
                }
                else if (!isButtonActive(5)) {
                    this.setPanelSize(5, 0, 0, ImageSizes.width, ImageSizes.height, false);
                }
                this.handleTouch(MenuScreen.touchX, MenuScreen.touchY);
                break;
            }
            case 16: {
                if (this.stateChanged) {
                    this.needsRedraw = false;
                    // State 16 shows the full-size row 5 at once, with no delay.
                    this.setPanelSize(5, 0, 0, ImageSizes.width, ImageSizes.height, false);
                    MenuScreen.loadingOpen = true;
                    updateLabels();
                }
                if (this.transitionTimer >= 0) {
                    break;
                }
                this.handleTouch(MenuScreen.touchX, MenuScreen.touchY);
                break;
            }
            case 22: {
                if (this.stateChanged) {
                    this.needsRedraw = false;
                    this.setLabelFlags(true, false);
                    updateLabels();
                    setButtonKey(14, -6);
                    setButtonKey(15, -7);
                    setButton(8, 193, 200, 45, 40, 0);
                    MenuScreen.helpOpen = true;
                    updateLabels();
                }
                if (this.transitionTimer < 0) {
                    this.handleTouch(MenuScreen.touchX, MenuScreen.touchY);
                    this.refreshLabels();
                    break;
                }
                break;
            }
            case 6: {
                if (this.stateChanged) {
                    this.needsRedraw = false;
                    this.setLabelFlags(false, false);
                    updateLabels();
                    setButtonKey(14, -6);
                    setButtonKey(15, -7);
                    setButton(8, 193, 200, 45, 40, 0);
                    MenuScreen.helpOpen = true;
                    updateLabels();
                }
                if (this.transitionTimer >= 0) {
                    break;
                }
                this.handleTouch(MenuScreen.touchX, MenuScreen.touchY);
                this.refreshLabels();
                break;
            }
            case 4: {
                if (this.stateChanged) {
                    this.needsRedraw = false;
                    this.setLabelFlags(false, false);
                    updateLabels();
                    setButtonKey(14, -6);
                    setButtonKey(15, -7);
                    updateLabels();
                }
                if (this.transitionTimer >= 0) {
                    break;
                }
                this.handleTouch(MenuScreen.touchX, MenuScreen.touchY);
                this.refreshLabels();
                break;
            }
            case 21: {
                if (this.stateChanged) {
                    this.needsRedraw = false;
                    this.setLabelFlags(true, true);
                    updateLabels();
                    setButtonKey(14, -6);
                    setButtonKey(15, -7);
                    updateLabels();
                }
                if (this.transitionTimer < 0) {
                    this.handleTouch(MenuScreen.touchX, MenuScreen.touchY);
                    this.refreshLabels();
                    break;
                }
                break;
            }
            case 14: {
                if (this.stateChanged) {
                    this.needsRedraw = false;
                    this.setLabelFlags(false, false);
                    updateLabels();
                    setButtonKey(14, -6);
                    setButtonKey(15, -7);
                    // Resetting menuType makes updateListMenu lay out hotspots for the current
                    // menu on its first live frame.
                    this.menuType = -1;
                    this.menuItemCount = -1;
                    this.clearHotspots();
                    updateLabels();
                }
                if (this.transitionTimer < 0) {
                    this.updateListMenu();
                }
                break;
            }
            case 2: {
                if (this.stateChanged) {
                    this.needsRedraw = false;
                    GameEngine.listScrollOffset = 0;
                    this.setLabelFlags(false, false);
                    updateLabels();
                    setButtonKey(14, -6);
                    setButtonKey(15, -7);
                    this.menuType = -1;
                    this.menuItemCount = -1;
                    this.entry28Index = -1;
                    this.entry155Index = -1;
                    this.clearHotspots();
                    // Entering state 2 closes all five panels, which re-enables the side buttons
                    // in onPointerPressed.
                    MenuScreen.mainMenuOpen = (MenuScreen.helpOpen = (MenuScreen.confirmOpen = (MenuScreen.exitOpen = (MenuScreen.loadingOpen = false))));
                    updateLabels();
                }
                if (this.transitionTimer >= 0) {
                    break;
                }
                // Corner rows show only in list menu 2. In other menus, they are hidden again if
                // an earlier frame showed them.
                if (this.menuType == 2) {
                    this.cornerButtonsShown = true;
                    addCornerButtons();
                }
                else if (this.cornerButtonsShown) {
                    hideButton(1);
                    hideButton(3);
                    hideButton(7);
                    hideButton(9);
                }
                // The hotspot column is rebuilt only when the menu changes, not on every frame.
                if (this.menuType < 0 || this.menuType != GameEngine.currentMenu) {
                    this.clearHotspots();
                    this.menuType = GameEngine.currentMenu;
                    // Menus 0 and 3 leave their last three entries out of the hotspot rows.
                    this.menuItemCount = ((this.menuType == 2) ? GameEngine.listItemCount : GameEngine.menuItems[this.menuType].length);
                    this.menuItemCount -= ((this.menuType == 0 || this.menuType == 3) ? 3 : 0);
                    // Records where the disabled entries 28 and 155 sit, so that taps below them
                    // can later be shifted past them. The scan stops at the first 155.
                    if ((this.menuType == 0 || this.menuType == 3) && (!InputHandler.isExtraMenuEnabled() || !InputHandler.isBonusMenuEnabled())) {
                        for (int index = 0; index < this.menuItemCount; ++index) {
                            if (!InputHandler.isExtraMenuEnabled() && GameEngine.menuItems[this.menuType][index] == 28) {
                                this.entry28Index = index;
                            }
                            if (!InputHandler.isBonusMenuEnabled() && GameEngine.menuItems[this.menuType][index] == 155) {
                                this.entry155Index = index;
                                break;
                            }
                        }
                    }
                    // The column is centred near y 120 and then nudged per menu. For example, 6
                    // rows in menu 1 give 120 - 150 / 2 + 15 = 60. Menu 0 with 6 rows and both
                    // extra and bonus enabled gives 60 + 10 + 10 = 80.
                    int top = 120 - this.menuItemCount * 25 / 2 + 15;
                    if (this.menuType == 2) {
                        top += 10;
                    }
                    if (this.menuType == 3) {
                        top -= 4;
                    }
                    if ((this.menuType == 3 || this.menuType == 0) && InputHandler.isBonusMenuEnabled()) {
                        top += 10;
                    }
                    if (this.menuType == 3 || this.menuType == 0) {
                        if (InputHandler.isExtraMenuEnabled()) {
                            top += 10;
                        }
                        else {
                            top += 17;
                        }
                    }
                    final int menuWidth = GameConstants.menuWidth;
                    // The column is centred horizontally on the 432-wide screen.
                    final int left = (432 - menuWidth) / 2;
                    new StringBuffer().append("s_iMenuSize........:").append(this.menuItemCount);
                    if (this.menuItemCount > 0) {
                        if (this.menuType != 2) {
                            // Each decrement removes one row for an entry that is not drawn: the
                            // last item of menus 5 and 6 when hideLastMenuItem is set, the first
                            // item of menu 0 while the inventory holds item 9 or 4, and each
                            // disabled extra or bonus entry.
                            if ((this.menuType == 5 || this.menuType == 6) && GameEngine.hideLastMenuItem) {
                                --this.menuItemCount;
                            }
                            if (GameEngine.currentMenu == 0 && (GameEngine.countItems(GameEngine.inventory, 9) > 0 || GameEngine.countItems(GameEngine.inventory, 4) > 0)) {
                                --this.menuItemCount;
                            }
                            if (this.menuType == 3 || this.menuType == 0) {
                                if (!InputHandler.isExtraMenuEnabled()) {
                                    --this.menuItemCount;
                                }
                                if (!InputHandler.isBonusMenuEnabled()) {
                                    --this.menuItemCount;
                                }
                            }
                            // Rows are 23 high and 25 apart, starting 11 above top, so adjacent
                            // rows have a 2-pixel gap.
                            this.layoutHotspots(this.menuItemCount, left, top - 11, menuWidth, 23, 0, 25, 53);
                        }
                        else {
                            int rows;
                            // The list menu shows one row in list mode 1, otherwise up to three
                            // rows.
                            if (GameEngine.listMode == 1) {
                                rows = 1;
                            }
                            else {
                                rows = ((3 <= GameEngine.listItemCount) ? 3 : GameEngine.listItemCount);
                            }
                            if (GameEngine.listMode == 1) {
                                // Rows are 43 apart and start lower when there are fewer than
                                // three; two rows start at 59 + 43 * 1 / 2 = 80. List mode 1 lifts
                                // its single row 20 higher, to 59 + 43 - 20 = 82.
                                this.layoutHotspots(rows, GameConstants.screenWidth / 2 - 150, 59 + 43 * (3 - rows) / 2 - 20, 300, 34, 0, 43, 53);
                            }
                            else {
                                this.layoutHotspots(rows, GameConstants.screenWidth / 2 - 150, 59 + 43 * (3 - rows) / 2, 300, 34, 0, 43, 53);
                            }
                        }
                    }
                }
                // Buttons are tested before hotspots. If a button consumed the touch,
                // findHotspotAt sees action -1 and returns -1.
                this.handleTouch(MenuScreen.touchX, MenuScreen.touchY);
                int hit;
                if (!GameEngine.overlayOpen && (hit = this.findHotspotAt(MenuScreen.touchX, MenuScreen.touchY)) >= 0) {
                    // Maps the tapped row back to its menuItems index. The hidden first entry of
                    // menu 0 adds one, matching the layout above.
                    if (GameEngine.currentMenu == 0 && (GameEngine.countItems(GameEngine.inventory, 9) > 0 || GameEngine.countItems(GameEngine.inventory, 4) > 0)) {
                        ++hit;
                    }
                    // Skip the menu entries that were hidden when the hotspots were laid out
                    if (this.menuType == 0 || this.menuType == 3) {
                        // A row that lands on a disabled extra entry (28, 91 or 92) moves to the
                        // next entry, and also past a disabled bonus entry 155 right after it. The
                        // modulo wraps a step past the end back to the start.
                        if (!InputHandler.isExtraMenuEnabled() && (GameEngine.menuItems[this.menuType][hit] == 28 || GameEngine.menuItems[this.menuType][hit] == 91 || GameEngine.menuItems[this.menuType][hit] == 92)) {
                            ++hit;
                            if (!InputHandler.isBonusMenuEnabled() && GameEngine.menuItems[this.menuType][hit] == 155) {
                                ++hit;
                            }
                            hit %= GameEngine.menuItems[this.menuType].length;
                        }
                        else if (!InputHandler.isBonusMenuEnabled() && GameEngine.menuItems[this.menuType][hit] == 155) {
                            ++hit;
                            if (this.entry28Index > 0) {
                                ++hit;
                            }
                            hit %= GameEngine.menuItems[this.menuType].length;
                        }
                        else if (this.entry155Index > 0 && hit > this.entry155Index) {
                            ++hit;
                            if (this.entry28Index > 0) {
                                ++hit;
                            }
                            hit %= GameEngine.menuItems[this.menuType].length;
                        }
                        else if (this.entry28Index > 0 && hit > this.entry28Index) {
                            ++hit;
                            hit %= GameEngine.menuItems[this.menuType].length;
                        }
                    }
                    // List scrolling adds listScrollOffset, so a tap on visible row 1 with offset
                    // 4 selects entry 5.
                    GameEngine.menuSelection = hit + GameEngine.listScrollOffset;
                    this.resetTouch();
                }
                this.refreshLabels();
                break;
            }
            case 8: {
                if (this.stateChanged) {
                    this.needsRedraw = false;
                    this.setLabelFlags(false, true);
                    updateLabels();
                    setButtonKey(14, -6);
                    setButtonKey(15, -7);
                    // Level 7 shows no pad, action row or row 5. Other levels get a 3 by 3 pad of
                    // 42-pixel rows at the left (rows 1 to 9 except 5). The pad's corner rows
                    // appear only when the level type is not 2.
                    if (GameEngine.currentLevel != 7) {
                        if (GameEngine.levelTypes[GameEngine.currentLevel] != 2) {
                            setButton(1, 0, 114, 42, 42, 0);
                            setButton(3, 84, 114, 42, 42, 0);
                            setButton(9, 84, 198, 42, 42, 0);
                            setButton(7, 0, 198, 42, 42, 0);
                        }
                        setButton(4, 0, 156, 42, 42, 0);
                        setButton(6, 84, 156, 42, 42, 0);
                        setButton(8, 42, 198, 42, 42, 0);
                        setButton(2, 42, 114, 42, 42, 0);
                        setButton(12, 342, 80, 60, 60, 0);
                        setButtonKey(12, 50);
                        setButton(5, 312, 160, 60, 60, 0);
                    }
                    if (GameEngine.levelTypes[GameEngine.currentLevel] != 2) {
                        // Adds a 108 by 60 hotspot at the top-left corner with key 42 for level
                        // types other than 2. It fires only when pressed while hovered.
                        this.addHotspot(0, 0, 108, 60, 42);
                    }
                    MenuScreen.mainMenuOpen = true;
                    MenuScreen.helpOpen = false;
                    MenuScreen.confirmOpen = false;
                    updateLabels();
                }
                if (this.transitionTimer < 0) {
                    // Only the bottom label shows while the player is active outside level type 2;
                    // otherwise only the top label shows.
                    if (GameEngine.playerActive && GameEngine.levelTypes[GameEngine.currentLevel] != 2) {
                        this.showBottomLabel = true;
                        this.showTopLabel = false;
                    }
                    else {
                        this.showBottomLabel = false;
                        this.showTopLabel = true;
                    }
                    this.setLabelFlags(this.showTopLabel, this.showBottomLabel);
                    updateLabels();
                    // Both label rows get their gameplay bounds every frame, even while hidden,
                    // because setButtonBounds leaves their shown state alone.
                    setButtonBounds(14, GameConstants.backButtonX, 0, 40, 40);
                    setButtonBounds(15, 352, 215, 80, 25);
                    int previousKey;
                    // Key for action row 12. An idle player gets 50 on level type 2, otherwise 51,
                    // or 49 during actions 5, 4 or 71. A busy player gets 49, or 51 during actions
                    // 5, 4, 157 or 71; for example, busy with action 157 gives 51.
                    if (!GameEngine.player.busy) {
                        if (GameEngine.levelTypes[GameEngine.currentLevel] == 2) {
                            this.actionKey = 50;
                        }
                        else {
                            this.actionKey = 51;
                            if (GameEngine.player.action == 5 || GameEngine.player.action == 4 || GameEngine.player.action == 71) {
                                this.actionKey = 49;
                            }
                        }
                        previousKey = getButtonKey(12);
                        setButtonKey(12, this.actionKey);
                    }
                    else {
                        this.actionKey = 49;
                        if (GameEngine.player.action == 5 || GameEngine.player.action == 4 || GameEngine.player.action == 157 || GameEngine.player.action == 71) {
                            this.actionKey = 51;
                        }
                        previousKey = getButtonKey(12);
                        setButtonKey(12, this.actionKey);
                    }
                    // When row 12's code changes, the game key paired with the old code is sent:
                    // 49 gives 2, 51 gives 8 and 50 gives 16388.
                    if (previousKey != this.actionKey) {
                        if (previousKey == 49) {
                            GameEngine.sendGameKey(2);
                        }
                        else if (previousKey == 51) {
                            GameEngine.sendGameKey(8);
                        }
                        else if (previousKey == 50) {
                            GameEngine.sendGameKey(16388);
                        }
                    }
                    // Button 5 is hidden while the player is active and canInteract returns true.
                    // It is placed again only while hidden, so a held state survives the frame.
                    if (GameEngine.playerActive && GameEngine.canInteract()) {
                        hideButton(5);
                    }
                    else if (GameEngine.currentLevel != 7 && !isButtonActive(5)) {
                        setButton(5, 312, 160, 60, 60, 0);
                    }
                    // Row buttons are tested first, then the corner hotspot. The hotspot's return
                    // value is not used here.
                    this.handleTouch(MenuScreen.touchX, MenuScreen.touchY);
                    this.findHotspotAt(MenuScreen.touchX, MenuScreen.touchY);
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Flags the first row that carries keyCode, so update releases it on the next frame. Rows
     * 12 and 13 start with the codes of rows 1 and 3, so the flag can land on the lower row; the
     * release sends the same code either way.
     */
    private void markButtonPressed(final int keyCode) {
        for (int i = 0; i < 16; ++i) {
            if (MenuScreen.buttonTable[i][4] == keyCode) {
                this.pressedButtons[i] = true;
                return;
            }
        }
    }
    
    /**
     * A row counts as active when shown (1) or held (2).
     */
    private static boolean isButtonActive(final int index) {
        return MenuScreen.buttonTable[index][5] > 0;
    }
    
    private static void hideButton(final int index) {
        MenuScreen.buttonTable[index][5] = 0;
    }
    
    /**
     * Places and shows row index without touching its key code. The last argument sets the
     * behaviour: 0 holds, 1 fires on press and 2 fires on release.
     */
    private static void setButton(final int index, final int x, final int y, final int width, final int height, final int type) {
        MenuScreen.buttonTable[index][0] = x;
        MenuScreen.buttonTable[index][1] = y;
        MenuScreen.buttonTable[index][2] = width;
        MenuScreen.buttonTable[index][3] = height;
        MenuScreen.buttonTable[index][5] = 1;
        MenuScreen.buttonTable[index][6] = type;
    }
    
    private void addButton(final int index, final int x, final int y, final int width, final int height) {
        // Rows placed this way fire on press and are released on the next frame through
        // markButtonPressed.
        setButton(index, x, y, width, height, 1);
    }
    
    private void setPanelSize(final int index, final int x, final int y, final int width, final int height, final boolean tap) {
        // Row 5 becomes a hold-type button spanning width by height from the screen origin.
        setButton(5, 0, 0, width, height, 0);
    }
    
    private static boolean isInsideButton(final int index, final int x, final int y) {
        // Edges are inclusive, so a 40-wide row at x 0 accepts x from 0 to 40.
        return x >= MenuScreen.buttonTable[index][0] && x <= MenuScreen.buttonTable[index][0] + MenuScreen.buttonTable[index][2] && y >= MenuScreen.buttonTable[index][1] && y <= MenuScreen.buttonTable[index][1] + MenuScreen.buttonTable[index][3];
    }
    
    private static void handlePageArrows() {
        // The page arrows step menuSelection and wrap around. Left from 0 goes to optionCount - 1,
        // and right from optionCount - 1 goes to 0. Only a press counts, and it consumes the
        // touch.
        if (GameEngine.isTouchInRect(152, 205, 40, 35) && MenuScreen.touchAction == 1) {
            if (--GameEngine.menuSelection < 0) {
                GameEngine.menuSelection = GameEngine.optionCount - 1;
            }
            GameEngine.playSound(37, 1);
        }
        else {
            if (!GameEngine.isTouchInRect(243, 205, 40, 35) || MenuScreen.touchAction != 1) {
                return;
            }
            if (++GameEngine.menuSelection >= GameEngine.optionCount) {
                GameEngine.menuSelection = 0;
            }
            GameEngine.playSound(37, 1);
        }
        MenuScreen.touchAction = -1;
    }
    
    private void handleTouch(final int x, final int y) {
        // With no pending touch, no row changes state, so a held row stays held until a later
        // touch falls outside it.
        if (MenuScreen.touchAction == -1) {
            return;
        }
        // All 19 rows are tested in order with the given coordinates, even after a row consumes
        // the touch. From then on touchAction is -1, so later rows only drop back to shown, and
        // release a held key, when the point lies outside them.
        for (int i = 0; i < MenuScreen.buttonTable.length; ++i) {
            final int type = MenuScreen.buttonTable[i][6];
            if (isButtonActive(i)) {
                switch (type) {
                    case 0: {
                        if (isInsideButton(i, x, y)) {
                            // Hold type: a press inside releases the row's key and consumes the
                            // touch. A move or release inside presses the key once and marks the
                            // row held, and leaving the row releases a held key. Inside, i % 16
                            // picks the key code, so rows 16 to 18 use the codes of rows 0 to 2.
                            if (MenuScreen.touchAction == 1) {
                                GameEngine.keyReleased(MenuScreen.buttonTable[i % 16][4]);
                                MenuScreen.touchAction = -1;
                                MenuScreen.buttonTable[i][5] = 1;
                                this.resetTouch();
                                break;
                            }
                            if (MenuScreen.touchAction == 2 || MenuScreen.touchAction == 0) {
                                if (MenuScreen.buttonTable[i][5] != 2) {
                                    GameEngine.keyPressed(MenuScreen.buttonTable[i % 16][4]);
                                }
                                MenuScreen.buttonTable[i][5] = 2;
                            }
                        }
                        else {
                            if (MenuScreen.buttonTable[i][5] == 2) {
                                GameEngine.keyReleased(MenuScreen.buttonTable[i][4]);
                            }
                            MenuScreen.buttonTable[i][5] = 1;
                        }
                        break;
                    }
                    case 1: {
                        if (isInsideButton(i, x, y)) {
                            // Press type: a press inside fires the key, consumes the touch and
                            // flags the row for release on the next frame. A move or release
                            // inside only marks the row held, without sending a key.
                            if (MenuScreen.touchAction == 1) {
                                GameEngine.keyPressed(MenuScreen.buttonTable[i][4]);
                                this.resetTouch();
                                MenuScreen.buttonTable[i][5] = 1;
                                this.markButtonPressed(MenuScreen.buttonTable[i][4]);
                                break;
                            }
                            if (MenuScreen.touchAction == 2 || MenuScreen.touchAction == 0) {
                                MenuScreen.buttonTable[i][5] = 2;
                                break;
                            }
                            break;
                        }
                        else {
                            MenuScreen.buttonTable[i][5] = 1;
                            break;
                        }
                    }
                    case 2: {
                        if (isInsideButton(i, x, y)) {
                            // Release type: a release inside fires and flags the key. resetTouch
                            // then sets the action to -1, so the held mark below is skipped and
                            // the row stays shown.
                            if (MenuScreen.touchAction == 2) {
                                GameEngine.keyPressed(MenuScreen.buttonTable[i][4]);
                                this.resetTouch();
                                this.markButtonPressed(MenuScreen.buttonTable[i][4]);
                                MenuScreen.buttonTable[i][5] = 1;
                            }
                            if (MenuScreen.touchAction == 2 || MenuScreen.touchAction == 0) {
                                MenuScreen.buttonTable[i][5] = 2;
                                break;
                            }
                            break;
                        }
                        else {
                            MenuScreen.buttonTable[i][5] = 1;
                            break;
                        }
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    public static boolean isButtonPressed(final int index) {
        // Held means state 2, which handleTouch sets while the point is over a row during a move
        // or release.
        return MenuScreen.buttonTable[index][5] == 2;
    }
    
    public static boolean isButtonVisible(final int index) {
        return MenuScreen.buttonTable[index][5] != 0;
    }
    
    private static void setButtonBounds(final int index, final int x, final int y, final int width, final int height) {
        MenuScreen.buttonTable[index][0] = x;
        MenuScreen.buttonTable[index][1] = y;
        MenuScreen.buttonTable[index][2] = width;
        MenuScreen.buttonTable[index][3] = height;
    }
    
    private static void setButtonKey(final int index, final int keyCode) {
        MenuScreen.buttonTable[index][4] = keyCode;
    }
    
    private static int getButtonKey(final int index) {
        return MenuScreen.buttonTable[12][4];
    }
    
    private void clearHotspots() {
        // Only the count is reset. Old entries stay in hotspotData but are ignored.
        this.hotspotCount = 0;
        this.hoverIndex = -1;
    }
    
    /**
     * Lays out count hotspots in a column stepY apart, starting at (x, y). Each is width by height
     * with key code 53. The first is pre-hovered, so a press on it fires at once.
     */
    private void layoutHotspots(final int count, final int x, final int y, final int width, final int height, final int stepX, final int stepY, final int keyCode) {
        int rowY = y;
        for (int row = 0; row < count; ++row) {
            this.addHotspot(x, rowY, width, height, 53);
            rowY += stepY;
        }
        this.hoverIndex = 0;
    }
    
    private void addHotspot(final int x, final int y, final int width, final int height, final int keyCode) {
        // Once 100 entries exist, further hotspots are dropped without any error.
        if (this.hotspotCount < 100) {
            final int offset = this.hotspotCount * 5;
            this.hotspotData[offset] = x;
            this.hotspotData[offset + 1] = y;
            this.hotspotData[offset + 2] = width;
            this.hotspotData[offset + 3] = height;
            this.hotspotData[offset + 4] = keyCode;
            ++this.hotspotCount;
        }
    }
    
    private int findHotspotAt(final int tx, final int ty) {
        if (MenuScreen.touchAction == -1) {
            return -1;
        }
        int found = -1;
        int offset = 0;
        for (int i = 0; i < this.hotspotCount; ++i) {
            final int x = this.hotspotData[offset];
            int y = this.hotspotData[offset + 1];
            // Menu 6 tests every hotspot 30 pixels higher than stored.
            if (GameEngine.currentMenu == 6) {
                y -= 30;
            }
            final int width = this.hotspotData[offset + 2];
            final int height = this.hotspotData[offset + 3];
            offset += 5;
            // Unlike buttons, hotspots exclude the right and bottom edges. The first match in
            // insertion order wins.
            if (tx >= x && ty >= y && tx < x + width && ty < y + height) {
                found = i;
                break;
            }
        }
        if (found >= 0) {
            switch (MenuScreen.touchAction) {
                case 0:
                case 2: {
                    this.hoverIndex = found;
                    break;
                }
                case 1: {
                    // A press on a hotspot whose index appears in blockedHotspots is swallowed
                    // once and clears the whole list. The test is a substring search, so index 1
                    // also matches a list holding 12.
                    if (GameEngine.blockedHotspots.indexOf(new StringBuffer().append(found).append("").toString()) != -1) {
                        GameEngine.blockedHotspots = "";
                        return -1;
                    }
                    // Only a press on the hovered hotspot fires its key, and not while
                    // menuSelection equals disabledSelection. A press on any other hotspot clears
                    // the touch, but its index is still returned.
                    if (this.hoverIndex == found) {
                        if (GameEngine.menuSelection != GameEngine.disabledSelection) {
                            GameEngine.keyPressed(this.hotspotData[found * 5 + 4]);
                            this.markButtonPressed(this.hotspotData[found * 5 + 4]);
                        }
                        break;
                    }
                    this.resetTouch();
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return found;
    }
    
    private void updateLabels() {
        // Row 14 goes bottom-left, or to the centre in compact layout, or to the back-button
        // corner under altLayout. Row 15 goes bottom-right, or to the centre in compact layout.
        // Both are placed as press-type rows, which keeps the key codes that update set.
        if (!this.altLayout) {
            if (this.showTopLabel) {
                if (MenuScreen.compactLayout) {
                    this.addButton(14, 160, 108, 80, 25);
                }
                else {
                    this.addButton(14, 0, 215, 80, 25);
                }
            }
            else {
                hideButton(14);
            }
        }
        else if (this.showTopLabel) {
            this.addButton(14, GameConstants.backButtonX, 0, 40, 40);
        }
        else {
            hideButton(14);
            // Hiding row 14 under altLayout also turns altLayout off.
            this.altLayout = false;
        }
        if (this.showBottomLabel) {
            if (MenuScreen.compactLayout) {
                this.addButton(15, 160, 148, 80, 25);
            }
            else {
                this.addButton(15, 352, 215, 80, 25);
            }
        }
        else {
            hideButton(15);
        }
    }
    
    private void setLabelFlags(final boolean showTopLabel, final boolean showBottomLabel) {
        this.showTopLabel = showTopLabel;
        this.showBottomLabel = showBottomLabel;
    }
    
    private void addCornerButtons() {
        if (this.cornerButtonsShown) {
            this.addButton(1, 0, 0, 50, 50);
            this.addButton(3, 432 - 50, 0, 50, 50);
            this.addButton(7, 0, 240 - 75, 50, 50);
            this.addButton(9, 432 - 50, 240 - 75, 50, 50);
        }
    }
    
    private void refreshLabels() {
        // Label flags follow the engine's soft label texts. A label counts when its text is
        // non-null and not the same reference (==) as the literal "". Rows are placed again only
        // when a flag changes.
        final boolean showTopLabel = GameEngine.leftSoftLabel != null && GameEngine.leftSoftLabel != "";
        final boolean showBottomLabel = GameEngine.rightSoftLabel != null && GameEngine.rightSoftLabel != "";
        if (showTopLabel != this.showTopLabel || showBottomLabel != this.showBottomLabel) {
            this.showTopLabel = showTopLabel;
            this.showBottomLabel = showBottomLabel;
            this.updateLabels();
        }
    }
    
    private void updateListMenu() {
        // Hotspots are placed from the display layout's line positions, one per menu item.
        if (this.menuType < 0 || this.menuType != GameEngine.currentMenu) {
            this.clearHotspots();
            this.menuType = GameEngine.currentMenu;
            this.menuItemCount = ((this.menuType == 2) ? GameEngine.listItemCount : GameEngine.menuItems[this.menuType].length);
            if (this.menuItemCount > 0) {
                for (int i = 0; i < this.menuItemCount; ++i) {
                    int line = i + 6 / GameEngine.menuItems[this.menuType].length;
                    if (this.menuType == 6) {
                        ++line;
                    }
                    int height = GameEngine.display.layout.getLineHeight(line);
                    final int centerY = 120 + GameEngine.display.layout.getLineY(line, 0) + height / 2;
                    height -= 10;
                    if (this.menuType == 6) {
                        this.addHotspot(GameConstants.listX, centerY - height / 2, GameConstants.listWidth, height, 53);
                    }
                    else {
                        this.addHotspot(GameConstants.listX, centerY - height / 2, GameConstants.listWidth, height, 53);
                    }
                    // Corner rows show once the menu has at least one item.
                    this.cornerButtonsShown = true;
                    this.addCornerButtons();
                }
            }
        }
        this.handleTouch(MenuScreen.touchX, MenuScreen.touchY);
        final int hit;
        // Here the hotspot index is the selection itself, with no scroll or skip mapping. A new
        // selection restarts menuTimer and consumes the touch.
        if (!GameEngine.overlayOpen && (hit = this.findHotspotAt(MenuScreen.touchX, MenuScreen.touchY)) >= 0 && hit != GameEngine.menuSelection) {
            GameEngine.menuSelection = hit;
            GameEngine.menuTimer = 0;
            this.resetTouch();
        }
        this.refreshLabels();
    }
    
    private MenuScreen(final GameEngine game) {
        // The engine reference is kept in a static field shared by all callers.
        MenuScreen.game = game;
    }
    
    public static MenuScreen getInstance(final GameEngine gameEngine) {
        // The instance is created on the first call. Later calls return the same instance and
        // ignore their argument.
        if (MenuScreen.instance == null) {
            MenuScreen.instance = new MenuScreen(gameEngine);
        }
        return MenuScreen.instance;
    }
    
    static {
        touchX = -9999;
        touchY = -9999;
        MenuScreen.touchAction = -1;
        // Each of the 19 rows starts hidden, with bounds -1 and behaviour 0; only the key codes
        // differ. Rows 12 and 13 repeat the codes of rows 1 and 3.
        MenuScreen.buttonTable = new int[][] { { -1, -1, -1, -1, 48, 0, 0 }, { -1, -1, -1, -1, 49, 0, 0 }, { -1, -1, -1, -1, 50, 0, 0 }, { -1, -1, -1, -1, 51, 0, 0 }, { -1, -1, -1, -1, 52, 0, 0 }, { -1, -1, -1, -1, 53, 0, 0 }, { -1, -1, -1, -1, 54, 0, 0 }, { -1, -1, -1, -1, 55, 0, 0 }, { -1, -1, -1, -1, 56, 0, 0 }, { -1, -1, -1, -1, 57, 0, 0 }, { -1, -1, -1, -1, 35, 0, 0 }, { -1, -1, -1, -1, 42, 0, 0 }, { -1, -1, -1, -1, 49, 0, 0 }, { -1, -1, -1, -1, 51, 0, 0 }, { -1, -1, -1, -1, 6, 0, 0 }, { -1, -1, -1, -1, 7, 0, 0 }, { -1, -1, -1, -1, -1, 0, 0 }, { -1, -1, -1, -1, 17, 0, 0 }, { -1, -1, -1, -1, 18, 0, 0 } };
        MenuScreen.mainMenuOpen = false;
        MenuScreen.helpOpen = false;
        MenuScreen.confirmOpen = false;
        MenuScreen.exitOpen = false;
        MenuScreen.loadingOpen = false;
        MenuScreen.compactLayout = false;
    }
}
