package com.albenex.pss.manager.model;

import java.awt.Dimension;
import java.io.Serializable;

/**
 * Supported Display Aspect Ratio
 */
public class VideoDar implements Serializable {
	private static final long serialVersionUID = -7204482791524783180L;

	/**
	 * A width of 0 marks "no aspect ratio": frames are shown at their own size.
	 */
	public static final VideoDar SQUARE_PIXELS   = new VideoDar(0, 0);
	public static final VideoDar SIXTEEN_BY_NINE = new VideoDar(16, 9);
	public static final VideoDar FOUR_BY_THREE   = new VideoDar( 4, 3);

	/**
	 * Keeps both terms within 16 bits so toPacked can hold them in one int.
	 */
	private static final int MAX_ELEMENT = Short.MAX_VALUE;

	private final int width;
	private final int height;

	private VideoDar(int width, int height) {
		this.width  = width;
		this.height = height;
	}

	/**
	 * Computes the display size corresponding to a frame size and
	 * a display aspect ratio.
	 */
	public Dimension getDisplaySize(int width, int height) {
		// With square pixels the frame size is returned unchanged.
		if (this.width == 0) {
			return new Dimension(width, height);
		}
		// The width is rounded to the nearest pixel: at 16:9 and height 480, (480*16 + 4) / 9 =
		// 853.
		return new Dimension((height * this.width + (this.height >> 1)) / this.height, height);
	}

	/**
	 * Computes the display size corresponding to a frame size and
	 * a display aspect ratio.
	 */
	public Dimension getDisplaySize(Dimension frameSize) {
		if (this.width == 0) {
			return frameSize;
		}
		return new Dimension((frameSize.height * this.width + (this.height >> 1)) / this.height, frameSize.height);
	}

	/**
	 * Tells if a frame size fulfills square pixel conditions.
	 */
	public static boolean hasSquarePixels(Dimension frameSize, VideoDar dar) {
		// A missing or square ratio, or a missing frame, is treated as already square.
		if (dar == null || dar.width == 0 || dar.height == 0 || frameSize == null) {
			return true;
		}
		return (frameSize.width * dar.height) == (dar.width * frameSize.height);
	}

	/**
	 * Tells if a frame size fulfills square pixel conditions.
	 */
	public static boolean hasSquarePixels(int width, int height, VideoDar dar) {
		if (dar == null || dar.width == 0 || dar.height == 0) {
			return true;
		}
		return (width * dar.height) == (dar.width * height);
	}

	/**
	 * Creates an aspect ratio, or square pixels if it matches the frame size.
	 */
	public static VideoDar from(long num, long den, int width, int height) {
		// Returns SQUARE_PIXELS when the ratio equals the frame's own width:height, so 1920x1080
		// at 16:9 gives SQUARE_PIXELS.
		VideoDar result = from(num, den);
		if (hasSquarePixels(width, height, result)) {
			return SQUARE_PIXELS;
		}
		return result;
	}

	/**
	 * Creates an aspect ratio.
	 */
	public static VideoDar from(int num, int den) {
		// guard: invalid ratio yields square pixels
		if (num <= 0 || den <= 0) {
			return SQUARE_PIXELS;
		}

		// simplify
		final int gcd = computeHcd(num, den);
		if (gcd > 1) {
			num = num / gcd;
			den = den / gcd;
		}
		if (num > MAX_ELEMENT || den > MAX_ELEMENT) {
			// Halving both terms keeps the ratio only approximately; they are reduced again
			// afterwards.
			while (num > MAX_ELEMENT || den > MAX_ELEMENT) {
				num /= 2;
				den /= 2;
			}
			final int gcd2 = computeHcd(num, den);
			if (gcd2 > 1) {
				num = num / gcd2;
				den = den / gcd2;
			}
		}

		// cached favourites
		if (num == 16 && den == 9) {
			return SIXTEEN_BY_NINE;
		}
		if (num == 4 && den == 3) {
			return FOUR_BY_THREE;
		}
		return new VideoDar(num, den);
	}

