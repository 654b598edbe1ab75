/*
 * Runs a device attestation that combines an HTTPS backend with the Google Play Services SafetyNet
 * API and returns an integer result code. attest first asks the backend whether attestation is
 * enabled. It then connects a GoogleApiClient, fetches a nonce from the backend, has SafetyNet
 * sign an attestation over that nonce, and posts the resulting JWS back for the backend to
 * validate. Every backend call goes through connectPhp and connect, which run a ConnectTask on
 * AsyncTask and block the caller until its result is ready. The task and the outer instance share
 * errorCode_: a 500 reply stores the number from its first line there, and attest and verify read
 * it to report that code.
 */
package ralrarex.android.plugin.safetynet;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import ralrarex.android.plugin.Config;
import ralrarex.android.plugin.Utility;
import ralrarex.android.plugin.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@code SafetyNetAttester} The SafetyNet Attestation API provides a cryptographically-signed attestation of the device's software
 * and hardware environment, to help you determine whether the environment where your app runs might be compromised.
 *
 */
public final class SafetyNetAttester {
    /** 成功 */
    public static final int RESULT_CODE_SUCCESS = 0;
    /** 失敗 */
    public static final int RESULT_CODE_ERROR = 100;
    /** サーバーとの通信に失敗しました */
    public static final int RESULT_CODE_ERROR_COMMUNICATION = 101;
    /** サーバーとの通信に失敗しました(SafetyNet APIの実行可否の確認に利用) */
    public static final int RESULT_CODE_ERROR_CHECK_ENABLED_COMMUNICATION = 102;
    /** GooglePlayServiceが利用できませんでした */
    public static final int RESULT_CODE_ERROR_GOOGLE_PLAY_SERVICES_COMMUNICATION = 103;
    /** SafetyNetAPI用のNonce取得に失敗しました */
    public static final int RESULT_CODE_ERROR_GET_NONCE_COMMUNICATION = 104;
    /** SafetyNetAPIにエラーが発生しました */
    public static final int RESULT_CODE_ERROR_SAFETY_NET_COMMUNICATION = 105;
    /** サーバーとの通信に失敗しました(認証用JWSの提出に失敗) */
    public static final int RESULT_CODE_ERROR_JWS_VALIDATION_COMMUNICATION = 106;
    /** SafetyNet APIの実行可否の確認でパッケージ名が未定義でした */
    public static final int RESULT_CODE_ERROR_CHECK_ENABLED_PACKAGE_NAME_UNDEFINED = 107;
    /** 実行できないアクションを要求しました(未定義など) */
    public static final int RESULT_CODE_ACTION_NOT_SUPPORTED = 110;
    /** サーバーへJWSが未提出の為、データの取得ができませんでした */
    public static final int RESULT_CODE_POST_JWS_NONE = 120;
    /** バージョンがあいません */
    public static final int RESULT_CODE_APPLI_VERSION = 130;
    /** アプリパッケージ名が未設定です。 */
    public static final int RESULT_CODE_PACKAGE_NAME = 140;
    /** サーバーにアプリパッケージ名の設定がされていません。 */
    public static final int RESULT_CODE_PACKAGE_NAME_DEFINITION = 150;
    /** サーバーにアプリバージョンの設定がされていません。 */
    public static final int RESULT_CODE_APPLI_VERSION_DEFINITION = 160;
    /** NONCEの値が不正です */
    public static final int RESULT_CODE_INVALID_NONCE = 170;
    /** タイムスタンプが有効時間を越えました */
    public static final int RESULT_CODE_INVALID_TIMESTAMP = 180;
    /** パッケージ名の値が不正です */
    public static final int RESULT_CODE_INVALID_PACKAGE_NAME = 190;
    /** APK証明書が不正です */
    public static final int RESULT_CODE_INVALID_APK_CERTIFICATE_DIGEST = 200;
    /** APKダイジェストが不正です */
    public static final int RESULT_CODE_INVALID_APK_DIGEST = 210;
    /** ctsProfileMatchがfalseです */
    public static final int RESULT_CODE_INVALID_CTS_PROFILE_MATCH_IS_FALSE = 220;
    /** basicIntegrityがfalseです */
    public static final int RESULT_CODE_INVALID_BASIC_INTEGRITY_IS_FALSE = 230;
    /** 必須パラメーターの設定がされていません。 */
    public static final int RESULT_CODE_PID_DEFINITION = 240;

