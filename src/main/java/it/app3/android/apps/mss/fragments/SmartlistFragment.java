/*
 * Shows items from ShoplistDatabase in three modes: the shopping list split into items not yet in
 * the basket and items in it, and favorites and history, each split by whether the item is already
 * on the shopping list. Each change opens the database, performs one operation, closes it, and
 * then reloadData rebuilds the adapter from scratch. Rows report taps back through the two
 * listener interfaces implemented here and ask isEditMode how to draw. SmartlistDetailActivity
 * creates or edits an item and returns it to onActivityResult, which saves it and updates
 * favorites.
 */
package it.app3.android.apps.mss.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.database.ShoplistDatabase;
import it.app3.android.apps.mss.dto.SmartlistHistoryItemDto;
import it.app3.android.apps.mss.dto.SmartlistItemDto;
import it.app3.android.apps.mss.dto.SmartlistSectionDto;
import it.app3.android.apps.mss.helpers.DialogHelper;
import it.app3.android.apps.mss.models.ShoplistItem;
import it.app3.android.apps.mss.ui.ShoppingContainerActivity;
import it.app3.android.apps.mss.ui.SmartlistDetailActivity;
import it.app3.android.apps.mss.ui.widgets.ActionBar;
import it.app3.android.libs.domain.adapters.SimpleDtoAdapter;

import java.util.List;

public class SmartlistFragment extends BaseFragment implements SmartlistItemDto.ShoplistItemDtoListener, SmartlistHistoryItemDto.ShoplistHistoryItemDtoListener {
	
	private enum ListMode { SHOPLIST, FAVORITE, HISTORY }
	
	/**
	 * Request code for SmartlistDetailActivity, checked in onActivityResult.
	 */
	private static final int ACTIVITY_DETAIL_ID = 1; 
	
	private SimpleDtoAdapter<ShoplistItem, SmartlistItemDto> adapter;
	
