public final class Actor {

	public int sortKey;
	public int delay;
	public int flags2;
	/// Current logic state.
	public int state = -1;
	/** Animation frame counter */
	public int frame;
	public int energy;
	public int age2;
	/// Collision bounds [x1, y1, x2, y2]
	public int[] bounds2;
	/// Attack rectangle [x1, y1, x2, y2]
	public int[] hitBox;
	/// Visibility rectangle [x1, y1, x2, y2]
	public int[] prevBounds;
	public boolean active2;
	public FrameTable frames;
	public Actor attached;
	/// Target actor reference
	public Actor target;
	public int velocityX;
	public int velocityY;
	public int velocityX2;
	public int velocityY2;
	public int posX;
	public int posY;
	public short[] colorMap = null;
	Actor[] linkedActors = null;
	/** Direction flag */
	public boolean facingLeft;
	public int attackKind;
	public int kind;
	public int countF;
	public int countG;
	public int age3;
	public int counter;
	public int baseVelX;
	public int baseVelY;
	public int mode;
	public int counter2;
	public int hasKey;
	/// Linked object ID
	private int linkId;
	public static boolean paused = false;
	public static Actor lastSpawned;
	private static boolean attackMode;
	public static int targetX;
	public static int targetY;
	public static boolean cameraLocked;
	public static int levelTime;
	public static int frameDelay;
	static boolean blocked;
	boolean active;
	boolean active3;
	boolean flipped;
	int aimY;
	int closeRange;
	int bonus;
	int ammo2;
	public static boolean frozen;
	public static int globalTimer;
	public int speed = 10;
	/// Maximum screen distance at which this actor is still processed
	public int distanceLimit = 1;
	public int action = 0;

	/**
	 * Returns the actor's box in world coordinates; for kinds 36, 37, 9, for kind 35 outside
	 * states 20/21 and for kind 34 outside states 8/16 the stored bounds2 is returned untouched
	 * and may be null.
	 */
	public final int[] computeHitRect() {

		if (kind == 36 || (kind == 35 && state != 20 && state != 21)
				|| (kind == 34 && state != 8 && state != 16) || kind == 37 || kind == 9) {
			return bounds2;
		} else if (kind == 3) {
			// With hasKey 1, kind 3 keeps bounds2 relative to its position and returns a fresh
			// world-space copy, so the stored array is never shifted.
			if (hasKey == 1 && bounds2 != null) {
				return new int[] {
						bounds2[0] + posX, bounds2[1] + posY,
						bounds2[2] + posX, bounds2[3] + posY
				};
			}
			return bounds2;
		} else {

			this.active2=false;

			// The three rects are allocated together on first use, so later code may index hitBox
			// and prevBounds whenever bounds2 is non-null.
			if (bounds2 == null) {
				bounds2 = new int[4];
				hitBox = new int[4];
				prevBounds = new int[4];
			}

			// Fill rect with stage-dependent collision box dimensions
			if (frames != null) {
				// Negative energy selects a lookup that ignores the frame; state takes priority
				// over frame in that case.
				if (energy >= 0) {
					frames.fillFrameRect(bounds2, this.state, frame, 0, flags2, 0, 0);
				} 
				else if (state >= 0) {
					frames.fillAnimRect(bounds2, this.state);
				} 
				else if (frame >= 0) {
					frames.fillRect(bounds2, this.frame, 0, flags2, 0, 0);
				}

				if (energy >= 0) {
					frames.fillFrameRect(hitBox, this.state, frame, 1, flags2, 0, 0);
				} else {
					frames.fillRect(hitBox, this.state, 1, flags2, 0, 0);
				}

				if (kind == 12 && attackKind != -1 && this.state != 7 && this.state != 6) {
					if (this.state == 0 || this.state == 1) {
						hitBox[0] = bounds2[0];
						hitBox[1] = 0 + bounds2[3] * 2;
						hitBox[2] = bounds2[2];
						hitBox[3] = hitBox[1] + 10;
						// The bottom edge is doubled only after hitBox has read the original
						// value, so the attack strip sits below the stretched body, e.g. bottom 15
						// gives a strip from 30 to 40.
						bounds2[3] *= 2;
						prevBounds[0] = bounds2[0];
						prevBounds[1] = bounds2[1];
						prevBounds[2] = bounds2[2];
						prevBounds[3] = bounds2[3];
					} else {
						hitBox[0] = bounds2[0];
						hitBox[1] = bounds2[3] * 2;
						hitBox[2] = bounds2[2];
						hitBox[3] = this.hitBox[1] + 10;
						bounds2[3] *= 2;
						prevBounds[0] = bounds2[0];
						prevBounds[1] = bounds2[1];
						prevBounds[2] = bounds2[2];
						prevBounds[3] = bounds2[3];
					}
				} else if (kind == 60 && action != 0) {
					// A box of about plus or minus 2^28 makes the actor count as visible wherever
					// the view is.
					prevBounds[0] = prevBounds[1] = -268435455;
					prevBounds[2] = prevBounds[3] = 268435455;
				} else {
					if (energy >= 0) {
						for (int i = 0; i < 4; i++) {
							prevBounds[i] = bounds2[i];
						}
					} else {
						for (int i = 0; i < 4; i++) {
							prevBounds[i] = bounds2[i];
						}
					}

					// empty box: fall back to a default visibility area
					if (prevBounds[0] == 0 && prevBounds[1] == 0 && prevBounds[2] == 0 && prevBounds[3] == 0) {
						prevBounds[0] = -20;
						prevBounds[1] = -60;
						prevBounds[2] = 20;
						prevBounds[3] = 10;
					}
				}
			}
			// Frame rects are relative to the actor; every branch that reaches here gets shifted
			// by the position, which is why the fill must happen each call before adding
			// posX/posY.
			bounds2[0] += posX;
			bounds2[1] += posY;
			bounds2[2] += posX;
			bounds2[3] += posY;

			hitBox[0] += posX;
			hitBox[1] += posY;
			hitBox[2] += posX;
			hitBox[3] += posY;

			prevBounds[0] += posX;
			prevBounds[1] += posY;
			prevBounds[2] += posX;
			prevBounds[3] += posY;
			return bounds2;
		}
	}

