// Part of the Actor class: AI routines for pouncing, launching, switches, damage and the
// multi-stage enemy behaviour. The remaining members are declared in the other parts.
public final class Actor {
	public int animTimer;
	public int bounds;
	public int flags2;
	public int prevState = -1;
	public int state = -1;
	public int frame;
	public int energy;
	public int age3;
	public int[] bounds2;
	public int[] hitBox;
	public int[] prevBounds;
	public boolean active2;
	public boolean animationEnded;
	public FrameTable frames;
	public int velocityX;
	public int velocityY;
	public int cooldown2;
	public int delay;
	public int posX;
	public int posY;
	public short[] colorMap = null;
	Actor[] children = null;
	public int[] history = null;
	public int age = -1;
	public boolean facingLeft;
	public int kind;
	public int health;
	public int counter;
	public boolean airborne;
	public int blinkTimer;
	public int baseVelX;
	public int baseVelY;
	public int extraValue;
	public int struck;
	private int linkId;
	public static boolean paused = false;
	public Actor carrier;
	public static Actor spawned;
	private int leftCode;
	private int farPriority;
	public boolean visible;
	public static final int[] animCodes;
	private static int lastDirCode;
	public static boolean canRespawn;
	boolean active;
	int age2;
	int sortKey;
	public static final int[] damageTable;
	public static int activeIndex;
	static final int[] emptyA;
	static final int[] emptyB;
	static int[] scratch;
	static int scratchX;
	static int globalTimer;
	static Actor[] activeSprites;
	public static boolean alerted;
	public static int bonus;
	boolean dirty = false;
	static int lastToggleFrame;
	public int action = 0;
	static boolean switchEnabled;

	private void tryPounce() {
		Actor player = GameEngine.player;
		int overlap = 0;
		this.computeHitRect();
		if (this.rectsOverlap(this.bounds2, player.bounds2)) {
			overlap = 1;
		}

		switch (this.state) {
		case 0:
			if (overlap != 0 && player.state != 27 && player.state != 24 && player.state != 39) {
				GameEngine.player.handleTouch(20, 0, 0, this);
			}
			return;
		case 1:
			if (overlap != 0 && player.state != 27 && player.state != 24 && player.state != 39) {
				GameEngine.player.handleTouch(20, 0, 0, this);
			}
			return;
		default:
		}
	}

	private void handleHold() {
		switch (this.state) {
		case 5:
			this.computeHitRect();
			if (this.rectsOverlap(this.bounds2, GameEngine.player.bounds2)) {
				if (this.frame == 0) {
					GameEngine.playSound(24);
				}

				this.setState(6);
				return;
			}
			break;
		case 6:
			this.wrapFrame();
		}

	}

	private void tryLaunch() {
		switch (this.state) {
		case 0:
			if (this.rectsOverlap(GameEngine.player.bounds2, this.bounds2) && GameEngine.player.velocityY > 0 && GameEngine.player.posX > this.bounds2[0]
					&& GameEngine.player.posX < this.bounds2[2]) {
				GameEngine.player.velocityY = -6400;
				GameEngine.player.velocityX = GameEngine.player.facingLeft ? -1280 : 1280;
				this.setState(1);
				GameEngine.player.setState(16);
				this.computeHitRect();
				// Centres the player horizontally on the launcher: + binds tighter than >>, so
				// this is (left + right) / 2. For bounds 100..140 the player lands at x = 120, one
				// unit below the top edge.
				GameEngine.player.posX = this.bounds2[0] + this.bounds2[2] >> 1;
				GameEngine.player.posY = this.bounds2[1] + 1;
				GameEngine.playSound(11);
			}
		// Case 0 has no break and falls into case 1, so the launch frame advances the animation on
		// the same tick it starts; wrapFrame returning true sends the launcher back to idle state
		// 0.
		case 1:
			if (this.wrapFrame()) {
				this.setState(0);
				return;
			}
		default:
		}
	}

