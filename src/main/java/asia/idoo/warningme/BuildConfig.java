package asia.idoo.warningme;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
