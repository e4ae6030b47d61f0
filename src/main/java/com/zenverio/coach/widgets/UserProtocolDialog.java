/*
 * Shows a non-cancellable dialog with agreement text in which two spans near the end become links
 * to the privacy policy and service agreement pages in WebActivity. onCreate inflates the layout,
 * wires the confirm and cancel buttons to onClick, sizes the window from dimension resources and
 * then calls initView to build the links. Confirm reports to the listener and dismisses. Cancel
 * only reports. isZh() chooses both the span offsets and the page URLs, so the links and their
 * pages stay in one language.
 */
package com.zenverio.coach.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenverio.coach.R;
import com.zenverio.coach.WebActivity;

public class UserProtocolDialog extends AlertDialog implements View.OnClickListener {
    /**
     * Kept for isZh(), which reads the locale from this context rather than from getContext().
     */
    private final Context context;
    private TextView tvMessage;
    private TextView tvConfirm;
    private TextView tvCancel;
    private OnDialogClickListener onDialogClickListener;

    /**
     * May be left null; onClick checks before each callback.
     */
    public void setOnDialogClickListener(OnDialogClickListener onDialogClickListener) {
        this.onDialogClickListener = onDialogClickListener;
    }

    public UserProtocolDialog(Context context) {
        super(context, R.style.TranslucentDialog);
        this.context = context;
    }

    private void initView() {
        // Offsets are counted back from the end of R.string.protect_info, per language, and must
        // match that string's text in each locale. In Chinese the privacy link covers the last 6
        // characters and the service link runs from length-15 to length-7. In English these are
        // the last 16 characters and length-43 to length-19. A string shorter than serviceStart makes
        // setSpan throw.
        int privacyLength = isZh() ? 6 : 16;
        int serviceStart = isZh() ? 15 : 43;
        int serviceEnd = isZh() ? 7 : 19;
        SpannableString spannableString = new SpannableString(getContext().getResources().getString(R.string.protect_info));
        // With a 60-character Chinese text, the privacy span covers indices 54 to 60 and the
        // service span covers 45 to 53. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either
        // edge out of the link.
        spannableString.setSpan(new ProtocolClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebActivity.start(getContext(), getUrlUserPrivate());
            }
        }, spannableString.length() - privacyLength, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Colour comes from this separate span, because ProtocolClickableSpan overrides
        // updateDrawState without calling super.
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#b65936")), spannableString.length() - privacyLength, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new ProtocolClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebActivity.start(getContext(), getUrlUserService());
            }
        }, spannableString.length() - serviceStart, spannableString.length() - serviceEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#b65936")), spannableString.length() - serviceStart, spannableString.length() - serviceEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod, taps on the text never reach the ClickableSpan onClick
        // handlers.
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        tvMessage.setText(spannableString);
    }

    /**
     * An inner, non-static class, so the anonymous subclasses in initView can call getContext()
     * and the URL methods of this dialog.
     */
    public abstract class ProtocolClickableSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            // Only clears the underline. Because super is not called, the default link colour is
            // not applied either.
            ds.setUnderlineText(false);
        }
    }

    public String getUrlUserService() {
        return isZh() ? "http://www.piano-app.example/html/user_service_agreement.html" : "http://www.piano-app.example/html/user_service_agreement.en.html";
    }

    public String getUrlUserPrivate() {
        return isZh() ? "http://www.piano-app.example/html/privacy_policy.html" : "http://www.piano-app.example/html/privacy_policy.en.html";
    }

    public boolean isZh() {
        // getLanguage() yields a code such as "zh" or "en". Any language ending in "zh" selects
        // the Chinese offsets and pages; every other language gets the English ones.
        return context.getResources().getConfiguration().locale.getLanguage().endsWith("zh");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tv_confirm:
                if (onDialogClickListener != null) {
                    onDialogClickListener.onClickConfirm();
                }
                // Confirm calls the listener first and then closes the dialog.
                dismiss();
                break;
            case R.id.tv_cancel:
                if (onDialogClickListener != null) {
                    onDialogClickListener.onClickCancel();
                }
                // Cancel does not dismiss. Since the dialog is not cancelable, it stays open
                // unless the listener closes it.
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with a null parent, so the root's layout size attributes are not applied. The
        // window size is set from dimensions below instead.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_dialog_protocol, null);
        setContentView(view);
        tvMessage = view.findViewById(R.id.case_1);
        tvConfirm = view.findViewById(R.id.tv_confirm);
        tvCancel = view.findViewById(R.id.tv_cancel);
        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        // Blocks the back key and outside taps, so the two buttons are the only way the user acts
        // on the dialog.
        setCancelable(false);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = getContext().getResources().getDimensionPixelSize(R.dimen.width_user_protocol);
        params.height = getContext().getResources().getDimensionPixelSize(R.dimen.height_user_protocol);
        window.setAttributes(params);
        // Must run after the findViewById calls above, because initView writes to tvMessage.
        initView();
    }

    public interface OnDialogClickListener {
        void onClickConfirm();

        void onClickCancel();
    }
}
