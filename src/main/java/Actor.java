/*
 * Pooled game objects whose kind picks the behaviour: spawn loads a persistent record when the
 * index is >= 0, reset sets the kind's starting data, update runs its logic, advanceFrame steps
 * the animation and paint draws it. Positions and speeds are fixed point with 8 fractional bits,
 * so 256 is one pixel. hasFlag, setFlag and clearFlag drop the top two mask bits. getVar and
 * setVar send keys with bit 0x2000 to the 32 own slots and other keys to this record in
 * GameCanvas.objectData. Actors act on each other through interact ordinals, slot links kept in
 * own slots and shared GameScene fields.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One pooled game object whose behaviour is chosen by kind in reset, update, paint and interact.
 * slot is its index in GameCanvas.actors; an index >= 0 ties it to a persistent record in
 * GameCanvas.objectData.
 */
public class Actor {

    int slot;
    int index;
    /**
     * Selects the branch in reset, paint, update and interact, and indexes GameCanvas.typeAnims,
     * typeDepths and typeFlags, so it has to be a valid index into those tables.
     */
    int kind;
    /**
     * Fixed point with 8 fractional bits: x >> 8 is the pixel column. The record stores whole
     * pixels, which spawn shifts left by 8.
     */
    int x;
    int y;
    /**
     * Index into GameCanvas.animations. When negative, setAction only records the action, and
     * advanceFrame and paint do nothing.
     */
    int spriteId;
    /**
     * Current action: the row used in the sprite's partIndices, partCounts and partOffsets tables.
     */
    int animId;
    /**
     * Bit 0x1 (mask -2147483647) means facing left and mirrors the boxes in loadFrame and the
     * horizontal speeds in loadVelocity. Bit 0x08000000 marks the end of the animation, and
     * 0x04000000 makes it stop on its last frame. Only the low byte and 0x30000000 are written
     * back to the record.
     */
    int flags;
    /**
     * vx and vy are added to x and y, and ax and ay to vx and vy, usually through scaleByTick.
     * loadVelocity refills all four from the action's data.
     */
    int vx;
    int vy;
    int ax;
    int ay;
    /**
     * frame is the step within the action and frameTick the ticks spent on it. advanceFrame
     * compares frameTick with the low 6 bits of the frame's partIndices entry.
     */
    int frame;
    int frameTick;
    /**
     * Own slots, reached with keys 8192 + n. loadFrame fills 22 to 31 with the frame's boxes,
     * reset zeroes all 32, and the kinds use the low slots for links, bounds and counts.
     */
    short[] vars;
    /**
     * Draw order value, started from typeDepths in reset. Several kinds set it relative to the
     * player or to a linked actor, and updateRacer makes it track y.
     */
    int depth;
    /**
     * General timer or count for the kind. updateFighter zeroes it whenever the state changes;
     * some updates add getTickRate to it and others add 1.
     */
    int counter;
    /**
     * Hit points. Damage is subtracted in updateFighter, updateCombat, setMode and updateRacer,
     * and the dying branches start at zero or less (below zero in setMode).
     */
    int life;
    /**
     * Action chosen by the current update. setAction runs only when it differs from animId, and
     * updateRacer sets it to -1 after each update to mean no request.
     */
    int nextAnim;
    /**
     * State of the kind's machine. updateFighter resets counter when an update leaves state at a
     * different value.
     */
    int state;
    /**
     * Track row in GameCanvas.sequenceCommands[sequenceIndex]. reset sets it to -1. While it and
     * sequenceIndex are both >= 0, isFree returns false and paint skips the 6 px lift.
     */
    int trackIndex;
    /**
     * Current step in the track, kept between followPath calls so the search starts where the last
     * one stopped.
     */
    int pathStep;

    /**
     * Scratch rectangles in the [left, top, right, bottom] pixel order that getCorners fills. They
     * are static, so a call such as touches or getActor overwrites whatever a caller had placed in
     * bufA or bufB.
     */
    static short[] bufA = new short[4];
    static short[] bufB = new short[4];
    static short[] bufC = new short[4];
    /**
     * RGB colours for the kind-24 rings, picked by counter % 4 together with the sprite palette of
     * the same number.
     */
    static final int[] COLORS = {9966103, 7085601, 12592683, 14361899};

    /**
     * Only the slot array and three fields are set here. spawn, create and reset fill in the rest.
     */
    public Actor() {
        vars = new short[32];
        nextAnim = 0;
        state = 0;
        pathStep = 0;
    }

    /**
     * Binds the actor to record i (negative for none), zeroes counter and, for a record, loads
     * flags, kind, position, sprite and action. When flag is false, a refused record returns false
     * before kind and position are loaded. Everything else returns true.
     */
    final boolean spawn(int i, boolean flag) {
        this.index = i;
        counter = 0;
        if (index >= 0) {
            // The record's flags replace every current bit, so nothing from the slot's previous
            // occupant survives.
            flags = getVar((short) 16385);
            if (!flag) {
                if (hasFlag(-2147483646)) {
                    return false;
                }
                // && binds tighter than ||. A bit-0x10 record is refused when it is kind 3 with
                // shots and pool value 13 both above 0, or when ammo and pool value 12 are both
                // above 0. It is then marked with bit 0x2 and its kept flags are stored, so later
                // spawns refuse it through the test above.
                if (hasFlag(-2147483632) && (getVar((short) 16384) == 3 && GameScene.shots > 0 && getVar((short) 16397) > 0 || GameScene.ammo > 0 && getVar((short) 16396) > 0)) {
                    setFlag(-2147483646);
                    setVar((short) 16385, flags & 0x300000ff);
                    return false;
                }
            }
            kind = getVar((short) 16384);
            // Record positions are whole pixels; the shift turns them into fixed point.
            x = getVar((short) 16388) << 8;
            y = getVar((short) 16389) << 8;
            spriteId = GameCanvas.typeAnims[kind];
            animId = getVar((short) 16387);
        } else {
            // Without a record only bit 0x8 is set; create sets the same bit on what it builds.
            flags = -2147483640;
        }
        return true;
    }

    /**
     * Not free while a path drives it (sequenceIndex >= 0 with a track) or while bit 0x80 is set.
     */
    final boolean isFree() {
        if (GameCanvas.sequenceIndex >= 0 && trackIndex >= 0) {
            return false;
        }
        if (hasFlag(-2147483520)) {
            return false;
        }
        return true;
    }

