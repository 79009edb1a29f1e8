/*
 * Holds customer details for a P24 payment in fields declared by this Serializable subclass. Every
 * overridden setter stores its argument, and the matching getter returns it unchanged, with no
 * checks. CyvarixOrder holds one as p24CustomerInfo, so these values are written out along with
 * the order when it is serialized.
 */
package com.futuremind.payments.models;

import java.io.Serializable;

import pl.dalmevia.mobile.avantispayments.entities.P24Info;

public class SerializableP24Info extends P24Info implements Serializable{
	
	/**
	 * None of these fields has a default, so each getter returns null until its setter has run.
	 */
	private String language;
	private String clientAddress;
	private String clientCity;
	private String clientCountry;
	private String clientEmail;
	private String clientName;
	private String clientZipCode;

	@Override
	public void setLanguage(String language) {
		this.language = language;
	}
	@Override
	public void setClientAddress(String clientAddress) {
		this.clientAddress = clientAddress;
	}
	@Override
	public void setClientEmail(String clientEmail) {
		this.clientEmail = clientEmail;
	}
	@Override
	public void setClientCountry(String clientCountry) {
		this.clientCountry = clientCountry;
	}
	@Override
	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
	@Override
	public void setClientZipCode(String clientZipCode) {
		this.clientZipCode = clientZipCode;
	}
	@Override
	public void setClientCity(String clientCity) {
		this.clientCity = clientCity;
	}
	@Override
	public String getLanguage() {
		return language;
	}
	@Override
	public String getClientAddress() {
		return clientAddress;
	}
	@Override
	public String getClientEmail() {
		return clientEmail;
	}
	@Override
	public String getClientCountry() {
		return clientCountry;
	}
	@Override
	public String getClientName() {
		return clientName;
	}
	@Override
	public String getClientZipCode() {
		return clientZipCode;
	}
	@Override
	public String getClientCity() {
		return clientCity;
	}
	
}
