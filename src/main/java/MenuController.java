/**
 * Turns touch input into the key events the game already handles. pressAt, selectAt and hoverAt
 * store a touch point and mode in static fields, and update routes that point against on-screen
 * keys and menu item rectangles. The on-screen keys are rows of the shared static keyTable, and
 * the menu items are rectangles in the items array. Whenever GameCanvas.gameState changes, every
 * key is hidden and that state's case places its own keys. A hit becomes host.keyPressed or
 * host.keyReleased calls, and a tap queues a release that the next update sends. There is one
 * instance, created through getInstance.
 */
final class MenuController {
   /**
    * Overlay flags, shared by all five fields below, set when a state's screen is entered and
    * cleared on entering state 2; selectAt ignores the three side buttons while any of them is
    * set.
    */
   private static boolean optionsShown = false;
   private static boolean confirmShown = false;
   private static boolean helpShown = false;
   private static boolean exitShown = false;
   private static boolean loadingShown = false;
   /**
    * Last gameState seen by update; starting at -1 makes the first update count as a state change
    * and lay out the keys.
    */
   private int state = -1;
   /**
    * Any value other than -1 here or in pendingFireKey makes the next update treat the screen as
    * changed, after which it is cleared back to -1.
    */
   private int pendingSoftKey = -1;
   private int pendingFireKey = -1;
   private boolean stateChanged = true;
   /**
    * One flag for each of the first 16 keyTable rows, set by queueKey after a synthetic press so
    * that the next update sends the matching keyReleased.
    */
   private boolean[] keyHeld = new boolean[16];
   /**
    * Decremented on each update without a state change; touches are only routed while it is below
    * zero. resetTouch puts it at -1, and state 16 sets it to 12 to hold off routing.
    */
   private int stateTimer = 0;
   private boolean initialized = false;
   private int itemCount;
   /**
    * Five ints per item, which is room for the 100 items addItem accepts.
    */
   private int[] items = new int[500];
   /**
    * Item under the last press or drag, or -1 after resetItems; a release only fires an item when
    * it lands on this same item.
    */
   private int focusedItem;
   private boolean paused = false;
   /**
    * Whether soft key rows 14 (left) and 15 (right) should be shown; refreshLabels applies these
    * flags to keyTable.
    */
   private boolean leftLabel = false;
   private boolean rightLabel = false;
   private boolean altLayout = false;
   public static boolean compactLayout = false;
   private boolean cornerKeysShown = false;
   /**
    * Menu id the current item layout was built for; -1 forces the next menu update to rebuild it.
    */
   private int menuType = -1;
   private int menuSize = -1;
   /**
    * Positions within menuItems of entries 28 and 155 when they are left out of the list, used to
    * turn a visible row back into a full menu index; -1 when not found.
    */
   private int entry28Index = -1;
   private int entry155Index = -1;
   /**
    * Key code currently given to the action button in row 12.
    */
   private int actionKey = 0;
   private static GameCanvas host;
   private static MenuController instance;
   /**
    * Latest touch point; -9999 lies outside every key and item rectangle, so a cleared point hits
    * nothing.
    */
   public static int touchX = -9999;
   public static int touchY = -9999;
   /**
    * -1 means no touch is pending, 0 is set by hoverAt, 1 by selectAt (a release), and 2 by
    * pressAt (a drag).
    */
   public static int touchMode = -1;
   // Each row: x, y, width, height, key code, visibility (0 hidden, 1 shown, 2 pressed), behaviour
   private static int[][] keyTable = new int[][]{{-1, -1, -1, -1, 48, 0, 0}, {-1, -1, -1, -1, 49, 0, 0}, {-1, -1, -1, -1, 50, 0, 0}, {-1, -1, -1, -1, 51, 0, 0}, {-1, -1, -1, -1, 52, 0, 0}, {-1, -1, -1, -1, 53, 0, 0}, {-1, -1, -1, -1, 54, 0, 0}, {-1, -1, -1, -1, 55, 0, 0}, {-1, -1, -1, -1, 56, 0, 0}, {-1, -1, -1, -1, 57, 0, 0}, {-1, -1, -1, -1, 35, 0, 0}, {-1, -1, -1, -1, 42, 0, 0}, {-1, -1, -1, -1, 49, 0, 0}, {-1, -1, -1, -1, 51, 0, 0}, {-1, -1, -1, -1, 6, 0, 0}, {-1, -1, -1, -1, 7, 0, 0}, {-1, -1, -1, -1, -1, 0, 0}, {-1, -1, -1, -1, 17, 0, 0}, {-1, -1, -1, -1, 18, 0, 0}};

   /**
    * Stores a drag in mode 2 and forwards it to TouchHandler; keyTable routing waits for the next
    * update.
    */
   final void pressAt(int x, int y) {
      int[] pair = newPair(x, y);
      touchX = pair[0];
      touchY = pair[1];
      touchMode = 2;
      TouchHandler.onDrag(touchX, touchY);
   }

