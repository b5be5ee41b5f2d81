package io.bau.regiebericht.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

/**
 * Gibt die eingegebene Baustelle an die Baustellenliste zurück, die sie speichert
 */
class SaveClickListener implements View.OnClickListener {
	private final BaustelleHinzufuegen activity;
	
	SaveClickListener(BaustelleHinzufuegen activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		TextView txtName = (TextView)activity.findViewById(R.id.txtName);
		TextView txtKostenstelle = (TextView)activity.findViewById(R.id.txtKostenstelle);
		TextView txtAuftraggeber = (TextView)activity.findViewById(R.id.txtAuftraggeber);
		
		// The keys are the ones BaustellenActivity.onActivityResult reads. An id of -1 stands for
		// a new site.
		Intent result = new Intent();
		result.putExtra("id", activity.constructionId);
		result.putExtra("name", txtName.getText().toString());
		result.putExtra("cost", txtKostenstelle.getText().toString());
		result.putExtra("client", txtAuftraggeber.getText().toString());
		String[] mails = new String[activity.mails.size()];
		for(int i = 0; i < mails.length; i++)
			mails[i] = (String)activity.mails.get(i);
		result.putExtra("mail", mails);
		
		activity.setResult(Activity.RESULT_OK, result);
		activity.finish();
	}
}
