package com.renneza.ilockersecurenotes.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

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
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
            sDbxClient = new DbxClientV2(requestConfig, accessToken);
        }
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
