package com.mivorio.dev842139.app994893;

import java.io.IOException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTcast status page (/7.html on the stream's host and port), whose body
 * is "CurrentListeners,StreamStatus,PeakListeners,MaxListeners,UniqueListeners,Bitrate,SongTitle".
 * Failures: -1 when the page cannot be read, -3 when it is not a status page.
 */
public class HtmlMetadataTask extends TrackInfoTask<String> {

    /** SHOUTcast servers send 7.html only to browsers; others get the audio stream. */
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";
    /** A status page is one short line; a longer reply is not one. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;
    /**
     * DOTALL lets the body span several lines, and the lazy group stops at the first closing body
     * tag.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Matches decimal ("&#233;"), hexadecimal ("&#xE9;") and named ("&amp;") references. A
     * reference without its closing ';' is left alone.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

    public HtmlMetadataTask(TrackInfoTask.OnCompleteListener listener) {
        super(listener);
    }

    public HtmlMetadataTask(Downloader.Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        url = ((params != null) && (params.length > 0)) ? params[0] : null;
        String page;
        try {
            URL stream = new URL(url);
            // Keeps the stream's protocol, host and port and replaces only the path. A stream URL
            // with no port gives -1, which URL takes as the protocol's default port.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            page = Downloader.fetchText(status.toString(), USER_AGENT, MAX_PAGE_BYTES);
        } catch (IOException e) {
            return fail(ERROR_READ);
        } catch (RuntimeException e) {
            // A missing url, or an https page the platform refuses.
            return fail(ERROR_READ);
        }
        // Checked once, after the download, which is the slow step. A cancelled task yields null
        // rather than a failure code.
        if (isCancelled())
            return null;
        StreamMetadata metadata = parse(page);
        return (metadata != null) ? metadata : fail(ERROR_PARSE);
    }

    /** The metadata in a status page, or null when the page is not one. */
    private static StreamMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find())
            return null;
        // The song title is last and may itself contain commas.
        String[] values = body.group(1).trim().split(",", 7);
        // A body with fewer than seven comma-separated fields is not a status page.
        if (values.length < 7)
            return null;
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(values[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata(decodeEntities(values[6]).trim());
        metadata.currentListeners = numbers[0];
        // online takes the StreamStatus number exactly as the server sent it.
        metadata.online = numbers[1];
        metadata.peakListeners = numbers[2];
        metadata.maxListeners = numbers[3];
        metadata.uniqueListeners = numbers[4];
        metadata.bitrate = numbers[5];
        return metadata;
    }

    /** Replaces the character references the server may use in a title; others stay as written. */
    private static String decodeEntities(String text) {
        Matcher m = ENTITY.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String replacement = null;
            if (name.charAt(0) == '#') {
                try {
                    // The pattern puts a digit or an x after '#', so charAt(1) always exists. For
                    // example, "&#x41;" parses 41 in base 16 to 65, which is 'A'.
                    int code = ((name.charAt(1) == 'x') || (name.charAt(1) == 'X'))
                            ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                    // A number above the Unicode range is kept as written.
                    if (Character.isValidCodePoint(code))
                        replacement = new String(Character.toChars(code));
                } catch (NumberFormatException e) {
                    // Too large a number; kept as written.
                }
            } else if ("amp".equals(name)) {
                replacement = "&";
            } else if ("lt".equals(name)) {
                replacement = "<";
            } else if ("gt".equals(name)) {
                replacement = ">";
            } else if ("quot".equals(name)) {
                replacement = "\"";
            } else if ("apos".equals(name)) {
                replacement = "'";
            } else if ("nbsp".equals(name)) {
                replacement = " ";
            }
            // quoteReplacement stops '$' and '\' in the title from being read as group references.
            // An unknown name is written back unchanged.
            m.appendReplacement(out, Matcher.quoteReplacement((replacement != null) ? replacement : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }
}
