package unnamed;

// Paths of the images the game loads by id (GameCanvas.loadImage).
public class ResourcePaths {
	public static String[] paths = new String[123];
}
