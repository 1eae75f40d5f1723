package com.mivira.classicrock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part, as Android does it: runs the services that the app starts or binds. */
class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> ran = new ArrayList<>();
    private final Map<String, Service> running = new HashMap<>();

    ScreenHost() {
        // Robolectric then creates and binds a service that the app binds.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /** Runs every service started so far, and those they start, one instance per started Service. */
    void runServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            // Robolectric lists a bind among the starts; the app binds with a bare intent, and
            // starts with an action or extras.
            if (intent.getAction() == null && intent.getExtras() == null) {
                continue;
            }
            ran.add(intent);
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else {
                Service service = running.get(type.getName());
                if (service == null) {
                    service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                    running.put(type.getName(), service);
                }
                service.onStartCommand(intent, 0, ran.size());
            }
        }
    }

    static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (TextView text : find(view, TextView.class)) {
            texts.add(text.getText().toString());
        }
        return texts;
    }
}
