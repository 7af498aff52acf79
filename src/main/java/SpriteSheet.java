/*
 * Decodes palette-indexed pixel data from the GameCanvas stream into RGB images, either all at
 * once or on demand through a shared ring cache. loadData reads flags, palettes and index bytes,
 * then derives each frame's start in indexData; selectPalette picks the active palette and its
 * block of cache keys. createFrames either builds the frame images at once or reserves a range of
 * cache keys. initCache must run after all reservations so imageCache covers every key, and
 * drawFrame then decodes on a miss, evicting the entry in the slot the cursor points to.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	/**
	 * Shared scratch for frames of up to 3600 pixels.
	 */
	static private int[] decodeBuffer = new int[60 * 60];
	
	static private final int[] zeroRow = new int[128];

	/**
	 * loadFrameSize sets frameWidth and frameHeight, and decodePixels fills pixels; both are read
	 * straight afterwards, so these calls must not interleave.
	 */
	static int[] pixels;
	
	byte[] indexData;
	int[] frameStarts;

	int[][] palettes;
	int paletteIndex = -1;

	int frameOffset;

	int flags, cellWidth, cellHeight;

	int dataLength;
	int indexShift, indexMask;

	int frameCount;
	byte[] frameSizes;
	
	static int frameWidth, frameHeight;

	int transparentIndex;

	static Image[] imageCache;
	static short[] cacheSlots;
	static int cacheOffset;
	static int cacheCursor;
	static int cacheCapacity;

	int baseIndex;

	public final void drawFrame(Graphics g, int frameIndex, int x, int y, int transform) {
		loadFrameSize(frameIndex);
		
		// Keys stay apart across sheets: baseIndex is this sheet's reserved block and frameOffset
		// the palette's part of it. Example: baseIndex 100, 20 frames, palette 1, frame 3 gives
		// key 123.
		int cacheKey = frameIndex + frameOffset + baseIndex;

		if (imageCache[cacheKey] == null) {
			// The cursor slot holds the oldest key still cached, so that image is dropped before
			// the slot is reused.
			if (cacheSlots[cacheCursor] >= 0)
				imageCache[cacheSlots[cacheCursor]] = null;

			cacheSlots[cacheCursor] = (short)cacheKey;
			cacheCursor = (cacheCursor + 1) % cacheCapacity;

			decodePixels(frameIndex, frameWidth * frameHeight);
			imageCache[cacheKey] = Image.createRGBImage(pixels,  frameWidth,  frameHeight, true);
		}

		g.drawRegion(imageCache[cacheKey], 0, 0, frameWidth, frameHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);

		// Releases the decoded pixels once the image exists.
		pixels = null;
	}

	public final Image[] createFrames(int paletteId, int cacheSize) {
		// The array has room for all palettes, but only the first frameCount entries are filled,
		// and frames of zero width or height stay null.
		if (cacheSize == 0) {
			Image[] frames = new Image[palettes.length * frameCount];
			// Reset so selectPalette always applies paletteId.
			paletteIndex = -1;
			selectPalette(paletteId);

			for (int i = 0; i < frameCount; i++) {
				loadFrameSize(i);

				if (frameWidth > 0 && frameHeight > 0) {
					decodePixels(i, frameWidth * frameHeight);
					frames[i] = Image.createRGBImage(pixels,  frameWidth,  frameHeight, true);
				}
			}

			return frames;
		}
		else
		{
			baseIndex = cacheOffset;
			cacheOffset += palettes.length * frameCount;
			// cacheSize is a percentage of frames: 50 with 30 frames adds 15 slots.
			cacheCapacity += (cacheSize * frameCount / 100);

			return null;
		}
	}

	public final void loadFrameSize(int index) {
		// Flag 0x400 means every frame has the fixed cell size; otherwise sizes come in pairs of
		// unsigned bytes.
		if ((flags & 0x400) != 0) {
			frameWidth = cellWidth;
			frameHeight = cellHeight;
		}
		else {
			int j = index << 1;

			frameWidth = (frameSizes[j] & 0xFF);
			frameHeight = (frameSizes[j + 1] & 0xFF);
		}
	}

	public final void loadData() {
		try {
			flags = GameCanvas.readInt();

			readPalettes();

			// Without flag 0x80000, frameCount keeps the value readPalettes read for fixed cells.
			if ((flags & 0x80000) != 0) {
				frameCount = GameCanvas.readShort();
				frameSizes = new byte[(frameCount << 1)];
				GameCanvas.readBytes(frameSizes);
			}

			// frameStarts holds each frame's start in indexData, summed from fixed cell sizes or
			// from per-frame lengths.
			frameStarts = new int[frameCount];
			int totalSize = 0;
			int i = 0;

			while (i < frameCount) {
				frameStarts[i] = totalSize;

				// Fixed cells take width times height bytes; other frames read their length as an
				// unsigned byte, or as a short when flag 0x200000 is set.
				if ((flags & 0x400) != 0) {
					totalSize += (cellWidth * cellHeight);
				}
				else if ((flags & 0x200000) == 0) {
					totalSize += GameCanvas.readByte() & 0xFF;
				}
				else {
					totalSize += GameCanvas.readShort();
				}

				i++;
			}

			selectPalette(0);
		}
		catch (Exception ex) { }
		
		System.gc();
	}
	
	private void decodePixels(int frameIndex, int len) {
		int i0 = 0;

		// Larger frames get a fresh array; the rest reuse the shared buffer.
		if (len > 3600)
			pixels = new int[len];
		else
			pixels = decodeBuffer;

		int[] palette = palettes[paletteIndex];
		int dataOffset = frameStarts[frameIndex];

		while (i0 < len) {
			if ((flags & 0x400) != 0) {
				pixels[i0++] = palette[indexData[dataOffset++] & 0xFF];
			}
			else
			{
				// The high bits give the run length minus one and the low bits the colour: with
				// indexShift 4, byte 0x37 is a run of 4 pixels of colour 7.
				int runLen = ((indexData[dataOffset] & 0xFF) >> indexShift) + 1;
				int idx;

				// Runs of the transparent colour longer than 3 are copied from the zero row;
				// shorter runs use the palette colour.
				if ((idx = indexData[dataOffset++] & indexMask) == transparentIndex && runLen > 3) {
					System.arraycopy(zeroRow,  0,  pixels,  i0,  runLen);
				}
				else {
					final int color = palettes[paletteIndex][idx];
					for (int i = 0; i < runLen; ++i)
						pixels[i0 + i] = color;
				}
				i0 += runLen;
			}
		}
	}

	private void readPalettes() {
		try {
			if ((flags & 0x400) != 0) {
				cellWidth = GameCanvas.readByte() & 0xFF;
				cellHeight = GameCanvas.readByte() & 0xFF;
				frameCount = GameCanvas.readShort();
 			}
			else {
				indexShift = GameCanvas.readByte() & 0xFF;
				// indexShift 4 gives mask 0x0F.
				indexMask = 0xFF >> (8 - indexShift);
			}

			dataLength = GameCanvas.readInt();

			int paletteCount = GameCanvas.readByte();
			palettes = new int[paletteCount][];
			int colorCount = GameCanvas.readByte() & 0xFF;

			for (int paletteIdx = 0; paletteIdx < paletteCount; ++paletteIdx)
			{
				palettes[paletteIdx] = new int[colorCount];

				for (int colorIdx = 0; colorIdx < colorCount; ++colorIdx)
				{
					// Flag 0x400000 selects 32-bit ARGB entries; otherwise each is 16-bit
					// ARGB4444.
					if (0 != (flags & 0x400000))
					{
						palettes[paletteIdx][colorIdx] = GameCanvas.readInt();
						// A positive value has the alpha's top bit clear; the last such index
						// becomes transparentIndex.
						if (palettes[paletteIdx][colorIdx] > 0)
							transparentIndex = colorIdx;
					}
					else
					{
						int rgb4444 = GameCanvas.readShort() & 0xFFFF;

						// Each nibble is repeated into a full byte: 0xF80C becomes 0xFF8800CC.
						palettes[paletteIdx][colorIdx] = 	((rgb4444 & 0xF000) >>> 12) * 0x11000000 & 0xFF000000 |
											((rgb4444 & 0x0F00) >>> 8) * 0x00110000 & 0x00FF0000 |
											((rgb4444 & 0x00F0) >>> 4) * 0x00001100 & 0x0000FF00 |
											(rgb4444 & 0x000F) * 0x00000011;

						if (palettes[paletteIdx][colorIdx] > 0)
							transparentIndex = colorIdx;
					}
				}
			}

			indexData = new byte[dataLength];
			GameCanvas.readBytes(indexData);
		}
		catch (Exception ex) { }

		System.gc();
	}

	public final boolean selectPalette(int paletteId) {
		// Returns false when the id is out of range or already active, leaving frameOffset
		// unchanged.
		if (paletteId >= palettes.length || paletteIndex == paletteId)
			return false;

		paletteIndex = paletteId;
		frameOffset = frameCount * paletteIndex;

		return true;
	}

	public static final void initCache(int cacheSize) {
		if (cacheSize == 0) {
			imageCache = null;
			cacheSlots = null;
			cacheOffset = 0;
			cacheCursor = 0;
			cacheCapacity = 0;

			return;
		}
		// A negative size keeps the capacity summed by createFrames.
		if (cacheSize > 0)
			cacheCapacity = cacheSize;

		cacheSlots = new short[cacheCapacity];
		// Sized to every key reserved so far.
		imageCache = new Image[cacheOffset];
	}

}
