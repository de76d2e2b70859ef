/*
 * Holds one sticker pack's details for the shop list; every value is fixed at construction except
 * the downloaded and purchased flags.
 */
package com.pelvelor.anar;

/**
 * One sticker pack of the shop list. price "0" means free. downloadUrl is not kept: the pack is
 * downloaded by id (StickerPage).
 */
public class StickerPackageObject {

	private String packId, price, title, coverImageUrl, packDesc, contactImageUrl, thumbnailPackUrl;
	private boolean isDownloaded, isPurchased;

	/**
	 * Parameter order differs from field order: downloadUrl comes fourth and is dropped, and
	 * thumbnailPackUrl comes last, after the two flags.
	 */
	public StickerPackageObject(String packId, String price, String title, String downloadUrl, String coverImageUrl, String packDesc, String contactImageUrl, boolean isDownloaded, boolean isPurchased, String thumbnailPackUrl) {
		this.packId = packId;
		this.price = price;
		this.title = title;
		this.coverImageUrl = coverImageUrl;
		this.packDesc = packDesc;
		this.contactImageUrl = contactImageUrl;
		this.isDownloaded = isDownloaded;
		this.isPurchased = isPurchased;
		this.thumbnailPackUrl = thumbnailPackUrl;
	}

	public String getPackId() {
		return packId;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public String getCoverImageUrl() {
		return coverImageUrl;
	}

	public String getPackageDesc() {
		return packDesc;
	}

	public String getPackageContactImage() {
		return contactImageUrl;
	}

	public String getThumbnailPackUrl() {
		return thumbnailPackUrl;
	}

	public boolean isDownloaded() {
		return isDownloaded;
	}

	/**
	 * One-way: a pack can be marked downloaded but never unmarked.
	 */
	public void setIsDownloaded() {
		isDownloaded = true;
	}

	public boolean getIsPurchased() {
		return isPurchased;
	}

	/**
	 * One-way as well; no method clears the purchase.
	 */
	public void setIsPurchased() {
		isPurchased = true;
	}
}
