/*
 * Fragment base that, in onCreateView, inflates the subclass layout, binds its ButterKnife fields,
 * then creates and attaches the presenter. Bindings are released in onDestroyView, and the
 * presenter is detached later, in onDestroy.
 */
package com.zenverio.coach.mvp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

public abstract class MvpFragment<P extends MvpContract.BasePresenter> extends Fragment implements MvpContract.BaseView {

    protected P presenter;

    private Unbinder unbinder;

    protected abstract int getLayoutResId();

    protected abstract P getPresenterImpl();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutResId(), container, false);
        unbinder = ButterKnife.bind(this, view);
        // Created after binding, so attachView already sees bound view fields; a null presenter is
        // allowed and simply skipped.
        presenter = getPresenterImpl();
        if (presenter != null) {
            presenter.attachView(this);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        if (unbinder != null) {
            unbinder.unbind();
            // Cleared so the bindings are released only once.
            unbinder = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The presenter stays set, so subclasses can still release it in onDetach.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }
}
