/*
 * Runs the game's main thread, turns key, soft-command and pointer events into per-action flag
 * arrays, and paints either a loading progress bar or the game overlay, through the back buffer
 * when one exists. run() waits until a paint marks the canvas started, then matches a device
 * profile from /id.ent, loads key map 0 from /k.map, sizes the logical screen and loops once per
 * frame, asking for repaints and measuring fps. The static flag arrays and the pausing, painting
 * and repaintPending flags tie the event callbacks, paint and the loop together. pauseGame and
 * resumeGame save and restore CGame.soundOn around visibility changes.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas
implements Runnable, CommandListener, PlayerListener {
/**
 * While the current time is before this value, key presses and releases are dropped and the key
 * flags are cleared instead.
 */
public static long ignoreUntil = 0;

/**
 * Groups of three key codes, where group n maps to action n in the flag arrays; loadKeyMap fills
 * the first 81 entries, which is 27 actions.
 */
private static short[] keyTable;
/**
 * Indexed by action: 0-29 come from the key map, 30 is set along with any action, 31 marks pause
 * (press) and resume (release), and 32 is the pointer.
 */
public static byte[] pressFlags, releaseFlags;
/**
 * Holds 1 while the key or pointer for that action is down.
 */
public static byte[] holdFlags;
/**
 * Last pressed action whose index is below 13.
 */
public static int selectedIndex;
public static int pendingCount = 0;
/**
 * Target frame period in milliseconds.
 */
private static int frameDelay = 100;

private Thread gameThread;
public static boolean needsReset = false;
public static Image backBuffer;

private long fpsWindowStart = 0;
private long lastFrameTime = 0;
private long frameCounter = 0;
private static int fps;
private int fpsSum;
private long lastPaintSecond = 0;
private long paintTime = 0;
private long paintCount = 0;

private static Command softLeftCommand;
private static Command softRightCommand;
private boolean showCommands = true;

/**
 * Device key codes from the matched profile: 0-3 are left, right, up and down, 4 is fire, and 5
 * and 6 are sent by the soft commands.
 */
private static int[] keyCodes = new int[10];

private static boolean firstPaint = true;
private static byte mode = 0;
private boolean initialized = false;

/**
 * -1 when nothing is saved; otherwise 1 or 0, the CGame.soundOn value from before the pause.
 */
private static byte savedSoundState = -1;
/**
 * Stops pauseGame's inner resumeGame call from running again while one is already in progress.
 */
private static boolean resetting = false;
/**
 * Set while paint draws a game frame, so an overlapping paint returns at once.
 */
private static boolean painting = false;
/**
 * Set when the loop asks for a repaint and cleared by paint, so at most one repaint request is
 * outstanding.
 */
private static boolean repaintPending = false;
private  boolean started = false;
public static boolean running = true;
private static boolean pausing = false;
private static long lastRunTime = 0;
/**
 * Ring of the last 16 fps readings; fpsSum holds their total.
 */
private int[] frameHistory = new int[16];
private int historyIndex = 0;
private static boolean timingStarted = false;

// Looks up the device profile matching the screen size and key layout.
private boolean checkIdentity(boolean useDefaults) {
	// Each /id.ent record holds a skipped short, width, height and ten key codes. Once a record is
	// chosen, seven more bytes are read from it; otherwise its eight trailing bytes are skipped.
	// With useDefaults the first record is always chosen.
	int canvasWidth = this.getWidth();
	int canvasHeight = this.getHeight();
	boolean matched = false;

	try {
		InputStream is = GameUtil.openResource("/id.ent");
		// The record count is a single byte, 0-255.
		int entryCount = is.read();
		for(int entry = 0; entry < entryCount; ++entry) {
			GameUtil.readShort(is);
			int screenWidth = GameUtil.readShort(is);
			int screenHeight = GameUtil.readShort(is);

			for(int i = 0; i < 10; ++i) {
				keyCodes[i] = GameUtil.readShort(is);
			}

			try {
				// getGameAction throws IllegalArgumentException for a code the device does not
				// know, so such a record counts as unmatched.
				if (screenWidth == canvasWidth && screenHeight == canvasHeight && this.getGameAction(keyCodes[0]) == LEFT && this.getGameAction(keyCodes[1]) == RIGHT && this.getGameAction(keyCodes[2]) == UP && this.getGameAction(keyCodes[3]) == DOWN) {
					matched = true;
				}
			} catch (IllegalArgumentException e) {
			}

			if (matched || useDefaults) {
				// Only keys 0-4 are replaced with the canvas's own codes; keyCodes 5-9 keep the
				// values from the chosen record.
				if (!matched) {
					keyCodes[0] = this.getKeyCode(LEFT);
					keyCodes[1] = this.getKeyCode(RIGHT);
					keyCodes[2] = this.getKeyCode(UP);
					keyCodes[3] = this.getKeyCode(DOWN);
					keyCodes[4] = this.getKeyCode(FIRE);
				}

				Settings.applyFlags(is.read());
				is.read();
				is.read();
				is.read();
				is.read();
				showCommands = is.read() != 0;
				is.read();
				break;
			}
			is.skip(8L);
		}

		is.close();
		System.gc();
		
		// Any read failure drops to the catch and returns the match state reached so far.
		return matched;
	} catch (Exception e) {
	}
	return matched;
}

