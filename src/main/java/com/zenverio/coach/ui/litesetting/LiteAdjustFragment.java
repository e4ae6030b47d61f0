/*
 * Drives a one-button adjustment screen: tapping the button switches the layout to its running
 * state and asks the presenter to start, and an AdjustFinishedEvent marks the state view adjusted
 * and shows a confirm dialog that finishes the activity. Back presses arrive as BackPressEvent;
 * while adjusting is set they open an interrupt dialog whose confirm stops the presenter,
 * otherwise the activity finishes. Bus subscription lasts from onStart to onStop, so events posted
 * while stopped are not delivered here. Every dialog shown is tracked in a list so onDestroyView
 * can dismiss any still showing.
 */
package com.zenverio.coach.ui.litesetting;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.OnClick;

import com.zenverio.coach.R;
import com.zenverio.coach.app.CoachEvents;
import com.zenverio.coach.mvp.MvpFragment;
import com.zenverio.coach.mvp.presenter.AdjustPresenter;
import com.zenverio.coach.mvp.presenter.AdjustView;
import com.zenverio.coach.ui.litesetting.event.BackPressEvent;
import com.zenverio.coach.ui.litesetting.dialog.AdjustInterruptDialog;
import com.zenverio.coach.ui.litesetting.dialog.ConfirmDialog;
import com.zenverio.coach.ui.litesetting.widget.LiteAdjustStateView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiteAdjustFragment extends MvpFragment<AdjustPresenter> implements AdjustView {

    @BindView(R.id.btn_adjust)
    Button btnAdjust;
    @BindView(R.id.adjust_state)
    LiteAdjustStateView adjustStateView;
    @BindView(R.id.notice_view)
    View adjustNoticeView;
    @BindView(R.id.running_view)
    View adjustRunningView;

    /**
     * Mirrors the last value passed to updateAdjustRunningState and decides whether a back press
     * interrupts or leaves.
     */
    private boolean adjusting = false;
    /**
     * Dialogs shown by this fragment; each removes itself through its dismiss listener, and
     * onDestroyView dismisses those still showing.
     */
    private List<Dialog> dialogAutoReleasePool = new ArrayList<>();

    public static LiteAdjustFragment newInstance() {
        Bundle args = new Bundle();

        LiteAdjustFragment fragment = new LiteAdjustFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Confirming stops the presenter and restores the idle layout; cancelling leaves the
     * adjustment running and the dialog simply closes.
     */
    private void showAdjustInterruptDialog() {
        AdjustInterruptDialog dialog = new AdjustInterruptDialog(getActivity(),
                new AdjustInterruptDialog.AdjustInterruptListener() {
                    @Override
                    public void onConfirm() {
                        presenter.stopAdjust();
                        updateAdjustRunningState(false);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
        dialog.show();
        dialogAutoReleasePool.add(dialog);
        // The method reference receives the dismissed dialog, so remove(Object) drops exactly that
        // entry from the pool.
        dialog.setOnDismissListener(dialogAutoReleasePool::remove);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_my_litesetting_adjust;
    }

    @Override
    protected AdjustPresenter getPresenterImpl() {
        return new AdjustPresenter();
    }

    /**
     * Runs on the main thread, so it updates views directly; it is only delivered while the
     * fragment is registered, between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdjustFinished(CoachEvents.AdjustFinishedEvent event) {
        updateAdjustedState(true);
        updateAdjustRunningState(false);
        ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.show();
        dialog.setTitle(getResources().getString(R.string.lite_setting_adjust_finished));
        dialog.setDetailText(getResources().getString(R.string.lite_setting_adjust_finished_notice));
        // Finishes only when the fragment is still attached and the activity is not already
        // finishing.
        dialog.setConfirmListener(() -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().finish();
            }
        });
        dialogAutoReleasePool.add(dialog);
        dialog.setOnDismissListener(dialogAutoReleasePool::remove);
    }

    /**
     * Posted by LiteSettingActivity for back presses and for touch-downs that reach the activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackEvent(BackPressEvent event) {
        if (adjusting) {
            showAdjustInterruptDialog();
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        for (Dialog dialog : dialogAutoReleasePool) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the presenter and stops any adjustment once the fragment leaves its activity.
        presenter.release();
        presenter.stopAdjust();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the adjusted flag from the presenter on every resume, so changes made while
        // paused show up.
        updateAdjustedState(presenter.isAdjusted());
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if a subscriber registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @OnClick(R.id.btn_adjust)
    void onStartAdjust() {
        // The flag and running layout are set before startAdjust, so a back press during start
        // already sees adjusting as true.
        updateAdjustRunningState(true);
        presenter.startAdjust();
    }

    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    /**
     * Running shows the progress view and hides notice and button; idle does the reverse.
     * INVISIBLE keeps the hidden views' space, so the layout does not shift.
     */
    public void updateAdjustRunningState(boolean adjustRunning) {
        adjusting = adjustRunning;

        if (adjustRunning) {
            adjustRunningView.setVisibility(View.VISIBLE);
            adjustNoticeView.setVisibility(View.INVISIBLE);
            btnAdjust.setVisibility(View.INVISIBLE);
        } else {
            adjustRunningView.setVisibility(View.INVISIBLE);
            adjustNoticeView.setVisibility(View.VISIBLE);
            btnAdjust.setVisibility(View.VISIBLE);
        }
    }

    public void updateAdjustedState(boolean adjusted) {
        adjustStateView.setAdjusted(adjusted);
    }
}
