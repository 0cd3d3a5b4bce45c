package com.ralvevia.dmngremote.format;

import java.util.concurrent.TimeUnit;

/**
 * Converts long values of milliseconds to String objects.
 */

public class DurationUtils {

    /**
     * Converts a given time in milliseconds to a formatted String object.
     *
     * @param duration A long value that represents the total of milliseconds that will be formatted to String.
     * @return A String object containing the formatted duration in hours(h), minutes(mn), seconds(s).
     */
    public static String format(long duration) {
        StringBuilder formattedDuration = new StringBuilder();
        long seconds, minutes, hours;
        // Under a minute only seconds are shown, e.g. 5000 gives "5s".
        seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
        if(seconds >= 60) {
            minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
            // Seconds become the remainder within the minute: 3725000 ms gives 3725 s, minus 62
            // min, giving 5 s.
            seconds -= TimeUnit.MINUTES.toSeconds(minutes);
            if(minutes >= 60) {
                hours = TimeUnit.MILLISECONDS.toHours(duration);
                minutes -= TimeUnit.HOURS.toMinutes(hours);
                formattedDuration.append(hours).append("h");
                // Once hours are shown, minutes are zero-padded: 3725000 ms formats as
                // "1h02mn05s".
                if(minutes < 10) {
                    formattedDuration.append(0);
                }
            }
            formattedDuration.append(minutes).append("mn");
            // Seconds are padded whenever minutes are shown, e.g. 65000 gives "1mn05s".
            if(seconds < 10) {
                formattedDuration.append(0);
            }
        }
        formattedDuration.append(seconds).append("s");
        return formattedDuration.toString();
    }
}
