/**
 * Runs applet.begin for one index on its own thread.
 */
class StartThread extends Thread {
	AnimationApplet applet;
	int index;

	StartThread(AnimationApplet applet, int index) {
		this.applet = applet;
		this.index = index;
	}

	public void run() {
		applet.begin(index, false);
	}
}
