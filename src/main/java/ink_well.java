/*
 * Animates several ink creatures, each a chain of bezier segments with hair-like tendrils, as a
 * Processing sketch with text overlays for a timed performance. Each frame, draw() paints the
 * background, asks every Body to advance the window of its length that is visible, eases a shared
 * camera toward the span of the bodies' visible endpoints, and then draws the bodies in a row. A
 * Body moves that window by alternately sending its start and end to random targets through
 * time-based Ramps. At random moments it rests: both ends converge to a midpoint, and a Rune
 * glyph, drawn once into an offscreen buffer, grows and spins there. The spacebar sets the global
 * kActive flag and start time, and once kPieceTimeInSeconds has passed the background and segment
 * colours fade toward dark through bgFade.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;

//
// ink well
//
// GUI guide:
//
// spacebar begins the act / shifts from instructions to performance mode
// key:'s' takes a screenshot
// key:'i' toggles instruction mode
//

public class ink_well extends PApplet {

/**
 * Brightness multiplier in [0, 1] for the background and the segment colours. It starts at 1,
 * falls only after the piece time has run out, and also blends the two corner tints.
 */
float bgFade = 1.0f;

PImage textureImage;
PImage vignetteImage;

PFont titleFont;

// scene

int kBodyCount = 4;
/**
 * Horizontal distance in world units between neighbouring bodies, also used by updateCamera to fit
 * the row's width; may be overwritten by the "creatureSpacing" preference.
 */
float kBodySpacing = 250.0f;
int kSegmentCount = 50;
/**
 * Seconds after the spacebar before the fade begins; the "duration" preference replaces it with a
 * parsed integer.
 */
float kPieceTimeInSeconds = 60.0f;
float kSegmentMinimumLength = 20.0f;
float kSegmentMaximumLength = 60.0f;
float kMaxRandomWalkWidth = 100.0f;
/**
 * A tendril closer than this many units to the visible start (or end, below) of its body is shrunk
 * linearly, reaching zero at the very edge.
 */
float kBodyTendrilStartFadeLength = 300.0f;
float kBodyTendrilEndFadeLength = 300.0f;
float kMinimumTendrilCountPerSegment = 0.0f;
/**
 * Serves both as the exclusive upper bound when Body picks tendril counts and as the divisor in
 * Segment that shortens tendrils on crowded segments.
 */
float kMaximumTendrilCountPerSegment = 20.0f;
float kMinimumTendrilLength = 50.0f;
float kMaximumTendrilLength = 350.0f;
float kSegmentStrokeWeight = 4.0f;
float kTendrilStrokeWeight = 2.0f;
/**
 * Multiplies each movement ramp duration, so a move takes (2000..2500) * 4 = 8000..10000 ms.
 */
float kSpeedMultiplier = 4.0f;
/**
 * Upper bound on the camera scale, so a short visible span never zooms in further than this.
 */
float kMaximumCameraZoom = 0.525f;

// rotate 90 degrees


boolean kRotate90 = true;

/**
 * Each Body constructor overwrites these, so after setup they hold the values from the last body
 * built.
 */
PVector bodyStartAnchorPoint;
PVector bodyEndAnchorPoint;

/**
 * Camera state: the world y that is kept at screen centre and the current zoom. updateCamera eases
 * both each frame and drawBodies reads them.
 */
float kCameraEasedY;
float kCameraEasedScale;

/**
 * Milliseconds over which both ends of a body converge to the rest midpoint.
 */
float kRestRampTime = 900.0f;

/**
 * Set by the spacebar. Pressing it again restarts the fade timer, and nothing in the sketch clears
 * kActive.
 */
float kActiveStartTime;
boolean kActive;

/**
 * Toggled by 'i'. While the piece is not active it replaces the bodies with the instruction text.
 */
boolean kShowInstructions;

String kInstructionsString = 
  "i. each player follows one ink creature\n" +
    "ii. when circle rune is showing, players must rest\n" +
    "iii. lines without tendrils are a single pitch\n" +
    "iv. tendrils are accents, timbre articulations, and wildly variable pitch\n" +
    "v. dynamics should never go above piano";

// colors

int kSegmentColor = color(50, 48, 30);
int kBGColor = color(215, 215, 175);
/**
 * Assigned in setup after colorMode(HSB), then blended per channel in drawBackground as the fade
 * progresses.
 */
int kCornerTintLight;
int kCornerTintDark;

/**
 * Indexed modulo its length in setup, so any kBodyCount reuses these entries in turn.
 */
int[] kBodyColorsHSB = {
  color(147.33334f, 2.55f, 114.75f), 
  color(29.75f, 25.5f, 165.75f), 
  color(170.0f, 0.0f, 209.09999f), 
  color(38.958332f, 56.1f, 163.2f), 
  color(34.708332f, 109.65f, 165.75f)
};

Body[] bodies;

/**
 * Time-based interpolator built on millis(). It moves from a start to an end value over a duration
 * in ms, shaped by mode, and can carry a parallel array of values as well. Callers must call
 * update() each frame; value only changes inside update() and setValue().
 */
class Ramp
{
  float value;
  RampMode mode;
  /**
   * Exponent applied to (1 - n) before the cosine in the S-curve mode; 1 gives a plain cosine
   * ease, larger values finish sooner.
   */
  float sCurvePower;
  float[] valueArray;
  private float start;
  private float end;
  private float[] startArray;
  private float[] endArray;
  private float startTime;
  private float duration;
  private boolean running;

  /**
   * Raw elapsed fraction with no easing and no clamp, so it can exceed 1. Example: duration 8000
   * with 6400 ms elapsed gives 0.8. A zero duration reports 1.
   */
  public float percentageComplete()
  {
    if (duration == 0.0f)
    { 
      return 1.0f;
    }

    return (millis() - startTime) / duration;
  }

  Ramp()
  {
    this.value = 0.0f;
    this.mode = RampMode.RAMP_MODE_LINEAR;
    this.sCurvePower = 1.0f;
    this.start = 0.0f;
    this.end = 0.0f;
    this.duration = 0.0f;
    this.startTime = 0.0f;
    this.running = false;
  }

  /**
   * Starts from the last computed value rather than the old start, so a ramp redirected mid-flight
   * continues from where it is. A duration of 0 jumps straight to v.
   */
  public void rampToValueOverDuration(float v, float d)
  {
    if (d == 0.0f)
    {
      this.setValue(v);
    } else
    {
      this.start = this.value;
      this.end = v;
      this.duration = d;
      this.start();
    }
  }

  // set the very next value and then immediately stop
  // set start and end values for normalized phasing
  public void setValue(float v)
  {
    this.start = v;
    this.end = v;
    this.value = v;

    // A zero duration makes isFinished() true at once and normalizedPhase() return 1, so the next
    // update() returns v.
    this.duration = 0.0f;
    this.start();
  }

  /**
   * Copies v into the start, end and current arrays so they share nothing with the caller; the
   * scalar value is left untouched.
   */
  public void setValues(float[] v)
  {
    this.startArray = new float[v.length];
    for (int i = 0; i < v.length; ++i)
    {
      this.startArray[i] = v[i];
    }

    this.endArray = new float[v.length];
    for (int i = 0; i < v.length; ++i)
    {
      this.endArray[i] = v[i];
    }

    this.valueArray = new float[v.length];
    for (int i = 0; i < v.length; ++i)
    {
      this.valueArray[i] = v[i];
    }

    this.duration = 0.0f;
    this.start();
  }