   /**
    * Handles a release in mode 1. Besides forwarding it, this method acts at once on the list
    * scroll arrows and on the side buttons, without going through keyTable.
    */
   final void selectAt(int x, int y) {
      int[] pair = newPair(x, y);
      touchX = pair[0];
      touchY = pair[1];
      touchMode = 1;
      TouchHandler.onRelease(touchX, touchY);
      // In list menu 2, two 54x22 areas above and below the list step the selection; the bounds
      // keep it within 0..listItemCount-1. For example, with 5 items a tap on the lower arrow at
      // selection 4 does nothing.
      if(GameCanvas.menuId == 2) {
         if(GameCanvas.menuSelection > 0 && GameCanvas.isTouchInside(Layout.arrowX - 9, 28, 54, 22)) {
            GameCanvas.menuSelection--;
            GameCanvas.playSound(37, 1);
         } else if(GameCanvas.menuSelection < GameCanvas.listItemCount - 1 && GameCanvas.isTouchInside(Layout.arrowX - 9, Layout.arrowDownY, 54, 22)) {
            GameCanvas.menuSelection++;
            GameCanvas.playSound(37, 1);
         }
      }

      // Side buttons only react on menus 0 and 3 while no overlay or popup is up. The first opens
      // the popup, the second switches to state 6, and the third opens menu 7 at its first row.
      if(!loadingShown && !exitShown && !optionsShown && !helpShown && !confirmShown && !GameCanvas.popupVisible && (this.menuType == 0 || this.menuType == 3)) {
         if(GameCanvas.isTouchInside(Layout.sideButtonX, Layout.firstButtonY, 40, 40)) {
            GameCanvas.popupVisible = true;
            GameCanvas.popupRequested = true;
         } else if(GameCanvas.isTouchInside(Layout.sideButtonX, Layout.secondButtonY, 40, 40)) {
            GameCanvas.clearInput();
            GameCanvas.setState(6);
         } else if(GameCanvas.isTouchInside(Layout.sideButtonX, Layout.thirdButtonY, 40, 40)) {
            GameCanvas.clearInput();
            GameCanvas.menuSelection = 0;
            GameCanvas.menuId = 7;
         }
      }

   }

   /**
    * Stores the touch in mode 0 and forwards it to TouchHandler.onPress.
    */
   final void hoverAt(int x, int y) {
      int[] pair = newPair(x, y);
      touchX = pair[0];
      touchY = pair[1];
      touchMode = 0;
      TouchHandler.onPress(touchX, touchY);
   }

   // Approximate distance check against a fixed range of 80
   static boolean isWithinRange(int x, int y, int targetX, int targetY, int tolerance) {
      // The point (-1, -1) is treated as no point at all.
      if(x == -1 && y == -1) {
         return false;
      } else {
         int dx = Math.abs(x - targetX);
         int dy = Math.abs(y - targetY);
         int distance;
         if(dx == 0 && dy == 0) {
            distance = 0;
         } else {
            if(dx < 0) {
               dx = -dx;
            }

            if(dy < 0) {
               dy = -dy;
            }

            // Octagonal approximation of the length. For dx 60 and dy 40: min is 40, so 60 + 40 -
            // 20 - 10 + 5 = 75, which is within 80 (the true length is about 72).
            int min = dx > dy?dy:dx;
            distance = dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
         }

         if(distance <= 80) {
            return true;
         } else {
            return false;
         }
      }
   }

   private static int[] newPair(int x, int y) {
      return new int[]{x, y};
   }

   /**
    * Drops the current touch and sets stateTimer to -1 so routing stays enabled. Every key or item
    * hit calls this, so one touch fires only once.
    */
   private void resetTouch() {
      touchX = -9999;
      touchY = -9999;
      touchMode = -1;
      this.stateTimer = -1;
   }

