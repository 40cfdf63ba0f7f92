/*
 * Mutable width and height pair; equals with a null size returns false, and copy from null leaves
 * the fields unchanged.
 */
package com.melteno.shandianxia.util;

/**
 * 作用: 保存宽高尺寸
 */
public class MSize {

	public int width;
	public int height;

	public MSize() {
	}

	public MSize(int cx, int cy) {
		this.width = cx;
		this.height = cy;
	}

	public boolean equals(int w, int h) {
		return width == w && height == h;
	}

	public boolean equals(MSize s) {
		return s != null ? equals(s.width, s.height) : false;
	}

	public void copy(MSize s) {
		if (s != null) {
			width = s.width;
			height = s.height;
		}
	}

	@Override
	public String toString() {
		return new String("MSize: width = " + width + " height= " + height);
	}
}
