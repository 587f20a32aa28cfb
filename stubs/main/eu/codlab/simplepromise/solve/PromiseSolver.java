// Stand-in for the simplepromise library, which no registry serves.
package eu.codlab.simplepromise.solve;

public interface PromiseSolver<T> {
    void onCall(Solver<T> solver);
}
