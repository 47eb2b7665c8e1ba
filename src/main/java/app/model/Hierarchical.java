/*
 * Groups two callbacks that report an Outcome: Resolver returns a Hierarchical for a Request or
 * throws RequestException, and Notifier dispatches one.
 */
package app.model;

import app.request.Request;
import app.result.Outcome;

public interface Hierarchical {
    interface Resolver {
        Outcome getResult();
        Hierarchical resolve(Request request) throws Request.RequestException;
    }

    interface Notifier {
        Outcome getResult();
        void dispatch(Hierarchical hierarchical, Request request);
    }
}
