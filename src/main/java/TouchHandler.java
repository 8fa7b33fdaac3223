/**
 * Turns raw pointer events into simulated key presses and menu selections for the game canvas,
 * through one shared instance. The pointer callbacks rotate the coordinates and store them with a
 * state code in statics. Once per tick, update releases keys pressed in the previous tick and
 * checks whether the game state changed; on a change it rebuilds the on-screen buttons for the new
 * state. Each tick, that state's idle handler hit-tests the stored touch against the buttons
 * table, where each button owns a key code, and against a list of menu regions. It then sends the
 * hits to the canvas as keyPressed and keyReleased calls, and soft keys live in buttons 14 and 15
 * and follow the canvas's soft-key labels.
 */
final class TouchHandler {
	/**
	 * Set by the constructor; every simulated key event goes to this canvas.
	 */
	public static GameCanvas game;
	public static TouchHandler instance;
	/**
	 * Last game state seen by detectChange; starting at -1 makes the first update count as a
	 * change for any state of 0 or more.
	 */
	int prevMode;
	int prevSlot;
	int prevCursor;
	boolean changed;
	/**
	 * Indexed like buttons 0 to 15; a set flag makes the next update release that button's key, so
	 * a tap lasts one tick.
	 */
	public boolean[] pressedFlags;
	/**
	 * Idle handlers run only while this is negative; the code here only ever sets it to -1 or
	 * decrements it.
	 */
	static int idleTicks;
	/**
	 * When true, the next update reruns the current state's setup even without a state change, and
	 * then clears it.
	 */
	boolean initDone;
	public static int touchX;
	public static int touchY;
	// 2 = pressed, 0 = dragged, 1 = released, -1 = no touch
	public static int touchState;
	int regionCount;
	// five ints per region: x, y, width, height, key code
	int[] regions;
	/**
	 * Region under the last press or drag; a release only acts when it lands on this same region,
	 * and -1 matches nothing.
	 */
	int selectedIndex;
	private boolean redrawPending;
	public boolean showLeft;
	public boolean showRight;
	public boolean expanded;
	public static boolean compact;
	public boolean menuShown;
	/**
	 * The menuId the regions were built for; -1 forces the next idle handler to rebuild them.
	 */
	int menuType;
	int itemCount;
	/**
	 * Position of the hidden item 29 in menus 0 and 3, or -1; the mapping code only uses it when
	 * it is above 0.
	 */
	public int noMoveIndex;
	public int skipIndex;
	private int iconId;
	// per button: x, y, width, height, key code, state (0 off, 1 on, 2 held), type
	public static int[][] buttons;

	/**
	 * simulatedPress is true only for the duration of the keyPressed call; simulateKeyRelease does
	 * the same with simulatedRelease.
	 */
	private static void simulateKeyPress(final int keyCode) {
		GameCanvas.simulatedPress = true;
		game.keyPressed(keyCode);
		GameCanvas.simulatedPress = false;
	}

	/**
	 * Logs, then clears the touch exactly as clearTouch does.
	 */
	private static void resetKeys() {
		System.out.println("    "+ "Touch :: Reset key");
		resetTouch();
	}

	private static void simulateKeyRelease(final int keyCode) {
		GameCanvas.simulatedRelease = true;
		game.keyReleased(keyCode);
		GameCanvas.simulatedRelease = false;
	}

	/**
	 * Only this value can make detectChange report a change, because readSlot and readCursor
	 * always return -1.
	 */
	private static int readMode() {
		return GameCanvas.gameState;
	}

	private static int readSlot() {
		return -1;
	}

	private static int readCursor() {
		return -1;
	}

	private static int[] makePair(final int first, final int second) {
		return new int[] { first, second };
	}

	/**
	 * Example: a raw press at (40, 100) is stored as touchX 100, touchY 200. Nothing acts on it
	 * here; the idle handlers read these statics on the next update.
	 */
	final void touchPressed(int x, int y) {
		// the screen is rotated: swap the axes and flip the vertical one
		final int[] pair = makePair(y, 240 - x);
		touchX = pair[0];
		touchY = pair[1];
		touchState = 2;
		TouchSink.pointerPressed(touchX, touchY);
	}

	/**
	 * Coordinates of -9999 lie outside every button and region, touchState -1 makes handleTouch
	 * and findRegion return at once, and idleTicks -1 lets the idle handler run on the next tick.
	 */
	private static void clearTouch() {
		touchX = -9999;
		touchY = -9999;
		touchState = -1;
		idleTicks = -1;
	}

	static void resetTouch() {
		touchX = -9999;
		touchY = -9999;
		touchState = -1;
		idleTicks = -1;
	}

	final void touchReleased(int x, int y) {
		final int[] pair = makePair(y, 240 - x);
		touchX = pair[0];
		touchY = pair[1];
		touchState = 1;
		TouchSink.pointerReleased(touchX, touchY);
		// list arrows in menu 2
		if (GameCanvas.menuId == 2) {
			// The list arrows act at once in the callback, not in update. The checks keep
			// menuIndex within 0 to listItemCount - 1 when it starts there: up needs an index
			// above 0, down needs one below the last.
			if (GameCanvas.menuIndex > 0 && GameCanvas.isTouchInside(142, 30, 36, 20)) {
				GameCanvas.menuIndex--;
				GameCanvas.notifyEvent(24);
			} else if (GameCanvas.menuIndex < GameCanvas.listItemCount - 1 && GameCanvas.isTouchInside(142, 190, 36, 20)) {
				GameCanvas.menuIndex++;
				GameCanvas.notifyEvent(24);
			}
		}
	}

