/*
 * MIDlet that shows one MainCanvas, starts it only on first launch, and drops it before asking the
 * platform to destroy the MIDlet.
 */
package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MainCanvas;

public class mainMidlet extends MIDlet {

	private MainCanvas canvas = new MainCanvas(this);

	public final void startApp() throws MIDletStateChangeException {
		// No current screen means first launch; a resume after a pause only re-shows the canvas
		// and does not call start again.
		if (Display.getDisplay(this).getCurrent() == null) {
			Display.getDisplay(this).setCurrent(this.canvas);
			this.canvas.start();
		} else {
			Display.getDisplay(this).setCurrent(this.canvas);
		}
	}

	public final void pauseApp() {//进入后台程序

	}

	public final void quit() {
		this.canvas = null;
		this.notifyDestroyed();
	}

	public final void destroyApp(boolean unconditional) {

	}
}
