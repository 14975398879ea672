/**
 * Runs applet.switchBackground, or panel.showBackground, for one index on its own thread.
 */
class StartThread extends Thread {
	AnimationApplet applet;
	AdPanel panel;
	int index;

	StartThread(AnimationApplet applet, int index) {
		this.applet = applet;
		this.index = index;
	}

	StartThread(AdPanel panel, int index) {
		this.panel = panel;
		this.index = index;
	}

	public void run() {
		if (applet != null)
			applet.switchBackground(index, false);
		else
			panel.showBackground(index, false);
	}
}