	final void touchDragged(int x, int y) {
		final int[] pair = makePair(y, 240 - x);
		touchX = pair[0];
		touchY = pair[1];
		// A drag is handled like a press by handleTouch and findRegion; both treat state 0 and
		// state 2 alike.
		touchState = 0;
		TouchSink.pointerDragged(touchX, touchY);
	}

	/**
	 * Stores the new values as it compares, so each change is reported by one call only; a second
	 * call in the same tick returns false.
	 */
	private boolean detectChange() {
		final int currentMode = readMode();
		final int currentSlot = readSlot();
		final int currentCursor = readCursor();
		boolean changed = false;
		if (currentMode != this.prevMode) {
			this.prevMode = currentMode;
			changed = true;
		}
		if (currentSlot != this.prevSlot) {
			this.prevSlot = currentSlot;
			changed = true;
		}
		if (currentCursor != this.prevCursor) {
			this.prevCursor = currentCursor;
			changed = true;
		}
		return changed;
	}

	public final void update() {
		// Runs before anything else, so a key pressed by last tick's handler is released now, one
		// tick after its press.
		for (int i = 0; i < 16; ++i) {
			if (this.pressedFlags[i]) {
				simulateKeyRelease(TouchHandler.buttons[i][4]);
				touchState = -1;
				this.pressedFlags[i] = false;
			}
		}
		this.changed = this.detectChange();
		// A state change wipes the touch, the regions, the soft-key flags and every button, so the
		// new state starts from nothing before its setup runs.
		if (this.changed) {
			clearTouch();
			this.resetRegions();
			resetKeys();
			this.setSoftKeyFlags(false, false);
			this.deactivateAll();
		} else {
			--TouchHandler.idleTicks;
		}
		// Every case runs its setup when the state changed or initDone is set, then its idle
		// handler while idleTicks is negative. The break to the final line happens only when
		// redrawPending is set; otherwise the case returns. Any state not listed keeps all buttons
		// off, since they were deactivated on the change.
		switch (this.prevMode) {
		case 2: {
			if (this.changed || this.initDone) {
				if (!this.initDone) {
					System.out.println("    Touch :: Init Touch ...");
				}
				this.initDone = false;
				this.enterMode2();
				this.resetModeState();
				this.updateSoftKeys();
			}
			if (TouchHandler.idleTicks < 0) {
				this.handleMode2Idle();
				if (this.redrawPending) {
					break;
				}
			}
			return;
		}
		case 4: {
			if (this.changed || this.initDone) {
				if (!this.initDone) {
					System.out.println("    Touch :: Init Touch ...");
				}
				this.initDone = false;
				this.enterMode4();
				this.updateSoftKeys();
			}
			if (TouchHandler.idleTicks < 0) {
				this.handleMode4Idle();
				if (this.redrawPending) {
					break;
				}
			}
			return;
		}
		case 5: {
			if (this.changed || this.initDone) {
				if (!this.initDone) {
					System.out.println("    Touch :: Init Touch ...");
				}
				this.initDone = false;
				this.enterMode5();
				this.updateSoftKeys();
			}
			if (TouchHandler.idleTicks < 0) {
				this.handleMode5Idle();
				if (this.redrawPending) {
					break;
				}
			}
			return;
		}
		case 6: {
			if (this.changed || this.initDone) {
				if (!this.initDone) {
					System.out.println("    Touch :: Init Touch ...");
				}
				this.initDone = false;
				this.enterMode6();
				this.updateSoftKeys();
			}
			if (TouchHandler.idleTicks < 0) {
				this.handleMode6Idle();
				if (this.redrawPending) {
					break;
				}
			}
			return;
		}
		case 8: {
			if (this.changed || this.initDone) {
				if (!this.initDone) {
					System.out.println("    Touch :: Init Touch ...");
				}
				this.initDone = false;
				this.enterMode8();
				// Added after enterMode8 because update has just emptied the region list on the
				// change.
				this.addOptionalRegion();
				this.updateSoftKeys();
			}
			if (TouchHandler.idleTicks < 0) {
				this.handleMode8Idle();
				if (this.redrawPending) {
					break;
				}
			}
			return;
		}
		case 9: {
			if (this.changed || this.initDone) {
				if (!this.initDone) {
					System.out.println("    Touch :: Init Touch ...");
				}
				this.initDone = false;
				// State 9 has no setup of its own beyond soft keys; handleMode9Idle places its
				// button once frameCount passes 82.
				this.updateSoftKeys();
			}
			if (TouchHandler.idleTicks < 0) {
				this.handleMode9Idle();
				if (this.redrawPending) {
					break;
				}
			}
			return;
		}
		case 12: {
			if (this.changed || this.initDone) {
				if (!this.initDone) {
					System.out.println("    Touch :: Init Touch ...");
				}
				this.initDone = false;
				this.enterMode12();
				this.updateSoftKeys();
			}
			if (TouchHandler.idleTicks < 0) {
				this.handleMode12Idle();
				if (this.redrawPending) {
					break;
				}
			}
			return;
		}
		case 14: {
			if (this.changed || this.initDone) {
				if (!this.initDone) {
					System.out.println("    Touch :: Init Touch ...");
				}
				this.initDone = false;
				this.enterMode14();
				this.resetMode14();
				this.updateSoftKeys();
			}
			if (TouchHandler.idleTicks < 0) {
				this.handleMode14Idle();
				if (this.redrawPending) {
					break;
				}
			}
			return;
		}
		case 15: {
			if (this.changed || this.initDone) {
				if (!this.initDone) {
					System.out.println("    Touch :: Init Touch ...");
				}
				this.initDone = false;
				this.enterMode15();
				this.updateSoftKeys();
			}
			if (TouchHandler.idleTicks < 0) {
				this.handleMode15Idle();
				if (this.redrawPending) {
					break;
				}
			}
			return;
		}
		case 18: {
			if (this.changed || this.initDone) {
				if (!this.initDone) {
					System.out.println("    Touch :: Init Touch ...");
				}
				this.initDone = false;
				this.enterMode18();
				this.updateSoftKeys();
			}
			if (TouchHandler.idleTicks < 0) {
				this.handleMode18Idle();
				if (this.redrawPending) {
					break;
				}
			}
			return;
		}
		case 21: {
			if (this.changed || this.initDone) {
				if (!this.initDone) {
					System.out.println("    Touch :: Init Touch ...");
				}
				this.initDone = false;
				this.enterMode21();
				this.updateSoftKeys();
			}
			if (TouchHandler.idleTicks < 0) {
				this.handleMode21Idle();
				if (this.redrawPending) {
					break;
				}
			}
			return;
		}
		case 23: {
			if (this.changed || this.initDone) {
				if (!this.initDone) {
					System.out.println("    Touch :: Init Touch ...");
				}
				this.initDone = false;
				this.enterMode23();
				this.updateSoftKeys();
			}
			if (TouchHandler.idleTicks < 0) {
				this.handleMode23Idle();
				if (this.redrawPending) {
					break;
				}
			}
			return;
		}
		case 24: {
			if (this.changed || this.initDone) {
				if (!this.initDone) {
					System.out.println("    Touch :: Init Touch ...");
				}
				this.initDone = false;
				this.enterMode24();
				this.updateSoftKeys();
			}
			if (TouchHandler.idleTicks < 0) {
				this.handleMode24Idle();
				if (this.redrawPending) {
					break;
				}
			}
			return;
		}
		case 27: {
			if (this.changed || this.initDone) {
				if (!this.initDone) {
					System.out.println("    Touch :: Init Touch ...");
				}
				this.initDone = false;
				this.enterMode27();
				this.updateSoftKeys();
			}
			if (TouchHandler.idleTicks < 0) {
				this.handleMode27Idle();
				if (this.redrawPending) {
					break;
				}
			}
			return;
		}
		default: {
			return;
		}
		}
		this.redrawPending = false;
	}

