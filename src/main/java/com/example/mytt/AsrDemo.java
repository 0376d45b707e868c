/*
 * Turns one spoken phrase into a device command. Buttons start, stop or cancel the platform
 * SpeechRecognizer. Its listener receives the final results, and the top hypothesis is compared
 * with the names of saved send commands. On the first exact match, the command's data goes out as
 * a SEND_DATA broadcast and a toast shows what was sent.
 */
package com.example.mytt;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mytt.dao.CommandInfoDao;
import com.example.mytt.data.CommandInfoCache;
import com.valnotix.smartswitch.R;

import java.util.ArrayList;

/**
 * 语音指令：听到的文字是已存发送指令的名称时，通过控制台发送该指令
 */
public class AsrDemo extends BaseActivity implements View.OnClickListener {
	/**
	 * Created in onCreate and destroyed in onDestroy; every call on it happens between the two, on
	 * the UI thread.
	 */
	private SpeechRecognizer mRecognizer;
	private TextView m_tvResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yuyintest);
		m_tvResult = (TextView) findViewById(R.id.isr_text);
		findViewById(R.id.isr_recognize).setOnClickListener(this);
		findViewById(R.id.isr_stop).setOnClickListener(this);
		findViewById(R.id.isr_cancel).setOnClickListener(this);

		mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
		mRecognizer.setRecognitionListener(recognitionListener);
		// Below API 23 the manifest entry is enough; from API 23 on, RECORD_AUDIO must also be
		// granted at runtime.
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 1);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.isr_recognize:
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
			// Cleared first so a phrase from the previous attempt does not stay on screen while
			// the new one is recognised.
			m_tvResult.setText("");
			mRecognizer.startListening(intent);
			break;
		case R.id.isr_stop:
			mRecognizer.stopListening();
			break;
		case R.id.isr_cancel:
			mRecognizer.cancel();
			break;
		default:
			break;
		}
	}

	/**
	 * Rereads the command table on every result, so commands added on another screen are matched
	 * without restarting this one. The match is exact and case-sensitive against the trimmed text:
	 * "lamp on " matches a command named "lamp on", but "Lamp on" does not. Only the first
	 * matching command is sent.
	 */
	private void onHeard(String text) {
		m_tvResult.setText(text);
		CommandInfoDao commandInfoDao = new CommandInfoDao(this);
		ArrayList<CommandInfoCache> cmds = commandInfoDao.queryAllCommand();
		commandInfoDao.closeDb();
		for (CommandInfoCache cmd : cmds) {
			if (cmd.getName().equals(text.trim())) {
				// The payload is the stored data string unchanged; whatever listens for SEND_DATA
				// does the actual transmission.
				sendBroadcast(new Intent("SEND_DATA").putExtra("SEND_DATA_MSG", cmd.getData()));
				Toast.makeText(this, getString(R.string.fasong) + cmd.getData(), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	private RecognitionListener recognitionListener = new RecognitionListener() {
		@Override
		public void onResults(Bundle results) {
			// Hypotheses come best first, so only index 0 is used; a missing or empty list is
			// ignored.
			ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if (texts != null && texts.size() > 0) {
				onHeard(texts.get(0));
			}
		}

		@Override
		public void onError(int error) {
			// Shows the raw SpeechRecognizer error code number.
			Toast.makeText(AsrDemo.this, "识别失败：" + error, Toast.LENGTH_SHORT).show();
		}

		// Intermediate events are not used; only the final result in onResults drives anything.
		@Override
		public void onReadyForSpeech(Bundle params) {
		}

		@Override
		public void onBeginningOfSpeech() {
		}

		@Override
		public void onRmsChanged(float rmsdB) {
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
		}

		@Override
		public void onEndOfSpeech() {
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the recognizer's connection to the recognition service; it cannot be used again
		// afterwards.
		mRecognizer.destroy();
	}
}
