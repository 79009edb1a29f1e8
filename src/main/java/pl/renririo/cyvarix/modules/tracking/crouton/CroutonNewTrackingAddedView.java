/*
 * Inflates the crouton_tracking_added layout into this FrameLayout and wires its accept button so
 * that a tap calls dismissCroutons on the owning ActivityTracking.
 */
package pl.renririo.cyvarix.modules.tracking.crouton;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.modules.tracking.ActivityTracking;

public class CroutonNewTrackingAddedView extends FrameLayout {

  public ActivityTracking parentActivity;
  ImageButton acceptBtn;
    
  public CroutonNewTrackingAddedView(Context context, final ActivityTracking parentActivity) {
    super(context);
    
    this.parentActivity = parentActivity;
    
    LayoutInflater.from(context).inflate(R.layout.crouton_tracking_added, this);
    
    acceptBtn = (ImageButton) findViewById(R.id.accept);
    // The listener captures the final constructor parameter, not the public field, so reassigning
    // parentActivity later does not change which activity is dismissed.
    acceptBtn.setOnClickListener(new OnClickListener() {
      
      @Override
      public void onClick(View v) {
        parentActivity.dismissCroutons();        
      }
    });
  }
}
