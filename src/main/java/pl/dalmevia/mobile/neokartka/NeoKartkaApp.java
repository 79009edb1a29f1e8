package pl.dalmevia.mobile.neokartka;

import android.os.Bundle;

import java.util.ArrayList;

import pl.cyvarix.common.CyvarixApp;
import pl.dalmevia.mobile.neokartka.service.entities.RepositoryPayment;

/**
 * Application base of the postcard module. It keeps the state codes of the postcard service's
 * tasks: -2 idle, 0 started, 2 ok, -1 failed, 1 finished without a result.
 */
public class NeoKartkaApp extends CyvarixApp {

    /** Told of the postcard service's task status changes. */
    public interface OnServiceTaskStatusChangeListener {
        void onTaskStatusChange(long code, Bundle data);
    }

    private int sendImage = -2;
    private int categoryContent = -2;
    private int itemContent = -2;
    private int paymentsContent = -2;
    private ArrayList<RepositoryPayment> repositoryPayments;
    private OnServiceTaskStatusChangeListener onServiceTaskStatusChangeListener;

    public void setSendImage(int sendImage) {
        this.sendImage = sendImage;
    }

    public int getCategoryContent() {
        return categoryContent;
    }

    public void setCategoryContent(int categoryContent) {
        this.categoryContent = categoryContent;
    }

    public int getItemContent() {
        return itemContent;
    }

    public void setItemContent(int itemContent) {
        this.itemContent = itemContent;
    }

    public void setPaymentsContent(int paymentsContent) {
        this.paymentsContent = paymentsContent;
    }

    public void setRepositoryPayments(ArrayList<RepositoryPayment> repositoryPayments) {
        this.repositoryPayments = repositoryPayments;
    }

    public OnServiceTaskStatusChangeListener getOnServiceTaskStatusChangeListener() {
        return onServiceTaskStatusChangeListener;
    }
}
