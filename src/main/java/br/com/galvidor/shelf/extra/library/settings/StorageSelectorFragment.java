/*
 * Dialog that lists storage locations with a radio button each, letting the user pick where data
 * is stored. The adapter reads _locations, which refreshUi reloads on a background executor and
 * swaps in on the UI thread before notifying the list. refreshUi runs when the activity is created
 * and whenever the storage-changed signal fires; that handler is registered in onCreate and
 * removed in onDestroy. Clicking a writable row saves its volume id and capacity, or nulls for
 * internal storage, and then dismisses the dialog.
 */
package br.com.galvidor.shelf.extra.library.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.FileUtils;
import br.com.galvidor.shelf.extra.utils.PreferencesService;
import br.com.galvidor.shelf.extra.utils.StorageLocation;
import br.com.galvidor.shelf.extra.utils.StorageUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import com.google.common.base.Objects;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    @Inject
    PreferencesService _preferencesService;
    @Inject
    StorageUtils _storageUtils;
    @Inject
    FileUtils _fileUtils;
    @Inject
    BackgroundExecutor _executor;

    BaseAdapter _storageAdapter;
    /**
     * Null until the first background load finishes. getCount treats that as empty, so getItem is
     * never reached before then.
     */
    private List<StorageLocation> _locations;

    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            refreshUi();
        }
    };

    /**
     * Injection runs in the constructor so the fields are ready by the time the adapter draws
     * rows.
     */
    public StorageSelectorFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _storageAdapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = null;

                // Holder reuse: a fresh row is inflated and its three views are cached in the tag,
                // while a recycled row reuses the cached views.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.simple_list_item_2_single_choice, parent, false);
                    holder = new ViewHolder();

                    holder.titleView = (TextView) convertView.findViewById(R.id.text1);
                    holder.sizeView = (TextView) convertView.findViewById(R.id.text2);
                    holder.radioButton = (RadioButton) convertView.findViewById(R.id.radio);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                StorageLocation location = (StorageLocation) getItem(position);

                if (location.isInternal()) {
                    holder.titleView.setText(R.string.storage_location_internal);
                } else {
                    holder.titleView.setText(
                            String.format(getResources().getString(R.string.storage_location_external),
                                    _fileUtils.getReadableFileSize(location.getTotalBytes()).first,
                                    _fileUtils.getReadableFileSize(location.getTotalBytes()).second));
                }

                // If the location is not writeable, gray it out since we cannot write there
                if (location.canWrite()) {
                    holder.sizeView.setText(String.format(getResources().getString(R.string.storage_location_free_space),
                            _fileUtils.getReadableFileSize(location.getFreeBytes()).first,
                            _fileUtils.getReadableFileSize(location.getFreeBytes()).second));
                    // Alpha and the radio state below are set in both branches because a recycled
                    // row keeps whatever values its previous position left.
                    convertView.setAlpha(1.0f);
                } else {
                    holder.sizeView.setText(getResources().getString(R.string.storage_location_removed));
                    convertView.setAlpha(0.4f);
                }

                // Objects.equal is null-safe on both sides. A null selected id, which onItemClick
                // stores for internal storage, therefore matches only a location whose id is also
                // null.
                if (Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId())) {
                    holder.radioButton.setChecked(true);
                } else {
                    holder.radioButton.setChecked(false);
                }

                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return _locations.get(position);
            }

            @Override
            public int getCount() {
                return _locations == null ? 0 : _locations.size();
            }

            // ListView does not deliver clicks for disabled rows, so only writable locations reach
            // onItemClick.
            @Override
            public boolean isEnabled(int position) {
                StorageLocation location = (StorageLocation) getItem(position);
                return location.canWrite();
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler is registered here and removed in onDestroy.
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }

    @Override
    public void onDestroy() {
        // Removing the handler before the fragment is destroyed keeps the signal from calling
        // refreshUi on a dead fragment.
        _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refreshUi();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogContentView = LayoutInflater.from(getActivity()).inflate(R.layout.storage_selector, null);
        // The cast requires the root of the storage_selector layout to be a ListView.
        ListView listView = (ListView) dialogContentView;
        listView.setAdapter(_storageAdapter);
        listView.setOnItemClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.storage_location_dialog_title);
        builder.setView(listView);

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StorageLocation location = (StorageLocation) _storageAdapter.getItem(position);

        // Internal storage is recorded by clearing both the volume id and the capacity to null;
        // external storage stores its id and total bytes.
        if (location.isInternal()) {
            _storageUtils.setSelectedLocationVolumeId(null);
            _storageUtils.setSelectedLocationCapacity(null);
        } else {
            _storageUtils.setSelectedLocationVolumeId(location.getVolumeId());
            _storageUtils.setSelectedLocationCapacity(location.getTotalBytes());
        }

        // dismissAllowingStateLoss avoids the exception a plain dismiss can throw after the
        // activity has saved its state.
        dismissAllowingStateLoss();
    }

    private void refreshUi() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // Loaded on a background thread; the field is swapped on the UI thread right
                // before the adapter is notified.
                final List<StorageLocation> locations = _storageUtils.getLocations();
                // The isAdded check skips the UI hop once the fragment has left its activity,
                // since getActivity would then return null.
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Assigning and notifying together on the UI thread means the list
                            // view never sees a new list without a matching change notification.
                            _locations = locations;
                            _storageAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Caches a row's views so that getView avoids repeated findViewById calls on recycled rows.
     */
    class ViewHolder {
        TextView titleView;
        TextView sizeView;
        RadioButton radioButton;
    }
}
