/*
 * Runs a two-innings cricket match on a MIDP canvas. A background thread calls frame about every
 * 66 ms while the canvas is shown. Each frame reads the one pending key, runs the current
 * gameMode's logic, and draws into an off-screen buffer that paint copies to the screen. The modes
 * go toss (0), toss result (1), batting scene (2), field scene (7) and innings or match end (9).
 * Most state is static and shared with PlayerObject, which moves the ball, batsman and fielders
 * and reports back through setEvent, dismiss, addRuns and setFlag. prepareBall sets up each ball,
 * and endBall counts it and picks either the next ball or the end of the innings.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The match: frame loop, drawing helpers, score and event log. The field is 128 x 128 at the top
 * left; the score line and banners sit below it.
 */
public class GameCanvas extends Canvas implements Runnable {
  /**
   * Set to the back buffer's Graphics at the start of every frame; centre and setFrame draw
   * through it, so they only work inside a frame.
   */
  public static Graphics graphics;
  public static PlayerObject[] players;
  public static int cameraX, cameraY;
  public static boolean isFree = true;
  /**
   * pitchFrame reads ballRelease once and clears it before handing the ball over to the field
   * scene.
   */
  public static boolean ballSent, ballRelease, inPlay, aimed, endTurn, flipped;
  /**
   * The side, 0 or 1, that each batsman plays from, indexed by striker and nonStriker. It is drawn
   * at random when an innings starts and again for a new batsman.
   */
  public static int[][] batsmanSides = new int[1][2];
  public static byte striker = 0, nonStriker = 1;
  public static int drawOffsetY = 0;
  public static Object[] stumpFrames;
  public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Legal balls bowled this innings: /6 is the over and %6 the ball within it, so 13 shows as "2.1
   * OV".
   */
  public static int[] ballCounters = new int[1];
  /**
   * shotDirection is the variation 0..4, chosen with digits 1..5 and shown as VAR n. The pitch
   * point pointerX, pointerY is kept in 44..84 by 30..90 while the user aims.
   */
  public static int shotDirection, pointerX, pointerY, gameMode, showPlayers, passState;
  public static int sideA = 0, sideB = 1, sideValue;

  /**
   * One step every 66 ms, about 15 frames a second.
   */
  private static final int FRAME_MS = 66;
  /**
   * An innings ends after 20 * 6 = 120 legal balls.
   */
  private static final int OVERS = 20;
  private static final String[] FACES = {"HEADS", "TAILS"};
  // Banner text by event: 0 wide, 1 six, 2 four, 3 lbw, 4 bowled, 5 no ball, 7 caught, 8 run out.
  private static final String[] EVENTS = {"WIDE", "SIX", "FOUR", "LBW", "BOWLED", "NO BALL", "", "CAUGHT", "RUN OUT"};
  // Per bowler kind (1 seam, 2 spin, 3 swing): ball sub-steps a frame, power and frames.
  private static final int[] SPEED = {0, 4, 2, 3};
  /**
   * Index 0 is never read, because prepareBall sets kind to 1 + over % 3.
   */
  private static final int[] POWER = {0, 9, 7, 8};
  private static final int[] FLIGHT = {0, 22, 24, 22};
  // Pitching lengths of the computer's slot rows: full, good, short (all clear of the no-ball box).
  private static final int[] LENGTHS = {44, 52, 70};

  /**
   * Cleared by releaseResources; the loop then stops at its next check.
   */
  private static boolean running;
  // The loop runs while shows outnumber hides: the MIDlet forwards its own pause and start, and
  // the display sends its own on top (MicroEmulator's, re-setting the same canvas, ends on a hide).
  private static int shown;
  /**
   * The due time of the next tick; initFrame sets it to the current time.
   */
  private static long nextFrame;
  /**
   * pendingKey keeps only the latest press. bowlAt is the frame on which the computer bowls.
   * endTimer counts the frames left before endBall closes the ball, and 0 means the ball is still
   * live. lastSlot (-1 for none) is the computer's previous slot. phase is over % 4.
   */
  private static int pendingKey, bowlAt, endTimer, lastSlot = -1, phase;
  // The over's entry in Layout: the approach, in the second group of four for the spinner.
  private static int bowlerAt;
  /**
   * The target is the first innings' runs plus one.
   */
  static int frameCount, runs, wickets, innings, target;
  /**
   * outThisBall allows only one wicket per ball.
   */
  private static boolean userWon, outThisBall;
  /**
   * prepareBall sets flags[1] to -1. If it is set to 0 or more through setFlag, endBall scores one
   * run and does not count the ball.
   */
  private static int[] flags = new int[2];
  /**
   * Up to four distinct event codes for this ball, as indexes into EVENTS; the banner shows the
   * last one.
   */
  static int[] events = new int[4];
  static int eventCount;
  /**
   * The object the camera follows in the field scene; null leaves the camera where it is.
   */
  private static PlayerObject control;
  private static Object[] bowlerFrames;
  private static Image buffer;

