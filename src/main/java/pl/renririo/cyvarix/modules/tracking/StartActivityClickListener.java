/*
 * Click listener that starts a stored intent from a stored context; for ACTION_VIEW intents it
 * first sends a screen-view hit to the app's analytics tracker.
 */
package pl.renririo.cyvarix.modules.tracking;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pl.dalmevia.mobile.neokartka.NeoKartkaApp;
import pl.renririo.cyvarix.R;

public class StartActivityClickListener implements View.OnClickListener{

	private Intent intent;
	private Context context;
	
	public StartActivityClickListener(Context context, Intent intent) {
		this.intent = intent;
		this.context = context;
	}
	
	
	@Override
	public void onClick(View view) {
		// Intents without an action skip the tracking hit but are still started.
		if(intent!=null && intent.getAction()!=null) {
			if(intent.getAction().equals(Intent.ACTION_VIEW)) {
				/* wysyłanie "ekranu" gdy uzytkownik kliknie w link. */
				Tracker tracker = ((NeoKartkaApp)context.getApplicationContext()).getTracker();
				tracker.setScreenName(context.getString(R.string.activity_help));
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
		}
		context.startActivity(intent);
	}
	
}
