/*
 * Turns vertical drags at the top of the list into a four-state header machine, and scroll
 * positions into a one-shot load-more flag. init() measures the header's height once. setState()
 * records the state and sets the arrow, progress bar, tip text and top padding that decide how far
 * the header peeks out. onTouchEvent() moves between states as the finger moves and then passes
 * every event on to ListView. onScroll() starts a load only while the header rests in DONE, and
 * the owner must call the two completion methods to reopen each path.
 */
package com.miralio.lntrafik.views;

import java.text.DateFormat;
import java.util.Date;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miralio.lntrafik.R;

/**
 * A ListView with one header row (pull down to refresh) and one footer row
 * (load more). Pulling the list down past the header's height and releasing
 * calls startFresh(); scrolling to the end calls startLoadMore(). The
 * owner ends those states with onRefreshComplete()/onLoadingMoreComplete().
 */
public class RefreshableListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * DONE is also the default branch of setState(), the one that hides the header.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	// finger distance per pixel of header pulled out
	private static final int RATIO = 3;

	private RefreshableInterface refreshListener;
	private View headView;
	private ImageView arrowImageView;
	private ProgressBar headProgressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	private ProgressBar footerProgressBar;
	private TextView footerTipsTextView;
	/**
	 * Measured with no bounds in init(). A top padding of minus this height hides the header, and
	 * the pull distance is compared against it.
	 */
	private int headContentHeight;
	private int state = DONE;
	/**
	 * True while a drag that began at, or came back to, the top of the list is tracked; startY is
	 * the y where tracking began.
	 */
	private boolean recording = false;
	private int startY;
	/**
	 * The value from the previous onScroll call, so a load fires only on the change from hidden to
	 * visible.
	 */
	private boolean lastItemVisible = false;
	/**
	 * Set when startLoadMore() is called and cleared only by onLoadingMoreComplete(); while it is
	 * true no further load starts.
	 */
	private boolean loadingMore = false;

	public RefreshableListView(Context context) {
		super(context);
		init(context);
	}

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		headView = inflater.inflate(R.layout.refresh_header_view, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		headProgressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedDateTextView);
		// Measured before it is attached and before setState(DONE) uses headContentHeight, so the
		// height is that of the content alone.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		// Not selectable, so a tap on the header (or on the footer below) is no item click.
		addHeaderView(headView, null, false);

		View footView = inflater.inflate(R.layout.refresh_footer_view, null);
		footerProgressBar = (ProgressBar) footView.findViewById(R.id.footer_progressBar);
		footerTipsTextView = (TextView) footView.findViewById(R.id.footer_tipsTextView);
		addFooterView(footView, null, false);

		setOnScrollListener(this);
		// Starts with the header hidden above the list's top edge.
		setState(DONE);
	}

	/**
	 * Without a listener, a released pull still shows the refreshing header until
	 * onRefreshComplete(), and load more never starts.
	 */
	public void setOnRefresh(RefreshableInterface listener) {
		refreshListener = listener;
	}

	/** Shows the header as refreshing and asks the owner for fresh data. */
	public void onRefreshStart() {
		// REFRESHING sets the top padding to zero, so the whole header stays in sight until the
		// owner completes the refresh.
		setState(REFRESHING);
		if (refreshListener != null) {
			refreshListener.startFresh();
		}
	}

	/**
	 * Going back to DONE hides the header and allows load more again, which onScroll blocks in
	 * every other state.
	 */
	public void onRefreshComplete() {
		lastUpdatedTextView.setText(getContext().getString(R.string.last_updated)
				+ DateFormat.getDateTimeInstance().format(new Date()));
		setState(DONE);
	}

	/**
	 * After this, the next load needs the end of the list to leave sight and come back, because
	 * onScroll fires only on that change.
	 */
	public void onLoadingMoreComplete() {
		loadingMore = false;
		footerProgressBar.setVisibility(View.GONE);
		footerTipsTextView.setText(R.string.load_more);
	}

	private void setState(int newState) {
		state = newState;
		switch (state) {
		case PULL_TO_REFRESH:
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			// The arrow flips once the header is fully out, to show that releasing will refresh.
			arrowImageView.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
			headProgressBar.setVisibility(View.GONE);
			tipsTextView.setText(state == RELEASE_TO_REFRESH ? R.string.release_to_refresh : R.string.pull_to_refresh);
			break;
		case REFRESHING:
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			headProgressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText(R.string.refreshing);
			break;
		default:
			// A negative top padding equal to the content height pushes the whole header above the
			// list's top edge.
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			headProgressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.pull_to_refresh);
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull can start only while the header row, position 0, is the first visible one.
			if (getFirstVisiblePosition() == 0) {
				recording = true;
				startY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that began further down starts tracking when it reaches the top, with that
			// point as its start, so the header does not jump out.
			if (!recording && getFirstVisiblePosition() == 0) {
				recording = true;
				startY = y;
			}
			if (recording && state != REFRESHING) {
				// Example with a 60 px header: a 240 px drag gives pulled 80, which is at least
				// 60, so PULL_TO_REFRESH becomes RELEASE_TO_REFRESH. Going back to 150 px gives 50
				// and returns to PULL_TO_REFRESH.
				int pulled = (y - startY) / RATIO;
				if (state == DONE && pulled > 0) {
					setState(PULL_TO_REFRESH);
				} else if (state == PULL_TO_REFRESH && pulled >= headContentHeight) {
					setState(RELEASE_TO_REFRESH);
				} else if (state == RELEASE_TO_REFRESH && pulled < headContentHeight) {
					setState(PULL_TO_REFRESH);
				}
				// Checked after the transitions above, so a drag back to or above its start hides
				// the header within the same move event.
				if (state == PULL_TO_REFRESH && pulled <= 0) {
					setState(DONE);
				}
				if (state != DONE) {
					// The padding follows the finger: at pulled 0 the header is just hidden, at
					// pulled equal to its height its top meets the list's top, and beyond that it
					// moves further down.
					headView.setPadding(0, pulled - headContentHeight, 0, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancel is treated as a lift, so an intercepted gesture still ends the pull.
			recording = false;
			// Only a release past the full header height refreshes; a shorter pull snaps the
			// header back.
			if (state == RELEASE_TO_REFRESH) {
				onRefreshStart();
			} else if (state == PULL_TO_REFRESH) {
				setState(DONE);
			}
			break;
		}
		// Every event still reaches ListView, so normal scrolling and item clicks keep working
		// during a pull.
		return super.onTouchEvent(event);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Keeps the previous value to detect the rising edge. An empty list never loads, because
		// totalItemCount must be more than the header and footer rows together.
		boolean wasLastItemVisible = lastItemVisible;
		// totalItemCount counts the header and footer, so this turns true once the footer row is
		// at least partly in sight.
		lastItemVisible = firstVisibleItem + visibleItemCount >= totalItemCount;
		// the end of the list has just come into sight: load the next page
		if (lastItemVisible && !wasLastItemVisible && !loadingMore && state == DONE
				&& refreshListener != null && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()) {
			loadingMore = true;
			footerProgressBar.setVisibility(View.VISIBLE);
			footerTipsTextView.setText(R.string.loading);
			refreshListener.startLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// loading more depends only on what is in sight (onScroll)
	}
}
