/*
 * Base for status requests that poll. repeatRequest waits three seconds and runs
 * loadDataFromNetwork again, counting attempts per instance. Once max_retries is reached, it
 * throws OrderNotFinishedException.
 */
package pl.dalmevia.mobile.neokartka.rest.requests;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import pl.dalmevia.mobile.neokartka.entities.OrderNotFinishedException;

public abstract class OrderStatusRequest<RESULT> extends SpringAndroidSpiceRequest<RESULT> {

    public static int max_retries = 5;

    protected int retries = 0;

    public OrderStatusRequest(Class<RESULT> clazz) {
        super(clazz);
    }

    public RESULT repeatRequest() throws Exception {
        if(retries >= max_retries){
            throw new OrderNotFinishedException();
        }else{
            ++retries;
            Thread.sleep(3000);
            return loadDataFromNetwork();
        }
    }
}
