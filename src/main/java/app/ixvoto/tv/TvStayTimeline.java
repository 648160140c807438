package app.ixvoto.tv;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/** Places the current moment within the guest's stay, by local dates in the property's timezone. */
public final class TvStayTimeline {
    public enum Phase { GENERAL, ARRIVAL, STAY, DEPARTURE }

    /**
     * ARRIVAL on the arrival date, DEPARTURE on the departure date, STAY between them. Before
     * arrival, after departure, or with a missing or unreadable stay it is GENERAL.
     */
    public static Phase phase(String timezone, String arrivalAt, String departureAt, long nowMillis) {
        try {
            ZoneId zone = ZoneId.of(timezone);
            LocalDate arrival = Instant.parse(arrivalAt).atZone(zone).toLocalDate();
            LocalDate departure = Instant.parse(departureAt).atZone(zone).toLocalDate();
            LocalDate today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate();
            if (departure.isBefore(arrival) || today.isBefore(arrival) || today.isAfter(departure)) {
                return Phase.GENERAL;
            }
            if (today.equals(arrival)) return Phase.ARRIVAL;
            return today.equals(departure) ? Phase.DEPARTURE : Phase.STAY;
        } catch (RuntimeException unreadable) {
            return Phase.GENERAL;
        }
    }

    private TvStayTimeline() { }
}