    /**
     * エラー種別
     * <p>
     * 初期値はエラー以外の値で
     * </p>
     */
    private int errorCode_ = RESULT_CODE_SUCCESS;

    /**
     * Returns a GoogleApiClient for the {@link SafetyNet#API} in the context of the passed <var>context</var>.
     *
     * @param context
     *            holds context information the {@link GoogleApiClient} will use when connecting to Google Play services.
     * @return a {@link GoogleApiClient} for the {@link SafetyNet#API}
     */
    private final synchronized GoogleApiClient buildGoogleApiClient(Context context) {
        // The client is returned unconnected. attest opens it with blockingConnect and closes it
        // with disconnect once the attestation round is over.
        return new GoogleApiClient.Builder(context).addApi(SafetyNet.API).build();
    }

    /**
     * SafetyNetAPIが実行可能なセキュリティ環境 か否かをPHPへ問い合わせ
     *
     * @param pid
     *            プロダクトID
     * @return 0-無効 それ以外-有効
     * @throws Exception
     *             通信に失敗した場合
     */
    private final int checkSafetyNetEnabled(int pid) throws Exception {
        String country = Locale.getDefault().getCountry();
        String packageName = Utility.getPackageName();
        String dev = Build.DEVICE != null ? Build.DEVICE : "";
        // The form body carries country code, package name, product ID and device name, for
        // example c=JP&pkg=com.app&pid=5&dev=gen. ConnectTask later splits it on & and =, so a
        // value that contains & would be cut into a separate pair.
        String postString = String.format("c=%s&pkg=%s&pid=%d&dev=%s", country, packageName, pid, dev);
        byte[] data = connectPhp("checkenabled", postString);
        // A null result means the transport failed or the reply was not 200. Throwing lets attest
        // report either the code held in errorCode_ or 102.
        if (data == null) {
            throw new Exception();
        }
        // The reply body must be a bare integer: 0 disables attestation and any other value
        // enables it. A non-numeric body makes parseInt throw, which attest handles the same way
        // as a communication failure.
        return Integer.parseInt(new String(data, Charset.forName("UTF-8")));
    }

    /**
     * 指定URLへデータ送信を行う
     *
     * @param url
     * @param data
     * @return byte[]
     */
    private final byte[] connect(String url, String data) {
        // The task runs on AsyncTask's executor, while this thread yields in a loop until
        // isRunning() reports false.
        ConnectTask connectTask = new ConnectTask();
        connectTask.execute(url, data);
        while (connectTask.isRunning()) {
            Thread.yield();
        }

        byte[] resultData;
        try {
            // get() blocks until doInBackground has returned, so resultData is the task's byte
            // array or null. An interruption or execution exception from get() is logged and also
            // gives null.
            resultData = connectTask.get();
        }
        catch (Exception e) {
            if (Config.PRINT) {
                Log.info(e);
            }
            resultData = null;
        }
        return resultData;
    }

    /**
     * PHPスクリプトへのデータ送信
     *
     * @param action
     *            アクション名
     * @param data
     *            送信データ
     * @return 送信結果
     */
    private final byte[] connectPhp(String action, String data) {
        // Debug builds target a separate host.
        String hostName = Utility.isDebug() ? "dev.service.example" : "service.example";
        String apiPath = "/android/cgi/safetyNet/index.php/api";
        // The action name becomes the last path segment, so getnonce posts to the path ending in
        // index.php/api/getnonce.
        String url = "https://" + hostName + apiPath + "/" + action;
        return connect(url, data);
    }

    /**
     * SafetyNetAPIで利用するNONCEの取得
     *
     * @return
     */
    private final byte[] getRequestNonce() {
        String country = Locale.getDefault().getCountry();
        String dev = Build.DEVICE != null ? Build.DEVICE : "";
        // The nonce request sends only the country code and the device name, with no package or
        // product ID.
        String data = String.format("c=%s&dev=%s", country, dev);
        byte[] result = connectPhp("getnonce", data);
        if (result == null) {
            return null;
        }
        // The backend returns the nonce as Base64 text. Decoding it gives the raw bytes that
        // attest passes to SafetyNet.
        return Base64.decode(result, Base64.DEFAULT);
    }

