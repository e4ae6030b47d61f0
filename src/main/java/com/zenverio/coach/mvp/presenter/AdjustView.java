/*
 * Empty view type that lets AdjustPresenter fit MvpContract.BasePresenter; it declares no
 * callbacks.
 */
package com.zenverio.coach.mvp.presenter;

import com.zenverio.coach.mvp.MvpContract;

public interface AdjustView extends MvpContract.BaseView {
}