	/**
	 * Searches only buttons 0 to 15, matching pressedFlags, so a key on buttons 16 to 18 is never
	 * released automatically. The first match wins: key 49 sits on buttons 1 and 12, and only flag
	 * 1 is set.
	 */
	private void markPressed(final int keyCode) {
		for (int i = 0; i < 16; ++i) {
			if (TouchHandler.buttons[i][4] == keyCode) {
				this.pressedFlags[i] = true;
				break;
			}
		}
	}

	/**
	 * True for state 1 (on) and state 2 (held).
	 */
	private static boolean isActive(final int buttonIndex) {
		if (TouchHandler.buttons[buttonIndex][5] <= 0) {
			return false;
		}
		return true;
	}

	private static void deactivate(final int buttonIndex) {
		TouchHandler.buttons[buttonIndex][5] = 0;
	}

	/**
	 * Turns the button on with state 1 and stores its type; the key code in column 4 is left as
	 * set by setKey or the static table.
	 */
	private static void setButton(final int index, final int x, final int y, final int width, final int height,
			final int flags) {
		TouchHandler.buttons[index][0] = x;
		TouchHandler.buttons[index][1] = y;
		TouchHandler.buttons[index][2] = width;
		TouchHandler.buttons[index][3] = height;
		TouchHandler.buttons[index][5] = 1;
		TouchHandler.buttons[index][6] = flags;
	}

	private void setButtonDefault(final int index, final int x, final int y, final int width, final int height) {
		setButton(index, x, y, width, height, 1);
	}

	/**
	 * tap true gives type 1, which fires on release; false gives type 0, which holds the key while
	 * the finger stays on the button.
	 */
	private void setButtonFlag(final int index, final int x, final int y, final int width, final int height,
			final boolean tap) {
		setButton(index, x, y, width, height, tap ? 1 : 0);
	}

	/**
	 * Edges are inclusive: a button at x 0 with width 80 accepts x from 0 through 80.
	 */
	private static boolean hitButton(final int buttonIndex, final int tx, final int ty) {
		if (tx >= TouchHandler.buttons[buttonIndex][0]
				&& tx <= TouchHandler.buttons[buttonIndex][0] + TouchHandler.buttons[buttonIndex][2]
				&& ty >= TouchHandler.buttons[buttonIndex][1]
				&& ty <= TouchHandler.buttons[buttonIndex][1] + TouchHandler.buttons[buttonIndex][3]) {
			return true;
		}
		return false;
	}

	/**
	 * Covers all 19 rows, soft keys included.
	 */
	private void deactivateAll() {
		for (int i = 0; i < TouchHandler.buttons.length; ++i) {
			deactivate(i);
		}
	}

	/**
	 * Wraps both ways. Example with optionCount 3: left at index 0 gives -1, then 2; right at
	 * index 2 gives 3 % 3 = 0. Setting touchState to -1 makes one release move the index only
	 * once.
	 */
	private static void cycleSelection() {
		if (GameCanvas.isTouchInside(104, 212, 40, 27) && touchState == 1) {
			GameCanvas.menuIndex--;
			if (GameCanvas.menuIndex < 0) {
				GameCanvas.menuIndex = GameCanvas.optionCount - 1;
			}
			touchState = -1;
		} else if (GameCanvas.isTouchInside(178, 212, 40, 27) && touchState == 1) {
			GameCanvas.menuIndex++;
			GameCanvas.menuIndex %= GameCanvas.optionCount;
			touchState = -1;
		}
	}