	private static void logRect(String name, int[] rect) {
		try {
		System.out.println(name + " LEFT: " + rect[0]);
		System.out.println(name + " TOP: " + rect[1]);
		System.out.println(name + " Right: " + rect[2]);
		System.out.println(name + " BOTTOM: " + rect[3]);
		} catch (Exception e) {
		}
	}

	/**
	 * Edges are inclusive; a rect collapsed to a single point never overlaps anything, and a null
	 * or short array yields false rather than throwing.
	 */
	private static boolean rectsOverlap(int[] rectA, int[] rectB) {
		try {
			if (rectA[0] > rectB[2]) {
				return false;
			}
			if (rectA[2] < rectB[0]) {
				return false;
			}
			if (rectA[1] > rectB[3]) {
				return false;
			}
			if (rectA[3] < rectB[1]) {
				return false;
			}
			if (rectA[0] == rectA[2] && rectA[1] == rectA[3]) {
				return false;
			}
			if (rectB[0] == rectB[2] && rectB[1] == rectB[3]) {
				return false;
			}
			return true;
		} 
		catch (Exception e) {
			return false;
		}
	}
	
	// horizontal-only overlap test
	private static boolean rectsTouch(int[] rectA, int[] rectB) {
		try {
			if (rectA == null || rectB == null) {
				return false;
			}
			else if (rectA[0] > rectB[2]) {
				return false;
			}
			else if (rectA[2] < rectB[0]) {
				return false;
			}
			return true;
		} 
		catch (Exception e) {
			return false;
		}
	}
	
	// tests x,y point inside rect
	private static boolean pointInRect(int x, int y, int[] rect) {
		if (x < rect[0]) {
			return false;
		}

		if (x > rect[2]) {
			return false;
		}

		if (y < rect[1]) {
			return false;
		}

		if (y > rect[3]) {
			return false;
		}

		return true;
	}

