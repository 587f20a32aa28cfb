// Stand-in for the simplepromise library, which no registry serves.
package eu.codlab.simplepromise.solve;

public interface Solver<T> {
    void resolve(T result);

    void reject(Throwable error);
}
