/*
 * Builds and caches one Retrofit client for FineDriveApi. getApi creates it on the first call,
 * holding the class lock so that concurrent first calls build only one. Every later call returns
 * the cached instance. The OkHttp client behind it gets 15-second connect, write and read
 * timeouts, an in-memory cookie jar and a logging interceptor set to log nothing. Its TLS settings
 * come from configureSsl, which checks server certificates against the platform trust store and
 * host names with OkHttp's own verifier.
 */
package com.solronix.finecaddie;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

import retrofit2.Retrofit;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ApiClientFactory {
    /**
     * Assigned once in getApi together with api; nothing else in this class reads it.
     */
    private static OkHttpClient httpClient;
    private static FineDriveApi api;

    public static OkHttpClient.Builder configureSsl(OkHttpClient.Builder builder) {

        // 서버 인증서는 시스템의 신뢰 저장소로 검증
        final X509TrustManager[] platformTrust = new X509TrustManager[1];
        final TrustManager[] trustManagers = new TrustManager[] {
                new X509TrustManager() {

                    @Override
                    public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
                                                   String authType) {
                    }

                    @Override
                    public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
                                                   String authType) throws CertificateException {
                        platformTrust[0].checkServerTrusted(chain, authType);
                    }

                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return platformTrust[0].getAcceptedIssuers();
                    }
                }
        };

        // 시스템 신뢰 저장소의 인증서만 허용하도록 설정
        SSLContext sslContext = null;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store.
            factory.init((KeyStore) null);
            platformTrust[0] = (X509TrustManager) factory.getTrustManagers()[0];
            sslContext = SSLContext.getInstance("TLS");
            // Passing null key managers means no client certificate is offered during the
            // handshake.
            sslContext.init(null, trustManagers, new java.security.SecureRandom());
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            AppLog.error("erorr", e.toString());
        }


        try {

            // Create a host name verifier that checks the certificate's names
            final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                }
            };

            // Install the trust manager
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            builder.sslSocketFactory(sslSocketFactory);
            builder.hostnameVerifier(hostnameVerifier);

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error("erorr", e.toString());
        }
        return builder;
    }


    public synchronized static FineDriveApi getApi() {
        if (api == null) {

            okhttp3.logging.HttpLoggingInterceptor logging = new okhttp3.logging.HttpLoggingInterceptor();
            // Level NONE keeps the interceptor in the chain but makes it write nothing.
            logging.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.NONE);

            CookieManager cookieManager = new CookieManager();
            // ACCEPT_ALL stores cookies from any domain. The default CookieManager keeps them in
            // memory, so they last only as long as this client.
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

            OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
            // TLS setup runs first; the timeouts, cookie jar and interceptor are then added to the
            // same builder.
            builder = configureSsl(builder);
            builder.connectTimeout(15, TimeUnit.SECONDS);
            builder.writeTimeout(15, TimeUnit.SECONDS);
            builder.readTimeout(15, TimeUnit.SECONDS);
            builder.cookieJar(new JavaNetCookieJar(cookieManager));
            builder.addInterceptor(logging);
            httpClient = builder.build();
            api = new Retrofit.Builder()
                    .baseUrl("https://api.service.example/")
                    .client(httpClient)
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .build()
                    .create(FineDriveApi.class);
        }
        return api;
    }
}
