/*
 * Shows one contact's details. actionStart puts the copy made by Contact.copyNonMatchInfoFrom into
 * the intent under the key "user"; onCreate reads it back and hands it to a PersonalInfoFragment
 * through its arguments, placing the fragment in the base activity's content area. The header's
 * left button and the back key both close the screen with the exit animation.
 */
package com.pingan.pavoipphone.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.contacts.Contact;
import com.pingan.pavoipphone.ui.fragments.PersonalInfoFragment;
import com.pingan.pavoipphone.util.Tools;

public class PersonalInfoActivity extends BaseActivity {

    private Contact contact;
    private FragmentManager manager;
    private FragmentTransaction transaction;

    /**
     * context must be an Activity because the animation call casts it; the screen receives the
     * copy, not the contact passed in.
     */
    public static void actionStart(final Context context, Contact user) {
        Intent intent = new Intent(context, PersonalInfoActivity.class);
        Bundle bundle = new Bundle();
		bundle.putSerializable("user", Contact.copyNonMatchInfoFrom(user));
        intent.putExtras(bundle);
        context.startActivity(intent);
        Tools.openActivityAnimation((Activity)context);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the extra put by actionStart; without it contact is null and the fragment gets
        // a null "user" argument.
        contact = (Contact) getIntent().getSerializableExtra("user");

        manager = getSupportFragmentManager();
        transaction = manager.beginTransaction();
        PersonalInfoFragment leftFragment = new PersonalInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", contact);
        leftFragment.setArguments(bundle);
        transaction.add(getContendId(), leftFragment);

        transaction.commit();

        getHeadView().setLeftBtnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
                Tools.finishActivityAnimation(PersonalInfoActivity.this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation is applied after finishing, matching what the header's left button
        // does.
        finish();
        Tools.finishActivityAnimation(PersonalInfoActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getHeadView().setBackgroundResource(R.color.title_bar_blue);
        setTitle("详情");
        showRightButton(false);
        setLeftButtonText("");
    }

}
