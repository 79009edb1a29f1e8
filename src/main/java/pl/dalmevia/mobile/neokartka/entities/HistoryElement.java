/*
 * Deprecated history record that pairs an id and a symbol with an order, an obverse saved element
 * and an order response. The five-argument constructor and the String setters build each part by
 * passing the string to that part's constructor; the other setters take ready objects. Each
 * accessor is synchronized on the instance, so reads and writes from different threads are
 * ordered.
 */
package pl.dalmevia.mobile.neokartka.entities;

import pl.dalmevia.mobile.neokartka.service.entities.Order;
import pl.dalmevia.mobile.neokartka.service.entities.OrderResponse;

@Deprecated
public class HistoryElement {

	private int id;
	/**
	 * Empty string rather than null when built with the no-argument constructor.
	 */
	private String symbol = "";
	private Order order;
	private ObverseSavedElement obverseSavedElement;
	private OrderResponse orderResponse;

	public HistoryElement() {
	}

	public HistoryElement(int id, String symbol, String order,
			String obverseSavedElement, String orderResponse) {
		this.id = id;
		this.symbol = symbol;
		this.order = new Order(order);
		this.obverseSavedElement = new ObverseSavedElement(obverseSavedElement);
		this.orderResponse = new OrderResponse(orderResponse);
	}

	public synchronized String getSymbol() {
		return symbol;
	}

	public synchronized void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public synchronized int getId() {
		return id;
	}

	public synchronized void setId(int id) {
		this.id = id;
	}

	public synchronized Order getOrder() {
		return order;
	}

	public synchronized void setOrder(Order order) {
		this.order = order;
	}

	public synchronized ObverseSavedElement getObverseSavedElement() {
		return obverseSavedElement;
	}

	public synchronized void setObverseSavedElement(
			ObverseSavedElement obverseSavedElement) {
		this.obverseSavedElement = obverseSavedElement;
	}

	public synchronized OrderResponse getOrderResponse() {
		return orderResponse;
	}

	public synchronized void setOrderResponse(OrderResponse orderResponse) {
		this.orderResponse = orderResponse;
	}
	
	public synchronized void setOrder(String order) {
		this.order = new Order(order);
	}

	/**
	 * Named setObversSavedElement, unlike the object setter; it builds the element from the given
	 * string.
	 */
	public synchronized void setObversSavedElement(String obverseSavedElement) {
		this.obverseSavedElement = new ObverseSavedElement(obverseSavedElement);
	}

	public synchronized void setOrderResponse(String orderResponse) {
		this.orderResponse = new OrderResponse(orderResponse);
	}

}
