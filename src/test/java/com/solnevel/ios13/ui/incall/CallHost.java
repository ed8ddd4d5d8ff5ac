/*
 * Fake telecom layer for the in-call tests. It lives in static state shared across tests, so reset
 * must run before each one. newCall builds a Call whose adapter logs every request the app makes
 * into requests, and setState moves that call and fires its callbacks. runStartedServices plays
 * the host's part for started services and keeps one controller per service class in services.
 * tick then drives the ongoing-call timer by hand through that same running instance.
 */
package com.solnevel.ios13.ui.incall;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.InCallAdapter;
import android.telecom.Phone;

import com.android.internal.telecom.IInCallAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/** The telecom side for the in-call tests: calls with a tel: handle and the services the app starts. */
final class CallHost {
    /** What the app asked telecom for: "answerCall", "disconnectCall", "playDtmfTone 5", ... */
    static final List<String> requests = new ArrayList<>();
    /** The running instance of each service class, as the host keeps them. */
    static final Map<String, ServiceController<?>> services = new HashMap<>();

    private CallHost() {
    }

    static void reset() {
        requests.clear();
        services.clear();
        // Clears the app's call singleton too, and pushes state 0 through its subject so
        // subscribers left over from the last test see the reset.
        CallManager.INSTANCE.setCall(null);
        CallManager.INSTANCE.setState(0);
        CallManager.INSTANCE.getStateSubject().onNext(0);
    }

    static Call newCall(String number, int state) {
        // A dynamic proxy stands in for the telecom binder: every method called on it is logged by
        // name and returns null. For playDtmfTone the second argument, the tone character, is
        // appended, so playing 5 logs "playDtmfTone 5".
        IInCallAdapter binder = (IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
                new Class<?>[]{IInCallAdapter.class}, (proxy, m, args) -> {
                    requests.add(m.getName() + (m.getName().equals("playDtmfTone") ? " " + args[1] : ""));
                    return null;
                });
        Call call = ReflectionHelpers.callConstructor(Call.class, from(Phone.class, null), from(String.class, "c1"),
                from(InCallAdapter.class, new InCallAdapter(binder)), from(String.class, "host"), from(int.class, 30));
        // Details is created without running its constructor, and only its handle is set, to a
        // tel: URI built from the number.
        Call.Details details = Shadow.newInstanceOf(Call.Details.class);
        ReflectionHelpers.setField(details, "mHandle", Uri.parse("tel:" + number));
        shadowOf(call).setDetails(details);
        shadowOf(call).setState(state);
        return call;
    }

    static void tick(int times) {
        // Precondition: OnGoingCallService must already be running through runStartedServices, or
        // the lookup yields null. The task is run directly, once per tick, because its real Timer
        // was cancelled.
        Runnable task = ReflectionHelpers.getField(services.get(OnGoingCallService.class.getName()).get(), "timerTask");
        for (int i = 0; i < times; i++) {
            task.run();
        }
    }

    static void setState(Call call, int state) {
        // The shadow's state is set before the change is triggered, so callbacks that read the
        // call's state see the new value.
        shadowOf(call).setState(state);
        shadowOf(call).triggerStateChanged(state);
    }

    /** Hands every intent started for a service to its running instance; returns "Class action" for each. */
    @SuppressWarnings("unchecked")
    static List<String> runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // The running controller is reused, so a second intent for the same class reaches the
            // same instance, as it does for a started service.
            ServiceController<?> c = services.get(name);
            if (c == null) {
                c = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
                services.put(name, c);
            }
            c.withIntent(intent).startCommand(0, 1);
            if (c.get() instanceof OnGoingCallService && ReflectionHelpers.getField(c.get(), "timer") != null) {
                // The test is the clock: it runs the timer's task itself, so the real Timer thread stops.
                ((Timer) ReflectionHelpers.getField(c.get(), "timer")).cancel();
            }
            if (c.get() instanceof IntentService) {
                // An IntentService handles its intent on its own looper; idling that looper runs
                // the work before the next intent is read.
                shadowOf((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper")).idle();
            }
            // A null action prints as "null", as in "MissedCallService null".
            started.add(name.substring(name.lastIndexOf('.') + 1) + " " + intent.getAction());
        }
        return started;
    }
}
