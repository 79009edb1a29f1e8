/*
 * Downloads an array of banner items as JSON through the request's RestTemplate.
 */
package pl.renririo.cyvarix.modules.tracking;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.web.client.HttpClientErrorException;

import pl.renririo.cyvarix.modules.tracking.banner.BannerItem;

public class GetBannerRequest extends SpringAndroidSpiceRequest<BannerItem[]> {

    public GetBannerRequest() {
        super(BannerItem[].class);
    }

    @Override
    public BannerItem[] loadDataFromNetwork() throws Exception {

        BannerItem[] response = null;

        try {
            // A client error response (4xx) is logged and swallowed, so the request returns null
            // instead of failing.
            response = getRestTemplate().getForObject("https://mobile.parcel-app.example/docs/banner.json", BannerItem[].class);
        } catch (HttpClientErrorException e) {
            Log.d("Exeption", "Xex");
        }

        return response;
    }
}
