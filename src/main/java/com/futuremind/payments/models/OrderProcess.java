/*
 * Abstract base for one order flow. A caller runs prepare to hand over the Android context,
 * SpiceManager and result callback, then makeOrder with the chosen method, and subclasses report
 * back through the callback. These three are transient, so after deserialization they are null
 * until prepare runs again.
 */
package com.futuremind.payments.models;

import android.content.Context;
import android.content.Intent;

import com.octo.android.robospice.SpiceManager;

import java.io.Serializable;

public abstract class OrderProcess implements Serializable {

	public interface OrderProcessCallback {
		public void onOrderSuccess(String envelOrderId);
		public void onOrderError(Exception e);
	}

	private transient Context cxt;
	private transient SpiceManager spiceManager;
	private transient OrderProcessCallback callback;

	public void prepare(Context cxt, SpiceManager spiceManager, OrderProcessCallback callback) {
		this.cxt = cxt;
		this.spiceManager = spiceManager;
		this.callback = callback;
	}

	protected Context getContext() {
		return cxt;
	}

	protected SpiceManager getSpiceManager() {
		return spiceManager;
	}

	protected OrderProcessCallback getOrderProcessCallback(){
		return callback;
	}

	public abstract void makeOrder(PaymentMethodModel selectedPaymentMethod);

	public abstract Intent getSuccessIntent();

	public abstract void onPaymentFinished();
	public abstract void onPaymentCanceled();
	public abstract boolean shouldReuseSelectedPaymentMethod();
}