	/**
	 * Walks every active button and applies its type's rules. Type 1 shows as held while touched
	 * and sends its key when released on it. Type 0 sends a press on the first touch or drag over
	 * it and a release when the finger lifts or slides off. Type 2 fires on touch-down.
	 */
	private void handleTouch(final int tx, final int ty) {
		if (TouchHandler.touchState == -1) {
			return;
		}
		for (int i = 0; i < TouchHandler.buttons.length; ++i) {
			final int type = TouchHandler.buttons[i][6];
			if (isActive(i)) {
				switch (type) {
				case 1: {
					if (hitButton(i, tx, ty)) {
						if (TouchHandler.touchState == 1) {
							simulateKeyPress(TouchHandler.buttons[i][4]);
							clearTouch();
							TouchHandler.buttons[i][5] = 1;
							this.markPressed(TouchHandler.buttons[i][4]);
							// clearTouch has set touchState to -1, so later buttons in this loop
							// see no touch state: a hit one is left alone, and the others are
							// reset to state 1.
							continue;
						}
						if (TouchHandler.touchState == 2 || TouchHandler.touchState == 0) {
							TouchHandler.buttons[i][5] = 2;
							continue;
						}
						continue;
					} else {
						TouchHandler.buttons[i][5] = 1;
						continue;
					}
				}
				case 0: {
					if (hitButton(i, tx, ty)) {
						if (TouchHandler.touchState == 1) {
							simulateKeyRelease(TouchHandler.buttons[i][4]);
							TouchHandler.touchState = -1;
							TouchHandler.buttons[i][5] = 1;
							clearTouch();
							continue;
						}
						if (TouchHandler.touchState == 2 || TouchHandler.touchState == 0) {
							// Drag events repeat every tick, so only the first one sends
							// keyPressed; state 2 marks the key as already down.
							if (TouchHandler.buttons[i][5] != 2) {
								simulateKeyPress(TouchHandler.buttons[i][4]);
							}
							TouchHandler.buttons[i][5] = 2;
							continue;
						}
						continue;
					} else {
						// The finger slid off a held button, so its key is released before the
						// button returns to state 1.
						if (TouchHandler.buttons[i][5] == 2) {
							simulateKeyRelease(TouchHandler.buttons[i][4]);
						}
						TouchHandler.buttons[i][5] = 1;
						continue;
					}
				}
				case 2: {
					if (hitButton(i, tx, ty)) {
						if (TouchHandler.touchState == 2) {
							// After clearTouch the state is -1, so the next check fails and the
							// button stays at state 1.
							simulateKeyPress(TouchHandler.buttons[i][4]);
							clearTouch();
							this.markPressed(TouchHandler.buttons[i][4]);
							TouchHandler.buttons[i][5] = 1;
						}
						if (TouchHandler.touchState == 2 || TouchHandler.touchState == 0) {
							TouchHandler.buttons[i][5] = 2;
							continue;
						}
						continue;
					} else {
						TouchHandler.buttons[i][5] = 1;
						continue;
					}
				}
				}
			}
		}
	}

	/**
	 * True only while a button is in state 2.
	 */
	public static boolean isPressed(final int index) {
		if (TouchHandler.buttons[index][5] == 2) {
			return true;
		}
		return false;
	}

