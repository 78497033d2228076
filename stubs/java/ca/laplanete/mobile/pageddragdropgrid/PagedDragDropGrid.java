/*
 * Stand-in for PagedDragDropGrid of the PagedDragDropGrid widget library, which no registry
 * serves. A horizontally paged grid: each page is as wide as the grid and lays out
 * rowCount() x columnCount() cells of the adapter's views; a swipe snaps to a whole page and
 * reports the page change; taps go to the item views. Drag and drop is left out.
 */
package ca.laplanete.mobile.pageddragdropgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class PagedDragDropGrid extends HorizontalScrollView {

	private PagedDragDropGridAdapter adapter;
	private OnPageChangedListener pageChangedListener;
	private Pages pages;
	private int pageWidth;
	private int currentPage;
	private boolean pendingScroll;
	private boolean flung;

	public PagedDragDropGrid(Context context) {
		super(context);
		init();
	}

	public PagedDragDropGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PagedDragDropGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setHorizontalScrollBarEnabled(false);
		pages = new Pages(getContext());
		addView(pages, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(PagedDragDropGridAdapter adapter) {
		this.adapter = adapter;
		build();
	}

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		pageChangedListener = listener;
	}

	public int currentPage() {
		return currentPage;
	}

	public void restoreCurrentPage(int page) {
		currentPage = page;
		showCurrentPage();
	}

	public void notifyDataSetChanged() {
		build();
	}

	private void build() {
		pages.removeAllViews();
		int rows = adapter.rowCount();
		int columns = adapter.columnCount();
		for (int page = 0; page < adapter.pageCount(); page++) {
			LinearLayout pageView = new LinearLayout(getContext());
			pageView.setOrientation(LinearLayout.VERTICAL);
			int count = adapter.itemCountInPage(page);
			for (int row = 0; row < rows; row++) {
				LinearLayout rowView = new LinearLayout(getContext());
				rowView.setOrientation(LinearLayout.HORIZONTAL);
				for (int column = 0; column < columns; column++) {
					FrameLayout cell = new FrameLayout(getContext());
					int index = row * columns + column;
					if (index < count) {
						addItem(cell, adapter.view(page, index));
					}
					rowView.addView(cell, new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.MATCH_PARENT, 1f));
				}
				pageView.addView(rowView, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
			}
			pages.addView(pageView);
		}
		if (currentPage >= adapter.pageCount()) {
			currentPage = Math.max(0, adapter.pageCount() - 1);
		}
		showCurrentPage();
	}

	private void addItem(FrameLayout cell, View item) {
		if (item.getParent() instanceof ViewGroup) {
			((ViewGroup) item.getParent()).removeView(item);
		}
		ViewGroup.LayoutParams params = item.getLayoutParams();
		if (params == null) {
			cell.addView(item, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		} else {
			cell.addView(item, new FrameLayout.LayoutParams(params.width, params.height,
					Gravity.CENTER));
		}
	}

	private void showCurrentPage() {
		pendingScroll = true;
		if (pageWidth > 0) {
			scrollTo(currentPage * pageWidth, 0);
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		pageWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if ((pendingScroll || changed) && pageWidth > 0) {
			pendingScroll = false;
			scrollTo(currentPage * pageWidth, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		flung = false;
		boolean handled = super.onTouchEvent(event);
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flung
				&& pageWidth > 0) {
			snapToPage(Math.round((float) getScrollX() / pageWidth));
		}
		return handled;
	}

	@Override
	public void fling(int velocityX) {
		if (pageWidth <= 0) {
			super.fling(velocityX);
			return;
		}
		flung = true;
		int offset = getScrollX() - currentPage * pageWidth;
		snapToPage(offset > 0 ? currentPage + 1 : offset < 0 ? currentPage - 1 : currentPage);
	}

	private void snapToPage(int page) {
		int last = adapter == null ? 0 : Math.max(0, adapter.pageCount() - 1);
		page = Math.max(0, Math.min(page, last));
		smoothScrollTo(page * pageWidth, 0);
		if (page != currentPage) {
			currentPage = page;
			if (pageChangedListener != null) {
				pageChangedListener.onPageChanged(this, page);
			}
		}
	}

	/** Lays the pages side by side, each exactly one grid width wide. */
	private class Pages extends ViewGroup {

		Pages(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED ? heightMeasureSpec
					: MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec),
							MeasureSpec.EXACTLY);
			int childWidthSpec = MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY);
			int height = 0;
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).measure(childWidthSpec, childHeightSpec);
				height = Math.max(height, getChildAt(i).getMeasuredHeight());
			}
			setMeasuredDimension(pageWidth * getChildCount(), height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			for (int i = 0; i < getChildCount(); i++) {
				View page = getChildAt(i);
				page.layout(i * pageWidth, 0, (i + 1) * pageWidth, page.getMeasuredHeight());
			}
		}
	}
}
