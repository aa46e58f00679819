/*
 * ArrayList of DTOs for one model type; getItem is get under another name and throws
 * IndexOutOfBoundsException for a bad position.
 */
package it.app3.android.libs.ui.dto;

import it.app3.android.libs.domain.models.AbstractModel;

import java.io.Serializable;
import java.util.ArrayList;

public class SimpleDtoList<T extends AbstractModel, TDto extends AbstractDto<T>>
		extends ArrayList<TDto> implements Serializable {
	private static final long serialVersionUID = 7344195426940411823L;

	public TDto getItem(int position) {
		return get(position);
	}
}
