/*
 * Covers the toss, an innings ended by overs or by ten wickets, the swap of sides, the chase, the
 * result text and the return to the toss screen, all through Phone.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/** The toss, the two innings and the result. */
public class MatchTest {
  @Before public void started() throws Exception {
    Phone.start();
  }

  @Test public void theTossShowsTheFaceAndTheWinnerBats() {
    boolean[] seen = new boolean[2];
    // Calls RIGHT over and over until the seeded random has given both a user win and a computer
    // win.
    while(!seen[0] || !seen[1]) {
      GameCanvas.gameMode = 0;
      Phone.press(Canvas.RIGHT);
      assertEquals(1, GameCanvas.gameMode);
      assertEquals(GameCanvas.sideB, GameCanvas.sideValue);
      boolean userWon = PlayerObject.resolved == GameCanvas.sideB;
      assertEquals(GameCanvas.flipped, !userWon);
      seen[userWon ? 1 : 0] = true;
      Phone.press(Canvas.FIRE);
      assertEquals(2, GameCanvas.gameMode);
      assertEquals(!userWon, PlayerObject.autoAim);
    }
  }

  /** The user bats first and makes the given runs; the last ball of the 20th over is a dot. */
  static void firstInnings(int runs) {
    Phone.newMatch(true);
    // After 119 balls, the next legal ball ends the innings, and 40 runs make a target of 41.
    GameCanvas.ballCounters[0] = 20 * 6 - 1;
    GameCanvas.runs = runs;
    Phone.aim(68, 70, 2);
    Phone.playBall();
  }

  @Test public void anInningsEndsAtItsOversThenTheSidesSwap() {
    firstInnings(40);
    assertEquals(9, GameCanvas.gameMode);
    assertEquals(41, GameCanvas.target);
    // A key on the innings-over screen starts the chase with the sides swapped, so the computer
    // now bats.
    Phone.press(Canvas.FIRE);
    assertEquals(1, GameCanvas.innings);
    assertTrue(PlayerObject.autoAim);
    assertEquals(0, GameCanvas.runs);
    assertEquals(0, GameCanvas.ballCounters[0]);
  }

  @Test public void tenWicketsEndAnInnings() {
    Phone.newMatch(true);
    // Nine wickets plus an lbw pitch make ten, which ends the innings.
    GameCanvas.wickets = 9;
    Phone.aim(62, 51, 2);
    Phone.playBall();
    assertEquals(10, GameCanvas.wickets);
    assertEquals(9, GameCanvas.gameMode);
  }

  @Test public void theChaseStopsOnceItPassesTheTargetAndTheResultShows() {
    firstInnings(10);
    Phone.press(Canvas.FIRE);
    // The target is 11: 10 runs is a tie, and 7 runs is a win for the user by 3.
    GameCanvas.runs = 10;
    assertEquals("MATCH TIED", GameCanvas.result());
    GameCanvas.runs = 7;
    assertEquals("YOU WIN BY 3 RUNS", GameCanvas.result());
    GameCanvas.runs = 10;
    Phone.frame();
    // Four DOWN presses put the marker at length 60 in the box. The no-ball run takes the computer
    // to 11, which ends the chase with a computer win.
    Phone.press(Canvas.DOWN);
    Phone.press(Canvas.DOWN);
    Phone.press(Canvas.DOWN);
    Phone.press(Canvas.DOWN);
    Phone.press(Canvas.FIRE);
    Phone.playBall();
    assertEquals(11, GameCanvas.runs);
    assertEquals(9, GameCanvas.gameMode);
    assertEquals("YOU LOSE BY " + (10 - GameCanvas.wickets) + " WICKETS", GameCanvas.result());
    // A key after the second innings goes back to the toss.
    Phone.press(Canvas.FIRE);
    assertEquals(0, GameCanvas.gameMode);
  }
}
