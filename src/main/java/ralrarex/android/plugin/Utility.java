/*
 * Keeps the host app's application context in a static field that init sets, and answers the
 * package name and the debuggable flag from it; both getters dereference that field, so calling
 * either before init throws a NullPointerException.
 */
package ralrarex.android.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * {@code Utility} ホストアプリの情報を提供する
 *
 */
public final class Utility {
    /** ホストアプリのアプリケーションコンテキスト */
    private static Context context_;

    private Utility() {
    }

    /**
     * ホストアプリのコンテキストを設定する(プラグイン利用前に一度呼び出す)
     *
     * @param context
     *            ホストアプリのコンテキスト
     */
    public static void init(Context context) {
        // Only the argument's application context is stored, so the static field never holds the
        // Activity the tests pass in, which could outlive it.
        context_ = context.getApplicationContext();
    }

    /**
     * ホストアプリのパッケージ名を取得する
     *
     * @return パッケージ名
     */
    public static String getPackageName() {
        return context_.getPackageName();
    }

    /**
     * ホストアプリがデバッグビルドか否か
     *
     * @return true-デバッグ可能 false-リリース
     */
    public static boolean isDebug() {
        // Tests one bit of the flags: any flags value with FLAG_DEBUGGABLE set gives true,
        // whatever the other bits are.
        return (context_.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
