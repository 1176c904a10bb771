package com.jalnobex.boda;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status: the /7.html page at the root of the stream's
 * address (same scheme, host and port). A non-200 answer, an I/O error or a malformed body is
 * reported as onMetadataError.
 */
class ShoutcastMetadataTask extends MetadataTask<String> {
    interface Listener {
        void onMetadataLoaded(ShoutcastMetadata metaData);
        void onMetadataError();
    }

    private static final int TIMEOUT_MS = 5000;

    private final Listener listener;
    private ShoutcastMetadata metaData;

    ShoutcastMetadataTask(Listener listener) {
        super(null);
        this.listener = listener;
    }

    /**
     * Servers of this kind answer the status page only to browser-like clients, hence the
     * User-Agent.
     */
    @Override
    void load(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        URL statusUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        try {
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            StringBuilder body = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            metaData = ShoutcastMetadata.parse(body.toString());
            if (metaData == null) {
                throw new IOException("Malformed status page");
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    void onLoaded() {
        listener.onMetadataLoaded(metaData);
    }

    @Override
    void onFailed() {
        listener.onMetadataError();
    }
}
