/*
 * Wraps one looping MIDI player built from a resource, with the canvas as its listener. refresh
 * starts or stops the player to match CGame.soundOn, and close releases it. If creation fails,
 * player stays null and both methods do nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
	Player player;

	public SoundPlayer(String path) {
		try {
			this.player = Manager.createPlayer(GameUtil.openResource(path), "audio/midi");
			this.player.addPlayerListener(CGame.canvas);
			// A loop count of -1 makes the tune repeat until it is stopped.
			this.player.setLoopCount(-1);
		} catch (Exception e) {
			this.player = null;
		}
	}

	// Plays the tune while sound is on; a machine without audio stays silent.
	public final void refresh() {
		if (this.player == null) {
			return;
		}

		try {
			if (CGame.soundOn) {
				this.player.start();
			} else {
				this.player.stop();
			}
		} catch (Exception e) {
		}
	}

	public final void close() {
		if (this.player != null) {
			this.player.close();
		}
	}
}
