import java.util.Random;
import javax.microedition.lcdui.Font;

public final class PlayerObject {
  /**
   * When true, drawCursor subtracts the camera offset from ball and sprite; when false it draws
   * raw screen coordinates and counts idleFrames instead. clearState sets it back to false.
   */
  public static boolean cameraRelative = false;
  /**
   * Set by the first update of any object so GameCanvas.initFrame runs only once while this stays
   * true.
   */
  public static boolean initialized = false;
  /**
   * Ten marker points for one quadrant; drawMarkers mirrors each across x 402 and y 402, giving
   * forty dots. markerYs pairs with this by index, and the loops bound on this array's length, so
   * both must keep the same length.
   */
  public static final int[] markerXs = 
    new int[] {189, 191, 199, 213, 232, 254, 282, 311, 343, 376};
  public static final int[] markerYs =
    new int[] {373, 341, 310, 281, 253, 231, 212, 199, 191, 188};
  
  // 16.16 fixed-point sine values for 0..90 degrees
  public static final int[] sineTable = {
    0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504, 13625, 
    14742, 15854, 16961, 18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606, 26655, 
    27696, 28729, 29752, 30767, 31772, 32767, 33753, 34728, 35693, 36647, 37589, 38521, 
    39440, 40347, 41243, 42125, 42995, 43852, 44695, 45525, 46340, 47142, 47929, 48702, 
    49460, 50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963, 55577, 56175, 56755, 
    57319, 57864, 58393, 58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965, 62328, 
    62672, 62997, 63302, 63589, 63856, 64103, 64331, 64540, 64729, 64898, 65047, 65176, 
    65286, 65376, 65446, 65496, 65526, 65536
  };
  
  /**
   * Scratch x, y, width, height rebuilt on every ballInZone call; the y follows baseY.
   */
  public static int[] zoneRect = new int[] {0, 0, 0, 0};
  /**
   * Reference offsets from the batsman's base point used to pick a deflection quadrant after pad
   * contact: index 0 for a side 0 striker, index 1 for side 1.
   */
  public static int[] targetOffsetX = new int[] {0, 0};
  public static int[] targetOffsetY = new int[] {0, 0};
  /**
   * Lets updateFlight chain another bounce leg; checkBounds clears it near the rope and clearState
   * restores it.
   */
  public static boolean canBounce = true;
  /**
   * Percent cutoffs compared with random(randomMax) rolls in runSubStates; only the first five are
   * read there, and each test is roll greater than cutoff plus any bonus.
   */
  public static final int[] stateThresholds = {
    -20, 95, 50, 15, 98, -20, 10, -30, 15
  };
  /**
   * Stroke types treated apart: state 3 can still fire them late at the row's top level,
   * runSubStates case 3 looks for them first, and random type picks avoid them while any other
   * type is listed.
   */
  public static final int[] specialTypes = new int[] {4, 8};
  /**
   * Index of the bias element inside an entries row; with the default 0 it reads the first
   * element, which runSubStates adds to threshold 0.
   */
  public static int baseOffset;
  /**
   * Position of the entry count in each entries row. entriesStart is computed once from this at
   * class load, so changing it later does not move entriesStart.
   */
  public static int countIndex = 1;
  /**
   * Rows allocated in entries. The rows start null and must be filled before findShotEntry, draw
   * or runSubStates index them with a slot in 0..29, which is the range launch produces.
   */
  public static int entryCount = 30;
  // Per target slot: entry count at countIndex, followed by triples of (shot type, timeOffsetB, timeOffsetA)
  public static int[][] entries = new int[entryCount][];
  /**
   * Upper power bound per stroke type 0..9. performShot splits the span to pitchLow into 3 plus
   * row-length bands, eight for five-level rows; type 1 gives (55 - 20) / 8 = 4 per band, so level
   * index 2 with timeOffsetA 1 lands in band 3 and power 32..36.
   */
  public static final int[] pitchHigh = new int[] {
    55, 70, 90, 90, 5, 95, 95, 95, 5, 85
  };
  public static final int[] pitchLow = new int[] {
    20, 20, 25, 20, 0, 20, 30, 35, 0, 30
  };
  /**
   * Upper height bound per stroke type; with heightLow and heightOffset it is cut into six spans
   * by performShot.
   */
  public static final int[] heightHigh = new int[] {
    80, 90, 90, 95, 55, 95, 90, 95, 35, 90
  };
  public static final int[] heightLow = new int[] {
    40, 25, 25, 25, 25, 25, 25, 24, 25, 25
  };
  /**
   * Aim limits in degrees per stroke type, then per striker side, as {min, max}. Values above 360
   * are wrapped once after the pick, so 390 becomes 30.
   */
  public static final int[][][] aimRanges = new int[][][] {
    {{0, 0}, {0, 0}},
    {{195, 250}, {290, 345}},
    {{295, 345}, {210, 250}},
    {{150, 195}, {345, 390}},
    {{60, 100}, {60, 100}},
    {{110, 150}, {30, 70}},
    {{70, 110}, {70, 110}},
    {{30, 70}, {110, 150}},
    {{60, 100}, {60, 100}},
    {{330, 390}, {150, 210}}
  };
  /**
   * Five allowed shot levels per stroke type. Index 2 is the preferred level, index 1 the
   * downgrade, the last one the late special stroke. A level not in the row makes the stroke a
   * miss; with repeats such as row 2 indexOf takes the first position.
   */
  public static final int[][] shotTable = new int[][] {
    {0, 0, 0, 0, 0},
    {1, 2, 3, 4, 5},
    {1, 2, 2, 3, 4},
    {2, 3, 4, 5, 6},
    {2, 3, 4, 5, 6},
    {1, 2, 3, 3, 4},
    {2, 3, 4, 4, 5},
    {2, 3, 3, 4, 5},
    {0, 1, 2, 3, 4},
    {3, 4, 5, 5, 6}
  };
  /**
   * Extra frames per stroke type that the scripted stroke waits before starting, subtracted from
   * limits[2] together with delayB.
   */
  public static final int[] delayA =
    new int[] {0, 3, 2, 1, 0, 2, 1, 2, 4, 4}; 
  /**
   * Animation frame at which the scripted stroke in draw state 4 plays; the ball is released one
   * frame later.
   */
  public static int[] delayB =
    new int[] {0, 3, 1, 2, 3, 1, 2, 2, 2, 3};
  /**
   * Bound for all stroke and decision rolls; the thresholds and the quartiles in draw state 4
   * assume 100.
   */
  public static int randomMax = 100;
  /**
   * Clock-seeded, so runs of the game differ; used by random and randomRange.
   */
  public static Random random = new Random(System.currentTimeMillis());
  /**
   * Stroke outputs written by performShot: aim in degrees, power from the pitch bands, height from
   * the height bands, and a height line from targetSlot's row.
   */
  public static int aimAngle, power, targetHeight, targetOffset;
  /**
   * Batsman stroke state read by draw; states 0, 1, 2, 3, 4, 5 and 7 are handled, any other value
   * just draws the stumps.
   */
  public static int state = 0;
  public static int currentType = 0;
  public static boolean idle = true;
  public static boolean padHit = false;
  public static boolean shotReady = false;
  /**
   * Shared animation index: drawBody sets the rest frame 1 or 11, chooseFrame maps the stroke
   * type, and draw and the pad check use whatever was set last.
   */
  public static int frameIndex;
  /**
   * Band shifts copied from the matching entries triple; A moves the power band, B the height
   * band.
   */
  public static int timeOffsetA;
  public static int timeOffsetB;
  public static boolean bowledOut = false;
  public static boolean lbwGiven = false;
  public static boolean caughtOut = false;
  public static boolean wideCalled = false;
  public static boolean wantsShot = false;
  public static boolean noBall = false;
  public static boolean zoneTriggered = false;
  public static boolean stumpsBroken = false;
  public static boolean autoAim = false;
  public static boolean delivered = false;
  /**
   * First triple of an entries row, one past the count.
   */
  public static final int entriesStart = countIndex + 1;
  /**
   * Reset to 0 at every stroke start; at 0 performShot downgrades the preferred level on 39 of 100
   * rolls, at 1 on 19.
   */
  public static int difficulty = 0;
  public static int pendingLevel;
  public static boolean passed = false;
  public static boolean missed = false;
  /**
   * Set when the played level equals the row's preferred level; runSubStates can also set it so
   * state 4 replays that level.
   */
  public static boolean preferredShot = false;
  public static int actionPhase;
  public static boolean actionDone = false;
  /**
   * bonusA, bonusB and bonusC raise thresholds 0, 1 and 3; tries counts decisions and misses;
   * heightBonus is added to targetHeight; streak counts special strokes in a row and resets on any
   * other.
   */
  public static int bonusA, bonusB, bonusC, subState, tries, heightBonus, streak;
  public static int heightOffset;
  /**
   * Batsman draw position, restored to 63, 26 by resetState and state 5. baseY also places the
   * zone box and splits early from late swings.
   */
  public static int baseX = 63, baseY = 26;
  /**
   * Lets findTargetIndex apply columnShift once per ball; findTargetIndex clears it and resetState
   * re-arms it.
   */
  public static boolean applyOffset = true;
  public static boolean enabled = true;
  public static boolean missedAim = false;
  /**
   * Text drawn by showMessage, which rewrites it on each call.
   */
  public static String message = "";
  public static boolean aboveTarget = false;
  public static boolean belowTarget = false;
  public static boolean lateCall = false;
  public static boolean earlyCall = false;
  /**
   * Left edge of the scrolling message; it starts at the right edge of the 128-pixel view.
   */
  public static int messageX = 128;
  public static int messageCount;
  public static boolean messageShown = false;
  /**
   * Last value pickSide chose; kept as it was when no branch matches.
   */
  public static int resolved;
  public static boolean stepDone = false;
  /**
   * Latest roll in runSubStates; kept per instance although the rest of the decision state is
   * static.
   */
  public int roll;
  
  /**
   * Column offset applied once by findTargetIndex; resetState zeroes it.
   */
  public static int columnShift;
  /**
   * Runner mode for updateRunners; it starts at 2, waiting to decide.
   */
  public static int mode = 2;
  /**
   * Runs completed this ball. Its parity tells which crease the runner is at: even at y 363, odd
   * at y 437.
   */
  public static int runsTaken; 
  public static boolean reverseDir = false;
  public static boolean setupDone = false;
  public static boolean forced = false;
  public static int timer;
  public int dotX1, dotY1, dotX2, dotY2;
  public int frameA, frameB;
  /**
   * Distance between the creases at y 363 and 437; drawHud divides it into twelve.
   */
  public int trackLength = 74;
  /**
   * Point used as the return target and as the reference for ball-arrival estimates.
   */
  public static int centerX = 402;
  public static int centerY = 353;
  /**
   * Distance threshold the runner compares estimate against; a quarter of what is left, or of the
   * track.
   */
  public int maxDist;
  public static boolean waitingAck = false;
  /**
   * Rough step count for the ball to come back, from the ball's distance over stepsToTake + 1.
   */
  public static int estimate;
  public static boolean ballMoving = false;
  /**
   * Runners decide on their own only when forced, or when this is set and blocked is not.
   */
  public static boolean autoDrive = true;
  public static boolean blocked = false;
  /**
   * Counts blink frames of the run counter; blinkOn is raised after each completed run.
   */
  public static int blinkCount;
  public static long tick;
  public static boolean blinkOn = true;
  /**
   * Frames since serve, counted by drawCursor while not camera-relative; stroke timing compares it
   * with limits[2] minus the type delays.
   */
  public static int idleFrames;
  /**
   * Three y lines at which timeCheckpoints records the step number; the first two come from the
   * layout table, the third is y 64.
   */
  public static int[] checkpoints = new int[] {Layout.sizes[0], Layout.sizes[2], 64};
  /**
   * limits[2] is the frame budget the stroke waits against; offsets are added to hitFrames by
   * timeCheckpoints.
   */
  public static int[] limits = new int[3];
  public static int[] offsets = new int[3];
  public static int[] hitFrames = new int[3];
  public static int[] checkX = new int[2];
  /**
   * Per-object leg: startX and startY are the pixel origin, goalX and goalY the destination, and
   * trackX and trackY the 18.14 offset travelled from the origin.
   */
  public int startX, startY, goalX, goalY;
  /**
   * baseHeight is the height at the start of a leg, peakHeight its top and heightStep the end
   * height passed to setTrajectory.
   */
  public int baseHeight, peakHeight, heightStep;
  /**
   * Field initialisers run in order, so this copies startX's default 0.
   */
  public int trackX = startX;
  public int trackY = startY;
  /**
   * heightVel is the 18.14 height accumulator; stepX and stepY are per-step deltas; velA with
   * decelA drives the rise and velB with decelB the fall; steps is the leg length.
   */
  public int height, heightVel, stepX, stepY, velA, velB, steps, decelA, decelB;
  /**
   * Static, so every instance shares the last flight's angle, power and frame count; updateFlight
   * reuses them for bounce legs.
   */
  public static int launchAngle, launchPower, launchFrames;
  public int step;
  /**
   * Selects how setAngleStep maps a 0..4 direction; -1 leaves angleStep untouched.
   */
  public static int kind = -1;
  public static int angleStep = -1;
  public static int stepsToTake = -1;
  /**
   * shotAdjust curves the delivery sideways, noLift flies without the peak bonus, and lobFlag
   * marks the served leg that keeps its preset start and goal.
   */
  public static boolean shotAdjust = false;
  public static boolean noLift = false;
  public static boolean lobFlag = false;
  /**
   * Set when a leg reaches its goal; fielders re-target on it and a bouncing leg with one-pixel
   * spans sets it too.
   */
  public static boolean arrived = false;
  public static boolean hitFour = false;
  public static boolean hitSix = false;
  /**
   * landed is set at the end of each flight leg, and checkBoundary turns it into crossing, so a
   * ball that touched down before the rope scores four and one that did not scores six.
   */
  public static boolean landed = false;
  public static boolean crossing = false;
  public static boolean movePending = true;
  public static boolean bouncing = false;
  public static int auxX, auxY;
  public static int spawnX, spawnY;
  public static int trajX, trajY, trajZ;
  /**
   * Cell 0..29 of the 6 by 5 grid where launch found the ball crossing y 28, or -1 when it missed
   * the grid.
   */
  public static int targetSlot = -1;
  /**
   * Set by launch when the landing point falls on the stumps; drives the lbw and bowled checks in
   * draw.
   */
  public static boolean hitsStumps = false;
  /**
   * Return-throw mode: landingPoint keeps the preset goal, and peakBonus keeps 85 percent instead
   * of 45. updateFlight clears it when the leg ends.
   */
  public static boolean fastShot = false;
  public static boolean reversePending = false;
  /**
   * ballTier picks tierBonus; lastTier remembers it so buildSlots rebuilds only on change.
   */
  public static int ballTier, lastTier;
  /**
   * Weight moved into slots 1 and 4 by buildSlots for tiers 0, 1 and 2.
   */
  public static int[] tierBonus = new int[] {0, 10, 15};
  /**
   * Base weights of the ten slots for each of the six zones zoneFor returns.
   */
  public static int[][] slotWeights = new int[][] {
    {10, 3, 4, 13, 15, 5, 15, 10, 2, 20},
    {10, 10, 5, 20, 15, 5, 20, 10, 2, 3},
    {7, 5, 4, 20, 12, 8, 20, 16, 3, 5},
    {10, 30, 8, 10, 25, 5, 5, 5, 1, 1},
    {15, 20, 15, 15, 20, 3, 5, 5, 1, 1},
    {5, 35, 10, 10, 30, 0, 5, 5, 0, 0}
  };
  /**
   * slotCounts holds the current weights and persists between buildSlots calls; slotSums holds
   * their running totals.
   */
  public static int[] slotCounts = new int[10];
  public static int[] slotSums = new int[10];
  /**
   * Zone of the last buildSlots call; a change forces the weights to be rebuilt.
   */
  public static int lastZone = -1;
  /**
   * Track whether the mirrored slot columns are in effect for the current phase and striker side.
   */
  public static boolean sideChanged = false;
  public static boolean swapped = false;
  public static boolean pendingSwap = false;
  public static int lastSide;
  public static int side;
  public static int phase;
  public static int lastPhase;
  /**
   * Forces buildSlots to rebuild the weights; it is raised every twelfth ball.
   */
  public static boolean needsRecalc = false;
  public static int cooldown;
  /**
   * Shared fielder flags: retarget holds the chosen fielder, atSpot means it reached the spot,
   * readyToKick that the ball is in reach.
   */
  public static boolean retarget = false;
  public static boolean atSpot = false;
  public static boolean readyToKick = false;
  public static boolean ballNear = false;
  public static boolean kickNow = false;
  public static boolean passNow = false;
  public static boolean onBall = false;
  public static boolean active = false;
  public static boolean needsInit = false;
  /**
   * Fielder chosen before the last chooseTarget call, so it can be sent back to idle.
   */
  public static int prevTarget = -1;
  public static boolean waitRelease = false;
  public static boolean cornerShot = false;
  public static boolean pendingStop = false;
  /**
   * Fielder state: 0 stands facing the ball, 1 runs to the spot, 2 plays an animation then moves
   * to 3, 3 faces player 14 and returns the ball, 4 plays the catch animation, 5 starts a throw to
   * the centre.
   */
  public int aiState = -1;
  public int slot;
  /**
   * One row per fielder id 5..15, read at id minus 5: x and y, then the starting rating in column
   * 3 and the starting aiState in column 4.
   */
  public static final int[][] setupTable = new int[][] {
    {477, 71, 10, 1, 0}, {736, 312, 10, 2, 0}, {509, 220, 10, 3, 0},
    {526, 393, 10, 4, 0}, {485, 479, 10, 4, 0}, {592, 694, 10, 6, 0},
    {170, 208, 10, 6, 0}, {58, 393, 10, 7, 0}, {102, 571, 10, 8, 0},
    {419, 325, 10, 7, 0}, {421, 435, 10, 8, 0}
  };
  /**
   * passAim switches fielder targets to the pass point; contactCount counts throw frames, and 0
   * means no fielder has returned the ball yet.
   */
  public static boolean passAim = false;
  public static int passTargetX, passTargetY, contactCount, barOffset, barWidth;
  public static boolean showBar = false;
  public static int targetPlayer;
  public static boolean requestTurn = false;
  /**
   * kickRequested lets player 14 start one throw in state 5; throwPending keeps it running to the
   * centre until it is close.
   */
  public static boolean kickRequested = true;
  public static boolean throwPending = false;
  /**
   * Stays -1 when the constructor rejects the type, and update then does nothing.
   */
  public int objectType = -1;
  public int spriteX, spriteY;
  public Object[] frames;
  /**
   * Ball position shared by every object; spotX and spotY are the predicted landing point fielders
   * run to.
   */
  public static int ballX, ballY, spotX, spotY;
  /**
   * For fielders, facing direction 1..8 used by spriteFrame; setRating accepts only 0..8.
   */
  public int rating;
  /**
   * Sideways drift in pixels added by the curve in moveTowards; reset at each leg end and serve.
   */
  public int lateralShift, shiftCounter;
  /**
   * While set, updateFlight moves the ball; fielders clear it when they take the ball.
   */
  public static boolean inFlight = false;
  