	/**
	 * Read by the rows through isEditMode; setEditMode refreshes the adapter so they redraw.
	 */
	private boolean editMode;
	/**
	 * Must be set before reloadData runs, since a switch on a null enum throws
	 * NullPointerException. onActivityCreated sets it, and it runs before onResume.
	 */
	private ListMode listMode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.smartlist_fragment, container, false);
	}
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
		adapter = new SimpleDtoAdapter<ShoplistItem, SmartlistItemDto>(getActivity());
		
		ListView listView = (ListView) getActivity().findViewById(R.id.shoplist_listview);  
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only shopping-list rows open the detail screen; rows whose DTO carries no item
				// are skipped.
				if (listMode == ListMode.SHOPLIST) {
					ShoplistItem item = adapter.getItem(position).getItem();
					if (item != null) {
						Intent i = new Intent(getActivity(), SmartlistDetailActivity.class);
						i.putExtra(SmartlistDetailActivity.EXTRA_SHOPLISTITEM, item);
						startActivityForResult(i, ACTIVITY_DETAIL_ID);
					}
				}
			}
		});  
		
		getActivity().findViewById(R.id.shoplist_footer_add_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), SmartlistDetailActivity.class);
				// Without the extra, the detail screen starts with no item, which is used to add
				// one.
				startActivityForResult(i, ACTIVITY_DETAIL_ID);
			}
		});
		
		getActivity().findViewById(R.id.shoplist_footer_list_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setListMode(ListMode.SHOPLIST);
			}
		});
		
		getActivity().findViewById(R.id.shoplist_footer_favorites_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setListMode(ListMode.FAVORITE);
			}
		});
		
		getActivity().findViewById(R.id.shoplist_footer_history_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setListMode(ListMode.HISTORY);
			}
		});
		
		getActivity().findViewById(R.id.shoplist_footer_checkall_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deselectAll();
			}
		});
		
		// Inside ShoppingContainerActivity the check-all button stays hidden, and setListMode and
		// setEditMode leave it that way.
		if (getActivity() instanceof ShoppingContainerActivity) {
			getActivity().findViewById(R.id.shoplist_footer_checkall_button).setVisibility(View.INVISIBLE);
		}
		
		// Also builds the action bar and loads data; onResume then loads again.
		setListMode(ListMode.SHOPLIST);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		reloadData();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_DETAIL_ID && resultCode == Activity.RESULT_OK) {
			// The returned item is saved to the shopping list first. onFavoriteToggle then zeroes
			// its id, adds it to or removes it from favorites by its flag, and reloads the list.
			ShoplistItem item = (ShoplistItem) data.getSerializableExtra(SmartlistDetailActivity.EXTRA_SHOPLISTITEM);
			
			ShoplistDatabase database = new ShoplistDatabase(getActivity());
				database.open();
				database.saveShoplistItemInShoplist(item);
			database.close();
			
			onFavoriteToggle(item, item.isFavorite());
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void setListMode(ListMode mode) {
		this.listMode = mode;
		
		// Adding is offered only in shopping-list mode.
		getActivity().findViewById(R.id.shoplist_footer_add_button).setVisibility(listMode == ListMode.SHOPLIST ? View.VISIBLE : View.INVISIBLE);
		
		if (!(getActivity() instanceof ShoppingContainerActivity)) {
			getActivity().findViewById(R.id.shoplist_footer_checkall_button).setVisibility(listMode == ListMode.SHOPLIST ? View.VISIBLE : View.INVISIBLE);
		}
		
		setupActionBar();
		reloadData();
	}
		
	@Override
	public void setupActionBar() {
		ActionBar actionBar = (ActionBar) getActivity().findViewById(R.id.actionbar);
		
		actionBar.removeLeftButton();
		actionBar.removeRightButton();
		
		if (getActivity() instanceof ShoppingContainerActivity) {			
			actionBar.createLeftButton(R.drawable.ic_close, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ShoppingContainerActivity) getActivity()).askForCancelCurrentShopping();
				}
			});
		}
		
		// Edit is offered only for a non-empty shopping list: beside its items the adapter always
		// holds the two section headers.
		if (listMode == ListMode.SHOPLIST && adapter.getCount() > 2) {
			actionBar.createRightButton(getString(R.string.edit), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleEditMode();
				}
			});
		}
	}
	
	/**
	 * Notifying the adapter makes the rows redraw for the new mode. The footer buttons are hidden
	 * while editing so the mode cannot change mid-edit.
	 */
	private void setEditMode(boolean editMode) {
		this.editMode = editMode;
		this.adapter.notifyDataSetChanged();

		ActionBar actionBar = (ActionBar) getActivity().findViewById(R.id.actionbar);

		actionBar.setRightButtonText(editMode ? getString(R.string.done) : getString(R.string.edit));
		
		getActivity().findViewById(R.id.shoplist_footer_add_button).setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
		getActivity().findViewById(R.id.shoplist_footer_list_button).setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
		getActivity().findViewById(R.id.shoplist_footer_favorites_button).setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
		getActivity().findViewById(R.id.shoplist_footer_history_button).setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
		
		if (!(getActivity() instanceof ShoppingContainerActivity)) {			
			getActivity().findViewById(R.id.shoplist_footer_checkall_button).setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
		}
	
	}
	
	private void toggleEditMode() {
		setEditMode(!editMode);
	}
	
	public void disableEditMode() {
		setEditMode(false);
	}
	
	private void deselectAll() {
		ShoplistDatabase database = new ShoplistDatabase(getActivity());
			database.open();
			// Counts basket items first, so the confirmation appears only when there is something
			// to clear.
			int countItemsInBasket = database.countShoplistItemsInBasket();
		database.close();
		
		if (countItemsInBasket > 0) {
	
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        if (which == DialogInterface.BUTTON_POSITIVE) {
			        	setAllShoplistItemsAsNotInBasket();
			        }
			    }
			};

			DialogHelper.showDialog(getActivity(), getString(R.string.shoplist_confirm_deselect_all), getString(R.string.ok), getString(R.string.cancel), dialogClickListener);
		}
	}
	
	/**
	 * Loads every item, clears the basket flag, and saves each changed item one by one before
	 * reloading.
	 */
	private void setAllShoplistItemsAsNotInBasket() {
		ShoplistDatabase database = new ShoplistDatabase(getActivity());
		
		database.open();
		List<ShoplistItem> list = database.fetchAllShoplistItems();
		for (ShoplistItem item : list) {
			if (item.isInBasket()) {
				item.setInBasket(false);
				database.saveShoplistItemInShoplist(item);
			}
		}
		database.close();
		
		reloadData();
	}
	
	/**
	 * Each mode adds exactly two section rows. For example, 3 shopping items with 1 in the basket
	 * give a header, 2 items, a header and 1 item, which is 5 rows. An empty list gives 2, which
	 * is why setupActionBar tests for more than 2.
	 */
	protected void reloadData() {
		adapter.clear();
		
		ShoplistDatabase database = new ShoplistDatabase(getActivity());
		database.open();

		switch (listMode) {
			case SHOPLIST: {
				List<ShoplistItem> items = database.fetchAllShoplistItems();
				
				adapter.add(new SmartlistSectionDto(getString(R.string.shoplist)));
				for (ShoplistItem item : items) {
					if (!item.isInBasket()) {
						adapter.add(new SmartlistItemDto(item, this));
					}
				}
					
				adapter.add(new SmartlistSectionDto(getString(R.string.shoplist_basket_items)));
				for (ShoplistItem item : items) {
					if (item.isInBasket()) {
						adapter.add(new SmartlistItemDto(item, this));
					}
				}
				
				break;
			}		
			
			case FAVORITE: {
				adapter.add(new SmartlistSectionDto(getString(R.string.shoplist_favorites_items)));
				for (ShoplistItem item : database.fetchAllFavoriteItemsNotInShoplist()) {
					adapter.add(new SmartlistHistoryItemDto(item, this));
				}
				
				adapter.add(new SmartlistSectionDto(getString(R.string.shoplist_favorites_items_in_list)));
				for (ShoplistItem item : database.fetchAllFavoriteItemsInShoplist()) {
					// The extra true marks favorites that are already on the shopping list.
					adapter.add(new SmartlistHistoryItemDto(item, this, true));
				}
				
				break;
			}
			
			case HISTORY: {
				adapter.add(new SmartlistSectionDto(getString(R.string.shoplist_history_items)));
				for (ShoplistItem item : database.fetchAllHistoryItemsNotInShoplist()) {
					adapter.add(new SmartlistHistoryItemDto(item, this));
				}
				
				adapter.add(new SmartlistSectionDto(getString(R.string.shoplist_history_items_in_list)));
				for (ShoplistItem item : database.fetchAllHistoryItemsInShoplist()) {
					// Same as in favorites: true marks history items already on the shopping list.
					adapter.add(new SmartlistHistoryItemDto(item, this, true));
				}
				
				break;
			}
		}
		
		database.close();
		
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean isEditMode() {
		return editMode;
	}
	
	/* ShoplistItemDtoListener */

	@Override
	public void onDeleteClick(ShoplistItem item) {
		ShoplistDatabase database = new ShoplistDatabase(getActivity());
		database.open();
		database.deleteShoplistItemFromShoplist(item);
		database.close();
		
		reloadData();
	}

	@Override
	public void onInBasketToggle(ShoplistItem item, boolean isInBasket) {		
		ShoplistDatabase database = new ShoplistDatabase(getActivity());
		database.open();
		
		database.saveShoplistItemInShoplist(item);
		database.close();
		
		reloadData();
	}
	
	@Override
	public void onAddClick(ShoplistItem item) {
		// The id is zeroed on the caller's own object before the save.
		item.setId(0L);
		
		ShoplistDatabase database = new ShoplistDatabase(getActivity());
		database.open();
		
		database.saveShoplistItemInShoplist(item);
		database.close();
		
		reloadData();
	}

	@Override
	public void onFavoriteToggle(ShoplistItem item, boolean isFavorite) {		
		// Zeroed on the passed object itself; onActivityResult passes the item it has just saved
		// to the shopping list.
		item.setId(0L);
		
		ShoplistDatabase database = new ShoplistDatabase(getActivity());
		database.open();
		
		if (isFavorite) {
			database.saveShoplistItemInFavorite(item);
		} else {
			database.deleteShoplistItemFromFavorite(item);
		}
		
		database.close();
		
		reloadData();
	}
	
}
