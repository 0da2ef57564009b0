package py.com.tigosports;

import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Bounds and positions of the watermark. A fifth of each side is kept as margin: x stays out of
 * the last fifth of the width, where the text runs to the right, and y, the text's baseline, stays
 * out of the first and the last fifth of the height, so the text above it stays on the screen.
 */
public class FingerPrintUtils {

  private static final Random random = new Random();

  /** The display's width and height in pixels, each less a fifth. */
  public static Map<String, Integer> calculateDimensions(DisplayMetrics metrics) {
    Map<String, Integer> dimensions = new HashMap<>();
    dimensions.put("modifiedScreenWidth", metrics.widthPixels - metrics.widthPixels / 5);
    dimensions.put("modifiedScreenHeight", metrics.heightPixels - metrics.heightPixels / 5);
    return dimensions;
  }

  /**
   * A new random position, x below maxWidth and y from a quarter of maxHeight (the first fifth of
   * the screen) up to maxHeight.
   */
  public static Map<String, Integer> generateUUIDPosition(int maxWidth, int maxHeight) {
    Map<String, Integer> position = new HashMap<>();
    position.put("x", random.nextInt(maxWidth));
    position.put("y", maxHeight / 4 + random.nextInt(maxHeight - maxHeight / 4));
    return position;
  }
}
