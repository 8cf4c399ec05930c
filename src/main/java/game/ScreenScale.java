package game;

public final class ScreenScale
{	
    /**
     * Fixed screen offsets used by other classes.
     */
    static short offsetX = 155;

    static short offsetY = 301;

    static int scaleX(int coordinate)
    {
        // The factor 240/240 is 1, so X is returned unchanged, just like Y.
        return coordinate * 240 / 240;
    }

    static int scaleY(int coordinate)
    {
    	return coordinate;
    }
}
