/*
 * The phone's part, played under Robolectric (the Android host here): starts the local server and
 * points the proxy settings at it, grants the install-time permissions and, when the app asks, the
 * runtime ones (as a user who taps Allow), makes the Download Manager's package known, binds the
 * billing stand-in, sets a location, starts the manifest's LAUNCHER activity, then starts each
 * activity the app starts (with its extras) and delivers results back, runs started services,
 * performs Download Manager downloads, fires alarms on request, and takes the steps a user would
 * (click, type, menu, list row, back, wait, screenshot), on what the user can touch: shown and
 * enabled views, the menu on screen, a drawer a swipe opens.
 * The store's buy screen, which the billing stand-in opens, ends as a buy that does not complete.
 */
package com.beldario.appid1012.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class AppHost {

    /** Where the phone stands: the centre of the city area that the data covers. */
    public static double latitude = 49.0190, longitude = 12.0970;

    /** The server of the last start: one runs at a time, as the phone reaches only today's servers. */
    private static LocalServer lastServer;

    public final Application app;
    public final LocalServer server;
    /** Off: downloads wait for the step "download" (so a user can cancel one first). */
    public boolean autoDownload = true;
    private final Deque<Entry> stack = new LinkedList<>();
    private final Map<Long, Boolean> downloadsSeen = new HashMap<>();
    private final List<String> outside = new ArrayList<>();

    static class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        int requestCode;
        Entry caller;
    }

    /** A host whose local server (with every endpoint) is up, or unreachable when serverUp is false. */
    public static AppHost start(boolean serverUp) throws Exception {
        if (lastServer != null) {
            lastServer.stop();
        }
        LocalServer server = lastServer = Endpoints.server();
        server.start();
        server.becomeProxy();
        if (!serverUp) {
            server.stop();
        }
        return new AppHost(server);
    }

    public AppHost(LocalServer server) throws Exception {
        this.server = server;
        app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo own = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        for (String permission : own.requestedPermissions) {
            if (runtimeGroup(permission) == null) {
                shadowOf(app).grantPermissions(permission);
            }
        }
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        downloads.applicationInfo.enabled = true;
        shadowOf(pm).installPackage(downloads);
        // the phone's storage: 1 GB free
        ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1 << 19, 1 << 18, 1 << 18);
        // the phone's browser, store, mail and phone apps: links, store pages, mail and calls resolve (and are recorded as outside)
        String[][] outsideApps = {{"com.android.browser", Intent.ACTION_VIEW, "http", "https"},
                {"com.android.vending", Intent.ACTION_VIEW, "market"}, {"com.android.email", Intent.ACTION_SENDTO, "mailto"},
                {"com.android.phone", Intent.ACTION_CALL, "tel"}};
        for (String[] outsideApp : outsideApps) {
            ComponentName component = new ComponentName(outsideApp[0], outsideApp[0] + ".Main");
            shadowOf(pm).addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(outsideApp[1]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (int i = 2; i < outsideApp.length; i++) {
                filter.addDataScheme(outsideApp[i]);
            }
            shadowOf(pm).addIntentFilterForActivity(component, filter);
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(UnpaidBillingService.bindIntent(),
                UnpaidBillingService.COMPONENT, billingService());
        setLocation(latitude, longitude);
    }

    /** The runtime (dangerous) permissions the manifest asks for, by group: one Allow grants a group. */
    private static final List<List<String>> RUNTIME_GROUPS = java.util.Arrays.asList(
            java.util.Arrays.asList(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION),
            java.util.Arrays.asList(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE),
            java.util.Arrays.asList(android.Manifest.permission.CALL_PHONE));

    private static List<String> runtimeGroup(String permission) {
        for (List<String> group : RUNTIME_GROUPS) {
            if (group.contains(permission)) {
                return group;
            }
        }
        return null;
    }

    /** The app's last permission request that the user has answered. */
    private ShadowActivity.PermissionsRequest answered;

    /** The user taps Allow on the app's permission request: the permissions' groups are granted. */
    private boolean permissionRequests() {
        ShadowActivity.PermissionsRequest request = top() == null ? null : shadowOf(top()).getLastRequestedPermission();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (String permission : request.requestedPermissions) {
            System.out.println("[permission] allowed " + permission);
            shadowOf(app).grantPermissions(runtimeGroup(permission).toArray(new String[0]));
        }
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** The billing stand-in that the store's package answers with (tests may hand in another). */
    protected android.os.IBinder billingService() {
        return new UnpaidBillingService(app);
    }

    /** The store's buy screen answers its caller: the user cancelled (tests may answer otherwise). */
    protected void buy(Activity caller, int requestCode) {
        shadowOf(caller).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, UnpaidBillingService.cancelledResult());
    }

    public void setLocation(double lat, double lng) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).setLastKnownLocation(provider, location);
            shadowOf(lm).simulateLocation(location);
        }
    }

    /** Starts the manifest's LAUNCHER activity, as the phone's home screen does, and settles. */
    public AppHost launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        main.setComponent(new ComponentName(app.getPackageName(), info.activityInfo.name));
        startActivity(main, null, -1);
        settle();
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().activity;
    }

    /** The names of the activities on the stack, top first. */
    public List<String> stackNames() {
        List<String> names = new ArrayList<>();
        for (Entry e : stack) {
            names.add(e.activity.getClass().getSimpleName());
        }
        return names;
    }

    /** Intents the app started that leave the app (browser, dialer, store, mail). */
    public List<String> outsideIntents() {
        return outside;
    }

    // ---------------------------------------------------------------- running the app

    /** Runs the app until nothing has happened for a while (main looper, activities, services, background tasks, downloads). */
    public void settle() {
        settle(1200, 30000);
    }

    public void settle(long quietMillis, long maxMillis) {
        long start = System.currentTimeMillis();
        long quietSince = start;
        long clock = start;
        while (System.currentTimeMillis() - start < maxMillis) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            frame();
            receiverContexts(top());
            busy |= startedActivities() | permissionRequests() | startedServices() | finishedActivities() | (autoDownload && downloads());
            // the app's background tasks (e.g. a request whose answer is still to come)
            busy |= ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > quietMillis) {
                return;
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
            // the phone's clock keeps up with the real one, which the app's threads and the server run on
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
        }
    }

    /**
     * What each drawn frame does besides drawing: moves the views' scroll animations (drawers) on,
     * and the activity's current focus is its window's focused view, as on the phone (Robolectric's
     * activity keeps a focus of its own, which nothing sets).
     */
    private void frame() {
        if (top() != null) {
            computeScrolls(top().getWindow().getDecorView());
            shadowOf(top()).setCurrentFocus(top().getWindow().getDecorView().findFocus());
        }
    }

    /**
     * A receiver registered on an activity is handed the activity, as on the phone; Robolectric's
     * activities share the application's base context, so each new one goes to the activity being
     * set up, or else to the one on top. (The app registers receivers on activities only.)
     */
    private void receiverContexts(Activity owner) {
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (owner != null && receiver.context == app.getBaseContext()) {
                receiver.context = owner;
            }
        }
    }

    private static void computeScrolls(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                computeScrolls(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private boolean startedActivities() {
        boolean any = false;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            any = true;
            startActivity(started.intent, stack.peek(), started.requestCode);
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent, Entry caller, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                component = new ComponentName(app.getPackageName(), info.activityInfo.name);
            }
        }
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return; // the system's permission question, which the user answers (permissionRequests)
        }
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            String text = "[outside] " + intent.getAction() + " " + intent.getDataString()
                    + (intent.getExtras() != null ? " " + intent.getExtras() : "");
            outside.add(text);
            System.out.println(text);
            if (UnpaidBillingService.BUY_ACTION.equals(intent.getAction()) && caller != null) {
                buy(caller.activity, shadowOf(caller.activity).getLastIntentSenderRequest().requestCode);
            }
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                close(stack.pop());
            }
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (Entry e : new ArrayList<>(stack)) {
                if (e.activity.getClass() == cls) {
                    while (stack.peek() != e) {
                        close(stack.pop());
                    }
                    close(stack.pop());
                    break;
                }
            }
        }
        Entry top = stack.peek();
        if (top != null) {
            top.controller.pause().stop();
        }
        Entry entry = new Entry();
        entry.caller = caller;
        entry.requestCode = requestCode;
        entry.controller = Robolectric.buildActivity(cls, intent);
        entry.activity = entry.controller.get();
        stack.push(entry);
        System.out.println("[start] " + cls.getSimpleName() + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
        entry.controller.setup();
        receiverContexts(entry.activity);
    }

    private boolean finishedActivities() {
        boolean any = false;
        for (Entry e : new ArrayList<>(stack)) {
            if (e.activity.isFinishing() || e.activity.isDestroyed()) {
                any = true;
                boolean wasTop = stack.peek() == e;
                stack.remove(e);
                close(e);
                if (e.requestCode >= 0 && e.caller != null && stack.contains(e.caller)) {
                    ShadowActivity finished = shadowOf(e.activity);
                    shadowOf(e.caller.activity).callOnActivityResult(e.requestCode, finished.getResultCode(), finished.getResultIntent());
                }
                if (wasTop && !stack.isEmpty()) {
                    stack.peek().controller.restart().resume();
                }
            }
        }
        return any;
    }

    private void close(Entry e) {
        System.out.println("[finish] " + e.activity.getClass().getSimpleName());
        if (!e.activity.isDestroyed()) {
            try {
                e.controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already past that state
            }
        }
    }

    @SuppressWarnings("unchecked")
    private boolean startedServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            ResolveInfo info = intent.getComponent() == null ? app.getPackageManager().resolveService(intent, 0) : null;
            if (intent.getComponent() == null && info == null) {
                System.out.println("[service] nothing here answers " + intent);
                continue;
            }
            try {
                Class<?> cls = Class.forName(info != null ? info.serviceInfo.name : intent.getComponent().getClassName());
                System.out.println("[service] " + cls.getSimpleName());
                if (IntentService.class.isAssignableFrom(cls)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
                } else {
                    Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return any;
    }

    /** The Download Manager's requests by id (from 0); removed (cancelled) ones leave gaps in the ids. */
    private static Map<Long, DownloadManager.Request> requests(ShadowDownloadManager shadow) {
        Map<Long, DownloadManager.Request> requests = new java.util.TreeMap<>();
        for (long id = 0; requests.size() < shadow.getRequestCount(); id++) {
            if (shadow.getRequest(id) != null) {
                requests.put(id, shadow.getRequest(id));
            }
        }
        return requests;
    }

    /** Performs the Download Manager's waiting downloads: fetches each through the proxy into its destination. */
    public boolean downloads() {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(dm);
        boolean any = false;
        for (Map.Entry<Long, DownloadManager.Request> waiting : requests(shadow).entrySet()) {
            long id = waiting.getKey();
            DownloadManager.Request request = waiting.getValue();
            if (downloadsSeen.containsKey(id)) {
                continue;
            }
            downloadsSeen.put(id, true);
            any = true;
            ShadowDownloadManager.ShadowRequest r = shadowOf(request);
            File target = new File(r.getDestination().getPath());
            System.out.println("[download] " + r.getUri() + " -> " + target);
            try (InputStream in = new URL(r.getUri().toString()).openStream()) {
                target.getParentFile().mkdirs();
                long size = 0;
                try (OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) > 0; size += n) {
                        out.write(buffer, 0, n);
                    }
                }
                r.setTotalSize(size);
                r.setBytesSoFar(size);
                r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                System.out.println("[download] failed: " + e);
                r.setStatus(DownloadManager.STATUS_FAILED);
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        return any;
    }

    // ---------------------------------------------------------------- the user's steps

    /**
     * One user step: click:X, long:X (a finger held on a view that takes no long click, e.g. a
     * map), tap:ID[=DX,DY] (a tap DX,DY dp off its centre), drag:ID=DX,DY, type:ID=TEXT (type:=TEXT:
     * a dialog's one field), key:ID (the keyboard's action key), menu:X, drawer:start|end (the swipe
     * that opens a drawer), row:N or row:LIST_ID:N, back, wait:MS, shot:FILE.png, download, alarm,
     * boot, notification, relaunch.
     * X is a view id name or a visible text; a step acts only on what is shown and enabled.
     */
    public void step(String step) {
        String name = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        System.out.println("== step " + step);
        switch (name) {
            case "click":
                click(touchable(arg));
                break;
            case "long":
                longClick(touchable(arg));
                break;
            case "tap":
            case "drag": {
                String[] parts = (arg + "=0,0").split("[=,]");
                touch(touchable(parts[0]), "drag".equals(name), Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), 0);
                break;
            }
            case "type": {
                // a tap on the field (type:=TEXT: the one field of a dialog) focuses it, then the keyboard types
                String fieldName = arg.substring(0, arg.indexOf('='));
                EditText field = (EditText) (fieldName.isEmpty() ? firstOf(root(), EditText.class) : touchable(fieldName));
                touch(field, false, 0, 0, 0);
                field.setText(arg.substring(arg.indexOf('=') + 1));
                break;
            }
            case "key": {
                // the keyboard's action key sends the action the field asks for (its imeOptions)
                TextView field = (TextView) touchable(arg);
                if (!field.isFocused()) {
                    throw new IllegalArgumentException("the keyboard is not open on " + arg);
                }
                field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
                break;
            }
            case "menu":
                menu(arg);
                break;
            case "drawer": {
                // the swipe in from the screen's edge (start: left, end: right), where a drawer takes one
                android.support.v4.widget.DrawerLayout drawers = (android.support.v4.widget.DrawerLayout) find("drawer_layout");
                int edge = "end".equals(arg) ? android.view.Gravity.END : android.view.Gravity.START;
                if (drawers.getDrawerLockMode(edge) != android.support.v4.widget.DrawerLayout.LOCK_MODE_UNLOCKED) {
                    throw new IllegalArgumentException("no drawer opens from the " + arg + " edge");
                }
                drawers.openDrawer(edge, false);
                break;
            }
            case "row": {
                String[] parts = arg.split(":");
                AdapterView<?> list = parts.length > 1 ? (AdapterView<?>) touchable(parts[0]) : firstOf(root(), AdapterView.class);
                int position = Integer.parseInt(parts[parts.length - 1]);
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                if (row == null || !row.isShown() || !list.isEnabled()) {
                    throw new IllegalArgumentException("no row " + position + " on screen");
                }
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                break;
            }
            case "back":
                back();
                break;
            case "wait":
                settle(Long.parseLong(arg), Long.parseLong(arg) + 30000);
                break;
            case "shot":
                screenshot(new File(arg));
                break;
            case "download":
                downloads();
                break;
            case "alarm":
                alarm();
                break;
            case "boot":
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "notification":
                notification();
                break;
            case "relaunch":
                while (!stack.isEmpty()) {
                    close(stack.pop());
                }
                launch();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        settle();
    }

    public void click(View view) {
        View v = view;
        while (v != null) {
            ViewParent parent = v.getParent();
            if (parent instanceof AdapterView && !(v.isClickable() && v != view)) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                if (view.isClickable() && view != v) {
                    view.performClick();
                } else {
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                return;
            }
            if (v.isClickable() || v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            v = parent instanceof View ? (View) parent : null;
        }
        view.performClick();
    }

    /**
     * A long press on the view, or on the nearest parent that takes one, or on the list row it is
     * in; else a finger held on its centre (the maps read touches).
     */
    public void longClick(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isLongClickable() && v.performLongClick()) {
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                if (list.getOnItemLongClickListener() != null) {
                    list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
                }
                return;
            }
        }
        touch(view, false, 0, 0, ViewConfiguration.getLongPressTimeout() + 100);
    }

    /**
     * A finger on the view: down DX,DY dp off its centre, held for holdMillis (a long press), and
     * lifted there; or a drag from its centre by DX,DY dp.
     */
    public void touch(View view, boolean drag, float dx, float dy, long holdMillis) {
        float density = app.getResources().getDisplayMetrics().density;
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        int steps = drag ? 10 : 0;
        float startX = drag ? x : x + dx * density, startY = drag ? y : y + dy * density;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, startX, startY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        long time = down + holdMillis;
        for (int i = 1; i <= steps; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, time + 20 * i, MotionEvent.ACTION_MOVE,
                    x + dx * density * i / steps, y + dy * density * i / steps, 0));
        }
        // a drag rests before the lift (a lift in motion would fling the map on)
        long end = time + 20 * steps + (drag ? 300 : 50);
        float endX = drag ? x + dx * density : startX, endY = drag ? y + dy * density : startY;
        if (drag) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, end, MotionEvent.ACTION_MOVE, endX, endY, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, end, MotionEvent.ACTION_UP, endX, endY, 0));
    }

    public void back() {
        Dialog dialog = showingDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
    }

    /**
     * A tap on the menu on screen: "home" is the action bar's (or toolbar's) home or up button,
     * else a visible, enabled item of the options menu (action bar or overflow) by id name or title.
     */
    public void menu(String what) {
        Activity activity = top();
        if ("home".equals(what)) {
            View home = homeButton(activity.getWindow().getDecorView());
            if (home == null) {
                throw new IllegalArgumentException("no home button on screen");
            }
            home.performClick();
            return;
        }
        int id = activity.getResources().getIdentifier(what, "id", app.getPackageName());
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if ((id != 0 && item.getItemId() == id || what.contentEquals(String.valueOf(item.getTitle())))
                    && item.isVisible() && item.isEnabled()) {
                shadowOf(activity).clickMenuItem(item.getItemId());
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + what + " on screen");
    }

    /** The navigation button of a shown toolbar (the action bar's home or up, or a drawer toggle). */
    private static View homeButton(View view) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof android.support.v7.widget.Toolbar && ((android.support.v7.widget.Toolbar) view).getNavigationIcon() != null) {
            android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) view;
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View child = toolbar.getChildAt(i);
                if (child instanceof android.widget.ImageButton
                        && ((android.widget.ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                    return child;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = homeButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void alarm() {
        android.app.AlarmManager am = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(am);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>(shadow.getScheduledAlarms());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            System.out.println("[alarm] fires " + alarm);
            shadow.fireAlarm(alarm);
        }
    }

    public void notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] shown = nm.getActiveNotifications();
        if (shown.length == 0) {
            throw new IllegalStateException("no notification");
        }
        Notification n = shown[shown.length - 1].getNotification();
        try {
            n.contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- looking at the screen

    /** The window on top: a showing dialog, or the top activity's window. */
    public View root() {
        Dialog dialog = showingDialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        return top() == null ? null : top().getWindow().getDecorView();
    }

    public Dialog showingDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** A view of the top window (a drop-down, a dialog, then the top activity) by id name, or by its visible text. */
    public View find(String what) {
        List<View> roots = new ArrayList<>();
        android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            roots.add(popup.getContentView().getRootView());
        }
        if (showingDialog() != null) {
            roots.add(showingDialog().getWindow().getDecorView());
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        int id = app.getResources().getIdentifier(what, "id", app.getPackageName());
        for (View root : roots) {
            View found = id != 0 ? byId(root, id, null) : null;
            if (found == null) {
                // a shown text before a description (a drawer toggle may be described as a drawer item reads)
                found = byText(root, what, false);
            }
            if (found == null) {
                found = byText(root, what, true);
            }
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("nothing on screen is named or says \"" + what + "\"");
    }

    /** A view the user can touch: shown and enabled. */
    private View touchable(String what) {
        View view = find(what);
        if (!view.isEnabled()) {
            throw new IllegalArgumentException("\"" + what + "\" is not enabled");
        }
        return view;
    }

    /** A shown view with the id: one on screen before one only laid out (e.g. a pager's next page). */
    private static View byId(View view, int id, View found) {
        if (!view.isShown()) {
            return found;
        }
        if (view.getId() == id && (found == null || !found.getGlobalVisibleRect(new android.graphics.Rect()))) {
            found = view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found = byId(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
        return found;
    }

    /** A shown view that says text; with description, one whose content description says it. */
    private static View byText(View view, String text, boolean description) {
        if (!view.isShown()) {
            return null;
        }
        if (!description && view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || description && view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = byText(group.getChildAt(i), text, description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first shown view of the kind. */
    private static <T> T firstOf(View view, Class<T> kind) {
        if (kind.isInstance(view) && view.isShown()) {
            return kind.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) view).getChildAt(i), kind);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts shown on the top window, one per line, with the id name of each view that has one. */
    public List<String> texts() {
        List<String> lines = new ArrayList<>();
        View root = root();
        if (root != null) {
            collect(root, lines);
        }
        return lines;
    }

    private void collect(View view, List<String> lines) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = "";
            if (view.getId() > 0) {
                try {
                    id = "#" + app.getResources().getResourceEntryName(view.getId()) + " ";
                } catch (RuntimeException ignored) {
                    // an id without a name
                }
            }
            lines.add(view.getClass().getSimpleName() + " " + id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }

    public void print() {
        System.out.println("-- activities (top first): " + stackNames());
        if (showingDialog() != null) {
            System.out.println("-- dialog on top");
        }
        for (String line : texts()) {
            System.out.println("   " + line);
        }
    }

    /** Draws the top activity and any dialog over it into a PNG file. */
    public void screenshot(File file) {
        Activity activity = top();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = showingDialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("[screenshot] " + file.getAbsolutePath());
    }
}
