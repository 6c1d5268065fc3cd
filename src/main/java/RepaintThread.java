/**
 * Repaints CGame.canvas roughly every 100 ms while GameUtil.loading stays true, stops once stopped
 * is set, and ignores exceptions in each cycle.
 */
final class RepaintThread extends Thread {
	boolean stopped = false;
	public RepaintThread() {
	}

	public final void run() {
		while (GameUtil.loading) {
			if (this.stopped) {
				return;
			}
			
			try {
				CGame.canvas.repaint();
				CGame.canvas.serviceRepaints();
				long waitUntil = System.currentTimeMillis() + 100L;
				while (System.currentTimeMillis() <= waitUntil) {
					Thread.yield();
					Thread.sleep(50L);
				}
			} catch (Exception ignored) {
			}
		}
	}
}
