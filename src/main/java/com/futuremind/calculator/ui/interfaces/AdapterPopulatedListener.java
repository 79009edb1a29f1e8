/*
 * Declares one no-argument callback, adapterPopulated, for listeners notified once an adapter is
 * filled.
 */
package com.futuremind.calculator.ui.interfaces;

public interface AdapterPopulatedListener {
    void adapterPopulated();
}
