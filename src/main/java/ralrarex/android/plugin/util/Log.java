package ralrarex.android.plugin.util;

/**
 * {@code Log} プラグインのデバッグログ出力
 *
 */
public final class Log {
    /** ログのタグ */
    private static final String TAG = "ralrarex.plugin";

    private Log() {
    }

    /**
     * メッセージを出力する
     *
     * @param message
     *            メッセージ
     */
    public static void info(String message) {
        // Always logs at info level under TAG; Config.PRINT is not checked here.
        android.util.Log.i(TAG, message);
    }

    /**
     * 例外を出力する
     *
     * @param throwable
     *            例外
     */
    public static void info(Throwable throwable) {
        android.util.Log.i(TAG, throwable.getMessage(), throwable);
    }
}