  public void rampToValuesOverDuration(float[] v, float d)
  {
    if (d == 0.0f)
    {
      this.setValues(v);
    } else
    {
      // Each element starts from the matching current array value, or 0 where the old array was
      // absent or shorter. Example: old [3] ramped to [5, 7] starts from [3, 0].
      this.startArray = new float[v.length];
      for (int i = 0; i < v.length; ++i)
      {
        if (valueArray != null && valueArray.length > i)
        {
          this.startArray[i] = this.valueArray[i];
        } else
        {
          this.startArray[i] = 0.0f;
        }
      }

      this.endArray = new float[v.length];
      for (int i = 0; i < v.length; ++i)
      {
        this.endArray[i] = v[i];
      }

      this.valueArray = new float[v.length];
      for (int i = 0; i < v.length; ++i)
      {
        this.valueArray[i] = this.startArray[i];
      }

      this.duration = d;
      this.start();
    }
  }

  /**
   * Restarts the clock from now; every ramp* and set* method ends here.
   */
  public void start()
  {
    this.startTime = millis();
    this.running = true;
  }

  public void stop()
  {
    this.running = false;
  }  

  /**
   * Once time is up the scalar snaps to end, so an eased ramp always lands exactly on its target.
   */
  public float update()
  {
    if (this.isFinished())
    {
      this.running = false;
      this.value = this.end;
      return this.end;
    }

    // Reached only when stop() was called before time ran out; the ramp then restarts its clock
    // and runs its whole duration again.
    if (!this.running)
    {
      this.start();
    }

    // calculate current phase
    this.value = (this.end - this.start) * this.normalizedPhase() + this.start;
    if (this.valueArray != null && this.valueArray.length != 0)
    {
      for (int i = 0; i < this.valueArray.length; ++i)
      {
        // Every element uses the same eased phase as the scalar, so all values arrive together.
        this.valueArray[i] = (this.endArray[i] - this.startArray[i]) * this.normalizedPhase() + this.startArray[i];
      }
    }

    return this.value;
  }

  /**
   * Elapsed fraction shaped by mode, then clamped to [0, 1]. Example for ease-out at n = 0.5: 1 -
   * 0.25 = 0.75. For the S curve with power 6 at n = 0.5: dn = 1 - 0.015625 = 0.984, and 0.5 -
   * cos(0.984π) * 0.5 ≈ 0.999, so the move is nearly complete halfway through.
   */
  public float normalizedPhase()
  {
    if (this.duration == 0.0f)
    {
      return 1.0f;
    }
    float n = (millis() - this.startTime) / this.duration;
    switch (this.mode)
    {
      case RAMP_MODE_LINEAR:
        break;
      case RAMP_MODE_EASE_IN:
        n = n * n;
        break;
      case RAMP_MODE_EASE_OUT:
        n = 1.0f - (1.0f - n) * (1.0f - n);
        break;
      case RAMP_MODE_S_CURVE:
        {
          float dn = 1.0f - pow((1.0f - n), this.sCurvePower);
          n = 0.5f - cos(dn * PI) * 0.5f;
        }
        break;
    }
    if (n > 1.0f)
    {
      n = 1.0f;
    }
    if (n < 0.0f)
    {
      n = 0.0f;
    }
    return n;
  }

  public boolean isRunning()
  {
    return this.running;
  }

  public boolean isFinished()
  {
    // Inclusive test, so a zero-duration ramp counts as finished in the same millisecond it
    // started.
    if (millis() >= (this.startTime + this.duration))
    {
      return true;
    }
    return false;
  }

  public int intValue()
  {
    // Cast truncates toward zero, so -0.7 becomes 0.
    return (int)(value);
  }

  public float startValue()
  {
    return this.start;
  }

  public float endValue()
  {
    return this.end;
  }

  public void randomizeMode()
  {
    // random(4) returns a value in [0, 4), so the cast picks 0 through 3 with equal chance.
    int i = (int)random(4);

    switch (i)
    {
    case 0:
      this.mode = RampMode.RAMP_MODE_LINEAR;
      break;
    case 1:
      this.mode = RampMode.RAMP_MODE_EASE_IN;
      break;
    case 2:
      this.mode = RampMode.RAMP_MODE_EASE_OUT;
      break;
    case 3:
      this.mode = RampMode.RAMP_MODE_S_CURVE;
      break;
    }
  }
}

/**
 * Shapes that normalizedPhase applies to the elapsed fraction.
 */
enum RampMode
{
  RAMP_MODE_LINEAR, 
    RAMP_MODE_EASE_IN, 
    RAMP_MODE_EASE_OUT, 
    RAMP_MODE_S_CURVE   // curve shape is based on speed
}

/**
 * Which side of the segment a tendril grows on; drawSegment maps it to +1 or -1 to mirror the
 * curve.
 */
enum Side
{
  LEFTSIDE, 
    RIGHTSIDE
}

/**
 * Order matters here. Preferences must load before bodies are created because kBodyCount sizes the
 * array, and HSB mode must be set before the tints and body colours are built.
 */
public void setup()
{

  noCursor();

  frameRate(60);

  colorMode(HSB);


  // ======== scene settings


  // preferences

  loadPreferences();

  kCornerTintLight = color(20, 255, 80);
  kCornerTintDark = color(190, 115, 80);

  // The font and both images are loaded by file name from the sketch's data folder.
  titleFont = createFont("Economica-Regular-OTF.otf", 40);
  textFont(titleFont);

  vignetteImage = loadImage("clouds-no-vignette.png");
  textureImage = loadImage("ink-bg-texture-sand-white.png");

  // body setup

  bodies = new Body[kBodyCount];
  for (int i = 0; i < bodies.length; ++i)
  {
    int bodyColor = color(red(kBodyColorsHSB[i % kBodyColorsHSB.length]), green(kBodyColorsHSB[i % kBodyColorsHSB.length]), blue(kBodyColorsHSB[i % kBodyColorsHSB.length]));
    // Each Body builds its random geometry, tendrils and rune immediately, so the creatures differ
    // on every run.
    bodies[i] = new Body(kSegmentCount, bodyColor);
  }

  // Initial zoom; updateCamera eases away from this value toward its target.
  kCameraEasedScale = 0.25f;
}

public void draw()
{
  // updateBodies runs before updateCamera so the camera uses this frame's endpoints, and the
  // background is drawn first so the bodies paint over it.
  drawBackground();
  updateBodies();
  updateCamera();
  drawBodies();
}

public void drawBackground()
{
  // The fade begins only once the piece is active and its duration has elapsed. The colour is
  // built before bgFade is reduced, so each frame uses the previous frame's factor.
  if (millis() - kActiveStartTime > kPieceTimeInSeconds * 1000.0f && kActive)
  {
    int c = color(hue(kBGColor), saturation(kBGColor), brightness(kBGColor) * bgFade);

    // Subtracts 1/20 of a frame's share of a second. At 60 fps that is 1/1200 per frame, so the
    // fade from 1 to 0 takes about 20 seconds.
    bgFade -= (1.0f / frameRate) / 20.0f; 
    bgFade = max(0.0f, bgFade);    

    background(c);

    for (int i = 0; i < bodies.length; ++i)
    {
      // Segments scale from their original colour, so repeating this every frame does not
      // compound.
      bodies[i].scaleSegmentColorBrightness(bgFade);
    }
  } else
  {
    background(kBGColor);
  }

  // Full-window quad textured with the vignette image and tinted, laid over the flat background
  // colour.
  beginShape();

  noStroke();
  texture(vignetteImage);

  if (bgFade < 1.0f)
  {

    // Switches to RGB so red(), green(), blue() and tint() work on RGB channels, then restores
    // HSB. bgFade 1 gives the light tint and 0 the dark one; 0.5 averages each channel.
    colorMode(RGB);
    float r = red(kCornerTintLight) * bgFade + red(kCornerTintDark) * (1.0f - bgFade);
    float g = green(kCornerTintLight) * bgFade + green(kCornerTintDark) * (1.0f - bgFade);
    float b = blue(kCornerTintLight) * bgFade + blue(kCornerTintDark) * (1.0f - bgFade);

    tint(r, g, b);
    colorMode(HSB);
  } else
  {
    tint(kCornerTintLight);
  }

  textureWrap(REPEAT);
  // Normalised texture coordinates, so the image is stretched exactly once across the window.
  textureMode(NORMAL);
  vertex(0, 0, 0, 0);
  vertex(width, 0, 1.0f, 0);
  vertex(width, height, 1.0f, 1.0f);
  vertex(0, height, 0, 1.0f);

  endShape();

  // Clears the tint so later images are drawn untinted.
  noTint();
}

