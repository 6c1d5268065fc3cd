/*
 * Loads a sprite sheet from path.bin and its images path0.png, path1.png and so on, then draws
 * frames clipped to the logical screen. The constructor runs loadData and then loadImages;
 * loadImages can run again to load or drop images as GameUtil.loadedFlags change. Each frame has
 * four bytes: x offset, y offset, the low cell byte, and a byte with the high cell bits and the
 * offset sign bits. Each cell has five bytes: source x, source y, width, height and image index.
 * Unless keepFrames is set, loadData replaces GameUtil.frames with Frame objects for this sheet.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	/**
	 * Per image, the id whose bit in GameUtil.loadedFlags decides whether the image is kept.
	 */
	private int[] imageIndices;
	private byte[] frameData;
	private byte[] frameTable;
	private int cellCount;
	private int frameCount;
	private Image[] images;
	private String basePath;
	private int imageCount;

	/**
	 * Header: two skipped bytes, cellCount, frameCount, a one-byte imageCount, a skipped byte,
	 * then one int id per image. Any exception returns false, and the constructor then leaves
	 * images null.
	 */
	private boolean loadData(String path, boolean keepFrames) {
		int[] frameIds = null;
		try {
			this.basePath = path;
			InputStream is = GameUtil.openResource(new StringBuffer().append(path).append(".bin").toString());
			is.read();
			is.read();
			this.cellCount = GameUtil.readInt(is);
			this.frameCount = GameUtil.readInt(is);
			this.imageCount = is.read();
			this.imageIndices = new int[this.imageCount];
			is.read();
			for (int i = 0; i < this.imageCount; ++i) {
				this.imageIndices[i] = GameUtil.readInt(is);
			}

			int frameIdCount;
			// Only the low seven bits count, so 0-127 frame ids; with 0, frameIds stays null and
			// GameUtil.frames becomes an empty array.
			if ((frameIdCount = is.read() & 127) != 0) {
				frameIds = new int[frameIdCount];

				for (int i = 0; i < frameIdCount; ++i) {
					frameIds[i] = GameUtil.readInt(is);
				}
			}

			this.frameData = new byte[this.cellCount * 5];
			this.frameTable = new byte[this.frameCount << 2];
			int bufferSize = this.frameCount;
			if (this.cellCount > bufferSize) {
				bufferSize = this.cellCount;
			}

			// Sized to the larger count so one buffer serves both the cell and frame passes.
			byte[] buffer = new byte[bufferSize];

			// Each record field is stored as its own plane; interleave them into records.
			for (int field = 0; field < 5; ++field) {
				GameUtil.readFully(is, buffer, 0, this.cellCount);

				for (int i = 0; i < this.cellCount; ++i) {
					// Example: cell 2, field 3 lands at frameData[13].
					this.frameData[i * 5 + field] = buffer[i];
				}
			}

			for (int field = 0; field < 4; ++field) {
				GameUtil.readFully(is, buffer, 0, this.frameCount);

				for (int i = 0; i < this.frameCount; ++i) {
					this.frameTable[(i << 2) + field] = buffer[i];
				}
			}

			is.close();
			System.gc();
			if (!keepFrames) {
				GameUtil.clearFrames();
				GameUtil.frames = null;
				GameUtil.frames = new Frame[frameIdCount];

				for (int i = 0; i < frameIdCount; ++i) {
					GameUtil.frames[i] = new Frame(this, frameIds[i]);
				}
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public SpriteSheet(String path, boolean keepFrames) {
		if (!this.loadData(path, keepFrames)) {
			return;
		} else {
			this.images = new Image[this.imageCount];
			this.loadImages();
		}
	}

	public final void loadImages() {
		int missing = 0;
		byte ownsLoading;
		int i;
		// Images with id 0xFFFF are always kept; others only when their flag is set.
		for (i = 0; i < this.imageCount; ++i) {
			int imageId = this.imageIndices[i];
			// Java uses only the low five bits of the shift count, so id 33 tests bit 1.
			if ((GameUtil.loadedFlags & 1 << imageId) == 0 && imageId != 0xFFFF) {
				this.images[i] = null;
			} else if (this.images[i] == null) {
				++missing;
			}
		}

		System.gc();
		ownsLoading = 0;
		// The call that sets loading owns it and clears it at the end; a nested call leaves it
		// alone.
		if (!GameUtil.loading) {
			GameUtil.loading = true;
			ownsLoading = 1;
			if (missing != 0) {
				LoadingScreen.setProgress(0);
			}
		}

		for (i = 0; i < this.imageCount; ++i) {
			int imageId = this.imageIndices[i];
			if ((GameUtil.loadedFlags & 1 << imageId) != 0 || imageId == 0xFFFF) {
				String name = new StringBuffer().append(this.basePath).append(i).append(".png").toString();
				int progress;
				if (ownsLoading != 0) {
					// Example with five images at i = 2: 40 for the owning call, 28 otherwise,
					// which keeps a nested load within 20-39.
					progress = i * 100 / this.imageCount;
				} else {
					progress = 20 + i * 20 / this.imageCount;
				}

				// Progress is reported only when at least one required image was missing.
				if (missing != 0) {
					LoadingScreen.setProgress(progress);
				}

				if (this.images[i] == null) {
					this.images[i] = GameUtil.loadImage(name, null);
				}
			}

		}

		if (ownsLoading != 0) {
			GameUtil.loading = false;
			GameUtil.progressVisible = false;
		}

	}

	private int frameDataOffset(int frame) {
		int index = frame << 2;
		// The cell index is 12 bits: byte 2 plus the low four bits of byte 3. Example: bytes 16
		// and 0x41 give cell 272, offset 1360.
		int cell = this.frameTable[index + 2] & 255 | this.frameTable[index + 3] << 8;
		return (cell & 4095) * 5;
	}

	public final int getOffsetX(int frame) {
		int index = frame << 2;
		int offset = this.frameTable[index] & 255;
		// Bit 6 of byte 3 marks a negative offset. Example: byte 10 with the bit set gives -246,
		// so 246 is returned; without it, -10.
		if ((this.frameTable[index + 3] & 64) != 0) {
			offset |= -256;
		}
		return -offset;
	}

	public final int getOffsetY(int frame) {
		int index = frame << 2;
		int offset = this.frameTable[index + 1] & 255;
		// Same as the x offset, but with bit 7 of byte 3.
		if ((this.frameTable[index + 3] & 128) != 0) {
			offset |= -256;
		}
		return -offset;
	}

	public final int getWidth(int frame) {
		return this.frameData[this.frameDataOffset(frame) + 2] & 255;
	}

	public final int getHeight(int frame) {
		return this.frameData[this.frameDataOffset(frame) + 3] & 255;
	}

	public final void drawFrame(Graphics g, int x, int y, int frame) {
		if (frame < 0 || frame >= this.frameCount) {
			return;
		}
		int screenWidth = GameUtil.screenWidth;
		int screenHeight = GameUtil.screenHeight;
		int offset = this.frameDataOffset(frame);
		int width = this.frameData[offset + 2] & 255;
		int height = this.frameData[offset + 3] & 255;
		if (width <= 0) {
			return;
		}

		int xOffset = this.getOffsetX(frame);
		int yOffset = this.getOffsetY(frame);
		int imageIndex = this.frameData[offset + 4] & 255;
		x += xOffset;
		y += yOffset;
		xOffset = x;
		yOffset = y;
		// Trims the destination rectangle to the screen. Example: x of -5 with width 20 gives a
		// clip from 0 with width 15.
		if (x < 0) {
			width += x;
			xOffset = 0;
		}

		if (y < 0) {
			height += y;
			yOffset = 0;
		}

		if (yOffset + height > screenHeight) {
			height = screenHeight - yOffset;
		}

		if (xOffset + width > screenWidth) {
			width = screenWidth - xOffset;
		}

		if (width <= 0 || height <= 0) {
			return;
		}

		g.setClip(xOffset, yOffset, width, height);
		// Returns after the clip has already been changed when the image is not loaded.
		if (this.images[imageIndex] == null) {
			return;
		}

		int xSrc = this.frameData[offset] & 255;
		int ySrc = this.frameData[offset + 1] & 255;
		// Shifting by the source position places the cell's pixels inside the clip.
		g.drawImage(this.images[imageIndex], x - xSrc, y - ySrc, 0);
	}
}
