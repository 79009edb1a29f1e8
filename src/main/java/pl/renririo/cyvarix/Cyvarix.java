/*
 * Application class that starts OneSignal push messaging and Stetho at launch, clears local user
 * data on logout and removes stamp rows owned by other logins on login. At start it registers a
 * notification-open handler, saves the OneSignal user id and a device UUID through CommonUtils,
 * and changes notification tags once, guarded by an AppSettingsHelper flag. Logout issues deletes
 * through NotifyingQueryHandler for mailbox, address-book and attachment data, and removes
 * attachment files on a background task before their rows are deleted.
 */
package pl.renririo.cyvarix;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.facebook.stetho.Stetho;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dalmevia.mobile.neokartka.NeoKartkaApp;
import pl.cyvarix.common.authentication.LoginAware;
import pl.cyvarix.common.dbutils.NotifyingQueryHandler;
import pl.cyvarix.common.utils.AppSettingsHelper;
import pl.cyvarix.common.utils.CommonUtils;
import pl.cyrelor.addressbook.database.AddressProvider;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.renririo.cyvarix.data.DbHelper;
import pl.renririo.cyvarix.data.CyvarixProvider;
import pl.renririo.cyvarix.notifications.NotificationOpenedHelper;
import pl.renririo.cyvarix.utils.DeviceUuidFactory;

public class Cyvarix extends NeoKartkaApp implements LoginAware {

    @Override
    public void onCreate() {
        super.onCreate();
        initOneSignal();
        Stetho.initializeWithDefaults(this);
    }

    /**
     * The OSInFocusDisplayOption.None setting stops OneSignal from showing its own notification
     * while the app is in the foreground.
     */
    public void initOneSignal() {
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new NotificationOpenedHelper(getApplicationContext()))
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
                .filterOtherGCMReceivers(true)
                .init();
        // Both listeners store the OneSignal user id: the observer re-reads it on every
        // subscription change, while idsAvailable hands it over once it is known, and the id goes
        // to saveDeviceId unchanged.
        OneSignal.addSubscriptionObserver(stateChanges -> initOneSignalDeviceId());
        OneSignal.idsAvailable((userId, registrationId) -> CommonUtils.saveDeviceId(getApplicationContext(), userId));

        // The device UUID is obtained from DeviceUuidFactory and saved again on every start.
        UUID uuid = new DeviceUuidFactory(getApplicationContext()).getDeviceUuid();
        CommonUtils.saveDeviceUUID(getApplicationContext(), uuid.toString());

        addGeneralTagsForNotifications();
    }

    private void initOneSignalDeviceId() {
        OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
        String userId = status.getSubscriptionStatus().getUserId();
        CommonUtils.saveDeviceId(getApplicationContext(), userId);
    }

    private void addGeneralTagsForNotifications() {
        AppSettingsHelper appSettingsHelper = new AppSettingsHelper(this);
        // The flag makes the tag change run once. It is set only after both OneSignal calls, so
        // the JSONException return leaves it unset and the change is tried again on the next
        // start.
        if (!appSettingsHelper.areChannelsAdded()) {

            List<String> tagKeysToRemove = new ArrayList<>();
            JSONObject info = new JSONObject();
            try {
                info.put("env_info", "true");

                tagKeysToRemove.add("env_general");
                tagKeysToRemove.add("env_card");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            OneSignal.deleteTags(tagKeysToRemove);
            OneSignal.sendTags(info);

            appSettingsHelper.setAreChannelsAdded(true);
        }
    }


    @Override
    public void performLogout() {
        NotifyingQueryHandler handler = new NotifyingQueryHandler(this, null, null);
        int token = 123;

        handler.startDelete(token, null, MailboxProvider.URI.DELETE_USER_DATA, null, null);
        token = 312;
        handler.startDelete(token, null, AddressProvider.URI.DELETE_USER_DATA, null, null);

        final NotifyingQueryHandler finalHandler = handler;
        // Attachment rows are deleted only in onPostExecute, after the background task has read
        // their file paths and removed the files; deleting the rows first would leave no paths to
        // find the files by.
        new DeleteAttachmentsTask(getContentResolver(), handler) {
            @Override
            protected void onPostExecute(Void aVoid) {
                finalHandler.startDelete(320, null, MailboxProvider.URI.DELETE_ATTACHMENTS, null, null);
            }
        }.execute();

        deleteUserInvoices();
        deleteUserNeostampSettings();
    }

    @Override
    public void onLogin(String login) {
        deleteOldUserStamps(login);
    }

    private void deleteUserNeostampSettings() {
        // apply writes the preference asynchronously; -1 replaces any stored sync_neostamps value.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("sync_neostamps", -1).apply();
    }

    private void deleteUserInvoices() {
        NotifyingQueryHandler handler = new NotifyingQueryHandler(this, null, null);
        int token = 123;
        handler.startDelete(token, null, MailboxProvider.URI.DELETE_USER_DATA, null, null);
    }

    private void deleteOldUserStamps(String login) {
        NotifyingQueryHandler handler = new NotifyingQueryHandler(this, Uri.parse(CyvarixProvider.CONTENT_URI + "/101"), null);
        int token = 234;
        // login is bound through the ? placeholder rather than concatenated. Under SQL rules, a
        // NULL owner makes the != test NULL, so such stamps are kept; only stamps with a different
        // non-null owner are deleted.
        handler.startDelete(token, null, Uri.parse(CyvarixProvider.CONTENT_URI + "/401"), DbHelper.COL_IS_NEOSTAMP + "==1 AND " + DbHelper.COL_NEOSTAMP_OWNER + "!=? ", new String[]{login});
    }

    /**
     * Static, so the task holds no reference to the application instance; it only deletes
     * attachment files from disk and leaves the rows to the caller.
     */
    private static class DeleteAttachmentsTask extends AsyncTask<Void, Void, Void> {

        private static final String TAG = "AttachmentsDelete";
        private ContentResolver contentResolver;
        private NotifyingQueryHandler handler;

        public DeleteAttachmentsTask(ContentResolver contentResolver, NotifyingQueryHandler handler) {
            this.contentResolver = contentResolver;
            this.handler = handler;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            Cursor query = contentResolver.query(MailboxProvider.URI.QUERY_ATTACHMENTS, new String[]{"remote_id", "filePath"},
                    String.format("%s IS NOT NULL OR trim(%s) <> ''", "filePath", "filePath"), null, null);

            // moveToFirst returns false on an empty result, so no file is touched and the cursor
            // is still closed.
            if (query.moveToFirst()) {
                do {
                    query.getString(query.getColumnIndex("remote_id"));

                    String filePath = query.getString(query.getColumnIndex("filePath"));

                    File file = new File(filePath);

                    if (file.exists()) {

                        file.delete();
                    }

                } while (query.moveToNext());
            }
            query.close();

            return null;

        }
    }
}
