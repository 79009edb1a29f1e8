/*
 * Single-method contract for a tracking import run with a Context.
 */
package pl.renririo.cyvarix.modules.tracking.processors;

import android.content.Context;

public interface TrackingProcessor {

  public void invoke(Context context);
}
