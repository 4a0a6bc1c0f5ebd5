package scratch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.UApplication;
import com.pingan.pavoipphone.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.host.Host;
import standin.host.HostProviders;

@RunWith(RobolectricTestRunner.class)
public class ContactsScratchTest {
    @Test
    public void t() throws Exception {
        Host.startStandIns();
        HostProviders.fillSamples();
        UApplication app = (UApplication) RuntimeEnvironment.getApplication();
        Host.waitFor(() -> app.getContacts() != null, 10000);
        MainActivity main = Host.launch(new Intent(app, MainActivity.class).putExtra(MainActivity.START_FLAG, true));
        System.out.println("XX decor " + main.getWindow().getDecorView().getHeight() + " attached " + main.getWindow().getDecorView().isAttachedToWindow());
        main.findViewById(R.id.user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.lvShow);
        System.out.println("XX list " + list.getHeight() + " children " + list.getChildCount() + " bar " + main.findViewById(R.id.mySideBar).getHeight());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        System.out.println("XX list " + list.getHeight() + " children " + list.getChildCount() + " bar " + main.findViewById(R.id.mySideBar).getHeight());
        System.out.println("XX " + Host.screen(main));
    }
}
