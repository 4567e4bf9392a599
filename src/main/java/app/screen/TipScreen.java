package app.screen;

import app.game.Sprite;

/**
 * Sprite of type 5 whose imageName is the file given.
 */
public final class TipScreen extends Sprite {

    public TipScreen( String file ) {
        super( (byte)5 );
        imageName = file;
    }
}
