/*
 * Holds one order in the user's history: the order, the server's reply, the chosen collage or
 * predefined image, the category and the format. An element with no reply is still a project
 * (isInProjectState). The Bundle constructor and createFromScratchBundle use the same three keys,
 * so order, item and collage round-trip, while the reply, category, format and id do not; an
 * element built from a Bundle gets a fresh random id. Elements sort newest first by the order's
 * creation date.
 */
package pl.dalmevia.mobile.neokartka.data;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import pl.dalmevia.mobile.neokartka.cardmodels.Collage;
import pl.dalmevia.mobile.neokartka.rest.entities.Category;
import pl.dalmevia.mobile.neokartka.rest.entities.Order;
import pl.dalmevia.mobile.neokartka.rest.entities.PredefinedImageItem;
import pl.dalmevia.mobile.neokartka.utils.Transformer;

public class HistoryElement implements Serializable, Comparable<HistoryElement> {

	public static final int NO_FORMAT = -1;

	/**
	 * Server reply for the order; null means the element is still a project.
	 */
	private Order response;
	private Order order;

	private Collage collage;

	private PredefinedImageItem predefinedImageItem;

	private Category category;

	public long paymentTimestamp;
	private int formatId = NO_FORMAT;
	/**
	 * Random per instance; only prepareElementToCopyProcess replaces it.
	 */
	private String id = UUID.randomUUID().toString();

	public HistoryElement() {
	}

	public HistoryElement(Context context, Bundle savedInstanceState) {

		this();

		if (savedInstanceState != null){

			if (savedInstanceState.containsKey(Extras.EXTRA_ORDER)){
				order = (Order) savedInstanceState.getSerializable(Extras.EXTRA_ORDER);
			}

			if (savedInstanceState.containsKey(Extras.EXTRA_PREDEFINED_IMAGE_ITEM)){
				predefinedImageItem = (PredefinedImageItem) savedInstanceState.getSerializable(Extras.EXTRA_PREDEFINED_IMAGE_ITEM);
			}

			if (savedInstanceState.containsKey(Extras.EXTRA_COLLAGE)){
				collage = (Collage) savedInstanceState.getSerializable(Extras.EXTRA_COLLAGE);
			}
		}
	}

	public boolean hasCollage(){
		return collage != null;
	}

	public boolean isInProjectState() {
		return response == null;
	}

	public Bundle createFromScratchBundle() {

		Bundle bundle = new Bundle();

		bundle.putSerializable(Extras.EXTRA_ORDER, getOrder());
		bundle.putSerializable(Extras.EXTRA_PREDEFINED_IMAGE_ITEM, getPredefinedImageItem());
		bundle.putSerializable(Extras.EXTRA_COLLAGE, getCollage());

		return bundle;
	}

	public synchronized String getId() {
		return id;
	}

	public Order getOrder() {
		return order;
	}

	public void setOrder(Order order) {
		this.order = order;
	}
	
	public Collage getCollage() {
		return collage;
	}

	public void setCollage(Collage collage) {
		this.collage = collage;
	}

	public Order getOrderResponse() {
		return response;
	}

	public void setOrderResponse(Order response) {
		this.response = response;
	}
	
	public PredefinedImageItem getPredefinedImageItem() {
		return predefinedImageItem;
	}

	public void setPredefinedImageItem(PredefinedImageItem predefinedImageItem) {
		this.predefinedImageItem = predefinedImageItem;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public void setFormatId(int formatId) {
		this.formatId = formatId;
	}

	public int getFormatId() {
		return formatId;
	}

	/**
	 * Both elements need a non-null order, since createDate is read without a check. Missing or
	 * unparseable dates sort before real ones, and real dates sort newest first: for a later A and
	 * an earlier B, dateA.compareTo(dateB) is 1, negated to -1, so A comes first.
	 */
	@Override
	public int compareTo(@NonNull HistoryElement another) {
		String date1 = getOrder().createDate;
		String date2 = another.getOrder().createDate;

		if (date1 == null && date2 == null)
			return 0;

		if (date1 == null)
			return -1;

		if (date2 == null)
			return 1;

		Date dateA = Transformer.parseDate(date1);
		Date dateB = Transformer.parseDate(date2);
		if (dateA == null || dateB == null) {
			return dateA == dateB ? 0 : (dateA == null ? -1 : 1);
		}

		return -dateA.compareTo(dateB); //minus to place new elements as a first in the list
	}

	/**
	 * Turns the element into a new project: it takes the given id, gets a fresh order stamped with
	 * the current date, and loses its reply so isInProjectState becomes true; collage, item,
	 * category and format are kept.
	 */
	public String prepareElementToCopyProcess(String uuid) {
		id = uuid;
		order = new Order();
		order.createDate = Transformer.getInstance().getCurrentDate();
		response = null;
		return id;
	}

}
