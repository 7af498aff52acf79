/*
 * Runs one character actor through a numbered state machine, once per update. update() counts down
 * timers and the combo window, toggles slow motion, follows any mount, then calls updateState(),
 * which hands the current state to a handler. Handlers read keys through GameCanvas, probe tiles
 * and the collider, and call enterState() to switch state, pick an animation and set actionFlags.
 * update() then applies the wall, neighbour and ground snaps that actionFlags asks for, integrates
 * velocity and frames the camera. The static fields carry the links to other actors and the input
 * counters from one update to the next, and paint() draws the sprite and, while grabbing, a tether
 * of repeated rope links.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Kind 19 skips the state machine: update and paint defer to Actor, and reset returns right after
 * super.reset(). Every other kind shares the static fields below, so the class assumes a single
 * active character of this type.
 */
public final class GameScene extends Actor {

    // probe boxes, four values per neighbour slot
    final short[] probeBoxes = { -64, -1, 64, 0, -136, -1, 136, 0, -48, -96, 48, -40, -32, -88, 32, 0, -64, -80, 64, 0, -120, 8, 120, 80, -32, 0, 32, 32 };
    /**
     * Two boxes of four values. findSlotTarget copies entries 0-3 for slot 0 and entries 4-7 for
     * slot 1 as inner boxes that the neighbour's box must miss.
     */
    final short[] altHitBoxes = { -24, -1, 24, 1, -32, -1, 32, 1 };
    /**
     * reset sets this to 60, the same value it gives life.
     */
    static int maxHealth;
    /**
     * The actor that the tether, handleChase and the walk and run frame pickers aim at.
     * tryCastRope, tryWallTarget and several grapple animations set it, and it is cleared whenever
     * grabbing is cleared.
     */
    static Actor target;
    /**
     * Fixed-point position of the rope tip that handleChase advances toward target. The pair 0,0
     * means no rope is out, and drawTether only uses it while both values are positive.
     */
    static int trailX;
    static int trailY;
    /**
     * index of the last kind 25 actor swung to; enterState(28) sets it and findClosestTarget skips
     * that actor.
     */
    static int targetId;
    /**
     * The neighbours on each side. Code here only reads them, and update() clears them at the end
     * of every update, so a value counts only during the update it was set for.
     */
    static Actor leftPeer;
    static Actor rightPeer;
    /**
     * tryLatch turns a kind 13 hitTarget into the mount. update() clears it each update.
     */
    static Actor hitTarget;
    /**
     * Actor being ridden or hung from. While it is set, update() copies its y and adds its var
     * 8195 to x each update, before the state handler runs.
     */
    static Actor mount;
    /**
     * Kind 25 actor to swing to. handleFall, handleCollisions and states 26 and 30 switch to state
     * 28 once it is set, and enterState(28) takes its index and position. update() clears it at
     * the end of every update.
     */
    static Actor pendingTarget;
    /**
     * While it is set, handleDash enters state 31, and state 31 copies its position into this
     * actor every update.
     */
    static Actor checkpoint;
    /**
     * Actor matched by tryInteractTarget, or by handleAimAttack for a finishing move. The grapple
     * and interact animations move it, change its state and damage it, and they set it back to
     * null when a move ends.
     */
    static Actor opponent;
    /**
     * Picks the alternate animations in states 2, 3, 4, 15 and 24. enterState(1) sets it outside
     * aiMode, enterState(0) hands off to state 1 while it is true, and queueState detours through
     * state 13 while it is true.
     */
    static boolean retreating;
    /**
     * Bit 4 makes update() call alignToGround. Bits 1, 2 and 8 are the x snaps described in
     * update(). enterState resets it to 8, and several states set it to 0 so that nothing snaps
     * while airborne.
     */
    static int actionFlags;
    /**
     * Both sprites are spawned in reset. tryInteractTarget and the interact and grapple moves move
     * marker, set its action and set or clear its flag 1073742080. effectSprite only gets actions
     * 0 to 2.
     */
    static Actor effectSprite;
    static Actor marker;
    /**
     * Set by setPlayerMode. It changes animation numbers, the palette, the interact masks and the
     * timing of combo decisions, and it turns off several moves such as shooting, vaulting and
     * sliding.
     */
    static boolean aiMode;
    /**
     * Starts at 24. Each slow-motion activation costs 8, so a full supply allows three.
     */
    static int ammo;
    /**
     * Packed framing read by updateCamera: the low byte sets the y offset, the second byte the x
     * offset, and bits 24 and 25 make the camera follow the camera target on each axis.
     */
    static int cameraFraming;
    /**
     * Starts at 10. State 22 spends one per shot, and idle and walk only fire while it is above 0.
     */
    static int shots;
    /**
     * enterState clears it on every change. States 5, 6, 10, 11, 19, 26 and 28 set it again.
     * interact and handleCollisions read it to choose between airborne and ground reactions.
     */
    static boolean airborne;
    /**
     * While true and target is set, paint draws the tether.
     */
    static boolean grabbing;
    /**
     * Counted down once per update. Several states start it at 15, and interact only applies the
     * guard rule while it is above 0.
     */
    static int cooldown;
    static int pressCount;
    /**
     * 50331648 sets both follow bits, which is what handleRecoil uses.
     */
    static int cameraOverride;
    /**
     * After openComboWindow it counts 6 updates down to 0. It is -1 from reset, and it returns to
     * -1 when a 0x4000 press lands inside the window.
     */
    static int comboWindow;
    /**
     * Updates since the last enterState. enterState zeroes it and updateState adds one before
     * dispatching, so the first handler call after a change sees 1, or 0 if the change happened
     * inside this update's handler.
     */
    static int waitCounter;

    /**
     * enterState(0) runs after alignToGround, so any state alignToGround chose is replaced by state
     * 0. Kind 19 stops after super.reset().
     */
    final void reset() {
        // Health starts at 60 (0x3c) in both life and maxHealth, before super.reset() runs.
        this.life = 0x3c;
        maxHealth = 0x3c;
        targetId = -1;
        comboWindow = -1;
        // Both effect sprites are created before the kind 19 early return, so kind 19 actors get
        // them too.
        marker = spawnAt(6, 7, false, 0, 0);
        effectSprite = spawnAt(27, 2, false, 0, 0);
        target = null;
        mount = null;
        pendingTarget = null;
        super.reset();
        if (this.kind == 19) { return; }
        // setPlayerMode rewrites kind to 5 or 0, so any kind other than 5 or 19 becomes 0 here.
        setPlayerMode(this.kind == 5);
        cameraFraming = 0x30d;
        // The actor is handed to GameCanvas.setCollider before alignToGround, whose probes run
        // through GameCanvas.moveCollider.
        GameCanvas.setCollider(this);
        this.alignToGround();
        // enterState(0) would hand off to state 1 while retreating is true, so it is cleared first
        // to keep the idle state.
        retreating = false;
        this.enterState(0);
        this.updateCamera();
        // The ammunition counters are reset last, after the state and camera setup.
        shots = 10;
        ammo = 24;
    }

    /**
     * Dispatches on state. States 0 to 3, 6, 10 to 12, 15 to 19, 21, 25, 28 and 29 go to named
     * handlers, and the rest are short enough to run inline.
     */
    final void updateState() {
        // Incremented before any handler runs, so a handler's enterState zeroes the counter for
        // the rest of this update.
        waitCounter += 1;
        switch(this.state) {
            case 0:
                handleIdle();
                return;
            case 1:
                handleWalk();
                return;
            case 2:
                handleRun();
                return;
            case 3:
                handleJump();
                return;
            case 4:
                // Animations 19 and 20 come from enterState(4). A double tap of 2 switches to 31
                // with snap bits 1 and 4 (ahead wall and ground).
                if (this.animId == 19 || this.animId == 20) {
                    if (GameCanvas.isDoubleTapped(2)) {
                        this.nextAnim = 31;
                        actionFlags |= 5;
                    }
                    else if (this.hasFlag(1207959552)) {
                        this.nextAnim = retreating ? 18 : 17;
                    }
                }
                // Animations 17 and 18 come from the ends of 19 and 20. The first matching input
                // wins: the combo flag, 0x61 (bit 1 plus both opposite masks), 2 or forward, back,
                // then 0x4000.
                if (this.animId == 17 || this.animId == 18) {
                    if (this.hasFlag(1082130432)) {
                        enterState(8);
                        return;
                    }
                    if (GameCanvas.isPressed(0x61)) {
                        enterState(24);
                        return;
                    }
                    if (GameCanvas.isPressed(2 | getSideMask(true))) {
                        this.nextAnim = 31;
                        actionFlags |= 5;
                        return;
                    }
                    if (GameCanvas.isPressed(getSideMask(false))) {
                        flipFacing();
                        return;
                    }
                    // Outside aiMode, 0x5e (94) is stored as the combo animation. enterState(8)
                    // reads var 8201 back, so state 8 plays animation 94, which handleCombo treats
                    // as a marking hit.
                    if (!aiMode && GameCanvas.isPressed(0x4000)) {
                        setVar((short)8201, 0x5e);
                        enterState(8);
                        return;
                    }
                } else if (this.animId == 31) {
                    actionFlags |= 5;
                    // snapToGrid only returns true with a mount set, and it clears mount when it
                    // snaps.
                    if (snapToGrid()) { return; }
                    if (this.hasFlag(1207959552)) {
                        this.nextAnim = retreating ? 18 : 17;
                        return;
                    }
                }
                break;
            case 5:
                // tryLatch runs before handleCollisions, so landing on a kind 13 actor takes
                // priority over ground or wall checks.
                if (tryLatch()) return;
                if (handleCollisions()) return;
                if (this.animId == 25) {
                    if (aiMode && GameCanvas.isPressed(0x4000) && tryCastRope(null)) return;
                }
                else if (this.animId == 200 && this.hasFlag(1207959552)) {
                    this.clearFlag(1107296256);
                    this.nextAnim = 24;
                    return;
                }
                break;
            case 6:
                handleHang();
                return;
            case 7:
                // The animation for state 7 comes from var 8193 (0x2001): 29 and 30 are set by
                // climb and ledge code, and 51 by tryStepUp.
                switch(this.animId) {
                    case 29:
                        if (isBlockedAbove()) {
                            this.nextAnim = 30;
                            return;
                        }
                        if (this.hasFlag(1207959552)) { this.enterState(2); }
                        break;
                    case 30:
                        if (tryLatch()) { return; }
                        if (this.hasFlag(1207959552)) { this.enterState(6); }
                        break;
                    case 51:
                        if (this.hasFlag(1207959552)) {
                            // 0x2000 is 32 whole units of lift, and 4096 is 16 units toward the
                            // facing side.
                            this.y -= 0x2000;
                            this.x += this.hasFlag(-2147483647) ? -4096 : 4096;
                            this.enterState(2);
                        }
                        break;
                }
                break;
            case 8:
                handleCombo();
                break;
            case 9:
                if (this.hasFlag(1207959552)) {
                    this.flipFacing();
                    // i is half the difference of the two offset vars. For example, 8214 = 10 and
                    // 8215 = -6 give i = 8, and x moves by -8 << 8 = -2048.
                    int i = (getVar((short) 8214) - getVar((short) 8215)) / 2;
                    this.x += -i << 8;
                    // Flag 1073745920 makes enterState(3) set airborne and skip findLedgeColumn,
                    // so this jump never snaps to a ledge.
                    this.setFlag(1073742848);
                    this.setFlag(1073745920);
                    this.enterState(3);
                    if (this.hasFlag(1073742080)) {
                        this.clearFlag(1073742080);
                        this.nextAnim = 14;
                        return;
                    }
                    this.nextAnim = 11;
                }
                break;
            case 10:
                handleRoll();
                return;
            case 11:
                handleFall();
                return;
            case 12:
                handleGuard();
                return;
            case 13:
                if (this.hasFlag(1207959552)) {
                    retreating = false;
                    // This resumes the state that queueState parked in var 8192. retreating is
                    // cleared first, so enterState case 0 does not hand off to case 1.
                    this.enterState(getVar((short) 8192));
                    return;
                }
                break;
            case 14:
                if (this.hasFlag(1207959552)) {
                    // Animation 44 swaps aiMode, which also changes kind and clears retreating,
                    // then plays 45. The end of 45 returns to state 0.
                    if (this.animId == 44) {
                        setPlayerMode(!aiMode);
                        this.nextAnim = 45;
                        return;
                    }
                    this.enterState(0);
                    return;
                }
                break;
            case 15:
                handleAimAttack();
                return;
            case 16:
                handleRecoil();
                return;
            case 17:
                handleGrapple();
                return;
            case 18:
                handleSkid();
                return;
            case 19:
                handleDash();
                return;
            case 20:
                // Each update sets snap bits 2 and 4. The state lasts only while the back side key
                // is held.
                actionFlags |= 6;
                if (!GameCanvas.isHeld(getSideMask(false))) {
                    this.enterState(0);
                    return;
                }
                break;
            case 21:
                handleLand();
                return;
            case 22:
                // At the end of animation 65, one shot is spent and spawnAt(12, 13, ...) is called
                // with the mirrored flag and offsets 4096 and -10240.
                if (this.hasFlag(1207959552)) {
                    shots -= 1;
                    spawnAt(12, 13, this.hasFlag(-2147483647), 4096, -10240);
                    this.enterState(0);
                    GameCanvas.needRedraw = true;
                    return;
                }
                break;
            case 23:
                // waitCounter starts at 0, so state 23 lasts 14 updates before returning to idle.
                if (waitCounter > 13) {
                    this.enterState(0);
                    return;
                }
                break;
            case 24:
                // Mask 34 tries slots 1 and 5 in aiMode. Mask 1 tries slot 0 only.
                if (this.tryInteractTarget(aiMode ? 34 : 1)) { return; }
                if (this.hasFlag(1207959552)) {
                    this.enterState(0);
                    return;
                }
                break;
            case 25:
                handleChase();
                return;
            case 26:
                // var 8199 is the travel time that handleChase stored. If handleCollisions changes
                // state first, that state is still replaced by state 28 below.
                if (!this.handleCollisions() && waitCounter <= getVar((short) 8199)) break;
                // target moves into pendingTarget because enterState(28) reads its index and
                // position from pendingTarget.
                pendingTarget = target;
                target = null;
                grabbing = false;
                this.setFlag(1107296256);
                this.enterState(28);
                return;
            case 28:
                handleSpecialMove();
                return;
            case 29:
                handleInteract();
                return;
            case 30:
                if (pendingTarget != null) {
                    this.enterState(28);
                    return;
                }
                if (isBlockedAhead()) {
                    this.enterState(5);
                    // Drops to the last sub-unit of the row four tiles below. For example, y >> 8
                    // = 100 is row 6, (6 + 4) * 16 = 160, and y becomes (160 << 8) - 1.
                    this.y = ((((this.y >> 8) / 16 + 4) * 16) << 8) - 1;
                    return;
                }
                break;
            case 31:
                // checkpoint is polled every update, so clearing it ends the pin on the next
                // update with a fall using animation 24.
                if (checkpoint == null) {
                    this.enterState(5);
                    this.setActionAt(24, (short) 8214, (short) 8221);
                    return;
                }
                this.y = checkpoint.y;
                this.x = checkpoint.x;
                return;
            case 32:
                // target is the kind 30 actor grabbed by tryWallTarget. Once it shows flag
                // -2147483616, the grab ends and the actor returns to idle.
                if (target.hasFlag(-2147483616)) {
                    grabbing = false;
                    target = null;
                    this.enterState(0);
                    return;
                }
                break;
            case 33:
                // Entered from handleCollisions when a vault is possible. A 0x61 press turns it
                // into a state 9 jump with animation 32, and otherwise the actor drops when the
                // animation ends.
                if (GameCanvas.isPressed(0x61)) {
                    this.enterState(9);
                    this.setActionAt(32, (short) 8214, (short) -1);
                    return;
                }
                if (this.hasFlag(1207959552)) {
                    this.enterState(5);
                    this.setActionAt(24, (short) 8214, (short) 8221);
                    return;
                }
                break;
            case 34:
                // Animation 205 is started directly by enterState(34), and its end leads to state
                // 1.
                if (this.hasFlag(1207959552)) {
                    this.enterState(1);
                    return;
                }
                break;
        }
    }