  /**
   * If any resource fails to load, this shows an alert and returns before the thread starts, so no
   * frame ever runs.
   */
  public GameCanvas() {
    setFullScreenMode(true);
    try {
      buffer = Image.createImage(getWidth(), getHeight());
      Image batsman = Image.createImage("/batsman.png");
      Image fielder = Image.createImage("/fielder.png");
      // loadFrames takes (sheet, rows of animations, frames per row): the stumps sheet has 2 rows
      // of 2 frames.
      stumpFrames = loadFrames(Image.createImage("/stumps.png"), 2, 2);
      bowlerFrames = loadFrames(Image.createImage("/bowler.png"), 1, 4);
      // This constructor fills slot 0 (the ball that bowl and startField use), 1 (batsman), 2
      // (runner) and 5..15 (fielders).
      players = new PlayerObject[16];
      players[0] = new PlayerObject(0, null);
      players[1] = new PlayerObject(4, loadFrames(batsman, 20, 8));
      players[2] = new PlayerObject(5, loadFrames(Image.createImage("/runner.png"), 4, 2));
      // Every fielder gets its own animation states, all cut from the one sheet of 40 rows by 4
      // frames.
      for(int i = 5; i < players.length; i++) {
        players[i] = new PlayerObject(1, loadFrames(fielder, 40, 4));
        players[i].assignPlayer(i);
      }
      // For each of PlayerObject.entryCount rows, the file holds a bias, a count, then 3 * count
      // numbers. These fill the row after its header slots, so a count of 2 gives entriesStart + 6
      // ints.
      InputStream in = GameCanvas.class.getResourceAsStream("/entries.txt");
      for(int r = 0; r < PlayerObject.entryCount; r++) {
        int bias = readInt(in), count = readInt(in);
        int[] row = new int[PlayerObject.entriesStart + 3 * count];
        row[PlayerObject.baseOffset] = bias;
        row[PlayerObject.countIndex] = count;
        for(int k = PlayerObject.entriesStart; k < row.length; k++) row[k] = readInt(in);
        PlayerObject.entries[r] = row;
      }
      in.close();
    } catch (Exception e) {
      GloftCRIK.showAlert("Cannot load resources: " + e);
      return;
    }
    // This is set before the thread starts, so run does not exit at once.
    running = true;
    new Thread(this).start();
  }

  /**
   * Each row gets its own {sheet, state} pair, so every animation keeps its own current frame.
   * Frame size is sheet width / count by sheet height / anims, so a 160 x 40 sheet with count 4
   * and anims 1 gives 40 x 40 frames.
   */
  private static Object[] loadFrames(Image sheet, int anims, int count) {
    Object[] f = new Object[anims];
    for(int i = 0; i < anims; i++) f[i] = new Object[] {sheet, new int[] {sheet.getWidth() / count, sheet.getHeight() / anims, count, 0}};
    return f;
  }

  /**
   * Skips any non-digit characters, then reads decimal digits. A '-' is skipped, so values always
   * read as non-negative, and end of stream gives 0. The character after the number is consumed.
   */
  private static int readInt(InputStream in) throws java.io.IOException {
    int c, n = 0;
    while((c = in.read()) != -1 && (c < '0' || c > '9'));
    for(; c >= '0' && c <= '9'; c = in.read()) n = n * 10 + c - '0';
    return n;
  }

