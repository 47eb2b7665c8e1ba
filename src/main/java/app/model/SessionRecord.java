/*
 * Bundles nine parts of a record, all set by one package-private constructor; only the Body can be
 * read from outside, through getBody.
 */
package app.model;

public class SessionRecord implements ListDialog {
    private TimeSpan gamma;
    private Body delta;
    private Header epsilon;
    private TimeoutHolder zeta;
    private IntValue eta;
    private Meta theta;
    private Footer iota;
    private LongValue kappa;
    private String lambda;

    /**
     * Arguments are stored as given with no null checks, so getBody returns whatever was passed as
     * delta.
     */
    SessionRecord(TimeSpan gamma,
                  Body delta,
                  Header epsilon,
                  TimeoutHolder zeta,
                  IntValue eta,
                  Meta theta,
                  Footer iota,
                  LongValue kappa,
                  String lambda) {
        this.gamma = gamma;
        this.delta = delta;
        this.epsilon = epsilon;
        this.zeta = zeta;
        this.eta = eta;
        this.theta = theta;
        this.iota = iota;
        this.kappa = kappa;
        this.lambda = lambda;
    }

    public Body getBody() {
        return delta;
    }
}