    /**
     * Every state change records the outgoing state in var 0x2003 (8195). It also zeroes
     * waitCounter and cooldown, resets actionFlags to 8 and clears airborne. The old airborne value
     * survives only in wasAirborne, and only case 25 reads it. Cases may call enterState again, which
     * overwrites var 0x2003 with the state entered in between.
     */
    final void enterState(int newState) {
        // Read before the reset below so that case 25 can still choose its animation from it.
        boolean wasAirborne = airborne;
        airborne = false;
        this.setVar((short) 0x2003, this.state);
        this.state = newState;
        waitCounter = 0;
        actionFlags = 8;
        cooldown = 0;
        // Flag 1140850688 is set on every change. Cases 0, 1, 2, 12, 20, 28 and 30 clear it again,
        // and some handlers clear it later.
        this.setFlag(1140850688);
        switch(newState) {
            case 0:
                cameraFraming = 0x30d;
                this.clearFlag(1140850688);
                if (retreating) {
                    this.enterState(1);
                }
                else {
                    // After animation 6, idle uses animation 1. Otherwise it uses 0.
                    this.nextAnim = this.animId == 6 ? 1 : 0;
                }
                // This runs even after the nested enterState(1), so ground alignment stays
                // requested either way.
                actionFlags |= 4;
                break;
            case 1:
                // In aiMode state 1 is not used, and the actor drops back to idle.
                if (aiMode) {
                    this.enterState(0);
                } else {
                    retreating = true;
                    this.clearFlag(1140850688);
                    this.nextAnim = 2;
                    actionFlags |= 4;
                }
                break;
            case 2:
                // Coming from idle animation 1 gives run start 7, otherwise 6. Flag 1073807360 is
                // cleared so that handleRun decides a fresh skid.
                if (retreating) {
                    this.nextAnim = 5;
                } else {
                    this.nextAnim = this.animId == 1 ? 7 : 6;
                }
                this.clearFlag(1140850688);
                this.clearFlag(1073807360);
                actionFlags |= 5;
                cameraFraming = 0x30d;
                break;
            case 3: {
                // A retreating jump becomes a short hop: 202 with the ahead snap when the forward
                // opposite mask is pressed, otherwise 161 with the behind snap. handleJump
                // finishes both.
                if (retreating) {
                    if (GameCanvas.isPressed(getOppositeMask(true))) {
                        actionFlags |= 1;
                        this.nextAnim = 202;
                    } else {
                        actionFlags |= 2;
                        this.nextAnim = 161;
                    }
                    break;
                }
                // var 0x2002 (8194) records the take-off height in whole units. The landing state
                // 21 subtracts it to measure the fall.
                setVar((short) 0x2002, this.y >> 8);
                if (this.hasFlag(1073745920)) {
                    airborne = true;
                    this.clearFlag(1073745920);
                    break;
                }
                // enterState can re-enter through findLedgeColumn. On -2 the new state has already
                // been set, so no animation is chosen here.
                int i = this.findLedgeColumn();
                // -1 means no ledge and -3 means a hook lies within reach ahead. Both give the
                // plain jump animation 9, which in aiMode also opens a combo window for 171.
                if (i == -1 || i == -3) {
                    this.nextAnim = 9;
                    if (aiMode) {
                        this.openComboWindow(171);
                    }
                }
                else if (i >= 0) {
                    // i is the x of the boundary between an empty column and a tile 7 column. x is
                    // placed so that this edge plus offset var 8214 lands on it.
                    this.x = (i - getVar((short) 8214)) << 8;
                    this.nextAnim = 10;
                }
                break;
            }
            case 4:
                // aiMode opens a window for 197 and forces the non-retreating animation 19.
                if (aiMode) {
                    this.openComboWindow(197);
                }
                retreating = aiMode ? false : retreating;
                this.nextAnim = retreating ? 20 : 19;
                cameraFraming = 776;
                break;
            case 5:
                airborne = true;
                // actionFlags 0 turns off every snap and the ground alignment while falling. var
                // 0x2002 stores the foot height (y plus var 8223) for the landing damage check.
                actionFlags = 0;
                this.nextAnim = 24;
                mount = null;
                setVar((short) 0x2002, (this.y >> 8) + getVar((short) 8223));
                cameraFraming = 776;
                break;
            case 6:
                airborne = true;
                actionFlags = 0;
                // Looks at the tile 2 units ahead and two rows below. A tile 7 there selects
                // animation 28, which handleHang lets jump off with 0x61. Otherwise animation 26
                // is used.
                if (this.getTile((((this.x >> 8) + (this.hasFlag(-2147483647) ? -2 : 2)) / 16), (this.y >> 8) / 16 + 2) == 7) {
                    this.nextAnim = 28;
                }
                else {
                    this.nextAnim = 26;
                }
                break;
            case 7:
                cooldown = 15;
                actionFlags = 0;
                // Callers store 29, 30 or 51 in var 8193 first. Animation 30 with no mount snaps x
                // to the nearest ledge edge behind and uses framing 770, and the others use 781.
                this.nextAnim = getVar((short) 8193);
                this.setFlag(1107296256);
                this.setAction(this.nextAnim);
                if (this.nextAnim == 30) {
                    if (mount == null) {
                        this.x = this.findLedgeX(false);
                        actionFlags = 0;
                    }
                    cameraFraming = 770;
                }
                else {
                    cameraFraming = 781;
                }
                break;
            case 8:
                this.nextAnim = getVar((short)8201);
                actionFlags |= 1;
                this.clearFlag(1082130432);
                // Animation 171 removes bit 4 (actionFlags &= -5), so update() does not realign to
                // the ground during it. handleCombo realigns when it ends.
                if (this.nextAnim == 171) { actionFlags &= -5; }
                break;
            case 10:
                airborne = true;
                actionFlags = 0;
                this.nextAnim = 36;
                // cameraFraming 1800 is 0x708: the low byte 8 gives a y offset of 0, and the
                // second byte 7 gives (7 - 8) * 11 = -11 on x.
                cameraFraming = 1800;
                this.clearFlag(1073742336);
                break;
            case 11:
                setVar((short) 0x2002, this.y >> 8);
                airborne = true;
                this.nextAnim = 38;
                mount = null;
                cameraFraming = 2061;
                break;
            case 12: {
                // handleGuard watches flag 1077936128. It is set when the nearest enemy is not
                // kind 2 and is in state 6.
                this.nextAnim = aiMode ? 41 : 40;
                this.clearFlag(1140850688);
                this.clearFlag(1074266112);
                cooldown = 15;
                Actor actorptr;
                if ((actorptr = this.findNearbyEnemy()).kind != 2 && actorptr.state == 6) { this.setFlag(1077936128); }
                break;
            }
            case 13:
                this.nextAnim = 43;
                break;
            case 14:
                cooldown = 15;
                // setAction runs here as well as nextAnim, so animation 44 restarts even if it is
                // already playing.
                this.setAction(44);
                this.nextAnim = 44;
                if (aiMode) {
                    GameCanvas.playSound(0);
                } else {
                    GameCanvas.playSound(1);
                }
                break;
            case 15:
                if (aiMode) {
                    GameCanvas.playSound(19);
                } else {
                    GameCanvas.playSound(17);
                }
                actionFlags |= 5;
                // Outside aiMode the attack starts in the retreating stance. The combo window is
                // opened for the next animation, 85 or 98.
                retreating = !aiMode;
                this.nextAnim = aiMode ? 97 : 84;
                openComboWindow(this.nextAnim + 1);
                break;
            case 16:
                GameCanvas.needRedraw = true;
                actionFlags |= 2;
                cooldown = 15;
                break;
            case 17: {
                GameCanvas.playSound(16);
                actionFlags = 0;
                // depth drops by 10 for the move. handleGrapple restores it from typeDepths when
                // animations 54, 57, 58, 59 and 201 end.
                this.depth -= 10;
                switch(getVar((short)8197)) {
                    case 0:
                        if (opponent.kind == 2) {
                            this.nextAnim = 198;
                        } else {
                            this.nextAnim = 55;
                        }
                        break;
                    case 1:
                        if (opponent.kind == 2) {
                            this.nextAnim = 176;
                        } else {
                            this.nextAnim = 74;
                        }
                        break;
                    case 2:
                        airborne = true;
                        this.nextAnim = 52;
                        this.setAction(this.nextAnim);
                        // Both velocities are a quarter of the gap, so the actor reaches the
                        // opponent after 4 updates, the same waitCounter at which handleGrapple
                        // resolves animation 52.
                        this.vx = (opponent.x - this.x) / 4;
                        this.vy = (opponent.y - this.y + (opponent.getVar((short) 8221) - getVar((short) 8223) << 8)) / 4;
                        break;
                    case 3:
                        this.nextAnim = 60;
                        this.setActionAt(this.nextAnim, (short) -1, (short) 8221);
                        if (this.hasFlag(-2147483647) != opponent.hasFlag(-2147483647)) {
                            this.flipFacing();
                        }
                        break;
                    case 4:
                        this.nextAnim = 59;
                        this.clearFlag(1107296256);
                        break;
                    case 5:
                        opponent.setState(24);
                        target = opponent;
                        grabbing = true;
                        this.nextAnim = 68;
                        // Moving a fifth of the gap per update covers it in 5 updates, and var
                        // 8199 = 5 lets animation 68 know when it has arrived.
                        this.vx = (opponent.x - this.x + (opponent.getVar((short) 8215) << 8)) / 5;
                        this.vy = (opponent.y - this.y) / 5;
                        setVar((short)8199, 5);
                        this.clearFlag(1107296256);
                        this.faceDelta(opponent.x - this.x);
                        break;
                    case 6:
                        this.nextAnim = 61;
                        break;
                }
                break;
            }
            case 18:
                // Flag 1073742336 is cleared because handleSkid sets it when back is held and then
                // turns at update 3.
                this.spawnAt(12, 0, this.hasFlag(-2147483647), 6144, 0);
                this.nextAnim = 63;
                actionFlags |= 4;
                this.clearFlag(1073742336);
                break;
            case 19:
                cameraFraming = 2057;
                airborne = true;
                // collisionResult[0] still holds the x from the isSliding probe that the caller
                // ran just before.
                this.x = GameCanvas.collisionResult[0];
                this.setActionAt(39, (short) 8214, (short) -1);
                break;
            case 20:
                if (!aiMode) { openComboWindow(91); }
                this.clearFlag(1140850688);
                actionFlags |= 2;
                this.nextAnim = 64;
                break;
            case 21: {
                short word1 = getVar((short)8194);
                int footY = this.y >> 8;
                this.clearFlag(1073758208);
                // A fall of under 64 units sets flag 1073758208, which lets handleLand read
                // quick-recovery input. For example, from 100 to 260 is 160 units: 9 + (160 - 128)
                // / 32 = 10 damage. From 100 to 340 is 240 units, which costs 12 and, being over
                // 208, enters state 16.
                if (footY - word1 < 64) {
                    this.setFlag(1073758208);
                }
                else {
                    spawnAt(12, 1, this.hasFlag(-2147483647), 0, 0);
                    this.clearFlag(1073774592);
                    if (footY - word1 > 128) {
                        this.life -= 9 + (footY - word1 - 128) / 32;
                        GameCanvas.needRedraw = true;
                        this.setFlag(1073774592);
                        GameCanvas.hudSprite.setFlag(1073758208);
                    }
                    if (footY - word1 > 208 || this.life <= 0) {
                        this.enterState(16);
                        GameCanvas.playSound(2);
                        this.nextAnim = 66;
                        GameCanvas.hudSprite.setFlag(1073758208);
                        break;
                    }
                }
                // A landing with horizontal speed uses animation 15, which readLandingInput can
                // chain into running. A still landing uses 16.
                this.nextAnim = this.vx != 0 ? 15 : 16;
                cameraFraming = 0x30d;
                break;
            }
            case 22:
                this.nextAnim = 65;
                break;
            case 23:
                this.setAction(0);
                break;
            case 24:
                this.nextAnim = retreating ? 22 : 21;
                break;
            case 25:
                if (wasAirborne) {
                    this.nextAnim = pickWalkFrame();
                }
                else {
                    this.nextAnim = pickRunFrame();
                }
                // Keeps at least 7168 (28 units) between the actor and target horizontally, moving
                // to the side it is already on.
                if (Math.abs(this.x - target.x) < 7168) {
                    this.x = target.x + (this.x <= target.x ? -7168 : 7168);
                }
                this.clearFlag(1107296256);
                break;
            case 26:
                airborne = true;
                // var 8194 records the launch height so that the landing after the swing measures
                // the fall from here.
                setVar((short)8194, this.y >> 8);
                this.clearFlag(1107296256);
                this.nextAnim = pickWalkFrame();
                break;
            case 28:
                airborne = true;
                cameraFraming = 1289;
                targetId = pendingTarget.index;
                this.clearFlag(1140850688);
                this.clearFlag(1073750016);
                // Within 16 units (4096) the swing starts with animation 81, which
                // handleSpecialMove turns into 79 one frame in.
                if (this.gapOf(pendingTarget) < 4096) {
                    this.nextAnim = 81;
                } else {
                    this.nextAnim = 79;
                }
                this.x = pendingTarget.x;
                this.y = pendingTarget.y;
                actionFlags = 0;
                break;
            case 29:
                GameCanvas.playSound(3);
                startInteract(true);
                actionFlags = 0;
                break;
            case 30:
                cameraFraming = 770;
                this.nextAnim = 95;
                this.clearFlag(1140850688);
                break;
            case 31:
                actionFlags = 0;
                // Only y is set here. State 31 copies both coordinates on every update after this.
                this.y = checkpoint.y;
                this.nextAnim = 27;
                break;
            case 32:
                this.nextAnim = 96;
                break;
            case 33:
                this.setActionAt(192, (short) 8214, (short) -1);
                break;
            case 34:
                this.nextAnim = 205;
                this.setAction(this.nextAnim);
                break;
        }
    }

