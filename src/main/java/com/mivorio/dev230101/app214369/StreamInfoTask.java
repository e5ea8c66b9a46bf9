/*
 * Fetches the SHOUTcast status page /7.html from the same host and port as a stream URL, strips
 * its HTML tags and splits the comma-separated text into seven fields that fill a TrackMetadata.
 * It runs as the background step of TrackInfoTask, which hands the result to the receiver on the
 * main thread. An IO failure, a field that is not a number, or fewer than seven fields all yield
 * the shared TrackMetadata.empty().
 */
package com.mivorio.dev230101.app214369;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast server's status line from /7.html beside the stream: current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate, song title.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    StreamInfoTask(TrackInfoReceiver receiver) {
        super(receiver);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // the server answers other clients with the stream itself
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder page = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                // readLine drops line breaks, so the lines are joined with nothing between them
                // before the tags are stripped.
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            // e.g. "<html><body>12,1,40,100,30,128,Artist - Song</body></html>"
            String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                return TrackMetadata.empty();
            }
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.totalListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6];
            return metadata;
        } catch (IOException | NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