    /**
     * Sets the kind's start data. kind, x, y and animId must already be set, because depth,
     * setAction and the cases read them. Speeds are zeroed before setAction so that only the
     * action's own speeds apply.
     */
    void reset() {
        vx = 0;
        vy = 0;
        depth = GameCanvas.typeDepths[kind];
        // -1 detaches the actor from any path, so isFree no longer reports it as path-driven.
        trackIndex = -1;
        // Clears every own slot, including links; the cases below set the ones they use.
        for (int i = 0; i < 32; i++) {
            vars[i] = 0;
        }
        // Setting bit 0x02000000 first makes the setAction below call loadVelocity, so the
        // action's starting speeds replace the zeroed vx and vy.
        setFlag(1107296256);
        setAction(animId);
        switch (kind) {
            case 1:
            case 2:
                if (index >= 0) {
                    // Slot 3 gets the patrol range from pool value 10, which updateFighter state 1
                    // reads: 0 stays, -1 turns, anything else patrols.
                    setVar((short) 8195, getVar((short) 16394));
                    // Bit 0x40 marks that the starting facing has been stored in bit 0x20. The
                    // first reset copies a left facing into 0x20. Later resets of the same record
                    // restore facing from 0x20, since both bits are in the kept low byte.
                    if (hasFlag(-2147483584)) {
                        if (hasFlag(-2147483616)) {
                            setFlag(-2147483647);
                        } else {
                            clearFlag(-2147483647);
                        }
                    } else {
                        setFlag(-2147483584);
                        if (hasFlag(-2147483647)) {
                            setFlag(-2147483616);
                        }
                    }
                } else {
                    // With no record the actor faces the player; faceDelta keeps the current
                    // facing when the player is at the same x.
                    faceDelta(GameCanvas.playerSprite.x - x);
                }
                // Slot 0 is the home x in pixels that getPatrolX patrols from.
                setVar((short) 8192, x >> 8);
                // Slot 1 holds the facing as a step: -1 for left, 1 for right.
                setVar((short) 8193, hasFlag(-2147483647) ? -1 : 1);
                state = 0;
                // Starting life comes from pool value 11; updateFighter state 7 measures damage
                // taken against the same value.
                life = getVar((short) 16395);
                // Drops the actor onto the ground found below its spawn position.
                settle();
                return;

            case 3:
                settle();
                // Box 1 in pixels goes to GameCanvas.markCells with 64 and true. interact passes
                // the same box with false when the object breaks.
                getCorners(1, bufA);
                GameCanvas.markCells(bufA, 64, true);
                // updateSpawner treats action 0 as waiting and the end of action 1 as the moment
                // to drop pickups.
                setAction(0);
                return;

            case 6:
                // With bit 0x100 off, paint hides it outside tiled mode (and for actions 7 and 20
                // in tiled mode) until updateTrigger sets the bit on contact.
                clearFlag(1073742080);
                return;

            case 12:
                // Only actions 24 and 25 get a linked object, placed at x 160 px and 8 px above.
                // Its slot goes into slot 1 for paint and updateFollow. Other actions just get
                // depth 0.
                if (animId != 24 && animId != 25) {
                    depth = 0;
                    return;
                }
                setVar((short) 8193, create(6, 27, 40960, y - 2048, false).slot);
                return;

            case 13:
            case 31: {
                short minOffset = getVar((short) 16394);
                short maxOffset = getVar((short) 16395);
                // The axis comes from the action's loaded speed: any vertical speed makes it move
                // up and down, otherwise sideways. Example: x 100 px with offsets -40 and 20 gives
                // slots 0, 1 and 2 of 60, 120 and 100. The negative minimum turns the speeds
                // negative, so motion starts toward 60.
                boolean ud = vy != 0;
                int axisPos = ud ? y : x;
                int lowerBound = axisPos + (minOffset << 8);
                int upperBound = axisPos + (maxOffset << 8);
                // Offsets may come in either order; the swap keeps slot 0 as the lower bound and
                // slot 1 as the upper bound that moveBounce tests.
                if (lowerBound > upperBound) {
                    int temp = lowerBound;
                    lowerBound = upperBound;
                    upperBound = temp;
                }
                setVar((short) 8192, lowerBound >> 8);
                setVar((short) 8193, upperBound >> 8);
                setVar((short) 8194, axisPos >> 8);
                // Speeds are made positive first, so only the sign of pool value 10 decides the
                // starting direction.
                vx = Math.abs(vx);
                vy = Math.abs(vy);
                if (minOffset < 0) {
                    vx = -vx;
                    vy = -vy;
                    return;
                }
                break;
            }

            case 14:
                // Slot 1 is the box top at rest. updateGate returns to this line and rises from it
                // by at most the box height, and paint passes it on as the clip line.
                setVar((short) 8193, (y >> 8) + getVar((short) 8221));
                getCorners(1, bufA);
                GameCanvas.markCells(bufA, 64, true);
                state = 0;
                return;

            case 15: {
                // Box 1 width and height pick the mode that updateSwitch reads. Example: 16 by 40
                // px differ by 24 and are taller than wide, giving mode 1; 20 by 21 px differ by
                // 1, giving mode 0.
                int width = getVar((short) 8222) - getVar((short) 8220);
                int height = getVar((short) 8223) - getVar((short) 8221);
                int diff = width - height;
                if (diff < 0) {
                    diff = -diff;
                }
                registerSide();
                int mode;
                if (diff < 3) {
                    mode = 0;
                } else if (width < height) {
                    mode = 1;
                } else {
                    mode = 2;
                }
                setVar((short) 8192, mode);
                return;
            }

            case 16:
                // animId is assigned directly. frame was zeroed by the setAction above, so drawing
                // starts at action 117's first frame, while the boxes still come from the earlier
                // action until the next loadFrame.
                animId = 117;
                settle();
                life = 15;
                return;

            case 19:
            case 21:
                // Slot 0 links a kind-12 action-4 object at the same spot, which updateRacer moves
                // along with this actor as its rider.
                setVar((short) 8192, spawnAt(12, 4, false, 0, 0).slot);
                // A random delay in 0..31 that updateRacer counts down for its steering.
                counter = (10 + GameCanvas.nextRandom()) & 0x1f;
                // fall through
            case 22:
                life = 60;
                return;

            case 23:
                // Drawn one step above the player.
                depth = GameCanvas.playerSprite.depth + 1;
                return;

            case 26: {
                // py is the box top in fixed point. The linked object at x 160 px sits 4 px below
                // it, or 4 px above when the actor stands at 180 or 162 px.
                int py = y + (getVar((short) 8221) << 8);
                int hy;
                if (y >> 8 != 180 && y >> 8 != 162) {
                    hy = py + 1024;
                } else {
                    hy = py - 1024;
                }
                setVar((short) 8193, create(6, 21, 40960, hy, false).slot);
                return;
            }

            case 29:
                // Bit 0x80 makes isFree false. Slot 0 saves the action's vertical acceleration so
                // updateBounce can restore it after landing.
                setFlag(-2147483520);
                setVar((short) 8192, ay);
                return;

            case 30:
                // Bit 0x04000000 makes advanceFrame stop on the last frame instead of looping.
                setFlag(1140850688);
                if (animId == 39) {
                    depth = 10;
                    return;
                }
                break;

            case 35:
                setMode(0);
                settle();
                life = 50;
                return;

            case 37:
                setVar((short) 8193, create(6, 23, 40960, 35328, false).slot);
                // Resets the player's counter and shows the marker with action 20 at this actor's
                // x.
                GameCanvas.playerSprite.counter = 0;
                showMarker(GameCanvas.playerSprite, 20);
                return;

            case 41:
                if (animId == 6) {
                    // Action 6 of this kind is drawn at depth 110.
                    depth = 110;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Drops any GameScene reference to this actor, so none of them keeps pointing at a released
     * slot; remove calls it after releasing.
     */
    final void unlink() {
        if (GameScene.leftPeer == this) {
            GameScene.leftPeer = null;
        }
        if (GameScene.rightPeer == this) {
            GameScene.rightPeer = null;
        }
        if (GameScene.target == this) {
            GameScene.target = null;
        }
    }

    /**
     * Draws the current frame relative to the camera. Some kinds first pick a palette or move
     * themselves. Kinds 12 (actions 24 and 25), 26 and 37 draw their linked actor's sprite, frame
     * and position instead of their own. Exceptions are printed, not thrown.
     */
    void paint(Graphics g) {
        if (spriteId < 0 || animId < 0) {
            return;
        }
        // Kind 36 only steers the camera in update and is not drawn.
        if (kind == 36) {
            return;
        }

        try {
            Actor renderSource = this;
            SpriteFrames spr = GameCanvas.animations[spriteId];

            switch (kind) {
                case 1:
                case 2:
                case 16:
                    spr.sheet.selectPalette(0);
                    break;

                case 6:
                    // Kind 6 stays hidden while bit 0x100 is clear outside tiled mode, or in tiled
                    // mode for actions 7 and 20. Actions 21 and 23 never draw themselves; kinds 26
                    // and 37 draw them through renderSource.
                    if (!hasFlag(1073742080) && (!GameCanvas.tiledMode || (animId == 7 || animId == 20) && GameCanvas.tiledMode) || animId == 23 || animId == 21) {
                        return;
                    }
                    // Action 22 picks a palette by GameCanvas.platformStart: above 308 gives
                    // palette 1, 221 to 307 gives palette 2, and 1 to 220 gives palette 3.
                    if (animId == 22 && GameCanvas.platformStart > 0) {
                        if (GameCanvas.platformStart > 308) {
                            spr.sheet.selectPalette(1);
                        } else if (GameCanvas.platformStart > 220 && GameCanvas.platformStart < 308) {
                            spr.sheet.selectPalette(2);
                        } else if (GameCanvas.platformStart < 308) {
                            spr.sheet.selectPalette(3);
                        }
                    }
                    break;

                case 7:
                    if (animId == 12) {
                        spr.sheet.selectPalette(1);
                    } else {
                    	spr.sheet.selectPalette(0);
                    }
                    break;

                case 9:
                    if (animId == 1 || animId == 2) {
                    	spr.sheet.selectPalette(0);
                    }
                    break;

                case 12:
                    if (animId != 24 && animId != 25) {
                        break;
                    }
                    // fall through
                case 26:
                case 37: {
                    // Slot 1 holds the linked actor's slot. Once updateFollow sets it to -1, this
                    // actor's own sprite is drawn.
                    short targetIndex = getVar((short) 8193);
                    if (targetIndex >= 0) {
                        renderSource = GameCanvas.actors[targetIndex];
                        spr = GameCanvas.animations[renderSource.spriteId];
                        // Palette by pixel distance from the linked actor: over 176 gives 1, 88 to
                        // 176 gives 2, and under 88 (negative included) gives 3. Example: 100 px
                        // away selects palette 2.
                        int dist = (x - renderSource.x) >> 8;
                        if (dist > 176) {
                        	spr.sheet.selectPalette(1);
                        } else if (dist <= 176 && dist >= 88) {
                        	spr.sheet.selectPalette(2);
                        } else if (dist < 88) {
                        	spr.sheet.selectPalette(3);
                        }
                    }
                    break;
                }

                case 14:
                    // The gate's rest line, converted to screen y, goes to SpriteFrames.clipTop,
                    // with dirty set to true.
                    SpriteFrames.dirty = true;
                    SpriteFrames.clipTop = getVar((short) 8193) - GameCanvas.cameraY;
                    break;

                case 23:
                    if (GameCanvas.tiledMode) {
                        // Kind 23 is moved to the player on every draw. In tiled mode it sits 48
                        // px left of and 16 px above the player; otherwise it is at the player's
                        // x, and 48 px lower during the listed player actions.
                        x = GameCanvas.playerSprite.x - 12288;
                        y = GameCanvas.playerSprite.y - 4096;
                    } else {
                        x = GameCanvas.playerSprite.x;
                        switch (GameCanvas.playerSprite.animId) {
                            case 26:
                            case 27:
                            case 28:
                            case 29:
                            case 35:
                            case 36:
                            case 37:
                            case 80:
                            case 81:
                            case 95:
                            	y = GameCanvas.playerSprite.y + 12288;
                                break;
                            default:
                            	y = GameCanvas.playerSprite.y;
                                break;
                        }
                    }
                    break;

                case 24: {
                    // Kind 24 draws in screen space, clipped to the 176 by 186 view and centred 44
                    // px above the actor. It draws a 60 px circle inside a 61 px square, a 90 px
                    // circle, and a diamond through that circle's four extremes.
                    g.setClip(0, 0, 176, 186);
                    int j1 = (y >> 8) - GameCanvas.cameraY;
                    int k1 = (x >> 8) - GameCanvas.cameraX;
                    j1 -= 44;
					// counter advances in update, so colour and palette change every update until
					// update removes the actor after 42.
					g.setColor(COLORS[counter % 4]);
					selectPalette(counter % 4);
                    g.drawArc(k1 - 30, j1 - 30, 60, 60, 0, 360);
                    g.drawRect(k1 - 30 - 1, j1 - 30 - 1, 61, 61);
                    g.drawArc(k1 - 45, j1 - 45, 90, 90, 0, 360);
                    g.drawLine(k1 - 45, j1, k1, j1 - 45);
                    g.drawLine(k1 - 45, j1, k1, j1 + 45);
                    g.drawLine(k1 + 45, j1, k1, j1 - 45);
                    g.drawLine(k1 + 45, j1, k1, j1 + 45);
                    break;
                }

                case 27: {
                	if (animId == 2) {
                		return;
                	}
                	// counter counts paints here and stops at 4, so the band widens to 44, 88, 132
                	// and then 176 px and stays at full width.
                	counter++;
                	if (counter > 4) {
                		counter = 4;
                	}
                	int a1 = (176 * counter) / 4;
                	// The band ends at screen y 139 when the player is in the upper part (screen y
                	// under 103), and at 46 otherwise. y holds screen pixels only until it is
                	// turned back into world fixed point below.
                	if ((GameCanvas.playerSprite.y >> 8) - GameCanvas.cameraY < 103) {
                		y = 139;
                	} else {
                		y = 46;
                	}
                	// Puts the sprite 88 px left of the band's moving right edge, in world fixed
                	// point.
                	x = ((a1 + GameCanvas.cameraX) - 88) << 8;
                	// Action 1 moves to 2 when it ends; action 2 returns at the top without
                	// drawing.
                	if (animId == 1 && hasFlag(1207959552)) {
                		setAction(2);
                	}
                	// The clip set here stays in force for drawParts below, so only the part of
                	// the sprite inside the band shows.
                	g.setClip(0, y - 35, a1, 35);
                	g.setColor(0);
                	g.fillRect(0, y - 35, a1, 35);
                	y = (y + GameCanvas.cameraY) << 8;
                	break;
                }

                case 35:
                    spr.sheet.selectPalette(1);
                    break;

                default:
                    break;
            }

			// Only actors not driven by a path get the lift. Kinds 1, 2, 3, 16 and 35 outside
			// tiled mode are drawn 6 px higher, and y is restored afterwards so update sees the
			// true position.
			boolean phys = GameCanvas.sequenceIndex < 0 || trackIndex < 0;
			int offsetY = 0;
			if (phys) {
				if ((kind == 1 || kind == 16 || kind == 3 || kind == 35 || kind == 2) && !GameCanvas.tiledMode) {
					offsetY = -1536;
				}
				y += offsetY;
			}
            // Bits 6 to 15 of the partIndices entry select the drawn frame; the low 6 bits are the
            // duration that advanceFrame uses.
            int frameIdx = spr.partIndices[renderSource.animId][renderSource.frame] >> 6 & 0x3ff;
            // Kind 8 uses its coordinates as screen pixels with no camera offset and is not
            // mirrored.
            if (kind == 8) {
                spr.drawParts(frameIdx, renderSource.x >> 8, renderSource.y >> 8, false);
            } else {
                // Mirroring follows this actor's facing bit, even when another actor's frame is
                // drawn.
                spr.drawParts(frameIdx, (renderSource.x >> 8) - GameCanvas.cameraX, (renderSource.y >> 8) - GameCanvas.cameraY, hasFlag(-2147483647));
            }
            if (phys) {
				y -= offsetY;
			}
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("paint of " + kind + " action : " + animId);
        }
    }

    /**
     * Runs the kind's behaviour. For kinds with typeFlags bit 0x20 it then stores the action and
     * kept flags in the record. Exceptions are caught and printed with the tick count, kind,
     * action and index, and are not rethrown.
     */
    void update() {
        try {
            switch (kind) {
                case 1:
                case 2:
                    updateFighter();
                    break;

                case 3:
                    updateSpawner();
                    break;

                case 4:
                    updatePickup();
                    break;

                case 6:
                	updateTrigger();
                	break;

                case 7:
                case 23:
                    // Action 12 zeroes GameScene.cooldown and hurts the player with ordinal 9 when
                    // its box 2 meets the player's box 1. In any action the actor is removed when
                    // its animation ends.
                    if (animId == 12 && touchesPlayer()) {
                        GameScene.cooldown = 0;
                        GameCanvas.playerSprite.interact(this, 9);
                    }
                    if (hasFlag(1207959552)) {
                        remove(false);
                    }
                    break;

                case 9:
                    updateBlink();
                    break;

                case 10:
                    updateTimer();
                    break;

                case 11:
                    updateSignal();
                    break;

                case 12:
                    if (animId == 24) {
                        // Action 24 drifts by its own speed plus the scroll. Once counter,
                        // decremented first, reaches 0 or less, it switches to action 25 and
                        // starts a shake of 4. Action 25 is removed when its animation ends.
                        x += vx + GameCanvas.scrollSpeed;
                        y += vy;
                        if (--counter <= 0) {
                            setAction(25);
                            GameCanvas.shaking = true;
                            GameCanvas.shakeFrames = 4;
                        }
                        updateFollow();
                        break;
                    }
                    if (animId == 25) {
                        if (hasFlag(1207959552)) {
                            remove(false);
                        }
                        break;
                    }
                    updateEffect();
                    break;

                case 13:
                    updatePlatform();
                    break;

                case 14:
                    updateGate();
                    break;

                case 15:
                    updateSwitch();
                    break;

                case 16:
                    updateCombat();
                    break;

                case 17:
                    updateProjectile();
                    break;

                case 18:
                    // Only one lock at a time: does nothing while a path phase holds cameraObject.
                    // storyMode takes the lock without any contact.
                    if (GameCanvas.sequenceIndex >= 0 && GameCanvas.cameraObject >= 0) {
                        break;
                    }
                    if (GameCanvas.storyMode) {
                        GameCanvas.cameraObject = index;
                        break;
                    }
                    GameCanvas.playerSprite.getCorners(1, bufA);
                    GameCanvas.objectRect(index, bufB);
                    if (GameCanvas.rectsOverlap(bufA, bufB)) {
                        setFlag(-2147483646);
                        // Overlap marks this object with bit 0x2, the bit spawn refuses, and
                        // starts its sequence with this record as the camera object.
                        GameCanvas.sequenceIndex = GameCanvas.sequenceForActor(index);
                        GameCanvas.cameraObject = index;
                    }
                    break;

                case 38: {
                    // Slot 0 holds the rider link set when updateRacer spawns this wreck. Once it
                    // is 32 px past the left edge, both are removed, and updateRacer still runs
                    // for this update.
                    Actor parentBarrel1 = GameCanvas.actors[getVar((short) 8192)];
                    if (x >> 8 < -32) {
                        parentBarrel1.remove(false);
                        remove(false);
                    }
                }
                    // fall through
                case 19:
                case 21:
                    updateRacer();
                    break;

                case 20: {
                    // Kind 20 exists only during slow motion. Once it is fully past the far edge,
                    // spawnEnemy replaces it with a new one.
                    if (!GameCanvas.slowMotion) {
                        remove(false);
                        break;
                    }
                    x += vx;
                    int h1 = (x >> 8) + getVar((short) 8220);
                    int h3 = (x >> 8) + getVar((short) 8222);
                    // h1 and h3 are the box's left and right edges in pixels. Example: with vx <
                    // 0, cameraX 0 and the right edge at -1 px, the actor counts as gone.
                    if ((vx < 0 && h3 < GameCanvas.cameraX) || (vx > 0 && h1 > GameCanvas.cameraX + 176)) {
                        remove(false);
                        spawnEnemy();
                    }
                    break;
                }

                case 22:
                    updateGrab();
                    break;

                case 24:
                    // Lives 43 updates: counter passes 42 on the 43rd.
                    counter++;
                    if (counter > 42) {
                        remove(false);
                    }
                    break;

                case 25:
                    // Becomes the pending target when it touches the player and the player faces
                    // it: facing left matches this actor being at or left of the player's x.
                    if ((GameScene.pendingTarget != this) && (touches(GameCanvas.playerSprite, false)) && 
                        (GameCanvas.playerSprite.hasFlag(-2147483647) == (x <= GameCanvas.playerSprite.x))) {
                        GameScene.pendingTarget = this;
                    }
                    break;

                case 26:
                case 37:
                	// Moves with the scroll speed, with updateFollow running before the move; only
                	// kind 26 is removed 32 px past the left edge.
                	vx = GameCanvas.scrollSpeed;
                	updateFollow();
                	if (x >> 8 < -32 && kind == 26) {
                		remove(false);
                	}
                	x += vx;
                	break;

                case 29:
                    updateBounce();
                    break;

                case 30:
                    updateChase();
                    break;

                case 31:
                    updateMovingHazard();
                    break;

                case 35:
                    updateGuard();
                    break;

                case 36:
                    // When the player's pixel point lies in the record's rectangle, the camera
                    // aims at this actor. The override packs pool value 11 in the low byte, pool
                    // value 10 from bit 8 and the action from bit 24.
                    if (GameCanvas.containsPoint(GameCanvas.objectRect(index, bufA), GameCanvas.playerSprite.x >> 8, GameCanvas.playerSprite.y >> 8)) {
                        GameCanvas.setCameraTarget(x >> 8, y >> 8);
                        GameScene.cameraOverride = getVar((short) 16395) | (getVar((short) 16394) << 8) | (animId << 24);
                    }
                    break;

                case 40:
                    updateSwap();
                    break;

                case 42:
                    GameCanvas.playerSprite.getCorners(1, bufA);
                    GameCanvas.objectRect(index, bufB);
					// Fires when the boxes overlap and the player's facing matches pool value 12:
					// a left-facing player needs 1, a right-facing player any other value.
					if (GameCanvas.rectsOverlap(bufA, bufB) && GameCanvas.playerSprite.hasFlag(-2147483647) == (getVar((short) 16396) == 1)) {
						GameCanvas.setScreen(23);
						// Pool value 10 of 1 sets the player's bit 0x200000, and pool value 11
						// goes into the player's slot 9.
						if (getVar((short) 16394) == 1) {
							GameCanvas.playerSprite.setFlag(1075838976);
						}
						GameCanvas.playerSprite.setVar((short) 8201, getVar((short) 16395));
						remove(false);
						// Returning skips the record write-back below; remove has already stored
						// the kept flags.
						return;
					}
                	break;

                default:
                    break;
            }
            // Kinds with typeFlags bit 0x20 write their action and kept flags back every update,
            // and spawn reads both when the record is loaded again.
            if (index >= 0 && (GameCanvas.typeFlags[kind] & 0x20) != 0) {
                setVar((short) 16387, animId);
                setVar((short) 16385, flags & 0x300000ff);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(GameCanvas.stateTicks + " update ai " + kind + "   " + animId + " " + index);
        }
    }

    /**
     * Advances the animation by getTickRate ticks. Example: a frame lasting 6 moves on every 2
     * updates at rate 3 and every 6 at rate 1. Past the last frame the end bit 0x08000000 is set,
     * and the action either loops to frame 0 or, with 0x04000000, stays on its last frame.
     */
    final void advanceFrame() {
        if (spriteId < 0 || animId < 0) {
            return;
        }
        SpriteFrames spr = GameCanvas.animations[spriteId];

        frameTick += getTickRate();
        if (frameTick < (spr.partIndices[animId][frame] & 0x3f)) {
            return;
        }
        frameTick = 0;
        frame++;
        if (frame < spr.partCounts[animId]) {
            loadFrame();
            return;
        }
        setFlag(1207959552);
        // Holding keeps frame on the last index, so each further run past the duration sets the
        // end bit again.
        if (hasFlag(1140850688)) {
            frame--;
            return;
        }
        frame = 0;
        loadFrame();
    }

    /**
     * Each step is 8 bytes: [0] unsigned phase tick, [1] action, [2] subtitle index (negative for
     * none), [3..4] x and [5..6] y in pixels, [7] opcode bits. Opcode 4 removes, 2 clears bit 8
     * (otherwise bit 8 is set), 1 faces left. The loop steps pathStep back or forward until its
     * tick brackets sequenceTick.
     */
    final void followPath() {
        byte[] track = GameCanvas.sequenceCommands[GameCanvas.sequenceIndex][trackIndex];
        // Each step is 8 bytes, so this is the step count.
        int steps = track.length / 8;
        int stepBase;
        while (true) {
            stepBase = pathStep * 8;
            byte opcode = track[stepBase + 7];
            if (GameCanvas.sequenceTick == (track[stepBase] & 0xff)) {
                // Step events apply only when sequenceCounter is a multiple of 3. On other ticks the step
                // is matched but nothing changes.
                if (GameCanvas.sequenceCounter % 3 == 0) {
                    if ((opcode & 4) == 4) {
                        trackIndex = -1;
                        remove(false);
                        return;
                    }
                    if ((opcode & 2) == 2) {
                        clearFlag(-2147483640);
                    } else {
                        setFlag(-2147483640);
                    }
                    if ((opcode & 1) == 1) {
                        setFlag(-2147483647);
                    } else {
                        clearFlag(-2147483647);
                    }
                    int actId = track[stepBase + 1] & 0xff;
                    byte dlgId = track[stepBase + 2];
                    if (dlgId >= 0) {
                        GameCanvas.textOffset = 0;
                        GameCanvas.dialogActive = true;
                        GameCanvas.subtitleText = GameCanvas.cutsceneTexts[dlgId];
                    }
                    x = GameCanvas.joinBytes(track[stepBase + 3], track[stepBase + 3 + 1]) << 8;
                    y = GameCanvas.joinBytes(track[stepBase + 5], track[stepBase + 5 + 1]) << 8;
                    // Last step of a kind with typeFlags bit 1: action 108 sets state 6. Unless
                    // storyMode is on, the actor is lifted 5 px and settle drops it onto the
                    // ground.
                    if (pathStep >= steps - 1 && (1 & GameCanvas.typeFlags[kind]) != 0) {
                        if (actId == 108) {
                            state = 6;
                        }
                        if (!GameCanvas.storyMode) {
                            y -= 1280;
                            settle();
                        }
                    }
                    if (kind == 18) {
                        if (actId == 1) {
                            GameCanvas.setSlowMotion(true);
                        } else if (actId == 2) {
                            GameCanvas.setSlowMotion(false);
                        } else if (actId == 3) {
                            GameCanvas.stateTicks = 0;
                        } else if (animId == 3) {
                            GameCanvas.clearDialog();
                        }
                    }
                    setAction(actId);
                }
                break;
            }
            // Stops searching when the tick is past the last step's tick, or strictly between this
            // step's tick and the next one. Short-circuiting keeps the next-step reads away from
            // the last step. Example: ticks 0, 10 and 20 at tick 15 step forward from 0 to 1 and
            // stop there.
            if (GameCanvas.sequenceTick > (track[track.length - 8] & 0xff) || (GameCanvas.sequenceTick > (track[stepBase] & 0xff) && GameCanvas.sequenceTick < (track[stepBase + 8] & 0xff))) {
                break;
            }
            // Before the first step's tick, bit 0x8 is cleared, the step is set back to 0 and
            // nothing moves.
            if (GameCanvas.sequenceTick < (track[stepBase] & 0xff)) {
                pathStep--;
                if (pathStep < 0) {
                    clearFlag(-2147483640);
                    pathStep = 0;
                    return;
                }
				continue;
            }
            if (GameCanvas.sequenceTick >= (track[stepBase + 8] & 0xff)) {
                pathStep++;
            }
        }
        if (vx == 0 && vy == 0 && ax == 0 && ay == 0) {
            // no own motion: interpolate between this key point and the next
            if (pathStep < steps - 1) {
                short fromX = GameCanvas.joinBytes(track[stepBase + 3], track[stepBase + 3 + 1]);
                short fromY = GameCanvas.joinBytes(track[stepBase + 5], track[stepBase + 5 + 1]);
                short nextX = GameCanvas.joinBytes(track[stepBase + 3 + 8], track[stepBase + 3 + 8 + 1]);
                short nextY = GameCanvas.joinBytes(track[stepBase + 5 + 8], track[stepBase + 5 + 8 + 1]);
                // Key ticks are multiplied by 3 to match sequenceCounter. Example: ticks 10 and 20, x 100
                // to 160, sequenceCounter 45 gives span 30, elapsed 15, x 130.
                int span = ((track[stepBase + 8] & 0xff) - (track[stepBase] & 0xff)) * 3;
                int elapsed = GameCanvas.sequenceCounter - (track[stepBase] & 0xff) * 3;
                x = (fromX + ((nextX - fromX) * elapsed) / span) << 8;
                y = (fromY + ((nextY - fromY) * elapsed) / span) << 8;
            }
            return;
        }
        // With its own motion, the actor gets its position from the path only on step events;
        // between them it moves by its action speeds, scaled for slow motion.
        vx += scaleByTick(ax);
        vy += scaleByTick(ay);
        x += scaleByTick(vx);
        y += scaleByTick(vy);
    }

    /**
     * Starts the action from frame 0 with the end bit cleared and refreshes the boxes. Speeds are
     * loaded only when bit 0x02000000 was set on entry, and the bit is set again after a switch. A
     * caller that clears it first therefore keeps its current vx, vy, ax and ay for that one
     * switch.
     */
    final void setAction(int action) {
        animId = action;
        // With no sprite or a negative action only animId changes; frame, boxes and speeds stay as
        // they were.
        if (spriteId < 0 || action < 0) {
            return;
        }
        frame = 0;
        frameTick = 0;
        clearFlag(1207959552);
        loadFrame();
        if (hasFlag(1107296256)) {
            loadVelocity();
        }
        setFlag(1107296256);
    }

    /**
     * Copies the current frame's two boxes into slots 22 to 31. frameData holds two byte indices
     * per frame into rectData and offsetData, with four bytes per box in left, top, right, bottom
     * order.
     */
    final void loadFrame() {
    	SpriteFrames spr = GameCanvas.animations[spriteId];
        int frameIdx = spr.partIndices[animId][frame] >> 6 & 0x3ff;
        byte[] partRects = spr.rectData;
        byte[] partRects2 = spr.offsetData;
        int rectIndex = (spr.frameData[frameIdx << 1] & 0xff) << 2;
        int rect2Index = (spr.frameData[(frameIdx << 1) + 1] & 0xff) << 2;
        setVar((short) 8221, partRects[rectIndex + 1]);
        setVar((short) 8223, partRects[rectIndex + 3]);
        setVar((short) 8217, partRects2[rect2Index + 1]);
        setVar((short) 8219, partRects2[rect2Index + 3]);

        // Facing left mirrors the horizontal edges: left becomes minus the right edge and right
        // becomes minus the left edge, so left stays below right. Example: edges -4 and 10 become
        // -10 and 4. Slot 22 ends up as the leading edge and slot 23 as the trailing edge in
        // either facing.
        if (hasFlag(-2147483647)) {
            setVar((short) 8220, -partRects[rectIndex + 2]);
            setVar((short) 8222, -partRects[rectIndex]);
			setVar((short) 8216, -partRects2[rect2Index + 2]);
			setVar((short) 8218, -partRects2[rect2Index]);
			setVar((short) 8214, -partRects[rectIndex + 2]);
			setVar((short) 8215, -partRects[rectIndex]);
        } else {
            setVar((short) 8220, partRects[rectIndex]);
            setVar((short) 8222, partRects[rectIndex + 2]);
			setVar((short) 8216, partRects2[rect2Index]);
			setVar((short) 8218, partRects2[rect2Index + 2]);
			setVar((short) 8214, partRects[rectIndex + 2]);
			setVar((short) 8215, partRects[rectIndex]);
        }

    }

    /**
     * Reads four speed values for the action from clipData at partOffsets[animId] * 4 and negates
     * the horizontal ones when facing left.
     */
    final void loadVelocity() {
    	SpriteFrames spr = GameCanvas.animations[spriteId];
		short[] spd = spr.clipData;
		int spdIndex = (spr.partOffsets[animId]) << 2;
		vx = spd[spdIndex + 0];
		vy = spd[spdIndex + 1];
		ax = spd[spdIndex + 2];
		ay = spd[spdIndex + 3];
        if (hasFlag(-2147483647)) {
            vx = -vx;
            ax = -ax;
        }
    }

    /**
     * Copies box 1 (slots 28 to 31) or, for any other value of which, box 2 (slots 24 to 27) into
     * dst and offsets it by the pixel position.
     */
    final short[] getCorners(int which, short[] dst) {
		int start = which == 1 ? 8220 : 8216;
		start &= 255;
		System.arraycopy(vars, start, dst, 0, 4);
        GameCanvas.offsetRect(dst, x >> 8, y >> 8);
        return dst;
    }

    /**
     * True only when every bit of the masked value is set; a mask that reduces to 0 is true.
     */
    final boolean hasFlag(int mask) {
        mask &= 0x3fffffff;
        if ((flags & mask) == mask) {
            return true;
        }
        return false;
    }

    final void setFlag(int mask) {
        mask &= 0x3fffffff;
        flags |= mask;
    }

    final void clearFlag(int mask) {
        mask &= 0x3fffffff;
        flags &= ~mask;
    }

    // keys with bit 0x2000 address the actor's own slots, others the shared per-index pool
    final short getVar(short key) {
        if ((key & 0x2000) != 0) {
            return vars[key & 0xff];
        }
        // Pool keys on an actor with no record read as 0, and setVar ignores them.
        if (!(index >= 0)) {
            return 0;
        }
        // The low byte of the key is an offset into this record's block. Example: key 16389 reads
        // offset 5, the stored y.
        return GameCanvas.objectData[(key & 0xff) + GameCanvas.objectOffsets[index]];
    }

    final void setVar(short key, int value) {
		if ((key & 0x2000) != 0) {
			vars[key & 255] = (short) value;
			return;
		}
		if (index >= 0) {
			GameCanvas.objectData[(key & 0xff) + GameCanvas.objectOffsets[index]] = (short) value;
		}
	}

    static final byte getTile(int x, int y) {
        return GameCanvas.tileAt(x, y);
    }

    /**
     * Toggles bit 0x1; boxes and speeds are not mirrored again until the next setAction.
     */
    final void flipFacing() {
        if (hasFlag(-2147483647)) {
            clearFlag(-2147483647);
        } else {
            setFlag(-2147483647);
        }
    }

    /**
     * Faces left for a negative dx and right for a positive one; zero keeps the current facing.
     */
    final void faceDelta(int dx) {
        if (dx < 0) {
            setFlag(-2147483647);
        } else if (dx > 0) {
            clearFlag(-2147483647);
        }
    }

    /**
     * The four probes call GameCanvas.moveCollider with a set of bits and test bits of the result:
     * ahead 7 and bit 1, behind 448 and bit 256, ground 56 and bit 16, full ground 56 and all of
     * 240. Callers read the corrected position from GameCanvas.collisionResult.
     */
    final boolean isBlockedAhead() {
        if ((GameCanvas.moveCollider(7) & 1) == 1) {
            return true;
        }
        return false;
    }

    final boolean isBlockedBehind() {
        if ((GameCanvas.moveCollider(448) & 256) == 256) {
            return true;
        }
        return false;
    }

    final boolean isOnGround() {
        if ((GameCanvas.moveCollider(56) & 16) == 16) {
            return true;
        }
        return false;
    }

    final boolean isFullyOnGround() {
        if ((GameCanvas.moveCollider(56) & 240) == 240) {
            return true;
        }
        return false;
    }

    /**
     * Overlap of both actors' box 1. With penetrate true, x is moved so this actor sits 1 px
     * beside the other.
     */
    final boolean touches(Actor other, boolean penetrate) {
    	getCorners(1, bufA);
        other.getCorners(1, bufB);
        if (GameCanvas.rectsOverlap(bufA, bufB)) {
            if (penetrate) {
                x = getSideOffset(other);
            }
            return true;
        }
        return false;
    }

    /**
     * Finds the nearest active actor, other than this one, whose kind is searchClass or whose
     * typeFlags share a bit with searchFlags, measured with approxDistance in pixels. maxDist <= 0
     * means unlimited. A positive dirX or dirY keeps only candidates strictly right of or below
     * this one, a negative value only strictly left or above, and 0 allows both sides. Example:
     * dirX 1 skips anything at the same x.
     */
    final Actor findNearest(int searchClass, int searchFlags, int maxDist, int dirX, int dirY) {
        Actor actor = null;
        int best = maxDist > 0 ? maxDist : Integer.MAX_VALUE;
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        if (dirX >= 0) {
            right = Integer.MAX_VALUE;
        }
        if (dirX <= 0) {
            left = Integer.MIN_VALUE;
        }
        if (dirY >= 0) {
            bottom = Integer.MAX_VALUE;
        }
        if (dirY <= 0) {
            top = Integer.MIN_VALUE;
        }
        for (short i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i]) {
            Actor candidate = GameCanvas.actors[i];
            // With searchClass -1, candidates are selected by typeFlags bits only. The caller
            // itself is excluded by slot.
            if ((candidate.kind == searchClass || (searchFlags & GameCanvas.typeFlags[candidate.kind]) != 0) && 
                candidate.slot != slot) {
                int dx = candidate.x - x;
                int dy = candidate.y - y;
                if (dx > left && dx < right && dy > top && dy < bottom) {
                    int dist = GameCanvas.approxDistance(dx >> 8, dy >> 8);
                    // Strict < keeps the first of equally distant candidates in active-list order.
                    if (dist < best) {
                        actor = candidate;
                        best = dist;
                    }
                }
            }
        }
        return actor;
    }

	/**
	 * Returns the first active actor with typeFlags bit 8 on the dir side whose box 1 meets this
	 * actor's box 1 widened by dir pixels toward it. (dir ^ dx) > 0 needs matching sign bits and
	 * differing values. Example: dir 16 with dx 5 passes, and with dx -5 fails.
	 */
	final Actor findNeighbor(int dir) {
		for (short i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i]) {
			Actor a = GameCanvas.actors[i];
			if ((0 != (8 & GameCanvas.typeFlags[a.kind])) && a != this && ((dir ^ (a.x - x)) > 0)) {
				// bufA is rebuilt for each candidate because the widening below changes it.
				getCorners(1, bufA);
				a.getCorners(1, bufB);
				if (dir > 0) {
					bufA[2] += dir;
				} else {
					bufA[0] += dir;
				}
				if (GameCanvas.rectsOverlap(bufA, bufB)) {
					return a;
				}
			}
		}
		return null;
	}

    /**
     * Takes the actor out of play. Bit 0x80 is cleared and 0x2 is set (plus 0x10 when
     * respawnable). The kept flags are written to the record when there is one, the slot is
     * released and GameScene references are dropped.
     */
    final void remove(boolean respawnable) {
        // If the active-list walk's next slot is this one, iterNext moves on first, so the walk
        // continues past the released slot.
        if (GameCanvas.iterNext == slot) {
            GameCanvas.iterNext = GameCanvas.nextActor[slot];
        }
        clearFlag(-2147483520);
        setFlag(-2147483646);
        if (respawnable) {
            setFlag(-2147483632);
        }
        vx = 0;
        if (index >= 0) {
            setVar((short) 16385, flags & 0x300000ff);
        }
        GameCanvas.releaseActor(slot);
        unlink();
    }

    /**
     * Moves along the axis chosen by vy != 0 between slot 0 and slot 1 (in pixels), reversing when
     * the next position would leave them. Bit 0x80 is set while moving and cleared only when the
     * position lands exactly on slot 2. Example: bounds 60 to 120 px at 119.5 px with vx 256 would
     * reach 120.5, so vx becomes -256 and the actor moves to 118.5.
     */
    final void moveBounce() {
        int minX = getVar((short) 8192) << 8;
        int maxX = getVar((short) 8193) << 8;
        int boundA = getVar((short) 8194) << 8;
        boolean ud = vy != 0;
        int nx = ud ? y + scaleByTick(vy) : x + scaleByTick(vx);
        if (nx >= minX && nx <= maxX) {
			if (ud) {
				y += scaleByTick(vy);
			} else {
				x += scaleByTick(vx);
			}
            setFlag(-2147483520);
            if (nx == boundA) {
                clearFlag(-2147483520);
            }
            return;
        }
        vx = -vx;
        vy = -vy;

		if (ud) {
			y += scaleByTick(vy);
		} else {
			x += scaleByTick(vx);
		}
    }

    final void updateMovingHazard() {
        // Pool value 12 of 1 switches motion on; updateSwap toggles that value.
        if (getVar((short) 16396) == 1) {
            moveBounce();
        }
        if (touchesPlayer()) {
            GameCanvas.playerSprite.interact(this, 19);
        }
        // Also hits the nearest actor with typeFlags bit 1 whose box 1 meets this actor's box 2.
        Actor other = findNearest(-1, 1, -1, 0, 0);
        if (other != null) {
            getCorners(2, bufA);
            other.getCorners(1, bufB);
            if (GameCanvas.rectsOverlap(bufA, bufB)) {
                other.interact(this, 99);
            }
        }
    }

    /**
     * Creates a new actor offset from this one; flip mirrors dx and makes the new actor face left.
     */
    final Actor spawnAt(int newKind, int action, boolean flip, int dx, int dy) {
        return create(newKind, action, x + (flip ? -dx : dx), y + dy, flip);
    }

    /**
     * Takes a slot from GameCanvas.spawnActor(-1, true), sets kind, position and action, and runs
     * reset. setAction runs again after faceDelta because reset loaded the speeds before the
     * facing was known. Since reset left bit 0x02000000 set, the second call reloads them mirrored
     * for the new facing.
     */
    static final Actor create(int newKind, int action, int px, int py, boolean flip) {
        Actor actor = GameCanvas.spawnActor(-1, true);
        actor.x = px;
        actor.y = py;
        actor.kind = newKind;
        if (action != -1) {
            actor.animId = action;
        }
        // A negative kind gets no sprite; otherwise the kind indexes typeAnims.
        actor.spriteId = newKind < 0 ? -1 : GameCanvas.typeAnims[actor.kind];
        actor.reset();
        actor.faceDelta(flip ? -1 : 1);
        if (action != -1) {
            actor.setAction(action);
        }
        actor.setFlag(-2147483640);
        return actor;
    }

    /**
     * Turns a dead fighter or turret into a new one behind the player in loop mode. The pool
     * writes take effect only when the actor has a record.
     */
    final void randomizeSpawn() {
        int r = GameCanvas.randomRange(0, 2);
        // r below 2 picks the small fighter (kind 1, action 0x68) or the large one (kind 2, action
        // 0x92), each with pool value 11 of 60. Any other value picks kind 16 with action 0x75.
        if (r < 2) {
            setVar((short) 16395, 60);
            setVar((short) 16394, 1);
            setVar((short) 16396, 0);
            kind = r == 0 ? 1 : 2;
            animId = r == 0 ? 0x68 : 0x92;
        } else {
            setVar((short) 16394, 1);
            setVar((short) 16395, 0);
            setVar((short) 16396, 0);
            kind = 16;
            animId = 0x75;
        }
        spriteId = GameCanvas.typeAnims[kind];
        // x is first computed in pixels: half a screen (88 px) behind the player's facing, and a
        // value outside 16..160 jumps to the other side. Example: a player at 40 px facing right
        // gives -48, so x becomes 160.
        x = (GameCanvas.playerSprite.x >> 8) + (GameCanvas.playerSprite.hasFlag(-2147483647) ? 176 : -176) / 2;
        if (x < 16) {
            x = 160;
        } else if (x > 160) {
            x = 16;
        }
        x <<= 8;
        reset();
        faceDelta(GameCanvas.playerSprite.x - x);
    }

    /**
     * Patrol aim in pixels: mode 1 is home plus the range in slot 3, and any other mode is home.
     * Example: home 100 and range 40 give 140 or 100.
     */
    final int getPatrolX(int mode) {
        if (mode == 1) {
            return getVar((short) 8192) + getVar((short) 8195);
        }
        return getVar((short) 8192);
    }

    /**
     * nextRandom & 15 gives 0..15: 0 to 5 pick 108, 6 to 9 pick 109, and 10 to 15 pick 110, so the
     * chances are 6, 4 and 6 in 16.
     */
    final void chooseAnim() {
    	int r = GameCanvas.nextRandom() & 15;
    	if (r < 6) {
    		nextAnim = 108;
    		return;
    	}
    	if (r < 10) {
    		nextAnim = 109;
    		return;
    	}
    	nextAnim = 110;
    }

    /**
     * AI for kind 1 (small) and kind 2 (large) fighters. It applies any pending hit, and the state
     * machine chooses state and nextAnim. The action switches when either the action or the facing
     * changed. Walls, ledges and neighbours are then checked before the actor moves by its scaled
     * speeds.
     */
    final void updateFighter() {
        boolean small = kind == 1;
        counter += getTickRate();
        // Defaulting to the current action means a state that chooses nothing keeps the action
        // running.
        nextAnim = animId;
        GameScene player = GameCanvas.playerSprite;
        // Facing at the start of this update. A change is detected at the end and forces
        // setAction, so boxes and speeds get mirrored.
        boolean isFacingLeft = hasFlag(-2147483647);
        int prevState = state;
        if (life > 0) {
            registerSide();
        }
        boolean touchingPlayer = touches(player, false);
        // Only a kind-3 object within 44 px ahead counts, and only when it is breakable (pool
        // value 10 of 1), still in action 0 and at the same y. The fighter then attacks it instead
        // of the player.
        Actor ally = findNearest(3, 0, 44, isFacingLeft ? -1 : 1, 0);
        if (ally != null && (ally.getVar((short) 16394) != 1 || ally.animId != 0 || ally.y != y)) {
            ally = null;
        }
        boolean playerAttacking = player.animId == 27 || player.animId == 28;
        short damage = 0;
        // Bit 0x100 is a pending hit left by interact, with the amount in slot 9; the damage is
        // applied here only while life is above 0.
        if (hasFlag(1073742080)) {
            clearFlag(1073742080);
            if (life > 0) {
                damage = getVar((short) 8201);
                // Turns around when bit 0x800 is set (unless the player is in action 61 facing the
                // same way), when the player is in state 28 and this one in state 1, or whenever
                // the player faces the same way as this one.
                if (hasFlag(1073743872) && (player.animId != 61 || player.hasFlag(-2147483647) != isFacingLeft) || player.state == 28 && state == 1
                        || player.hasFlag(-2147483647) == isFacingLeft) {
                    flipFacing();
                }
                life -= damage;
                // Every hit enters state 7 with the end bit cleared, so the reaction waits for the
                // new animation to finish.
                state = 7;
                clearFlag(1207959552);
            }
        }
        // Bit 0x10000 requests a single turn and is consumed here.
        if (hasFlag(1073807360)) {
            flipFacing();
            clearFlag(1073807360);
        }

        // These are this fighter's own tile column and the row under it, at 16 px per tile. A tile
        // value of 7 there lets it keep walking when not fully on the ground. Example: x 100 px
        // and y 50 px give column 6 and row 4.
        int playerTileX = (x >> 8) / 16;
        int playerTileY = (y >> 8) / 16 + 1;

        stateSwitch: {
            switch (state) {
                case 0:
                    // Idle. Bit 0x80 stays off until counter passes 3, that is for the first
                    // update at normal rate. The fighter then starts watching in state 1 with the
                    // patrol toggle in slot 2 cleared.
                    if (counter <= 3) {
                        clearFlag(-2147483520);
                    } else {
                        setFlag(-2147483520);
                        setVar((short) 8194, 0);
                        state = 1;
                    }
                    if (small) {
                        nextAnim = 104;
                    } else {
                        nextAnim = 146;
                    }
                    break stateSwitch;

                case 1:
                    if (!isPlayerNear() && !touchingPlayer) {
                        int dx = x - player.x;
                        // Gives up watching once counter passes 120 while facing away from the
                        // player, or 60 while facing toward it. Example: facing right with the
                        // player to the left (dx > 0) waits for 121.
                        if (counter > 120 && (!isFacingLeft && dx > 0 || isFacingLeft && dx < 0) || counter > 60 && (isFacingLeft && dx > 0 || !isFacingLeft && dx < 0)) {
                            short range = getVar((short) 8195);
                            if (range == 0) {
                                state = 0;
                            } else if (range == -1) {
                                flipFacing();
                                state = 0;
                            } else {
                                // Slot 2 alternates each patrol between the far point (1) and home
                                // (0), and the fighter turns toward that point: the sign of the
                                // range for the far point, the opposite sign for home.
                                int toggle = getVar((short) 8194) == 0 ? 1 : 0;
                                faceDelta(toggle == 1 ? range : -range);
                                setVar((short) 8194, toggle);
                                state = 2;
                            }
                        }
                        if (small) {
                            nextAnim = 104;
                        } else {
                            nextAnim = 146;
                        }
                        break stateSwitch;
                    }
                    state = 3;
                    break stateSwitch;

                case 2:
                    if (!isPlayerNear() && !touchingPlayer) {
                        short aimMode = getVar((short) 8194);
                        // Arrives when within 5 px of the aim. The large fighter stops after frame
                        // 3 and chains 153 into 154 at each animation end.
                        boolean atAim = Math.abs((x >> 8) - getPatrolX(aimMode)) < 5;
                        if (atAim) {
                            state = 1;
                            break stateSwitch;
                        }
                        if (small) {
                            nextAnim = 105;
                        } else if (hasFlag(1207959552)) {
                            nextAnim = 153;
                            if (animId == 153) {
                                nextAnim = 154;
                            }
                        } else if (frame > 3) {
                            vx = 0;
                        }
                        // Re-aims every update, so it keeps walking toward the point.
                        faceDelta(getPatrolX(aimMode) - (x >> 8));
                        break stateSwitch;
                    }
                    state = 3;
                    break stateSwitch;

                case 3:
                    if (counter == 3) {
                        // counter == 3 is the first update at normal rate. It spawns an alert
                        // effect (kind 12, action 28) 16 px above the box top.
                        spawnAt(12, 28, false, 0, 0).y = y + ((getVar((short) 8221) - 16) << 8);
                    }
                    if (counter >= 6) {
                        if (small) {
                            state = 4;
                            nextAnim = 104;
                        } else {
                            // From level index 4, the large fighter's opening attack carries bit
                            // 0x40000, and interact refuses hits until that bit is cleared.
                            if (GameCanvas.levelIndex >= 4) {
                                setFlag(1074003968);
                            }
                            state = 6;
                            nextAnim = 147;
                        }
                    }
                    faceDelta(player.x - x);
                    break stateSwitch;

                case 4: {
                    // Losing sight of the player leads to state 25, which goes back to watching
                    // after counter passes 10.
                    if (!isPlayerNear()) {
                        state = 25;
                        break stateSwitch;
                    }
                    if (ally != null) {
                        state = 6;
                        if (small) {
                            nextAnim = 108;
                            break stateSwitch;
                        }
                        nextAnim = 147;
                        break stateSwitch;
                    }
                    if (small) {
                        // Small fighter. More than 27 px away, it walks (105) only if nothing
                        // blocks ahead and the tile under it is 7; otherwise it stands. It also
                        // closes in on an attacking player at the same y. Once counter passes 39,
                        // it attacks.
                        if (gapOf(player) > 27) {
                            nextAnim = 105;
                            if (!isBlockedAhead() && getTile(playerTileX, playerTileY) == 7) {
                                break stateSwitch;
                            }
                            nextAnim = 104;
                            break stateSwitch;
                        }
                        if (playerAttacking && gapOf(player) > 0 && y == player.y) {
                            nextAnim = 105;
                            break stateSwitch;
                        }
                        if (counter > 39) {
                            state = 6;
                            if (playerAttacking && y == player.y) {
                                nextAnim = 133;
                                break stateSwitch;
                            }
                            // If its box top is at or below the player's y and the player is not
                            // attacking, it enters state 6 keeping its current action; otherwise
                            // chooseAnim picks the attack.
                            if ((y >> 8) + getVar((short) 8221) >= player.y >> 8 && !playerAttacking) {
                                break stateSwitch;
                            }
                            chooseAnim();
                            break stateSwitch;
                        }
                        nextAnim = 104;
                        break stateSwitch;
                    }
                    int gap = gapOf(player);
                    // Large fighter. The approach threshold is 37 px once bit 0x80000 is set,
                    // otherwise 60 px. Against a player in state 28 it walks while more than 80 px
                    // away.
                    if (gap >= (hasFlag(1074266112) ? 37 : 60) && player.state != 28 || Math.abs((player.x - x) >> 8) > 80 && player.state == 28) {
                        if (isBlockedAhead()) {
                            nextAnim = 146;
                            break stateSwitch;
                        }
                        if (frame > 3) {
                            vx = 0;
                            break stateSwitch;
                        }
                        if (hasFlag(1207959552)) {
                            nextAnim = 153;
                            if (animId == 153) {
                                nextAnim = 154;
                            }
                        }
                        break stateSwitch;
                    }
                    GameCanvas.nextRandom();
                    // Close enough: at the end of the current animation it attacks with 147. A gap
                    // of 38 to 60 px sets bit 0x80000, so later approaches stop at 37.
                    if (hasFlag(1207959552)) {
                        state = 6;
                        nextAnim = 147;
                        if (gap > 37 && gap <= 60) {
                            setFlag(1074266112);
                        }
                        break stateSwitch;
                    }
                    nextAnim = 146;
                    break stateSwitch;
                }

                case 6:
                    // Against a breakable object it strikes with ordinal 0 whenever its box 2
                    // meets that object's box 1.
                    if (ally != null) {
                        getCorners(2, bufA);
                        ally.getCorners(1, bufB);
                        if (GameCanvas.rectsOverlap(bufA, bufB)) {
                            ally.interact(this, 0);
                        }
                        break stateSwitch;
                    }
                    // When the player is in state 29 and this fighter is not GameScene.opponent,
                    // it returns to state 4.
                    if (GameScene.opponent != this && player.state == 29) {
                        state = 4;
                        break stateSwitch;
                    }
                    if (small) {
                        // frameTick == 0 makes each spawn happen once, on the first tick of that
                        // frame. The kind-7 effect of action 137 appears 6 px on the side opposite
                        // the facing and 45 px up, facing the other way. The one at frame 4 of
                        // action 211 appears 12 px ahead at the box top.
                        if (animId == 137 && frame == 2 && frameTick == 0) {
                            spawnAt(7, 10, !hasFlag(-2147483647), 1536, -11520);
                        }
                        if (animId == 194 && hasFlag(1207959552)) {
                            nextAnim = 211;
                            break stateSwitch;
                        }
                        if (animId == 211 && frame == 4) {
                            clearFlag(1074003968);
                            spawnAt(7, 12, hasFlag(-2147483647), 3072, getVar((short) 8221) << 8);
                        }
                        if (hasFlag(1207959552)) {
                            // When 133 ends, it sets the player's bit 0x100000 and hits the player
                            // with ordinal 9. Every finished attack then returns to state 4 with
                            // the standing action.
                            if (animId == 133) {
                                player.setFlag(1074790400);
                                player.interact(this, 9);
                            } else {
                                chooseAnim();
                            }
                            clearFlag(1074003968);
                            state = 4;
                            nextAnim = 104;
                            break stateSwitch;
                        }
                        // While the attack runs, box 2 touching the player hits it with ordinal 9
                        // on each update.
                        if (touchesPlayer()) {
                            player.interact(this, 9);
                        }
                        break stateSwitch;
                    }
                    // These frames shake the screen. In aiMode, an attack still carrying bit
                    // 0x40000 also throws a kind-12 action-22 wave, and the bit is cleared either
                    // way.
                    if (animId == 147 && frame == 3 || animId == 191 && frame == 12) {
                        GameCanvas.shaking = true;
                        GameCanvas.shakeFrames = 4;
                        if (GameScene.aiMode && hasFlag(1074003968)) {
                            spawnAt(12, 22, hasFlag(-2147483647), 0, 0);
                        }
                        clearFlag(1074003968);
                    }
                    // At its end, 188 leads to 191 (or to 147 in aiMode) and 191 leads to 147;
                    // other actions just clear the end bit. The fighter keeps attacking while the
                    // player is near and under 37 px away, or while in 188; otherwise it goes back
                    // to state 4.
                    if (hasFlag(1207959552)) {
                        if (animId == 188) {
                            nextAnim = 191;
                            if (GameScene.aiMode) {
                                nextAnim = 147;
                            }
                        } else if (animId == 191) {
                            nextAnim = 147;
                        } else {
                            clearFlag(1207959552);
                        }
                        if (isPlayerNear() && gapOf(player) < 37 || animId == 188) {
                            break stateSwitch;
                        }
                        state = 4;
                        nextAnim = 146;
                        break stateSwitch;
                    }
                    if (touchesPlayer()) {
                        player.interact(this, 9);
                    }
                    break stateSwitch;

                case 7: {
                    // rnd is the remainder of a random draw divided by 10, used in the chance
                    // tests below.
                    int rnd = GameCanvas.nextRandom() % 10;
                    if (small) {
                        // The reaction lasts until the animation ends or bit 0x800 is set. On the
                        // update the hit lands, the small fighter switches to 107.
                        if (!hasFlag(1207959552) && !hasFlag(1073743872)) {
                            if (damage != 0) {
                                nextAnim = 107;
                            }
                            break stateSwitch;
                        }
                        if (GameCanvas.levelIndex >= 3) {
                            // lifeLost is life lost since spawn (pool value 11 is the starting life).
                            // Slot 6 counts uses of this move; the second test allows one use only
                            // when none has happened yet.
                            int lifeLost = getVar((short) 16395) - life;
                            int uses = getVar((short) 8198);
                            if ((lifeLost > 10 && rnd < 2 && uses < 2 || lifeLost > 20 && uses == 0) && life > 0) {
                                uses++;
                                setVar((short) 8198, uses);
                                setFlag(1074003968);
                                if (GameScene.aiMode) {
                                    state = 14;
                                    nextAnim = 196;
                                    break stateSwitch;
                                }
                                nextAnim = 194;
                                state = 6;
                                break stateSwitch;
                            }
                        }
                        state = 4;
                        nextAnim = 104;
                        // Dying plays 112 when bit 0x800 is set; otherwise it plays sound 14 and
                        // 111. State 10 then waits for the animation end and calls die.
                        if (life <= 0) {
                            if (hasFlag(1073743872)) {
                                nextAnim = 112;
                            } else {
                                GameCanvas.playSound(14);
                                nextAnim = 111;
                            }
                            state = 10;
                            break stateSwitch;
                        }
                        // Bit 0x4000 stuns: action 114 in state 22, which goes back to watching
                        // once counter passes 120.
                        if (hasFlag(1073758208)) {
                            clearFlag(1073758208);
                            state = 22;
                            nextAnim = 114;
                            break stateSwitch;
                        }
                        // Bit 0x20000 gives a 6 in 10 chance of the 137 counterattack with bit
                        // 0x40000.
                        if (hasFlag(1073872896)) {
                            clearFlag(1073872896);
                            if (rnd < 6) {
                                nextAnim = 137;
                                state = 6;
                                setFlag(1074003968);
                            }
                        }
                        break stateSwitch;
                    }
                    // Large fighter: the same damage measure decides the 188 special. Example:
                    // starting life 100 and life 70 give 30 lost, a half chance while fewer than
                    // two uses have happened. With life 55 (45 lost) and no use yet, the special
                    // is certain.
                    int lifeLost = getVar((short) 16395) - life;
                    int uses = getVar((short) 8198);
                    if (!hasFlag(1207959552) && !hasFlag(1073743872)) {
                        if (damage != 0 && !hasFlag(1073743872)) {
                            // Player action 92 draws reaction 150; any other action draws 149.
                            if (player.animId == 92) {
                                nextAnim = 150;
                            } else {
                                nextAnim = 149;
                            }
                        }
                        break stateSwitch;
                    }
                    nextAnim = 146;
                    state = 4;
                    if (life <= 0) {
                        if (hasFlag(1073743872)) {
                            nextAnim = 172;
                        } else {
                            GameCanvas.playSound(14);
                            nextAnim = 152;
                        }
                        state = 10;
                        break stateSwitch;
                    }
                    if (lifeLost > 20 && lifeLost < 40 && rnd < 5 && uses < 2 || uses == 0 && lifeLost > 40) {
                        uses++;
                        setVar((short) 8198, uses);
                        nextAnim = 188;
                        state = 26;
                    }
                    break stateSwitch;
                }

                case 10:
                case 23:
                    break;

                case 12:
                    // Bit 0x2000 skips the wall and ledge checks this update. It is cleared at the
                    // end of every update, so state 12 sets it again each time.
                    setFlag(1073750016);
                    if (small) {
                        // Bit 0x1000 ends the state. The small fighter faces the player and, from
                        // level index 3, counters with 194 carrying bit 0x40000; otherwise it
                        // returns to state 4.
                        if (hasFlag(1073745920)) {
                            clearFlag(1073745920);
                            faceDelta(player.x - x);
                            if (GameCanvas.levelIndex >= 3) {
                                setFlag(1074003968);
                                nextAnim = 194;
                                state = 6;
                                break;
                            }
                            nextAnim = 104;
                            state = 4;
                        }
                        break;
                    }
                    // Large fighter: actions 163 to 165 and 184 to 186 each step to the next
                    // number when they end, unless bit 0x1000 calls for the 188 special.
                    if ((animId >= 163 && animId < 166 || animId >= 184 && animId < 187) && hasFlag(1207959552)) {
                        if (hasFlag(1073745920)) {
                            clearFlag(1073745920);
                            faceDelta(player.x - x);
                            nextAnim = 188;
                            state = 26;
                            break stateSwitch;
                        }
                        nextAnim = animId + 1;
                        clearFlag(1207959552);
                    }
                    break;

                case 14:
                	// aiMode special. Once counter passes 40, it plays 195 at depth 1 with counter
                	// set to -50. When 196 ends, it moves 16 px past the player and turns back
                	// with bit 0x200000. When 195 ends, it hides the marker and attacks with 211.
                	if (counter > 40) {
                        depth = 1;
                        nextAnim = 195;
                        counter = -50;
                    }
                    if (hasFlag(1207959552)) {
                        if (animId == 196) {
                            setFlag(1075838976);
                            clearFlag(1207959552);
                            depth = -1;
                            x = player.x + (player.x > x ? 4096 : -4096);
                            faceDelta(player.x - x);
                        } else if (animId == 195) {
                            GameScene.marker.clearFlag(1073742080);
                            clearFlag(1075838976);
                            nextAnim = 211;
                            state = 6;
                        }
                    }
                    break stateSwitch;

                case 22:
                    if (counter > 120) {
                        state = 1;
                    }
                    break stateSwitch;

                case 25:
                    if (counter > 10) {
                        state = 1;
                    }
                    break stateSwitch;

                case 26:
                    // Enters the attack at once, with bit 0x40000 and a kind-9 action-1 effect
                    // drawn one depth lower.
                    state = 6;
                    setFlag(1074003968);
                    spawnAt(9, 1, hasFlag(-2147483647), 0, 0).depth = depth - 1;
                    break stateSwitch;

                default:
                    break stateSwitch;
            }
            // reached only from the dying states and the stunned state
            if (hasFlag(1207959552)) {
                // die gets key 16396, so pool value 12 decides whether the record may respawn.
                die((short) 16396);
                return;
            }
        }
        // Each new state starts its counter at 0; a state that stays keeps counting.
        if (prevState != state) {
            counter = 0;
        }

        if (nextAnim != animId || isFacingLeft != hasFlag(-2147483647)) {
            setAction(nextAnim);
        }
        // Walls and ledges are checked only while moving. Blocked ahead (unless attacking an
        // object) or behind, it snaps x to the collision result and stops. Partly off the ground,
        // it keeps moving only over tile 7, looking one column behind in state 7. On full ground,
        // a typeFlags-8 neighbour within 16 px (other than slot 0) stops it.
        if (vx != 0 && !hasFlag(1073750016)) {
            if (ally == null && isBlockedAhead() || isBlockedBehind()) {
                x = GameCanvas.collisionResult[0];
                vx = 0;
            } else if (!isFullyOnGround()) {
                if (state == 7) {
                    playerTileX += hasFlag(-2147483647) ? 1 : -1;
                }
                if (getTile(playerTileX, playerTileY) != 7) {
                    vx = 0;
                }
            } else {
                Actor neighbor = findNeighbor(vx > 0 ? 16 : -16);
                if (neighbor != null && neighbor.slot != 0) {
                    ax = 0;
                    vx = 0;
                }
            }

            // Stopping outside the hit reaction shows the standing action at once.
            if (vx == 0 && state != 7) {
                if (small) {
                    setAction(104);
                } else {
                    setAction(146);
                }
            }
        }
        Actor neighbor;
        // A kind-3 object within 176 px behind that it touches pushes it out to 1 px beside that
        // box and stops it.
        if (vx != 0 && (neighbor = findNearest(3, 0, 176, isFacingLeft ? 1 : -1, 0)) != null && touches(neighbor, true)) {
            vx = 0;
        }
        clearFlag(1073750016);
        // x moves by the old vx before ax is added, and y likewise.
        x += scaleByTick(vx);
        vx += scaleByTick(ax);
        y += scaleByTick(vy);
        vy += scaleByTick(ay);
    }

    /**
     * Delivers an event from another actor with an ordinal, which is the damage for fighters and
     * turrets. Returns true when this kind accepted it; kind 35 acts on it but returns false.
     */
    boolean interact(Actor from, int ord) {
        switch (kind) {
            case 1:
            case 2:
            case 16:
            case 17:
                // While bit 0x40000 is set, hits are ignored.
                if (hasFlag(1074003968)) {
                    return false;
                }
                // Records a pending hit (bit 0x100) and its amount in slot 9 for the next update
                // to apply. A second hit before then replaces the amount.
                setFlag(1073742080);
                setVar((short) 8201, ord);
                return true;

            case 3:
				// Only breakable objects (pool value 10 of 1) respond. The cells are unmarked, the
				// last frame is held and action 1 plays; its end makes updateSpawner drop pickups.
				if (getVar((short) 16394) == 1) {
                	getCorners(1, bufA);
                	GameCanvas.markCells(bufA, 64, false);
					setFlag(1140850688);
					setAction(1);
					return true;
				}
                break;

            case 4:
				// Action 9 starts falling in updateRide.
				if (animId == 9) {
					GameCanvas.playSound(10);
					setFlag(1073742080);
                    return true;
				}
                break;

            case 15:
                // Only mode-1 switches accept. Bit 0x200 counts as a touch on the next
                // updateSwitch.
                if (getVar((short) 8192) == 1) {
                    GameCanvas.playSound(12);
                    setFlag(1073742336);
                    return true;
				}
                break;

            case 35:
                // Stores the damage in slot 1 and enters the hurt mode; setMode ignores it while
                // bit 0x800 is set.
                setVar((short) 8193, ord);
                setMode(3);
                break;

            default:
                break;
        }

        return false;
    }

    /**
     * Makes this actor GameScene.leftPeer or rightPeer, by its side of the player, when that slot
     * is empty or holds an actor farther from the player. Distances use fixed-point deltas, and a
     * tie keeps the existing actor.
     */
    final void registerSide() {
        GameScene player = GameCanvas.playerSprite;
        Actor existing;
        if (x < GameCanvas.playerSprite.x) {
            existing = GameScene.leftPeer;
        } else {
            existing = GameScene.rightPeer;
        }
        if (existing == null || GameCanvas.approxDistance(player.x - existing.x, player.y - existing.y) > GameCanvas.approxDistance(player.x - x, player.y - y)) {
            if (x < GameCanvas.playerSprite.x) {
                GameScene.leftPeer = this;
            } else {
                GameScene.rightPeer = this;
            }
        }
    }

    /**
     * In action 0 only breakable objects register with the player's sides. At the end of action 1,
     * one random draw taken modulo 100 is compared against cumulative chances to pick a drop.
     * Example: pool values 11, 12 and 13 of 20, 30 and 10 give health for 0 to 19, ammo for 20 to
     * 49, shots for 50 to 59 and nothing from 60.
     */
    final void updateSpawner() {
        if (animId == 0) {
            if (getVar((short) 16394) == 1) {
                registerSide();
            }
        } else if (animId == 1 && hasFlag(1207959552)) {
            short healthChance = getVar((short) 16395);
            int ammoLimit = getVar((short) 16396) + healthChance;
            int shotsLimit = getVar((short) 16397) + ammoLimit;

            int ri = GameCanvas.nextRandom() % 100;
            if (ri < healthChance) {
                spawnAt(4, 1, true, 0, 0);
            } else if (ri < ammoLimit) {
                spawnAt(4, 6, true, 0, 0);
            } else if (ri < shotsLimit) {
				// The shots pickup gets pool value 15 in slot 0 as its amount. It also gets a
				// kind-28 label 32 px above, linked in slot 1, which uses the same value as its
				// action.
				Actor pi = spawnAt(4, 7, true, 0, 0);
				short bt = getVar((short) 16399);
				pi.setVar((short) 8192, bt);
                pi.setVar((short) 8193, spawnAt(28, bt, false, 0, -8192).slot);
            }
			// A non-zero pool value 14 keeps the record respawnable.
			remove(getVar((short) 16398) != 0);
        }
    }

    /**
     * Handles pickups (kind 4). Some actions time out or scroll, action 9 rides, and touching the
     * player applies the action's effect.
     */
    final void updatePickup() {
        Actor m;

        // Action 5, set after ammo is taken, is removed when its animation ends.
        if (animId == 5) {
            if (hasFlag(1207959552)) {
                remove(false);
            }
        } else if (animId == 6 && GameCanvas.tiledMode) {
            x += GameCanvas.scrollSpeed;
            if (x < 0) {
                remove(false);
            }
        }
        if (animId == 9) {
            updateRide();
            return;
        }
        m = null;
        if (animId == 7) {
            // Slot 1 links the label, with 0 counting as no link. The pickup and its label
            // disappear after 60 updates.
            short i = getVar((short) 8193);
            if (i > 0) {
            	m = GameCanvas.actors[i];
            }
            counter++;
            if (counter > 60) {
                remove(false);
                if (m != null) {
                    m.remove(false);
                }
                return;
            }
        }
        if (touches(GameCanvas.playerSprite, false)) {
            Actor flash;
            switch (animId) {
                case 0:
                    GameCanvas.playSound(4);
                    // Outside player states 0 and 2, only the sound plays and the pickup stays.
                    if (GameCanvas.playerSprite.state != 0 && GameCanvas.playerSprite.state != 2) {
                        break;
                    }
                    // GameScene.maxHealth rises by 10 and the player's life is set to it; the
                    // pickup in case 1 caps life at it.
                    GameScene.maxHealth += 10;
                    GameCanvas.playerSprite.life = GameScene.maxHealth;
                    remove(false);
                    GameCanvas.playerSprite.enterState(23);
                    flash = GameCanvas.playerSprite.spawnAt(23, 0, false, 0, 0);
                    flash.selectPalette(0);
                    GameCanvas.hudSprite.setFlag(1073758208);
                    break;

                case 1:
                    GameCanvas.playSound(4);
                    if (GameCanvas.playerSprite.state != 0 && GameCanvas.playerSprite.state != 2) {
                        break;
                    }
                    // Adds 5 life, capped at GameScene.maxHealth. Example: life 98 of 100 becomes
                    // 100.
                    GameCanvas.playerSprite.life += 5;
                    if (GameCanvas.playerSprite.life > GameScene.maxHealth) {
                        GameCanvas.playerSprite.life = GameScene.maxHealth;
                    }
                    remove(false);
                    GameCanvas.playerSprite.enterState(23);
                    flash = GameCanvas.playerSprite.spawnAt(23, 1, false, 0, 0);
                    flash.selectPalette(0);
                    break;

				case 3:
                case 4:
                	// Action 4 works only in aiMode and action 3 only outside it, and only while
                	// the player's vy is 0. It spawns rings and a flash, puts the player in state
                	// 14, and marks this pickup with action 2 and bit 0x40, which updateSwap
                	// watches.
                	if (GameCanvas.playerSprite.vy == 0 && (animId == 4) == GameScene.aiMode) {
                        GameCanvas.playerSprite.spawnAt(24, 0, true, 0, 0);
                        flash = GameCanvas.playerSprite.spawnAt(9, 0, GameCanvas.playerSprite.hasFlag(-2147483647), 0, 0);
                        flash.selectPalette(GameScene.aiMode ? 1 : 0);
                        GameCanvas.playerSprite.enterState(14);
                        setAction(2);
                        setFlag(-2147483584);
                    }
                	break;

				case 6:
					// Each pickup adds one, up to 40; the action switches to 5 even at the cap,
					// which returns before needRedraw. Every eighth one flags the HUD and shows a
					// flash with palette 1.
					GameScene.ammo++;
					setAction(5);
					if (GameScene.ammo > 40) {
						GameScene.ammo = 40;
						return;
					}
                    if (GameScene.ammo % 8 == 0) {
						GameCanvas.hudSprite.setFlag(1073750016);
						GameCanvas.playSound(4);
						GameCanvas.playerSprite.spawnAt(23, 1, false, 0, 0).selectPalette(1);
                    }
                    break;

                case 7: {
                    // Slot 0 is the amount, taken as 5 when zero or less; shots stop at 99.
                    short v = getVar((short) 8192);
                    if (v <= 0) {
                        v = 5;
                    }
                    GameScene.shots += v;
                    GameCanvas.playSound(4);
                    if (GameScene.shots > 99) {
                        GameScene.shots = 99;
                    }
                    remove(false);
                    if (m != null) {
                        m.remove(false);
                    }
                    break;
                }

                case 8:
                    // A pool value 10 of 1 works only in aiMode, any other value only outside it.
                    if ((getVar((short) 16394) == 1) == GameScene.aiMode) {
                        GameCanvas.setScreen(17);
                        remove(false);
                    }
                    break;

                default:
                    break;
            }
            GameCanvas.needRedraw = true;
        }
    }

    /**
     * Checkpoints and one-shot triggers (kind 6 with a record). Pool value 10 limits the mode it
     * works in: 0 outside aiMode only, 1 in aiMode only, anything else both. First contact sets
     * bit 0x100 and restarts the animation. After that each animation end is counted, and the
     * third removes the trigger.
     */
    final void updateTrigger() {
        GameScene player;

        if (GameCanvas.tiledMode) {
            return;
        }
        if (!(index >= 0)) {
            return;
        }
        player = GameCanvas.playerSprite;
        short fl = getVar((short) 16394);
        if ((GameScene.aiMode && fl == 0) || (!GameScene.aiMode && fl == 1)) {
            clearFlag(1073742080);
            return;
        }
        if (!hasFlag(1073742080)) {
            if (touches(player, false)) {
                setFlag(1073742080);
                fl = getVar((short) 16395);
                // Pool value 11 of 1 stores the player's position, kept flags and kind in the
                // player's own record before saving. These writes are dropped if the player has no
                // record.
                if (fl == 1) {
                    player.setVar((short) 16388, player.x >> 8);
                    player.setVar((short) 16389, player.y >> 8);
                    player.setVar((short) 16385, player.flags & 0x300000ff);
                    player.setVar((short) 16384, player.kind);
                    GameCanvas.saveCheckpoint();
                }
                counter = 0;
                setAction(animId);
            }
        } else if (hasFlag(1207959552)) {
            counter++;
            setAction(animId);
            if (counter == 3) {
                remove(false);
            }
        }
    }

    /**
     * Rolling hazard (kind 29). Actions 3 then 4 finish it, and action 4 sets bits 0x100 and 0x40
     * once for updateSwap. Only actions 0 and 5 move, falling with ay and stopping on the ground.
     */
    final void updateBounce() {
        if (animId == 3 && hasFlag(1207959552)) {
            setAction(4);
            return;
        }
        if (animId == 4 && !hasFlag(1073742080)) {
            setFlag(1073742080);
            setFlag(-2147483584);
            return;
        }
        if (animId != 0 && animId != 5) {
			return;
        }
        x += scaleByTick(vx);
        vy += scaleByTick(ay);
        y += scaleByTick(vy);
        // While isOnGround is true, vertical motion stops and y snaps to collisionResult[1]. On a later
        // update with ay at 0, ay is restored from slot 0.
        if (isOnGround()) {
            ay = 0;
            vy = 0;
            y = GameCanvas.collisionResult[1];
        } else if (ay == 0) {
            ay = getVar((short) 8192);
        }
        // A wall ahead switches it to action 1, which does not move.
        if (isBlockedAhead()) {
            setAction(1);
        }
        // Hits the nearest touching typeFlags-2 actor within 176 px. Other kinds are turned to
        // face opposite to this one and get ordinal 99. Another kind 29 in action 2 within 3000
        // (about 11.7 px) takes it in and holds its last frame in action 3.
        Actor other = findNearest(-1, 2, 176, 0, 0);
        if (other != null && touches(other, false)) {
			if (other.kind != 29) {
                other.faceDelta(hasFlag(-2147483647) ? 1 : -1);
                other.interact(this, 99);
                return;
            }
            if (other.animId == 2 && Math.abs(x - other.x) < 3000) {
                remove(false);
                other.setFlag(1140850688);
                other.setAction(3);
            }
        }
    }

    final void updateBlink() {
    	// Action 0 flips sceneVisible every update except for counter 17..23, where it is forced
    	// false. The end of the animation leaves it true and removes the actor.
    	if (animId == 0) {
            counter++;
            if (counter > 23 || counter < 17) {
                GameCanvas.sceneVisible = !GameCanvas.sceneVisible;
            } else {
                GameCanvas.sceneVisible = false;
            }
            if (hasFlag(1207959552)) {
                GameCanvas.sceneVisible = true;
                remove(false);
            }
        } else if (hasFlag(1207959552)) {
        	remove(false);
        }
    }

    /**
     * Kind-30 catch. Before it triggers, it registers sides while the player is below it. Contact
     * with the player in state 19 outside aiMode makes it GameScene.checkpoint and plays 40 or 42
     * with bits 0x100 and 0x40. It then moves by vy until the animation ends. At that point it
     * sets bit 0x20, plays 41 or 43, returns to the record's y and sets the actor of record pool
     * value 10 to action 3 or 4, by that actor's own pool value 10.
     */
    final void updateChase() {
        if (hasFlag(-2147483616) || animId == 39) {
            return;
        }
        if (!hasFlag(1073742080)) {
            if (GameCanvas.playerSprite.y > y) {
                registerSide();
            }

            if (touches(GameCanvas.playerSprite, false) && !GameScene.aiMode && GameCanvas.playerSprite.state == 19) {
                GameScene.checkpoint = this;
                if (animId == 40) {
                    setAction(40);
                } else {
                    setAction(42);
                }
                setFlag(1073742080);
                setFlag(-2147483584);
            }
            return;
        }
        y += scaleByTick(vy);
        if (hasFlag(1207959552)) {
            setFlag(-2147483616);
            GameScene.checkpoint = null;
            if (animId == 40) {
                setAction(41);
            } else {
                setAction(43);
            }

            y = getVar((short) 16389) << 8;
            Actor lock = getActor(getVar((short) 16394));
            lock.setAction(lock.getVar((short) 16394) == 0 ? 3 : 4);
        }
    }
 
    /**
     * Links records: pool value 10 is the watched actor, 12 the target, 13 an extra and 14 a
     * chain, each spawned through getActor when not live. It waits while the watched actor lacks
     * bit 0x40, except that kinds 14 and 4 are checked every update. It does nothing once the
     * target is negative.
     */
    final void updateSwap() {
        Actor parent;
        Actor baseAct;

		short baseId = getVar((short) 16394);
		short targetId = getVar((short) 16396);
		short extraId = getVar((short) 16397);
		baseAct = getActor(baseId);

		if (!baseAct.hasFlag(-2147483584) && baseAct.kind != 14 && baseAct.kind != 4 || targetId < 0) {
			return;
		}

        switch (baseAct.kind) {
            case 4:
                if (baseAct.animId == 2 && baseAct.hasFlag(-2147483584)) {
                    // A pickup the player used: once the player leaves state 14, the target is
                    // brought in and this link is spent.
                    if (GameCanvas.playerSprite.state != 14) {
                        getActor(targetId);
                        baseAct.clearFlag(-2147483584);
                        remove(false);
                        return;
                    }
                    break;
                }
                // objectActor -1 means the record has no live actor.
                if (baseAct.animId == 6 && GameCanvas.objectActor[targetId] == -1) {
                    if (extraId > 0) {
                        getActor(extraId);
                    }
                    remove(false);
                    return;
                }
                break;

			case 14:
                // When neither the target nor the extra has a live actor, the gate rises and the
                // link is spent.
                if (GameCanvas.objectActor[targetId] == -1 && GameCanvas.objectActor[extraId] == -1) {
                    baseAct.state = 1;
                    remove(false);
                    return;
            	}
                break;

            case 15: {
                Actor target = getActor(targetId);
                // A switch. A kind-18 target sets the extra's bit 0x100 and disables this link by
                // making its target -1. Otherwise each press toggles pool value 12 between 0 and 1
                // on target, extra and chain; updateMovingHazard reads this value. Clearing the
                // switch's bit 0x40 makes each press toggle once.
                if (target.kind == 18) {
                    if (extraId >= 0) {
                        parent = getActor(extraId);
                        parent.setFlag(1073742080);
                    }
					setVar((short) 16396, -1);
				} else {
                    if (target.getVar((short) 16396) == 1) {
						target.setVar((short) 16396, 0);
					} else {
						target.setVar((short) 16396, 1);
                    }

					if (extraId >= 0) {
						parent = getActor(extraId);
						if (parent.getVar((short) 16396) == 1) {
							parent.setVar((short) 16396, 0);
                        } else {
							parent.setVar((short) 16396, 1);
                        }
                    }
					short chainId = getVar((short) 16398);
					if (chainId >= 0) {
						parent = getActor(chainId);
						if (parent.getVar((short) 16396) == 1) {
							parent.setVar((short) 16396, 0);
						} else {
							parent.setVar((short) 16396, 1);
						}
                    }
                }

				baseAct.clearFlag(-2147483584);
                return;
            }

            case 29:
                // A finished rolling hazard sets its target to action 4 and spends the link.
                parent = getActor(targetId);
				parent.setAction(4);
				baseAct.clearFlag(-2147483584);
				remove(false);
                return;

            case 30:
				if (baseAct.hasFlag(1207959552)) {
					getActor(targetId);
					remove(false);
                }
                break;

            default:
				break;
        }
    }

    /**
     * Cycles 12, 15, 13, 14 and back to 12, with counter reset only when 14 or 15 ends. The waits
     * in 12 and 13 need a non-zero pool value 10 and counter over 90, which takes 31 updates at
     * rate 3. In any action, box 2 hurts the player with ordinal 19.
     */
    final void updateTimer() {
    	counter += getTickRate();
        boolean trg = getVar((short) 16394) != 0;
		switch (animId) {
			case 12:
				if (trg && counter > 90) {
					setAction(15);
				}
				break;
			case 13:
                if (trg && counter > 90) {
                    setAction(14);
                }
                break;
			case 14:
				if (hasFlag(1207959552)) {
                    setAction(12);
                    counter = 0;
                }
                break;
			case 15:
				if (hasFlag(1207959552)) {
                    setAction(13);
					counter = 0;
                }
                break;
			default:
				break;
		}

    	if (touchesPlayer()) {
    		GameCanvas.playerSprite.interact(this, 19);
    	}
    }

    final void updateSignal() {
        // Either box 2 or box 1 touching the player sends ordinal 15.
        if (touchesPlayer() || touches(GameCanvas.playerSprite, false)) {
            GameCanvas.playerSprite.interact(this, 15);
        }
    }

    /**
     * Moves through moveBounce. The player's position is probed one step ahead to set
     * GameScene.hitTarget and then restored. Slot 3 keeps this update's x change in fixed point.
     */
    final void updatePlatform() {
        int prevX = x;
        moveBounce();
        // The probe is skipped while this actor is GameScene.mount.
        if (GameScene.mount != this) {
            GameCanvas.playerSprite.x += GameCanvas.playerSprite.vx;
            GameCanvas.playerSprite.y += GameCanvas.playerSprite.vy;
            if (touches(GameCanvas.playerSprite, false)) {
                GameScene.hitTarget = this;
            }
            GameCanvas.playerSprite.x -= GameCanvas.playerSprite.vx;
            GameCanvas.playerSprite.y -= GameCanvas.playerSprite.vy;
        }
        setVar((short) 8195, x - prevX);
    }

    /**
     * The switch mode comes from reset. Mode 2 reacts to any touch, mode 0 only while the player
     * is in state 11, and mode 1 in states 19, 3 or 9, or when interact set bit 0x200. While
     * touched, it sets the actor of record pool value 10 to state 1 on every update, and the first
     * touch presses the switch. Release steps back one action.
     */
    final void updateSwitch() {
        boolean touched = false;
        short type = getVar((short) 8192);
        if (hasFlag(1073742336)) {
            clearFlag(1073742336);
            touched = true;
        } else if (type == 2 || type == 0 && GameCanvas.playerSprite.state == 11
                || type == 1 && (GameCanvas.playerSprite.state == 19 || GameCanvas.playerSprite.state == 3 || GameCanvas.playerSprite.state == 9)) {
            touched = touches(GameCanvas.playerSprite, false);
        }
        if (touched) {
            short parent = getVar((short) 16394);
            if (parent >= 0) {
            	getActor(parent).state = 1;
			}
            // Pressing sets bit 0x40 for updateSwap, 0x100 to mark it pressed, and 0x80, and
            // advances to the next action.
            if (!hasFlag(1073742080)) {
				setFlag(-2147483584);
				setFlag(1073742080);
				setAction(animId + 1);
				setFlag(-2147483520);
			}
        } else {
            if (hasFlag(1073742080)) {
                clearFlag(1073742080);
                clearFlag(-2147483520);
                setAction(animId - 1);
            }
            if (type == 1) {
                registerSide();
            }
        }
    }

    /**
     * Returns the live actor for record ord, spawning it through actorForObject if there is none.
     * A fresh one gets a record rectangle that also covers this actor's record rectangle, and its
     * cell mask is recomputed from that. Uses bufA and bufB.
     */
    final Actor getActor(int ord) {
        if (GameCanvas.objectActor[ord] < 0) {
            Actor spawned = GameCanvas.actorForObject(ord);
            GameCanvas.objectRect(ord, bufA);
            GameCanvas.objectRect(index, bufB);
            GameCanvas.unionRect(bufA, bufB);
            spawned.setObjectRect(bufA);
            GameCanvas.objectCellMask[spawned.index] = GameCanvas.cellMask(bufA);
        }
        return GameCanvas.actors[GameCanvas.objectActor[ord]];
    }

	final void setObjectRect(short[] rect) {
		setVar((short) 16390, rect[0]);
		setVar((short) 16391, rect[1]);
		setVar((short) 16392, rect[2]);
		setVar((short) 16393, rect[3]);
    }

    /**
     * Sets a state from outside update with counter at 0 and picks its action; only states 12, 13,
     * 20, 21, 23 and 24 choose one. State 12 keeps life at 1 or more and takes its action from
     * slot 4, and state 23 moves the actor beside the player.
     */
    final void setState(int st) {
        counter = 0;
        state = st;
        boolean small = kind == 1;
        boolean large = kind == 2;
        switch (st) {
            case 12:
                if (!small && kind != 2) {
                    break;
                }
                if (life < 1) {
                    life = 1;
                }
                nextAnim = getVar((short) 8196);
                break;

            case 13:
                // 0x68, 0x92 and 0x75 are 104, 146 and 117, the standing actions that
                // updateFighter and updateCombat use.
                nextAnim = small ? 0x68 : (large ? 0x92 : 0x75);
                break;

            case 20:
                if (large) {
                    nextAnim = 0xad;
                } else if (small) {
                    nextAnim = 0x74;
                } else {
                    nextAnim = 0x7f;
                }
                // State 20 turns away from the player.
                faceDelta(x - GameCanvas.playerSprite.x);
                break;

            case 21:
                nextAnim = small ? 0x73 : 0x7e;
                break;

            case 23:
                nextAnim = small ? 0x86 : 0x87;
                x = getSideOffset(GameCanvas.playerSprite);
                break;

            case 24:
                nextAnim = small ? 0x68 : 0x75;
                break;

            default:
                break;
        }
        if (nextAnim != animId) {
            setAction(nextAnim);
        }
    }

    /**
     * Gate (kind 14). State 0 is rest, 1 rises by the box height above the rest line, 2 stays
     * open, and 3 lowers back. Heavy actions 44, 52 and 58 start rising on their own once counter
     * passes pool value 10 times 3; others wait to be put in state 1.
     */
    final void updateGate() {
        short floorY = getVar((short) 8193);
        int topLimit = floorY - (getVar((short) 8223) - getVar((short) 8221));
        int top = (y >> 8) + getVar((short) 8221);
        int step = scaleByTick(vy >> 8);
        boolean heavy = animId == 44 || animId == 52 || animId == 58;
        switch (state) {
            case 0:
                if (heavy) {
                    if (counter > getVar((short) 16394) * 3) {
                        state = 1;
                        counter = 0;
                        break;
                    }
                    counter += getTickRate();
                }
                break;

            case 1:
                // Bit 0x100 holds a pending pause: rising waits until counter passes 24.
                if (hasFlag(1073742080)) {
                    if (counter > 24) {
                        counter = 0;
                        clearFlag(1073742080);
                        return;
                    }
                    counter += getTickRate();
                    return;
                }
                setFlag(-2147483520);
                if (top > topLimit) {
                    if (step > 0) {
                        step = -step;
                    }
                    // The step is clamped so the top never goes above topLimit.
                    if (step < topLimit - top) {
                        step = topLimit - top;
                    }
                    break;
                }
                counter = 0;
                state = 2;
                break;

            case 2: {
                short delay = getVar((short) 16394);
                // A negative pool value 10 removes the gate once it is open.
                if (delay < 0) {
                    remove(false);
                    return;
                }
                if (counter > delay * 3) {
                    state = 3;
                    counter = 0;
                    break;
                }
                counter += getTickRate();
                break;
            }

            case 3:
                if (top < floorY) {
                    // While lowering, a player touching it and below the rest line is pushed. In
                    // state 6 the player moves 16 px back and enters state 5, keeping its leading
                    // edge and top; otherwise it takes ordinal 0.
                    if (touches(GameCanvas.playerSprite, false) && GameCanvas.playerSprite.y >> 8 > getVar((short) 8193)) {
                        if (GameCanvas.playerSprite.state == 6) {
                            GameCanvas.playerSprite.x += (GameCanvas.playerSprite.hasFlag(-2147483647) ? 16 : -16) << 8;
                            GameCanvas.playerSprite.enterState(5);
                            GameCanvas.playerSprite.setActionAt(GameCanvas.playerSprite.nextAnim, (short) 8214, (short) 8221);
                        } else {
                            GameCanvas.playerSprite.interact(this, 0);
                        }
                    }
                    // Lowers 3 px per update (30 for heavy gates), divided by 3 in slow motion and
                    // clamped to the rest line.
                    if ((step = scaleByTick(heavy ? 30 : 3)) > floorY - top) {
                        step = floorY - top;
                    }
                    break;
                }
                clearFlag(-2147483520);
                state = 0;
                if (heavy) {
                    // A heavy gate that lands spawns a kind-12 action-2 effect at its bottom.
                    create(12, 2, x, y + (getVar((short) 8223) << 8), false);
                }
                break;

            default:
                break;
        }
        if (step != 0 && (state == 1 || state == 3)) {
            // clear the old tile footprint, move, then paint the new one
            getCorners(1, bufA);
            // The marked rectangle runs from the rest line down to the box bottom: full at rest,
            // empty when the gate has risen its whole height. Old cells are cleared before the
            // move and new ones marked after it.
            bufA[1] = floorY;
            GameCanvas.markCells(bufA, 64, false);
            y += step << 8;
            getCorners(1, bufA);
            bufA[1] = floorY;
            GameCanvas.markCells(bufA, 64, true);
        }
    }

    /**
     * Pickup action 9 registers sides. Once hit (bit 0x100), it falls with unscaled ay; touching a
     * pickup in action 2 sets that one to 3 and removes this one.
     */
    final void updateRide() {
        registerSide();
        if (hasFlag(1073742080)) {
            vy += ay;
            y += vy;
            Actor target = findNearest(4, 0, 176, 0, 0);
            if (target != null && target.animId == 2 && touches(target, false)) {
                target.setAction(3);
                remove(false);
            }
        }
    }

    /**
     * Short-lived effects: kind 12 in actions other than 24 and 25.
     */
    final void updateEffect() {
        Actor player = GameCanvas.playerSprite;
        switch (animId) {
            case 0:
            case 1:
            case 2:
                if (hasFlag(1207959552) && !GameCanvas.tiledMode) {
                    remove(false);
                    return;
                }
                break;

            case 3:
                x += scaleByTick(vx);
                return;

            case 5:
                x += vx;
                // fall through
            case 14:
            case 23:
            case 28:
                if (hasFlag(1207959552)) {
                    remove(false);
                    return;
                }
                break;

            case 6:
                // Action 6 reacts to a moving player 0 to 128 px below it that passes within 16 px
                // in front of it. It plays 7 for a left-facing player and 8 for a right-facing
                // one, and sets bit 0x80.
                if (player.vx != 0 && player.y - y < 32768 && player.y - y > 0) {
                    if (player.hasFlag(-2147483647)) {
                        if (x - player.x > 0 && x - player.x < 4096) {
                            setAction(7);
                            setFlag(-2147483520);
                            return;
                        }
                        break;
                    }
                    if (player.x - x > 0 && player.x - x < 4096) {
                        setAction(8);
                        setFlag(-2147483520);
                        return;
                    }
                }
                break;

            case 7:
            case 8:
                // Actions 7 and 8 return to 6 and clear bit 0x80 when they end.
                if (hasFlag(1207959552)) {
                    setAction(6);
                    clearFlag(-2147483520);
                    return;
                }
                break;

            case 13: {
                counter++;
                x += vx;
                // Only the nearest typeFlags-4 actor that accepts a random 4..6 is hit. A kind-15
                // target turns this into action 14; any other target removes it.
                Actor hit = findNearest(-1, 4, 176, 0, 0);
                if (hit != null && touches(hit, false) && hit.interact(GameCanvas.playerSprite, GameCanvas.randomRange(4, 6))) {
                    if (hit.kind == 15) {
                        setAction(14);
                    } else {
                        remove(false);
                    }
                }
                // moveCollider sees the pre-move x; the move is reapplied after any snap to
                // collisionResult[0].
                x -= vx;
                GameCanvas.setCollider(this);
                if (isBlockedAhead()) {
                    x = GameCanvas.collisionResult[0];
                    // setActionAt keeps the leading edge in place across the switch to 14.
                    setActionAt(14, (short) 8214, (short) -1);
                }
                x += vx;
                // Action 13 lasts 18 updates.
                if (counter == 18) {
                    remove(false);
                    return;
                }
                break;
            }

            case 22: {
                GameCanvas.setCollider(this);
                // Action 22 travels at unscaled vx while within 240 px of the player and
                // unblocked. Hitting the player (ordinal 9) or a wall spawns a kind-12 action-23
                // effect before removal.
                boolean hitPlayer = touchesPlayer();
                boolean blocked = hitPlayer || isBlockedAhead();
                if (hitPlayer) {
                    player.interact(this, 9);
                }
                if (Math.abs(x - player.x) <= 61440 && !blocked) {
                    x += vx;
                    break;
                }
                if (blocked) {
                    spawnAt(12, 23, hasFlag(-2147483647), 0, 0);
                }
                remove(false);
                return;
            }

            default:
                break;
        }
    }

    final void selectPalette(int paletteId) {
        SpriteFrames spr = GameCanvas.animations[spriteId];
        spr.sheet.selectPalette(paletteId);
    }

    /**
     * Sight check from a point 30 px above this actor. The player must be on the side it faces.
     * Except in the long-range case, the player must also be within 63 px vertically and 176 px by
     * approxDistance, with a clear line to the player's box top or bottom.
     */
    final boolean isPlayerNear() {
        GameScene player = GameCanvas.playerSprite;
        int px = x >> 8;
        int py = y >> 8;
        int tx = player.x >> 8;
        int ty = player.y >> 8;
        // Kind 16 ignores a player above it unless the player is in action 36, and even then sees
        // it only up to 48 px above the eye point.
        if (py > ty && kind == 16 && player.animId != 36) {
            return false;
        }
        py -= 30;
        if (px > tx != hasFlag(-2147483647)) {
            return false;
        }
        if (kind == 16 && player.animId == 36 && (py - ty > 48 || py < ty)) {
            return false;
        }
        // Kind 16 with pool value 12 of 1 sees up to 288 px, with no line test.
        boolean longRange = kind == 16 && getVar((short) 16396) == 1;
        if (longRange) {
            if (GameCanvas.approxDistance(px - tx, py - ty) > 288) {
                return false;
            }
        } else {
            // An attacking player (actions 27 and 28) is not seen by kinds 16 and 2.
            boolean playerAttacking = player.animId == 27 || player.animId == 28;
            if (playerAttacking && (kind == 16 || kind == 2)) {
                return false;
            }
            if (Math.abs(ty - py) >= 63) {
                return false;
            }
            if (GameCanvas.approxDistance(px - tx, py - ty) > 176) {
                return false;
            }
        }
        if (!GameCanvas.lineClear(px, py, tx, ty + player.getVar((short) 8223)) && !GameCanvas.lineClear(px, py, tx, ty + player.getVar((short) 8221)) && !longRange) {
            return false;
        }
        return true;
    }

    /**
     * This actor's box 2 against the player's box 1; updates use it for attacks that hurt the
     * player.
     */
    final boolean touchesPlayer() {
        getCorners(2, bufA);
        GameCanvas.playerSprite.getCorners(1, bufB);
        return GameCanvas.rectsOverlap(bufA, bufB);
    }

    /**
     * Horizontal pixel gap between the facing edges of the two box-1 rectangles, negative when
     * they overlap. Example: this at 100 px with right edge 10, and the other at 130 px with left
     * edge -8, gives 12.
     */
    final int gapOf(Actor other) {
        int gap;
        if (x < other.x) {
            gap = (other.x >> 8) + other.getVar((short) 8220) - ((x >> 8) + getVar((short) 8222));
        } else {
            gap = (x >> 8) + getVar((short) 8220) - ((other.x >> 8) + other.getVar((short) 8222));
        }
        return gap;
    }

	final void settle() {
		// Probes 64 px (16384) down through moveCollider and takes collisionResult[1] as the resting y.
		vy = 16384;
		GameCanvas.setCollider(this);
		isOnGround();
		y = GameCanvas.collisionResult[1];
		vy = 0;
	}

    /**
     * Kind-16 turret. It applies any pending hit, picks the next action from the current one, and
     * moves by its speeds, with a wall check behind it.
     */
    final void updateCombat() {
        nextAnim = animId;
        GameScene player = GameCanvas.playerSprite;
        counter += getTickRate();
        boolean isFacingLeft = hasFlag(-2147483647);
        if (life > 0) {
            registerSide();
        }
        short damage = 0;
        if (hasFlag(1073742080)) {
            clearFlag(1073742080);
            damage = getVar((short) 8201);
            nextAnim = 124;
            if (hasFlag(1073743872)) {
                flipFacing();
                // With bit 0x800, the hit turns it and animId is forced to 117, so the case below
                // chooses 123.
                animId = 117;
            }
            life -= damage;
        }
        if (hasFlag(1073807360)) {
            flipFacing();
            clearFlag(1073807360);
        }
        switch (animId) {
            case 117:
                if (damage == 0 && life > 0) {
                    if (!hasFlag(1073743872)) {
                        if (isPlayerNear()) {
                            // The first sighting sets bit 0x80000 and uses roll 10, so the first
                            // attack is 193; later rolls under 5 pick 118.
                            int roll = 10;
                            if (!hasFlag(1074266112)) {
                                setFlag(1074266112);
                            } else {
                                roll = GameCanvas.nextRandom() % 10;
                            }
                            // Fires once counter reaches pool value 10 times 3.
                            if (counter >= getVar((short) 16394) * 3) {
                                if (getVar((short) 16396) == 1) {
                                    int dx = (player.x - x) >> 8;
                                    getCorners(2, bufA);
                                    // angleOf's 256 steps are scaled to degrees; example: 64 gives
                                    // 90. A long-range turret uses 119 for angles of 15 to 80
                                    // degrees to the right or 105 to 170 to the left.
                                    int angle = GameCanvas.angleOf(dx, (player.y >> 8) - ((bufA[3] + bufA[1]) >> 1)) * 360 / 256;
                                    // A player at or above the turret who is not attacking draws
                                    // 118 or 193.
                                    if (y >= player.y && player.animId != 27 && player.animId != 28) {
                                        nextAnim = roll < 5 ? 118 : 193;
                                    } else if (dx > 0 && angle >= 15 && angle <= 80 || dx < 0 && angle >= 105 && angle <= 170) {
                                        nextAnim = 119;
                                    }
                                } else {
                                    nextAnim = roll < 5 ? 118 : 193;
                                }
                                if (nextAnim == 193) {
                                    // 193 carries bit 0x40000, cleared at frame 8, and spawns a
                                    // kind-9 action-2 effect one depth lower.
                                    setFlag(1074003968);
                                    spawnAt(9, 2, hasFlag(-2147483647), 0, 0).depth = depth - 1;
                                }
                            }
                            break;
                        }
                        if (counter > 90) {
                            flipFacing();
                            counter = 0;
                        }
                        if (touches(player, false)) {
                            faceDelta(player.x - x);
                            counter = 0;
                        }
                    }
                    break;
                }
                nextAnim = hasFlag(1073743872) ? 123 : 124;
                // Setting counter to the full delay makes it fire as soon as it is back in 117.
                counter = getVar((short) 16394) * 3;
                break;

            case 118:
            case 119:
            case 193: {
                boolean low = animId == 118 || animId == 193;
                if (frame == 8 && animId == 193) {
                    clearFlag(1074003968);
                }
                if (hasFlag(1207959552)) {
                    nextAnim = 117;
                    break;
                }
                // Shots leave on the first tick of these frames. Low actions fire 120 from 32 px
                // ahead; 119 fires 121 from 8 px ahead with bit 0x2000. Both start at the vertical
                // middle of box 2.
                if ((frame == 6 && animId == 118 || frame == 4 && animId == 119 || (frame == 9 || frame == 12 || frame == 16) && animId == 193)
                        && frameTick == 0) {
                    Actor shot = spawnAt(17, low ? 120 : 121, isFacingLeft, low ? 8192 : 2048, 0);
                    if (!low) {
                        shot.setFlag(1073750016);
                    }
                    getCorners(2, bufA);
                    shot.y = ((bufA[3] + bufA[1]) >> 1) << 8;
                    counter = 0;
                    break;
                }
                if (damage != 0) {
                    nextAnim = 124;
                    counter = getVar((short) 16394) * 3;
                }
                break;
            }

            case 122:
            case 123:
            case 135:
                if (hasFlag(1207959552)) {
                    // Death actions end in die, with pool value 11 deciding respawn.
                    die((short) 16395);
                    return;
                }
                break;

            case 124:
                if (hasFlag(1207959552)) {
                    if (life <= 0) {
                        nextAnim = 122;
                        GameCanvas.playSound(14);
                        break;
                    }
                    // Bit 0x4000 stuns it in 125 until counter passes 120.
                    if (hasFlag(1073758208)) {
                        clearFlag(1073758208);
                        nextAnim = 125;
                        break;
                    }
                    faceDelta(player.x - x);
                    nextAnim = 117;
                }
                break;

            case 125:
                if (counter > 120) {
                    nextAnim = 117;
                }
                break;

            default:
                break;
        }
        if (nextAnim != animId) {
            setAction(nextAnim);
        }
        if (isBlockedBehind() && !hasFlag(1073750016)) {
            x = GameCanvas.collisionResult[0];
            vx = 0;
        }
        x += scaleByTick(vx);
        y += scaleByTick(vy);
        vy += scaleByTick(ay);
    }

    /**
     * Kind-17 shot; a low shot (120) is destroyed by a hit. It flies until it touches the player
     * or a kind-1 actor ahead of and strictly below it within 176 px. It also stops when more than
     * 240 px from the player or, for 120, at a wall. Only the player and the kind-1 actor take a
     * hit.
     */
    final void updateProjectile() {
        GameScene player = GameCanvas.playerSprite;
        counter += getTickRate();
        boolean isFacingLeft = hasFlag(-2147483647);
        registerSide();
        if (hasFlag(1073742080) && animId == 120) {
            remove(false);
            return;
        }
        boolean hitPlayer = touchesPlayer();
        Actor target = findNearest(1, 0, 176, isFacingLeft ? -1 : 1, 1);
        boolean hitTarget = false;
        if (target != null) {
            hitTarget = touches(target, false);
        }
        boolean playerAttacking = player.animId == 27 || player.animId == 28 || player.state == 28;
        // Flies while clear of the player and target, within 240 px of the player, and (for 120)
        // while isBlockedAhead is false. Otherwise the hit is applied and the shot removed.
        if (!hitPlayer && (!isBlockedAhead() || animId != 120) && Math.abs(x - player.x) >> 8 <= 240 && !hitTarget) {
            x += scaleByTick(vx);
            y += scaleByTick(vy);
            return;
        }
        if (hitPlayer) {
            // A 121 shot that reaches an attacking player sets the player's bit 0x100000 before
            // the ordinal-12 hit.
            if (animId == 121 && playerAttacking) {
                player.setFlag(1074790400);
            }
            player.interact(this, 12);
        } else if (hitTarget) {
            target.interact(this, 99);
        }
        remove(false);
    }

    /**
     * Spawns a kind-7 action-11 effect and drops shots for death actions 112 and 123. In loop mode
     * it then recycles the actor; otherwise it removes it, with the pool value at respawnKey
     * deciding respawn.
     */
    final void die(short respawnKey) {
        boolean isFacingLeft = hasFlag(-2147483647);
        spawnAt(7, 11, isFacingLeft, 0, 0);
        if (animId == 112 || animId == 123) {
            // The drop appears 20 px behind the facing with amount 1 in slot 0 and -1 in slot 2.
            // Its label sits at box-top height, 40 px right when facing left or 32 px left
            // otherwise.
            Actor drop = spawnAt(4, 7, isFacingLeft, -5120, 0);
            drop.setVar((short) 8192, 1);
            Actor label = spawnAt(28, 1, false, 0, getVar((short) 8221) << 8);
            label.x += (isFacingLeft ? 40 : -32) << 8;
            drop.setVar((short) 8193, label.slot);
            drop.setVar((short) 8194, -1);
        }
        if (GameCanvas.loopMode) {
            randomizeSpawn();
            return;
        }
        // A large fighter with a non-zero pool value 13 also drops health.
        if (kind == 2 && getVar((short) 16397) != 0) {
            spawnAt(4, 1, isFacingLeft, 0, 0);
        }
        remove(getVar(respawnKey) != 0);
    }

	/**
	 * Places GameScene.marker at from's x and 80 px down, shows it with bit 0x100 and starts the
	 * given action.
	 */
	final void showMarker(Actor from, int action) {
		GameScene.marker.y = 20480;
		GameScene.marker.x = from.x;
		GameScene.marker.setFlag(1073742080);
		GameScene.marker.setAction(action);
	}

    final void updateFollow() {
        short linked = getVar((short) 8193);
        if (linked >= 0) {
            Actor follower = GameCanvas.actors[linked];
            follower.depth = depth + 10;
            // The follower is drawn 10 above this actor. The link is dropped once this actor is
            // less than 16 px to the right of the follower, or anywhere to its left.
            if ((x - follower.x) >> 8 < 16) {
                follower.remove(false);
                setVar((short) 8193, -1);
            }
        }
    }

    /**
     * Kind-22 grabber with actions for approaching (14), grabbing (11), holding (7), release (8
     * and 9) and leaving (10). It moves by unscaled vx and vy.
     */
    final void updateGrab() {
        GameScene player = GameCanvas.playerSprite;
        switch (animId) {
            case 7:
                if (hasFlag(1207959552)) {
                    // Each cycle of the hold costs the player 6 life; at 0 or less the marker
                    // hides and screenState becomes 12.
                    clearFlag(1207959552);
                    player.life -= 6;
                    GameCanvas.needRedraw = true;
                    if (player.life <= 0) {
                        GameScene.marker.clearFlag(1073742080);
                        GameCanvas.screenState = 12;
                        break;
                    }
                }
                // Each press of key 16384 takes 15 from the grabber's life; starting from the 60
                // set in reset, four presses free the player.
                if (GameCanvas.isPressed(16384)) {
                    life -= 15;
                    if (life <= 0) {
                        player.nextAnim = 8;
                        setAction(8);
                        GameScene.marker.clearFlag(1073742080);
                    }
                }
                break;

            case 8:
            case 9:
                if (hasFlag(1207959552)) {
                    player.nextAnim = 0;
                    setAction(10);
                    depth = player.depth + 1;
                }
                break;

            case 10:
                if (hasFlag(1207959552)) {
                    remove(false);
                }
                break;

            case 11:
                if (GameCanvas.isPressed(16384)) {
                    setAction(9);
                    GameScene.marker.clearFlag(1073742080);
                    player.nextAnim = 9;
                    depth = -1;
                    life = 0;
                } else if (hasFlag(1207959552)) {
                    player.setAction(7);
                    setAction(7);
                    showMarker(this, 20);
                    depth = -1;
                }
                vx = player.vx;
                break;

            case 14: {
                int dy = (y - player.y) >> 8;
                int dx = (x - player.x) >> 8;
                int width = player.getVar((short) 8222) - player.getVar((short) 8220);
                // Closes in vertically at 2 px per update. Once within 8 px it moves left at 2 px
                // plus the player's speed. Getting left of the player by half the player's width
                // starts the grab, with x two thirds of that width left of the player; example:
                // width 30 puts it 20 px left.
                vy = dy > 4 ? -512 : 512;
                if (dx <= 8) {
                    vx = -512 + (player.vx > 0 ? -player.vx : player.vx);
                    if (dx <= -(width >> 1)) {
                        setAction(11);
                        x = player.x - (width << 8) * 2 / 3;
                        showMarker(this, 7);
                    }
                }
                break;
            }

            default:
                break;
        }
        y += vy;
        x += vx;
    }

    /**
     * Kinds 19 (player), 21 and 38. Slot 0 links the rider, and depth mirrors y unless it is
     * negative.
     */
    final void updateRacer() {
        Actor rider = null;
        // -1 means no rider.
        if (getVar((short) 8192) != -1) {
            rider = GameCanvas.actors[getVar((short) 8192)];
        }
        Actor rival = findNearest(21, 0, -1, 0, 0);
        Actor ramp = findNearest(26, 0, -1, 0, 0);
        Actor finish = findNearest(37, 0, -1, 0, 0);
        Actor grabber = findNearest(22, 0, -1, 0, 0);
        // The nearest kind 12 ahead is preferred; the crash test only counts it in action 25.
        Actor obstacle = findNearest(12, 0, -1, 1, 0);
        if (obstacle == null) {
            obstacle = findNearest(12, 0, -1, -1, 0);
        }
        boolean crashed = false;
        if (ramp != null) {
            crashed = touches(ramp, false);
        }
        if (!crashed && obstacle != null && obstacle.animId == 25) {
            crashed = touches(obstacle, false);
        }
        boolean isPlayer = kind == 19;
        // The player's slot 2 links an object that is removed once platformStart <= 176; 0 counts as
        // no link.
        if (isPlayer && getVar((short) 8194) > 0 && GameCanvas.platformStart <= 176) {
            GameCanvas.actors[getVar((short) 8194)].remove(false);
            setVar((short) 8194, -1);
        }
        // Racers other than the player chase the player.
        if (!isPlayer) {
            rival = GameCanvas.playerSprite;
        }
        int width = getVar((short) 8222) - getVar((short) 8220);
        int dx = 0;
        int dy = 0;
        switch (animId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26: {
                int hit = GameCanvas.checkGround(this);
                // Actions 15 and up, except 24, ignore the ground result. Otherwise a clear result
                // without a crash drives normally, and anything else goes to the impact handling
                // below.
                if (hit == 0 && !crashed || animId != 24 && animId >= 15) {
                    if (kind == 38) {
                        break;
                    }
                    if (finish != null) {
                        // Finish sequence. 16 ends in 17 at top speed or in 18; 17 and 18 end in
                        // 19 with the rider moved to depth 1. Other finish actions end by removing
                        // the finish, crashing (6) if counter is 10 or less, and setting the
                        // scroll to -3840 (15 px). The scroll eases back toward -3840 by 1 px per
                        // update.
                        if (animId >= 16) {
                            counter++;
                            if (hasFlag(1207959552)) {
                                if (animId == 16) {
                                    // scrollSpeed is negative while moving; -6400 is the 25 px
                                    // cap.
                                    if (GameCanvas.scrollSpeed <= -6400) {
                                        nextAnim = 17;
                                    } else {
                                        nextAnim = 18;
                                    }
                                } else if (animId != 17 && animId != 18) {
                                    finish.remove(false);
                                    nextAnim = counter > 10 ? 0 : 6;
                                    if (nextAnim == 6) {
                                        GameCanvas.playSound(11);
                                    }
                                    counter = 0;
                                    GameCanvas.scrollSpeed = -3840;
                                } else {
                                    nextAnim = 19;
                                    rider.depth = 1;
                                }
                            }
                            if (GameCanvas.scrollSpeed < -3840) {
                                GameCanvas.scrollSpeed += 256;
                            }
                        } else {
                            nextAnim = 0;
                            int toFinish = (finish.x - x) >> 8;
                            // Each press adds 4 px of speed, capped at 25 px.
                            if (GameCanvas.isPressed(16384) && isPlayer) {
                                nextAnim = 15;
                                GameCanvas.scrollSpeed -= 1024;
                            }
                            if (GameCanvas.scrollSpeed < -6400) {
                                GameCanvas.scrollSpeed = -6400;
                            }
                            // From 8 px before to 256 px past the finish, the player starts the
                            // finish sequence and other racers crash.
                            if (toFinish <= 8 && toFinish > -256) {
                                if (isPlayer) {
                                    setAction(16);
                                    GameScene.marker.clearFlag(1073742080);
                                    counter = 0;
                                    rider.depth = -1;
                                } else {
                                    setAction(6);
                                    GameCanvas.playSound(11);
                                }
                            }
                        }
                    }
                    if (rival != null) {
                        dy = rival.y - y;
                        dx = rival.x - x;
                    }
                    // Contact while both are driving (actions under 15), where bit 0x200 marks
                    // ramming. Unless only this one rams, it is pushed 8 px vertically away
                    // (except on ground result 1) into action 12 or 13. If the rival rams, it also
                    // loses 6 life as the player, or 30 otherwise.
                    if (rival != null && touches(rival, false) && animId < 15 && rival.animId < 15) {
                        if (!hasFlag(1073742336) || rival.hasFlag(1073742336)) {
                            if (rival.hasFlag(1073742336)) {
                                GameCanvas.playSound(7);
                                life -= isPlayer ? 6 : 30;
                                if (isPlayer) {
                                    GameCanvas.hudSprite.setFlag(1073758208);
                                }
                            }
                            if (hit != 1) {
                                y += dy > 0 ? -2048 : 2048;
                            }
                            if (animId != 7 && animId != 8) {
                                setAction(isPlayer ? 12 : 13);
                            }
                        }
                        // The rival gets the bump action when it is not ramming, or when this one
                        // rams and the rival is not in 7 or 8.
                        if (!rival.hasFlag(1073742336) || hasFlag(1073742336) && rival.animId != 7 && rival.animId != 8) {
                            rival.nextAnim = isPlayer ? 12 : 13;
                        }
                        if (GameCanvas.isHeld(1)) {
                            vy = -512;
                            break;
                        }
                        if (GameCanvas.isHeld(2)) {
                            vy = 512;
                        }
                        break;
                    }
                    clearFlag(1073742336);
                    int quarter = width >> 2;
                    // Player steering inside the 66 to 132 px band: keys 1 and 2 move 2 px up or
                    // down, and keys 8 and 4 move 1.5 px right or left. Moving vertically toward
                    // the rival with no horizontal input sets the ramming bit.
                    if (isPlayer) {
                        if (animId < 15) {
                            vx = 0;
                            vy = 0;
                            if (GameCanvas.isHeld(1)) {
                                vy = -512;
                            } else if (GameCanvas.isHeld(2)) {
                                vy = 512;
                            }
                            if (GameCanvas.isHeld(8)) {
                                vx = 384;
                            } else if (GameCanvas.isHeld(4)) {
                                vx = -384;
                            }
                            int screenX = x >> 8;
                            if (screenX > 132 && vx > 0 || screenX < 66 && vx < 0) {
                                vx = 0;
                            }
                            if ((vy ^ dy) > 0 && vx == 0) {
                                setFlag(1073742336);
                            }
                        }
                        // Takedown prompt: the rival is past 48 px, platformEnd > 0 and
                        // platformStart < 0. The marker appears first. A press of key 16384 then
                        // slows time, divides the scroll by 3, stops the rival and sets the end
                        // bit, so the switch to 26 happens in this same update.
                        if (rival != null && rival.x > 12288 && GameCanvas.platformEnd > 0 && GameCanvas.platformStart < 0) {
                            if (animId < 21 && rival.animId != 6) {
                                if (!GameScene.marker.hasFlag(1073742080)) {
                                    showMarker(this, 7);
                                } else if (GameCanvas.isPressed(16384)) {
                                    GameCanvas.slowMotion = true;
                                    GameCanvas.scrollSpeed /= 3;
                                    rival.vx = 0;
                                    rival.vy = 0;
                                    GameScene.marker.clearFlag(1073742080);
                                    setFlag(1207959552);
                                    nextAnim = 26;
                                }
                            }
                        } else if ((grabber == null || ((grabber.x - x) >> 8) > (-width >> 1) && grabber.animId != 7) && finish == null
                                && GameScene.marker.hasFlag(1073742080)) {
                            GameScene.marker.clearFlag(1073742080);
                        }
                        if (hasFlag(1207959552)) {
                            // 26 ends in a jump toward the rival's side and leaves a kind-38 wreck
                            // carrying the rider, sliding left at 4 px.
                            if (animId == 26) {
                                nextAnim = rival.y > y ? 22 : 21;
                                Actor wreck = spawnAt(38, 24, false, 0, 0);
                                wreck.setVar((short) 8192, getVar((short) 8192));
                                setVar((short) 8192, -1);
                                wreck.x = x;
                                wreck.y = y;
                                wreck.vx = -1024;
                                wreck.depth = depth;
                            }
                            if (animId != 21 && animId != 22) {
                                if (animId == 25) {
                                    GameCanvas.slowMotion = false;
                                    GameCanvas.scrollSpeed *= 3;
                                    nextAnim = 0;
                                    spawnAt(22, 10, false, -width << 8, 0);
                                }
                            } else {
                                // Landing from the jump moves back 35 px, takes the rival's rider
                                // and removes the rival. The end of 25 restores speed and sends a
                                // grabber in from one width behind.
                                x -= 8960;
                                nextAnim = 25;
                                setVar((short) 8192, rival.getVar((short) 8192));
                                rival.remove(false);
                            }
                        }
                    } else if (rival.animId < 21 && GameCanvas.platformEnd <= 0) {
                        if (dy != 0 && --counter < 0 && vx < 1280) {
                            if (counter < -30) {
                                counter = (10 + GameCanvas.nextRandom()) & 0x1f;
                            }
                            vy = dy > 0 ? 256 : -256;
                            vx = dx < (-quarter << 8) ? -256 : 512;
                            setFlag(1073742336);
                        } else if (dx >> 8 < 8 && vx >= 1280) {
                            vy = 0;
                            vx = 0;
                            counter = -1;
                        }
                        // Without vertical steering and below 5 px speed, it drifts back to the 86
                        // to 90 px band.
                        if (vy == 0 && vx < 1280) {
                            int screenX = x >> 8;
                            if (screenX > 90) {
                                vx = -512;
                            } else if (screenX < 86) {
                                vx = 512;
                            } else {
                                vx = 0;
                            }
                        }
                    }
                    // While driving (no action 7 to 9, or 15 and up, involved), the action follows
                    // vx: player 2, 1 and 0, others 4, 5 and 3, for right, left and still.
                    if (nextAnim != 7 && nextAnim != 8 && nextAnim != 9 && animId != 7 && animId != 8 && animId != 9 && nextAnim < 15 && animId < 15) {
                        if (vx > 0) {
                            nextAnim = isPlayer ? 2 : 4;
                        } else if (vx < 0) {
                            nextAnim = isPlayer ? 1 : 5;
                        } else {
                            nextAnim = isPlayer ? 0 : 3;
                        }
                    }
                    // Switches only at an animation end. Driving actions clear bit 0x02000000 so
                    // setAction keeps the steering speeds. Jumps 21 and 22 take a quarter of the
                    // offset to the rival, plus 35 px in x and minus 4 px in y. Example: dx 2560
                    // and dy 0 give vx 2880 and vy -256.
                    if (nextAnim != animId && hasFlag(1207959552) && nextAnim != -1) {
                        if (nextAnim < 15) {
                            clearFlag(1107296256);
                        }
                        setAction(nextAnim);
                        if (animId != 21 && animId != 22) {
                            break;
                        }
                        int jumpX = dx + 8960;
                        int jumpY = dy - 1024;
                        vx = jumpX >> 2;
                        vy = jumpY >> 2;
                    }
                    break;
                }
                // Ground result 2 nudges 2 px toward y 170 px and result 3 nudges 1 px away from
                // it; result 1 or a crash kills. Any impact stops vertical motion and, outside
                // action 7, sets vx to -15 px.
                if (hit != 1 && !crashed) {
                    if (hit == 2) {
                        y += y > 43520 ? -512 : 512;
                    } else if (hit == 3) {
                        y += y > 43520 ? 256 : -256;
                    }
                } else {
                    life = 0;
                }
                vy = 0;
                if (animId != 7) {
                    vx = -3840;
                }
                if (life <= 0) {
                    setAction(6);
                    GameCanvas.playSound(11);
                    counter = 1;
                    break;
                }
                if (animId != 7 && animId != 8 && animId != 9) {
                    setAction(isPlayer ? 12 : 13);
                }
                break;
            }

            case 6:
                if (hasFlag(1207959552)) {
                    if (isPlayer) {
                        GameCanvas.screenState = 12;
                        break;
                    }
                    remove(false);
                    rider.remove(false);
                }
                // counter++ == 1 holds on the update after counter was set to 1. An explosion at
                // half the width then appears once, and the racer slides at -15 px.
                if (counter++ == 1) {
                    spawnAt(12, 5, true, width << 7, 0);
                    vy = 0;
                    vx = -3840;
                }
                break;

            case 12:
            case 13:
                // Bump actions go back to driving when they end, or crash when life is gone.
                if (hasFlag(1207959552)) {
                    if (life <= 0) {
                        setAction(6);
                        GameCanvas.playSound(11);
                        counter = 1;
                        break;
                    }
                    setAction(isPlayer ? 2 : 4);
                }
                break;

            default:
                break;
        }
        // -1 means no requested action for the next update's switch.
        nextAnim = -1;
        // On the last segment outside loop mode, the player drives off at 10 px per update and
        // screenState 17 starts past 264 px.
        if (!GameCanvas.loopMode && GameCanvas.rightSegment == GameCanvas.segmentCount - 1 && isPlayer) {
            GameCanvas.scrollSpeed = 0;
            vx = 2560;
            vy = 0;
            if (x >> 8 > 264) {
                GameCanvas.screenState = 17;
            }
        }
        x += scaleByTick(vx);
        y += scaleByTick(vy);
        vy += scaleByTick(ay);
        if (rider != null) {
            rider.x = x;
            rider.y = y;
        }
        GameScene.marker.x = x;
        // A negative depth stays as it is. Otherwise depth follows y, plus or minus 1 in jump
        // actions 21 and 22.
        if (depth >= 0) {
            depth = y;
            if (isPlayer && grabber != null && grabber.animId == 14) {
                grabber.depth = depth + 1;
            }
            if (animId == 21) {
                depth++;
            } else if (animId == 22) {
                depth--;
            }
        }
        // A ramp whose box top is lower than this racer's is drawn 5 above it.
        if (ramp != null && (ramp.y >> 8) + ramp.getVar((short) 8221) - ((y >> 8) + getVar((short) 8221)) > 0) {
            ramp.depth = depth + 5;
        }
    }

    /**
     * Spawns a kind-20 enemy for slow motion on a random side and at a random screen height,
     * moving 10 to 15 px per update toward the other side. From the right it starts at the right
     * edge; from the left it starts left of cameraX by its pool value 8.
     */
    public static final void spawnEnemy() {
        boolean fromRight = GameCanvas.randomRange(0, 1) == 0;
        Actor enemy = GameCanvas.playerSprite.spawnAt(20, GameCanvas.randomRange(0, 1), fromRight, 0, 0);
        enemy.y = (GameCanvas.cameraY + GameCanvas.randomRange(0, 186)) << 8;
        enemy.vx = GameCanvas.randomRange(10, 15) << 8;
        if (fromRight) {
            enemy.vx = -enemy.vx;
            enemy.x = (GameCanvas.cameraX + 176) << 8;
            return;
        }
        enemy.x = (GameCanvas.cameraX - enemy.getVar((short) 16392)) << 8;
    }

    /**
     * Tick rate for counters and animation: 3 normally and 1 in slow motion. Kind 9 is always 3,
     * and kinds 0, 5 and 19 keep 3 in slow motion unless in state 29.
     */
    public final int getTickRate() {
        if (kind == 9) {
            return 3;
        }
        if (GameCanvas.slowMotion && (kind != 0 && kind != 5 && kind != 19 || state == 29)) {
            return 1;
        }
        return 3;
    }

    /**
     * Divides by 3 in slow motion, truncating toward zero: -512 becomes -170.
     */
    public final int scaleByTick(int value) {
        if (GameCanvas.slowMotion) {
            return value / 3;
        }
        return value;
    }

    /**
     * Returns the x that puts this box 1 px clear of the other's box on this side. Example: the
     * other at 100 px with right edge 10, and this actor on the right with left edge -8, gives 119
     * px.
     */
    final int getSideOffset(Actor other) {
        int otherX = other.x;
        int result;
        if (x > otherX) {
            result = otherX + (other.getVar((short) 8222) << 8) - (getVar((short) 8220) << 8) + 256;
        } else {
            result = otherX + (other.getVar((short) 8220) << 8) - (getVar((short) 8222) << 8) - 256;
        }
        return result;
    }

    // switches animation with the position temporarily shifted by the given box vars
    final void setActionAt(int action, short xKey, short yKey) {
        if (xKey != -1) {
            x += getVar(xKey) << 8;
        }
        if (yKey != -1) {
            y += getVar(yKey) << 8;
        }
        nextAnim = action;
        setAction(action);
        // Example: a leading edge of 10 before the switch and 4 after nets x += 6 px, keeping the
        // edge where it was.
        if (xKey != -1) {
            x -= getVar(xKey) << 8;
        }
        if (yKey != -1) {
            y -= getVar(yKey) << 8;
        }
    }

    /**
     * Kind-35 guard modes: 0 wait, 1 walk, 2 teleport, 3 hurt, 4 attack, 5 death, 6 lunge. It
     * registers sides and moves by scaled speeds.
     */
    final void updateGuard() {
        counter++;
        registerSide();
        switch (state) {
            case 0:
                // After 10 updates it attacks if bit 0x200 was armed, and walks otherwise.
                if (counter > 10) {
                    if (hasFlag(1073742336)) {
                        setMode(4);
                        clearFlag(1073742336);
                        break;
                    }
                    setMode(1);
                }
                break;

            case 1:
                // More than 30 px apart vertically ends the walk; within 60 px horizontally it
                // stops and arms the attack.
                if (Math.abs(GameCanvas.playerSprite.y - y) > 7680) {
                    setMode(0);
                    break;
                }
                if (Math.abs(GameCanvas.playerSprite.x - x) < 15360) {
                    setMode(0);
                    setFlag(1073742336);
                }
                break;

            case 2:
                if (hasFlag(1207959552)) {
                    // Teleporting out (140) reappears near the player as 141; the end of 141
                    // clears bit 0x800 and returns to waiting.
                    if (animId == 140) {
                        x = GameCanvas.playerSprite.x;
                        // layerWidth[1] << 7 is half that bound in fixed point, so it reappears
                        // 88 px (22528) from the player toward the middle.
                        if (x < GameCanvas.layerWidth[1] << 7) {
                            x += 22528;
                        } else {
                            x -= 22528;
                        }
                        setAction(141);
                        faceDelta(GameCanvas.playerSprite.x - x);
                        break;
                    }
                    clearFlag(1073743872);
                    setMode(0);
                }
                break;

            case 3:
                if (hasFlag(1207959552)) {
                    // The third hit sends it teleporting instead of back to waiting.
                    if (getVar((short) 8192) >= 3) {
                        setVar((short) 8192, 0);
                        setMode(2);
                        break;
                    }
                    clearFlag(1073743872);
                    setMode(0);
                }
                break;

            case 4:
                // Box 2 hits the player with a random ordinal from randomRange(1, 3), and an
                // accepted hit marks bit 0x400. When 97 ends, a hit continues into 98, a player
                // more than 40 px away makes it lunge, and anything else returns to waiting.
                if (touchesPlayer() && GameCanvas.playerSprite.interact(this, GameCanvas.randomRange(1, 3))) {
                    setFlag(1073742848);
                }
                if (hasFlag(1207959552)) {
                    if (animId == 97) {
                        if (hasFlag(1073742848)) {
                            setAction(98);
                        } else if (Math.abs(GameCanvas.playerSprite.x - x) > 10240) {
                            setMode(6);
                        } else {
                            setMode(0);
                        }
                    } else {
                        setMode(0);
                    }
                    clearFlag(1073742848);
                }
                break;

            case 5:
                if (hasFlag(1207959552)) {
                    remove(false);
                    return;
                }
                break;

            case 6:
                // The lunge walks with action 4 until within 40 px, then strikes with 139, hurting
                // with ordinal 5 through box 2.
                if (animId == 4) {
                    if (Math.abs(GameCanvas.playerSprite.x - x) < 10240) {
                        setAction(139);
                    }
                    break;
                }
                if (touchesPlayer()) {
                    GameCanvas.playerSprite.interact(this, 5);
                }
                if (hasFlag(1207959552)) {
                    setMode(0);
                }
                break;

            default:
                break;
        }
        x += scaleByTick(vx);
        y += scaleByTick(vy);
    }

	/**
	 * Switches mode with counter at 0 and the mode's action, then stores the mode as state.
	 */
	final void setMode(int mode) {
		counter = 0;
		switch (mode) {
			case 0:
				setAction(0);
				break;
			case 1:
				if (Math.abs(GameCanvas.playerSprite.y - y) > 7680) {
					setMode(0);
					break;
				}
				if (GameCanvas.playerSprite.x < x) {
					setFlag(-2147483647);
				} else {
					clearFlag(-2147483647);
				}
				setAction(4);
				break;
			case 2:
				setAction(140);
				setFlag(1073743872);
				break;
			case 3:
				// Damage from slot 1 counts once per hurt, because bit 0x800 stays set until the
				// hurt or teleport ends. Life below 0 dies and exactly 0 survives. Example: life
				// 50 with hits of 20 leaves 30, then 10, then -10, which dies.
				if (!hasFlag(1073743872)) {
					life -= getVar((short) 8193);
					setFlag(1073743872);
					if (life < 0) {
						setMode(5);
						return;
					}
					int hits = getVar((short) 8192);
					hits++;
					setVar((short) 8192, hits);
					faceDelta(GameCanvas.playerSprite.x - x);
					setAction(46);
					break;
				}
				// While already hurt, the call returns without changing state.
				return;
			case 4:
				faceDelta(GameCanvas.playerSprite.x - x);
				setAction(97);
				break;
			case 5:
				setAction(67);
				break;
			case 6:
				setAction(4);
				break;
			default:
				break;
		}
		state = mode;
	}

}