    /**
     * Nothing moves while sequenceIndex is 0 or more.
     */
    final void update() {
        // The checks below run in order: timers first, then the state handler, then the physics.
        if (GameCanvas.sequenceIndex >= 0) {
            return;
        }
        if (this.kind == 19) {
            super.update();
            return;
        }
        if (cooldown > 0) {
            cooldown -= 1;
        }
        // comboWindow stops at 0 when it runs out. It only reaches -1 when the press lands inside
        // the window.
        if (comboWindow > 0) {
            comboWindow -= 1;
            if (GameCanvas.isPressed(0x4000)) {
                comboWindow = -1;
                this.setFlag(1082130432);
            }
        }
        // The mirrored flag is captured before the handler so that the test after it can detect a
        // turn.
        boolean wasMirrored = this.hasFlag(-2147483647);
        // Handlers only assign nextAnim when they want a change, so it defaults to the current
        // animation.
        this.nextAnim = this.animId;
        // Key 1024 switches slow motion off, or on at a cost of 8 ammo when at least 8 are left.
        // For example, ammo 24 allows three activations.
        if (GameCanvas.isPressed(1024)) {
            if (GameCanvas.slowMotion) {
                GameCanvas.setSlowMotion(false);
            }
            else if (ammo >= 8) {
                ammo -= 8;
                GameCanvas.setSlowMotion(true);
            }
        }
        if (mount != null) {
            this.y = mount.y;
            this.x += mount.getVar((short)8195);
        }
        this.updateState();
        // With flag 1074003968 clear, a turn alone restarts the animation. With it set, setAction
        // runs when the facing did not change. handleSpecialMove sets and clears this flag around
        // its restart of animation 79.
        if (this.nextAnim != this.animId || (wasMirrored ^ this.hasFlag(-2147483647)) != this.hasFlag(1074003968)) {
            this.setAction(this.nextAnim);
        }
        // actionFlags bit 1 snaps x on a wall, bit 8 pushes away from a neighbour and bit 2 snaps
        // when blocked behind. When any of these moves x, vx is not applied this update.
        boolean optionA = false;
        if ((actionFlags & 1) != 0 && this.isBlockedAhead()) {
            optionA = true;
            this.x = GameCanvas.collisionResult[0];
            actionFlags &= -2;
        }
        Actor actorptr;
        if ((actionFlags & 8) != 0) {
            if ((actorptr = this.findNeighbor(this.vx >> 8)) != null) {
                optionA = true;
                this.x = this.getSideOffset(actorptr);
            }
        }
        if ((actionFlags & 2) != 0 && this.isBlockedBehind()) {
            optionA = true;
            this.x = GameCanvas.collisionResult[0];
            actionFlags &= -3;
        }
        // alignToGround can call enterState, which resets actionFlags and may pick a new animation
        // in the middle of this update.
        if ((actionFlags & 4) != 0) { this.alignToGround(); }
        // In state 29 with slow motion, each step moves by a third, using integer division. For
        // example, vx 512 moves 170 sub-units.
        if (this.state == 29 && GameCanvas.slowMotion) {
            if (!optionA) { this.x += this.vx / 3; }
            this.vx += this.ax / 3;
            this.y += this.vy / 3;
            this.vy += this.ay / 3;
        }
        else {
            if (!optionA) { this.x += this.vx; }
            this.vx += this.ax;
            this.y += this.vy;
            this.vy += this.ay;
        }
        this.updateCamera();
        // The per-update neighbour and target links are cleared after use.
        leftPeer = null;
        rightPeer = null;
        hitTarget = null;
        pendingTarget = null;
    }

    /**
     * cameraOverride, when positive, replaces cameraFraming for one update only and is reset to 0 at the
     * end. If bit 33554432 is set, the y offset follows cameraTargetY. Otherwise it is (low byte -
     * 8) * 11, so cameraFraming 0x30d gives (13 - 8) * 11 = 55.
     */
    final void updateCamera() {
        int i;
        if (cameraOverride > 0) {
            i = cameraOverride;
        } else {
            i = cameraFraming;
        }
        int offX;
        int offY = (i & 33554432) != 0 ? (this.y >> 8) - GameCanvas.cameraTargetY : ((i & 0xff) - 8) * 11;
        Actor actorptr;
        // The enemy must be in line of sight. The facing is flipped and restored to look for a
        // second enemy on the other side.
        if ((actorptr = this.findNearbyEnemy()) != null && cameraOverride == 0 && GameCanvas.lineClear(this.x >> 8, this.y >> 8, actorptr.x >> 8, actorptr.y >> 8)) {
            this.flipFacing();
            Actor actorptr2 = this.findNearbyEnemy();
            this.flipFacing();
            if (actorptr2 != null && actorptr2 != actorptr && GameCanvas.lineClear(this.x >> 8, this.y >> 8, actorptr2.x >> 8, actorptr2.y >> 8)) {
                offX = this.x >> 8;
            }
            else {
                // Midpoint in whole units: (x1 + x2) >> 9 halves the sum and drops the 8 fraction
                // bits. For example, 25600 and 51200 give 150.
                offX = actorptr.x + this.x >> 9;
            }
            GameCanvas.setCameraTarget(offX, (this.y >> 8) - offY);
        }
        else {
            // If bit 16777216 is set, the x offset follows cameraTargetX. Otherwise it is (second
            // byte - 8) * 11, so 0x30d gives (3 - 8) * 11 = -55, negated when mirrored and no
            // cameraOverride is in use.
            offX = (i & 16777216) != 0 ? (this.x >> 8) - GameCanvas.cameraTargetX : ((i & 0xff00) - 2048 >> 8) * 11;
            if (cameraOverride == 0 && this.hasFlag(-2147483647)) {
                offX = -offX;
            }
            GameCanvas.setCameraTarget((this.x >> 8) - offX, (this.y >> 8) - offY);
        }
        cameraOverride = 0;
    }

    /**
     * Idle: one input is acted on per update, with the combo flag and interact targets checked
     * before movement keys.
     */
    final void handleIdle() {
        // In aiMode, after more than 10 updates on animation 0, the idle switches to animation 3.
        if (aiMode && this.animId == 0 && waitCounter > 10) {
            this.nextAnim = 3;
        }
        // Set by update() when 0x4000 arrives inside the combo window. State 8 then plays the
        // animation stored in var 8201.
        if (this.hasFlag(1082130432)) {
            this.enterState(8);
            return;
        }
        if (this.tryInteractTarget(aiMode ? 34 : 1)) { return; }
        // Front edge without a back edge (bit 2 set, bit 1 clear): the actor snaps to the edge
        // from var 8202, turns and hangs with animation 30. Otherwise it crouches in state 4.
        if (GameCanvas.isPressed(2)) {
            int i;
            if (((i = readDirectionBits()) & 1) == 0 && (i & 2) != 0) {
                this.x = getVar((short)8202) << 8;
                this.flipFacing();
                setVar((short) 0x2001, 30);
                this.enterState(7);
            }
            else {
                this.enterState(4);
            }
            return;
        }
        // The double tap returns even when canJumpOver fails, so it is not also taken as a run
        // press.
        if (!aiMode && GameCanvas.isDoubleTapped(getSideMask(true))) {
            if (this.canJumpOver()) { this.enterState(11); }
            return;
        }
        if (GameCanvas.isPressed(getSideMask(true)) || GameCanvas.isHeld(getSideMask(true))) {
            this.enterState(2);
            return;
        }
        // Back turns in place and sets the ahead snap bit for this update.
        if (GameCanvas.isPressed(getSideMask(false))) {
            this.flipFacing();
            actionFlags |= 1;
        }
        else if (GameCanvas.isPressed(1 | getOppositeMask(true))) {
            if (this.isSliding()) {
                this.enterState(19);
            }
            else {
                this.enterState(3);
            }
        }
        else if (GameCanvas.isPressed(getOppositeMask(false))) {
            this.flipFacing();
            this.enterState(3);
        }
        else {
            // In aiMode, 0x4000 first tries a wall grab or rope through tryWallTarget, and only
            // attacks if that fails.
            if (GameCanvas.isPressed(0x4000)) {
                if (aiMode && tryWallTarget()) { return; }
                this.enterState(15);
                return;
            }
            if (!aiMode && GameCanvas.isPressed(2048) && shots > 0) { this.enterState(22); }
        }
    }

    /**
     * State 1. With a nearby enemy most moves switch at once through enterState. Without one they
     * go through queueState, which plays the state 13 transition while retreating.
     */
    final void handleWalk() {
        if (this.hasFlag(1082130432)) {
            this.enterState(8);
            return;
        }
        Actor actorptr = this.findNearbyEnemy();
        boolean hadEnemy = actorptr != null;
        if (this.tryInteractTarget(1)) { return; }
        if (GameCanvas.isDoubleTapped(getSideMask(true)) && this.canJumpOver()) {
            this.queueState(11);
        }
        else if (GameCanvas.isPressed(getSideMask(true)) || GameCanvas.isHeld(getSideMask(true))) {
            if (hadEnemy) {
                this.enterState(2);
            }
            else {
                this.queueState(2);
            }
        }
        else if (GameCanvas.isPressed(getOppositeMask(false)) || GameCanvas.isDoubleTapped(getSideMask(false))) {
            if (!hadEnemy) {
                this.flipFacing();
                this.queueState(3);
            }
            else {
                this.enterState(3);
            }
        }
        else if (GameCanvas.isPressed(getSideMask(false))) {
            if (hadEnemy && !this.isBlockedBehind()) {
                // Turns toward an enemy of kind 1 or 2 that sits on the side away from the one
                // handleAimAttack treats as the front, so the following state 20 faces it.
                if ((actorptr.kind == 1 || actorptr.kind == 2) && (actorptr == leftPeer && !this.hasFlag(-2147483647) || actorptr == rightPeer && this.hasFlag(-2147483647))) {
                    this.flipFacing();
                }
                this.enterState(20);
            }
            else {
                this.flipFacing();
                this.queueState(2);
            }
        }
        else if (GameCanvas.isDoubleTapped(getSideMask(false))) {
            this.enterState(3);
        }
        else if (GameCanvas.isPressed(1) || GameCanvas.isHeld(1)) {
            if (hadEnemy) {
                this.enterState(12);
            }
            else {
                this.queueState(3);
            }
        }
        else {
            // This branch does not return, so a press of 0x4000 or 2 in the same update can
            // replace the state just entered.
            if (GameCanvas.isPressed(getOppositeMask(true))) {
                if (!hadEnemy) {
                    this.queueState(3);
                }
                else {
                    this.enterState(3);
                }
            }
            if (GameCanvas.isPressed(0x4000)) {
                this.enterState(15);
                return;
            }
            if (GameCanvas.isPressed(2)) {
                int i;
                if (((i = readDirectionBits()) & 1) == 0 && (i & 2) != 0) {
                    this.x = getVar((short)8202) << 8;
                    this.flipFacing();
                    this.setVar((short) 0x2001, 30);
                    retreating = false;
                    this.enterState(7);
                }
                else {
                    this.enterState(4);
                }
            }
            // Key 16 leaves the stance through queueState(0).
            if (GameCanvas.isPressed(16)) {
                this.queueState(0);
                return;
            }
            if (!aiMode && GameCanvas.isPressed(2048) && shots > 0) { this.enterState(22); }
        }
    }

    /**
     * While retreating, the wanted state is parked in var 0x2000 (8192) and state 13 plays
     * animation 43. State 13 resumes the parked state when the animation ends.
     */
    final void queueState(int id) {
        if (retreating) {
            this.setVar((short) 0x2000, id);
            this.enterState(13);
        }
        else {
            retreating = false;
            this.enterState(id);
        }
    }

