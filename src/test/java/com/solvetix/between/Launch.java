package com.solvetix.between;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;

import functions.Callables;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as Android does, prints the weather screen's texts and saves it to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class Launch {

    @Test
    public void run() throws Exception {
        View screen = open().getWindow().getDecorView();
        texts(screen).forEach(System.out::println);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Clears the Firebase apps that earlier tests left, then, when set up, starts the default app as
     * Firebase's start-up does once its four strings are filled.
     */
    static void firebase(boolean setUp) {
        for (FirebaseApp app : FirebaseApp.getApps(RuntimeEnvironment.getApplication())) app.delete();
        if (setUp) FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), new FirebaseOptions.Builder().build());
    }

    /** Signs this install in and pairs it with a new second user, whose uid it returns. */
    static String pairedPartner() throws Exception {
        FirebaseAuth.getInstance(FirebaseApp.getInstance()).signInAnonymously();
        String partner = UUID.randomUUID().toString();
        Object invite = Callables.call(partner, "createInvite", null);
        Callables.call(uid(), "joinInvite", invite);
        return partner;
    }

    static String uid() {
        return FirebaseAuth.getInstance(FirebaseApp.getInstance()).getCurrentUser().getUid();
    }

    static Map<?, ?> status(String uid) throws Exception {
        return (Map<?, ?>) Callables.call(uid, "getPairStatus", null);
    }

    /** Starts MainActivity as Android does and runs the main looper until its weather is bound or has failed. */
    static MainActivity open() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> shows(activity, "刚刚更新") || shows(activity, "更新失败"));
        return activity;
    }

    static boolean shows(MainActivity activity, String text) {
        return texts(activity.getWindow().getDecorView()).contains(text);
    }

    /** The TextView under the view that shows this text, or null. */
    static TextView find(View view, String text) {
        if (view instanceof TextView shown && shown.getText().toString().equals(text)) return shown;
        for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) {
            TextView found = find(group.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs the main looper, without moving its clock, until the condition holds or 20 s have passed. */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > deadline) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /** The texts of every TextView under the view, in the order they are drawn. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView shown) texts.add(shown.getText().toString());
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) texts.addAll(texts(group.getChildAt(i)));
        }
        return texts;
    }
}