    /**
     * JWSをPHPに送信して検証
     *
     * @param jws
     *            認証用JWS
     * @param appVer
     *            アプリバージョン
     * @return 結果 0-成功
     */
    private final int verify(String jws, int appVer) {
        String country = Locale.getDefault().getCountry();
        String packageName = Utility.getPackageName();
        String dev = Build.DEVICE != null ? Build.DEVICE : "";
        // The JWS is sent as a form value. Compact JWS uses unpadded Base64url parts joined by
        // dots, so the & and = splitting in ConnectTask leaves it whole.
        String postString = String.format("c=%s&pkg=%s&ver=%d&dev=%s&jws=%s", country, packageName, appVer, dev, jws);
        byte[] byteData = connectPhp("getgift", postString);
        if (byteData == null) {
            // A transport failure (errorCode_ still 0) or a plain 101 is narrowed to 106 so callers
            // can tell that the failure happened at JWS submission. A code the server sent in a 500
            // body is passed through unchanged.
            return (errorCode_ == RESULT_CODE_SUCCESS || errorCode_ == RESULT_CODE_ERROR_COMMUNICATION) ? RESULT_CODE_ERROR_JWS_VALIDATION_COMMUNICATION : errorCode_;
        }
        String responseData = new String(byteData, Charset.forName("UTF-8"));
        // Only the first line of the body is read as the result code. Because the body is joined
        // into one line, the whole body must be a bare integer; any other body is reported as 106.
        try {
            return Integer.parseInt(responseData.split("\n")[0]);
        }
        catch (NumberFormatException e) {
            return RESULT_CODE_ERROR_JWS_VALIDATION_COMMUNICATION;
        }
    }

