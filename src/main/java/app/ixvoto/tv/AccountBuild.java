package app.ixvoto.tv;

/**
 * Public TV account-pairing coordinates. The private polling and device keys
 * are separately generated for every pairing attempt.
 */
public final class AccountBuild {

  public static final boolean ENABLED = true;

  /**
   * Action names are appended directly, so this must end with a slash.
   */
  public static final String API = "https://admin.tvpairing.example/api/tv/";
}
