package pl.renririo.cyvarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.SpiceServiceAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pl.cyvarix.common.authentication.ProfileConstants;
import stubserver.StubServer;

/**
 * Runs the app as Android would under Robolectric: the stand-in server up, the RoboSpice services
 * bound for real, the launcher activity of the manifest started, and the screens it starts
 * followed.
 */
public final class AppRun {

    /** The RoboSpice services the screens bind to; those not compiled yet are skipped. */
    private static final String[] SPICE_SERVICES = {
            "pl.cyvarix.common.rest.CyvarixBaseSpiceService",
            "com.futuremind.calculator.rest.CalculatorSpiceService",
            "pl.dalmevia.mobile.neokartka.rest.NeoCardSpiceService",
            "pl.renririo.cyvarix.modules.offices.rest.OfficesSpiceService",
    };

    private AppRun() {
    }

    public static StubServer server() {
        return StubServer.start();
    }

    /** Starts the launcher activity named in the manifest. */
    public static Activity launch() {
        server();
        bindSpiceServices();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, launcher.activityInfo.name);
        return start(main);
    }

    /** Starts the launcher activity and accepts the terms dialog it shows on a first start. */
    public static Activity launchAccepted() {
        Activity home = launch();
        SharedPreferences terms = home.getSharedPreferences(ProfileConstants.Agreement.TERMS_PREFS, Context.MODE_PRIVATE);
        // Accepts once the server's terms version has arrived, so the gate does not show again.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && terms.getLong(ProfileConstants.Agreement.TERMS_CURRENT_API_TIMESTAMP, -1) == server().terms.getVersion());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return home;
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the screen that {@code from} started last. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no activity started from " + from);
        }
        return start(next);
    }

    /** Taps the home screen's drawer row with the given label; returns the screen it started. */
    public static Activity openDrawerRow(Activity home, int label) {
        ListView drawer = home.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (home.getString(label).equals(drawer.getAdapter().getItem(i))) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
                return follow(home);
            }
        }
        throw new AssertionError("no drawer row " + home.getString(label));
    }

    /** The requests the bound services have taken and not yet finished. */
    private static final Set<CachedSpiceRequest<?>> running = ConcurrentHashMap.newKeySet();

    public static void bindSpiceServices() {
        Application app = RuntimeEnvironment.getApplication();
        // RoboSpice does not expect onServiceDisconnected after its own unbindService.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        for (String name : SPICE_SERVICES) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                Intent intent = new Intent(app, cls);
                Service service = Robolectric.buildService(cls, intent).create().get();
                ((SpiceService) service).addSpiceServiceListener(new SpiceServiceAdapter() {
                    @Override
                    public void onRequestAdded(CachedSpiceRequest<?> request, RequestProcessingContext context) {
                        running.add(request);
                    }

                    @Override
                    public void onRequestProcessed(CachedSpiceRequest<?> request, RequestProcessingContext context) {
                        running.remove(request);
                    }
                });
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, cls), service.onBind(intent));
            } catch (ClassNotFoundException e) {
                // not in the build yet
            }
        }
    }

    /** Waits for the requests still running, which would otherwise store into the next test's database. */
    public static void finishRequests() {
        idleUntil(running::isEmpty);
    }

    /**
     * Holds AsyncTask's serial queue behind a task that waits. Running the returned release lets it go on and
     * waits until that task and the next one queued have run.
     */
    public static Runnable holdAsyncTasks() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = tasks.getCompletedTaskCount();
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        return () -> {
            hold.countDown();
            idleUntil(() -> tasks.getCompletedTaskCount() > done + 1);
        };
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; requests run on background threads. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The texts of the visible views, in layout order. */
    public static List<String> screenText(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
