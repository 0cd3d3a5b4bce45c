package com.ralvevia.dmngremote.format;

import android.text.Html;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Grabs HTML files from a given url.
 */

public class SrcGrabber {

    /**
     * The reader is kept in a field only so closeReader can reach it from the finally block.
     */
    private BufferedReader mReader = null;
    /**
     * A new list is made for each call, so a call returns only its own page's lines.
     */
    private ArrayList<String> mArrayList = new ArrayList<String>();
    /**
     * The buffer accumulates the full page text with line separators; it is reset per call but
     * never returned.
     */
    private StringBuffer mBuffer = new StringBuffer(2000);
    private String mNewLine = System.getProperty("line.separator");
    private String lighttpdAuthentication;

    /**
     * Receives a URL for a HTML file and collects the text of its lines containing links.
     *
     * @param url A String containing the address of the downloadable link to a HTML file.
     * @return ArrayList of Strings containing the text of the lines of the HTML file that contain "href".
     * @throws IOException if there is a problem with the data acquisition from the given URL.
     * @throws URISyntaxException declared for URI syntax errors.
     */
    public ArrayList<String> grabSource(String url) throws IOException, URISyntaxException {
        mBuffer.setLength(0);
        mArrayList = new ArrayList<String>();
        URL source = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) source.openConnection();
        try {
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            mReader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while((line = mReader.readLine()) != null) {
                mBuffer.append(line);
                if(line.contains("href")) {
                    // A space is inserted after every '>' so text from adjacent tags stays
                    // separated once Html.fromHtml strips the markup.
                    String fileInfo = Html.fromHtml(line.replaceAll(">", "> ")).toString();
                    mArrayList.add(fileInfo);
                }
                mBuffer.append(mNewLine);
            }
        } finally {
            // Runs on success and failure alike, so the stream and connection are released even
            // when reading throws.
            closeReader();
            urlConnection.disconnect();
        }
        return mArrayList;
    }

    /**
     * Closes the underlying {@link BufferedReader}.
     */
    private void closeReader() {
        if (mReader != null) {
            try {
                mReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