  /**
   * Dispatches per-frame work by objectType: 0 ball, 1 fielder AI, 4 batsman with message, 5
   * runners. The first call of any type also initialises the frame.
   */
  public final void update() {
    switch(objectType) {
      case 0: 
        // While the ball is held, only a throw in progress moves it, and once contactCount is
        // positive the ball is made free again.
        if(!GameCanvas.isFree) {
          if(contactCount >= 0) {
            updateFlight();
            inFlight = true;
          } 
          if(contactCount > 0) GameCanvas.isFree = true;
          return;
        }
        drawCursor(); 
        // A bouncing ball advances ten track steps per frame.
        if(bouncing) stepsToTake = 10;
        updateFlight();
        break;
      case 1: runAi(); break;
      case 4: draw(); showMessage(); break;
      case 5: updateRunners(); break;
      default: break;
    }
    
    // The frame setup runs after the first object's work, whichever type that is.
    if(!PlayerObject.initialized) {
      PlayerObject.initialized = true;
      GameCanvas.initFrame();
    }
    return;
  }
  
  public static final void drawMarkers() {
    // Each of the ten points is drawn four times, mirrored across x 402 and y 402 with 804 minus
    // the value.
    GameCanvas.graphics.setColor(0x95ad74);
    
    int i;
    for(i = 0; i < markerXs.length; i++) PlayerObject.drawMarker(markerXs[i], markerYs[i]);
    
    for(i = 0; i < markerXs.length; i++) PlayerObject.drawMarker(804 - markerXs[i], markerYs[i]);
    
    for(i = 0; i < markerXs.length; i++) PlayerObject.drawMarker(markerXs[i], 804 - markerYs[i]);
    
    for(i = 0; i < markerXs.length; i++) PlayerObject.drawMarker(804 - markerXs[i], 804 - markerYs[i]);
    return;
  }
  
  private static void drawMarker(int px, int py) {
    // Field to screen; points outside the 128-pixel view are skipped.
    int x = px - GameCanvas.cameraX;
    int y = py - GameCanvas.cameraY;
    if(x >= 0 && x <= 128 && y >= 0 && y < 128)
      GameCanvas.graphics.fillRect(x, y, 2, 2);
    return;
  }
  
  /**
   * Returns the first match, or 0 when none matches, so a caller must test contains first, as
   * performShot does.
   */
  private static int indexOf(int[] arr, int key) {
    int pos = 0;
    for(int i = 0; i < arr.length; i++) if(arr[i] == key) {
      pos = i;
      break;
    }
    
    return pos;
  }
  
  private static boolean contains(int[] arr, int key) {
    for(int i = 0; i < arr.length; i++) if(arr[i] == key) return true;
    
    return false;
  }
  
  /**
   * Both edges are inclusive, so a width of 37 covers 38 pixels.
   */
  public static final boolean isInside(int rx, int ry, int rw, int rh, int px, int py) {
    return px >= rx 
      && px <= rx + rw 
      && py >= ry 
      && py <= ry + rh;
  }
  
  /**
   * Returns 0..max-1; max 0 throws ArithmeticException, which is caught and gives 0.
   */
  public static final int random(int max) {
    try {
      return Math.abs(random.nextInt()) % max;
    } catch (Exception e) { return 0; }
  }
  
  /**
   * Inclusive on both ends: randomRange(15, 20) gives 15..20.
   */
  public static final int randomRange(int min, int max) {
    try {
      return min + Math.abs(Math.abs(random.nextInt()) % (max - min + 1));
    } catch (Exception e) { return min; }
  }
  
  /**
   * Extra peak height from a launch: level squared times the sine over 20, in pixels. With angle
   * 45 and level 20 that is 400 * 46340 / 20 = 926800, which is 14 after the shift, and 6 at 45
   * percent; 1 or less counts as 0 and the result is capped at 160.
   */
  private int peakBonus(int angle, int level) {
    int speed = (level * level * sineOf(angle)) / 20;
    if(speed >> 16 <= 1) speed = 0;
    
    int adjusted;
    if(fastShot) adjusted = (speed >> 16) * 85 / 100;
    else adjusted = (speed >> 16) * 45 / 100;
    if(adjusted > 160) adjusted = 160; 
    
    return adjusted;
  }
  
  private static int sineOf(int angle) {
    // Angles above 360 and below 0 are wrapped first. The & 511 mask below only keeps 0..359 intact
    // because of this; 360 itself passes through and lands on the final branch.
    if(angle > 360) angle -= (angle / 360) * 360;
    if(angle < 0) angle = angle % 360 + 360;
    
    // Example: 200 lands in the third branch and returns -sineTable[20].
    int a = angle & 511;
    if(a < 90) {
      if(a >= 0 && a <= 90) return sineTable[a];
    } else if(a < 180) {
      if(180 - a >= 0 && 180 - a <= 90) return sineTable[180 - a];
    } else if(a < 270 && a - 180 >= 0 && a - 180 <= 90) {
      return -sineTable[a - 180];
    }
    if(360 - a >= 0 && 360 - a <= 90) return -sineTable[360 - a];
    return sineTable[90];
  }
  
  /**
   * Same folding as sineOf, shifted a quarter turn: 120 gives -sineTable[30], minus one half.
   */
  private static int cosineOf(int angle) {
    if(angle > 360) angle -= (angle / 360) * 360;
    if(angle < 0) angle = angle % 360 + 360;
    
    int a = angle & 511;
    if(a < 90) {
      if(90 - a >= 0 && 90 - a <= 90) return sineTable[90 - a];
    } else if(a < 180) {
      if(a - 90 >= 0 && a - 90 <= 90) return -sineTable[a - 90];
    } else if(a < 270 && 270 - a >= 0 && 270 - a <= 90) {
      return -sineTable[270 - a];
    }
    if(a - 270 >= 0 && a - 270 <= 90) return sineTable[a - 270];
    return sineTable[0];
  }
  
  /**
   * Floor square root found one bit pair at a time: for 10 the pair at 4 fits (10 - 4 = 6, g 4),
   * then 5 fits (6 - 5 = 1, g 3), giving 3.
   */
  private static int isqrt(int n) {
    int g = 0;
    for(int b = 1 << 28; b != 0; b >>= 2) {
      int t = g + b;
      g >>= 1;
      if(t <= n) {
        n -= t;
        g += b;
      }
    }
    
    return g;
  }
  
  /**
   * Works in long so large coordinates cannot overflow; a point exactly on the circle counts as
   * inside.
   */
  public static final boolean withinRadius(int a1, int b1, int a2, int b2, int r) {
    return (((long) a1 - (long) a2) * ((long) a1 - (long) a2) + ((long) b1 - (long) b2) * ((long) b1 - (long) b2)) - (long) r * (long) r <= 0L;
  }
  
  /**
   * Returns the rounded-down Euclidean distance. The squared terms are int, so coordinate gaps
   * above about 32767 per axis would overflow.
   */
  private static int distanceBetween(int a1, int b1, int a2, int b2) {
    return isqrt(
      (a1 - a2) * (a1 - a2) + (b1 - b2) * (b1 - b2));
  }
  
  /**
   * Multiplies before the shift, so scaledCos(180, 2) is -65536 * 2 >> 16 = -2.
   */
  public static final int scaledCos(long angle, int scale) {
    return scale * cosineOf((int) angle) >> 16;
  }
  
  public static final int scaledSin(long angle, int scale) {
    return scale * sineOf((int) angle) >> 16;
  }
  
  private static boolean ballInZone() {
    // The box runs x 48..85 and 20 pixels down from baseY - 10, and the ball must also be under
    // height 20, using zoneRect[3] for both.
    zoneRect[0] = 48;
    zoneRect[1] = -10 + baseY;
    zoneRect[2] = 37;
    zoneRect[3] = 20;
    return PlayerObject.isInside(zoneRect[0], zoneRect[1], zoneRect[2], zoneRect[3], getBallX(), getBallY()) 
      && GameCanvas.players[0].height < zoneRect[3];
  }
  
  public static final void checkBoundary() {
    // Index 14 is the player that is skipped here and in chooseTarget while not stopping. A ball
    // aimed at it never reaches the boundary.
    if(targetPlayer == 14) return;
    // Touching down inside the rope marks the ball as having bounced.
    if(PlayerObject.landed) {
      PlayerObject.crossing = true;
      PlayerObject.movePending = false;
    }
    
    // Out past radius 375 from the centre: a ball still at ground height 0 is given height 2, then
    // four or six is scored.
    if(!withinRadius(ballX, ballY, 402, 402, 375)) {
      if(GameCanvas.players[0].height == 0) GameCanvas.players[0].setHeight(2); 
      // The return keeps a four from also scoring six.
      if(PlayerObject.crossing) {
        PlayerObject.hitFour = true;
        GameCanvas.setEvent(2);
        GameCanvas.addRuns(4, 1);
        return;
      }
      
      PlayerObject.hitSix = true;
      GameCanvas.setEvent(1);
      GameCanvas.addRuns(6, 2);
    }
  }
  
  private static void checkWide() {
    // A wide is called once, while the ball is between y 14 and 24, outside x 45..83, and neither
    // struck nor padded.
    if(!noBall && delivered && ballY < 24) 
      if((ballX < 45 || ballX > 83) && !shotReady && !padHit && ballY > 14 && !wideCalled) {
        wideCalled = true;
        GameCanvas.setEvent(0);
        GameCanvas.setFlag(1, 0);
      }
  }
  
  /**
   * Clears every per-ball batsman flag and puts the batsman back at its rest position in state 0.
   */
  public static final void resetState() {
    // Every per-ball flag the stroke, pad and message code tests is cleared here, so a new flag
    // belongs in this list.
    PlayerObject.applyOffset = true;
    GameCanvas.ballSent = false;
    GameCanvas.inPlay = false;
    delivered = false;
    currentType = 0; 
    idle = true; padHit = false; shotReady = false; bowledOut = false;
    lbwGiven = false; wideCalled = false; GameCanvas.aimed = false;
    wantsShot = false; stumpsBroken = false;
    baseY = 26; baseX = 63;
    columnShift = 0;
    passed = false; missed = false; preferredShot = false;
    actionPhase = 0; actionDone = false; idle = true; pendingLevel = 0;
    heightBonus = 0; heightOffset = 0;
    hitFour = false; hitSix = false;
    aboveTarget = false; belowTarget = false;
    lateCall = false; earlyCall = false;
    messageX = 128; messageCount = 0; messageShown = false;
    missedAim = false;
    setState(0);
  }
  
