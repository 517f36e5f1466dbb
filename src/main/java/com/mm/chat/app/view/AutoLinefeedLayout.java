/*
 * Places children left to right in rows and starts a new row when the next child would cross the
 * right padding edge; each row is as tall as its tallest child. onMeasure and onLayout apply the
 * same wrap test to the same non-GONE children in the same order, so the rows that were measured
 * are the rows that are drawn. onLayout relies on the measured sizes that onMeasure set. Both
 * passes cast child params to MarginLayoutParams, which the generateLayoutParams overrides
 * guarantee.
 */
package com.mm.chat.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自动换行布局：子控件从左到右排列，一行放不下时换到下一行。
 * Each row is as tall as its tallest child; child margins and the layout's padding are kept.
 */
public class AutoLinefeedLayout extends ViewGroup {

	public AutoLinefeedLayout(Context context) {
		super(context);
	}

	public AutoLinefeedLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoLinefeedLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// An UNSPECIFIED width means there is no limit, so every child stays on one row.
		int maxLineWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: widthSize - getPaddingLeft() - getPaddingRight();

		int lineWidth = 0;// 当前行已用宽度
		int lineHeight = 0;// 当前行高度
		int usedWidth = 0;// 最宽一行的宽度
		int usedHeight = 0;// 已完成各行的总高度
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			// Each child gets the parent's full spec; measureChildWithMargins takes off the
			// parent's padding and the child's margins.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// The lineWidth > 0 test lets a child wider than a row sit alone on its own row
			// instead of leaving an empty row. Example: with a limit of 300 and children 120 wide,
			// the third child gives 240 + 120 = 360 > 300, so it wraps and the first row's height
			// is added to usedHeight.
			if (lineWidth > 0 && lineWidth + childWidth > maxLineWidth) {
				usedHeight += lineHeight;
				lineWidth = 0;
				lineHeight = 0;
			}
			lineWidth += childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
			usedWidth = Math.max(usedWidth, lineWidth);
		}
		// Adds the last, still open row. With no visible children the height stays 0.
		usedHeight += lineHeight;

		// resolveSize keeps the content size under AT_MOST, capped at the spec size, and uses the
		// given size under EXACTLY.
		setMeasuredDimension(
				resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(usedHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Measured from this view's own left edge, the coordinate space that child.layout uses.
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// Same rule as onMeasure: a row that already holds a child wraps when this one does not fit.
			if (x > getPaddingLeft() && x + childWidth > maxRight) {
				x = getPaddingLeft();
				y += lineHeight;
				lineHeight = 0;
			}
			// Margins shift the child inside its slot; the slot width already includes them.
			int left = x + lp.leftMargin;
			int top = y + lp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Returning false makes ViewGroup convert foreign params through generateLayoutParams(p)
		// below.
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// Children added without params get wrap_content and zero margins.
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new MarginLayoutParams(p);
	}
}
