/**
 * Plays one randomly chosen sound off the caller's thread.
 */
class SoundThread extends Thread {
	AnimationApplet applet;

	SoundThread(AnimationApplet applet) {
		this.applet = applet;
	}

	public void run() {
		applet.sounds[applet.randomInt(applet.soundCount)].play();
	}
}