  private void drawBody() {
    // Side 0 rests on frame 1 and side 1 on frame 11; frameIndex stays set for later code.
    if(GameCanvas.batsmanSides[0][GameCanvas.striker] == 0) frameIndex = 1;
    else frameIndex = 11;
    GameCanvas.drawFrame(frames, frameIndex, GameCanvas.graphics, baseX, baseY + GameCanvas.drawOffsetY, true);
    return;
  }
  
  public static final void setState(int n) {
    state = n;
  }
  
  /**
   * True when the slot row for the current ball lists currentType, copying that triple's band
   * shifts. A slot of -1 returns false, and the call also uses up the one-time column shift.
   */
  private boolean findShotEntry() {
    int index;
    if((index = findTargetIndex()) == -1) return false;
    
    boolean isSpecial = false;
    
    // Entries are laid out as [bias, count, (type, offsetB, offsetA)...], so triple i starts at
    // entriesStart+3i.
    for(int i = 0; i < entries[index][countIndex]; i++) if(entries[index][entriesStart + 3 * i] == currentType) {
      // The triple is (type, offsetB, offsetA), so A is read two past the type.
      timeOffsetA = entries[index][entriesStart + 3 * i + 2];
      timeOffsetB = entries[index][entriesStart + 3 * i + 1];
      isSpecial = true;
      break;
    }
    
    return isSpecial;
  }
  
  /**
   * Turns a shot level into aim, power and height. Type 0 and levels missing from the row produce
   * no stroke; a missing level also marks the aim as missed.
   */
  private static void performShot(int level) {
    // Only player-timed strokes can be downgraded from the preferred level to the index 1 level.
    if(!PlayerObject.autoAim) {
      int s = PlayerObject.random(100);
      if(s > 80 && level == PlayerObject.shotTable[currentType][2] 
          && PlayerObject.difficulty == 1)
        level = PlayerObject.shotTable[currentType][1];
      else if(s > 60 && level == PlayerObject.shotTable[currentType][2] 
          && PlayerObject.difficulty == 0)
        level = PlayerObject.shotTable[currentType][1];
    }
    
    // Tested after any downgrade, so a downgraded stroke never counts as preferred.
    if(level == PlayerObject.shotTable[currentType][2]) 
      PlayerObject.preferredShot = true;
    
    if(currentType != 0) {
      PlayerObject.random(100);
      
      // A level not in the row is a swing and a miss: the batsman stays idle and missedAim drives
      // the MISSED message.
      if(!PlayerObject.contains(PlayerObject.shotTable[currentType], level)) {
        PlayerObject.idle = true;
        PlayerObject.missedAim = true;
        return;
      }
      
      // Eight bands for a five-level row; the level's position plus timeOffsetA picks the band.
      int divisions = 3 + PlayerObject.shotTable[currentType].length;
      int levelIndex = PlayerObject.indexOf(PlayerObject.shotTable[currentType], level);
      
      int pitchStep = (pitchHigh[currentType] - pitchLow[currentType]) / divisions;
      int pitchSlot = levelIndex + timeOffsetA;
      int pitchBase = pitchLow[currentType] + pitchStep * pitchSlot;
      PlayerObject.power = PlayerObject.randomRange(pitchBase, pitchBase + pitchStep);
      
      // The narrower range is taken on 70 of 100 rolls.
      if(PlayerObject.random(100) < 70) {
        // 70% of aims avoid the outer 15 degrees of the allowed range for the striker's side.
        PlayerObject.aimAngle = PlayerObject.randomRange(aimRanges[currentType][GameCanvas.batsmanSides[0][GameCanvas.striker]][0] + 15, aimRanges[currentType][GameCanvas.batsmanSides[0][GameCanvas.striker]][1] - 15);
      } else {
        PlayerObject.aimAngle = PlayerObject.randomRange(aimRanges[currentType][GameCanvas.batsmanSides[0][GameCanvas.striker]][0], aimRanges[currentType][GameCanvas.batsmanSides[0][GameCanvas.striker]][1]);
      }
      
      // A single wrap, since the ranges reach no higher than 390.
      PlayerObject.aimAngle = PlayerObject.aimAngle > 360 ? PlayerObject.aimAngle - 360 : PlayerObject.aimAngle; 
      
      // Height has six spans, so level positions 3 and 4 reuse spans 0 and 1.
      if(levelIndex >= 3) levelIndex -= 3;
      
      // Example for type 1 with heightOffset 0: (80 - 40) / 6 = 6; position 4 folds to 1, with
      // timeOffsetB 2 that is span 3, base 58, height 58..64 plus heightBonus.
      int heightSpan = (heightHigh[currentType] - heightLow[currentType] + PlayerObject.heightOffset) / 6;
      int heightSlot = levelIndex + PlayerObject.timeOffsetB;
      int heightBase = PlayerObject.heightOffset + heightLow[currentType] + heightSpan * heightSlot;
      PlayerObject.targetHeight = PlayerObject.randomRange(heightBase, heightBase + heightSpan) + PlayerObject.heightBonus;
      
      // Rows of 6 slots step down 5 px in height per row. Slot 13 is row 2, which gives 16.
      PlayerObject.targetOffset = 26 - (PlayerObject.targetSlot / 6) * 5;
      // A made stroke leaves idle false, which keeps the pad and bowled checks in draw from
      // running.
      PlayerObject.shotReady = true;
      PlayerObject.idle = false;
    }
    
    return;
  }
  
  private static void resetDifficulty() {
    PlayerObject.difficulty = 0;
  }
  
  /**
   * Picks the stroke animation for currentType; type 0 leaves frameIndex as it was.
   */
  private static void chooseFrame() {
    switch(PlayerObject.currentType) {
      case 1: frameIndex = 4; break;
      case 2: frameIndex = 6; break;
      case 3: frameIndex = 7; break;
      case 4: frameIndex = 0; break;
      case 5: frameIndex = 2; break;
      case 6: frameIndex = 8; break;
      case 7: frameIndex = 5; break;
      case 8: frameIndex = 3; break;
      case 9: frameIndex = 9; break;
      default: break;
    }
    
    // Side 1 frames sit ten higher; any frame above 9 becomes 11.
    if(GameCanvas.batsmanSides[0][GameCanvas.striker] == 1) {
      if(PlayerObject.frameIndex <= 9) PlayerObject.frameIndex = 10 + PlayerObject.frameIndex;
      else PlayerObject.frameIndex = 11;
    }
    
    return;
  }

  /**
   * Draws the batsman and runs its stroke state machine: 0 rest, 1 start, 2 animate/aim, 3 hold, 4
   * scripted stroke, 5 decide, 7 random type. Afterwards it handles a ball reaching the batsman.
   */
  public final void draw() {
    // Broken stumps use frame 0, whole stumps frame 1.
    if(stumpsBroken) GameCanvas.drawFrame(GameCanvas.stumpFrames, 0, GameCanvas.graphics, 64, 14 + GameCanvas.drawOffsetY, false);
    else GameCanvas.drawFrame(GameCanvas.stumpFrames, 1, GameCanvas.graphics, 64, 14 + GameCanvas.drawOffsetY, true);
    
    switch(state) {
      case 0: 
        idle = true;
        drawBody();
        break;
      case 1: 
        // A stroke already made jumps straight to the hold pose.
        if(shotReady) {
          GameCanvas.drawFrameAt(frames, frameIndex, GameCanvas.graphics, baseX, baseY + GameCanvas.drawOffsetY);
          setState(3); return;
        }
        // Starting a swing: difficulty resets, the animation is chosen and rewound, and
        // heightOffset clears before the first frame advances.
        resetDifficulty();
        drawBody();
        chooseFrame();
        GameCanvas.resetFrame(frames, frameIndex);
        setState(2);
        heightOffset = 0;
        GameCanvas.advanceFrame(frames, frameIndex);
        break;
      case 2:
        GameCanvas.drawAnim(frames, frameIndex, GameCanvas.graphics, baseX, baseY + GameCanvas.drawOffsetY);
        // The stroke happens only for a delivered ball in the zone, not yet struck, whose slot
        // lists the current type; the animation frame reached becomes the level, so timing decides
        // the shot.
        if(delivered && ballInZone() && !shotReady && findShotEntry()) {
          pendingLevel = GameCanvas.frameProgress(frames, frameIndex);
          performShot(pendingLevel); idle = false;
          belowTarget = false; aboveTarget = false;
          if(shotReady && !GameCanvas.ballSent) {
            GameCanvas.ballSent = true;
            GameCanvas.ballRelease = true; 
          }
        } else {
          // With no stroke, the swing is marked early when the ball is not delivered or is below
          // baseY, and late when padded or above it.
          idle = true;
          if(!delivered) belowTarget = true;
          else if(padHit) aboveTarget = true;
          else if(getBallY() > baseY && getBallY() > 0) belowTarget = true;
          else if(getBallY() < baseY && getBallY() > 0) aboveTarget = true;
        }
        // The last animation frame ends the swing in the hold state.
        if(GameCanvas.frameProgress(frames, frameIndex) == GameCanvas.frameCountOf(frames, frameIndex) - 1) setState(3);
        break;
      case 3: 
        if(missedAim && !shotReady) missed = true;
        // Once the ball has passed the batsman or hit the pad, the early or late mark becomes a
        // message flag.
        if(getBallY() < baseY || padHit) {
          if(aboveTarget) lateCall = true;
          else if(belowTarget) earlyCall = true;
        }
        GameCanvas.drawFrameAt(frames, frameIndex, GameCanvas.graphics, baseX, baseY + GameCanvas.drawOffsetY);
        // A special type can still be struck from the hold pose at the row's top level once
        // idleFrames has passed limits[2] minus both delays.
        if(!autoAim && contains(PlayerObject.specialTypes, currentType) && delivered && ballInZone() && !shotReady) {
          idle = false;
          if(!findShotEntry() || PlayerObject.idleFrames <= PlayerObject.limits[2] - PlayerObject.delayB[currentType] - PlayerObject.delayA[currentType]) {
            idle = true;
          } else {
            int level = shotTable[currentType][shotTable[currentType].length - 1];
            performShot(level);
            if(shotReady && !GameCanvas.ballSent) {
              GameCanvas.ballSent = true;
              GameCanvas.ballRelease = true;
            }
          }
        }
        break;
      case 4:
        // Scripted stroke, run once: choose a level, the frame and the band shifts, then wait for
        // the frame budget.
        if(actionPhase == 0 && !actionDone) {
          if(preferredShot) {
            pendingLevel = shotTable[currentType][2];
          } else {
            // Rolls 0..24 take level index 0, 25..49 index 1, 50..74 index 3, 75..99 index 4;
            // index 2 comes only from preferredShot.
            int s = PlayerObject.random(randomMax);
            if(s < 25) pendingLevel = shotTable[currentType][0];
            else if(s < 50) pendingLevel = shotTable[currentType][1];
            else if(s < 75) pendingLevel = shotTable[currentType][3];
            else if(s < 100) pendingLevel = shotTable[currentType][4];
          }
          
          chooseFrame();
          // Reads the slot row directly, without the side mirroring findTargetIndex applies.
          if(targetSlot != -1)
            for(int i = 0; i < entries[targetSlot][countIndex]; i++) if(entries[targetSlot][entriesStart + 3 * i] == currentType) {
              timeOffsetA = entries[targetSlot][entriesStart + 3 * i + 2];
              timeOffsetB = entries[targetSlot][entriesStart + 3 * i + 1];
              break;
            }
          // Until idleFrames exceeds limits[2] minus both delays minus 1, one frame sooner than
          // the test in state 3, the batsman stays in the rest pose.
          if(PlayerObject.idleFrames <= PlayerObject.limits[2] - PlayerObject.delayB[currentType] - PlayerObject.delayA[currentType] - 1) {
            drawBody();
            return;
          }
          actionPhase = 1;
          
          GameCanvas.setFrame(frames, frameIndex, baseX, baseY);
        }
        try {
          // A decided miss plays the whole animation with no stroke, then holds.
          if(passed || missed) {
            idle = true;
            shotReady = false;
            GameCanvas.drawAnim(frames, frameIndex, GameCanvas.graphics, baseX, baseY);
            if(GameCanvas.isFrameEnd(frames, frameIndex)) setState(3);
          }  else if(!passed && !missed) {
            // The stroke plays on frame delayB and the ball goes on the next frame, only if the
            // stroke was made.
            if(GameCanvas.frameProgress(frames, frameIndex) == PlayerObject.delayB[currentType] && !shotReady) {
              if(contains(PlayerObject.specialTypes, currentType)) PlayerObject.streak++;
              else PlayerObject.streak = 0;
              PlayerObject.tries = 0;
              performShot(pendingLevel);
            }
            if(GameCanvas.frameProgress(frames, frameIndex) == PlayerObject.delayB[currentType] + 1 && shotReady && !GameCanvas.ballSent) {
              GameCanvas.ballRelease = true;
              GameCanvas.ballSent = true;
            }
            if(GameCanvas.frameProgress(frames, frameIndex) == GameCanvas.frameCountOf(frames, frameIndex) - 1) setState(3); 
            GameCanvas.drawAnim(frames, frameIndex, GameCanvas.graphics, baseX, baseY);
          }
        } catch (java.lang.Exception e) {}
        
        break;
      case 5: 
        // Puts the batsman back at rest before deciding.
        baseX = 63; baseY = 26;
        drawBody();
        
        if(delivered && !shotReady) {
          // The decision runs only when launch found a slot; it is then re-read through
          // findTargetIndex for the striker's side.
          if(PlayerObject.targetSlot != -1) {
            subState = 0;
            resetDifficulty();
            PlayerObject.targetSlot = findTargetIndex();
            runSubStates();
          }
        }
        
        break;
      case 7: {
        drawBody();
        int i, a;
        // No slot means nothing to choose, and actionDone lets the pad check run.
        if((a = findTargetIndex()) == -1) {
          actionDone = true;
          return;
        }
        
        boolean s = false;
        
        // Gathers the row's types; non-special types are preferred whenever the row has one.
        int[] pool = new int[entries[a][countIndex]];
        for(i = 0; i < entries[a][countIndex]; i++) {
          pool[i] = entries[a][entriesStart + 3 * i];
          if(!contains(specialTypes, pool[i])) s = true;
        }
        
        if(s) do {
          currentType = pool[random(pool.length)];
        } while(contains(specialTypes, currentType));
        else currentType = pool[random(pool.length)];
        
        setState(1);
        break;
      }
      default: break;
    }
    
    // A delivered ball reaching the batsman with no stroke: first pad contact, otherwise the
    // stumps.
    if(idle && delivered && ballY < 64 
        && !padHit && !bowledOut && !shotReady && !lbwGiven) {
      // Contact is taken from the current frame's shape at the batsman's position.
      if(GameCanvas.collidesWithBall(frames, frameIndex, baseX, baseY, getBallX(), getBallY()) 
          && !padHit && !shotReady && (missed || passed || actionDone || !autoAim)) {
        // Nothing happens above y 14, or while a scripted stroke is still undecided.
        if(getBallY() < 14 || (autoAim && !passed && !missed)) return;
        
        // Pad contact on a path to the stumps is lbw unless it is a no ball.
        if(!noBall && hitsStumps) {
          lbwGiven = true;
          GameCanvas.clearEvents();
          GameCanvas.dismiss(2, GameCanvas.striker);
          GameCanvas.setEvent(3);
        }
        padHit = true; shotReady = false;
        
        int targetX, targetY;
        if(GameCanvas.batsmanSides[0][GameCanvas.striker] == 0) {
          targetX = targetOffsetX[0] + baseX;
          targetY = targetOffsetY[0] + baseY;
        } else {
          targetX = targetOffsetX[1] + baseX;
          targetY = targetOffsetY[1] + baseY;
        }
        
        if(GameCanvas.players[0].spriteX >= targetX && GameCanvas.players[0].spriteY >= targetY)
          randomRange(0, 30);
        else if(GameCanvas.players[0].spriteX <= targetX && GameCanvas.players[0].spriteY >= targetY)
          randomRange(150, 180);
        else if(GameCanvas.players[0].spriteX <= targetX && GameCanvas.players[0].spriteY <= targetY)
          randomRange(180, 260);
        else if(GameCanvas.players[0].spriteX >= targetX && GameCanvas.players[0].spriteY <= targetY)
          randomRange(280, 350);
        
        // The deflection is a short hop: power 15..20, 20..25 frames, angle 0..30, starting from
        // the same height line as targetOffset.
        int power = randomRange(15, 20);
        int frames = randomRange(20, 25);
        int angle = randomRange(0, 30);
        
        GameCanvas.players[0].startFlight(26 - (targetSlot / 6) * 5, angle, power, frames);
        
        // Keeps a deflected ball from starting far below the crease.
        if(ballY > 80) ballY = 70;
      } else if(hitsStumps && getBallY() < 14 + Layout.zeros[3]) {
        if(!noBall && hitsStumps) {
          bowledOut = true;
          stumpsBroken = true;
          GameCanvas.clearEvents();
          GameCanvas.dismiss(1, GameCanvas.striker);
          GameCanvas.setEvent(4);
        } else if(noBall && hitsStumps) {
          stumpsBroken = true;
        }
        
        shotReady = false;
      }
    }
    
    checkWide();
    // Raised only when a stroke is ready and the striker is not out.
    wantsShot = shotReady && !bowledOut && !lbwGiven;
    return;
  }
  
