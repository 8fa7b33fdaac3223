import javax.microedition.lcdui.Graphics;

public final class Actor {

	public int typeCode;
	public int variant;
	public int flags2;					//标记
	public int lastState = -1;
	public int state = -1;
	public int animId;
	public int frame;
	public int frameTimer;
	public int[] bounds2;
	public int[] hitBox;
	public int[] prevBounds;
	public boolean enabled;
	public boolean hidden;
	public Actor attached;
	public Actor target;
	public int velocityX, velocityY;
	public int cooldown2, delay;
	public int posX, posY;
	public short[] colorMap = null;
	Actor[] linkedActors = null;
	public int[] history = null;

	public boolean facingLeft;
	public int attackKind;
	public int kind;
	public int exitType;
	public int switchState;
	public int health;
	public int ammo;
	public int stateTimer;
	public int counter;
	public boolean trapped;
	public int blinkTimer;
	public int baseVelX;
	public int resetDelay;
	public int hitCount;
	public int eventKind;
	public int counter2;
	public int hasKey;
	private int linkId;
	private int extraId;

	public static boolean invulnerable;
	public static boolean muted;
	public static int level;
	public static boolean paused = false;
	public Actor carrier;
	public static Actor focusTarget;
	public static Actor spawned;
	public static int spawnCount;
	static final int[] keyCodes = {53, 54, 55, 56, 110, 65568, 65568, 65568, 65568};

	private int belowTile;
	private int actionCode;
	private int leftCode;
	private int farPriority;
	public boolean visible;

	public static final int[] animCodes;
	public static byte levelIndex;
	public static Graphics screen;
	static final int[] frameTable;
	public static int score;
	public static boolean cameraLocked;

	private static int airTime;
	private static boolean canAct, canMove;

	public static int targetX, targetY;
	public static boolean gateLocked;
	public static int levelTime, frameCount;
	public static boolean canRespawn, dying;
	static boolean fading, flashing;
	public static int flagBits;
	static byte fireState;
	static boolean hitFlag;
	public static int accumulator;
	public static long timeStamp;
	public static int elapsedMillis;

	boolean flipped;
	int drawOrder;
	public static boolean bossMode;
	public static int bonusType;
	public static boolean aligned;
	public int speed = 10;

	/*********************
	 * Input and physics *
	 *********************/
	private boolean handleInput() {
		eventKind = 0;
		computeHitRect();
		canMove = canAct = true;
		// While the player is carried and aligned, actions are blocked but movement is still
		// allowed.
		if (Game.player.carrier != null && aligned) canAct = false;
		if (state == 12) {

			canAct = false;
			if (Game.isKeyPressed(4112)) {
				if (facingLeft) {
					setState(13);
					velocityX = 0;
					if (isWallAhead() || isWallBehind()) velocityX = 0;
					else velocityX = Game.powerLevel < 4 ? -768 : -1280;
				} else facingLeft = true;
			} else if (Game.isKeyPressed(8256)) {
				if (!facingLeft) {
					setState(13);
					velocityX = 0;
					if (isWallAhead() || isWallBehind()) velocityX = 0;
					else velocityX = Game.powerLevel < 4 ? 768 : 1280;
				} else facingLeft = false;
			}
			// In state 12, unless the 16388 key is held, the turn input is handled here and the
			// method returns early without the normal movement checks.
			if (!Game.isKeyPressed(16388)) return visible || carrier != null;
		}

		if (state == 3) {

			velocityX = 0;
			if (wrapFrame()) {
				facingLeft = !facingLeft;
				applyMovement();
			}
			return true;


		} else if (Game.isKeyPressed(33024)) {

			if (velocityX == 0 || carrier != null) {
				;
			} else {
				setState(13);
				return true;
			}


		} else if (Game.isKeyPressed(1) && (visible || carrier != null)) {

			velocityY = velocityX = 0;
			setState(60);
			return true;
		}else if (Game.isKeyPressed(8256)) {

			if (Game.movementLocked) {
				setState(0);
				velocityY = velocityX = delay = cooldown2 = 0;
				return true;
			}
			if (facingLeft) {
				if (state == 1) {
					velocityX = 0;
					setState(3);
					return true;
				} else facingLeft = false;
			} else return applyMovement();


		} else if (Game.isKeyPressed(4112)) {

			if (facingLeft) return applyMovement();
			else if (state == 1) {
				velocityX = 0;
				setState(3);
				return true;
			} else facingLeft = true;
		} else {
			if (state == 1 && airTime >= 8) {
				if (!wrapFrame()) {
					setState(0);
					velocityX = 0;
					return true;
				}
			}
		}
		return updateIdle();
	}

