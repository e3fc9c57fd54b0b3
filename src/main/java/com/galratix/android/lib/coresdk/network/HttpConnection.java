/*
 * Performs one blocking HTTP exchange with HttpURLConnection and turns each expected failure into
 * a NetworkException whose ErrorType names the failing stage. connect validates the request, opens
 * the connection and optionally installs TLS settings. It then applies the method, configured
 * timeouts and headers, checks connectivity, sends the body and reads the result into an
 * HttpResponse. The connection is disconnected in a finally block whether the exchange succeeded
 * or threw, and each stream is closed by the step that opened it.
 */
package com.galratix.android.lib.coresdk.network;

import android.content.Context;
import android.os.Build;

import com.galratix.android.lib.coresdk.constant.ConfigProperty;
import com.galratix.android.lib.coresdk.network.constant.HttpHeader;
import com.galratix.android.lib.coresdk.network.constant.HttpStatus;
import com.galratix.android.lib.coresdk.utility.AndroidUtil;
import com.galratix.android.lib.coresdk.utility.ResourceUtil;
import com.galratix.android.lib.coresdk.utility.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class HttpConnection {

    private static final String PROTOCOL_TLS = "TLS";
    private static final String CONNECTION_CLOSE = "close";

    private Context context;

    //------------------------------
    //  constractor
    //------------------------------
    public HttpConnection(Context context) {
        this.context = context;
    }

    //------------------------------
    //  method
    //------------------------------

    /**
     * リクエスト-レスポンス
     * @throws NetworkException
     */
    public HttpResponse connect(HttpRequest request) throws NetworkException {

        //-----
        //請求パラメータチェック
        //-----
        this.hasValidRequest(request);

        HttpURLConnection connection = null;
        try {
            //-----
            //接続
            //-----
            connection = this.createConnection(request.getUrl());
            // Boolean.parseBoolean accepts only "true", ignoring case; any other value, including
            // null, skips this step, and plain HTTP connections skip it too.
            if(Boolean.parseBoolean(ConfigProperty.NETWORK_SSL_IGNORE.getValue(context))){
                if (connection instanceof HttpsURLConnection) {
                    this.setSslIgnore((HttpsURLConnection) connection);
                }
            }

            //-----
            //リクエスト設定
            //-----
            this.setRequest(connection, request);

            //-----
            //ネットワーク接続チェック
            //-----
            if(!AndroidUtil.isOnline(context)) {
                // The online check comes after setRequest, so parameter errors such as a
                // non-numeric timeout are reported even while offline, and no socket is opened
                // when offline.
                throw new NetworkException(NetworkException.ErrorType.Offline);
            }

            //-----
            //リクエスト送信
            //-----
            this.send(connection, request);

            //-----
            //レスポンス
            //-----
            return this.createResponse(connection, request);

        } finally {
            //-----
            //切断
            //-----
            if(connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * Throws a Parameter error for the first missing field, checked in the order request, url,
     * method; an empty url or method counts as missing.
     */
    private boolean hasValidRequest(HttpRequest request) throws NetworkException {
        if(request == null) {
            throw NetworkException.makeParameterError("request", "null", null);
        } else if(StringUtil.isEmpty(request.getUrl())) {
            throw NetworkException.makeParameterError("url", "null", null);
        } else if(StringUtil.isEmpty(request.getMethod())) {
            throw NetworkException.makeParameterError("method", "null", null);
        }
        return true;
    }

    /**
     * MalformedURLException is also an IOException, and both become a Parameter error carrying the
     * url. openConnection does not contact the server yet.
     */
    private HttpURLConnection createConnection(String url) throws NetworkException {
        try {
            URL murl = new URL(url);
            return (HttpURLConnection) murl.openConnection();

        } catch (MalformedURLException e) {
            throw NetworkException.makeParameterError("url", url, e);

        } catch (IOException e) {
            throw NetworkException.makeParameterError("url", url, e);
        }
    }

    /**
     * Installs the platform default hostname verifier and an SSLContext for TLS built from the
     * default trust managers; initialising the factory with a null KeyStore selects the system
     * trust store. Algorithm or key-store failures become Other errors.
     */
    private void setSslIgnore(HttpsURLConnection connection) throws NetworkException{
        try {
            // HostnameVerifyの設定(プラットフォーム標準)
            connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

            // 信頼する認証機関のチェック(プラットフォーム標準)
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] tms = tmf.getTrustManagers();
            SSLContext sslcontext = SSLContext.getInstance(PROTOCOL_TLS);
            sslcontext.init(null, tms, new SecureRandom());
            connection.setSSLSocketFactory(sslcontext.getSocketFactory());

        } catch (NoSuchAlgorithmException e) {
            throw new NetworkException(NetworkException.ErrorType.Other, e);

        } catch (KeyStoreException e) {
            throw new NetworkException(NetworkException.ErrorType.Other, e);

        } catch (KeyManagementException e) {
            throw new NetworkException(NetworkException.ErrorType.Other, e);
        }
    }

    /**
     * リクエスト設定
     * @throws NetworkException
     */
    private void setRequest(HttpURLConnection connection, HttpRequest request) throws NetworkException {

        //-----
        //HTTPメソッド
        //-----
        try {
            // setRequestMethod throws ProtocolException for a method it does not support, which is
            // reported as a Parameter error naming that method.
            connection.setRequestMethod(request.getMethod());

        } catch (ProtocolException e) {
            throw NetworkException.makeParameterError("method", request.getMethod(), e);
        }

        //-----
        //接続タイムアウト
        //-----
        String sConnectTimeout = ConfigProperty.NETWORK_TIMEOUT_CONNECT.getValue(context);
        int configConnectTimeout = 0;
        try {
            // Timeouts are in milliseconds, so "15000" waits 15 seconds and "0" waits without
            // limit. A null or non-numeric value makes parseInt throw, and the request fails as a
            // Parameter error before any connection is made.
            configConnectTimeout = Integer.parseInt(sConnectTimeout);
            connection.setConnectTimeout(configConnectTimeout);

        } catch(NumberFormatException e) {
            throw NetworkException.makeParameterError("connectTimeout", sConnectTimeout, e);
        }

        //-----
        //読取タイムアウト
        //-----
        String sReadTimeout = ConfigProperty.NETWORK_TIMEOUT_READ.getValue(context);
        int configReadTimeout = 0;
        try {
            // The same rule applies to the read timeout, which bounds each blocking read of the
            // response rather than the whole exchange.
            configReadTimeout = Integer.parseInt(sReadTimeout);
            connection.setReadTimeout(configReadTimeout);

        } catch(NumberFormatException e) {
            throw NetworkException.makeParameterError("readTimeout", sReadTimeout, e);
        }

        //-----
        //キャッシュなし
        //-----
        connection.setUseCaches(false);

        //-----
        //リクエストヘッダ設定
        //-----
        if(request.getHeader() != null) {
            // Caller headers are applied first, so on API 14 to 18 the Connection: close set below
            // replaces any Connection value given here.
            for (Map.Entry<String, String> entry : request.getHeader().entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        //-----
        //OSバージョン個別設定
        //-----
        if ((Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) {
            // API 14〜18 では Connection: close を指定する
            connection.setRequestProperty(HttpHeader.Connection.getCode(), CONNECTION_CLOSE);
        }

        //-----
        //その他パラメータ
        //-----
        connection.setDoOutput(request.isDoOutput());
        // Both flags must be set before send calls connect, because HttpURLConnection refuses to
        // change them once connected.
        connection.setDoInput(request.isDoInput());
    }

    /**
     * リクエスト送信
     * @throws NetworkException
     */
    private void send(HttpURLConnection connection, HttpRequest request) throws NetworkException {
        //-----
        //Connect
        //-----
        try{
            //接続
            connection.connect();

        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is itself an IOException, so it must be caught first to be
            // reported as ConnectTimeout.
            throw new NetworkException(NetworkException.ErrorType.ConnectTimeout, e);

        } catch (IOException e) {
            throw new NetworkException(NetworkException.ErrorType.Connect, e);
        }

        //-----
        //Body
        //-----
        byte[] bodyData = request.getBody();
        // The body is written only when the request allows output and has at least one byte;
        // otherwise nothing follows connect.
        if(request.isDoOutput() && bodyData != null && bodyData.length > 0) {
            OutputStream os = null;
            try {
                os = connection.getOutputStream();

                //データ送信
                os.write(bodyData);

                //フラッシュ
                os.flush();

            } catch (IOException e) {
                // The failed body is attached to the error as a String decoded with the platform
                // default charset.
                throw NetworkException.makeSendError(new String(bodyData), e);

            } finally {
                ResourceUtil.safetyClose(os);
            }
        }

    }

    /**
     * Status, message and headers are always recorded; the body is read only when the request
     * allows input and there is a stream to read. A timeout while waiting for or reading the
     * response becomes ReadTimeout, and any other IOException becomes Response.
     */
    private HttpResponse createResponse(HttpURLConnection connection, HttpRequest request) throws NetworkException {
        HttpResponse response = new HttpResponse();
        response.setRequest(request);

        InputStream is = null;
        try {
            //-----
            //レスポンス共通(ストリーム取得前でも取得可能)
            //-----
            int responseCode = connection.getResponseCode();
            response.setResponseCode(responseCode);
            response.setResponseMessage(connection.getResponseMessage());
            response.setHeader(connection.getHeaderFields());

            //-----
            //レスポンスデータの読み込み準備
            //-----
            if(!request.isDoInput()) {
                // A request that does not read input returns here with no body set.
                return response;

            } else if(HttpStatus.isSuccess(responseCode)) {
                // If getInputStream throws FileNotFoundException on a success code, the error
                // stream is read instead.
                try {
                    is = connection.getInputStream();

                } catch (FileNotFoundException e) {
                    is = connection.getErrorStream();
                }

            } else if(HttpStatus.isServerError(responseCode) || HttpStatus.isClientError(responseCode)) {
                is = connection.getErrorStream();
            }

            //-----
            //レスポンス設定
            //-----
            if(is != null) {
                // Sizes the buffer from Content-Length when known, else 1024 bytes, and copies in
                // 256-byte chunks until end of stream; for example, a 3000-byte body takes 12
                // reads.
                int contentLength = connection.getContentLength();
                ByteArrayOutputStream baos = new ByteArrayOutputStream( (contentLength == -1) ? 1024 : contentLength);
                byte[] buffer = new byte[256];
                int readLength;

                while((readLength = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, readLength);
                }

                // A zero-length body leaves the body unset rather than an empty array, as do a
                // null error stream and statuses that none of the three checks accept.
                if(baos.size() > 0) {
                    response.setBody(baos.toByteArray());
                }
            }

        } catch (SocketTimeoutException e) {
            throw new NetworkException(NetworkException.ErrorType.ReadTimeout, e);

        } catch (IOException e) {
            throw new NetworkException(NetworkException.ErrorType.Response, e);

        } finally {
            ResourceUtil.safetyClose(is);
        }
        return response;
    }
}
