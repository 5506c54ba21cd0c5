package pimm.launcher.ui.events;

/** Закрытый набор событий — ошибки и расширения обнаруживаются на этапе компиляции. */
public sealed interface LauncherUiEvent permits
		LauncherUiEvent.LauncherReady, LauncherUiEvent.LauncherReopened,
		LauncherUiEvent.NavigationChanged, LauncherUiEvent.PlayHovered,
		LauncherUiEvent.AccountChanged, LauncherUiEvent.SkinChanged,
		LauncherUiEvent.UpdateCheckStarted, LauncherUiEvent.LauncherFocusChanged,
		LauncherUiEvent.IdleReached, LauncherUiEvent.UserReturned,
		LauncherUiEvent.CharacterClicked, LauncherUiEvent.ServerStatusChanged,
		LauncherUiEvent.UpdateAvailable, LauncherUiEvent.DownloadProgress,
		LauncherUiEvent.MinecraftLaunching, LauncherUiEvent.MinecraftStarted,
		LauncherUiEvent.MinecraftStopped, LauncherUiEvent.Failure {

	/** Степень неактивности пользователя. */
	enum IdleLevel {ACTIVE, SUBTLE, SEATED, LONG}

	/** Лаунчер завершил базовую инициализацию. */
	record LauncherReady() implements LauncherUiEvent {}

	/** Лаунчер открыт повторно. */
	record LauncherReopened() implements LauncherUiEvent {}

	/** Активирована другая вкладка. */
	record NavigationChanged(String page) implements LauncherUiEvent {}

	/** Курсор вошёл в главную кнопку запуска или покинул её. */
	record PlayHovered(boolean active) implements LauncherUiEvent {}

	/** Авторизован или выбран другой аккаунт. */
	record AccountChanged(boolean loggedIn, boolean gameApproved) implements LauncherUiEvent {}

	/** Скин изменился. */
	record SkinChanged() implements LauncherUiEvent {}

	/** Начата проверка обновления лаунчера. */
	record UpdateCheckStarted() implements LauncherUiEvent {}

	/** Состояние фокуса окна лаунчера изменилось. */
	record LauncherFocusChanged(boolean focused) implements LauncherUiEvent {}

	/** Пользователь достиг порога бездействия. */
	record IdleReached(IdleLevel level, long idleMillis) implements LauncherUiEvent {}

	/** Пользователь активен после паузы. */
	record UserReturned(long idleMillis) implements LauncherUiEvent {}

	/** Пользователь нажал на анимированного персонажа. */
	record CharacterClicked(int streak, boolean doubleClick) implements LauncherUiEvent {}

	/** Обновлён статус сервера. */
	record ServerStatusChanged(boolean online, int players, int maximum, long pingMs) implements LauncherUiEvent {}

	/** Обнаружена новая версия лаунчера. */
	record UpdateAvailable(String version) implements LauncherUiEvent {}

	/** Прогресс загрузки. */
	record DownloadProgress(String stage, double progress) implements LauncherUiEvent {}

	/** Подготовка Minecraft достигла нового этапа. */
	record MinecraftLaunching(String stage, double progress) implements LauncherUiEvent {}

	/** Minecraft-процесс успешно стартовал. */
	record MinecraftStarted() implements LauncherUiEvent {}

	/** Minecraft-процесс завершил работу. */
	record MinecraftStopped(int exitCode) implements LauncherUiEvent {}

	/** Ошибка UI-уровня. */
	record Failure(String context) implements LauncherUiEvent {}
}
