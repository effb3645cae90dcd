package app.debug;

/**
 * Screen mode held by ScreenState.
 */
public enum ScreenMode {
}
