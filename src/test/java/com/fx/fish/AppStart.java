package com.fx.fish;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.fx.fish.activity.LoginActivity;
import com.fx.fish.activity.NewbieGuideActivity;
import com.fx.fish.standin.StandInServer;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android would, under Robolectric (its host here): the stand-in server on loopback, the App, the
 * launcher activity of the manifest, then every screen the app opens by itself. Prints each activity with the texts
 * it shows and writes a PNG of the last screen to target/app-start.png. A first start ends on the guide; the second
 * start (the same install) ends on the login screen. Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer.shared(); // on a loopback port, with the app pointed at it (api.host)
        Application app = RuntimeEnvironment.getApplication();
        // the user grants what the app asks for when the system asks
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("== first start");
        assertEquals(NewbieGuideActivity.class, follow(app, launcher).getClass());
        System.out.println("== second start");
        Activity last = follow(app, launcher);
        assertEquals(LoginActivity.class, last.getClass());

        View root = last.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("last screen: " + png.getAbsolutePath());
    }

    /** Opens the activity of the intent and each one the app starts after it; returns the one it stays on. */
    static Activity follow(Application app, Intent intent) throws Exception {
        Activity shown = null;
        while (intent != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            shown = Robolectric.buildActivity(type, intent).setup().get();
            intent = null;
            for (int second = 0; second < 20 && intent == null; second++) { // the app's own time, with its calls answered
                Thread.sleep(200);
                ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
                intent = shadowOf(app).getNextStartedActivity();
            }
            List<String> texts = new ArrayList<>();
            texts(shown.getWindow().getDecorView(), texts);
            System.out.println(type.getName() + " " + texts);
        }
        return shown;
    }

    static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}
