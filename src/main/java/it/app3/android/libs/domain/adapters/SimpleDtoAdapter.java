/*
 * Backs an Android list view with an in-memory list of DTOs, each wrapping a model. Callers fill
 * the list through add, insert, appendItems and the id-based helpers. getView asks each DTO to
 * create or refill its row view and passes this adapter along, so rows can route clicks back
 * through performClick to the registered listener. The list mutators don't call
 * notifyDataSetChanged, so the caller must refresh the view after changing items.
 */
package it.app3.android.libs.domain.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import it.app3.android.libs.domain.models.AbstractModel;
import it.app3.android.libs.ui.dto.AbstractDto;
import it.app3.android.libs.ui.dto.SimpleDtoList;

import java.util.ArrayList;

/**
 * Definisce la classe base per tutti gli adapter.
 */
public class SimpleDtoAdapter<T extends AbstractModel, TDto extends AbstractDto<T>> extends BaseAdapter {

    /**
     * Backing list owned by the adapter; positions passed to getItem, getItemId and getView index
     * straight into it, so an out-of-range position throws.
     */
    protected final ArrayList<TDto> items;
    /**
     * Only setEditMode changes this, and only a real change of value invalidates the view.
     */
    protected boolean editMode;
    protected final Context context;

    protected OnEndReachedListener endReachedListener;
    protected OnClickListener clickListener;

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * ATTENZIONE: ASSICURARSI DI INVOCARE IL SUPER ALL'INIZIO DI OGNI OVERRIDE!
     */
    public void setEditMode(boolean value) {
        // Calling with the current value does nothing, so list views are rebuilt only on an actual
        // switch.
        if (editMode != value) {
            editMode = value;
            notifyDataSetInvalidated();
        }
    }

    public SimpleDtoAdapter(Context context) {
        super();
        this.context = context;
        this.items = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public TDto getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the DTO's own id, so it stays with the item when positions shift after
        // insert or remove.
        return items.get(position).getId();
    }

    public void add(TDto item) {
        this.items.add(item);
    }

    public void insert(TDto item, int position) {
        this.items.add(position, item);
    }

    public void remove(TDto item) {
        this.items.remove(item);
    }

    public void clear() {
        this.items.clear();
    }

    /**
     * Adds every DTO of the given list, in its order, after the current items.
     */
    public void appendItems(SimpleDtoList<T, TDto> items) {
        for (TDto item : items) {
            this.items.add(item);
        }
    }

    /**
     * Linear scan that returns the first DTO whose id matches, or null when none does. Later items
     * with the same id are never returned, so removeItemById also drops only the first one.
     */
    public TDto getItemById(int id) {
        for (int i = 0; i < getCount(); i++) {
            if (items.get(i).getId() == id)
                return items.get(i);
        }
        return null;
    }

    public void removeItemById(int id) {
        TDto item = getItemById(id);
        if (item != null)
            items.remove(item);
    }

    /**
     * Returns a new list holding the same DTO references, so adding to or removing from it leaves
     * the adapter unchanged.
     */
    public ArrayList<TDto> getItems() {
        ArrayList<TDto> models = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            models.add(items.get(i));
        }
        return models;
    }

    /**
     * Unwraps each DTO with getItem, giving the models in adapter order.
     */
    public ArrayList<T> getModels() {
        ArrayList<T> models = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            models.add(items.get(i).getItem());
        }
        return models;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TDto item = items.get(position);
        // The dtos take the adapter as typed by AbstractDto.
        @SuppressWarnings("unchecked")
        SimpleDtoAdapter<T, AbstractDto<T>> adapter = (SimpleDtoAdapter<T, AbstractDto<T>>) (SimpleDtoAdapter<?, ?>) this;

        // A recycled view is reused only when its Integer tag equals the DTO's view tag; otherwise
        // a fresh view is created. A recycled view whose tag is not an Integer is reused as it is.
        if (convertView == null) {
            convertView = item.createView(context, adapter);
        } else if (convertView.getTag() instanceof Integer) {
            int viewTag = (int) convertView.getTag();
            if (viewTag != item.getViewTag()) {
                convertView = item.createView(context, adapter);
            }
        }

        // ad ogni binding devo fare il reset delle proprietà dinamiche
        item.fillView(context, convertView, adapter);

        // Binding the last position counts as reaching the end, so the listener fires every time
        // that row is bound, including rebinds while scrolling.
        if (position == getCount() - 1 && endReachedListener != null)
            endReachedListener.onEndReached();

        return convertView;
    }

    public void setOnEndReachedListener(OnEndReachedListener listener) {
        endReachedListener = listener;
    }

    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Rows call this with their DTO and the clicked view; with no listener set, the click is
     * dropped.
     */
    public void performClick(AbstractDto<?> dto, View clickedView) {
        if (clickListener != null)
            clickListener.onClick(dto, this, clickedView);
    }

    public interface OnEndReachedListener{
        void onEndReached();
    }

    public interface OnClickListener{
        void onClick(AbstractDto<?> dto, SimpleDtoAdapter<?,?> adapter, View clickedView);
    }
}
