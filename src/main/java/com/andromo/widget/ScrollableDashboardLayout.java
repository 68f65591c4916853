/*
 * Lays its children out two to a row in equal-width columns. onMeasure gives each child half the
 * width and a free height, and sums the tallest child of each row into its own height; onLayout
 * reads those measured heights to stack the rows.
 */
package com.andromo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The dashboard grid: its children, in order, in rows of equal cells, two to a row. It grows with
 * its rows, so a ScrollView around it scrolls them.
 */
public class ScrollableDashboardLayout extends ViewGroup {
	private static final int COLUMNS = 2;

	public ScrollableDashboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int cellWidth = width / COLUMNS;
		int height = 0;
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
			// A row closes at its second column or at the last child, so three children of heights
			// 40, 60 and 30 give 60 + 30 = 90.
			if (i % COLUMNS == COLUMNS - 1 || i == getChildCount() - 1) {
				height += rowHeight;
				rowHeight = 0;
			}
		}
		// An unbounded height spec, as a ScrollView gives, keeps the full total of the rows.
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int cellWidth = (r - l) / COLUMNS;
		int top = 0;
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			final int left = (i % COLUMNS) * cellWidth;
			// Each cell keeps its own measured height, so it sits at the top of its row.
			child.layout(left, top, left + cellWidth, top + child.getMeasuredHeight());
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
			if (i % COLUMNS == COLUMNS - 1) {
				top += rowHeight;
				rowHeight = 0;
			}
		}
	}
}