   public final void update() {
      // Sends the releases queued during the previous update, so each synthetic press lasts
      // exactly one update; touchMode is cleared along with them.
      for(int index = 0; index < 16; ++index) {
         if(this.keyHeld[index]) {
            host.keyReleased(keyTable[index][4]);
            touchMode = -1;
            this.keyHeld[index] = false;
         }
      }

      boolean changed = false;
      int current;
      // A new gameState, or a pending soft or fire key, marks the screen as changed.
      if((current = GameCanvas.gameState) != this.state) {
         this.state = current;
         changed = true;
      }

      if(-1 != this.pendingSoftKey) {
         this.pendingSoftKey = -1;
         changed = true;
      }

      if(-1 != this.pendingFireKey) {
         this.pendingFireKey = -1;
         changed = true;
      }

      this.stateChanged = changed;
      // On a change, the touch, the items and both labels are cleared and all 19 keys are hidden;
      // each case below then shows only the keys its screen needs.
      if(this.stateChanged) {
         this.resetTouch();
         this.resetItems();
         this.setLabels(false, false);

         for(int index = 0; index < keyTable.length; ++index) {
            hideKey(index);
         }
      } else {
         --this.stateTimer;
      }

      // Each case does its setup once when stateChanged is set, then routes touches on every
      // update where stateTimer is below zero.
      switch(this.state) {
      case 2:
         // Entering the menu state clears the overlay flags and the layout record, so the block
         // below rebuilds the items. The soft key codes are set to -6 and -7.
         if(this.stateChanged) {
            this.initialized = false;
            GameCanvas.menuOffset = 0;
            this.setLabels(false, false);
            this.refreshLabels();
            setKeyCode(14, -6);
            setKeyCode(15, -7);
            this.menuType = -1;
            this.menuSize = -1;
            this.entry28Index = -1;
            this.resetItems();
            optionsShown = false;
            confirmShown = false;
            helpShown = false;
            exitShown = false;
            loadingShown = false;
            this.refreshLabels();
         }

         if(this.stateTimer < 0) {
            // The list menu (type 2) gets the four corner keys; other menus hide them if they were
            // shown before.
            if(this.menuType == 2) {
               this.cornerKeysShown = true;
               this.showCornerKeys();
            } else if(this.cornerKeysShown) {
               hideKey(1);
               hideKey(3);
               hideKey(7);
               hideKey(9);
            }

            // Items are rebuilt only when the menu id differs from the one they were laid out for.
            if(this.menuType < 0 || this.menuType != GameCanvas.menuId) {
               this.resetItems();
               this.menuType = GameCanvas.menuId;
               // The list uses listItemCount, while other menus use their menuItems length. Menus
               // 0 and 3 count three fewer rows.
               this.menuSize = this.menuType == 2?GameCanvas.listItemCount:GameCanvas.menuItems[this.menuType].length;
               this.menuSize -= this.menuType != 0 && this.menuType != 3?0:3;
               // Records where entries 28 and 155 sit when they will be left out; the scan stops
               // at entry 155.
               if((this.menuType == 0 || this.menuType == 3) && (!TouchHandler.isFeatureSupported() || !GameCanvas.optionalEntryEnabled)) {
                  for(int index = 0; index < this.menuSize; ++index) {
                     if(!TouchHandler.isFeatureSupported() && GameCanvas.menuItems[this.menuType][index] == 28) {
                        this.entry28Index = index;
                     }

                     if(!GameCanvas.optionalEntryEnabled && GameCanvas.menuItems[this.menuType][index] == 155) {
                        this.entry155Index = index;
                        break;
                     }
                  }
               }

               // Centres the block around y 95. With 4 rows, top is 95 - 52 + 25 = 68; menu 0 with
               // the optional entry enabled and the feature supported then gets +10 +10, giving
               // 88.
               int top = 95 - this.menuSize * 26 / 2 + 15 + 10;
               if(this.menuType == 2) {
                  top += 10;
               }

               if(this.menuType == 3) {
                  --top;
               }

               if((this.menuType == 3 || this.menuType == 0) && GameCanvas.optionalEntryEnabled) {
                  top += 10;
               }

               if(this.menuType == 3 || this.menuType == 0) {
                  if(TouchHandler.isFeatureSupported()) {
                     top += 10;
                  } else {
                     top += 17;
                  }
               }

               int itemWidth = Layout.menuItemWidth;
               int left = (400 - itemWidth) / 2;
               new StringBuffer().append("s_iMenuSize........:").append(this.menuSize);
               if(this.menuSize > 0) {
                  if(this.menuType == 2) {
                     // Shows 1 row in listMode 1, otherwise up to 3, on a 38 px step centred in a
                     // three-row band. Two rows start at 52 + 19 = 71; listMode 1 starts at 52 +
                     // 38 - 20 = 70.
                     int visible = GameCanvas.listMode == 1?1:3 <= GameCanvas.listItemCount?3:GameCanvas.listItemCount;
                     if(GameCanvas.listMode == 1) {
                        this.layoutItems(visible, Layout.screenWidth / 2 - 150, 52 + 38 * (3 - visible) / 2 - 20, 300, 34, 0, 38, 53);
                     } else {
                        this.layoutItems(visible, Layout.screenWidth / 2 - 150, 52 + 38 * (3 - visible) / 2, 300, 34, 0, 38, 53);
                     }
                  } else {
                     // Each entry left out of the list takes one row off the layout.
                     if((this.menuType == 5 || this.menuType == 6) && GameCanvas.hideLastEntry) {
                        --this.menuSize;
                     }

                     // When progress holds any 9 or 4, menu 0 lays out one row fewer, and the hit
                     // index below is shifted up by one to match.
                     if(GameCanvas.menuId == 0 && (GameCanvas.countOf(GameCanvas.progress, 9) > 0 || GameCanvas.countOf(GameCanvas.progress, 4) > 0)) {
                        --this.menuSize;
                     }

                     if(this.menuType == 3 || this.menuType == 0) {
                        if(!TouchHandler.isFeatureSupported()) {
                           --this.menuSize;
                        }

                        if(!GameCanvas.optionalEntryEnabled) {
                           --this.menuSize;
                        }
                     }

                     // Rows are 20 px tall on a 26 px step, starting 10 px above top.
                     this.layoutItems(this.menuSize, left, top - 10, itemWidth, 20, 0, 26, 53);
                  }
               }
            }

            // Keys are routed before items, and an open popup blocks item hits.
            this.routeTouch(touchX, touchY);
            int hit;
            // itemAt also returns hits on press and drag, so a press already moves the selection;
            // resetTouch then clears the point.
            if(!GameCanvas.popupVisible && (hit = this.itemAt(touchX, touchY)) >= 0) {
               if(GameCanvas.menuId == 0 && (GameCanvas.countOf(GameCanvas.progress, 9) > 0 || GameCanvas.countOf(GameCanvas.progress, 4) > 0)) {
                  ++hit;
               }

               // Skip entries hidden from the list so the index matches the full menu
               if(this.menuType == 0 || this.menuType == 3) {
                  if(!TouchHandler.isFeatureSupported() && (GameCanvas.menuItems[this.menuType][hit] == 28 || GameCanvas.menuItems[this.menuType][hit] == 91 || GameCanvas.menuItems[this.menuType][hit] == 92)) {
                     ++hit;
                     if(!GameCanvas.optionalEntryEnabled && GameCanvas.menuItems[this.menuType][hit] == 155) {
                        ++hit;
                     }

                     hit %= GameCanvas.menuItems[this.menuType].length;
                  } else if(!GameCanvas.optionalEntryEnabled && GameCanvas.menuItems[this.menuType][hit] == 155) {
                     ++hit;
                     if(this.entry28Index > 0) {
                        ++hit;
                     }

                     hit %= GameCanvas.menuItems[this.menuType].length;
                  } else if(this.entry155Index > 0 && hit > this.entry155Index) {
                     ++hit;
                     if(this.entry28Index > 0) {
                        ++hit;
                     }

                     hit %= GameCanvas.menuItems[this.menuType].length;
                  } else if(this.entry28Index > 0 && hit > this.entry28Index) {
                     ++hit;
                     hit %= GameCanvas.menuItems[this.menuType].length;
                  }
               }

               // menuOffset is added to turn the row index into the menuSelection value.
               GameCanvas.menuSelection = hit + GameCanvas.menuOffset;
               this.resetTouch();
            }

            // Keeps the soft keys in step with the current soft key texts.
            this.syncLabels();
            break;
         }
      // States with no touch handling leave every key hidden.
      case 3:
      case 10:
      case 11:
      case 13:
      case 17:
      case 18:
      case 20:
      case 23:
      case 24:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      default:
         break;
      // Soft keys only, with codes -6 and -7.
      case 4:
         if(this.stateChanged) {
            this.initialized = false;
            this.setLabels(false, false);
            this.refreshLabels();
            setKeyCode(14, -6);
            setKeyCode(15, -7);
            this.refreshLabels();
         }

         if(this.stateTimer < 0) {
            this.routeTouch(touchX, touchY);
            this.syncLabels();
         }
         break;
      // The page arrows are shown as rows 4 and 6 at the same rectangles handleSideKeys tests, and
      // help is marked as shown.
      case 5:
         if(this.stateChanged) {
            this.initialized = false;
            this.setLabels(false, false);
            this.refreshLabels();
            setKeyCode(14, -6);
            setKeyCode(15, -7);
            showKey(4, 136, Layout.pageArrowY, 40, 35, 0);
            showKey(6, 227, Layout.pageArrowY, 40, 35, 0);
            helpShown = true;
            this.refreshLabels();
         }

         if(this.stateTimer < 0) {
            this.routeTouch(touchX, touchY);
            this.syncLabels();
            handleSideKeys();
         }
         break;
      // A single confirm key in row 8, plus the soft keys; the confirm overlay flag is set.
      case 6:
         if(this.stateChanged) {
            this.initialized = false;
            this.setLabels(false, false);
            this.refreshLabels();
            setKeyCode(14, -6);
            setKeyCode(15, -7);
            showKey(8, 177, 150, 45, 40, 0);
            confirmShown = true;
            this.refreshLabels();
         }

         if(this.stateTimer < 0) {
            this.routeTouch(touchX, touchY);
            this.syncLabels();
         }
         break;
      // Only the right soft key, with code -7. Each update forces the right label on while
      // exitShown holds.
      case 7:
         if(this.stateChanged) {
            this.initialized = false;
            this.setLabels(false, true);
            this.refreshLabels();
            setKeyCode(15, -7);
            exitShown = true;
            this.refreshLabels();
         }

         if(this.stateTimer < 0) {
            if(exitShown) {
               this.rightLabel = true;
               this.leftLabel = false;
            }

            this.setLabels(this.leftLabel, this.rightLabel);
            this.refreshLabels();
            this.routeTouch(touchX, touchY);
            handleSideKeys();
         }
         break;
      // Gameplay controls. Unless levelIndex is 7, rows 2, 4, 6 and 8 form a cross on a 42 px grid
      // (x 0, 42, 84 and y 70, 110, 150), and rows 1, 3, 7 and 9 fill the corners unless
      // levelTypes is 2. Row 12 is the action button and row 5 sits beside it.
      case 8:
         if(this.stateChanged) {
            this.initialized = false;
            this.setLabels(false, true);
            this.refreshLabels();
            setKeyCode(14, -6);
            setKeyCode(15, -7);
            if(GameCanvas.levelIndex != 7) {
               if(GameCanvas.levelTypes[GameCanvas.levelIndex] != 2) {
                  showKey(1, 0, 70, 42, 40, 0);
                  showKey(3, 84, 70, 42, 40, 0);
                  showKey(9, 84, 150, 42, 40, 0);
                  showKey(7, 0, 150, 42, 40, 0);
               }

               showKey(4, 0, 110, 42, 40, 0);
               showKey(6, 84, 110, 42, 40, 0);
               showKey(8, 42, 150, 42, 40, 0);
               showKey(2, 42, 70, 42, 40, 0);
               showKey(12, 340, 70, 60, 60, 0);
               setKeyCode(12, 50);
               showKey(5, 280, 128, 60, 60, 0);
            }

            if(GameCanvas.levelTypes[GameCanvas.levelIndex] != 2) {
               // A 100x47 item at the top-left corner carrying key code 42; it is left out when
               // levelTypes is 2.
               this.addItem(0, 0, 100, 47, 42);
            }

            optionsShown = true;
            confirmShown = false;
            helpShown = false;
            this.refreshLabels();
         }

         if(this.stateTimer < 0) {
            // Shows the right soft key while controls are active on a level whose type is not 2,
            // and the left one otherwise.
            if(GameCanvas.controlsActive && GameCanvas.levelTypes[GameCanvas.levelIndex] != 2) {
               this.rightLabel = true;
               this.leftLabel = false;
            } else {
               this.rightLabel = false;
               this.leftLabel = true;
            }

            this.setLabels(this.leftLabel, this.rightLabel);
            this.refreshLabels();
            // Both soft keys are moved to fixed spots on every update, overriding refreshLabels'
            // compact placement.
            setKeyRect(14, 360, 0, 40, 40);
            setKeyRect(15, 308, 165, 92, 25);
            int previousKey;
            // Picks the action key code (49, 50 or 51) from the control scheme, the level type and
            // player.action, and writes it into row 12.
            if(!GameCanvas.player.altControls) {
               if(GameCanvas.levelTypes[GameCanvas.levelIndex] == 2) {
                  this.actionKey = 50;
               } else {
                  this.actionKey = 51;
                  if(GameCanvas.player.action == 5 || GameCanvas.player.action == 4 || GameCanvas.player.action == 71) {
                     this.actionKey = 49;
                  }
               }

               previousKey = getKeyCode(12);
               setKeyCode(12, this.actionKey);
            } else {
               this.actionKey = 49;
               if(GameCanvas.player.action == 5 || GameCanvas.player.action == 4 || GameCanvas.player.action == 157 || GameCanvas.player.action == 71) {
                  this.actionKey = 51;
               }

               previousKey = getKeyCode(12);
               setKeyCode(12, this.actionKey);
            }

            // When the code changes, applyControlMode gets a value chosen by the previous code.
            // For example, a switch from 51 to 49 calls applyControlMode(8).
            if(previousKey != this.actionKey) {
               if(previousKey == 49) {
                  GameCanvas.applyControlMode(2);
               } else if(previousKey == 51) {
                  GameCanvas.applyControlMode(8);
               } else if(previousKey == 50) {
                  GameCanvas.applyControlMode(16388);
               }
            }

            // Key 5 is hidden while controls are active and skipping is allowed, and it is shown
            // again otherwise, except on level 7.
            if(GameCanvas.controlsActive && GameCanvas.canSkip()) {
               hideKey(5);
            } else if(GameCanvas.levelIndex != 7 && !isKeyVisible(5)) {
               showKey(5, 280, 128, 60, 60, 0);
            }

            this.routeTouch(touchX, touchY);
            // Only itemAt's side effects matter here: focusing an item, and pressing the focused
            // one on release.
            this.itemAt(touchX, touchY);
         }
         break;
      // Loading screen: key 5 stays hidden until idleTicks passes 88, then covers the whole
      // screen.
      case 9:
         if(this.stateChanged) {
            this.initialized = false;
            loadingShown = true;
            this.refreshLabels();
         }

         if(this.stateTimer < 0) {
            if(GameCanvas.idleTicks <= 88) {
               if(isKeyVisible(5)) {
                  hideKey(5);
               }
            } else if(!isKeyVisible(5)) {
               this.showFixedKey(5, 0, 0, ScreenSize.width, ScreenSize.height, false);
            }

            this.routeTouch(touchX, touchY);
         }
         break;
      // Soft keys only, with codes -6 and -7.
      case 12:
         if(this.stateChanged) {
            this.initialized = false;
            this.setLabels(false, false);
            this.refreshLabels();
            setKeyCode(14, -6);
            setKeyCode(15, -7);
            this.refreshLabels();
         }

         if(this.stateTimer < 0) {
            this.routeTouch(touchX, touchY);
            this.syncLabels();
         }
         break;
      // Menu variant whose items come from refreshMenu; resetting menuType and menuSize forces
      // refreshMenu to rebuild them.
      case 14:
         if(this.stateChanged) {
            this.initialized = false;
            this.setLabels(false, false);
            this.refreshLabels();
            setKeyCode(14, -6);
            setKeyCode(15, -7);
            this.menuType = -1;
            this.menuSize = -1;
            this.resetItems();
            this.refreshLabels();
         }

         if(this.stateTimer < 0) {
            this.refreshMenu();
         }
         break;
      // Both soft keys are shown.
      case 15:
         if(this.stateChanged) {
            this.initialized = false;
            this.setLabels(true, true);
            this.refreshLabels();
            setKeyCode(14, -6);
            setKeyCode(15, -7);
            this.refreshLabels();
         }

         if(this.stateTimer < 0) {
            this.routeTouch(touchX, touchY);
            this.syncLabels();
         }
         break;
      // Shows a full-screen key 5 but sets stateTimer to 12. The timer is then decremented to 0
      // and on to -1, so routing resumes 13 updates later.
      case 16:
         if(this.stateChanged) {
            this.initialized = false;
            this.stateTimer = 12;
            this.showFixedKey(5, 0, 0, ScreenSize.width, ScreenSize.height, false);
            loadingShown = true;
            this.refreshLabels();
         }

         if(this.stateTimer < 0) {
            this.routeTouch(touchX, touchY);
         }
         break;
      // resultLayout 1 uses keys 8, 2 and 5; any other layout uses the two soft keys.
      case 19:
         if(this.stateChanged) {
            this.initialized = false;
            if(GameCanvas.resultLayout == 1) {
               showKey(8, 200, 65, 60, 60, 0);
               showKey(2, 140, 65, 60, 60, 0);
               showKey(5, 350, 70, 50, 50, 0);
            } else {
               this.setLabels(true, true);
               this.refreshLabels();
               setKeyCode(14, -6);
               setKeyCode(15, -7);
            }

            this.refreshLabels();
         }

         if(this.stateTimer < 0) {
            this.routeTouch(touchX, touchY);
            this.syncLabels();
         }
         break;
      // Both soft keys are shown, with codes -6 and -7.
      case 21:
         if(this.stateChanged) {
            this.initialized = false;
            this.setLabels(true, true);
            this.refreshLabels();
            setKeyCode(14, -6);
            setKeyCode(15, -7);
            this.refreshLabels();
         }

         if(this.stateTimer < 0) {
            this.routeTouch(touchX, touchY);
            this.syncLabels();
         }
         break;
      // A confirm key in row 8 with only the left label; sets the confirm overlay flag.
      case 22:
         if(this.stateChanged) {
            this.initialized = false;
            this.setLabels(true, false);
            this.refreshLabels();
            setKeyCode(14, -6);
            setKeyCode(15, -7);
            showKey(8, 177, 150, 45, 40, 0);
            confirmShown = true;
            this.refreshLabels();
         }

         if(this.stateTimer < 0) {
            this.routeTouch(touchX, touchY);
            this.syncLabels();
         }
         break;
      // Only the left soft code is set and exitShown is cleared. The page arrows work through
      // handleSideKeys' own rectangles, without keyTable rows.
      case 25:
         if(this.stateChanged) {
            this.initialized = false;
            this.setLabels(false, false);
            this.refreshLabels();
            setKeyCode(14, -6);
            exitShown = false;
            this.refreshLabels();
         }

         if(this.stateTimer < 0) {
            this.routeTouch(touchX, touchY);
            this.syncLabels();
            handleSideKeys();
         }
         break;
      case 31:
         if(this.stateChanged) {
            this.initialized = false;
            this.setLabels(false, false);
            this.refreshLabels();
            setKeyCode(14, -6);
            setKeyCode(15, -7);
            // arrowLayout 0, 1 and 4 show left and right keys, 2 shows up and down, and 3 shows
            // all four.
            switch(GameCanvas.arrowLayout) {
            case 0:
            case 1:
            case 4:
               showKey(4, 0, 65, 40, 60, 0);
               showKey(6, 360, 65, 40, 60, 0);
               break;
            case 2:
            case 3:
               if(GameCanvas.arrowLayout == 3) {
                  showKey(4, 0, 65, 40, 60, 0);
                  showKey(6, 360, 65, 40, 60, 0);
               }

               showKey(2, 170, 28, 60, 40, 0);
               showKey(8, 170, 120, 60, 40, 0);
            }

            this.refreshLabels();
         }

         // The corner keys are re-shown on every routed update.
         if(this.stateTimer < 0) {
            this.cornerKeysShown = true;
            this.showCornerKeys();
            this.routeTouch(touchX, touchY);
            this.syncLabels();
         }
         break;
      }

   }

