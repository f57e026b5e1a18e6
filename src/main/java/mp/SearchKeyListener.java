package mp;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Keys of the payment screen and its dialogs: the search key is swallowed, every other key goes on.
 */
class SearchKeyListener implements DialogInterface.OnKeyListener {
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// True marks the key handled, so nothing else acts on search; false lets every other key
		// through.
		return keyCode == KeyEvent.KEYCODE_SEARCH;
	}
}
