/*
 * Shows a DVR's cameras as a grid of up to 16 channels drawn by an OpenGL view, in live, playback
 * or backup mode, and sends PTZ, relay, audio, microphone and watch commands to the DVR.
 * connect(query, mode) replaces the single streaming HttpConnect, whose thread posts messages to
 * mainHandler. mainHandler then calls showDisplayInfo for frames, updateTime for clocks,
 * updatePlayState for speeds and setLayout once the channel count is known. One-off commands are
 * built with CommonRequestUtil.buildQuery and sent on their own DownloadThread, and most of them
 * need the live connection's client id. The grid state (cols, rows, firstChannel), playState and
 * the isPlayback/isBackup flags are shared by the layout, gesture, menu and message code.
 * setLayout sends a new channel request only when that grid state changes.
 */
package kr.co.calmerel.aViewer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import cgi.CgiRequest;
import cgi.CgiResponse;

import com.dam.cctvguard.viewer.R;
import com.google.protobuf.InvalidProtocolBufferException;

import common.BitUtil;
import common.CommonRequestUtil;
import common.DownloadThread;
import common.DvrStore;
import common.ProtoBufDVRInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import viewer.BaseViewerActivity;
import viewer.CalendarSearchDialog;
import viewer.CaptureCallback;
import viewer.CgiFetchThread;
import viewer.ChannelDialog;
import viewer.D3ProtoBufUtil;
import viewer.DisplayDialog;
import viewer.DisplayInfo;
import viewer.GLDisplayView;
import viewer.GLRenderer;
import viewer.HttpConnect;
import viewer.ImageSaver;
import viewer.Mic;
import viewer.PlayAudio;
import viewer.Prefs;
import viewer.ProtoBufSettings;
import viewer.SettingsDialog;

public class DisplayActivity extends BaseViewerActivity {

	/**
	 * Compares the running package name, ignoring case, with one fixed id; the result only decides
	 * whether hidePtzButtons shows the capture buttons.
	 */
	private boolean isKidsApp() {
		if (this.getApplicationInfo().packageName.equalsIgnoreCase("com.thekids.viewer")) {
			return true;
		}
		return false;
	}

	/**
	 * Detailed DVR info from message 6; it stays null until that message arrives and is handed,
	 * possibly still null, to D3ProtoBufUtil.buildEntries for the relay and settings dialogs.
	 */
	private CgiResponse.DvrInfo dvrDetail=null;

	/**
	 * Playback states keyed by the integer the stream reports in message 5 arg1: forward speeds
	 * 0x00-0x08, reverse 0x10-0x18, stop and fractional speeds 0x20-0x22, and pause and step
	 * states 0x30-0x34. updatePlayState relies on the pause and step states forming the contiguous
	 * range from kPause to kStepReverse.
	 */
	enum PlayState {
		kForward1(0),
		kForward2(1),
		kForward4(2),
		kForward8(3),
		kForward16(4),
		kForward32(5),
		kForward64(6),
		kForward128(7),
		kForward256(8),
		kReverse1(0x10),
		kReverse2(0x11),
		kReverse4(0x12),
		kReverse8(0x13),
		kReverse16(0x14),
		kReverse32(0x15),
		kReverse64(0x16),
		kReverse128(0x17),
		kReverse256(0x18),
		kStop(0x20),
		kForwardQuater(0x21),
		kForwardHalf(0x22),
		kPause(0x30),
		kPauseForward(0x31),
		kPauseReverse(0x32),
		kStepForward(0x33),
		kStepReverse(0x34);

		public int getValue() {
			return value;
		}

		private PlayState(int aValue) {
			value = aValue;
		}
		private final int value;
	}
	/**
	 * Moves to the next page after a left fling. It does nothing while zoomed, or in 4x4, where
	 * all 16 channels already show. A single view steps one channel and wraps to 0 after the last,
	 * so with maxChannels 8 and firstChannel 7 it goes to 0. A 2x2 grid steps by four and wraps to
	 * 0. Any other grid (3x3) toggles the first channel between 0 and 7, and is skipped for 4- or
	 * 8-channel DVRs.
	 */
	private void nextPage() {
		if (glView.getZoom() != 1.0) {
			return;
		}
		if (cols == 4 && rows == 4) {
			return;
		}
		int newFirstChannel = 0;
		if (cols == 1 && rows == 1) {
			int currentChannel = firstChannel;
			if (currentChannel < maxChannels - 1) {
				newFirstChannel = currentChannel + 1;
			}
			// In the single view the selected channel follows the page, because it is the channel
			// tag passed with audio data to the player.
			selectedChannel = newFirstChannel;
		} else if (cols == 2 && rows == 2) {
			if (maxChannels == 4) {
				return;
			}
			int currentChannel = firstChannel;
			if (currentChannel < maxChannels - 4) {
				newFirstChannel = currentChannel + 4;
			}
		} else {
			if (maxChannels == 4 || maxChannels == 8) {
				return;
			}
			if (firstChannel <= 0) {
				newFirstChannel = 7;
			}
		}
		setLayout(cols, rows, newFirstChannel);
	}

	/**
	 * Mirror of nextPage for a right fling. A single view wraps below 0 to the last channel, so
	 * firstChannel 0 with 16 channels becomes 15. A 2x2 grid steps back by four and wraps from 0
	 * to maxChannels - 4, which is 12 for 16 channels. Other grids toggle between 0 and 7, the
	 * same as nextPage.
	 */
	private void previousPage() {
		if (glView.getZoom() != 1.0) {
			return;
		}
		if (cols == 4 && rows == 4) {
			return;
		}
		int newFirstChannel = 0;
		if (cols == 1 && rows == 1) {
			int currentChannel = firstChannel;
			if (currentChannel <= 0) {
				currentChannel = maxChannels;
			}
			newFirstChannel = --currentChannel;
			selectedChannel = newFirstChannel;
		} else if (cols == 2 && rows == 2) {
			if (maxChannels == 4) {
				return;
			}
			int currentChannel = firstChannel;
			if (currentChannel > 0) {
				newFirstChannel = currentChannel - 4;
			} else {
				newFirstChannel = maxChannels - 4;
			}
		} else {
			if (maxChannels == 4 || maxChannels == 8) {
				return;
			}
			if (firstChannel > 0) {
				newFirstChannel = 0;
			} else {
				newFirstChannel = 7;
			}
		}
		setLayout(cols, rows, newFirstChannel);
	}

	/**
	 * Restores the slow and fast icons on the two option buttons. The pause click swaps them to
	 * frame-step icons, but the click handler chooses step or speed commands from playState, not
	 * from the icons.
	 */
	private void resetPauseIcons() {
		ImageView imageOpt1 = this.findViewById(R.id.btn_pause_opt1);
		ImageView imageOpt2 = this.findViewById(R.id.btn_pause_opt2);
		imageOpt1.setImageResource(R.drawable.icon_slow);
		imageOpt2.setImageResource(R.drawable.icon_fast);
	}

	/**
	 * Backup status must be cleared first because it calls connection.backupStop, and resetPlayer
	 * then drops that connection. startLive resets the player once more before connecting.
	 */
	private void restartLive() {
		stopBackupStatus();
		resetPlayer();
		startLive(Prefs.getStreamType(this));
	}

	/**
	 * Asks the DVR to end the stream that belongs to the current connection's client id, as a
	 * separate request. releaseConnections calls it before killing that connection.
	 */
	private void sendStreamStop() {
		CgiRequest.User.Builder user = CgiRequest.User.newBuilder();
		user.setName(dvrInfo.getId());
		user.setPassword(dvrInfo.getPassword());
		CgiRequest.StreamStop.Builder streamStop = CgiRequest.StreamStop
				.newBuilder();
		streamStop.setStreamId(connection.getClientId());
		String query = CommonRequestUtil.buildQuery(dvrInfo, CgiRequest.Mode.MODE_STREAM_STOP,
				user.build(), streamStop.build());
		connect(query);
	}

	/**
	 * Needs dvrInfo to be set, which is why updateControlVisibility checks it for null before
	 * calling.
	 */
	private void updateTitle() {
		TextView titleView = findViewById(R.id.display_title_port);
		titleView.setText(dvrInfo.getName());
	}


