import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts GloftCRIK in MicroEmulator's device with no window, the way its Headless launcher does,
 * then drives the canvas one frame at a time with its own loop paused.
 */
public class Phone {
  static Common emulator;

  /**
   * The emulator starts once and later tests reuse it.
   */
  static synchronized void start() throws Exception {
    if(emulator == null) {
      EmulatorContext context = new EmulatorContext() {
        DisplayComponent component = new NoUiDisplayComponent();
        InputMethod input = new J2SEInputMethod();
        DeviceDisplay display = new J2SEDeviceDisplay(this);
        FontManager fonts = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return component; }
        public InputMethod getDeviceInputMethod() { return input; }
        public DeviceDisplay getDeviceDisplay() { return display; }
        public FontManager getDeviceFontManager() { return fonts; }
        // Resources load through the MIDlet's class so names like /entries.txt resolve.
        public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
        public boolean platformRequest(String url) { return false; }
      };
      emulator = new Common(context);
      List<String> args = new ArrayList<String>();
      // The MIDlet is loaded by the system class loader, so the tests read the same static fields
      // it uses.
      args.add("--usesystemclassloader");
      args.add("GloftCRIK");
      emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      emulator.initMIDlet(true);
      // Waits up to 2 s for the canvas to exist.
      for(int i = 0; i < 100 && GloftCRIK.canvas == null; i++) Thread.sleep(20);
      Thread.sleep(100);
      // One hide beyond the shows stops the canvas's own loop from running frames, so only the
      // tests advance the game.
      GloftCRIK.canvas.hideNotify();
      Thread.sleep(100);
    }
    // A fresh seed per test keeps the rolls repeatable.
    PlayerObject.random = new Random(7);
  }

  /** Back to the toss screen: calls heads, then starts the match with the given side batting. */
  static void newMatch(boolean userBats) {
    GameCanvas.gameMode = 0;
    press(Canvas.LEFT);
    // Set after the toss, so the test picks who bats whatever the toss gave.
    PlayerObject.autoAim = !userBats;
    press(Canvas.FIRE);
  }

  /** While the computer bowls: waits for its aim, then puts the ball at a pitch point and variation. */
  static void aim(int x, int y, int variation) {
    while(!GameCanvas.aimed) frame();
    GameCanvas.pointerX = x;
    GameCanvas.pointerY = y;
    GameCanvas.shotDirection = variation;
  }

  /**
   * Bowls the computer's ball at a pitch point to a right-handed striker and plays FIRE once the
   * ball is above row at; returns the verdict, or FIELD for a hit.
   */
  static String stroke(int x, int y, int at) {
    aim(x, y, 2);
    GameCanvas.batsmanSides[0][GameCanvas.striker] = 0;
    // Reseeded so the verdict does not depend on earlier rolls.
    PlayerObject.random = new Random(7);
    while(!GameCanvas.inPlay || PlayerObject.getBallY() >= at) frame();
    press(Canvas.FIRE);
    String verdict = "";
    while(GameCanvas.inPlay && GameCanvas.gameMode == 2) {
      if(PlayerObject.messageShown) verdict = PlayerObject.message;
      frame();
    }
    if(GameCanvas.gameMode == 7) verdict = "FIELD";
    playBall();
    return verdict;
  }

  /** Runs frames until the next ball is ready or the innings is over; returns the events seen, one bit each. */
  static int playBall() {
    int seen = 0;
    // A cap of 3000 frames, about 3.3 minutes of game time.
    for(int i = 0; i < 3000; i++) {
      frame();
      for(int e = 0; e < GameCanvas.eventCount; e++) seen |= 1 << GameCanvas.events[e];
      // The next ball is ready when the batting scene is back with nothing bowled or aimed.
      if(GameCanvas.gameMode == 9 || GameCanvas.gameMode == 2 && !GameCanvas.inPlay && !GameCanvas.aimed) return seen;
    }
    throw new AssertionError("the ball never ended");
  }

  /** Presses the key of a game action such as Canvas.FIRE and runs one frame. */
  static void press(int action) {
    // getKeyCode turns the action into this device's key code.
    GloftCRIK.canvas.keyPressed(GloftCRIK.canvas.getKeyCode(action));
    frame();
  }

  /** Presses digit key n and runs one frame. */
  static void digit(int n) {
    GloftCRIK.canvas.keyPressed(Canvas.KEY_NUM0 + n);
    frame();
  }

  static void frame() {
    GloftCRIK.canvas.frame();
  }
}
