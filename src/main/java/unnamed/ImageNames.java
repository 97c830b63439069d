package unnamed;

// Tile-set images per stage and layer, the tile-set files, and the animation frame files.
public class ImageNames {
	public static int[][] stageImages = {};
	public static String[] files = {};
	public static String[] names = {};
}
