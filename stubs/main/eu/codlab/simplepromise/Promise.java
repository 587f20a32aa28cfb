// Stand-in for the simplepromise library, which no registry serves.
package eu.codlab.simplepromise;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import eu.codlab.simplepromise.solve.ErrorPromise;
import eu.codlab.simplepromise.solve.PromiseExec;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

public class Promise<T> {
    private static Handler _handler;

    private List<Solver<T>> _listeners = new ArrayList<>();
    private T _result;
    private Throwable _error;

    public static void setHandler(Handler handler) {
        _handler = handler;
    }

    public Promise(PromiseSolver<T> solver) {
        solver.onCall(new Solver<T>() {
            @Override
            public void resolve(T result) {
                settle(result, null);
            }

            @Override
            public void reject(Throwable error) {
                settle(null, error);
            }
        });
    }

    private synchronized void settle(T result, Throwable error) {
        if (null != _listeners) {
            _result = result;
            _error = error;
            for (Solver<T> listener : _listeners) {
                deliver(listener);
            }
            _listeners = null;
        }
    }

    private synchronized void listen(Solver<T> listener) {
        if (null == _listeners) {
            deliver(listener);
        } else {
            _listeners.add(listener);
        }
    }

    private void deliver(final Solver<T> listener) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (null == _error) {
                    listener.resolve(_result);
                } else {
                    listener.reject(_error);
                }
            }
        });
    }

    public <R> Promise<R> then(final PromiseExec<T, R> exec) {
        return new Promise<>(new PromiseSolver<R>() {
            @Override
            public void onCall(final Solver<R> next) {
                listen(new Solver<T>() {
                    @Override
                    public void resolve(T result) {
                        exec.onCall(result, next);
                    }

                    @Override
                    public void reject(Throwable error) {
                        next.reject(error);
                    }
                });
            }
        });
    }

    public void error(final ErrorPromise onError) {
        listen(new Solver<T>() {
            @Override
            public void resolve(T result) {
            }

            @Override
            public void reject(Throwable error) {
                onError.onError(error);
            }
        });
    }
}