  /**
   * Translates targetSlot for the striker's side and applies the one-shot column shift. Returns -1
   * when the shift leaves the 6-column row. The offset is consumed on first use.
   */
  private static int findTargetIndex() {
    int target = targetSlot;
    // Side 1 mirrors the column: slot 13 is column 1 and becomes 13 + 5 - 2 = 16, column 4.
    if(GameCanvas.batsmanSides[0][GameCanvas.striker] == 1 && targetSlot != -1) target = targetSlot + 5 - 2 * (targetSlot % 6);
    
    if(!autoAim && PlayerObject.applyOffset) {
      int index;
      // The shift must keep the column inside 0..5: column 4 shifted by 2 gives -1.
      if((index = target % 6 + PlayerObject.columnShift) >= 0 && index < 6) target += PlayerObject.columnShift;
      else target = -1;
    }
    PlayerObject.applyOffset = false;
    
    return target;
  }

  private static void showMessage() {
    // The default text and plain font are set on every call, even when nothing is drawn.
    message = "THROW BALL BEFORE LINE"; 
    GameCanvas.setFontStyle(GameCanvas.font, Font.STYLE_PLAIN);
    // Nothing shows while a stroke is wanted, or while the ball is at or below the batsman line
    // (or parked at -5) without pad contact.
    if(wantsShot || (getBallY() >= baseY || getBallY() == -5) && !padHit) return;
    if(!lateCall && !earlyCall && !missed) return;
    
    message = "";
    
    // MISSED wins over the timing calls, and the timing calls are not shown to a scripted batsman.
    if(missed && state != 2) message = "MISSED";
    else if(!autoAim && lateCall) message = "TOO LATE";
    else if(!autoAim && earlyCall) message = "TOO EARLY";
    // Leaves when no message was chosen.
    if(!missed || state == 2) if(autoAim || !lateCall) if(autoAim || !earlyCall) return; 
    messageShown = true;
    
    // The text scrolls in from the right by 20 pixels a frame until its right edge is within
    // 44..84, stays centred for 25 frames, then scrolls off.
    if(GameCanvas.textWidth(GameCanvas.font, message) + messageX < 44 
        || GameCanvas.textWidth(GameCanvas.font, message) + messageX > 84 
        || messageCount >= 25) {
      GameCanvas.drawText(GameCanvas.font, GameCanvas.graphics, message, messageX, 64);
      messageX -= 20;
    } else {
      tick++;
      GameCanvas.drawText(GameCanvas.font, GameCanvas.graphics, message, (128 - GameCanvas.textWidth(GameCanvas.font, message)) >> 1, 64);
      messageCount++;
    }
    
    // Fully off the left edge ends the message.
    if(GameCanvas.textWidth(GameCanvas.font, message) + messageX < 0) messageShown = false;
    return;
  }
  
  public static final int pickSide() {
    // flipped swaps the two sides; a value that is neither leaves the last result.
    if(GameCanvas.sideValue == GameCanvas.sideA && !GameCanvas.flipped) resolved = GameCanvas.sideA;
    else if(GameCanvas.sideValue == GameCanvas.sideB && !GameCanvas.flipped) resolved = GameCanvas.sideB;
    else if(GameCanvas.sideValue == GameCanvas.sideB && GameCanvas.flipped) resolved = GameCanvas.sideA;
    else if(GameCanvas.sideValue == GameCanvas.sideA && GameCanvas.flipped) resolved = GameCanvas.sideB;
    return resolved;
  }
  
  /**
   * Rolls through decision steps until one sets stepDone, always ending in state 4. Step 0 either
   * plays a scripted stroke or tries a special type in step 3, which falls back to step 9 for a
   * random type, then step 1 for a miss and step 2 for a preferred stroke.
   */
  private void runSubStates() {
    stepDone = false;
    do {
      drawBody();
      switch(subState) {
        case 0: 
          roll = PlayerObject.random(PlayerObject.randomMax);
          // Example: with no bias or bonus the cutoff is -20, so every roll of 0..99 moves on to
          // step 3.
          if(roll > PlayerObject.stateThresholds[0] + PlayerObject.entries[PlayerObject.targetSlot][PlayerObject.baseOffset] + PlayerObject.bonusA) {
            PlayerObject.actionDone = false;
            subState = 3;
          } else {
            PlayerObject.actionDone = true;
            PlayerObject.tries++;
            PlayerObject.setState(4);
            stepDone = true;
          }
          break;
        case 1: 
          roll = PlayerObject.random(PlayerObject.randomMax);
          // Only rolls 96..99 miss when bonusB is 0.
          if(roll > PlayerObject.stateThresholds[1] + PlayerObject.bonusB) {
            PlayerObject.missed = true;
            PlayerObject.setState(4);
            PlayerObject.tries++;
            stepDone = true;
          } else {
            PlayerObject.missed = false;
            subState = 2;
          }
          break;
        case 2: 
          roll = PlayerObject.random(PlayerObject.randomMax);
          // Rolls 0..50 make the preferred level.
          if(roll > PlayerObject.stateThresholds[2]) PlayerObject.preferredShot = false;
          else PlayerObject.preferredShot = true;
          PlayerObject.setState(4);
          stepDone = true;
          break;
        case 3: {
          boolean typeSet = false;
          roll = PlayerObject.random(PlayerObject.randomMax);
          if(roll > PlayerObject.stateThresholds[3] + PlayerObject.bonusC) {
            subState = 9;
            break;
          }
          int type = 100;
          // Looks through the row for the first special type; step 9 is the fallback only when
          // none is found.
          for(int i = 0; i < PlayerObject.entries[PlayerObject.targetSlot][PlayerObject.countIndex]; i++) {
            for(int j = 0; j < PlayerObject.specialTypes.length; j++) if(PlayerObject.entries[PlayerObject.targetSlot][PlayerObject.entriesStart + 3 * i] == PlayerObject.specialTypes[j]) {
              type = PlayerObject.specialTypes[j]; 
              typeSet = true;
              PlayerObject.tries++;
              break;
            }
            
            if(typeSet) {
              PlayerObject.currentType = type;
              subState = 4;
              break;
            } else subState = 9;
          }
          break;
        }
        case 4: 
          roll = PlayerObject.random(PlayerObject.randomMax);
          // A special stroke misses only on 99.
          if(roll > PlayerObject.stateThresholds[4]) {
            PlayerObject.tries++; 
            PlayerObject.missed = true;
          } else {
            PlayerObject.missed = false;
          }
          PlayerObject.setState(4);
          stepDone = true;
          break;
        case 9: {
          boolean s = false;
          int[] pool = new int[PlayerObject.entries[PlayerObject.targetSlot][PlayerObject.countIndex]];
          
          for(int i = 0; i < PlayerObject.entries[PlayerObject.targetSlot][PlayerObject.countIndex]; i++) {
            pool[i] = PlayerObject.entries[PlayerObject.targetSlot][PlayerObject.entriesStart + 3 * i];
            if(!contains(PlayerObject.specialTypes, pool[i])) s = true;
          }
          // Same pick as draw state 7: non-special types win while any exist.
          if(s) do {
            PlayerObject.currentType = pool[PlayerObject.random(pool.length)];
          } while(contains(PlayerObject.specialTypes, PlayerObject.currentType));
          else PlayerObject.currentType = pool[PlayerObject.random(pool.length)];
          subState = 1;
          break;
        }
        default: break;
      }
    } while(!stepDone);
  }
  
  /**
   * Clears the decision bonuses and counters.
   */
  public static final void resetCounters() {
    PlayerObject.bonusA = 0;
    PlayerObject.bonusB = 0;
    PlayerObject.bonusC = 0;
    PlayerObject.subState = 0;
    PlayerObject.tries = 0;
    PlayerObject.heightBonus = 0;
    PlayerObject.streak = 0;
    return;
  }

  /**
   * Swaps the striker and the non-striker, as an odd number of runs does.
   */
  private static void swapStrike() {
    // A byte copy, matching the striker field's type.
    byte prev = GameCanvas.striker;
    GameCanvas.striker = GameCanvas.nonStriker;
    GameCanvas.nonStriker = prev;
  }
  
  /**
   * Ends a run phase: odd runs swap strike, the runs go to the score, and the runner returns to
   * the y 363 crease heading to 437.
   */
  public final void reset() {
    PlayerObject.setMode(2);
    
    if(runsTaken % 2 != 0) swapStrike();
    GameCanvas.addRuns(runsTaken, 0);
    
    runsTaken = 0;
    spriteX = 421;
    spriteY = 363;
    reverseDir = false;
    
    setDestination(421, 437);
    setupDone = false;
    waitingAck = false;
    estimate = 0;
    blinkCount = 0;
    tick = 0L;
    ballMoving = false;
    blocked = false;
    PlayerObject.caughtOut = false;
    return;
  }
  
  public static final void setMode(int i) {
    mode = i;
  }
  
  public static final int getMode() {
    return mode;
  }
  
  /**
   * Running between the wickets: the two runners shuttle between y 363 and 437 on column 421.
   * Modes are 0 setup, 1 move, 2 wait/decide, 3 reverse and 4 continue.
   */
  private void updateRunners() {
    switch(mode) {
      // The first call sets up animations and the first leg; later calls only set the next leg
      // through mode 4. Four runs stop the running.
      case 0: 
        if(!setupDone) {
          GameCanvas.resetFrame(frames, 0);
          GameCanvas.resetFrame(frames, 1);
          GameCanvas.resetFrame(frames, 2);
          GameCanvas.resetFrame(frames, 3);
          spriteX = 421;
          spriteY = 363;
          setDestination(421, 437);
          frameA = 1;
          frameB = 3;
          setupDone = true;
          PlayerObject.setMode(1);
        } else PlayerObject.setMode(4);
        reverseDir = false;
        if(runsTaken >= 4) {
          PlayerObject.setMode(2);
          requestTurn = true;
        } 
        break;
      case 1: 
        // While running and not turning back, turn back when the ball needs fewer steps than a
        // quarter of what is left and more than half the track remains. Example: 60 left gives
        // maxDist 15, a ball 100 away at 9 steps gives 10, and 37 < 60, so the runner turns back.
        if(ballMoving && !reverseDir && (forced || autoDrive && !blocked)) {
          int remaining = distanceBetween(spriteX, spriteY, goalX, goalY);
          maxDist = remaining >> 2;
          estimate = distanceBetween(GameCanvas.players[0].spriteX, GameCanvas.players[0].spriteY, centerX, centerY) 
            / (stepsToTake + 1); 
          if(estimate < maxDist && trackLength >> 1 < remaining) PlayerObject.setMode(3);
        }
        
        if(reverseDir) {
          if((spriteY != 437 || runsTaken % 2 == 0)
            && (spriteY != 363 || runsTaken % 2 != 0)) {
            moveTowards(4);
            if(runsTaken % 2 == 0) {
              frameA = 2;
              frameB = 0;
            } else {
              frameA = 0;
              frameB = 2;
            }
          } else {
            PlayerObject.setMode(2);
            waitingAck = false;
          }
        } else {
          // Runs on until the far crease: y 437 for even runs, y 363 for odd.
          if((spriteY != 437 || runsTaken % 2 != 0) 
              && (spriteY != 363 || runsTaken % 2 == 0)) {
            moveTowards(4);
            if(runsTaken % 2 == 0) {
              frameA = 0;
              frameB = 2;
            } else {
              frameA = 2;
              frameB = 0;
            }
          } else {
            // Arrival adds a run and snaps to the crease, so the parity tests see exact y values.
            runsTaken++;
            blinkOn = true;
            if(runsTaken % 2 != 0) {
              spriteX = 421;
              spriteY = 437;
              setDestination(421, 363);
            } else {
              spriteX = 421;
              spriteY = 363;
              setDestination(421, 437);
            }
            PlayerObject.setMode(2);
            waitingAck = false;
          }
        }
        break;
      case 2: 
        // Runners face the other way on odd runs.
        if(runsTaken % 2 == 0) {
          frameA = 1;
          frameB = 3;
        } else {
          frameA = 3;
          frameB = 1;
        }
        
        if(!(forced || autoDrive && !blocked)) break;
        // waitingAck limits the decision to once per stop.
        if(!waitingAck) {
          // Before the first run, the estimate is twice the timer per step plus a third of the
          // fielder's distance to the spot; maxDist keeps its earlier value here.
          if(runsTaken == 0) {
            estimate = 2 * (timer / (stepsToTake + 1)) + 
              distanceBetween(GameCanvas.players[targetPlayer].spriteX, GameCanvas.players[targetPlayer].spriteY, spotX, spotY) / 3;
          } else if(ballMoving) {
            maxDist = trackLength >> 2;
            estimate = distanceBetween(GameCanvas.players[0].spriteX, GameCanvas.players[0].spriteY, centerX, centerY)
              / (stepsToTake + 1);
          } else {
            maxDist = trackLength >> 2;
            estimate = distanceBetween(GameCanvas.players[0].spriteX, GameCanvas.players[0].spriteY, centerX, centerY)
              / (stepsToTake + 1) +
              distanceBetween(GameCanvas.players[targetPlayer].spriteX, GameCanvas.players[targetPlayer].spriteY, GameCanvas.players[0].spriteX, GameCanvas.players[0].spriteY) / 3;
          }
          // A larger estimate than maxDist means the ball is far enough away, so another run
          // starts.
          if(maxDist < estimate) PlayerObject.setMode(0);
          waitingAck = true;
        }
        break;
      case 3: 
        reverseDir = true;
        if(runsTaken % 2 != 0) setDestination(421, 437);
        else setDestination(421, 363);
        PlayerObject.setMode(1);
        break;
      case 4: 
        if(runsTaken % 2 != 0) setDestination(421, 363);
        else setDestination(421, 437);
        PlayerObject.setMode(1);
        break;
      default: break;
    }
    
    // Both runners are drawn: one at x 411 on spriteY, the other at x 421 mirrored as 437 - (y -
    // 363), so y 380 puts it at 420.
    dotX2 = 421 - GameCanvas.cameraX;
    dotX1 = 411 - GameCanvas.cameraX;
    dotY1 = spriteY - GameCanvas.cameraY;
    dotY2 = 437 - (spriteY - 363) - GameCanvas.cameraY;
    
    if(dotX1 > 0 && dotX1 < 128 && dotY1 > 0 && dotY1 < 128) 
      GameCanvas.drawFrame(frames, frameA, GameCanvas.graphics, dotX1, dotY1, true);
    if(dotX2 > 0 && dotX2 < 128 && dotY2 > 0 && dotY2 < 128) 
      GameCanvas.drawFrame(frames, frameB, GameCanvas.graphics, dotX2, dotY2, true);
    
    drawHud();
  }
  
