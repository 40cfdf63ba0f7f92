package com.melteno.shandianxia.util;

import android.content.res.Resources;

/**
 * 按屏幕宽度缩放设计稿上的像素值 (设计稿宽 720 像素). Needs no Context: it reads the system display.
 */
public class ScaleUtils {

	private static final float DESIGN_WIDTH = 720f;

	public static int scale(int designPx) {
		int width = Resources.getSystem().getDisplayMetrics().widthPixels;
		return Math.round(designPx * width / DESIGN_WIDTH);
	}
}
