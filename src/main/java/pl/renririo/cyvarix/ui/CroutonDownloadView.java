/*
 * A banner offering a map database update to one of two map fragments and then showing the
 * download's progress. Both constructors inflate the same layout. Accept calls the fragment's
 * startDownloading with the stored URL and timestamp, then switches to the downloading layout.
 * Decline calls cancelDownloading. setDbData has to run before accept is tapped, or a null URL and
 * timestamp 0 are passed. setState picks which of the buttons, message and bar are visible, and
 * updateProgress drives the bar.
 */
package pl.renririo.cyvarix.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.modules.mailboxes.FragmentMailboxesMap;
import pl.renririo.cyvarix.modules.offices.FragmentOfficesMap;

public class CroutonDownloadView extends FrameLayout{

    protected static final String TAG = "CroutonDownloadView";
    /**
     * Three distinct arbitrary codes; setState ignores any other value.
     */
    public static final int STATE_PRE_DOWNLOAD = 123;
    public static final int STATE_DOWNLOADING = 124;
    public static final int STATE_ERROR = 125;

    String dbUrl;
    int dbTimestamp;

    ProgressBar progressBar;
    ImageButton acceptBtn;
    ImageButton declineBtn;
    TextView msg;
    /**
     * Becomes true on the first updateProgress call and nothing here clears it. Only that first
     * call forces the downloading layout.
     */
    private boolean isDownloading = false;

    public CroutonDownloadView(Context context, FragmentMailboxesMap parentFrag) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.crouton_db_update, this);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        acceptBtn = (ImageButton) findViewById(R.id.accept);
        declineBtn = (ImageButton) findViewById(R.id.decline);
        msg = (TextView) findViewById(R.id.msg);

        acceptBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment is told to start before the banner hides accept, so the fragment
                // receives the URL whatever the layout does.
                parentFrag.startDownloading(dbUrl, dbTimestamp);
                setState(STATE_DOWNLOADING);
            }
        });

        declineBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                parentFrag.cancelDownloading();
            }
        });

        setState(STATE_PRE_DOWNLOAD);
    }

    /**
     * Identical to the mailboxes constructor apart from the fragment type that receives
     * startDownloading and cancelDownloading.
     */
    public CroutonDownloadView(Context context, FragmentOfficesMap parentFrag) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.crouton_db_update, this);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        acceptBtn = (ImageButton) findViewById(R.id.accept);
        declineBtn = (ImageButton) findViewById(R.id.decline);
        msg = (TextView) findViewById(R.id.msg);

        acceptBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                parentFrag.startDownloading(dbUrl, dbTimestamp);
                setState(STATE_DOWNLOADING);
            }
        });

        declineBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                parentFrag.cancelDownloading();
            }
        });

        setState(STATE_PRE_DOWNLOAD);
    }

    public void setDbData(String dbUrl, int dbTimestamp) {
        this.dbUrl = dbUrl;
        this.dbTimestamp = dbTimestamp;
    }

    public void updateProgress(float progress) {
        if (!isDownloading) {
            isDownloading = true;
            setState(STATE_DOWNLOADING);
        }
        // A non-negative value is truncated onto a determinate bar, so 42.7 sets 42. A negative
        // value switches to indeterminate mode and hides decline.
        if (progress >= 0) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress((int) progress);
        }
        else {
            progressBar.setIndeterminate(true);
            // Nothing here shows decline again except a later setState call, which makes it
            // visible in every handled state.
            declineBtn.setVisibility(GONE);
        }
    }

    public void setState(int state) {
        switch (state) {
            // Error reuses the pre-download layout with the error text, so accept is available
            // again as a retry.
            case STATE_ERROR:
                acceptBtn.setVisibility(VISIBLE);
                declineBtn.setVisibility(VISIBLE);
                msg.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                msg.setText(R.string.database_update_error);
                break;
            case STATE_PRE_DOWNLOAD:
                acceptBtn.setVisibility(VISIBLE);
                declineBtn.setVisibility(VISIBLE);
                msg.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                msg.setText(R.string.database_update_available);
                break;
            // Accept is hidden while downloading so a second download cannot be started. Decline
            // stays visible to cancel.
            case STATE_DOWNLOADING:
                acceptBtn.setVisibility(GONE);
                declineBtn.setVisibility(VISIBLE);
                msg.setVisibility(GONE);
                progressBar.setVisibility(VISIBLE);
                break;

            default:
                break;
        }
    }

}