	/**
	 * Shows the four direction arrows and hides both capture buttons. isPtzVisible later reads
	 * these arrows to tell whether PTZ mode is on.
	 */
	private void showPtzButtons() {
		findViewById(R.id.ptzleft).setVisibility(View.VISIBLE);
		findViewById(R.id.ptzright).setVisibility(View.VISIBLE);
		findViewById(R.id.ptzup).setVisibility(View.VISIBLE);
		findViewById(R.id.ptzdown).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_capture_land).setVisibility(View.GONE);
		findViewById(R.id.btn_capture_port).setVisibility(View.GONE);
	}

	/**
	 * Leaves PTZ mode on screen. Once the arrows are GONE, isPtzVisible turns false, which turns
	 * double tap and channel-count layouts back on and gives the disconnect button its normal
	 * meaning again.
	 */
	private void hidePtzButtons() {
		findViewById(R.id.ptzleft).setVisibility(View.GONE);
		findViewById(R.id.ptzright).setVisibility(View.GONE);
		findViewById(R.id.ptzup).setVisibility(View.GONE);
		findViewById(R.id.ptzdown).setVisibility(View.GONE);
		// the kids build keeps the capture buttons hidden
		int captureVisibility = View.GONE;
		if (!isKidsApp()) {
			captureVisibility = View.VISIBLE;
		}
		findViewById(R.id.btn_capture_land).setVisibility(captureVisibility);
		findViewById(R.id.btn_capture_port).setVisibility(captureVisibility);
	}

	/**
	 * Converts 25 dp to pixels and rounds up, so density 2.75 gives 68.75, rounded to 69.
	 * setLayout sizes the portrait text strips from it.
	 */
	private int dpToPx25() {
		float px = 25 * getApplicationContext().getResources().getDisplayMetrics().density;
		return (int) Math.ceil(px);
	}

	/**
	 * The window attributes are read, edited and written back because a flag change takes effect
	 * only through setAttributes.
	 */
	private void clearFullscreenFlag() {
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attrs);
	}

	/**
	 * Fixes the menu dock at 200 dp and gives each direct child the same height, so every menu
	 * page fills the dock.
	 */
	private void resizeMenu() {
		FrameLayout menuDock = findViewById(R.id.menuView);
		FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) menuDock.getLayoutParams();
		mlp.height = dpToPx(200);
		menuDock.setLayoutParams(mlp);
		int menuNum = menuDock.getChildCount();
		for (int j = 0; j < menuNum; j++) {

			View childView = menuDock.getChildAt(j);
			ViewGroup.LayoutParams dlp = childView.getLayoutParams();
			dlp.height = mlp.height;
			childView.setLayoutParams(dlp);
		}
	}

	/**
	 * updateControlVisibility uses this in landscape; clearFullscreenFlag undoes it in portrait
	 * and on exit.
	 */
	private void setFullscreen() {
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
	}

	/**
	 * Rebuilds the overlay table of per-channel text and video-loss views and gives the GL view
	 * one rectangle per channel slot. Cells run left to right, each one pixel after the cell
	 * before, and each new row starts one pixel below the row above. The id arrays are zeroed
	 * first so showDisplayInfo only finds views for channels on the current page.
	 */
	@SuppressLint("InlinedApi")
	private void layoutGrid(int displayWidth, int displayHeight) {
		TableLayout tableLayout = findViewById(R.id.tableLayout);

		tableLayout.removeAllViewsInLayout();
		tableLayout.removeAllViews();
		// Integer division drops the remainder: a width of 1077 split into 4 columns gives cells
		// 269 wide.
		int elemWidth = displayWidth / cols;
		int elemHeight = displayHeight / rows;
		int displayNum = cols * rows;
		// A grid of more than 16 cells cannot map onto the 16 channel slots, so the method stops
		// with the table emptied and the GL rectangles left as they were.
		if (displayNum > 16) {
			return;
		}

		glView.resetScale();
		for (int i = 0; i < 16; i++) {
			textViewIds[i] = 0;
			imageViewIds[i] = 0;
		}

		TableRow[] tableRows = new TableRow[rows];
		for (int i = 0; i < rows; i++) {
			tableRows[i] = new TableRow(getApplicationContext());
			tableLayout.addView(tableRows[i]);
		}

		TableRow.LayoutParams rowLayoutParams;
		// In full aspect each row gets equal weight and zero height, so the rows share the table
		// height evenly. Otherwise rows wrap their content.
		if (aspectRatio == ProtoBufSettings.AspectRatio.ASPECT_RATIO_FULL) {
			double rowWeight = 1.0;
			tableLayout.setWeightSum((float) (rows * rowWeight));
			tableLayout.setShrinkAllColumns(true);
			rowLayoutParams = new TableRow.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0);
			rowLayoutParams.weight = (float) rowWeight;
		} else {
			rowLayoutParams = new TableRow.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// The display frame is fixed to the computed grid height, which setLayout may already have
		// cut to 4:3 in portrait.
		FrameLayout displayLayout = findViewById(R.id.displayViewLayout);

		LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, displayHeight);
		displayLayout.setLayoutParams(dlp);

		Rect menuDockRect = new Rect();
		menuView menuDock = findViewById(R.id.menuView);
		menuDock.getGlobalVisibleRect(menuDockRect);

		Rect displayVisibleRect = new Rect();
		FrameLayout displayDock = findViewById(R.id.displayViewLayout);
		displayDock.getGlobalVisibleRect(displayVisibleRect);

		// If a 4:3 frame from the display's top would reach into the menu, the menu is reset to
		// its fixed height. For example, top 200 and width 1080 give 200 + 810 = 1010, which is
		// compared with the menu's top.
		if (displayVisibleRect.top + displayWidth / 4 * 3 > menuDockRect.top) {
			resizeMenu();
		}

		Rect rect = new Rect(0, 0, 0, 0);
		int elemIndex = 0;
		for (int i = 0; i < 16; i++) {
			// Slots outside the visible page get an empty rectangle, so the renderer has nothing
			// to draw for them.
			if (firstChannel > i || firstChannel + displayNum <= i) {
				rect.set(0, 0, 0, 0);
				glView.setDisplayRect(i, rect);
				continue;
			}

			if (displayNum == 1) {
				rect.set(0, 0, displayWidth, displayHeight);
			} else {
				int left = 0;
				int top = 0;
				// elemIndex counts only visible cells, so elemIndex % cols == 0 marks the first
				// cell of a row. Such a cell, unless it is the very first, starts below slot i-1,
				// which is the last cell of the row above. In 2x2 from channel 4, channel 6 starts
				// one pixel below channel 5.
				if (elemIndex % cols == 0) {
					left = 0;
					if (i != firstChannel) {
						Rect prevRect = glView.getDisplayRect(i - 1);
						top = prevRect.top + prevRect.height() + 1;
					}
				} else {
					Rect prevRect = glView.getDisplayRect(i - 1);
					left = prevRect.left + prevRect.width() + 1;
					top = prevRect.top;
				}
				rect.set(left, top, left + elemWidth, top + elemHeight);
			}
			elemIndex++;
			FrameLayout elementLayout = new FrameLayout(getApplicationContext());

			TextView textView = new TextView(getApplicationContext());
			// Each overlay view gets a fixed base id plus the channel, so showDisplayInfo can find
			// it again with findViewById.
			textViewIds[i] = 39030 + i;
			textView.setId(textViewIds[i]);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					elemWidth, elemHeight, Gravity.BOTTOM | Gravity.CENTER);
			textView.setLayoutParams(lp);
			textView.setGravity(Gravity.BOTTOM | Gravity.CENTER);
			textView.setTextColor(Color.WHITE);
			elementLayout.addView(textView);

			// The video-loss image is sized to its bitmap and starts hidden; showDisplayInfo shows
			// it when a frame reports video loss.
			ImageView imageView = new ImageView(getApplicationContext());
			lp = new FrameLayout.LayoutParams(videoLossBitmap.getWidth(),
					videoLossBitmap.getHeight(), Gravity.CENTER);
			imageView.setLayoutParams(lp);
			imageViewIds[i] = 34661 + i;
			imageView.setId(imageViewIds[i]);
			imageView.setVisibility(View.INVISIBLE);
			elementLayout.addView(imageView);

			// Row of the cell within the page: channel 6 with firstChannel 4 and 2 columns lands
			// in row 1.
			int row = (i - firstChannel) / cols;
			tableRows[row].setLayoutParams(rowLayoutParams);
			tableRows[row].addView(elementLayout);

			glView.setDisplayRect(i, rect);
		}

		for (int i = 0; i < rows; i++) {
			tableRows[i] = null;
		}
		System.gc();

	}

	/**
	 * Pinch and pan reach the GL view only in the single view, while every event also feeds the
	 * gesture detector for double tap, fling and single tap. Rendering is on demand and a paused
	 * stream sends no frames, so a render is requested directly to show the zoom.
	 */
	private void setupTouch(GLSurfaceView view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint({ "FloatMath", "ClickableViewAccessibility" })
			public boolean onTouch(View v, MotionEvent event) {
				if (cols == 1 && rows == 1) {
					glView.onTouchEventfn(event);
					if (playState == PlayState.kPause) {
						glView.requestRender();
					}
				}
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});
	}

	/**
	 * Starts event playback from the string extras "name", "time", "motion" and "sensor". The DVR
	 * is found by exact name in the stored list. Motion and sensor are channel bit masks. If
	 * either has more than one bit, all channels play. If one channel is flagged by one mask only,
	 * or by both masks alike, that channel plays alone and becomes the focus. In every other case
	 * all channels play.
	 */
	private void initFromExtras(Bundle extras) {
		if (extras == null) {
			return;
		}

		DvrStore dvrStore = new DvrStore(this);
		dvrStore.load();

		for (int i = 0; i < dvrStore.dvrList.getDvrinfoCount(); i++) {
			if (dvrStore.dvrList.getDvrinfo(i).getName().compareTo(extras.getString("name")) == 0) {
				dvrInfo = dvrStore.dvrList.getDvrinfo(i);
				break;
			}
		}
		updateTitle();

		try {
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// A time that does not parse ends in the ParseException handler and no playback
			// starts. Non-numeric motion or sensor strings raise NumberFormatException, which this
			// handler does not catch.
			cal.setTime(format.parse(extras.getString("time")));
			// Playback starts five seconds early, so an event at 12:00:03 plays from 11:59:58.
			cal.add(Calendar.SECOND, -5);
			int motion = Integer.parseInt(extras.getString("motion"));
			int sensor = Integer.parseInt(extras.getString("sensor"));
			if (BitUtil.countBits(motion) > 1 || BitUtil.countBits(sensor) > 1) {
				playAt(cal, 0xffff);
				return;
			}

			int motionChannel = -1;
			// The lowest set bit wins, so mask 0b0100 gives channel 2; bits above 15 are not
			// looked at.
			for (int i = 0; i < 16; ++i) {
				if (BitUtil.isSet(motion, i)) {
					motionChannel = i;
					break;
				}
			}

			int sensorChannel = -1;
			for (int i = 0; i < 16; ++i) {
				if (BitUtil.isSet(sensor, i)) {
					sensorChannel = i;
					break;
				}
			}

			if ((motionChannel >= 0 && sensorChannel >= 0
					&& motionChannel == sensorChannel)
					|| (motionChannel >= 0 && sensorChannel < 0)) {
				focusChannel = motionChannel;
				playAt(cal, 1 << focusChannel);
			} else if (motionChannel < 0 && sensorChannel >= 0) {
				focusChannel = sensorChannel;
				playAt(cal, 1 << focusChannel);
			} else {
				playAt(cal, 0xffff);
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends one playback control for the current stream and shows the wait spinner for the current
	 * orientation. updatePlayState hides the spinner when message 5 reports a state. Without a
	 * live connection nothing is sent and nothing is shown.
	 */
	private void sendPlaybackCmd(CgiRequest.PbControl.Cmd cmd) {
		if (connection != null && connection.isAlive()) {
			int resourceId = R.id.pb_speed_wait;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				resourceId = R.id.pb_speed_wait_landscape;
			}
			findViewById(resourceId).setVisibility(View.VISIBLE);
			CgiRequest.User.Builder user = CgiRequest.User.newBuilder();
			user.setName(dvrInfo.getId());
			user.setPassword(dvrInfo.getPassword());
			CgiRequest.PbControl.Builder pbCtrl = CgiRequest.PbControl
					.newBuilder();
			pbCtrl.setStreamId(connection.getClientId());
			pbCtrl.setCmd(cmd);
			String query = CommonRequestUtil.buildQuery(dvrInfo, CgiRequest.Mode.MODE_PB_CONTROL,
					user.build(), pbCtrl.build());
			connect(query);
		}
	}

	private void updateWatchStatus(CgiResponse.LiveStatus data) {
		menuView menuBar = findViewById(R.id.menuView);
		menuBar.setWatchStatus(data.getSsWatchMode());

	}

	/**
	 * Fire-and-forget request on its own DownloadThread; nothing here reads the reply, so these
	 * commands return no result to the activity.
	 */
	private void connect(String query) {
		DownloadThread downloadThread = new DownloadThread(dvrInfo, query);
		downloadThread.start();
	}

	/**
	 * Opens the streaming connection whose messages drive mainHandler. The progress dialog stays
	 * up until the first message of any kind, since handleMessage dismisses it, and cancelling it
	 * leaves the activity. The old connection and audio player are released first, and a new
	 * PlayAudio starts before the connection so audio messages already have a player.
	 */
	private void connect(String query, CgiRequest.Mode aMode) {
		progressDialog = ProgressDialog
				.show(DisplayActivity.this, "",
						getString(R.string.str_connecting), true, true,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								onBackPressed();
							}
						});

		// Clearing displayTime lets updateTime accept the first live time. playState stays kStop
		// until message 5 reports the real state, so playback times are held back until then.
		displayTime.clear();
		selectedChannel = 0;
		playState = PlayState.kStop;
		try {
			releaseConnections();

			String url = CommonRequestUtil.getCgiUrl(dvrInfo) + "?" + query;
			audioPlayer = new PlayAudio();
			audioPlayer.start();

			// TCP mode connects by URL. The other mode connects by the DVR's P2P guid and passes
			// the bare query. Both give the connection the DVR name for backup.
			if (dvrInfo.getMode() == ProtoBufDVRInfo.DVRInfo.Mode.MODE_TCP) {
				connection = new HttpConnect(this, mainHandler, url, aMode);
			} else {
				connection = new HttpConnect(this, mainHandler,
						dvrInfo.getP2Pguid(), query, aMode);
			}
			if (aMode == CgiRequest.Mode.MODE_BACKUP) {
				connection.setDVRName(getApplicationContext(),
						dvrInfo.getName());
			}
			connection.start();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// A bad URL is reported as message 2 with error 255: mainHandler closes the activity
			// and shows the connection-failed toast.
			mainHandler.sendMessage(Message.obtain(mainHandler, 2, 255, 0));
		} catch (IOException e) {
			// only the backup file can fail here: a backup error, back to live
			e.printStackTrace();
			mainHandler.sendMessage(Message.obtain(mainHandler, 2, 8, 0));
		}
	}

	/**
	 * Accepts a new stream time only if it moves the clock in the direction of play. Live accepts
	 * any time not earlier than the one shown. Playback and backup accept later times when going
	 * forward and earlier times in reverse, and accept nothing while stopped. An equal time is
	 * accepted only in live.
	 */
	@SuppressLint("SimpleDateFormat")
	private void updateTime(Calendar time) {
		if (displayTime != null) {
			boolean isValid = false;
			if (connection.getConnectedMode() == CgiRequest.Mode.MODE_LIVE) {
				isValid = !displayTime.after(time);
			} else if ((connection.getConnectedMode() == CgiRequest.Mode.MODE_PLAYBACK || connection
					.getConnectedMode() == CgiRequest.Mode.MODE_BACKUP)) {
				if (playState != PlayState.kStop) {
					if ((!isForwardState() || !displayTime.before(time))
							&& (isForwardState() || !displayTime.after(time))) {
					} else {
						isValid = true;
					}
				}
			}

			if (isValid) {
				displayTime = time;
				int textId = R.id.text_time;
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy - MM - dd  HH : mm : ss");
				// Formatted in UTC, so the device time zone does not shift the digits taken from
				// the calendar.
				format.setTimeZone(TimeZone.getTimeZone("UTC"));

				// In landscape the time goes into the title text, because the portrait time strip
				// is hidden there.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					textId = R.id.display_title_land;
				}

				((TextView) findViewById(textId)).setText(format.format(time
						.getTime()));
				findViewById(textId).postInvalidate();
			}
		}
	}

	/**
	 * Sends the command at once and then every 500 ms until stopPtz cancels the timer. Any earlier
	 * timer is cancelled first, so only one direction repeats. The task runs on the timer's
	 * thread, not the UI thread.
	 */
	private void startPtzRepeat(final CgiRequest.Ptzf.Cmd cmd) {
		TimerTask ptzTimerTask = new TimerTask() {
			@Override
			public void run() {
				sendPtzCmd(cmd, 0);
			}
		};

		if (ptzTimer != null) {
			ptzTimer.cancel();
		}
		ptzTimer = new Timer();
		ptzTimer.schedule(ptzTimerTask, 0, 500);
	}

	/**
	 * Forward means the forward speeds, the quarter and half speeds, and a forward step;
	 * kPauseForward and every other state count as not forward. updateTime uses this to pick the
	 * direction of accepted times.
	 */
	private boolean isForwardState() {
		switch (playState) {
		case kForward1:
		case kForward2:
		case kForward4:
		case kForward8:
		case kForward16:
		case kForward32:
		case kForward64:
		case kForward128:
		case kForward256:
		case kForwardQuater:
		case kForwardHalf:
		case kStepForward:
			return true;
		}
		return false;
	}

	/**
	 * True for pause and step states; in these states the option buttons send frame steps instead
	 * of slower or faster.
	 */
	private boolean isStepState() {
		switch (playState) {
		case kPause:
		case kPauseForward:
		case kPauseReverse:
		case kStepForward:
		case kStepReverse:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Applies a state reported by the stream and relabels both speed texts. A repeated state is
	 * ignored, except pause and step states (0x30-0x34), which are always applied again. The wait
	 * spinners are hidden on every report, including ignored ones.
	 */
	private void updatePlayState(PlayState aState) {
		findViewById(R.id.pb_speed_wait).setVisibility(View.GONE);
		findViewById(R.id.pb_speed_wait_landscape).setVisibility(View.GONE);
		if ((playState.getValue() < PlayState.kPause.getValue()
				|| playState.getValue() > PlayState.kStepReverse.getValue())
				&& playState == aState) {
			return;
		}

		playState = aState;

		String state = "";
		switch (playState) {
		case kForward1:
			state = "+1X";
			break;

		case kForward2:
			state = "+2X";
			break;

		case kForward4:
			state = "+4X";
			break;

		case kForward8:
			state = "+8X";
			break;

		case kForward16:
			state = "+16X";
			break;

		case kForward32:
			state = "+32X";
			break;

		case kForward64:
			state = "+64X";
			break;

		case kForward128:
			state = "+128X";
			break;

		case kForward256:
			state = "+256X";
			break;

		case kForwardHalf:
			state = "+1/2X";
			break;

		case kForwardQuater:
			state = "+1/4X";
			break;

		case kReverse1:
			state = "-1X";
			break;

		case kReverse2:
			state = "-2X";
			break;

		case kReverse4:
			state = "-4X";
			break;

		case kReverse8:
			state = "-8X";
			break;

		case kReverse16:
			state = "-16X";
			break;

		case kReverse32:
			state = "-32X";
			break;

		case kReverse64:
			state = "-64X";
			break;

		case kReverse128:
			state = "-128X";
			break;

		case kReverse256:
			state = "-256X";
			break;

		case kPause:
			state = "Pause";
			break;

		case kPauseForward:
		case kStepForward:
			state = "Step>>";
			break;

		case kPauseReverse:
		case kStepReverse:
			state = "<<Step";
			break;
		}

		((TextView) findViewById(R.id.text_pb_speed_landscape)).setText(state);
		((TextView) findViewById(R.id.text_pb_speed)).setText(state);
	}

	/**
	 * 입력 이미지 표시
	 *
	 * @param displayInfo
	 *            화면 입력 정보
	 */
	private void showDisplayInfo(DisplayInfo displayInfo) {
		// Every header goes to the GL view and triggers a redraw. The overlay views are looked up
		// by id, so the null checks skip channels that have no views on the current page. The
		// channel must be 0-15 to index the id arrays.
		int channel = displayInfo.channel;
		ImageView imageView = findViewById(imageViewIds[channel]);

		glView.setDisplayInfo(displayInfo);
		glView.requestRender();

		// The image is changed only when its visibility has to flip, so the bitmap is not set
		// again on every frame.
		if (displayInfo.videoLoss) {
			if (imageView != null && imageView.getVisibility() != View.VISIBLE) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(videoLossBitmap);
			}
		} else {
			if (imageView != null && imageView.getVisibility() == View.VISIBLE) {
				imageView.setVisibility(View.INVISIBLE);
			}
		}

		TextView textView = findViewById(textViewIds[channel]);
		if (textView == null) {
			return;
		}
		// With OSD off the text is cleared instead of keeping the last value.
		textView.setText(showOsd ? displayInfo.bottomOSD : null);
	}

	/**
	 * Applies the alpha (0-255) to the menu frame, to each page layout inside it and to every
	 * button, skipping views whose class name contains "ProgressBar". Each child of menuLayout is
	 * cast to LinearLayout, and every non-progress button needs a background.
	 */
	private void setMenuAlpha(int alpha) {
		findViewById(R.id.menuLayout).getBackground().setAlpha(alpha);
		int layoutCount = ((FrameLayout) findViewById(R.id.menuLayout))
				.getChildCount();
		for (int i = 0; i < layoutCount; i++) {
			((FrameLayout) findViewById(R.id.menuLayout)).getChildAt(i)
					.getBackground().setAlpha(alpha);
			int buttonCount = ((LinearLayout) ((FrameLayout) findViewById(R.id.menuLayout))
					.getChildAt(i)).getChildCount();
			for (int j = 0; j < buttonCount; j++) {
				View v = ((LinearLayout) ((FrameLayout) findViewById(R.id.menuLayout))
						.getChildAt(i)).getChildAt(j);
				if (!v.getClass().getName().contains("ProgressBar")) {
					v.getBackground().setAlpha(alpha);
				}
			}
		}
	}

	/**
	 * Image buttons and buttons get the alpha on their backgrounds, and buttons are redrawn; any
	 * other child gets its whole-view alpha set instead.
	 */
	private void setTopAlpha(int alpha) {
		findViewById(R.id.topLayout_land).getBackground().setAlpha(alpha);
		int layoutCount = ((ViewGroup) findViewById(R.id.topLayout_land))
				.getChildCount();
		for (int i = 0; i < layoutCount; i++) {
			View v = ((LinearLayout) findViewById(R.id.topLayout_land))
					.getChildAt(i);
			if ((v instanceof ImageButton)) {
				v.getBackground().setAlpha(alpha);
			} else if ((v instanceof Button)) {
				v.getBackground().setAlpha(alpha);
				v.getBackground().invalidateSelf();
			} else {
				v.setAlpha(alpha);
			}
		}
	}

	/**
	 * Sends watch on or off as a one-off command. The menu is not changed here; updateWatchStatus
	 * sets it from later live status messages.
	 */
	private void sendWatch(final boolean watch) {
		CgiRequest.User.Builder user = CgiRequest.User.newBuilder();
		user.setName(dvrInfo.getId());
		user.setPassword(dvrInfo.getPassword());
		CgiRequest.SSCommand.Builder ssc = CgiRequest.SSCommand.newBuilder();
		ssc.setCmd(watch ? CgiRequest.SSCommand.Cmd.WATCH_ON : CgiRequest.SSCommand.Cmd.WATCH_OFF);
		String query = CommonRequestUtil.buildQuery(dvrInfo, CgiRequest.Mode.MODE_SS_COMMAND,
				user.build(), ssc.build());
		connect(query);


	}

	/**
	 * Maps an error code from message 2 to toast text; codes outside the list show nothing. Code
	 * 255 is also the one connect posts for a bad URL.
	 */
	private void showErrorMessage(int error) {

		switch (error) {
		case 255:
			toast.setText(R.string.str_connection_failed);
			break;
		case 2:
			toast.setText(R.string.str_err_password_miss);
			break;
		case 1:
			toast.setText(R.string.str_err_user_unknown);
			break;
		case 3:
			toast.setText(R.string.str_err_client_limit);
			break;
		case 4:
			toast.setText(R.string.str_err_permission_denied);
			break;
		case 5:
			toast.setText(R.string.str_err_network_timeout);
			break;
		case 6:
			toast.setText(R.string.str_err_license_invalid);
			break;
		case 7:
			toast.setText(R.string.str_err_unknown);
			break;
		case 8:
			toast.setText(R.string.str_err_nodata);
			break;
		default:
			return;
		}
		toast.show();
	}

	/**
	 * Shows the channel picker for currentChannel without dimming the video behind it.
	 */
	final void showChannelDialog(int currentChannel, int viewId) {
		Dialog dialog = new ChannelDialog(DisplayActivity.this, currentChannel);
		dialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.show();
	}

	/**
	 * Red text on both mic buttons marks the microphone as on. onMicTouch reads the portrait
	 * button's colour to choose between stop and start, so this colour is the mic state.
	 */
	private void setMicUi(boolean flag) {
		if (flag) {
			((Button) findViewById(R.id.btn_mic_port))
					.setTextColor(Color.RED);
			((Button) findViewById(R.id.btn_mic_land))
					.setTextColor(Color.RED);
			((menuView) findViewById(R.id.menuView))
					.setMicStatus(true);
		} else {
			int txtColor = ContextCompat.getColor(getApplicationContext(),
					R.color.text_bn_color);
			((Button) findViewById(R.id.btn_mic_port)).setTextColor(txtColor);
			((Button) findViewById(R.id.btn_mic_land)).setTextColor(txtColor);
			((menuView) findViewById(R.id.menuView))
					.setMicStatus(false);
		}
	}

	/**
	 * Switches the menus for mode 1 (live), 2 (playback), 3 (PTZ) and 4 (backup); any other value
	 * changes nothing. The disconnect button's text follows the mode. Mode 1 returns early after
	 * showing the mic, while modes 2-4 fall through to the shared tail that hides the mic, backup
	 * and their separators.
	 */
	private void setMenuMode(int mode) {
		switch (mode) {
		case 1:
			// One package variant has its own live menu layout in place of the standard one.
			if (isSviewApp()) {
				findViewById(R.id.strLiveMenuLayout).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(R.id.strLiveMenuLayout).setVisibility(View.GONE);
				findViewById(R.id.liveMenuLayout).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.BackupMenuLayout).setVisibility(View.GONE);
			findViewById(R.id.playbackMenuLayout).setVisibility(View.GONE);
			findViewById(R.id.ptzMenuLayout).setVisibility(View.GONE);

			findViewById(R.id.btn_top_search_land).setVisibility(View.GONE);
			findViewById(R.id.btn_top_search_port).setVisibility(View.GONE);
			findViewById(R.id.separate1_land).setVisibility(View.GONE);
			findViewById(R.id.separate1_port).setVisibility(View.GONE);

			findViewById(R.id.text_pb_speed).setVisibility(View.GONE);
			findViewById(R.id.text_pb_speed_landscape).setVisibility(View.GONE);
			findViewById(R.id.pb_speed_wait).setVisibility(View.GONE);
			findViewById(R.id.pb_speed_wait_landscape).setVisibility(View.GONE);


			((Button)findViewById(R.id.btn_disconnect_land)).setText(R.string.str_disconnect);
			((Button)findViewById(R.id.btn_disconnect_land)).setPadding(5, 0, 5, 0);

			((Button)findViewById(R.id.btn_disconnect_port)).setText(R.string.str_disconnect);
			((Button)findViewById(R.id.btn_disconnect_port)).setPadding(5, 0, 5, 0);

			findViewById(R.id.btn_mic_land).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_mic_port).setVisibility(View.VISIBLE);
			findViewById(R.id.separate5_land).setVisibility(View.VISIBLE);
			findViewById(R.id.separate5_port).setVisibility(View.VISIBLE);

			return;
		case 2:
			if (isSviewApp()) {
				findViewById(R.id.strLiveMenuLayout).setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.strLiveMenuLayout).setVisibility(View.GONE);
				findViewById(R.id.liveMenuLayout).setVisibility(View.GONE);
			}
			findViewById(R.id.playbackMenuLayout).setVisibility(View.VISIBLE);
			resetPauseIcons();
			findViewById(R.id.BackupMenuLayout).setVisibility(View.GONE);
			findViewById(R.id.ptzMenuLayout).setVisibility(View.GONE);

			findViewById(R.id.btn_top_search_land).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_top_search_port).setVisibility(View.VISIBLE);
			findViewById(R.id.separate1_land).setVisibility(View.VISIBLE);
			findViewById(R.id.separate1_port).setVisibility(View.VISIBLE);
			// Only the speed label for the current orientation is shown.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				findViewById(R.id.text_pb_speed_landscape).setVisibility(View.VISIBLE);
				findViewById(R.id.text_pb_speed).setVisibility(View.GONE);
			}
			else{
				findViewById(R.id.text_pb_speed_landscape).setVisibility(View.GONE);
				findViewById(R.id.text_pb_speed).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.pb_speed_wait).setVisibility(View.GONE);
			findViewById(R.id.pb_speed_wait_landscape).setVisibility(View.GONE);

			((Button)findViewById(R.id.btn_disconnect_land)).setText(R.string.str_live);
			((Button)findViewById(R.id.btn_disconnect_land)).setPadding(15, 0, 15, 0);

			((Button)findViewById(R.id.btn_disconnect_port)).setText(R.string.str_live);
			((Button)findViewById(R.id.btn_disconnect_port)).setPadding(15, 0, 15, 0);

			break;
		case 3:
			if (isSviewApp()) {
				findViewById(R.id.strLiveMenuLayout).setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.liveMenuLayout).setVisibility(View.GONE);
			}
			findViewById(R.id.BackupMenuLayout).setVisibility(View.GONE);
			findViewById(R.id.playbackMenuLayout).setVisibility(View.GONE);
			findViewById(R.id.ptzMenuLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_top_search_land).setVisibility(View.GONE);
			findViewById(R.id.btn_top_search_port).setVisibility(View.GONE);
			findViewById(R.id.separate1_land).setVisibility(View.GONE);
			findViewById(R.id.separate1_port).setVisibility(View.GONE);
			findViewById(R.id.text_pb_speed).setVisibility(View.GONE);
			findViewById(R.id.text_pb_speed_landscape).setVisibility(View.GONE);
			findViewById(R.id.pb_speed_wait).setVisibility(View.GONE);
			findViewById(R.id.pb_speed_wait_landscape).setVisibility(View.GONE);

			((Button)findViewById(R.id.btn_disconnect_land)).setText(R.string.str_quit_ptz);
			((Button)findViewById(R.id.btn_disconnect_land)).setPadding(5, 0, 5, 0);

			((Button)findViewById(R.id.btn_disconnect_port)).setText(R.string.str_quit_ptz);
			((Button)findViewById(R.id.btn_disconnect_port)).setPadding(5, 0, 5, 0);

			break;
		case 4:
			if (isSviewApp()) {
				findViewById(R.id.strLiveMenuLayout).setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.liveMenuLayout).setVisibility(View.GONE);
			}
			findViewById(R.id.BackupMenuLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.playbackMenuLayout).setVisibility(View.GONE);
			findViewById(R.id.ptzMenuLayout).setVisibility(View.GONE);
			findViewById(R.id.btn_top_search_land).setVisibility(View.GONE);
			findViewById(R.id.btn_top_search_port).setVisibility(View.GONE);
			findViewById(R.id.separate1_land).setVisibility(View.GONE);
			findViewById(R.id.separate1_port).setVisibility(View.GONE);
			findViewById(R.id.text_pb_speed).setVisibility(View.GONE);
			findViewById(R.id.text_pb_speed_landscape).setVisibility(View.GONE);
			findViewById(R.id.pb_speed_wait).setVisibility(View.GONE);
			findViewById(R.id.pb_speed_wait_landscape).setVisibility(View.GONE);

			((Button)findViewById(R.id.btn_disconnect_land)).setText(R.string.str_backup_stop);
			((Button)findViewById(R.id.btn_disconnect_land)).setPadding(5, 0, 5, 0);

			((Button)findViewById(R.id.btn_disconnect_port)).setText(R.string.str_backup_stop);
			((Button)findViewById(R.id.btn_disconnect_port)).setPadding(5, 0, 5, 0);

			break;
		default:
			return;
		}
		findViewById(R.id.btn_mic_land).setVisibility(View.GONE);
		findViewById(R.id.btn_mic_port).setVisibility(View.GONE);
		findViewById(R.id.btn_backup_land).setVisibility(View.GONE);
		findViewById(R.id.btn_backup_port).setVisibility(View.GONE);
		findViewById(R.id.separate4_land).setVisibility(View.GONE);
		findViewById(R.id.separate4_port).setVisibility(View.GONE);
		findViewById(R.id.separate5_land).setVisibility(View.GONE);
		findViewById(R.id.separate5_port).setVisibility(View.GONE);
	}

	/**
	 * Keeps the dialog in currentDialog and clears dialogShowing when it is cancelled or
	 * dismissed.
	 */
	private void showSensorDialog(int sensorMask) {
		currentDialog = new SensorDialog(DisplayActivity.this, sensorMask);
		currentDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialogShowing = false;
					}
				});
		currentDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						dialogShowing = false;
					}
				});
		currentDialog.show();
	}

	/**
	 * Restyles the top bars for the orientation and switches the screen mode. Landscape hides the
	 * menus and top bars, goes fullscreen and makes the overlay translucent (alpha 100 of 255) for
	 * toggleMenu to reveal. Portrait shows everything opaque with the time strip and menu dock. In
	 * playback the speed label, and a spinner that is showing, move to the variant for the
	 * orientation. Backup controls end hidden either way.
	 */
	private void updateControlVisibility() {
		int verticalPadding;
		float textSize;
		float titleTextSize;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			verticalPadding = 0;
			textSize = 12;
			titleTextSize = 17;
		} else {
			verticalPadding = 5;
			textSize = 15;
			titleTextSize = 20;
		}

		findViewById(R.id.btn_disconnect_land).setPadding(5, verticalPadding, 5,
				verticalPadding);
		((TextView) findViewById(R.id.btn_disconnect_land)).setTextSize(textSize);
		findViewById(R.id.btn_top_search_land).setPadding(5, verticalPadding, 5,
				verticalPadding);
		((TextView) findViewById(R.id.btn_top_search_land))
				.setTextSize(textSize);
		((TextView) findViewById(R.id.display_title_land))
				.setTextSize(titleTextSize);
		findViewById(R.id.btn_capture_land).setPadding(5, verticalPadding, 5,
				verticalPadding);

		findViewById(R.id.btn_disconnect_port).setPadding(5, verticalPadding, 5,
				verticalPadding);

		((TextView) findViewById(R.id.btn_disconnect_port)).setTextSize(textSize);
		findViewById(R.id.btn_top_search_port).setPadding(5, verticalPadding, 5,
				verticalPadding);
		((TextView) findViewById(R.id.btn_top_search_port))
				.setTextSize(textSize);
		((TextView) findViewById(R.id.display_title_port))
				.setTextSize(titleTextSize);
		findViewById(R.id.btn_capture_port).setPadding(5, verticalPadding, 5,
				verticalPadding);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.menuLayout).setVisibility(View.GONE);

			findViewById(R.id.topLayout_land).setVisibility(View.GONE);
			findViewById(R.id.topLayout_port).setVisibility(View.GONE);
			setMenuAlpha(100);
			setTopAlpha(100);
			setFullscreen();

			findViewById(R.id.text_time).setVisibility(View.GONE);
			if (isPlayback) {
				findViewById(R.id.text_pb_speed_landscape).setVisibility(
						View.VISIBLE);
				findViewById(R.id.text_pb_speed).setVisibility(View.GONE);
				if (findViewById(R.id.pb_speed_wait).getVisibility() == View.VISIBLE) {
					findViewById(R.id.pb_speed_wait_landscape).setVisibility(
							View.VISIBLE);
					findViewById(R.id.pb_speed_wait).setVisibility(View.GONE);
				}
			}
			findViewById(R.id.menuView).setVisibility(View.GONE);
		} else {
			findViewById(R.id.menuLayout).setVisibility(View.VISIBLE);

			findViewById(R.id.topLayout_port).setVisibility(View.VISIBLE);

			findViewById(R.id.topLayout_land).setVisibility(View.GONE);

			setMenuAlpha(255);
			setTopAlpha(255);
			clearFullscreenFlag();
			findViewById(R.id.text_time).setVisibility(View.VISIBLE);
			if (isPlayback) {
				findViewById(R.id.text_pb_speed).setVisibility(View.VISIBLE);
				findViewById(R.id.text_pb_speed_landscape).setVisibility(
						View.GONE);
				if (findViewById(R.id.pb_speed_wait_landscape).getVisibility() == View.VISIBLE) {
					findViewById(R.id.pb_speed_wait)
							.setVisibility(View.VISIBLE);
					findViewById(R.id.pb_speed_wait_landscape).setVisibility(
							View.GONE);
				}
			}
			if (dvrInfo != null) {
				updateTitle();
			}
			findViewById(R.id.menuView).setVisibility(View.VISIBLE);
			resizeMenu();
		}
		findViewById(R.id.BackupMenuLayout).setVisibility(View.GONE);
		findViewById(R.id.btn_backup_land).setVisibility(View.GONE);
		findViewById(R.id.btn_backup_port).setVisibility(View.GONE);
		findViewById(R.id.separate4_land).setVisibility(View.GONE);
		findViewById(R.id.separate4_port).setVisibility(View.GONE);
	}

	/**
	 * Landscape only. A tap shows the menu and landscape top bar and hides them again after 5
	 * seconds if they are still up. Each show posts its own delayed hide, so a hide from an
	 * earlier show can close a menu reopened less than 5 seconds before.
	 */
	private void toggleMenu() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			return;
		}
		if (findViewById(R.id.menuLayout).getVisibility() == View.VISIBLE) {
			findViewById(R.id.menuLayout).setVisibility(View.GONE);
			findViewById(R.id.topLayout_land).setVisibility(View.GONE);
			findViewById(R.id.topLayout_port).setVisibility(View.GONE);
		} else {
			findViewById(R.id.menuLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.topLayout_land).setVisibility(View.VISIBLE);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						return;
					}
					if (findViewById(R.id.menuLayout).getVisibility() == View.VISIBLE) {
						findViewById(R.id.menuLayout).setVisibility(View.GONE);
						findViewById(R.id.topLayout_land).setVisibility(
								View.GONE);
						findViewById(R.id.topLayout_port).setVisibility(
								View.GONE);
					}
				}
			}, 5000);
		}
	}

	/**
	 * PTZ mode is read from the arrows being on screen; isShown also needs every ancestor to be
	 * visible.
	 */
	private boolean isPtzVisible() {
		return findViewById(R.id.ptzleft).isShown()
				&& findViewById(R.id.ptzright).isShown()
				&& findViewById(R.id.ptzup).isShown()
				&& findViewById(R.id.ptzdown).isShown();
	}

	/**
	 * firstChannel -1 never matches a real page, so the next setLayout always sees a change and
	 * sends a new channel request.
	 */
	private void resetPlayer() {
		firstChannel = -1;
		releaseConnections();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		glView.displayClear();

		stopMic();
	}

	/**
	 * Pauses GL rendering and drops the keep-screen-on and fullscreen flags before the connection
	 * is torn down and the activity finishes.
	 */
	private void exitActivity() {
		glView.onPause();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		clearFullscreenFlag();
		resetPlayer();
		finish();
	}

	/**
	 * Shuts the stream down in order: a stop request while still connected, kill, a 100 ms pause,
	 * a join if still connected, then disconnect. The audio player is killed and joined the same
	 * way and then deinitialised. Both fields end null, so a second call finds nothing to release.
	 * The joins block the calling thread until the threads end.
	 */
	private void releaseConnections() {
		if (connection != null) {
			if (connection.isConnected()) {
				sendStreamStop();
			}
			connection.kill();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				if (connection.isConnected()) {
					connection.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			connection.disconnect();
			connection = null;
		}

		if (audioPlayer != null) {
			audioPlayer.kill();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				audioPlayer.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			audioPlayer.deinit();
			audioPlayer = null;
		}
	}

	/**
	 * Tests for a second fixed package name; the result picks the alternative live menu and its
	 * button ids in onCreate and setMenuMode.
	 */
	private boolean isSviewApp() {
		if (this.getApplicationInfo().packageName.equalsIgnoreCase("kr.co.sview.viewer")) {
			return true;
		}
		return false;
	}

	private ProtoBufDVRInfo.DVRInfo dvrInfo;
	private HttpConnect connection = null;
	/**
	 * Position of this DVR in the stored list, from the "selectedItemIndex" extra; -1 skips the
	 * list updates in saveRelayNames and setPushMsg.
	 */
	private int dvrIndex = -1;
	/**
	 * Start time for the search dialog; playAt replaces it with the last requested time.
	 */
	private Calendar searchTime;
	private Calendar pbTime;
	/**
	 * Last stream time shown; updateTime compares each new time with it.
	 */
	private Calendar displayTime;
	private boolean isPlayback = false;
	private boolean isBackup = false;
	private int cols;
	private int rows;
	/**
	 * Top-left channel of the current page; together with cols and rows it fixes which of the 16
	 * channels are shown and streamed.
	 */
	private int firstChannel;
	/**
	 * Grid restored when a double tap leaves the single view.
	 */
	private int savedCols;
	private int savedRows;
	private int savedFirstChannel;
	/**
	 * First argument of setAudioData: the connection's model if PlayAudio.isValidModel accepts it,
	 * otherwise 6, 5 or 4 for 4, 8 or 16 channels.
	 */
	private int audioChannel;
	private boolean audioEnabled = true;
	private boolean showOsd = true;
	/**
	 * Per-channel ids of the overlay views; 0 for channels with no view on the current page.
	 */
	private int[] textViewIds;
	private int[] imageViewIds;
	private boolean dialogShowing;
	private ProtoBufSettings.AspectRatio aspectRatio = ProtoBufSettings.AspectRatio.ASPECT_RATIO_FULL;
	private Timer ptzTimer = null;
	private PlayAudio audioPlayer = null;
	private Dialog currentDialog = null;
	private Dialog progressDialog = null;
	private RelayControlDialog relayDialog = null;
	private CalendarSearchDialog searchDialog = null;
	/**
	 * Channel tag handed to the audio player with each audio chunk.
	 */
	private int selectedChannel = 0;
	private GLDisplayView glView = null;
	private GLRenderer renderer = null;
	private CgiResponse.LiveStatus liveStatus;
	private Bitmap videoLossBitmap = null;
	private PlayState playState = PlayState.kStop;
	private Toast toast = null;
	private GestureDetector gestureDetector = null;
	private Handler handler = new Handler();
	/**
	 * Channel count from message 3; defaults to 16 and limits paging.
	 */
	private int maxChannels = 16;
	/**
	 * Channel shown alone once the stream connects, or -1 for the full grid; event playback and
	 * backup set it.
	 */
	private int focusChannel = -1;
	private Mic mic = null;
	/**
	 * Start and length in ms of the running backup, used to turn stream times into a percentage.
	 */
	private Calendar backupStart = Calendar.getInstance();
	private long backupDuration = 0;

	/**
	 * Receives the connection thread's messages on the UI thread. Any message first dismisses the
	 * connecting dialog, so the dialog lasts only until the stream's first reply. Stream data is
	 * dropped once the connection has died, so stale messages do not touch a new session's views.
	 */
	@SuppressLint("HandlerLeak")
	Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			switch (msg.what) {
			case 0: // video header
				if (msg.obj != null && connection != null
						&& connection.isAlive()) {
					showDisplayInfo((DisplayInfo) msg.obj);
				}
				break;
			case 1: // audio data
				if (msg.obj != null) {
					if (connection != null && connection.isAlive()) {
						if (audioPlayer != null) {
							byte[] data = (byte[]) msg.obj;
							// Empty chunks, and all audio while the audio preference is off, are
							// thrown away.
							if (data.length > 0 && audioEnabled) {
								audioPlayer.setAudioData(audioChannel, data,
										selectedChannel);
							}
						}
					} else {
						return;
					}
				}
				break;
			case 4: // stream time
				if (msg.obj != null) {
					if (connection != null && connection.isAlive()) {
						// While playback is stopped no time is shown and the clock is reset to the
						// epoch, so the first forward time after play resumes is accepted.
						if (isPlayback && playState == PlayState.kStop) {
							displayTime.clear();
							return;
						}
						if (isBackup) {
							Calendar time = (Calendar) msg.obj;
							// Progress is the elapsed share of the backup in percent, with the
							// zone's raw offset removed from the stream time before comparing it
							// with backupStart. A 600000 ms backup with 150000 ms elapsed gives
							// 25.
							int progress = (int) (((time.getTimeInMillis() - time
									.getTimeZone().getRawOffset()) - backupStart
									.getTimeInMillis()) * 100 / backupDuration);

							((ProgressBar) findViewById(R.id.BackupProgress))
									.setProgress(progress);
							// Anything above 99 counts as done: the completed toast shows and the
							// screen returns to live.
							if (progress > 99) {
								toast.setText(R.string.str_backup_completed);
								toast.show();
								endBackup();
							}
						}
						updateTime((Calendar) msg.obj);
					} else {
						return;
					}
				}
				break;
			case 5: // play state
				// The state is found by value; an unknown value leaves playState unchanged.
				for (PlayState item : PlayState.values()) {
					if (item.getValue() == msg.arg1) {
						updatePlayState(item);
						break;
					}
				}
				break;
			case 8: // backup completed
				toast.setText(R.string.str_backup_completed);
				toast.show();
				endBackup();
				break;
			case 2: // connection stopped
				// Error 8 is recoverable. During a backup it shows the backup-error toast, ends
				// the backup and returns before the generic toast. Otherwise it restarts live and
				// then shows the no-data toast. Any other code closes the activity and shows its
				// error.
				if (msg.arg1 == 8) {
					if (isBackup) {
						toast.setText(R.string.str_backup_error);
						toast.show();
						endBackup();
						return;
					}
					startLive(Prefs.getStreamType(DisplayActivity.this));

				} else {
					exitActivity();
				}
				showErrorMessage(msg.arg1);
				break;
			case 3: // channel count
				// The channel count is ignored in PTZ mode so the single PTZ view is not replaced
				// by a grid.
				if (isPtzVisible()) {
					return;
				}
				maxChannels = msg.arg1;
				// With no focus channel the grid fits the DVR: 2x2 for 4 channels, 3x3 for 8, 4x4
				// otherwise. With a focus channel the single view opens on it, and the grid size
				// is saved so a double tap opens the full layout.
				if (focusChannel == -1) {
					switch (maxChannels) {
					case 4:
						setLayout(2, 2, 0);
						break;
					case 8:
						setLayout(3, 3, 0);
						break;
					default:
						setLayout(4, 4, 0);
					}
				} else {
					switch (maxChannels) {
					case 4:
						savedCols = savedRows = 2;
						break;
					case 8:
						savedCols = savedRows = 3;
						break;
					default:
						savedCols = savedRows = 4;
					}

					setLayout(1, 1, focusChannel);
				}
				// A model PlayAudio knows is used as it is. Otherwise the value follows the
				// channel count, and a count other than 4, 8 or 16 keeps the previous value.
				if (PlayAudio.isValidModel(connection.getModel())) {
					audioChannel = connection.getModel();
				} else {
					switch (maxChannels) {
					case 4:
						audioChannel = 6;
						break;
					case 8:
						audioChannel = 5;
						break;
					case 16:
						audioChannel = 4;
						break;
					}
				}

				break;
			case 9: // live status
				if (msg.obj != null) {
					liveStatus = (CgiResponse.LiveStatus) msg.obj;
					updateWatchStatus(liveStatus);
				}
				break;
			case 10: // sensor info
				if (msg.obj != null) {
					CgiResponse.SSInfo ssInfo = (CgiResponse.SSInfo) msg.obj;
					showSensorDialog(ssInfo.getSensorEnableMask());
				}
				break;
			case 6: // dvr info
				if (msg.obj != null) {
					dvrDetail=(CgiResponse.DvrInfo) msg.obj;
				}
				break;
			default:
				Log.i("DisplayActivity", "undefined message");
				break;
			}
		}

	};

	/**
	 * Handles the top-bar and live-menu buttons. Disconnect depends on the mode: it leaves PTZ
	 * mode if the arrows show, returns to live from playback or backup, and exits otherwise. PTZ
	 * mode opens only in the single view, because PTZ commands target firstChannel.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (currentDialog != null) {
				currentDialog = null;
			}
			if (relayDialog != null) {
				relayDialog = null;
			}
			switch (v.getId()) {
			case R.id.btn_disconnect_land:
			case R.id.btn_disconnect_port:
				if (isPtzVisible()) {
					hidePtzButtons();
					setMenuMode(1);
				} else {
					if (isPlayback || isBackup) {
						restartLive();
					} else {
						exitActivity();
					}
				}
				break;
			case R.id.btn_str_ptz:
			case R.id.btn_ptz:
				if (cols == 1 && rows == 1) {
					showPtzButtons();
					setMenuMode(3);
				} else {
					toast.setText(R.string.str_err_ptzmode);
					toast.show();
				}
				break;

			case R.id.btn_capture_land:
			case R.id.btn_capture_port:
				// Capture goes through the base class permission check with request code 5.
				checkPermissionAndRun(5);
				break;

			case R.id.btn_top_search_land:
			case R.id.btn_top_search_port:
			case R.id.btn_str_search:
			case R.id.btn_search:
				if (searchDialog != null) {
					searchDialog = null;
				}
				// The search dialog opens full screen at searchTime; onConfigurationChanged
				// rebuilds it at its current date on rotation.
				searchDialog = new CalendarSearchDialog(
						DisplayActivity.this, dvrInfo, searchTime);
				WindowManager.LayoutParams lp = searchDialog.getWindow().getAttributes();

				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				searchDialog.getWindow().setAttributes(lp);
				searchDialog.show();
				break;
			case R.id.btn_relay_control:
				// Relay and settings dialogs get entries built from the stored DVR info and the
				// details from message 6, which may still be null.
				relayDialog = new RelayControlDialog(DisplayActivity.this,
						dvrInfo, D3ProtoBufUtil.buildEntries(DisplayActivity.this, dvrInfo,dvrDetail,false));
				relayDialog.show();
				break;
			case R.id.btn_str_settings:
			case R.id.btn_settings:
				currentDialog = new SettingsDialog(DisplayActivity.this, D3ProtoBufUtil.buildEntries(DisplayActivity.this, dvrInfo,dvrDetail,true));
				currentDialog.show();
				break;
			case R.id.btn_str_display:
			case R.id.btn_display:
				currentDialog = new DisplayDialog(DisplayActivity.this);
				currentDialog.show();
				break;
			}
		}
	};


	/**
	 * Each playback button sends one command; the shown state changes only when the stream reports
	 * it in message 5. Pause swaps the option icons to frame steps, and forward or reverse play
	 * restores the speed icons.
	 */
	View.OnClickListener playbackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_rplayback:
				sendPlaybackCmd(CgiRequest.PbControl.Cmd.CMD_REVERSE);
				resetPauseIcons();
				break;
			case R.id.btn_pause:
				sendPlaybackCmd(CgiRequest.PbControl.Cmd.CMD_PAUSE);
				((ImageView) findViewById(R.id.btn_pause_opt1))
						.setImageResource(R.drawable.icon_pframe);
				((ImageView) findViewById(R.id.btn_pause_opt2))
						.setImageResource(R.drawable.icon_nframe);
				break;
			// The same button steps back a frame while paused or stepping and slows playback
			// otherwise; the next button mirrors it forward.
			case R.id.btn_pause_opt1:
				if (isStepState()) {
					sendPlaybackCmd(CgiRequest.PbControl.Cmd.CMD_STEP_REVERSE);
				} else {
					sendPlaybackCmd(CgiRequest.PbControl.Cmd.CMD_SLOWER);
				}
				break;
			case R.id.btn_pause_opt2:
				if (isStepState()) {
					sendPlaybackCmd(CgiRequest.PbControl.Cmd.CMD_STEP_FORWARD);
				} else {
					sendPlaybackCmd(CgiRequest.PbControl.Cmd.CMD_FASTER);
				}
				break;
			case R.id.btn_playback:
				sendPlaybackCmd(CgiRequest.PbControl.Cmd.CMD_FORWARD);
				resetPauseIcons();
				break;
			case R.id.btn_pbdisplay:
				if (currentDialog != null) {
					currentDialog = null;
				}
				currentDialog = new DisplayDialog(DisplayActivity.this);
				currentDialog.show();
				break;
			}
		}

	};


	/**
	 * Handles the preset, speed, zoom, focus and iris buttons of the PTZ menu.
	 */
	View.OnClickListener presetListener = new PresetClickListener(this);

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		// Double tap toggles between the grid and one channel. The tapped channel is found by
		// hit-testing the GL rectangles and falls back to channel 0 when no rectangle holds the
		// point; the grid is saved for the way back. It does nothing in PTZ mode.
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			if (isPtzVisible()) {
				return false;
			}
			int channel = 0;
			for (channel = 0; channel < 16; channel++) {
				Rect rt = glView.getDisplayRect(channel);
				if (rt.contains((int) event.getX(), (int) event.getY())) {
					break;
				}
			}
			if (channel >= 16) {
				channel = 0;
			}
			if (cols == 1 && rows == 1) {
				setLayout(savedCols, savedRows, savedFirstChannel);
			} else {
				savedCols = cols;
				savedRows = rows;
				savedFirstChannel = firstChannel;
				selectedChannel = channel;
				setLayout(1, 1, channel);
			}
			return false;
		}

		// Only a mostly horizontal swipe longer than 100 px and faster than 100 px/s changes the
		// page: right goes back, left goes forward. dx 250, dy 40, vx 800 pages back.
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			float fx = e2.getX() - e1.getX();
			float fy = e2.getY() - e1.getY();
			if ((Math.abs(fx) > Math.abs(fy)) && (Math.abs(fx) > 100)
					&& (Math.abs(velocityX) > 100)) {
				if (fx > 0) {
					previousPage();
				} else {
					nextPage();
				}
				return true;
			}
			return false;
		}

		// The confirmed tap is used so that a double tap does not also toggle the menu.
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			toggleMenu();
			return false;
		}
	};

	View.OnTouchListener ptzTouchListener = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Maps the touched arrow to a direction; any other view is left to its own handling.
			CgiRequest.Ptzf.Cmd cmd = null;
			switch (v.getId()) {
			case R.id.ptzleft:
				cmd = CgiRequest.Ptzf.Cmd.CMD_LEFT;
				break;

			case R.id.ptzright:
				cmd = CgiRequest.Ptzf.Cmd.CMD_RIGHT;
				break;

			case R.id.ptzup:
				cmd = CgiRequest.Ptzf.Cmd.CMD_UP;
				break;

			case R.id.ptzdown:
				cmd = CgiRequest.Ptzf.Cmd.CMD_DOWN;
				break;

			default:
				return false;
			}
			// A press starts the repeat, and a release or a cancelled gesture stops it. Returning
			// false keeps the button's own press handling.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				startPtzRepeat(cmd);
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				stopPtz();
			}
			return false;
		}

	};

	/**
	 * Code 255 stops the microphone; other codes are ignored.
	 */
	Handler micHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 255:
				stopMic();
				break;
			}
		}
	};

	/**
	 * Acts only on press and consumes the whole gesture, so one touch toggles the mic once.
	 */
	View.OnTouchListener micTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				onMicTouch();
			}
			return true;
		}
	};

	View.OnClickListener backupClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showBackupDialog();
		}
	};

	/**
	 * Targets firstChannel, which is the shown channel because PTZ mode opens only in the single
	 * view. Speed comes from the preferences on each call. Without a live connection the command
	 * is dropped. The repeat timer calls this every 500 ms, and each call starts a new request
	 * thread.
	 */
	void sendPtzCmd(CgiRequest.Ptzf.Cmd cmd, int presetNo) {
		if (connection == null) {
			return;
		}
		if (!connection.isAlive()) {
			return;
		}
		CgiRequest.User.Builder user = CgiRequest.User.newBuilder();
		user.setName(dvrInfo.getId());
		user.setPassword(dvrInfo.getPassword());

		CgiRequest.Ptzf.Builder ptzf = CgiRequest.Ptzf.newBuilder();
		ptzf.setChannel(firstChannel);
		ptzf.setSpeed(Prefs.getPtzSpeed(this).getNumber());
		ptzf.setCmd(cmd);
		// Only the preset commands carry the preset number.
		switch (cmd.getNumber()) {
		case CgiRequest.Ptzf.Cmd.CMD_PRESET_SET_VALUE:
		case CgiRequest.Ptzf.Cmd.CMD_PRESET_GO_VALUE:
			ptzf.setPreset(presetNo);
			break;

		default:
			break;
		}
		String query = CommonRequestUtil.buildQuery(dvrInfo, CgiRequest.Mode.MODE_PTZF,
				user.build(), ptzf.build());
		connect(query);
	}

	/**
	 * Main layout step: stores the new grid, works out the drawing area from the screen size, lays
	 * out the grid and gives the connection the cell size. If the grid or first channel changed,
	 * it asks the DVR to stream just the visible channels, with matching audio and stream choice.
	 * A change needs a non-null connection, since its mode and client id go into the request.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	public void setLayout(int newCols, int newRows, int newFirstChannel) {
		boolean needChange = false;
		if (cols != newCols || rows != newRows
				|| firstChannel != newFirstChannel) {
			needChange = true;
		}

		cols = newCols;
		rows = newRows;
		firstChannel = newFirstChannel;

		int vlineHeights=0;

		Display display = getWindow().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth  = size.x;
		int screenHeight = size.y;
		int height;

		// Landscape uses the whole height minus one pixel per gap between rows.
		if (screenWidth > screenHeight) {
			// landscape
			height = screenHeight - 1 * (rows - 1);
			vlineHeights=0;
		} else {
			// portrait
			vlineHeights=dpToPx25()*2;
			int topHeight = findViewById(R.id.topLayout_port).getHeight();
			int menuHeight = findViewById(R.id.menuLayout).getHeight();
			// Portrait takes away the top bar, the menu, three 25 dp strips and the row gaps. With
			// height 2200, top 150, menu 550, strip 69 and 4 rows: 2200 - (150 + 550 + 207 + 3) =
			// 1290.
			height = screenHeight - (topHeight + menuHeight + dpToPx25() * 3
					+ 1 * (rows - 1));
		}
		int width = screenWidth - 1 * (cols - 1);

		LinearLayout.LayoutParams dlp2=(LinearLayout.LayoutParams)findViewById(R.id.text_time).getLayoutParams();
		// The time text, speed text and wait spinner get two strips of height in portrait and
		// collapse to zero in landscape.
		dlp2.height=vlineHeights;
		findViewById(R.id.text_time).setLayoutParams(dlp2);

		LinearLayout.LayoutParams dlp3=(LinearLayout.LayoutParams)findViewById(R.id.text_pb_speed).getLayoutParams();
		dlp3.height=vlineHeights;
		findViewById(R.id.text_pb_speed).setLayoutParams(dlp3);

		LinearLayout.LayoutParams dlp4=(LinearLayout.LayoutParams)findViewById(R.id.pb_speed_wait).getLayoutParams();
		dlp4.height=vlineHeights;
		findViewById(R.id.pb_speed_wait).setLayoutParams(dlp4);

		// 4:3 applies only in portrait, where the height follows the width: 1077 gives 1077 / 4 *
		// 3 = 807.
		if ((aspectRatio == ProtoBufSettings.AspectRatio.ASPECT_RATIO_4_3) && (screenWidth < screenHeight)) {
			height = width / 4 * 3;
		}

		int elemWidth = width / cols;
		int elemHeight = height / rows;

		layoutGrid(width, height);

		if (connection != null) {
			connection.setDisplaySize(elemWidth, elemHeight);
		}

		int channelMask = 0;
		// Mask of the visible channels; 2x2 from channel 4 sets bits 4-7, which is 0xF0.
		for (int i = 0; i < 16; i++) {
			if (newFirstChannel <= i
					&& i < newFirstChannel + newCols * newRows) {
				channelMask |= (1 << i);
			}

		}
		if (needChange) {
			CgiRequest.User.Builder user = CgiRequest.User.newBuilder();
			user.setName(dvrInfo.getId());
			user.setPassword(dvrInfo.getPassword());
			CgiRequest.StreamChannel.Builder streamChannel = CgiRequest.StreamChannel.newBuilder();
			streamChannel.setMode(connection.getConnectedMode());
			streamChannel.setStreamId(connection.getClientId());
			streamChannel.setVchmask(channelMask);
			// With the audio toggle (menu2) on, a single view hears its channel and a grid hears
			// channel 0 (mask 1). With it off, no audio is requested and the menu shows audio as
			// off. The player buffer is cleared in every case so old audio is not played.
			if (cols == 1
					&& rows == 1
					&& ((ToggleButton) ((menuView) findViewById(R.id.menuView))
							.findViewById(R.id.menu2)).isChecked()) {
				streamChannel.setAchmask(channelMask);
				if (audioPlayer != null) {
					audioPlayer.clear();
				}
			} else if (!((ToggleButton) ((menuView) findViewById(R.id.menuView))
					.findViewById(R.id.menu2)).isChecked()) {
				streamChannel.setAchmask(0);
				if (audioPlayer != null) {
					audioPlayer.clear();
				}
				((menuView)findViewById(R.id.menuView)).setAudioStatus(false);
			}
			else{
				selectedChannel = 0;
				streamChannel.setAchmask(1);
				if (audioPlayer != null) {
					audioPlayer.clear();
				}
			}

			ProtoBufSettings.StreamType streamType = Prefs.getStreamType(this);
			// The stream is chosen automatically only in live mode: main for a single view, sub
			// for a grid.
			if (!isPlayback) {
				if (!isBackup) {
					if (streamType == ProtoBufSettings.StreamType.STREAM_AUTO) {
						if (cols == 1 && rows == 1) {
							streamChannel
									.setAutoStream(CgiRequest.AutoStream.AUTO_STREAM_MAIN);
						} else {
							streamChannel
									.setAutoStream(CgiRequest.AutoStream.AUTO_STREAM_SUB);
						}
					}
				}
			}

			// The network buffer is 32 KB only for live H264 in the single view, and 128 KB for
			// playback, backup, other stream types and any grid.
			if (cols == 1 && rows == 1) {
				if (isPlayback || isBackup
						|| streamType != ProtoBufSettings.StreamType.STREAM_H264) {
					connection.setNetworkBuffer(128 * 1024);
				} else {
					connection.setNetworkBuffer(32 * 1024);
				}

				selectedChannel = newFirstChannel;
			} else {
				connection.setNetworkBuffer(128 * 1024);
			}

			connect(CommonRequestUtil.buildQuery(dvrInfo,
					CgiRequest.Mode.MODE_CHANGE_STREAM_CHANNEL, user.build(),
					streamChannel.build()));
		}
	}

	/**
	 * The bitmap is saved under the DVR name when the GL view hands it over; the captured toast is
	 * shown after the capture is requested.
	 */
	@Override
	public void captureScreen() {
		final ImageSaver imageSaver = new ImageSaver();
		CaptureCallback callback = new CaptureCallback() {
			@Override
			public void onCaptured(Bitmap screenBitmap) {
				imageSaver.save(getApplicationContext(), dvrInfo.getName(), screenBitmap);
			}
		};
		glView.captureImage(callback);
		toast.setText(R.string.str_captured);
		toast.show();
	}

	/**
	 * Switches one relay on or off as a one-off command, sent only while the stream connection is
	 * alive.
	 */
	public void setRelay(int relay, boolean turnOn) {
		if (connection == null) {
			return;
		}
		if (!connection.isAlive()) {
			return;
		}
		CgiRequest.User.Builder user = CgiRequest.User.newBuilder();
		user.setName(dvrInfo.getId());
		user.setPassword(dvrInfo.getPassword());
		CgiRequest.RelayPort.Builder port = CgiRequest.RelayPort.newBuilder();
		port.setRelay(relay);
		port.setCmd(turnOn ? CgiRequest.RelayPort.Cmd.CMD_ON : CgiRequest.RelayPort.Cmd.CMD_OFF);
		String query = CommonRequestUtil.buildQuery(dvrInfo, CgiRequest.Mode.MODE_RELAY_PORT,
				user.build(), port.build());
		connect(query);
	}

	/**
	 * Starts the same 500 ms repeat as the arrows; stopPtz ends it.
	 */
	public void startPtz(CgiRequest.Ptzf.Cmd cmd) {
		startPtzRepeat(cmd);
	}

	/**
	 * Posted to the handler so it runs on the UI thread after the current event, since it touches
	 * views. The start time is wall-clock seconds: the UTC millis plus DST and zone offsets,
	 * divided by 1000, so 09:00 in a +09:00 zone becomes the epoch seconds of 09:00 UTC. Mask
	 * 0xffff plays all channels without audio and clears the focus; any other mask plays those
	 * channels with their audio.
	 */
	public void playAt(final Calendar calendar, final int channelMask) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				resetPlayer();
				searchTime = calendar;
				CgiRequest.User.Builder user = CgiRequest.User.newBuilder();
				user.setName(dvrInfo.getId());
				user.setPassword(dvrInfo.getPassword());

				CgiRequest.Playback.Builder playback = CgiRequest.Playback.newBuilder();
				long startTime = calendar.getTime().getTime()
						+ calendar.get(Calendar.DST_OFFSET)
						+ calendar.get(Calendar.ZONE_OFFSET);
				startTime /= 1000;
				playback.setStartTime((int) (startTime));
				if (channelMask == 0xffff) {
					focusChannel = -1;
					playback.setVchmask(0xffff);
					playback.setAchmask(0);
					((menuView)findViewById(R.id.menuView)).setAudioStatus(false);
					if (audioPlayer != null) {
						audioPlayer.clear();
					}
				} else {
					playback.setVchmask(channelMask);
					playback.setAchmask(channelMask);
					((menuView)findViewById(R.id.menuView)).setAudioStatus(true);
				}
				playback.setSkipMode(Prefs.getPbOption(DisplayActivity.this) == ProtoBufSettings.PbOption.PB_SKIP);

				String query = CommonRequestUtil.buildQuery(dvrInfo, CgiRequest.Mode.MODE_PLAYBACK,
						user.build(), playback.build());
				isPlayback = true;
				isBackup = false;
				setMenuMode(2);
				connect(query, CgiRequest.Mode.MODE_PLAYBACK);
			}
		};
		handler.post(r);
	}

	/**
	 * Records one channel between two times, encoded as wall-clock seconds as in playAt. The
	 * duration is kept in real milliseconds for the progress bar. Setting focusChannel makes
	 * message 3 open a single view of that channel.
	 */
	public void startBackup(Calendar start, Calendar end, int channel) {
		resetPlayer();

		CgiRequest.User.Builder user = CgiRequest.User.newBuilder();
		user.setName(dvrInfo.getId());
		user.setPassword(dvrInfo.getPassword());

		CgiRequest.Backup.Builder backup = CgiRequest.Backup.newBuilder();
		long startTime = start.getTime().getTime()
				+ start.get(Calendar.DST_OFFSET) + start.get(Calendar.ZONE_OFFSET);
		long endTime = end.getTime().getTime() + end.get(Calendar.DST_OFFSET)
				+ end.get(Calendar.ZONE_OFFSET);
		startTime /= 1000;
		endTime /= 1000;

		backup.setStartTime((int) startTime);
		backup.setEndTime((int) endTime);
		backup.setChmask(1 << channel);
		focusChannel = channel;
		isPlayback = false;
		isBackup = true;
		backupStart = start;
		backupDuration = end.getTimeInMillis() - start.getTimeInMillis();
		setMenuMode(4);

		((ProgressBar) findViewById(R.id.BackupProgress))
				.setMax(100);
		String query = CommonRequestUtil.buildQuery(dvrInfo, CgiRequest.Mode.MODE_BACKUP,
				user.build(), backup.build());
		connect(query, CgiRequest.Mode.MODE_BACKUP);
		((menuView) findViewById(R.id.menuView)).setBackupStatus(true);
	}

	/**
	 * Also reloads the audio, OSD and aspect preferences and lays out again only if the aspect
	 * changed. The relay names replace those in the list entry, and the whole list goes back as
	 * the activity result under "dvrList"; the store is not saved here.
	 */
	public void saveRelayNames(List<String> relays) {
		audioEnabled = Prefs.isAudioEnabled(this);
		showOsd = Prefs.isOsdEnabled(this);
		ProtoBufSettings.AspectRatio newAspectRatio = Prefs
				.getAspectRatio(this);
		if (aspectRatio != newAspectRatio) {
			aspectRatio = newAspectRatio;
			setLayout(cols, rows, firstChannel);
		}


		DvrStore dvrStore = new DvrStore(this);
		dvrStore.load();

		if (dvrIndex >= 0) {
			ProtoBufDVRInfo.DVRInfo.Builder newDvrInfo = dvrInfo.toBuilder();
			newDvrInfo.clearRelayName();
			newDvrInfo.addAllRelayName(relays);
			dvrInfo = newDvrInfo.build();
			dvrStore.dvrList.setDvrinfo(dvrIndex, newDvrInfo);

			Intent intent = new Intent();
			intent.putExtra("dvrList", dvrStore.dvrList.build().toByteArray());
			setResult(RESULT_OK, intent);
		}
	}

	/**
	 * The repeat is cancelled before the stop so that no later move follows the stop command.
	 */
	public void stopPtz() {
		if (ptzTimer != null) {
			ptzTimer.cancel();
			ptzTimer = null;
		}
		sendPtzCmd(CgiRequest.Ptzf.Cmd.CMD_STOP, 0);
	}

	/**
	 * Sends the current page's channel mask again with audio on or off; the video mask always
	 * stays the visible page.
	 */
	public void setAudio(boolean isOn) {
		int channelMask = 0;
		for (int i = 0; i < 16; i++) {
			if (firstChannel <= i && i < firstChannel + cols * rows) {
				channelMask |= (1 << i);
			}
		}
		CgiRequest.User.Builder user = CgiRequest.User.newBuilder();
		user.setName(dvrInfo.getId());
		user.setPassword(dvrInfo.getPassword());
		CgiRequest.StreamChannel.Builder streamChannel = CgiRequest.StreamChannel.newBuilder();
		streamChannel.setMode(connection.getConnectedMode());
		streamChannel.setStreamId(connection.getClientId());
		streamChannel.setVchmask(channelMask);
		if (isOn){
			// a single view hears the channel it shows, a grid channel 0
			int channel = (cols == 1 && rows == 1) ? firstChannel : 0;
			selectedChannel = channel;
			if (audioPlayer != null) {
				audioPlayer.clear();
			}
			streamChannel.setAchmask(1 << channel);
			((menuView) findViewById(R.id.menuView)).setAudioStatus(true);
		}
		else{
			if (audioPlayer != null) {
				audioPlayer.clear();
			}
			streamChannel.setAchmask(0);
			((menuView) findViewById(R.id.menuView)).setAudioStatus(false);
		}
		// Same stream choice as setLayout: automatic only in live mode, main for a single view and
		// sub for a grid.
		ProtoBufSettings.StreamType streamType = Prefs.getStreamType(this);
		if (!isPlayback) {
			if (!isBackup) {
				if (streamType == ProtoBufSettings.StreamType.STREAM_AUTO) {
					if (cols == 1 && rows == 1) {
						streamChannel
								.setAutoStream(CgiRequest.AutoStream.AUTO_STREAM_MAIN);
					} else {
						streamChannel
								.setAutoStream(CgiRequest.AutoStream.AUTO_STREAM_SUB);
					}
				}
			}
		}

		connect(CommonRequestUtil.buildQuery(dvrInfo,
				CgiRequest.Mode.MODE_CHANGE_STREAM_CHANNEL, user.build(),
				streamChannel.build()));
	}

	/**
	 * Writes the push setting and sensor mask into the DVR entry and saves the store when dvrIndex
	 * is known. It registers or unregisters with the push service using the updated info even when
	 * no entry was saved.
	 */
	public void setPushMsg(boolean enable, int sensorMask) {
		ProtoBufDVRInfo.DVRInfo.Builder updatedDvrInfo = dvrInfo.toBuilder();
		ProtoBufDVRInfo.PushMsg.Builder pushMsg = ProtoBufDVRInfo.PushMsg
				.newBuilder();
		pushMsg.setPushEnable(enable);
		pushMsg.setSensorMask(sensorMask);
		updatedDvrInfo.setPushmsg(pushMsg.build());

		DvrStore dvrStore = new DvrStore(this);
		dvrStore.load();
		if (dvrIndex >= 0) {
			dvrInfo = updatedDvrInfo.build();
			dvrStore.dvrList.setDvrinfo(dvrIndex, updatedDvrInfo);
			dvrStore.save();

		}
		if (enable) {
			GcmCommandSender.sendGcmCommand(this, updatedDvrInfo.build(),
					CgiRequest.GCMClient.Cmd.REGISTER);
		} else {
			GcmCommandSender.sendGcmCommand(this, updatedDvrInfo.build(),
					CgiRequest.GCMClient.Cmd.UNREGISTER);
		}
	}

	/**
	 * With push on, fetches the sensor info on a worker thread, waits for the fetch, parses the
	 * bytes and posts message 10 so the dialog opens on the UI thread. A failed fetch or parse
	 * still posts null, which mainHandler ignores. With push off the dialog opens at once with
	 * mask 0.
	 */
	public void fetchSensorInfo() {
		if (dvrInfo.getPushmsg().getPushEnable()) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					CgiRequest.User.Builder user = CgiRequest.User.newBuilder();
					user.setName(dvrInfo.getId());
					user.setPassword(dvrInfo.getPassword());
					CgiRequest.SSCommand.Builder ssc = CgiRequest.SSCommand.newBuilder();
					ssc.setCmd(CgiRequest.SSCommand.Cmd.GET_SS_INFO);
					String query = CommonRequestUtil.buildQuery(dvrInfo,
							CgiRequest.Mode.MODE_SS_COMMAND, user.build(), ssc.build());

					CgiFetchThread fetchThread = new CgiFetchThread(
							CommonRequestUtil.getCgiUrl(dvrInfo) + "?" + query);
					fetchThread.start();
					try {
						fetchThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					CgiResponse.SSInfo ssInfo = null;
					try {
						byte[] data = fetchThread.getData();
						if (data != null) {
							ssInfo = CgiResponse.SSInfo.parseFrom(data);
						}
					} catch (InvalidProtocolBufferException e) {
						e.printStackTrace();
					}
					Message msg = Message.obtain(mainHandler,
							10, 0, 0, ssInfo);
					mainHandler.sendMessage(msg);
					fetchThread.interrupt();
				}
			});
			t.start();
		} else {
			showSensorDialog(0);
		}
	}

	/**
	 * Rounds to the nearest pixel, unlike dpToPx25, which rounds up: 200 dp at density 2.75 gives
	 * 550.
	 */
	public int dpToPx(int in) {
		return Math.round(in * getApplicationContext().getResources().getDisplayMetrics().density);
	}

	/**
	 * Sends the door-open command once; isOn does not change the request.
	 */
	public void openDoor(boolean isOn) {
		CgiRequest.User.Builder user = CgiRequest.User.newBuilder();
		user.setName(dvrInfo.getId());
		user.setPassword(dvrInfo.getPassword());
		CgiRequest.SSCommand.Builder ssc = CgiRequest.SSCommand.newBuilder();
		ssc.setCmd(CgiRequest.SSCommand.Cmd.DOOR_OPEN);
		String query = CommonRequestUtil.buildQuery(dvrInfo, CgiRequest.Mode.MODE_SS_COMMAND,
				user.build(), ssc.build());
		connect(query);
	}

	/**
	 * Turning watch on while sensors are present asks for confirmation first; turning it off, or
	 * having no sensors, sends at once. liveStatus must already have come in through message 9.
	 */
	public void confirmWatch(final boolean watch) {
		if (liveStatus.getSensorChmask() != 0 && watch) {
		new AlertDialog.Builder(DisplayActivity.this).setTitle(R.string.str_watch_message).setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				sendWatch(watch);
			}
		}).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
		} else {
			sendWatch(watch);
		}
	}

	/**
	 * Opens the microphone link and marks it on; micHandler stops it when code 255 arrives.
	 */
	@Override
	public void startMic() {
		mic = new Mic(dvrInfo);
		mic.connect(micHandler);
		setMicUi(true);
	}

	/**
	 * Ignored while a backup is running; cancelling the dialog resets the menu's backup status.
	 */
	public void showBackupDialog() {
		if (isBackup) {
			return;
		}
		currentDialog = new BackupDialog(DisplayActivity.this, maxChannels);
		currentDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						((menuView) findViewById(R.id.menuView))
								.setBackupStatus(false);
					}
				});
		currentDialog.show();
	}

	/**
	 * GL resources are cleared on a separate thread while the bitmap and id arrays are released
	 * here.
	 */
	@Override
	protected void onDestroy() {
		Thread destroyThread = new Thread(new Runnable() {
			@Override
			public void run() {
				glView.clear();
			}
		});
		destroyThread.start();

		renderer = null;

		videoLossBitmap.recycle();
		videoLossBitmap = null;
		imageViewIds = null;
		displayTime = null;
		textViewIds = null;
		System.gc();
		super.onDestroy();
	}

	/**
	 * Starts a live stream: H264 and auto use the sub stream, every other type the main stream.
	 * Without a focus channel all 16 channels stream with audio off. With one, only that channel
	 * streams, with its audio if the toggle is on. The grid is laid out later, when message 3
	 * reports the channel count.
	 */
	@SuppressLint("DefaultLocale")
	public void startLive(ProtoBufSettings.StreamType streamType) {
		resetPlayer();
		CgiRequest.User.Builder user = CgiRequest.User.newBuilder();
		user.setName(dvrInfo.getId());
		user.setPassword(dvrInfo.getPassword());
		CgiRequest.Live.Builder live = CgiRequest.Live.newBuilder();
		if (streamType == ProtoBufSettings.StreamType.STREAM_H264
				|| streamType == ProtoBufSettings.StreamType.STREAM_AUTO) {
			live.setStream(CgiRequest.Stream.STREAM_SUB);
		} else {
			live.setStream(CgiRequest.Stream.STREAM_MAIN);
		}


		int vchmask;
		if (focusChannel < 0) {
			live.setAchmask(0);
			((menuView) findViewById(R.id.menuView))
			.setAudioStatus(false);
			if (audioPlayer != null) {
				audioPlayer.clear();
			}
			vchmask = 0xffff;
		} else {
			if (((ToggleButton) ((menuView) findViewById(R.id.menuView))
					.findViewById(R.id.menu2)).isChecked()) {
				live.setAchmask(1 << focusChannel);
				((menuView) findViewById(R.id.menuView))
				.setAudioStatus(true);
			}
			vchmask = 1 << focusChannel;
		}
		live.setVchmask(vchmask);
		live.setHeaderOnlyMask(0);
		isPlayback = false;
		isBackup = false;
		setMenuMode(1);
		connect(CommonRequestUtil.buildQuery(dvrInfo, CgiRequest.Mode.MODE_LIVE, user.build(),
				live.build()), CgiRequest.Mode.MODE_LIVE);
	}

	/**
	 * Clearing the focus makes live return to the full grid.
	 */
	public void endBackup() {
		focusChannel = -1;
		restartLive();
	}

	/**
	 * The portrait button's red text means the mic is on; otherwise starting goes through the base
	 * class microphone permission check.
	 */
	public void onMicTouch() {
		int textColor = ((Button) findViewById(R.id.btn_mic_port))
				.getCurrentTextColor();
		if (textColor == Color.RED) {
			stopMic();
		} else {
			checkMicPermission();
		}
	}

	public void stopMic() {
		if (mic != null) {
			mic.disconnect();
			mic = null;
		}
		setMicUi(false);
	}

	/**
	 * Acts only during a backup, while the connection is still set.
	 */
	public void stopBackupStatus() {
		if (isBackup) {
			((menuView) findViewById(R.id.menuView)).setBackupStatus(false);
			connection.backupStop();
		}
	}

	@Override
	public void onBackPressed() {
		exitActivity();
	}

	/**
	 * Restyles for the new orientation and lays the same page out again for the new screen size.
	 * firstChannel is unchanged, so no new stream request is sent. A search dialog that is showing
	 * is reopened at its current date.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateControlVisibility();

		setLayout(cols, rows, firstChannel);

		if (searchDialog != null) {
			if (searchDialog.isShowing()) {
				Calendar cs = null;
				if (searchDialog != null) {
					cs = searchDialog.getCurrentCalendar();
					searchDialog.cancel();
					searchDialog = null;
				}
				searchDialog = new CalendarSearchDialog(DisplayActivity.this,
						dvrInfo, cs);
				WindowManager.LayoutParams lp = searchDialog.getWindow().getAttributes();
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				searchDialog.getWindow().setAttributes(lp);
				searchDialog.show();
			}
		}
	}

	/**
	 * Sets up the GL view, listeners and preferences. It then opens the DVR passed as bytes in
	 * "dvrInfo", either live or, with "pbTime", playback of all channels; without those bytes it
	 * looks the DVR up from event extras. The grid starts as 4x4 until the channel count arrives.
	 */
	@SuppressLint({ "NewApi", "ShowToast" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.display);

		// The search dialog defaults to five minutes ago.
		searchTime = Calendar.getInstance();
		searchTime.add(Calendar.MINUTE, -5);
		cols = 4;
		rows = 4;


		findViewById(R.id.surfaceView).setVisibility(View.VISIBLE);

		glView = findViewById(R.id.surfaceView);
		renderer = new GLRenderer();
		glView.setEGLContextClientVersion(2);
		glView.setRenderer(renderer);
		glView.setupRenderer(renderer);
		// Frames are drawn only on requestRender, which showDisplayInfo calls for each header.
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		setupTouch(glView);

		videoLossBitmap = BitmapFactory.decodeResource(
				getApplicationContext().getResources(),
				R.drawable.videoloss);

		imageViewIds = new int[16];
		gestureDetector = new GestureDetector(this, gestureListener);
		textViewIds = new int[16];

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		findViewById(R.id.btn_disconnect_land).setOnClickListener(clickListener);
		findViewById(R.id.btn_disconnect_port).setOnClickListener(clickListener);

		findViewById(R.id.btn_capture_land).setOnClickListener(clickListener);
		findViewById(R.id.btn_capture_port).setOnClickListener(clickListener);

		// Each package variant wires its own set of live-menu button ids.
		if (isSviewApp()) {
			findViewById(R.id.btn_str_display).setOnClickListener(clickListener);
			findViewById(R.id.btn_str_ptz).setOnClickListener(clickListener);
			findViewById(R.id.btn_str_search).setOnClickListener(clickListener);
			findViewById(R.id.btn_str_settings).setOnClickListener(clickListener);
		} else {
			findViewById(R.id.btn_display).setOnClickListener(clickListener);
			findViewById(R.id.btn_ptz).setOnClickListener(clickListener);
			findViewById(R.id.btn_search).setOnClickListener(clickListener);
			findViewById(R.id.btn_relay_control).setOnClickListener(clickListener);
			findViewById(R.id.btn_settings).setOnClickListener(clickListener);
		}

		findViewById(R.id.btn_top_search_land).setOnClickListener(clickListener);
		findViewById(R.id.btn_top_search_port).setOnClickListener(clickListener);
		findViewById(R.id.btn_pbdisplay).setOnClickListener(playbackClickListener);
		findViewById(R.id.btn_rplayback).setOnClickListener(playbackClickListener);
		findViewById(R.id.btn_playback).setOnClickListener(playbackClickListener);
		findViewById(R.id.btn_pause).setOnClickListener(playbackClickListener);
		findViewById(R.id.btn_pause_opt1).setOnClickListener(playbackClickListener);
		findViewById(R.id.btn_pause_opt2).setOnClickListener(playbackClickListener);

		findViewById(R.id.ptzleft).setOnTouchListener(ptzTouchListener);
		findViewById(R.id.ptzright).setOnTouchListener(ptzTouchListener);
		findViewById(R.id.ptzup).setOnTouchListener(ptzTouchListener);
		findViewById(R.id.ptzdown).setOnTouchListener(ptzTouchListener);
		findViewById(R.id.btn_preset).setOnClickListener(presetListener);
		findViewById(R.id.btn_speed).setOnClickListener(presetListener);
		findViewById(R.id.btn_zoom).setOnClickListener(presetListener);
		findViewById(R.id.btn_focus).setOnClickListener(presetListener);
		findViewById(R.id.btn_iris).setOnClickListener(presetListener);
		findViewById(R.id.btn_mic_port).setOnTouchListener(micTouchListener);
		findViewById(R.id.btn_mic_land).setOnTouchListener(micTouchListener);
		findViewById(R.id.btn_backup_port).setOnClickListener(backupClickListener);
		findViewById(R.id.btn_backup_land).setOnClickListener(backupClickListener);

		Intent intent = getIntent();
		try {
			if (intent.getByteArrayExtra("dvrInfo") != null) {
				dvrInfo = ProtoBufDVRInfo.DVRInfo.parseFrom(intent.getByteArrayExtra("dvrInfo"));
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		dvrIndex = intent.getIntExtra("selectedItemIndex", -1);
		pbTime = (Calendar) intent.getSerializableExtra("pbTime");
		Bundle extras = intent.getExtras();
		displayTime = Calendar.getInstance();

		audioEnabled = Prefs.isAudioEnabled(this);
		showOsd = Prefs.isOsdEnabled(this);
		aspectRatio = Prefs.getAspectRatio(this);
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		updateControlVisibility();
		hidePtzButtons();
		if (dvrInfo == null) {
			initFromExtras(extras);
		} else {
			focusChannel = -1;
			if (pbTime == null) {
				startLive(Prefs.getStreamType(this));
			} else {
				playAt(pbTime, 0xffff);
			}
		}
		updateTitle();

	}

	/**
	 * The menu key toggles the landscape menu and still passes the key on.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			toggleMenu();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A new event intent reuses this activity and starts playback for that event.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		initFromExtras(intent.getExtras());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Resumes GL rendering; exitActivity pauses it.
		super.onResume();
		glView.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
