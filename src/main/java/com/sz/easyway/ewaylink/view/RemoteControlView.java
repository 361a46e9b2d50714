/*
 * Drives a remote-control screen for a connected audio unit, built on RemoterView with a layout of
 * buttons, four vertical tone seek bars, a volume seek bar and a spectrum view. One click listener
 * routes every button: the settings, quit and navi actions run at any time, while device commands
 * run only when a player exists and reports state 3. Command buttons call sendCommand, and the
 * tone and balance step buttons move a seek bar and then call requestSelection. A touch listener
 * swaps the round background image and schedules handler messages 11 and 12, and the seek bar
 * listeners post messages 13 and 14. The setters called with device state push values into views
 * that stay null until bindMainViews has run initViews.
 */
package com.sz.easyway.ewaylink.view;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sz.easyway.blutoothlibrary.util.LogUtil;
import com.sz.easyway.ewaylink.Protocol;
import com.sz.easyway.ewaylink.R;

public class RemoteControlView extends RemoterView{
	private ImageView bandButton = null;
	private ImageView eqButton = null;
	private ImageView quitButton = null;
	private ImageView modeButton = null;
	private ImageView muteButton = null;
	private ImageView powerButtonIcon = null;
	private Button powerButton = null;
	private ImageView selButton = null;
	private ImageView settingButton = null;
	private ImageView settingButton2 = null;
	private ImageView addButton = null;
	private ImageView nextButton = null;
	private ImageView playButton = null;
	private ImageView prevButton = null;
	private ImageView subtractButton = null;
	/**
	 * Because the field is static, all instances share it, and each initViews call replaces it
	 * with the view from the most recently bound layout.
	 */
	private static ImageView roundBackground;
	private Button naviButton;
	private ImageView selExitButton = null;
	private Button selOkButton = null;
	private Button selResetButton = null;
	private ImageView bassNextButton = null;
	private ImageView bassPrevButton = null;
	private ImageView trebleNextButton = null;
	private ImageView treblePrevButton = null;
	private ImageView balanceNextButton = null;
	private ImageView balancePrevButton = null;
	private ImageView fadeNextButton = null;
	private ImageView fadePrevButton = null;
	private VerticalSeekBar bassSeekBar = null;
	private VerticalSeekBar trebleSeekBar = null;
	private VerticalSeekBar balanceSeekBar = null;
	private VerticalSeekBar fadeSeekBar = null;
	private SeekBar volumeSeekBar = null;
	private ImageView loudImage = null;
	private TextView titleText1 = null;
	private TextView titleText2 = null;
	private ImageView fadeGraduation = null;
	private ImageView balanceGraduation = null;
	private ImageView bassGraduation = null;
	private ImageView trebleGraduation = null;
	private ImageView bassGraduationImage = null;
	private ImageView trebleGraduationImage = null;
	private ImageView fadeGraduationImage = null;
	private MusicDanceView spectrumView = null;
	private ToneBitmapMaker toneBitmapMaker;
	ImageView titleIcon;
	/**
	 * The settings and quit branches do not return, so they fall into the player check below,
	 * where their IDs reach the default case and return; navi returns at once, so it works even
	 * with no player.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			LogUtil.debug("on click :"+v.getId());
			if(v.getId() == R.id.btn_setting || v.getId() == R.id.btn_setting2){
				requestStartActivity();
			}else if(v.getId() == R.id.btn_quit){
				// ACTION_MAIN with CATEGORY_HOME brings up the launcher, so this activity moves to
				// the background rather than finishing.
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addCategory(Intent.CATEGORY_HOME);
				activity.startActivity(i);
			}else if(v.getId()== R.id.bt_navi){
				disconnect();
				return;
			}
			// Cases that return only send a command or switch pages. Cases that break (reset and
			// the bass, treble, balance and fade steps) change a seek bar and then reach
			// requestSelection after the switch.
			if(null!=player && player.getState()==3)
			{
				switch (v.getId()) {
					case R.id.bt_power:
					case R.id.btn_power:
						sendCommand(Protocol.CMD_POWER);
						return;
					case R.id.btn_sel:
						setMainPageShown(false);
						return;
					case R.id.btn_eq:
						sendCommand(Protocol.CMD_EQ);
						return;
					case R.id.btn_band:
						sendCommand(Protocol.CMD_BAND);
						return;
					case R.id.btn_mute:
						sendCommand(Protocol.CMD_MUTE);
						return;
					case R.id.btn_mode:
						sendCommand(Protocol.CMD_MODE);
						return;
					case R.id.image_loud:
						// Loudness is sent only in fader mode 1; in any other mode the tap does
						// nothing.
						if(deviceState.getFaderMode()==1)
						{
							sendCommand(Protocol.CMD_LOUD);
						}
						return;
					case R.id.btn_st:
						sendCommand(Protocol.CMD_ST);
						return;
					case R.id.btn_ams:
						sendCommand(Protocol.CMD_AMS);
						return;
					case R.id.iv_play:
						sendCommand(Protocol.CMD_PLAY);
						return;
					case R.id.iv_add:
						volumeUp();
						return;
					case R.id.iv_subtract:
						volumeDown();
						return;
					case R.id.iv_pre:
						sendCommand(Protocol.CMD_PREV);
						return;
					case R.id.iv_next:
						sendCommand(Protocol.CMD_NEXT);
						return;
					case R.id.sel_exit:
						setMainPageShown(true);
						return;
					case R.id.sel_ok:
						requestSelection();
						setMainPageShown(true);
						return;
					case R.id.sel_reset:
						// Integer halving puts each bar at its midpoint, rounding down: a max of
						// 14 gives 7, and a max of 15 also gives 7.
						bassSeekBar.setProgress(bassSeekBar.getMax()/2);
						trebleSeekBar.setProgress(trebleSeekBar.getMax()/2);
						balanceSeekBar.setProgress(balanceSeekBar.getMax()/2);
						fadeSeekBar.setProgress(fadeSeekBar.getMax()/2);
						break;
					case R.id.bas_pre:
						// Bass steps work only in tone mode 0. In setToneFixed's fixed state the
						// bar is hidden, but its buttons still reach this check.
						if(deviceState.getToneMode()==0){
							if(bassSeekBar.getProgress()>0)
							bassSeekBar.setProgress(bassSeekBar.getProgress()-1);
						}
						break;
					case R.id.bas_next:
						if(deviceState.getToneMode()==0){
							// The upper bound comes from deviceState.getToneMax(), not from the
							// bar's own max. With a tone max of 14, progress 13 rises to 14, and a
							// further tap leaves it at 14 but still calls requestSelection.
							if(bassSeekBar.getProgress()<deviceState.getToneMax())
							bassSeekBar.setProgress(bassSeekBar.getProgress()+1);
						}
						break;
					case R.id.tre_pre:
						if(deviceState.getToneMode()==0){
							if(trebleSeekBar.getProgress()>0)
								trebleSeekBar.setProgress(trebleSeekBar.getProgress()-1);
						}
						break;
					case R.id.tre_next:
						if(deviceState.getToneMode()==0){
							if(trebleSeekBar.getProgress()<deviceState.getToneMax())
								trebleSeekBar.setProgress(trebleSeekBar.getProgress()+1);
						}
						break;
					// Balance steps, unlike bass, treble and fade, have no mode condition. They
					// are bounded by 0 and deviceState.getBalanceMax().
					case R.id.bal_pre:
						if(balanceSeekBar.getProgress()>0)
							balanceSeekBar
									.setProgress(balanceSeekBar.getProgress()

											- 1);

						break;
					case R.id.bal_next:

						if(balanceSeekBar.getProgress()<deviceState.getBalanceMax())
						{
							balanceSeekBar.setProgress(balanceSeekBar.getProgress()

											+ 1);
						}
						break;
					case R.id.fad_pre:
						// Outside fader mode 1 the fade buttons return here, so they skip
						// requestSelection entirely, while the bass and treble buttons still call
						// it when their mode check fails.
						if(deviceState.getFaderMode()==1)
						{
							if(fadeSeekBar.getProgress()>0)
								fadeSeekBar.setProgress(fadeSeekBar.getProgress()-1);
						}
						else
						{
							return;
						}
						break;
					case R.id.fad_next:
						if(deviceState.getFaderMode()==1)
						{
							// The fade bar's upper limit is the balance max; setBalanceMax gives both
							// bars the same max.
							if(fadeSeekBar.getProgress()<deviceState.getBalanceMax())
								fadeSeekBar.setProgress(fadeSeekBar.getProgress()+1);
						}
						else
						{
							return;
						}
						break;
					case R.id.num_1_btn:
						sendCommand(Protocol.CMD_NUM_1);
						return;
					case R.id.num_2_btn:
						sendCommand(Protocol.CMD_NUM_2);
						return;
					case R.id.num_3_btn:
						sendCommand(Protocol.CMD_NUM_3);
						return;
					case R.id.num_4_btn:
						sendCommand(Protocol.CMD_NUM_4);
						return;
					case R.id.num_5_btn:
						sendCommand(Protocol.CMD_NUM_5);
						return;
					case R.id.num_6_btn:
						sendCommand(Protocol.CMD_NUM_6);
						return;
					default:
						return;
				}
				// Reached only from cases that break, so each step or reset tap sends the current
				// selection once, even when the bar was already at a limit and did not move.
				requestSelection();
			}
		}
	};
	
	/**
	 * Returning false leaves the long press unconsumed, so Android still delivers the normal click
	 * when the finger lifts, and these buttons act the same on a long or short press.
	 */
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			return false;
		}
	};
	
	/**
	 * Returning false keeps the event unconsumed, so the click listener still fires for the same
	 * touch.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					// Each of the five transport buttons shows its own pressed background on the
					// shared round image; buttons not listed here leave it unchanged on press.
					switch (v.getId())
					{
						case R.id.btn_band:
							roundBackground.setImageResource(R.drawable.background1);
							break;
						case R.id.iv_pre:
							roundBackground.setImageResource(R.drawable.background2);
							break;
						case R.id.iv_next:
							roundBackground.setImageResource(R.drawable.background3);
							break;
						case R.id.btn_mode:
							roundBackground.setImageResource(R.drawable.background4);
							break;
						case R.id.iv_play:
							roundBackground.setImageResource(R.drawable.background5);
							break;
						case R.id.iv_add:
							LogUtil.debug("vol add down");
							// Removing before posting keeps at most one message 11 pending, posted
							// 500 ms after the press. timeoutMs is reset to 300 on every press.
							handler.removeMessages(11);
							handler.sendEmptyMessageDelayed(11, 500);
							timeoutMs=300;
							break;
						case R.id.iv_subtract:
							LogUtil.debug("vol sub down");
							// Mirrors the add case with message 12 for the subtract button.
							handler.removeMessages(12);
							handler.sendEmptyMessageDelayed(12, 500);
							timeoutMs=300;
							break;
					}
					break;
				case MotionEvent.ACTION_UP:
					// Any view using this listener, not only the five transport buttons, resets
					// the round image to background0 when the finger lifts.
					roundBackground.setImageResource(R.drawable.background0);
					switch (v.getId())
					{
						case R.id.iv_add:
						case R.id.iv_subtract:
							LogUtil.debug("vol sub ADD UP");
							// Either button's release cancels both pending messages, so releasing
							// one stops a hold started on the other too.
							handler.removeMessages(12);
							handler.removeMessages(11);
							break;
					}
					break;
			}
			return false;
		}
	};
	
	/**
	 * Only user drags act here. setVolumeLevel and setVolumeProgress change progress with fromUser
	 * false, so device-driven updates do not post message 13 back. delayMs is 150 while dragging
	 * and drops to 100 when the drag stops.
	 */
	private SeekBar.OnSeekBarChangeListener volumeSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			delayMs = 100;
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser && player!=null) {
				targetVolume = progress;
				// Message 13 is posted only when none is pending, so a fast drag queues one
				// message while targetVolume keeps the newest progress.
				if (!handler.hasMessages(13)) {
					handler.removeMessages(13);
					handler.sendEmptyMessage(13);
				}
				delayMs = 150;
			}
		}
	};
	
	/**
	 * Every change on any of the four tone bars posts message 14, and no pending message is queued
	 * twice. The listener does not tell which bar changed.
	 */
	private VerticalSeekBar.OnVerticalSeekBarChangeListener verticalSeekListener = new VerticalSeekBar.OnVerticalSeekBarChangeListener() {
		@Override
		public void onStopTracking(VerticalSeekBar seekBar) {
			LogUtil.error("onstopSeekBarChange:");
		}
		
		@Override
		public void onProgressChanged(VerticalSeekBar seekBar, int progress) {
			LogUtil.error("onSeekBarChange:"+progress);
			if (!handler.hasMessages(14)) {
				handler.removeMessages(14);
				handler.sendEmptyMessage(14);
			}
		}
	};
	
	/**
	 * Only records the layout. No views exist yet, and they are looked up later in bindMainViews.
	 */
	public RemoteControlView(Activity activity){
		super(activity);
		setLayoutId(R.layout.activity_remote);
	}

	/**
	 * Every ID looked up here must exist in activity_remote with a matching view type, or the cast
	 * or the listener call fails. Both power views share the click listener, and only mode, band
	 * and the five transport buttons get the touch listener.
	 */
	private void initViews(){
		powerButtonIcon = (ImageView)findView(R.id.btn_power);
		powerButton = ((Button)findView(R.id.bt_power));
		powerButton.setOnClickListener(clickListener);
		
		powerButtonIcon.setOnClickListener(clickListener);
		powerButtonIcon.setOnLongClickListener(longClickListener);
		
		modeButton = (ImageView) findView(R.id.btn_mode);
		modeButton.setOnClickListener(clickListener);
		modeButton.setOnTouchListener(touchListener);
		modeButton.setOnLongClickListener(longClickListener);
		
		selButton = (ImageView) findView(R.id.btn_sel);
		selButton.setOnClickListener(clickListener);
		
		bandButton = (ImageView) findView(R.id.btn_band);
		bandButton.setOnClickListener(clickListener);
		bandButton.setOnTouchListener(touchListener);
		bandButton.setOnLongClickListener(longClickListener);
		
		eqButton = (ImageView) findView(R.id.btn_eq);
		eqButton.setOnClickListener(clickListener);
		eqButton.setOnLongClickListener(longClickListener);
		
		muteButton = (ImageView) findView(R.id.btn_mute);
		muteButton.setOnClickListener(clickListener);
		muteButton.setOnLongClickListener(longClickListener);
		
		settingButton = (ImageView) findView(R.id.btn_setting);
		settingButton.setOnClickListener(clickListener);
		
		settingButton2 = (ImageView) findView(R.id.btn_setting2);
		settingButton2.setOnClickListener(clickListener);
		
		naviButton = ((Button)findView(R.id.bt_navi));
		naviButton.setOnClickListener(clickListener);
		
		quitButton = (ImageView) findView(R.id.btn_quit);
		quitButton.setOnClickListener(clickListener);

		findView(R.id.btn_st).setOnClickListener(clickListener);
		findView(R.id.btn_ams).setOnClickListener(clickListener);
		findView(R.id.num_1_btn).setOnClickListener(clickListener);
		findView(R.id.num_2_btn).setOnClickListener(clickListener);
		findView(R.id.num_3_btn).setOnClickListener(clickListener);
		findView(R.id.num_4_btn).setOnClickListener(clickListener);
		findView(R.id.num_5_btn).setOnClickListener(clickListener);
		findView(R.id.num_6_btn).setOnClickListener(clickListener);

		loudImage = (ImageView) findView(R.id.image_loud);
		loudImage.setOnClickListener(clickListener);

		addButton = (ImageView) findView(R.id.iv_add);
		addButton.setOnClickListener(clickListener);
		addButton.setOnTouchListener(touchListener);

		nextButton= (ImageView) findView(R.id.iv_next);
		nextButton.setOnClickListener(clickListener);
		nextButton.setOnTouchListener(touchListener);
		
		playButton = (ImageView) findView(R.id.iv_play);
		playButton.setOnClickListener(clickListener);
		playButton.setOnTouchListener(touchListener);
		
		prevButton = (ImageView) findView(R.id.iv_pre);
		prevButton.setOnClickListener(clickListener);
		prevButton.setOnTouchListener(touchListener);
        
		subtractButton = (ImageView) findView(R.id.iv_subtract);
		subtractButton.setOnClickListener(clickListener);
		subtractButton.setOnTouchListener(touchListener);

		roundBackground = (ImageView) findView(R.id.round_background);
		
		selExitButton= (ImageView) findView(R.id.sel_exit);
		selExitButton.setOnClickListener(clickListener);
		selOkButton = (Button) findView(R.id.sel_ok);
		selOkButton.setOnClickListener(clickListener);
		selResetButton = (Button) findView(R.id.sel_reset);
		selResetButton.setOnClickListener(clickListener);

		bassNextButton = (ImageView) findView(R.id.bas_next);
		bassNextButton.setOnClickListener(clickListener);
		bassPrevButton = (ImageView) findView(R.id.bas_pre);
		bassPrevButton.setOnClickListener(clickListener);

		trebleNextButton = (ImageView) findView(R.id.tre_next);
		trebleNextButton.setOnClickListener(clickListener);
		treblePrevButton = (ImageView) findView(R.id.tre_pre);
		treblePrevButton.setOnClickListener(clickListener);

		balanceNextButton = (ImageView) findView(R.id.bal_next);
		balanceNextButton.setOnClickListener(clickListener);
		balancePrevButton = (ImageView) findView(R.id.bal_pre);
		balancePrevButton.setOnClickListener(clickListener);

		fadeNextButton = (ImageView) findView(R.id.fad_next);
		fadeNextButton.setOnClickListener(clickListener);
		fadePrevButton = (ImageView) findView(R.id.fad_pre);
		fadePrevButton.setOnClickListener(clickListener);

		bassSeekBar = (VerticalSeekBar) findView(R.id.bas_progressbar);
		trebleSeekBar = (VerticalSeekBar) findView(R.id.tre_progressbar);
		balanceSeekBar = (VerticalSeekBar) findView(R.id.bal_progressbar);
		fadeSeekBar = (VerticalSeekBar) findView(R.id.fad_progressbar);

		// The four tone bars share one listener, which reports changes only through message 14.
		bassSeekBar.setOnSeekBarChangeVertical(verticalSeekListener);
		trebleSeekBar.setOnSeekBarChangeVertical(verticalSeekListener);
		balanceSeekBar.setOnSeekBarChangeVertical(verticalSeekListener);
		fadeSeekBar.setOnSeekBarChangeVertical(verticalSeekListener);

		// Despite its ID, this seek bar holds the volume; setVolumeMax sets its range, and
		// setVolumeLevel and setVolumeProgress set its position.
		volumeSeekBar=(SeekBar) findView(R.id.main_time_seekbar);
		volumeSeekBar.setOnSeekBarChangeListener(volumeSeekListener);

		titleText1=(TextView) findView(R.id.text_title_show_1);
		titleText2=(TextView) findView(R.id.text_title_show_2);

		fadeGraduation = (ImageView) findView(R.id.fad_graduation);
		balanceGraduation = (ImageView) findView(R.id.bal_graduation);
		bassGraduation = (ImageView) findView(R.id.bas_graduation);
		trebleGraduation = (ImageView) findView(R.id.tre_graduation);

		bassGraduationImage = (ImageView) findView(R.id.bas_graduation_image);
		trebleGraduationImage = (ImageView) findView(R.id.tre_graduation_image);
		fadeGraduationImage = (ImageView) findView(R.id.fad_graduation_image);

		spectrumView= (MusicDanceView) findView(R.id.frequency_spectrum);
		
		titleIcon = (ImageView) findView(R.id.btn_title);
	}
	@Override
	public void showFileName(String fileName){

		// A null name shows as empty text, and any call here makes the song info block visible.
		albumText.setText(fileName==null?"":fileName);
		songInfoLayout.setVisibility(View.VISIBLE);

	}
	@Override
	public void showFolderName(String folderName){

		artistText.setText(folderName==null?"":folderName);
		songInfoLayout.setVisibility(View.VISIBLE);

	}
	@Override
	public void  showStatusText(String statusText){
		songText.setText(statusText==null ? "" :statusText);
		songInfoLayout.setVisibility(View.VISIBLE);
		// Selecting the view lets it scroll if the layout uses marquee ellipsizing for this text.
		songText.setSelected(true) ;
	}
	@Override
	public void setBalance(int progress) {
		balanceSeekBar.setProgress(progress);
	}
	@Override
	public void setToneMax(int max) {
		bassSeekBar.setMax(max);
		bassGraduation.setImageBitmap(toneBitmapMaker.createGraduationBitmap(max));
		trebleSeekBar.setMax(max);
		trebleGraduation.setImageBitmap(toneBitmapMaker.createGraduationBitmap(max));
	}
	@Override
	public void setBass(int progress) {
		bassSeekBar.setProgress(progress);
	}
	@Override
	public String getStateText(byte[] data) {
		String sourceInfo = super.getStateText(data);
		if(sourceInfo!=null){
			titleText1.setVisibility(View.VISIBLE);
			titleText1.setText(sourceInfo);
		}
		return null;
	}
	@Override
	public void setBalanceMax(int max) {
		fadeSeekBar.setMax(max);
		balanceSeekBar.setMax(max);
		balanceGraduation.setImageBitmap(toneBitmapMaker.createGraduationBitmap(max));
		fadeGraduation.setImageBitmap(toneBitmapMaker.createGraduationBitmap(max));
	}
	@Override
	public void setFaderFixed(boolean fixed){
		// When fixed, the fade graduation image replaces the fade bar; otherwise the bar is shown.
		// Exactly one of the two is visible.
		if(fixed){
			// The loud image changes with the fader state, matching the loud command, which is
			// only sent in fader mode 1.
			loudImage.setImageResource(R.drawable.loud_null);
			fadeGraduationImage.setVisibility(View.VISIBLE);
			fadeSeekBar.setVisibility(View.GONE);
		}else{
			loudImage.setImageResource(R.drawable.loud_image_source);
			fadeGraduationImage.setVisibility(View.GONE);
			fadeSeekBar.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void setFade(int progress) {
		fadeSeekBar.setProgress(progress);
	}
	
	@Override
	public void setMuted(boolean muted) {
		muteButton.setImageResource(muted?R.drawable.mute_btm_source:R.drawable.unmute_btm_source);
	}
	
	@Override
	public void showRadioInfo(String band,String freq,String unit){
		titleText1.setVisibility(View.VISIBLE);
		titleText1.setText(band+"  "+freq);
		titleText2.setVisibility(View.GONE);
	}
	@Override
	public void setSpectrumOn(boolean on) {
		spectrumView.setSpectrumSwitch(on);
	}
	@Override
	public void setSpectrumVolume(int volume) {
		spectrumView.setVolume(volume);
	}
	@Override
	public void setTreble(int progress) {
		trebleSeekBar.setProgress(progress);
	}
	@Override
	public void showTrackInfo(String trackInfo,int current,int total,int currentTime,int totalTime) {
		titleText2.setVisibility(View.VISIBLE);
		titleText1.setVisibility(View.VISIBLE);
		titleText1.setText(trackInfo);
		String totalTimeStr = formatTime(totalTime);
		String currentTimeStr = formatTime(currentTime);
		LogUtil.debug("setText:"+current+"/"+total+"   "+currentTimeStr+"/"+totalTimeStr);
		titleText2.setText(current+"/"+total+"   "+currentTimeStr+"/"+totalTimeStr);
	}
	@Override
	public void onModeChanged(int mode) {
		switch (mode) {
		case 1:
			titleIcon.setImageResource(R.drawable.title_aux);
			changeMode(1);
			titleText1.setVisibility(View.VISIBLE);
			titleText1.setText(R.string.mode_aux);
			titleText2.setText("");
			titleText2.setVisibility(View.GONE);
			break;
		case 2:
			titleIcon.setImageResource(R.drawable.title_bt);
			changeMode(2);
			titleText1.setText("");
			titleText2.setText("");
			break;
		case 3:
			titleIcon.setImageResource(R.drawable.title_null);
			spectrumView.setSpectrumSwitch(false);
			changeMode(3);
			titleText1.setText("");
			titleText2.setText("");
			titleText1.setVisibility(View.GONE);
			titleText2.setVisibility(View.GONE);
			break;
		case 4:
			titleIcon.setImageResource(R.drawable.title_radio);
			changeMode(4);
			titleText1.setText("");
			titleText2.setText("");
			break;
		case 5:
			titleIcon.setImageResource(R.drawable.title_sd);
			changeMode(5);
			titleText1.setText("");
			titleText2.setText("");
			break;
		case 6:
			titleIcon.setImageResource(R.drawable.title_usb);
			changeMode(6);
			titleText1.setText("");
			titleText2.setText("");
			break;
		case 7:
			titleIcon.setImageResource(R.drawable.title_disc);
			changeMode(7);
			titleText1.setText("");
			titleText2.setText("");
			break;
		case 8:
			titleIcon.setImageResource(R.drawable.title_dab);
			changeMode(8);
			titleText1.setText("");
			titleText2.setText("");
			break;
		case 9:
			titleIcon.setImageResource(R.drawable.title_tv);
			changeMode(9);
			titleText1.setText("");
			titleText2.setText("");
			break;
		case 10:
			titleIcon.setImageResource(R.drawable.title_ipod);
			changeMode(10);
			titleText1.setText("");
			titleText2.setText("");
			break;
		case 11:
			titleIcon.setImageResource(R.drawable.title_phone);
			changeMode(11);
			titleText1.setText("");
			titleText2.setText("");
			break;
		case 12:
			titleIcon.setImageResource(R.drawable.title_null);
			changeMode(12);
			titleText1.setText("");
			titleText2.setText("");
			spectrumView.setSpectrumSwitch(false);
			onPause();
			break;
		case 13:
			muteButton.setBackgroundResource(R.drawable.unmute_btm_source);
			break;
		case 16:
			muteButton.setBackgroundResource(R.drawable.mute_btm_source);
			break;
		default:
			break;
		}
	
	}
	
	@Override
	public void setVolumeProgress(int progress) {
		volumeSeekBar.setProgress(progress);
	}
	@Override
	public void setToneFixed(boolean fixed) {
		
		if (fixed) {
			bassGraduationImage.setVisibility(View.VISIBLE);
			bassSeekBar.setVisibility(View.GONE);
			trebleGraduationImage.setVisibility(View.VISIBLE);
			trebleSeekBar.setVisibility(View.GONE);
		}else{
			bassGraduationImage.setVisibility(View.GONE);
			bassSeekBar.setVisibility(View.VISIBLE);
			trebleGraduationImage.setVisibility(View.GONE);
			trebleSeekBar.setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	public int getBalance() {
		return balanceSeekBar.getProgress();
	}
	@Override
	public int getBass() {
		return bassSeekBar.getProgress();
	}
	
	@Override
	public int getFade() {
		return fadeSeekBar.getProgress();
	}
	@Override
	public int getTreble() {
		return trebleSeekBar.getProgress();
	}
	@Override
	public void onDataReceived(byte[] s) {
		
		if (s.length!=11) {
			return;
		}

		int totalTime = bytesToInt(s[3], s[4], s[5], s[6]);
		int currentTime = bytesToInt(s[7], s[8], s[9], s[10]);
		String totalTimeStr = formatTime(totalTime);
		String currentTimeStr = formatTime(currentTime);
		LogUtil.error("bt time:" + currentTimeStr + "/" + totalTimeStr);
		titleText2.setText(currentTimeStr + "/" + totalTimeStr);
		titleText2.setVisibility(View.VISIBLE);
	}
	@Override
	public void setVolumeLevel(int volume){
		// The volume seek bar shows this level, and setVolumeMax sets its max. Drags on it report
		// through volumeSeekListener as targetVolume.
		volumeSeekBar.setProgress(volume);
		// The spectrum view gets the same level, so its display follows the volume bar.
		spectrumView.setVolume(volume);
	}
	@Override
	public void setVolumeMax(int max){
		// The spectrum view's max is kept equal to the bar's, so setVolumeLevel passes both the
		// same scale.
		volumeSeekBar.setMax(max);
		spectrumView.setMaxVolume(max);
	}
	@Override
	public int getVolumeProgress() {
		return volumeSeekBar.getProgress();
	}
	@Override
	protected void bindMainViews() {
		// The superclass binding runs first, then initViews looks up this screen's views through
		// findView.
		super.bindMainViews();
		initViews();
		// The maker is created once, after the views are bound. setToneMax and
		// setBalanceMax dereference it, so they must not run before bindMainViews.
		if(toneBitmapMaker==null){
			toneBitmapMaker = new ToneBitmapMaker(activity);
		}
	}
}