public void updateBodies()
{
  for (int i = 0; i < bodies.length; ++i)
  {
    bodies[i].update();
  }
}

/**
 * Finds the vertical extent of all visible bodies, using the lowest start y and the highest end y,
 * since the random walk grows y along each body. It then eases zoom and centre toward fitting that
 * extent.
 */
public void updateCamera()
{

  float maxY = -1.0f;
  float minY = Float.MAX_VALUE;

  for (int i = 0; i < bodies.length; ++i)
  {
    Body b = bodies[i];
    if (b.bodyStartPoint != null) { 
      if (b.bodyStartPoint.y < minY)
      {
        minY = b.bodyStartPoint.y;
      }
    }
    if (b.bodyEndPoint != null) { 
      if (b.bodyEndPoint.y > maxY)
      {
        maxY = b.bodyEndPoint.y;
      }
    }
  }

  // scale

  // check for x range too, so that we don't scale too much for longer pieces

  float heightScale = abs(height / (maxY - minY));
  // Fits the whole row with some slack (factor 1.6). Example: width 1920, spacing 250, 4 bodies
  // gives 1920 / 1000 * 1.6 = 3.07, so the height fit or the 0.525 cap usually decides.
  float widthScale = abs(width / (kBodySpacing * kBodyCount)) * 1.6f;

  float targetScale = min(heightScale, widthScale);
  targetScale = min(targetScale, kMaximumCameraZoom);

  float dScale = targetScale - kCameraEasedScale;
  // Zooming out eases at 3% of the gap per frame and zooming in at 1%, so the view widens faster
  // than it narrows.
  float ease = targetScale < kCameraEasedScale ? 0.03f : 0.01f;
  kCameraEasedScale += dScale * ease;

  float targetY = (maxY + minY) / 2.0f;

  float dy = targetY - kCameraEasedY;
  // For the first 20 frames the centre jumps straight to its target so the view starts on the
  // bodies.
  if (frameCount < 20)
  {
    kCameraEasedY += dy;
  } else
  {
    kCameraEasedY += dy * 0.01f;
  }
}

public void drawBodies()
{

  // Moves the origin to screen centre and offsets by the eased camera y in screen units. With
  // kRotate90 the world y axis ends up along screen x, so world y equal to kCameraEasedY lands at
  // the centre in both modes.
  pushMatrix();

  if (kRotate90)
  {

    translate(width / 2 - kCameraEasedY * kCameraEasedScale, height / 2);
    rotate(HALF_PI);
  } else
  {
    translate(width / 2, height / 2 + kCameraEasedY * kCameraEasedScale);
  }


  // The negative y scale flips world y to point up the screen (or across it when rotated).
  scale(kCameraEasedScale, -kCameraEasedScale);

  // tiling texture

  beginShape();

  noStroke();
  texture(textureImage);
  // Very faint tint (alpha 15) so the sand texture only lightly marks the background.
  tint(20, 255, 80, 15);

  textureWrap(REPEAT);
  textureMode(NORMAL);

  pushMatrix();
  // Texture quad spans 2.5 window sizes each way around the world origin and follows the camera
  // zoom and offset.
  rotate(HALF_PI);
  float sc = 2.5f;
  vertex(-width * sc, -height * sc, 0, 0);
  vertex(-width * sc, height * sc, 1.0f, 0);
  vertex(width * sc, height * sc, 1.0f, 1.0f);
  vertex(width * sc, -height * sc, 0, 1.0f);
  endShape();
  popMatrix();

  noTint();

  // top down

  if (!kShowInstructions || kActive)
  {
    for (int i = 0; i < bodies.length; ++i)
    {
      Body b = bodies[i];

      // Shifts the row so it is centred on the origin. Example with 4 bodies and spacing 250: 125
      // + (3 / 2) * 250 = 375, placing bodies at -375, -125, 125, 375. With 3 bodies the offset is
      // 250, giving -250, 0, 250.
      float offset = (kBodyCount % 2 == 0) ? 
        kBodySpacing / 2.0f + ((kBodyCount - 1) / 2) * kBodySpacing : 
        ((kBodyCount - 1) / 2) * kBodySpacing;

      pushMatrix();
      {
        translate(i * kBodySpacing - offset, 0.0f);
        // A null graphics argument makes the body draw on the main canvas with the current
        // transform.
        b.drawBody(null);
      }
      popMatrix();
    }
  }

  if (!kActive)
  {
    // title
    textSize(40);
    textAlign(CENTER);

    noStroke();

    int c = color(hue(kBGColor), saturation(kBGColor), brightness(kBGColor) * 0.75f);
    fill(c);

    pushMatrix();
    // Rotating by PI and scaling x by -1 undoes the camera's y flip, so the text is not mirrored;
    // it still follows the camera zoom and the quarter turn.
    rotate(PI);
    translate(0, height / 2.0f);
    scale(-1.0f, 1.0f);

    text("press spacebar to begin\npress 'i' for instructions", 0, 0);
    popMatrix();
  }

  // instructions
  if (!kActive && kShowInstructions)
  {
    textSize(40);
    textAlign(CENTER);

    noStroke();

    int c = color(hue(kBGColor), saturation(kBGColor), brightness(kBGColor) * 0.65f);
    fill(c);

    pushMatrix();
    rotate(PI);
    scale(-1.0f, 1.0f);

    text(kInstructionsString, 0, 0);
    popMatrix();
  }

  popMatrix();
}


public void keyPressed() {
  // Key code 32 is the spacebar.
  if (keyCode == 32) {
    kActive = true;
    kActiveStartTime = millis();
  }
  if (key == 's') {
    // Date and time fields are joined without padding or separators, so file names from different
    // moments can collide.
    saveFrame("screenshots/ink-well-screenshot-" +year()+month()+day()+ hour()+ minute()+ second()+ ".png");
  }

  if (key == 'i')
  {
    kShowInstructions = !kShowInstructions;
  }
}

/**
 * Reads key=value lines from the data folder. Only four keys are recognised and any other line is
 * ignored. It must run before the bodies are built.
 */
public void loadPreferences()
{
  String preferences[] = loadStrings("ink_well_preferences.txt");

  for (int i = 0; i < preferences.length; i++)
  {
    String[] keyValue = split(preferences[i], '=');
    if (keyValue[0].equals("creatureCount")) kBodyCount = Integer.parseInt(keyValue[1]);
    if (keyValue[0].equals("creatureSpacing")) kBodySpacing = Float.parseFloat(keyValue[1]);
    if (keyValue[0].equals("duration")) kPieceTimeInSeconds = Integer.parseInt(keyValue[1]);
    if (keyValue[0].equals("screenRotate")) kRotate90 = Boolean.parseBoolean(keyValue[1]);
  }
}

