package app.result;

/**
 * The result a resolver or notifier reports.
 */
public class Outcome {
}
