/**
 * Turns pointer input into key presses and menu selections for GameScreen, through one shared
 * instance. The three pointer callbacks store a rotated cursor position and an action code in
 * static fields. update() runs the input work on each call. It first releases the taps queued on
 * the previous call. When GameScreen.gameState has changed, it rebuilds the on-screen buttons
 * (buttonTable), the menu rows (items) and the touch regions (hitRegions). It then hit-tests the
 * cursor against them and calls pressKey and releaseKey on GameScreen. Code that consumes an event
 * calls resetPointer, so one touch acts only once.
 */
final class GameMenuController {

    /**
     * -9999 means no pointer position. resetPointer puts both coordinates back to this value after
     * an event is consumed.
     */
    public static int cursorX = -9999;
    public static int cursorY = -9999;
    /**
     * Code that handles an action sets this back to -1, so a single release cannot trigger two
     * handlers in the same update.
     */
    public static int pointerAction = -1;
    private static GameScreen game;
    /**
     * Created once by getInstance and returned on every later call.
     */
    private static GameMenuController instance;
    /**
     * While any of these five flags is set, onPointerUp ignores the side menu buttons. Entering
     * state 2 clears all five.
     */
    private static boolean inOptionsMenu = false;
    private static boolean inConfirmMenu = false;
    private static boolean inHelpMenu = false;
    private static boolean inPauseMenu = false;
    private static boolean inLoadingMenu = false;
    /**
     * The GameScreen.gameState seen on the previous update. A mismatch marks the screen as changed
     * and rebuilds the layout.
     */
    private int screenState = -1;
    /**
     * Any value other than -1 forces a rebuild on the next update and is then reset to -1.
     * pendingSelection works the same way.
     */
    private int previousFocus = -1;
    private int pendingSelection = -1;
    private boolean stateChanged = true;
    /**
     * One flag per row 0 to 15 of buttonTable. A set flag makes the next update release that row's
     * key, so a tap becomes a press on one update and a release on the next.
     */
    private boolean[] buttonPressed = new boolean[16];
    /**
     * Set to -1 by resetPointer and decremented on each update without a state change, so it stays
     * negative once reset. Every state handler skips its input work while the value is zero or
     * more.
     */
    private int frameCountdown = 0;
    private boolean redrawPending = false;
    /**
     * Number of filled items. addItem caps it at 100, which is the 500-slot array divided by five
     * ints per item.
     */
    private int itemCount;
    // five ints per item: x, y, width, height, key code
    private int[] items = new int[500];
    /**
     * Row under the last press or drag. A release activates a row only when it matches this index.
     * -1 means nothing is hovered.
     */
    private int hoverIndex;
    // six ints per region: id, x, y, width, height, flags
    private int[] hitRegions = new int[60];
    /**
     * Number of used regions. addHitRegion caps it at 10, which is the 60-slot array divided by
     * six ints per region.
     */
    private int hitRegionCount = 0;
    /**
     * The last non-idle action that checkRegionTouch saw. It stays -1 after one idle pass has
     * cleared the pressed flags.
     */
    private int lastPointerAction = -9999;
    /**
     * Set by checkRegionTouch when a release lands inside an enabled region. Each update case
     * clears it before returning.
     */
    private boolean touchHandled = false;
    /**
     * Saved by checkRegionTouch and read by computeDirectionCode as the touch point for direction
     * pad tracking.
     */
    private int touchX = -9999;
    private int touchY = -9999;
    /**
     * These two flags decide whether updateLabels shows button 14 and button 15.
     */
    private boolean hasPrimaryLabel = false;
    private boolean hasSecondaryLabel = false;
    /**
     * When true, updateLabels puts button 14 as a 40x40 button at Settings.backButtonX instead of
     * the wide bottom label. It is cleared once that button is hidden.
     */
    private boolean compactMode = false;
    /**
     * Moves the two label buttons to stacked positions near the centre instead of the bottom
     * corners.
     */
    public static boolean smallScreen = false;
    /**
     * While true, showCornerButtons places buttons 1, 3, 7 and 9. State 2 hides them again when it
     * leaves menu 2.
     */
    private boolean cornerButtonsVisible = false;
    /**
     * The GameScreen.currentMenu whose rows are currently laid out. -1 forces a rebuild on the
     * next update.
     */
    private int lastMenuId = -1;
    private int menuItemCount = -1;
    /**
     * Both indexes are -1 when the entry is absent, and entering state 2 resets them to -1.
     */
    private int entry28Index = -1;
    private int entry155Index = -1;
    /**
     * Four groups of three codes. computeDirectionCode picks a group by quadrant, through an
     * offset of 0, 3, 6 or 9, and then an entry within the group by slope.
     */
    private static int directionCodes[] = {
        0x36, 0x39, 0x38, 0x38, 0x37, 0x34, 0x34, 0x31, 0x32, 0x32, 0x33, 0x36
    };
    /**
     * Enabled by state 8 when it registers region 99. While it is on, touches in that region are
     * turned into direction keys.
     */
    private static boolean trackingActive = false;
    /**
     * The latest direction code. isRegionTracked compares against it, and a negative value means
     * no direction.
     */
    private static int activeKey = -1;
    /**
     * The direction key currently held down, so it can be released when the direction changes or
     * the touch leaves the region.
     */
    private static int pressedKey = -1;
    /**
     * 0 holds a direction for as long as the region is pressed. Any other value sends a single tap
     * when the touch is released inside the region.
     */
    private static int trackingMode = -1;
    /**
     * Set for level type 2. It limits each group to its first and third entries.
     */
    private static boolean wideSwipe = false;
    /**
     * Key code wanted for button 12 in state 8. It depends on the control scheme and on
     * player.actionId.
     */
    private int actionKey = 0;
    // columns: x, y, width, height, key code, state (0 hidden, 1 shown, 2 held), type
    private static int[][] buttonTable = {
        {
            -1, -1, -1, -1, 0x30, 0, 0
        }, {
            -1, -1, -1, -1, 0x31, 0, 0
        }, {
            -1, -1, -1, -1, 0x32, 0, 0
        }, {
            -1, -1, -1, -1, 0x33, 0, 0
        }, {
            -1, -1, -1, -1, 0x34, 0, 0
        }, {
            -1, -1, -1, -1, 0x35, 0, 0
        }, {
            -1, -1, -1, -1, 0x36, 0, 0
        }, {
            -1, -1, -1, -1, 0x37, 0, 0
        }, {
            -1, -1, -1, -1, 0x38, 0, 0
        }, {
            -1, -1, -1, -1, 0x39, 0, 0
        }, {
            -1, -1, -1, -1, 0x23, 0, 0
        }, {
            -1, -1, -1, -1, 0x2a, 0, 0
        }, {
            -1, -1, -1, -1, 0x31, 0, 0
        }, {
            -1, -1, -1, -1, 0x33, 0, 0
        }, {
            -1, -1, -1, -1, 0x6, 0, 0
        }, {
            -1, -1, -1, -1, 0x7, 0, 0
        }, {
            -1, -1, -1, -1, -1, 0, 0
        }, {
            -1, -1, -1, -1, 0x11, 0, 0
        }, {
            -1, -1, -1, -1, 0x12, 0, 0
        }
    };