/**
 * Looks for the /k.map record whose first byte equals mapId; each record is that id byte followed
 * by 81 bytes. Returns false at end of stream or on any exception.
 */
private static boolean loadKeyMap(int mapId) {
	int value = -1;
	try {
		InputStream is = GameUtil.openResource("/k.map");
		while (value != mapId) {
			value = is.read();
			if (value == -1) {
				return false;
			}

			if (mapId != value) {
				is.skip(81L);
			}
		}

		// Values below 20 refer to entries of the device key code table.
		for (int i = 0; i < 81; ++i) {

			// Example: a byte of 5 becomes keyCodes[4]. A 0 stays 0, an empty slot that handleKey
			// can never match. Bytes of 20 or more are stored as the key code itself.
			if ((value = is.read()) < 20 && value != 0) {
				value = keyCodes[value - 1];
			}

			keyTable[i] = (short)value;
		}

		is.close();
		System.gc();
		
		return true;
	} catch (Exception e) {
		return false;
	}
}

/**
 * showCommands still has its initial true here, so the two commands are always added. The arrays
 * are allocated here, so the static key handlers must not run before construction.
 */
public GameCanvas() {
	if (this.showCommands) {
		softLeftCommand = new Command(" ", Command.OK, 0);
		softRightCommand = new Command(" ", Command.HELP, 2);
		new Command(" ", Command.HELP, 1);
		this.addCommand(softLeftCommand);
		this.addCommand(softRightCommand);
		this.setCommandListener(this);
	}

	keyTable = new short[90];
	holdFlags = new byte[33];
	pressFlags = new byte[33];
	releaseFlags = new byte[33];
	this.gameThread = new Thread(this);
}

/**
 * A second start() throws inside Thread.start; the exception is swallowed, so later calls do
 * nothing.
 */
public final void start() {
	try {
		this.gameThread.start();
	} catch (Exception e) {}
}

/**
 * Sends a soft command as a press and then a release of a device key, so it goes through the key
 * map like a physical key. OK uses keyCodes[5]; BACK or HELP with priority 2 uses keyCodes[6].
 */
public final void commandAction(Command command, Displayable displayable) {
	if (command.getCommandType() == Command.OK) {
		this.keyPressed(keyCodes[5]);
		this.keyReleased(keyCodes[5]);
	}

	if (command.getCommandType() == Command.BACK) {
		this.keyPressed(keyCodes[6]);
		this.keyReleased(keyCodes[6]);
	} else if (command.getCommandType() == Command.HELP && command.getPriority() == 2) {
		this.keyPressed(keyCodes[6]);
		this.keyReleased(keyCodes[6]);
	}

}

/**
 * Scans the 30 groups of three in keyTable, with action equal to the index divided by 3. A code
 * listed in several groups sets every matching action. Example: a code at keyTable[7] is in group
 * 2, so it sets action 2 and the summary index 30.
 */