	private boolean updateIdle() {
		velocityX = velocityY = 0;

		// With no visible ground and no carrier, the actor is launched and both action and
		// movement are disabled for this frame.
		if (!visible && carrier == null)
		{
			launch(0);
			canAct = false;
			canMove = false;
			return false;
		}

		if (belowTile > 12) setState(12);

		if (state == 12) {
			if (Game.tileAt(posX / 12, bounds2[1] / 12 - 1) <= 12 && Game.isKeyPressed(16388)) {
				setState(14);
				Game.onSpecialMove();
			}
		} else if (Game.isKeyPressed(33024)) {

			setState(11);
		} else if (Game.tick % 40 == 0) {
			resetAction();
		} else if (!isIdle() || wrapFrame()) {
			setState(0);
		}
		return true;
	}

	private boolean isIdle() {
		return state == 0;
	}

	private void resetAction() {
		setState(0);
	}

	private boolean applyMovement() {
		velocityY = 0;

		if (!visible && carrier == null) {
			launch(0);
			canAct = false;
			canMove = false;
			return false;
		}

		if (Game.tileAt(posX / 12, bounds2[1] / 12) >= 10) {
			setState(11);
			return false;
		}
		// Movement stops when actionCode is 19 to 23 and the tile on the facing side is code 8.
		if (actionCode <= 18 || actionCode > 23
				|| !(facingLeft && leftCode == 8 || !facingLeft && farPriority == 8)) {
			if (state != 12 && state != 13) {
				if (state != 1) airTime = 0;
				setState(1);
				if (Game.isKeyDoubleTapped(8256) || Game.isKeyDoubleTapped(4112)) {
					// Setting this dash speed has no lasting effect, because the branch below
					// always overwrites velocityX.
					velocityX = facingLeft ? -1920 : 1920;
					Game.viewX = facingLeft && Game.worldIndex == 0 ? -4 : 4;
				}
				if (actionCode != 25 && actionCode != 24 && actionCode != 26 && actionCode != 27) {

					if (facingLeft) {
						// A facing-side code of 18 to 23 slows walking to 512; codes 24 to 27
						// choose 256 or 1536, depending on direction.
						velocityX = leftCode >= 18 && leftCode <= 23 ? -512 : -1280;
					} else {
						velocityX = farPriority >= 18 && farPriority <= 23 ? 512 : 1280;
					}
				} else {
					if (facingLeft) {
						velocityX = actionCode == 25 || actionCode == 24 ? -256 : -1536;
					} else {
						velocityX = actionCode == 26 || actionCode == 27 ? 256 : 1536;

					}

				}
			}
		} else {
			setState(0);
			velocityX = 0;
		}

		// 斜坡地形：按坡度由水平速度推算垂直速度
		if (actionCode == 14 || actionCode == 15 || actionCode == 24 || actionCode == 25) {
			// Each slope code sets vertical speed from horizontal speed: half for 14, 15, 24 and
			// 25, one third for 28 to 30, and full for 12. For example, a velocityX of 1280 gives
			// 640. Only downward results are kept below.
			velocityY = velocityX >> 1;
		} else if (actionCode == 17 || actionCode == 16 || actionCode == 27 || actionCode == 26) {
			velocityY = -velocityX >> 1;
		} else if (actionCode == 12) {
			velocityY = velocityX;
		} else if (actionCode == 13) {
			velocityY = -velocityX;
		}
		else if (actionCode == 28 || actionCode == 29 || actionCode == 30) {
			velocityY = velocityX / 3;
		}else if (actionCode == 33 || actionCode == 32 || actionCode == 31) {
			velocityY = (-velocityX) / 3;
		}
		if (velocityY < 0) velocityY = 0;

		return true;
	}

	/****************
	 * Target Point *
	 * **************/
	private static boolean isTargetInRange() {
		// Only a kind-26 target with health left, facing away from the player and not in state 16,
		// 9 or 6, qualifies; it must also be under 40 in age2 and within 6 vertically of the
		// player.
		if (focusTarget != null && focusTarget.health > 0 && focusTarget.isTargetBehind() &&
				focusTarget.kind == 26 && focusTarget.state != 16 && focusTarget.state != 9 && focusTarget.state != 6) {
			focusTarget.updateTargetDistance();
			if (focusTarget.age2 < 40 && Math.abs(focusTarget.posY - Game.player.posY) < 6) return true;
		}
		return false;
	}