    /**
     * Google Play Servicesを使ったデバイス検証を行います
     *
     * @param activity
     *            コンテキスト
     * @param appVer
     *            アプリバージョン
     * @param pid
     *            プロダクトID
     * @return 検証結果<br>
     *         RESULT_CODE_SUCCESS： 成功<br>
     *         RESULT_CODE_ERROR_CHECK_ENABLED_COMMUNICATION： 通信エラー発生により処理を続行できなかったことを表す。<br>
     *         その他：RESULT_CODE_* を参照
     */
    public final int attest(Activity activity, int appVer, int pid) {
        // サーバーからSafetyNetの稼働可否を問い合わせる
        try {
            // The backend gate runs before any Play Services work, so a disabled or unreachable
            // backend never opens a GoogleApiClient.
            int enabledState = checkSafetyNetEnabled(pid);
            if (Config.PRINT) {
                Log.info("checkSafetyNetEnabled: enabledState = " + enabledState);
            }
            // 利用停止
            if (enabledState == 0) {
                // A disabled state is reported as success, so callers continue as if the device
                // had passed.
                return RESULT_CODE_SUCCESS;
            }
        }
        catch (Exception e) {
            // After construction, errorCode_ is written only by a 500 reply whose first line is a
            // number. For example, a 500 body starting with 107 makes attest return 107, while a
            // timeout with errorCode_ still 0 returns 102.
            return (errorCode_ != RESULT_CODE_SUCCESS) ? errorCode_ : RESULT_CODE_ERROR_CHECK_ENABLED_COMMUNICATION;
        }

        final GoogleApiClient googleApiClient = buildGoogleApiClient(activity);

        int resultCode = RESULT_CODE_SUCCESS;

        // blockingConnect blocks the calling thread until Play Services answers, and the later
        // await blocks the same way. attest therefore holds its caller for the whole round trip.
        ConnectionResult connectionResult = googleApiClient.blockingConnect();

        if (!connectionResult.isSuccess()) {
            // Google Play Servicesに接続失敗
            if (Config.PRINT) {
                Log.info("[SafetyNetHelper]\u3000Google Play Services connection failed.");
            }
            resultCode = RESULT_CODE_ERROR_GOOGLE_PLAY_SERVICES_COMMUNICATION;
        }
        else {
            // 以降の通信で使うCookie管理を設定
            CookieManager cm = new CookieManager();
            // Installing the manager as the process-wide default makes HttpsURLConnection store
            // cookies from the getnonce reply and send them with the getgift request. The earlier
            // checkenabled call runs before this line and is not covered.
            CookieHandler.setDefault(cm);

            // サーバーサイドで生成したNONCEを取得
            byte[] requestNonceData = getRequestNonce();
            // NONCE取得に失敗
            if (requestNonceData == null) {
                if (Config.PRINT) {
                    Log.info("[SafetyNetHelper]\u3000Failed to get nonce.");
                }
                // 104 covers a transport failure, a 500 reply and any other non-200 reply to the
                // nonce request, because getRequestNonce returns null in each case.
                resultCode = RESULT_CODE_ERROR_GET_NONCE_COMMUNICATION;
            }
            else {
                // NONCEをSafetyNetAPIへ送信して検証結果を取得
                if (Config.PRINT) {
                    Log.info("requestNonce: " + Base64.encodeToString(requestNonceData, Base64.DEFAULT).trim());
                }
                // await blocks until SafetyNet returns an attestation signed over the nonce bytes
                // fetched above.
                SafetyNetApi.AttestationResult result = SafetyNet.SafetyNetApi.attest(googleApiClient, requestNonceData).await();
                Status status = result.getStatus();
                // SafetyNet APIが失敗
                if (!status.isSuccess()) {
                    if (Config.PRINT) {
                        Log.info("[SafetyNetHelper]\u3000SafetyNet API attestation failed.");
                    }
                    // A failed status ends the round with 105, and no JWS is sent to the backend.
                    resultCode = RESULT_CODE_ERROR_SAFETY_NET_COMMUNICATION;
                }
                else {
                    // テストログ
                    String jwsResult = result.getJwsResult();
                    if (Config.PRINT) {
                        // A JWS has three dot-separated Base64url parts, and index 1 is the JSON
                        // payload. This block only logs, and only when Config.PRINT is set.
                        String[] jwtParts = jwsResult.split("\\.");
                        for (int idx = 0; idx < jwtParts.length; idx++) {
                            Log.info("jwtParts[" + idx + "]: " + jwtParts[idx]);
                        }
                        String jwsBody = new String(Base64.decode(jwtParts[1], Base64.URL_SAFE));
                        try {
                            JSONObject jwsBodyJson = new JSONObject(jwsBody);
                            Log.info(jwsBodyJson.toString());
                        }
                        catch (JSONException e) {
                            Log.info(e);
                        }
                    }

                    // SafetyNet API の検証結果をサーバーサイドへ送信して検証させる
                    resultCode = verify(jwsResult, appVer);
                    // resultCode now holds either the integer the backend returned or a
                    // client-side code from verify. Only 0 counts as success below.
                    if (Config.PRINT) {
                        Log.info("Result code: " + resultCode);
                    }
                    if (resultCode == RESULT_CODE_SUCCESS) {
                        if (Config.PRINT) {
                            Log.info("Validation success");
                        }
                    }
                    else {
                        if (Config.PRINT) {
                            Log.info("Validation failed");
                        }
                    }
                }
            }

        }
        // The 103, 104, 105 and verify outcomes all fall through here, so the client is
        // disconnected before the code is returned.
        googleApiClient.disconnect();
        return resultCode;
    }

    /**
     * 非同期にデータ送信を行うクラス
     *
     */
    private class ConnectTask extends AsyncTask<String, Void, byte[]> {
        /** this.doInBackgroundの実行フラグ true-実行中 false-停止中 */
        private boolean isRunning_;

