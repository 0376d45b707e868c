/*
 * Dialog shown with the given theme that fills two TextViews from title and content.
 */
package com.example.mytt.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valnotix.smartswitch.R;

/**
 * Hint dialog with a title and a message. Confirm dismisses it and then notifies the listener;
 * onlyConfirm hides the cancel button.
 */
public class AreaAddWindowHint extends Dialog implements View.OnClickListener{
    private String title;
    private String content;
    private PeriodListener listener;
    private boolean onlyConfirm;

    public AreaAddWindowHint(Context context, int theme, String title,
                             PeriodListener listener, String content) {
        // onlyConfirm defaults to false, so both buttons are shown.
        this(context, theme, title, listener, content, false);
    }

    public AreaAddWindowHint(Context context, int theme, String title,
                             PeriodListener listener, String content, boolean onlyConfirm) {
        super(context, theme);
        this.title = title;
        this.listener = listener;
        this.content = content;
        this.onlyConfirm = onlyConfirm;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide dialog_title, areaName, cancel_btn and confirm_btn, or the
        // findViewById calls return null.
        setContentView(R.layout.window_area_hint);

        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((TextView) findViewById(R.id.areaName)).setText(content);
        Button cancelBtn = (Button) findViewById(R.id.cancel_btn);
        if (onlyConfirm) {
            // GONE also removes the button from the layout; its click listener is still attached
            // below but cannot fire.
            cancelBtn.setVisibility(View.GONE);
        }
        cancelBtn.setOnClickListener(this);
        findViewById(R.id.confirm_btn).setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()){
            case R.id.confirm_btn:
                // The dialog is dismissed before the callback runs, so the listener sees it
                // already closed.
                this.dismiss();
                // Receives content, not title; the listener must be non-null whenever confirm can
                // be clicked.
                listener.refreshListener(content);
                break;
            case R.id.cancel_btn:
                this.dismiss();
                break;
        }
    }

    /**
     * Implemented by callers to act on a confirmed hint.
     */
    public interface PeriodListener{
        public void refreshListener(String string);
    }
}
