public final class Settings {
	// Applies the flag byte of the matched device profile: bit 0 sound,
	// bit 1 the loading screen's background, bit 2 the progress bar's background.
	public static void applyFlags(int flags) {
		CGame.soundOn = (flags & 1) != 0;
		GameUtil.clearBackground = (flags & 2) != 0;
		GameUtil.barBackgroundEnabled = (flags & 4) != 0;
		// Null before startApp builds it. Once built, the tune follows the new sound bit.
		if (CGame.soundPlayer != null) {
			CGame.soundPlayer.refresh();
		}
	}
}
