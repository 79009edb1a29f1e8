/*
 * Base for full-screen overlays. It inflates a shared frame and gives the frame a click listener
 * that does nothing, so taps do not reach views underneath. It then adds the subclass's own view,
 * obtained from onOverlayViewPrepared during onCreateView. Each subclass also supplies a title
 * through getActionBarTitle.
 */
package pl.dalmevia.mobile.neokartka.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.renririo.neokartka.R;

public abstract class OverlayFragment extends Fragment
{

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup toReturn = (ViewGroup) inflater.inflate(R.layout.fragment_overlay, container, false);
		toReturn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Let nothing come through
			}
		});
		// Subclasses bind their views in this hook, so those views are ready before
		// onActivityCreated.
		toReturn.addView(onOverlayViewPrepared(inflater, toReturn));
		return toReturn;
	}

	protected abstract View onOverlayViewPrepared(LayoutInflater inflater, View container);

	protected abstract String getActionBarTitle();

}
