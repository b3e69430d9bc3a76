/*
 * Plays the user's stroke straight into the field by writing the direction, power, height and
 * offset before release, then sets ballRelease. pitchFrame then calls startField on the next
 * frame, and the tests follow the chase, throw, runs, boundaries and dismissals. Two more tests
 * check decelerate and the sine and cosine of a negative angle.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** A shot hit into the field: the chase, the throw, the runs and the boundaries. */
public class FieldTest {
  /**
   * Event bits: six 1, four 2, caught 7, run out 8.
   */
  static final int SIX = 1 << 1, FOUR = 1 << 2, CAUGHT = 1 << 7, RUN_OUT = 1 << 8;

  @Before public void userBats() throws Exception {
    Phone.start();
    Phone.newMatch(true);
  }

  /** The batsman's stroke as performShot leaves it: direction, power and height, then the release. */
  static void shot(int angle, int power, int height) {
    // A ball the user leaves gives time to set the stroke by hand before it arrives.
    Phone.aim(68, 70, 2);
    while(!GameCanvas.inPlay) Phone.frame();
    PlayerObject.aimAngle = angle;
    PlayerObject.power = power;
    PlayerObject.targetHeight = height;
    PlayerObject.targetOffset = 16;
    // ballRelease makes pitchFrame hand over to startField on the next frame.
    GameCanvas.ballSent = GameCanvas.ballRelease = true;
  }

  @Test public void aFielderChasesAndThrowsWhileTheBatsmenRun() {
    shot(45, 20, 40);
    byte before = GameCanvas.striker;
    boolean cameraOnBall = false, keeperHasIt = false;
    while(GameCanvas.inPlay) {
      Phone.frame();
      // The camera is on the ball when its x centre matches the ball sprite while the ball is deep
      // in the field (y > 400).
      cameraOnBall |= GameCanvas.gameMode == 7 && GameCanvas.cameraX + 64 == GameCanvas.players[0].spriteX && PlayerObject.ballY > 400;
      keeperHasIt |= PlayerObject.targetPlayer == 14 && PlayerObject.requestTurn;
    }
    assertTrue(cameraOnBall);
    assertTrue(keeperHasIt);
    // Three runs are scored, and the striker is now the other batsman.
    assertEquals(3, GameCanvas.runs);
    assertNotEquals(before, GameCanvas.striker);
    assertEquals(1, GameCanvas.ballCounters[0]);
  }

  @Test public void boundariesScoreFourAlongTheGroundAndSixOverTheRope() {
    shot(90, 30, 50);
    // A four and then a six give 4 + 6 = 10 runs.
    assertEquals(FOUR, Phone.playBall());
    assertEquals(4, GameCanvas.runs);
    shot(90, 45, 75);
    assertEquals(SIX, Phone.playBall());
    assertEquals(10, GameCanvas.runs);
  }

  @Test public void aCatchAndARunOutTakeWickets() {
    // The chaser reads the clock before it goes for the ball, and 4 times in 100 it lets it run.
    int seen = FOUR;
    // Up to five tries, repeating while the shot only runs for four.
    for(int i = 0; i < 5 && seen == FOUR; i++) {
      shot(0, 60, 55);
      seen = Phone.playBall();
    }
    assertEquals(CAUGHT, seen);
    assertEquals(1, GameCanvas.wickets);
    shot(60, 20, 40);
    assertEquals(RUN_OUT, Phone.playBall());
    assertEquals(2, GameCanvas.wickets);
  }

  @Test public void aBallSlowedInFlightKeepsTheGroundItHasCovered() {
    shot(90, 30, 50);
    PlayerObject ball = GameCanvas.players[0];
    while(GameCanvas.gameMode != 7 || ball.step < ball.steps / 2) Phone.frame();
    int covered = PlayerObject.ballY - ball.startY;
    ball.decelerate();
    assertTrue(ball.goalY - ball.startY > covered);
  }

  @Test public void aNegativeAngleIsTheSameDirectionAsItsFullTurn() {
    assertEquals(PlayerObject.scaledSin(330, 100), PlayerObject.scaledSin(-30, 100));
    assertEquals(PlayerObject.scaledCos(330, 100), PlayerObject.scaledCos(-30, 100));
  }
}
