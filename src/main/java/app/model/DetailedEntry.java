/*
 * An entry whose first three constructor arguments go to BaseEntry, making rho its getStart and
 * tau its getLabel. It adds four timestamps, four longs and a trailing string, all final.
 */
package app.model;

import app.time.Timestamp;

public class DetailedEntry extends BaseEntry {
    private final Timestamp theta;
    private final Timestamp iota;
    private final Timestamp kappa;
    private final Timestamp lambda;
    private final long mu;
    private final long nu;
    private final long xi;
    private final long omicron;
    private final String pi;

    /**
     * Package-private; each argument after tau is stored in the field of the same name.
     */
    DetailedEntry(long rho,
                  long sigma,
                  String tau,
                  Timestamp theta,
                  Timestamp iota,
                  Timestamp kappa,
                  Timestamp lambda,
                  long mu,
                  long nu,
                  long xi,
                  long omicron,
                  String pi) {

        super(rho, sigma, tau);
        this.theta = theta;
        this.iota = iota;
        this.kappa = kappa;
        this.lambda = lambda;
        this.mu = mu;
        this.nu = nu;
        this.xi = xi;
        this.omicron = omicron;
        this.pi = pi;
    }
}
