/**
 * Points to one frame by its index within a sprite sheet.
 */
public final class Frame {
	public final SpriteSheet sheet;
	public final int index;

	public Frame(SpriteSheet sheet, int index) {
		this.sheet = sheet;
		this.index = index;
	}
}