// bezier helpers, points are ordered anchor, cp0, cp1, end

public void bezierTentacleWithPoints(float[] points, float thickness, PGraphics pg)
{
  pg.beginShape();
  pg.beginShape();
  // Traces out along the curve, then back with the control points swapped to an end offset by
  // thickness, outlining a thin closed shape.
  pg.vertex(points[0], points[1]);
  pg.bezierVertex(points[2], points[3], points[4], points[5], points[6], points[7]);
  pg.bezierVertex(points[4], points[5], points[2], points[3], points[0], points[1] + thickness);
  pg.endShape();
}

public void bezierWithPoints(float[] points)
{
  // The array holds x,y pairs in the order anchor, control 0, control 1, end.
  bezier(points[0], points[1], points[2], points[3], points[4], points[5], points[6], points[7]);
}

public void bezierWithPoints(float[] points, PGraphics pg)
{
  pg.bezier(points[0], points[1], points[2], points[3], points[4], points[5], points[6], points[7]);
}

public float[] reverseBezierPoints(float[] points)
{
  // Swaps the point pairs so the same curve is traced from end to anchor.
  float[] r = new float[points.length];
  r[0] = points[6];
  r[1] = points[7];
  r[2] = points[4];
  r[3] = points[5];
  r[4] = points[2];
  r[5] = points[3];
  r[6] = points[0];
  r[7] = points[1];
  return r;
}

// de Casteljau split, returns the part of the curve from 0 to t
public float[] splitBezier(float[] points, float t)
{
  if (t == 1.0f)
  {
    // Returns the same array, not a copy.
    return points;
  }

  float x1 = points[0];
  float y1 = points[1];
  float x2 = points[2];
  float y2 = points[3];
  float x3 = points[4];
  float y3 = points[5];
  float x4 = points[6];
  float y4 = points[7];

  // Worked example: points (0,0), (10,0), (20,0), (30,0) at t = 0.5 give x12 = 5, x23 = 15, x34 =
  // 25, then x123 = 10, x234 = 20 and x1234 = 15, so the result is 0, 5, 10, 15, the first half of
  // the line.
  float x12 = (x2 - x1) * t + x1;
  float y12 = (y2 - y1) * t + y1;

  float x23 = (x3 - x2) * t + x2;
  float y23 = (y3 - y2) * t + y2;

  float x34 = (x4 - x3) * t + x3;
  float y34 = (y4 - y3) * t + y3;

  float x123 = (x23 - x12) * t + x12;
  float y123 = (y23 - y12) * t + y12;

  float x234 = (x34 - x23) * t + x23;
  float y234 = (y34 - y23) * t + y23;

  float x1234 = (x234 - x123) * t + x123;
  float y1234 = (y234 - y123) * t + y123;

  float[] r = { 
    x1, y1, x12, y12, x123, y123, x1234, y1234
  };
  return r;
}

// returns the part of the curve from t0 to t1, reversed
public float[] splitBezier(float[] points, float t0, float t1)
{
  if (t0 > t1)
  {
    // An inverted range returns eight zeros, a curve collapsed onto the origin.
    return new float[8];
  }

  // Keeps the piece from 0 to t1, reverses it so t1 becomes its start, then keeps the fraction
  // that reaches back to t0. Example: t0 = 0.25, t1 = 0.75 gives t = 0.5 / 0.75 ≈ 0.667, and the
  // result runs from t1 back to t0.
  float[] r = splitBezier(points, t1);
  float[] rev = reverseBezierPoints(r);
  float t = (t1 - t0) / t1;
  r = splitBezier(rev, t);
  return r;
}






/**
 * One creature: segments laid end to end along a random walk. Only the stretch between startPos
 * and endPos, measured in length units from the first anchor, is drawn. Two ramps move those ends,
 * each in turn, and resting pulls both to their midpoint and shows the rune.
 */
class Body
{
  float segmentCount;
  ArrayList<Segment> segments;
  float totalLength;

  /**
   * Visible span along the body in length units. startPos stays at or below endPos by the way
   * targets are chosen.
   */
  float startPos;
  float endPos;

  /**
   * millis() when resting last ended; update waits 700 ms from it before moving.
   */
  int waitTimer;

  float _cameraEasedY;
  float _cameraEasedScale;

  /**
   * Visible end positions in body-local coordinates, read by updateCamera to frame the view.
   */
  PVector bodyStartPoint;
  PVector bodyEndPoint;

  // body movement/rest

  private Ramp startPosRamp;
  private Ramp endPosRamp;

  /**
   * Chooses which end gets the next target; it alternates and is reset to false when a rest
   * begins.
   */
  private boolean startEndFlip;

  private Rune restRune;
  private PVector restPoint;
  private boolean resting;
  private boolean waitingForRuneToHide;

  private int firstSegmentIndex;
  private int lastSegmentIndex;


  private int bodyColor;

  private float totalBodyLength = 0.0f;

  /**
   * Pending ramp requests: x is the target and y the duration, with y == -1 meaning nothing
   * pending.
   */
  private PVector startRampValueDuration;
  private PVector endRampValueDuration;

