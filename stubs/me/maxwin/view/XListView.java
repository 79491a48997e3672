/*
 * Stand-in for maxwin's XListView (me.maxwin.view, a pull-to-refresh list, not served): the app
 * names only its listener interface (FragmentBookPurchased implements it) and creates no XListView.
 */
package me.maxwin.view;

public class XListView {
	private XListView() {
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
