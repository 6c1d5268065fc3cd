public final class LoadingScreen {
	public static int bgRed = 0;
	public static int bgGreen = 0;
	public static int bgBlue = 96;
	private static RepaintThread repaintThread;

	// The game thread is busy loading, so a RepaintThread repaints the screen.
	public static void setProgress(int progress) {
		GameUtil.progress = progress;
		GameUtil.progressVisible = true;
		// A thread that has ended can't be started again, so a fresh one is made. A live one is
		// reused.
		if (repaintThread == null || !repaintThread.isAlive()) {
			repaintThread = new RepaintThread();
			repaintThread.start();
		}
	}

	public static void finish() {
		if (repaintThread != null) {
			// This only asks the thread to stop and does not wait for it to end.
			repaintThread.stopped = true;
			repaintThread = null;
		}

		GameUtil.progressVisible = false;
	}
}
