/*
 * Tests UserProtocolDialog's message links and its cancel and confirm buttons, and checks that
 * WebActivity loads the URL a link passes. show() attaches a listener that logs each button
 * callback into clicks. checkLinks clicks both ClickableSpans in text order and checks the linked
 * words and the WebActivity intent each one starts from the host activity. The zh-qualified test
 * checks the Chinese words and pages the Chinese resources give.
 */
package com.zenverio.coach.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenverio.coach.R;
import com.zenverio.coach.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserProtocolDialogTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own activity and an empty
     * click log.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> clicks = new ArrayList<>();

    private UserProtocolDialog show() {
        UserProtocolDialog dialog = new UserProtocolDialog(activity);
        dialog.setOnDialogClickListener(new UserProtocolDialog.OnDialogClickListener() {
            @Override
            public void onClickConfirm() {
                clicks.add("confirm");
            }

            @Override
            public void onClickCancel() {
                clicks.add("cancel");
            }
        });
        dialog.show();
        return dialog;
    }

    /** Clicks each link of the message, checking the words under it and the page it opens. */
    private void checkLinks(UserProtocolDialog dialog, String service, String serviceUrl, String privacy, String privacyUrl) {
        TextView message = dialog.findViewById(R.id.case_1);
        Spanned text = (Spanned) message.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[] words = {service, privacy};
        String[] urls = {serviceUrl, privacyUrl};
        for (int i = 0; i < 2; i++) {
            // Orders the two spans by start offset rather than by getSpans order, so i = 0 gets
            // the earlier span and i = 1 the later one.
            ClickableSpan link = text.getSpanStart(links[0]) < text.getSpanStart(links[1]) ? links[i] : links[1 - i];
            assertEquals(words[i], text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
            link.onClick(message);
            // getNextStartedActivity removes the intent it returns, so each link's check sees only
            // the activity that link started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(urls[i], started.getStringExtra("url"));
        }
    }

    @Test
    public void linksOpenAgreementPages() {
        checkLinks(show(), "《User Service Agreement》", "http://www.piano-app.example/html/user_service_agreement.en.html",
                "《Privacy Policy》", "http://www.piano-app.example/html/privacy_policy.en.html");
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseLinksOpenChinesePages() {
        checkLinks(show(), "《用户服务协议》", "http://www.piano-app.example/html/user_service_agreement.html",
                "《隐私政策》", "http://www.piano-app.example/html/privacy_policy.html");
    }

    @Test
    public void cancelStaysAndConfirmCloses() {
        UserProtocolDialog dialog = show();
        // Cancel reports onClickCancel but leaves the dialog showing.
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertTrue(dialog.isShowing());
        // Confirm reports onClickConfirm and dismisses the dialog, so clicks ends up as cancel
        // then confirm.
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("cancel", "confirm"), clicks);
    }

    @Test
    public void webActivityLoadsItsUrl() {
        WebActivity.start(activity, "http://www.piano-app.example/html/privacy_policy.html");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // Takes the first child of the content frame as the WebView; the cast fails if the
        // activity sets any other root view.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://www.piano-app.example/html/privacy_policy.html", shadowOf(view).getLastLoadedUrl());
    }
}
