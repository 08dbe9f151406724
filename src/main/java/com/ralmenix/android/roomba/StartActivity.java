package com.ralmenix.android.roomba;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.widget.RadioGroup;

import com.ralmenix.android.aulayout.AutoLayoutFragmentActivity;
import com.ralmenix.android.roomba.Activity.AddRoomBaActivity;
import com.ralmenix.android.roomba.Activity.AskQuestionActivity;
import com.ralmenix.android.roomba.Activity.ChangeHistoryActivity;
import com.ralmenix.android.roomba.Activity.CustomerServiceActivity;
import com.ralmenix.android.roomba.Activity.LoginActivity;
import com.ralmenix.android.roomba.fragment.AccuntFragment;
import com.ralmenix.android.roomba.fragment.HelpFragment;
import com.ralmenix.android.roomba.fragment.ShoppingFragment;
import com.ralmenix.android.roomba.fragment.StartFragment;
import com.ralmenix.android.roomba.receive.CheckUpdate;
import com.ralmenix.android.roomba.service.RolliBotService;

/**
 * The screen after log-in: the robot list and the shopping, help and account tabs. The tab
 * fragments are added on first use and then hidden and shown.
 */
public class StartActivity extends AutoLayoutFragmentActivity implements
		RadioGroup.OnCheckedChangeListener {

	private RadioGroup rg_tabs;
	private FragmentManager fragmentManager;
	private StartFragment startFragment;
	private ShoppingFragment shoppingFragment;
	private HelpFragment helpFragment;
	private AccuntFragment accuntFragment;
	private CheckUpdate checkUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_start);
		fragmentManager = getSupportFragmentManager();
		rg_tabs = (RadioGroup) findViewById(R.id.rg_start_tabs);
		// Checked before the listener is set, so the first tab is added only once.
		rg_tabs.check(R.id.rb_tab_roomba);
		rg_tabs.setOnCheckedChangeListener(this);
		setTabSelection(R.id.rb_tab_roomba);

		// Reports the app's version; the update server answers with what is newer.
		checkUpdate = new CheckUpdate();
		checkUpdate.setContext(this);
		checkUpdate.setAutoCheck(true);
		checkUpdate.init();
		checkUpdate.reportConfig();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		setTabSelection(checkedId);
	}

	/**
	 * Shows the fragment of the given tab button id and hides the others.
	 */
	public void setTabSelection(int checkedId) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		hideFragments(transaction);
		switch (checkedId) {
		case R.id.rb_tab_roomba:
			if (startFragment == null) {
				startFragment = new StartFragment();
				transaction.add(R.id.start_content, startFragment);
			} else {
				transaction.show(startFragment);
			}
			break;
		case R.id.rb_tab_shopping:
			if (shoppingFragment == null) {
				shoppingFragment = new ShoppingFragment();
				transaction.add(R.id.start_content, shoppingFragment);
			} else {
				transaction.show(shoppingFragment);
			}
			break;
		case R.id.rb_tab_help:
			if (helpFragment == null) {
				helpFragment = new HelpFragment();
				transaction.add(R.id.start_content, helpFragment);
			} else {
				transaction.show(helpFragment);
			}
			break;
		case R.id.rb_tab_account:
			if (accuntFragment == null) {
				accuntFragment = new AccuntFragment();
				transaction.add(R.id.start_content, accuntFragment);
			} else {
				transaction.show(accuntFragment);
			}
			break;
		default:
			break;
		}
		transaction.commit();
	}

	private void hideFragments(FragmentTransaction transaction) {
		if (startFragment != null) {
			transaction.hide(startFragment);
		}
		if (shoppingFragment != null) {
			transaction.hide(shoppingFragment);
		}
		if (helpFragment != null) {
			transaction.hide(helpFragment);
		}
		if (accuntFragment != null) {
			transaction.hide(accuntFragment);
		}
	}

	/**
	 * Opens the robot at this position of the robot list.
	 */
	public void intentMainActivity(int position) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(MainActivity.INTENT_KEY_POSITION, position);
		startActivity(intent);
	}

	public void addRoomba() {
		Intent intent = new Intent(this, AddRoomBaActivity.class);
		startActivity(intent);
	}

	/**
	 * Log out. AccuntFragment has already sent MSG_ED_LOGOUT_REQ. The heartbeat stops, and reLogin
	 * stays true so the login screen does not log in again by itself; its login button then logs
	 * in through the service's RECONNECT path.
	 */
	public void intentLoginActivity() {
		SmartHomeApplication.Offline = true;
		SmartHomeApplication.setReLogin(true);
		sendBroadcast(new Intent(RolliBotService.ACTION_STOPHEATBEAT));
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	public void intentCustomerSeriverActivity() {
		startActivity(new Intent(this, CustomerServiceActivity.class));
	}

	public void intentAskQuestionActivity() {
		startActivity(new Intent(this, AskQuestionActivity.class));
	}

	public void intentChangeHistoryActivity() {
		startActivity(new Intent(this, ChangeHistoryActivity.class));
	}

	@Override
	protected void onDestroy() {
		if (checkUpdate != null) {
			checkUpdate.unregisterMessageReceiver();
		}
		super.onDestroy();
	}
}