	public final boolean isNearPlayer()
	{
		// Determines if this actor is within proximity of the player, triggering active simulation tracking.
		int dx = posX - (GameEngine.cameraX+64);
	        int dy = posY - (GameEngine.cameraY+63);
	        if (dx < 0) dx = -dx;
	        if (dy < 0) dy = -dy;
	        speed = (dx / 64) +(dy / 63);
	       
	        // Kinds 9 and 60 skip the distance cut-off and always get the overlap test.
	        if (speed > distanceLimit && kind != 9 && kind != 60) { 
			return false;					
		}
	        // Refreshes bounds2 and prevBounds before the overlap tests use them.
	        computeHitRect();
		if (kind == 3) {
			if (bounds2 == null) {
				return true;
			}
			return rectsOverlap(GameEngine.player.bounds2, bounds2);

		} else {
			return rectsOverlap(GameEngine.viewRect, prevBounds);

		}
	}

		private void updateState() {
			switch (this.state) {
			case 0:
				// counter2 records which tile pass has run, so each state marks the three tiles
				// around the actor only once per entry.
				if (this.counter2 != 1) {
					this.counter2 = 1;
					for (int i = posX / 12 - 1; i <= posX / 12 + 1; i++) {
						GameEngine.markTile(i, posY / 12, 20);
					}
				}
				if (this.countG != 0) {
					this.mode++;
					if (this.baseVelX < 0) {
						// A negative baseVelX pins mode below it, so the hold never ends and state
						// 3 is never reached.
						this.mode = this.baseVelX - 1;
					}
					if (this.mode > this.baseVelX) {
						this.mode = 0;
						setState(3);
						break;
					}
				}
				break;
			case 1:
				if (this.counter2 != 2) {
					this.counter2 = 2;
					for (int i = posX / 12 - 1; i <= posX / 12 + 1; i++) {
						GameEngine.markTile(i, posY / 12, 0);
					}
					
					if(isNearPlayer())
					{
						if(GameEngine.player.state == 28)
							GameEngine.player.launch(0);
					}
					
				}
				if (this.countG != 0) {
					this.mode++;
					if (this.baseVelY < 0) {
						this.mode = this.baseVelY - 1;
					}
					if (this.mode > this.baseVelY) {
						this.mode = 0;
						setState(2);
						break;
					}
				}
				break;
			case 2:
				if (wrapFrame()) {
					this.mode = 0;
					this.counter2 = 0;
					setState(0);
				}
				break;
			case 3:
				if (wrapFrame()) {
					this.mode = 0;
					this.counter2 = 0;
					setState(1);
				}
				break;
			}
		}
		
		private void updateAi() {
			if (this.target == null) {
				this.linkId = this.colorMap[9];
				if (this.linkId > 0) {
					this.target = GameEngine.findActor(this.linkId);
				}
			}
			switch (this.state) {
			case 0:
			case 2:
				if (this.state == this.colorMap[7] || this.colorMap[8] < 0) {
					if (canHit(GameEngine.player) && this.state != 0) {
						if (this.frame == 0) {
							GameEngine.startEffect(24);
						}
						// step back to the previous state within the group of four
						setState(this.state / 4 * 4 + ((this.state % 4) + 3) % 4);
						return;
					}
					return;
				}
				this.counter++;
				// colorMap[8] is counted in units of 76 ticks; a negative value skips the timer
				// entirely through the check above.
				if (this.counter >= this.colorMap[8] * 76) {
					this.counter = 0;
					if (!canHit(GameEngine.player)) {
						setState(this.state / 4 * 4 + ((this.state % 4) + 3) % 4);
					}
				}
				return;
			default:
				if (wrapFrame()) {
					setState(this.state - 1);
				}
				return;
			}
		}
		
		private boolean canHit(Actor actor) {
			if (actor == null) {
				return false;
			}
			boolean canHit = false;
			switch (this.state) {
			case 0:
			case 2:
				if (rectsOverlap(actor.bounds2, bounds2)) {
					canHit = true;
				}
				break;
			}
			return canHit;
		}
		