	private void tryGrabTarget() {
		fading = false;
		if (state == 93 || state == 94) return;
		if (focusTarget == null || focusTarget.kind != 18 && focusTarget.kind != 26 || focusTarget.health <= 0) return;
		computeHitRect();
		int i = (bounds2[0] + bounds2[2]) / 2;
		int i1 = bounds2[3];
		focusTarget.updateTargetDistance();
		// Grab needs the target within 16 either side of this actor's hitbox centre, the hitbox
		// bottom below the target's top minus 28, and downward motion; on success this actor snaps
		// 20 above the target.
		if (focusTarget.posX < i + 16 && focusTarget.posX > i - 16 && i1 > focusTarget.posY - 28 && velocityY > 0 && isGroundState(Game.player.state) && !isBlockedState(Game.player.state)) {
			cooldown2 = 0;
			velocityX = 0;
			posX = focusTarget.posX;
			posY = focusTarget.posY - 20;
			fading = true;
		}
	}

	private void checkNearTarget() {
		flashing = false;
		if (state == 93 || state == 94) return;
		if (focusTarget == null || focusTarget.kind != 18 && focusTarget.kind != 26 || focusTarget.health <= 0) return;
		focusTarget.updateTargetDistance();
		// Sets flashing only while the action key is held, the target is under 23 in age2, faces
		// away from the player, and this actor is not facing the player.
		if (focusTarget.age2 < 23 && focusTarget.isTargetBehind() && !focusTarget.isTargetAhead() && Game.isKeyHeld(65568) && canMove) {
			flashing = true;
		}
	}

	/**********
	 * Logics *
	 **********/

	private static boolean hasFlag(int flag) {
		return (flagBits & flag) != 0;
	}

	private static void collectFlags() {
		if (Game.isKeyHeld(16388) || Game.isKeyPressed(16388)) flagBits |= 16388;
		if (Game.isKeyHeld(8) || Game.isKeyPressed(8)) flagBits |= 8;
		if (Game.isKeyHeld(2) || Game.isKeyPressed(2)) flagBits |= 2;
	}

	public static void clearFlags() {
		flagBits = 0;
	}

	private void updateBehaviour() {
		if (kind == 15) {
			int n;
			switch (state) {
				case 0:
					if (wrapFrame()) n = 1;
					else return;
					break;

				case 1:
				case 2:
					computeHitRect();
					Actor player = Game.player;
					// hitFlag is static, so one hit is shared by every kind-15 actor until one of
					// them re-arms it in state 3.
					if (rectsOverlap(hitBox, player.bounds2) && !hitFlag) {
						player.handleTouch(42, 4, 0, this);
						hitFlag = true;
					}
					// A hitCount of 2 holds the actor in the attack states; otherwise it moves to
					// state 3 once the animation wraps.
					if (hitCount == 2 || !wrapFrame()) return;
					n = 3;
					break;

				case 3:
					wrapFrame();
					// Each actor fires only on ticks where tick modulo hasKey equals extraId, so a
					// zero hasKey would throw ArithmeticException; actors with different extraId
					// values fire on different ticks.
					if (Game.tick % hasKey == extraId) {
						counter = resetDelay;
						hitFlag = false;
						n = 5;
					} else {
						return;
					}
					break;

				case 5:
					counter--;
					if (counter >= 0) {
						return;
					} else {
						n = 0;
					}
					break;

				default:
					return;
			}
			setState(n);
		}
	}

	// 按住按键时累加、松开时递减，达到上限时返回 true
	private static boolean stepCounter(int key, int limit, int up, int down) {
		// Value climbs by up while the key is held and falls by down when released, clamped to
		// 0..limit; for example, with limit 30 and up 4, eight held frames reach 30 and return
		// true.
		accumulator = Game.isKeyHeld(key) ? accumulator + up : accumulator - down;
		if (accumulator < 0) accumulator = 0;
		if (accumulator > limit) accumulator = limit;
		if (accumulator >= limit) return true;
		return false;
	}

