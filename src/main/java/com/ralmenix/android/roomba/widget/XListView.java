package com.ralmenix.android.roomba.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmenix.android.roomba.R;

/**
 * A ListView with a pull-to-refresh header (hint and last refresh time). Pulling the header fully
 * out at the top of the list and releasing calls IXListViewListener.onRefresh(); stopRefresh()
 * hides the header again.
 */
public class XListView extends ListView {

	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_REFRESHING = 2;
	// the header moves by half the finger's distance
	private static final float OFFSET_RADIO = 2.0f;

	private IXListViewListener mListViewListener = null;
	private LinearLayout mHeaderView;
	private LinearLayout mContainer;
	private TextView mHintTextView;
	private TextView mTimeTextView;
	private int mHeaderViewHeight;
	private int mState = STATE_NORMAL;
	private float mLastY = -1;
	// load-more is not shown; the flag is only kept
	private boolean mEnablePullLoad = false;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		// the header's content sits at the bottom of a container whose height is the pulled
		// distance; the container is wrapped because ListView treats a row height of 0 as
		// wrap_content
		mHeaderView = new LinearLayout(context);
		mContainer = new LinearLayout(context);
		mContainer.setGravity(Gravity.BOTTOM);
		View content = LayoutInflater.from(context).inflate(R.layout.xlistview_header, mContainer, false);
		mContainer.addView(content);
		mHeaderView.addView(mContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mHintTextView = (TextView) content.findViewById(R.id.xlistview_header_hint_textview);
		mTimeTextView = (TextView) content.findViewById(R.id.xlistview_header_time_text);
		content.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderViewHeight = content.getMeasuredHeight();
		addHeaderView(mHeaderView, null, false);
		setState(STATE_NORMAL);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListViewListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
	}

	public void setRefreshTime(String time) {
		mTimeTextView.setText(time);
	}

	/**
	 * Ends a refresh: the header is hidden again.
	 */
	public void stopRefresh() {
		setState(STATE_NORMAL);
		setVisibleHeight(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// a row may have taken the ACTION_DOWN, so the first event seen here can be a move
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (mState != STATE_REFRESHING && getFirstVisiblePosition() == 0
					&& (getVisibleHeight() > 0 || deltaY > 0)) {
				setVisibleHeight((int) (getVisibleHeight() + deltaY / OFFSET_RADIO));
				setState(getVisibleHeight() > 0 && getVisibleHeight() >= mHeaderViewHeight
						? STATE_READY : STATE_NORMAL);
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (mState == STATE_READY) {
				setState(STATE_REFRESHING);
				setVisibleHeight(mHeaderViewHeight);
				if (mListViewListener != null) {
					mListViewListener.onRefresh();
				}
			} else if (mState == STATE_NORMAL) {
				setVisibleHeight(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private int getVisibleHeight() {
		return mContainer.getLayoutParams().height;
	}

	private void setVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mContainer.getLayoutParams();
		lp.height = Math.max(height, 0);
		mContainer.setLayoutParams(lp);
	}

	private void setState(int state) {
		mState = state;
		switch (state) {
		case STATE_NORMAL:
			mHintTextView.setText(R.string.xlistview_header_hint_normal);
			break;
		case STATE_READY:
			mHintTextView.setText(R.string.xlistview_header_hint_ready);
			break;
		case STATE_REFRESHING:
			mHintTextView.setText(R.string.xlistview_header_hint_loading);
			break;
		}
	}

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
