/*
 * Serializable base that the adapter's model type parameter must extend.
 */
package it.app3.android.libs.domain.models;

import java.io.Serializable;

public abstract class AbstractModel implements Serializable {

    private static final long serialVersionUID = -1724251638949792118L;
}
