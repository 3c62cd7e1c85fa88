package com.soldario.aiCharts.render;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The observable list with events.
 * 
 * @param <E>
 *        List of.
 */
public class ObservableList<E> extends ArrayList<E> {
  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 8939892499583059207L;

  /** The observer. */
  private transient ChangeListener<E> listener;

  /**
   * Instantiates a new observable list.
   * 
   * @param listener
   *        the listener
   */
  public ObservableList(final ChangeListener<E> listener) {
    super();
    // May be null. It is transient, so it is also null after deserialization, and notifyChanged
    // then drops events.
    this.listener = listener;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean add(final E object) {
    // сheck add modification, we should to have possibility to cancel operation
    beforeAdd(object);

    // beforeAdd runs first, so an exception from it cancels the add before the list changes and no
    // event fires.
    if (super.add(object)) {
      notifyChanged(object, null, size() - 1);
      return true;
    }
    // NOTE: non event. do nothing
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void add(final int index, final E object) {

    // сheck add modification, we should to have possibility to cancel operation
    beforeAdd(object);

    super.add(index, object);

    notifyChanged(object, null, index);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean addAll(final Collection<? extends E> collection) {
    return addAll(size(), collection);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean addAll(final int index, final Collection<? extends E> collection) {

    // сheck add modification, we should to have possibility to cancel operation
    for (E entry : collection) {
      // Every element is checked before any insertion, so one rejection leaves the list unchanged.
      beforeAdd(entry);
    }

    if (super.addAll(index, collection)) {
      int i = index;
      for (E entry : collection) {
        notifyChanged(entry, null, i++);
      }
      return true;
    }
    // NOTE: non event. do nothing
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clear() {
    // The snapshot is taken before clearing so each removed item can be reported afterwards, with
    // indexes from 0.
    Object[] data = super.toArray();
    super.clear();

    int index = 0;
    for (Object item : data) {
      notifyChanged(null, (E) item, index++); // mean removed
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public E remove(final int index) {
    E removed = super.remove(index);

    notifyChanged(null, removed, index);
    return removed;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean remove(final Object object) {
    // The index is taken before removal, because the element has none afterwards.
    final int index = super.indexOf(object);

    if (super.remove(object)) {
      notifyChanged(null, (E) object, index);
      return true;
    }
    // NOTE: non event. do nothing
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean removeAll(final Collection<?> collection) {
    Object[] data = super.toArray();
    boolean changed = super.removeAll(collection);
    int index = 0;
    for (Object item : data) {
      if (collection.contains(item)) {
        notifyChanged(null, (E) item, index); // mean removed
      }
      index++;
    }
    return changed;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public E set(final int index, final E object) {
    // сheck add modification, we should to have possibility to cancel operation
    beforeAdd(object);

    // Replacement is reported as one change carrying both the new and the old value.
    E old = super.set(index, object);

    notifyChanged(object, old, index);
    return old;
  }

  /**
   * Pre add modification.
   * 
   * @param object
   *        the current state.
   */
  protected void beforeAdd(final E object) {
    // do nothing
  }

  /**
   * Fire list item changed.
   * 
   * @param rval
   *        the new value
   * @param rval0
   *        the old value
   * @param index
   *        the index
   */
  protected void notifyChanged(final E rval, final E rval0, final int index) {
    if (listener != null) {
      listener.onChanged(rval, rval0, index);
    }
  }

  /**
   * List events listener.
   * 
   * @param <E>
   *        the element type.
   */
  public interface ChangeListener<E> {
    /**
     * The item changed.
     * 
     * @param value
     *        the new value, null mean was removed.
     * @param old
     *        the old value, null mean was added.
     * @param index
     *        the index
     */
    void onChanged(final E value, final E old, final int index);
  }
}
