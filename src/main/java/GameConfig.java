/**
 * Holds a static memory budget and a limit offset from Settings.MEMORY_BASE.
 */
public final class GameConfig implements Settings {
	public static int memoryBudget = 5120;

	public static int memoryLimit = Settings.MEMORY_BASE + 120;

}