    /**
     * cooldown is held at 15 on every update, so interact's guard rule stays active for as long as
     * the actor guards.
     */
    final void handleGuard() {
        cooldown = 15;
        if (this.animId == 40) {
            // Holding 1 keeps animation 40 up, and so does flag 1077936128 without it. The flag is
            // dropped once no enemy nearby is in state 6.
            if (!this.hasFlag(1077936128) && !GameCanvas.isHeld(1)) { this.enterState(0); }
            Actor actorptr;
            if ((actorptr = this.findNearbyEnemy()) == null || actorptr.state != 6) { this.clearFlag(1077936128); }
        }
        else if (this.animId == 42) {
            if (this.hasFlag(1207959552)) {
                if (this.hasFlag(1077936128)) {
                    this.nextAnim = 93;
                } else {
                    this.enterState(1);
                }
                this.clearFlag(1077936128);
            }
        }
        else if (this.animId == 93) {
            tryAttackHit(-1);
            if (this.hasFlag(1207959552)) { this.enterState(1); }
        }
        else if (this.hasFlag(1207959552)) { this.enterState(1); }
    }

    /**
     * var 8200 tracks the prompt: 0 waits for a key, 1 means the right key was pressed, -1 a wrong
     * key, -2 the final step and -3 finished. Each decision is made when the animation ends.
     */
    final void handleInteract() {
        if (getVar((short)8200) >= 0 && GameCanvas.anyKeyPressed()) {
            marker.clearFlag(1073742080);
            // var 8196 holds the key chosen by startInteract. For animations 89, 102, 159 and 182
            // a correct press also ends slow motion.
            if (GameCanvas.isPressed(getVar((short)8196))) {
                this.setVar((short)8200, 1);
                if (this.animId == 89 || this.animId == 102 || this.animId == 159 || this.animId == 182) { GameCanvas.setSlowMotion(false); }
            }
            else {
                this.setVar((short)8200, -1);
            }
        }
        if (this.hasFlag(1207959552)) {
            short word1;
            // -2 completes the sequence with finishInteract(false). 1 prompts again and steps to
            // the next animation. 0 or -1 calls finishInteract(true), which deals 4 damage to this
            // actor from the opponent.
            if ((word1 = getVar((short)8200)) == -2) {
                this.finishInteract(false);
                GameCanvas.playSound(13);
            }
            else if (word1 == 1) {
                this.startInteract(false);
                advanceInteract();
            }
            else {
                this.finishInteract(true);
            }
        }
        else {
            // Per-frame contact adjustments: certain frames pin this actor or the opponent beside
            // the other, or stop movement.
            if (this.animId == 157 && this.frame == 2) { this.x = this.getSideOffset(opponent); }
            if (this.animId == 158 && this.frame == 5) { this.vx = 0; }
            if (this.animId == 160 && this.frame == 5) { this.vx = 0; }
            if (this.animId == 180 && this.frame == 3) {
                // The gap is covered in 8 updates, and the opponent moves toward this actor at the
                // same speed.
                this.vx = (this.gapOf(opponent) << 8) / 8;
                if (opponent.x < this.x) {
                    this.vx = -this.vx;
                }
                opponent.vx = -this.vx;
                grabbing = true;
                target = opponent;
            }
            if (this.animId == 181 || this.animId == 182) { opponent.x = opponent.getSideOffset(this); }
            if (this.animId == 183) { this.x = this.getSideOffset(opponent); }
        }
    }

    /**
     * With flag true, the opponent gets flag 1073745920 and this actor takes 4 damage from it.
     * With false, the actor goes to state 1, after a half-width shift on animation 183. Both paths
     * release opponent, target and slow motion.
     */
    final void finishInteract(boolean flag) {
        if (flag) {
            opponent.setFlag(1073745920);
        }
        else {
            if (this.animId == 183) {
                this.x += (getVar((short)8214) + getVar((short)8215) << 8) / 2;
            }
            GameCanvas.playSound(13);
        }
        GameCanvas.setScreen(10);
        if (flag) {
            this.interact(opponent, 4);
        } else {
            this.enterState(1);
        }
        opponent = null;
        grabbing = false;
        target = null;
        // -3 stops handleInteract from reading keys until startInteract sets 0 again.
        this.setVar((short)8200, -3);
        marker.clearFlag(1073742080);
        GameCanvas.setSlowMotion(false);
    }

    /**
     * With flag true (entering state 29) the key is fixed to 16384 and screen 15 is set. Later
     * prompts pick randomly between the forward side mask, with marker action 13 or 2 by facing,
     * and 16384, with action 6.
     */
    final void startInteract(boolean flag) {
        if (flag) {
            GameCanvas.setScreen(15);
        } else {
            marker.setFlag(1073742080);
        }
        marker.x = this.x;
        // The marker sits 64 units (16384 >> 8) above the actor.
        marker.y = this.y - 16384;
        int i = flag ? 1 : GameCanvas.randomRange(0, 1);
        marker.setAction(i == 0 ? (this.hasFlag(-2147483647) ? 13 : 2) : 6);
        this.setVar((short) 0x2004, i == 0 ? getSideMask(true) : 16384);
        this.setVar((short)8200, 0);
    }

    /**
     * Steps to the next animation number and applies its movement. Animations 90, 103, 160 and 183
     * are final steps and set var 8200 to -2.
     */
    final void advanceInteract() {
        waitCounter = 0;
        this.nextAnim += 1;
        if (this.nextAnim == 159) {
            this.flipFacing();
        }
        this.setAction(this.nextAnim);
        if (this.animId == 90) {
            // The actor closes an eighth of the gap per update. Animation 160 closes a quarter,
            // and 158 a fifth, allowing for both side offsets.
            this.vx = opponent.x - this.x >> 3;
        }
        else if (this.animId == 158) {
            this.vx = ((opponent.x + (opponent.getVar((short)8215) << 8) - this.x) - (getVar((short)8215) << 8)) / 5;
        }
        else if (this.animId == 159) {
            opponent.flipFacing();
        }
        else if (this.animId == 160) {
            this.vx = opponent.x - this.x - (getVar((short)8215) << 8) >> 2;
        }
        else if (this.animId == 101) {
            grabbing = true;
            target = opponent;
            opponent.vx = this.x + (getVar((short)8214) << 8) - opponent.x - (opponent.getVar((short)8214) << 8) >> 2;
        }
        else if (this.animId == 102) {
            opponent.vx = 0;
            opponent.x = opponent.getSideOffset(this);
            target = null;
            grabbing = false;
        }
        else if (this.animId == 181) {
            target = null;
            grabbing = false;
            this.x = this.getSideOffset(opponent);
        }
        else if (this.animId == 182) {
            opponent.flipFacing();
            this.x = this.getSideOffset(opponent);
        }
        else if (this.animId == 183) {
            this.x = this.getSideOffset(opponent);
        }
        if (this.nextAnim == 90 || this.nextAnim == 103 || this.nextAnim == 160 || this.nextAnim == 183) {
            this.setVar((short)8200, -2);
            marker.clearFlag(1073742080);
        }
    }

    /**
     * State 2. Snap bits 1 and 4 are set on every update, and interact targets and sliding are
     * checked before running continues.
     */
    final void handleRun() {
        actionFlags |= 5;
        if (this.tryInteractTarget(aiMode ? 34 : 1)) { return; }
        if (this.isSliding() && GameCanvas.isHeld(getSideMask(true))) {
            this.enterState(19);
            return;
        }
        // Start animations 6 and 7 either begin the loop animation 4 when forward is still held at
        // their end, or return to idle.
        if (this.animId == 6 || this.animId == 7) {
            if (GameCanvas.isDoubleTapped(getSideMask(true)) && !aiMode && this.canJumpOver()) {
                this.enterState(11);
            } else if (this.hasFlag(1207959552)) {
                if (!GameCanvas.isHeld(getSideMask(true))) {
                    this.enterState(0);
                } else {
                    this.nextAnim = 4;
                }
            }
        }
        else {
            // Flag 1073807360 is set once an animation ends while not retreating. Releasing then
            // leads to state 18 instead of 0. enterState(2) clears it on entry.
            if (this.hasFlag(1207959552) && !retreating) { this.setFlag(1073807360); }
            if (!GameCanvas.isHeld(getSideMask(true))) {
                if (!retreating && this.hasFlag(1073807360)) {
                    this.enterState(18);
                }
                else {
                    this.enterState(0);
                }
            }
        }
    }

    /**
     * State 10: hub animation 36 reads input, 34 and 37 move up and down, and 35 turns.
     */
    final void handleRoll() {
        switch(this.animId) {
            case 34:
                if (this.hasFlag(1207959552) && !GameCanvas.isHeld(1)) {
                    this.nextAnim = 36;
                }
                else if (this.isBlockedAbove()) {
                    this.y = GameCanvas.collisionResult[1];
                    this.vy = 0;
                    int i;
                    // i is the row above the current one. A tile 7 there at the current column,
                    // with empty tiles ahead at rows i and i - 1 and above at i - 1, lets the
                    // actor climb. For example, y >> 8 = 80 gives i = 4, and y becomes (4 * 16 -
                    // 1) << 8, the bottom of row 3.
                    if ((i = ((this.y >> 8) / 16 - 1)) >= 1) {
                        int j = (this.x >> 8) / 16;
                        boolean facing = this.hasFlag(-2147483647);
                        int i1 = j + (facing ? 1 : -1);
                        if (this.getTile(j, i) == 7 && this.getTile(i1, i) == 0 && this.getTile(j, i - 1) == 0 && this.getTile(i1, i - 1) == 0) {
                            this.y = ((i * 16) - 1) << 8;
                            this.x = (facing ? i1 : j) * 16 << 8;
                            this.setVar((short) 0x2001, 29);
                            this.enterState(7);
                        }
                    }
                }
                break;
            case 35:
                if (this.hasFlag(1207959552)) {
                    this.flipFacing();
                    this.nextAnim = 36;
                }
                break;
            case 36:
                if (this.tryInteractTarget(8)) { return; }
                if (GameCanvas.isPressed(12)) {
                    this.nextAnim = 35;
                }
                else if (GameCanvas.isPressed(getOppositeMask(false)) || this.hasFlag(1073742336)) {
                    this.clearFlag(1073742336);
                    this.flipFacing();
                    this.setFlag(1073745920);
                    this.enterState(3);
                    this.nextAnim = 14;
                    this.y += getVar((short)8223) << 8;
                    this.x += getVar((short)8215) << 8;
                }
                else if (GameCanvas.isPressed(getOppositeMask(true))) {
                    this.nextAnim = 35;
                    this.setFlag(1073742336);
                }
                else if (GameCanvas.isPressed(1)) {
                    cameraFraming = 1805;
                    this.nextAnim = 34;
                    this.clearFlag(1140850688);
                }
                else if (GameCanvas.isPressed(2)) {
                    if (this.checkLedge()) { return; }
                    cameraFraming = 1794;
                    this.nextAnim = 37;
                    this.clearFlag(1140850688);
                }
                break;
            case 37:
                if (!this.checkLedge() && !GameCanvas.isHeld(2)) {
                    this.nextAnim = 36;
                }
                break;
        }
    }

    /**
     * Returns true, after starting a fall to four rows lower, when the tile just below is not type
     * 2.
     */
    final boolean checkLedge() {
        if (this.getTile((this.x >> 8) / 16, (this.y >> 8) / 16 + 1) != 2) {
            cameraFraming = 781;
            this.enterState(5);
            this.y = ((((this.y >> 8) / 16 + 4) * 16) << 8) - 1;
            return true;
        }
        return false;
    }

    /**
     * State 19. The first match wins: checkpoint, a 0x61 jump, a hang point, then blocked above or
     * the end of the animation.
     */
    final void handleDash() {
        if (checkpoint != null) {
            this.enterState(31);
        }
        else if (GameCanvas.isPressed(0x61)) {
            this.enterState(9);
            this.nextAnim = 32;
        }
        else if ((GameCanvas.moveCollider(33559041) & 0x40000) == 262144) {
            this.x = GameCanvas.collisionResult[0];
            this.y = GameCanvas.collisionResult[1];
            this.enterState(6);
            cameraFraming = 781;
        }
        else if (this.isBlockedAbove() || this.hasFlag(1207959552)) {
            this.setFlag(1073742848);
            this.enterState(5);
            this.setActionAt(24, (short) 8214, (short) -1);
        }
    }

    /**
     * State 11. var 8198 copies the count so that a slot 4 move can resume the fall at the same
     * frame.
     */
    final void handleFall() {
        if (pendingTarget != null) {
            this.enterState(28);
            return;
        }
        setVar((short)8198, waitCounter);
        if (tryLedgeStep()) { return; }
        // Mask 0x10 is slot 4 only. It is offered for the first 9 updates, and after that the
        // marker flag is cleared.
        if (waitCounter < 10 && this.tryInteractTarget(0x10)) { return; }
        if (waitCounter >= 10) { marker.clearFlag(1073742080); }
        this.tryGrab();
        if (this.hasFlag(1207959552)) {
            this.clearFlag(1107296256);
            this.enterState(5);
        }
    }

    /**
     * Checks in order, and the first one that applies changes state and returns true. If
     * canJumpOver fails the actor starts a plain fall.
     */
    final boolean tryGrab() {
        GameCanvas.moveCollider(67243583);
        if (!this.canJumpOver()) {
            this.enterState(5);
        }
        else if ((GameCanvas.moveCollider(67109376) & 0x100000) == 1048576) {
            this.x = GameCanvas.collisionResult[0];
            this.y = GameCanvas.collisionResult[1];
            this.enterState(30);
        }
        else if (this.isBlockedAbove()) {
            this.enterState(5);
            this.y = GameCanvas.collisionResult[1];
        }
        else if (this.isBlockedAhead()) {
            this.enterState(5);
            this.x = GameCanvas.collisionResult[0];
        }
        else if (this.isOnGround()) {
            this.enterState(21);
            this.y = GameCanvas.collisionResult[1];
            this.setActionAt(this.nextAnim, (short) -1, (short)8223);
        }
        else {
            return false;
        }
        return true;
    }

