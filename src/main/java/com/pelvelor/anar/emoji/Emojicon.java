package com.pelvelor.anar.emoji;

/**
 * One emoji, kept as its text (a surrogate pair for the code points above 0xFFFF).
 */
public class Emojicon {

	private String emoji;

	private Emojicon(String emoji) {
		this.emoji = emoji;
	}

	public static Emojicon fromCodePoint(int codePoint) {
		return new Emojicon(new String(Character.toChars(codePoint)));
	}

	public String getEmoji() {
		return emoji;
	}
}