	private void handleInteraction() {
		if (eventKind == 10 && bounds2[0] == Game.wallLeft) Game.wallLeft = 0;
		if (eventKind == 11 && bounds2[2] == Game.wallRight) Game.wallRight = 0;
		if (eventKind == 12 && bounds2[1] == Game.wallTop) Game.wallTop = 0;
		if (eventKind == 13 && bounds2[3] == Game.wallBottom) Game.wallBottom = 0;
		// Wall bounds are cleared above before this screen check, so a wall that leaves the screen
		// releases its limit.
		if (!rectsOverlap(bounds2, Game.screenRect)) return;
		Actor player = Game.player;
		if (eventKind == 1 && !rectsOverlap(player.bounds2, hitBox)) return;
		switch (eventKind) {
			case 0:
			case 2:
				if (rectsOverlap(player.bounds2, bounds2)) Game.setActiveTrigger(this);
				else if (Game.activeTrigger != null && !rectsOverlap(player.bounds2, Game.activeTrigger.bounds2)) Game.clearActiveTrigger();
				// Removes the trigger once the player is inside it and the actor linked by the
				// active trigger's counter2 no longer exists.
				if (!rectsOverlap(player.bounds2, bounds2) || Game.activeTrigger == null || Game.findActor(Game.activeTrigger.counter2) == null ||
						!isNull(Game.findActor(Game.activeTrigger.counter2))) break;
				Game.clearActiveTrigger();
				Game.removeActor(this);
				return;

			case 1:
				if (Game.activeTrigger == null && rectsOverlap(player.bounds2, hitBox)) Game.setActiveTrigger(this);
				if (Game.activeTrigger != null && isNull(Game.findActor(Game.activeTrigger.counter2))) {
					Game.clearActiveTrigger();
					Game.removeActor(this);
					return;
				}
				break;

			case 3:
				if (!rectsOverlap(player.bounds2, bounds2)) break;
				if (hitBox[2] - posX != 0) {
					// The view is offset by the hitbox corner's distance from this actor's
					// position, on each axis where that distance is nonzero.
					Game.viewX = Game.viewActor.posX - (hitBox[2] - posX);
				}
				if (hitBox[3] - posY != 0) {
					Game.viewY = Game.viewActor.posY - (hitBox[3] - posY);
				}
				Game.removeActor(this);
				return;

			case 10:
				if (rectsOverlap(bounds2, Game.screenRect)) //-----左侧硬墙
				{
					Game.wallLeft = bounds2[0];
				}
				return;

			case 11:
				if (rectsOverlap(bounds2, Game.screenRect)) //-----右侧硬墙
				{
					Game.wallRight = bounds2[2];
				}
				return;

			case 12:
				if (rectsOverlap(bounds2, Game.screenRect)) //-----顶上硬墙
				{
					Game.wallTop = bounds2[1];
				}
				return;

			case 13:
				if (rectsOverlap(bounds2, Game.screenRect)) //-----底下硬墙
				{
					Game.wallBottom = bounds2[3];
				}
				break;

			default:
				return;
		}
	}

	private static boolean isNull(Actor actor) {
		return actor == null;
	}

