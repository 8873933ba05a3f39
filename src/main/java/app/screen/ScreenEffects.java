/*
 * Draws full-screen effects over the game and advances their per-frame state: a shake and bounce
 * applied to Camera's scroll, a white hit flash, falling particles, black bars, a colored fade and
 * a flock of HUD sprites. Each of the last four is drawn only while its entry in the shared
 * stage-flag array is positive: 5 for particles, 8 for bars, 10 for the fade and 15 for sprites.
 * render must run once per frame because it also moves every counter. setMode, startFade and
 * setStageFlag start the effects, and render hands the bars from mode to mode as their step runs
 * out.
 */
package app.screen;

import app.GameCanvas;
import app.GameUtil;

import platform.ui.graphics.Graphics;

import com.engine.sprite.AnimationData;
import com.engine.sprite.AnimData;
import com.engine.sprite.AnimSprite;
import com.app.map.HudData;

import java.util.Random;

public final class ScreenEffects {
  /** The stage flags as render reads them (the same array as stageFlags). */
  public static int[] layerFlags;
  public static int effectX;
  public static int effectY;
  /**
   * Each updateShake call moves the scroll by this amount with alternating sign while counting
   * shakeTime down, so an even count leaves the scroll where it started.
   */
  private static int shakeAmount;
  private static int shakeTime;
  /**
   * Set to 2 by triggerBounce; updateShake then lifts scrollY by 4, 2 and 1 pixels on three calls
   * and stops at -1.
   */
  private static int bounceTime;
  static int particleCount;
  /**
   * Particle positions are world pixels kept within one screen of the camera; particleDx is -1, 0
   * or 1.
   */
  private static int[] particleX;
  private static int[] particleY;
  private static int[] particleSeed;
  private static int[] particleDx;
  private static byte[] particleSize;
  /**
   * mode selects the bar animation and step is its progress from 0 to 18.
   */
  public static int mode;
  public static int step;
  private static int fadeColor;
  private static boolean fading;
  public static byte fadeDir;
  public static int fadeProgress;
  public static int fadeSpeed;
  private static boolean particlesReady;
  private static boolean effectsReady;
  static boolean animate;
  static int baseSpeed;
  static int baseOffset;
  private static int dirTimer;
  private static int dirSign;
  static int spawnRate;
  static int spreadMin;
  static int dirDelay;
  /**
   * Current fade opacity, 0 to 255, moved by fadeSpeed on each renderFade call.
   */
  private static int fadeAlpha;
  /**
   * Corners of the effect area: top-left, top-right, bottom-right, bottom-left.
   */
  private static int[] cornersX;
  private static int[] cornersY;
  public static int effectWidth;
  public static int effectHeight;
  public static boolean paused;
  public static int frameCounter;
  public static int flashTimer;
  private static int[] stageFlags;
  public static int spawnTimer;
  public static int respawnDelay;
  public static int verticalJitter;
  public static int drift;
  public static int maxSpawn;
  public static int spawned;
  // per sprite: x, y, dx, dy, frame, frame delay, tick, animation, state (0 waiting, 1 active, 2 done)
  public static int[][] sprites;
  public static AnimSprite[] spriteImages;
  private static int lastMode;
  static int topBarStart;
  static int bottomBarStart;

  static {
    particleCount = 120;
    particleX = new int[particleCount];
    particleY = new int[particleCount];
    particleSeed = new int[particleCount];
    particleDx = new int[particleCount];
    particleSize = new byte[particleCount];
    particlesReady = false;
    effectsReady = false;
    animate = true;
    baseSpeed = 1;
    baseOffset = 0;
    spawnRate = 10;
    spreadMin = 3;
    dirDelay = 20;
    lastMode = -1;
    cornersX = new int[4];
    cornersX[1] = GameCanvas.WIDTH;
    cornersX[2] = GameCanvas.WIDTH;
    cornersY = new int[4];
    cornersY[2] = GameCanvas.HEIGHT;
    cornersY[3] = GameCanvas.HEIGHT;
    effectWidth = GameCanvas.WIDTH;
    effectHeight = GameCanvas.HEIGHT;
    // One array under two names, so writes through setStageFlag reach render's layerFlags checks.
    layerFlags = stageFlags = new int[19];
  }

