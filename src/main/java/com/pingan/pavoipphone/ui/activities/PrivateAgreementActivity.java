/*
 * Displays the service agreement as a remote web page in a WebView, with its own back button. It
 * extends FragmentActivity directly rather than BaseActivity, so it hides the window title and
 * sets its own layout itself. onStart and onStop report each start and stop to the monitoring
 * agent's application state monitor.
 */
package com.pingan.pavoipphone.ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.util.Tools;

@NBSInstrumented
public class PrivateAgreementActivity extends FragmentActivity {

    private Button back;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws when the content
        // is already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.acitivity_private_agreement);
        initView();
    }

    private void initView() {
        back = (Button) findViewById(R.id.private_agreement_left_title);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivateAgreementActivity.this.finish();
                Tools.finishActivityAnimation(PrivateAgreementActivity.this);
            }
        });
        webView = (WebView) findViewById(R.id.webView_private_agreement);
        // Loads a fixed remote address, so the page needs network access each time the screen
        // opens; the views are looked up only after setContentView has run.
        webView.loadUrl("http://txt.example/static/sem/service/services1.html");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PrivateAgreementActivity.this.finish();
        Tools.finishActivityAnimation(PrivateAgreementActivity.this);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	NBSApplicationStateMonitor.getInstance().activityStarted();
    }

	@Override
	protected void onStop() {
		super.onStop();
		NBSApplicationStateMonitor.getInstance().activityStopped();			
	}

}