    final void handleAimAttack() {
        // The front neighbour is leftPeer when mirrored and rightPeer otherwise. A landed hit sets
        // flag 1074266112, which the combo decision below requires.
        Actor actorptr = this.hasFlag(-2147483647) ? leftPeer : rightPeer;
        actionFlags |= 1;
        if (tryAttackHit(-1)) { this.setFlag(1074266112); }
        if (!aiMode && actorptr != null) {
            // Outside aiMode a front actor on animation 188, or on 147 before frame 5, interrupts
            // the attack with state 34.
            if (actorptr.animId == 188 || actorptr.animId == 147 && actorptr.frame < 5) {
                this.enterState(34);
                return;
            }
            if (GameCanvas.isPressed(1)) {
                this.enterState(12);
                return;
            }
            if (GameCanvas.isPressed(getOppositeMask(false)) || GameCanvas.isDoubleTapped(getSideMask(false))) {
                this.enterState(3);
                return;
            }
        }
        // Outside aiMode the combo is decided when the animation ends, in aiMode at update 4. It
        // needs the combo press flag, a landed hit and a living front actor.
        if ((!aiMode && this.hasFlag(1207959552)) || (aiMode && waitCounter == 4)) {
            if (this.hasFlag(1082130432) && this.hasFlag(1074266112) && actorptr != null && actorptr.life > 0) {
                if (this.animId == 84 || this.animId == 97) {
                    this.nextAnim = this.animId + 1;
                    openComboWindow(this.nextAnim);
                }
                else if (actorptr.life > 20) {
                    this.nextAnim = this.animId + 1;
                    if (this.nextAnim == 86) { actorptr.setFlag(1073872896); }
                }
                else {
                    if (actorptr.kind == 1 || actorptr.kind == 2) {
                        int i;
                        if (!aiMode) {
                            if (actorptr.kind == 2) {
                                i = 163;
                                this.nextAnim = 157;
                            } else {
                                this.nextAnim = 87;
                                i = 113;
                            }
                        }
                        else if (actorptr.kind == 2) {
                            i = 184;
                            this.nextAnim = 180;
                        } else {
                            i = 136;
                            this.nextAnim = 100;
                        }
                        if (i >= 0) {
                            opponent = actorptr;
                            opponent.clearFlag(1073742080);
                            opponent.setVar((short) 0x2004, i);
                            opponent.setState(12);
                            this.enterState(29);
                        }
                    }
                }
            } else if (this.hasFlag(1207959552)) {
                this.enterState(1);
                GameCanvas.resetInput();
            }
            this.clearFlag(1074266112);
            this.clearFlag(1082130432);
        } else if (this.hasFlag(1207959552)) {
            this.enterState(1);
        }
    }

    /**
     * A negative damage is replaced by a random value from randomRange(2, 9). leftPeer is tried
     * before rightPeer, and the first overlap's interact result is returned.
     */
    final boolean tryAttackHit(int i) {
        if (i < 0) { i = GameCanvas.randomRange(2, 9); }
        // Uses this actor's box 2 against each neighbour's box 1.
        this.getCorners(2, this.bufA);
        if (leftPeer != null) {
            leftPeer.getCorners(1, Actor.bufB);
            if (GameCanvas.rectsOverlap(this.bufA, Actor.bufB)) {
                return leftPeer.interact(this, i);
            }
        }
        if (rightPeer != null) {
            rightPeer.getCorners(1, Actor.bufB);
            if (GameCanvas.rectsOverlap(this.bufA, Actor.bufB)) {
                return rightPeer.interact(this, i);
            }
        }
        return false;
    }

    /**
     * State 21. Animations 15 and 16 come from enterState(21), and 50 is the extra animation after
     * a damaging fall.
     */
    final void handleLand() {
        if (this.animId == 15 || this.animId == 16) {
            if (this.hasFlag(1073758208)) {
                // Only updates 0 to 3 of the landing collect input. At update 3 the flags set by
                // readLandingInput pick state 18, 2 or 0.
                if (waitCounter <= 3) { this.readLandingInput(); }
                if (waitCounter == 3) {
                    if (this.hasFlag(1073750016)) {
                        this.clearFlag(1073750016);
                        if (this.hasFlag(1073742336)) {
                            this.enterState(18);
                        }
                        else {
                            this.enterState(2);
                        }
                    }
                    else {
                        this.enterState(0);
                    }
                    return;
                }
            }
            if (this.hasFlag(1207959552)) {
                // Flag 1073774592 was set by enterState(21) for falls over 128 units, so those
                // landings play 50 and then state 24.
                if (this.hasFlag(1073774592)) {
                    this.nextAnim = 50;
                    return;
                }
                this.enterState(0);
            }
        }
        else if (this.animId == 50) {
            if (this.hasFlag(1207959552)) {
                this.enterState(24);
            }
        }
    }

    /**
     * State 28. The count wraps 0 to 9, so the checks at 4 and 6 repeat every 10 updates while
     * animation 79 lasts.
     */
    final void handleSpecialMove() {
        waitCounter %= 10;
        switch (this.animId) {
            case 79:
                tryAttackHit(99);
                this.clearFlag(1074003968);
                // A 0x61 press sets flag 1073872896. At count 4 it launches animation 80 with a 16
                // unit shift toward the facing side.
                if (GameCanvas.isPressed(0x61)) {
                    this.setFlag(1073872896);
                }
                if (waitCounter == 4) {
                    if (this.hasFlag(1073872896)) {
                        this.clearFlag(1140850688);
                        this.nextAnim = 80;
                        this.x += (this.hasFlag(-2147483647) ? -16 : 16) << 8;
                        this.setFlag(1073742848);
                    }
                    this.clearFlag(1073872896);
                }
                if (GameCanvas.isPressed(12)) {
                    this.setFlag(1073750016);
                }
                // At count 6, a request stored as flag 1073750016 turns the actor around, restarts
                // animation 79 and calls advanceFrame six times.
                if (waitCounter == 6) {
                    if (this.hasFlag(1073750016)) {
                        this.flipFacing();
                        this.setAction(79);
                        for (int i = 0; i < 6; i++) {
                            this.advanceFrame();
                        }
                        this.setFlag(1074003968);
                    }
                    this.clearFlag(1073750016);
                }
                if (GameCanvas.isPressed(2)) {
                    this.enterState(5);
                    this.setAction(24);
                    // Dropping leaves the hold with a downward shift of 16 minus var 8221 units.
                    this.y += 16 - getVar((short) 8221) << 8;
                    return;
                }
                break;
            case 80:
                if (!this.handleCollisions() && aiMode && GameCanvas.isPressed(0x4000)) {
                    this.tryCastRope(null);
                }
                if (this.hasFlag(1207959552)) {
                    this.enterState(5);
                    actionFlags |= 1;
                    this.nextAnim = 25;
                    this.setActionAt(this.nextAnim, (short) 8214, (short) -1);
                    return;
                }
                break;
            // Animation 81 becomes 79, advanced one frame with the count set to 1, and deals 99
            // damage through tryAttackHit on the way.
            case 81:
                tryAttackHit(99);
                this.nextAnim = 79;
                this.setAction(this.nextAnim);
                this.advanceFrame();
                waitCounter = 1;
                break;
        }
    }

    /**
     * State 3. Animations 9 and 10 are take-offs, 11 to 14 are in the air, and 161 and 202 are
     * retreating hops.
     */
    final void handleJump() {
        switch (this.animId) {
            case 9:
                if (this.hasFlag(1082130432)) {
                    this.enterState(8);
                    return;
                }
                // falls through
            case 10:
                // The double tap includes key 1 with the forward opposite mask. Step-up and hang
                // checks follow in that order.
                if (!aiMode && GameCanvas.isDoubleTapped(1 | getOppositeMask(true)) && this.canJumpOver()) {
                    this.enterState(11);
                    return;
                }
                if (this.tryStepUp()) {
                    return;
                }
                if ((GameCanvas.moveCollider(33559041) & 0x40000) == 262144) {
                    this.x = GameCanvas.collisionResult[0];
                    this.y = GameCanvas.collisionResult[1];
                    this.enterState(6);
                    return;
                }
                // At the end of the take-off, actionFlags bit 1 and airborne are turned on and
                // mount is dropped, which starts the airborne phase.
                if (this.hasFlag(1207959552)) {
                    this.clearFlag(1073742848);
                    this.nextAnim = this.animId == 9 ? 11 : 12;
                    actionFlags |= 1;
                    airborne = true;
                    mount = null;
                    return;
                }
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                if (tryLatch()) {
                    return;
                }
                if (handleCollisions()) {
                    return;
                }
                break;
            case 161:
            case 202:
                if (this.animId == 161) {
                    actionFlags |= 2;
                } else {
                    actionFlags |= 1;
                }
                // A hop ending on the ground returns to state 1. Otherwise retreating is cleared
                // and the actor falls.
                if (this.hasFlag(1207959552)) {
                    if (this.isOnGround()) {
                        this.enterState(1);
                        return;
                    }
                    retreating = false;
                    this.enterState(5);
                    this.setActionAt(24, (short) 8214, (short) -1);
                }
                break;
        }
    }

    /**
     * Looks four rows above the feet. It returns the pixel x of the boundary between an empty
     * column and a tile 7 column, -2 after it has changed state itself, -3 when a hook is
     * reachable ahead, or -1. For example, unmirrored at column 5 with column 4 empty and column 5
     * solid, it returns 80.
     */
    final int findLedgeColumn() {
        boolean mirrored = this.hasFlag(-2147483647);
        int col = (getVar((short) 8214) + (this.x >> 8)) / 16;
        int row = (getVar((short) 8223) + (this.y >> 8)) / 16;
        int ahead = col + (mirrored ? -1 : 1);
        int behind = col + (mirrored ? 1 : -1);
        byte tileBehind = this.getTile(behind, row - 4);
        byte tileHere = this.getTile(col, row - 4);
        byte tileAhead = this.getTile(ahead, row - 4);
        if (tileBehind == 0 && tileHere == 7) {
            if (mirrored) {
                return behind * 16;
            }
            return col * 16;
        }
        if (tileHere == 0 && tileAhead == 7) {
            if (mirrored) {
                return col * 16;
            }
            return ahead * 16;
        }
        if (tryLedgeStep()) {
            return -2;
        }
        Actor hook;
        // A hook within 32 units across and 96 up or down is taken at once through state 28. One
        // on the side matching the mirrored flag within 80 on both axes returns -3.
        if ((hook = this.findNearest(25, 0, 176, 0, -1)) != null) {
            int dx = Math.abs(hook.x - this.x);
            int dy = Math.abs(hook.y - this.y);
            if (dx < 8192 && dy < 24576) {
                pendingTarget = hook;
                mount = null;
                this.enterState(28);
                return -2;
            }
            if (this.hasFlag(-2147483647) == hook.x < this.x && dx < 20480 && dy < 20480) {
                return -3;
            }
        }
        return -1;
    }

    /**
     * State 18, animations 63, 62 and 82.
     */
    final void handleSkid() {
        actionFlags |= 1;
        if (this.tryInteractTarget(aiMode ? 34 : 1)) {
            return;
        }
        if (this.animId == 63) {
            int bits;
            // A front edge without a wall (bit 2 set, bit 4 clear) stops the slide.
            if (this.vx != 0 && ((bits = readDirectionBits()) & 4) == 0 && (bits & 2) != 0) {
                this.vx = 0;
            }
            if (GameCanvas.isDoubleTapped(getSideMask(true))) {
                if (!aiMode && this.canJumpOver()) {
                    this.enterState(11);
                }
            } else {
                if (GameCanvas.isPressed(getOppositeMask(true) | 1)) {
                    this.setFlag(1073745920);
                    this.enterState(3);
                    this.nextAnim = 13;
                    actionFlags |= 1;
                    return;
                }
                if (GameCanvas.isPressed(2)) {
                    this.enterState(4);
                    this.nextAnim = 31;
                    return;
                }
                if (GameCanvas.isPressed(16384)) {
                    if (!aiMode || !tryWallTarget()) {
                        this.nextAnim = 82;
                    }
                } else if (this.hasFlag(1207959552)) {
                    this.enterState(0);
                }
            }
            // Holding back marks a turn. At update 3 it switches to animation 62, whose end flips
            // the facing and runs the other way.
            if (GameCanvas.isHeld(getSideMask(false))) {
                this.setFlag(1073742336);
            }
            if (waitCounter == 3 && this.hasFlag(1073742336)) {
                this.nextAnim = 62;
                return;
            }
        } else if (this.animId == 62) {
            if (this.hasFlag(1207959552)) {
                this.flipFacing();
                this.enterState(2);
                return;
            }
        } else if (this.animId == 82) {
            tryAttackHit(-1);
            if (this.hasFlag(1207959552)) {
                retreating = true;
                this.enterState(1);
            }
        }
    }

    /**
     * State 25. Only while flag 1207959552 is set does the rope tip step 7680 (30 units) per
     * update from the hand height (var 8217) toward target.
     */
    final void handleChase() {
        if (this.hasFlag(1207959552)) {
            int targetX = target.x;
            int targetY = target.y;
            int startX = this.x;
            int startY = this.y + (getVar((short) 8217) << 8);
            if (trailX == 0 && trailY == 0) {
                trailX = startX;
                trailY = startY;
                grabbing = true;
            }
            int dx = targetX - startX;
            int dy = targetY - startY;
            int angle = GameCanvas.angleOf(dx, dy);
            int stepX = GameCanvas.cosScaled(7680, angle);
            int stepY = GameCanvas.sinScaled(7680, angle);
            // When the next step would reach the target on either axis, the actor launches at 5120
            // per update along the same angle. var 8199 gets the travel time. For example, dx =
            // 25600 with vx = 5120 gives 5 updates.
            if (Math.abs(stepX) >= Math.abs(trailX - targetX) || Math.abs(stepY) >= Math.abs(trailY - targetY)) {
                trailX = 0;
                trailY = 0;
                mount = null;
                this.enterState(26);
                if (this.hasFlag(-2147483647) != dx < 0) {
                    this.flipFacing();
                }
                this.vx = GameCanvas.cosScaled(5120, angle);
                this.vy = GameCanvas.sinScaled(5120, angle);
                setVar((short) 8199, Math.abs(this.vx) > Math.abs(this.vy) ? dx / this.vx : dy / this.vy);
                return;
            }
            trailX += stepX;
            trailY += stepY;
        }
    }