	private void chooseNextFrame() {
		int targetAlive = 0;
		short code;
		if ((code = this.colorMap[7]) != -1) {
			// The linked actor is looked up once and cached in children[0]. Line 140 dereferences
			// it without a null check, so findActor must find the actor whenever colorMap[7] is
			// not -1.
			if (this.children[0] == null) {
				this.children[0] = GameEngine.findActor(code);
			}

			if (this.children[0].state == this.colorMap[8]) {
				targetAlive = 1;
			}
		}

		switch (this.state) {
		case 0:
		case 3:
			if (targetAlive == 0 && this.children[0] != null) {
				// Maps 0 to 1 and 3 to 4 (integer division keeps the group base). For example,
				// state 3 gives 3 / 3 * 3 + 1 = 4, so each pair of states keeps its own track.
				this.setState(this.state / 3 * 3 + 1);
				return;
			}

			// Contact alone only triggers the transition when no linked actor was cached and
			// colorMap[9] is -1. Otherwise the touch damage from checkContact is the only effect.
			if (!this.checkContact() || this.children[0] != null || this.colorMap[9] != -1) {
				return;
			}

			if (this.state == 0) {
				this.setState(1);
				return;
			}

			this.setState(4);
			return;
		case 1:
		case 4:
			this.checkContact();
			if (this.wrapFrame()) {
				// Same grouping as above: state 1 becomes 2 and state 4 becomes 5 once the
				// animation wraps.
				this.setState(this.state / 3 * 3 + 2);
			}
			return;
		default:
		}
	}

	private boolean checkContact() {
		this.computeHitRect();
		boolean found = false;
		Actor player = GameEngine.player;
		if (!this.rectsOverlap(this.hitBox, player.bounds2)) {
			return false;
		} else {
			player.handleTouch(4, 93, 0, this);
			found = true;
			return found;
		}
	}

