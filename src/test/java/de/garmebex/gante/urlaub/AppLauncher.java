/*
 * Starts MainActivity under Robolectric, lets its first load finish, and saves the drawn window as
 * target/screen.png. It uses the server that the vacation.baseUrl property names, or it starts a
 * LeaveServiceStub and sets that property itself.
 */
package de.garmebex.gante.urlaub;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import de.garmebex.gante.urlaub.stubs.HttpPatchSupport;
import de.garmebex.gante.urlaub.stubs.LeaveServiceStub;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: MainActivity in Robolectric against the stand-in (the one that -Dvacation.baseUrl
 * names, else one started here), and writes what its first screen shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        HttpPatchSupport.enable();
        // A stub is created only when no URL is configured, and a null stub later marks that
        // nothing here needs stopping.
        LeaveServiceStub stub = System.getProperty("vacation.baseUrl") == null ? new LeaveServiceStub(0) : null;
        if (stub != null) System.setProperty("vacation.baseUrl", "http://localhost:" + stub.port());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sleep gives background network calls time to return, and idling the main looper
        // afterwards runs the callbacks they posted, so the screen shows loaded data.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the size of the decor view after setup() has laid it out.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        // This stops only a stub that was started here, never an external server.
        if (stub != null) stub.stop();
    }
}