		private void updateSpawn() {
			switch (this.countG) {
			case 1:
				switch (this.state) {
				case 0:
					if (this.counter2 == -1) {
						this.counter2 = 0;
						spawnShot(27, 24, 1, 99);
						lastSpawned.flags2 = lastSpawned.flags2 | 16;
						lastSpawned.mode = this.mode;
						lastSpawned.counter2 = this.counter2;
						lastSpawned.baseVelY = this.baseVelY;
						// The shot spawns at the edge the actor faces.
						lastSpawned.posX = this.facingLeft ? this.bounds2[0] : this.bounds2[2];
						lastSpawned.facingLeft = this.facingLeft;
						lastSpawned.countG = 1;
						
						GameEngine.addActor(lastSpawned);
						
						// lastSpawned is cleared after handing the actor to the engine so a later
						// spawn cannot modify it again.
						lastSpawned = null;
						GameEngine.findActor(GameEngine.findActor(this.baseVelY).linkId).posX = this.facingLeft ? this.bounds2[0] : this.bounds2[2];
					}
					break;
				case 1:
					if (wrapFrame()) {
						setState(2);
						computeHitRect();
						
						this.counter2++;
						if (this.counter2 < this.mode) {
							spawnShot(27, 24, 1, 99);
							
							lastSpawned.flags2 = lastSpawned.flags2 | 16;
							lastSpawned.mode = this.mode;
							lastSpawned.counter2 = this.counter2;
							lastSpawned.baseVelY = this.baseVelY;
							lastSpawned.posX = this.facingLeft ? this.bounds2[0] : this.bounds2[2];
							lastSpawned.facingLeft = this.facingLeft;
							lastSpawned.countG = 1;
							
							GameEngine.addActor(lastSpawned);
							lastSpawned = null;
						}
					} else {
						computeHitRect();
						GameEngine.findActor(GameEngine.findActor(this.baseVelY).linkId).posX = this.facingLeft ? this.bounds2[0] : this.bounds2[2];
					}
					break;
				case 2:
					this.countG = 2;
					this.flags2 = this.flags2 & -17;
					
					int leftX = this.bounds2[0];
					// Converts the box to 12-pixel tile indices; the row loop below only covers
					// the top and bottom rows.
					leftX /= 12;
					
					int topY = this.bounds2[1];
					topY /= 12;
					
					int rightX = this.bounds2[2];
					rightX /= 12;
					
					int bottomY = this.bounds2[3];
					
					bottomY /= 12;
					if (this.facingLeft) {
						leftX--;
					} else {
						// Extends the row one tile behind when facing left and two tiles ahead
						// otherwise, since the loop end is exclusive.
						rightX += 2;
					}
					for (int x = leftX; x < rightX; x++) {
						GameEngine.setTile(x, topY, 20);
						GameEngine.setTile(x, bottomY, 20);
					}
					break;
				}
			}
		}
		
		private void trackTarget() {
			int[] r2 = computeHitRect();
			this.facingLeft = false;
			if (r2 == null) {
				return;
			}
			// linkId is only loaded from colorMap in updateAi, so the target lookup here relies on
			// that earlier assignment.
			if (this.target == null && this.linkId != -1) {
				this.target = GameEngine.findActor(this.linkId);
			}
			Actor testT = GameEngine.player;
			if (this.target != null) {
				testT = this.target;
			}
			if (rectsOverlap(testT.bounds2, r2)) {
				if (this.target != null) {
					this.posX = this.target.posX;
					// Rides 41 pixels above the target, shifted 20 pixels forward while the player
					// is in states 47 or 67 to 71.
					this.posY = this.target.posY - 41;
					if (this.target == GameEngine.player && (GameEngine.player.state == 47 || GameEngine.player.state == 67 || GameEngine.player.state == 68 || GameEngine.player.state == 69 || GameEngine.player.state == 70 || GameEngine.player.state == 71)) {
						this.posX += GameEngine.player.facingLeft ? -20 : 20;
					}
					if (this.target.attached != null) {
						this.target.snapToTarget();
					}
				}
				this.mode = 1;
				
				this.flags2 = this.flags2 & -129;
				
				// With hasKey 1 the returned rect is a fresh world copy, so it is stored back once
				// and hasKey cleared to stop repeating.
				if (this.hasKey == 1) {
					this.bounds2[0] = r2[0];
					this.bounds2[1] = r2[1];
					this.bounds2[2] = r2[2];
					this.bounds2[3] = r2[3];
					this.hasKey = 0;
				}
			}
			// Once attached (mode 1), losing the overlap detaches and removes the actor unless
			// hasKey is 2.
			if (this.mode == 1 && !rectsOverlap(testT.bounds2, r2) && this.hasKey != 2) {
				setTarget(null);
				GameEngine.removeActor(this);
			}
		}
		
