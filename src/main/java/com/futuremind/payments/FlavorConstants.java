package com.futuremind.payments;

/**
 * Ta klasa ma za zadanie posiadać globalne stałe rozszerzające APIavantis
 */
public class FlavorConstants {
    /**
     * Adres bramki billingowej
     */
    public static final String BILLING_URL = "https://billing.example/scipg/directpayPaymentProvider";
}
