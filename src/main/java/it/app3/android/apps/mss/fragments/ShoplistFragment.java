/*
 * Shows an editable shopping list that is kept in AndroidStore as one serialized ArrayList of
 * ShoplistItem under the key "ShoppingListKeyFile". onActivityCreated builds the adapter, the
 * drag-enabled list with its footer, and all listeners. onResume reloads the list from the store
 * and onPause writes it back, so reordering, basket flags and deselecting stay in memory until a
 * store call. A dialog adds or edits items, deletes need confirmation, and drag reordering is
 * enabled only in edit mode. onActivityCreated must run before onResume or setupActionBar, since
 * both use the adapter, list view and footer button it sets up.
 */
package it.app3.android.apps.mss.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;

import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.dto.ShoplistItemDto;
import it.app3.android.apps.mss.helpers.DialogHelper;
import it.app3.android.apps.mss.models.ShoplistItem;
import it.app3.android.apps.mss.ui.ShoppingContainerActivity;
import it.app3.android.apps.mss.ui.widgets.ActionBar;
import it.app3.android.libs.domain.adapters.SimpleDtoAdapter;
import it.app3.android.libs.store.AndroidStore;
import it.app3.android.libs.store.IStore;
import it.app3.android.libs.ui.dto.AbstractDto;

import java.util.ArrayList;

public class ShoplistFragment extends BaseFragment {
	
