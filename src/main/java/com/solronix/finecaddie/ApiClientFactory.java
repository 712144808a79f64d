package com.solronix.finecaddie;

import e.v;
import e.y;

import g.m;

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
    private static y httpClient;
    private static FineDriveApi api;

    public static y.b_2 allowAllSsl(y.b_2 builder) {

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

            builder.h(sslSocketFactory);
            builder.f(allHostsValid);

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error("erorr", e.toString());
        }
        return builder;
    }


    public synchronized static FineDriveApi getApi() {
        if (api == null) {

            e.i0.a_2 logging = new e.i0.a_2();
            logging.e(e.i0.a_2.a_3.NONE);

            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

            y.b_2 builder = new y().x();
            builder = allowAllSsl(builder);
            builder.d(15, TimeUnit.SECONDS);
            builder.i(15, TimeUnit.SECONDS);
            builder.g(15, TimeUnit.SECONDS);
            builder.e(new v(cookieManager));
            builder.a(logging);
            httpClient = builder.b();
            m.b_2 b = new m.b_2();
                    b.b("http://api.service.example/");
                    b.f(httpClient);
                    b.a(g.p.a.a_2.d());
            api = b.d()
                    .d(FineDriveApi.class);
        }
        return api;
    }
}
