/*
 * Base for the app's fragments: subclasses must build their view and report a name, and may
 * override handleBackKey, which by default returns false.
 */
package com.pingan.pavoipphone.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

	@Override
	public abstract View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState);

	/**
	 * 是否处理返回键
	 */
	public boolean handleBackKey() {
		return false;
	}

	/**
	 * 获取Fragment的名称
	 */
	public abstract String getName();
}
