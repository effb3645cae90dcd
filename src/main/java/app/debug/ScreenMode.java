package app.debug;

/**
 * Screen mode held by ScreenState; nothing reads or sets it yet, so it has no values.
 */
public enum ScreenMode {
}
