/*
 * Holds one announcement row as parsed from the server reply; isAddToFavorites starts false for
 * replies that omit it.
 */
package net.pelvonia.android.work.announce;

public class AnnounceListItem {
	public String id;
	public String title;
	public String startUser;
	public String startTime;
	public String catName;
	public String color;
	public boolean isAddToFavorites;
	public AnnounceListItem(){
		isAddToFavorites=false;
	}
}
