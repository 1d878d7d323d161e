package org.dratatro.utils;

public class DateTimeUtils {

    /**
     * Formats a duration in milliseconds, leaving out zero days, hours and minutes but always
     * showing seconds; leftover milliseconds are dropped. Example: 3,725,000 gives "1 hora, 2
     * minutos e 5 segundos".
     */
    public String mostrarTempo(long duration) {
        long difference = duration;

        long diffSeconds = 1000;
        long diffMinutes = diffSeconds * 60;
        long diffHours = diffMinutes * 60;
        long diffDays = diffHours * 24;

        long days, hours, minutes, seconds;

        days = difference / diffDays;
        difference = difference % diffDays;

        hours = difference / diffHours;
        difference = difference % diffHours;

        minutes = difference / diffMinutes;
        difference = difference % diffMinutes;

        seconds = difference / diffSeconds;
        String S = "";

        if(days!=0) {
            S += days + " dia, ";
        }
        if(hours!=0) {
            S += hours+ " hora, ";
        }
        if(minutes!=0) {
            S += minutes + " minutos e ";
        }
        S += seconds + " segundos";


        return S;
    }

}
