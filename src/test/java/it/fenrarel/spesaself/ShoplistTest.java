/*
 * Drives the local shopping list screen through its ListView. The tests add items from the footer
 * row's dialog, tick items as bought, drag rows by the grabber in edit mode, and delete rows. Each
 * change is checked again after the activity is destroyed and a new one is opened. store() writes
 * a list straight into persistent storage, so a test can start with items without using the UI.
 * After each click or dialog answer the main looper is idled, so posted UI work runs before the
 * next check. The list's last child is the add footer, which rows() skips.
 */
package it.fenrarel.spesaself;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.models.ShoplistItem;
import it.app3.android.apps.mss.ui.ShoplistActivity;
import it.app3.android.libs.store.AndroidStore;
import it.app3.android.libs.store.IStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The local shopping list (ShoplistActivity, ShoplistFragment) as the shopper uses it.
 */
public class ShoplistTest extends AppTest {

	/**
	 * Kept so a test can destroy the activity and open a new one to check what was saved.
	 */
	private ActivityController<ShoplistActivity> controller;
	private ListView list;

	private void open() {
		controller = Robolectric.buildActivity(ShoplistActivity.class).setup();
		list = (ListView) controller.get().findViewById(R.id.shoplist_listview);
		// Idling lets the list load and lay out its rows before a test reads its children.
		idle();
	}

	/** The list as stored, without opening the screen. */
	private void store(String... descriptions) {
		ArrayList<ShoplistItem> items = new ArrayList<ShoplistItem>();
		for (String description : descriptions) {
			ShoplistItem item = new ShoplistItem();
			item.setDescription(description);
			item.setAmount(1);
			items.add(item);
		}
		// The screen loads the list saved under this key, and every item gets amount 1, so its
		// rows read like "A 1".
		new AndroidStore(app).storeObject("ShoppingListKeyFile", items, IStore.StoreType.Persistent);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> rows() {
		List<String> texts = new ArrayList<String>();
		// The last child is the footer, hence getChildCount() - 1. Each row reads "description
		// amount", such as "Latte 3".
		for (int i = 0; i < list.getChildCount() - 1; i++)
			texts.add(text(i, R.id.shoplist_item_description_textview) + " " + text(i, R.id.shoplist_item_amount_textview));
		return texts;
	}

	private String text(int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	private void click(int row, int id) {
		list.getChildAt(row).findViewById(id).performClick();
		idle();
	}

	private void answer(int messageId, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is checked before a button is pressed, so a different dialog is not answered
		// by mistake.
		assertEquals(controller.get().getString(messageId), shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		idle();
	}

	private void addFromFooter(String description, int plus, int minus) {
		// The footer is both the last child and the adapter position getCount() - 1; clicking it
		// opens the add dialog.
		View footer = list.getChildAt(list.getChildCount() - 1);
		list.performItemClick(footer, list.getCount() - 1, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.description_edittext)).setText(description);
		for (int i = 0; i < plus; i++)
			dialog.findViewById(R.id.plus_button).performClick();
		for (int i = 0; i < minus; i++)
			dialog.findViewById(R.id.minus_button).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void footerAddsItemsThatSurviveReopening() {
		open();
		// "Latte" with 2 pluses ends at 3, so the amount starts at 1. An empty description adds no
		// row. "Pane" with 3 minuses stays at 1, the lowest amount.
		addFromFooter("Latte", 2, 0);
		addFromFooter("", 1, 0);
		addFromFooter("Pane", 0, 3);
		assertEquals(Arrays.asList("Latte 3", "Pane 1"), rows());

		// Destroying the activity and opening it again shows the items were saved, not just
		// displayed.
		controller.pause().stop().destroy();
		open();
		assertEquals(Arrays.asList("Latte 3", "Pane 1"), rows());
	}

	@Test
	public void checkboxMarksBoughtAndDeselectAllClearsAfterAsking() {
		store("Latte", "Pane");
		open();
		View deselectAll = controller.get().findViewById(R.id.deselectall_button);
		// Deselect-all stays hidden while nothing is ticked.
		assertEquals(View.INVISIBLE, deselectAll.getVisibility());

		// Ticking the second row's checkbox shows deselect-all, and the tick survives reopening.
		click(1, R.id.shoplist_item_bought_checkbox);
		assertEquals(View.VISIBLE, deselectAll.getVisibility());
		controller.pause().stop().destroy();
		open();
		assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.shoplist_item_bought_checkbox)).isChecked());

		controller.get().findViewById(R.id.deselectall_button).performClick();
		// Confirming the dialog clears the tick and hides the button again.
		answer(R.string.shoplist_confirm_deselect_all, DialogInterface.BUTTON_POSITIVE);
		assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.shoplist_item_bought_checkbox)).isChecked());
		assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.deselectall_button).getVisibility());
	}

	@Test
	public void editModeDragsRowsByGrabberAndDeletesAfterAsking() {
		store("A", "B", "C");
		open();
		ViewGroup right = (ViewGroup) controller.get().findViewById(R.id.actionbar_button_right_layout);
		// The first right action-bar button enters edit mode, and its label changes to the done
		// text.
		right.getChildAt(0).performClick();
		idle();
		assertEquals(controller.get().getString(R.string.done), ((TextView) right.getChildAt(0)).getText().toString());

		View grabber = list.getChildAt(0).findViewById(R.id.shoplist_item_grabber_icon);
		assertEquals(View.VISIBLE, grabber.getVisibility());
		int[] at = new int[2], base = new int[2];
		grabber.getLocationInWindow(at);
		list.getLocationInWindow(base);
		// The grabber's centre in list coordinates is its window position minus the list's window
		// position, plus half its size.
		float x = at[0] - base[0] + grabber.getWidth() / 2f;
		float y = at[1] - base[1] + grabber.getHeight() / 2f;
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Lifting just below the top of the third row moves A from first to last: B, C, A.
		touch(MotionEvent.ACTION_UP, x, list.getChildAt(2).getTop() + 2);
		idle();
		assertEquals(Arrays.asList("B 1", "C 1", "A 1"), rows());

		// The first delete is cancelled with the negative button and removes nothing. The second
		// is confirmed and removes row 1, C.
		click(1, R.id.shoplist_item_delete_button);
		answer(R.string.shoplist_confirm_delete, DialogInterface.BUTTON_NEGATIVE);
		click(1, R.id.shoplist_item_delete_button);
		answer(R.string.shoplist_confirm_delete, DialogInterface.BUTTON_POSITIVE);
		controller.pause().stop().destroy();
		open();
		assertEquals(Arrays.asList("B 1", "A 1"), rows());
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same, and metaState is 0; the event is recycled after
		// it is dispatched.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
	}
}
