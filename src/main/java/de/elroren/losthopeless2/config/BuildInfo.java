package de.elroren.losthopeless2.config;

/** Build-time settings. */
public final class BuildInfo {
  /** Version label of this build. */
  public static final String VERSION = "ALPHA";

  /** Whether this is a debug build. */
  public static final boolean DEBUG = false;

  /**
   * Holds only constants; the private constructor blocks instantiation.
   */
  private BuildInfo() {
  }
}