    /**
     * A kind 30 front actor within 64 units across, with this actor's y greater by 1 to 159 units,
     * is grabbed into state 32. Otherwise a front actor nearer than the closest rope target blocks
     * the rope, and if none blocks it the rope goes to that target.
     */
    final boolean tryWallTarget() {
        Actor closest = this.findClosestTarget();
        Actor front;
        if ((front = this.hasFlag(-2147483647) ? leftPeer : rightPeer) != null) {
            if (front.kind == 30) {
                int dx = this.x - front.x >> 8;
                int dy = this.y - front.y >> 8;
                if (dx < 0) {
                    dx = -dx;
                }
                if (dx < 64 && dy > 0 && dy < 160) {
                    grabbing = true;
                    target = front;
                    target.setFlag(1073742080);
                    if (target.animId == 40) {
                        target.setAction(40);
                    } else {
                        target.setAction(42);
                    }
                    this.enterState(32);
                    return true;
                }
            } else if (closest != null && GameCanvas.approxDistance(this.x - front.x, this.y - front.y) < GameCanvas.approxDistance(this.x - closest.x, this.y - closest.y)) {
                return false;
            }
        }
        if (closest == null) {
            return false;
        }
        return tryCastRope(closest);
    }

    /**
     * angleOf is scaled by 360/256 and subtracted from 360. For example, 64 gives 270 and 0 gives
     * 360.
     */
    final int angleDegrees(int dx, int dy) {
        return 360 - GameCanvas.angleOf(dx, dy) * 360 / 256;
    }

    /**
     * Picks animations 68 to 73 in 10 degree bands above 260. A target less than 10 units above,
     * or below, uses 72. For example, an angle of 285 gives 71.
     */
    final int pickWalkFrame() {
        int dx = this.x - target.x >> 8;
        int dy;
        if ((dy = this.y - target.y >> 8) < 10) {
            return 72;
        }
        if (this.hasFlag(-2147483647)) {
            dx = -dx;
        }
        int angle;
        if ((angle = angleDegrees(dx, dy)) > 300) {
            return 73;
        }
        if (angle > 290) {
            return 72;
        }
        if (angle > 280) {
            return 71;
        }
        if (angle > 270) {
            return 70;
        }
        if (angle > 260) {
            return 69;
        }
        return 68;
    }

    /**
     * Turns toward the target and folds dx to the non-positive side. Angles above 255 give 77,
     * above 225 give 76, otherwise 75.
     */
    final int pickRunFrame() {
        int dx = this.x - target.x >> 8;
        int dy = this.y - target.y >> 8;
        this.faceDelta(-dx);
        if (dx > 0) {
            dx = -dx;
        }
        int angle;
        if ((angle = angleDegrees(dx, dy)) > 255) {
            return 77;
        }
        if (angle > 225) {
            return 76;
        }
        return 75;
    }

    final Actor findNearbyEnemy() {
        return this.findNearest(-1, 1, 176, 0, 0);
    }

    /**
     * Never true in aiMode. The probe must return all of bits 1, 4 and 8 (mask 0xd).
     */
    final boolean canVault() {
        if (aiMode) {
            return false;
        }
        if ((GameCanvas.moveCollider(6) & 0xd) == 13) {
            return true;
        }
        return false;
    }

    /**
     * Only outside aiMode and when not retreating. The probe leaves its position in
     * collisionResult for state 19.
     */
    final boolean isSliding() {
        if (!aiMode && !retreating) {
            if ((GameCanvas.moveCollider(65536) & 0x10000) == 65536) {
                return true;
            }
            return false;
        }
        return false;
    }

    final boolean canJumpOver() {
        if ((GameCanvas.moveCollider(131072) & 0x20000) == 131072) {
            return true;
        }
        return false;
    }

    final boolean isBlockedAbove() {
        if ((GameCanvas.moveCollider(3584) & 0x1000) == 4096) {
            return true;
        }
        return false;
    }

    /**
     * Bit 1 marks the back edge, bit 2 the front edge and bit 4 a wall. On a mount, leaving either
     * of the mount's edge vars (8220, 8222) sets the matching bit, and staying inside returns 7.
     * var 8202 receives the edge x in units, or 0.
     */
    final int readDirectionBits() {
        int bits = 0;
        int edgeX = 0;
        if (mount != null) {
            int left = mount.x + (mount.getVar((short) 8220) << 8);
            int right = mount.x + (mount.getVar((short) 8222) << 8);
            if (this.x < left) {
                edgeX = left;
                bits = this.hasFlag(-2147483647) ? 2 : 1;
            } else if (this.x > right) {
                edgeX = right;
                bits = this.hasFlag(-2147483647) ? 1 : 2;
            } else {
                bits = 7;
            }
        } else {
            int probe;
            boolean backEdge = ((probe = GameCanvas.moveCollider(56)) & 0x30) == 48;
            boolean wall = (probe & 0x50) == 80;
            boolean frontEdge = (probe & 0x90) == 144;
            if (backEdge) {
                bits = 1;
            }
            if (wall) {
                bits |= 4;
            }
            if (frontEdge) {
                bits |= 2;
            }
            if (backEdge || frontEdge) {
                edgeX = this.findLedgeX(frontEdge);
            }
        }
        setVar((short) 8202, edgeX >> 8);
        return bits;
    }

    /**
     * Needs line of sight. It resets trailX and trailY so that handleChase starts the rope at the
     * hand.
     */
    final boolean tryCastRope(Actor candidate) {
        if (candidate == null) {
            candidate = this.findClosestTarget();
        }
        if (candidate == null) {
            return false;
        }
        if (!GameCanvas.lineClear(candidate.x >> 8, candidate.y >> 8, this.x >> 8, this.y >> 8)) {
            return false;
        }
        this.faceDelta(candidate.x - this.x);
        trailX = 0;
        trailY = 0;
        target = candidate;
        this.enterState(25);
        return true;
    }

    /**
     * Only kind 25 actors count, and the one used last (targetId) is skipped. On the ground the
     * range is 135 across and targets must be above (dy < 0). While airborne it is 90 on both axes,
     * and targetId is kept instead of reset to -1.
     */
    final Actor findClosestTarget() {
        Actor best = null;
        int bestDist = Integer.MAX_VALUE;
        int range = airborne ? 90 : 135;
        int maxDy = airborne ? range : 0;
        targetId = airborne ? targetId : -1;
        // Actors form a list through nextActor, starting at firstActive. A negative index ends it.
        for (short idx = GameCanvas.firstActive; idx >= 0; idx = GameCanvas.nextActor[idx]) {
            Actor other;
            if ((other = GameCanvas.actors[idx]).kind == 25 && other.index != targetId) {
                int dx = other.x - this.x >> 8;
                int dy = other.y - this.y >> 8;
                int dist;
                // On the ground maxDy is 0, so a target qualifies only when dy is negative.
                if (dx > -range && dx < range && dy > -range && dy < maxDy && (dist = GameCanvas.approxDistance(dx, dy)) < bestDist) {
                    best = other;
                    bestDist = dist;
                }
            }
        }
        return best;
    }

    /**
     * Climbs one block ahead when the tiles form a step. It enters state 7 with animation 51,
     * whose end adds the last 32 units of lift and 16 across.
     */
    final boolean tryStepUp() {
        int col = ((this.x >> 8) + getVar((short) 8214)) / 16;
        int row = (this.y >> 8) / 16;
        int ahead = col + (this.hasFlag(-2147483647) ? -1 : 1);
        int behind = col - (this.hasFlag(-2147483647) ? -1 : 1);
        boolean step = false;
        if (this.getTile(ahead, row) == 7) {
            // With two solid tiles stacked ahead and a floor behind one row down, the target row
            // moves up by one. Otherwise a single tile ahead with floor two rows down behind also
            // counts. For example, row 10 in the second case gives y = (12 * 16 - 1) << 8.
            if (this.getTile(ahead, row - 1) == 7 && this.getTile(ahead, row - 2) < 7 && this.getTile(behind, row + 1) == 7) {
                row--;
                step = true;
            } else if (this.getTile(ahead, row - 1) < 7 && this.getTile(ahead, row + 1) == 7 && this.getTile(behind, row + 2) == 7) {
                step = true;
            }
        }
        if (step) {
            this.y = (row + 2) * 16 - 1 << 8;
            this.x += getVar((short) 8214) << 8;
            setVar((short) 8193, 51);
            this.enterState(7);
        }
        return step;
    }

    /**
     * Returns true when it changed state or position. No contact bits starts a fall. A wall bit
     * changes nothing.
     */
    final boolean alignToGround() {
        int bits;
        if ((bits = readDirectionBits()) == 0) {
            this.enterState(5);
            return true;
        }
        if ((bits & 4) != 0) {
            return false;
        }
        boolean ahead = (bits & 2) != 0;
        this.x = getVar((short) 8202) << 8;
        // A tile 7 three rows below the edge means a short drop: the actor falls from just past
        // the edge, nudged by one unit (256). Otherwise it turns toward the edge and hangs with
        // animation 30.
        if (this.getTile((this.x >> 8) / 16, (this.y >> 8) / 16 + 3) == 7) {
            this.enterState(5);
            this.setAction(this.nextAnim);
            if (ahead) {
                this.x -= getVar((short) 8215) << 8;
            } else {
                this.x -= -(getVar((short) 8214) << 8);
            }
            this.x += ahead != this.hasFlag(-2147483647) ? 256 : -256;
            return true;
        }
        if (ahead) {
            this.flipFacing();
        }
        setVar((short) 8193, 30);
        this.queueState(7);
        return true;
    }

    /**
     * Scans up to four columns on the row 8 units below the feet. When stepping forward it returns
     * the fixed-point x of the last unit before the tile, and when stepping back the tile's far
     * boundary. It returns -1 when none is found.
     */
    final int findLedgeX(boolean ahead) {
        int row = ((this.y >> 8) + 8) / 16;
        int col = ((this.x >> 8) + getVar(ahead ? (short) 8214 : (short) 8215)) / 16;
        int dir = ahead == this.hasFlag(-2147483647) ? 1 : -1;
        for (int n = 0; n < 4; n++) {
            if (this.getTile(col, row) == 7) {
                int edge = col * 16;
                if (dir == -1) {
                    edge += 16;
                } else {
                    edge--;
                }
                return edge << 8;
            }
            col += dir;
        }
        return -1;
    }

    /**
     * Forward with no mirror, or back while mirrored, gives 8. The other two cases give 4.
     */
    final int getSideMask(boolean forward) {
        if (forward ^ this.hasFlag(-2147483647)) {
            return 8;
        }
        return 4;
    }

    /**
     * Forward and mirrored match gives 32. Otherwise it gives 64.
     */
    final int getOppositeMask(boolean forward) {
        if (forward != this.hasFlag(-2147483647)) {
            return 64;
        }
        return 32;
    }

    final boolean tryClimbOrDrop() {
        if (GameCanvas.isPressed(1)) {
            setVar((short) 8193, 29);
            this.enterState(7);
            return true;
        }
        if (GameCanvas.isPressed(2)) {
            // A drop snaps y down to a tile boundary, 64 units with a mount or 80 without. For
            // example, y >> 8 = 100 with no mount gives 176.
            int drop = mount != null ? 64 : 80;
            this.enterState(5);
            this.y = ((this.y >> 8) + drop) / 16 * 16 << 8;
            this.setActionAt(24, (short) 8214, (short) -1);
            return true;
        }
        return false;
    }

    /**
     * Holding or pressing either side (mask 12) sets flag 1073750016, and back adds flag
     * 1073742336. handleLand reads both at update 3. Still landings on animation 16 never qualify.
     */
    final boolean readLandingInput() {
        if (this.animId == 16) {
            this.clearFlag(1073750016);
            return false;
        }
        if (!GameCanvas.isHeld(12) && !GameCanvas.isPressed(12)) {
            return false;
        }
        this.setFlag(1073750016);
        if (GameCanvas.isHeld(getSideMask(false)) || GameCanvas.isPressed(getSideMask(false))) {
            this.setFlag(1073742336);
        }
        return true;
    }

    /**
     * The first match wins. One probe supplies four bits, in order: state 16, state 30, hang and
     * roll. Walls, landing, the ceiling and a pending swing target are checked after that.
     */
    final boolean handleCollisions() {
        if (this.tryInteractTarget(4)) {
            return true;
        }
        int probe;
        if (((probe = GameCanvas.moveCollider(251674175)) & 0x200000) == 2097152) {
            this.enterState(16);
            GameCanvas.playSound(2);
            return true;
        }
        if ((probe & 0x100000) == 1048576) {
            this.x = GameCanvas.collisionResult[0];
            this.y = GameCanvas.collisionResult[1];
            this.enterState(30);
            return true;
        }
        if ((probe & 0x40000) == 262144) {
            marker.clearFlag(1073742080);
            this.x = GameCanvas.collisionResult[0];
            this.y = GameCanvas.collisionResult[1];
            this.enterState(6);
            return true;
        }
        if ((probe & 0x80000) == 524288) {
            this.x = GameCanvas.collisionResult[0];
            this.setFlag(1107296256);
            this.setActionAt(36, (short) -1, (short) 8221);
            this.enterState(10);
            return true;
        }
        if (this.isBlockedAhead()) {
            this.x = GameCanvas.collisionResult[0];
            if (this.vx != 0) {
                this.vx = 0;
                // A wall hit while moving and not rising, with a vault possible and no ground,
                // enters state 33. A later 0x61 press against the same wall jumps in state 9.
                if (this.vy >= 0 && this.canVault() && !this.isOnGround()) {
                    this.enterState(33);
                    return true;
                }
            } else if (this.hasFlag(1073742848) && this.canVault() && GameCanvas.isPressed(0x61) && this.vy < 8192) {
                this.enterState(9);
                this.setActionAt(33, (short) 8214, (short) -1);
                return true;
            }
        }
        if (airborne && this.isOnGround()) {
            this.y = GameCanvas.collisionResult[1];
            this.readLandingInput();
            this.enterState(21);
            // When no front edge is detected, the landing snaps to the ledge behind. A tile 7
            // three rows below means the actor stays standing, otherwise it hangs.
            if ((GameCanvas.moveCollider(56) & 0x90) != 144) {
                this.x = this.findLedgeX(false);
                if (this.getTile(((this.x >> 8) + getVar((short) 8215)) / 16, (this.y >> 8) / 16 + 3) == 7) {
                    this.x -= getVar((short) 8215) << 8;
                } else {
                    setVar((short) 8193, 30);
                    this.enterState(7);
                }
            }
            return true;
        }
        if (this.isBlockedAbove()) {
            if (this.vy < 0) {
                this.vy = 0;
            }
            this.y = GameCanvas.collisionResult[1];
        }
        if (pendingTarget != null) {
            this.enterState(28);
            return true;
        }
        return false;
    }

