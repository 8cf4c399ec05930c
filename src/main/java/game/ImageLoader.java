/*
 * Holds the game's images in static fields, so any scene's paint code can reach them, and fills
 * them per scene: loadScene loads the images the given scene uses and clearCache drops them all at
 * once. Every load goes through loadImage, which turns a failed read into null. Paint code
 * therefore has to check a field for null before drawing it. TitleMenu does this with the logo.
 */
package game;

import javax.microedition.lcdui.Image;

/**
 * The game's images, loaded per scene and dropped together by clearCache.
 */
public final class ImageLoader
{
	public static Image itemsImage;
	static Image logoImage;
	static Image titleImage;
	static Image menuBackImage;
	static Image cursorImage;
	static Image exitImage;
	static Image[] loadingImages;
	static Image[] timerImages;
	static Image timeIcon;
	static Image timeIcon2;
	static Image[] buttonImages;
	static Image boardImage;
	static Image war3LeftImage;
	static Image war3RightImage;
	static Image interfaceImage;
	static Image[] stageImages;
	static Image[] chickenImages;
	static Image itemImage;
	static Image playerImage;
	static Image rivalImage;
	static Image mapImage;
	static Image cachedImage;

	/**
	 * Reads "/name.png"; a missing or broken file prints its error and gives null.
	 */
	public static Image loadImage(String name)
	{
		try
		{
			return Image.createImage("/" + name + ".png");
		}
		catch (Exception ex)
		{
			// The error is only printed. The null return leaves the field empty rather than
			// stopping the scene that asked for it.
			System.out.println("image " + name + ": " + ex);
			return null;
		}
	}

	/**
	 * Loads what the scene's setup and paint use.
	 */
	static void loadScene(int scene)
	{
		switch (scene)
		{
		// Scenes 12 and 13 are the two battles. They load the creatures, the two fighters, the map
		// and the clock icon.
		case 12:
		case 13:
			chickenImages = new Image[] { loadImage("chicken"), loadImage("chicken2"), loadImage("chicken3") };
			itemImage = loadImage("item");
			// The player's and the rival's image names both come from GameCanvas.spriteName, with
			// 0 and 1 as its argument.
			playerImage = loadImage(GameCanvas.spriteName(0));
			rivalImage = loadImage(GameCanvas.spriteName(1));
			// mapIndex counts from 0, so mapIndex 2 loads "map3".
			mapImage = loadImage("map" + (GameCanvas.mapIndex + 1));
			timeIcon = loadImage("time");
			// Returning here skips the logo load below, so a battle scene never loads the logo.
			return;
		case 2:
			chickenImages = new Image[] { loadImage("chicken"), loadImage("chicken2"), loadImage("chicken3") };
			titleImage = loadImage("title");
			break;
		case 9:
			// All four maps are loaded for the map choice of scene 9.
			stageImages = new Image[] { loadImage("map1"), loadImage("map2"), loadImage("map3"), loadImage("map4") };
			break;
		case 11:
		case 16:
		case 17:
			buttonImages = new Image[] { loadImage("button") };
			boardImage = loadImage("board");
			war3LeftImage = loadImage("war3Left");
			war3RightImage = loadImage("war3Right");
			interfaceImage = loadImage("Interface2");
			break;
		}
		// Every scene that reaches this line loads the logo, including scenes with no case above.
		logoImage = loadImage("logo");
	}

	/**
	 * Drops every image but the cursor, which the canvas loads once.
	 */
	static void clearCache()
	{
		itemsImage = null;
		logoImage = null;
		titleImage = null;
		menuBackImage = null;
		exitImage = null;
		loadingImages = null;
		timerImages = null;
		timeIcon = null;
		timeIcon2 = null;
		buttonImages = null;
		boardImage = null;
		war3LeftImage = null;
		war3RightImage = null;
		interfaceImage = null;
		stageImages = null;
		chickenImages = null;
		itemImage = null;
		playerImage = null;
		rivalImage = null;
		mapImage = null;
		cachedImage = null;
	}
}
