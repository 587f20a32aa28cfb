// Stand-in for the simplepromise library, which no registry serves.
package eu.codlab.simplepromise.solve;

public interface PromiseExec<T, R> {
    void onCall(T result, Solver<R> solver);
}