		private void updateStrike() {
			switch (this.state) {
			case 2:
			case 3:
			case 4:
				if (this.attackKind == 14 && rectsOverlap(GameEngine.player.bounds2, this.hitBox)) {
					logRect("cGame.s_assassin._rect,", GameEngine.player.bounds2);
					logRect("_rectAtt,", this.hitBox);
				}
				if ((GameEngine.player.state == 47 || GameEngine.player.state == 67 || GameEngine.player.state == 68 || GameEngine.player.state == 69 || GameEngine.player.state == 70 || GameEngine.player.state == 71) && rectsOverlap(GameEngine.player.bounds2, this.hitBox)) {
					if (attackMode) {
						if (targetX == 0 && targetY == 0) {
							GameEngine.player.setState(19);
							GameEngine.player.velocityX = this.facingLeft ? 1024 : -1024;
							return;
						}
						int two_pixels = 0;
						int aux = (targetX - GameEngine.player.posX);
						if(this.facingLeft) two_pixels*=-1;
						// Velocities are in 1/256 pixel units; the gap to the target is split over
						// 14 steps, e.g. a 70-pixel gap gives 1280.
						GameEngine.player.velocityX = (((aux - two_pixels) << 8) / 14);
						GameEngine.player.velocityY = (((targetY - GameEngine.player.posY) - two_pixels) << 8) / 14;
						GameEngine.player.setState(48);
						return;
					}
					GameEngine.player.velocityX = 0;
					GameEngine.player.velocityY = 0;
					GameEngine.player.setState(106);
					GameEngine.player.counter = 0;
					GameEngine.player.mode = 30;
					return;
				}
			default:
				return;
			}
		}
		
