package com.cyvevo.bookviewer.scr;

/**
 * Holds one view state and keeps that state's back link to its slot. Swapping two slots exchanges
 * their states, so a transition can take a state's place and give it back later. A cleared state
 * is linked to the trash slot, so stopping it does not clear a slot again.
 */
public final class ViewSlot {
	public static final ViewSlot trash = new ViewSlot();

	private ReaderViewState rvs;

	private ViewSlot() {
	}

	public static ViewSlot create(ReaderViewState rvs) {
		ViewSlot slot = new ViewSlot();
		slot.set(rvs);
		return slot;
	}

	public ReaderViewState get() {
		return rvs;
	}

	private void set(ReaderViewState rvs) {
		this.rvs = rvs;
		if (rvs instanceof AbstractViewState)
			((AbstractViewState) rvs).slot = this;
	}

	/** Exchanges the states of this slot and the other one. */
	public void swap(ViewSlot other) {
		if (other == null || other == this)
			return;
		ReaderViewState mine = rvs;
		set(other.rvs);
		other.set(mine);
	}

	/**
	 * Puts the given state here. A state held by another slot changes places with this slot's
	 * state; otherwise this slot's state is dropped to the trash.
	 */
	public void swap(ReaderViewState other) {
		if (other != null && other.getSlot() != null && other.getSlot() != trash) {
			swap(other.getSlot());
		} else {
			drop();
			set(other);
		}
	}

	/** Empties the slot; its state is linked to the trash. */
	public void clear() {
		drop();
		rvs = null;
	}

	private void drop() {
		if (rvs instanceof AbstractViewState && ((AbstractViewState) rvs).slot == this)
			((AbstractViewState) rvs).slot = trash;
	}
}
