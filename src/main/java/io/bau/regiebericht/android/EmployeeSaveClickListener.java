package io.bau.regiebericht.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Prüft Name und Qualifikation und gibt den Mitarbeiter an die Stammdaten zurück, die ihn
 * speichern
 */
class EmployeeSaveClickListener implements View.OnClickListener {
	private final MitarbeiterHinzufuegen activity;
	
	EmployeeSaveClickListener(MitarbeiterHinzufuegen activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		TextView txtName = (TextView)activity.findViewById(R.id.txtName);
		TextView txtMail = (TextView)activity.findViewById(R.id.txtMail);
		int qualificationId = activity.qualificationGroup.getCheckedRadioButtonId();
		
		// A name of only whitespace is refused, but the name is returned untrimmed.
		if(txtName.getText().toString().trim().length() <= 0) {
			Toast.makeText(activity.getApplicationContext(),
					"Geben Sie einen Namen ein", Toast.LENGTH_LONG).show();
			return;
		}
		// -1 means that no qualification is checked.
		if(qualificationId == -1) {
			Toast.makeText(activity.getApplicationContext(),
					"Wählen Sie eine Qualifikation", Toast.LENGTH_LONG).show();
			return;
		}
		
		// The keys are the ones StammdatenActivity.onActivityResult reads.
		Intent result = new Intent();
		result.putExtra("id", activity.employeeId);
		result.putExtra("name", txtName.getText().toString());
		result.putExtra("qualificationId", qualificationId);
		result.putExtra("mail", txtMail.getText().toString());
		activity.setResult(Activity.RESULT_OK, result);
		activity.finish();
	}
}