private static void handleKey(int keyCode, byte pressed) {
	if (keyCode == 0) {
		return;
	}

	int action = 0;
	if (pressed != 0) {
		for (int i = 0; i < keyTable.length; i += 3) {
			if (keyTable[i] == keyCode || keyTable[i + 1] == keyCode || keyTable[i + 2] == keyCode) {
				holdFlags[action] = 1;
				holdFlags[30] = 1;
				pressFlags[action] = 1;
				pressFlags[30] = 1;
				if (action < 13) {
					selectedIndex = action;
				}
			}

			++action;
		}
	} else {
		for (int i = 0; i < keyTable.length; i += 3) {
			if (keyTable[i] == keyCode || keyTable[i + 1] == keyCode || keyTable[i + 2] == keyCode) {
				holdFlags[action] = 0;
				// The summary hold flag is cleared on any release, even while another mapped key
				// is still down.
				holdFlags[30] = 0;
				releaseFlags[action] = 1;
				releaseFlags[30] = 1;
			}

			++action;
		}
	}

}

public final void keyPressed(int keyCode) {
	// Inside the ignore window the event is dropped and all key flags are wiped.
	if (ignoreUntil > System.currentTimeMillis()) {

		clearKeys(false);
		return;
	}

	System.currentTimeMillis();
	handleKey(keyCode, (byte)1);
}

/**
 * The pointer uses action 32, which clearKeys never resets.
 */
public final void pointerReleased(int x, int y) {
	GameUtil.pointerX = x;
	GameUtil.pointerY = y;
	releaseFlags[32] = 1;
	releaseFlags[30] = 1;
	holdFlags[32] = 0;
}

protected final void pointerPressed(int x, int y) {
	GameUtil.pointerX = x;
	GameUtil.pointerY = y;
	pressFlags[32] = 1;
	pressFlags[30] = 1;
	holdFlags[32] = 1;
}

/**
 * A drag only refreshes the position and the hold flag; it sets no press or release.
 */
protected final void pointerDragged(int x, int y) {
	GameUtil.pointerX = x;
	GameUtil.pointerY = y;
	holdFlags[32] = 1;
}

public final void keyReleased(int keyCode) {
	if (ignoreUntil > System.currentTimeMillis()) {
		clearKeys(false);
		return;
	}

	System.currentTimeMillis();
	handleKey(keyCode, (byte)0);
}

/**
 * Resets actions 0-31; keepPauseKey keeps action 31, so a pending pause or resume signal survives.
 */
public static void clearKeys(boolean keepPauseKey) {
	for (int i = 0; i < 32; ++i) {
		if (i != 31 || !keepPauseKey) {
			releaseFlags[i] = 0;
			pressFlags[i] = 0;
			holdFlags[i] = 0;
		}
	}

}

/**
 * Signals resume as a release of action 31 and restores the saved sound state only if one was
 * saved.
 */
private static void resumeGame() {
	pausing = false;
	clearKeys(true);
	releaseFlags[31] = 1;
	releaseFlags[30] = 1;
	if (savedSoundState != -1) {
		CGame.soundOn = savedSoundState != 0;
	}

	savedSoundState = -1;
	if (CGame.soundPlayer != null) {
		CGame.soundPlayer.refresh();
	}

	painting = false;
	repaintPending = false;
	pausing = false;
}

/**
 * Because resumeGame runs inside this method, pausing ends up false and action 31 carries both a
 * press and a release. The mute below runs afterwards. Since savedSoundState is saved only while
 * it is -1, repeated pauses keep the first saved value.
 */
public static void pauseGame() {
	clearKeys(true);
	pressFlags[31] = 1;
	pressFlags[30] = 1;
	pausing = true;
	if (!resetting) {
		resetting = true;
		resumeGame();
		resetting = false;
	}

	if (savedSoundState == -1) {
		savedSoundState = (byte)(CGame.soundOn ? 1 : 0);
		CGame.soundOn = false;
	}

	if (CGame.soundPlayer != null) {
		CGame.soundPlayer.refresh();
	}

}

protected final void showNotify() {
	resumeGame();
}

protected final void hideNotify() {
	pauseGame();
}