  Body(int sCount, int _color)
  {
    this.startEndFlip = false;

    this.segmentCount = sCount;
    this.endPosRamp = new Ramp();
    this.endPosRamp.sCurvePower = 6;

    this.startPosRamp = new Ramp();
    this.startPosRamp.sCurvePower = 6;

    this.bodyColor = _color;

    this.totalLength = 0.0f;

    this.segments = new ArrayList<Segment>();

    // tendril count distribution

    int[] tendrilCount = new int[sCount];

    float randomPhase = random(TWO_PI);
    float freq = random(1.5f, 2.5f);
    // Tendril counts follow |sin| along the body with random phase and frequency, squared and
    // scaled by 5..20, then truncated. Example: norm 0.5 with factor 10 gives 0.25 * 10 = 2.5, so
    // 2 tendrils. Troughs get 0.
    for (int i = 0; i < tendrilCount.length; ++i)
    {
      float norm = (float)i / tendrilCount.length;
      norm = abs(sin(norm * TWO_PI * freq + randomPhase));
      tendrilCount[i] = (int)(norm * norm * random(5.0f, kMaximumTendrilCountPerSegment));
    }

    PVector origin = new PVector(0, 0);
    PVector lastPoint = origin;

    bodyStartAnchorPoint = origin;

    for (int i = 0; i < segmentCount; ++i)
    {
      // The walk step jitters x by up to ±100, clamped to half the window width, and always
      // advances y by 50. The target point only sets the segment's heading; the next segment
      // starts at this one's end, len units along that heading.
      float x = lastPoint.x + random(-kMaxRandomWalkWidth, kMaxRandomWalkWidth);    
      x = max(min(x, width / 2.0f), -width / 2.0f);
      float y = lastPoint.y + 50;    
      // The length falls in [20, 60).
      float l = random(kSegmentMaximumLength - kSegmentMinimumLength) + kSegmentMinimumLength;
      PVector rand = new PVector(x, y);
      Segment seg = new Segment(l, lastPoint, rand, tendrilCount[i]);      
      segments.add(seg);
      this.totalLength += seg.len;
      lastPoint = seg.pointInSegment(1.0f);
      seg.setColor(bodyColor);
      seg.setColorBrightness(brightness(bodyColor) * 0.35f);
      // Sets the previous segment's second control point to mirror this segment's first one across
      // their shared joint, so the tangents line up. cp0 is converted to polar form and pointed
      // backward (+PI), rotated into the previous segment's frame by the heading difference, then
      // shifted by the previous length to sit around its end. The last segment keeps its
      // constructor cp1.
      if (i > 0)
      {
        Segment prevS = segments.get(i - 1);

        // get cp0 polar coordinates

        float cp0Len = sqrt(seg.cp0.x * seg.cp0.x + seg.cp0.y * seg.cp0.y);
        float theta = atan2(seg.cp0.y, seg.cp0.x) + PI;

        // derotate

        float dTheta = seg.theta - prevS.theta;
        theta += dTheta;

        float newX = cos(theta) * cp0Len + prevS.len;
        float newY = sin(theta) * cp0Len;

        prevS.cp1 = new PVector(newX, newY);
      }
    }

    this.totalBodyLength = this.totalLength;

    Segment last = segments.get(segments.size() - 1);
    float x = lastPoint.x + cos(last.theta) * last.len;
    float y = lastPoint.y + sin(last.theta) * last.len;
    bodyEndAnchorPoint = new PVector(x, y);

    // positional setup
    float lengthSum = 0.0f;
    // Cumulative start distance of each segment. Example: lengths 30 and 45 give positions 0 and
    // 30, with 75 in total.
    for (int i = 0; i < segments.size(); ++i)
    {
      Segment s = segments.get(i);
      s.bodyPosition = lengthSum;
      lengthSum += s.len;
      s.totalBodyLength = this.totalLength;
    }

    // Both ends at 0 make the visible span empty until the ramps move it.
    startPos = 0.0f;
    endPos = 0.0f;

    startRampValueDuration = new PVector(-1.0f, -1.0f);
    endRampValueDuration = new PVector(-1.0f, -1.0f);


    // rune
    int runeColor = color(hue(bodyColor), saturation(bodyColor), max(brightness(bodyColor), 150.0f));
    restRune = new Rune(200.0f, runeColor);

    // Both indices still hold their default 0 here, so both points come from segment 0 at phase 0
    // and restPoint starts at the first anchor.
    Segment firstSegment = this.segments.get(firstSegmentIndex);
    Segment lastSegment = this.segments.get(lastSegmentIndex);
    bodyStartPoint = firstSegment.startPoint();
    bodyEndPoint = lastSegment.endPoint();
    this.restPoint = new PVector((bodyStartPoint.x + bodyEndPoint.x) / 2.0f, (bodyStartPoint.y + bodyEndPoint.y) / 2.0f);


    // resting starts false, so this call takes effect: both ends ramp to their midpoint (0 here)
    // and restPoint is set from it.
    this.setResting(true);
  }

  public void update()
  {

    // rest randomly
    if (kActive)
    {
      // Each frame while active there is a 1 in 560 chance to start resting, otherwise a 1 in 360
      // chance to stop. At 60 fps that averages about 9 and 6 seconds. A call matching the current
      // state does nothing.
      if (PApplet.parseInt(random(560.0f)) == 0)
      {
        setResting(true);
      } else if (PApplet.parseInt(random(360.0f)) == 0)
      {
        setResting(false);
      }
    }

    if (!this.resting)
    {
      // For 700 ms after a rest ends the body stays still, which lets the rune's 600 ms shrink
      // finish first. On the first frame after that, both ramps are pinned to the current ends so
      // the rest ramps stop.
      if (millis() - this.waitTimer < 700)
      {
        this.waitingForRuneToHide = true;
        return;
      } else if (this.waitingForRuneToHide)
      {
        this.startPosRamp.setValue(startPos);
        this.endPosRamp.setValue(endPos);
        this.waitingForRuneToHide = false;
      }

      // New targets are chosen only when both ramps have used 80% of their raw time; with the
      // steep S curve they are close to their targets by then.
      boolean startAlmostFinished = this.startPosRamp.percentageComplete() > 0.8f;
      boolean endAlmostFinished = this.endPosRamp.percentageComplete() > 0.8f;

      if (startAlmostFinished && endAlmostFinished)
      {
        if (this.startEndFlip)
        {
          // set a new sublength
          this.startPosRamp.randomizeMode();
          // The new start lies in [0, endPos), so it stays behind the end.
          startRampValueDuration.set(random(this.endPos), (2000.0f + random(500)) * kSpeedMultiplier);
        } else
        {
          this.endPosRamp.randomizeMode();
          // The new end lies between startPos + 100 and totalLength + 100, capped at the total.
          // Example: total 2000, start 500 gives [600, 2100), capped to 2000.
          float tep = min(this.totalLength, random(this.totalLength - this.startPos) + this.startPos + 100.0f);
          endRampValueDuration.set(tep, (2000.0f + random(500)) * kSpeedMultiplier);
        }

        this.startEndFlip = !this.startEndFlip;
      }
    }

    // Requests are applied here, outside the moving branch, and then cleared so each is issued
    // once.
    if (startRampValueDuration.y != -1.0f)
    {
      this.startPosRamp.rampToValueOverDuration(startRampValueDuration.x, startRampValueDuration.y);
      startRampValueDuration.set(-1.0f, -1.0f);
    }

    if (endRampValueDuration.y != -1.0f)
    {
      this.endPosRamp.rampToValueOverDuration(endRampValueDuration.x, endRampValueDuration.y);
      endRampValueDuration.set(-1.0f, -1.0f);
    }

    // update phase
    this.startPos = this.startPosRamp.update();
    this.endPos = this.endPosRamp.update();

    // Finds the first and last segments that overlap the visible span. Segment.update also stores
    // the span on every segment, including those outside it, for use while drawing.
    this.firstSegmentIndex = Integer.MAX_VALUE;
    this.lastSegmentIndex = -1;
    for (int i = 0; i < this.segments.size(); ++i)
    {
      Segment s = this.segments.get(i);
      boolean updated = s.update(this.startPos, this.endPos);
      if (updated)
      {
        if (i < this.firstSegmentIndex)
        {
          this.firstSegmentIndex = i;
        }
        if (i > this.lastSegmentIndex)
        {
          this.lastSegmentIndex = i;
        }
      }
    }


    // With no overlapping segment or an inverted span, the endpoints from an earlier frame are
    // kept.
    if (this.lastSegmentIndex == -1 || this.firstSegmentIndex == Integer.MAX_VALUE)
    {

      return;
    }

    // start and end points

    if (this.startPos > this.endPos)
    {

      return;
    }

    Segment firstSegment = this.segments.get(this.firstSegmentIndex);
    Segment lastSegment = this.segments.get(this.lastSegmentIndex);
    bodyStartPoint = firstSegment.startPoint();
    bodyEndPoint = lastSegment.endPoint();
  }

  public void drawBody(PGraphics pg)
  {
    // The rune appears only once both ends have met. Both rest ramps snap to the same restPhase
    // when they finish, so the equality becomes exact.
    if (this.resting && this.startPos == this.endPos)
    {


      this.restRune.showAtPosition(this.restPoint);
    }

    // While the rune shows, the segments are not drawn. After hide(), the rune clears its own flag
    // once its scale reaches 0.
    if (this.restRune.isShowing())
    {
      this.restRune.updateDraw(pg);
    } else
    {
      for (int i = 0; i < segments.size(); ++i)
      {
        Segment s = segments.get(i);
        s.drawSegment(pg);
      }
    }
  }

