/*
 * Checks that the DialogManager singleton keeps at most one managed dialog. Passing null to
 * setDialog dismisses the current dialog and clears currentDialog. showDialog dismisses whatever
 * it held before, and dismissDialog closes the current one. State carries across calls because the
 * same instance is used throughout.
 */
package com.talvatia.uart;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {
	@Test
	public void setDialogNullClosesTheOpenWaitingDialog() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProgressDialog waiting = ProgressDialog.show(activity, null, "Waiting");
		DialogManager.getInstance().setDialog(waiting);
		assertTrue(waiting.isShowing());
		// The managed waiting dialog must not be cancelable, so the user cannot back out of it.
		assertFalse(shadowOf(waiting).isCancelable());

		DialogManager.getInstance().setDialog(null);
		assertFalse(waiting.isShowing());
		assertNull(DialogManager.getInstance().currentDialog);

		// A newly shown dialog replaces, and closes, the one before.
		ProgressDialog first = ProgressDialog.show(activity, null, "1");
		DialogManager.getInstance().showDialog(first);
		// second is never shown by the test itself, so its isShowing being true proves that
		// showDialog shows it.
		ProgressDialog second = new ProgressDialog(activity);
		DialogManager.getInstance().showDialog(second);
		assertFalse(first.isShowing());
		assertTrue(second.isShowing());
		DialogManager.getInstance().dismissDialog();
		assertFalse(second.isShowing());
	}
}
