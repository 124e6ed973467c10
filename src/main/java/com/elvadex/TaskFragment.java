/*
 * Runs a background AsyncTask from a retained fragment and reports its progress, cancellation and
 * completion to the host activity, which must implement TaskCallbacks. The task counts 0 to 99
 * with a 100 ms sleep per step, about ten seconds in all, and shows a progress dialog while it
 * runs. Because the fragment is retained, the task keeps running across a rotation: onDetach
 * clears the callbacks and closes the dialog, and onAttach rebinds to the new activity and shows a
 * new dialog.
 */
package com.elvadex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;

public class TaskFragment extends Fragment {

    /**
     * Callback interface through which the fragment will report the task's
     * progress and results back to the Activity.
     */
    interface TaskCallbacks {
        void onPreExecute();
        void onProgressUpdate(int percent);
        void onCancelled();
        void onPostExecute();
    }

    /**
     * Null between onDetach and the next onAttach; every callback checks for null, so events fired
     * during a rotation are dropped rather than sent to a destroyed activity.
     */
    private TaskCallbacks mCallbacks;
    /**
     * Created only in onCreate, which a retained fragment does not rerun on rotation, so each
     * fragment instance runs the task once.
     */
    private DummyTask mTask;
    private ProgressDialog progressDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement TaskCallbacks.
        mCallbacks = (TaskCallbacks) activity;
        // After a rotation the task still running shows its dialog on the new activity.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            progressDialog = ProgressDialog.show(activity, "Avail", "Getting", false, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);

        // Create and execute the background task.
        mTask = new DummyTask();
        mTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
        // The dialog belongs to the activity that goes.
        progressDialog.dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private class DummyTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            // onPreExecute runs synchronously on the main thread inside execute(), called from
            // onCreate after onAttach, so getActivity() is set here.
            progressDialog=new ProgressDialog(getActivity());
            progressDialog.setMessage("Getting");
            progressDialog.setTitle("Avail");
            progressDialog.show();
            if (mCallbacks != null) {
                mCallbacks.onPreExecute();
            }
        }

        @Override
        protected Void doInBackground(Void... ignore) {
            // Cancellation is checked before each step; example: uncancelled, i runs 0 to 99, so
            // the last progress reported is 99, after about 10 s.
            for (int i = 0; !isCancelled() && i < 100; i++) {
                SystemClock.sleep(100);
                publishProgress(i);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... percent) {
            if (mCallbacks != null) {
                mCallbacks.onProgressUpdate(percent[0]);
            }
        }

        @Override
        protected void onCancelled() {
            // The task dismisses whichever dialog the field holds at that moment, which after a
            // rotation is the one onAttach created.
            progressDialog.dismiss();
            if (mCallbacks != null) {
                mCallbacks.onCancelled();
            }
        }

        @Override
        protected void onPostExecute(Void ignore) {
            progressDialog.dismiss();
            if (mCallbacks != null) {
                mCallbacks.onPostExecute();
            }
        }
    }
}