  public void setResting(boolean r)
  {
    // Repeated calls with the same state do nothing, so the random toggling in update cannot
    // restart the ramps.
    if (r == this.resting)
    {
      return;
    }

    this.resting = r;

    if (!this.resting)
    {
      this.restRune.hide();
      waitTimer = millis();
    }

    if (this.resting)
    {
      // Rests at the midpoint of the current span, converted to a 0..1 phase for pointAtPhase.
      // restPoint is left unchanged if no point is found.
      float restPhase = (this.startPos + this.endPos) / 2.0f;
      this.startPosRamp.rampToValueOverDuration(restPhase, kRestRampTime);
      this.endPosRamp.rampToValueOverDuration(restPhase, kRestRampTime);

      PVector point = pointAtPhase(restPhase / totalBodyLength);
      if (point != null)
      {
        this.restPoint = point;
        this.startEndFlip = false;
      } else
      {

        println("null restPoint restPhase " + restPhase + " tbl " + totalBodyLength);
      }
    }
  }

  /**
   * Walks the cumulative lengths to the segment containing the phase and interpolates along its
   * straight chord, not the bezier. Example: lengths 30 and 45 with phase 0.5 give 37.5, found in
   * the second segment at (37.5 - 30) / 45 ≈ 0.167. Phase exactly 1 matches no segment under the
   * strict test, so null is returned.
   */
  public PVector pointAtPhase(float phase)
  {
    if (phase < 0.0f || phase > 1.0f)
    {
      return null;
    }

    // find the segment at that position
    float phaseLength = this.totalBodyLength * phase;

    float runningBodyLength = 0.0f;
    for (int i = 0; i < this.segments.size(); ++i)
    {
      Segment seg = segments.get(i);
      float startSegmentLength = runningBodyLength;
      runningBodyLength += seg.len;
      if (runningBodyLength > phaseLength)
      {
        float endSegmentLength = runningBodyLength;
        float segPhase = (phaseLength - startSegmentLength) / (endSegmentLength - startSegmentLength);
        return seg.pointInSegment(segPhase);
      }
    }

    return null;
  }

  /**
   * Each segment scales from its original colour, so b is absolute rather than cumulative.
   */
  public void scaleSegmentColorBrightness(float b)
  {
    for (int i = 0; i < this.segments.size(); ++i)
    {
      Segment seg = this.segments.get(i);
      seg.scaleColorBrightness(b);
    }
  }
} // end body class


/**
 * Circle glyph rendered once at construction into an offscreen P2D buffer, then drawn scaled and
 * rotated by two S-curve ramps. showing is set by showAtPosition and cleared inside updateDraw
 * when a hide completes.
 */
class Rune
{
  private float maxDiameter;
  private PVector center;
  private int runeColor;
  private Ramp scaleRamp;
  private Ramp rotationRamp;
  private PGraphics pg;
  private boolean showing;

  public boolean isShowing()
  {
    return showing;
  }

  Rune(float diameter, int c)
  {
    this.maxDiameter = diameter;
    this.center = new PVector(0.0f, 0.0f);
    this.scaleRamp = new Ramp();
    this.scaleRamp.mode = RampMode.RAMP_MODE_S_CURVE;
    this.rotationRamp = new Ramp();
    this.rotationRamp.mode = RampMode.RAMP_MODE_S_CURVE;
    this.runeColor = c;
    this.showing = false;

    // Ten pixels larger than the diameter, so the 200-wide outer ring and the 6 px border dots
    // (reaching radius 103) fit inside the 105 px half-width.
    this.pg = createGraphics((int) this.maxDiameter + 10, (int) this.maxDiameter + 10, P2D);
    drawGraphics();
  }

  public void updateDraw(PGraphics p)
  {
    float scale = this.scaleRamp.update();
    // This is how a hide completes: once the scale ramp has reached 0 and finished, the rune stops
    // drawing and reports not showing.
    if (scale == 0.0f && this.scaleRamp.isFinished())
    {
      this.showing = false;
      return;
    }
    // The rotation ramp adds half a turn per unit, reaching 1 on show and 2 on hide, on top of a
    // slow spin of 0.002 radians per frame.
    float rotation = this.rotationRamp.update() * PI;
    float generalRotation = frameCount * 0.002f;

    if (p != null)
    {
      p.pushMatrix();
      {
        p.translate(this.center.x, this.center.y);
        p.rotate(rotation + generalRotation);
        p.scale(scale);
        // Offset by half the buffer so the glyph is centred on the rune's position.
        p.image(this.pg, -this.pg.width/2, -this.pg.height/2);
      }
      p.popMatrix();
    } else
    {

      pushMatrix();
      translate(this.center.x, this.center.y);
      rotate(rotation + generalRotation);
      scale(scale);
      image(this.pg, -this.pg.width/2, -this.pg.height/2);
      popMatrix();
    }
  }

  public void showAtPosition(PVector p)
  {
    // Ignored while showing, so a rune keeps the centre where it first appeared.
    if (this.showing)
    {
      return;
    }
    this.center = p;
    // Ramps start from their current values; after a hide the rotation sits at 2 and turns back to
    // 1.
    this.scaleRamp.rampToValueOverDuration(1.0f, 1200.0f);
    this.rotationRamp.rampToValueOverDuration(1.0f, 1600.0f);
    this.showing = true;
  }

  public void hide()
  {
    if (!this.showing)
    {
      return;
    }
    // Leaves showing true; updateDraw clears it when the 600 ms scale ramp ends at 0.
    this.scaleRamp.rampToValueOverDuration(0.0f, 600.0f);
    this.rotationRamp.rampToValueOverDuration(2.0f, 800.0f);
  }

  /**
   * Draws three random walks of 10 px circles inside the ring, starting on the ring edge at a
   * carried-over heading. Each step tries a circle one diameter ahead on the current heading and
   * keeps it only if it stays within radius 95 and overlaps no earlier circle. The heading for the
   * following step points toward a fresh random point.
   */
  private void drawGraphics()
  {
    this.pg.beginDraw();

    this.pg.pushMatrix();
    {
      this.pg.translate(this.pg.width / 2, this.pg.height / 2);

      this.pg.stroke(this.runeColor);
      this.pg.noFill();

      this.pg.strokeWeight(2);

      float theta = random(TWO_PI);

      ArrayList<PVector> centers = new ArrayList<PVector>();
      float radius = 5.0f;

      // theta carries over between passes, so each later walk starts at the angle the previous
      // walk ended on.
      for (int n = 0; n < 3; n++)
      {
        // draw circle at origin
        PVector start = new PVector(cos(theta) * (100.0f - radius), sin(theta) * (100.0f - radius));
        centers.add(start);
        this.pg.ellipse(start.x, start.y, radius * 2.0f, radius * 2.0f);

        for (int i = 0; i < 100; ++i)
        {
          // new point, in new direction, travel until we reach a circle
          PVector last = centers.get(centers.size() - 1);

          // x and y use separate random angles, so this point falls in a square of side 200 rather
          // than on a circle.
          PVector rand = new PVector(cos(random(TWO_PI)) * 100.0f, sin(random(TWO_PI)) * 100.0f);

          // calculate next center using radius as step
          PVector next = new PVector(last.x + cos(theta) * radius * 2.0f, 
          last.y + sin(theta) * radius * 2.0f);


          // The new heading applies to the next step; next was already computed from the previous
          // heading.
          theta = atan2(rand.y - last.y, rand.x - last.x);

          boolean hitOther = false;
          // check distance to others
          for (int j = 0; j < centers.size(); ++j)
          {
            PVector c = centers.get(j);
            float dc = next.dist(c);
            if (dc < radius * 2.0f)
            {
              hitOther = true;
            }
          }

          if (next.dist(new PVector(0.0f, 0.0f)) < 100.0f - radius && !hitOther)
          {
            this.pg.stroke(this.runeColor, random(256));
            this.pg.noFill();
            this.pg.fill(this.runeColor, random(256));
            this.pg.ellipse(next.x, next.y, radius * 2.0f, radius * 2.0f);
            centers.add(next);
          }
        }
      }

      // outer circle

      this.pg.stroke(this.runeColor);
      this.pg.noFill();
      this.pg.ellipse(0.0f, 0.0f, 200.0f, 200.0f);

      // circles on the border

      int circleCount = 100;
      float dTheta = TWO_PI / circleCount;
      for (int i = 0; i < circleCount; ++i)
      {
        // random(3) > 1 holds about two thirds of the time, so roughly 67 of the 100 border
        // positions get a dot.
        if (random(3) > 1)
        {
          this.pg.noStroke();
          this.pg.stroke(this.runeColor);
          this.pg.fill(0);
          PVector p = new PVector(cos(dTheta * i) * 100.0f, sin(dTheta * i) * 100.0f);
          this.pg.ellipse(p.x, p.y, 6, 6);
        }
      }
    }
    this.pg.popMatrix();
    this.pg.endDraw();
  }
} // rune



