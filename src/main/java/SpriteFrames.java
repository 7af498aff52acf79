/*
 * Holds one animation set's frame tables, read by load from the GameCanvas stream, and draws a
 * frame by walking its parts. Each part picks a source rectangle, a transform and an offset.
 * drawParts sets the clip, places each part relative to (x, y), optionally mirrored, and hands it
 * to the linked SpriteSheet, to a per-rect image array or to a region of one image. The static
 * clip bounds and dirty flag are shared by all instances and used up by the next drawParts call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrames {

	/**
	 * These bounds start unbounded so they never narrow the default box until set; drawParts
	 * restores these values after using them.
	 */
	static int clipBottom = Integer.MAX_VALUE, clipLeft = Integer.MIN_VALUE, clipRight = Integer.MAX_VALUE, clipTop = Integer.MIN_VALUE;
	static boolean dirty = false;

	public int imageId = -1;
	public byte[] sourceRects;

	public byte[] frameData;
	public short[] frameStarts;
	public byte[] frameLengths;

	public byte[] frameParts;

	public byte[] rectData;
	public byte[] offsetData;

	public byte[] partCounts;
	public short[][] partIndices;
	public byte[] partOffsets;

	public short[] clipData;

	public SpriteSheet sheet;
	public Image image;

	public Image[] images;

	public final void drawParts(int frameIndex, int x, int y, boolean mirrored) {
		int left = 0;
		int top = 0;
		int right = 176;
		int bottom = 204;

		// Each default edge is narrowed by its static bound, e.g. clipLeft 20 gives left 20 while
		// clipLeft at MIN_VALUE keeps 0; the bounds are then reset so they affect only this one
		// call.
		if (dirty) {
			left = 0 > SpriteFrames.clipLeft ? left : SpriteFrames.clipLeft;
			top = 0 > SpriteFrames.clipTop ? top : SpriteFrames.clipTop;
			right = 176 < SpriteFrames.clipRight ? right : SpriteFrames.clipRight;
			bottom = 186 < SpriteFrames.clipBottom ? 186 : SpriteFrames.clipBottom;

			SpriteFrames.clipLeft = Integer.MIN_VALUE;
			SpriteFrames.clipTop = Integer.MIN_VALUE;
			SpriteFrames.clipRight = Integer.MAX_VALUE;
			SpriteFrames.clipBottom = Integer.MAX_VALUE;

			GameCanvas.graphicsContext.setClip(left, top, right - left, bottom - top);
			GameCanvas.graphicsContext.clipRect(left, top, right - left, bottom - top);
			dirty = false;
		}
		else {
			GameCanvas.graphicsContext.setClip(left, top, right - left, bottom - top);
		}

		byte[] buf = frameParts;
		// frameStarts and frameLengths count 4-byte parts, so they are shifted into byte offsets:
		// start 3 and length 2 cover frameParts bytes 12 to 19.
		int i = frameStarts[frameIndex] << 2;
		int n = i + (frameLengths[frameIndex] << 2);

		for (int part = i; part < n; part += 4) {
			// Rect entries in sourceRects are 4 unsigned bytes: srcX, srcY, width, height.
			int rectOffset = (buf[part] & 0xFF) << 2;
			// Each part is rect index, transform, signed x offset and signed y offset.
			int transform = buf[part + 1];

			int srcX = sourceRects[rectOffset] & 0xFF;
			int srcY = sourceRects[rectOffset + 1] & 0xFF;
			int width = sourceRects[rectOffset + 2] & 0xFF;
			int height = sourceRects[rectOffset + 3] & 0xFF;
			int drawX = x;
			int drawY = y;

			// Mirroring negates the x offset and flips bit 2 of the transform, swapping TRANS_NONE
			// with TRANS_MIRROR and TRANS_MIRROR_ROT180 with TRANS_ROT180.
			if (mirrored) {
				drawX -= buf[part + 2];
				transform ^= 2;
			}
			else {
				drawX += buf[part + 2];
			}

			drawY += buf[part + 3];

			// With bit 2 set the offset marks the part's right edge, and with bit 1 its bottom
			// edge, so the top-left corner moves back by width or height.
			if ((transform & 2) != 0) {
				drawX -= width;
			}

			if ((transform & 1) != 0) {
				drawY -= height;
			}

			// Draw source order is sheet, then per-rect images, then a region of the single
			// image.
			if (sheet != null) {
				sheet.drawFrame(GameCanvas.graphicsContext, rectOffset >> 2, drawX, drawY, transform);
			}
			else if (images != null) {
				Image img = images[rectOffset >> 2];
				GameCanvas.graphicsContext.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			}
			else if (image != null) {
				GameCanvas.graphicsContext.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final void load() throws Exception {
		// One id picks both the plain image and the sheet, so either may be null depending on the
		// GameCanvas tables.
		imageId = GameCanvas.readShort();
		image = GameCanvas.sheetImages[imageId];
		sheet = GameCanvas.sheets[imageId];

		// The stream is sequential, so sections must be read in this order; counts become byte
		// lengths at 4 bytes per rect.
		int i = GameCanvas.readShort() * 4;
		sourceRects = new byte[i];
		GameCanvas.readBytes(sourceRects);

		i = GameCanvas.readShort();
		frameData = new byte[i * 2];
		GameCanvas.readBytes(frameData);

		i = GameCanvas.readShort() & 0xFFFF;
		frameParts = new byte[i << 2];
		// frameData only fixes the frame count: half its byte length.
		frameLengths = new byte[frameData.length / 2];
		frameStarts = new short[frameData.length / 2];
		GameCanvas.readBytes(frameParts);
		GameCanvas.readBytes(frameLengths);

		frameStarts[0] = 0;

		// Prefix sum of part counts: lengths 3, 2, 4 give starts 0, 3, 5.
		for (i = 0; i < frameData.length / 2 - 1; i++) {
			frameStarts[i + 1] = frameStarts[i];
			frameStarts[i + 1] += frameLengths[i];
		}

		i = GameCanvas.readShort() * 4;
		rectData = new byte[i];
		GameCanvas.readBytes(rectData);

		i = GameCanvas.readShort() * 4;
		offsetData = new byte[i];
		GameCanvas.readBytes(offsetData);

		i = GameCanvas.readShort();
		partCounts = new byte[i];
		partIndices = new short[i][];
		partOffsets = new byte[i];

		// Each group is a count byte, that many shorts, then one offset byte.
		for (int j = 0; j < i; j++) {
			int k = GameCanvas.readByte() & 0xFF;
			partCounts[j] = (byte) k;
			partIndices[j] = new short[k];

			for (int m = 0; m < k; m++) {
				partIndices[j][m] = GameCanvas.readShort();
			}

			partOffsets[j] = GameCanvas.readByte();
		}

		// Each clip entry is 4 shorts.
		i = GameCanvas.readByte();
		clipData = new short[i * 4];

		for (int j = 0; j < i * 4; j++) {
			clipData[j] = GameCanvas.readShort();
		}

		dirty = false;
	}
}