	/**
	 * True for states 1 and 2, the same states isActive accepts.
	 */
	public static boolean isEnabled(final int index) {
		if (TouchHandler.buttons[index][5] != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Moves a button without changing its state or type; handleMode8Idle uses it to override where
	 * updateSoftKeys put a soft key.
	 */
	private static void setBounds(final int index, final int x, final int y, final int width, final int height) {
		TouchHandler.buttons[index][0] = x;
		TouchHandler.buttons[index][1] = y;
		TouchHandler.buttons[index][2] = width;
		TouchHandler.buttons[index][3] = height;
	}

	private static void setKey(final int index, final int keyCode) {
		TouchHandler.buttons[index][4] = keyCode;
	}

	/**
	 * selectedIndex -1 means no release can match until a new press is recorded.
	 */
	private void resetRegions() {
		this.regionCount = 0;
		this.selectedIndex = -1;
	}

	/**
	 * Example: count 3 from y0 with dy 28 gives rows at y0, y0 + 28 and y0 + 56, and the first row
	 * becomes selected.
	 */
	private void addRegions(final int count, int x, int y, final int width, final int height, final int dx,
			final int dy, final int keyCode) {
		for (int i = 0; i < count; ++i) {
			this.addRegion(x, y, width, height, keyCode);
			x += dx;
			y += dy;
		}
		this.selectedIndex = 0;
	}

	private void addRegion(final int x, final int y, final int width, final int height, final int keyCode) {
		// 100 regions fill the 500-int array at five ints each; further regions are dropped
		// silently.
		if (this.regionCount < 100) {
			final int idx = this.regionCount * 5;
			this.regions[idx + 0] = x;
			this.regions[idx + 1] = y;
			this.regions[idx + 2] = width;
			this.regions[idx + 3] = height;
			this.regions[idx + 4] = keyCode;
			++this.regionCount;
		}
	}

	private int findRegion(final int tx, final int ty) {
		if (TouchHandler.touchState == -1) {
			return -1;
		}
		int found = -1;
		for (int i = 0, off = 0; i < this.regionCount; ++i, off += 5) {
			final int rx = this.regions[off + 0];
			int ry = this.regions[off + 1];
			if (GameCanvas.menuId == 5) {
				ry += 0;
				ry += 0;
			}
			final int rw = this.regions[off + 2];
			final int rh = this.regions[off + 3];
			// Half-open bounds, unlike hitButton: x equal to rx + rw misses. The first matching
			// region wins.
			if (tx >= rx && ty >= ry && tx < rx + rw && ty < ry + rh) {
				found = i;
				break;
			}
		}
		if (found >= 0) {
			if (this.menuType == 2) {
				// In menu 2 the found row is shifted by the list scroll. That branch calls
				// selectListItem and breaks before regions is indexed with found, so the shifted
				// value never indexes regions.
				found += GameCanvas.listScroll;
			}

			// A press or drag only records the row; a release acts only when it lands on the row
			// recorded at the press.
			switch (TouchHandler.touchState) {
			case 0:
			case 2: {
				this.selectedIndex = found;
				break;
			}
			case 1: {
				// This is a substring test, so lockedItems "12" also matches rows 1 and 2. A match
				// empties the list and returns -1, so that release is ignored.
				if (GameCanvas.lockedItems.indexOf(found + "") != -1) {
					GameCanvas.lockedItems = "";
					return -1;
				}
				if (this.selectedIndex == found) {
					if (this.menuType == 2) {
						GameCanvas.selectListItem(found);
						break;
					}
					final int rx = this.regions[found * 5 + 0];
					final int ry = this.regions[found * 5 + 1];
					final int rw = this.regions[found * 5 + 2];
					final int rh = this.regions[found * 5 + 3];
					// Strict comparisons: a release exactly on the region's left or top edge is
					// found but sends no key.
					if (TouchHandler.touchX > rx && TouchHandler.touchY > ry && TouchHandler.touchX < rx + rw
							&& TouchHandler.touchY < ry + rh) {
						simulateKeyPress(this.regions[found * 5 + 4]);
						this.markPressed(this.regions[found * 5 + 4]);
						break;
					}
					break;
				} else {
					// The release landed on a different row than the press; the touch is dropped,
					// but found is still returned to the caller.
					clearTouch();
					break;
				}
			}
			}
		}
		return found;
	}

	/**
	 * Lays out soft keys on the 320 by 240 screen. Normally they sit at the bottom corners (80 by
	 * 25 at y 215). In compact mode they stack in the centre at y 100 and y 132. Expanded moves
	 * the left one to a 40 by 40 square in the top-right corner.
	 */
	private void updateSoftKeys() {
		if (!this.expanded) {
			if (this.showLeft) {
				if (TouchHandler.compact) {
					setButton(14, 120, 100, 80, 25, 1);
				} else {
					setButton(14, 0, 215, 80, 25, 1);
				}
			} else {
				deactivate(14);
			}
		} else if (this.showLeft) {
			setButton(14, 280, 0, 40, 40, 1);
		} else {
			deactivate(14);
			// Expanded is kept only while the left key is shown.
			this.expanded = false;
		}
		if (this.showRight) {
			if (TouchHandler.compact) {
				setButton(15, 120, 132, 80, 25, 1);
			} else {
				setButton(15, 240, 215, 80, 25, 1);
			}
		} else {
			deactivate(15);
		}
	}

	/**
	 * Only sets the flags; the caller must run updateSoftKeys to move the buttons.
	 */
	private void setSoftKeyFlags(final boolean left, final boolean right) {
		this.showLeft = left;
		this.showRight = right;
	}

	/**
	 * Four 90 by 65 corner buttons: 230 + 90 reaches the right edge, and 150 + 65 ends at 215,
	 * above the soft-key strip.
	 */
	private void showMenuButtons() {
		if (this.menuShown) {
			this.setButtonDefault(1, 0, 0, 90, 65);
			this.setButtonDefault(3, 230, 0, 90, 65);
			this.setButtonDefault(7, 0, 150, 90, 65);
			this.setButtonDefault(9, 230, 150, 90, 65);
		}
	}

	private void hideMenuButtons() {
		if (this.menuShown) {
			deactivate(1);
			deactivate(3);
			deactivate(7);
			deactivate(9);
		}
	}

	/**
	 * A null or empty label hides its key. Buttons are laid out again only when a visibility
	 * flips, not on every tick.
	 */
	private void checkSoftKeyText() {
		final boolean newLeft = GameCanvas.leftSoftKeyText != null && !"".equals(GameCanvas.leftSoftKeyText);
		final boolean newRight = GameCanvas.rightSoftKeyText != null && !"".equals(GameCanvas.rightSoftKeyText);
		if (newLeft != this.showLeft || newRight != this.showRight) {
			this.showLeft = newLeft;
			this.showRight = newRight;
			this.updateSoftKeys();
		}
	}

	/**
	 * Hides both soft keys and gives buttons 14 and 15 the keys -6 and -7; most enter methods
	 * below repeat this step.
	 */
	private void enterMode2() {
		this.setSoftKeyFlags(false, false);
		this.updateSoftKeys();
		setKey(14, -6);
		setKey(15, -7);
	}

	private void resetModeState() {
		this.menuType = -1;
		this.itemCount = -1;
		this.noMoveIndex = -1;
		this.skipIndex = -1;
		this.resetRegions();
	}

	/**
	 * Places the top and bottom buttons for menus 0 and 3 and the corner buttons for menu 2. It
	 * rebuilds the rows when the menu changes, hit-tests buttons and then rows, and maps the
	 * touched row to a menu index.
	 */
	private void handleMode2Idle() {
		if (GameCanvas.menuId == 0 || GameCanvas.menuId == 3) {
			setButtonFlag(2, 103, 0, 114, 47, true);
			setButtonFlag(8, 103, 221, 114, 32, true);
		} else {
			deactivate(2);
			deactivate(8);
		}
		if (this.menuType == 2) {
			this.menuShown = true;
			showMenuButtons();
		} else {
			hideMenuButtons();
		}
		// Rows are rebuilt only when menuId differs from the menu they were built for.
		if (this.menuType >= 0 && this.menuType == GameCanvas.menuId) {
			;
		} else {
			this.resetRegions();
			this.menuType = GameCanvas.menuId;
			this.itemCount = ((this.menuType == 2) ? GameCanvas.listItemCount : GameCanvas.menuItems[this.menuType].length);
			this.itemCount -= ((this.menuType == 0 || this.menuType == 3) ? 0 : 0);
			// Records the position of item 29 when the feature is off and of item 101 when the
			// extra is off; the scan stops at the first 101.
			if ((this.menuType == 0 || this.menuType == 3) && (!TouchSink.isFeatureEnabled() || !TouchSink.isExtraEnabled())) {
				for (int i = 0; i < this.itemCount; ++i) {
					if (!TouchSink.isFeatureEnabled() && GameCanvas.menuItems[this.menuType][i] == 29) {
						this.noMoveIndex = i;
					}
					if (!TouchSink.isExtraEnabled() && GameCanvas.menuItems[this.menuType][i] == 101) {
						this.skipIndex = i;
						break;
					}
				}
			}
			// Example with 5 items: 120 - 100 / 2 + 15 = 85; menu 3 adds 9, giving 94.
			int startY = 120 - this.itemCount * 20 / 2 + 15;
			if (this.menuType == 2) {
				startY += 10;
			}
			if (this.menuType == 3) {
				startY += 9;
			}
			if (this.itemCount > 0) {
				if (this.menuType == 2) {
					System.out.println("555555555555");
					final int maxVisible = 7;
					int visibleCount;
					if (maxVisible <= GameCanvas.listItemCount) {
						visibleCount = maxVisible;
					} else {
						visibleCount = GameCanvas.listItemCount;
					}
					// Shows at most 7 rows. Example with 7: (140 + 6) / 2 = 73, so y = 120 - 73 -
					// 9 = 38, and the rows run at 28-pixel steps to 206 + 25 = 231.
					this.addRegions(visibleCount, 59, 120 - (visibleCount * 20 + (visibleCount - 1) * 1) / 2 - 9, 202,
							25, 0, 28, 53);
				} else {
					if (this.menuType == 3 || this.menuType == 0) {
						if (!TouchSink.isFeatureEnabled()) {
							--this.itemCount;
						}
						if (!TouchSink.isExtraEnabled()) {
							--this.itemCount;
						}
						final int w = 210;

						// Menus 0 and 3 get six rows at y 51, 79, 107, 135, 163 and 191, 210
						// pixels wide.
						this.itemCount = 6;
						System.out.println("22222222222222 w : "+w);
						this.addRegions(this.itemCount, 55, 51, w, 25, 0, 28, 53);
					} else {
						System.out.println("4444444444444444");
						// Other menus start 19 pixels above startY; with 5 items that gives y 66.
						this.addRegions(this.itemCount, 55, startY - 10 - 9, 210, 25, 0, 28, 53);
					}
				}
			}
		}
		this.handleTouch(TouchHandler.touchX, TouchHandler.touchY);
		// A blocked input skips the row lookup only; buttons were already handled above.
		if (!GameCanvas.inputBlocked) {
			final int found = this.findRegion(TouchHandler.touchX, TouchHandler.touchY);
			if (found >= 0) {
				// skip hidden entries when mapping the touched row to a menu index
				if (this.menuType == 0 || this.menuType == 3) {
					if (!TouchSink.isFeatureEnabled()
							&& (GameCanvas.menuItems[this.menuType][found + GameCanvas.menuScroll] == 29
									|| GameCanvas.menuItems[this.menuType][found + GameCanvas.menuScroll] == 99
									|| GameCanvas.menuItems[this.menuType][found + GameCanvas.menuScroll] == 100)) {
						int newPos = found + 1;
						if (!TouchSink.isExtraEnabled() && GameCanvas.menuItems[this.menuType][newPos + GameCanvas.menuScroll] == 101) {
							++newPos;
						}
						GameCanvas.menuIndex = newPos % GameCanvas.menuItems[this.menuType].length;
					} else if (!TouchSink.isExtraEnabled() && GameCanvas.menuItems[this.menuType][found + GameCanvas.menuScroll] == 101) {
						int newPos = found + 1;
						if (this.noMoveIndex > 0) {
							++newPos;
						}
						GameCanvas.menuIndex = newPos % GameCanvas.menuItems[this.menuType].length;
					} else if (this.skipIndex > 0 && found + GameCanvas.menuScroll > this.skipIndex) {
						int newPos = found + 1;
						if (this.noMoveIndex > 0) {
							++newPos;
						}
						GameCanvas.menuIndex = newPos % GameCanvas.menuItems[this.menuType].length;
					} else if (this.noMoveIndex > 0 && found + GameCanvas.menuScroll > this.noMoveIndex) {
						final int newPos = found + 1;
						GameCanvas.menuIndex = newPos % GameCanvas.menuItems[this.menuType].length;
					} else {
						GameCanvas.menuIndex = found;
					}
				} else {
					GameCanvas.menuIndex = found;
				}
				// The scroll is added after the modulo, so it is never wrapped.
				GameCanvas.menuIndex += GameCanvas.menuScroll;
				// Clears the touch so the same row isn't chosen again on the next tick.
				clearTouch();
			}
		}
		this.checkSoftKeyText();
	}

	private void enterMode18() {
		// One full-screen held button; any touch holds its key until the finger lifts.
		this.setButtonFlag(5, 0, 0, 320, 240, false);
	}

	private void handleMode18Idle() {
		this.handleTouch(TouchHandler.touchX, TouchHandler.touchY);
	}

	/**
	 * Shows only the right soft key and builds a 3 by 3 grid of 42-pixel held buttons covering x 0
	 * to 126 and y 114 to 240, with the middle cell left empty. It also places a large held button
	 * at (200, 165).
	 */
	private void enterMode8() {
		this.setSoftKeyFlags(false, true);
		this.updateSoftKeys();
		setKey(14, -6);
		setKey(15, -7);
		this.setButtonFlag(1, 0, 114, 42, 42, false);
		this.setButtonFlag(3, 84, 114, 42, 42, false);
		this.setButtonFlag(9, 84, 198, 42, 42, false);
		this.setButtonFlag(0, 0, 198, 42, 42, false);
		this.setButtonFlag(4, 0, 156, 42, 42, false);
		this.setButtonFlag(6, 84, 156, 42, 42, false);
		this.setButtonFlag(8, 42, 198, 42, 42, false);
		this.setButtonFlag(2, 42, 114, 42, 42, false);
		this.setButtonFlag(5, 200, 165, 73, 73, false);
	}

	private void addOptionalRegion() {
		// Adds a top-left 80 by 60 region with key 42 only if the flag is set when mode 8 is set
		// up.
		if (GameCanvas.extraRegionEnabled) {
			this.addRegion(0, 0, 80, 60, 42);
		}
	}

	/**
	 * Soft keys are placed every tick here: the left key in the top-right corner or the right key
	 * at the bottom right, depending on the canvas mode.
	 */
	private void handleMode8Idle() {
		if (!GameCanvas.isRightSoftKeyMode()) {
			this.showRight = false;
			this.showLeft = true;
			this.updateSoftKeys();
			// Runs after updateSoftKeys, so the left key lands in the 40 by 40 top-right square
			// even when not expanded.
			setBounds(14, 280, 0, 40, 40);
		} else {
			this.showRight = true;
			this.showLeft = false;
			this.updateSoftKeys();
			setBounds(15, 240, 215, 80, 25);
		}
		// toggled swaps the choice. Example: toggled false and state 5 give 12; toggled true and
		// state 5 give 13.
		if (!GameCanvas.player.toggled) {
			this.iconId = 13;
			if (GameCanvas.player.state == 5 || GameCanvas.player.state == 4) {
				this.iconId = 12;
			}
		} else {
			this.iconId = 12;
			if (GameCanvas.player.state == 5 || GameCanvas.player.state == 4) {
				this.iconId = 13;
			}
		}
		// Only the chosen icon button stays live; the other is switched off.
		deactivate(this.iconId == 12 ? 13 : 12);
		// Placed only while inactive, so a held state survives the tick.
		if (!isActive(this.iconId)) {
			setButton(this.iconId, 245, 60, 73, 73, 0);
		}
		this.handleTouch(TouchHandler.touchX, TouchHandler.touchY);
		// The result is not used; a release on the optional region makes findRegion send key 42
		// itself.
		this.findRegion(TouchHandler.touchX, TouchHandler.touchY);
	}

	private void enterMode14() {
		this.setSoftKeyFlags(false, false);
		this.updateSoftKeys();
		setKey(14, -6);
		setKey(15, -7);
	}

	/**
	 * Forces handleMode14Idle to rebuild the rows on its next run.
	 */
	private void resetMode14() {
		this.menuType = -1;
		this.itemCount = -1;
		this.resetRegions();
	}

	/**
	 * Builds one 190 by 27 row per item at x 70, places the corner buttons, and moves menuIndex to
	 * a touched row.
	 */
	private void handleMode14Idle() {
		if (this.menuType >= 0 && this.menuType == GameCanvas.menuId) {
			;
		} else {
			this.resetRegions();
			this.menuType = GameCanvas.menuId;
			this.itemCount = ((this.menuType == 2) ? GameCanvas.listItemCount : GameCanvas.menuItems[this.menuType].length);
			if (this.itemCount > 0) {
				for (int i = 0; i < this.itemCount; ++i) {
					int startX = 70;

					int startY = 70;

					// For other menus the steps net to y = 41 + 29i (41, 70, 99 and so on); menus
					// 5 and 6 get y = 78 + 21i.
					startY += 21 * i;
					if (this.menuType != 5 && this.menuType != 6) {
						startY -= 10;
						startY -=  9;
						startY += 8 * (i - 1);
						startY -= 2;
					} else {
						startY -=  9;
						startY +=  24;
						startY -= 15;
						startY +=  8;
					}
					this.addRegion(startX, startY, 190, 27, 53);
					this.menuShown = true;
					this.showMenuButtons();
				}
			}
		}
		this.handleTouch(TouchHandler.touchX, TouchHandler.touchY);
		if (!GameCanvas.inputBlocked) {
			final int found = this.findRegion(TouchHandler.touchX, TouchHandler.touchY);
			// Only a row different from the current one is applied; frameCount is reset with it,
			// and no scroll offset is added.
			if (found >= 0 && found != GameCanvas.menuIndex) {
				GameCanvas.menuIndex = found;
				GameCanvas.frameCount = 0;
				clearTouch();
			}
		}
		this.checkSoftKeyText();
	}

	private void handleMode9Idle() {
		// For the first 82 frames the screen button is off, so touches do nothing; after that a
		// full-screen held button appears.
		if (GameCanvas.frameCount <= 82) {
			if (isActive(5)) {
				deactivate(5);
			}
		} else if (!isActive(5)) {
			setButtonFlag(5, 0, 0, 320, 240, false);
		}
		this.handleTouch(TouchHandler.touchX, TouchHandler.touchY);
	}

	private void enterMode5() {
		this.setSoftKeyFlags(false, false);
		this.updateSoftKeys();
		setKey(14, -6);
		setKey(15, -7);
	}

	/**
	 * cycleSelection needs touchState 1, so a type-1 button that fired and cleared the touch stops
	 * the cycle on that tick.
	 */
	private void handleMode5Idle() {
		this.handleTouch(TouchHandler.touchX, TouchHandler.touchY);
		this.checkSoftKeyText();
		cycleSelection();
	}

	private void enterMode6() {
		this.setSoftKeyFlags(false, false);
		this.updateSoftKeys();
		setKey(14, -6);
		setKey(15, -7);
		// A held button 108 by 31 along the bottom middle, from x 106 to 214.
		this.setButtonFlag(8, 106, 210, 108, 31, false);
	}

	private void handleMode6Idle() {
		this.handleTouch(TouchHandler.touchX, TouchHandler.touchY);
		this.checkSoftKeyText();
	}

	private void enterMode24() {
		this.setSoftKeyFlags(false, false);
		this.updateSoftKeys();
		setKey(14, -6);
		setKey(15, -7);
		// Same bottom-middle held button as mode 6.
		this.setButtonFlag(8, 106, 210, 108, 31, false);
	}

	private void handleMode24Idle() {
		this.handleTouch(TouchHandler.touchX, TouchHandler.touchY);
		this.checkSoftKeyText();
	}

	private void enterMode27() {
		this.setSoftKeyFlags(false, false);
		this.updateSoftKeys();
		setKey(14, -6);
		setKey(15, -7);
	}

	private void handleMode27Idle() {
		this.handleTouch(TouchHandler.touchX, TouchHandler.touchY);
		this.checkSoftKeyText();
	}

	private void enterMode4() {
		this.setSoftKeyFlags(false, false);
		this.updateSoftKeys();
		setKey(14, -6);
		setKey(15, -7);
		// Tap-type buttons at the left and right edges, 40 by 27 at y 34; 280 + 40 reaches the
		// right edge.
		this.setButtonDefault(4, 0, 34, 40, 27);
		this.setButtonDefault(6, 280, 34, 40, 27);
	}

	private void handleMode4Idle() {
		this.handleTouch(TouchHandler.touchX, TouchHandler.touchY);
		this.checkSoftKeyText();
	}

	private void enterMode21() {
		// Both soft keys start shown; checkSoftKeyText hides either one whose label is empty.
		this.setSoftKeyFlags(true, true);
		this.updateSoftKeys();
		setKey(14, -6);
		setKey(15, -7);
	}

	private void handleMode21Idle() {
		this.handleTouch(TouchHandler.touchX, TouchHandler.touchY);
		this.checkSoftKeyText();
	}

	private void enterMode12() {
		this.setSoftKeyFlags(false, false);
		this.updateSoftKeys();
		setKey(14, -6);
		setKey(15, -7);
	}

	private void handleMode12Idle() {
		this.handleTouch(TouchHandler.touchX, TouchHandler.touchY);
		this.checkSoftKeyText();
	}

	private void enterMode23() {
		this.setSoftKeyFlags(true, true);
		this.updateSoftKeys();
		setKey(14, -6);
		setKey(15, -7);
	}

	private void handleMode23Idle() {
		this.handleTouch(TouchHandler.touchX, TouchHandler.touchY);
		this.checkSoftKeyText();
	}

	private void enterMode15() {
		this.setSoftKeyFlags(true, true);
		this.updateSoftKeys();
		setKey(14, -6);
		setKey(15, -7);
	}

	private void handleMode15Idle() {
		this.handleTouch(TouchHandler.touchX, TouchHandler.touchY);
		this.checkSoftKeyText();
	}

	/**
	 * Starts with -1 previous values and an empty list of regions sized 100 by 5. The display is
	 * stored in the static used by the static key helpers.
	 */
	private TouchHandler(final GameCanvas display) {
		this.prevMode = -1;
		this.prevSlot = -1;
		this.prevCursor = -1;
		this.changed = true;
		this.pressedFlags = new boolean[16];
		this.menuType = -1;
		this.initDone = false;
		this.regions = new int[500];
		this.itemCount = -1;
		this.noMoveIndex = -1;
		this.skipIndex = -1;
		TouchHandler.game = display;
	}

	/**
	 * Only the first call's display is kept; later arguments are ignored.
	 */
	public static TouchHandler getInstance(final GameCanvas display) {
		if (TouchHandler.instance == null) {
			TouchHandler.instance = new TouchHandler(display);
		}
		return TouchHandler.instance;
	}

	static {
		TouchHandler.touchX = -9999;
		TouchHandler.touchY = -9999;
		TouchHandler.touchState = -1;
		TouchHandler.compact = false;
		// 19 rows, all off, with type 0 and bounds of -1. Rows 12 and 13 repeat the keys of rows 1
		// and 3, rows 14 and 15 are the soft keys, and row 16 has key -1.
		TouchHandler.buttons = new int[][] { { -1, -1, -1, -1, 48, 0, 0 }, { -1, -1, -1, -1, 49, 0, 0 },
				{ -1, -1, -1, -1, 50, 0, 0 }, { -1, -1, -1, -1, 51, 0, 0 }, { -1, -1, -1, -1, 52, 0, 0 },
				{ -1, -1, -1, -1, 53, 0, 0 }, { -1, -1, -1, -1, 54, 0, 0 }, { -1, -1, -1, -1, 55, 0, 0 },
				{ -1, -1, -1, -1, 56, 0, 0 }, { -1, -1, -1, -1, 57, 0, 0 }, { -1, -1, -1, -1, 35, 0, 0 },
				{ -1, -1, -1, -1, 42, 0, 0 }, { -1, -1, -1, -1, 49, 0, 0 }, { -1, -1, -1, -1, 51, 0, 0 },
				{ -1, -1, -1, -1, 6, 0, 0 }, { -1, -1, -1, -1, 7, 0, 0 }, { -1, -1, -1, -1, -1, 0, 0 },
				{ -1, -1, -1, -1, 17, 0, 0 }, { -1, -1, -1, -1, 18, 0, 0 } };
	}
}