/**
 * One cubic bezier from (0,0) to (len,0) in its own frame, placed by anchor and rotated by theta,
 * carrying tendrils. It draws only the part that falls inside the body's visible span.
 */
class Segment
{
  float len;
  float theta;
  /**
   * Distance from the body's start to this segment's anchor; the segment covers [bodyPosition,
   * bodyPosition + len].
   */
  float bodyPosition; 
  float totalBodyLength;
  PVector anchor;
  /**
   * Visible fraction of this segment as 0..1 phases, set by update.
   */
  float segmentStartPhase;
  float segmentEndPhase;
  PVector cp0;
  PVector cp1;
  boolean drawTendrils = true;

  /**
   * Span last passed to update, reused by drawSegment for its range test and tendril fades.
   */
  private float _startBodyPosition;
  private float _endBodyPosition;
  private Tendril[] tendrils;
  private boolean tendrilsRequireUpdate;

  private int segmentColor;

  private float tendrilSinFrequency;

  /**
   * Base colour for brightness scaling, so repeated fades do not compound.
   */
  private int originalColor;

  // a tendril is a short line on the segment that is protruding
  Segment(float _length, PVector _anchor, PVector _target, int _tendrilCount)
  {

    tendrilSinFrequency = random(2.2f, 3.3f);

    len = _length;
    // _target is used only for its direction from _anchor.
    theta = atan2(_target.y - _anchor.y, _target.x - _anchor.x);
    anchor = _anchor;
    segmentStartPhase = 0.0f;
    segmentEndPhase = 0.0f;

    // derive direction of a normalized segment for bezier control points

    // purely clockwise or counterclockwise has no tiling, so let's offset our control points
    // use a ratio so no tiling
    float scx0 = (random(len * 0.9f) + len * 0.1f);
    float scy0 = 10;
    float scx1 = 0;
    float scy1 = 0;

    cp0 = new PVector(scx0, scy0);
    cp1 = new PVector(scx1, scy1);

    tendrils = new Tendril[_tendrilCount];

    // More tendrils make each one shorter. Example: 10 tendrils give 1 - 10 / 20 = 0.5.
    float scale = 1.0f - _tendrilCount / kMaximumTendrilCountPerSegment;

    for (int i = 0; i < _tendrilCount; ++i)
    {      
      Side side = PApplet.parseInt(random(2)) == 0 ? Side.LEFTSIDE : Side.RIGHTSIDE;
      // Phase in [0, 1) is the tendril's position as a curve parameter along this segment.
      tendrils[i] = new Tendril(random(kMinimumTendrilLength, kMaximumTendrilLength) * scale, random(1.0f), side);
    }

    tendrilsRequireUpdate = true;
  }

  /**
   * Returns whether the segment overlaps the span and, if so, its visible phases. Example:
   * position 100, length 40, span 110..120 gives start (110 - 100) / 40 = 0.25 and end 20 / 40 =
   * 0.5. A span starting before the segment gives start 0.
   */
  public boolean update(float startBodyPosition, float endBodyPosition)
  {

    this._startBodyPosition = startBodyPosition;
    this._endBodyPosition = endBodyPosition;

    // out of range
    if (startBodyPosition > this.bodyPosition + this.len)
    {
      return false;
    }
    if (endBodyPosition < this.bodyPosition)
    {
      return false;
    }


    this.segmentEndPhase = min((endBodyPosition - this.bodyPosition) / this.len, 1.0f);
    this.segmentStartPhase = min((max(startBodyPosition, this.bodyPosition) - this.bodyPosition) / this.len, 1.0f);

    return true;
  }

