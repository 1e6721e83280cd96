/*
 * Static entry points for Unity that wrap one NfcScanner held in a static field. initialize must
 * run first; every other method throws IllegalStateException before it and after dispose. scan
 * installs a listener that forwards each outcome to a GameObject through UnitySendMessage, and
 * startListen turns on reader mode. Tags found while no listener is set are ignored. The listener
 * is cleared after each tag, so scan must be called again for every read.
 */
package jp.co.zenvanex.shadowverse.evolve.supporter.nfcscanner;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

/**
 * NfcScanner の JNI ブリッジ
 */
public class NfcScannerBridge {
    /**
     * Replaced by each initialize call and set to null by dispose.
     */
    private static NfcScanner nfcScanner;

    /**
     * スキャンを中断します。
     */
    public static void abort() {
        // cancel sends the abort message to Unity only if a scan is pending; reader mode stays on.
        if (nfcScanner == null) {
            throw new IllegalStateException("NfcScannerBridge is not initialized.");
        }
        nfcScanner.cancel();
    }

    /**
     * 認証情報を追加します。
     * @param counter カウンタ値
     * @param password Password
     * @param pack PackKey
     */
    public static void addPasswordPattern(int counter, String password, String pack) {
        if (nfcScanner == null) {
            throw new IllegalStateException("NfcScannerBridge is not initialized.");
        }
        nfcScanner.addPassword(counter, password, pack);
    }

    /**
     * NFC のハードウェア的な対応状況をチェックします。
     * @return 0=オーケー（対応済み）、1=未対応
     */
    public static int checkNfcFeature() {
        if (nfcScanner == null) {
            throw new IllegalStateException("NfcScannerBridge is not initialized.");
        }
        return nfcScanner.checkNfcFeature();
    }

    /**
     * ハンドルを解放します。
     */
    public static void dispose() {
        // Throws if not initialized, because abort checks first; reader mode is not turned off
        // here, since stopListen does that.
        abort();
        nfcScanner = null;
    }

    /**
     * 初期化
     */
    public static void initialize() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            throw new IllegalStateException("UnityPlayer.currentActivity is not set.");
        }
        // The scanner takes the activity and its default NFC adapter.
        nfcScanner = new NfcScanner(activity);
    }

    /**
     * NFC が有効かを確認します。
     * @return true=有効、false=無効
     */
    public static boolean isNfcEnabled() {
        if (nfcScanner == null) {
            throw new IllegalStateException("NfcScannerBridge is not initialized.");
        }
        return nfcScanner.isNfcEnabled();
    }

    /**
     * 端末の NFC 設定画面を開きます。
     * @return 画面の起動を試みたら true。端末に画面がなければ false。
     */
    public static boolean openDeviceSettings() {
        if (nfcScanner == null) {
            throw new IllegalStateException("NfcScannerBridge is not initialized.");
        }
        return nfcScanner.openDeviceSettings();
    }

    /**
     * NFC タグのスキャンを開始します。
     * @param goName 戻り値を受け取る GameObject
     * @param methodName 正常結果の戻り値を受け取る関数の名称
     * @param methodNameAbort 中断処理の際の戻り値を受け取る関数の名称
     * @param methodNameError エラーの際の戻り値を受け取る関数の名称
     */
    public static void scan(final String goName, final String methodName, final String methodNameAbort, final String methodNameError) {
        if (nfcScanner == null) {
            throw new IllegalStateException("NfcScannerBridge is not initialized.");
        }

        // Replaces any earlier listener without sending that listener's abort message.
        nfcScanner.setListener(new NfcScanner.ScanListener() {
            @Override
            public void onSuccess(NfcScanner.ScanResult result) {
                // Zero-padded, comma-separated fields; counter 12, serial 3456 and code 7 give
                // "0000000012,0000003456,00007". Locale.US keeps the digits ASCII.
                String text = String.format(Locale.US, "%010d,%010d,%05d",
                        result.getCounter(), result.getSerial(), result.getCode());
                UnityPlayer.UnitySendMessage(goName, methodName, text);
            }

            @Override
            public void onCancel() {
                UnityPlayer.UnitySendMessage(goName, methodNameAbort, "");
            }

            @Override
            public void onFailure(Throwable error) {
                // Errors other than NfcException report code 9999. The text is "code:message", for
                // example "2006:Checksum is unmatched.", and a null message shows as "null".
                int code = NfcException.ErrorCode.UNKNOWN.code;
                if (error instanceof NfcException) {
                    NfcException nfcError = (NfcException)error;
                    code = nfcError.errorCode.code;
                }
                String text = String.format(Locale.US, "%d:%s", code, error.getMessage());
                UnityPlayer.UnitySendMessage(goName, methodNameError, text);
            }
        });
    }

    /**
     * チェックサムの計算に使用する Pepper を設定します。
     * @param pepper 最大 8 バイトの Pepper 値
     */
    public static void setPepper(byte[] pepper) {
        if (nfcScanner == null) {
            throw new IllegalStateException("NfcScannerBridge is not initialized.");
        }
        // Up to 8 bytes are copied into the scanner; see NfcScanner.setPepper.
        nfcScanner.setPepper(pepper);
    }

    /**
     * NFC リーダーの動作を開始します。
     */
    public static void startListen() {
        if (nfcScanner == null) {
            throw new IllegalStateException("NfcScannerBridge is not initialized.");
        }
        nfcScanner.startListen();
    }

    /**
     * NFC リーダーの動作を停止します。
     */
    public static void stopListen() {
        if (nfcScanner == null) {
            throw new IllegalStateException("NfcScannerBridge is not initialized.");
        }
        nfcScanner.stopListen();
    }
}