    /**
     * Faces the mount and clings to its nearer side var (8220 or 8222). Flag 1073743872 lets
     * tryLeaveMount turn ground contact into a climb.
     */
    final void attachToMount() {
        this.faceDelta(mount.x - this.x);
        int side = this.x < mount.x ? 8220 : 8222;
        this.x = mount.x + (mount.getVar((short) side) << 8);
        this.y = mount.y;
        this.enterState(6);
        this.setFlag(1073743872);
    }

    final boolean tryLatch() {
        if (mount == null && hitTarget != null && hitTarget.kind == 13) {
            mount = hitTarget;
            // << 7 halves the summed offsets in fixed point. A mount above that height is clung
            // to, while one below is stood on, with x pulled back inside the mount's edges.
            int reach = this.y + (getVar((short) 8221) + getVar((short) 8223) << 7);
            if (mount.y < reach) {
                this.attachToMount();
            } else {
                this.y = mount.y;
                this.enterState(21);
                this.setAction(this.nextAnim);
                if (this.x > mount.x) {
                    int overlap;
                    if ((overlap = this.x + (getVar((short) 8222) << 8) - (mount.x + (mount.getVar((short) 8222) << 8))) > 0) {
                        this.x -= overlap;
                    }
                } else {
                    int overlap;
                    if ((overlap = this.x + (getVar((short) 8220) << 8) - (mount.x + (mount.getVar((short) 8220) << 8))) > 0) {
                        this.x += overlap;
                    }
                }
                hitTarget = null;
            }
            return true;
        }
        return false;
    }

    /**
     * The column is taken at the actor's centre (var 8214 + 8). The actor snaps to the column
     * centre, on the last unit above the first tile 7 found at row or row + 1.
     */
    final boolean snapToGrid() {
        if (mount == null) {
            return false;
        }
        int col = ((this.x >> 8) + getVar((short) 8214) + 8) / 16;
        int row = (this.y >> 8) / 16;
        byte tileAbove = this.getTile(col, row - 1);
        byte tileHere = this.getTile(col, row);
        byte tileBelow = this.getTile(col, row + 1);
        boolean snap = false;
        if (tileAbove == 0 && tileHere == 7) {
            snap = true;
        } else if (tileHere == 0 && tileBelow == 7) {
            snap = true;
            row++;
        }
        if (snap) {
            mount = null;
            this.x = col * 16 + 8 << 8;
            this.y = row * 16 - 1 << 8;
        }
        return snap;
    }

    /**
     * Ground contact while clinging climbs when flag 1073743872 is set and lands otherwise.
     * Blocked behind makes the actor fall off.
     */
    final boolean tryLeaveMount() {
        if (mount != null) {
            if (this.isOnGround()) {
                if (this.hasFlag(1073743872)) {
                    setVar((short) 8193, 29);
                    this.enterState(7);
                    this.clearFlag(1073743872);
                    return true;
                }
                this.y = GameCanvas.collisionResult[1] + (getVar((short) 8223) << 8);
                this.enterState(21);
                mount = null;
                return true;
            }
            if (this.isBlockedBehind()) {
                this.enterState(5);
                this.setActionAt(24, (short) 8215, (short) 8223);
                mount = null;
                return true;
            }
        }
        return false;
    }

    /**
     * A kind 13 actor in the facing direction within 80 units across and 96 up or down (48 in
     * state 11), with line of sight, becomes the mount.
     */
    final boolean tryLedgeStep() {
        Actor platform = this.findNearest(13, 0, 176, this.hasFlag(-2147483647) ? -1 : 1, -1);
        int maxDy = 24576;
        if (this.state == 11) {
            maxDy = 12288;
        }
        if (platform != null && platform != mount && Math.abs(platform.x - this.x) < 20480 && Math.abs(platform.y - this.y) < maxDy
                && GameCanvas.lineClear(platform.x >> 8, platform.y >> 8, this.x >> 8, this.y >> 8)) {
            mount = platform;
            this.attachToMount();
            return true;
        }
        return false;
    }

    /**
     * State 6. Latching and slot 6 (mask 64) come first. Then animation 26 settles into 27, while
     * 27 and 28 offer climbing, dropping or, on 28, a 0x61 jump.
     */
    final void handleHang() {
        if (tryLatch()) {
            return;
        }
        if (this.tryInteractTarget(64)) {
            return;
        }
        switch (this.animId) {
            case 26:
                if (!this.tryLeaveMount() && this.hasFlag(1207959552)) {
                    this.nextAnim = 27;
                    this.clearFlag(1073743872);
                }
                cameraFraming = 770;
                break;
            case 27:
                if (this.tryLeaveMount()) {
                    return;
                }
                if (this.tryClimbOrDrop()) {
                    return;
                }
                break;
            case 28:
                if (!this.tryClimbOrDrop() && GameCanvas.isPressed(0x61)) {
                    cameraFraming = 781;
                    this.enterState(9);
                    this.setActionAt(32, (short) -1, (short) 8223);
                    this.setFlag(1073742080);
                    return;
                }
                break;
        }
    }

    /**
     * Returns true only when the hit took effect. A hit while life is already 0 or below, while
     * godMode is set, or while sequenceIndex is 0 or more changes nothing.
     */
    final boolean interact(Actor source, int damage) {
        if (GameCanvas.sequenceIndex >= 0) {
            return false;
        }
        // While guarding (state 12, animation 40, cooldown running), only a source of kind 2 deals
        // damage. A guard that survives shows animation 42 and returns false; a broken one takes
        // the hit below.
        if (cooldown > 0 && this.state == 12 && this.animId == 40) {
            int left = source.kind == 2 ? this.life - damage : this.life;
            if (left > 0) {
                this.life = left;
                actionFlags |= 2;
                GameCanvas.playSound(15);
                this.setAction(42);
                this.setFlag(1140850688);
                this.spawnAt(7, 10, !this.hasFlag(-2147483647), 0, -9728);
                return false;
            }
        }
        // godMode blocks any damage that got past the guard check.
        if (GameCanvas.godMode) {
            return false;
        }
        GameCanvas.resetInput();
        GameCanvas.hudSprite.setFlag(1073758208);
        if (this.life <= 0) {
            return false;
        }
        boolean wasMirrored = this.hasFlag(-2147483647);
        // The actor turns to face the source, and turned records whether that flipped it.
        this.faceDelta(source.x - this.x);
        boolean turned = wasMirrored != this.hasFlag(-2147483647);
        this.life -= damage;
        // enterState(16) clears airborne, so it is read first and restored for the airborne
        // reaction.
        boolean wasAirborne = airborne;
        this.enterState(16);
        // A kind 10 source hitting an airborne actor, or any hit that leaves life at 0 or below,
        // gives animation 66. handleRecoil's default case handles it.
        if (source.kind == 10 && wasAirborne || this.life <= 0) {
            this.setAction(66);
            this.nextAnim = 66;
            GameCanvas.playSound(2);
            return true;
        }
        if (wasAirborne) {
            airborne = true;
            mount = null;
            // Flag 1074790400 drops the actor 64 units and shifts it 16 units back before
            // animation 48. Otherwise a turned actor copies var 8215 into 8214 and anchors the
            // animation there.
            if (this.hasFlag(1074790400)) {
                setVar((short) 8194, this.y >> 8);
                this.y += 16384;
                this.x += this.hasFlag(-2147483647) ? 4096 : -4096;
                this.setAction(48);
                this.clearFlag(1074790400);
            } else {
                if (turned) {
                    setVar((short) 8214, getVar((short) 8215));
                }
                this.setActionAt(48, turned ? (short) 8214 : (short) 8215, (short) 8221);
            }
            return true;
        }
        // Var 8195 now holds the state the actor was in when hit, because enterState(16) has just
        // recorded it.
        if (getVar((short) 8195) == 29) {
            this.setAction(209);
            this.nextAnim = 209;
            return true;
        }
        if (source.kind != 11 && source.kind != 10) {
            actionFlags |= 4;
            // Non-short-circuit |: animation 47 only when retreating outside aiMode, otherwise 46.
            // Sources of kind 10 or 11 on the ground get 49.
            this.setAction(!retreating | aiMode ? 46 : 47);
            this.nextAnim = this.animId;
            return true;
        }
        actionFlags |= 4;
        this.setAction(49);
        this.nextAnim = 49;
        return true;
    }

    /**
     * State 16. Ground reactions return to idle when they end, 48 waits for ground contact, and
     * anything else freezes in place.
     */
    final void handleRecoil() {
        actionFlags |= 2;
        boolean flag = this.hasFlag(1207959552);
        switch(this.animId) {
            case 46:
            case 47:
            case 49:
            case 209:
                if (flag) { this.enterState(0); }
                break;
            case 48:
                if (this.isOnGround()) {
                    this.y = GameCanvas.collisionResult[1];
                    this.enterState(21);
                    return;
                }
                if (waitCounter > 4 && this.handleCollisions()) {
                    return;
                }
                break;
            default:
                this.ax = 0;
                this.vx = 0;
                // Only on update 30, and only if the animation has ended by then, does screenState
                // become 12.
                if (flag && waitCounter == 30) {
                    GameCanvas.screenState = 12;
                }
                // Bits 16777216 and 33554432 make the camera follow the camera target on both
                // axes. cameraOverride is cleared every update, so it has to be set each time.
                cameraOverride = 50331648;
                break;
        }
    }

    /**
     * State 17, one case per animation that enterState(17) chose from the slot in var 8197, plus
     * the animations that follow it.
     */
    final void handleGrapple() {
        boolean flag = this.hasFlag(1207959552);
        switch(this.animId) {
            case 43:
                if (this.tryInteractTarget(aiMode ? 34 : 1)) { return; }
                if (flag) { this.enterState(0); }
                break;
            case 52:
                if (waitCounter == 4) {
                    // Against kind 2 it jumps to animation 198 by setting animId and the flag
                    // directly and handling it at once.
                    if (opponent.kind == 2) {
                        this.setFlag(1207959552);
                        this.animId = 198;
                        this.handleGrapple();
                        return;
                    }
                    this.nextAnim = 53;
                    this.setAction(this.nextAnim);
                    this.y = opponent.y + (opponent.getVar((short)8221) << 8);
                    opponent.interact(this, 99);
                }
                break;
            case 53:
                if (flag) {
                    int i;
                    // -3 jumps again toward the hook, and -2 means findLedgeColumn already changed
                    // state. Otherwise the actor stands on the opponent with animation 54.
                    if ((i = this.findLedgeColumn()) == -3) {
                        this.setFlag(1073742848);
                        this.enterState(3);
                        return;
                    } else if (i != -2) {
                        this.nextAnim = 54;
                        this.y = opponent.y;
                    }
                }
                break;
            case 54:
                if (flag) {
                    // typeDepths is indexed by kind, so kind must be within that table.
                    this.depth = GameCanvas.typeDepths[this.kind];
                    opponent = null;
                    this.enterState(24);
                }
                break;
            case 55:
            case 198:
                // Acts on contact or at the end. A kind 2 opponent waits for the end, then starts
                // hold 199 with a press prompt 76 units above (19660 >> 8).
                if (this.touches(opponent, false) || flag) {
                    if (opponent.kind == 2) {
                        if (!flag) {
                            this.x = this.getSideOffset(opponent);
                            return;
                        }
                        this.nextAnim = 199;
                        this.x = opponent.x;
                        this.y = opponent.y;
                        opponent.clearFlag(-2147483640);
                        pressCount = 0;
                        marker.setFlag(1073742080);
                        marker.y = this.y - 19660;
                        marker.x = this.x + (getVar((short)8214) + getVar((short)8215) << 8) / 2;
                        marker.setAction(20);
                    }
                    else {
                        this.nextAnim = 56;
                        this.setAction(this.nextAnim);
                        this.x = this.getSideOffset(opponent);
                    }
                    opponent.setState(21);
                }
                break;
            case 56:
            case 199:
                if (flag) {
                    if (opponent.kind == 2) {
                        marker.clearFlag(1073742080);
                        // pressCount counts 0x4000 presses while the hold lasts. Fewer than 5 frees
                        // the opponent and 5 or more completes the move. case 177 uses the same
                        // count.
                        if (pressCount < 5) {
                            this.enterState(5);
                            this.nextAnim = 200;
                            opponent.setFlag(-2147483640);
                            opponent.flipFacing();
                            opponent.nextAnim = 188;
                            opponent.setState(6);
                            opponent.clearFlag(1073743872);
                            return;
                        }
                        this.nextAnim = 201;
                    }
                    else {
                        this.nextAnim = 57;
                    }
                    opponent.interact(this, 99);
                }
                else if (opponent.kind == 2 && GameCanvas.isPressed(0x4000)) {
                    pressCount += 1;
                }
                break;
            case 201:
                // 201 shifts x by half the two offsets before sharing 57's ending.
                if (flag) { this.x += (getVar((short)8214) + getVar((short)8215) << 8) / 2; }
                // falls through
            case 57:
                if (flag) {
                    this.depth = GameCanvas.typeDepths[this.kind];
                    this.nextAnim = 43;
                    opponent = null;
                }
                break;
            case 58:
            case 178:
                if (flag) {
                    this.depth = GameCanvas.typeDepths[this.kind];
                    retreating = false;
                    this.enterState(0);
                }
                else if (this.animId == 178 && this.frame == 2) {
                    target = null;
                    grabbing = false;
                    opponent.flipFacing();
                    opponent.setVar((short) 0x2004, 175);
                    opponent.setState(12);
                }
                break;
            case 59: {
                // tryGrab runs on every update of 59. At the end, with no grab, the opponent takes
                // 99 damage and the actor resumes falling.
                boolean flag1 = this.tryGrab();
                if (flag && !flag1) {
                    this.depth = GameCanvas.typeDepths[this.kind];
                    opponent.interact(this, 99);
                    opponent = null;
                    if (!flag1) {
                        int i1 = getVar((short) 8198) + waitCounter;
                        this.enterState(11);
                        this.clearFlag(1107296256);
                        this.setAction(this.nextAnim);
                        actionFlags &= -9;
                        // advanceFrame runs once per update counted so far (var 8198 plus this state's
                        // count), and waitCounter is set to the same total.
                        for (int i = i1; i > 0; i--) {
                            this.advanceFrame();
                        }
                        waitCounter = i1;
                        return;
                    }
                }
                break;
            }
            case 60:
                // The 99 damage lands on update 5 for 60 and on update 12 for 61.
                if (waitCounter == 5) {
                    opponent.interact(this, 99);
                }
                if (flag) {
                    this.enterState(5);
                    this.setActionAt(24, (short) 8214, (short) 8223);
                    return;
                }
                break;
            case 61:
                if (waitCounter == 12) {
                    opponent.interact(this, 99);
                }
                if (this.hasFlag(1207959552)) {
                    this.enterState(0);
                    this.setActionAt(this.nextAnim, (short) 8214, (short) -1);
                    opponent = null;
                }
                break;
            case 68:
                // Arrives after var 8199 updates (5, set by enterState case 5). It snaps onto
                // target, plays 138, and sends the opponent to state 12 with 143.
                if (waitCounter >= getVar((short)8199)) {
                    this.x = target.x;
                    this.y = target.y;
                    grabbing = false;
                    target = null;
                    this.nextAnim = 138;
                    this.setAction(this.nextAnim);
                    opponent.flipFacing();
                    opponent.setVar((short) 0x2004, 143);
                    opponent.setState(12);
                    return;
                }
                break;
            case 74:
                if (flag) {
                    // A stopped opponent is put in state 20 and tethered. If it is still moving
                    // and touching, the actor switches to 58 and puts the opponent in state 23.
                    if (opponent.vx == 0) {
                        opponent.setState(20);
                        target = opponent;
                        grabbing = true;
                        return;
                    }
                    if (this.touches(opponent, false)) {
                        this.nextAnim = 58;
                        opponent.setState(23);
                        this.setAction(this.nextAnim);
                        opponent.x = opponent.getSideOffset(this);
                        target = null;
                        return;
                    }
                }
                break;
            case 138:
                if (this.tryInteractTarget(aiMode ? 34 : 1)) { return; }
                if (flag) {
                    opponent = null;
                    this.enterState(1);
                }
                break;
            case 176:
                if (flag) {
                    this.nextAnim = 177;
                    // Starts the kind 2 hold: pressCount is reset and the marker shown at the
                    // actor.
                    opponent.setAction(174);
                    pressCount = 0;
                    marker.setFlag(1073742080);
                    marker.x = this.x;
                    marker.y = this.y - 19660;
                    marker.setAction(20);
                    target = opponent;
                    grabbing = true;
                }
                break;
            case 177:
                if (flag) {
                    marker.clearFlag(1073742080);
                    if (pressCount >= 5) {
                        this.nextAnim = 178;
                        opponent.setState(20);
                        // The opponent is pulled a third of the way per update toward its spot
                        // beside this actor.
                        opponent.vx = (opponent.getSideOffset(this) - opponent.x) / 3;
                    }
                    else {
                        this.enterState(1);
                        opponent.flipFacing();
                        opponent.nextAnim = 146;
                        opponent.setState(6);
                        opponent.clearFlag(1073743872);
                        target = null;
                        grabbing = false;
                    }
                    return;
                }
                else if (GameCanvas.isPressed(0x4000)) {
                    pressCount += 1;
                }
                break;
        }
    }