  /**
   * Each sprite enters either along the top edge or from x 650 at a random height, heading left.
   * Only sprite 0 starts active; updateSprites releases the rest.
   */
  private static void initSprites(int n, int delay, int jitter, int driftRange) {
    sprites = new int[n][9];
    spriteImages = new AnimSprite[n];
    for (int i = 0; i < n; i++) {
      spriteImages[i] = new AnimSprite(HudData.sprites[15]);
    }
    verticalJitter = jitter;
    respawnDelay = delay;
    drift = driftRange;
    maxSpawn = 5;
    spawned = 0;
    for (int i = 0; i < sprites.length; i++) {
      if (GameUtil.randomInt(0, 2) == 1) {
        sprites[i][0] = GameCanvas.WIDTH - GameUtil.randomInt(0, 320);
        sprites[i][1] = 0;
      } else {
        sprites[i][0] = 650;
        sprites[i][1] = GameUtil.randomInt(0, GameCanvas.HEIGHT);
      }
      sprites[i][2] = -(GameUtil.randomInt(0, 5) + 10);
      sprites[i][3] = 5;
      sprites[i][8] = i == 0 ? 1 : 0;
      sprites[i][4] = 0;
      sprites[i][6] = 0;
      sprites[i][5] = GameUtil.randomInt(0, 3) + 1;
      sprites[i][7] = GameUtil.randomInt(0, 4) == 0 ? 1 : 0;
    }
  }

  public static void updateShake() {
    if (shakeTime > 0) {
      if ((shakeTime & 1) == 0) {
        Camera.scrollX += shakeAmount;
        Camera.scrollY += shakeAmount;
      } else {
        Camera.scrollX -= shakeAmount;
        Camera.scrollY -= shakeAmount;
      }
      shakeTime--;
    }

    if (bounceTime >= 0) {
      switch (bounceTime) {
        case 0:
          Camera.scrollY--;
          break;
        case 1:
          Camera.scrollY -= 2;
          break;
        case 2:
          Camera.scrollY -= 4;
          break;
        default:
          break;
      }
      bounceTime--;
    }
  }

  /**
   * Direction 1 fades in from transparent, any other value fades out from opaque. At 35 per call a
   * fade-in takes 8 renderFade calls. Flag 10 is left as it is.
   */
  public static void startFade(byte direction) {
    if (direction == 1) {
      fadeAlpha = 0;
    } else {
      fadeAlpha = 255;
    }
    fadeDir = direction;
    fadeProgress = 0;
    fadeSpeed = 35;
    fading = true;
  }

  public static void startFadeTimed(byte direction, int timeMs) {
    if (direction == 1) {
      fadeAlpha = 0;
    } else {
      fadeAlpha = 255;
    }
    fadeDir = direction;
    fadeProgress = 0;
    // 17850 is 255 times the 70 that setShake divides by, so the full swing lasts timeMs at 70 ms
    // per call. For example, 700 gives 25 per call over 11 calls. timeMs must not be 0.
    fadeSpeed = 17850 / timeMs;
    setStageFlag(1, 10);
    fading = true;
  }

  /**
   * Modes 1 and 2 keep the bar start heights left by the previous mode. Mode 3 turns the bar layer
   * off; the others turn it on.
   */
  public static void setMode(int newMode) {
    if (newMode == 1) {
      mode = 1;
      step = 18;
      setStageFlag(1, 8);
    } else if (newMode == 2) {
      mode = 2;
      step = 0;
      setStageFlag(1, 8);
    } else if (newMode == 4) {
      topBarStart = 0;
      bottomBarStart = 0;
      mode = 4;
      step = 0;
      setStageFlag(1, 8);
    } else if (newMode == 5) {
      topBarStart = 45;
      bottomBarStart = 45;
      mode = 5;
      step = 18;
      setStageFlag(1, 8);
    } else if (newMode == 0) {
      step = 0;
      topBarStart = 45;
      bottomBarStart = 45;
      mode = 0;
      setStageFlag(1, 8);
    } else if (newMode == 3) {
      mode = 3;
      topBarStart = 0;
      bottomBarStart = 0;
      step = 0;
      setStageFlag(0, 8);
    } else if (newMode == 6) {
      // The closed bars lead back to the big map, as the menu's return does.
      GameCanvas.levelId = com.game.buff.GameData.stageInfo[app.screen2.MenuScreen.returnMapIndex][1];
      GameCanvas.gotoScreen(GameCanvas.mapScreen);
      mode = 6;
    }
  }