  private void drawHud() {
    // A zero y is treated as the y 363 crease.
    if(spriteY == 0) spriteY = 363;
    // Twelve steps of 74 / 12 = 6 pixels: y 400 gives fill 6 and rest 6.
    int fill = (spriteY - 363) / (trackLength / 12);
    int rest = 12 - fill;
    
    ++tick;
    // The first 6 frames after a run blink on alternate ticks.
    if(blinkCount < 6 && blinkOn) {
      if(tick % 2L == 0L) {
        GameCanvas.graphics.setColor(0xe0c080);
        GameCanvas.graphics.fillRoundRect(2, 2, 8, 17, 2, 2);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(3, 4 + fill, 2, 2);
        GameCanvas.graphics.fillRect(8, 4 + rest, 2, 2);
      }
    } else {
      GameCanvas.graphics.setColor(0xe0c080);
      GameCanvas.graphics.fillRoundRect(2, 2, 8, 17, 2, 2);
      GameCanvas.graphics.setColor(0);
      GameCanvas.graphics.fillRect(3, 4 + fill, 2, 2);
      GameCanvas.graphics.fillRect(8, 4 + rest, 2, 2);
    }
    
    // A boundary cancels the runs taken.
    if(hitSix || hitFour) {
      if(autoAim) PlayerObject.setMode(2);
      runsTaken = 0;
      blinkOn = false;
    }
    
    // The run counter blinks for six frames after a run, then stays on.
    if(blinkCount < 6 && blinkOn) {
      if(tick % 2L == 0L) 
        GameCanvas.drawText(GameCanvas.font, GameCanvas.graphics, "" + runsTaken, 24, 2);
      blinkCount++;
    } else {
      blinkCount = 0;
      blinkOn = false;
      GameCanvas.drawText(GameCanvas.font, GameCanvas.graphics, "" + runsTaken, 24, 2);
    }
    
    return;
  }

  public final void clearState() {
    // -5 parks everything off screen; showMessage treats a ball y of -5 as not in play.
    startY = -5; startX = -5;
    spriteY = -5; spriteX = -5;
    ballY = -5; ballX = -5;
    heightVel = 0; height = 0; trackY = 0; trackX = 0;
    step = 0; stepsToTake = -1; angleStep = -1;
    lobFlag = false; noLift = false; shotAdjust = false;
    cameraRelative = false;
    canBounce = true;
    landed = false; crossing = false; movePending = true;
    bouncing = false; wideCalled = false; stumpsBroken = false;
    reversePending = false;
  }
  
  /**
   * Dry-runs a shot's path without moving anything. It records where the ball crosses y == 28,
   * maps that point onto the 6x5 slot grid in targetSlot, and sets hitsStumps from the landing
   * point.
   */
  public final void launch(int originX, int originY, int angle, int impulse, int frames) {    
    // Each call maps the current value again, so an already mapped value can change: under kind 1,
    // 2 becomes 0 and a second call turns 0 into -5.
    setAngleStep(angleStep);
    
    int jumpX = 0, jumpY = 0, jumpZ = 0;
    
    // Cleared first, so a path that never crosses y 28 leaves -1.
    targetSlot = -1;
    hitsStumps = false;
    
    trajX = originX; trajY = originY; trajZ = 0; step = 0;
    
    if(kind == 3) {
      // Kind 3 bends the base angle by a fixed -14..+14 per angleStep. The same offsets are
      // applied in timeCheckpoints and in updateFlight when shotAdjust is set.
      if(angleStep == 0) angle -= 14;
      else if(angleStep == 1) angle -= 8;
      else if(angleStep == 2) angle += 0;
      else if(angleStep == 3) angle += 8;
      else if(angleStep == 4) angle += 14;
    }
    
    // The angle is bent by angleStep and by the offset from spawnX; landingPoint takes the doubled
    // impulse as its elevation angle and uses only the x.
    int destX = landingPoint(originX, originY, angle + (angleStep + originX - spawnX), impulse << 1, frames)[0];
    // End and peak lines depend on the start y: a start at 58 ends at 14 with peak 26, and one at
    // 50 ends at 12 with peak 22.
    setTrajectory(trajX, destX, trajY, 14 - ((58 - originY) >> 2), 0, 26 - ((58 - originY) >> 1), 0);
    
    int half = steps >> 1;
    // Steps until the ball reaches the stumps line; the path must move up the screen, or the loop
    // does not end.
    while(originY + (trajY >> 14) > 14 + Layout.zeros[3]) {
      trajX += stepX; trajY += stepY;
      if(step < half) {
        trajZ += velA; 
        velA -= decelA; 
      } else {
        trajZ -= velA; 
        velA += decelB; 
      }
      ++step;
      
      // Each step moves at most one pixel along y, so row 28 is met whenever it is passed.
      if(originY + (trajY >> 14) == 28) {
        jumpX = trajX; jumpY = trajY; jumpZ = trajZ;
      }
    }
    
    trajX = originX + (trajX >> 14);
    trajY = originY + (trajY >> 14);
    trajZ = trajZ >> 14;
    
    int landX = trajX;
    int landY = trajY - trajZ;
    // The landing point, y minus height, must be within the stumps' x span and between y 9 and the
    // stumps line.
    if(landX >= 64 && landX <= 64 + Layout.zeros[2]) {
      if(landY >= 9 && landY <= 14 + Layout.zeros[3]) hitsStumps = true;
      else hitsStumps = false;
    }
    
    jumpX = originX + (jumpX >> 14);
    jumpY = originY + (jumpY >> 14);
    jumpZ = jumpZ >> 14;  
    
    int cellX = jumpX;
    int cellY = jumpY - jumpZ; 
    // Map the ball position at the crossing line onto a 6x5 grid of target slots
    for(int j = 0; j < 6; ++j) {
      // Cells are 6 pixels wide from x 49 and 5 tall from y 3: x 60, y 14 is column 1, row 2, slot
      // 13.
      if(cellX > 48 + 6 * j && cellX <= 48 + 6 * j + 6) {
        for(int k = 0; k < 5; ++k)
          if(cellY > 2 + 5 * k && cellY <= 2 + 5 * k + 5) targetSlot = j + k * 6;
      }
    }
    
    if(targetSlot < 0) targetSlot = -1;
    step = 0;
  }

  /**
   * Follows the same ground path as launch to the end of the leg, recording the step at which each
   * checkpoint line is reached and the x three rows before the first two.
   */
  public final void timeCheckpoints(int startX, int startY, int angle, int power, int frames) {
    setAngleStep(angleStep);
    
    trajX = startX; trajY = startY; trajZ = 0; step = 0;
    for(int i = 0; i < 3; i++) hitFrames[i] = 0;
    
    if(kind == 3) {
      if(angleStep == 0) angle -= 14;
      else if(angleStep == 1) angle -= 8;
      else if(angleStep == 2) angle += 0;
      else if(angleStep == 3) angle += 8;
      else if(angleStep == 4) angle += 14;
    }
    
    int destX = landingPoint(startX, startY, angle + (angleStep + startX - spawnX), power << 1, frames)[0];
    setTrajectory(trajX, destX, trajY, 14 - ((58 - startY) >> 2), 0, 26 - ((58 - startY) >> 1), 0);
    
    // Height is not tracked here; only the ground path matters.
    while(step < steps - 1) {
      trajX += stepX; trajY += stepY;
      
      step++;
      if(startY + (trajY >> 14) == checkpoints[0] - 3) 
        checkX[0] = startX + (trajX >> 14);
      if(startY + (trajY >> 14) == checkpoints[1] - 3) 
        checkX[1] = startX + (trajX >> 14);
      if(startY + (trajY >> 14) == checkpoints[0]) hitFrames[0] = step;
      if(startY + (trajY >> 14) == checkpoints[1]) hitFrames[1] = step;
      if(startY + (trajY >> 14) == checkpoints[2]) hitFrames[2] = step;
    }
    
    // The stored offsets are added last, so a checkpoint never reached still gets its offset.
    for(int i = 0; i < 3; i++) hitFrames[i] += offsets[i];
  }
  
  public static void setAngleStep(int i) {
    // Maps directions 0..4 to angle offsets: kind 1 gives -5..5, kind 2 gives -20..20, and kind 3
    // keeps 0..4 as indexes for the fixed curve offsets.
    if(kind == 1) {
      if(i == 0) angleStep = -5;
      else if(i == 1) angleStep = -2;
      else if(i == 2) angleStep = 0;
      else if(i == 3) angleStep = 2;
      else if(i == 4) angleStep = 5;
    } else if(kind == 2) {
      if(i == 0) angleStep = -20;
      else if(i == 1) angleStep = -10;
      else if(i == 2) angleStep = 0;
      else if(i == 3) angleStep = 10;
      else if(i == 4) angleStep = 20;
    } else if(kind == 3) {
      if(i == 0) angleStep = 0;
      else if(i == 1) angleStep = 1;
      else if(i == 2) angleStep = 2;
      else if(i == 3) angleStep = 3;
      else if(i == 4) angleStep = 4;
    }
    
    return;
  }

  public final void startFlight(int h, int angle, int power, int frames) {
    // A served ball keeps the start serve set; any other leg starts at the ball.
    if(!inFlight) inFlight = true;
    if(!lobFlag) {
      startX = ballX;
      startY = ballY;
    }
    baseHeight = h;
    heightStep = 0;
    launchAngle = angle;
    launchPower = power;
    launchFrames = frames;
    trackX = startX;
    trackY = startY;
    step = 0;
    heightVel = 0; 
    arrived = false;
    
    // Power is taken as the elevation angle and frames as the speed, giving the goal point.
    int[] vector = landingPoint(startX, startY, launchAngle, launchPower, launchFrames);
    goalX = vector[0];
    goalY = vector[1];
    
    // A pending reverse, set when a lob lands, forces the peak and goal Y to the same
    // height-dependent lines that launch and timeCheckpoints use.
    if(reversePending) {
      // A lob landing forces this leg onto the same end and peak lines launch used.
      reversePending = false;
      peakHeight = 26 - ((58 - startY) >> 1);
      goalY = 14 - ((58 - startY) >> 2);
    } else if(noLift) {
      peakHeight = baseHeight;
    } else {
      // peakBonus receives power as its angle and launchFrames as its level, matching how
      // landingPoint treats power as an angle.
      peakHeight = baseHeight + peakBonus(power, launchFrames);
    }
    
    // Fielders run to this goal.
    spotX = goalX; spotY = goalY;
    
    // The ball's travel direction, used for facing.
    rating = directionOf(startX, startY, goalX, goalY);
    
    setTrajectory(startX, goalX, startY, goalY, baseHeight, peakHeight, heightStep);
  }
  
  private void updateFlight() {
    if(!inFlight) return;
    
    // At one frame or less, or already at the goal, the ball snaps to the goal.
    if(launchFrames <= 1 || spriteX == goalX && spriteY == goalY) {
      arrived = true;
      ballX = goalX;
      spriteX = goalX;
      ballY = goalY;
      spriteY = goalY;
    } else {
      moveTowards(stepsToTake);
    }
    
    // Leg end: reset the leg, then start the next bounce with decayed values.
    if(step == steps - 1 || arrived) {
      if(fastShot) fastShot = false;
      
      startX = ballX; startY = ballY;
      heightVel = 0; height = 0; trackY = 0; trackX = 0;
      landed = true;
      
      // The curve offset is folded into the angle once, then dropped.
      if(shotAdjust) {
        if(angleStep == 0) launchAngle -= 14;
        else if(angleStep == 1) launchAngle -= 8;
        else if(angleStep == 2) launchAngle += 0;
        else if(angleStep == 3) launchAngle += 8;
        else if(angleStep == 4) launchAngle += 14;
        shotAdjust = false;
      }
      
      noLift = false;
      // A lob's next leg goes reverse with doubled power; other legs keep 60 percent of the power
      // and 90 percent of the frames, so 20 frames falls 18, 16, 14 and on until 1 stops the
      // chain.
      if(lobFlag) {
        lobFlag = false;
        reversePending = true;
        launchAngle += angleStep;
        launchPower <<= 1;
      } else {
        launchPower = launchPower * 6 / 10;
        launchFrames = launchFrames * 9 / 10;
      }
      
      // The next leg starts from the current height, which the reset just set to 0.
      if(launchFrames > 1 && canBounce && !hitFour && !hitSix) startFlight(height, launchAngle, launchPower, launchFrames);
      step = 0;
      lateralShift = 0;
      shiftCounter = 0;
    }
    
    return; 
  }

