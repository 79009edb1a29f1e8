/*
 * Edits one of two greeting texts for the reverse side of a card, showing a live character
 * counter. newInstance passes the previous text and the slot number. onActivityCreated loads the
 * text, and the soft keyboard is shown on resume and hidden on pause. The accept menu item writes
 * the text back to the hosting ReverseActivity and closes this sub-fragment.
 */
package pl.dalmevia.mobile.neokartka.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import pl.dalmevia.mobile.neokartka.activities.ReverseActivity;
import pl.cyvarix.common.utils.UTF16TextWatcher;
import pl.renririo.neokartka.R;

public class GreetingsFragment extends Fragment
{

	EditText wishesEt;
	TextView counterTv;
	InputMethodManager inputManager;
	/**
	 * Slot that receives the saved text. It starts at FIRST_WISHES and is replaced by the "which"
	 * argument whenever arguments exist.
	 */
	private int whichWishes = 1;

	public static final int FIRST_WISHES = 1;
	public static final int SECOND_WISHES = 2;

	public static GreetingsFragment newInstance(String oldWishes, int whichWishes)
	{
		GreetingsFragment greetingsFragment = new GreetingsFragment();
		Bundle bundle = new Bundle();
		bundle.putString("wishes", oldWishes);
		bundle.putInt("which", whichWishes);
		greetingsFragment.setArguments(bundle);
		return greetingsFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.fragment_greetings, null);
		wishesEt = (EditText) layout.findViewById(R.id.greetings);
		counterTv = (TextView) layout.findViewById(R.id.counter);
		// Read from an integer resource and used here only to build the counter text.
		final int maxChars = getResources().getInteger(R.integer.wishesMaxChars);
		wishesEt.addTextChangedListener(new UTF16TextWatcher(getActivity()) {
			@Override
			public void afterTextChanged(Editable s) {
				super.afterTextChanged(s);
				// Shows the length in UTF-16 chars, so a 12-char text displays "12/" followed by
				// the limit.
				counterTv.setText(s.length() + "/" + maxChars);
			}
		});
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		if (getArguments() != null)
		{
			// Loading the text fires the watcher, so the counter matches the loaded greeting from
			// the start.
			wishesEt.setText(null);
			wishesEt.append(getArguments().getString("wishes"));
			whichWishes = getArguments().getInt("which");
		}

		// Fetched here because onResume, which calls showKeyboardOnStartup, runs after
		// onActivityCreated.
		inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private void showKeyboardOnStartup()
	{
		wishesEt.requestFocus();
		inputManager.showSoftInput(wishesEt, InputMethodManager.SHOW_IMPLICIT);
	}

	private void hideKeyboardOnPause()
	{
		// Hides the keyboard only while the field holds focus.
		if (wishesEt.hasFocus())
		{
			inputManager.hideSoftInputFromWindow(wishesEt.getWindowToken(), 0);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		showKeyboardOnStartup();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		hideKeyboardOnPause();
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.accept, menu);
	}

	/**
	 * Returns true only for the accept item. Any other item is passed to super, but false is
	 * returned regardless.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.accept:
			saveWishes();
			break;
		default:
			super.onOptionsItemSelected(item);
			return false;
		}
		return true;
	}

	/*
	 * Zapisuje życzenia i zamyka subFragment.
	 */
	private void saveWishes()
	{
		((ReverseActivity) getActivity()).setWishes(wishesEt.getText().toString(), whichWishes);
		((ReverseActivity) getActivity()).closeSubFragment();
	}
}
