/*
 * A fragment registered under the name PhoneCall that supplies no view of its own: onCreateView
 * returns null.
 */
package com.pingan.pavoipphone.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PhoneCallFragment extends BaseFragment{
	
	public static final String NAME = "PhoneCall";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return null;
	}

	@Override
	public String getName() {
		return NAME;
	}

}
