/*
 * Adds Android Parcelable support to a Repository entry carrying type, symbol and value strings,
 * so it can travel in an Intent or Bundle. writeToParcel and CREATOR must handle the three strings
 * in the same order.
 */
package pl.dalmevia.mobile.neokartka.service.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class RepositoryPayment extends Repository implements Parcelable
{

	public RepositoryPayment()
	{
		super();
	}

	public RepositoryPayment(String type, String symbol, String value)
	{
		super(type, symbol, value);
	}

	@Override
	public int describeContents()
	{
		// Returns 0 because the parcel carries only strings and no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag)
	{
		// The write order is type, symbol, value; createFromParcel reads them back in exactly this
		// order, so reordering one side scrambles the fields.
		dest.writeString(type);
		dest.writeString(symbol);
		dest.writeString(value);

	}

	public static final Parcelable.Creator<RepositoryPayment>	CREATOR		= new Parcelable.Creator<RepositoryPayment>()
																			{

																				@Override
																				public RepositoryPayment[] newArray(int size)
																				{
																					return new RepositoryPayment[size];
																				}

																				@Override
																				public RepositoryPayment createFromParcel(Parcel source)
																				{
																					// Uses the no-arg constructor and then assigns the
																					// inherited fields directly, in the same order they
																					// were written.
																					RepositoryPayment payment = new RepositoryPayment();
																					payment.type = source.readString();
																					payment.symbol = source.readString();
																					payment.value = source.readString();
																					return payment;
																				}
																			};

}
