/*
 * Adds a pull-down header and a pull-up footer to a ListView through onTouchEvent. Moves change
 * the header's height or the footer's bottom padding. On release, a pull past miPullDistance sets
 * the refreshing or loading flag, parks the view at that distance and calls the listener. The flag
 * keeps the view parked and blocks further pulls until stopRefresh or stopLoadMore clears it. Both
 * features start off, with the footer hidden, until callers enable them.
 */
package com.mirivio.yixun.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sytadex.yixun.R;

/**
 * 下拉刷新、上拉加载更多的ListView：
 * 在顶部下拉并松开时调用onRefresh，在底部上拉并松开时调用onLoadMore，
 * 直到stopRefresh、stopLoadMore前显示正在加载
 */
public class XListView extends ListView
{
	// 手指移动距离与头部、底部伸出距离之比
	private static final float OFFSET_RATIO = 1.8f;
	// 松开即刷新或加载所需的伸出距离（dp）
	private static final int PULL_DISTANCE = 50;

	private View moHeaderContent;
	private TextView moHeaderHint;
	private View moFooterContent;
	private TextView moFooterHint;

	private IXListViewListener moListener;
	private boolean mbPullRefreshEnable;
	private boolean mbPullLoadEnable;
	private boolean mbRefreshing;
	private boolean mbLoading;
	/**
	 * Y of the last touch, or -1 when no gesture is tracked; a move arriving while it is -1 starts
	 * from itself, which gives a delta of 0.
	 */
	private float mfLastY;
	private int miHeaderHeight;
	private int miFooterHeight;
	/**
	 * PULL_DISTANCE in pixels: at density 2.0, 50dp gives 100px.
	 */
	private int miPullDistance;

	public XListView(Context poContext, AttributeSet poAttrs)
	{
		super(poContext, poAttrs);

		LayoutInflater loInflater = LayoutInflater.from(poContext);
		View loHeader = loInflater.inflate(R.layout.xlistview_header, null);
		moHeaderContent = loHeader.findViewById(R.id.xlistview_header_content);
		moHeaderHint = (TextView) loHeader.findViewById(R.id.xlistview_header_hint_textview);
		// false makes the header row not selectable; it only holds the pull view.
		addHeaderView(loHeader, null, false);

		View loFooter = loInflater.inflate(R.layout.xlistview_footer, null);
		moFooterContent = loFooter.findViewById(R.id.xlistview_footer_content);
		moFooterHint = (TextView) loFooter.findViewById(R.id.xlistview_footer_hint_textview);
		addFooterView(loFooter, null, false);

		miPullDistance = (int) (PULL_DISTANCE * poContext.getResources().getDisplayMetrics().density);
		mfLastY = -1;
		setHeaderHeight(0);
		setPullLoadEnable(false);
	}

	public void setPullRefreshEnable(boolean pbEnable)
	{
		mbPullRefreshEnable = pbEnable;
	}

	public void setPullLoadEnable(boolean pbEnable)
	{
		mbPullLoadEnable = pbEnable;
		moFooterContent.setVisibility(pbEnable ? View.VISIBLE : View.GONE);
		// Resetting to 0 also refreshes the footer hint text.
		setFooterHeight(0);
	}

	public void setXListViewListener(IXListViewListener poListener)
	{
		moListener = poListener;
	}

	public void stopRefresh()
	{
		mbRefreshing = false;
		// The flag is cleared first, so setHeaderHeight picks the normal hint rather than the
		// loading one.
		setHeaderHeight(0);
	}

	public void stopLoadMore()
	{
		mbLoading = false;
		setFooterHeight(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent poEvent)
	{
		switch (poEvent.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			mfLastY = poEvent.getRawY();
			break;

		case MotionEvent.ACTION_MOVE:
			if (mfLastY == -1)
			{
				mfLastY = poEvent.getRawY();
			}
			// The finger travels OFFSET_RATIO times farther than the view stretches: 90px of
			// finger travel adds 50px.
			float lfDeltaY = (poEvent.getRawY() - mfLastY) / OFFSET_RATIO;
			mfLastY = poEvent.getRawY();

			// Only at the top of the list. Once the header is out, moving up shrinks it instead of
			// scrolling, and returning true keeps the ListView from scrolling meanwhile.
			if (mbPullRefreshEnable && !mbRefreshing && getFirstVisiblePosition() == 0
					&& (miHeaderHeight > 0 || lfDeltaY > 0))
			{
				setHeaderHeight(miHeaderHeight + (int) lfDeltaY);
				return true;
			}
			// getCount includes the header and footer rows, so this holds when the footer row is
			// visible. Moving up gives a negative delta, which grows the footer, hence the
			// subtraction.
			if (mbPullLoadEnable && !mbLoading && getLastVisiblePosition() >= getCount() - 1
					&& (miFooterHeight > 0 || lfDeltaY < 0))
			{
				setFooterHeight(miFooterHeight - (int) lfDeltaY);
				return true;
			}
			break;

		// Any action other than down and move, such as up or cancel, ends the gesture.
		default:
			mfLastY = -1;
			if (miHeaderHeight > miPullDistance)
			{
				// The flag is set before the height so the hint reads loading; the header stays at
				// miPullDistance until stopRefresh.
				mbRefreshing = true;
				setHeaderHeight(miPullDistance);
				if (moListener != null)
				{
					moListener.onRefresh();
				}
			}
			else if (!mbRefreshing)
			{
				setHeaderHeight(0);
			}

			if (miFooterHeight > miPullDistance)
			{
				mbLoading = true;
				setFooterHeight(miPullDistance);
				if (moListener != null)
				{
					moListener.onLoadMore();
				}
			}
			else if (!mbLoading)
			{
				setFooterHeight(0);
			}
			break;
		}

		return super.onTouchEvent(poEvent);
	}

	// 头部伸出的高度，提示文字随之变化
	private void setHeaderHeight(int piHeight)
	{
		// Negative heights clamp to 0, so pushing the header past closed simply hides it.
		miHeaderHeight = Math.max(piHeight, 0);
		moHeaderContent.getLayoutParams().height = miHeaderHeight;
		moHeaderContent.requestLayout();

		// The hint is loading while refreshing, otherwise ready once past miPullDistance,
		// otherwise normal.
		int liHint = mbRefreshing ? R.string.xlistview_header_hint_loading
				: (miHeaderHeight > miPullDistance ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
		moHeaderHint.setText(liHint);
	}

	// 底部上拉的距离，以底部内边距表示
	private void setFooterHeight(int piHeight)
	{
		miFooterHeight = Math.max(piHeight, 0);
		// The pull is shown as bottom padding under the footer content rather than as a height
		// change.
		moFooterContent.setPadding(0, 0, 0, miFooterHeight);

		int liHint = mbLoading ? R.string.xlistview_header_hint_loading
				: (miFooterHeight > miPullDistance ? R.string.xlistview_footer_hint_ready
						: R.string.xlistview_footer_hint_normal);
		moFooterHint.setText(liHint);
	}

	public interface IXListViewListener
	{
		public void onRefresh();

		public void onLoadMore();
	}
}
