package br.com.galvidor.shelf.extra.proofing;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.utils.DpsActivity;

/**
 * Turns proofing over the local network on when it opens, and lets the user turn it off again.
 * The notification of the running {@link ProofingService} opens this screen.
 */
public class ProofingActivity extends DpsActivity implements CompoundButton.OnCheckedChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.proofing_notification_title);

		// 16 dp in pixels. For example, density 2.0 gives 32 px.
		int padding = Math.round(16 * getResources().getDisplayMetrics().density);
		Switch proofingSwitch = new Switch(this);
		proofingSwitch.setText(R.string.proofing_notification_subtext);
		proofingSwitch.setPadding(padding, padding, padding, padding);
		// Checked before the listener is attached, so this does not send an action. It matches the
		// enable sent below.
		proofingSwitch.setChecked(true);
		proofingSwitch.setOnCheckedChangeListener(this);

		LinearLayout layout = new LinearLayout(this);
		layout.addView(proofingSwitch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);

		// Starting again while proofing runs is only logged by the service
		if (savedInstanceState == null) {
			sendToProofingService("dps.action.ENABLE_PROOFING");
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			sendToProofingService("dps.action.ENABLE_PROOFING");
		} else {
			sendToProofingService("dps.action.DISABLE_PROOFING");
			// Turning proofing off also closes this screen.
			finish();
		}
	}

	private void sendToProofingService(String action) {
		Intent intent = new Intent(this, ProofingService.class);
		intent.setAction(action);
		// The service receives both actions through this one path.
		startService(intent);
	}
}
