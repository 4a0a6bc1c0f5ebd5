/*
 * The frame demo's start: Robolectric hosts the demo screen (com.pingan.frame.MainActivity, a
 * launcher of its own) as Android would, with the stand-in server started, and prints the
 * screen. -Dstart.steps="click 上传文件;wait 1000;click 下载图片;wait 1000" clicks the buttons,
 * printing the screen after each step (steps as in AppStart).
 */
package standin.host;

import android.content.Intent;

import com.pingan.frame.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameStart {

    @Test
    public void start() throws Exception {
        Host.startStandIns();
        // Unlike AppStart, the demo activity is named by class rather than found through the
        // manifest, and no account, version or sample data is prepared. run then opens it and
        // plays the steps exactly as for the app.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        AppStart.run(main, System.getProperty("start.steps", ""));
    }
}