private void drawLoadingScreen(Graphics graphics) {
	// Fills a square whose side is the larger of the canvas width and height.
	if (GameUtil.clearBackground) {
		int canvasWidth = this.getWidth();
		int canvasHeight = this.getHeight();
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.setColor(LoadingScreen.bgRed, LoadingScreen.bgGreen, LoadingScreen.bgBlue);
		if (canvasWidth > canvasHeight) {
			canvasHeight = canvasWidth;
		}

		graphics.fillRect(0, 0, canvasHeight, canvasHeight);
	}

	if (GameUtil.progressVisible && GameUtil.progress >= 0) {
		int screenWidth = GameUtil.screenWidth;
		int screenHeight = GameUtil.screenHeight;

		// Example: screenWidth 240, barX 20, barRightMargin 20 gives barWidth 200; with barBorder
		// 2 the inner width is 196, and progress 50 gives a fillWidth of 98.
		int barWidth = screenWidth - GameUtil.barX - GameUtil.barRightMargin;
		final int barTop = screenHeight - 2 * GameUtil.barBottomMargin;
		int fillWidth = (barWidth - (GameUtil.barBorder << 1)) * GameUtil.progress / 100;
		graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);

		if (GameUtil.barBackgroundEnabled) {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(GameUtil.barX, barTop, barWidth, GameUtil.barHeight);
		}

		graphics.setColor(GameUtil.barOutlineR, GameUtil.barOutlineG, GameUtil.barOutlineB);
		// The outline sits one pixel outside the bar on every side.
		graphics.drawRect(GameUtil.barX - 1, barTop - 1, barWidth + 1, GameUtil.barHeight + 1);
		// After the increment, fillHeight is barHeight minus twice the border.
		int fillHeight = GameUtil.barHeight - (GameUtil.barBorder << 1) - 1;
		fillHeight++;
		graphics.setColor(GameUtil.barFillR, GameUtil.barFillG, GameUtil.barFillB);
		graphics.fillRect(GameUtil.barX + GameUtil.barBorder, barTop + GameUtil.barBorder, barWidth - (GameUtil.barBorder << 1) - 1, fillHeight);
		graphics.setColor(GameUtil.barProgressR, GameUtil.barProgressG, GameUtil.barProgressB);
		// At progress 0 the width is -1, so nothing is drawn.
		graphics.fillRect(GameUtil.barX + GameUtil.barBorder, barTop + GameUtil.barBorder, fillWidth - 1, fillHeight);
	}

}

public final void paint(Graphics graphics) {
	graphics.setClip(0, 0, this.getWidth(), this.getHeight());
	try {
		// Clears the screen to white once, before anything else is drawn.
		if (firstPaint) {
			graphics.setClip(0, 0, this.getWidth(), this.getHeight());
			if (firstPaint) {
				graphics.setColor(255, 255, 255);
			} else {
				graphics.setColor(0, 0, 0);
			}

			graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
			firstPaint = false;
		}

		if (!CGame.active) {
			return;
		}

		// During loading the bar is drawn into the back buffer and copied, and started is left
		// unset, so run() stays waiting.
		if (GameUtil.loading) {
			if (backBuffer != null) {
				this.drawLoadingScreen(backBuffer.getGraphics());
				graphics.drawImage(backBuffer, 0, 0, 0);
			} else {
				this.drawLoadingScreen(graphics);
			}

			repaintPending = false;
		} else {
			// Releases run()'s startup wait; it happens only when a paint occurs while
			// CGame.active is set and nothing is loading.
			this.started = true;
			if (!this.initialized || painting) {
				return;
			}

			painting = true;
			int screenWidth = GameUtil.screenWidth;
			int screenHeight = GameUtil.screenHeight;

			try {
				if (backBuffer != null) {
					Graphics bufferGraphics = backBuffer.getGraphics();
					if (GameUtil.overlayEnabled) {
						GameUtil.drawOverlay(bufferGraphics);
					}

					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.drawImage(backBuffer, 0, 0, 0);
				} else if (GameUtil.overlayEnabled) {
					GameUtil.drawOverlay(graphics);
				}

				this.paintTime = System.currentTimeMillis();
				++this.paintCount;
				if (this.paintTime - this.lastPaintSecond > 999L) {
					this.paintCount = 0L;
					this.lastPaintSecond = System.currentTimeMillis();
				}

				painting = false;
				repaintPending = false;
			} catch (Exception e) {
				e.printStackTrace();
				// Clears both flags so that a failed paint does not block every later paint or
				// repaint request.
				painting = false;
				repaintPending = false;
				return;
			}
		}
	} catch (Exception e) {

	}
}

