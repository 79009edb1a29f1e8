/*
 * A plain mutable holder for one category's fields, filled through the no-argument constructor and
 * setters. Nothing here checks or links values, so a category's parent is only the number in
 * parentId.
 */
package pl.dalmevia.mobile.neokartka.service.entities;

/**
 * A card category as the legacy sync service reads it and the category table stores it.
 */
public class Category {

	/**
	 * Numeric fields start at 0 and text fields at null until they are set.
	 */
	private long id;
	private String symbol;
	private String name;
	private String miniUrl;
	private String miniFileDirection;
	private int count;
	private long parentId;

	public Category() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMiniUrl() {
		return miniUrl;
	}

	public void setMiniUrl(String miniUrl) {
		this.miniUrl = miniUrl;
	}

	public String getMiniFileDirection() {
		return miniFileDirection;
	}

	public void setMiniFileDirection(String miniFileDirection) {
		this.miniFileDirection = miniFileDirection;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}
}