  /**
   * A dark three-pixel shadow at the ground point, then the white ball at its raised sprite
   * position.
   */
  private void drawCursor() {
    int x, y;
    
    if(cameraRelative) {
      x = ballX - GameCanvas.cameraX;
      y = ballY - GameCanvas.cameraY;
    } else {
      x = ballX;
      y = ballY;
      ++idleFrames;
    }
    
    GameCanvas.graphics.setColor(17, 34, 17);
    GameCanvas.graphics.drawLine(x, y + 3, x + 2, y + 3);
    GameCanvas.graphics.setColor(255, 255, 255);
    
    if(cameraRelative) GameCanvas.graphics.fillArc(spriteX - GameCanvas.cameraX, spriteY - GameCanvas.cameraY, 3, 3, 0, 360);
    else GameCanvas.graphics.fillArc(spriteX, spriteY, 3, 3, 0, 360);
    
    return;
  }
  
  /**
   * Sums the ground length of every bounce with the same decay as updateFlight. Example: power 2
   * at angle 0 gives 4 / 3 = 1, then power 1 ends the loop, total 1.
   */
  public static final int estimateSteps(int heading, int angle, int power) {
    int steps = 0;
    
    while(power > 1) {
      int distance;
      if(angle <= 0) distance = (power << 1) / 3 << 16;
      else distance = power * power * sineOf(angle << 1) / 10;
      angle = angle * 6 / 10;
      power = power * 9 / 10;
      steps += distance >> 16;
    }
    
    return steps;
  }
  
  /**
   * Cuts the current leg's speeds and heights to 60 percent, then walks the rest of the leg to
   * find the new end point.
   */
  public final void decelerate() {
    heightVel = heightVel * 6 / 10;
    stepX = stepX * 6 / 10;
    stepY = stepY * 6 / 10;
    decelA = decelA * 6 / 10;
    decelB = decelB * 6 / 10;
    velA = velA * 6 / 10;
    baseHeight = baseHeight * 6 / 10;
    
    if(launchPower >= 3) launchFrames = launchFrames * 7 / 10;
    
    advanceTo(step, steps);
  }
  
  /**
   * Replays the leg from step from to the end; when no step remains the goal becomes 0, 0.
   */
  private void advanceTo(int from, int to) {
    int vx = 0, vy = 0;
    int posX = trackX;
    int posY = trackY;
    while(from < to - 1) {
      posX += stepX; posY += stepY;
      vx = startX + (posX >> 14);
      vy = startY + (posY >> 14);
      ++from;
    }
    
    goalX = vx; spotX = vx;
    goalY = vy; spotY = vy;
    
    return;
  }
  
  private int[] landingPoint(int originX, int originY, int angle, int power, int frames) {
    int[] vel = new int[2];
    int x, y;
    
    // Range is frames squared times the sine of twice the elevation, over 10 (6 for a bounce after
    // landing). Frames 20 at power 45 give 400 * 65536 / 10, 40 pixels after the shift.
    if(!lobFlag && !fastShot) {
      int range;
      if(power <= 1) {
        // A flat launch travels two fifths of the frame count.
        range = (frames << 1) / 5 << 16;
      } else if(landed && bouncing) {
        range = frames * frames * sineOf(power << 1) / 6;
      } else {
        range = frames * frames * sineOf(power << 1) / 10;
      }
      
      int rawX = (range >> 16) * cosineOf(angle);
      int rawY = (range >> 16) * sineOf(angle);
      // Shifting the absolute values rounds toward zero for both signs.
      x = Math.abs(rawX) >> 16;
      y = Math.abs(rawY) >> 16;
      if(rawX < 0) x = -x;
      if(rawY < 0) y = -y;
    } else {
      // A lob or throw keeps its preset goal.
      x = goalX; y = goalY; 
    }
    
    // For a throw the preset goal is absolute, so the origin is not added.
    if(fastShot) {
      vel[0] = x; vel[1] = y;
    } else {
      vel[0] = originX + x; vel[1] = originY + y;
    }
    
    return vel;
  }

  public final void checkBounds() {
    
    // Nothing happens inside radius 393.
    if(withinRadius(ballX, ballY, 402, 402, 393)) return;
    
    // A low ball near the rope stops the bounce chain.
    if(height < 2) 
      launchFrames = 0;
    
    // Below height 10 and within radius 400, the next bounce is cancelled.
    if(canBounce && height < 10 && withinRadius(ballX, ballY, 402, 402, 400)) {
      canBounce = false;
    }
  }
  
  /**
   * Builds cumulative weights for picking one of ten slots. The base comes from the zone table,
   * tier bonus weight moves into slots 1 and 4, and optionally half of lastSlot's weight is spread
   * to others. Left and right columns are mirrored on side change.
   */
  public final int[] buildSlots(int over, int wickets, int lastSlot) {
    int sum = 0;
    // Tier bonus, zone weights and the last slot shape the weights.
    int bonus = tierBonus[ballTier];
    int zone = zoneFor(over, wickets);
    
    // True on every twelfth ball, counting ball 0.
    if(GameCanvas.ballCounters[0] / 6 % 2 == 0 && GameCanvas.ballCounters[0] % 6 == 0) PlayerObject.needsRecalc = true;
    
    if(PlayerObject.lastZone != zone || ballTier != lastTier || PlayerObject.needsRecalc) {
      for(int i = 0; i < 10; i++) {
        slotCounts[i] = slotWeights[zone][i];
      }
      
      // Example: a bonus of 15 puts 7 into slot 1 and 8 into slot 4.
      slotCounts[1] += bonus >> 1;
      slotCounts[4] += bonus - (bonus >> 1);
      
      // Take the bonus back out of the other slots, one at a time
      int i = 0;
      // The loop needs enough weight above 1 in the other eight slots to remove the whole bonus,
      // or it never ends.
      while(bonus != 0) {
        if(i != 1 && i != 4 && slotCounts[i] > 1) {
          --slotCounts[i];
          --bonus;
        }
        
        if(++i == 10) i = 0;
      }
      
      PlayerObject.needsRecalc = false;
    }
    
    int i = 0;
    // Example: a weight of 13 gives half 6 and keeps 7. slotCounts keeps this between calls, so
    // the halving compounds until a rebuild.
    if(lastSlot >= 0) {
      int half = PlayerObject.slotCounts[lastSlot] >> 1;
      
      PlayerObject.slotCounts[lastSlot] -= half;
      
      // The half taken from lastSlot is given back one unit at a time, only to slots above 1. The
      // total stays unchanged.
      while(half != 0) {
        if(i != lastSlot && PlayerObject.slotCounts[i] > 1) {
          ++PlayerObject.slotCounts[i];
          --half;
        }
        
        ++i;
        if(i == 10) i = 0;
      }
    }
    
    PlayerObject.phase = GameCanvas.getPhase();
    PlayerObject.side = GameCanvas.batsmanSides[0][GameCanvas.striker];
    
    // A change in phase or striker side triggers the column mirror.
    if(PlayerObject.phase != PlayerObject.lastPhase || PlayerObject.side != PlayerObject.lastSide) PlayerObject.sideChanged = true;
    
    if(PlayerObject.sideChanged && (
        GameCanvas.batsmanSides[0][GameCanvas.striker] == 0 && (GameCanvas.getPhase() == 0 || GameCanvas.getPhase() == 3)
        || GameCanvas.batsmanSides[0][GameCanvas.striker] == 1 && (GameCanvas.getPhase() == 2 || GameCanvas.getPhase() == 1)
      ) && PlayerObject.swapped) {
      PlayerObject.pendingSwap = true;
    }
    
    if(PlayerObject.sideChanged && (
        GameCanvas.batsmanSides[0][GameCanvas.striker] == 0 && (GameCanvas.getPhase() == 2 || GameCanvas.getPhase() == 1)
        || GameCanvas.batsmanSides[0][GameCanvas.striker] == 1 && (GameCanvas.getPhase() == 0 || GameCanvas.getPhase() == 3)
        || PlayerObject.pendingSwap)) {
      
      // Mirrors columns 0 and 2, 3 and 5, 6 and 8; slots 1, 4, 7 and 9 keep their weights.
      int temp = slotCounts[0];
      slotCounts[0] = slotCounts[2];
      slotCounts[2] = temp;
      
      temp = slotCounts[3];
      slotCounts[3] = slotCounts[5];
      slotCounts[5] = temp;
      
      temp = slotCounts[6];
      slotCounts[6] = slotCounts[8];
      slotCounts[8] = temp;
      
      PlayerObject.sideChanged = false;
      PlayerObject.swapped = true;
      PlayerObject.pendingSwap = false;
    }
    
    // Running totals: a pick takes the first slot whose total passes a random draw below the last
    // total.
    i = 0;
    while(i < 10) {
      sum += slotCounts[i];
      slotSums[i++] = sum;
    }
    
    PlayerObject.lastZone = zone;
    PlayerObject.lastTier = ballTier;
    PlayerObject.lastPhase = PlayerObject.phase;
    PlayerObject.lastSide = PlayerObject.side;
    
    // Returns the shared array, so the caller must not keep it across calls.
    return slotSums;
  }

  /**
   * Overs 0..4 map to zones 0, 1 and 2 by 0, 1 or more wickets. Overs 5..15 map to zone 3 for 0
   * or 1 wickets and zone 4 otherwise. Everything else is zone 5.
   */
  private int zoneFor(int over, int wickets) {
    int zoneType;
    if(over < 0 || over > 4) {
      // over < 5 here means negative overs, since 0..4 were handled by the outer test.
      if(over < 5 || over > 15) zoneType = 5;
      else if(wickets == 0 || wickets == 1) zoneType = 3;
      else zoneType = 4;
    } else if(wickets == 0) zoneType = 0;
    else if(wickets == 1) zoneType = 1;
    else zoneType = 2;
    
    return zoneType;
  }
  
  public static final void resetCooldown() {
    cooldown = 5;
    return;
  }

  public final void serve(int targetX, int targetY, int heightVel, int angleOffset, int power, int frames) {
    // Starts a delivery from the spawn point: counters and the flight state clear first, then the
    // shot direction sets the angle offset.
    idleFrames = 0;
    clearState();
    angleStep = GameCanvas.shotDirection;
    setAngleStep(angleStep);
    
    lateralShift = 0;
    shiftCounter = 0;
    startX = spawnX; startY = spawnY;
    goalX = targetX; goalY = targetY;
    this.heightVel = heightVel;
    
    // Kind 3 curves through shotAdjust; kind 1 flies without the peak bonus.
    if(kind == 3) shotAdjust = true;
    else if(kind == 1 || kind == 3) noLift = true;
    
    // The target x is added to the angle offset to give the launch angle.
    int angle = angleOffset + targetX;
    // lobFlag makes startFlight keep the spawn start and landingPoint keep this goal.
    lobFlag = true;
    arrived = false;
    fastShot = false;
    
    startFlight(heightVel, angle, power, frames);
  }
 
  private static void handleTarget() {
    // Runs each frame while a fielder is chasing the ball.
    if(!active) return;
    
    // With no fielder held, the nearest one to the spot is chosen and its path is set up again.
    if(!retarget || targetPlayer < 0) {
      atSpot = false;
      readyToKick = false;
      chooseTarget();
      needsInit = true;
    }
    
    // Player 14 takes a throw when it stands on the ball or the ball is above y 5.
    if(targetPlayer == 14 && fastShot) {
      onBall = atBall(); 
      if(getBallY() < 5) onBall = true;
      if(onBall) {
        readyToKick = true;
        requestTurn = true;
      }
    } else if(fastShot && arrived) {
      requestTurn = true;
    }
    
    // A fielder outside the rope gives up.
    if(!playerInField()) {
      needsInit = false;
      active = false;
      setPlayerAiState(prevTarget, 0);
      return;
    }
     
    if(getBallY() < 5) waitRelease = false;
    
    // Reaching the spot, within 2 pixels, comes first; only then is a catch or pass tried.
    if(!atSpot) {
      atSpot = canReach();
    } else if(readyToKick) {
      // A ball below height 22 reaching a fielder, or player 14, gives the catch animation; player
      // 14 in run mode 1 starts a throw instead.
      if((movePending || targetPlayer == 14) && GameCanvas.players[0].height < 22) {
        waitRelease = false;
        boolean s = false;
        long sample;
        // s is set for clock values 0..95, and always for player 14.
        if((sample = System.currentTimeMillis() % 100L) <= 95L) s = true;
        else if(sample <= 78L) s = true;
        
        if(targetPlayer == 14) s = true;
        if(targetPlayer == 14 && mode == 1) {
          kickRequested = true;
          setPlayerAiState(targetPlayer, 5);
          return;
        }
        if(s || targetPlayer == 14) setPlayerAiState(targetPlayer, 4);
        active = false;
        return;
      }
      if(passAim) return;
      
      // With no pass under way, control returns to the ball object and the fielder throws.
      if(targetPlayer != 14) {
        if(GameCanvas.passState == 0) {
          active = false;
          GameCanvas.setControl(GameCanvas.players[0], true);
          
          if(!hitSix && !hitFour) setPlayerAiState(targetPlayer, 3);
        } else if(GameCanvas.players[targetPlayer].aiState != 2 && GameCanvas.players[targetPlayer].aiState != 3) {
          setPlayerAiState(targetPlayer, 2);
        }
      }
    }
    
    // In reach means within 15 pixels, or 20 while aiming a pass.
    if(!readyToKick) readyToKick = withinRange();
    
    if(targetPlayer == 14) {
      onBall = atBall();
      if(getBallY() < 5) onBall = true;
      if(onBall) readyToKick = true;
    }
    
    // A close ball is kicked when 10..22 above the ball object's y, and passed when 0..9 above.
    if(readyToKick) {
      chooseAction();
      if(kickNow) {
        active = false;
        inFlight = false;
        GameCanvas.isFree = false;
        
        if(targetPlayer == 14) {
          requestTurn = true;
          arrived = true;
          setPlayerAiState(14, 0); 
          active = false;
          PlayerObject.pendingStop = false;
          return;
        }
        
        if(!hitSix && !hitFour) setPlayerAiState(targetPlayer, 3);
      } else if(passNow) {
        inFlight = false;
        GameCanvas.isFree = false;
        
        if(targetPlayer == 14) {
          arrived = true;
          requestTurn = true;
          arrived = true;
          GameCanvas.isFree = false;
          setPlayerAiState(14, 0);
          active = false;
          PlayerObject.pendingStop = false;
          return;
        }
        
        if(GameCanvas.passState == 0) {
          active = false;
          GameCanvas.setControl(GameCanvas.players[0], true);
          
          if(!hitSix && !hitFour) setPlayerAiState(targetPlayer, 3);
        } else if(GameCanvas.players[targetPlayer].aiState != 2 
            && GameCanvas.players[targetPlayer].aiState != 3) setPlayerAiState(targetPlayer, 2);
      } else {
        if(targetPlayer != 14) {
          ballNear = ballNearPlayer();
          if(ballNear) {
            retarget = false;
            return;
          }
        } 
        
        setPlayerAiState(targetPlayer, 0);
      }
      return;
    }
    
    // Not yet in reach: stand at the spot or keep running.
    if(atSpot) {
      setPlayerAiState(targetPlayer, 0);
    } else {
      setPlayerAiState(targetPlayer, 1);
    }
    
    // Standing on the ball stops re-targeting.
    onBall = atBall();
    if(onBall) waitRelease = false;
    if(onBall && !pendingStop) {
      retarget = false;
      return;
    }
    
    // A fielder no farther out than the ball keeps the chase and sends the previous fielder back
    // to idle.
    ballNear = ballNearPlayer();
    if(ballNear && prevTarget != targetPlayer && !pendingStop) {
      retarget = false;
      setPlayerAiState(prevTarget, 0);
    }
  }
  