  /**
   * Repeats update's range test on the stored span and returns true only when something was drawn.
   */
  public boolean drawSegment(PGraphics pg)
  {

    // out of bounds
    if (this._startBodyPosition > this.bodyPosition + this.len)
    {
      return false;
    }
    if (this._endBodyPosition < this.bodyPosition)
    {
      return false;
    }

    // Each draw step branches on pg, drawing into the given graphics or, when null, onto the main
    // canvas with its own matrix stack.
    if (pg != null)
    {
      pg.pushMatrix();
      pg.translate(this.anchor.x, this.anchor.y);
      pg.rotate(this.theta);
    } else
    {
      pushMatrix();
      translate(this.anchor.x, this.anchor.y);
      rotate(this.theta);
    }

    if (this.drawTendrils)
    {
      for (int i = 0; i < this.tendrils.length; i++) {
        Tendril tendril = this.tendrils[i];

        // tendril out of position, skip
        if (this.segmentStartPhase >= tendril.phase) { 
          continue;
        }
        if (this.segmentEndPhase <= tendril.phase) { 
          continue;
        }

        // tendril should fade with comparison to start and end phase of body
        float tendrilBodyPosition = this.bodyPosition + (tendril.phase * this.len);
        // Fades a tendril near either end of the visible span. Example: tendril at 1000 with the
        // span ending at 1150 gives 150 / 300 = 0.5; a start at 500 gives 500 / 300, capped to 1;
        // the product is 0.5.
        float endScale = max(min((this._endBodyPosition - tendrilBodyPosition) / kBodyTendrilEndFadeLength, 1.0f), 0.0f);
        float startScale = max(min((tendrilBodyPosition - this._startBodyPosition) / kBodyTendrilStartFadeLength, 1.0f), 0.0f);
        float tendrilScale = startScale * endScale;
        // map side to value
        float side = tendril.side == Side.LEFTSIDE ? 1.0f : -1.0f;

        // The angle sweeps along the body at the segment's frequency, starting from 1.5π. Rotating
        // by -theta first cancels the segment's own heading, so the angle is measured in the body
        // frame and mirrored by side.
        float tendrilAngle = (tendrilBodyPosition / this.totalBodyLength) * PI * tendrilSinFrequency + PI + HALF_PI;

        if (pg != null)
        {
          pg.pushMatrix();
        } else
        {
          pushMatrix();
        }

        // only update tendril positions if needed
        if (this.tendrilsRequireUpdate)
        {
          // Anchors lie on the whole curve, which is fixed once the body is built, so they are set
          // on the first draw.
          updateTendrilPositions();
          this.tendrilsRequireUpdate = false;
        }

        if (pg != null)
        {
          pg.translate(tendril.anchor.x, tendril.anchor.y);
          pg.rotate(-this.theta + tendrilAngle * side);
          pg.stroke(tendril.col);
          pg.noFill();
          pg.strokeWeight(kTendrilStrokeWeight);
        } else
        {
          translate(tendril.anchor.x, tendril.anchor.y);
          rotate(-this.theta + tendrilAngle * side);
          stroke(tendril.col);
          noFill();
          strokeWeight(kTendrilStrokeWeight);
        }

        // use length as scale
        float scaler = tendrilScale * side;

        // order is anchor, cp0, cp1, end
        float[] tbp = { 
          0, 0, 
          tendril.cp0.x * scaler, tendril.cp0.y, 
          tendril.cp1.x * scaler, tendril.cp1.y, 
          tendril.len * scaler, 0
        };

        // tendrilScale both narrows the curve in x and trims it to that fraction of its parameter,
        // so a fading tendril is shorter and only partly drawn. A scale of 1 leaves it whole.
        tbp = splitBezier(tbp, tendrilScale);

        if (pg != null)
        {
          bezierWithPoints(tbp, pg);
        } else
        {
          bezierWithPoints(tbp);
        }

        if (pg != null)
        {
          pg.popMatrix();
        } else
        {
          popMatrix();
        }
      }
    }

    if (pg != null)
    {
      pg.stroke(this.segmentColor);
      pg.noFill();
      pg.strokeWeight(kSegmentStrokeWeight);
    } else
    {
      stroke(this.segmentColor);
      noFill();
      strokeWeight(kSegmentStrokeWeight);
    }

    // stroke
    // order is anchor, cp0, cp1, end
    float[] bp = { 
      0, 0, 
      this.cp0.x, this.cp0.y, 
      this.cp1.x, this.cp1.y, 
      this.len, 0
    };

    // A fully visible segment is drawn whole; otherwise only the piece between the two phases is
    // drawn, traced backward, which looks the same.
    if (this.segmentStartPhase != 0.0f || this.segmentEndPhase != 1.0f)
    {
      bp = splitBezier(bp, this.segmentStartPhase, this.segmentEndPhase);
    }

    if (pg != null)
    {
      bezierWithPoints(bp, pg);
    } else
    {
      bezierWithPoints(bp);
    }

    if (pg != null)
    {
      pg.popMatrix();
    } else
    {
      popMatrix();
    }

    return true;
  }

  public void updateTendrilPositions()
  {
    // Tendril phases are measured on the whole curve, which the stroke is split from.
    float[] bp = { 
      0, 0, 
      this.cp0.x, this.cp0.y, 
      this.cp1.x, this.cp1.y, 
      this.len, 0
    };

    for (int i = 0; i < this.tendrils.length; i++) {
      Tendril tendril = this.tendrils[i];

      // The phase is used as the bezier parameter, not as a fraction of arc length.
      float x = bezierPoint(bp[0], bp[2], bp[4], bp[6], tendril.phase);
      float y = bezierPoint(bp[1], bp[3], bp[5], bp[7], tendril.phase);

      tendril.anchor = new PVector(x, y);
    }
  }

  /**
   * Start and end points lie on the straight chord at the visible phases, not on the curve itself;
   * they feed the camera and the rest point.
   */
  public PVector startPoint()
  {
    return this.pointInSegment(this.segmentStartPhase);
  }

  public PVector endPoint()
  {
    return this.pointInSegment(this.segmentEndPhase);
  }

  /**
   * Example: len 40, theta 0, phase 0.5 gives the anchor plus (20, 0).
   */
  public PVector pointInSegment(float phase)
  {
    float dx = cos(this.theta) * (this.len * phase);
    float dy = sin(this.theta) * (this.len * phase);

    return new PVector(this.anchor.x + dx, this.anchor.y + dy);
  }

  /**
   * Each tendril takes the hue and saturation with its own random brightness.
   */
  public void setColor(int c)
  {
    this.segmentColor = c;
    this.originalColor = c;
    for (int i = 0; i < this.tendrils.length; ++i)
    {
      this.tendrils[i].setColor(this.segmentColor);
    }
  }

  /**
   * Changes only the tendrils; the segment stroke keeps its colour.
   */
  public void setColorSaturation(float s)
  {
    for (int i = 0; i < this.tendrils.length; ++i)
    {
      this.tendrils[i].setColorSaturation(s);
    }
  }

  /**
   * Relative to the original brightness. Example: b 0.5 halves it, and calling again with 0.5
   * still gives half, not a quarter.
   */
  public void scaleColorBrightness(float b)
  {
    this.segmentColor = color(hue(this.originalColor), saturation(this.originalColor), brightness(this.originalColor) * b);
  }

  /**
   * Sets an absolute brightness and makes it the new original, so later scaling starts from it;
   * Body uses 35% of the body brightness.
   */
  public void setColorBrightness(float b)
  {
    this.segmentColor = color(hue(this.segmentColor), saturation(this.segmentColor), b);
    this.originalColor = this.segmentColor;
  }
} // end segment

/**
 * One curved hair drawn in its own frame from the origin to (len, 0), with random control points
 * and a random brightness.
 */
class Tendril
{
  float len;
  float phase;
  Side side;
  PVector anchor;
  PVector cp0;
  PVector cp1;
  int col;

  private int originalColor;

  Tendril(float _length, float _phase, Side _side)
  {
    len = _length;
    phase = _phase;
    side = _side;
    // cp0 x lies in [0.1, 0.6) * len and cp1 x in [0.4, 0.7) * len, with both y values in [-0.2,
    // 0.2) * len, which keeps the curve a gentle bend.
    float cpx0 = random(len * 0.5f) + len * 0.1f;
    float cpy0 = random(len * 0.4f) - len * 0.2f;

    cp0 = new PVector(cpx0, cpy0);

    float cpx1 = random(len * 0.3f) + len * 0.4f;
    float cpy1 = random(len * 0.4f) - len * 0.2f;

    cp1 = new PVector(cpx1, cpy1);

    // Placeholder until Segment.updateTendrilPositions sets the real anchor on first draw.
    anchor = new PVector(-1.0f, -1.0f);
  }

  public void setColor(int c)
  {

    float hue = hue(c);
    float sat = saturation(c);
    // Brightness is random between 55 and the source brightness, truncated to a whole number.
    float bri = PApplet.parseInt(random(brightness(c) - 55.0f) + 55.0f);

    this.col = color(hue, sat, bri);
    this.originalColor = this.col;
  }

  public void setColorSaturation(float s)
  {
    // Built from the original colour so the brightness picked in setColor survives.
    this.col = color(hue(this.originalColor), s, brightness(this.originalColor));
  }

  public void setColorBrightness(float b)
  {
    this.col = color(hue(this.originalColor), saturation(this.originalColor), b);
  }
} // end tendril


// fullscreen version
public void settings()
{
  
  // Full screen with the P2D renderer, which the texture() calls and the P2D offscreen buffer rely
  // on; pixel density follows the display.
  fullScreen(P2D);
 pixelDensity(displayDensity());
}

static public void main(String[] passedArgs) {
  // Runs in present mode on a black surround with the stop button hidden; any command-line
  // arguments are appended.
  String[] appletArgs = new String[] { "--present", "--window-color=#000000", "--hide-stop", "ink_well" };
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}
}