	private void processAction() {
		if (Game.player.health <= 0) return;
		switch (state) {
			case 3:
				if (muted) {
					// Counts down only while the static timer is active; when it runs out, flag
					// 0x20 is set, which canBeTargeted later checks.
					if (--counter <= 0) {
						clearTimer();
						flags2 |= 0x20;
						Game.removeActor(this);
						return;
					}
				} else if (rectsOverlap(Game.player.bounds2, bounds2)) {
					setTimer(counter2);
					if (level <= 0) level = 1;
					// The counter is derived from eventKind; for example, 152 / 76 gives 2.
					counter = eventKind / 76;
					return;
				}
				break;

			case 4:
				if (Game.player.state != 39 && rectsOverlap(Game.player.bounds2, bounds2)) {
					Game.setGameState(0x0f);
					return;
				}
				break;

			case 8:
			case 18:
				if (target == null) target = Game.player;
				if (rectsOverlap(target.bounds2, bounds2)) {
					if (target.kind == 49 && target.state != 9) {
						return;
					}
					if (target.kind == 29 && target.state == 5 && target.switchState == 1) {
						target.switchState = 4;
					}
					onActionComplete(hasKey, eventKind);
					Game.removeActor(this);
					return;

				}
				break;

			case 11:
				Game.setGameState(12);
				return;

			case 15:

				if (target == null && linkId > 0) {
					target = Game.findActor(linkId);
				}
				if (target == null || target.canBeTargeted()) {
					onActionComplete(hasKey, eventKind);
					Game.removeActor(this);
					return;
				}
				break;

			case 16:
				if (target == null && linkId != -1) {
					target = Game.findActor(linkId);
				}
				if (target == null) {
					target = Game.player;
					return;
				}
				computeHitRect();
				if (rectsOverlap(target.bounds2, bounds2)) {

					if (target.kind == 49 && target.state != 9) return;
					if (target.kind == 0 || target.kind == 53) {
						Game.player.exitType = 100;
						// Kinds 0 and 53 set exitType 100 and go to state 92 only when counter2 is
						// zero; every other kind takes exitType 101.
						Game.player.setState(counter2 != 0 ? 0 : 92);
					} else {
						Game.player.exitType = 101;
						Game.player.setState(92);
					}

					target.velocityY = target.velocityX = target.cooldown2 = target.delay = 0;
					// Each overlapping target is stopped dead before the completion action runs.
					Game.resetCountdown = 27;
					onActionComplete(hasKey, eventKind);
					Game.removeActor(this);
					return;
				}
				break;

			case 17:
				if (target == null && linkId != -1) {
					target = Game.findActor(linkId);
				}
				if (target == null) {
					target = Game.player;
				}
				if (rectsOverlap(target.bounds2, bounds2)){
					if (target.kind == 49 && target.state != 9) return;
					if (target.kind == 29 && target.state == 5 && target.switchState == 1) {
						target.switchState = 4;
						Game.removeActor(this);
						return;
					}

					// 把关联对象移到指定位置
					Actor actor = Game.findActor(hasKey);
					if (actor != null) {
						actor.velocityY = actor.velocityX = actor.cooldown2 = actor.delay = 0;
						actor.posX = eventKind;
						actor.posY = counter2;
						if (baseVelX >= 0) actor.setState(baseVelX);
					}
					Game.removeActor(this);
					return;
				}
				break;


			case 19:
				if (target == null && linkId != -1) {
					target = Game.findActor(linkId);
				}
				if (target == null) {
					target = Game.player;
					return;
				}
				if (rectsOverlap(target.bounds2, bounds2) && Game.isKeyHeld(65568)) {
					Game.consumeActionKey();
					onActionComplete(hasKey, eventKind);
					canRespawn = true;
					Game.removeActor(this);
					return;
				}
				break;


			//-------计时
			case 20:				{
				if (target == null && linkId != -1) {
					target = Game.findActor(linkId);
				}
				if (target == null) {
					target = Game.player;
					return;
				}

				if (rectsOverlap(target.bounds2, bounds2)) {
					Game.player.trapped = true;
					// The first overlapping frame only records a start time; later frames add the
					// whole time since that start on every frame, so elapsedMillis grows faster
					// than real time while overlap lasts.
					if (timeStamp == 0) {
						timeStamp = System.currentTimeMillis();
						elapsedMillis = 0;
					} else {
						elapsedMillis += System.currentTimeMillis() - timeStamp;
						// 累计达到 20000 后清空生命
						if (elapsedMillis >= 20000) {
							Game.player.setState(39);
							Game.player.health = 0;
							Game.setGameState(12);
							timeStamp = 0;
							elapsedMillis = 0;
						}
					}
				}
				if (rectsOverlap(target.bounds2, bounds2) && Game.isKeyHeld(65568)) {
					Game.consumeActionKey();
					onActionComplete(hasKey, eventKind);
					Game.removeActor(this);
					timeStamp = 0;
					elapsedMillis = 0;
				}
				break;
			}
			default:
				break;
		}
	}

	private static void setTimer(int value) {
		muted = true;
		level = value;
	}

	private static void clearTimer() {
		muted = false;
	}

	private static void onActionComplete(int key, int mode) {
		// A registered script takes priority over any actor with the same key; in mode 0
		// scriptPending is set before the script runs.
		if (Game.findScriptIndex(key) > -1) {
			if (mode == 0) Game.scriptPending = true;
			Game.runScript(Game.findScriptIndex(key));
			return;
		}
		Actor actor = Game.findActor(key);
		if (actor == null) return;
		if (actor.kind == 37) {
			if (actor.eventKind == 1 || actor.eventKind == 7) {
				// Clears bits 0x20 and 0x80 of flags2, because -33 is ~0x20 and -129 is ~0x80.
				actor.flags2 &= -33;
				actor.flags2 &= -129;
				gateLocked = false;
				Game.wallLeft = Game.wallRight = 0;
				actor.eventKind = -1;

			} else if (actor.eventKind == 2) {
				actor.eventKind = 1;
			}
		} else if (actor.kind == 28) {
			actor.switchState = 1;
			actor.setState(1);
		}
		if (actor.kind == 25) {
			// Keeps the group of four and advances by two within it, turning a state into its
			// opposite: state 5 becomes 7 and state 7 becomes 5.
			actor.setState((actor.state / 4) * 4 + (actor.state % 4 + 2) % 4);
		} else {
			// For any kind other than 25, switchState toggles between 0 and 1; this also runs
			// after kind 28 sets it to 1, so that actor ends at 0.
			actor.switchState = actor.switchState == 0 ? 1 : 0;
		}
	}

