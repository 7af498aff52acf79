/*
 * Runs the whole game on one full-screen canvas: a thread triggers a repaint about every 80 ms,
 * and paint serves as the game loop, switching on screenState between boot, menus, loaders, level
 * play, sequences and cutscenes. Resource files are read through one shared DataInputStream with
 * an offset index, and the loaders return progress 0..100 one stage per frame. Level play keeps 30
 * actors in linked active and free lists, activates objects from packed records as they enter the
 * view, and paints them depth-sorted over either a wrapping tile buffer or TiledLayer segments
 * that scroll. Tile collision works on static probe state that setCollider fills before
 * moveCollider runs, and sound clips become MIDI or WAV players, some decoded from ADPCM in
 * memory.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Starts at 1, so the first paint loads fonts and sounds before anything is drawn; every later
     * change goes through setScreen, which also resets stateTicks.
     */
    static int screenState = 1;
    /**
     * Set by the screen-20 choice and cleared by the new-game and level-select starts; when true
     * the segment cursors in advanceScroll wrap back to segment 0 instead of stopping at the last
     * one.
     */
    static boolean loopMode;
    static int levelIndex;
    /**
     * When set, the play, pause and exit screens paint 30-pixel black bars over the top and bottom
     * of the 204-pixel screen; startSequence sets it, while endSequence and the main menu clear
     * it.
     */
    static boolean letterbox;
    /**
     * Frames spent in the current screen. setScreen zeroes it and paint increments it before
     * dispatching, so the first frame of a screen sees 1, which is why the one-time image loads
     * test for 1.
     */
    static int stateTicks;
    static boolean exitRequested;
    static boolean hidden;
    static Image fontImage;
    static byte fontWidths[];
    /**
     * Forces the HUD strip to be repainted; drawHud clears it once no blink is running, and it is
     * set again by anything that may overdraw the strip (level start, shaking, and every frame in
     * tiled mode).
     */
    static boolean needRedraw = false;
    /**
     * Shared counter: drawHud uses it for the 0..4 health-bar blink, while drawCutsceneText and
     * screen 16 reuse it as a frame count that reveals text lines one after another.
     */
    static int blinkFrame = 0;
    static Actor hudSprite;
    /**
     * Each value is both an action id for selectMenuItem and an index into texts for the label
     * that drawSelector shows.
     */
    static final int pauseMenuItems[] = {
        0, 1, 2, 3, 4, 5
    };
    static final int mainMenuItems[] = {
        6, 7, 8, 11, 12, 13, 5
    };
    /**
     * Byte position in subtitleText where the page now shown starts.
     */
    static int textOffset;
    /**
     * Written by drawWrapped: the byte position where the next page would begin, or -1 once the
     * whole text fit; the dialog screens test it for > 0 to decide between paging on and closing.
     */
    static int pendingOffset;
    static int selectedIndex;
    /**
     * Toggled between 0 and 2 on every drawSelector call, so the selector arrows bob by 2 pixels
     * each frame.
     */
    static int arrowOffset;
    static byte subtitleText[];
    /**
     * Layout of the current cutscene page, taken from the script: 0 shows the background picture
     * with centred text, while 1 and 2 show left-aligned text at two different positions.
     */
    static int textMode;
    static Image backgroundImage;
    /**
     * Masks that keyToMask gives for KEY_STAR (1024) and KEY_POUND (2048), so the sequence is
     * star, pound, star, pound on the main menu.
     */
    final int cheatSequence[] = {
        1024, 2048, 1024, 2048
    };
    static int cheatIndex;
    static Graphics graphicsContext;
    /**
     * Re-entrancy guard: paint returns at once while a previous paint is still running.
     */
    static boolean painting;
    static boolean storyMode = false;
    /**
     * Set when nextLevel sends play through the story level between two normal levels; OK on
     * screen 4 then reloads savedLevel instead of stepping through sequences.
     */
    static boolean storyReturn = false;
    /**
     * Level to resume after a story detour; screen 9 also derives from it which sequence the
     * detour plays.
     */
    static int savedLevel;
    static int messageIndex;
    static boolean dialogActive;
    /**
     * Screen (7 main menu or 11 pause) that the exit confirmation on screen 3 draws behind itself
     * and returns to.
     */
    static int lastMenuScreen;
    static int helpPage;
    static Random random;
    /**
     * Only one resource file is open at a time through this stream; openStream closes the previous
     * one, so each loader opens, reads and closes in order.
     */
    static DataInputStream dataStream;
    static int loadProgress;
    static int resourceIndex;
    /**
     * Position, relative to the end of the current index, that the stream has already reached;
     * loaders that read only some entries skip offset minus this value to reach the next one.
     */
    static int resourceSkip;
    static int resourceCount;
    /**
     * resourceCount + 1 entries with [0] = 0: entry i is where resource i starts after the index,
     * entry i + 1 minus entry i is its length, and the last entry is the total size.
     */
    static int resourceOffsets[];
    static byte texts[][];
    static SpriteFrames animations[];
    static Image sheetImages[];
    static SpriteSheet sheets[];
    /**
     * For each level, the entry of /m that holds its map.
     */
    static byte levelMaps[];
    /**
     * Indexed by actor kind: which animation set it uses; typeDepths and typeFlags are indexed the
     * same way, and bit 0x10 of typeFlags makes updateLevel set that actor as collider before its
     * update.
     */
    static byte typeAnims[];
    static byte typeDepths[];
    static byte typeFlags[];
    static int levelCount;
    static int sheetCount;
    static int commonSheetCount;
    /**
     * Per level, bit s set means sheet s must be loaded; loadLevelStep tests bits from
     * commonSheetCount upward, and a 32-bit mask limits how many sheets can be told apart.
     */
    static int levelSheetMasks[];
    /**
     * Trig lookups filled from /c. Angles run 0..255 per full turn with 64 a quarter turn;
     * tanTable holds 33 ascending ratios scaled by 4096, and sinTable and cosTable hold 65
     * quarter-circle entries whose scale is removed by >> 12.
     */
    static short tanTable[] = new short[33];
    static short sinTable[] = new short[65];
    static short cosTable[] = new short[65];
    /**
     * Key mask of the snapshot polled this frame.
     */
    static int keysDown;
    /**
     * Bits that went from up to down between the previous snapshot and this one; isPressed and
     * anyKeyPressed read this.
     */
    static int keysPressed;
    /**
     * Bits pressed for the second time within a few frames; cleared on the next frame that has no
     * new press.
     */
    static int doubleTapKeys;
    static int lastPressed;
    static int pressFrames;
    /**
     * Live mask kept by keyPressed and keyReleased; each change is queued so the frame loop sees
     * every edge.
     */
    static int heldKeys;
    /**
     * Ring buffer of key snapshots passed from the event thread to paint; one slot always stays
     * empty, so it holds at most 5.
     */
    private static int keyQueue[] = new int[6];
    private static long keyTimes[] = new long[6];
    private static byte keyHead;
    private static byte keyTail;
    /**
     * False makes drawBackground paint black instead of the scene; screen 15 hides it for its
     * first frames.
     */
    static boolean sceneVisible;
    /**
     * Tile range last painted into screenImage, so updateScroll paints only the columns and rows
     * that newly come into view.
     */
    static int cachedLeft;
    static int cachedRight;
    static int cachedTop;
    static int cachedBottom;
    /**
     * 192 x 208 pixels, which is 12 tile columns and 13 rows against the 176 x 186 view, so the 12
     * columns and 13 rows updateScroll keeps always fit.
     */
    static int bufferWidth;
    static int bufferHeight;
    /**
     * Wrapping tile buffer during play; the boot and main-menu screens also draw logos and the
     * splash image into it.
     */
    static Image screenImage;
    static Graphics screenGraphics;
    static int layerCount;
    static int layerCols[];
    static int layerRows[];
    static int layerWidth[];
    static int layerHeight[];
    /**
     * One byte per cell, row-major. Drawn layers use bit 7 as horizontal mirror and the low 7 bits
     * as tile number, 127 meaning empty; layer 2 is the collision layer read through tileAt.
     */
    static byte layerCells[][];
    static int layerTileCols[];
    /**
     * Entry of /l holding each layer's tile images; layers with the same value share one loaded
     * set.
     */
    static int layerTileSet[];
    static byte layerImageData[][];
    static Image layerImages[];
    static SpriteSheet layerSheets[];
    static Image layerTiles[][];
    static TiledLayer tiledLayers[];
    /**
     * True only for free-scrolling maps; their tiles are cut into single images and composed into
     * screenImage.
     */
    static boolean useTileImages;
    /**
     * Top-left of the view in map pixels; centerCamera keeps it at 0, 0 in tiled mode.
     */
    static int cameraX;
    static int cameraY;
    /**
     * View rectangle as left, top, right, bottom, 176 by 186 pixels from the camera.
     */
    static short viewRect[] = new short[4];
    /**
     * Fixed pool: slot 0 is the player GameScene and the rest are Actor objects; nextActor and
     * prevActor link each slot into either the active list (firstActive) or the free list
     * (freeHead).
     */
    static Actor actors[] = new Actor[30];
    static short nextActor[] = new short[30];
    static short prevActor[] = new short[30];
    static short firstActive;
    static short freeHead;
    /**
     * Next slot in the depth-sorted list drawView builds each frame.
     */
    static short drawNext[] = new short[30];
    /**
     * Next slot to visit, read before an actor's update or paint runs, so an actor that unlinks
     * itself during its own update does not break the walk.
     */
    static int iterNext;
    static int objectCount;
    /**
     * All object records back to back; word 1 holds flags and words 6..9 the rectangle, and
     * objectOffsets gives each record's first word.
     */
    static short objectData[];
    static short objectOffsets[];
    /**
     * Slot of the actor bound to each object, or -1.
     */
    static short objectActor[];
    /**
     * cellMask of each object's rectangle, computed once at level start for a fast out-of-view
     * test.
     */
    static int objectCellMask[];
    static byte cutsceneTexts[][];
    static int cutsceneIndex;
    /**
     * Pairs of bytes: text mode, then the index into cutsceneTexts.
     */
    static byte cutsceneScript[];
    static int playerObject;
    static GameScene playerSprite;
    static boolean godMode;
    static int tickCount;
    /**
     * Copy of objectData at the last checkpoint; it holds 2000 shorts, so a level's objectData
     * must fit in it.
     */
    static short savedObjectData[];
    static short savedScroll[];
    static short statDefaults[];
    static boolean shaking;
    /**
     * Remaining shake frames; drawView counts it down and stops shaking after it passes 0.
     */
    static byte shakeFrames;
    static int shakeAmount;
    static int cameraTargetX;
    static int cameraTargetY;
    static int sequenceIndex;
    /**
     * Ticks into the current sequence, or -1 when none runs; sequenceIndex >= 0 together with
     * sequenceTick < 0 makes the next updateLevel call startSequence.
     */
    static int sequenceTick;
    /**
     * Grows by 3 per frame normally and by 1 in slow motion, where sequenceTick moves only when it
     * reaches a multiple of 3.
     */
    static int sequenceCounter;
    static int sequenceCount;
    static short sequenceLengths[];
    static byte sequenceActorCounts[];
    static short sequenceActors[][];
    /**
     * For each sequence and each of its actors, the commands at 8 bytes each.
     */
    static byte sequenceCommands[][][];
    static int cameraObject;
    /**
     * Lasts 100 updateLevel ticks after setSlowMotion(true).
     */
    static boolean slowMotion;
    static int slowTicks;
    static boolean tiledMode;
    static int segmentCount;
    /**
     * Six bytes per segment: byte 0's low nibble is the layer drawn for it and bit 0x80 marks a
     * checkpoint; bytes 1 to 5 request actors or items when a cursor reaches it, a negative value
     * meaning none.
     */
    static byte segmentData[];
    /**
     * Four cursors walk the segment list at different distances: left retires segments, right
     * handles what becomes visible, and spawn and far create actors 150 and 200 pixels ahead; each
     * edge is a screen x that moves with scrollSpeed.
     */
    static int leftSegment;
    static int rightSegment;
    static int leftEdge;
    static int rightEdge;
    static int spawnSegment;
    static int spawnEdge;
    static int farSegment;
    static int farEdge;
    /**
     * Screen x range of the platform band that checkGround tests for kind-19 actors.
     */
    static int platformStart;
    static int platformEnd;
    /**
     * In 8.8 fixed point; -3840 >> 8 moves every edge 15 pixels left per tick.
     */
    static int scrollSpeed;
    /**
     * Indexed by a segment's byte 4: start row and per-item slope of the four items placed for it.
     */
    static final int pickupRows[];
    static final int pickupSlopes[];
    /**
     * Per-layer parallax data used in tiled mode: scroll flag, x offset, y, speed per tick and
     * ground y, plus one more value read from the map.
     */
    static boolean layerScrolls[];
    static int layerOffsetX[];
    static int layerY[];
    static int layerSpeed[];
    static int layerGround[];
    static int layerExtra[];
    /**
     * Actor whose movement the collision routines work on; setCollider must run before
     * moveCollider or checkGround.
     */
    static Actor collider;
    /**
     * [0] and [1] receive the resolved x and y in 8.8 fixed point, -1 when no move was resolved.
     */
    static int collisionResult[];
    /**
     * Tile type seen by each of the 14 probes in probeTiles, -1 when that probe was not run.
     */
    static byte probeValues[];
    /**
     * Probe bits already resolved for the current collider; moveCollider runs only bits not yet in
     * here.
     */
    static int resolvedFlags;
    static int collisionFlags;
    static int probeX;
    static int probeY;
    static int velX;
    static int velY;
    /**
     * Collision box edges relative to the actor position, taken from its vars.
     */
    static int boxLeft;
    static int boxRight;
    static int boxTop;
    static int boxBottom;
    /**
     * 1 or -1; the front probes look on the side given by facing.
     */
    static int facing;
    static int boxCenter;
    static int colliderState;
    /**
     * Tile rows and columns of the box edges from the last probe; the snap routines use them to
     * place the box on a tile boundary.
     */
    static int leftCol;
    static int rightCol;
    static int topRow;
    static int bottomRow;
    static int centerCol;
    static int frontCol;
    static int backCol;
    static int aboveRow;
    static int belowRow;
    static int edgeX;
    /**
     * Per particle: frames left and an 8.8 direction; position is life times direction, so each
     * particle draws closer to the centre as its life runs down.
     */
    static int particleLife[];
    static int particleDx[];
    static int particleDy[];
    static int particlesReady;
    /**
     * [0] counts levels recorded; the stats for level n sit at 2 + 4 * n onward.
     */
    static short progressData[];
    static boolean soundOn;
    static boolean musicOn;
    /**
     * Indices 0..8 are MIDI music, 9..12 WAV as stored, and 13 onward ADPCM clips decoded to WAV.
     */
    static Player players[];
    /**
     * Player started last in the effect and music classes, -1 for none.
     */
    static int soundSlot;
    static int musicSlot;
    /**
     * 4-bit ADPCM tables: step-index change per code, and the 89 step sizes that keep the index
     * within 0..88.
     */
    static short adpcmIndexTable[];
    static short adpcmStepTable[];
    /**
     * WAV header pieces that buildWavHeader copies byte for byte.
     */
    protected static final byte riffTag[];
    protected static final byte waveTag[];
    protected static final byte fmtTag[];
    protected static final byte dataTag[];
    protected static final byte fmtChunkSize[];
    protected static final byte formatPcm[];
    protected static final byte channels[];
    protected static final byte sampleRate[];
    protected static final byte byteRate[];
    protected static final byte blockAlign[];
    protected static final byte bitsPerSample[];

    public GameCanvas()
    {
    }

    /**
     * Starts the frame loop on its own thread; loadProgress is zeroed so the first loader begins
     * at its first stage.
     */
    final void startThread()
    {
        setFullScreenMode(false);
        loadProgress = 0;
        (new Thread(this)).start();
    }

    final void quit()
    {
        // The first call only raises the flag and returns, so run() finishes its frame and leaves
        // its loop; the call run() then makes ends the application through CMidlet.instance.
        if(!exitRequested)
        {
            exitRequested = true;
            return;
        } else
        {
            CMidlet.instance.notifyDestroyed();
            return;
        }
    }

    protected final void hideNotify()
    {
        hidden = true;
    }

    protected final void showNotify()
    {
        // The HUD strip is otherwise repainted only on demand, so coming back into view forces it.
        hidden = false;
        needRedraw = true;
    }

    public final void run()
    {
        // Frame pacing: repaint plus serviceRepaints runs paint at once, then the thread yields
        // until 80 ms have passed since the frame began.
        long l = System.currentTimeMillis();
        do
        {
            if(exitRequested)
                break;
            if(!hidden)
            {
                repaint();
                serviceRepaints();
            }
            if(screenState == 9)
                l = (System.currentTimeMillis() + 5L) - 80L;
            while(System.currentTimeMillis() - l < 80L)
                Thread.yield();
            l = System.currentTimeMillis();
        } while(true);
        quit();
    }

    static final void setScreen(int i)
    {
        // Leaving the main menu stops player 8, the music that screen starts.
        if(screenState == 7)
            stopPlayer(8);
        stateTicks = 0;
        // The cursor keeps its place when entering or leaving the exit confirmation (screen 3), so
        // returning shows the same menu item.
        if(i != 3 && screenState != 3)
            selectedIndex = 0;
        screenState = i;
    }

    /**
     * Rectangles are left, top, right, bottom. A zero-width one never overlaps and touching edges
     * do not count: [0,0,10,10] against [10,0,20,10] is false because the first right edge 10 is
     * not past the second left edge 10.
     */
    static final boolean rectsOverlap(short aword0[], short aword1[])
    {
        while(aword0[0] == aword0[2] || aword1[0] == aword1[2] || aword0[0] >= aword1[2] || aword0[2] <= aword1[0] || aword0[1] >= aword1[3] || aword0[3] <= aword1[1]) 
            return false;
        return true;
    }

    /**
     * Grows the first rectangle in place so it also covers the second.
     */
    static final void unionRect(short aword0[], short aword1[])
    {
        aword0[0] = aword0[0] >= aword1[0] ? aword1[0] : aword0[0];
        aword0[1] = aword0[1] >= aword1[1] ? aword1[1] : aword0[1];
        aword0[2] = aword0[2] <= aword1[2] ? aword1[2] : aword0[2];
        aword0[3] = aword0[3] <= aword1[3] ? aword1[3] : aword0[3];
    }

    static final void offsetRect(short aword0[], int i, int j)
    {
        aword0[0] += i;
        aword0[2] += i;
        aword0[1] += j;
        aword0[3] += j;
    }

    /**
     * Points on the edges count as inside.
     */
    static final boolean containsPoint(short aword0[], int i, int j)
    {
        while(aword0[0] > i || aword0[2] < i || aword0[1] > j || aword0[3] < j) 
            return false;
        return true;
    }

    /**
     * Octagonal distance estimate: max plus 3/8 of min, from shifts only. For (30, 40): k = 30, 70
     * - 15 = 55, minus 7 gives 48, plus 3 gives 51 against a true 50.
     */
    static final int approxDistance(int i, int j)
    {
        i = i >= 0 ? i : -i;
        j = j >= 0 ? j : -j;
        int k = i <= j ? i : j;
        i = i + j - (k >> 1);
        i -= k >> 2;
        return i + (k >> 3);
    }

    /**
     * Walks from the start toward the end in 8.8 fixed point with two samples per 16-pixel tile
     * and fails at the first sample on tile 7; the start point itself is not tested. From (0,0) to
     * (64,0): 8 steps of 8 pixels.
     */
    static final boolean lineClear(int i, int j, int k, int l)
    {
        int dx = k - i;
        int dy = l - j;
        int steps = Math.max(Math.abs(dx / 16), Math.abs(dy / 16)) << 1;
        if(steps < 1)
            steps = 1;
        int stepX = (dx << 8) / steps;
        int stepY = (dy << 8) / steps;
        int x = i << 8;
        int y = j << 8;
        for(int n = 0; n < steps; n++)
        {
            x += stepX;
            y += stepY;
            if(7 == Actor.getTile((x >> 8) / 16, (y >> 8) / 16))
                return false;
        }

        return true;
    }

    /**
     * Draws the 18-pixel HUD strip at the top of the screen, then hudSprite. The strip with health
     * bar, shots and ammo icons is repainted only while needRedraw is set.
     */
    final void drawHud(Graphics g)
    {
        if(tiledMode)
            needRedraw = true;
        SpriteFrames hudFrames;
        (hudFrames = animations[typeAnims[8]]).drawParts(1, 87, 0, false);
        // Each ammo icon stands for 8 ammo. Icons are spaced 10 px apart starting at x 87.
        int i = GameScene.ammo / 8;
        if(needRedraw)
        {
            g.setClip(0, 0, 176, 18);
            g.setColor(0);
            g.fillRect(0, 0, 176, 18);
            hudFrames.drawParts(0, 87, 0, false);
            g.setClip(0, 0, 176, 18);
            // The bar is 104 pixels at 100 health: life 50 fills 52 pixels and the rest up to
            // maxHealth is drawn dark; a negative life still shows 1 pixel.
            int j = (playerSprite.life >= 0 ? playerSprite.life : 1) * 104 / 100;
            // While hudSprite carries flag 0x40004000 the bar alternates red and white over
            // blinkFrame 0 to 4, after which the flag is dropped and blinkFrame reset.
            if(blinkFrame % 2 == 0)
                g.setColor(0xf30000);
            else
                g.setColor(0xffffff);
            g.fillRect(35, 3, j, 3);
            g.setColor(0x522828);
            g.fillRect(35 + j, 3, (GameScene.maxHealth * 104) / 100 - j, 3);
            // Shots shown as two digits, tens at x 87 and units at 95, from animation parts 2 +
            // digit.
            int k = GameScene.shots;
            hudFrames.drawParts(2 + k / 10, 87, 0, false);
            hudFrames.drawParts(2 + k % 10, 95, 0, false);
            for(int l = 0; l < i; l++)
                hudFrames.drawParts(14, 87 + l * 10, 0, false);

            if(hudSprite.hasFlag(0x40004000))
            {
                if(blinkFrame == 4)
                {
                    hudSprite.clearFlag(0x40004000);
                    blinkFrame = 0;
                } else
                {
                    blinkFrame++;
                }
            } else
            {
                // No blink running, so the strip stays as painted until something sets needRedraw
                // again.
                needRedraw = false;
            }
        }
        // Each time flag 0x40002000 is raised, the sprite moves onto the last ammo icon and
        // restarts action 0.
        if(hudSprite.hasFlag(0x40002000))
        {
            hudSprite.x = (87 + (i - 1) * 10) << 8;
            hudSprite.setAction(0);
            hudSprite.clearFlag(0x40002000);
        }
        boolean hiddenIcon = hudSprite.hasFlag(0x48000000);
        // In slow motion the sprite sits one slot past the last ammo icon and gets action 1 if it
        // carries flag 0x48000000; a sprite carrying that flag is not painted this frame.
        if(slowMotion)
        {
            hudSprite.x = (87 + i * 10) << 8;
            if(hiddenIcon)
                hudSprite.setAction(1);
        }
        if(hiddenIcon)
            return;
        hudSprite.paint(g);
    }

    /**
     * Builds hudSprite through Actor.create(8, ...) for a new level and forces a full HUD repaint.
     */
    final void initHud()
    {
        hudSprite = Actor.create(8, 2, 0x5700, 0, false);
        blinkFrame = 0;
        needRedraw = true;
    }

    /**
     * Draws up to `lines` lines of font-index text from pos, 14 pixels apart. With splitOnMarker a
     * line ends at byte 50, which is skipped; otherwise a line is at most `step` bytes, cut back
     * to the last byte that is 0 or negative. Lines with y <= 0 are not drawn and a line below 204
     * stops drawing. pendingOffset becomes the next line start, or -1 when the text ended; the
     * result is true only when y is negative at the stop, which lets screen 6 see its credits
     * leave the top.
     */
    static final boolean drawWrapped(byte text[], int pos, int x, int y, int align, int lines, int step, boolean splitOnMarker)
    {
        int end = pos;
        int textLen = text.length;
        for(int j = 0; j < lines; j++)
        {
            if(splitOnMarker)
            {
                for(; end < textLen && text[end] != 50; end++);
            } else
            if((end += step) < textLen)
            {
                // back up to the previous word break
                for(; end > pos && text[end] > 0; end--);
                // Keeps the break byte on this line so the next line starts after it; with no
                // break found end stays at pos and the line is empty.
                if(end > pos)
                    end++;
            } else
            {
                end = textLen;
            }
            if(y > 204)
                return false;
            if(y > 0)
                drawText(text, pos, end, x, y, align);
            if(end == textLen)
            {
                pendingOffset = -1;
                if(y < 0)
                    return true;
                return false;
            }
            y += 14;
            // Steps over the marker byte so it does not start the next line.
            if(splitOnMarker)
                end++;
            pos = end;
        }

        pendingOffset = pos;
        if(y < 0)
            return true;
        return false;
    }

    /**
     * Bytes above 0 draw glyph ch, 0 advances by fontWidths[0] without drawing, and negative bytes
     * are neither drawn nor measured. align follows the Graphics anchor values: 4 (LEFT) starts at
     * x, 8 (RIGHT) ends at x, 1 (HCENTER) centres on x, and any other value starts at x.
     */
    static final void drawText(byte text[], int start, int end, int x, int y, int align)
    {
        int xPos = x;
        if(align != 4)
        {
            int widthSum = 0;
            for(int k = start; k < end; k++)
                if(text[k] >= 0)
                    widthSum += fontWidths[text[k]];

            if(align == 8)
                xPos = x - widthSum;
            else
            if(align == 1)
                xPos = x - widthSum / 2;
        }
        for(int k = start; k < end; k++)
        {
            byte ch;
            if((ch = text[k]) > 0)
            {
                // The font image is a vertical strip of 12-pixel glyph cells; clipping to one cell
                // and shifting the image up by ch * 12 shows just that glyph.
                graphicsContext.setClip(xPos, y, fontWidths[ch], 12);
                graphicsContext.drawImage(fontImage, xPos, y - ch * 12, Graphics.TOP | Graphics.LEFT);
            }
            if(ch >= 0)
                xPos += fontWidths[ch];
        }

    }

    /**
     * Left label left-aligned at the screen's left edge and right label right-aligned at x 176,
     * both one line at y 192.
     */
    final void drawSoftKeys(byte left[], byte right[])
    {
        drawWrapped(left, 0, 0, 192, 4, 1, 25, false);
        drawWrapped(right, 0, 176, 192, 8, 1, 25, false);
    }

    /**
     * Label width is estimated as 10 pixels per byte plus two rather than measured from
     * fontWidths, and the arrows are drawn just outside it; colour 255 is pure blue in 0xRRGGBB.
     */
    final void drawSelector(int menu[])
    {
        arrowOffset = 2 - arrowOffset;
        byte label[];
        drawWrapped(label = texts[menu[selectedIndex]], 0, 88, 163, 1, 1, 25, false);
        int width = (label.length + 2) * 10;
        graphicsContext.setClip(0, 0, 176, 204);
        graphicsContext.setColor(255);
        graphicsContext.fillTriangle((88 - width / 2 - 6) - arrowOffset, 169, (88 - width / 2) - arrowOffset, 175, (88 - width / 2) - arrowOffset, 163);
        graphicsContext.fillTriangle(88 + width / 2 + 6 + arrowOffset, 169, 88 + width / 2 + arrowOffset, 175, 88 + width / 2 + arrowOffset, 163);
    }

    /**
     * Mask 1 | 4 comes from the KEY_NUM2 and KEY_NUM4 groups in keyToMask and moves back; 2 | 8
     * from KEY_NUM8 and KEY_NUM6 and moves forward. Both wrap: with 7 items, back from 0 lands on
     * 6. Returns whether the cursor moved.
     */
    final boolean moveSelection(int count)
    {
        if(isPressed(5))
        {
            selectedIndex--;
            if(selectedIndex < 0)
                selectedIndex = count - 1;
            return true;
        }
        if(isPressed(10))
        {
            selectedIndex++;
            if(selectedIndex >= count)
                selectedIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Acts only on a frame where a key mapped to 8192 or 16384 (together 24576) is newly pressed,
     * such as codes -7, -5 or KEY_NUM5; it plays effect 9 and switches screen by item id.
     */
    final void selectMenuItem(int i)
    {
        if(!isPressed(24576))
            return;
        playSound(9);
        stateTicks = -1;
        switch(i)
        {
        case 0:
            setScreen(10);
            break;

        case 1:
            // The level is released before the main menu so its sheets, maps and object data are
            // freed.
            releaseLevel();
            setScreen(7);
            break;

        case 2:
            setScreen(12);
            break;

        case 3:
            // Takes the live object state as the new restart point before returning to play.
            saveCheckpoint();
            setScreen(10);
            break;

        case 4:
            setScreen(22);
            break;

        case 5:
            System.gc();
            setScreen(3);
            break;

        case 6:
            levelIndex = 0;
            loopMode = false;
            setScreen(9);
            break;

        case 7:
            setScreen(8);
            break;

        case 8:
            setScreen(20);
            break;

        case 11:
            setScreen(18);
            break;

        case 12:
            setScreen(6);
            break;

        case 13:
            // Starts the last level index in story mode; when loading ends, screen 9 opens screen
            // 4 at sequence 0.
            storyMode = true;
            levelIndex = levelCount - 1;
            setScreen(9);
            break;

        default:
            break;
        }
    }

    /**
     * Mode 0 is the screen-4 overlay: two subtitle lines at the top and soft keys whose left label
     * depends on storyReturn. Mode 1 is the screen-16 page: blinkFrame grows each frame and lines
     * = blinkFrame / 4 + 1, so modes 1 and 2 reveal one more line every 4 frames up to 4
     * (blinkFrame capped at 15), and mode 0 up to 2 lines (capped at 7) below the background
     * picture.
     */
    final void drawCutsceneText(int i)
    {
        if(i == 0)
        {
            if(subtitleText != null)
                drawWrapped(subtitleText, 0, 88, 3, 1, 2, 25, false);
            if(storyReturn)
                drawSoftKeys(texts[15], texts[14]);
            else
                drawSoftKeys(texts[16], texts[14]);
        }
        if(i == 1)
        {
            drawSoftKeys(texts[15], texts[14]);
            if(subtitleText != null)
            {
                blinkFrame++;
                if(textMode == 1)
                {
                    if(blinkFrame >= 16)
                        blinkFrame = 15;
                    drawWrapped(subtitleText, textOffset, 34, 38, 4, blinkFrame / 4 + 1, 20, false);
                } else
                if(textMode == 2)
                {
                    if(blinkFrame >= 16)
                        blinkFrame = 15;
                    drawWrapped(subtitleText, textOffset, 12, 120, 4, blinkFrame / 4 + 1, 20, false);
                } else
                if(textMode == 0)
                {
                    graphicsContext.setClip(0, 19, 176, 136);
                    graphicsContext.drawImage(backgroundImage, 0, 19, 0);
                    if(blinkFrame >= 8)
                        blinkFrame = 7;
                    drawWrapped(subtitleText, textOffset, 88, 160, 1, blinkFrame / 4 + 1, 25, false);
                }
            }
        }
    }

    /**
     * One frame of the game: input poll, update and drawing all happen here, chosen by
     * screenState. Keys are polled once per frame so every isPressed test in a frame sees the same
     * edges. An exception in any screen is swallowed and painting is always reset, so the next
     * frame still runs.
     */
    protected final void paint(Graphics g)
    {
        if(painting)
            return;
        painting = true;
        graphicsContext = g;
        stateTicks++;
        pollKeys();
        try
        {
            switch(screenState)
            {
            // Boot screen: loadStep runs one stage per frame during a timed show of logo image
            // (ticks 1..14), text 35 (15..24), a second image (25..79) and text 36 (80..99), then
            // prompt text 32, whose two soft keys open the menu with sound on or off.
            case 0:
                g.setClip(0, 0, 176, 204);
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                if(loadProgress < 100)
                    loadProgress = loadStep();
                if(stateTicks < 15)
                {
                    // The image is drawn into screenImage once and copied to the screen on every
                    // frame.
                    if(stateTicks == 1)
                    {
                        Image logo = Image.createImage("/logo.png");
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 176, 204);
                        screenGraphics.drawImage(logo, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else
                if(stateTicks < 25)
                    drawWrapped(texts[35], 0, 88, 10, 1, 20, 25, true);
                else
                if(stateTicks < 80)
                {
                    if(stateTicks == 25)
                    {
                        Image image = Image.createImage("/ubi.png");
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 176, 204);
                        screenGraphics.drawImage(image, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else
                if(stateTicks < 100)
                    drawWrapped(texts[36], 0, 88, 51, 1, 20, 25, true);
                else
                {
                    // Leaves loadProgress at 0 so the level loader on screen 9 later starts from
                    // its first stage.
                    loadProgress = 0;
                    drawWrapped(texts[32], 0, 88, 51, 1, 20, 25, false);
                    drawSoftKeys(texts[18], texts[17]);
                    if(isPressed(24576))
                    {
                        soundOn = true;
                        musicOn = true;
                        setScreen(7);
                    } else
                    if(isPressed(4096))
                    {
                        soundOn = false;
                        musicOn = false;
                        setScreen(7);
                    }
                    preloadSheets(200);
                }
                break;

            // First frame only: fonts and sounds are loaded before any text is drawn.
            case 1:
                loadFonts();
                loadSounds();
                setScreen(0);
                stateTicks = 0;
                break;

            // Exit confirmation over either the splash still held in screenImage or the frozen
            // game view, depending on which screen opened it; mask 4096 (codes -6, 21) calls quit
            // and 8192 (codes -7, 22) goes back.
            case 3:
            {
                if(lastMenuScreen == 7)
                {
                    g.setClip(0, 0, 176, 204);
                    g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    if(!tiledMode)
                        g.translate(0, 18);
                    drawView(g);
                    if(!tiledMode)
                        g.translate(0, -18);
                    drawHud(g);
                    if(letterbox)
                    {
                        graphicsContext.setClip(0, 0, 176, 204);
                        graphicsContext.setColor(0);
                        graphicsContext.fillRect(0, 0, 176, 30);
                        graphicsContext.fillRect(0, 174, 176, 30);
                    }
                }
                graphicsContext.setClip(0, 0, 176, 204);
                graphicsContext.setColor(0);
                graphicsContext.fillRect(0, 77, 176, 50);
                animations[typeAnims[8]].drawParts(18, 88, 102, false);
                drawWrapped(texts[22], 0, 88, 90, 1, 1, 25, false);
                drawWrapped(texts[17], 0, 68, 102, 1, 1, 25, false);
                drawWrapped(texts[18], 0, 98, 102, 1, 1, 25, false);
                if(isPressed(4096))
                {
                    quit();
                    break;
                }
                if(isPressed(8192))
                    setScreen(lastMenuScreen);
                break;
            }

            // Story sequence player: updateLevel drives the sequence each frame under the
            // letterbox bars, with subtitles and soft keys on top.
            case 4:
                updateLevel();
                drawView(g);
                graphicsContext.setClip(0, 0, 176, 204);
                graphicsContext.setColor(0);
                graphicsContext.fillRect(0, 0, 176, 30);
                graphicsContext.fillRect(0, 174, 176, 30);
                drawCutsceneText(0);
                // Without a pending return, 4096 leaves story mode for the main menu, ending any
                // running sequence first.
                if(isPressed(4096) && !storyReturn)
                {
                    if(sequenceIndex >= 0)
                        endSequence();
                    storyMode = false;
                    releaseLevel();
                    setScreen(7);
                    break;
                }
                if(isPressed(24576))
                {
                    // During a detour, OK ends the sequence and loads the saved level on screen 9.
                    if(storyReturn)
                    {
                        if(sequenceIndex >= 0)
                            endSequence();
                        levelIndex = savedLevel;
                        storyMode = false;
                        storyReturn = false;
                        setScreen(9);
                        break;
                    }
                    // Otherwise OK fast-forwards the current sequence and selects the next,
                    // wrapping to 0 after the last. Story mode keeps sequenceIndex in endSequence,
                    // so skipSequence stops when sequenceTick becomes -1 and the next updateLevel
                    // starts sequence `next`.
                    int next = sequenceIndex + 1;
                    if(sequenceIndex >= 0)
                        skipSequence();
                    if(next >= sequenceCount)
                    {
                        sequenceIndex = 0;
                        break;
                    }
                    sequenceIndex = next;
                }
                break;

            // Credits roll up 2 pixels per frame from the bottom; an OK key, or drawWrapped
            // reporting the last line above the top, returns to the menu.
            case 6:
                g.setClip(0, 0, 176, 204);
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                if(isPressed(24576) || drawWrapped(texts[34], 0, 88, 204 - stateTicks * 2, 1, 100, 25, true))
                    setScreen(7);
                break;

            case 7:
            {
                if(stateTicks == 1)
                {
                    // The splash is loaded into screenImage once on entry and stays there for the
                    // exit confirmation.
                    Image image = Image.createImage("/splash.png");
                    screenGraphics.setClip(0, 0, 176, 204);
                    screenGraphics.fillRect(0, 0, 176, 204);
                    screenGraphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                    System.gc();
                    playSound(8);
                }
                letterbox = false;
                // key sequence toggling invincibility
                if(isPressed(cheatSequence[cheatIndex]))
                {
                    // The fourth correct key in a row (index 3) toggles godMode and restarts the
                    // count; any other new key starts it over.
                    if(cheatIndex++ >= 3)
                    {
                        godMode = !godMode;
                        cheatIndex = 0;
                    }
                } else
                if(anyKeyPressed())
                    cheatIndex = 0;
                g.setClip(0, 0, 176, 204);
                g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // The selector is drawn before moveSelection, so a cursor move shows on the next
                // frame.
                drawSelector(mainMenuItems);
                moveSelection(mainMenuItems.length);
                selectMenuItem(mainMenuItems[selectedIndex]);
                drawSoftKeys(texts[15], texts[14]);
                lastMenuScreen = 7;
                break;
            }

            // Level select lists levelCount - 2 names from text 33, one per marker-separated line,
            // so the last two level indices are not offered.
            case 8:
            {
                g.setClip(0, 0, 176, 204);
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                // The list is centred at 16 pixels per entry while rows are drawn 14 apart: 8
                // entries give y = (204 - 128) / 2 = 38.
                int y = (204 - 12 * (levelCount - 2) * 4 / 3) / 2;
                g.setColor(0xff0000);
                g.drawRect(55, y + selectedIndex * 14 - 1, 76, 14);
                drawWrapped(texts[33], 0, 58, y, 4, levelCount - 2, 25, true);
                drawSoftKeys(texts[16], texts[14]);
                moveSelection(levelCount - 2);
                if(isPressed(24576))
                {
                    levelIndex = selectedIndex;
                    selectedIndex = 0;
                    setScreen(9);
                    loopMode = false;
                    break;
                }
                if(isPressed(4096))
                {
                    selectedIndex = 0;
                    setScreen(7);
                }
                break;
            }

            // Level loader: one loadLevelStep stage per frame; at 100 the level starts, keys
            // queued during loading are dropped and music 6 plays.
            case 9:
            {
                if(loadLevelStep(levelIndex) >= 100)
                {
                    loadProgress = 0;
                    startLevel();
                    initHud();
                    resetInput();
                    playSound(6);
                    if(storyMode)
                    {
                        if(storyReturn)
                        {
                            // Maps the level a detour came from to its sequence: nextLevel detours
                            // only to levels 1, 3 and 4, giving 0, 1 (3 - 1 - 1) and 2; levels 6
                            // and up would subtract two.
                            sequenceIndex = savedLevel - 1;
                            if(savedLevel >= 6)
                                sequenceIndex -= 2;
                            else
                            if(savedLevel >= 2)
                                sequenceIndex--;
                        } else
                        {
                            sequenceIndex = 0;
                        }
                        setScreen(4);
                        break;
                    }
                    setScreen(10);
                    break;
                }
                SpriteFrames frames = animations[typeAnims[24]];
                g.setClip(0, 0, 176, 204);
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                // Loading animation: colour and sheet palette cycle through four entries, one per
                // frame, and the progress line is 156 pixels at 100.
                g.setColor(Actor.COLORS[stateTicks % 4]);
                frames.sheet.selectPalette(stateTicks % 4);
                g.drawArc(58, 72, 60, 60, 0, 360);
                g.drawRect(57, 71, 61, 61);
                g.drawArc(43, 57, 90, 90, 0, 360);
                g.drawLine(43, 102, 88, 57);
                g.drawLine(43, 102, 88, 147);
                g.drawLine(133, 102, 88, 57);
                g.drawLine(133, 102, 88, 147);
                frames.drawParts(0, 88, 146, false);
                drawWrapped(texts[23], 0, 88, 96, 1, 1, 25, false);
                g.setClip(0, 0, 176, 204);
                g.setColor(0xffffff);
                g.drawLine(10, 174, 10 + 156 * loadProgress / 100, 174);
                break;
            }

            // Gameplay screen; 4096 opens the pause menu.
            case 10:
            {
                boolean inSequence = sequenceIndex >= 0;
                if(isPressed(4096))
                {
                    setScreen(11);
                    break;
                }
                // The world stays frozen while a sequence shows a dialog, until the dialog is
                // closed.
                if(!inSequence || !dialogActive)
                    updateLevel();
                if(!tiledMode)
                    g.translate(0, 18);
                drawView(g);
                if(!tiledMode)
                    g.translate(0, -18);
                drawHud(g);
                if(letterbox)
                {
                    graphicsContext.setClip(0, 0, 176, 204);
                    graphicsContext.setColor(0);
                    graphicsContext.fillRect(0, 0, 176, 30);
                    graphicsContext.fillRect(0, 174, 176, 30);
                }
                if(!inSequence)
                    break;
                if(subtitleText != null)
                {
                    drawSoftKeys(texts[15], texts[14]);
                    drawWrapped(subtitleText, textOffset, 88, 2, 1, 2, 25, false);
                }
                // Key 16384 pages a dialog: a positive pendingOffset shows the next page,
                // otherwise the dialog closes and the sequence goes on.
                if(isPressed(16384) && dialogActive)
                {
                    if(pendingOffset > 0)
                    {
                        textOffset = pendingOffset;
                        break;
                    }
                    subtitleText = null;
                    dialogActive = false;
                    break;
                }
                // With no dialog open, 8192 fast-forwards the sequence.
                if(isPressed(8192) && !dialogActive)
                    skipSequence();
                break;
            }

            // Pause menu over the frozen view; nothing is updated here.
            case 11:
                if(!tiledMode)
                    g.translate(0, 18);
                drawView(g);
                if(!tiledMode)
                    g.translate(0, -18);
                drawHud(g);
                if(letterbox)
                {
                    graphicsContext.setClip(0, 0, 176, 204);
                    graphicsContext.setColor(0);
                    graphicsContext.fillRect(0, 0, 176, 30);
                    graphicsContext.fillRect(0, 174, 176, 30);
                }
                drawSelector(pauseMenuItems);
                moveSelection(pauseMenuItems.length);
                selectMenuItem(pauseMenuItems[selectedIndex]);
                lastMenuScreen = 11;
                break;

            // Restart: startLevel restores the checkpoint, so play resumes from the last
            // saveCheckpoint.
            case 12:
                startLevel();
                initHud();
                resetInput();
                setScreen(10);
                break;

            // For the first 5 frames the scene is blacked out. After that, a new key revives the
            // player and turns on slow motion. Past tick 20 without a key, play resumes without
            // calling handleInteract.
            case 15:
                if(stateTicks < 6)
                {
                    sceneVisible = false;
                } else
                {
                    // The marker flag is raised on every frame after the blackout, whether or not
                    // a key came.
                    GameScene.marker.setFlag(0x40000100);
                    if(anyKeyPressed())
                    {
                        sceneVisible = true;
                        setSlowMotion(true);
                        setScreen(10);
                        playerSprite.handleInteract();
                    } else
                    if(stateTicks > 20)
                    {
                        sceneVisible = true;
                        setScreen(10);
                        break;
                    }
                }
                g.translate(0, 18);
                drawView(graphicsContext);
                // Particles centre on the player's x and the middle of its collision box height in
                // screen terms; the 18-pixel shift is applied here even in tiled mode.
                drawParticles(g, (playerSprite.x >> 8) - cameraX, ((playerSprite.y >> 8) - cameraY) + (playerSprite.getVar((short)8221) + playerSprite.getVar((short)8223)) / 2);
                g.translate(0, -18);
                drawHud(g);
                break;

            // Cutscene pages over black with hudSprite as portrait: OK shows the next page of a
            // long text, else the next script pair, and once all pairs are used the next level
            // loads.
            case 16:
                g.setClip(0, 0, 176, 204);
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                hudSprite.paint(g);
                drawCutsceneText(1);
                if(isPressed(24576))
                {
                    if(pendingOffset > 0)
                    {
                        blinkFrame = 0;
                        textOffset = pendingOffset;
                        break;
                    }
                    messageIndex++;
                    textOffset = 0;
                    int idx = messageIndex * 2;
                    // A pair whose mode byte is negative changes nothing on screen but still uses
                    // up one OK press.
                    if(messageIndex < cutsceneScript.length / 2 && cutsceneScript[idx] >= 0)
                    {
                        blinkFrame = 0;
                        textMode = cutsceneScript[idx];
                        byte index = cutsceneScript[idx + 1];
                        // An out-of-range text index keeps the previous text on screen.
                        if(cutsceneTexts != null && index < cutsceneTexts.length)
                            subtitleText = cutsceneTexts[index];
                        break;
                    }
                    if(messageIndex >= cutsceneScript.length / 2)
                    {
                        blinkFrame = 0;
                        nextLevel();
                    }
                }
                break;

            // Cutscene loader; a negative cutscene index goes straight to the next level.
            case 17:
            {
                if(cutsceneIndex < 0)
                {
                    nextLevel();
                    break;
                }
                if(loadCutsceneStep(cutsceneIndex) >= 100)
                {
                    loadProgress = 0;
                    startCutscene();
                    setScreen(16);
                    break;
                }
                g.setClip(0, 0, 176, 204);
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                g.setColor(0xffffff);
                g.drawLine(10, 174, 10 + 156 * loadProgress / 100, 174);
                break;
            }

            // Options: two rows, sound and music, each toggled in place by OK, with texts 17 and
            // 18 as the labels of the two states.
            case 18:
                g.setClip(0, 0, 176, 204);
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                g.setColor(0xff0000);
                g.drawRect(28, 68 + 24 * selectedIndex - 6, 100, 24);
                drawSoftKeys(texts[16], texts[19]);
                drawWrapped(texts[20], 0, 88, 68, 8, 100, 25, false);
                drawWrapped(texts[21], 0, 88, 92, 8, 100, 25, false);
                moveSelection(2);
                if(isPressed(24576))
                {
                    if(selectedIndex == 0)
                        soundOn = !soundOn;
                    else
                        musicOn = !musicOn;
                } else
                if(isPressed(4096))
                    setScreen(7);
                drawWrapped(texts[soundOn ? 17 : 18], 0, 98, 68, 4, 100, 25, false);
                drawWrapped(texts[musicOn ? 17 : 18], 0, 98, 92, 4, 100, 25, false);
                break;

            // Loop-mode choice: item 0 starts level 11 and item 1 level 2, both with segments
            // wrapping.
            case 20:
                g.setClip(0, 0, 176, 204);
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                g.setColor(0xff0000);
                g.drawRect(48, 68 + 24 * selectedIndex, 80, 12);
                drawSoftKeys(texts[16], texts[14]);
                drawWrapped(texts[10], 0, 88, 68, 1, 100, 25, false);
                drawWrapped(texts[9], 0, 88, 92, 1, 100, 25, false);
                moveSelection(2);
                if(isPressed(24576))
                {
                    levelIndex = selectedIndex == 0 ? 11 : 2;
                    selectedIndex = 0;
                    loopMode = true;
                    setScreen(9);
                    break;
                }
                if(isPressed(4096))
                    setScreen(7);
                break;

            // Help pages cycle with masks 4 and 8 (the KEY_NUM4 and KEY_NUM6 groups); adding 2
            // modulo 3 steps back one page.
            case 22:
            {
                g.setClip(0, 0, 176, 204);
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                animations[typeAnims[8]].drawParts(16, 88, 102, false);
                switch(helpPage)
                {
                case 0:
                    drawWrapped(texts[37], 0, 88, 15, 1, 14, 25, true);
                    break;

                case 1:
                    drawWrapped(texts[38], 0, 88, 15, 1, 14, 25, true);
                    break;

                case 2:
                    drawWrapped(texts[39], 0, 88, 15, 1, 14, 25, true);
                    break;

                default:
                    break;
                }
                drawSoftKeys(texts[16], texts[15]);
                if(isPressed(4096))
                {
                    setScreen(11);
                    break;
                }
                if(isPressed(4))
                {
                    helpPage = (helpPage + 2) % 3;
                    break;
                }
                if(isPressed(8))
                    helpPage = (helpPage + 1) % 3;
                break;
            }

            // Waits for one key: other actors keep animating through advanceFrame but are not
            // updated. The mask is 1 shifted by player var 8201 and must be double-tapped while
            // the player carries flag 0x40200000; on success one updateLevel tick runs before play
            // resumes.
            case 23:
            {
                for(short slot = firstActive; slot >= 0; slot = nextActor[slot])
                    if(actors[slot] != playerSprite)
                        actors[slot].advanceFrame();

                if(!tiledMode)
                    g.translate(0, 18);
                drawView(g);
                if(!tiledMode)
                    g.translate(0, -18);
                drawHud(g);
                int keyMask = 1 << playerSprite.getVar((short)8201);
                if(isPressed(4096))
                {
                    setScreen(11);
                    break;
                }
                boolean triggered;
                if(playerSprite.hasFlag(0x40200000))
                    triggered = isDoubleTapped(keyMask);
                else
                    triggered = isPressed(keyMask);
                if(triggered)
                {
                    playerSprite.clearFlag(0x40200000);
                    playerSprite.setVar((short)8201, 0);
                    updateLevel();
                    setScreen(10);
                }
                break;
            }

            default:
                break;
            }
        }
        catch(Exception exception) { }
        // Drawn after the screen so it overlays every state.
        if(godMode)
        {
            g.setClip(146, 2, 30, 15);
            g.setColor(65280);
            g.drawString("GOD", 146, 2, 0);
        }
        painting = false;
    }

    /**
     * Shows the first script pair, reuses hudSprite as the portrait at screen centre (22528 >> 8 =
     * 88, 26112 >> 8 = 102), and for mode 0 loads a background chosen by levelIndex; other levels
     * keep backgroundImage unchanged.
     */
    static final void startCutscene()
    {
        textMode = cutsceneScript[0];
        if(cutsceneTexts != null)
            subtitleText = cutsceneTexts[cutsceneScript[1]];
        blinkFrame = 0;
        messageIndex = 0;
        textOffset = 0;
        if(textMode == 0)
            hudSprite.setAction(3);
        else
            hudSprite.setAction(4);
        hudSprite.x = 22528;
        hudSprite.y = 26112;
        if(textMode != 0)
            return;
        try
        {
            if(levelIndex == 0)
                backgroundImage = Image.createImage("/g1.png");
            else
            if(levelIndex == 2)
                backgroundImage = Image.createImage("/g2.png");
            else
            if(levelIndex == 4)
                backgroundImage = Image.createImage("/g1.png");
            else
            if(levelIndex == 7)
                backgroundImage = Image.createImage("/g3.png");
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    static final int nextRandom()
    {
        return Math.abs(random.nextInt());
    }

    /**
     * Inclusive at both ends: randomRange(2, 5) adds 2 to a value modulo 4, giving 2..5.
     */
    static final int randomRange(int i, int j)
    {
        return Math.abs(random.nextInt()) % (j - i + 1) + i;
    }

    /**
     * Angle of (i, j) in 256ths of a turn. The smaller magnitude over the larger, scaled by 4096,
     * is looked up in tanTable for 0..32; when |j| is larger the result is 64 minus that.
     * Quadrants follow: x >= 0 and y < 0 gives 256 - k, x < 0 gives 128 - k or 128 + k. (0, 0)
     * returns 0.
     */
    static final int angleOf(int i, int j)
    {
        if(i == 0 && j == 0)
            return 0;
        int l = i >= 0 ? i : -i;
        int i1 = j >= 0 ? j : -j;
        int k;
        if(l >= i1)
            k = atanIndex((i1 << 12) / l);
        else
            k = 64 - atanIndex((l << 12) / i1);
        if(i >= 0)
        {
            if(j >= 0)
                return k;
            return 256 - k;
        }
        if(j >= 0)
            return 128 - k;
        return 128 + k;
    }

    /**
     * Binary search over the 33 ascending tanTable entries with five comparisons as the step
     * halves from 8 to 0, then returns whichever bracketing index is nearer to i.
     */
    static final int atanIndex(int i)
    {
        int low = 0;
        int high = 32;
        int mid = 16;
        int step = 16;
        while(step > 0)
        {
            step >>= 1;
            if(tanTable[mid] > i)
            {
                high = mid;
                mid -= step;
            } else
            {
                low = mid;
                mid += step;
            }
        }
        if(tanTable[high] - i < i - tanTable[low])
            return high;
        else
            return low;
    }

    /**
     * Folds any angle 0..255 onto the 0..64 quarter table, e.g. 200 becomes 56 (256 - 200); the
     * result is i * cos >> 12, negated for angles 65..191.
     */
    static final int cosScaled(int i, int j)
    {
        int k = j;
        if(j >= 128)
            k = 256 - k;
        if(k > 64)
            k = 128 - k;
        k = (i * cosTable[k]) >> 12;
        if(j > 64 && j < 192)
            return -k;
        else
            return k;
    }

    /**
     * Same folding as cosScaled, e.g. 100 folds to 28, with the result negated for angles above
     * 128.
     */
    static final int sinScaled(int i, int j)
    {
        int k = j;
        if(j >= 128)
            k = 256 - k;
        if(k > 64)
            k = 128 - k;
        k = (i * sinTable[k]) >> 12;
        if(j <= 128)
            return k;
        else
            return -k;
    }

    /**
     * Closes any open resource and drops its index before taking the new stream; null only closes.
     */
    static final void openStream(DataInputStream datainputstream)
        throws Exception
    {
        if(dataStream != null)
        {
            resourceOffsets = null;
            dataStream.close();
        }
        dataStream = datainputstream;
    }

    /**
     * Reads the index at the current position: a short count and that many int offsets. Entries
     * follow right after the index, so offsets count from there and resourceSkip restarts at 0.
     */
    static final void readIndex()
        throws Exception
    {
        resourceSkip = 0;
        resourceIndex = 0;
        resourceCount = readShort();
        resourceOffsets = new int[resourceCount + 1];
        resourceOffsets[0] = 0;
        for(int i = 1; i < resourceCount + 1; i++)
            resourceOffsets[i] = readInt();

    }

    /**
     * InputStream.skip may skip fewer bytes than asked, or none; each shortfall reads one byte to
     * force progress and then skips the rest.
     */
    static final void skipBytes(long l)
        throws Exception
    {
        while((l -= dataStream.skip(l)) > 0)
        {
            dataStream.readByte();
            l--;
        }
    }

    static final byte readByte()
        throws Exception
    {
        return dataStream.readByte();
    }

    static final void readBytes(byte abyte0[])
        throws Exception
    {
        dataStream.readFully(abyte0);
    }

    static final short readShort()
        throws Exception
    {
        return dataStream.readShort();
    }

    /**
     * Big-endian pair; masking the low byte stops sign extension, so (1, -1) gives 0x01FF = 511,
     * not -1.
     */
    static final short joinBytes(byte byte0, byte byte1)
    {
        return (short)(byte0 << 8 | byte1 & 0xff);
    }

    static final int readInt()
        throws Exception
    {
        return dataStream.readInt();
    }

    /**
     * Opens /t itself and closes it at the end, so it must not be called while another stream is
     * mid-read. Entry i holds a short count and that many strings, each a short length and its
     * bytes.
     */
    static final byte[][] loadTexts(int i)
        throws Exception
    {
        openStream(new DataInputStream("".getClass().getResourceAsStream("/t")));
        readIndex();
        skipBytes(resourceOffsets[i]);
        short count;
        byte result[][] = new byte[count = readShort()][];
        for(int j = 0; j < count; j++)
        {
            result[j] = new byte[readShort()];
            readBytes(result[j]);
        }

        openStream(null);
        return result;
    }

    /**
     * Loads what all text drawing needs: the string table from entry 0 of /t, the font strip, and
     * its width table, whose length byte is read unsigned.
     */
    static final void loadFonts()
        throws Exception
    {
        System.gc();
        random = new Random();
        System.gc();
        texts = loadTexts(0);
        System.gc();
        fontImage = Image.createImage("/font.png");
        System.gc();
        openStream(new DataInputStream("".getClass().getResourceAsStream("/fontw")));
        fontWidths = new byte[readByte() & 0xff];
        readBytes(fontWidths);
        openStream(null);
        System.gc();
    }

    /**
     * Loads shared data one stage per call and returns progress 0..100, with callers calling it
     * once per frame until 100. Stages: /c tables, the progress array, sheet images from /ia
     * (10..60), animations from /aa (62..90), and a last pass to 100. Errors are swallowed and
     * progress stays put, so a failing stage runs again on the next call.
     */
    static final int loadStep()
    {
        try
        {
            if(loadProgress < 5)
                loadProgress++;
            else
            if(loadProgress < 7)
            {
                openStream(new DataInputStream("".getClass().getResourceAsStream("/c")));
                // /c layout: sheet count, common sheet count and level count; then the level map
                // bytes and one sheet mask int per level; then per-type animation, depth and flag
                // bytes; then the three trig tables as big-endian shorts.
                sheetCount = readByte();
                commonSheetCount = readByte();
                levelCount = readByte();
                levelMaps = new byte[levelCount];
                levelSheetMasks = new int[levelCount];
                readBytes(levelMaps);
                for(int i = 0; i < levelCount; i++)
                    levelSheetMasks[i] = readInt();

                byte typeTotal;
                typeAnims = new byte[typeTotal = readByte()];
                typeDepths = new byte[typeTotal];
                typeFlags = new byte[typeTotal];
                readBytes(typeAnims);
                readBytes(typeDepths);
                readBytes(typeFlags);
                for(int j = 0; j < 33; j++)
                    tanTable[j] = joinBytes(readByte(), readByte());

                for(int k = 0; k < 65; k++)
                    sinTable[k] = joinBytes(readByte(), readByte());

                for(int l = 0; l < 65; l++)
                    cosTable[l] = joinBytes(readByte(), readByte());

                openStream(null);
                loadProgress = 7;
            } else
            if(loadProgress < 8)
            {
                // Needs levelCount, so it runs after /c is read.
                allocProgress();
                loadProgress = 8;
            } else
            if(loadProgress < 9)
            {
                sheetImages = new Image[sheetCount];
                sheets = new SpriteSheet[sheetCount];
                openStream(new DataInputStream("".getClass().getResourceAsStream("/ia")));
                loadProgress = 9;
            } else
            if(loadProgress < 10)
            {
                readIndex();
                loadProgress = 10;
            } else
            if(loadProgress < 60)
            {
                loadSheet(resourceIndex, resourceIndex);
                // Spreads the remaining progress over the resources left: from 10 with 5 sheets
                // each adds 10 (50/5, 40/4, ...), and the last adds whatever remains, landing on
                // 60 exactly.
                loadProgress += (60 - loadProgress) / (resourceCount - resourceIndex++);
            } else
            if(loadProgress < 61)
            {
                openStream(null);
                loadProgress = 61;
            } else
            if(loadProgress < 62)
            {
                animations = new SpriteFrames[sheetCount];
                openStream(new DataInputStream("".getClass().getResourceAsStream("/aa")));
                loadProgress = 62;
            } else
            if(loadProgress < 63)
            {
                readIndex();
                loadProgress = 63;
            } else
            if(loadProgress < 90)
            {
                animations[resourceIndex] = new SpriteFrames();
                animations[resourceIndex].load();
                loadProgress += (90 - loadProgress) / (resourceCount - resourceIndex++);
            } else
            if(loadProgress < 91)
            {
                openStream(null);
                loadProgress = 91;
                resourceIndex = 0;
            } else
            if(loadProgress < 100)
            {
                updateSheet(resourceIndex, true, false);
                loadProgress += (100 - loadProgress) / (resourceCount - resourceIndex++);
            }
            System.gc();
        }
        catch(Exception exception) { }
        return loadProgress;
    }

    /**
     * Loads level i one stage per call in loadStep's progress style: release the old level,
     * level-only sheets from /ib and animations from /ab, the map header and layer cells from /m,
     * tile graphics from /l, then objects, sequences, segments and text indices from /s, texts
     * from /t, and last a checkpoint of the fresh state.
     */
    static final int loadLevelStep(int i)
    {
        try
        {
            if(loadProgress < 1)
            {
                releaseLevel();
                preloadSheets(200);
                // Jumps past the sheet stages when there are no level-only sheets.
                if(commonSheetCount == sheetCount)
                    loadProgress = 33;
                else
                    loadProgress = 1;
            } else
            if(loadProgress < 2)
            {
                openStream(new DataInputStream("".getClass().getResourceAsStream("/ib")));
                loadProgress = 2;
            } else
            if(loadProgress < 3)
            {
                readIndex();
                loadProgress = 3;
            } else
            if(loadProgress < 20)
            {
                int sheet = resourceIndex + commonSheetCount;
                if((levelSheetMasks[levelIndex] & 1 << sheet) != 0)
                {
                    // Only needed entries are read: skipping offset minus resourceSkip reaches the
                    // entry from where the stream stopped, and resourceSkip becomes the entry's
                    // end. With offsets 0, 100, 250, 400 and only entry 1 needed: skip 100, read
                    // it, resourceSkip = 250, and entry 2 is never touched.
                    skipBytes(resourceOffsets[resourceIndex] - resourceSkip);
                    loadSheet(sheet, resourceIndex);
                    resourceSkip = resourceOffsets[resourceIndex + 1];
                }
                loadProgress += (20 - loadProgress) / (resourceCount - resourceIndex++);
            } else
            if(loadProgress < 21)
            {
                openStream(null);
                loadProgress = 21;
            } else
            if(loadProgress < 22)
            {
                openStream(new DataInputStream("".getClass().getResourceAsStream("/ab")));
                readIndex();
                loadProgress = 22;
            } else
            if(loadProgress < 32)
            {
                int sheet = resourceIndex + commonSheetCount;
                if((levelSheetMasks[levelIndex] & 1 << sheet) != 0)
                {
                    skipBytes(resourceOffsets[resourceIndex] - resourceSkip);
                    animations[sheet] = new SpriteFrames();
                    animations[sheet].load();
                    resourceSkip = resourceOffsets[resourceIndex + 1];
                }
                loadProgress += (32 - loadProgress) / (resourceCount - resourceIndex++);
            } else
            if(loadProgress < 33)
            {
                openStream(null);
                loadProgress = 33;
            } else
            if(loadProgress < 34)
            {
                openStream(new DataInputStream("".getClass().getResourceAsStream("/m")));
                readIndex();
                // levelMaps[i] picks the map entry while the sheet masks above use levelIndex, and
                // the caller shown passes levelIndex as i.
                skipBytes(resourceOffsets[levelMaps[i]]);
                loadProgress = 34;
            } else
            if(loadProgress < 35)
            {
                // Map header: 1 means a segment-scrolling tiled map, anything else a
                // free-scrolling one; one layer record follows per later call.
                tiledMode = readByte() == 1;
                layerCount = readByte();
                layerCols = new int[layerCount];
                layerRows = new int[layerCount];
                layerWidth = new int[layerCount];
                layerHeight = new int[layerCount];
                layerScrolls = new boolean[layerCount];
                layerOffsetX = new int[layerCount];
                layerY = new int[layerCount];
                layerSpeed = new int[layerCount];
                layerGround = new int[layerCount];
                layerExtra = new int[layerCount];
                layerCells = new byte[layerCount][];
                layerTileCols = new int[layerCount];
                layerTileSet = new int[layerCount];
                loadProgress = 35;
                resourceIndex = 0;
            } else
            if(loadProgress < 40)
            {
                int l = resourceIndex;
                // Layer record: tile set, columns, rows, two bytes not kept, scroll flag, x
                // offset, y, speed, ground y, one more short, then columns * rows cell bytes.
                layerTileSet[l] = readByte();
                layerCols[l] = readShort();
                layerRows[l] = readShort();
                readByte();
                readByte();
                layerScrolls[l] = readByte() != 0;
                layerOffsetX[l] = readShort();
                layerY[l] = readShort();
                layerSpeed[l] = readByte();
                layerGround[l] = readShort();
                layerExtra[l] = readShort();
                layerWidth[l] = layerCols[l] * 16;
                layerHeight[l] = layerRows[l] * 16;
                layerCells[l] = new byte[layerCols[l] * layerRows[l]];
                readBytes(layerCells[l]);
                loadProgress += (40 - loadProgress) / (layerCount - resourceIndex++);
            } else
            if(loadProgress < 41)
            {
                openStream(null);
                loadProgress = 41;
            } else
            if(loadProgress < 42)
            {
                if(!tiledMode)
                {
                    // In free-scrolling maps collision layer 2 is normalised: -1 cells become 0
                    // and type 3 becomes 7, the type tileAt, lineClear and probeTiles treat as
                    // blocking.
                    for(int k = 0; k < layerCells[2].length; k++)
                    {
                        if(layerCells[2][k] == -1)
                            layerCells[2][k] = 0;
                        else
                        if(layerCells[2][k] == 3)
                            layerCells[2][k] = 7;
                    }

                }
                // Ends up equal to !tiledMode.
                useTileImages = true;
                useTileImages &= !tiledMode;
                useTileImages &= true;
                if(useTileImages)
                {
                    layerSheets = new SpriteSheet[layerCount];
                    layerTiles = new Image[layerCount][];
                } else
                {
                    layerImageData = new byte[layerCount][];
                    layerImages = new Image[layerCount];
                    if(tiledMode)
                        tiledLayers = new TiledLayer[layerCount];
                }
                loadProgress = 42;
            } else
            if(loadProgress < 43)
            {
                openStream(new DataInputStream("".getClass().getResourceAsStream("/l")));
                readIndex();
                loadProgress = 43;
            } else
            if(loadProgress < 61)
            {
                int layer = resourceIndex;
                // Layer 2 of a free-scrolling map has no graphics, so it is passed over here and
                // in the next stage.
                if(tiledMode || layer != 2)
                {
                    if(useTileImages)
                    {
                        int first;
                        // A tile set is read only for the first layer using it and later layers
                        // share that sheet; skipBytes cannot move back, so first uses must come in
                        // increasing tile-set order.
                        if((first = firstSameTileSet(layer)) == layer)
                        {
                            int set = layerTileSet[layer];
                            skipBytes(resourceOffsets[set] - resourceSkip);
                            layerSheets[layer] = new SpriteSheet();
                            layerSheets[layer].loadData();
                            resourceSkip = resourceOffsets[set + 1];
                        } else
                        {
                            layerSheets[layer] = layerSheets[first];
                        }
                    } else
                    {
                        if(firstSameTileSet(layer) == layer)
                        {
                            int set = layerTileSet[layer];
                            skipBytes(resourceOffsets[set] - resourceSkip);
                            // Raw image bytes are kept now and decoded into an Image in the next
                            // stage.
                            layerImageData[layer] = new byte[resourceOffsets[set + 1] - resourceOffsets[set]];
                            readBytes(layerImageData[layer]);
                            resourceSkip = resourceOffsets[set + 1];
                            System.gc();
                        }
                    }
                }
                loadProgress += (61 - loadProgress) / (layerCount - resourceIndex++);
            } else
            if(loadProgress < 62)
            {
                openStream(null);
                loadProgress = 62;
                resourceIndex = 0;
            } else
            if(loadProgress < 65)
            {
                int layer = resourceIndex;
                if(tiledMode || layer != 2)
                {
                    if(useTileImages)
                    {
                        if(layerSheets[layer] != null)
                        {
                            // Cuts the sheet into single-tile images and then drops the sheet.
                            layerTiles[layer] = layerSheets[layer].createFrames(0, 0);
                            layerSheets[layer] = null;
                        }
                    } else
                    {
                        if(layerImageData[layer] != null)
                        {
                            layerImages[layer] = Image.createImage(layerImageData[layer], 0, layerImageData[layer].length);
                            // Tiles per row of the tile image, 16 pixels each.
                            layerTileCols[layer] = layerImages[layer].getWidth() / 16;
                            layerImageData[layer] = null;
                        } else
                        {
                            int first = firstSameTileSet(layer);
                            layerImages[layer] = layerImages[first];
                            layerTileCols[layer] = layerTileCols[first];
                        }
                        if(tiledMode)
                        {
                            System.gc();
                            // TiledLayer tile numbers start at 1 with 0 empty, so stored tile t
                            // becomes t + 1 and 127 cells stay empty; the cell bytes are dropped
                            // once the layer is built.
                            TiledLayer tiledLayer = new TiledLayer(layerCols[layer], layerRows[layer], layerImages[layer], 16, 16);
                            int cell = 0;
                            for(int row = 0; row < layerRows[layer]; row++)
                            {
                                for(int col = 0; col < layerCols[layer]; col++)
                                {
                                    int tile;
                                    if((tile = layerCells[layer][cell] & 0x7f) != 127)
                                        tiledLayer.setCell(col, row, tile + 1);
                                    cell++;
                                }

                            }

                            tiledLayers[layer] = tiledLayer;
                            layerCells[layer] = null;
                        }
                    }
                }
                loadProgress += (65 - loadProgress) / (layerCount - resourceIndex++);
            } else
            if(loadProgress < 66)
            {
                openStream(new DataInputStream("".getClass().getResourceAsStream("/s")));
                readIndex();
                skipBytes(resourceOffsets[i]);
                loadProgress = 66;
            } else
            if(loadProgress < 70)
            {
                // Scene header: an int not kept, the object count, and the object data size in
                // bytes.
                readInt();
                objectCount = readShort();
                objectOffsets = new short[objectCount];
                objectActor = new short[objectCount];
                objectCellMask = new int[objectCount];
                objectData = new short[readShort() / 2];
                loadProgress = 70;
            } else
            if(loadProgress < 77)
            {
                short bytePos = 0;
                for(int k = 0; k < objectCount; k++)
                {
                    int start = bytePos / 2;
                    objectOffsets[k] = (short)start;
                    // Each record is 10 shorts plus the count in its first byte: a byte of 3 gives
                    // 13 shorts, and the next record starts 13 shorts later.
                    int length = readByte() + 10;
                    for(int n = 0; n < length; n++)
                        objectData[start + n] = readShort();

                    bytePos += length * 2;
                }

                playerObject = readShort();
                loadProgress = 77;
            } else
            if(loadProgress < 80)
            {
                sequenceCount = readByte();
                sequenceLengths = new short[sequenceCount];
                sequenceActorCounts = new byte[sequenceCount];
                sequenceActors = new short[sequenceCount][];
                sequenceCommands = new byte[sequenceCount][][];
                for(int k = 0; k < sequenceCount; k++)
                {
                    sequenceLengths[k] = readShort();
                    byte actorTotal = readByte();
                    sequenceActorCounts[k] = actorTotal;
                    sequenceActors[k] = new short[actorTotal];
                    sequenceCommands[k] = new byte[actorTotal][];
                    for(int n = 0; n < actorTotal; n++)
                    {
                        sequenceActors[k][n] = readShort();
                        // Command count byte times 8 bytes per command.
                        sequenceCommands[k][n] = new byte[readByte() * 8];
                        readBytes(sequenceCommands[k][n]);
                    }

                }

                loadProgress = 80;
            } else
            if(loadProgress < 81)
            {
                if(tiledMode)
                {
                    // Only tiled maps carry a segment list.
                    segmentCount = readShort();
                    segmentData = new byte[segmentCount * 6];
                    readBytes(segmentData);
                    initScroll();
                }
                loadProgress = 81;
            } else
            if(loadProgress < 82)
            {
                // resourceIndex is reused to hold the /t entry of the level's texts, negative for
                // none; cutsceneIndex is the /st entry that loadCutsceneStep reads.
                resourceIndex = readByte();
                cutsceneIndex = readByte();
                openStream(null);
                loadProgress = 82;
            } else
            if(loadProgress < 86)
            {
                if(resourceIndex >= 0)
                    cutsceneTexts = loadTexts(resourceIndex);
                loadProgress = 86;
            } else
            if(loadProgress < 88)
            {
                // The fresh object state becomes the checkpoint here; startLevel restores from it,
                // so without this stage the level would start from the previous level's saved
                // words.
                initStats();
                saveCheckpoint();
                loadProgress = 88;
            } else
            if(loadProgress < 100)
            {
                preloadSheets(200);
                loadProgress = 100;
            }
            System.gc();
        }
        catch(Exception exception) { }
        return loadProgress;
    }

    /**
     * Calls SpriteSheet.initCache(0), builds frames for every loaded sheet through updateSheet,
     * then calls SpriteSheet.initCache(i).
     */
    static final void preloadSheets(int i)
    {
        SpriteSheet.initCache(0);
        for(int j = 0; j < sheetCount; j++)
            updateSheet(j, false, false);

        SpriteSheet.initCache(i);
    }

    /**
     * Frees everything tied to the current level; sheets below commonSheetCount stay loaded for
     * all levels, and updateSheet drops the ones above.
     */
    static final void releaseLevel()
    {
        releaseLayers();
        objectData = null;
        objectOffsets = null;
        objectActor = null;
        objectCellMask = null;
        segmentData = null;
        sequenceLengths = null;
        sequenceActorCounts = null;
        sequenceActors = null;
        sequenceCommands = null;
        cutsceneTexts = null;
        subtitleText = null;
        cutsceneScript = null;
        backgroundImage = null;
        dialogActive = false;
        SpriteSheet.imageCache = null;
        SpriteSheet.initCache(0);
        for(int i = sheetCount - 1; i >= 0; i--)
            updateSheet(i, false, true);

        System.gc();
    }

    /**
     * A slot without animations is left alone. With release, slots from commonSheetCount up lose
     * their animations, sheet and image; otherwise frames are built from the sheet unless
     * skipBuild is set.
     */
    static final void updateSheet(int i, boolean skipBuild, boolean release)
    {
        SpriteFrames frames;
        if((frames = animations[i]) == null)
            return;
        if(release)
        {
            if(i >= commonSheetCount)
            {
                animations[i] = null;
                sheets[i] = null;
                sheetImages[i] = null;
                return;
            }
        } else
        if(frames.sheet != null && !skipBuild)
        {
            sheets[i].createFrames(0, 66);
        }
    }

    /**
     * Releases the level, then reads /st entry i: a /t entry index, a pair count and the script;
     * the texts are read in a later stage.
     */
    static final int loadCutsceneStep(int i)
    {
        try
        {
            if(loadProgress < 1)
            {
                releaseLevel();
                loadProgress = 1;
            } else
            if(loadProgress < 50)
            {
                openStream(new DataInputStream("".getClass().getResourceAsStream("/st")));
                readIndex();
                skipBytes(resourceOffsets[i]);
                resourceIndex = readByte();
                // count << 1 because each script entry is a (mode, text) pair.
                cutsceneScript = new byte[readShort() << 1];
                readBytes(cutsceneScript);
                openStream(null);
                loadProgress = 50;
            } else
            if(loadProgress < 88)
            {
                cutsceneTexts = loadTexts(resourceIndex);
                loadProgress = 88;
            } else
            if(loadProgress < 100)
            {
                preloadSheets(200);
                loadProgress = 100;
            }
        }
        catch(Exception exception) { }
        return loadProgress;
    }

    /**
     * A leading non-zero byte means a SpriteSheet that reads itself; zero means the rest of entry
     * j, its length minus that flag byte, is image file data. j must index the index now open.
     */
    static final void loadSheet(int i, int j)
        throws Exception
    {
        if(readByte() != 0)
        {
            sheets[i] = new SpriteSheet();
            sheets[i].loadData();
            return;
        }
        byte abyte0[] = new byte[resourceOffsets[j + 1] - resourceOffsets[j] - 1];
        readBytes(abyte0);
        sheetImages[i] = Image.createImage(abyte0, 0, abyte0.length);
    }

    /**
     * Clears all key state and the queue, so keys pressed during a load do not count as presses on
     * the first frame after it.
     */
    static final void resetInput()
    {
        keysDown = 0;
        keysPressed = 0;
        doubleTapKeys = 0;
        lastPressed = 0;
        pressFrames = 0;
        heldKeys = 0;
        for(int i = 0; i < 6; i++)
        {
            keyQueue[i] = 0;
            keyTimes[i] = 0L;
        }

        keyTail = 0;
        keyHead = 0;
    }

    /**
     * Full when advancing head would meet tail; the snapshot is then dropped and false returned.
     */
    static final boolean queueKey(int i)
    {
        if((keyHead + 1) % 6 == keyTail)
        {
            return false;
        } else
        {
            keyQueue[keyHead] = i;
            keyHead = (byte)((keyHead + 1) % 6);
            return true;
        }
    }

    /**
     * When the queue is empty the live mask is returned, so a key held across frames keeps
     * reporting down.
     */
    static final int nextKey()
    {
        if(keyHead == keyTail)
        {
            return heldKeys;
        } else
        {
            int i = keyQueue[keyTail];
            keyTail = (byte)((keyTail + 1) % 6);
            return i;
        }
    }

    /**
     * Takes one snapshot per frame; pressFrames counts polls since the last new press.
     */
    static final void pollKeys()
    {
        int i = nextKey();
        keysPressed = ~keysDown & i;
        keysDown = i;
        pressFrames++;
        if(keysPressed != 0)
        {
            // the same key pressed again within a few frames counts as a double tap
            if(lastPressed != 0 && pressFrames < 4 && lastPressed == keysPressed)
            {
                // Example: a press at poll t resets pressFrames to 0, the release comes at t + 1,
                // and the same press at t + 2 sees pressFrames 2, below 4, so it is a double tap;
                // lastPressed clears so a third tap begins a new pair.
                doubleTapKeys = keysPressed;
                lastPressed = 0;
            } else
            {
                pressFrames = 0;
                doubleTapKeys = 0;
                lastPressed = keysPressed;
            }
        } else
        if(doubleTapKeys != 0)
            doubleTapKeys = 0;
    }

    static final boolean isHeld(int i)
    {
        if((keysDown & i) != 0)
            return true;
        else
            return false;
    }

    static final boolean anyKeyPressed()
    {
        if(keysPressed != 0)
            return true;
        else
            return false;
    }

    static final boolean isDoubleTapped(int i)
    {
        if((doubleTapKeys & i) != 0)
            return true;
        else
            return false;
    }

    static final boolean isPressed(int i)
    {
        if((keysPressed & i) != 0)
            return true;
        else
            return false;
    }

    /**
     * Each event queues a whole mask snapshot, so a press and release landing between two frames
     * still show as down on one frame and up on the next.
     */
    protected final void keyPressed(int i)
    {
        heldKeys |= keyToMask(i);
        queueKey(heldKeys);
    }

    protected final void keyReleased(int i)
    {
        heldKeys &= ~keyToMask(i);
        queueKey(heldKeys);
    }

    /**
     * Several device codes fold into one bit; any other code gives 0 and leaves the masks
     * unchanged.
     */
    static final int keyToMask(int i)
    {
        switch(i)
        {
        case -7: 
        case 22:
            return 8192;

        case -6:
        case 21:
            return 4096;

        case -5:
        case 20:
        case KEY_NUM5:
            return 16384;

        case -4:
        case 5:
        case KEY_NUM6:
            return 8;

        case -3:
        case 2:
        case KEY_NUM4:
            return 4;

        case -2:
        case 6:
        case KEY_NUM8:
            return 2;

        case -1:
        case 1:
        case KEY_NUM2:
            return 1;

        case KEY_POUND:
            return 2048;

        case KEY_STAR:
            return 1024;

        case KEY_NUM0:
            return 16;

        case KEY_NUM1:
            return 32;

        case KEY_NUM3:
            return 64;

        case KEY_NUM7:
            return 256;

        case KEY_NUM9:
            return 512;
        }
        return 0;
    }

    /**
     * Puts all 30 slots on the free list in order 0..29 and empties the active list; the Actor
     * objects themselves are kept.
     */
    private static void initActorList()
    {
        for(int i = 0; i < 30; i++)
        {
            nextActor[i] = (short)(i + 1);
            prevActor[i] = (short)(i - 1);
        }

        prevActor[0] = -1;
        nextActor[29] = -1;
        firstActive = -1;
        freeHead = 0;
    }

    /**
     * Order matters: the free list is rebuilt first, so the player object spawned next takes slot
     * 0, which is playerSprite; cell masks exist before updateLevel's view test uses them; the
     * camera snaps rather than eases, and the tile buffer is painted whole.
     */
    static final void startLevel()
    {
        restoreCheckpoint();
        slowMotion = false;
        sequenceIndex = -1;
        sequenceTick = -1;
        cameraObject = -1;
        for(int i = 0; i < objectCount; i++)
        {
            objectActor[i] = -1;
            objectRect(i, Actor.bufC);
            objectCellMask[i] = cellMask(Actor.bufC);
        }

        spawnActor(playerObject, true);
        playerSprite.reset();
        centerCamera(false);
        updateScroll(cameraX, cameraY, true);
        tickCount = 0;
        setSlowMotion(false);
        if(!tiledMode)
            needRedraw = true;
        System.gc();
    }

    static final void initStats()
    {
        statDefaults[0] = 10;
        statDefaults[1] = 3;
        statDefaults[2] = statDefaults[3] = 60;
        statDefaults[4] = 0;
    }

    /**
     * Copies the live object words into savedObjectData; in tiled mode it also stores scroll
     * cursors and the platform range in savedScroll for restoreCheckpoint.
     */
    static final void saveCheckpoint()
    {
        System.arraycopy(objectData, 0, savedObjectData, 0, objectData.length);
        if(tiledMode)
        {
            savedScroll[0] = (short)leftEdge;
            savedScroll[1] = (short)leftEdge;
            savedScroll[2] = (short)rightEdge;
            savedScroll[3] = (short)leftSegment;
            savedScroll[4] = (short)leftSegment;
            savedScroll[5] = (short)rightSegment;
            savedScroll[6] = (short)rightSegment;
            savedScroll[7] = (short)rightEdge;
            savedScroll[9] = (short)platformStart;
            savedScroll[10] = (short)platformEnd;
        }
    }

    /**
     * Empties the actor lists and overwrites the object words with the saved copy; actors that
     * were active leave the lists without any update call. In tiled mode scroll state comes back
     * too and the speed returns to -3840.
     */
    static final void restoreCheckpoint()
    {
        initActorList();
        System.arraycopy(savedObjectData, 0, objectData, 0, objectData.length);
        if(tiledMode)
        {
            leftEdge = savedScroll[0];
            rightEdge = savedScroll[1];
            spawnEdge = savedScroll[2];
            leftSegment = savedScroll[3];
            rightSegment = savedScroll[4];
            spawnSegment = savedScroll[5];
            farSegment = savedScroll[6];
            farEdge = savedScroll[7];
            platformStart = savedScroll[9];
            platformEnd = savedScroll[10];
            scrollSpeed = -3840;
        }
    }

    /**
     * Advances the world one tick: slow-motion timeout, object activation or segment scrolling,
     * every active actor, the running sequence, then camera and tile buffer.
     */
    static final void updateLevel()
    {
        tickCount++;
        if(slowMotion)
        {
            slowTicks++;
            if(slowTicks >= 100)
                setSlowMotion(false);
        }
        if(tiledMode)
        {
            if(advanceScroll())
                return;
        } else
        {
            // Free-scrolling maps activate by view: an object without flag 4 whose cell mask
            // misses the view, or whose rectangle does not overlap it, loses its actor, and any
            // other unbound object gets one, so flag-4 objects are kept active everywhere.
            int visibleCells = cellMask(viewRect);
            for(int j = objectCount - 1; j >= 0; j--)
            {
                short word0 = objectData[1 + objectOffsets[j]];
                short word1 = objectActor[j];
                if((word0 & 4) != 4 && ((objectCellMask[j] & visibleCells) == 0 || !rectsOverlap(viewRect, objectRect(j, Actor.bufC))))
                {
                    Actor actor1;
                    if(word1 >= 0 && (actor1 = releaseActor(word1)) != null)
                        actor1.unlink();
                    // With both bits 0x10 and 0x02 set, bit 0x02 is cleared in the object record;
                    // key 16385 is 0x4000 | 1, which writes record word 1.
                    if((word0 & 0x12) == 18)
                        setObjectValue(j, (short)16385, word0 & ~2);
                } else
                {
                    Actor actor2;
                    if(word1 < 0 && (actor2 = spawnActor(j, false)) != null)
                        actor2.reset();
                }
            }

        }
        // iterNext is read before the actor runs, so an actor may release itself during its
        // update.
        for(int k = firstActive; k >= 0; k = iterNext)
        {
            iterNext = nextActor[k];
            Actor actor;
            (actor = actors[k]).advanceFrame();
            // Actors bound to a running sequence follow their path instead of updating themselves.
            if(sequenceTick >= 0 && sequenceIndex >= 0 && actor.trackIndex >= 0)
            {
                actor.followPath();
            } else
            {
                if((typeFlags[actor.kind] & 0x10) != 0)
                    setCollider(actor);
                actor.update();
            }
        }

        if(sequenceIndex >= 0)
        {
            if(sequenceTick < 0)
            {
                startSequence();
            } else
            {
                // Slow motion runs the sequence at a third of its speed.
                if(slowMotion)
                {
                    sequenceCounter++;
                    if(sequenceCounter % 3 == 0)
                        sequenceTick++;
                } else
                {
                    sequenceCounter += 3;
                    sequenceTick++;
                }
                if(sequenceTick >= sequenceLengths[sequenceIndex])
                {
                    endSequence();
                } else
                {
                    Actor actor;
                    // The camera follows cameraObject's actor, easing while its pathStep is 0 and
                    // jumping otherwise.
                    cameraTargetX = (actor = actors[objectActor[cameraObject]]).x >> 8;
                    cameraTargetY = actor.y >> 8;
                    if(actor.pathStep == 0)
                        centerCamera(true);
                    else
                        centerCamera(false);
                    // An actor in state 3 plus any new key resets its action, and the sequence
                    // ends unless mask 2 was among the keys.
                    if(actor.state == 3 && anyKeyPressed())
                    {
                        actor.setAction(-1);
                        if(!isPressed(2))
                            endSequence();
                    }
                }
            }
        } else
        {
            centerCamera(true);
        }
        updateScroll(cameraX, cameraY, false);
    }

    /**
     * Records stats, plays music 5 and moves to the next level; reaching the last index opens
     * level select. Levels 1, 3 and 4 are entered through a detour: the story level plays first
     * with storyReturn set, and OK on screen 4 loads savedLevel.
     */
    static final void nextLevel()
    {
        recordProgress();
        saveProgress();
        playSound(5);
        levelIndex++;
        if(levelIndex == levelCount - 1)
        {
            setScreen(8);
            return;
        }
        if(levelIndex != 2 && levelIndex != 6 && levelIndex < 5)
        {
            savedLevel = levelIndex;
            levelIndex = levelCount - 1;
            storyReturn = true;
            storyMode = true;
        }
        setScreen(9);
    }

    /**
     * Draws the background, then actors ordered by depth, lowest first so higher depth ends on
     * top; only actors with depth >= 0 and flag 0x80000008 are drawn.
     */
    static final void drawView(Graphics g)
    {
        // Free-scrolling shake flips shakeAmount each frame and the undo below uses the flipped
        // value, so the net shift after drawing is zero; tiled shake shifts only on odd
        // shakeFrames.
        if(shaking)
        {
            if(tiledMode)
                g.translate(0, (shakeFrames & 1) != 0 ? shakeAmount : 0);
            else
            {
                g.translate(0, shakeAmount);
                shakeAmount = -shakeAmount;
            }
        }
        drawBackground(g, cameraX, cameraY);
        // build a depth-sorted draw list of visible actors
        short head = -1;
        for(short slot = firstActive; slot >= 0; slot = nextActor[slot])
        {
            int depth;
            if((depth = actors[slot].depth) >= 0 && actors[slot].hasFlag(0x80000008))
            {
                short cursor = head;
                short previous = -1;
                // Insertion stops before the first entry of equal or greater depth, so equal
                // depths draw in reverse active-list order.
                for(; cursor >= 0 && actors[cursor].depth < depth; cursor = drawNext[cursor])
                    previous = cursor;

                if(previous < 0)
                    head = slot;
                else
                    drawNext[previous] = slot;
                drawNext[slot] = cursor;
            }
        }

        iterNext = head;
        while(iterNext >= 0)
        {
            actors[iterNext].paint(g);
            iterNext = drawNext[iterNext];
        }
        if(shaking)
        {
            if(tiledMode)
                g.translate(0, (shakeFrames & 1) != 0 ? -shakeAmount : 0);
            else
                g.translate(0, shakeAmount);
            // Post-decrement, so shaking ends after shakeFrames + 1 frames; each shake frame also
            // forces a HUD repaint.
            if(shakeFrames-- == 0)
                shaking = false;
            needRedraw = true;
        }
    }

    static final void setCameraTarget(int x, int y)
    {
        cameraTargetX = x;
        cameraTargetY = y;
    }

    /**
     * Aims the 176 x 186 view so the target sits at 88, 93, clamped to layer 1 one pixel short of
     * its far limit. Smooth mode caps the larger axis at 30 pixels, scales the other to keep
     * direction and moves half: dx 100, dy 20 gives ratio 51, dx 30, dy 5, so the camera moves 15
     * and 2.
     */
    static final void centerCamera(boolean smooth)
    {
        if(tiledMode)
        {
            cameraY = 0;
            cameraX = 0;
        } else
        {
            int i;
            if((i = cameraTargetX - 88) < 0)
                i = 0;
            if(i >= layerWidth[1] - 176)
                i = layerWidth[1] - 176 - 1;
            int j;
            if((j = cameraTargetY - 93) < 0)
                j = 0;
            if(j >= layerHeight[1] - 186)
                j = layerHeight[1] - 186 - 1;
            if(smooth)
            {
                int dx = i - cameraX;
                int dy = j - cameraY;
                int absX = dx >= 0 ? dx : -dx;
                int absY = dy >= 0 ? dy : -dy;
                if(absX > absY)
                {
                    if(absX > 30)
                    {
                        int ratio = (dy << 8) / dx;
                        dx = dx > 0 ? 30 : -30;
                        dy = (dx * ratio) >> 8;
                    }
                } else
                if(absX < absY && absY > 30)
                {
                    int ratio = (dx << 8) / dy;
                    dy = dy > 0 ? 30 : -30;
                    dx = (dy * ratio) >> 8;
                }
                cameraX += dx / 2;
                cameraY += dy / 2;
            } else
            {
                cameraX = i;
                cameraY = j;
            }
        }
        viewRect[0] = (short)cameraX;
        viewRect[1] = (short)cameraY;
        viewRect[2] = (short)(cameraX + 176);
        viewRect[3] = (short)(cameraY + 186);
    }

    /**
     * First sequence that lists the object, or -1.
     */
    static final int sequenceForActor(int object)
    {
        for(int k = 0; k < sequenceCount; k++)
        {
            for(int l = 0; l < sequenceActorCounts[k]; l++)
                if(sequenceActors[k][l] == object)
                    return k;

        }

        return -1;
    }

    /**
     * Unbinds every active actor, then binds each listed object (spawning it if needed) with
     * trackIndex as its position in the list. In story mode a kind-18 actor sets player mode from
     * byte 1 of its first command. Also clears any dialog, shows the letterbox and cancels slow
     * motion.
     */
    static final void startSequence()
    {
        for(short slot = firstActive; slot >= 0; slot = nextActor[slot])
            actors[slot].trackIndex = -1;

        for(int i = 0; i < sequenceActorCounts[sequenceIndex]; i++)
        {
            Actor actor = actorForObject(sequenceActors[sequenceIndex][i]);
            if(storyMode && actor.kind == 18)
                if((sequenceCommands[sequenceIndex][i][1] & 0xff) == 5)
                    playerSprite.setPlayerMode(true);
                else
                    playerSprite.setPlayerMode(false);
            actor.trackIndex = i;
            actor.pathStep = 0;
        }

        sequenceTick = 0;
        sequenceCounter = 0;
        dialogActive = false;
        subtitleText = null;
        letterbox = true;
        setSlowMotion(false);
    }

    /**
     * Outside story mode the sequence index clears too; story mode keeps it so screen 4 can step
     * on. Removes the camera actor and, if the player took part, maps its state back: 2 to 1, 0
     * and 3 to 0, 4 to 6 to 2, keeping only flags 0x300000ff and setting 0x42000000.
     */
    static final void endSequence()
    {
        if(!storyMode)
            sequenceIndex = -1;
        sequenceTick = -1;
        short word0;
        if((word0 = objectActor[cameraObject]) >= 0)
            actors[word0].remove(false);
        cameraObject = -1;
        letterbox = false;
        if(playerSprite.trackIndex >= 0)
        {
            int i;
            if((i = playerSprite.state) == 0 || i == 2 || i == 3)
            {
                playerSprite.enterState(i == 2 ? 1 : 0);
                playerSprite.setAction(playerSprite.nextAnim);
                if(!storyMode)
                    playerSprite.alignToGround();
            }
            if(i == 4 || i == 5 || i == 6)
            {
                playerSprite.enterState(2);
                if(!storyMode)
                    playerSprite.alignToGround();
            }
            playerSprite.flags &= 0x300000ff;
            playerSprite.setFlag(0x42000000);
        }
        needRedraw = true;
    }

    /**
     * Runs ticks back to back until endSequence marks the sequence finished.
     */
    static final void skipSequence()
    {
        while(sequenceIndex >= 0 && sequenceTick >= 0)
            updateLevel();
    }

    static final void clearDialog()
    {
        subtitleText = null;
        dialogActive = false;
    }

    /**
     * Enabling also calls Actor.spawnEnemy five times; either way the 100-tick timeout restarts.
     */
    static final void setSlowMotion(boolean flag)
    {
        slowMotion = flag;
        slowTicks = 0;
        if(flag)
        {
            for(int i = 0; i < 5; i++)
                Actor.spawnEnemy();

        }
    }

    /**
     * Cursors start before the first segment (-1) at edge 0, so the first advanceScroll fills the
     * screen; platformEnd -1 means no platform band.
     */
    static final void initScroll()
    {
        leftEdge = 0;
        rightEdge = 0;
        spawnEdge = 0;
        leftSegment = -1;
        rightSegment = -1;
        spawnSegment = -1;
        farEdge = 0;
        farSegment = -1;
        platformStart = 0;
        platformEnd = -1;
        scrollSpeed = -3840;
    }

    /**
     * Moves the segment cursors. cameraX is always 0 in tiled mode, so edges are screen x
     * positions and each call shifts them by scrollSpeed >> 8 = -15 pixels.
     */
    static final boolean advanceScroll()
    {
        // Retires segments whose right edge passed the screen's left; a segment with bit 0x80
        // saves a checkpoint as it leaves.
        while(leftEdge <= cameraX)
        {
            leftSegment++;
            if(loopMode && leftSegment == segmentCount)
                leftSegment = 0;
            int offset = leftSegment * 6;
            int kind = segmentData[offset + 0] & 0xf;
            leftEdge += layerWidth[kind];
            if((segmentData[offset + 0] & 0x80) != 0)
                saveCheckpoint();
        }
        while(rightEdge < cameraX + 176)
        {
            // Before the next segment appears, the one finishing its entry creates its requested
            // actors: byte 1 makes Actor.create(21, ...) start left of the screen moving right 5
            // pixels a tick (1280 >> 8) at y 162 or 198 by player height, and byte 2 places
            // Actor.create(22, ...) at the right edge on y 162 + row * 18.
            if(rightSegment >= 0)
            {
                int offset = rightSegment * 6;
                if(segmentData[offset + 1] >= 0)
                {
                    int y;
                    if(playerSprite.y >> 8 > 180)
                        y = 41472;
                    else
                        y = 50688;
                    Actor actor;
                    (actor = Actor.create(21, 3, 0, y, false)).x = 0 - actor.getVar((short)8222) << 8;
                    actor.vx = 1280;
                }
                byte row;
                if((row = segmentData[offset + 2]) >= 0)
                {
                    Actor actor;
                    (actor = Actor.create(22, 14, 0, 162 + row * 18 << 8, false)).x = cameraX + 176 - actor.getVar((short)8220) << 8;
                }
            }
            rightSegment++;
            if(loopMode && rightSegment == segmentCount)
                rightSegment = 0;
            int offset = rightSegment * 6;
            int kind = segmentData[offset + 0] & 0xf;
            byte pattern;
            // Byte 4 lays four items across the new segment, a quarter of layer 2's width apart:
            // pattern 1 (row 0, slope 1) starts at y 183 and steps 5 pixels per item.
            if((pattern = segmentData[offset + 4]) >= 0)
            {
                int y = 183 + pickupRows[pattern] * 20;
                int dy = pickupSlopes[pattern] * 20 / 4;
                int spacing = layerWidth[2] / 4;
                int x = rightEdge + spacing / 2;
                for(int n = 0; n < 4; n++)
                {
                    Actor.create(4, 6, x << 8, y << 8, false);
                    x += spacing;
                    y += dy;
                }

            }
            rightEdge += layerWidth[kind];
        }
        // 150 pixels ahead, bytes 3 and 5 place actors at the segment centre, and layer types 9,
        // 10 and 11 set the platform band.
        while(spawnEdge < cameraX + 176 + 150)
        {
            if(spawnSegment >= segmentCount - 1)
            {
                if(!loopMode)
                    break;
                spawnSegment = -1;
            }
            spawnSegment++;
            int offset = spawnSegment * 6;
            int kind = segmentData[offset + 0] & 0xf;
            spawnEdge += layerWidth[kind];
            byte row;
            if((row = segmentData[offset + 3]) >= 0)
            {
                Actor.create(26, 0, 0, 162 + row * 18 << 8, false).x = spawnEdge - layerWidth[kind] / 2 << 8;
            }
            byte row2;
            if((row2 = segmentData[offset + 5]) >= 0)
            {
                Actor actor2;
                (actor2 = Actor.create(12, 24, 0, 162 + row2 * 18 << 8, false)).depth = actor2.y + 10;
                actor2.x = spawnEdge - layerWidth[kind] / 2 << 8;
                // counter is how many scroll ticks bring the placed point to the player's x. The
                // start is moved back along the actor's velocity by that many ticks.
                actor2.counter = (playerSprite.x - actor2.x) / scrollSpeed;
                actor2.x -= actor2.vx * actor2.counter;
                actor2.y -= actor2.vy * actor2.counter;
            }
            // Type 9 opens the band 140 pixels before the segment end and stores the created
            // actor's slot in player var 8194; type 10 extends it; type 11 ends it 140 pixels into
            // the segment.
            if(kind == 9)
            {
                platformStart = spawnEdge - 140;
                platformEnd = spawnEdge;
                playerSprite.setVar((short)8194, Actor.create(6, 22, 40960, 42752, false).slot);
                continue;
            }
            if(kind == 10)
            {
                platformEnd = spawnEdge;
                continue;
            }
            if(kind == 11)
                platformEnd = spawnEdge - layerWidth[kind] + 140;
        }
        // 200 pixels ahead, type-8 segments create an actor at the segment's left moving with the
        // scroll.
        while(farEdge < cameraX + 176 + 200)
        {
            if(farSegment >= segmentCount - 1)
            {
                if(!loopMode)
                    break;
                farSegment = -1;
            }
            farSegment++;
            int offset = farSegment * 6;
            int kind = segmentData[offset + 0] & 0xf;
            farEdge += layerWidth[kind];
            if(kind == 8)
            {
                Actor actor1;
                (actor1 = Actor.create(37, -1, 0, 46080, false)).x = farEdge - layerWidth[kind] << 8;
                actor1.vx = scrollSpeed;
            }
        }
        leftEdge += scrollSpeed >> 8;
        rightEdge += scrollSpeed >> 8;
        spawnEdge += scrollSpeed >> 8;
        farEdge += scrollSpeed >> 8;
        platformStart += scrollSpeed >> 8;
        platformEnd += scrollSpeed >> 8;
        return false;
    }

    /**
     * leftEdge is the right edge of leftSegment, so drawing starts one width left of it; when
     * rightSegment has wrapped below leftSegment the loop runs past segmentCount and indexes
     * modulo it.
     */
    static final void drawSegments(Graphics g)
    {
        int x = leftEdge;
        for(int j = leftSegment; j <= (rightSegment >= leftSegment ? rightSegment : rightSegment + segmentCount); j++)
        {
            int offset = j % segmentCount * 6;
            int kind = segmentData[offset + 0] & 0xf;
            if(j == leftSegment)
                x -= layerWidth[kind];
            drawSegment(g, kind, x);
            x += layerWidth[kind];
        }

    }

    /**
     * Repeats each scrolling layer across the screen; a positive offset starts one width earlier
     * so the left side is covered.
     */
    static final void drawTiledLayers(Graphics g)
    {
        for(int i = 0; i < layerCount; i++)
        {
            if(tiledLayers[i] == null || !layerScrolls[i])
                continue;
            int x = layerOffsetX[i];
            int width = layerWidth[i];
            if(x > 0)
                x -= width;
            if(tiledLayers[i] != null)
            {
                g.setClip(0, 0, 176, 204);
                for(; x < 176; x += width)
                {
                    if(x + width >= 0)
                    {
                        tiledLayers[i].setPosition(x, layerY[i]);
                        tiledLayers[i].paint(g);
                    }
                }
            }
        }

    }

    static final void drawSegment(Graphics g, int i, int j)
    {
        tiledLayers[i].setPosition(j, layerY[i]);
        tiledLayers[i].paint(g);
    }

    /**
     * Tests collider's box, not actor's, moved by its velocity; actor supplies only its kind.
     * Entry 3 at 204 or more gives 2. The first segment it overlaps whose ground is below entry 1
     * gives 2 within 4 pixels, else 1. Kind 19 overlapping the platform band (y 167..183) gives 1
     * when its right edge is under 16 pixels past platformStart, else 3; otherwise 0.
     */
    static final int checkGround(Actor actor)
    {
        short aword0[] = Actor.bufC;
        collider.getCorners(1, aword0);
        offsetRect(aword0, velX >> 8, velY >> 8);
        if(aword0[3] >= 204)
            return 2;
        int x = leftEdge;
        for(int seg = leftSegment; seg <= (rightSegment >= leftSegment ? rightSegment : rightSegment + segmentCount); seg++)
        {
            int kind = segmentData[seg % segmentCount * 6 + 0] & 0xf;
            if(seg == leftSegment)
                x -= layerWidth[kind];
            int end = x + layerWidth[kind];
            if(aword0[2] > x && aword0[0] < end && aword0[1] < layerGround[kind])
                return Math.abs(aword0[1] - layerGround[kind]) <= 4 ? 2 : 1;
            x = end;
        }

        Actor.bufA[0] = (short)platformStart;
        Actor.bufA[1] = 167;
        Actor.bufA[2] = (short)platformEnd;
        Actor.bufA[3] = 183;
        if(actor.kind == 19 && platformEnd > 0 && rectsOverlap(aword0, Actor.bufA))
            return aword0[2] - Actor.bufA[0] < 16 ? 1 : 3;
        else
            return 0;
    }

    /**
     * Takes the head of the free list and pushes it onto the front of the active list. A negative
     * i leaves the actor unbound to any object. Returns null with no list change when the pool is
     * empty or Actor.spawn refuses.
     */
    static final Actor spawnActor(int i, boolean flag)
    {
        short word0;
        if((word0 = freeHead) < 0)
            return null;
        if(actors[word0].spawn(i, flag))
        {
            if(i >= 0)
                objectActor[i] = word0;
            freeHead = nextActor[word0];
            if(freeHead >= 0)
                prevActor[freeHead] = -1;
            nextActor[word0] = firstActive;
            if(firstActive >= 0)
                prevActor[firstActive] = word0;
            firstActive = word0;
            return actors[word0];
        } else
        {
            return null;
        }
    }

    /**
     * Only when the actor's isFree() agrees: unbinds its object, unlinks the slot and pushes it on
     * the free list, returning the actor; otherwise null and nothing changes.
     */
    static final Actor releaseActor(int i)
    {
        int object = actors[i].index;
        if(actors[i].isFree())
        {
            if(object >= 0)
                objectActor[object] = -1;
            if(prevActor[i] >= 0)
                nextActor[prevActor[i]] = nextActor[i];
            else
                firstActive = nextActor[i];
            if(nextActor[i] >= 0)
                prevActor[nextActor[i]] = prevActor[i];
            prevActor[i] = -1;
            nextActor[i] = freeHead;
            if(freeHead >= 0)
                prevActor[freeHead] = (short)i;
            freeHead = (short)i;
            return actors[i];
        }
        return null;
    }

    /**
     * Spawns and resets an actor for an unbound object, then returns the bound one.
     */
    static final Actor actorForObject(int i)
    {
        if(objectActor[i] < 0)
        {
            spawnActor(i, true).reset();
        }
        return actors[objectActor[i]];
    }

    /**
     * Fills the caller's buffer with record words 6..9, the object's rectangle; callers pass
     * shared buffers such as Actor.bufC, so the result holds only until that buffer's next use.
     */
    static final short[] objectRect(int i, short aword0[])
    {
        System.arraycopy(objectData, objectOffsets[i] + 6, aword0, 0, 4);
        return aword0;
    }

    /**
     * Key bit 0x4000 writes word (key & 0xff) of the object record; otherwise it writes var (key &
     * 0xff) of the bound actor, which must exist.
     */
    static final void setObjectValue(int i, short word0, int value)
    {
        if((word0 & 0x4000) == 0x4000)
            objectData[(word0 & 0xff) + objectOffsets[i]] = (short)value;
        else
            actors[objectActor[i]].vars[word0 & 0xff] = (short)value;
    }

    /**
     * One bit per 256-pixel cell of layer 1, row-major, so the map must have at most 32 cells.
     * With layer 1 1024 wide (stride 4), x 300..600 and y 0..100 cover columns 1 and 2 of row 0,
     * giving mask 6.
     */
    static final int cellMask(short aword0[])
    {
        int mask = 0;
        int maxX = layerWidth[1] - 1 >> 8;
        int maxY = layerHeight[1] - 1 >> 8;
        int right;
        if((right = aword0[2] >> 8) > maxX)
            right = maxX;
        int bottom;
        if((bottom = aword0[3] >> 8) > maxY)
            bottom = maxY;
        int top;
        if((top = aword0[1] >> 8) < 0)
            top = 0;
        int left;
        if((left = aword0[0] >> 8) < 0)
            left = 0;
        int stride = maxX + 1;
        int bit = 1 << top * stride;
        for(; top <= bottom; top++)
        {
            for(int x = left; x <= right; x++)
                mask |= bit << x;

            bit <<= stride;
        }

        return mask;
    }

    /**
     * Creates the wrapping tile buffer at class setup.
     */
    static final void initOffscreen()
    {
        bufferWidth = 192;
        bufferHeight = 208;
        screenImage = Image.createImage(bufferWidth, bufferHeight);
        screenGraphics = screenImage.getGraphics();
    }

    static final void releaseLayers()
    {
        layerCols = null;
        layerRows = null;
        layerWidth = null;
        layerHeight = null;
        layerScrolls = null;
        layerOffsetX = null;
        layerY = null;
        layerSpeed = null;
        layerGround = null;
        layerExtra = null;
        layerCells = null;
        layerTileCols = null;
        layerTileSet = null;
        layerImageData = null;
        layerImages = null;
        tiledLayers = null;
    }

    /**
     * Tiled maps move parallax offsets until the last segment is in view and wrap each by its
     * width. Free-scrolling maps paint only newly exposed tiles: camera x 160 to 176 moves left
     * from 10 to 11, so only column 22 (old right 21 plus 1) is painted.
     */
    static final void updateScroll(int x, int y, boolean full)
    {
        if(tiledMode)
        {
            for(int i = 0; i < layerCount; i++)
                if(layerScrolls[i])
                {
                    if(rightSegment < segmentCount - 1)
                        layerOffsetX[i] += layerSpeed[i];
                    if(layerOffsetX[i] + layerWidth[i] <= 0)
                        layerOffsetX[i] += layerWidth[i];
                }

            return;
        }
        int left = x / 16;
        int right = left + 11;
        int top = y / 16;
        int bottom = top + 11 + 1;
        if(full)
        {
            paintTileRegion(left, top, right, bottom);
            cachedLeft = left;
            cachedTop = top;
            cachedRight = right;
            cachedBottom = bottom;
        }
        // redraw only the newly exposed columns and rows of the wrapping buffer
        if(cachedLeft != left)
        {
            int from;
            int to;
            if(cachedLeft < left)
            {
                from = cachedRight + 1;
                to = right;
            } else
            {
                from = left;
                to = cachedLeft - 1;
            }
            paintTileRegion(from, top, to, bottom);
            cachedLeft = left;
            cachedRight = right;
        }
        if(cachedTop != top || cachedBottom != bottom)
        {
            int from;
            int to;
            if(cachedTop < top)
            {
                from = cachedBottom + 1;
                to = bottom;
            } else
            {
                from = top;
                to = cachedTop - 1;
            }
            paintTileRegion(left, from, right, to);
            cachedTop = top;
            cachedBottom = bottom;
        }
    }

    /**
     * Copies the 176 x 186 view out of the wrapping buffer in up to four pieces. Camera x 100:
     * start 100 and end 276 % 192 = 84 wrap, so 92 pixels come from buffer x 100 and 84 from x 0,
     * placed at screen x 92.
     */
    static final void drawBackground(Graphics g, int i, int j)
    {
        if(!sceneVisible)
        {
            g.setColor(0);
            g.setClip(0, 0, 176, 186);
            g.fillRect(0, 0, 176, 186);
            return;
        }
        if(tiledMode)
        {
            drawTiledLayers(g);
            if(tiledMode)
                drawSegments(g);
            return;
        }
        int k = i % bufferWidth;
        int l = j % bufferHeight;
        int i1 = (i + 176) % bufferWidth;
        int j1 = (j + 186) % bufferHeight;
        if(i1 > k)
        {
            if(j1 > l)
            {
                drawBufferPart(g, k, l, 176, 186, 0, 0);
                return;
            }
            drawBufferPart(g, k, l, 176, 186 - j1, 0, 0);
            drawBufferPart(g, k, 0, 176, j1, 0, 186 - j1);
            return;
        }
        if(j1 > l)
        {
            drawBufferPart(g, k, l, 176 - i1, 186, 0, 0);
            drawBufferPart(g, 0, l, i1, 186, 176 - i1, 0);
            return;
        }
        drawBufferPart(g, k, l, 176 - i1, 186 - j1, 0, 0);
        drawBufferPart(g, k, 0, 176 - i1, j1, 0, 186 - j1);
        drawBufferPart(g, 0, l, i1, 186 - j1, 176 - i1, 0);
        drawBufferPart(g, 0, 0, i1, j1, 176 - i1, 186 - j1);
    }

    /**
     * Clamps to layer 0's size and paints each tile into its wrapped buffer position from every
     * layer except 2 and 3; each layer is indexed by its own column count, so drawn layers are
     * taken to share layer 0's size.
     */
    static final void paintTileRegion(int x1, int y1, int x2, int y2)
    {
        if(x1 < 0)
            x1 = 0;
        if(y1 < 0)
            y1 = 0;
        if(x2 >= layerCols[0])
            x2 = layerCols[0] - 1;
        if(y2 >= layerRows[0])
            y2 = layerRows[0] - 1;
        int py = y1 * 16 % bufferHeight;
        for(int row = y1; row <= y2; row++)
        {
            int px = x1 * 16 % bufferWidth;
            for(int col = x1; col <= x2; col++)
            {
                screenGraphics.setClip(px, py, 16, 16);
                for(int layer = 0; layer < layerCount; layer++)
                {
                    if(layer == 2 || layer == 3)
                        continue;
                    int cell = layerCells[layer][layerCols[layer] * row + col] & 0xff;
                    int transform = Sprite.TRANS_NONE;
                    // Bit 7 draws the tile mirrored through drawRegion.
                    if((cell & 0x80) != 0)
                        transform = Sprite.TRANS_MIRROR;
                    int tile;
                    if((tile = cell & 0x7f) != 127 && useTileImages)
                        if(transform == Sprite.TRANS_NONE)
                            screenGraphics.drawImage(layerTiles[layer][tile], px, py, Graphics.TOP | Graphics.LEFT);
                        else
                            screenGraphics.drawRegion(layerTiles[layer][tile], 0, 0, 16, 16, transform, px, py, Graphics.TOP | Graphics.LEFT);
                }

                px += 16;
                if(px >= bufferWidth)
                    px -= bufferWidth;
            }

            py += 16;
            if(py >= bufferHeight)
                py -= bufferHeight;
        }

    }

    /**
     * Copies a k by l region from buffer position (i, j) to screen position (i1, j1) by clipping
     * and offsetting the whole image.
     */
    static final void drawBufferPart(Graphics g, int i, int j, int k, int l, int i1, int j1)
    {
        g.setClip(i1, j1, k, l);
        g.drawImage(screenImage, i1 - i, j1 - j, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Must come before moveCollider or checkGround for this actor.
     */
    static final void setCollider(Actor sprite)
    {
        collider = sprite;
        refreshCollider();
    }

    /**
     * Caches velocity, box edges from vars 8214/8215 (x) and 8221/8223 (y), facing and state, and
     * clears the results for a new run.
     */
    static final void refreshCollider()
    {
        resolvedFlags = 0;
        collisionFlags = 0;
        collisionResult[4] = 0;
        collisionResult[0] = -1;
        collisionResult[1] = -1;
        velX = collider.vx;
        velY = collider.vy;
        boxLeft = collider.getVar((short)8214);
        boxRight = collider.getVar((short)8215);
        boxTop = collider.getVar((short)8221);
        boxBottom = collider.getVar((short)8223);
        boxCenter = (boxLeft + boxRight) / 2;
        facing = collider.hasFlag(0x80000001) ? -1 : 1;
        colliderState = collider.state;
    }

    /**
     * Chooses probes from motion: moving the way it faces probes the front (7), otherwise the back
     * (448); falling probes below (56), rising above (3584). (velX ^ facing) >= 0 exactly when
     * both share a sign. Bits already run since the last refresh are skipped, so repeat calls
     * return the stored flags; a changed state, facing or velocity refreshes the cache.
     */
    static final int moveCollider(int flags)
    {
        if(colliderState != collider.state || facing < 0 != collider.hasFlag(0x80000001) || velX != collider.vx || velY != collider.vy)
            refreshCollider();
        probeX = collider.x;
        probeY = collider.y;
        if(velX != 0)
            flags |= (velX ^ facing) >= 0 ? 7 : 448;
        if(velY != 0)
            flags |= velY > 0 ? 56 : 3584;
        int i = flags & ~resolvedFlags;
        resolvedFlags |= flags & 0xffffff;
        if((i & 0xff0000) != 0)
            resolveSpecial(i);
        if((i & 0xffff) != 0)
            resolveMove(i);
        return collisionFlags;
    }

    static final void resolveSpecial(int flags)
    {
        if((flags & 0x20000) == 131072)
            collisionFlags |= checkPlatform();
        if((flags & 0x10000) == 65536)
            collisionFlags |= checkStep();
    }

    /**
     * Splits the move into 2 * (pixels / 16) + 1 substeps: velX 8192 (32 pixels) gives 8192 / 16
     * >> 8 = 2, so 5 steps of 1638. Each substep moves x then y, probes tiles and snaps to walls,
     * floors and ceilings; high flag bits add slope, climb, type-2 and type-14 handling. The final
     * position goes to collisionResult.
     */
    static final void resolveMove(int flags)
    {
        int steps = Math.max(Math.abs(velX / 16) >> 8, Math.abs(velY / 16) >> 8) * 2 + 1;
        int dx = velX / steps;
        int dy = velY / steps;
        for(int n = 0; n < steps; n++)
        {
            boolean wasBlocked = (collisionFlags & 1) == 1;
            int horizontal;
            if((horizontal = flags & 0x1c7) != 0)
            {
                probeX += dx;
                collisionFlags |= probeTiles(horizontal);
            }
            if(resolveWalls(horizontal))
                dx = 0;
            if((flags & 0x4000000) == 0x4000000 && trySlope())
                break;
            if((flags & 0x1000000) == 0x1000000 && probeValues[0] == 2)
                dx = 0;
            if(((flags & ~0x1c7) & 0xffff) != 0)
            {
                // If this substep changed the front-wall state, y is not moved and the substep is
                // repeated, so total vertical travel is not cut short.
                if(wasBlocked == ((collisionFlags & 1) == 1))
                    probeY += dy;
                else
                    n--;
                collisionFlags |= probeTiles(flags);
            }
            if((flags & 0x8000000) == 0x8000000 && (probeValues[13] == 14 || probeValues[4] == 14))
            {
                collisionFlags |= 0x200000;
                break;
            }
            if((flags & 0x4000000) == 0x4000000 && trySlope())
                break;
            if((flags & 0xe00) != 0 && (collisionFlags & 0x1000) == 4096)
            {
                dy = 0;
                flags &= ~0xe00;
                // Ceiling hit: box top goes to the first row below the ceiling tile and upward
                // probing stops.
                probeY = (aboveRow + 1) * 16 - boxTop << 8;
            }
            if((flags & 0x38) != 0 && (collisionFlags & 0x10) == 16)
            {
                dy = 0;
                flags &= ~0x38;
                // Floor hit: box bottom goes one pixel above the floor row, resting on it.
                probeY = belowRow * 16 - 1 - boxBottom << 8;
            }
            if((flags & 0x2000000) == 33554432 && tryClimb())
                break;
            if((flags & 0x1000000) == 16777216)
            {
                int tileX = -1;
                if(probeValues[0] == 2)
                    tileX = frontCol;
                else
                if(probeValues[9] == 2)
                    tileX = leftCol;
                else
                if(probeValues[10] == 2)
                    tileX = centerCol;
                if(tileX >= 0)
                {
                    collisionFlags |= 0x80000;
                    // Both facings give the centre of the type-2 tile, x = tile * 16 + 8.
                    probeX = (tileX + (facing > 0 ? 0 : 1)) * 16 + (facing > 0 ? 8 : -8) << 8;
                    break;
                }
            }
            if(dx == 0 && dy == 0)
                break;
        }

        collisionResult[0] = probeX;
        collisionResult[1] = probeY;
    }

    /**
     * Snaps x so the box edge touches the blocking column: facing 1 with frontCol 5 gives edgeX
     * 79, the last pixel before column 5; facing -1 gives 96, the first pixel after it.
     */
    static final boolean resolveWalls(int mask)
    {
        boolean active = false;
        if((mask & 7) != 0 && (collisionFlags & 1) == 1)
        {
            active = true;
            edgeX = (frontCol + (facing > 0 ? 0 : 1)) * 16 - (facing > 0 ? 1 : 0);
            probeX = edgeX - boxLeft << 8;
        }
        if((mask & 0x1c0) != 0 && (collisionFlags & 0x100) == 256)
        {
            active = true;
            edgeX = (backCol + (facing < 0 ? 0 : 1)) * 16 - (facing < 0 ? 1 : 0);
            probeX = edgeX - boxRight << 8;
        }
        return active;
    }

    /**
     * Types 4 and 5 in front are slopes rising one pixel per two horizontal pixels from the tile
     * edge; type 5 sits 8 pixels lower (2048 >> 8).
     */
    static final boolean trySlope()
    {
        if(probeValues[0] != 4 && probeValues[0] != 5)
            return false;
        collisionFlags |= 0x100000;
        edgeX = (frontCol + (facing > 0 ? 0 : 1)) * 16 - (facing > 0 ? 1 : 0) << 8;
        probeY = (topRow * 16 << 8) + (probeX - edgeX) / 2;
        if(probeValues[0] == 5)
            probeY += 2048;
        return true;
    }

    /**
     * Front top tile solid while the tiles above it and above the box are open counts as a ledge:
     * x goes to the edge and y to one pixel above the tile row.
     */
    static final boolean tryClimb()
    {
        if(probeValues[0] == 7 && probeValues[12] < 7 && probeValues[9] < 7)
        {
            collisionFlags |= 0x40000;
            probeX = (frontCol + (facing > 0 ? 0 : 1)) * 16 - (facing > 0 ? 1 : 0) << 8;
            probeY = topRow * 16 - 1 << 8;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Computes box rows and columns at the probe position and reads each requested probe. Cells
     * off the map read 15 through cellAt and so block. A blocking probe sets its group bit (1
     * front, 0x10 below, 0x100 back, 0x1000 above) plus its own; probes 12 and 13 only record.
     */
    static final int probeTiles(int mask)
    {
        int collision = 0;
        for(int i = 0; i < probeValues.length; i++)
            probeValues[i] = -1;

        int tx = probeX >> 8;
        int ty = probeY >> 8;
        // Division rounds toward zero, so x -5 would land in column 0; shifting one tile left
        // gives -21 / 16 = -1, off the map.
        if(boxLeft + tx < 0 || boxRight + tx < 0)
            tx -= 16;
        leftCol = (boxLeft + tx) / 16;
        rightCol = (boxRight + tx) / 16;
        topRow = (boxTop + ty) / 16;
        bottomRow = (boxBottom + ty) / 16;
        centerCol = (boxCenter + tx) / 16;
        frontCol = (boxLeft + tx + facing) / 16;
        backCol = (boxRight + tx - facing) / 16;
        aboveRow = (boxTop + ty - 1) / 16;
        belowRow = (boxBottom + ty + 1) / 16;
        if((mask & 1) == 1)
        {
            probeValues[0] = tileAt(frontCol, topRow);
            if(probeValues[0] >= 7)
                collision = 3;
        }
        if((mask & 2) == 2)
        {
            probeValues[1] = tileAt(frontCol, topRow + 1);
            if(probeValues[1] >= 7)
                collision |= 5;
        }
        if((mask & 4) == 4)
        {
            probeValues[2] = tileAt(frontCol, bottomRow);
            if(probeValues[2] >= 7)
                collision |= 9;
        }
        if((mask & 8) == 8)
        {
            probeValues[3] = tileAt(leftCol, belowRow);
            if(probeValues[3] >= 7)
                collision |= 0x30;
        }
        if((mask & 0x10) == 16)
        {
            probeValues[4] = tileAt(centerCol, belowRow);
            if(probeValues[4] >= 7)
                collision |= 0x50;
        }
        if((mask & 0x20) == 32)
        {
            probeValues[5] = tileAt(rightCol, belowRow);
            if(probeValues[5] >= 7)
                collision |= 0x90;
        }
        if((mask & 0x40) == 64)
        {
            probeValues[6] = tileAt(backCol, topRow);
            if(probeValues[6] >= 7)
                collision |= 0x300;
        }
        if((mask & 0x80) == 128)
        {
            probeValues[7] = tileAt(backCol, topRow + 1);
            if(probeValues[7] >= 7)
                collision |= 0x500;
        }
        if((mask & 0x100) == 256)
        {
            probeValues[8] = tileAt(backCol, bottomRow);
            if(probeValues[8] >= 7)
                collision |= 0x900;
        }
        if((mask & 0x200) == 512)
        {
            probeValues[9] = tileAt(leftCol, aboveRow);
            if(probeValues[9] >= 7)
                collision |= 0x3000;
        }
        if((mask & 0x400) == 1024)
        {
            probeValues[10] = tileAt(centerCol, aboveRow);
            if(probeValues[10] >= 7)
                collision |= 0x5000;
        }
        if((mask & 0x800) == 2048)
        {
            probeValues[11] = tileAt(rightCol, aboveRow);
            if(probeValues[11] >= 7)
                collision |= 0x9000;
        }
        if((mask & 0x1000) == 4096)
            probeValues[12] = tileAt(leftCol + facing, topRow - 1);
        if((mask & 0x2000) == 8192)
            probeValues[13] = tileAt(centerCol, belowRow - 1);
        return collision;
    }

    /**
     * Looks at a band 1.5 times the box height (384 / 256) up from the box bottom, 48 pixels for
     * height 32. Returns 65536 and snaps x to the column edge only when every row of the band has
     * type 7 in front and an open tile in the box's own column.
     */
    static final int checkStep()
    {
        int stepHeight = ((boxBottom - boxTop) * 384) >> 8;
        leftCol = ((probeX >> 8) + boxLeft) / 16;
        frontCol = leftCol + facing;
        int py;
        bottomRow = ((py = probeY >> 8) + boxBottom) / 16;
        topRow = (py + boxBottom - stepHeight) / 16;
        int row;
        for(row = topRow; row <= bottomRow && tileAt(frontCol, row) == 7 && tileAt(leftCol, row) < 7; row++);
        if(row > bottomRow)
        {
            edgeX = (leftCol + (facing > 0 ? 1 : 0)) * 16 - (facing > 0 ? 1 : 0);
            probeX = edgeX - boxLeft << 8;
            collisionResult[0] = probeX;
            return 65536;
        } else
        {
            return 0;
        }
    }

    /**
     * 131072 when every column under the box's bottom row reads type 1; the swap orders the two
     * columns so the loop runs from the smaller one.
     */
    static final int checkPlatform()
    {
        int px;
        leftCol = ((px = probeX >> 8) + boxLeft) / 16;
        rightCol = (px + boxRight) / 16;
        bottomRow = ((probeY >> 8) + boxBottom) / 16;
        if(leftCol < rightCol)
        {
            int swap = leftCol;
            leftCol = rightCol;
            rightCol = swap;
        }
        int col;
        for(col = rightCol; col <= leftCol && tileAt(col, bottomRow) == 1; col++);
        if(col > leftCol)
            return 131072;
        else
            return 0;
    }

    /**
     * Sets (flag true) or clears bits i in collision layer cells under the rectangle; adding 8
     * before dividing by 16 rounds to the nearest tile edge, and the rectangle is changed in
     * place. 0, 0, 32, 16 covers cells (0,0) and (1,0).
     */
    static final void markCells(short aword0[], int i, boolean flag)
    {
        offsetRect(aword0, 8, 8);
        aword0[0] /= 16;
        aword0[2] /= 16;
        aword0[1] /= 16;
        aword0[3] /= 16;
        int j = layerCols[2] * aword0[1] + aword0[0];
        if(!flag)
            i = ~i;
        for(int k = aword0[1]; k < aword0[3]; k++)
        {
            int l = j;
            for(int i1 = aword0[0]; i1 < aword0[2]; i1++)
            {
                if(flag)
                    layerCells[2][l] |= i;
                else
                    layerCells[2][l] &= i;
                l++;
            }

            j += layerCols[2];
        }

    }

    /**
     * Bit 0x40 makes any cell solid (7); otherwise the low nibble is the type.
     */
    static final byte tileAt(int x, int y)
    {
        int t;
        if(((t = cellAt(x, y, 2)) & 0x40) == 64)
            return 7;
        return (byte)(t & 0xf);
    }

    /**
     * Index of the first layer using the same tile set, or idx when no earlier layer does.
     */
    static final int firstSameTileSet(int idx)
    {
        int i;
        for(i = 0; i < idx && layerTileSet[i] != layerTileSet[idx]; i++);
        return i;
    }

    /**
     * Raw signed cell byte; 15 off the map.
     */
    static final int cellAt(int x, int y, int layer)
    {
        if(x >= 0 && x < layerCols[layer] && y >= 0 && y < layerRows[layer])
            return layerCells[layer][layerCols[layer] * y + x];
        return 15;
    }

    /**
     * 30 streaks around (ox, oy): each gets a random direction of 3 pixels per life step (768 in
     * 8.8) and a life below 15; position is life times direction, so streaks move inward and
     * restart at 15. Four grey bands of 7 or 8 streaks, bounds 0, 7, 15, 22, 30.
     */
    private static void drawParticles(Graphics g, int ox, int oy)
    {
        if(particlesReady == 0)
        {
            particlesReady = 1;
            for(int i = 0; i < 30; i++)
            {
                int angle = Math.abs(random.nextInt()) % 256;
                particleDx[i] = sinScaled(768, angle);
                particleDy[i] = cosScaled(768, angle);
                particleLife[i] = Math.abs(random.nextInt()) % 15;
            }

        }
        for(int i = 0; i < 30; i++)
        {
            particleLife[i]--;
            if(particleLife[i] <= 0)
            {
                int angle = Math.abs(random.nextInt()) % 256;
                particleDx[i] = sinScaled(768, angle);
                particleDy[i] = cosScaled(768, angle);
                particleLife[i] = 15;
            }
        }

        g.setClip(0, 0, 176, 204);
        for(int color = 0; color < 4; color++)
        {
            g.setColor(0xffffff - 0x111111 * color);
            for(int i = (color * 30) / 4; i < ((color + 1) * 30) / 4; i++)
            {
                int dist;
                int px = ((dist = particleLife[i]) * particleDx[i]) >> 8;
                int py = (dist * particleDy[i]) >> 8;
                g.drawLine(ox + px, oy + py, (ox + px) + (px >> 1), (oy + py) + (py >> 1));
            }
        }

    }

    /**
     * Stores the stats carried into the next level: with count 0 after level 0, next is 1, it is
     * written from index 6 and the count becomes 1; when next is below the count nothing is
     * stored.
     */
    static final void recordProgress()
    {
        int next;
        if((next = levelIndex + 1) >= levelCount)
            return;
        int base = 2 + 4 * next;
        if(next < progressData[0])
            return;
        progressData[0]++;
        progressData[base + 0] = (short)GameScene.maxHealth;
        progressData[base + 1] = (short)GameScene.ammo;
        progressData[base + 2] = (short)GameScene.shots;
        progressData[base + 3] = 0;
    }

    static final void allocProgress()
        throws Exception
    {
        progressData = new short[2 + 4 * levelCount];
    }

    /**
     * Packs progressData big-endian, two bytes per short: 0x0102 becomes 1, 2.
     */
    static final void saveProgress()
    {
        try
        {
            int count = 2 + 4 * levelCount;
            byte abyte0[] = new byte[count << 1];
            for(int i = 0; i < count; i++)
            {
                short word0 = progressData[i];
                abyte0[2 * i] = (byte)(0xff & word0 >> 8);
                abyte0[2 * i + 1] = (byte)(0xff & word0);
            }

            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Reads all of /sou into one array and builds one realized player per entry from slices given
     * by the index; entries 0..8 are MIDI, 9..12 WAV as stored, and 13 on ADPCM decoded to WAV
     * first.
     */
    final void loadSounds()
    {
        try
        {
            openStream(new DataInputStream("".getClass().getResourceAsStream("/sou")));
            readIndex();
            players = new Player[resourceCount];
            byte abyte0[] = new byte[resourceOffsets[resourceCount]];
            int ai[] = resourceOffsets;
            readBytes(abyte0);
            openStream(null);
            System.gc();
            for(int i = 0; i < resourceCount; i++)
            {
                InputStream inputstream;
                if(i <= 8)
                {
                    inputstream = new ByteArrayInputStream(abyte0, ai[i], ai[i + 1] - ai[i]);
                    players[i] = Manager.createPlayer(inputstream, "audio/midi");
                } else
                {
                    int length;
                    byte abyte1[] = new byte[length = ai[i + 1] - ai[i]];
                    System.arraycopy(abyte0, ai[i], abyte1, 0, length);
                    if(i >= 13)
                    {
                        inputstream = new ByteArrayInputStream(decodeAdpcmToWav(abyte1));
                    } else
                    {
                        inputstream = new ByteArrayInputStream(abyte1);
                    }
                    players[i] = Manager.createPlayer(inputstream, "audio/x-wav");
                }
                players[i].realize();
                inputstream.close();
            }

            System.gc();
            soundSlot = -1;
            musicSlot = -1;
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Ids up to 8 are music gated by musicOn, others effects gated by soundOn. A player already
     * STARTED is left alone; otherwise the previous player of the same class stops first, so at
     * most one music and one effect play.
     */
    static final void playSound(int id)
    {
        if(id <= 8)
        {
            if(!musicOn)
                return;
        }
        else if(!soundOn)
            return;
        if(players[id] != null && players[id].getState() != Player.STARTED)
        {
            if(id <= 8)
            {
                if(musicSlot >= 0)
                    stopPlayer(musicSlot);
                musicSlot = id;
            } else
            {
                if(soundSlot >= 0)
                    stopPlayer(soundSlot);
                soundSlot = id;
            }
            try
            {
                players[id].start();
                return;
            }
            catch(Exception exception)
            {
                return;
            }
        }
    }

    /**
     * Stops, then deallocates back to REALIZED, so the next start prefetches again; errors are
     * ignored.
     */
    static final void stopPlayer(int i)
    {
        try
        {
            if(players[i] == null)
                return;
            if(players[i].getState() == Player.STARTED)
                players[i].stop();
            if(players[i].getState() == Player.PREFETCHED)
                players[i].deallocate();
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    static final void copyBytes(byte src[], int len, byte dst[], int offset)
    {
        for(int i = 0; i < len; i++)
            dst[offset++] = src[i];

    }

    /**
     * Finds the first data byte: fmt size is at 16, the next chunk starts at 20 + size, and
     * exactly one chunk is expected before data. With fmt size 20 and a 4-byte middle chunk: 40,
     * its size at 44, data header at 52, data at 60.
     */
    static final int findDataChunk(byte wav[])
    {
        int index = 16 + (readIntLE(wav, 16) + 4);
        index += 4;
        int next = index + (readIntLE(wav, index) + 4);
        next += 8;
        return next;
    }

    /**
     * Same walk, returning the data chunk's size field, read at 56 in that example.
     */
    static final int readDataSize(byte wav[])
    {
        int index = 16 + (readIntLE(wav, 16) + 4);
        index += 4;
        int next = index + (readIntLE(wav, index) + 4);
        next += 4;
        return readIntLE(wav, next);
    }

    /**
     * 44-byte header plus room for i data bytes; the RIFF size is total minus 8 and the data size
     * is i, both little-endian.
     */
    static final byte[] buildWavHeader(int i)
    {
        int size;
        byte abyte0[] = new byte[size = i + 44];
        copyBytes(riffTag, 4, abyte0, 0);
        size -= 8;
        abyte0[4] = (byte)(size & 0xff);
        abyte0[5] = (byte)(size >> 8 & 0xff);
        abyte0[6] = (byte)(size >> 16 & 0xff);
        abyte0[7] = (byte)(size >> 24 & 0xff);
        copyBytes(waveTag, 4, abyte0, 8);
        copyBytes(fmtTag, 4, abyte0, 12);
        copyBytes(fmtChunkSize, 4, abyte0, 16);
        copyBytes(formatPcm, 2, abyte0, 20);
        copyBytes(channels, 2, abyte0, 22);
        copyBytes(sampleRate, 4, abyte0, 24);
        copyBytes(byteRate, 4, abyte0, 28);
        copyBytes(blockAlign, 2, abyte0, 32);
        copyBytes(bitsPerSample, 2, abyte0, 34);
        copyBytes(dataTag, 4, abyte0, 36);
        abyte0[40] = (byte)(i & 0xff);
        abyte0[41] = (byte)(i >> 8 & 0xff);
        abyte0[42] = (byte)(i >> 16 & 0xff);
        abyte0[43] = (byte)(i >> 24 & 0xff);
        return abyte0;
    }

    /**
     * Decodes one 256-byte block: a 4-byte header (16-bit predictor, step index, one byte passed
     * over) then 252 bytes of 4-bit codes, high nibble first, giving 505 samples with the header
     * one. Each output keeps the predictor's high byte, and the step used for a code is the one
     * from before its index change.
     */
    static final void decodeAdpcmBlock(byte src[], byte dst[], int dataOffset, int outOffset)
    {
        int predictor = readShortLE(src, dataOffset);
        int index = src[dataOffset + 2];
        dst[outOffset] = (byte)(predictor >>> 8);
        // flip the sign bit to get unsigned 8-bit samples
        dst[outOffset] = (byte)(dst[outOffset] & 0x7f | ~dst[outOffset] & 0x80);
        outOffset++;
        dataOffset += 4;
        int byteIdx = 0;
        byte curByte = 0;
        short stepSize = adpcmStepTable[index];
        for(int n = 504; n > 0; n--)
        {
            int code;
            if(byteIdx != 0)
                code = curByte & 0xf;
            else
                code = (curByte = src[dataOffset++]) >> 4 & 0xf;
            byteIdx = byteIdx != 0 ? 0 : 1;
            if((index += adpcmIndexTable[code]) < 0)
                index = 0;
            if(index > 88)
                index = 88;
            int sign = code & 8;
            int mag = code & 7;
            // diff = step / 8, plus step for bit 4, step / 2 for bit 2 and step / 4 for bit 1:
            // code 5 with step 16 gives 2 + 16 + 4 = 22.
            int diff = stepSize >> 3;
            if((mag & 4) != 0)
                diff += stepSize;
            if((mag & 2) != 0)
                diff += stepSize >> 1;
            if((mag & 1) != 0)
                diff += stepSize >> 2;
            if(sign != 0)
                predictor -= diff;
            else
                predictor += diff;
            stepSize = adpcmStepTable[index];
            dst[outOffset] = (byte)(predictor >>> 8);
            dst[outOffset] = (byte)(dst[outOffset] & 0x7f | ~dst[outOffset] & 0x80);
            outOffset++;
        }
    }

    /**
     * Decodes only whole 256-byte blocks (data size >> 8), each into 505 bytes after the header.
     */
    static final byte[] decodeAdpcmToWav(byte src[])
    {
        int dataOffset = findDataChunk(src);
        int numBlocks = readDataSize(src) >> 8;
        byte wav[] = buildWavHeader(505 * numBlocks);
        int wavOffset = 44;
        for(int blk = 0; blk < numBlocks; blk++)
        {
            decodeAdpcmBlock(src, wav, dataOffset, wavOffset);
            dataOffset += 256;
            wavOffset += 505;
        }

        return wav;
    }

    /**
     * Little-endian, with each byte masked to unsigned before shifting.
     */
    static final int readIntLE(byte buf[], int i)
    {
        return buf[i] & 0xff | (buf[i + 1] & 0xff) << 8 | ((buf[i + 2] & 0xff) << 16 | (buf[i + 3] & 0xff) << 24);
    }

    static final int readShortLE(byte buf[], int i)
    {
        return buf[i] & 0xff | (buf[i + 1] & 0xff) << 8;
    }

    /**
     * Class setup: slot 0 holds the player GameScene, the offscreen buffer is created, and the
     * camera target starts at the view centre, so centerCamera gives 0, 0 until a target is set.
     */
    static 
    {
        actors[0] = playerSprite = new GameScene();
        for(int i = 1; i < 30; i++)
        {
            actors[i] = new Actor();
            actors[i].slot = i;
        }

        sceneVisible = true;
        initOffscreen();
        savedObjectData = new short[2000];
        savedScroll = new short[16];
        statDefaults = new short[10];
        shaking = false;
        shakeFrames = 0;
        shakeAmount = 4;
        cameraTargetX = 88;
        cameraTargetY = 93;
        pickupRows = (new int[] {
            0, 0, 1, 1, 2, 2, 1
        });
        pickupSlopes = (new int[] {
            0, 1, 0, 1, 0, -1, -1
        });
        collisionResult = new int[5];
        probeValues = new byte[14];
        particleLife = new int[30];
        particleDx = new int[30];
        particleDy = new int[30];
        particlesReady = 0;
        progressData = null;
        adpcmIndexTable = (new short[] {
            -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, 
            -1, -1, 2, 4, 6, 8
        });
        adpcmStepTable = (new short[] {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 
            19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 
            130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 
            876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 
            5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
        });
        riffTag = (new byte[] {
            82, 73, 70, 70
        });
        waveTag = (new byte[] {
            87, 65, 86, 69
        });
        fmtTag = (new byte[] {
            102, 109, 116, 32
        });
        dataTag = (new byte[] {
            100, 97, 116, 97
        });
        fmtChunkSize = (new byte[] {
            16, 0, 0, 0
        });
        formatPcm = (new byte[] {
            1, 0
        });
        channels = (new byte[] {
            1, 0
        });
        sampleRate = (new byte[] {
            64, 31, 0, 0
        });
        byteRate = (new byte[] {
            64, 31, 0, 0
        });
        blockAlign = (new byte[] {
            1, 0
        });
        bitsPerSample = (new byte[] {
            8, 0
        });
    }
}