		private void updateScroll() {
			switch (this.mode) {
			case 0:
				if (rectsOverlap(GameEngine.player.bounds2, this.bounds2)) {
					GameEngine.scrollX = this.posX - this.baseVelX;
					return;
				}
				return;
			case 1:
				// Locks the camera to the zone while the player stands strictly inside it; the
				// player is pushed 20 pixels off the zone edges and 10 off the view edges facing
				// inward.
				if(rectsOverlap(GameEngine.viewRect, this.bounds2) && this.bounds2[0] < GameEngine.player.posX && this.bounds2[2] > GameEngine.player.posX && !paused) {
					    GameEngine.lockMinX = this.bounds2[0] - 20;
					    GameEngine.lockMaxX = this.bounds2[2] + 20;
					    
					    int left20 = (this.bounds2[0] + 10);
					    int right20 = (this.bounds2[2] - 10);		
					    int left10 = (GameEngine.viewRect[0] + 10);
					    int right10 = (GameEngine.viewRect[2] - 10);
					    			    
					    if (GameEngine.player.posX <= left20) {	
					    	GameEngine.player.posX = GameEngine.player.posX + 20;
					    } else if (GameEngine.player.posX >= right20) {
					    	GameEngine.player.posX = GameEngine.player.posX - 20;
					    }
					    
							   
					    if (GameEngine.player.facingLeft ) {
					    	if (GameEngine.player.bounds2[2] >= right10) {
					    		GameEngine.player.posX = GameEngine.player.posX -10;
					    	}
					    } else if (GameEngine.player.bounds2[0] <= left10) {
					    	GameEngine.player.posX = GameEngine.player.posX + 10;
					    }

					    cameraLocked = true;

	                    levelTime =  this.bounds2[0];
	                    frameDelay =  this.bounds2[2];

					} else if (paused) {
						cameraLocked = false;
						GameEngine.lockMinX = 0;
						GameEngine.lockMaxX = 0;
						GameEngine.lockMinY = 0;
						GameEngine.lockMaxY = 0;
	                    	
					}
					return;
			case 3:
				if (rectsOverlap(GameEngine.player.bounds2, this.bounds2)) {
					GameEngine.scrollY = this.posY - this.baseVelX;
					return;
				}
				return;
			case 4:
				if (rectsOverlap(GameEngine.player.bounds2, this.bounds2)) {
					GameEngine.scrollX = GameEngine.player.posX - this.baseVelX;
					return;
				}
				return;
			case 5:
				if (rectsOverlap(GameEngine.player.bounds2, this.bounds2)) {
					GameEngine.scrollY = GameEngine.player.posY - this.baseVelX;
					return;
				}
				return;
			case 6:
			case 7:
				// Case 6 does nothing; mode 7 releases all camera limits once and sets mode -1 so
				// this runs a single time.
				if (this.mode == 7) {
					this.flags2 = this.flags2 & -33;
					
					this.flags2 = this.flags2 & -129;
					GameEngine.lockMinY = 0;
					GameEngine.lockMaxY = 0;
					cameraLocked = false;
					GameEngine.lockMinX = 0;
					GameEngine.lockMaxX = 0;
					
					this.mode = -1;
                    return;
				}
				return;
			case 8:
				// The lock applies only while the zone fully spans the view horizontally.
				if (rectsOverlap(GameEngine.viewRect, this.bounds2) && this.bounds2[0] < GameEngine.viewRect[0] && this.bounds2[2] > GameEngine.viewRect[2]) {
					GameEngine.lockMinX = this.bounds2[0] - 20;
					GameEngine.lockMaxX = this.bounds2[2] + 20;
				
					cameraLocked = true;
					         
                    levelTime =  this.bounds2[0];
                    frameDelay =  this.bounds2[2];	
				}
				return;
			}
		}
		
		private void updateSeek() {
			switch (this.state) {
			case 0:
				return;
			case 1:
				if (wrapFrame()) {
					this.counter--;
					// counter counts down with each completed animation cycle but never drops
					// below 1.
					if (this.counter < 1) {
						this.counter = 1;
					}
					if (rectsOverlap(GameEngine.player.bounds2, this.bounds2)) {
						this.velocityY = 0;
						this.velocityX = 0;
						this.posX = (GameEngine.player.bounds2[0] + GameEngine.player.bounds2[2]) / 2;
						this.posY = (GameEngine.player.bounds2[1] + GameEngine.player.bounds2[3]) / 2;
						this.countF = 200;
						setState(3);
						return;
					}
					return;
				}
				return;
			case 2:
				if (rectsOverlap(GameEngine.player.bounds2, this.bounds2)) {
					this.velocityY = 0;
					this.velocityX = 0;
					this.posX = (GameEngine.player.bounds2[0] + GameEngine.player.bounds2[2]) / 2;
					this.posY = (GameEngine.player.bounds2[1] + GameEngine.player.bounds2[3]) / 2;
					this.countF = 200;
					setState(3);
					return;
				}
				return;
			case 3:
				if (wrapFrame()) {
					this.countF = 3;
					GameEngine.onItemCollected();
					GameEngine.itemCount++;
					// hasKey is used as the bit index for this item, so each value marks a
					// separate collected item.
					GameEngine.itemMask |= 1 << this.hasKey;
					GameEngine.notifyEvent(17);
					GameEngine.removeActor(this);
					GameEngine.indicatorActor.setState(GameEngine.indicatorBase);
					return;
				}
				return;
			}
		}
		
}
