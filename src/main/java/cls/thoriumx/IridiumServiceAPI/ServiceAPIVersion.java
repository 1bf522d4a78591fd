package cls.thoriumx.IridiumServiceAPI;

public final class ServiceAPIVersion 
{
	/**
	 * текущая версия API
	 */
	public static final int currentVersion = 11;
	/**
	 * минимальная версия API
	 */
	public static final int minimumVersion = 10;
}