	private void updateAi2() {
		int threat = this.isState(0) || this.isState(6) || this.isState(18) ? 1 : 0;
		Actor player = GameEngine.player;
		this.computeHitRect();
		if (this.children[0] != null) {
			this.children[0].computeHitRect();
			if (!this.children[0].isNearPlayer()) {
				this.children[0] = null;
			}

			if (this.children[0] != null) {
				int overlapping;
				int contact;
				if (this.children[0].bounds2[0] != this.children[0].bounds2[2] && this.rectsOverlap(player.bounds2, this.children[0].bounds2)) {
					overlapping = 1;
				} else {
					overlapping = 0;
				}

				if (overlapping != 0 && player.state != 36) {
					contact = 1;
				} else {
					contact = 0;
				}

				if (contact != 0) {
					if (player.state != 60 || player.facingLeft ^ player.posX > (this.bounds2[0] + this.bounds2[2]) / 2) {
						player.handleTouch(4, 0, 0, this);
					} else {
						this.children[0].setState(23);
						Actor projectile = this.children[0];
						this.children[0].velocityY = 0;
						projectile.velocityX = 0;
					}
				}
			}

			if (this.children[0] != null) {
				switch (this.children[0].state) {
				case 23:
					int frontEdge;
					Actor rear;
					if (this.facingLeft) {
						frontEdge = player.bounds2[0];
						rear = this;
					} else {
						frontEdge = this.bounds2[0];
						rear = player;
					}

					int gap;
					if ((gap = frontEdge - rear.bounds2[2]) < 120) {
						if (this.children[0].animationEnded) {
							this.children[0] = null;
						}
					} else {
						this.children[0] = null;
					}
					break;
				default:
					this.children[0].prepareMove();
					boolean landed;
					if ((landed = this.children[0].velocityY > 0
							? this.children[0].slideFrame(10, -1, this.children[0].state)
							: this.children[0].stepFrame(10, -1, this.children[0].state))) {
						Actor projectile = this.children[0];
						this.children[0].velocityY = 0;
						projectile.velocityX = 0;
						this.children[0].setState(23);
					} else {
						this.children[0].delay = 512;
					}
				}
			}
		}

		// Picks leftCode when this actor's centre is to the right of the player's centre, else
		// farPriority. Both sides compare doubled centres (left + right), so no halving is needed.
		int dist = this.bounds2[0] + this.bounds2[2] > player.bounds2[0] + player.bounds2[2] ? this.leftCode : this.farPriority;
		switch (this.action) {
		case 11:
			int selfCenter = this.bounds2[0] + this.bounds2[2] >> 1;
			int playerCenter = player.bounds2[0] + player.bounds2[2] >> 1;
			// The aiming flag is refreshed unless the player is in an attack state and facing this
			// actor. In that case the previous aiming value is kept.
			if (!isAttackState(player.state) || player.facingLeft ^ playerCenter > selfCenter) {
				this.setAiming(this.active && threat == 0);
			}
			break;
		case 13:
		case 15:
		case 45:
			this.setAiming(dist >= 10);
			break;
		default:
			this.setAiming(this.active && threat == 0);
		}

		++this.age;
		boolean pause;
		switch (this.action) {
		case 0:
			this.flags2 &= -33;
			this.flags2 |= 16;
			this.history[0] = 0;
			if (this.state == 0) {
				this.tickTimers();
				this.setAction(10);
			} else if (this.state == 1) {
				this.setAction(40);
			}

			pause = false;
			break;
		case 10:
			switch (this.state) {
			case 21:
				// No break: after state 21 is checked, the default branch runs too, so the timers
				// and facing logic run on the same tick.
				if (this.animationEnded) {
					this.setState(0);
				}
			default:
				this.tickTimers();
				// The player is on the side this actor faces away from, so a turn sequence (79,
				// then 80) starts. history[0] is reset so action 79's counter starts from zero.
				if (this.facingLeft == player.posX < this.posX) {
					this.history[0] = 0;
					this.setAction(79);
				} else {
					// The fire interval shrinks as the speed percentage history[5] grows. With
					// history[5] = 100 it fires every 39 ticks, and with 130 every 30. history[5]
					// must be non-zero or this division throws.
					int shouldFire = this.history[0] >= 3900 / this.history[5] ? 1 : 0;
					// The counter resets on the tick it fires, so the interval restarts after each
					// shot.
					this.history[0] = shouldFire != 0 ? 0 : this.history[0] + 1;
					if (this.colorMap[23] == 2) {
						if (shouldFire != 0) {
							this.history[1] = this.posX;
							this.history[2] = this.posY;
							this.setActionAndFrame(30, 26);
						}
					} else if (this.colorMap[23] == 1 && shouldFire != 0) {
						// age2 from 0 to 10 forces the close-range move (20 or 46) whatever the
						// position. Otherwise the close move is used only near the arena edge with
						// the player within 30 units behind that edge.
						if (this.age2 <= 10 && this.age2 >= 0) {
							this.setActionAndFrame(20, 4);
						} else if (this.facingLeft) {
							if (this.posX <= GameEngine.leftBound + 110 && player.posX <= this.posX + 30) {
								this.setActionAndFrame(20, 4);
							} else {
								this.setActionAndFrame(15, 2);
							}
						} else if (this.posX >= GameEngine.rightBound - 110 && player.posX >= this.posX - 30) {
							this.setActionAndFrame(20, 4);
						} else {
							this.setActionAndFrame(15, 2);
						}
					}

					if (this.isInRange()) {
						player.handleTouch(34, 0, 0, this);
						this.setActionAndFrame(11, 13);
						this.history[6] = 1;
					}
				}

				return;
			}
		case 11:
			// The player's facing is flipped toward this actor unless they already face each
			// other, or another toggle happened within the last tick. lastToggleFrame is static,
			// so the throttle is shared by every actor that runs this AI.
			if ((!player.facingLeft || player.posX >= this.posX || !this.facingLeft)
					&& (player.facingLeft || player.posX <= this.posX || this.facingLeft)
					|| (GameEngine.frameCount - lastToggleFrame >= -1 && (!isBusyState(player.prevState) || isBusyState(player.state)))) {
				if (player.facingLeft && player.posX < this.posX && !this.facingLeft
						|| !player.facingLeft && player.posX > this.posX && this.facingLeft && isAttackState(player.state)) {
					this.history[6] = 1;
				}
			} else {
				player.facingLeft = player.posX > this.posX;
				lastToggleFrame = GameEngine.frameCount;
				this.history[6] = 0;
			}

			if (!isAttackState(player.state)) {
				if (this.history[6] == 1 && (player.prevState == 59 || player.state == 59 && player.frame == 4 && player.energy == 1)) {
					player.setState(15);
					lastDirCode = player.posX < this.posX ? 1 : 2;
				} else {
					switch (this.state) {
					case 13:
						if (this.animationEnded) {
							this.setState(14);
							this.history[0] = 0;
						}
						break;
					case 14:
						++this.history[0];
						// With history[5] = 100 the hold in state 14 lasts 65 ticks before state
						// 15.
						if (this.history[0] >= 6500 / this.history[5]) {
							this.setState(15);
						}
						break;
					case 15:
						if (this.animationEnded) {
							this.history[0] = 0;
							this.setActionAndFrame(50, 9);
						}
					}

					if (this.isInRange()) {
						if ((player.posX <= this.posX || this.facingLeft) && (player.posX >= this.posX || !this.facingLeft)) {
							player.handleTouch(34, 0, 0, this);
							this.history[0] = 0;
						} else {
							this.history[0] = 0;
							this.forceState(50);
							this.setActionAndFrame(12, 25);
							GameEngine.playEffect(19);
							// Once health is gone, the carrier link and target are cleared before
							// removal, so the player is not left pointing at a removed actor.
							if (this.health <= 0) {
								this.dirty = false;
								player.carrier = null;
								this.clearTarget();
								GameEngine.removeActor(this);
							}
						}
					}
				}
			}
			return;
		case 12:
			this.patrol(false, true);
			++this.history[0];
			if (this.history[0] >= 65) {
				this.setActionAndFrame(13, 2);
				this.history[0] = 0;
			} else if (this.isInRange()) {
				if ((player.posX <= this.posX || this.facingLeft) && (player.posX >= this.posX || !this.facingLeft)) {
					player.handleTouch(34, 0, 0, this);
					this.history[0] = 0;
				} else {
					this.history[0] = 0;
					this.forceState(50);
					GameEngine.playEffect(19);
					if (this.health <= 0) {
						this.setAction(90);
					}
				}
			}
			return;
		case 13:
			++this.history[0];
			// Movement continues while the actor is more than 30 units from the edge it is heading
			// toward. Reaching that margin returns it to action 10.
			if ((this.facingLeft || this.posX <= GameEngine.leftBound + 30) && (!this.facingLeft || this.posX >= GameEngine.rightBound - 30)) {
				int tile;
				Actor mover;
				// The tile probe is one unit outside the leading edge at mid-height, in 12-unit
				// tiles. A value of 10 or more stops horizontal movement.
				if ((tile = GameEngine.tileAt((this.facingLeft ? this.bounds2[2] + 1 : this.bounds2[0] - 1) / 12, (this.bounds2[3] + this.bounds2[1] >> 1) / 12)) >= 10
						|| threat != 0) {
					mover = this;
					tile = 0;
				} else if (!this.facingLeft && this.posX > GameEngine.leftBound + 30 || this.facingLeft && this.posX < GameEngine.rightBound - 30) {
					this.velocityX = this.facingLeft ? 2816 : -2816;
					mover = this;
					// Scales the base speed by history[5] percent. For example, 2816 * 130 / 100 =
					// 3660.
					tile = this.velocityX * this.history[5] / 100;
				} else {
					mover = this;
					tile = 0;
				}

				mover.velocityX = tile;
				this.applyGait();
			} else {
				this.setActionAndFrame(10, 0);
				this.history[0] = 0;
			}
			return;
		case 15:
			this.updateChase();
			if (this.age2 <= 10 && this.age2 >= 0) {
				this.velocityX = 0;
				this.setActionAndFrame(20, 4);
			} else {
				int tile;
				Actor mover;
				if ((tile = GameEngine.tileAt((this.facingLeft ? this.bounds2[2] + 1 : this.bounds2[0] - 1) / 12, (this.bounds2[3] + this.bounds2[1] >> 1) / 12)) >= 10) {
					mover = this;
					tile = 0;
				} else if (this.facingLeft) {
					// The extra 110 keeps the 30-unit edge margin plus the close-range zone used
					// by action 20. Past it the actor stops and switches to the close move.
					if (this.posX < GameEngine.rightBound - 30 - 110) {
						int sign;
						// facingLeft is already known here, so only the first branch is taken. A
						// non-negative age2 moves it along +x, and a negative age2 reverses it.
						if (this.facingLeft) {
							if (this.age2 >= 0) {
								sign = 1280;
							} else {
								sign = -1280;
							}
						} else if (this.age2 < 0) {
							sign = 1280;
						} else {
							sign = -1280;
						}

						this.velocityX = sign;
						mover = this;
						tile = this.velocityX * this.history[5] / 100;
					} else {
						this.velocityX = 0;
						this.setActionAndFrame(20, 4);
						return;
					}
				} else if (this.posX > GameEngine.leftBound + 30 + 110) {
					int sign;
					if (this.facingLeft) {
						if (this.age2 >= 0) {
							sign = 1280;
						} else {
							sign = -1280;
						}
					} else if (this.age2 < 0) {
						sign = 1280;
					} else {
						sign = -1280;
					}

					this.velocityX = sign;
					mover = this;
					tile = this.velocityX * this.history[5] / 100;
				} else {
					this.velocityX = 0;
					this.setActionAndFrame(20, 4);
					return;
				}

				mover.velocityX = tile;
			}

			this.applyGait();
			return;
		case 20:
			if (this.children[0] == null && this.history[4] != 1) {
				GameEngine.playEffect(25);
				// history[4] guards the spawn so only one projectile is created per move, even
				// after children[0] is cleared. It is reset when the animation ends.
				this.scheduleSpriteSpawn(-1, 46, 22, 302);
				this.children[0] = spawned;
				// spawned is the static result of scheduleSpriteSpawn. It is read right away,
				// before another spawn can overwrite it.
				this.children[0].posX = this.facingLeft ? this.posX + 15 : this.posX - 15;
				this.children[0].velocityX = this.facingLeft ? 1792 : -1792;
				this.children[0].velocityY = -2816;
				this.children[0].flags2 = this.flags2;
				this.history[4] = 1;
			}

			if (this.animationEnded) {
				this.setActionAndFrame(50, 9);
				this.history[4] = 0;
			}
			return;
		case 30:
			if (this.state == 26 && this.animationEnded) {
				this.setState(27);
			}

			// The charge continues only within 173 units of the start point saved in
			// history[1..2], and only while in a threat state.
			if (GameEngine.distance(this.posX - this.history[1], this.posY - this.history[2]) < 173 && threat != 0) {
				int touchingRect;
				int touching;
				if (this.bounds2[0] != this.bounds2[2] && this.rectsOverlap(GameEngine.player.bounds2, this.bounds2)) {
					touchingRect = 1;
				} else {
					touchingRect = 0;
				}

				if (touchingRect != 0 && player.state != 36) {
					touching = 1;
				} else {
					touching = 0;
				}

				if (touching != 0) {
					player.handleTouch(4, 0, 0, this);
				}

				this.velocityX = this.facingLeft ? 1536 : -1536;
				this.applyGait();
			} else {
				this.setActionAndFrame(10, 0);
				this.velocityY = 0;
				this.velocityX = 0;
			}
			return;
		case 40:
			switch (this.state) {
			case 11:
				if (this.animationEnded) {
					this.setState(1);
				}
			default:
				this.updateChase();
				this.delay = 0;
				this.velocityY = 0;
				// Same fire interval as action 10, with 39 ticks at 100 percent speed.
				int shouldFire = this.history[0] >= 3900 / this.history[5] ? 1 : 0;
				this.history[0] = shouldFire != 0 ? 0 : this.history[0] + 1;
				if (shouldFire != 0) {
					if (this.age2 <= 10 && this.age2 >= 0) {
						this.setActionAndFrame(46, 5);
					} else if (this.facingLeft) {
						if (this.posX <= GameEngine.leftBound + 110 && player.posX <= this.posX + 30) {
							this.setActionAndFrame(46, 5);
						} else {
							this.setActionAndFrame(45, 3);
						}
					} else if (this.posX >= GameEngine.rightBound - 110 && player.posX >= this.posX - 30) {
						this.setActionAndFrame(46, 5);
					} else {
						this.setActionAndFrame(45, 3);
					}
				}

				if (this.isInRange()) {
					this.setActionAndFrame(41, 16);
					int stateFlag = 0;
					player.handleTouch(34, 0, 0, this);
				}
			}
			return;
		case 41:
			switch (this.state) {
			case 16:
				if (this.animationEnded) {
					this.setState(17);
					this.history[0] = 0;
				}
				break;
			case 17:
				++this.history[0];
				if (this.history[0] >= 6500 / this.history[5]) {
					this.setActionAndFrame(40, 1);
				}
			}

			if (this.isInRange()) {
				player.handleTouch(34, 0, 0, this);
				this.history[0] = 0;
			}
			return;
		case 45:
			this.updateChase();
			if (this.age2 <= 10 && this.age2 >= 0) {
				this.velocityX = 0;
				this.setActionAndFrame(46, 5);
			} else {
				int tileHere = GameEngine.tileAt((this.facingLeft ? this.bounds2[2] + 1 : this.bounds2[0] - 1) / 12, (this.bounds2[3] + this.bounds2[1] >> 1) / 12);
				int tileBelow = GameEngine.tileAt((this.facingLeft ? this.bounds2[2] + 1 : this.bounds2[0] - 1) / 12, (this.bounds2[1] - 1) / 12);
				// The actor walks only when the tile ahead is open and the one ahead and below is
				// solid, so it never steps off a ledge. Otherwise it stops.
				if (tileHere < 10 && tileBelow >= 10) {
					if (this.facingLeft) {
						if (this.posX < GameEngine.rightBound - 30 - 110) {
							int sign;
							if (this.facingLeft) {
								if (this.age2 >= 0) {
									sign = 1280;
								} else {
									sign = -1280;
								}
							} else if (this.age2 < 0) {
								sign = 1280;
							} else {
								sign = -1280;
							}

							this.velocityX = sign;
							this.velocityX = this.velocityX * this.history[5] / 100;
						} else {
							this.velocityX = 0;
							this.setActionAndFrame(46, 5);
						}
					} else if (this.posX > GameEngine.leftBound + 30 + 110) {
						int sign;
						if (this.facingLeft) {
							if (this.age2 >= 0) {
								sign = 1280;
							} else {
								sign = -1280;
							}
						} else if (this.age2 < 0) {
							sign = 1280;
						} else {
							sign = -1280;
						}

						this.velocityX = sign;
						this.velocityX = this.velocityX * this.history[5] / 100;
					} else {
						this.velocityX = 0;
						this.setActionAndFrame(46, 5);
					}
				} else {
					this.velocityX = 0;
				}
			}
			return;
		case 46:
			if (this.children[0] == null && this.history[4] != 1) {
				GameEngine.playEffect(25);
				this.scheduleSpriteSpawn(-1, 46, 24, 302);
				this.children[0] = spawned;
				this.children[0].posX = this.facingLeft ? this.posX + 15 : this.posX - 15;
				this.children[0].posY = this.posY + 15;
				this.children[0].velocityX = this.facingLeft ? 1792 : -1792;
				this.children[0].velocityY = 2816;
				this.children[0].flags2 = this.flags2;
				this.history[4] = 1;
			}

			if (this.animationEnded) {
				this.setActionAndFrame(60, 19);
				this.history[4] = 0;
			}
			return;
		case 50:
			switch (this.state) {
			case 9:
				if (this.animationEnded) {
					this.setState(10);
					// Jump speed is scaled by history[5]: at 100 the velocity is -5632, and it is
					// applied once when the crouch animation ends.
					this.velocityY = -5632 * this.history[5] / 100;
				}
				break;
			default:
				this.delay = 768 * this.history[5] / 100;
			}
			this.stepFrame(10, 40, 11);
			return;
		case 60:
			switch (this.state) {
			case 19:
				if (this.animationEnded) {
					this.setState(20);
					this.velocityY = 5632 * this.history[5] / 100;
				}
				break;
			default:
				this.delay = 768 * this.history[5] / 100;
			}
			this.slideFrame(10, 10, 21);
			return;
		case 70:
			if (this.animationEnded) {
				GameEngine.removeActor(this);
				this.clearTarget();
			}

			pause = true;
			break;
		case 79:
			// The post-increment makes this true on the first tick, since history[0] was reset to
			// 0. The turn therefore starts one tick later.
			if (this.history[0]++ > -1) {
				this.setActionAndFrame(80, 28);
			}
			return;
		case 80:
			if (this.isInRange()) {
				player.handleTouch(34, 0, 0, this);
			}

			if (this.animationEnded) {
				// Facing flips only after the turn animation finishes, then the walk in action 15
				// resumes.
				this.facingLeft = !this.facingLeft;
				this.setActionAndFrame(15, 2);
			}
			return;
		case 90:
			// Nothing happens unless the player faces this actor and the two face opposite ways.
			if ((player.facingLeft ^ player.posX > this.posX) || player.facingLeft == this.facingLeft) {
				return;
			}

			if ((!player.visible || player.state != 53) && player.state != 54 && player.state != 55 && player.state != 56) {
				if (this.isInRange()) {
					this.forceState(0);
				}
			} else {
				player.setState(115);
				this.setActionAndFrame(70, 33);
				GameEngine.playEffect(25);
			}
			return;
		default:
			return;
		}

		// Only actions 0 and 70 reach this line. Every other case returns first, so the static
		// paused flag is left unchanged.
		paused = pause;
	}