   /**
    * Marks the first of rows 0-15 carrying this code. Code 49 sits in rows 1 and 12, so it is
    * recorded on row 1; the release sends the same code either way.
    */
   private void queueKey(int code) {
      for(int index = 0; index < 16; ++index) {
         if(keyTable[index][4] == code) {
            this.keyHeld[index] = true;
            return;
         }
      }

   }

   /**
    * A row counts as visible when it is shown (1) or pressed (2).
    */
   private static boolean isKeyVisible(int index) {
      if(keyTable[index][5] > 0) {
         return true;
      }

      return false;
   }

   private static void hideKey(int index) {
      keyTable[index][5] = 0;
   }

   /**
    * Places a row and marks it shown, which also clears any pressed state.
    */
   private static void showKey(int index, int x, int y, int width, int height, int behaviour) {
      keyTable[index][0] = x;
      keyTable[index][1] = y;
      keyTable[index][2] = width;
      keyTable[index][3] = height;
      keyTable[index][5] = 1;
      keyTable[index][6] = behaviour;
   }

   /**
    * Shows a row with behaviour 1, which fires on release.
    */
   private void showPlainKey(int index, int x, int y, int width, int height) {
      showKey(index, x, y, width, height, 1);
   }

   private void showFixedKey(int index, int x, int y, int width, int height, boolean tap) {
      showKey(5, 0, 0, width, height, 0);
   }

