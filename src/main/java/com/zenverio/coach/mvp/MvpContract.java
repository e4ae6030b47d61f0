/*
 * Marker view type plus the attach/detach pair that every presenter implements.
 */
package com.zenverio.coach.mvp;

public interface MvpContract {

    interface BaseView {
    }

    interface BasePresenter<V extends BaseView> {
        void attachView(V view);

        void detachView();
    }
}