	private boolean canBeTargeted() {
		if (blinkTimer > 0) return false;
		if (kind == 18) {
			return baseVelX == 1?
					(health <= 0) :
					(state == 16);
		}
		if (kind == 38) {
			return health <= 0 && hasKey != 1 || state == 7;
		}
		if (kind == 50) {
			return state == 12;
		}
		if (kind == 26) {
			return health <= 0 && state == 12;
		}
		if (kind == 58) {
			return state == 8;
		}
		if (kind == 19) return false;
		if (kind == 28) {
			return state == 3;
		}
		return (flags2 & 0x20) != 0;
	}

	private void clickTarget() {
		if (wrapFrame()) {
			Game.removeActor(this);
		}
	}

	private void takeDamage(int amount) {
		// Difficulty 1 doubles the damage and difficulty 2 multiplies it by 100; the hit shake is
		// set even when the player is invulnerable.
		if (Game.difficulty == 1) {
			amount *= 2;
		} else if (Game.difficulty == 2) {
			amount *= 100;
		}
		Game.hitShake = 5;
		if (invulnerable && this == Game.player) return;
		// ammo grows by the damage taken, so it tracks total damage received, not shots.
		ammo += amount;
		health -= amount;
	}

	private void shootProjectile() {

		spawnEffect(0x2D, Game.randomInt(0, 2));
	}

	private void spawnEffect(int type, int value) {

		spawnObject(57, type, value, 0x65);
		spawned.flags2 |= 0x10;
		spawned.posX = posX;
		spawned.posY = posY;
		spawned.facingLeft = Game.player.posX > posX;
		Game.addActor(spawned);
		spawned = null;
	}

	private void updateEnemyAI() {
		computeHitRect();
		// Starts a 25-frame calm period when the player enters state 110; this only takes effect
		// while blinkTimer is negative.
		if (blinkTimer < 0 && Game.player.state == 110) blinkTimer = 0x19;
		switch (kind) {
			case 18:
				if (blinkTimer > 0) {
					--blinkTimer;
					thinkCalm();
				} else think();
				break;
			case 26:
				updateAnimState();
				break;
			case 50:
				if (blinkTimer > 0) {
					--blinkTimer;
					return;
				}
				updateWait();
				break;

			case 38:
				if (Game.worldIndex != 3 || !bossMode) {
					break;
				}
				// At 230 health or less, the boss resets and drops a pickup linked to attackKind
				// at the player's x position.
				if (health <= 230) {
					setState(0);
					flipped = false;
					spawnObject(34, 31, 8, 301);
					spawned.hasKey = bonusType;
					spawned.flags2 |= 0x10;
					spawned.posX = Game.player.posX;
					spawned.posY = posY;
					spawned.linkId = attackKind;
					Game.addActor(spawned);
					spawned = null;
					resetTimers();
					break;
				}
				if (blinkTimer > 0) {
					--blinkTimer;
					updateState3();
				} else updateCombat2();
				break;
		}
	}

	private void faceTarget() {
		facingLeft = Game.player.posX < posX;
	}

	private void attachPartner(int key, int x, int y) {

		// A partner in a different state is dropped and a new one is created at (x, y), facing
		// right.
		if (attached != null && attached.state != key) {
			attached = null;
		}
		if (attached == null) {
			runPreservingCarry(3, 3, key, 302);
			attached.posX = x;
			attached.posY = y;
			attached.facingLeft = false;

		}
	}

	final boolean isTargetBehind() {
		// True when the player is facing away from this actor; equal x positions always count.
		if ( (Game.player.posX <= posX && !Game.player.facingLeft) ||
				(Game.player.posX >= posX && Game.player.facingLeft) ) {
			return true;
		}
		return false;
	}

	private boolean isTargetAhead() {
		if ( (Game.player.posX <= posX && !facingLeft) ||
				(Game.player.posX >= posX && facingLeft) ) {
			return true;
		}
		return false;
	}

}
