/*
 * Turns user search text into SQL LIKE patterns, quotes string literals, and matches text against
 * LIKE patterns in Java. parseLikePattern converts a pattern into code points plus negative
 * wildcard markers. sqlLike then walks the text and those tokens together, backtracking to the
 * last % on a mismatch.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.util.StringUtil;

import java.util.Arrays;

public class SqlUtil {
  /**
   * Both markers are negative, so they never clash with a literal code point; an escaped % is
   * stored as its code point, not as ANY_MANY.
   */
  private static final int ANY_ONE = -1; //  _ any one character
  private static final int ANY_MANY = -2;  // % any length of arbitrary characters (including none)

  public static String globToLike(String freeText) {
    if (StringUtil.isEmpty(freeText)) {
      return null;
    }
    // Asterisk and question mark convert to SQL wildcard chars % and _
    // Other SQL % (likely in this context to be a literal search char) get converted to underscore global single char
    String result = freeText.replace('%', '_').replace('*', '%').replace('?', '_');
    if (!result.startsWith("%")) {
      result = "%" + result;
    }
    if (!result.endsWith("%")) {
      result = result + "%";
    }
    return result;
  }

  public static String sqlString(String text) {
    // Could enhance this method for both forward/backslash escaping per database engine rules
    return "'" + text.replace("'", "''") + "'";
  }

  public static boolean sqlIlike(String text, String likeText) {
    return SqlUtil.sqlLike(text, likeText, false);
  }

  public static boolean sqlLike(String text, String likeText) {
    return sqlLike(text, likeText, true);
  }

  private static boolean sqlLike(String text, String likeText, boolean caseSensitive) {
    if (text == null || likeText == null) {
      return false;
    }
    final int[] pattern = parseLikePattern(likeText);
    final int[] textCodePoints = text.codePoints().toArray();
    int textPosition = 0;
    int patternPosition = 0;
    int lastPercentPosition = -1;
    int percentMatchEndPosition = 0;

    // Trace "abc" against "a%c": a matches, and % is recorded at text position 1. Then b fails
    // against c, so the % swallows b and matching resumes at position 2, where c matches. Empty
    // text skips the loop, so it matches only a pattern made of nothing but %.
    while (textPosition < textCodePoints.length) {
      if (patternPosition < pattern.length && (pattern[patternPosition] == ANY_MANY)) {
        // Remember the last percent and where its span currently ends, so a later mismatch can
        // backtrack by letting that percent swallow one more character
        lastPercentPosition = patternPosition++;
        percentMatchEndPosition = textPosition;
      } else if (patternPosition < pattern.length && ((pattern[patternPosition] == ANY_ONE) || codePointsEqual(textCodePoints[textPosition], pattern[patternPosition], caseSensitive))) {
        patternPosition++;
        textPosition++;
      } else if (lastPercentPosition < 0) {
        // With no % seen yet there is nothing to backtrack into, so the first mismatch, or text
        // left over after the pattern ends, fails.
        return false;
      } else {
        patternPosition = lastPercentPosition + 1;
        percentMatchEndPosition++;
        textPosition = percentMatchEndPosition;
      }
    }

    // We might still have more trailing % in the pattern but these can match zero characters:
    while (patternPosition < pattern.length && pattern[patternPosition] == ANY_MANY) {
      patternPosition++;
    }

    return patternPosition == pattern.length;
  }

  private static int[] parseLikePattern(String likeText) {
    final int[] input = likeText.codePoints().toArray();
    final int[] output = new int[input.length];  // escape characters are removed so the token array may be shorter
    int length = 0;

    int i = 0;
    while (i < input.length) {
      switch (input[i]) {
        case '%' -> output[length++] = ANY_MANY;
        case '_' -> output[length++] = ANY_ONE;
        case '\\' -> {
          // Backslash makes the next character literal; a trailing backslash is dropped
          i++;
          if (i < input.length) {
            output[length++] = input[i];
          }
        }
        default -> output[length++] = input[i];
      }
      i++;
    }

    return Arrays.copyOf(output, length);
  }

  private static boolean codePointsEqual(int a, int b, boolean caseSensitive) {
    if (a == b) {
      return true;
    }
    if (!caseSensitive) {
      // Mapping both sides to upper case and then to lower case also matches letters whose single
      // case mappings do not round-trip.
      return Character.toLowerCase(Character.toUpperCase(a)) == Character.toLowerCase(Character.toUpperCase(b));
    }
    return false;
  }
}
