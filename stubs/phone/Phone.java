// The phone's stand-in for the start command (README): launches MainActivity under Robolectric, lets the
// main looper run while the tabs log in and load, prints the app's log lines (tag RenbeRix) and writes a
// PNG of the whole window. Run it with: mvn -q test -Dtest=Phone
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.renberix.mobile.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
public class Phone {
    @Test
    public void run() throws Exception {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (ShadowLog.getLogsForTag("RenbeRix").stream().anyMatch(l -> l.msg.startsWith("[nav]"))) break;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowLog.getLogsForTag("RenbeRix").forEach(l -> System.out.println("RenbeRix " + l.msg));
        View window = app.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        File png = new File("target/launcher.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen: " + png);
    }
}
