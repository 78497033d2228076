package com.miralio.lntrafik.layouts;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

import com.miralio.lntrafik.adapters.CoverAdapterView;

/**
 * A carousel of the adapter's views: one item sits in the centre, its
 * neighbours are turned and made smaller on both sides. A drag moves the
 * items, a fling throws them and they come to rest on an item; a tap on an
 * item brings it to the centre and reports it to the OnItemClickListener.
 */
public class CoverFlow extends CoverAdapterView<SpinnerAdapter> implements GestureDetector.OnGestureListener {

	// items laid out on each side of the centred one
	private static final int SIDE_ITEMS = 3;
	private static final float MAX_ROTATION = 50f;
	private static final int SNAP_DURATION = 300;
	private static final int FRAME_DELAY = 16;

	private SpinnerAdapter adapter;
	private int spacing = 0;
	// adapter position at the centre; fractional while the items move
	private float offset = 0;
	// pixels between the centres of the centred item and its neighbour
	private int itemStep = 0;
	private final SparseArray<View> activeViews = new SparseArray<View>();
	private final SparseArray<View> recycledViews = new SparseArray<View>();
	private int[] drawOrder = new int[0];
	private GestureDetector gestureDetector;
	private Scroller scroller;

	private final Runnable flingRunnable = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				setOffset(scroller.getCurrX() / (float) itemStep);
				postDelayed(this, FRAME_DELAY);
			}
		}
	};

	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			recycleAllViews();
		}

		@Override
		public void onInvalidated() {
			recycleAllViews();
		}
	};

	public CoverFlow(Context context) {
		super(context);
		init(context);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		gestureDetector = new GestureDetector(context, this);
		gestureDetector.setIsLongpressEnabled(false);
		scroller = new Scroller(context);
		setChildrenDrawingOrderEnabled(true);
	}

	@Override
	public SpinnerAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(SpinnerAdapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(dataSetObserver);
		}
		adapter = newAdapter;
		offset = 0;
		recycleAllViews();
		recycledViews.clear();
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
	}

	/** Sets the gap in pixels between neighbouring items (negative overlaps them). */
	public void setSpacing(int spacing) {
		this.spacing = spacing;
		requestLayout();
	}

	/** Takes all items off the screen; the next layout offers them to the adapter again as convert views. */
	public void recycleAllViews() {
		for (int i = 0; i < activeViews.size(); i++) {
			recycledViews.put(activeViews.keyAt(i), activeViews.valueAt(i));
		}
		activeViews.clear();
		removeAllViewsInLayout();
		requestLayout();
		invalidate();
	}

	/** Clears the pressed state of this view and of every item. */
	public void dispatchUnpress() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			getChildAt(i).setPressed(false);
		}
		setPressed(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutChildren();
	}

	private void layoutChildren() {
		int count = adapter == null ? 0 : adapter.getCount();
		offset = Math.max(0, Math.min(offset, count - 1));
		int centre = Math.round(offset);
		int first = Math.max(0, centre - SIDE_ITEMS);
		int last = Math.min(count - 1, centre + SIDE_ITEMS);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();

		for (int i = activeViews.size() - 1; i >= 0; i--) {
			int position = activeViews.keyAt(i);
			if (position < first || position > last) {
				removeViewInLayout(activeViews.valueAt(i));
				activeViews.removeAt(i);
			}
		}
		for (int position = first; position <= last; position++) {
			View child = activeViews.get(position);
			if (child == null) {
				child = adapter.getView(position, recycledViews.get(position), this);
				LayoutParams lp = child.getLayoutParams();
				addViewInLayout(child, -1, lp == null ? generateDefaultLayoutParams() : lp, true);
				activeViews.put(position, child);
			}
			LayoutParams lp = child.getLayoutParams();
			child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0, lp.width),
					getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0, lp.height));
		}
		recycledViews.clear();
		if (count == 0) {
			drawOrder = new int[0];
			return;
		}

		itemStep = Math.max(1, activeViews.get(centre).getMeasuredWidth() * 3 / 4 + spacing);
		for (int i = 0; i < activeViews.size(); i++) {
			View child = activeViews.valueAt(i);
			float d = activeViews.keyAt(i) - offset;
			float a = Math.abs(d);
			// the next item is one step away, the ones beyond it half a step closer each
			float dx = Math.signum(d) * (Math.min(a, 1) * itemStep + Math.max(a - 1, 0) * itemStep / 2);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = Math.round(getPaddingLeft() + width / 2f + dx - w / 2f);
			int top = getPaddingTop() + (height - h) / 2;
			child.layout(left, top, left + w, top + h);
			child.setRotationY(-Math.max(-1, Math.min(d, 1)) * MAX_ROTATION);
			float scale = Math.max(0.5f, 1 - 0.25f * a);
			child.setScaleX(scale);
			child.setScaleY(scale);
		}

		// the farthest items are drawn first, the centred one last
		drawOrder = new int[getChildCount()];
		for (int i = 0; i < drawOrder.length; i++) {
			drawOrder[i] = i;
		}
		for (int i = 1; i < drawOrder.length; i++) {
			for (int j = i; j > 0 && distance(drawOrder[j]) > distance(drawOrder[j - 1]); j--) {
				int k = drawOrder[j];
				drawOrder[j] = drawOrder[j - 1];
				drawOrder[j - 1] = k;
			}
		}
	}

	private float distance(int childIndex) {
		return Math.abs(activeViews.keyAt(activeViews.indexOfValue(getChildAt(childIndex))) - offset);
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		return drawOrder.length == childCount ? drawOrder[i] : i;
	}

	private void setOffset(float newOffset) {
		offset = newOffset;
		layoutChildren();
		invalidate();
	}

	/** Moves the items smoothly until position is in the centre. */
	private void scrollToPosition(int position) {
		removeCallbacks(flingRunnable);
		if (itemStep <= 0) {
			setOffset(position);
			return;
		}
		int start = Math.round(offset * itemStep);
		scroller.startScroll(start, 0, position * itemStep - start, 0, SNAP_DURATION);
		post(flingRunnable);
	}

	/** The adapter position of the front-most item under x, y, or -1. */
	private int positionAt(float x, float y) {
		int found = -1;
		float nearest = Float.MAX_VALUE;
		for (int i = 0; i < activeViews.size(); i++) {
			View child = activeViews.valueAt(i);
			float halfWidth = child.getWidth() * child.getScaleX() / 2
					* (float) Math.cos(Math.toRadians(child.getRotationY()));
			float dx = Math.abs(x - (child.getLeft() + child.getRight()) / 2f);
			float dy = Math.abs(y - (child.getTop() + child.getBottom()) / 2f);
			float distance = Math.abs(activeViews.keyAt(i) - offset);
			if (dx <= halfWidth && dy <= child.getHeight() * child.getScaleY() / 2 && distance < nearest) {
				nearest = distance;
				found = activeViews.keyAt(i);
			}
		}
		return found;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			dispatchUnpress();
			if (scroller.isFinished() && adapter != null && adapter.getCount() > 0) {
				scrollToPosition(Math.round(offset));
			}
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		scroller.forceFinished(true);
		removeCallbacks(flingRunnable);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		int position = positionAt(e.getX(), e.getY());
		if (position >= 0) {
			activeViews.get(position).setPressed(true);
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int position = positionAt(e.getX(), e.getY());
		dispatchUnpress();
		if (position < 0) {
			return false;
		}
		View child = activeViews.get(position);
		scrollToPosition(position);
		performItemClick(child, position, adapter.getItemId(position));
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (itemStep > 0) {
			setOffset(offset + distanceX / itemStep);
		}
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (itemStep <= 0 || adapter == null) {
			return false;
		}
		removeCallbacks(flingRunnable);
		scroller.fling(Math.round(offset * itemStep), 0, (int) -velocityX, 0, 0,
				(adapter.getCount() - 1) * itemStep, 0, 0);
		// come to rest on an item
		scroller.setFinalX(Math.round(scroller.getFinalX() / (float) itemStep) * itemStep);
		post(flingRunnable);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// long presses are switched off in init()
	}
}