  public static void setShake(int amount, int durationMs) {
    if (amount != 0) {
      shakeAmount = amount;
    }
    if (durationMs != 0) {
      // A duration of 350 gives 5 calls; a zero argument leaves that setting unchanged.
      shakeTime = durationMs / 70;
    }
  }

  public static void render(Graphics graphics) {
    // The hit flash (flash): the screen turns white on every other frame while it counts down.
    if (tickFlash()) {
      graphics.setColor(0xFFFFFF);
      graphics.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
    }
    if (layerFlags[5] > 0) {
      int camX = Camera.scrollX;
      int camY = Camera.scrollY;
      graphics.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);

      Random rng = new Random();
      int i;

      // The first frame only scatters the particles and draws nothing. nextInt() % 100 lies in -99
      // to 99, so particles start up to a screen either side of the camera, and the wrap pulls
      // them in on their first move.
      if (!particlesReady) {
        for (i = 0; i < particleCount; i++) {
          particleX[i] = (rng.nextInt() % 100) * GameCanvas.WIDTH / 100 + camX;
          particleY[i] = (rng.nextInt() % 100) * GameCanvas.HEIGHT / 100 + camY;
          particleDx[i] = rng.nextInt() % 2;
          particleSize[i] = (byte) (rng.nextInt() % 2);
        }
        particlesReady = true;
      } else {
        graphics.resetColor();

        if (animate) {
          if (dirTimer > 1) {
            dirTimer--;
          } else {
            // The new period is dirDelay plus -7 to 7. The redirect happens on the frame the timer
            // counts down to 1, using the sign chosen here on the previous restart.
            dirTimer = dirDelay + rng.nextInt() % 8;
            do {
              dirSign = rng.nextInt() % 2;
            } while (dirSign == 0);
          }
        }

        for (i = 0; i < particleCount; i++) {
          if (animate) {
            particleX[i] += particleDx[i];
            particleY[i]++;
            // Wrapping relative to the camera keeps every particle on screen as the camera
            // scrolls.
            particleX[i] = (particleX[i] - camX + GameCanvas.WIDTH) % GameCanvas.WIDTH + camX;
            particleY[i] = (particleY[i] - camY + GameCanvas.HEIGHT) % GameCanvas.HEIGHT + camY;

            if (dirTimer <= 1) {
              // Remainders -9 to -7 send this particle a random way; all others follow dirSign.
              if (rng.nextInt() % 10 < -6) {
                int dir;
                do {
                  dir = rng.nextInt() % 2;
                } while (dir == 0);
                particleDx[i] = dir;
              } else {
                particleDx[i] = dirSign;
              }
            }
          }

          if (particleSize[i] != 0) {
            // Equal endpoints draw a single point.
            graphics.drawLine(particleX[i] - camX, particleY[i] - camY, particleX[i] - camX,
                particleY[i] - camY);
          } else {
            graphics.drawRect(particleX[i] - camX, particleY[i] - camY, 1, 1);
          }
        }
      }
    }

