/*
 * Lazy-load task that builds the thumbnail of an empty collage for the given format and id through
 * CollagesHelper.getCollageThumbnail.
 */
package pl.dalmevia.mobile.neokartka.tasks;

import android.widget.ImageView;

import pl.dalmevia.mobile.neokartka.cardmodels.CollagesHelper;
import pl.dalmevia.mobile.neokartka.cardmodels.Format;

public class LazyLoadEmptyCollageTask extends LazyLoadCollageTask
{
	public LazyLoadEmptyCollageTask(Integer id, ImageView imgview, Format f)
	{
		super(id, imgview, f);

	}

	@Override
	protected Integer doInBackground(Void... params)
	{
		try
		{
			bmp = CollagesHelper.getCollageThumbnail(format, id);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any exception maps to status 0, so the base class leaves the view unchanged.
			return 0;
		}
		return 1;
	}

}
