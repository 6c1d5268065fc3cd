/*
 * All tests share one running MIDlet and its statics, so each test builds on the state the earlier
 * ones leave. NAME_ASCENDING keeps that order, with destruction last. Tests that change shared
 * flags restore them, often in finally blocks. Key tests begin with clearKeys(false), so flags set
 * by the game loop or a prior test don't leak in. Waits poll instead of sleeping a fixed time,
 * because the game runs on its own threads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

// Starts the game once in MicroEmulator's Headless launcher, in this class loader, and
// drives it as the host and a player would. The last test destroys the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	/**
	 * These are 0xRRGGBB values, matching what pixel returns once alpha is masked off.
	 */
	private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;

	@BeforeClass
	public static void startGame() throws Exception {
		// Startup goes on in other threads, so the test waits for overlayEnabled, which resetGame
		// sets last.
		Headless.main(new String[] {"--usesystemclassloader", "CGame"});
		waitUntil(() -> GameUtil.overlayEnabled);
	}

	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// This polls at most 200 times, 50 ms apart, which is about ten seconds. The assertion
		// re-checks afterwards, so a timeout fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); ++i) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static Object field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// The null target works only for static fields.
		return field.get(null);
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB yields ARGB, and the mask keeps only the colour.
		return rgb[0] & 0xFFFFFF;
	}

	/**
	 * 176 by 176 is the screen size that test01 asserts.
	 */
	private static Image blackScreen() {
		Image image = Image.createImage(176, 176);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 176, 176);
		return image;
	}

	private static int state() {
		// This requires that the player was created. If it was not, player is null and the call
		// throws.
		return CGame.soundPlayer.player.getState();
	}

	@Test
	public void test01StartShowsOverlayOfExportedFrames() throws Exception {
		assertSame(CGame.canvas, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
		assertEquals(176, GameUtil.screenWidth);
		assertEquals(176, GameUtil.screenHeight);
		assertEquals(4, GameUtil.frames.length);
		for (int i = 0; i < 4; ++i) {
			assertEquals(i, GameUtil.frames[i].index);
		}

		// The game loop paints too, and a paint under way makes another return at once.
		Image screen = Image.createImage(176, 176);
		// A new mutable image starts white. A black pixel at 100,100 shows that a paint really ran
		// the overlay's black fill instead of returning early.
		for (int i = 0; i < 20 && pixel(screen, 100, 100) != 0; ++i) {
			CGame.canvas.paint(screen.getGraphics());
		}
		assertEquals(RED, pixel(screen, 1, 1));
		assertEquals(GREEN, pixel(screen, 20, 1));
		assertEquals(0, pixel(screen, 100, 100));

		// A paint that throws must not leave later paints returning at once.
		Frame[] frames = GameUtil.frames;
		// Index 4 is passed in to make this paint throw.
		GameUtil.frames = new Frame[] {new Frame(frames[0].sheet, 4)};
		CGame.canvas.paint(blackScreen().getGraphics());
		// The exported frames are put back at once, so later paints and tests see them.
		GameUtil.frames = frames;
		screen = blackScreen();
		// As above, a game-loop paint may be in progress, so the paint is retried up to 20 times.
		for (int i = 0; i < 20 && pixel(screen, 1, 1) != RED; ++i) {
			CGame.canvas.paint(screen.getGraphics());
		}
		assertEquals(RED, pixel(screen, 1, 1));
	}

	@Test
	public void test02DefaultDeviceMatchesSecondProfile() throws Exception {
		// The private key table's slots 0, 3 and 6 hold -3, -2 and -7 for the emulator's default
		// device.
		int[] codes = (int[]) field(GameCanvas.class, "keyCodes");
		assertEquals(-3, codes[0]);
		assertEquals(-2, codes[3]);
		assertEquals(-7, codes[6]);
		assertTrue(GameUtil.barBackgroundEnabled);

		// No profile matches: the first one is taken, with the device's own keys.
		Method check = GameCanvas.class.getDeclaredMethod("checkIdentity", boolean.class);
		check.setAccessible(true);
		// Zeroing slot 0 stops the second profile from matching. The call then returns false, slot
		// 0 is reloaded as -3 and the bar background turns off. The call with false returns true
		// and turns it back on.
		codes[0] = 0;
		assertFalse((Boolean) check.invoke(CGame.canvas, true));
		assertEquals(-3, codes[0]);
		assertFalse(GameUtil.barBackgroundEnabled);
		assertTrue((Boolean) check.invoke(CGame.canvas, false));
		assertTrue(GameUtil.barBackgroundEnabled);
	}

	@Test
	public void test03KeysSetActionFlagsThroughKeyMap() {
		GameCanvas.clearKeys(false);
		// Key -4 maps to action 1. A press also raises flag 30 and sets selectedIndex to the
		// action.
		CGame.canvas.keyPressed(-4);
		assertEquals(1, GameCanvas.holdFlags[1]);
		assertEquals(1, GameCanvas.pressFlags[1]);
		assertEquals(1, GameCanvas.pressFlags[30]);
		assertEquals(1, GameCanvas.selectedIndex);
		CGame.canvas.keyReleased(-4);
		assertEquals(0, GameCanvas.holdFlags[1]);
		assertEquals(1, GameCanvas.releaseFlags[1]);

		// The digit '8' (code 56) maps to action 3.
		CGame.canvas.keyPressed('8');
		assertEquals(1, GameCanvas.holdFlags[3]);
		assertEquals(3, GameCanvas.selectedIndex);

		// With ignoreUntil a minute ahead, presses are ignored. The finally block resets it so
		// later tests get input.
		GameCanvas.ignoreUntil = System.currentTimeMillis() + 60000;
		try {
			CGame.canvas.keyPressed(-3);
			assertEquals(0, GameCanvas.pressFlags[0]);
			// The hold from the '8' press is gone, so an ignored press also drops held actions.
			assertEquals(0, GameCanvas.holdFlags[3]);
		} finally {
			GameCanvas.ignoreUntil = 0;
		}
	}

	@Test
	public void test04CommandsPressSoftKeys() throws Exception {
		GameCanvas.clearKeys(false);
		// A command has no separate release, so one commandAction raises both the press and
		// release flags of its action (5 left, 6 right).
		CGame.canvas.commandAction((Command) field(GameCanvas.class, "softLeftCommand"), CGame.canvas);
		assertEquals(1, GameCanvas.pressFlags[5]);
		assertEquals(1, GameCanvas.releaseFlags[5]);
		assertEquals(0, GameCanvas.pressFlags[6]);
		CGame.canvas.commandAction((Command) field(GameCanvas.class, "softRightCommand"), CGame.canvas);
		assertEquals(1, GameCanvas.pressFlags[6]);
		assertEquals(1, GameCanvas.releaseFlags[6]);
	}

	@Test
	public void test05Pointer() {
		GameCanvas.clearKeys(false);
		// Pointer presses use action 32, and each event stores its coordinates in
		// GameUtil.pointerX and pointerY.
		CGame.canvas.pointerPressed(10, 20);
		assertEquals(1, GameCanvas.pressFlags[32]);
		assertEquals(1, GameCanvas.holdFlags[32]);
		CGame.canvas.pointerDragged(30, 40);
		assertEquals(30, GameUtil.pointerX);
		assertEquals(40, GameUtil.pointerY);
		CGame.canvas.pointerReleased(50, 60);
		assertEquals(50, GameUtil.pointerX);
		assertEquals(1, GameCanvas.releaseFlags[32]);
		assertEquals(0, GameCanvas.holdFlags[32]);
	}

	@Test
	public void test06HideMutesAndPausesShowRestores() {
		// Flags 7 turn sound on, so hideNotify has a started tune to silence.
		Settings.applyFlags(7);
		GameCanvas.clearKeys(false);
		CGame.canvas.hideNotify();
		assertEquals(1, GameCanvas.pressFlags[31]);
		assertFalse(CGame.soundOn);
		// Stopping a started player returns it to PREFETCHED.
		assertEquals(Player.PREFETCHED, state());
		CGame.canvas.showNotify();
		assertTrue(CGame.soundOn);
		assertEquals(Player.STARTED, state());
	}

	@Test
	public void test07LoadingScreenShowsBar() throws Exception {
		Image screen = Image.createImage(176, 176);
		GameUtil.progress = 50;
		GameUtil.progressVisible = true;
		// With loading set, paint draws the loading screen instead of the overlay.
		GameUtil.loading = true;
		RepaintThread repaint;
		try {
			CGame.canvas.paint(screen.getGraphics());
			LoadingScreen.setProgress(50);
			repaint = (RepaintThread) field(LoadingScreen.class, "repaintThread");
			assertTrue(repaint.isAlive());
		} finally {
			// The repaint thread is expected to end on its own once loading is cleared. The join
			// then allows it two seconds.
			GameUtil.loading = false;
		}
		repaint.join(2000);
		assertFalse(repaint.isAlive());
		LoadingScreen.finish();

		// The bar: 16 px from each side, its top 24 px above the bottom.
		assertEquals(LoadingScreen.bgBlue, pixel(screen, 5, 5));
		assertEquals(0xFFFFFF, pixel(screen, 15, 160));
		// At progress 50, the green part covers the left half of the bar, which spans x 16 to 160.
		// So x 20 shows the progress colour 0,200,0, and x 150 shows the 64,64,64 fill.
		assertEquals(0x00C800, pixel(screen, 20, 155));
		assertEquals(0x404040, pixel(screen, 150, 155));
		assertEquals(LoadingScreen.bgBlue, pixel(screen, 20, 165));
	}

	@Test
	public void test08SpriteSheetFrames() {
		SpriteSheet sheet = new SpriteSheet(GameUtil.SPRITE_PATH, true);
		assertEquals(-4, sheet.getOffsetX(1));
		assertEquals(-4, sheet.getOffsetY(1));
		assertEquals(4, sheet.getOffsetX(2));
		assertEquals(2, sheet.getOffsetY(2));
		assertEquals(8, sheet.getWidth(2));
		assertEquals(12, sheet.getHeight(3));

		Image screen = blackScreen();
		Graphics g = screen.getGraphics();
		// The clip is cut to the screen. Drawn at x -4 it starts at 0, and from y 170 only 6 rows
		// remain of a 176-high image.
		sheet.drawFrame(g, -4, 170, 0);
		assertEquals(0, g.getClipX());
		assertEquals(170, g.getClipY());
		assertEquals(12, g.getClipWidth());
		assertEquals(6, g.getClipHeight());
		// Frame 4 leaves the clip width at 12, and the red from the first draw stays at 0,175.
		sheet.drawFrame(g, 0, 0, 4);
		assertEquals(12, g.getClipWidth());
		assertEquals(RED, pixel(screen, 0, 175));
	}

	@Test
	public void test08SpriteSheetLoadsImagesByFlags() {
		SpriteSheet sheet = new SpriteSheet(GameUtil.SPRITE_PATH, true);
		Image screen = blackScreen();
		sheet.drawFrame(screen.getGraphics(), 80, 80, 1);
		sheet.drawFrame(screen.getGraphics(), 100, 100, 3);
		assertEquals(GREEN, pixel(screen, 78, 78));
		assertEquals(0, pixel(screen, 105, 105));

		// Bit 1 makes loadImages load the images of id 1, which changes what frames 1 and 3 draw.
		// The flags go back to 1 so the game keeps its default.
		GameUtil.loadedFlags = 2;
		try {
			sheet.loadImages();
		} finally {
			GameUtil.loadedFlags = 1;
		}
		screen = blackScreen();
		sheet.drawFrame(screen.getGraphics(), 0, 0, 0);
		sheet.drawFrame(screen.getGraphics(), 80, 80, 1);
		sheet.drawFrame(screen.getGraphics(), 100, 100, 3);
		assertEquals(RED, pixel(screen, 5, 5));
		assertEquals(0, pixel(screen, 78, 78));
		assertEquals(BLUE, pixel(screen, 105, 105));
	}

	@Test
	public void test09ResetReloadsOnNextFrame() throws Exception {
		Frame[] before = GameUtil.frames;
		// The game loop is expected to see the flag and reload. The wait needs both the flag
		// cleared and a new non-null frames array.
		GameCanvas.needsReset = true;
		waitUntil(() -> !GameCanvas.needsReset && GameUtil.frames != before && GameUtil.frames != null);
		// A different sheet object proves that the sprites were rebuilt, not just re-referenced.
		assertNotSame(before[0].sheet, GameUtil.frames[0].sheet);
	}

	@Test
	public void test10SoundFollowsSwitchAndDeviceEvents() {
		CGame.soundOn = false;
		CGame.soundPlayer.refresh();
		assertEquals(Player.PREFETCHED, state());
		CGame.soundOn = true;
		CGame.soundPlayer.refresh();
		assertEquals(Player.STARTED, state());

		GameCanvas.clearKeys(false);
		// This is the PlayerListener device-unavailable event. The canvas presses and releases
		// action 31 but leaves the sound switch and the playing tune alone.
		CGame.canvas.playerUpdate(CGame.soundPlayer.player, "deviceUnavailable", null);
		assertEquals(1, GameCanvas.pressFlags[31]);
		assertEquals(1, GameCanvas.releaseFlags[31]);
		assertTrue(CGame.soundOn);
		assertEquals(Player.STARTED, state());
	}

	@Test
	public void test11SettingsFlagBits() {
		// Flags 2 set only bit 1, and flags 5 set bits 0 and 2.
		Settings.applyFlags(2);
		assertFalse(CGame.soundOn);
		assertTrue(GameUtil.clearBackground);
		assertFalse(GameUtil.barBackgroundEnabled);
		Settings.applyFlags(5);
		assertTrue(CGame.soundOn);
		assertFalse(GameUtil.clearBackground);
		assertTrue(GameUtil.barBackgroundEnabled);
		// Flags 7 turn every setting back on for the final test.
		Settings.applyFlags(7);
	}

	@Test
	public void test12DestroyEndsLoopAndMIDlet() throws Exception {
		Field field = GameCanvas.class.getDeclaredField("gameThread");
		field.setAccessible(true);
		Thread game = (Thread) field.get(CGame.canvas);
		// Destroying through the bridge clears CGame.active. The game thread is expected to end
		// within five seconds and the player to end up closed.
		MIDletBridge.getMIDletAccess().destroyApp(true);
		game.join(5000);
		assertFalse(game.isAlive());
		// Once the MIDlet is destroyed, MicroEmulator shows its launcher.
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		assertEquals(Player.CLOSED, state());
	}
}
