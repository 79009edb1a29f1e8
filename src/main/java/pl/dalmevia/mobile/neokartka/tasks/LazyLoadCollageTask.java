/*
 * Loads a collage thumbnail in the background and shows it in an ImageView once it is ready.
 * Subclasses fill bmp in doInBackground and return 1 on success or 0 on failure. onPostExecute
 * runs on the UI thread and sets the bitmap with a fade-in only if the view's tag still points at
 * this collage id, so a view reused for another collage keeps its newer content.
 */
package pl.dalmevia.mobile.neokartka.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import pl.dalmevia.mobile.neokartka.cardmodels.Collage;
import pl.dalmevia.mobile.neokartka.cardmodels.Format;
import pl.renririo.neokartka.R;

public abstract class LazyLoadCollageTask extends AsyncTask<Void, Void, Integer>
{
	private ImageView	imageview;
	protected Integer	id;
	protected Format	format;

	/**
	 * Written by doInBackground in a subclass and read by onPostExecute; AsyncTask orders these
	 * two calls, so no extra locking is used.
	 */
	protected Bitmap	bmp;

	public LazyLoadCollageTask(Integer id, ImageView imgview, Format f)
	{
		this.imageview = imgview;
		this.id = id;
		this.format = f;
	}

	@Override
	protected void onPostExecute(Integer status)
	{
		Collage tag = null;
		Object o = imageview.getTag(R.string.tag_collage_lazy_load);
		if (o instanceof Collage)
		{
			tag = (Collage) o;
		}

		if (status == 1)
		{
			// Only show the bitmap if the view still belongs to this collage
			if (imageview.getTag(R.string.tag_collage_lazy_load).equals(id) || (tag != null && tag.id == id))
			{
				imageview.setImageBitmap(bmp);

				// Fades from fully transparent to opaque over 250 ms, easing out.
				AlphaAnimation anim = new AlphaAnimation(0, 1);
				anim.setDuration(250);
				anim.setInterpolator(new DecelerateInterpolator());
				imageview.startAnimation(anim);
			}
		}
		super.onPostExecute(status);
	}

}
