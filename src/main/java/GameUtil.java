/*
 * Holds static helpers and state shared by loading, drawing and input. Readers pull little-endian
 * numbers and exact byte counts from class resources, and loadImage falls back instead of
 * throwing. drawOverlay paints the frames array left to right on a black screen. The bar fields
 * set the progress bar's geometry and colours, and the screen fields hold sizes and pointer
 * position. resetGame clears GameCanvas.needsReset and then builds a sprite sheet from
 * SPRITE_PATH.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
	public static final String SPRITE_PATH = "/sprite";

	public static Frame[] frames;
	// Bit n loads a sprite sheet's images of id n; id 0xFFFF always loads.
	public static int loadedFlags = 1;
	public static boolean loading = false;
	public static boolean progressVisible = false;
	public static int progress = -1;
	public static boolean clearBackground = true;
	public static boolean overlayEnabled = false;

	public static int barX = 16;
	public static int barRightMargin = 16;
	public static int barBottomMargin = 12;
	public static int barBorder = 1;
	public static int barHeight = 8;
	public static boolean barBackgroundEnabled = true;
	public static int barOutlineR = 255, barOutlineG = 255, barOutlineB = 255;
	public static int barFillR = 64, barFillG = 64, barFillB = 64;
	public static int barProgressR = 0, barProgressG = 200, barProgressB = 0;

	public static int screenWidth, screenHeight;
	public static int rawWidth, rawHeight;
	public static int scale = 1;
	public static int offsetX, offsetY;
	public static int pointerX, pointerY;

	public static InputStream openResource(String name) {
		return GameUtil.class.getResourceAsStream(name);
	}

	// Numbers are stored little-endian.
	public static short readShort(InputStream is) throws IOException {
		// Bytes 0x34, 0x12 give 0x1234, and bytes 0xFF, 0xFF give 0xFFFF, which the cast turns
		// into -1.
		return (short)(is.read() | is.read() << 8);
	}

	public static int readInt(InputStream is) throws IOException {
		// Bytes 0x01, 0x00, 0x00, 0x80 give 0x80000001, which is negative because the last byte
		// lands in the sign bit.
		return is.read() | is.read() << 8 | is.read() << 16 | is.read() << 24;
	}

	public static void readFully(InputStream is, byte[] buffer, int offset, int length) throws IOException {
		// A read may return fewer bytes than asked, so the loop runs until length is used up. A
		// length of zero or less returns at once.
		while (length > 0) {
			int count = is.read(buffer, offset, length);
			if (count < 0) {
				throw new EOFException();
			}

			offset += count;
			length -= count;
		}
	}

	// Returns the fallback when the image can't be read.
	public static Image loadImage(String name, Image fallback) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return fallback;
		}
	}

	public static void clearFrames() {
		frames = null;
	}

	// The overlay: the exported frames side by side from the top-left.
	public static void drawOverlay(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// The field is read once, so a clearFrames or reset from another thread can't swap the
		// array during the loop.
		Frame[] list = frames;
		int x = 0;
		// A null list leaves only the black screen. Null entries are skipped and don't advance x.
		for (int i = 0; list != null && i < list.length; ++i) {
			Frame frame = list[i];
			if (frame != null) {
				// Subtracting the offsets places the frame relative to the running x. With an
				// offset of -4, the call passes x + 4.
				frame.sheet.drawFrame(g, x - frame.sheet.getOffsetX(frame.index), -frame.sheet.getOffsetY(frame.index), frame.index);
				// Each frame starts where the previous one's width ends. test01 checks this by
				// finding red at x 1 and green at x 20.
				x += frame.sheet.getWidth(frame.index);
			}
		}
	}

	public static void resetGame() {
		GameCanvas.needsReset = false;
		// needsReset is cleared before the load, so a reset asked for during the load stays
		// pending.
		new SpriteSheet(SPRITE_PATH, false);
		// Startup waiters poll this flag, so it is set only after the sheet is built.
		overlayEnabled = true;
	}
}
