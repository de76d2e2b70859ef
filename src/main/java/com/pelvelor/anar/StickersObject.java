/*
 * Holds a sticker's name, width, height and a show flag that starts false and can only be switched
 * to true.
 */
package com.pelvelor.anar;

public class StickersObject {

	private String uri;
	private int width;
	private int height;
	private boolean show;

	public StickersObject(String uri,int width,int height) {
		show = false;
		this.height = height;
		this.width = width;
		this.uri = uri;
	}

	public String getStickerName() {
		// Returns the string passed as uri to the constructor.
		return uri;
	}

	public int getStickerheight() {
		return height;
	}

	public int getStickerwidth() {
		return width;
	}
	
	public void setStickerwidth(int width) {
		this.width = width;
	}

	public boolean getStickerShow() {
		return show;
	}

	public void setStickershow() {
		this.show = true;
	}

}
