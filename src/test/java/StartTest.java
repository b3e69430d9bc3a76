/*
 * Tests, run in name order, start the game with Phone.start and check its state across the
 * lifecycle. The first expects an alert when a player object is built with the invalid type 6. The
 * second checks the initial object types and that frames stop while paused, resume after startApp
 * and stop after destroyApp. Both share static game state.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
  @Test public void alertsOnAnInvalidObjectType() throws Exception {
    Phone.start();
    assertEquals(-1, new PlayerObject(6, null).objectType);
    // Gives the display time to show the alert before it is read.
    Thread.sleep(200);
    Alert alert = (Alert) Display.getDisplay(GloftCRIK.instance).getCurrent();
    assertEquals("Invalid CObject type declaration", alert.getString());
    // Restores the game canvas so the next test starts from it.
    Display.getDisplay(GloftCRIK.instance).setCurrent(GloftCRIK.canvas);
  }

  @Test public void startsOnTheTossAndPausesResumesAndEnds() throws Exception {
    Phone.start();
    assertEquals(0, GameCanvas.gameMode);
    assertEquals(0, GameCanvas.players[0].objectType);
    assertEquals(4, GameCanvas.players[1].objectType);
    assertEquals(5, GameCanvas.players[2].objectType);
    for(int i = 5; i < 16; i++) assertEquals(1, GameCanvas.players[i].objectType);
    assertEquals(4, PlayerObject.entries[29][PlayerObject.entriesStart + 3 * 3]);
    int frames = GameCanvas.frameCount;
    Thread.sleep(300);
    assertEquals("paused", frames, GameCanvas.frameCount);

    GameCanvas canvas = GloftCRIK.canvas;
    GloftCRIK.instance.startApp();
    Thread.sleep(500);
    // Resuming must reuse the existing canvas.
    assertSame(canvas, GloftCRIK.canvas);
    assertTrue("resumed", GameCanvas.frameCount > frames + 3);

    GloftCRIK.instance.pauseApp();
    // Lets any frame in progress finish before the count is sampled.
    Thread.sleep(100);
    frames = GameCanvas.frameCount;
    Thread.sleep(300);
    assertEquals("paused again", frames, GameCanvas.frameCount);

    GloftCRIK.instance.startApp();
    Thread.sleep(200);
    GloftCRIK.instance.destroyApp(true);
    assertNull(GameCanvas.players);
    frames = GameCanvas.frameCount;
    Thread.sleep(300);
    assertEquals("stopped", frames, GameCanvas.frameCount);
  }
}
