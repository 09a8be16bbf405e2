package com.obtanor.atworkseries.fragment.backup;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the Dropbox client built from a stored access token. init and configure do the same job:
 * each builds a new client for the token, identified to Dropbox by the given client name.
 */
public class DropboxSession {

    private static DbxClientV2 client;

    public static void init(String accessToken, String clientIdentifier) {
        DbxRequestConfig config = DbxRequestConfig.newBuilder(clientIdentifier).build();
        client = new DbxClientV2(config, accessToken);
    }

    public static void configure(String accessToken, String clientIdentifier) {
        init(accessToken, clientIdentifier);
    }

    /**
     * The client built by the last init or configure, or null before the first one.
     */
    public static DbxClientV2 getClient() {
        return client;
    }
}
