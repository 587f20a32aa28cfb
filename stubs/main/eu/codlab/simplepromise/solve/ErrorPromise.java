// Stand-in for the simplepromise library, which no registry serves.
package eu.codlab.simplepromise.solve;

public interface ErrorPromise {
    void onError(Throwable error);
}
