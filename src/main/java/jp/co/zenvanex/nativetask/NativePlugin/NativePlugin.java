/*
 * Static helpers for Unity that act on the device through UnityPlayer.currentActivity: runtime
 * permissions, toasts, clipboard, system bar visibility, audio focus, battery, rotation setting,
 * Wi-Fi signal, network interface hardware addresses, airplane mode and connection type. Calls
 * that touch the UI are posted to the main thread, and the rest run on the caller's thread.
 * RequestAudioFocus and AbandonAudioFocus share one static flag. The hardware-address helpers
 * share one static StringBuilder that each resets before use.
 */
package jp.co.zenvanex.nativetask.NativePlugin;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class NativePlugin {

	/**
	 * Shared by getMacString and GetMacAddress, and each clears it with setLength(0) before
	 * appending, so no text from an earlier call remains.
	 */
	private static StringBuilder	mStringBuilder		= new StringBuilder();
	/**
	 * Requests only permissions that are not granted and for which no rationale is due; those
	 * needing a rationale are skipped and left to the caller. For example, with A granted, B
	 * denied with a rationale due and C denied, only C is requested.
	 */
	public static void CheckAndRequestPermissions(String... permission) {
		Activity activity = UnityPlayer.currentActivity;
		List<String> permissionList = new ArrayList<String>();
		for(String perm : permission) {
			if(activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
				if(!(activity.shouldShowRequestPermissionRationale(perm))) {
					permissionList.add(perm);
				}
			}
		}
		// No dialog is requested when the filtered list is empty.
		if(permissionList.size() > 0) {
			activity.requestPermissions(permissionList.toArray(new String[0]), 0);
		}
	}

	/**
	 * True only if every permission is granted; no arguments gives true.
	 */
	public static boolean CheckSelfPermissions(String... permission) {
		Context context = UnityPlayer.currentActivity;
		for(String perm : permission) {
			if(context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Requests every permission as given, without filtering, with the same request code 0 that
	 * CheckAndRequestPermissions uses.
	 */
	public static void RequestPermissions(String... permission) {
		UnityPlayer.currentActivity.requestPermissions(permission, 0);
	}

	/**
	 * Granted permissions are ignored; true as soon as one ungranted permission needs a rationale,
	 * and false for no arguments.
	 */
	public static boolean ShouldShowRequestPermissionRationale(String... permission) {
		Activity activity = UnityPlayer.currentActivity;
		for(String perm : permission) {
			if(activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
				if(activity.shouldShowRequestPermissionRationale(perm)) {
					return true;
				}
			}
		}
		return false;
	}

	public static void ShowToast(final String text) {
		// Posting to the main looper lets this be called from any thread; the toast appears at the
		// top of the screen.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(UnityPlayer.currentActivity, text, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 0);
					toast.show();
				}
			}
		);
	}

	public static void SetStringToClipboard(final String copyText) {
		final Activity activity = UnityPlayer.currentActivity;
		// The clipboard is set on the UI thread, with the clip labelled "simple text".
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("simple text", copyText);
				clipboard.setPrimaryClip(clip);
			}
		});
	}

	/**
	 * ナビゲーションバーごと非表示
	 */
	public static void DisableStatusBar() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Sets only the hide-navigation and fullscreen flags, which replaces any flags set
				// earlier, including the sticky immersive flag from EnableStatusBar; any
				// visibility-change listener is then removed.
				UnityPlayer.currentActivity.getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN);
				UnityPlayer.currentActivity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
			}
		});
	}

	/**
	 * ナビゲーションバーのみ非表示
	 */
	public static void SetOnlyStatusBarMode(boolean flag) {
		// The flag is not read, so this always behaves exactly like EnableStatusBar.
		EnableStatusBar();
	}

	/**
	 * ステータスバーを表示し、ナビゲーションバーは非表示
	 */
	public static void EnableStatusBar() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Without the fullscreen flag the status bar stays visible while the navigation
				// bar is hidden; these flags replace whatever DisableStatusBar set.
				UnityPlayer.currentActivity.getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		});
	}

	/**
	 * Remembers that focus was requested so repeat RequestAudioFocus calls do nothing; it is set
	 * whatever requestAudioFocus returns.
	 */
	private static boolean st_bAudioFocus = false;
	private static final AudioManager.OnAudioFocusChangeListener st_audioFocusListener =
		new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int i) {

			}
		};
	public static void RequestAudioFocus() {
		if(false == st_bAudioFocus) {
			AudioManager audioManager = (AudioManager)UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
			// The one listener, which ignores focus changes, requests focus and later abandons it.
			audioManager.requestAudioFocus(
				st_audioFocusListener
				, AudioManager.STREAM_MUSIC
				, AudioManager.AUDIOFOCUS_GAIN);
			st_bAudioFocus = true;
		}
	}

	public static void AbandonAudioFocus() {
		if(st_bAudioFocus) {
			AudioManager audioManager = (AudioManager)UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
			audioManager.abandonAudioFocus(st_audioFocusListener);
		}
		// Cleared even when focus was not held, so the next RequestAudioFocus always sends a
		// request.
		st_bAudioFocus = false;
	}

	// 電池残量を返す。
	public static int GetBatteryLevel() {
		IntentFilter intent		= new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for the sticky battery broadcast returns its last intent
		// without keeping a receiver.
		Intent		 batteryStatus	= UnityPlayer.currentActivity.registerReceiver(null, intent);

		// The raw level is returned without dividing by EXTRA_SCALE, and -1 when the extra is
		// absent.
		return batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	}

	// 電池ステータスを返す。
	//
	// @return 1, UnkNown.
	// @return 2, Charging.
	// @return 3, Discharging.
	// @return 4, ProbabLyNOtCharging.
	// @return 5, Full.
	public static int GetBatteryStatus() {
		IntentFilter intent		= new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent		 batteryStatus	= UnityPlayer.currentActivity.registerReceiver(null, intent);

		// The raw status constant is returned, or -1 when the extra is absent.
		return batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
	}

	// 自動回転拒否設定か調べる
	public static int GetAccelerometerRotation() {
		Context context = UnityPlayer.currentActivity;
		int accelerometerRotation = 0;
		try{
			// Any exception leaves 0, which the caller cannot tell apart from rotation being
			// locked.
			accelerometerRotation = Settings.System.getInt(context.getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION);
		}catch(Exception e){
		}

		//0 : 回転に応じた処理をやってほしくない
		//!0: 回転に応じた処理をやってかまわない
		return accelerometerRotation;
	}

	// 5段階表示でアンテナレベル
	// level値は0(悪い)～4（良い）で検出できます。
	public static int GetWifiAntenaLevel(){
		Context context = UnityPlayer.currentActivity;
		WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The RSSI is bucketed into 5 levels, giving 0 to 4.
		int level = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi() ,5);

		return level;
	}

	/**
	 * Maps every named interface to its lowercase hex hardware address, or to null when it has
	 * none. Any exception during enumeration returns null instead of a partial map.
	 */
	public static Map<String,String> getMacAddress() {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			List<NetworkInterface> networkInterfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface networkInterface : networkInterfaceList) {
				String interfaceName = networkInterface.getName();
				if (interfaceName != null) {
					byte[] hardwareAddress = networkInterface.getHardwareAddress();
					if (hardwareAddress != null) {
						String macString = getMacString(hardwareAddress);
						map.put(interfaceName, macString);
					} else {
						map.put(interfaceName, null);
					}
				}
			}
			return map;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Mac addressの取得 (GetMacAddressByName)
	 */
	public static String GetMacAddressByName(String strName)
	{
		String strResult = null;

		try
		{
			// A name with no interface makes getByName return null; the call then throws, the
			// catch below swallows it, and null is returned.
			byte[] hardwareAddress = NetworkInterface.getByName(strName).getHardwareAddress();
			if( hardwareAddress != null )
			{
				strResult = getMacString(hardwareAddress);
			}
		} catch (Exception e) {
			// 取得できない場合は null を返す
		}

		return strResult;
	}
	/**
	 * Writes two lowercase hex digits per byte with no separators; for example {0x0a, (byte)0xff}
	 * gives "0aff".
	 */
	private static String getMacString(byte[] macbytes) {
		mStringBuilder.setLength(0);
		for (int i = 0; i < macbytes.length; i++) {
			mStringBuilder.append(String.format("%02x", macbytes[i]));
		}
		return mStringBuilder.toString();
	}
	public static String GetMacAddress() {
		// The map is fully built, which uses the shared builder, before the builder is cleared for
		// this method's own text.
		Map<String,String> map = getMacAddress();
		// getMacAddress gives null when the interfaces cannot be listed; null is returned then,
		// as GetMacAddressByName does.
		if (map == null) {
			return null;
		}
		mStringBuilder.setLength(0);
		// One line per interface, "intf name:<name>, mac:<hex or null>", in HashMap iteration
		// order.
		Iterator<Map.Entry<String,String>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String,String> e = it.next();
			mStringBuilder.append("intf name:" + e.getKey());
			mStringBuilder.append(", mac:" + e.getValue());
			mStringBuilder.append("\n");
		}

		return mStringBuilder.toString();
	}

	/**
	 * 機内モードかどうかを確認するメソッド
	 * @return 機内モードがONの場合true
	 *		   機内モードがOFFの場合false
	 */
	public static boolean IsAirplaneMode(){
		Context context = UnityPlayer.currentActivity;
		boolean isAirplaneMode = false;
		try {
			// A non-zero setting means on; any exception counts as off.
			isAirplaneMode = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON) != 0;
		} catch (Exception e) {}

		return isAirplaneMode;
	}

	/**
	 * ネットワーク接続状態を取得する
	 * @return 0:ネットワーク接続なし 1:Wifi 2:Mobile
	 */
	public static int GetNetworkType()
	{
		// Stays 0 when there is no manager, no active network, no connection, or a connected type
		// other than mobile or Wi-Fi, such as ethernet.
		int		networkType = 0;
		Context context		= UnityPlayer.currentActivity;
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if( null != connectivityManager )
		{

			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				if( null != networkInfo )
				{
					if( networkInfo.isConnected() )
					{
						int nType = networkInfo.getType();
						if( nType == ConnectivityManager.TYPE_MOBILE )
						{
							networkType = 2;
						}
						else if( nType == ConnectivityManager.TYPE_WIFI )
						{
							networkType = 1;
						}
					}
				}
		}

		return networkType;
	}
}
