/*
 * Drives the demo activity under Robolectric, with the local servers started and a fresh
 * MainActivity launched before every test. Each test taps a button by its label and waits for the
 * toast that ends the job. It then checks the toast text, the button's label and enabled state,
 * the saved file, or the server's request counter.
 */
package com.pingan.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.host.Host;
import standin.server.FrameDemoApi;

/** The demo screen's four buttons, each against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FrameDemoTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.startStandIns();
        activity = Host.launch(MainActivity.class);
    }

    /** Waits until a toast shows text starting with start (the count-th such toast), and gives its text. */
    private static String toast(String start, int count) {
        List<String> found = new ArrayList<String>();
        Host.waitFor(() -> {
            // Every poll rescans all toasts shown so far, so the list is rebuilt rather than added
            // to. count is 1-based: 2 means the second matching toast in the order shown.
            found.clear();
            for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
                // The toast's text is read by reflection from the shadow's private "text" field.
                String text = ReflectionHelpers.getField(shadowOf(t), "text");
                if (text != null && text.startsWith(start)) {
                    found.add(text);
                }
            }
            return found.size() >= count;
        }, 5000);
        // When the 5-second wait runs out, the message lists the matching toasts that were found.
        assertTrue("toast " + start + " x" + count + ", got " + found, found.size() >= count);
        return found.get(count - 1);
    }

    private Button click(String label) {
        // The button is looked up before the tap so that its label and state can be checked after
        // the job ends.
        Button button = (Button) Host.find(activity.getWindow().getDecorView(), label);
        assertTrue(Host.click(activity, label));
        return button;
    }

    @Test
    public void uploadShowsTheDownloadAddress() {
        Button button = click("上传文件");
        String text = toast("上传成功", 1);
        assertTrue(text, text.matches("上传成功  生成下载地址为:http://127\\.0\\.0\\.1:18080/frame/files/upload\\d+\\.png"));
        // After the upload, the button shows its original label and is enabled again.
        assertEquals("上传文件", button.getText().toString());
        assertTrue(button.isEnabled());
    }

    @Test
    public void downloadShowsProgressThenTheSavedPath() {
        Button button = (Button) activity.findViewById(R.id.btn_http_download);
        List<String> labels = new ArrayList<String>();
        // Records every label the button shows during the download, in order.
        button.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                labels.add(s.toString());
            }
        });
        click("下载文件");
        String path = toast("下载成功", 1).replace("下载成功  文件保存在:", "");
        assertTrue(path, path.endsWith("/demo/localredad2012070-3.jpg"));
        assertTrue(new File(path).length() > 0);
        assertTrue(labels.toString(), labels.get(0).startsWith("文件下载进度:"));
        // The last label is the restored "下载文件", so the one before it must be the final progress
        // value, 100.0.
        assertEquals("文件下载进度:100.0", labels.get(labels.size() - 2));
        assertEquals("下载文件", button.getText().toString());
    }

    @Test
    public void actionSendsGetAndPostAndShowsTheirJson() {
        click("请求接口");
        toast("请求成功", 2);
        String results = toast("jsonObject:", 1) + toast("jsonObject:", 2);
        assertTrue(results, results.contains("\"word\":\"action demo\""));
        assertTrue(results, results.contains("\"operationType\":\"OP_QUERY_PUBLIC_KEY\""));
    }

    @Test
    public void bitmapShowsTheImageAndASecondTapComesFromTheCache() {
        // The server's image request count is read first, since an earlier test may already have
        // fetched the image.
        int fetched = FrameDemoApi.imageRequests();
        click("下载图片");
        String first = toast("图片下载成功", 1);
        ImageView image = (ImageView) activity.findViewById(R.id.img_view);
        assertNotNull(image.getDrawable());
        assertEquals(fetched + 1, FrameDemoApi.imageRequests());

        // Clearing the drawable makes the next assertNotNull prove that the second tap set an
        // image again.
        image.setImageDrawable(null);
        click("下载图片");
        assertEquals(first, toast("图片下载成功", 2));
        assertNotNull(image.getDrawable());
        // The count is still fetched + 1 and the toast text is unchanged, so the second image came
        // from the cache, not the server.
        assertEquals(fetched + 1, FrameDemoApi.imageRequests());
    }
}
