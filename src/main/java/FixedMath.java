/*
 * 16.16 fixed-point helpers: conversion, sine and cosine on a 512-step circle (sin(128) is
 * exactly toFixed(1)), integer square root and 2-element vectors.
 */
public class FixedMath
{
	public static final int unitSpeed = 1 << 16;
	public static final int slowSpeed = unitSpeed / 2;
	public static final int fastSpeed = unitSpeed * 2;

	/** Quarter wave, 65536 * sin(2 * pi * i / 512) for i = 0..128. */
	private static final int[] quarter = new int[129];

	static
	{
		for (int i = 0; i <= 128; i++)
		{
			quarter[i] = (int) (Math.sin(Math.PI * i / 256.0) * 65536.0 + 0.5);
		}
	}

	public static int toFixed(int v)
	{
		return v << 16;
	}

	/** Floor of a fixed value (arithmetic shift). */
	public static int toInt(int fx)
	{
		return fx >> 16;
	}

	/** Sine of angle (512 steps per turn, any int) as a fixed value. */
	public static int sin(int angle)
	{
		int a = angle & 511;
		if (a < 128)
		{
			return quarter[a];
		}
		if (a < 256)
		{
			return quarter[256 - a];
		}
		if (a < 384)
		{
			return -quarter[a - 256];
		}
		return -quarter[512 - a];
	}

	public static int cos(int angle)
	{
		return sin(angle + 128);
	}

	/** Integer square root (floor); 0 for v <= 0. */
	public static int sqrt(int v)
	{
		if (v <= 0)
		{
			return 0;
		}
		int r = 0;
		int bit = 1 << 30;
		while (bit > v)
		{
			bit >>= 2;
		}
		while (bit != 0)
		{
			if (v >= r + bit)
			{
				v -= r + bit;
				r = (r >> 1) + bit;
			}
			else
			{
				r >>= 1;
			}
			bit >>= 2;
		}
		return r;
	}

	/** out = a + b for two-element vectors; out may be a or b. */
	public static void add(int[] a, int[] b, int[] out)
	{
		out[0] = a[0] + b[0];
		out[1] = a[1] + b[1];
	}

	public static void copy(int[] src, int[] dst)
	{
		dst[0] = src[0];
		dst[1] = src[1];
	}
}
