package com.ralmenix.android.roomba.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base class of StartActivity's tabs (and of MapFragment and AddAppointmentFragment). The view
 * comes from setContentView; initView binds it and initData fills it, in that order.
 */
public abstract class baseFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return setContentView(inflater, container, savedInstanceState);
	}

	public abstract View setContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState);

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView(view, savedInstanceState);
		initData();
	}

	public abstract void initView(View view, Bundle savedInstanceState);

	public abstract void initData();
}
