package app.download;

/**
 * Kind of a queued file task: a newer OPEN request replaces queued OPEN and LIST requests, a newer
 * LIST replaces queued LIST requests, and OTHER requests are never replaced.
 */
public enum TaskKind {
    LIST,
    OPEN,
    OTHER
}
