/*
 * Turns the server's lease, the gap between serverTime and expiresAt, into a deadline on the
 * elapsed-realtime clock counted from when the request started. Leases that are non-positive,
 * longer than 60 seconds, or already used up are rejected.
 */
package app.ixvoto.tv;

import java.time.Instant;

/** Calculates the device's relative guide lease on the TV's local clock. */
public final class GuideLease {

  private static final long MAX_LEASE_MS = 60 * 1000L;

  public static long deadline(
      String serverTime, String expiresAt, long receivedAtElapsed, long nowElapsed) {
    long lease =
        Instant.parse(expiresAt).toEpochMilli() - Instant.parse(serverTime).toEpochMilli();
    if (lease <= 0
        || lease > MAX_LEASE_MS
        || receivedAtElapsed < 0
        || nowElapsed < receivedAtElapsed
        || receivedAtElapsed > Long.MAX_VALUE - lease) {
      throw new IllegalArgumentException("Invalid guide lease");
    }
    // Example: a 45 second lease with receivedAtElapsed 200000 gives 245000; a nowElapsed of
    // 245000 or more throws.
    long deadline = receivedAtElapsed + lease;
    if (nowElapsed >= deadline) throw new IllegalArgumentException("Expired guide lease");
    return deadline;
  }
}
