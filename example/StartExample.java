import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.hg.coreframework.ExpansionFileManager;
import com.hg.coreframework.GamePassManager;
import com.hg.coreframework.MainActivity;
import com.hg.coreframework.PlayGamesManager;

import nativeengine.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the game, with Robolectric as Android and the engine stand-in as the native
 * engine: it launches MainActivity, makes the engine's start-up calls, and prints each native
 * event and each activity that was started, in order. Run it with
 * mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static void report(String step) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(step);
        for (NativeEngine.Call call : NativeEngine.calls) {
            System.out.println("    engine:   " + call);
        }
        NativeEngine.calls.clear();
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            System.out.println("    activity: " + (intent.getComponent() != null ? intent.getComponent().getShortClassName()
                    : intent.getAction() + " " + intent.getDataString()));
        }
    }

    @Test
    public void start() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        report("MainActivity launched");

        ExpansionFileManager.init(true, "PUBLIC-KEY", 1, -1);
        ExpansionFileManager.checkExpansionFiles();
        report("ExpansionFileManager.checkExpansionFiles()");

        GamePassManager.init("PUBLIC-KEY", new byte[]{1, 2, 3, 4});
        GamePassManager.checkLicense();
        report("GamePassManager.checkLicense()");
        System.out.println("    MainActivity finishing: " + main.isFinishing());

        PlayGamesManager.init("player", 0, new String[]{"Drive.SCOPE_APPFOLDER"});
        report("PlayGamesManager.init()");
    }
}
