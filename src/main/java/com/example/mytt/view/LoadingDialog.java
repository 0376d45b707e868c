/*
 * A themed Dialog showing the loading_dialog layout; updateStatusText rewrites the loading_text
 * view, which the constructor looks up once.
 */
package com.example.mytt.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.valnotix.smartswitch.R;

/**
 * 加载中对话框
 */
public class LoadingDialog extends Dialog {
	private TextView m_tvText;

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.loading_dialog);
		m_tvText = (TextView) findViewById(R.id.loading_text);
	}

	public void updateStatusText(String text) {
		m_tvText.setText(text);
	}
}
