package pl.renririo.cyvarix.modules.master.init_checks;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import pl.dalmevia.mobile.neokartka.rest.ApiConst;
import pl.dalmevia.mobile.neokartka.rest.entities.TermsVersion;

/**
 * Fetches the current terms version: its timestamp and the address of the terms page.
 */
public class TermsVersionRequest extends SpringAndroidSpiceRequest<TermsVersion> {

    public TermsVersionRequest() {
        super(TermsVersion.class);
    }

    @Override
    public TermsVersion loadDataFromNetwork() throws Exception {
        return getRestTemplate().getForObject(ApiConst.TERMS_VERSION_URL, TermsVersion.class);
    }
}