public final void run() {
	if (!this.initialized) {
		try {
			// Wait for the first paint before initializing.
			while (!this.started) {
				Thread.sleep(10L);
			}
		} catch (InterruptedException e) {
		}

		clearKeys(false);
		CGame.active = true;
		System.currentTimeMillis();
		// If no profile matches the screen and keys, the first record is applied with the canvas's
		// own direction and fire codes.
		if (!this.checkIdentity(false)) {
			System.err.println("ident failed");
			this.checkIdentity(true);
		}

		loadKeyMap(0);
		GameUtil.rawWidth = this.getWidth();
		GameUtil.rawHeight = this.getHeight();
		if (GameUtil.screenWidth == 0) {
			GameUtil.screenWidth = GameUtil.rawWidth;
		}

		if (GameUtil.screenHeight == 0) {
			GameUtil.screenHeight = GameUtil.rawHeight;
		}

		// Example: a raw width of 240 with scale 2 gives a logical width of 120.
		GameUtil.screenWidth = GameUtil.rawWidth / GameUtil.scale;
		GameUtil.screenHeight = GameUtil.rawHeight / GameUtil.scale;
		GameUtil.offsetX = 0;
		GameUtil.offsetY = 0;
		clearKeys(false);
		LoadingScreen.finish();
		System.gc();
		System.currentTimeMillis();
		this.initialized = true;
	}

	try {
		do {
			if (!timingStarted) {
				System.currentTimeMillis();
				timingStarted = true;
			}

			long frameStart = System.currentTimeMillis();
			// When paused but visible again, waits one second and then resumes.
			if (pausing && CGame.canvas.isShown()) {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
				}

				resumeGame();
			}

			if (needsReset) {
				GameUtil.resetGame();
			}

			this.lastFrameTime = System.currentTimeMillis();
			++this.frameCounter;
			// fps becomes the number of frames counted in the last window of just over one second.
			if (this.lastFrameTime - this.fpsWindowStart > 999L) {
				fps = (int)this.frameCounter;
				this.frameCounter = 0L;
				this.fpsWindowStart = System.currentTimeMillis();
			}

			// The index wraps from 15 back to 0; the oldest reading is removed from fpsSum and the
			// newest added, so fpsSum/16 is the running average.
			++this.historyIndex;
			this.historyIndex &= 15;
			this.fpsSum -= this.frameHistory[this.historyIndex];
			this.fpsSum += fps;
			this.frameHistory[this.historyIndex] = fps;
			// Asks for a new repaint only after paint has cleared the previous request;
			// serviceRepaints blocks until it is drawn.
			if (!repaintPending) {
				repaintPending = true;
				this.repaint();
				this.serviceRepaints();
			}

			lastRunTime = System.currentTimeMillis();
			// Example: with frameDelay 100, a 30 ms frame waits 70 ms; a 98 ms frame would leave 2
			// ms, which is raised to the 5 ms floor.
			long delay = frameDelay - (lastRunTime - frameStart);
			if (delay <= 5L) {
				delay = 5L;
			}

			long waitUntil = System.currentTimeMillis() + delay;

			// Yields until the time passes waitUntil.
			do {
				Thread.yield();
			} while (System.currentTimeMillis() <= waitUntil);
		} while (CGame.active);
	} catch (Throwable t) {
		t.printStackTrace();
		new StringBuffer().append("crashed:\n").append(t.toString()).append("\n").append(t.getMessage()).toString();
	}

	// Reached when CGame.active becomes false or a Throwable ends the loop; sound is saved and
	// muted before CGame.stop.
	pauseGame();
	CGame.stop();
}

/**
 * When the audio device becomes unavailable, runs a pause and then a resume 100 ms later, which
 * saves and restores the sound state and refreshes the player each time.
 */
public final void playerUpdate(Player player, String event, Object eventData) {
	if (event.equals("deviceUnavailable")) {
		try {
			pauseGame();
			Thread.sleep(100L);
			resumeGame();
		} catch (InterruptedException e) {
		}
	}

}
}