	/**
	 * Creates an aspect ratio.
	 */
	public static VideoDar from(long num, long den) {
		// guard: invalid ratio yields square pixels
		if (num <= 0 || den <= 0) {
			return SQUARE_PIXELS;
		}

		// simplify
		final long gcd = computeHcd(num, den);
		if (gcd > 1) {
			num = num / gcd;
			den = den / gcd;
		}
		if (num > MAX_ELEMENT || den > MAX_ELEMENT) {
			while (num > MAX_ELEMENT || den > MAX_ELEMENT) {
				num /= 2;
				den /= 2;
			}
			final long gcd2 = computeHcd(num, den);
			if (gcd2 > 1) {
				num = num / gcd2;
				den = den / gcd2;
			}
		}

		// cached favourites
		if (num == 16 && den == 9) {
			return SIXTEEN_BY_NINE;
		}
		if (num == 4 && den == 3) {
			return FOUR_BY_THREE;
		}
		return new VideoDar((int)num, (int)den);
	}

	public int toPacked() {
		// Width goes in the upper 16 bits and height in the lower 16, so packing SQUARE_PIXELS
		// gives 0.
		return (this.width << 16) | this.height;
	}

	public static VideoDar fromPacked(int packed) {
		if (packed == 0) {
			return SQUARE_PIXELS;
		}
		// These values are what toPacked gives for FOUR_BY_THREE and SIXTEEN_BY_NINE, so the
		// cached instances are returned.
		if (packed == 262147) {
			return FOUR_BY_THREE;
		}
		if (packed == 1048585) {
			return SIXTEEN_BY_NINE;
		}
		// The mask keeps a width at or above 2^15 from turning negative after the shift.
		final int num = (packed >> 16) & 0xffff;
		final int den = packed & 0xffff;
		if (num <= 0 || den <= 0) {
			return SQUARE_PIXELS;
		}
		return new VideoDar(num, den);
	}

	/**
	 * Computes the pixel aspect ratio corresponding to a frame size and
	 * a display aspect ratio.
	 */
	public static Dimension computePixelAspectRatio(Dimension frameSize, VideoDar dar) {
		if (dar == null || dar.width == 0 || dar.height == 0) {
			return new Dimension(1, 1);
		}
		// Pixel aspect ratio = (DAR width * frame height) : (DAR height * frame width). The
		// products are computed as long so they do not overflow int.
		final VideoDar par = VideoDar.from((long)dar.width * frameSize.height, (long)dar.height * frameSize.width);
		if (par.width == 0) {
			return new Dimension(1, 1);
		}
		return new Dimension(par.width, par.height);
	}

	/**
	 * Computes the display aspect ratio from a frame size and a pixel aspect ratio.
	 */
	public static VideoDar fromPixelAspectRatio(Dimension frameSize, Dimension par) {
		if (par.width == 0 || par.height == 0) {
			return SQUARE_PIXELS;
		}
		final long w = (long)frameSize.width  * par.width;
		final long h = (long)frameSize.height * par.height;
		// The pixel-scaled frame size gives the display ratio, which falls back to SQUARE_PIXELS
		// when it matches the frame.
		return from(w, h, frameSize.width, frameSize.height);
	}

	@Override
	public int hashCode() {
		// Consistent with equals, because packing is one-to-one for terms within 16 bits.
		return this.toPacked();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof VideoDar)) {
			return false;
		}
		final VideoDar o = (VideoDar)obj;
		return this.width == o.width && this.height == o.height;
	}

	@Override
	public String toString() {
		// Square pixels print as an empty string.
		if (this.width <= 0 || this.height <= 0) {
			return "";
		}
		return this.width + ":" + this.height;
	}

	/**
	 * Return highest common divisor using euclidean algorithm.
	 */
	private static int computeHcd(int a, int b) {
		return b == 0 ? a : computeHcd(b, a % b);
	}

	/**
	 * Return highest common divisor using euclidean algorithm.
	 */
	private static long computeHcd(long a, long b) {
		return b == 0 ? a : computeHcd(b, a % b);
	}
}
