/**
 * Plays one randomly chosen sound on its own thread, using the applet when one was given and
 * otherwise the panel.
 */
class SoundThread extends Thread {
	AnimationApplet applet;
	AdPanel panel;

	SoundThread(AnimationApplet applet) {
		this.applet = applet;
	}

	SoundThread(AdPanel panel) {
		this.panel = panel;
	}

	public void run() {
		if (applet != null)
			applet.sounds[applet.randomInt(applet.soundCount)].play();
		else
			panel.sounds[panel.nextRandom(panel.soundCount)].play();
	}
}
