package app.ixvoto.tv;

import java.util.List;

public final class MessageReadState {
  /**
   * Counts the ids after lastReadId, and an unknown id counts all. Example: [a, b, c] with "b"
   * gives 1.
   */
  public static int unread(List<String> unreadIds, String lastReadId) {
    if (unreadIds == null || unreadIds.isEmpty()) return 0;
    int position = unreadIds.indexOf(lastReadId);
    return position < 0 ? unreadIds.size() : unreadIds.size() - position - 1;
  }
}
