/*
 * Plays balls that the computer bowls to the user, through Phone with a seeded random. The tests
 * replace the computer's aim with fixed pitch points and variations. They run frames until the
 * ball is over, then check the events seen and the score counters.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/** The computer bowls, the user bats. */
public class BattingTest {
  /**
   * One bit per EVENTS code: wide 0, lbw 3, bowled 4, no ball 5.
   */
  static final int WIDE = 1, LBW = 1 << 3, BOWLED = 1 << 4, NO_BALL = 1 << 5;

  @Before public void userBats() throws Exception {
    Phone.start();
    Phone.newMatch(true);
  }

  @Test public void aBallLeftAlonePassesForADot() {
    // The user plays no stroke, so the ball passes with no event and counts as one legal ball.
    Phone.aim(68, 70, 2);
    assertEquals(0, Phone.playBall());
    assertEquals(1, GameCanvas.ballCounters[0]);
    assertEquals(0, GameCanvas.runs);
    assertEquals(0, GameCanvas.wickets);
  }

  @Test public void theComputerBowlerVariesLineLengthAndKind() {
    java.util.Set<String> lines = new java.util.HashSet<String>();
    java.util.Set<Integer> kinds = new java.util.HashSet<Integer>();
    // Thirteen balls cover overs 0, 1 and 2, so each of the three bowler kinds appears.
    while(GameCanvas.ballCounters[0] < 13) {
      while(!GameCanvas.inPlay) Phone.frame();
      lines.add(GameCanvas.pointerX + "," + GameCanvas.pointerY);
      kinds.add(PlayerObject.kind);
      assertEquals(Layout.offsets[GameCanvas.getPhase() + (PlayerObject.kind == 2 ? 4 : 0)][0], PlayerObject.spawnX);
      Phone.playBall();
    }
    assertTrue(lines.size() > 5);
    assertEquals(3, kinds.size());
  }

  @Test public void strokesAreTimedAgainstTheBall() {
    // FIRE is pressed once the ball is above the given row; the pitch point and that row together
    // decide the verdict.
    assertEquals("FIELD", Phone.stroke(64, 44, 48));
    assertEquals("MISSED", Phone.stroke(64, 44, 57));
    assertEquals("TOO EARLY", Phone.stroke(60, 48, 57));
    assertEquals("TOO LATE", Phone.stroke(72, 70, 14));
  }

  @Test public void aSpecialStrokePlayedEarlyGoesIntoTheField() {
    Phone.aim(60, 48, 2);
    GameCanvas.batsmanSides[0][GameCanvas.striker] = 0;
    while(!GameCanvas.inPlay) Phone.frame();
    // Digit 8 sets stroke type 8 while the batsman is in state 0; the test expects the stroke to
    // reach the field scene within 200 frames.
    Phone.digit(8);
    for(int i = 0; i < 200 && GameCanvas.gameMode == 2; i++) Phone.frame();
    assertEquals(7, GameCanvas.gameMode);
    Phone.playBall();
    assertEquals(1, GameCanvas.ballCounters[0]);
  }

  @Test public void anArrowOnTheMirroredSideKeepsTheStrokeInItsRow() {
    // The ball crosses slot 24, the first of the last row, which the mirrored side reads as its last.
    Phone.aim(50, 30, 2);
    // Side 1 is the mirrored side; RIGHT shifts the column before FIRE.
    GameCanvas.batsmanSides[0][GameCanvas.striker] = 1;
    while(!GameCanvas.inPlay) Phone.frame();
    Phone.press(Canvas.RIGHT);
    Phone.press(Canvas.FIRE);
    Phone.playBall();
    assertEquals(1, GameCanvas.ballCounters[0]);
  }

  @Test public void extrasGiveOneRunAndTheBallIsBowledAgain() {
    Phone.aim(76, 51, 2);
    assertEquals(WIDE, Phone.playBall());
    // (64, 59) is the point the computer uses for its no-ball extra. A wide and a no-ball each add
    // one run, and neither counts as a ball.
    Phone.aim(64, 59, 2);
    assertEquals(NO_BALL, Phone.playBall());
    assertEquals(2, GameCanvas.runs);
    assertEquals(0, GameCanvas.ballCounters[0]);
  }

  @Test public void aBallOnTheStumpsIsOutLegBeforeOrBowled() {
    Phone.aim(62, 51, 2);
    assertEquals(LBW, Phone.playBall());
    Phone.aim(64, 51, 1);
    // A spinner bowling from approach 0 with the same line but variation 1 hits the stumps.
    PlayerObject.kind = 2;
    PlayerObject.spawnX = Layout.offsets[0][0];
    assertEquals(BOWLED, Phone.playBall());
    assertEquals(2, GameCanvas.wickets);
    assertEquals(2, GameCanvas.ballCounters[0]);
  }
}
