/*
 * Runs the MIDlet lifecycle: the first start builds one shared GameCanvas and shows it, later
 * starts re-show it and call showNotify, a pause calls hideNotify, and destroy releases canvas
 * resources before exiting.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftCRIK extends MIDlet {
    public static GloftCRIK instance = null;
    public static GameCanvas canvas = null;

	public final void startApp() {
		// A resume after pauseApp calls startApp again, so the canvas is built only once and then
		// reused.
		if (canvas == null) {
			instance = this;
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
		}
		else {
		    Display.getDisplay(this).setCurrent(canvas);
		    canvas.showNotify();
		}
	}

	public final void pauseApp() {
		if (canvas != null) {
		    canvas.hideNotify();
		}
	}

	public final void destroyApp(boolean flag) {
		GameCanvas.releaseResources();
		notifyDestroyed();
	}

	public static final void showAlert(String string) {
		Alert alert = new Alert("Exception");
		alert.setString(string);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(instance).setCurrent(alert);
	}
}