   /**
    * Both edges are inclusive, so a key 42 px wide at x 0 covers x 0 through 42.
    */
   private static boolean hitKey(int index, int x, int y) {
      if(x >= keyTable[index][0] && x <= keyTable[index][0] + keyTable[index][2] && y >= keyTable[index][1] && y <= keyTable[index][1] + keyTable[index][3]) {
         return true;
      }

      return false;
   }

   /**
    * Handles a release only. The left arrow decrements the selection and the right one increments
    * it, wrapping at both ends; for example, with pageCount 3 the left arrow at 0 gives 2.
    * Handling the touch sets touchMode to -1.
    */
   private static void handleSideKeys() {
      if(GameCanvas.isTouchInside(136, Layout.pageArrowY, 40, 35) && touchMode == 1) {
         if(--GameCanvas.menuSelection < 0) {
            GameCanvas.menuSelection = GameCanvas.pageCount - 1;
         }

         GameCanvas.playSound(37, 1);
      } else {
         if(!GameCanvas.isTouchInside(227, Layout.pageArrowY, 40, 35) || touchMode != 1) {
            return;
         }

         if(++GameCanvas.menuSelection >= GameCanvas.pageCount) {
            GameCanvas.menuSelection = 0;
         }

         GameCanvas.playSound(37, 1);
      }

      touchMode = -1;
   }

