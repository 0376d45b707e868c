/*
 * Makes the image blink between two drawable resources in a repeating four-step cycle. startChange
 * stores the two ids, resets the step counter to 0 and posts runnableChange. Each run advances the
 * step, sends FIRST_CHANG or SECOND_CHANG to the handler (which sets the image), and reposts
 * itself. The handler has no Looper argument, so it binds to the thread that builds the view, and
 * both the runnable and the messages run there and share NowNumber without locking.
 */
package com.example.mytt.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DeviceStatusChangeImageView extends ImageView {
	private Context context;
	private int firstImgResources;
	private int secondImgResources;
	
	private final int FIRST_CHANG = 111;
	private final int SECOND_CHANG = 222;
	
	/**
	 * Starts at -1 until startChange sets it to 0; run only acts on 0 to 3, so with any other
	 * value it neither swaps the image nor reposts.
	 */
	private int NowNumber=-1;
	
	public DeviceStatusChangeImageView(Context context) {
		super(context);
		this.context = context;
	}
	public DeviceStatusChangeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public DeviceStatusChangeImageView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void startChange(int idFirstImgResources,int idSecondImgResources){
		this.firstImgResources = idFirstImgResources;
		this.secondImgResources = idSecondImgResources;
		NowNumber = 0;
		//启动
		handler.removeCallbacks(runnableChange);
		handler.post(runnableChange);
	}
	public void stopChange(){
		// Only cancels the next scheduled run, so the view keeps whichever image was set last.
		handler.removeCallbacks(runnableChange);
	}
	
	Runnable runnableChange = new Runnable() {
		
		@Override
		public void run() {
			
			// One cycle is first image for 1000 ms, second for 200, first for 200, second for 200,
			// a 1600 ms period before step 0 comes round again.
			if(NowNumber==0){
				NowNumber = 1;
				handler.sendEmptyMessage(FIRST_CHANG);
				handler.postDelayed(this, 1000);
			}
			else if(NowNumber==1){
				NowNumber = 2;
				handler.sendEmptyMessage(SECOND_CHANG);
				handler.postDelayed(this, 200);
			}
			else if(NowNumber==2){
				NowNumber = 3;
				handler.sendEmptyMessage(FIRST_CHANG);
				handler.postDelayed(this, 200);
			}
			else if(NowNumber==3){
				NowNumber = 0;
				handler.sendEmptyMessage(SECOND_CHANG);
				handler.postDelayed(this, 200);
			}
			
		}
	};
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FIRST_CHANG:
				setImageResource(firstImgResources);
				break;
			case SECOND_CHANG:
				setImageResource(secondImgResources);
				break;
			default:
				break;
			}
		}
	};
	
	
}