  private static boolean ballNearPlayer() {
    boolean near = false;
    
    // Both distances are measured from the field centre.
    int ballDistance = distanceBetween(402, 402, getBallX(), getBallY());
    int playerDistance = distanceBetween(402, 402, GameCanvas.players[targetPlayer].spriteX, GameCanvas.players[targetPlayer].spriteY);
    
    if(playerDistance < ballDistance + 5) near = true;
    
    return near;
  }
  
  private static boolean playerInField() {
    return isInField(GameCanvas.players[targetPlayer].spriteX, GameCanvas.players[targetPlayer].spriteY);
  }
  
  public static final boolean isInField(int x, int y) {
    boolean inField = true;
    // In the field means within 373 of the centre.
    if(distanceFromCenter(x, y) > 373) inField = false;
    
    return inField;
  }
  
  private static boolean canReach() {
    boolean nearTarget = false;
    int distance;
    
    if(passAim) distance = distanceBetween(GameCanvas.players[targetPlayer].spriteX, GameCanvas.players[targetPlayer].spriteY, passTargetX, passTargetY);
    else distance = distanceBetween(GameCanvas.players[targetPlayer].spriteX, GameCanvas.players[targetPlayer].spriteY, spotX, spotY);
    
    // The spot counts as reached within 2 pixels.
    if(distance <= 2) nearTarget = true;
    
    return nearTarget;
  }
  
  private static int distanceTo(int playerIdx, int x, int y) {
    return distanceBetween(GameCanvas.players[playerIdx].spriteX, GameCanvas.players[playerIdx].spriteY, x, y);
  }
  
  public static final int distanceFromCenter(int x, int y) {
    return distanceBetween(402, 402, x, y);
  }
  
  private static boolean chooseAction() {
    boolean fail = false;
    
    // Vertical gap between the ball object and the ball's y; kickNow and passNow carry the result,
    // and the return is false on every path.
    int distanceToTarget = GameCanvas.players[0].spriteY - getBallY();
    
    kickNow = false;
    passNow = false;
    
    if(distanceToTarget <= 22 && distanceToTarget >= 10) {
      fail = false;
      kickNow = true;
    } else if(distanceToTarget < 10 && distanceToTarget >= 0) {
      fail = false;
      kickNow = false;
      passNow = true;
    }
    
    if(!withinRange()) {
      fail = true;
      kickNow = false;
      passNow = false;
    }
    
    fail = false;
    
    return fail;
  }
  
  private static boolean atBall() {
    int x1 = GameCanvas.players[0].spriteX;
    int y1 = GameCanvas.players[0].spriteY;
    int x2 = getBallX();
    int y2 = getBallY();
    
    boolean atBall = false;
    // The fielder must be on the ball's exact pixel.
    if(x1 == x2 && y1 == y2) atBall = true;
    
    return atBall;
  } 
  
  private static boolean withinRange() {
    int range = 15; 
    if(passAim) range = 20;
    
    boolean within = false;
    if(distanceTo(targetPlayer, getBallX(), getBallY()) <= range) within = true;
    
    return within;
  } 
  
  private static void rollPressure() {
    // Outside game mode 7, or inside radius 187, cornerShot is set on clock values 0..40;
    // otherwise it keeps its value.
    if(GameCanvas.gameMode != 7 || withinRadius(ballX, ballY, 402, 402, 187)) {
      long sample;
      
      if((sample = System.currentTimeMillis() % 100L) <= 40L) 
        cornerShot = true;
      else if(sample <= 20L) 
        cornerShot = true;
      else 
        cornerShot = false;
    }
  }
  
  public final void assignPlayer(int id) {
    // Only ids 5..15 have a setupTable row.
    if(id < 5 || id > 15) return;
    
    slot = id;
    resetPlayer();
    return;
  }
  
  public final void resetPlayer() {
    // These flags are static, so resetting one fielder clears the chase state for all of them.
    fastShot = false;
    contactCount = 0;
    passTargetX = 0;
    passTargetY = 0;
    passAim = false;
    retarget = false;
    atSpot = false;
    readyToKick = false;
    ballNear = false;
    kickNow = false;
    passNow = false;
    onBall = false;
    active = false;
    needsInit = false;
    prevTarget = -1;
    
    spriteX = setupTable[slot - 5][0];
    spriteY = setupTable[slot - 5][1];
    rating = setupTable[slot - 5][3];
    aiState = setupTable[slot - 5][4];
    
    pendingStop = false;
    return;
  }
  
  /**
   * Each direction has a block of five frames: direction 1 starts at 20, 5 at 0, 8 at 15. The
   * state adds 1, 2, 3 or 4, and state 1 adds nothing, so direction 3 in state 3 gives 33.
   */
  private static int spriteFrame(int aiState, int direction) {
    int value = 0;
    
    // In the catch state the facing comes from the target fielder's position around the centre.
    if(aiState == 4) direction = zoneOf(GameCanvas.players[targetPlayer].spriteX, GameCanvas.players[targetPlayer].spriteY);

    switch(direction - 1) {
      case 0: value = 20; break;
      case 1: value = 25; break;
      case 2: value = 30; break;
      case 3: value = 35; break;
      case 4: value = 0; break;
      case 5: value = 5; break;
      case 6: value = 10; break;
      case 7: value = 15; break;
      default: break;
    }
    
    switch(aiState) {
      case 0: ++value; break;
      case 2: value += 2; break;
      case 3: value += 3; break;
      case 4: value += 4; break;
      default: break;
    }
    
    return value;
  }
  
  /**
   * Eight directions from the slope dy * 100 / dx, split at about 22 and 67 degrees. A target to
   * the right on the same row gives 1 and to the left 5; a slope of exactly ±40 or ±236 falls to
   * 3.
   */
  private static int directionOf(int a1, int b1, int a2, int b2) {
    int dir = 0;
    
    int dx = a1 - a2;
    int dy = (b1 - b2) * 100;
    
    // A vertical line gets dx 1 to avoid dividing by zero.
    if(dx == 0) ++dx;

    int slope = dy / dx;
    if(dx < 0) {
      if(slope < -236) dir = 7;
      else if(slope > -236 && slope < -40) dir = 8; 
      else if(slope > -40 && slope < 40) dir = 1;
      else if(slope > 40 && slope < 236) dir = 2;
      else dir = 3;
    } else {
      if(slope > 236) dir = 7;
      else if(slope < 236 && slope > 40) dir = 6;
      else if(slope < 40 && slope > -40) dir = 5;
      else if(slope < -40 && slope > -236) dir = 4;
      else dir = 3;
    }
    
    return dir;
  }
  
  private void setAiState(int aiState) {
    // States outside 0..6 are ignored.
    if(aiState > 6 || aiState < 0) return;
    
    this.aiState = aiState;
    return;
  }
  
  private static void setPlayerAiState(int playerIdx, int aiState) {
    // Only fielder ids 5..15 and states 0..6 are accepted.
    if(playerIdx > 15 || playerIdx < 5) return;
    if(aiState > 6 || aiState < 0) return;
    
    GameCanvas.players[playerIdx].setAiState(aiState);
    return;
  }
  
  private static void setPlayerRating(int playerIdx, int rating) {
    if(playerIdx > 15 || playerIdx < 5) return;
    if(rating > 8 || rating < 0) return;
    
    GameCanvas.players[playerIdx].setRating(rating);
    return;
  }
  
  private void setRating(int rating) {
    if(rating > 8 || rating < 0) return;
    
    this.rating = rating;
    return;
  }
  
  private int directionToGoal() {
    // Facing toward the fixed point 612, 550.
    return directionOf(612, 550, spriteX, spriteY);
  }
  
  private int zoneOfSelf() {
    return zoneOf(spriteX, spriteY);
  }
  
  /**
   * Direction from the point toward the field centre, matching directionOf(x, y, 402, 402) except
   * when dx is 0.
   */
  private static int zoneOf(int a1, int b1) {
    int zone = 0;
    
    int dx = 402 - a1;
    int dy = (402 - b1) * 100;

    if(dx == 0) ++dx;

    int slope = dy / dx;
    if(dx > 0) {
      if(slope < -236) zone = 7;
      else if(slope > -236 && slope < -40) zone = 8; 
      else if(slope > -40 && slope < 40) zone = 1;
      else if(slope > 40 && slope < 236) zone = 2;
      else zone = 3;
    } else {
      if(slope > 236) zone = 7;
      else if(slope < 236 && slope > 40) zone = 6;
      else if(slope < 40 && slope > -40) zone = 5;
      else if(slope < -40 && slope > -236) zone = 4;
      else zone = 3;
    }
    
    return zone;
  }

  public static final void drawPlayers() {
    // Draws every fielder from id 5, and for some states also drives the ball.
    if(GameCanvas.showPlayers == 0) return;
    
    for(int i = 5; i < GameCanvas.players.length; ++i) {
      int x = GameCanvas.players[i].spriteX - GameCanvas.cameraX;
      int y = GameCanvas.players[i].spriteY - GameCanvas.cameraY;
      
      int frame;
      
      // In game mode 7 a reach bar over the target fielder grows 2 pixels a frame: red under 10,
      // cyan under 20, then green.
      if(i == targetPlayer && GameCanvas.gameMode == 7 && showBar && targetPlayer != 14) {
        if(barWidth < 10) GameCanvas.graphics.setColor(0xff0000);
        else if(barWidth < 20) GameCanvas.graphics.setColor(0xffff);
        else GameCanvas.graphics.setColor(0xff00);
        
        GameCanvas.graphics.fillRect(x + 1 - 15, y - (barOffset + 3 + 5) + 1, barWidth - 2, 3);
        barWidth += 2;
      } 
      
      // The bar is drawn before this off-screen test, so it shows even when the fielder is culled.
      if(x < -15 || x > 128 || y <= -15 || y > 128) continue;
      
      // Idle fielders face the ball, and only the target's rating is updated.
      if(GameCanvas.players[i].aiState == 0) {
        int dir = directionOf(GameCanvas.players[i].spriteX, GameCanvas.players[i].spriteY, getBallX(), getBallY());
        if(i == targetPlayer) GameCanvas.players[i].setRating(dir);
      }
      
      frame = spriteFrame(GameCanvas.players[i].aiState, GameCanvas.players[i].rating);
      
      // The animation plays once, then the target moves to the throw state.
      if(GameCanvas.players[i].aiState == 2) {
        GameCanvas.players[i].drawSprite(frame, x, y, false);
        if(GameCanvas.isFrameEnd(GameCanvas.players[i].frames, frame)) {
          setPlayerAiState(targetPlayer, 3);
          GameCanvas.advanceFrame(GameCanvas.players[i].frames, frame);
        }
      } else if(GameCanvas.players[i].aiState == 3) {
        // During a pass the fielder only faces player 14 in the held pose.
        if(GameCanvas.passState != 0) {
          int value = directionOf(GameCanvas.players[i].spriteX, GameCanvas.players[i].spriteY, GameCanvas.players[14].spriteX, GameCanvas.players[14].spriteY);
          GameCanvas.players[i].setRating(value);
          frame = spriteFrame(GameCanvas.players[i].aiState, GameCanvas.players[i].rating);
          GameCanvas.drawFrameAt(GameCanvas.players[i].frames, frame, GameCanvas.graphics, x, y);
          continue;
        }
        
        int value = directionOf(GameCanvas.players[i].spriteX, GameCanvas.players[i].spriteY, GameCanvas.players[14].spriteX, GameCanvas.players[14].spriteY);
        GameCanvas.players[i].setRating(value);
        frame = spriteFrame(GameCanvas.players[i].aiState, GameCanvas.players[i].rating);
        GameCanvas.players[i].drawSprite(frame, x, y, false);
        
        if(i < 0) continue;
        // Each frame of the throw counts up; the ball is sent toward player 14 from the fielder's
        // spot until pendingStop is set.
        ++contactCount;
        
        if(contactCount >= 0 && GameCanvas.passState == 0) {
          if(!pendingStop) {
            rollPressure();
            GameCanvas.players[0].passTo(GameCanvas.players[targetPlayer].spriteX, GameCanvas.players[targetPlayer].spriteY);
            GameCanvas.players[0].update();
          }
          
          // After six frames the fielder's animation resets and it goes idle.
          if(contactCount > 6) {
            GameCanvas.resetFrames(GameCanvas.players[i].frames, frame);
            GameCanvas.advanceFrame(GameCanvas.players[i].frames, frame);
            setPlayerAiState(i, 0);
          }
          
          retarget = false; 
          active = true;
          pendingStop = true;
          inFlight = true;
        } else {
          GameCanvas.isFree = false;
        }
      } else {
        GameCanvas.players[i].drawSprite(frame, x, y, true);
      }
    }
    
    return;
  }

  private void drawSprite(int frame, int x, int y, boolean draw) {
    try {
      GameCanvas.drawFrame(frames, frame, GameCanvas.graphics, x, y, draw);
      return;
    } catch (Exception e) { return; }
  }
  
  /**
   * Picks the fielder nearest the spot; player 14 counts only while pendingStop is set, and ties
   * keep the lower id.
   */
  private static void chooseTarget() {
    int closest = Integer.MAX_VALUE;
    int targetPlayer = -1;
    // The old target is kept so handleTarget can send it back to idle.
    PlayerObject.prevTarget = PlayerObject.targetPlayer;
    
    for(int i = 5; i < GameCanvas.players.length; i++) {
      if(i == 14 && !pendingStop) continue;
      
      int distance = distanceTo(i, spotX, spotY);
      
      if(distance < closest) {
        closest = distance;
        targetPlayer = i;
      }
    }
    
    PlayerObject.targetPlayer = targetPlayer;
    
    // Sets the fielder running and facing the spot.
    if(PlayerObject.targetPlayer >= 5) {
      setPlayerAiState(PlayerObject.targetPlayer, 1);
      
      int value = directionOf(GameCanvas.players[PlayerObject.targetPlayer].spriteX, GameCanvas.players[PlayerObject.targetPlayer].spriteY, spotX, spotY);
      // Direction 0 would select no frame in spriteFrame, so it is raised to 1.
      if(value == 0) ++value;
      
      GameCanvas.players[PlayerObject.targetPlayer].setRating(value);
      retarget = true;
    }
  }
    
