/*
 * Stand-in for OnPageChangedListener of the PagedDragDropGrid widget library, which no
 * registry serves.
 */
package ca.laplanete.mobile.pageddragdropgrid;

public interface OnPageChangedListener {

	void onPageChanged(PagedDragDropGrid sender, int newPageNumber);
}
