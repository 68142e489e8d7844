/*
 * Runs the game's lifecycle: startApp builds the canvas once, starts its thread and shows it full
 * screen; pauseApp stops the thread and music; destroying or exiting saves the player before
 * telling the platform the MIDlet is done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

	public Display display = null;
	private GameScreen screen = null;
	
	protected final void startApp() {
		
		this.display = Display.getDisplay(this);
		
		try {
			// The existing screen is reused when the app resumes after a pause, so the canvas is
			// built only on the first start.
			if (this.screen == null) {
				this.screen = new BrakeRaceCanvas(this);
			}
			this.screen.startThread();
			this.screen.setFullScreenMode(true);
			this.display.setCurrent(this.screen);
		} catch (Exception error) {}
	}

	protected final void pauseApp() {
		this.screen.stopThread();
		this.screen.stopMusic();
	}
	
	protected final void destroyApp(boolean unconditional) {
		exitApp();
	}
	
	public final void exitApp() {
		GameScreen.savePlayer();
		this.notifyDestroyed();
	}
}
