package it.app3.android.apps.mss.models;

import it.app3.android.libs.domain.models.AbstractModel;

/**
 * One entry of the shopper's own list; kept in SQLite and serialized, never sent to the server.
 * An id of 0 means not yet stored.
 */
public class ShoplistItem extends AbstractModel {

	/**
	 * Kept fixed so lists serialized earlier still load after compatible field changes. Change it
	 * only when old stored lists may be dropped.
	 */
	private static final long serialVersionUID = -3086631904374675604L;

	/**
	 * SQLite row id; 0 until the item is stored.
	 */
	private long id;
	private String description;
	private String scancode;
	private int amount;
	private boolean favorite;
	private boolean inBasket;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getScancode() {
		return scancode;
	}

	public void setScancode(String scancode) {
		this.scancode = scancode;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isInBasket() {
		return inBasket;
	}

	public void setInBasket(boolean inBasket) {
		this.inBasket = inBasket;
	}
}
