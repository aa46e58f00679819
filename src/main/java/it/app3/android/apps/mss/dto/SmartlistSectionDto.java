/*
 * Builds a section header row for the smart list, an entry that carries only a section name and no
 * ShoplistItem. Extending SmartlistItemDto gives it the same dto type as item rows. It overrides
 * the view tag, layout and binding, so its own code never reads the null item.
 */
package it.app3.android.apps.mss.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.models.ShoplistItem;
import it.app3.android.libs.domain.adapters.SimpleDtoAdapter;
import it.app3.android.libs.ui.dto.AbstractDto;

public class SmartlistSectionDto extends SmartlistItemDto
{
    private static final long serialVersionUID = -4940862496774836120L;

    /**
     * Shown by fillView; changes made through the setter appear on the next fill.
     */
    private String sectionName;

    public String getSectionName()
    {
        return sectionName;
    }

    public void setSectionName(String sectionName)
    {
        this.sectionName = sectionName;
    }

    public SmartlistSectionDto(String sectionName)
    {
        // The item is passed as null, and nothing in this class's fillView reads it.
        super(null);
        this.sectionName = sectionName;
    }

    @Override
    public int getViewTag()
    {
        // Tag 2 sets header views apart from item rows (1) and history rows (3).
        return 2;
    }

    @Override
    public View createView(Context context,
                           SimpleDtoAdapter<ShoplistItem, AbstractDto<ShoplistItem>> adapter)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.smartlist_section, null);
        view.setTag(getViewTag());

        return view;
    }

    @Override
    public void fillView(Context context,
                         final View v,
                         final SimpleDtoAdapter<ShoplistItem, AbstractDto<ShoplistItem>> adapter)
    {
        TextView textView =
            (TextView)v.findViewById(R.id.shoplist_section_textview);

        // Binds only the name; the header has no controls or listeners.
        textView.setText(sectionName);
    }
}
