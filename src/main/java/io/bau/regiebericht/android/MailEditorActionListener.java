package io.bau.regiebericht.android;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Übernimmt die eingegebene Mailadresse, sobald die Eingabe mit der Tastatur abgeschlossen wird
 */
class MailEditorActionListener implements TextView.OnEditorActionListener {
	private final BaustelleHinzufuegen activity;
	
	MailEditorActionListener(BaustelleHinzufuegen activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if(actionId == EditorInfo.IME_ACTION_DONE) {
			activity.addMail(view);
			return true;
		}
		// A hardware enter key arrives once as down and once as up. Only the down event adds the
		// mail, but both are consumed.
		if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			if(event.getAction() == KeyEvent.ACTION_DOWN)
				activity.addMail(view);
			return true;
		}
		return false;
	}
}
