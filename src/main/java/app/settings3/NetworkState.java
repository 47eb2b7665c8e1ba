package app.settings3;

/**
 * Constants only. There is no parser, so ordinal and name are the only mappings.
 */
public enum NetworkState {

    OK,
    ERROR_INTERNET,
    ERROR_WIFI,
    ERROR_DOWN;
}
