/*
 * Renders a collage at full proportion into an ARGB_8888 bitmap and saves it, running as a
 * RoboSpice request so the work stays off the main thread. The request's result is the path
 * returned by Utils.saveFullBitmap.
 */
package pl.dalmevia.mobile.neokartka.tasks;

import android.content.Context;
import android.graphics.Bitmap;

import com.octo.android.robospice.request.SpiceRequest;

import pl.dalmevia.mobile.neokartka.cardmodels.Collage;
import pl.dalmevia.mobile.neokartka.cardmodels.Format;
import pl.dalmevia.mobile.neokartka.utils.Utils;

public class GenerateOriginalCollageTask extends SpiceRequest<String>
{
	/**
	 * A scale factor of 1.0, so the bitmap is generated at the format's normal size.
	 */
	private static final float	NORMAL_PROPORTION	= 1.0f;
	private Collage					collage;
	private Format					format;
	private Context				context;

	public GenerateOriginalCollageTask(Collage collage,Format format,Context context)
	{
		super(String.class);
		this.collage = collage;
		this.format = format;
		this.context = context;
	}

	@Override
	public String loadDataFromNetwork() throws Exception
	{
		Bitmap bitmap = collage.generateBitmap(context, format, NORMAL_PROPORTION, true,Bitmap.Config.ARGB_8888);
		String path = Utils.saveFullBitmap(context, bitmap);
		return path;
	}

}