    /**
     * Touch coordinates are rotated: the new x is the raw y, and the new y is 240 minus the raw x.
     * Example: raw (10,30) becomes (30,230). Action codes: 2 is set here, 1 by onPointerUp, 0 by
     * onPointerDrag, and -1 means none pending.
     */
    final void onPointerDown(int x, int y) {
        int transformed[] = makePoint(y, (240 - x));
        cursorX = transformed[0];
        cursorY = transformed[1];
        pointerAction = 2;
        // The static fields are set before PointerInput is told, so both sides see the same
        // rotated point.
        PointerInput.pointerPressed(cursorX, cursorY);
    }

    /**
     * A release also acts at once on the list arrows of menu 2 and on the side buttons of menus 0
     * and 3, without waiting for update.
     */
    final void onPointerUp(int x, int y) {
        int transformed[] = makePoint(y, (240 - x));
        cursorX = transformed[0];
        cursorY = transformed[1];
        pointerAction = 1;
        PointerInput.pointerReleased(cursorX, cursorY);
        // In menu 2 the top 52x26 rectangle at (174,27) moves the selection up unless it is
        // already 0. The bottom one at (174,208) moves it down unless it is already listSize - 1.
        if (GameScreen.currentMenu == 2) {
            if (GameScreen.selectedItem > 0
                    && GameScreen.isPointerInRect(174, 27, 52, 26)) {
                GameScreen.selectedItem--;
                GameScreen.playSound(37, 1);
            } else if (GameScreen.selectedItem < GameScreen.listSize - 1 && GameScreen.isPointerInRect(174, 208, 52, 26)) {
                GameScreen.selectedItem++;
                GameScreen.playSound(37, 1);
            }
        }
        // The side buttons respond only when no sub-menu flag is set and no popup is open.
        if (!inPauseMenu && !inLoadingMenu && !inOptionsMenu && !inHelpMenu && !inConfirmMenu && !GameScreen.popupOpen) {
            if (lastMenuId == 0 || lastMenuId == 3) {
                // Three 40x40 buttons are stacked at Settings.menuButtonX, at y 155, 115 and 75.
                // Each one returns at once, so a release triggers at most one of them. They open
                // the popup, switch to state 6, or open menu 7 with the first item selected.
                if (GameScreen.isPointerInRect(Settings.menuButtonX, 155, 40, 40)) {
                    GameScreen.popupOpen = true;
                    GameScreen.popupShown = true;
                    return;
                }
                if (GameScreen.isPointerInRect(Settings.menuButtonX, 115, 40, 40)) {
                    GameScreen.clearMenu();
                    GameScreen.changeState(6);
                    return;
                }
                if (GameScreen.isPointerInRect(Settings.menuButtonX, 75, 40, 40)) {
                    GameScreen.clearMenu();
                    GameScreen.selectedItem = 0;
                    GameScreen.currentMenu = 7;
                    return;
                }
            }
        }
    }

    /**
     * A drag is only recorded here as action 0. update handles it like a press for held buttons,
     * rows and regions.
     */
    final void onPointerDrag(int x, int y) {
        int transformed[] = makePoint(y, (240 - x));
        cursorX = transformed[0];
        cursorY = transformed[1];
        pointerAction = 0;
        PointerInput.pointerDragged(cursorX, cursorY);
    }

    /**
     * A first point of (-1,-1) means there is no point, and the result is false.
     */
    static boolean isWithinDistance(int x1, int y1, int x2, int y2, int maxDist) {
        if (x1 == -1 && y1 == -1) {
            return false;
        }
        int deltaX = Math.abs(x1 - x2);
        int deltaY = Math.abs(y1 - y2);
        int distance = 0;
        if (deltaX != 0 || deltaY != 0) {
            int min;
            if (deltaX < 0) {
                deltaX = -deltaX;
            }
            if (deltaY < 0) {
                deltaY = -deltaY;
            }
            // Example: deltaX 30 and deltaY 40 give min 30, then 70 - 15 - 7 + 3 = 51, against a
            // true distance of 50.
            min = (deltaX > deltaY ? deltaY : deltaX);
            // integer approximation of the euclidean distance
            distance = deltaX + deltaY - (min >> 1) - (min >> 2) + (min >> 3);
        }

        if (distance <= 80) {
            return true;
        }
        return false;
    }

    /**
     * Returns a new two-element array holding x then y.
     */
    private static int[] makePoint(int originX, int originY) {
        int point[];
        point = new int[2];
        point[0] = originX;
        point[1] = originY;
        return point;
    }

    /**
     * Consumes the current event. The cursor moves to the sentinel, the action becomes none, and
     * the countdown goes negative so handlers keep running on later updates.
     */
    private void resetPointer() {
        cursorX = -9999;
        cursorY = -9999;
        pointerAction = -1;
        frameCountdown = -1;
    }

