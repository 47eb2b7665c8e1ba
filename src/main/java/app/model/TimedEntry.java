/*
 * An entry whose constructor hands omega, aleph and bet to BaseEntry, making omega its getStart
 * and bet its getLabel. It then stores four timestamps and three longs.
 */
package app.model;

import app.time.Timestamp;

public class TimedEntry extends BaseEntry {
    private final Timestamp rho;
    private final Timestamp sigma;
    private final Timestamp tau;
    private final Timestamp upsilon;
    private final long phi;
    private final long chi;
    private final long psi;

    /**
     * The names shift here: this aleph lands in BaseEntry's second slot, not in BaseEntry's own
     * aleph.
     */
    TimedEntry(long omega,
               long aleph,
               String bet,
               Timestamp rho,
               Timestamp sigma,
               Timestamp tau,
               Timestamp upsilon,
               long phi,
               long chi,
               long psi) {

        super(omega, aleph, bet);
        this.rho = rho;
        this.sigma = sigma;
        this.tau = tau;
        this.upsilon = upsilon;
        this.phi = phi;
        this.chi = chi;
        this.psi = psi;
    }
}
