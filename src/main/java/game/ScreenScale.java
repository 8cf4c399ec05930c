package game;

public final class ScreenScale
{	
    /**
     * The ground lines: the rival's, where what is thrown at it lands, and the player's, where
     * creatures and items run and fall.
     */
    static short rivalGroundY = 155;

    static short groundY = 301;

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