    if (layerFlags[8] > 0) {
      // Mode 4 runs step from 0 to 18, then mode 0 holds the bars at 45 pixels. Mode 2 grows them
      // to full height before the map screen. Modes 1 and 5 shrink them and then switch the layer
      // off.
      if (mode == 1) {
        step--;
        if (step < 0) {
          step = 0;
          setMode(3);
        }
      } else if (mode == 2) {
        step++;
        if (step > 18) {
          step = 18;
          setMode(6);
        }
      } else if (mode == 4) {
        step++;
        if (step > 18) {
          step = 18;
          setMode(0);
        }
      } else if (mode == 5) {
        step--;
        if (step < 0) {
          step = 0;
          setMode(3);
        }
      } else if (mode == 0) {
        step = 0;
      }

      if (mode != 3) {
        int topY;
        int bottomY;
        if (mode == 2 || mode == 1 || mode == 0) {
          int clampedStep = step > 18 ? 18 : step;
          // The bars grow from topBarStart/bottomBarStart at step 0 to 181 at step 18, e.g. topBarStart 45 at step 9
          // gives 113. Two bars of 181 cover the whole 360-pixel height.
          topY = topBarStart + (180 - topBarStart + 1) * clampedStep / 18;
          bottomY = bottomBarStart + (180 - bottomBarStart + 1) * clampedStep / 18;
        } else if (mode == 4 || mode == 5) {
          // Letterbox modes scale step 0 to 18 onto 0 to 45 pixels; step 9 gives 22.
          bottomY = step * 45 / 18;
          topY = bottomY;
        } else {
          bottomY = 0;
          topY = 0;
        }

        graphics.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.WIDTH, topY);
        graphics.fillRect(0, GameCanvas.HEIGHT - bottomY, GameCanvas.WIDTH, bottomY);
      }
    }

    if (layerFlags[10] > 0) {
      renderFade(graphics, effectX, effectY, effectWidth, effectHeight);
    }

    if (layerFlags[15] > 0) {
      // The HUD animation set is swapped in only for these sprites. allSpritesDone has no null
      // check, so this layer relies on setStageFlag(1, 15) having built the sprites.
      AnimationData[] spriteData = AnimData.activeSet;
      AnimData.activeSet = HudData.hudSet;
      renderSprites(graphics);
      updateSprites();
      if (allSpritesDone()) {
        // Once every sprite has left the screen, a new flock is built with random count, delay,
        // jitter and drift.
        initSprites(GameUtil.randomInt(5, 8), GameUtil.randomInt(2, 3),
            GameUtil.randomInt(1, 3), GameUtil.randomInt(3, 6));
      }
      AnimData.activeSet = spriteData;
    }
  }

  public static void renderFade(Graphics graphics, int x, int y, int w,
      int h) {
    // A fade-in stops at 255 and stays drawn. A fade-out at 0 resets the effect area, clears flag
    // 10 and ends isFading. The clip stays at this rectangle for the sprite layer drawn afterward.
    if (fadeDir == 1) {
      fadeAlpha += fadeSpeed;
      if (fadeAlpha >= 255) {
        fadeAlpha = 255;
      }
    } else {
      fadeAlpha -= fadeSpeed;
      if (fadeAlpha <= 0) {
        fadeAlpha = 0;
        reset();
        setStageFlag(0, 10);
        fading = false;
      }
    }

    if (fadeAlpha == 0) {
      return;
    }

    // alpha in the top byte over the fade color
    int color = fadeAlpha << 24 | fadeColor;
    graphics.setClip(x, y, w, h);
    GameUtil.fillRect(graphics, x, y, w, h, color);
  }

  public static boolean isFading() {
    return fading;
  }

  public static void setPaused(boolean value) {
    if (paused != value) {
      paused = value;
    }
  }

  public static void reset() {
    effectX = 0;
    effectY = 0;
    effectWidth = GameCanvas.WIDTH;
    effectHeight = GameCanvas.HEIGHT;
    cornersX = new int[] { 0, GameCanvas.WIDTH, GameCanvas.WIDTH, 0 };
    cornersY = new int[] { 0, 0, GameCanvas.HEIGHT, GameCanvas.HEIGHT };
  }

  public static void clearFlag15() {
    stageFlags[15] = 0;
  }

  /**
   * Returns the live array, so writes through it change what render draws.
   */
  public static final int[] getStageFlags() {
    return stageFlags;
  }

  public static void clearStageFlags() {
    // Turns every layer off without touching mode, step or fade state.
    for (int i = 0; i < stageFlags.length; i++) {
      stageFlags[i] = 0;
    }
  }

  public static boolean tickFlash() {
    // Counting down before the test means flash's 6 yields true at 5, 3 and 1: three white frames
    // of six.
    if (flashTimer > 0) {
      flashTimer--;
    }
    return flashTimer % 2 == 1;
  }

  public static void triggerBounce() {
    bounceTime = 2;
  }

  public static void setStageFlag(int value, int index) {
    // Out-of-range indices are ignored. Only value 1 at index 15 rebuilds the flock; other
    // positive values there show the existing one.
    if (index >= 0 && index < stageFlags.length) {
      stageFlags[index] = value;
      if (value > 0 && index == 15 && value == 1) {
        initSprites(5, 4, 3, 6);
      }
    }
  }

  private static void renderSprites(Graphics g) {
    if (sprites == null) {
      return;
    }
    for (int i = 0; i < sprites.length; i++) {
      if (sprites[i][8] == 1) {
        spriteImages[i].drawWithOffsets(g, sprites[i][7], sprites[i][4], sprites[i][0],
            sprites[i][1], false, null);
        sprites[i][6]++;
        // The frame advances once the tick reaches the frame delay and cycles from 0 to 3.
        if (sprites[i][6] >= sprites[i][5]) {
          sprites[i][6] = 0;
          sprites[i][4]++;
          if (sprites[i][4] >= 4) {
            sprites[i][4] = 0;
          }
        }
      }
    }
  }

  private static void updateSprites() {
    spawnTimer--;
    if (spawnTimer < 0) {
      spawnTimer = 0;
    }

    if (sprites == null) {
      return;
    }

    for (int i = 0; i < sprites.length; i++) {
      // Waiting sprites activate while spawnTimer is 0, and the fifth activation starts a
      // respawnDelay pause. With 8 sprites, 1 to 5 appear on the first pass while 6 and 7 wait.
      if (sprites[i][8] == 0 && spawnTimer <= 0) {
        sprites[i][8] = 1;
        spawned++;
        if (spawned >= maxSpawn) {
          spawnTimer = respawnDelay;
          spawned = 0;
        }
      } else if (sprites[i][8] == 1) {
        switch (GameUtil.randomInt(0, 3)) {
          case 1:
            sprites[i][2] += GameUtil.randomInt(0, drift);
            break;
          case 2:
            sprites[i][2] += -GameUtil.randomInt(0, drift);
            break;
          default:
            break;
        }
        // Speed outside -15 to 0 is reset to -10, so sprites keep moving left.
        if (sprites[i][2] > 0 || sprites[i][2] < -15) {
          sprites[i][2] = -10;
        }
        sprites[i][3]++;
        sprites[i][3] -= GameUtil.randomInt(0, verticalJitter);
        // Vertical speed gains 1 and loses up to verticalJitter each frame; below -2 it resets to
        // 1.
        if (sprites[i][3] < -2) {
          sprites[i][3] = 1;
        }
        sprites[i][0] += sprites[i][2];
        sprites[i][1] += sprites[i][3];
        // Leaving past the left or bottom edge marks the sprite done.
        if (sprites[i][0] < 0 || sprites[i][1] > GameCanvas.HEIGHT) {
          sprites[i][8] = 2;
        }
      }
    }
  }

  private static boolean allSpritesDone() {
    for (int i = 0; i < sprites.length; i++) {
      if (sprites[i][8] != 2) {
        return false;
      }
    }
    return true;
  }

  /** Slow motion of the map flag: -1 off, 0 all but class 0 slowed, 1 none, 2 only class 0. */
  public static int slowMode = -1;

  /** Keeps every actor at normal speed while set. */
  public static boolean slowAll;

  /** Starts the hit flash that tickFlash counts down. */
  public static void flash() {
    flashTimer = 6;
  }
}
