/*
 * JUnit tests, run without Robolectric, of the rules that need no device. They cover the guide
 * lease deadline, the unread-message count, the order in which WatchLaunchPolicy tries apps and
 * the targets it skips, when HomeOverridePolicy opens the guide, and the stay phase by local date.
 * A recording Backend answers WatchLaunchPolicy's lookups from a lambda and keeps every lookup it
 * was asked, so the order of tries can be checked.
 */
package app.ixvoto.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.ixvoto.tv.TvStayTimeline.Phase;
import app.ixvoto.tv.WatchLaunchPolicy.Result;
import app.ixvoto.tv.WatchLaunchPolicy.Service;
import app.ixvoto.tv.WatchLaunchPolicy.Target;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

import org.junit.Test;

/** The rules that the jobs rest on, which need no device. */
public class RulesTest {
    /**
     * Passes only if deadline throws IllegalArgumentException; any other exception escapes and
     * fails the test.
     */
    private static void refused(String serverTime, String expiresAt, long received, long now) {
        try {
            GuideLease.deadline(serverTime, expiresAt, received, now);
            fail("accepted " + expiresAt + " at " + now);
        } catch (IllegalArgumentException expected) { }
    }

    @Test
    public void guideLeaseTakesItsLengthFromTheServerAndRefusesBadOnes() {
        String t = "2026-12-17T10:00:00Z";
        // The lease length is the 45 s between server time and expiry, added to the 1,000,000 ms
        // receive time, so 1,000,000 + 45,000 = 1,045,000.
        assertEquals(1045000, GuideLease.deadline(t, "2026-12-17T10:00:45Z", 1000000, 1000000));
        // Each refused case breaks one rule: a lease of zero length, 60,001 ms (just over 60 s),
        // an expiry before the server time, a clock that went back, a negative receive time, a
        // lease already over, and a sum that would overflow a long.
        refused(t, t, 1000000, 1000000);
        refused(t, "2026-12-17T10:01:00.001Z", 1000000, 1000000);
        refused(t, "2026-12-17T09:59:59Z", 1000000, 1000000);
        refused(t, "2026-12-17T10:00:45Z", 1000000, 999999);
        refused(t, "2026-12-17T10:00:45Z", -1, 0);
        refused(t, "2026-12-17T10:00:45Z", 1000000, 1045000);
        refused(t, "2026-12-17T10:00:45Z", Long.MAX_VALUE - 10, Long.MAX_VALUE - 10);
    }

    @Test
    public void unreadMessagesCountAfterTheLastReadId() {
        List<String> ids = Arrays.asList("a", "b", "c");
        assertEquals(1, MessageReadState.unread(ids, "b"));
        assertEquals(0, MessageReadState.unread(ids, "c"));
        // A last-read id that is not in the list counts every message as unread.
        assertEquals(3, MessageReadState.unread(ids, ""));
        assertEquals(0, MessageReadState.unread(Collections.emptyList(), "x"));
        // An empty or null list counts as 0 unread, not an error.
        assertEquals(0, MessageReadState.unread(null, "x"));
    }

    /** A backend that records what was asked and answers from a rule. */
    private static final class Backend implements WatchLaunchPolicy.Backend {
        final List<String> asked = new ArrayList<>();
        final BiFunction<String, Boolean, Target> rule;
        Target opened;
        boolean failing;

        Backend(BiFunction<String, Boolean, Target> rule) {
            this.rule = rule;
        }

        @Override public Target resolve(String packageName, boolean leanback) {
            // Records the lookup as "package:leanback" or "package:launcher", so the list shows
            // the order of lookups.
            asked.add(packageName + (leanback ? ":leanback" : ":launcher"));
            return rule.apply(packageName, leanback);
        }

        @Override public void open(Target target) {
            if (failing) throw new SecurityException("refused");
            opened = target;
        }
    }

    @Test
    public void watchLaunchTriesCandidatesInOrderAndSkipsInvalidTargets() {
        Backend none = new Backend((p, l) -> null);
        // YouTube tries two packages, leanback before launcher for each, and gives UNAVAILABLE
        // when all four lookups find nothing.
        assertEquals(Result.UNAVAILABLE, WatchLaunchPolicy.open(Service.YOUTUBE, none));
        assertEquals(Arrays.asList("com.google.android.youtube.tv:leanback", "com.google.android.youtube.tv:launcher",
                "com.amazon.firetv.youtube:leanback", "com.amazon.firetv.youtube:launcher"), none.asked);

        // Each of the first package's targets is wrong in one way; the second package's launcher one is valid.
        Backend skipping = new Backend((p, l) -> {
            if (p.equals("com.google.android.youtube.tv")) {
                if (l) throw new IllegalStateException("lookup failed");
                return new Target(p, "Main", false, true, false);
            }
            // The second package's leanback answer names another package and is skipped; its
            // launcher answer is the one opened.
            return l ? new Target("other", "Main", true, true, true) : new Target(p, "Main", true, true, false);
        });
        assertEquals(Result.OPENED, WatchLaunchPolicy.open(Service.YOUTUBE, skipping));
        assertEquals("com.amazon.firetv.youtube", skipping.opened.packageName);
        for (Target bad : new Target[]{new Target("com.netflix.ninja", "", true, true, true),
                new Target("com.netflix.ninja", "Main", true, false, true),
                new Target("com.netflix.ninja", "Main", true, true, false)}) {
            // Each bad target differs from a valid one in one field: an empty second argument, a
            // false fourth argument, or a false last argument on a leanback lookup.
            assertEquals(Result.UNAVAILABLE, WatchLaunchPolicy.open(Service.NETFLIX, new Backend((p, l) -> l ? bad : null)));
        }

        Backend failing = new Backend((p, l) -> new Target(p, "Main", true, true, l));
        failing.failing = true;
        // An open that throws gives FAILED and stops there: the recorded lookups show that only
        // the first candidate was tried.
        assertEquals(Result.FAILED, WatchLaunchPolicy.open(Service.YOUTUBE, failing));
        assertEquals(1, failing.asked.size());
        assertEquals(Service.PRIME, WatchLaunchPolicy.service("prime"));
        // A name with no matching service gives null.
        assertEquals(null, WatchLaunchPolicy.service("hulu"));
    }

