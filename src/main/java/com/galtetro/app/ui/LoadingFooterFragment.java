package com.galtetro.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galtetro.app.R;
import com.galtetro.app.model.ResponseStatus;
import com.squareup.picasso.Picasso;

/**
 * Base for paged lists. Subclasses fetch the next page in refreshData and report back through
 * onFinishLoadData, which keeps the "loading" footer in step with mMoreItems.
 */
abstract public class LoadingFooterFragment extends ListFragment implements AbsListView.OnScrollListener {

	protected int mPageIndex;
	protected View mLoadingFooter;;
	protected boolean mFirstRefresh = true;
	protected boolean mMoreItems = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mPageIndex = 1;
		mLoadingFooter = LayoutInflater.from(getActivity()).inflate(
				R.layout.footer_loading_more, null);
		getListView().addFooterView(mLoadingFooter);
		mFirstRefresh = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The listener is attached only between onStart and onStop, so a stopped fragment never
		// requests pages.
		getListView().setOnScrollListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		getListView().setOnScrollListener(null);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Activity activity = getActivity();
		if (activity != null) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
					|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				// Image loads tagged with the activity pause while the list moves and resume once
				// it settles.
				Picasso.with(getActivity()).pauseTag(getActivity());
			} else {
				Picasso.with(getActivity()).resumeTag(getActivity());
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		ListAdapter adapter = getListView().getAdapter();

		if (adapter == null)
			return;

		// Query next page when the user scrolls to the last item of the page.
		if (firstVisibleItem + visibleItemCount >= totalItemCount - 2) {

			// Si hay más audios a descargar.
			if (mMoreItems && adapter.getCount() > 0) {
				// The check above fires two rows early: with 20 rows, once first plus visible
				// reaches 18. The flag is cleared before refreshData so later scroll events cannot
				// request the same page again, and only onFinishLoadData sets it back.
				mMoreItems = false;
				refreshData();
			}
		}
	}

	protected abstract void refreshData();

	public void onFinishLoadData(ResponseStatus result, boolean moreItems,
			int pageIndex) {

		ListView listView = null;
		// getListView throws IllegalStateException before the content view exists. The result is
		// then dropped, leaving mMoreItems and mPageIndex unchanged.
		try {
			listView = getListView();
		} catch (java.lang.IllegalStateException e) {
			// Caused by: java.lang.IllegalStateException: Content view not yet
			// created
			e.printStackTrace();
		}

		if (listView != null) {
			// En caso de éxito al descargar la página solicitada.
			if (result == ResponseStatus.SUCCESS) {
				mMoreItems = moreItems;
				mPageIndex = pageIndex;

				// Se muestra un view en la lista para indicar que
				// se están descargando nuevos elementos.
				if (mFirstRefresh) {
					// Removing before adding keeps a single copy of the footer that
					// onActivityCreated already added.
					if (listView.getFooterViewsCount() > 0) {
						listView.removeFooterView(mLoadingFooter);
					}
					listView.addFooterView(mLoadingFooter);
				}

				mFirstRefresh = false;

				// Ya se han cargado todos los elementos de la lista y es necesario
				// quitar el view "cargando".
				if (!mMoreItems) {
					if (listView.getFooterViewsCount() > 0) {
						listView.removeFooterView(mLoadingFooter);
					}
				}

				if (mMoreItems) {
					addFooterView();
				}
			} else {
				// En caso de error no se piden más páginas y se quita el
				// view "cargando".
				mMoreItems = false;

				// After a failure, paging stays stopped until a later successful result sets
				// mMoreItems again.
				if (listView.getFooterViewsCount() > 0) {
					listView.removeFooterView(mLoadingFooter);
				}
			}
		}
	}

	/**
	 * Método encargado de mostrar el view 'cargando' en la lista.
	 */
	public void addFooterView() {
		// Adds the footer only when no footer is present, so repeated calls never stack it.
		if (isAdded() && getListView() != null
				&& getListView().getFooterViewsCount() == 0) {
			getListView().addFooterView(mLoadingFooter);
		}
	}
}
