/*
 * Stand-in for PageIndicator of the GreenDroid widget library, which no registry serves:
 * a row of dots, the active one drawn in a different colour.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Reads none of its own XML attributes: dots are fixed circles of 3 dp radius spaced 6 dp apart
 * and always centred, whereas GreenDroid's PageIndicator takes its dot drawable, spacing and
 * gravity from attributes.
 */
public class PageIndicator extends View {

	private static final int DOT_COLOR = Color.argb(0x80, 0xC0, 0xC0, 0xC0);
	private static final int ACTIVE_DOT_COLOR = Color.WHITE;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int dotCount;
	private int activeDot;
	private int radius;
	private int spacing;

	public PageIndicator(Context context) {
		super(context);
		init();
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		radius = Math.round(3 * density);
		spacing = Math.round(6 * density);
	}

	public void setDotCount(int dotCount) {
		this.dotCount = dotCount;
		requestLayout();
		invalidate();
	}

	public int getDotCount() {
		return dotCount;
	}

	public void setActiveDot(int activeDot) {
		this.activeDot = activeDot;
		invalidate();
	}

	public int getActiveDot() {
		return activeDot;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int dotsWidth = dotCount * 2 * radius + Math.max(0, dotCount - 1) * spacing;
		int width = getPaddingLeft() + dotsWidth + getPaddingRight();
		int height = getPaddingTop() + 2 * radius + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int dotsWidth = dotCount * 2 * radius + Math.max(0, dotCount - 1) * spacing;
		int inner = getWidth() - getPaddingLeft() - getPaddingRight();
		float x = getPaddingLeft() + (inner - dotsWidth) / 2f + radius;
		float y = getPaddingTop() + radius;
		for (int i = 0; i < dotCount; i++) {
			paint.setColor(i == activeDot ? ACTIVE_DOT_COLOR : DOT_COLOR);
			canvas.drawCircle(x, y, radius, paint);
			x += 2 * radius + spacing;
		}
	}
}
