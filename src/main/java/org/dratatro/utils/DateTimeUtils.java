/*
 * Formats a duration in milliseconds as Portuguese text of days, hours, minutes and seconds.
 */
package org.dratatro.utils;

public class DateTimeUtils {

    public String mostrarTempo(long duration) {
        long difference = duration;

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long days, hours, minutes, seconds;

        // Example: 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second, i.e. "1 dia, 1 hora, 1
        // minutos e 1 segundos".
        days = difference / daysInMilli;
        difference = difference % daysInMilli;

        hours = difference / hoursInMilli;
        difference = difference % hoursInMilli;

        minutes = difference / minutesInMilli;
        difference = difference % minutesInMilli;

        seconds = difference / secondsInMilli;
        String texto = "";

        // Zero units are left out: 61000 ms gives "1 minutos e 1 segundos".
        if(days!=0) {
            texto += days + " dia, ";
        }
        if(hours!=0) {
            texto += hours+ " hora, ";
        }
        if(minutes!=0) {
            texto += minutes + " minutos e ";
        }
        // Seconds always appear, so 0 gives "0 segundos"; milliseconds under a second are dropped.
        texto += seconds + " segundos";


        return texto;
    }

}
