/*
 * Picks a uniformly random element from a list or varargs using one shared Random; color draws
 * from six fixed colours.
 */
package com.evvalor.android.loglib;

import android.graphics.Color;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Simple random element util
 *
 */
public class RandomElement {
  private static final Random RANDOM = new Random();

  private static final List<Integer> COLORS = Arrays.asList(
      Color.RED,
      Color.GREEN,
      Color.BLUE,
      Color.CYAN,
      Color.MAGENTA,
      Color.DKGRAY
  );

  public static <T> T from(List<T> things) {
    // An empty list fails here, since Random.nextInt rejects a bound of zero with
    // IllegalArgumentException.
    return things.get(RANDOM.nextInt(things.size()));
  }

  @SafeVarargs
  public static <T> T from(T ... things) {
    return from(Arrays.asList(things));
  }
  public static int color() {
    return from(COLORS);
  }
}