	/**
	 * Lives in the list footer; it is shown only while at least one item is in the basket.
	 */
	private ImageButton deselectAllButton;
	private ActionBar actionBar;
	private TouchListView listView;
	private SimpleDtoAdapter<ShoplistItem, ShoplistItemDto> adapter;
	/**
	 * Created in onActivityCreated and used only by loadShoppingList and storeShoppingList.
	 */
	private AndroidStore androidStore;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.shoplist_fragment, container, false);
	}
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		androidStore = new AndroidStore(getActivity());
		
		adapter = new SimpleDtoAdapter<ShoplistItem, ShoplistItemDto>(getActivity());
		
        adapter.setOnClickListener(new SimpleDtoAdapter.OnClickListener() {
			@Override
			public void onClick(AbstractDto<?> dto, SimpleDtoAdapter<?, ?> adapter, View clickedView) {
				// Dispatches on the id of the tapped child view. deselectAllButton is assigned
				// further down in this method, but this listener only runs on a later tap, by
				// which time it is set.
				if (clickedView.getId() == R.id.shoplist_item_delete_button) {
					showRemoveDialog((ShoplistItemDto) dto);
				} else if (clickedView.getId() == R.id.shoplist_item_bought_checkbox) {
					deselectAllButton.setVisibility(thereIsSomethingSelected() ? View.VISIBLE : View.INVISIBLE);
					deselectAllButton.setFocusable(false);
				}
			}
		});
        
        // onResume clears the adapter and loads again, so this first fill is replaced as soon as
        // the fragment resumes.
        ArrayList<ShoplistItem> shoppingList = loadShoppingList();
        
        for (ShoplistItem shoppingItem : shoppingList) {
        	ShoplistItemDto shoppingItemDto = new ShoplistItemDto(shoppingItem);
        	adapter.add(shoppingItemDto);
        }
		
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        listView = (TouchListView) getActivity().findViewById(R.id.shoplist_listview);
        // Converts 44 dp to pixels, e.g. a density of 1.5 gives (int) 66.0 = 66 px. Normal and
        // expanded heights are set equal.
        listView.setItemHeightNormal((int) (44 * metrics.density));
        listView.setItemHeightExpanded((int) (44 * metrics.density));
        listView.setRemoveMode(-1);
        listView.setGrabberId(R.id.shoplist_item_grabber_icon);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View footerView = inflater.inflate(R.layout.shoplist_footer, null);
        // The footer is added before setAdapter, which older ListView versions require.
        listView.addFooterView(footerView);
        
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override 
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ShoplistItem item = null;
				
				// A tap on the footer passes a null item, so showEditDialog opens empty to add a
				// new item. With no header rows, any other position indexes the adapter directly.
				if (view != footerView) {
					item = adapter.getItem(position).getItem();
				}
				
				showEditDialog(item);
			}
		});
        
        deselectAllButton = (ImageButton) footerView.findViewById(R.id.deselectall_button);
        deselectAllButton.setFocusable(false);
        deselectAllButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deselectAll();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();

		adapter.clear();
		
        ArrayList<ShoplistItem> shoppingList = loadShoppingList();
        
        for (ShoplistItem shoppingItem : shoppingList) {
        	ShoplistItemDto shoppingItemDto = new ShoplistItemDto(shoppingItem);
        	adapter.add(shoppingItemDto);
        }
        
		adapter.notifyDataSetChanged();
		
		// Recomputed after the reload because the stored basket flags may differ from what was
		// shown before.
		deselectAllButton.setVisibility(thereIsSomethingSelected() ? View.VISIBLE : View.INVISIBLE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Persists the adapter's current contents and order, including drag reordering and basket
		// changes that exist only in memory.
		storeShoppingList();
	}
	
	public void disableEditMode() {
		adapter.setEditMode(false);
	}
	
	@Override
	public void setupActionBar() {
		// Every rebuild of the action bar leaves edit mode and detaches the drop listener, so
		// dragging stops until Edit is tapped again.
		disableEditMode();
		listView.setDropListener(null);
		
		actionBar = (ActionBar) getActivity().findViewById(R.id.actionbar);
		
		actionBar.removeLeftButton();
		
		if (getActivity() instanceof ShoppingContainerActivity) {
			actionBar.createLeftButton(R.drawable.ic_close, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ShoppingContainerActivity) getActivity()).askForCancelCurrentShopping();
				}
			});
		}
		
		actionBar.removeRightButton();
		
		// Edit is offered only for a non-empty list. removeItem and saveEditDialog call this
		// method again, so the button disappears or appears as the list empties or gains its first
		// item.
		if (!adapter.isEmpty()) {
			actionBar.createRightButton(getString(R.string.edit), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleEditMode();
				}
			});
		}
	}
	
	private void toggleEditMode() {
		// The drop listener is attached only in edit mode, so rows can be reordered by drag only
		// then.
		adapter.setEditMode(!adapter.isEditMode());
		actionBar.setRightButtonText(adapter.isEditMode() ? getString(R.string.done) : getString(R.string.edit));
		listView.setDropListener(adapter.isEditMode() ? onDrop : null);
	}
	
	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Clamps drops past the last row, such as onto the footer. With 5 items, a drop at 5
			// becomes 4. After the remove, the list has 4 items, so inserting at 4 appends at the
			// end.
			if (to >= adapter.getCount()) {
				to = adapter.getCount() - 1;
			}
			
			ShoplistItemDto item = adapter.getItem(from);
			adapter.remove(item);
			adapter.insert(item, to);
			adapter.notifyDataSetChanged();
		}
	};	
	
	/**
	 * Stops at the first item in the basket; an empty adapter gives false.
	 */
	private boolean thereIsSomethingSelected() {
		boolean somethingSelected = false;
		
		for (ShoplistItemDto shoplistItemDto : adapter.getItems()) {
			if (shoplistItemDto.getItem().isInBasket()) {
				somethingSelected = true;
				break;
			}
		}
		
		return somethingSelected;		
	}
		
	private void deselectAll() {
		DialogHelper.showDialog(getActivity(), getString(R.string.shoplist_confirm_deselect_all), getString(R.string.confirm), getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
        		if (which == DialogInterface.BUTTON_POSITIVE) {
    				// Changes only the in-memory items; they are written by the next
    				// storeShoppingList, for example on pause.
    				for (ShoplistItemDto shoppingItemDto : adapter.getItems()) {
    					shoppingItemDto.getItem().setInBasket(false);
    				}
    				
    				adapter.notifyDataSetChanged();
    				deselectAllButton.setVisibility(View.INVISIBLE);
        		}
			}
		});
	}
	
	private void showRemoveDialog(final ShoplistItemDto item) {
		DialogHelper.showDialog(
				getActivity(),
				getString(R.string.shoplist_confirm_delete),
				getString(R.string.yes_delete),
				getString(R.string.no_keep),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							removeItem(item);
						}
					}
				}
		);
	}
	
	private void removeItem(ShoplistItemDto item) {
		// Unlike reordering, a removal is written to the store at once.
		adapter.remove(item);
		adapter.notifyDataSetChanged();
		
		storeShoppingList();
		
		if (adapter.isEmpty()) {
			setupActionBar();
		}
	}
	
	@SuppressWarnings("unchecked")
	private ArrayList<ShoplistItem> loadShoppingList() {
		// A missing value or anything that is not an ArrayList gives an empty list. The element
		// type is not checked, so the cast is unchecked.
		Object object = androidStore.loadObject("ShoppingListKeyFile", IStore.StoreType.Persistent);
		
		if (object != null && object instanceof ArrayList) {
			return (ArrayList<ShoplistItem>) object;
		} else {
			return new ArrayList<ShoplistItem>();
		}
	}
	
	private void storeShoppingList() {
		ArrayList<ShoplistItem> shoppingList = adapter.getModels();
		androidStore.storeObject("ShoppingListKeyFile", shoppingList, IStore.StoreType.Persistent);
	}

	private void showEditDialog(final ShoplistItem item) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View view = inflater.inflate(R.layout.dialog_shopping_item, null);

		final TextView amountTextView = (TextView) view.findViewById(R.id.amount_textview);
		Button plusButton = (Button) view.findViewById(R.id.plus_button);
		Button minusButton = (Button) view.findViewById(R.id.minus_button);

		plusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The plus button caps the amount at 99: 98 becomes 99, but 99 would become 100
				// and is left unchanged. The text must parse as an integer.
				int amount = Integer.parseInt(amountTextView.getText().toString());
				if (++amount < 100) {
					amountTextView.setText(String.valueOf(amount));
				}
			}
		});

		minusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int amount = Integer.parseInt(amountTextView.getText().toString());
				// The minus button floors the amount at 1: 2 becomes 1, while 1 would become 0 and
				// is left as is.
				if (--amount >= 1) {
					amountTextView.setText(String.valueOf(amount));
				}
			}
		});

		loadEditDialog(view, item);

		// Builder.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.add_shopping_item).setView(view);
		// item is null when adding, so saveEditDialog then creates the new item.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				saveEditDialog(view, item);
			}
		}).setNegativeButton(R.string.cancel, null).create();

		// Show.
		Dialog dialog = builder.create();
		// Opens the soft keyboard together with the dialog.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();

	}

	private void loadEditDialog(View view, ShoplistItem item) {
		EditText description = (EditText) view.findViewById(R.id.description_edittext);
		TextView amount = (TextView) view.findViewById(R.id.amount_textview);

		//Edit existing.
		if (item != null) {
			description.setText(item.getDescription());
			amount.setText(Integer.toString(item.getAmount()));
		}
	}

	private void saveEditDialog(View view, ShoplistItem item) {
		EditText description = (EditText) view.findViewById(R.id.description_edittext);
		TextView amount = (TextView) view.findViewById(R.id.amount_textview);

		// With an empty description nothing is saved or added, and the dialog still closes.
		if (description.getText().length() != 0) {
			
			if (item == null) {
				item = new ShoplistItem();
				// A new item is appended at the end of the list.
				adapter.add(new ShoplistItemDto(item));
			}
			
			//Save input.
			item.setDescription(description.getText().toString());
			item.setAmount(Integer.parseInt(amount.getText().toString()));

			adapter.notifyDataSetChanged();
			
			storeShoppingList();
			
			// Rebuilds the action bar so Edit appears once the list gains its first item. This
			// also leaves edit mode.
			setupActionBar();
		}
	}
	
}
