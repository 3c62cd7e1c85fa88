package com.soldario.aiCharts.render;

import android.text.TextUtils;

/**
 * A chart list whose elements can be found by name.
 */
public class SeriesList<E extends ChartElement> extends ObservableList<E> {
  private static final long serialVersionUID = 1L;

  public SeriesList(final ChangeListener<E> listener) {
    super(listener);
  }

  /**
   * The first element with the given name; null finds the first unnamed one.
   */
  public E findByName(final String name) {
    for (E element : this) {
      if (TextUtils.equals(name, element.getName())) {
        return element;
      }
    }
    return null;
  }
}
