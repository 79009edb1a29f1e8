/*
 * Lazy-load task that builds a filled collage thumbnail through
 * CollagesHelper.getFilledCollageThumbnail, which also needs the Context passed in at
 * construction.
 */
package pl.dalmevia.mobile.neokartka.tasks;

import android.content.Context;
import android.widget.ImageView;

import pl.dalmevia.mobile.neokartka.cardmodels.CollagesHelper;
import pl.dalmevia.mobile.neokartka.cardmodels.Format;

public class LazyLoadFilledCollageTask extends LazyLoadCollageTask
{
	/**
	 * Passed to the helper from the background thread.
	 */
	Context cxt;

	public LazyLoadFilledCollageTask(Context c, Integer id, ImageView imgview, Format f)
	{
		super(id, imgview, f);
		this.cxt = c;
	}

	@Override
	protected Integer doInBackground(Void... params)
	{
		try
		{
			bmp = CollagesHelper.getFilledCollageThumbnail(cxt, format, id);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any exception maps to status 0, so onPostExecute does not touch the ImageView.
			return 0;
		}
		return 1;
	}

}
