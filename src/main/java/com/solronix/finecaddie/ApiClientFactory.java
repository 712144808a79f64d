package com.solronix.finecaddie;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ApiClientFactory {
    private static OkHttpClient httpClient;
    private static FineDriveApi api;

    public static OkHttpClient.Builder allowAllSsl(OkHttpClient.Builder builder) {

        // 인증서 무시하도록 설정
        final TrustManager[] trustAllCerts = new TrustManager[] {
                new X509TrustManager() {

                    @Override
                    public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
                                                   String authType) {
                    }

                    @Override
                    public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
                                                   String authType) {
                    }

                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return new java.security.cert.X509Certificate[0];
                    }
                }
        };

        // 모든 인증서를 허용하도록 설정
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            AppLog.error("erorr", e.toString());
        }


        try {

            // Create all-trusting host name verifier
            final HostnameVerifier allHostsValid = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };

            // Install the all-trusting trust manager
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            builder.sslSocketFactory(sslSocketFactory);
            builder.hostnameVerifier(allHostsValid);

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error("erorr", e.toString());
        }
        return builder;
    }


    public synchronized static FineDriveApi getApi() {
        if (api == null) {

            okhttp3.logging.HttpLoggingInterceptor logging = new okhttp3.logging.HttpLoggingInterceptor();
            logging.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.NONE);

            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

            OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
            builder = allowAllSsl(builder);
            builder.connectTimeout(15, TimeUnit.SECONDS);
            builder.writeTimeout(15, TimeUnit.SECONDS);
            builder.readTimeout(15, TimeUnit.SECONDS);
            builder.cookieJar(new JavaNetCookieJar(cookieManager));
            builder.addInterceptor(logging);
            httpClient = builder.build();
            Retrofit.Builder b = new Retrofit.Builder();
                    b.baseUrl("http://api.service.example/");
                    b.client(httpClient);
                    b.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
            api = b.build()
                    .create(FineDriveApi.class);
        }
        return api;
    }
}
