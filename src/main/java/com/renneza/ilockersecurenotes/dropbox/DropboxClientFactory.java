package com.renneza.ilockersecurenotes.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Builds DbxRequestConfig and DbxClientV2 instances.
 */
public class DropboxClientFactory {

    /**
     * One client shared across the whole process, built once by init.
     */
    private static DbxClientV2 sDbxClient;

    /**
     * Initialize the client if it has not been created yet.
     *
     * @param accessToken Access Token
     */
    public static void init(String accessToken) {
        // Any later call, even with another token, returns without rebuilding the client.
        if (sDbxClient == null) {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(new OkHttp3Requestor(httpClient()))
                    .build();
            sDbxClient = new DbxClientV2(requestConfig, accessToken);
        }
    }

    /**
     * The SDK's default client. When the setting (system property
     * ilockersecurenotes.dropbox.server) names another server, such as http://127.0.0.1:8080,
     * every request of the client goes to that server instead of Dropbox's hosts.
     */
    private static OkHttpClient httpClient() {
        OkHttpClient client = OkHttp3Requestor.defaultOkHttpClient();
        HttpUrl server = HttpUrl.parse(System.getProperty("ilockersecurenotes.dropbox.server", ""));
        if (server == null) {
            return client;
        }
        return client.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build())
                .build())).build();
    }

    /**
     * Throws until init has been called at least once in this process.
     */
    public static DbxClientV2 getClient() {
        if (sDbxClient != null) {
            return sDbxClient;
        }

        throw new IllegalStateException("Client not initialized.");
    }
}
