/*
 * Builds the shopping container twice, first with the default customization and then with the
 * smartlist flag turned off, and checks which list layout page 0 shows in each case.
 */
package it.fenrarel.spesaself;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.ui.ShoppingContainerActivity;

import com.commonsware.cwac.tlv.TouchListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Page 0 of the shopping container: the list the smartlist flag chooses, beside the basket.
 */
public class ListPageTest extends ShopTest {

	@Test
	public void pageZeroHoldsTheSmartlistOrTheLocalList() throws Exception {
		openShopping();
		Activity container = Robolectric.buildActivity(ShoppingContainerActivity.class).setup().get();
		((ViewPager) container.findViewById(R.id.pager)).setCurrentItem(0);
		waitFor(() -> true);
		// With the default customization, the footer's add button is visible and its check-all
		// button is invisible.
		assertEquals(View.VISIBLE, container.findViewById(R.id.shoplist_footer_add_button).getVisibility());
		assertEquals(View.INVISIBLE, container.findViewById(R.id.shoplist_footer_checkall_button).getVisibility());

		// A new container is built after the flag changes, and its page 0 is checked again.
		HomeTest.customize("smartlist_enabled", "false");
		container = Robolectric.buildActivity(ShoppingContainerActivity.class).setup().get();
		((ViewPager) container.findViewById(R.id.pager)).setCurrentItem(0);
		waitFor(() -> true);
		assertTrue(container.findViewById(R.id.shoplist_listview) instanceof TouchListView);
		// findViewById answering null shows the add footer is absent from this layout, not merely
		// hidden.
		assertEquals(null, container.findViewById(R.id.shoplist_footer_add_button));
	}
}
