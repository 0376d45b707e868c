/*
 * Shows a dialog saying whether a connection succeeded or failed. The four-argument constructor
 * supplies the success flag and listener. onCreate then picks the icon and message from that flag.
 * Pressing confirm closes the dialog and calls the listener's refreshListener.
 */
package com.example.mytt.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnotix.smartswitch.R;

public class AreaAddWindowHintToast extends Dialog implements View.OnClickListener{
    private Context context;
    private Button confirmBtn;
    private TextView tvContent;
    private PeriodListener listener;
    private ImageView imgView;
    private boolean isSuccess;

    public AreaAddWindowHintToast(Context context) {
        super(context);
        this.context = context;
    }

    public AreaAddWindowHintToast(Context context, int theme,
                                  PeriodListener listener,boolean isSuccess) {
        super(context, theme);
        this.context = context;
        this.listener = listener;
        this.isSuccess=isSuccess;
    }

    /**
     * The flag set in the constructor decides the image and text: isSuccess true shows
     * img_toast_good with lianjie_chenggong, and false shows img_toast_error with lianjie_shibai.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_area_hint_toast);

        confirmBtn = (Button) findViewById(R.id.confirm_btn);
        tvContent = (TextView) findViewById(R.id.areaName);
        imgView = (ImageView) findViewById(R.id.imgView);
        if(isSuccess){
            imgView.setImageResource(R.drawable.img_toast_good);
            tvContent.setText(context.getString(R.string.lianjie_chenggong));
        }else{
            imgView.setImageResource(R.drawable.img_toast_error);
            tvContent.setText(context.getString(R.string.lianjie_shibai));
        }
        confirmBtn.setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()){
            case R.id.confirm_btn:
                // The dialog is dismissed before the callback runs, so the refresh happens after
                // the window closes.
                this.dismiss();
                listener.refreshListener();
                break;
            case R.id.cancel_btn:
                this.dismiss();
                break;
        }
    }

    /**
     * Implemented by the caller to react when the user confirms.
     */
    public interface PeriodListener{
        public void refreshListener();
    }
}
