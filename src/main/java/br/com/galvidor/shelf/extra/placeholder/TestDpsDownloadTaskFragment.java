/*
 * Lets a developer download any typed URL through the injected download manager and then drive the
 * resulting task by hand. Start builds a new task with a temporary file and a final file in the
 * cache folder. Pause, resume and cancel act on the current task and do nothing before one exists.
 * The fragment is also the task's listener. Each callback becomes a status string that is posted
 * to the UI thread, so callbacks made off that thread can still update the view.
 */
package br.com.galvidor.shelf.extra.placeholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadManager;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadTask;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadTaskStatus;
import br.com.galvidor.shelf.extra.downloadmanager.IDpsDownloadTaskResponse;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;

/**
 * Debug tester of the download manager: downloads a URL into the cache folder, with pause, resume
 * and cancel, and shows the task's progress.
 */
public class TestDpsDownloadTaskFragment extends Fragment implements View.OnClickListener, IDpsDownloadTaskResponse {
    /**
     * Filled by the constructor from the application graph, so both are available before any view
     * exists.
     */
    @Inject ThreadUtils _threadUtils;
    @Inject DpsDownloadManager _downloadManager;

    private EditText _urlInput;
    private TextView _statusView;
    private Button _startButton;
    private Button _pauseButton;
    private Button _resumeButton;
    private Button _cancelButton;

    /**
     * The task started last. It is null until Start creates one, and null again if the manager
     * returns no task.
     */
    private DpsDownloadTask _task = null;

    public TestDpsDownloadTaskFragment() {
        super();
        // Injection runs in the constructor, so it also runs when the fragment manager recreates
        // the fragment.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _urlInput = new EditText(getActivity());
        _urlInput.setHint("URL");
        _startButton = createButton("Start");
        _pauseButton = createButton("Pause");
        _resumeButton = createButton("Resume");
        _cancelButton = createButton("Cancel");
        _statusView = new TextView(getActivity());

        LinearLayout buttons = new LinearLayout(getActivity());
        buttons.addView(_startButton);
        buttons.addView(_pauseButton);
        buttons.addView(_resumeButton);
        buttons.addView(_cancelButton);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(_urlInput);
        layout.addView(buttons);
        layout.addView(_statusView);
        return layout;
    }

    private Button createButton(String text) {
        Button button = new Button(getActivity());
        button.setText(text);
        button.setOnClickListener(this);
        // Width 0 with weight 1 shares the row equally among the four buttons.
        button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    @Override
    public void onClick(View view) {
        // Start is checked before the null test so it works with no task, while the other buttons
        // are ignored until a task exists.
        if (view == _startButton) {
            startDownload();
        } else if (_task != null) {
            if (view == _pauseButton) {
                _task.pause();
            } else if (view == _resumeButton) {
                _task.resume();
            } else if (view == _cancelButton) {
                _task.cancel();
            }
        }
    }

    private void startDownload() {
        try {
            URL url = new URL(_urlInput.getText().toString());
            File cacheDir = getActivity().getCacheDir();

            // Lets the old task go before a new one is made for the same two cache paths.
            if (_task != null) {
                _task.release();
            }
            // Every test download uses the same two fixed file names in the app's cache folder.
            _task = _downloadManager.createDownload(url, new File(cacheDir, "test_download.tmp"), new File(cacheDir, "test_download"), null, null, this);
            if (_task != null) {
                _task.start();
            }
        } catch (MalformedURLException e) {
            showStatus(e.toString());
        }
    }

    @Override
    public void onTaskStarted(DpsDownloadTask task) {
        showStatus(DpsDownloadTaskStatus.DOWNLOADING.toString());
    }

    @Override
    public void onTaskProgress(DpsDownloadTask task, long bytesDownloaded, long bytesTotal) {
        showStatus(bytesDownloaded + " / " + bytesTotal);
    }

    @Override
    public void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus statusCode, Throwable error) {
        // On failure, shows the status and the error. Otherwise, shows the status and the path of
        // the file the task downloads to.
        showStatus(error != null ? statusCode + ": " + error : statusCode + ": " + task.getDownloadToFile());
    }

    private void showStatus(String status) {
        _threadUtils.runOnUiThread(new StatusUpdate(status));
    }

    private class StatusUpdate implements Runnable {
        private final String _status;

        StatusUpdate(String status) {
            _status = status;
        }

        @Override
        public void run() {
            // Guards against a status arriving before onCreateView has built the view.
            if (_statusView != null) {
                _statusView.setText(_status);
            }
        }
    }
}