    @Test
    public void homeOverrideOpensOnlyFromStockHomeWhenEverythingAllows() {
        // The last two arguments are the current time and the time of the previous opening; -1
        // means no previous opening.
        assertTrue(HomeOverridePolicy.shouldOpen(true, "com.google.android.tvlauncher", true, false, false, 5000, -1));
        assertTrue(HomeOverridePolicy.shouldOpen(true, "com.amazon.tv.launcher", true, false, false, 5000, 2000));
        assertFalse(HomeOverridePolicy.shouldOpen(false, "com.google.android.tvlauncher", true, false, false, 5000, -1));
        // Only exact stock launcher package names count, so a name that only starts with one does
        // not.
        assertFalse(HomeOverridePolicy.shouldOpen(true, "com.google.android.tvlauncher.other", true, false, false, 5000, -1));
        assertFalse(HomeOverridePolicy.shouldOpen(true, null, true, false, false, 5000, -1));
        assertFalse(HomeOverridePolicy.shouldOpen(true, "com.google.android.tvlauncher", false, false, false, 5000, -1));
        assertFalse("setup window open",
                HomeOverridePolicy.shouldOpen(true, "com.google.android.tvlauncher", true, true, false, 5000, -1));
        assertFalse("paused", HomeOverridePolicy.shouldOpen(true, "com.google.android.tvlauncher", true, false, true, 5000, -1));
        // With the current time at 5000, a previous opening at 2000 leaves a 3000 ms gap and
        // opens, but one at 2001 leaves 2999 ms and does not, so 3 seconds is the minimum gap.
        assertFalse(HomeOverridePolicy.shouldOpen(true, "com.google.android.tvlauncher", true, false, false, 5000, 2001));
    }

    private static Phase at(String now) {
        // Arrival at 23:30 UTC is 00:30 in Berlin on the next local date, and departure at 09:00
        // UTC is 10:00 local on the same date.
        return TvStayTimeline.phase("Europe/Berlin", "2026-12-14T23:30:00Z", "2026-12-18T09:00:00Z",
                Instant.parse(now).toEpochMilli());
    }

    /** Arrival is 15 December and departure 18 December in Berlin, an hour ahead of UTC. */
    @Test
    public void stayPhasesFollowLocalDatesInThePropertysTimezone() {
        assertEquals(Phase.GENERAL, at("2026-12-14T22:59:59Z"));
        // The arrival phase begins at local midnight of the arrival date, 23:00 UTC the evening
        // before, not at the arrival time.
        assertEquals(Phase.ARRIVAL, at("2026-12-14T23:00:00Z"));
        assertEquals(Phase.STAY, at("2026-12-15T23:00:00Z"));
        assertEquals(Phase.STAY, at("2026-12-17T22:59:59Z"));
        // The departure date's local midnight starts the departure phase, which lasts for the
        // whole local day.
        assertEquals(Phase.DEPARTURE, at("2026-12-17T23:00:00Z"));
        assertEquals(Phase.GENERAL, at("2026-12-18T23:00:00Z"));
        // An empty arrival time gives GENERAL instead of an error.
        assertEquals(Phase.GENERAL, TvStayTimeline.phase("Europe/Berlin", "", "2026-12-18T09:00:00Z", 0));
        // An unknown time zone falls back to GENERAL instead of throwing.
        assertEquals(Phase.GENERAL, TvStayTimeline.phase("Mars/Base", "2026-12-14T23:30:00Z", "2026-12-18T09:00:00Z",
                Instant.parse("2026-12-16T12:00:00Z").toEpochMilli()));
        // A departure before the arrival is treated as no stay.
        assertEquals(Phase.GENERAL, TvStayTimeline.phase("UTC", "2026-12-18T09:00:00Z", "2026-12-14T09:00:00Z",
                Instant.parse("2026-12-16T12:00:00Z").toEpochMilli()));
    }
}