  private void runAi() {
    // Decisions in handleTarget come first, then the target's state is acted on.
    if(active) handleTarget();
    if(targetPlayer < 0) return;
    
    switch(GameCanvas.players[targetPlayer].aiState) {
      case 0: return;
      case 1: {
        // The path to the spot is set once per new target.
        if(needsInit) {
          GameCanvas.players[targetPlayer].setDestination(spotX, spotY);
          needsInit = false;
        }
        
        if(playerInField() && targetPlayer != 14) 
          GameCanvas.players[targetPlayer].moveTowards(3);
        else setPlayerAiState(targetPlayer, 0);
        
        // Past here only player 14 runs, to return the ball to the centre after a throw.
        if(targetPlayer != 14 || kickRequested || !throwPending) return;
        
        // directionOf gives 1..8, which the rating takes as it is.
        int rated = directionOf(spriteX, spriteY, centerX, centerY);
        setPlayerRating(targetPlayer, rated);
        
        // Within 5 pixels of the centre column, player 14 ends its run with the catch state.
        if(Math.abs(GameCanvas.players[targetPlayer].spriteX - centerX) <= 5) {
          setPlayerAiState(14, 4);
          throwPending = false;
        }
        
        inFlight = false;
        GameCanvas.isFree = false;
        return;
      }
      case 2: {
        int value = spriteFrame(2, GameCanvas.players[targetPlayer].directionToGoal());
        // A pickup animation that ends with no pass under way ends the chase.
        if(GameCanvas.isFrameEnd(GameCanvas.players[targetPlayer].frames, value) && GameCanvas.passState == 0) active = false;
        return;
      }
      case 3:
        if(GameCanvas.passState != 0) {
          GameCanvas.finishPass();
          return;
        } 
        
        if(cornerShot) {
          active = false;
          return;
        }
        
        return;
      case 4: {
        int zone = zoneOfSelf();
        // Player 14 faces the other way: zone 5 becomes 9, then 1 after the modulo.
        if(targetPlayer == 14) zone += 4;
        int rated = zone % 8;
        setPlayerRating(targetPlayer, rated);
        int value = spriteFrame(4, rating);
        // progress decides whether the catch animation has run.
        int progress = GameCanvas.frameProgress(frames, value);
        int remainder = GameCanvas.frameRemainder(frames, value);
        
        // A kick frame progress above 1 ends the turn. It logs a catch when no contact happened
        // yet, or a run out in mode 1.
        if(progress > 1) {
          requestTurn = true;
          // With no fielder contact and no no ball, the striker is out caught; in run mode 1 after
          // contact, run out.
          if(contactCount == 0 && !noBall) {
            GameCanvas.dismiss(4, GameCanvas.striker);
            GameCanvas.setEvent(7);
            PlayerObject.caughtOut = true;
          } else if(getMode() == 1 && contactCount != 0) {
            GameCanvas.dismiss(3, GameCanvas.striker);
            GameCanvas.setEvent(8);
          }
          
          GameCanvas.advanceFrame(frames, value);
          inFlight = true;
          return;
        } 
        
        // The animation has not started, so nothing happens yet.
        if(progress <= 0 && remainder <= 0) return;
        
        inFlight = false;
        GameCanvas.isFree = false;
        // The turn ends unless a throw is waiting.
        if(!kickRequested) GameCanvas.endTurn = true;
        break;
      }
      case 5: 
        // Starts the throw once: the ball is held and player 14 runs toward the centre.
        if(kickRequested) {
          kickRequested = false;
          GameCanvas.isFree = false;
          inFlight = false;
          active = false;
          needsInit = false;
          setPlayerAiState(14, 1);
          throwPending = true;
        }
        break;
      default: break;
    }
  }

  public PlayerObject(int type, Object[] fr) {
    // Types 6 and above raise an alert and leave objectType -1 and frames null.
    if(type >= 6) {
      GloftCRIK.showAlert("Invalid CObject type declaration");
      return;
    } 
    
    objectType = type;
    frames = fr;
  }
  
  private void passTo(int x, int y) {
    // Marks the ball as moving even when nothing is thrown, which runners read.
    ballMoving = true;
    if(targetPlayer == 14) return;
    
    // The ball object moves to the fielder; setSpriteX also moves ballX.
    setSpriteX(x);
    setSpriteY(y);
    
    // The return heads back along the reverse of the launch angle to a point 2 pixels from the
    // centre, where player 14 is placed.
    int rotatedAngle = (launchAngle + 180) % 360;
    
    int targetX = centerX + scaledCos(rotatedAngle, 2);
    int targetY = centerY + scaledSin(rotatedAngle, 2);
    
    int dx, dy;
    
    // A corner shot aims at 402, 353 instead.
    if(cornerShot) {
      dx = spriteX - 402;
      dy = getBallY() - 353;
    } else {
      dx = spriteX - targetX;
      dy = getBallY() - targetY;
    }
    
    GameCanvas.players[14].setSpriteX(targetX);
    GameCanvas.players[14].setSpriteY(targetY);
    
    // Flight frames grow slowly with distance: 90 pixels gives isqrt(100 * 10) = 31.
    int flightFrames = isqrt((isqrt(dx * dx + dy * dy) + 10) * 10);
    
    preferredShot = false;
    movePending = true;
    passAim = true;
    
    passTargetX = GameCanvas.players[14].spriteX;
    passTargetY = GameCanvas.players[14].spriteY;
    
    GameCanvas.setControl(GameCanvas.players[0], true);
    
    if(cornerShot) {
      goalX = 402;
      goalY = 353;
    } else {
      goalX = targetX;
      goalY = targetY;
    }
    
    crossing = true;
    // fastShot makes landingPoint keep the goal set above, so startFlight flies straight to it.
    fastShot = true;
    startFlight(10, rotatedAngle, 15, flightFrames);
    inFlight = true;
    
    return;
  }
  
  private void moveTowards(int stepCount) {
    // Advances up to stepCount track steps along the current leg.
    stepsToTake = stepCount;

    int mid = steps >> 1; 
    // A fielder outside the field stops and goes idle.
    if(objectType == 1 && !isInField(spriteX, spriteY)) {
      active = false;
      PlayerObject.setPlayerAiState(slot, 0);
      return;
    }
    
    if(spriteX != goalX || spriteY != goalY) {
      for(int i = 0; i < stepsToTake; i++) { 
        trackX += stepX; 
        trackY += stepY; 
        
        // The ball's height rises by velA, shrinking by decelA, for the first half, then falls
        // growing by decelB.
        if(objectType == 0 && inFlight) {
          if(!noLift && !shotAdjust) {
            if(step < mid) {
              heightVel += velA; 
              velA -= decelA; 
            } else { 
              heightVel -= velA; 
              velA += decelB;
            }
          } else if(step < 1) {
            // Flat or curved shots collapse the rise into the first step, then fall at half rate.
            heightVel = 0;
            heightVel += mid * velA >> 1; 
            velA -= mid * decelA; 
            step *= mid; 
          } else {
            heightVel -= velA >> 1; 
            velA += decelB >> 1; 
          }
        }
        
        // Stops at the last step so the leg ends exactly at steps - 1.
        if(step >= steps - 1) break;
        else ++step;
      }
    } else if(objectType == 0) {
      // A ball already at its goal jumps to the last step so updateFlight ends the leg.
      step = steps - 1;
    } else if(objectType == 1) {
      // A fielder at its spot re-targets while idle or running, then heads for the pass point or
      // the spot.
      int targetState;
      if((targetState = GameCanvas.players[targetPlayer].aiState) == 1 || targetState == 0) chooseTarget();
      
      if(passAim) setDestination(passTargetX, passTargetY); 
      else setDestination(spotX, spotY);
    }

    if(objectType == 0) {
      // Curve the ball sideways, reversing the drift after the first half of the flight
      if(shotAdjust) {
        // The first part of the curve moves the drift one way, then the rest moves it back; outer
        // directions change every 3 steps, inner ones every 5.
        if(shiftCounter < steps / (stepsToTake << 1)) {
          ++shiftCounter;
          if(angleStep != 0 && angleStep != 4) {
            if((angleStep == 1 || angleStep == 3) && shiftCounter % 5 == 0) {
              if(angleStep == 1) ++lateralShift;
              else --lateralShift;
            }
          } else if(shiftCounter % 3 == 0) {
            if(angleStep == 0) ++lateralShift;
            else --lateralShift;
          }
        } else {
          ++shiftCounter;
          if(angleStep != 0 && angleStep != 4) {
            if((angleStep == 1 || angleStep == 3) && shiftCounter % 5 == 0) {
              if(angleStep == 1) --lateralShift;
              else ++lateralShift;
            }
          } else if(shiftCounter % 3 == 0) {
            if(angleStep == 0) --lateralShift;
            else ++lateralShift;
          }
        }
      }
      
      // 18.14 offsets become pixels by shifting right 14.
      ballX = startX + (trackX >> 14) + lateralShift;
      ballY = startY + (trackY >> 14);
    } 
    
    spriteX = startX + (trackX >> 14) + lateralShift;
    // Height adds to the base and is clamped at 0, then lifts the sprite above the ground point.
    height = (heightVel >> 14) + baseHeight;
    if(height < 0) height = 0;
    spriteY = startY + (trackY >> 14) - height;
    
    // The first move of a served ball marks it delivered.
    if(lobFlag && !delivered) delivered = true;
    
    // Fires once per serve: a ball high on screen while the pointer sits in the box 53..77 by
    // 55..63 calls a no ball.
    if(ballY <= 39 && !noBall && !wideCalled && !zoneTriggered && 
        GameCanvas.pointerX >= 53 && GameCanvas.pointerX <= 77 && 
        GameCanvas.pointerY >= 55 && GameCanvas.pointerY <= 63) {
      zoneTriggered = true;
      noBall = true;
      GameCanvas.setEvent(5);
      GameCanvas.setFlag(1, 1);
    }
    
    int state;
    // A fielder re-targets once the ball has arrived while it is idle or running.
    if(objectType == 1 && arrived && ((state = GameCanvas.players[targetPlayer].aiState) == 1 || state == 0)) {
      chooseTarget();
    }
    
    return;
  }

  /**
   * Starts a straight leg from the current sprite position with no height.
   */
  public final void setDestination(int x, int y) {
    startX = spriteX;
    trackX = spriteX;
    startY = spriteY;
    trackY = spriteY;
    goalX = x;
    goalY = y;
    step = 0;
    setTrajectory(spriteX, goalX, spriteY, goalY, 0, 0, 0);
    
    return;
  }

  // Sets up 18.14 fixed-point per-step deltas along the dominant axis
  private void setTrajectory(int startX, int goalX, int startY, int goalY, int height, int peak, int zGoal) {
    // The end height and peak are mirrored around the given values: apex is 2 * peak - height and
    // endZ is 2 * zGoal - height.
    int endZ = 2 * zGoal - height;
    int apex = peak + (peak - height);
    // Parameters shadow the fields, so nothing here writes startX or goalX.
    int dx = Math.abs(goalX - startX);
    int dy = Math.abs(goalY - startY);
    int rise = Math.abs(apex - height);
    int fall = Math.abs(apex - endZ);
    int dz = rise + fall;
    // The longest of the x, y and height spans sets the step count, and each step moves one pixel,
    // 1 << 14, along it.
    if(dx >= dy && dx >= dz && dx > 2) {
      steps = dx;
      stepX = (dx << 14) / dx;
      stepY = (dy << 14) / dx;
      // Example: start 0, 0 to 40, 10 with height 0 and peak 10 gives rise 20, fall 20 and dz 40;
      // x leads with 40 steps, stepY 4096, velA (20 << 14) / 20 = 16384, and decelA 2 * 16384 / 40
      // = 819.
      velA = (rise << 14) / (dx >> 1);
      velB = (fall << 14) / (dx >> 1);
    } else if(dy >= dx && dy >= dz && dy > 2) {
      steps = dy;
      stepX = (dx << 14) / dy;
      stepY = (dy << 14) / dy;
      velA = (rise << 14) / (dy >> 1);
      velB = (fall << 14) / (dy >> 1);
    } else if(dz >= dx && dz >= dy && dz > 2) {
      steps = dz;
      stepX = (dx << 14) / dz;
      stepY = (dy << 14) / dz;
      velA = (rise << 14) / (dz >> 1);
      velB = (fall << 14) / (dz >> 1);
    } else if(dx <= 2 && dx >= 0 && dy <= 2 && dy >= 0 && dz <= 2 && dz >= 0) {
      steps = 0; stepX = 0; stepY = 0; velA = 0; velB = 0;
    }
    
    // A leg of 2 pixels or less becomes a single step with no movement.
    if(steps <= 0) steps = 1;
    // decelA spends twice velA over the leg, so the rise velocity reaches zero by the middle.
    decelA = 2 * velA / steps;
    decelB = 2 * velB / steps;
    // The deltas were computed from absolute spans, so the direction is restored here.
    if(goalX < startX) stepX = -stepX; 
    if(goalY < startY) stepY = -stepY;
    // A bouncing leg with one-pixel spans counts as arrived.
    if(dx < 2 && dx > 0 && dy < 2 && dy > 0 && dz < 2 && dz > 0 && bouncing) arrived = true;
  }

  private void setHeight(int line) {
    heightVel = line + baseHeight;
    // The height line in pixels becomes the 18.14 accumulator.
    heightVel <<= 14;
  }

  public static int getBallX() {
    return ballX; 
  }
  
  public static int getBallY() {
    return ballY; 
  }

  /**
   * Moving the ball resets its leg origin and track offset.
   */
  public final void setBallX(int x) { 
    ballX = x;
    startX = x;
    trackX = 0; 
  }

  public final void setBallY(int y) { 
    ballY = y; 
    startY = y; 
    trackY = 0; 
  }

  public final void setSpriteX(int x) { 
    spriteX = x; 
    // For the ball object the shared ball position moves too; height resets to the leg base.
    if(objectType == 0) ballX = x;
    
    startX = x;
    height = baseHeight; 
  }

  public final void setSpriteY(int y) { 
    spriteY = y;
    startY = y;
    if(objectType == 0) ballY = y;
  }

  /**
   * Power of the last flight leg.
   */
  public static final int getLaunchPower() { 
    return launchPower; 
  }
}