    /**
     * Steps run in a fixed order: release the taps queued last time, detect a state change,
     * rebuild if needed, then run the handler for the current state.
     */
    public final void update() {
        int tableIndex;
        int k;
        boolean changed;
        int state;
        // This releases keys pressed by tap-style buttons on the previous update, which gives each
        // tap a press and a release on separate updates.
        for (tableIndex = 0; tableIndex < 16; tableIndex++) {
            if (buttonPressed[tableIndex]) {
                GameScreen.releaseKey(buttonTable[tableIndex][4]);
                pointerAction = -1;
                buttonPressed[tableIndex] = false;
            }
        }
        changed = false;
        // A new gameState, or a pending focus or selection value, counts as a change for this
        // update.
        state = GameScreen.gameState;
        if (state != screenState) {
            screenState = state;
            changed = true;
        }
        if (-1 != previousFocus) {
            previousFocus = -1;
            changed = true;
        }
        if (-1 != pendingSelection) {
            pendingSelection = -1;
            changed = true;
        }
        stateChanged = changed;
        // On a change, the pointer is dropped so a touch from the previous screen cannot act on
        // the new one. Rows and regions are emptied and every button is hidden, and each case
        // below then adds back its own.
        if (stateChanged) {
            resetPointer();
            resetLayout();
            hitRegionCount = 0;
            setLabelState(false, false);
            for (k = 0; k < buttonTable.length; k++) {
                hideButton(k);
            }

        } else {
            frameCountdown--;
        }
        // In each case, the stateChanged block sets up labels and buttons. It is followed by a
        // break while frameCountdown is zero or more, and then by the input work. Since the switch
        // is the last statement, break and return both end the call.
        switch (screenState) {
            // Rows in this state come from font metrics in refreshMenuState. Setting lastMenuId to
            // -1 forces those rows to be rebuilt.
            case 14:
                if (stateChanged) {
                    redrawPending = false;
                    setLabelState(false, false);
                    updateLabels();
                    setButtonCode(0xe, -6);
                    setButtonCode(0xf, -7);
                    lastMenuId = -1;
                    menuItemCount = -1;
                    resetLayout();
                    updateLabels();
                }
                if (frameCountdown >= 0) {
                    break;
                }
                refreshMenuState();
                if (!touchHandled) {
                    return;
                }
                touchHandled = false;
                return;
            case 19:
                if (stateChanged) {
                    redrawPending = false;
                    // Dialog type 1 shows buttons 8 and 2 as two 60x50 buttons plus a 50x50 button
                    // 5 centred on the screen. Other dialogs get both soft-key labels instead.
                    if (GameScreen.dialogType == 1) {
                        setButtonLayout(8, 200, 95, 60, 50, 0);
                        setButtonLayout(2, 140, 95, 60, 50, 0);
                        setButtonLayout(5, Settings.centerX - 25, Settings.centerY - 25, 50, 50, 0);
                    } else {
                        setLabelState(true, true);
                        updateLabels();
                        setButtonCode(0xe, -6);
                        setButtonCode(0xf, -7);
                    }
                    updateLabels();
                }
                if (frameCountdown >= 0) {
                    break;
                }
                // Calculating what buttons was hit by pointer
                updateButtonHits(cursorX, cursorY);
                updateLabelFlags();
                if (!touchHandled) {
                    return;
                }
                touchHandled = false;
                return;
            case 7:
                if (stateChanged) {
                    redrawPending = false;
                    setLabelState(false, true);
                    updateLabels();
                    setButtonCode(0xf, -7);
                    // While inPauseMenu stays set, every update forces the labels to show the
                    // secondary one only.
                    inPauseMenu = true;
                    updateLabels();
                }
                if (frameCountdown >= 0) {
                    break;
                }
                if (inPauseMenu) {
                    hasSecondaryLabel = true;
                    hasPrimaryLabel = false;
                }
                setLabelState(hasPrimaryLabel, hasSecondaryLabel);
                updateLabels();
                updateButtonHits(cursorX, cursorY);
                navigateSelection();
                if (!touchHandled) {
                    return;
                }
                touchHandled = false;
                return;
            case 6:
                if (stateChanged) {
                    redrawPending = false;
                    setLabelState(false, false);
                    updateLabels();
                    setButtonCode(0xe, -6);
                    setButtonCode(0xf, -7);
                    // Button 8 becomes a 45x40 held-style button at (177,200).
                    setButtonLayout(8, 177, 200, 45, 40, 0);
                    inHelpMenu = true;
                    updateLabels();
                }
                if (frameCountdown >= 0) {
                    break;
                }
                updateButtonHits(cursorX, cursorY);
                updateLabelFlags();
                if (!touchHandled) {
                    return;
                }
                touchHandled = false;
                return;
            case 2:
                // Entering the main menu clears the menu caches and all five sub-menu flags, so
                // the side buttons in onPointerUp work again.
                if (stateChanged) {
                    redrawPending = false;
                    GameScreen.scrollOffset = 0;
                    setLabelState(false, false);
                    updateLabels();
                    setButtonCode(0xe, -6);
                    setButtonCode(0xf, -7);
                    lastMenuId = -1;
                    menuItemCount = -1;
                    entry28Index = -1;
                    entry155Index = -1;
                    resetLayout();
                    inOptionsMenu = false;
                    inConfirmMenu = false;
                    inHelpMenu = false;
                    inPauseMenu = false;
                    inLoadingMenu = false;
                    updateLabels();
                }
                if (frameCountdown >= 0) {
                    break;
                }
                // Corner buttons are shown only while menu 2 is open. After leaving it, the four
                // rows stay hidden on later updates.
                if (lastMenuId == 2) {
                    cornerButtonsVisible = true;
                    showCornerButtons();
                } else if (cornerButtonsVisible) {
                    hideButton(1);
                    hideButton(3);
                    hideButton(7);
                    hideButton(9);
                }
                // Rows are rebuilt only the first time or when GameScreen.currentMenu changes, so
                // the hover state survives between updates.
                if (lastMenuId >= 0 && lastMenuId == GameScreen.currentMenu) {
                } else {
                    resetLayout();
                    lastMenuId = GameScreen.currentMenu;
                    // Menu 2 counts listSize entries, and other menus count the length of their
                    // menuItems row. Menus 0 and 3 then drop three entries, the ones reached
                    // through the side buttons.
                    menuItemCount = lastMenuId != 2 ? GameScreen.menuItems[lastMenuId].length : GameScreen.listSize;
                    menuItemCount -= lastMenuId != 0 && lastMenuId != 3 ? 0 : 3; // updating item count

                    if (lastMenuId == 0 || lastMenuId == 3) {
                        if (!PointerInput.isAvailable() || !GameScreen.extraOptionEnabled) {
                            // entry28Index remembers where entry 28 is hidden and entry155Index
                            // where entry 155 is hidden. The loop stops at the first 155.
                            for (int i = 0; i < menuItemCount; i++) {
                                if (!PointerInput.isAvailable() && GameScreen.menuItems[lastMenuId][i] == 28) {
                                    entry28Index = i;
                                }
                                if (!GameScreen.extraOptionEnabled && GameScreen.menuItems[lastMenuId][i] == 155) {
                                    entry155Index = i;
                                    break;
                                }
                            }

                        }
                    }

                    // Rows are spaced 30 pixels apart and centred on 120, plus 15. Example: 5 rows
                    // give 120 - 75 + 15 = 60. Menu 0 with pointer input and the extra option adds
                    // 12 + 12, which gives 84. The rows then start 13 pixels higher.
                    k = 120 - (menuItemCount * 0x1e) / 2 + 15;
                    if (lastMenuId == 4) {
                        k -= 10;
                    }
                    if (lastMenuId == 2) {
                        k += 10;
                    }
                    if (lastMenuId == 3) {
                        k += 3;
                    }
                    if (lastMenuId == 3 || lastMenuId == 0) {
                        if (GameScreen.extraOptionEnabled) {
                            k += 12;
                        }
                    }
                    if (lastMenuId == 3 || lastMenuId == 0) {
                        if (PointerInput.isAvailable()) {
                            k += 12;
                        } else {
                            k += 17;
                        }
                    }
                    int menuWidth = Settings.menuWidth;
                    // Centres the menu in a 400-pixel width. Example: a width of 200 gives x 100.
                    int menuX = (400 - menuWidth) / 2;
                    new StringBuffer().append("s_iMenuSize........:").append(menuItemCount);
                    if (menuItemCount > 0) {
                        if (lastMenuId != 2) {
                            // Each hidden entry removes one row from the layout. The mapping after
                            // findItemAt adds the skipped entries back to turn a row into a
                            // menuItems index.
                            if ((lastMenuId == 5 || lastMenuId == 6) && GameScreen.hideLastOption) {
                                menuItemCount--;
                            }
                            if (GameScreen.currentMenu == 0) {
                                // When the inventory holds item 9 or 4, menu 0 lays out one row
                                // fewer. A hit there is then shifted by one.
                                if (GameScreen.countItems(GameScreen.inventory, 9) > 0 || GameScreen.countItems(GameScreen.inventory, 4) > 0) {
                                    menuItemCount--;
                                }
                            }
                            if (lastMenuId == 3 || lastMenuId == 0) {
                                if (!PointerInput.isAvailable()) {
                                    menuItemCount--;
                                }
                                if (!GameScreen.extraOptionEnabled) {
                                    menuItemCount--;
                                }
                            }
                            // Rows are 27 pixels high and placed every 30 pixels, all at menuX.
                            layoutItems(menuItemCount, menuX, k - 13, menuWidth, 27, 0, 30, 0x35);
                        } else {
                            // List mode 1 shows a single row. Otherwise up to three rows are
                            // shown, 34 high, 54 apart, and 300 wide, centred on displayWidth.
                            int rows = GameScreen.listMode != 1 ? (3 <= GameScreen.listSize ? 3 : GameScreen.listSize) : 1;
                            if (GameScreen.listMode == 1) {
                                // With fewer than three rows the block moves down by half the
                                // missing space. Example: 2 rows start at 59 + 27 = 86, and list
                                // mode 1 sits 20 pixels higher.
                                layoutItems(rows, Settings.displayWidth / 2 - 150, 59 + (54 * (3 - rows)) / 2 - 20, 300, 34, 0, 54, 0x35);
                            } else {
                                layoutItems(rows, Settings.displayWidth / 2 - 150, 59 + (54 * (3 - rows)) / 2, 300, 34, 0, 54, 0x35);
                            }
                        }
                    }

                }
                updateButtonHits(cursorX, cursorY);
                int hitIndex;
                // findItemAt returns an on-screen row. The steps below map it to an index in
                // menuItems by skipping the entries that were left out of the layout.
                if (!GameScreen.popupOpen && ((hitIndex = findItemAt(cursorX, cursorY)) >= 0)) {
                    if (GameScreen.currentMenu == 0 && (GameScreen.countItems(GameScreen.inventory, 9) > 0 || GameScreen.countItems(GameScreen.inventory, 4) > 0)) {
                        hitIndex++;
                    }

                    if (lastMenuId == 0 || lastMenuId == 3) {
                        // Without pointer input, a hit on entry 28, 91 or 92 moves to the next
                        // entry, and past a 155 as well when the extra option is off. The modulo
                        // keeps the result inside the menu.
                        if (!PointerInput.isAvailable() && (GameScreen.menuItems[lastMenuId][hitIndex] == 28 || GameScreen.menuItems[lastMenuId][hitIndex] == 91 || GameScreen.menuItems[lastMenuId][hitIndex] == 92)) {
                            hitIndex++;
                            if (!GameScreen.extraOptionEnabled && GameScreen.menuItems[lastMenuId][hitIndex] == 155) {
                                hitIndex++;
                            }
                            hitIndex = hitIndex % GameScreen.menuItems[lastMenuId].length;
                        } else if (!GameScreen.extraOptionEnabled && GameScreen.menuItems[lastMenuId][hitIndex] == 155) {
                            hitIndex++;
                            if (entry28Index > 0) {
                                hitIndex++;
                            }
                            hitIndex = hitIndex % GameScreen.menuItems[lastMenuId].length;
                        } else if (entry155Index > 0 && hitIndex > entry155Index) {
                            hitIndex++;
                            if (entry28Index > 0) {
                                hitIndex++;
                            }
                            hitIndex = hitIndex % GameScreen.menuItems[lastMenuId].length;
                        } else if (entry28Index > 0 && hitIndex > entry28Index) {
                            hitIndex++;
                            hitIndex = hitIndex % GameScreen.menuItems[lastMenuId].length;
                        }
                    }

                    // scrollOffset is zeroed on entry to this state and added so the selection is
                    // relative to the whole list.
                    GameScreen.selectedItem = hitIndex + GameScreen.scrollOffset;
                    // A press both highlights the row and selects it at once. A release on the
                    // same row has already sent the row's key inside findItemAt.
                    resetPointer();
                }
                updateLabelFlags();
                if (!touchHandled) {
                    return;
                }
                touchHandled = false;
                return;
            case 8:
                if (stateChanged) {
                    redrawPending = false;
                    setLabelState(false, true);
                    updateLabels();
                    setButtonCode(0xe, -6);
                    setButtonCode(0xf, -7);
                    // Outside level 7, button 12 is a 60x60 action button at (340,120) and button
                    // 5 is another at (310,180). Level types other than 2 also get a 100x60 row at
                    // the origin with key 42.
                    if (GameScreen.currentLevel != 7) {
                        setButtonLayout(12, 340, 120, 60, 60, 0);
                        setButtonCode(12, 50);
                        setButtonLayout(5, 310, 180, 60, 60, 0);
                    }
                    if (GameScreen.levelTypes[GameScreen.currentLevel] != 2) {
                        addItem(0, 0, 100, 60, 42);
                    }
                    if (GameScreen.currentLevel != 7) {
                        // Tracking is reset before region 99 is registered, so no direction key
                        // from a previous level stays held.
                        trackingActive = false;
                        activeKey = -1;
                        pressedKey = -1;
                        trackingMode = 0;
                        wideSwipe = false;
                        addHitRegion(99, -6, 107, 140, 140);
                        trackingActive = true;
                        wideSwipe = GameScreen.levelTypes[GameScreen.currentLevel] == 2;
                    }
                    inOptionsMenu = true;
                    inConfirmMenu = false;
                    inHelpMenu = false;
                    updateLabels();
                }
                if (frameCountdown >= 0) {
                    break;
                }
                // Gameplay outside level type 2 shows only the secondary label. Any other case
                // shows only the primary one.
                if (GameScreen.inGameplay && GameScreen.levelTypes[GameScreen.currentLevel] != 2) {
                    hasSecondaryLabel = true;
                    hasPrimaryLabel = false;
                } else {
                    hasSecondaryLabel = false;
                    hasPrimaryLabel = true;
                }
                setLabelState(hasPrimaryLabel, hasSecondaryLabel);
                updateLabels();
                // Bounds are reassigned on each update without touching the shown or held state of
                // the buttons.
                setButtonBounds(0xe, Settings.backButtonX, 0, 40, 40);
                setButtonBounds(0xf, 280, 215, 120, 25);
                // The action key follows the control scheme. Certain player.actionId values swap
                // the two alternatives, and level type 2 uses a separate key.
                if (!GameScreen.player.alternateControls) {
                    if (GameScreen.levelTypes[GameScreen.currentLevel] == 2) {
                        actionKey = 0x32;
                    } else {
                        actionKey = 0x33;
                        if (GameScreen.player.actionId == 5 || GameScreen.player.actionId == 4 || GameScreen.player.actionId == 71) {
                            actionKey = 0x31;
                        }
                    }
                    k = getButtonCode(0xc);
                    setButtonCode(0xc, actionKey);
                } else {
                    actionKey = 0x31;
                    if (GameScreen.player.actionId == 5 || GameScreen.player.actionId == 4 || GameScreen.player.actionId == 157 || GameScreen.player.actionId == 71)
                    actionKey = 0x33;
                    k = getButtonCode(0xc);
                    setButtonCode(0xc, actionKey);
                }
                // When button 12 changes its key code, GameScreen.setKeyState receives 2, 8 or
                // 16388, depending on the code the button had before.
                if (k != this.actionKey) {
                    if (k == 0x31) {
                        GameScreen.setKeyState(2);
                    } else if (k == 0x33) {
                        GameScreen.setKeyState(8);
                    } else if (k == 0x32) {
                        GameScreen.setKeyState(16388);
                    }
                }
                // Button 5 is placed again only while hidden, so a held state survives the frame.
                if (GameScreen.inGameplay && GameScreen.isActionAvailable()) {
                    hideButton(5);
                } else if (GameScreen.currentLevel != 7 && !isButtonActive(5)) {
                    setButtonLayout(5, 310, 180, 60, 60, 0);
                }
                // Buttons are tested first, then rows, then regions. checkRegionTouch marks the
                // region under a press with flag 4 and sets touchHandled on a release.
                updateButtonHits(cursorX, cursorY);
                hitIndex = findItemAt(cursorX, cursorY);
                checkRegionTouch(cursorX, cursorY);
                // In hold mode the direction key follows the finger while region 99 is pressed. A
                // new direction releases the old key before pressing the new one, and leaving the
                // region releases both.
                if (trackingActive && trackingMode == 0) {
                    if ((hitIndex = findRegionIndex(99)) >= 0 && (hitRegions[hitIndex * 6 + 5] & 4) != 0) {
                        activeKey = computeDirectionCode();
                        if (pressedKey != activeKey) {
                            if (pressedKey >= 0) {
                                GameScreen.releaseKey(pressedKey);
                            }
                            pressedKey = activeKey;
                            // The dead zone returns -9999, so a finger near the centre holds no
                            // key but still releases the previous one.
                            if (activeKey >= 0) {
                                GameScreen.pressKey(activeKey);
                            }
                        }
                    } else {
                        if (activeKey >= 0) {
                            GameScreen.releaseKey(activeKey);
                        }
                        if (pressedKey >= 0) {
                            GameScreen.releaseKey(pressedKey);
                        }
                        activeKey = -1;
                        pressedKey = -1;
                    }
                }
                if (!touchHandled) {
                    return;
                }
                // In tap mode the direction is computed at release, pressed once and queued, so
                // the next update releases it.
                if (trackingActive && trackingMode != 0) {
                    if ((activeKey = computeDirectionCode()) >= 0) {
                        GameScreen.pressKey(activeKey);
                        queueButtonPress(activeKey);
                    }
                }
                activeKey = -1;
                touchHandled = false;
                return;
            case 31:
                if (stateChanged) {
                    redrawPending = false;
                    setLabelState(false, false);
                    updateLabels();
                    setButtonCode(0xe, -6);
                    setButtonCode(0xf, -7);
                    // Arrow mode 3 adds left and right buttons and then falls through to the up
                    // and down buttons of mode 2. Modes 0, 1 and 4 get left and right only. Other
                    // modes get none.
                    switch (GameScreen.arrowMode) {
                        case 3:
                            setButtonLayout(4, 0, Settings.arrowButtonY, 25, 40, 0);
                            setButtonLayout(6, 375, Settings.arrowButtonY, 25, 40, 0);
                        case 2:
                            setButtonLayout(2, 180, 42, 40, 25, 0);
                            setButtonLayout(8, 180, 172, 40, 25, 0);
                            break;
                        default:
                            break;
                        case 0:
                        case 1:
                        case 4:
                            setButtonLayout(4, 0, Settings.arrowButtonY, 25, 40, 0);
                            setButtonLayout(6, 375, Settings.arrowButtonY, 25, 40, 0);
                            break;
                    }
                    updateLabels();
                }
                if (frameCountdown >= 0) {
                    break;
                }
                // Corner buttons are placed again on every update, which resets their held state
                // each time.
                cornerButtonsVisible = true;
                showCornerButtons();
                updateButtonHits(cursorX, cursorY);
                updateLabelFlags();
                if (!touchHandled) {
                    return;
                }
                touchHandled = false;
                return;
            case 22:
                if (stateChanged) {
                    redrawPending = false;
                    setLabelState(true, false);
                    updateLabels();
                    setButtonCode(0xe, -6);
                    setButtonCode(0xf, -7);
                    // Matches state 6 except that the primary label is shown.
                    setButtonLayout(8, 177, 200, 45, 40, 0);
                    inHelpMenu = true;
                    updateLabels();
                }
                if (frameCountdown >= 0) {
                    break;
                }
                updateButtonHits(cursorX, cursorY);
                updateLabelFlags();
                if (!touchHandled) {
                    return;
                }
                touchHandled = false;
                return;
            case 12:
                if (stateChanged) {
                    redrawPending = false;
                    setLabelState(false, false);
                    updateLabels();
                    setButtonCode(0xe, -6);
                    setButtonCode(0xf, -7);
                    updateLabels();
                }
                if (frameCountdown >= 0) {
                    break;
                }
                updateButtonHits(cursorX, cursorY);
                updateLabelFlags();
                if (!touchHandled) {
                    return;
                }
                touchHandled = false;
                return;
            case 5:
                if (stateChanged) {
                    redrawPending = false;
                    setLabelState(false, false);
                    updateLabels();
                    setButtonCode(0xe, -6);
                    setButtonCode(0xf, -7);
                    // Buttons 4 and 6 use the same rectangles that navigateSelection tests, so a
                    // release there both sends the key and moves the selection.
                    setButtonLayout(4, 135, 200, 40, 35, 0);
                    setButtonLayout(6, 225, 200, 40, 35, 0);
                    inConfirmMenu = true;
                    updateLabels();
                }
                if (frameCountdown >= 0) {
                    break;
                }
                updateButtonHits(cursorX, cursorY);
                updateLabelFlags();
                navigateSelection();
                if (!touchHandled) {
                    return;
                }
                touchHandled = false;
                return;

            case 25:
                if (stateChanged) {
                    redrawPending = false;
                    setLabelState(false, false);
                    updateLabels();
                    setButtonCode(0xe, -6);
                    inPauseMenu = false;
                    updateLabels();
                }
                if (frameCountdown >= 0) {
                    break;
                }
                updateButtonHits(cursorX, cursorY);
                updateLabelFlags();
                navigateSelection();
                if (!touchHandled) {
                    return;
                }
                touchHandled = false;
                return;

            case 16:
                if (stateChanged) {
                    redrawPending = false;
                    // Button 5 spans from 0,0 to the screen size, so a touch anywhere hits it.
                    showDefaultButton(5, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight, false);
                    inLoadingMenu = true;
                    updateLabels();
                }
                if (frameCountdown >= 0) {
                    break;
                }
                updateButtonHits(cursorX, cursorY);
                if (!touchHandled) {
                    return;
                }
                touchHandled = false;
                return;

            case 9:
                if (stateChanged) {
                    redrawPending = false;
                    inLoadingMenu = true;
                    updateLabels();
                }
                if (frameCountdown >= 0) {
                    break;
                }
                // Button 5 stays hidden for the first 88 ticks of the state, so taps during that
                // time hit nothing. After that it covers the full screen.
                if (GameScreen.stateTicks <= 88) {
                    if (isButtonVisible(5)) {
                        hideButton(5);
                    }
                } else if (!isButtonVisible(5)) {
                    showDefaultButton(5, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight, false);
                }
                updateButtonHits(cursorX, cursorY);
                if (!touchHandled) {
                    return;
                }
                touchHandled = false;
                return;
            case 4:
                if (stateChanged) {
                    redrawPending = false;
                    setLabelState(false, false);
                    updateLabels();
                    setButtonCode(0xe, -6);
                    setButtonCode(0xf, -7);
                    updateLabels();
                }
                if (frameCountdown >= 0) {
                    break;
                }
                updateButtonHits(cursorX, cursorY);
                updateLabelFlags();
                if (!touchHandled) {
                    return;
                }
                touchHandled = false;
                return;
            case 21:
                if (stateChanged) {
                    redrawPending = false;
                    setLabelState(true, true);
                    updateLabels();
                    setButtonCode(0xe, -6);
                    setButtonCode(0xf, -7);
                    updateLabels();
                }
                if (frameCountdown >= 0) {
                    break;
                }
                updateButtonHits(cursorX, cursorY);
                updateLabelFlags();
                if (!touchHandled) {
                    return;
                }
                touchHandled = false;
                return;
            case 15:
                if (stateChanged) {
                    redrawPending = false;
                    setLabelState(true, true);
                    updateLabels();
                    setButtonCode(0xe, -6);
                    setButtonCode(0xf, -7);
                    updateLabels();
                }
                if (frameCountdown >= 0) {
                    break;
                }
                updateButtonHits(cursorX, cursorY);
                updateLabelFlags();
                if (!touchHandled) {
                    return;
                }
                touchHandled = false;
                return;
            // States without a case only get the reset done above.
            default:
                return;
        }
    }

