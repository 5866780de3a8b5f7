package com.melrinia.akibank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;

import com.melrinia.VestochkaPlugin;
import com.melrinia.stubs.AndroidKeyStoreProvider;
import com.melrinia.stubs.MessageServer;
import com.melrinia.vestochka.data.db.NotificationDb;
import com.melrinia.vestochka.data.model.RegConf;
import com.melrinia.vestochka.data.repository.datasource.registration.RegistrationDataSource;
import com.melrinia.vestochka.utils.KeyUtils;
import com.melrinia.vestochka.utils.NotificationUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * The host around the plug-ins: what Android and Cordova do for them on a device, here under
 * Robolectric, with the stand-ins of stubs/ in place.
 */
public final class Host {
    private static MessageServer server;

    private Host() {
    }

    /** A fresh process: key store stand-in, synchronous Rx and Room work, no cached singletons; the server listens. */
    public static MessageServer setUp() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override
            public void executeOnDiskIO(Runnable runnable) {
                runnable.run();
            }

            @Override
            public void postToMainThread(Runnable runnable) {
                new Handler(Looper.getMainLooper()).post(runnable);
            }

            @Override
            public boolean isMainThread() {
                return Looper.getMainLooper().isCurrentThread();
            }
        });
        AndroidKeyStoreProvider.install();
        setStatic(NotificationDb.class, "instance", null);
        setStatic(NotificationUtils.class, "manager", null);
        setStatic(VestochkaPlugin.class, "notificationCallBackReady", false);
        setStatic(VestochkaPlugin.class, "lastPush", null);
        if (server == null) server = MessageServer.start(app().getString(R.string.api_base_url));
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app as the launcher does, then runs the services that it started. */
    public static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runStartedServices();
        return activity;
    }

    /** Android runs each started IntentService's onHandleIntent on a worker thread. */
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            Throwable[] failure = new Throwable[1];
            Intent started = intent;
            Thread worker = new Thread(() -> {
                try {
                    handle.invoke(service, started);
                } catch (Throwable t) {
                    failure[0] = t;
                }
            });
            worker.start();
            worker.join();
            if (failure[0] != null) throw new AssertionError(failure[0]);
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static CordovaWebView webView(CordovaActivity activity) throws Exception {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return (CordovaWebView) appView.get(activity);
    }

    @SuppressWarnings("unchecked")
    public static <T extends CordovaPlugin> T plugin(CordovaActivity activity, String name) throws Exception {
        return (T) webView(activity).getPluginManager().getPlugin(name);
    }

    /** The app's JavaScript calls an action; the answer comes back through the callback. */
    public static Answer call(CordovaPlugin plugin, String action, Object... args) throws Exception {
        Answer answer = new Answer(plugin.webView);
        answer.handled = plugin.execute(action, new JSONArray(Arrays.asList(args)), answer);
        return answer;
    }

    public static PluginResult exec(CordovaPlugin plugin, String action, Object... args) throws Exception {
        return call(plugin, action, args).await();
    }

    public static final class Answer extends CallbackContext {
        public boolean handled;
        private volatile PluginResult result;

        Answer(CordovaWebView webView) {
            super("test-callback", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            // Like Cordova, only the first answer counts; it is read here, not sent to the page.
            synchronized (this) {
                if (result == null) result = pluginResult;
            }
        }

        /** Waits for the answer while the UI thread runs what the plug-in posted to it. */
        public PluginResult await() throws InterruptedException {
            long end = System.currentTimeMillis() + 20_000;
            while (result == null && System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(5);
            }
            idle();
            return result;
        }

        public PluginResult now() {
            idle();
            return result;
        }
    }

    /** The app's registration: a key pair, the phone confirmed with the SMS code, the client id bound. */
    public static long registerClient(MainActivity activity, String phone) throws Exception {
        VestochkaPlugin plugin = plugin(activity, "VestochkaPlugin");
        exec(plugin, "generateKeyPair");
        RegistrationDataSource registration = new RegistrationDataSource(activity);
        String session = registration.clientRegistration(phone).blockingGet();
        long clientId = registration.clientRegistrationConf(phone, regConf(activity, session, server.confirmationCode(phone))).blockingGet();
        exec(plugin, "setClientId", String.valueOf(clientId));
        return clientId;
    }

    public static RegConf regConf(MainActivity activity, String session, String code) {
        RegConf conf = new RegConf();
        conf.sessionId(session);
        conf.confirmationCode(code);
        conf.publicKey(KeyUtils.INSTANCE.getPublicKeyAsString(activity));
        conf.osType(RegConf.OsTypeEnum.ANDROID);
        conf.addPushTokensItem(KeyUtils.INSTANCE.getInitialPushTokens(activity, true));
        return conf;
    }

    /** Work that Android keeps off the UI thread (Room refuses it there). */
    public static <T> T offMain(java.util.concurrent.Callable<T> work) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(work);
        Thread thread = new Thread(task);
        thread.start();
        thread.join();
        return task.get();
    }

    /** Acts as cordova.js on page load: asks for the load-URL bridge, through which the view runs JS. */
    public static void pageReady(MainActivity activity) throws Exception {
        WebView view = (WebView) webView(activity).getView();
        shadowOf(view).getWebChromeClient().onJsPrompt(view, shadowOf(view).getLastLoadedUrl(), "1",
                "gap_init:1", new JsPromptResult(result -> { }));
    }

    /** The JavaScript that the view was last asked to run. */
    public static String lastJs(MainActivity activity) throws Exception {
        idle();
        return shadowOf((WebView) webView(activity).getView()).getLastLoadedUrl();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
