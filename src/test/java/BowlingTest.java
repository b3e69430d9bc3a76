/*
 * Plays balls that the user bowls to the computer, through Phone with a seeded random. bowl moves
 * the marker from its start at (64, 52) by 2 px per key press, chooses a variation and fires. The
 * tests check that the line depends on the marker and variation, that the computer batsman both
 * hits and stays, and that the box gives a no-ball.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/** The user bowls, the computer bats. */
public class BowlingTest {
  @Before public void computerBats() throws Exception {
    Phone.start();
    Phone.newMatch(false);
  }

  /** Moves the marker from the middle of a good length by dx, dy steps, picks a variation and bowls. */
  static void bowl(int dx, int dy, int variation) {
    // One frame draws the aiming screen, which sets the message checked next.
    Phone.frame();
    assertEquals("THROW BALL BEFORE LINE", PlayerObject.message);
    for(int i = 0; i < Math.abs(dx); i++) Phone.press(dx < 0 ? Canvas.LEFT : Canvas.RIGHT);
    for(int i = 0; i < Math.abs(dy); i++) Phone.press(dy < 0 ? Canvas.UP : Canvas.DOWN);
    // Digits 1..5 map to variations 0..4.
    Phone.digit(variation + 1);
    Phone.press(Canvas.FIRE);
    assertTrue(GameCanvas.inPlay);
  }

  /** Where the ball is once it has come up to row 40. */
  static int lineAtRow40() {
    while(PlayerObject.getBallY() > 40 && GameCanvas.gameMode == 2) Phone.frame();
    int x = PlayerObject.getBallX();
    Phone.playBall();
    return x;
  }

  @Test public void theMarkerAndVariationSteerTheBall() {
    bowl(0, 0, 2);
    assertEquals(64, GameCanvas.pointerX);
    int straight = lineAtRow40();
    // Three LEFT and two UP presses move the marker to 64 - 6 = 58 and 52 - 4 = 48.
    bowl(-3, -2, 2);
    assertEquals(58, GameCanvas.pointerX);
    assertEquals(48, GameCanvas.pointerY);
    assertNotEquals(straight, lineAtRow40());
    bowl(0, 0, 4);
    assertEquals(4, GameCanvas.shotDirection);
    assertNotEquals(straight, lineAtRow40());
  }

  @Test public void theComputerLeavesMissesOrHitsIntoTheField() {
    int field = 0, stayed = 0;
    for(int ball = 0; ball < 12; ball++) {
      // Marker offsets of -1..1 and -2..-1 and variations 0..4 spread the balls over several lines
      // and lengths.
      bowl(ball % 3 - 1, ball % 2 - 2, ball % 5);
      assertEquals(5, PlayerObject.state);
      while(GameCanvas.inPlay && GameCanvas.gameMode == 2) Phone.frame();
      if(GameCanvas.gameMode == 7) field++;
      else stayed++;
      Phone.playBall();
    }
    assertTrue(field > 0);
    assertTrue(stayed > 0);
    assertTrue(GameCanvas.runs > 0);
  }

  @Test public void aMarkerInTheBoxIsANoBall() {
    // Four DOWN presses give a length of 52 + 8 = 60, inside the box's rows 55..63.
    bowl(0, 4, 2);
    assertEquals(1 << 5, Phone.playBall() & 1 << 5);
    assertEquals(0, GameCanvas.ballCounters[0]);
    assertTrue(GameCanvas.runs >= 1);
  }
}
