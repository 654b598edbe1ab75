package ralrarex.android.plugin;

/**
 * {@code Config} プラグインのビルド設定
 *
 */
public final class Config {
    /** デバッグログを出力するか否か(リリース時は false) */
    public static final boolean PRINT = false;

    /**
     * Holds only constants, so no instance is ever made.
     */
    private Config() {
    }
}
