package app.build;

/**
 * How the running app was installed: a debug build, a plain APK, or from an app bundle (AAB).
 */
public enum SourceType
{
    DEBUG,
    APK,
    AAB;
}