   /**
    * Does nothing without a pending touch; otherwise every visible row is tested against the point
    * according to its behaviour.
    */
   private void routeTouch(int x, int y) {
      if(touchMode == -1) {
         return;
      }

      for(int index = 0; index < keyTable.length; ++index) {
         int behaviour = keyTable[index][6];
         if(isKeyVisible(index)) {
            switch(behaviour) {
            // Hold key: a press or drag inside sends keyPressed once, moving the row from 1 to 2.
            // A release inside sends keyReleased and consumes the touch. Leaving the row while it
            // is pressed sends keyReleased.
            case 0:
               if(!hitKey(index, x, y)) {
                  if(keyTable[index][5] == 2) {
                     host.keyReleased(keyTable[index][4]);
                  }
                  keyTable[index][5] = 1;
                  break;
               }
               if(touchMode == 1) {
                  host.keyReleased(keyTable[index % 16][4]);
                  touchMode = -1;
                  keyTable[index][5] = 1;
                  this.resetTouch();
                  break;
               }
               if(touchMode != 2 && touchMode != 0) {
                  break;
               }
               if(keyTable[index][5] != 2) {
                  host.keyPressed(keyTable[index % 16][4]);
               }
               keyTable[index][5] = 2;
               break;
            // Tap key: a press or drag only highlights the row. A release inside sends keyPressed,
            // consumes the touch and queues the release for the next update.
            case 1:
               if(!hitKey(index, x, y)) {
                  keyTable[index][5] = 1;
                  break;
               }
               if(touchMode == 1) {
                  host.keyPressed(keyTable[index][4]);
                  this.resetTouch();
                  keyTable[index][5] = 1;
                  this.queueKey(keyTable[index][4]);
                  break;
               }
               if(touchMode != 2 && touchMode != 0) {
                  break;
               }
               keyTable[index][5] = 2;
               break;
            // Fires on a drag inside. Because resetTouch clears touchMode, the row stays at 1
            // afterwards instead of showing as pressed.
            case 2:
               if(!hitKey(index, x, y)) {
                  keyTable[index][5] = 1;
                  break;
               }
               if(touchMode == 2) {
                  host.keyPressed(keyTable[index][4]);
                  this.resetTouch();
                  this.queueKey(keyTable[index][4]);
                  keyTable[index][5] = 1;
               }
               if(touchMode != 2 && touchMode != 0) {
                  break;
               }
               keyTable[index][5] = 2;
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * True only while the row is in the pressed state.
    */
   public static boolean isKeyDown(int index) {
      if(keyTable[index][5] == 2) {
         return true;
      }

      return false;
   }

   /**
    * True when the row is shown or pressed.
    */
   public static boolean isKeyActive(int index) {
      if(keyTable[index][5] != 0) {
         return true;
      }

      return false;
   }

   /**
    * Moves a row without changing its visibility, code or behaviour.
    */
   private static void setKeyRect(int index, int x, int y, int width, int height) {
      keyTable[index][0] = x;
      keyTable[index][1] = y;
      keyTable[index][2] = width;
      keyTable[index][3] = height;
   }

   private static void setKeyCode(int index, int code) {
      keyTable[index][4] = code;
   }

   private static int getKeyCode(int index) {
      return keyTable[12][4];
   }

   private void resetItems() {
      this.itemCount = 0;
      this.focusedItem = -1;
   }

   /**
    * Stacks count rows downward from startY, stepY apart. It focuses the first row, so a release
    * on row 0 fires even without an earlier press.
    */
   private void layoutItems(int count, int startX, int startY, int itemWidth, int itemHeight, int stepX, int stepY, int keyCode) {
      int x = startX;
      int y = startY;

      for(int index = 0; index < count; ++index) {
         this.addItem(x, y, itemWidth, itemHeight, 53);
         y += stepY;
      }

      this.focusedItem = 0;
   }

   // Items are stored as consecutive groups of x, y, width, height, key code
   private void addItem(int x, int y, int w, int h, int keyCode) {
      // Items past the hundredth are dropped.
      if(this.itemCount < 100) {
         int base = this.itemCount * 5;
         this.items[base] = x;
         this.items[base + 1] = y;
         this.items[base + 2] = w;
         this.items[base + 3] = h;
         this.items[base + 4] = keyCode;
         ++this.itemCount;
      }
   }

   /**
    * Returns the first item in insertion order containing the point, with the right and bottom
    * edges exclusive, or -1 when there is no touch or no match.
    */
   private int itemAt(int x, int y) {
      if(touchMode == -1) {
         return -1;
      } else {
         int found = -1;
         int pos = 0;

         for(int idx = 0; idx < this.itemCount; ++idx) {
            int ix = this.items[pos];
            int iy = this.items[pos + 1];
            int iw = this.items[pos + 2];
            int ih = this.items[pos + 3];
            pos += 5;
            if(x >= ix && y >= iy && x < ix + iw && y < iy + ih) {
               found = idx;
               break;
            }
         }

         if(found >= 0) {
            // A press or drag focuses the item; a release fires only on the focused item.
            switch(touchMode) {
            case 0:
            case 2:
               this.focusedItem = found;
               break;
            case 1:
               // A match of the index text inside disabledEntries blocks the item, clears the
               // string and reports no hit.
               if(GameCanvas.disabledEntries.indexOf((new StringBuffer()).append(found).append("").toString()) != -1) {
                  GameCanvas.disabledEntries = "";
                  return -1;
               }

               if(this.focusedItem == found) {
                  // The key is not sent while menuSelection equals lockedSelection.
                  if(GameCanvas.menuSelection != GameCanvas.lockedSelection) {
                     host.keyPressed(this.items[found * 5 + 4]);
                     this.queueKey(this.items[found * 5 + 4]);
                  }
                  break;
               }

               // A release on an item other than the focused one drops the touch.
               this.resetTouch();
               break;
            default:
               break;
            }
         }

         // The index is also returned for presses and drags, so callers can move the selection
         // early.
         return found;
      }
   }

   /**
    * Left soft row 14 goes to (0,165), or to (154,75) in compactLayout. Right row 15 goes to
    * (308,165), or to (154,107).
    */
   private void refreshLabels() {
      if(!this.altLayout) {
         if(this.leftLabel) {
            if(compactLayout) {
               showPlainKey(14, 154, 75, 92, 25);
            } else {
               showPlainKey(14, 0, 165, 92, 25);
            }
         } else {
            hideKey(14);
         }
      } else if(this.leftLabel) {
         showPlainKey(14, 360, 0, 40, 40);
      } else {
         hideKey(14);
         this.altLayout = false;
      }

      if(this.rightLabel) {
         if(compactLayout) {
            showPlainKey(15, 154, 107, 92, 25);
         } else {
            showPlainKey(15, 308, 165, 92, 25);
         }
      } else {
         hideKey(15);
      }

   }

   private void setLabels(boolean left, boolean right) {
      this.leftLabel = left;
      this.rightLabel = right;
   }

   /**
    * Four 50 px keys in the screen corners (rows 1, 3, 7, 9), shown only once cornerKeysShown is
    * set.
    */
   private void showCornerKeys() {
      if(this.cornerKeysShown) {
         showPlainKey(1, 0, 0, 50, 50);
         showPlainKey(3, 350, 0, 50, 50);
         showPlainKey(7, 0, 115, 50, 50);
         showPlainKey(9, 350, 115, 50, 50);
      }

   }

   /**
    * Re-places the soft keys only when a label appears or disappears, not on every update.
    */
   private void syncLabels() {
      boolean hasLeft = GameCanvas.leftSoftText != null && GameCanvas.leftSoftText != "";
      boolean hasRight = GameCanvas.rightSoftText != null && GameCanvas.rightSoftText != "";
      if(hasLeft != this.leftLabel || hasRight != this.rightLabel) {
         this.leftLabel = hasLeft;
         this.rightLabel = hasRight;
         this.refreshLabels();
      }

   }

   /**
    * On a menu id change, builds one item per entry from the text block's height and offset around
    * y 95, shrinking each row by 15 px. A hit on a row other than the current selection selects it
    * and resets idleTicks.
    */
   private void refreshMenu() {
      if(this.menuType < 0 || this.menuType != GameCanvas.menuId) {
         this.resetItems();
         this.menuType = GameCanvas.menuId;
         this.menuSize = this.menuType == 2?GameCanvas.listItemCount:GameCanvas.menuItems[this.menuType].length;
         if(this.menuSize > 0) {
            for(int index = 0; index < this.menuSize; ++index) {
               int slot = index + 6 / GameCanvas.menuItems[this.menuType].length;
               if(this.menuType == 6) {
                  ++slot;
               }

               int cellHeight = GameCanvas.textRenderer.textBlock.getHeight(slot);
               int centerY = 95 + GameCanvas.textRenderer.textBlock.getOffsetY(slot, 0) + cellHeight / 2;
               cellHeight -= 15;
               int baseY = centerY + index * -5;
               if(this.menuType == 6) {
                  baseY -= 30;
               }

               if(this.menuType == 6) {
                  this.addItem(Layout.listX, baseY - cellHeight / 2, Layout.listWidth, cellHeight, 53);
               } else {
                  this.addItem(Layout.listX, baseY + 10 - cellHeight / 2, Layout.listWidth, cellHeight, 53);
               }

               this.cornerKeysShown = true;
               this.showCornerKeys();
            }
         }
      }

      this.routeTouch(touchX, touchY);
      if(!GameCanvas.popupVisible) {
         int hit = this.itemAt(touchX, touchY);
         if(hit >= 0 && hit != GameCanvas.menuSelection) {
            GameCanvas.menuSelection = hit;
            GameCanvas.idleTicks = 0;
            this.resetTouch();
         }
      }

      this.syncLabels();
   }

   /**
    * The host is stored in a static field, where update and routeTouch use it to send key events.
    */
   private MenuController(GameCanvas hostRef) {
      host = hostRef;
   }

   /**
    * The first call creates the instance; the hostRef of later calls is ignored.
    */
   public static MenuController getInstance(GameCanvas hostRef) {
      if(instance == null) {
         instance = new MenuController(hostRef);
      }

      return instance;
   }
}
