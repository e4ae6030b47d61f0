/*
 * Ties a presenter to an activity's lifecycle: the presenter is created and attached when the base
 * class calls bindMVP during onCreate, and detached before the activity is destroyed.
 */
package com.zenverio.coach.mvp;

public abstract class BaseActivity<P extends MvpContract.BasePresenter> extends BaseActivityView {

    protected P presenter;

    @Override
    public final void bindMVP() {
        // A subclass may return null, so every presenter use is null-checked.
        presenter = getPresenterImpl();
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    protected abstract P getPresenterImpl();

    @Override
    protected void initViews() {
        super.initViews();
    }

    @Override
    protected void onDestroy() {
        // Detaches before super.onDestroy runs, while the view still exists.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }
}