    /**
     * Slot i picks both the search and the probe box. Slots 3 and 5 search with findNearest at
     * range 264. The other slots take leftPeer or rightPeer, whichever is on the mirrored side. Slot 5
     * only checks the neighbour's mirrored flag against its side. Slots other than 3, 5 and 6 need
     * kind 1, 16 or 2, the same mirrored flag as this actor, and a consistent side.
     */
    final Actor findSlotTarget(int i) {
        Actor actorptr;
        if (i == 3 || i == 5) {
            actorptr = this.findNearest(-1, 1, 264, 0, 0);
        } else {
            actorptr = this.hasFlag(-2147483647) ? leftPeer : rightPeer;
        }
        if (actorptr == null) { return null; }
        if (i == 5) {
            // Slot 5 accepts a neighbour whose mirrored flag matches the side it is on relative to
            // this actor.
            if (actorptr.hasFlag(-2147483647) != (this.x > actorptr.x)) { return null; }
        }
        else if (i != 3 && i != 6 && (actorptr.kind != 1 && actorptr.kind != 16 && actorptr.kind != 2
                || actorptr.hasFlag(-2147483647) != this.hasFlag(-2147483647)
                || actorptr.hasFlag(-2147483647) != this.x > actorptr.x)) {
            return null;
        }
        // Line of sight is tested at the height of var 8221 on both actors, except for slot 6.
        if ((i != 6) && !GameCanvas.lineClear(actorptr.x >> 8, (actorptr.y >> 8) + this.getVar((short)8221), this.x >> 8, (this.y >> 8) + this.getVar((short)8221))) { return null; }
        // Slots 0 and 1 require exactly equal y. The box must overlap the outer entry but miss the
        // inner one: slot 1, for example, overlaps -136,-1,136,0 and misses -32,-1,32,1. Inside
        // the inner box the neighbour gets flag 1073807360 and no match.
        if (i != 0 && i != 1 || this.y == actorptr.y) {
            // The hit box is shifted into the neighbour's frame in whole units (x >> 8) so it can
            // be compared with the relative boxes in probeBoxes.
            this.getCorners(1, this.bufA);
            this.bufA[0] -= actorptr.x >> 8;
            this.bufA[1] -= actorptr.y >> 8;
            this.bufA[2] -= actorptr.x >> 8;
            this.bufA[3] -= actorptr.y >> 8;
            // probeBoxes holds four values per slot, so slot i starts at i << 2. Its 28 entries cover
            // slots 0 to 6, which matches the seven mask bits tryInteractTarget can test.
            System.arraycopy(this.probeBoxes, i << 2, Actor.bufB, 0, 4);
            if (GameCanvas.rectsOverlap(this.bufA, Actor.bufB)) {
                if (i != 0 && i != 1) {
                    return actorptr;
                }
                System.arraycopy(this.altHitBoxes, i << 2, Actor.bufB, 0, 4);
                if (!GameCanvas.rectsOverlap(this.bufA, Actor.bufB)) {
                    return actorptr;
                }
                actorptr.setFlag(1073807360);
            }
            return null;
        }
        return null;
    }

    /**
     * Each set bit n of the mask asks findSlotTarget(n), and the lowest bit that finds an actor
     * wins. For example, 34 tries slot 1 first and then slot 5. opponent is only assigned for set
     * bits, so it ends null unless a slot matched. When a slot matches, i1 holds its index. A mask
     * of 0 never enters the loop and leaves opponent as it was.
     */
    final boolean tryInteractTarget(int i) {
        int i1 = 0;
        while (i != 0) {
            if ((i & 1) != 0 && (opponent = this.findSlotTarget(i1)) != null) {
                break;
            }
            i1 += 1; i >>= 1;
        }
        // A kind 17 match is treated as no match and resets both sprites.
        if (opponent == null || opponent.kind == 17) {
            marker.clearFlag(1073742080);
            marker.setAction(6);
            effectSprite.setAction(2);
            return false;
        }
        // Slots 0 and 1 show effectSprite action 0, 10 deeper than this actor.
        if (i1 == 0 || i1 == 1) {
            effectSprite.setAction(0);
            effectSprite.depth = this.depth + 10;
        }
        // The marker sits 32 units above this actor for slot 6, 64 above it for slot 5, and 64
        // above the opponent otherwise.
        if (i1 == 6) {
            marker.y = this.y - 8192;
            marker.x = this.x;
        }
        else if (i1 == 5) {
            marker.y = this.y - 16384;
            marker.x = this.x;
        }
        else {
            marker.y = opponent.y - 16384;
            marker.x = opponent.x;
        }
        marker.setFlag(1073742080);
        if (GameCanvas.isPressed(0x4000)) {
            if (i1 == 0 || i1 == 1) {
                effectSprite.setAction(1);
            }
            marker.clearFlag(1073742080);
            // Pressing 0x4000 commits: the opponent goes to state 13 with flag 1073743872.
            opponent.setState(13);
            opponent.setFlag(1073743872);
            // The matched slot index goes into var 8197. enterState(17) switches on it, with cases
            // 0 to 6, one per slot of probeBoxes.
            this.setVar((short)8197, i1);
            this.enterState(17);
            return true;
        }
        return false;
    }

    /**
     * Draws repeated link frames from the hand (var 8216 or 8218 by facing, var 8217 height) to
     * the rope tip, or to target. Targets other than kinds 25 and 30 are aimed at their offset
     * 8215 and three quarters of var 8221.
     */
    final void drawTether() {
        int startX = getVar(this.hasFlag(-2147483647) ? (short) 8216 : (short) 8218) + (this.x >> 8);
        int startY = getVar((short) 8217) + (this.y >> 8);
        int endX;
        int endY;
        if (trailX > 0 && trailY > 0) {
            endX = trailX >> 8;
            endY = trailY >> 8;
        } else {
            endX = target.x >> 8;
            endY = target.y >> 8;
            if (target.kind != 25 && target.kind != 30) {
                endX += target.getVar((short) 8215);
                endY += target.getVar((short) 8221) * 3 / 4;
            }
        }
        int fromX = startX - GameCanvas.cameraX;
        int fromY = startY - GameCanvas.cameraY;
        int toX = endX - GameCanvas.cameraX;
        int toY = endY - GameCanvas.cameraY;
        int dx = toX - fromX;
        int dy = toY - fromY;
        int angle = GameCanvas.angleOf(dx, dy);
        // Equal ends draw nothing, which also avoids dividing by a zero step below.
        if (dx == 0 && dy == 0) {
            return;
        }
        int stepX = GameCanvas.cosScaled(1280, angle);
        int stepY = GameCanvas.sinScaled(1280, angle);
        // Links are 5 units apart (1280). For example, dx = 50 gives (50 << 8) / 1280 = 10, and
        // the loop draws 11 links, starting 2 units up and left.
        int steps = Math.abs(dx) > Math.abs(dy) ? (dx << 8) / stepX : (dy << 8) / stepY;
        int px = fromX - 2 << 8;
        int py = fromY - 2 << 8;
        SpriteFrames sheet;
        // the rope link image is frame 0 of animation 78
        int linkFrame = (sheet = GameCanvas.animations[this.spriteId]).partIndices[78][0] >> 6 & 0x3ff;
        for (int n = steps; n >= 0; n--) {
            sheet.drawParts(linkFrame, px >> 8, py >> 8, this.hasFlag(-2147483647));
            px += stepX;
            py += stepY;
        }
    }

    final void paint(Graphics graphics) {
        if (this.kind == 19) {
            super.paint(graphics);
            return;
        }
        if (grabbing && target != null) {
            drawTether();
        }
        // Unless a sequence is running with trackIndex 0 or more, or tiledMode is on, the sprite
        // is drawn 6 units higher (1536). y is restored afterwards, so the actor's position is
        // unchanged.
        boolean lifted = !(GameCanvas.sequenceIndex >= 0 && this.trackIndex >= 0);
        if (lifted && !GameCanvas.tiledMode) {
            this.y -= 1536;
        }
        SpriteFrames sheet;
        // partIndices entries keep the frame index in bits 6 to 15, hence >> 6 and & 0x3ff.
        int frameIndex = (sheet = GameCanvas.animations[this.spriteId]).partIndices[this.animId][this.frame] >> 6 & 0x3ff;
        if (aiMode) {
            // aiMode draws with palette 1, otherwise palette 0.
            sheet.sheet.selectPalette(1);
        } else {
            sheet.sheet.selectPalette(0);
        }
        sheet.drawParts(frameIndex, (this.x >> 8) - GameCanvas.cameraX, (this.y >> 8) - GameCanvas.cameraY, this.hasFlag(-2147483647));
        if (lifted && !GameCanvas.tiledMode) {
            this.y += 1536;
        }
    }

    /**
     * Kind follows the mode, 5 in aiMode and 0 otherwise, and retreating is cleared so that no
     * stale stance remains.
     */
    final void setPlayerMode(boolean ai) {
        aiMode = ai;
        this.kind = ai ? 5 : 0;
        retreating = false;
    }

    /**
     * The window lasts 6 updates. The flag is cleared so that only a new press counts, and var
     * 8201 names the animation that state 8 will play.
     */
    public final void openComboWindow(int anim) {
        comboWindow = 6;
        this.clearFlag(1082130432);
        waitCounter = 0;
        setVar((short) 8201, anim);
    }

    /**
     * State 8. Hits with animation 94 or 171 flag the front actor, and frame 7 of 171 shakes the
     * screen for 4 frames.
     */
    public final void handleCombo() {
        Actor actorptr = this.hasFlag(-2147483647) ? leftPeer : rightPeer;
        actionFlags |= 1;
        if (tryAttackHit(-1)) {
            this.setFlag(1074266112);
            if (this.animId == 94 || this.animId == 171) {
                actorptr.setFlag(1073758208);
            }
        }
        if (this.animId == 171 && this.frame == 7) {
            GameCanvas.shaking = true;
            GameCanvas.shakeFrames = 4;
        }
        if (this.hasFlag(1207959552)) {
            // 91 chains into 92. Other animations return to state 1, and after 171 the actor is
            // re-anchored and realigned to the ground.
            if (this.animId == 91) {
                this.nextAnim = 92;
                return;
            }
            int lastAnim = this.animId;
            this.enterState(1);
            if (lastAnim == 171) {
                this.setActionAt(this.nextAnim, (short) 8214, (short) -1);
                this.alignToGround();
            }
        }
    }
}
