/*
 * Runs one loading task as soon as the controller is built and lets any number of callers wait for
 * its outcome. The task's result callback moves a shared observable state from STARTED to SUCCESS
 * or FAILURE. Each launch registers an observer that, on a final state, closes the optional
 * progress dialog and reports success or failure. Registering replays the current state, so a
 * caller that launches after the task has finished is answered at once.
 */
package zendezo.startup;

import android.app.Activity;

import cn.m4399.operate.FfmpegLoader;
import cn.m4399.operate.ResultCallback5;

import result.Result;

import java.util.Observable;
import java.util.Observer;

public class StartupController {
    private final FfmpegLoader startTask;

    private enum State {NOT_START, STARTED, FAILURE, SUCCESS}

    private static class StateHolder extends Observable {
        private State state = State.NOT_START;

        public synchronized State getState() {
            return state;
        }

        /**
         * Pushes the current state to the new observer immediately, under the same lock as
         * setState, so no transition can slip in between registering and notifying.
         */
        @Override
        public synchronized void addObserver(Observer o) {
            super.addObserver(o);
            o.update(this, state);
        }

        public synchronized void setState(State state) {
            this.state = state;
            // setChanged is required, otherwise Observable.notifyObservers delivers nothing.
            setChanged();
            notifyObservers(state);
        }
    }

    private final StateHolder stateHolder = new StateHolder();

    public StartupController(Activity activity) {
        startTask = new FfmpegLoader(activity, new ResultCallback5<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                stateHolder.setState(result.isSuccess() ? State.SUCCESS : State.FAILURE);
            }
        });
        startOperation();
    }

    private void startOperation() {
        stateHolder.setState(State.STARTED);
        startTask.start();
    }

    public void launch(final ResultCallback5<Void> callback) {
        launchWithCallback(true, callback);
    }

    public void launchWithCallback(final boolean showProgress, final ResultCallback5<Void> callback) {
        if (showProgress) {
            startTask.createProgressDialog();
        }

        stateHolder.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                State currState = stateHolder.getState();
                if (currState == State.SUCCESS || currState == State.FAILURE) {
                    if (showProgress) {
                        startTask.dismissProgress();
                    }
                    callback.onResult(currState == State.SUCCESS ? Result.SUCCESS : Result.FAILURE);
                }
            }
        });
    }
}
