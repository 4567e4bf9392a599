package app.widget;

/**
 * Window without a background image, used for shops, saving and loading.
 */
public class ListDialog extends EquipForm {

	public ListDialog( int x, int y, int w, int h ) {
		super( x, y, w, h );
	}

}
