/*
 * Turns a requested view center (offsetX, offsetY) into the scroll position the map is drawn from,
 * plus a view rectangle. update clamps the top-left corner to the optional world bounds and then
 * to the map's pixel size. It then either jumps there or eases toward it. ScreenEffects shakes and
 * bounces the same scrollX and scrollY between updates.
 */
package app.screen;

import app.GameCanvas;
import app.player.Sprite;

public final class Camera {

  public static short[] viewRect;
  public static short[] worldBounds;

  private static Sprite target;
  public static int offsetX;
  public static int offsetY;
  public static int scrollX;
  public static int scrollY;
  public static boolean clamped;

  public static Sprite getTarget() {
    return target;
  }

  static {
    offsetX = 320;
    offsetY = 180;
    viewRect = new short[4];
    worldBounds = new short[4];
  }

  public static void setOffset(int offX, int offY) {
    offsetX = offX;
    offsetY = offY;
  }

  public static void setTarget(Sprite t) {
    target = t;
  }

  public static void update(boolean smooth) {
    // The offset marks the view center, so the default 320, 180 gives a top-left of 0, 0.
    int x = offsetX - 320;
    int y = offsetY - 180;

    if (clamped) {
      if (clamped) {
        // World bounds are read as minimum x, minimum y, maximum x, maximum y.
        if (x < worldBounds[0]) {
          x = worldBounds[0];
        }
        if (x >= worldBounds[2] - GameCanvas.WIDTH) {
          x = worldBounds[2] - GameCanvas.WIDTH - 1;
        }
        if (y < worldBounds[1]) {
          y = worldBounds[1];
        }
        if (y >= worldBounds[3] - GameCanvas.HEIGHT) {
          y = worldBounds[3] - GameCanvas.HEIGHT - 1;
        }
      }
      // The map limits come after the world bounds, so they win where the two disagree. Because
      // the upper check runs last, a map 40 pixels narrower than the screen leaves x at -41.
      if (x < 0) {
        x = 0;
      }
      if (x >= GameCanvas.mapRenderer.map.pixelWidth - GameCanvas.WIDTH) {
        x = GameCanvas.mapRenderer.map.pixelWidth - GameCanvas.WIDTH - 1;
      }
      if (y < 0) {
        y = 0;
      }
      if (y >= GameCanvas.mapRenderer.map.pixelHeight - GameCanvas.HEIGHT) {
        y = GameCanvas.mapRenderer.map.pixelHeight - GameCanvas.HEIGHT - 1;
      }
    } else {
      if (x < 0) {
        x = 0;
      }
      if (x >= GameCanvas.mapRenderer.map.pixelWidth - GameCanvas.WIDTH) {
        x = GameCanvas.mapRenderer.map.pixelWidth - GameCanvas.WIDTH - 1;
      }
      if (y < 0) {
        y = 0;
      }
      if (y >= GameCanvas.mapRenderer.map.pixelHeight - GameCanvas.HEIGHT) {
        y = GameCanvas.mapRenderer.map.pixelHeight - GameCanvas.HEIGHT - 1;
      }
    }

    if (smooth) {
      // step at most 30 pixels along the longer axis, then move half of the step
      int dx = x - scrollX;
      int dy = y - scrollY;
      int adx = dx >= 0 ? dx : -dx;
      int ady = dy >= 0 ? dy : -dy;
      int maxSpeed = 30;
      int nx;
      int ny;

      if (adx >= ady) {
        if (adx > maxSpeed) {
          // The shorter axis is scaled by an 8.8 fixed-point slope. For example, dx 100 and dy 50
          // give slope 128, nx 30 and ny 15, and the scroll then moves 15 and 7.
          int slope = (dy << 8) / dx;
          nx = (dx > 0 ? maxSpeed : -maxSpeed);
          ny = (nx * slope) >> 8;
        } else {
          nx = dx;
          ny = dy;
        }
      } else if (adx < ady) {
        if (ady > maxSpeed) {
          int slope = (dx << 8) / dy;
          ny = (dy > 0 ? maxSpeed : -maxSpeed);
          nx = (ny * slope) >> 8;
        } else {
          nx = dx;
          ny = dy;
        }
      } else {
        nx = dx;
        ny = dy;
      }

      scrollX += nx / 2;
      scrollY += ny / 2;
    } else {
      // Snapping writes the clamped center back into the offset; smooth mode leaves the offset at
      // the requested point.
      scrollX = x;
      scrollY = y;
      offsetX = x + 320;
      offsetY = y + 180;
    }

    viewRect[0] = (short) scrollX;
    viewRect[1] = (short) scrollY;
    viewRect[2] = (short) (scrollX + GameCanvas.WIDTH);
    viewRect[3] = (short) (scrollY + GameCanvas.HEIGHT);
  }
}