        /**
         * params[0] is the URL and params[1] the form body, and a null body selects GET. Every
         * failure path returns null, so callers can tell failures apart only through errorCode_.
         */
        @Override
        protected byte[] doInBackground(String... params) {
            // connect polls this flag from the calling thread. It is set when the background work
            // starts and cleared in the finally blocks.
            this.isRunning_ = true;
            URL url;
            HttpsURLConnection https = null;
            BufferedWriter body = null;
            OutputStream stream = null;
            try {
                url = new URL(params[0]);
                String data = params[1];
                https = (HttpsURLConnection) url.openConnection();
                // 送信前設定
                if (data != null) {
                    // POSTに変更
                    https.setRequestMethod("POST");
                    https.setDoOutput(true);
                    // パラメータ部を送信する場合
                    String[] queryParams = data.split("&");
                    Uri.Builder builder = new Uri.Builder();
                    for (String param : queryParams) {
                        String[] p = param.split("=", 2);
                        // Each pair splits on its first = only, so a value may itself contain =.
                        // appendQueryParameter then percent-encodes keys and values, so dev=a b is
                        // sent as dev=a%20b. A pair without = leaves p with one element, and p[1]
                        // throws into the outer catch, which returns null.
                        builder.appendQueryParameter(p[0], p[1]);
                    }
                    // getEncodedQuery returns the joined, already-encoded pairs without a leading
                    // ?, and that string is written as the request body.
                    String query = builder.build().getEncodedQuery();
                    // データ送信
                    try {
                        stream = https.getOutputStream();
                        body = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
                        body.write(query);
                        body.flush();
                        body.close();
                        stream.close();
                    }
                    catch (IOException e) {
                        if (Config.PRINT) {
                            Log.info(e);
                        }
                        return null;
                    }
                    finally {
                        this.isRunning_ = false;
                        if (stream != null) {
                            stream.close();
                        }
                        if (body != null) {
                            body.close();
                        }
                    }
                }
                else {
                    // GETの場合の設定
                    https.setRequestMethod("GET");
                    https.setDoInput(true);
                }
                // With redirects turned off, a 3xx reply is not followed. It reaches the non-200
                // check below and returns null.
                https.setInstanceFollowRedirects(false);
                // Connect and read each time out after 20 seconds. A timeout surfaces as an
                // exception and ends in a catch that returns null.
                https.setConnectTimeout(20000);
                https.setReadTimeout(20000);
                https.connect();
                // レスポンス取得
                try {
                    // A 500 reply carries a result code. The first line of the error body is
                    // stored in the outer instance's errorCode_ and null is returned; for example,
                    // a body of 170 then bad nonce sets errorCode_ to 170.
                    if (https.getResponseCode() == HttpsURLConnection.HTTP_INTERNAL_ERROR) {
                        BufferedReader errorReader = new BufferedReader(new InputStreamReader(https.getErrorStream()));
                        StringBuilder builder = new StringBuilder();
                        String line;
                        while ((line = errorReader.readLine()) != null) {
                            if (Config.PRINT) {
                                Log.info("line: " + line);
                            }
                            builder.append(line).append("\n");
                        }
                        String errorMessage = builder.toString();
                        String[] contents = errorMessage.split("\n");
                        String resultCode = (contents.length > 0) ? contents[0] : String.valueOf(RESULT_CODE_ERROR_COMMUNICATION);
                        // If the first line is not an integer, parseInt throws
                        // NumberFormatException. The IOException catch does not take it, so the
                        // outer catch returns null and errorCode_ keeps its earlier value.
                        SafetyNetAttester.this.errorCode_ = Integer.parseInt(resultCode);
                        if (Config.PRINT) {
                            Log.info("SafetyNet attest failed.\r\n" + errorMessage);
                        }
                        return null;
                    }

                    // Any status other than 200 or 500 returns null without touching errorCode_.
                    if (https.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                        if (Config.PRINT) {
                            Log.info("unknown error with the API.");
                        }
                        return null;
                    }
                }
                catch (IOException e) {
                    if (Config.PRINT) {
                        Log.info(e);
                    }
                    return null;
                }

                InputStream is = https.getInputStream();
                StringBuilder builder = new StringBuilder();
                String line;
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                while ((line = reader.readLine()) != null) {
                    // Lines are appended without separators, so a multi-line body reaches callers
                    // as one line; for example, 12 followed by 34 becomes 1234.
                    builder.append(line);
                }
                return builder.toString().getBytes(Charset.forName("UTF-8"));
            }
            catch (Exception e) {
                if (Config.PRINT) {
                    Log.info(e);
                }
                return null;
            }
            finally {
                // Clearing the flag here also covers returns through exceptions, which lets
                // connect's wait loop end. disconnect then releases the connection.
                this.isRunning_ = false;
                if (https != null) {
                    https.disconnect();
                }
            }
        }

        /**
         * 処理の実行状態を取得する
         *
         * @return true-実行中 false-停止中
         */
        public boolean isRunning() {
            // connect calls this from its own thread while doInBackground writes the flag on the
            // worker thread.
            return this.isRunning_;
        }
    }

}
