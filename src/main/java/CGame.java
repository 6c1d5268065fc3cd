/*
 * Runs the MIDlet lifecycle and holds the game-wide statics that other classes read. startApp
 * builds the canvas and the sound player once, shows and starts the canvas, then raises
 * GameCanvas.needsReset. pauseApp hands off to GameCanvas.pauseGame, destroyApp clears active, and
 * stop closes the sound and ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CGame extends MIDlet {
	private static CGame instance;
	public static GameCanvas canvas;
	public static boolean active = false;
	public static boolean soundOn = false;
	public static SoundPlayer soundPlayer;

	public final void startApp() {
		// The host calls startApp again after a pause, and this return keeps the running canvas
		// and player.
		if (canvas != null) {
			return;
		}

		instance = this;
		// The game thread waits for a paint, and paint waits for this.
		active = true;
		canvas = new GameCanvas();
		// The canvas must exist first, because the player's constructor registers CGame.canvas as
		// its listener.
		soundPlayer = new SoundPlayer("/tune.mid");
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
		GameCanvas.needsReset = true;
	}

	public final void pauseApp() {
		GameCanvas.pauseGame();
	}

	public final void destroyApp(boolean unconditional) {
		active = false;
	}

	public static void stop() {
		soundPlayer.close();
		instance.notifyDestroyed();
	}
}
