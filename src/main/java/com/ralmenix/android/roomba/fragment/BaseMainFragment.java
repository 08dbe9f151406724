/*
 * Base class for the main-screen fragments. It builds each view through the subclass's
 * setContentView and then initView. From onCreate to onDestroy it observes the global
 * baseMainObservable. It forwards a RobotInfoBean or Appointment to updateUI on the UI thread, but
 * only when it belongs to the robot the activity held at creation.
 */
package com.ralmenix.android.roomba.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmenix.android.observerable.OverAllObservable;
import com.ralmenix.android.roomba.MainActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.entity.Appointment;
import com.ralmenix.android.roomba.entity.RobotInfoBean;

import java.util.Observable;
import java.util.Observer;

public abstract class BaseMainFragment extends Fragment implements Observer{

	private final String TAG = "BaseMainFragment";
	
	/**
	 * Read from the activity in onCreate. Updates are filtered by this bean's id.
	 */
	public RobotInfoBean globalBean = null ;
	public MainActivity activity = null ;
	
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
		initView(view,savedInstanceState);
	}
	public abstract void initView(View rootView,Bundle savedInstanceState);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the host activity to be a MainActivity; any other host throws
		// ClassCastException.
		activity = (MainActivity) getActivity();
		// The fragment is registered here and removed in onDestroy, so it receives updates only
		// during that span.
		OverAllObservable.overAllObservable.baseMainObservable.addObserver(BaseMainFragment.this);
		globalBean = activity.getmRobotInfoBean();
	}
	@Override
	public void onDestroy() {
		OverAllObservable.overAllObservable.baseMainObservable.deleteObserver(BaseMainFragment.this);
		super.onDestroy();
	}
	/**
	 * 更新ui
	 * @param object
	 */
	public abstract void updateUI(Object object) ;
	@Override
	public void update(Observable observable, Object data) {
		// A robot update is forwarded unless its working state is null or equals the
		// set-appointment state string.
		if(data instanceof RobotInfoBean){
			
			final RobotInfoBean roomba = (RobotInfoBean) data ;
			if(globalBean!=null && roomba.getId().equals(globalBean.getId())){
				// update can arrive on any thread, so the call is posted to the UI thread, where
				// subclasses change their views.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(roomba!=null){
							String workState = activity.getResources().getString(R.string.working_state_set_appointment);
							if(roomba.getWorkingState()!= null && !roomba.getWorkingState().trim().equals(workState)){
								updateUI(roomba);
							}
						}
					}
				});
				
			}
		}
		if(data instanceof Appointment){
			final Appointment appointment = (Appointment) data ;
			// An appointment update is matched by its serial against the bean's id.
			if(globalBean!=null && appointment.getSerial().equals(globalBean.getId())){
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(appointment!=null){
							updateUI(appointment);
						}
					}
				});
				
			}
		}
		
	}

}