	private void setAction(int action) {
		this.age = 0;
		this.action = action;
	}

	private void setActionAndFrame(int action, int frame) {
		this.action = action;
		if (frame != -1) {
			this.setState(frame);
		}

	}

	private void checkHitPlayer() {
		this.computeHitRect();
		Actor player = GameEngine.player;
		switch (this.state) {
		case 0:
			if (this.rectsOverlap(this.bounds2, player.bounds2)) {
				this.struck = 1;
				this.flags2 &= -129;
			}

			// Once struck, the actor is removed when canRespawn is set, along with its linked
			// partner if that partner is kind 3.
			if (canRespawn && this.struck == 1) {
				GameEngine.removeActor(this);
				Actor partner;
				if (this.linkId != -1 && (partner = GameEngine.findActor(this.linkId)) != null && partner.kind == 3) {
					GameEngine.removeActor(partner);
					return;
				}
			}
		default:
		}
	}

	private void updateSwitch() {
		boolean enabled;
		switch (this.state) {
		case 0:
			// State 0 clears the delay on the actor found by animCodes[41], and state 6 sets it.
			// The result is also published in the static switchEnabled.
			GameEngine.findActorByCode(animCodes[41]).delay = 0;
			enabled = true;
			break;
		case 6:
			GameEngine.findActorByCode(animCodes[41]).delay = 1;
			if (canRespawn) {
				this.setState(0);
			}

			enabled = false;
			break;
		default:
			return;
		}

		switchEnabled = enabled;
	}

	private void applyDamage() {
		this.computeHitRect();
		switch (this.state) {
		case 0:
			this.velocityX = this.baseVelX;
			this.velocityY = this.baseVelY;
			if (GameEngine.mode == 6 && this.rectsOverlap(this.bounds2, GameEngine.enemy.bounds2) && GameEngine.enemy.state != 12) {
				// Each overlap removes one twentieth of the difficulty-scaled damage value. Health
				// at or below 0 sends the enemy to state 10 instead of the hurt state 14.
				GameEngine.enemy.health -= damageTable[GameEngine.difficulty] / 20;
				if (GameEngine.enemy.health > 0) {
					GameEngine.enemy.setState(14);
					return;
				}

				GameEngine.enemy.setState(10);
				GameEngine.enemy.velocityX = 0;
				GameEngine.enemy.velocityX = 0;
			} else if (this.posX - GameEngine.cameraX <= 128 && this.posX - GameEngine.cameraX >= 0 && this.posY - GameEngine.cameraY <= 160 && this.posY - GameEngine.cameraY >= 0) {
				return;
			}

			GameEngine.removeActor(this);
		default:
		}
	}
}