    /**
     * Marks the first row among 0 to 15 with this key code. Example: code 0x31 is found on row 1
     * before row 12, but the release uses the same code either way. Codes missing from those rows
     * are not queued.
     */
    private void queueButtonPress(int keyCode) {
        for (int idx = 0; idx < 16; idx++) {
            if (buttonTable[idx][4] == keyCode) {
                buttonPressed[idx] = true;
                return;
            }
        }

    }

    /**
     * States 1 (shown) and 2 (held) both count as visible.
     */
    private static boolean isButtonVisible(int index) {
        if (buttonTable[index][5] > 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void hideButton(int index) {
        buttonTable[index][5] = 0;
    }

    /**
     * The key code is left alone, so codes set through setButtonCode survive a relayout. The state
     * becomes 1, which is shown and not held.
     */
    private static void setButtonLayout(int index, int x, int y, int w, int h, int type) {
        buttonTable[index][0] = x;
        buttonTable[index][1] = y;
        buttonTable[index][2] = w;
        buttonTable[index][3] = h;
        buttonTable[index][5] = 1;
        buttonTable[index][6] = type;
    }

    /**
     * Type 1 buttons send their key when the touch is released on them.
     */
    private void showButton(int index, int x, int y, int w, int h) {
        setButtonLayout(index, x, y, w, h, 1);
    }

    private void showDefaultButton(int index, int x, int y, int w, int h, boolean tap) {
        setButtonLayout(5, 0, 0, w, h, 0);
    }

    /**
     * Edges are inclusive, so a 50-wide button at x 0 accepts x from 0 to 50. Rows in findItemAt
     * and regions in isPointInRect use stricter bounds.
     */
    private static boolean isButtonHit(int index, int x, int y) {
        if (x >= buttonTable[index][0] && x <= buttonTable[index][0] + buttonTable[index][2]
                && y >= buttonTable[index][1] && y <= buttonTable[index][1] + buttonTable[index][3]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * These rectangles match buttons 4 and 6 laid out for state 5. Left wraps from 0 to
     * optionCount - 1, right wraps to 0, and both always play the sound.
     */
    private static void navigateSelection() {
        // Unless this is a release inside the left rectangle, only the right rectangle is checked,
        // and any other input leaves the selection unchanged.
        if (!GameScreen.isPointerInRect(135, 200, 40, 35) || pointerAction != 1) {
            if (GameScreen.isPointerInRect(225, 200, 40, 35) && pointerAction == 1) {
                if (++GameScreen.selectedItem >= GameScreen.optionCount) {
                    GameScreen.selectedItem = 0;
                }
                GameScreen.playSound(37, 1);
                pointerAction = -1;
                return;
            } else {

                return;
            }
        }
        if (--GameScreen.selectedItem < 0) {
            GameScreen.selectedItem = GameScreen.optionCount - 1;
        }
        GameScreen.playSound(37, 1);
        pointerAction = -1;
    }

    /**
     * Type 0 holds its key from press or drag until release or until the finger moves off. Type 1
     * taps on release. Type 2 taps on press. Each tap-style press is queued for release on the
     * next update.
     */
    private void updateButtonHits(int x, int y) {
        if (pointerAction == -1) {
            return;
        }
        for (int i = 0; i < buttonTable.length; i++) {
            int buttonType = buttonTable[i][6];
            if (isButtonVisible(i)) {
                switch (buttonType) {
                    case 0:
                        if (isButtonHit(i, x, y)) {
                            if (pointerAction == 1) {
                                GameScreen.releaseKey(buttonTable[i % 16][4]);
                                pointerAction = -1;
                                // Later rows still test the same coordinates but with no action
                                // pending, so a hit row does nothing and a held row that misses is
                                // released.
                                buttonTable[i][5] = 1;
                                resetPointer();
                            } else if (pointerAction == 2 || pointerAction == 0) {
                                if (buttonTable[i][5] != 2) {
                                    GameScreen.pressKey(buttonTable[i % 16][4]);
                                }
                                buttonTable[i][5] = 2;
                            }
                        } else {
                            // Moving off a held button releases its key and returns it to the
                            // shown state.
                            if (buttonTable[i][5] == 2) {
                                GameScreen.releaseKey(buttonTable[i][4]);
                            }
                            buttonTable[i][5] = 1;
                        }
                        break;
                    case 1:
                        if (isButtonHit(i, x, y)) {
                            if (pointerAction == 1) {
                                // The press is queued in buttonPressed, so the next update
                                // releases the key.
                                GameScreen.pressKey(buttonTable[i][4]);
                                resetPointer();
                                buttonTable[i][5] = 1;
                                queueButtonPress(buttonTable[i][4]);
                            } else if (pointerAction == 2 || pointerAction == 0) {
                                buttonTable[i][5] = 2;
                            }
                        } else {
                            buttonTable[i][5] = 1;
                        }
                        break;
                    case 2:
                        if (isButtonHit(i, x, y)) {
                            // After resetPointer the action is -1, so the next check fails and the
                            // button stays in state 1 rather than held.
                            if (pointerAction == 2) {
                                GameScreen.pressKey(buttonTable[i][4]);
                                resetPointer();
                                queueButtonPress(buttonTable[i][4]);
                                buttonTable[i][5] = 1;
                            }
                            if (pointerAction == 2 || pointerAction == 0) {
                                buttonTable[i][5] = 2;
                            }
                        } else {
                            buttonTable[i][5] = 1;
                        }
                        break;
                }
            }
        }
    }

    /**
     * True only while a type 0 or type 2 button is in the held state.
     */
    public static boolean isButtonHeld(int index) {
        return buttonTable[index][5] == 2;
    }

    public static boolean isButtonActive(int index) {
        return buttonTable[index][5] != 0;
    }

    /**
     * Unlike setButtonLayout, this keeps the button's state and type.
     */
    private static void setButtonBounds(int index, int x, int y, int w, int h) {
        buttonTable[index][0] = x;
        buttonTable[index][1] = y;
        buttonTable[index][2] = w;
        buttonTable[index][3] = h;
    }

    private static void setButtonCode(int index, int code) {
        buttonTable[index][4] = code;
    }

    private static int getButtonCode(int index) {
        return buttonTable[12][4];
    }

    /**
     * With hoverIndex at -1, a release that has no matching press cannot activate a row.
     */
    private void resetLayout() {
        itemCount = 0;
        hoverIndex = -1;
    }

    /**
     * Rows are stacked down from startY by spacingY. Setting hoverIndex to 0 lets a release on the
     * first row count even without an earlier press.
     */
    private void layoutItems(int count, int startX, int startY, int width, int height, int stepX, int spacingY, int keyCode) {
        int x = startX;
        int y = startY;
        for (int idx = 0; idx < count; idx++) {
            addItem(x, y, width, height, 53);
            y += spacingY;
        }

        hoverIndex = 0;
    }

    /**
     * Items past 100 are dropped without notice.
     */
    private void addItem(int x, int y, int width, int height, int keyCode) {
        if (itemCount < 100) {
            int idx = itemCount * 5;
            items[idx] = x;
            items[idx + 1] = y;
            items[idx + 2] = width;
            items[idx + 3] = height;
            items[idx + 4] = keyCode;
            itemCount++;
        }
    }

    /**
     * Returns the first row containing the point, testing in the order the rows were added. Each
     * rectangle is half-open, and menu 6 shifts every row up 30 pixels at test time.
     */
    private int findItemAt(int x, int y) {
        if (pointerAction == -1) {
            return -1;
        }
        int selected = -1;
        int idx = 0;
        for (int i = 0; i < itemCount; i++) {
            int itemX = items[idx];
            int itemY = items[idx + 1];
            if (GameScreen.currentMenu == 6) {
                itemY -= 30;
            }
            int itemW = items[idx + 2];
            int itemH = items[idx + 3];
            idx += 5;
            if (x >= itemX && y >= itemY && x < itemX + itemW && y < itemY + itemH) {
                selected = i;
                break;
            }
        }

        if (selected >= 0) {
            switch (pointerAction) {
                case 0:
                case 2:
                    hoverIndex = selected;
                    break;

                case 1:
                    // If the row index, as text, appears in GameScreen.blockedItems, the string is
                    // emptied and no row is returned, so the block covers a single release.
                    if (GameScreen.blockedItems.indexOf((new StringBuffer()).append(selected).append("").toString()) != -1) {
                        GameScreen.blockedItems = "";
                        return -1;
                    }
                    // A release on the row that was pressed sends its key, unless the current
                    // selection equals GameScreen.disabledItem. A release on a different row only
                    // consumes the pointer.
                    if (hoverIndex == selected) {
                        if (GameScreen.selectedItem != GameScreen.disabledItem) {
                            GameScreen.pressKey(items[selected * 5 + 4]);
                            queueButtonPress(items[selected * 5 + 4]);
                        }
                    } else {
                        resetPointer();
                    }
                    break;
            }
        }
        return selected;
    }

    private void addHitRegion(int id, int x, int y, int width, int height) {
        int insertIndex = -1;
        int idx = 0;
        // Slot choice: reuse a region with id 99, else take a slot without flag 1, else append
        // while fewer than 10 are in use. If none is free, nothing is written.
        for (int i = 0; i < hitRegionCount; i++) {
            if (hitRegions[idx] == 0x63) {
                insertIndex = i;
                break;
            }
            idx += 6;
        }

        if (insertIndex == -1) {
            idx = 0;
            for (int i = 0; i < hitRegionCount; i++) {
                if ((hitRegions[idx + 5] & 1) == 0) {
                    insertIndex = i;
                    break;
                }
                idx += 6;
            }

        }
        if (insertIndex == -1 && hitRegionCount < 10) {
            insertIndex = hitRegionCount;
            hitRegionCount++;
        }
        if (insertIndex >= 0) {
            idx = insertIndex * 6;
            hitRegions[idx] = 0x63;
            hitRegions[idx + 1] = -6;
            hitRegions[idx + 2] = 107;
            hitRegions[idx + 3] = 140;
            hitRegions[idx + 4] = 140;
            // Flags: 1 and 2 must both be set for the region to react to touches, and
            // checkRegionTouch uses 4 to mark a region as pressed.
            hitRegions[idx + 5] = 3;
        }
        // keep the regions sorted by id
        int i = 0;
        int temp[] = new int[6];
        // Each pass compares slot i with every later slot and swaps whenever the later id is
        // smaller. The loop stops after a pass with no swap. findRegionIndex depends on this
        // ordering for its binary search.
        for (idx = 0; i < hitRegionCount - 1; idx += 6) {
            int scanIdx = idx + 6;
            boolean swapped = false;
            for (int j = i + 1; j < hitRegionCount; j++) {
                if (hitRegions[idx] > hitRegions[scanIdx]) {
                    System.arraycopy(hitRegions, idx, temp, 0, 6);
                    System.arraycopy(hitRegions, scanIdx, hitRegions, idx, 6);
                    System.arraycopy(temp, 0, hitRegions, scanIdx, 6);
                    swapped = true;
                }
                scanIdx += 6;
            }

            if (!swapped) {
                break;
            }
            i++;
        }

    }

    private void checkRegionTouch(int x, int y) {
        if (hitRegionCount == 0) {
            return;
        }
        // Cleared on every call once regions exist, so touchHandled reports only this update's
        // release.
        touchHandled = false;
        int idx = 0;
        touchX = x;
        touchY = y;
        switch (pointerAction) {
            case -1:
                // lastPointerAction makes the clearing run once per release instead of every idle
                // frame.
                if (lastPointerAction != -1) {
                    lastPointerAction = -1;
                    for (int i = 0; i < hitRegionCount; i++) {
                        hitRegions[idx + 5] &= 0xfffffffb;
                        idx += 6;
                    }

                }
                break;
            case 0:
            // Only the first enabled region containing the point gets flag 4, and all others lose
            // it. Edges are exclusive.
            case 2:
                lastPointerAction = pointerAction;
                boolean inBounds = false;
                for (int i = 0; i < hitRegionCount; i++) {
                    if ((hitRegions[idx + 5] & 1) == 0 || (hitRegions[idx + 5] & 2) == 0) {
                        idx += 6;
                    } else {
                        int regionX = hitRegions[idx + 1];
                        int regionY = hitRegions[idx + 2];
                        int regionW = hitRegions[idx + 3];
                        int regionH = hitRegions[idx + 4];
                        if (!inBounds && !inBounds && isPointInRect(x, y, regionX, regionY, regionW, regionH)) {
                            hitRegions[idx + 5] |= 4;
                            inBounds = true;
                        } else {
                            hitRegions[idx + 5] &= 0xfffffffb;
                        }
                        idx += 6;
                    }
                }

                break;
            // A release inside any enabled region sets touchHandled and consumes the pointer.
            // Every region loses flag 4 whether or not it was hit.
            case 1:
                lastPointerAction = pointerAction;
                for (int i = 0; i < hitRegionCount; i++) {
                    if (!touchHandled && (hitRegions[idx + 5] & 1) != 0 && (hitRegions[idx + 5] & 2) != 0 && isPointInRect(x, y, hitRegions[idx + 1], hitRegions[idx + 2], hitRegions[idx + 3], hitRegions[idx + 4])) {
                        touchHandled = true;
                    }
                    hitRegions[idx + 5] &= 0xfffffffb;
                    idx += 6;
                }

                if (touchHandled) {
                    resetPointer();
                }
                break;
        }
    }

    /**
     * Binary search over region ids. It needs the sorted order kept by addHitRegion and returns
     * the slot or -1. Example: a single region 99 gives mid 0 and returns 0.
     */
    private int findRegionIndex(int id) {
        int lo, hi, mid;
        lo = 0;
        hi = hitRegionCount;
        while (hi > lo) {
            mid = lo + (hi - lo >> 1);
            int midId = hitRegions[mid * 6];
            if (id > midId) {
                lo = mid + 1;
            } else if (id >= midId) {
                return mid;
            } else {
                hi = mid;
            }
        }
        return -1;
    }

    /**
     * Labels are type 1 buttons, firing on release. They sit at the bottom corners, (0,215) and
     * (280,215), or stacked at (140,110) and (140,152) on small screens. Placing them resets any
     * held state.
     */
    private void updateLabels() {
        if (!compactMode) {
            if (hasPrimaryLabel) {
                if (smallScreen) {
                    showButton(0xe, 140, 110, 120, 25);
                } else {
                    showButton(0xe, 0, 215, 120, 25);
                }
            } else {
                hideButton(0xe);
            }
        } else if (hasPrimaryLabel) {
            showButton(0xe, Settings.backButtonX, 0, 40, 40);
        } else {
            hideButton(0xe);
            compactMode = false;
        }
        if (hasSecondaryLabel) {
            if (smallScreen) {
                showButton(0xf, 140, 152, 120, 25);
            } else {
                showButton(0xf, 280, 215, 120, 25);
            }
        } else {
            hideButton(0xf);
        }
    }

    /**
     * Only stores the flags. updateLabels has to run afterwards for the buttons to change.
     */
    private void setLabelState(boolean primary, boolean secondary) {
        hasPrimaryLabel = primary;
        hasSecondaryLabel = secondary;
    }

    /**
     * Four 50x50 tap buttons on rows 1, 3, 7 and 9, placed at the screen corners.
     */
    private void showCornerButtons() {
        if (cornerButtonsVisible) {
            showButton(1, 0, 0, 50, 50);
            showButton(3, 350, 0, 50, 50);
            showButton(7, 0, 165, 50, 50);
            showButton(9, 350, 165, 50, 50);
        }
    }

    /**
     * Strict on all sides, so a point on the border is outside.
     */
    private static boolean isPointInRect(int px, int py, int x, int y, int w, int h) {
        if (px > x && py > y && px < x + w && py < y + h) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The labels follow whether GameScreen has soft-key text. The buttons are placed again only
     * when a flag flips, so a held label is not reset on every update.
     */
    private void updateLabelFlags() {
        boolean showPrimary = GameScreen.leftSoftKeyLabel != null && GameScreen.leftSoftKeyLabel != "";
        boolean showSecondary = GameScreen.rightSoftKeyLabel != null && GameScreen.rightSoftKeyLabel != "";
        if (showPrimary != hasPrimaryLabel || showSecondary != hasSecondaryLabel) {
            hasPrimaryLabel = showPrimary;
            hasSecondaryLabel = showSecondary;
            updateLabels();
        }
    }

    /**
     * Measures the touch from the pad centre (62,175). Each quadrant is folded into the first one
     * and its group offset is recorded. Within 10 pixels on both axes it returns -9999, which
     * callers treat as no key.
     */
    private int computeDirectionCode() {
        int deltaY = touchY - 175;
        int deltaX = touchX - 62;
        int dirOffset = 0;
        if (deltaX < 0 && deltaY < 0) {
            dirOffset = 6;
            deltaX = -deltaX;
            deltaY = -deltaY;
        } else if (deltaX < 0) {
            dirOffset = 3;
            int temp = -deltaX;
            deltaX = deltaY;
            deltaY = temp;
        } else if (deltaY < 0) {
            dirOffset = 9;
            int temp = -deltaY;
            deltaY = deltaX;
            deltaX = temp;
        }
        if (deltaX < 10 && deltaY < 10) {
            return -9999;
        }
        if (deltaX != 0) {
            // slope in 16.16 fixed point
            int ratio = (deltaY << 16) / deltaX;
            if (!wideSwipe) {
                if (ratio <= 0x71fa) {
                    return directionCodes[dirOffset];
                }
                if (ratio <= 0x23efc) {
                    return directionCodes[dirOffset + 1];
                } else {
                    return directionCodes[dirOffset + 2];
                }
            }
            // With wideSwipe only the first and third entries of a group can come out. Example:
            // deltaX 50 and deltaY 60 give 78643, which is not above 0x1587b, so the first entry
            // is used.
            if (ratio <= 0x1587b) {
                return directionCodes[dirOffset];
            } else {
                return directionCodes[dirOffset + 2];
            }
        } else {
            return directionCodes[dirOffset + 2];
        }
    }

    /**
     * True only while tracking is on and the latest direction equals keyCode. In tap mode
     * activeKey returns to -1 right after the release.
     */
    public static boolean isRegionTracked(int keyCode) {
        if (trackingActive) {
            if (activeKey == keyCode) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Lays out the rows for state 14 from font line metrics, then selects a row as soon as a press
     * lands on a different one.
     */
    private void refreshMenuState() {
        if (lastMenuId < 0 || lastMenuId != GameScreen.currentMenu) {
            resetLayout();
            lastMenuId = GameScreen.currentMenu;
            menuItemCount = lastMenuId != 2 ? GameScreen.menuItems[lastMenuId].length : GameScreen.listSize;
            if (menuItemCount > 0) {
                for (int i = 0; i < menuItemCount; i++) {
                    int line = i + 6 / GameScreen.menuItems[lastMenuId].length;
                    if (lastMenuId == 6) {
                        line++;
                    }
                    int height = GameScreen.menuRenderer.font.getLineHeight(line);
                    // Each row is centred on its text line, below 120, and is shrunk by 10 pixels.
                    // Rows outside menu 6 are raised a further 8.
                    int centerY = 120 + GameScreen.menuRenderer.font.getLineY(line, 0) + height / 2;
                    height -= 10;
                    if (lastMenuId == 6) {
                        addItem(Settings.listX, centerY - height / 2, Settings.listWidth, height, 53);
                    } else {
                        addItem(Settings.listX, (centerY - 8) - height / 2, Settings.listWidth, height, 53);
                    }
                    cornerButtonsVisible = true;
                    showCornerButtons();
                }

            }
        }
        updateButtonHits(cursorX, cursorY);
        int hitIndex;
        // The selection changes on a press or drag, not only on a release. stateTicks is reset to
        // 0 on each change.
        if (!GameScreen.popupOpen && (hitIndex = findItemAt(cursorX, cursorY)) >= 0 && hitIndex != GameScreen.selectedItem) {
            GameScreen.selectedItem = hitIndex;
            GameScreen.stateTicks = 0;
            resetPointer();
        }
        updateLabelFlags();
    }

    private GameMenuController(GameScreen gameInstance) {
        game = gameInstance;
    }

    /**
     * The first call creates the instance, and any screen passed on later calls is ignored.
     */
    public static GameMenuController getInstance(GameScreen screen) {
        if (instance == null) {
            instance = new GameMenuController(screen);
        }
        return instance;
    }
}
