/*
 * A plain ViewPager whose two-argument constructor lets it be inflated from layout XML.
 */
package com.mivinex.houseelevation;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The detail page's pager of images. */
public class ExtendedViewPager extends ViewPager {
	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