  /**
   * Fixed-rate loop: nextFrame advances by 66 each tick, so a frame that took 20 ms sleeps 46. If
   * the loop falls behind (wait < 1) or the clock jumps back (wait > 66), it resets to now + 66.
   * While hidden it keeps ticking but does not step.
   */
  public void run() {
    while(running) {
      if(shown > 0) {
        frame();
        repaint();
      }
      nextFrame += FRAME_MS;
      long wait = nextFrame - System.currentTimeMillis();
      if(wait < 1 || wait > FRAME_MS) {
        wait = FRAME_MS;
        nextFrame = System.currentTimeMillis() + FRAME_MS;
      }
      try { Thread.sleep(wait); } catch (InterruptedException e) { return; }
    }
  }

  protected void showNotify() {
    shown++;
  }

  protected void hideNotify() {
    shown--;
  }

  /**
   * frame returns early once players is null, and paint skips a null buffer.
   */
  public static void releaseResources() {
    running = false;
    buffer = null;
    players = null;
    stumpFrames = null;
    bowlerFrames = null;
  }

  /**
   * Only the last key before a frame is used; frame clears it, so earlier presses in the same
   * frame are lost.
   */
  protected void keyPressed(int keyCode) {
    pendingKey = keyCode;
  }

  protected void paint(Graphics g) {
    if(buffer != null) g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * One frame into the back buffer: the pending key, the logic of the current mode and its drawing.
   */
  void frame() {
    if(players == null) return;
    Graphics g = buffer.getGraphics();
    graphics = g;
    frameCount++;
    int key = pendingKey;
    pendingKey = 0;
    // getGameAction can map number keys to directions, so a digit press clears action and acts
    // only as a digit.
    int action = key == 0 ? 0 : getGameAction(key);
    int digit = key >= KEY_NUM0 && key <= KEY_NUM9 ? key - KEY_NUM0 : -1;
    if(digit >= 0) action = 0;
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    // The clip keeps scene drawing inside the 128 x 128 field; it is widened again before the
    // score is drawn.
    g.setClip(0, 0, 128, 128);
    switch(gameMode) {
      case 0:
        // LEFT calls sideA and RIGHT calls sideB. autoAim = !userWon: autoAim true means the
        // computer bats and the user bowls, so the toss winner bats.
        if(action == LEFT || action == RIGHT) {
          sideValue = action == LEFT ? sideA : sideB;
          flipped = PlayerObject.random(2) == 1;
          userWon = PlayerObject.pickSide() == sideValue;
          PlayerObject.autoAim = !userWon;
          gameMode = 1;
        }
        centre("TOSS: CALL IT", 40);
        centre("LEFT " + FACES[sideA] + "  RIGHT " + FACES[sideB], 60);
        break;
      case 1:
        if(action == FIRE) {
          innings = 0;
          startInnings();
          // The return skips the rest of this frame, including the score.
          return;
        }
        centre(FACES[PlayerObject.resolved], 30);
        centre(userWon ? "YOU WON: YOU BAT" : "CPU WON: CPU BATS", 50);
        centre("FIRE TO PLAY", 80);
        break;
      case 9:
        if(key != 0) {
          // After the first innings a key swaps the batting side and starts the chase; after the
          // second it goes back to the toss.
          if(innings == 0) {
            innings = 1;
            PlayerObject.autoAim = !PlayerObject.autoAim;
            startInnings();
          } else gameMode = 0;
          return;
        }
        if(innings == 0) {
          centre("INNINGS OVER", 30);
          centre("TARGET " + target, 50);
        } else centre(result(), 40);
        centre("PRESS A KEY", 80);
        break;
      case 7:
        fieldFrame(action);
        break;
      default:
        pitchFrame(action, digit);
        break;
    }
    g.setClip(0, 0, getWidth(), getHeight());
    if(gameMode == 2 || gameMode == 7) drawScore(g);
  }

  /**
   * Centres within the 128-wide field: a string 60 pixels wide starts at x = 34.
   */
  private static void centre(String s, int y) {
    drawText(font, graphics, s, (128 - textWidth(font, s)) >> 1, y);
  }

  static String result() {
    // With a target of 11, runs of 10 tie, while 7 means the first side won by 11 - 1 - 7 = 3
    // runs. Otherwise the chasing side won by its wickets in hand. This is only meaningful in the
    // second innings.
    boolean firstWon = runs < target - 1;
    if(runs == target - 1) return "MATCH TIED";
    String margin = firstWon ? (target - 1 - runs) + " RUNS" : (10 - wickets) + " WICKETS";
    // The user batted first when the computer bats now.
    return (firstWon == PlayerObject.autoAim ? "YOU WIN BY " : "YOU LOSE BY ") + margin;
  }

  /**
   * Drawn below the field at rows 130 and 145. The banner strip at 160..175 shows the last event
   * of the ball.
   */
  private static void drawScore(Graphics g) {
    String line = runs + "/" + wickets + "  " + ballCounters[0] / 6 + "." + ballCounters[0] % 6 + " OV";
    drawText(font, g, line, 2, 130);
    drawText(font, g, PlayerObject.autoAim ? "CPU BATS" : "YOU BAT", 2, 145);
    if(innings == 1) drawText(font, g, "NEED " + (target - runs), 70, 145);
    if(eventCount > 0) {
      g.setColor(0x802020);
      g.fillRect(0, 160, 176, 16);
      drawText(font, g, EVENTS[events[eventCount - 1]], 4, 161);
    }
  }

  /**
   * Resets the batting side's counters but keeps target, which the chase needs.
   */
  private static void startInnings() {
    wickets = 0;
    ballCounters[0] = 0;
    striker = 0;
    nonStriker = 1;
    batsmanSides[0][0] = PlayerObject.random(2);
    batsmanSides[0][1] = PlayerObject.random(2);
    players[2].reset();
    runs = 0;
    prepareBall();
  }

  /**
   * The field, the batsman and the bowler for this over.
   */
  private static void prepareBall() {
    for(int i = 5; i < players.length; i++) players[i].resetPlayer();
    PlayerObject.resetState();
    PlayerObject.resetCounters();
    players[0].clearState();
    isFree = true;
    inPlay = false;
    endTurn = false;
    outThisBall = false;
    PlayerObject.noBall = false;
    PlayerObject.zoneTriggered = false;
    PlayerObject.requestTurn = false;
    PlayerObject.kickRequested = true;
    PlayerObject.throwPending = false;
    PlayerObject.forced = false;
    PlayerObject.showBar = false;
    flags[1] = -1;
    // This clears the previous ball's banner.
    eventCount = 0;
    endTimer = 0;
    showPlayers = 0;
    gameMode = 2;
    int over = ballCounters[0] / 6;
    PlayerObject.kind = 1 + over % 3;
    PlayerObject.ballTier = PlayerObject.kind - 1;
    phase = over % 4;
    bowlerAt = phase + (PlayerObject.kind == 2 ? 4 : 0);
    PlayerObject.spawnX = Layout.offsets[bowlerAt][0];
    PlayerObject.spawnY = Layout.offsets[bowlerAt][1];
    pointerX = 64;
    pointerY = LENGTHS[1];
  }

  /**
   * The batting scene: aiming, the bowled ball and the batsman's stroke.
   */
  private void pitchFrame(int action, int digit) {
    Graphics g = graphics;
    g.setColor(0x3c7a30);
    g.fillRect(0, 0, 128, 128);
    g.setColor(0xc8b070);
    g.fillRect(44, 0, 40, 128);
    g.setColor(0xffffff);
    g.drawLine(44, 36, 84, 36);
    g.drawLine(44, 100, 84, 100);
    drawFrameAt(bowlerFrames, 0, g, Layout.points[bowlerAt][0], Layout.points[bowlerAt][1] - anim(bowlerFrames, 0)[1]);
    if(!inPlay) {
      // The user bowls: each arrow moves the marker 2 px and digits 1..5 pick variation 0..4. The
      // box drawn at 53..77 by 55..63 holds the point the computer uses for a no-ball.
      if(PlayerObject.autoAim) {
        if(action == LEFT) pointerX -= 2;
        else if(action == RIGHT) pointerX += 2;
        else if(action == UP) pointerY -= 2;
        else if(action == DOWN) pointerY += 2;
        else if(digit >= 1 && digit <= 5) shotDirection = digit - 1;
        pointerX = Math.max(44, Math.min(84, pointerX));
        pointerY = Math.max(30, Math.min(90, pointerY));
        g.setColor(0x905030);
        g.drawRect(53, 55, 24, 8);
        g.setColor(0xff0000);
        g.drawLine(pointerX - 2, pointerY, pointerX + 2, pointerY);
        g.drawLine(pointerX, pointerY - 2, pointerX, pointerY + 2);
        drawText(font, g, "VAR " + (shotDirection + 1), 90, 2);
        if(action == FIRE) bowl();
      } else if(!aimed) {
        aimComputer();
        aimed = true;
        bowlAt = frameCount + 20;
      } else if(frameCount >= bowlAt) bowl();
    } else if(!PlayerObject.autoAim) {
      if(digit >= 1 && PlayerObject.state == 0) {
        PlayerObject.currentType = digit;
        PlayerObject.setState(1);
      } else if(action == FIRE && PlayerObject.state == 0) PlayerObject.setState(7);
      else if((action == LEFT || action == RIGHT) && PlayerObject.getBallY() > PlayerObject.baseY) PlayerObject.columnShift = action == LEFT ? -1 : 1;
    }
    players[1].update();
    if(!inPlay && PlayerObject.autoAim) centre(PlayerObject.message, 110);
    if(!inPlay) return;
    players[0].update();
    // Once the stroke releases the ball, this switches to the field; the return skips the
    // dead-ball check on this frame.
    if(ballRelease) {
      ballRelease = false;
      startField();
      return;
    }
    int bx = PlayerObject.getBallX(), by = PlayerObject.getBallY();
    // The ball is dead once it is past the stumps, off the screen, or has stopped rolling.
    if(endTimer == 0 && PlayerObject.idleFrames > 2 && (by < 0 || bx < 0 || bx > 128 || by > 128 || PlayerObject.launchFrames <= 1)) endTimer = eventCount > 0 ? 25 : 12;
    // endBall is skipped while a verdict message shows, so the message holds the ball open.
    if(!PlayerObject.messageShown) endBall();
  }

  private static void aimComputer() {
    // sums holds running totals of the ten slot weights, and sums[9] is the total. The loop stops
    // at the first total above r: with sums 3, 5, ..., r = 4 picks slot 1.
    int[] sums = players[0].buildSlots(ballCounters[0] / 6, wickets, lastSlot);
    int r = PlayerObject.random(sums[9]);
    int slot = 0;
    while(r >= sums[slot]) slot++;
    lastSlot = slot;
    if(slot == 9) {
      // The extra: a ball pitched in the no-ball box.
      pointerX = 64;
      pointerY = 59;
    } else {
      pointerX = 58 + 6 * (slot % 3) + PlayerObject.randomRange(-2, 2);
      pointerY = LENGTHS[slot / 3] + PlayerObject.randomRange(-2, 2);
    }
    shotDirection = PlayerObject.random(5);
  }

  /**
   * The dry runs that give the batsman its slot and timing, then the real delivery.
   */
  private static void bowl() {
    PlayerObject ball = players[0];
    int kind = PlayerObject.kind;
    // The variation is set again before each run so that each run starts from it.
    PlayerObject.angleStep = shotDirection;
    ball.launch(pointerX, pointerY, 270, POWER[kind], FLIGHT[kind]);
    PlayerObject.angleStep = shotDirection;
    ball.timeCheckpoints(pointerX, pointerY, 270, POWER[kind], FLIGHT[kind]);
    ball.serve(pointerX - PlayerObject.spawnX, pointerY - PlayerObject.spawnY, 8, 270, POWER[kind], FLIGHT[kind]);
    // The ball takes SPEED[kind] sub-steps a frame.
    PlayerObject.stepsToTake = SPEED[kind];
    // Frames from the release until the ball reaches each checkpoint row after pitching. The
    // batsman times its stroke on limits[2], so that one holds the stumps row (checkpoint 0).
    for(int i = 0; i < 3; i++) PlayerObject.limits[i] = (PlayerObject.hitFrames[i < 2 ? i : 0] + ball.steps) / SPEED[kind];
    // When the computer bats, its batsman goes to state 5.
    if(PlayerObject.autoAim) PlayerObject.setState(5);
    aimed = true;
    inPlay = true;
  }

  /**
   * The shot leaves the batting scene for the field.
   */
  private static void startField() {
    PlayerObject ball = players[0];
    ball.clearState();
    // 421 is the middle of the 26-wide strip drawn at x 408. The camera starts 64 px up and left,
    // so the ball sits at the view's centre.
    ball.setBallX(421);
    ball.setBallY(363);
    PlayerObject.cameraRelative = true;
    PlayerObject.bouncing = true;
    PlayerObject.stepsToTake = 10;
    ball.startFlight(PlayerObject.targetOffset, PlayerObject.aimAngle, PlayerObject.power, PlayerObject.targetHeight);
    PlayerObject.timer = PlayerObject.estimateSteps(PlayerObject.aimAngle, PlayerObject.power, PlayerObject.targetHeight);
    PlayerObject.active = true;
    PlayerObject.showBar = true;
    PlayerObject.barWidth = 0;
    PlayerObject.barOffset = 10;
    setControl(ball, true);
    cameraX = 421 - 64;
    cameraY = 363 - 64;
    gameMode = 7;
    showPlayers = 1;
  }

  /**
   * Batting user only: UP sets forced and clears blocked, and DOWN does the reverse.
   */
  private void fieldFrame(int action) {
    Graphics g = graphics;
    if(!PlayerObject.autoAim && action == UP) {
      PlayerObject.forced = true;
      PlayerObject.blocked = false;
    } else if(!PlayerObject.autoAim && action == DOWN) {
      PlayerObject.blocked = true;
      PlayerObject.forced = false;
    }
    g.setColor(0x3c7a30);
    g.fillRect(0, 0, 128, 128);
    g.setColor(0xffffff);
    // The rope is a circle of radius 375 centred on (402, 402) in field coordinates.
    g.drawArc(402 - 375 - cameraX, 402 - 375 - cameraY, 750, 750, 0, 360);
    PlayerObject.drawMarkers();
    g.setColor(0xc8b070);
    g.fillRect(408 - cameraX, 355 - cameraY, 26, 90);
    // The bar hides once its width reaches 30.
    if(PlayerObject.barWidth >= 30) PlayerObject.showBar = false;
    PlayerObject.drawPlayers();
    players[2].update();
    // Only one fielder is stepped each frame: targetPlayer if it is a fielder index, else fielder
    // 5.
    players[PlayerObject.targetPlayer >= 5 ? PlayerObject.targetPlayer : 5].update();
    players[0].update();
    // A boundary or a catch ends the ball: the rope is crossed once.
    if(!PlayerObject.hitFour && !PlayerObject.hitSix && !outThisBall) PlayerObject.checkBoundary();
    players[0].checkBounds();
    if(control != null) {
      // The camera moves after the updates, so this frame was drawn with the previous frame's
      // camera.
      cameraX = control.spriteX - 64;
      cameraY = control.spriteY - 64;
    }
    // Every way a ball ends in the field waits 30 frames before closing.
    if(endTimer == 0 && (PlayerObject.requestTurn || endTurn || PlayerObject.caughtOut || PlayerObject.hitFour || PlayerObject.hitSix || outThisBall)) endTimer = 30;
    endBall();
  }

  /**
   * Once the banner and the verdict have shown, the runs go in and the next ball comes.
   */
  private static void endBall() {
    // This runs on the frame endTimer drops to 0: with endTimer 12, the ball closes on the 12th
    // call.
    if(endTimer == 0 || --endTimer > 0) return;
    players[2].reset();
    // An extra scores one run and is bowled again, because ballCounters is not advanced.
    if(flags[1] >= 0) addRuns(1, 0);
    else ballCounters[0]++;
    if(ballCounters[0] >= OVERS * 6 || wickets >= 10 || innings == 1 && runs >= target) {
      // A target is set only when the first innings ends.
      if(innings == 0) target = runs + 1;
      gameMode = 9;
    } else prepareBall();
  }

  public static void setControl(PlayerObject p, boolean follow) {
    control = follow ? p : null;
  }

  public static void finishPass() {
    passState = 0;
  }

  public static int getPhase() {
    return phase;
  }

  public static void initFrame() {
    nextFrame = System.currentTimeMillis();
  }

  public static void setEvent(int e) {
    // A repeated event is ignored, and so is a fifth one.
    for(int i = 0; i < eventCount; i++) if(events[i] == e) return;
    if(eventCount < events.length) events[eventCount++] = e;
  }

  public static void clearEvents() {
    eventCount = 0;
  }

  /**
   * A dismissal of the given batsman; one a ball. The new batsman takes the same end.
   */
  public static void dismiss(int kind, int batsman) {
    // A second dismissal in the same ball does nothing.
    if(outThisBall) return;
    outThisBall = true;
    wickets++;
    // The incoming batsman gets a fresh random side.
    batsmanSides[0][batsman] = PlayerObject.random(2);
  }

  public static void addRuns(int add, int kind) {
    runs += add;
  }

  public static void setFlag(int i, int v) {
    flags[i] = v;
  }

  public static void setFontStyle(Font f, int style) {
    // Replaces the shared font, keeping its face and size.
    font = Font.getFont(f.getFace(), style, f.getSize());
  }

  public static int textWidth(Font f, String s) {
    return f.stringWidth(s);
  }

  /**
   * Always white, anchored at its top left.
   */
  public static void drawText(Font f, Graphics g, String s, int x, int y) {
    g.setFont(f);
    g.setColor(0xffffff);
    g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
  }

  // Each animation is {sheet, {frame width, frame height, frame count, current frame}}; animation i
  // is row i of its sheet.
  private static int[] anim(Object[] f, int i) {
    return (int[]) ((Object[]) f[i])[1];
  }

  public static void drawFrameAt(Object[] f, int i, Graphics g, int x, int y) {
    int[] a = anim(f, i);
    // The source x is the current frame times the frame width, and the source y is row i times the
    // frame height.
    g.drawRegion((Image) ((Object[]) f[i])[0], a[3] * a[0], i * a[1], a[0], a[1], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws, then advances one frame. At the last frame it holds unless loop is set: a 4-frame
   * animation plays 0,1,2,3,3,... or 0,1,2,3,0,...
   */
  public static void drawFrame(Object[] f, int i, Graphics g, int x, int y, boolean loop) {
    drawFrameAt(f, i, g, x, y);
    int[] a = anim(f, i);
    if(a[3] < a[2] - 1) a[3]++;
    else if(loop) a[3] = 0;
  }

  public static void drawAnim(Object[] f, int i, Graphics g, int x, int y) {
    drawFrame(f, i, g, x, y, false);
  }

  /**
   * Rewinds to frame 0 and draws through graphics, so it only works during a frame.
   */
  public static void setFrame(Object[] f, int i, int x, int y) {
    resetFrame(f, i);
    drawFrameAt(f, i, graphics, x, y);
  }

  public static void resetFrame(Object[] f, int i) {
    anim(f, i)[3] = 0;
  }

  /**
   * Resets the five state animations of the direction that animation i belongs to.
   */
  public static void resetFrames(Object[] f, int i) {
    // For i = 12 this resets rows 10..14, with the end capped at f.length.
    for(int j = i - i % 5; j < i - i % 5 + 5 && j < f.length; j++) resetFrame(f, j);
  }

  public static void advanceFrame(Object[] f, int i) {
    int[] a = anim(f, i);
    // Wraps around: frame 3 of 4 goes to 0.
    a[3] = (a[3] + 1) % a[2];
  }

  public static int frameProgress(Object[] f, int i) {
    return anim(f, i)[3];
  }

  public static int frameCountOf(Object[] f, int i) {
    return anim(f, i)[2];
  }

  public static boolean isFrameEnd(Object[] f, int i) {
    return frameProgress(f, i) == frameCountOf(f, i) - 1;
  }

  public static int frameRemainder(Object[] f, int i) {
    // Frames left after the current one; 0 on the last frame.
    return frameCountOf(f, i) - 1 - frameProgress(f, i);
  }

  /**
   * A half-open box the size of one frame at (x, y): a point on the right or bottom edge is
   * outside it.
   */
  public static boolean collidesWithBall(Object[] f, int i, int x, int y, int bx, int by) {
    int[] a = anim(f, i);
    return bx >= x && bx < x + a[0] && by >= y && by < y + a[1];
  }
}
