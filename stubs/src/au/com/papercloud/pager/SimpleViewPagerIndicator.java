/*
 * Stand-in for the SimpleViewPagerIndicator library (not served): draws one dot a page of its
 * ViewPager and fills the dot of the current page.
 */
package au.com.papercloud.pager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class SimpleViewPagerIndicator extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager pager;

	public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				invalidate();
			}
		});
		invalidate();
	}

	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (pager == null || pager.getAdapter() == null)
			return;
		int count = pager.getAdapter().getCount();
		float radius = getHeight() / 3f;
		float step = radius * 3;
		float x = (getWidth() - step * (count - 1)) / 2f;
		for (int i = 0; i < count; i++) {
			paint.setStyle(i == pager.getCurrentItem() ? Paint.Style.FILL : Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(radius / 3);
			canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
		}
	}
}
